/*
 * Looks up the advertising id for the given context, then hands it to the callback by posting a
 * delivery task to the main looper.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.UidReadyCallback;

// Resolves the uid in the background and reports it on the main thread.
final class AdStorageUidTask extends SafeRunnable {
    private AdStorage storage;
    private Context context;
    final UidReadyCallback callback;

    AdStorageUidTask(AdStorage storage, Context context, UidReadyCallback callback) {
        this.storage = storage;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void safeRun() {
        String uid = DeviceInfoCollector.resolveAdvertisingId(context);
        // The callback therefore runs on the main thread whichever thread ran this task, and a new
        // Handler is created on each run.
        new Handler(Looper.getMainLooper()).post(new AdStorageUidDelivery(this, uid));
    }
}
