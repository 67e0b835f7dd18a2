/*
 * Posted to the main looper by the uid task, it passes the resolved uid, unchanged, to that task's
 * callback on the main thread.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

final class AdStorageUidDelivery extends SafeRunnable {
    private AdStorageUidTask task;
    private String uid;

    AdStorageUidDelivery(AdStorageUidTask task, String uid) {
        this.task = task;
        this.uid = uid;
    }

    @Override
    public final void safeRun() {
        task.callback.onUidReady(uid);
    }
}
