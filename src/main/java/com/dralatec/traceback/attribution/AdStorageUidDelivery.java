package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

final class AdStorageUidDelivery extends SafeRunnable {
    private AdStorageUidTask outer;
    private String uid;

    AdStorageUidDelivery(AdStorageUidTask outer, String uid) {
        this.outer = outer;
        this.uid = uid;
    }

    @Override
    public final void safeRun() {
        outer.callback.onUidReady(uid);
    }
}
