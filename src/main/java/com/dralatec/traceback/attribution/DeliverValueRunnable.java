/*
 * Runnable that hands one key and value pair to an OnValueReceivedListener; RequestTask posts it
 * to the main looper, so onValueReceived runs on the UI thread rather than on the background
 * worker.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.OnValueReceivedListener;
import com.dralatec.traceback.SafeRunnable;

final class DeliverValueRunnable extends SafeRunnable {
    private RequestTask task;
    private OnValueReceivedListener listener;
    private String key;
    private String value;

    DeliverValueRunnable(RequestTask task, OnValueReceivedListener listener, String key, String value) {
        this.task = task;
        this.listener = listener;
        this.key = key;
        this.value = value;
    }

    @Override
    public final void safeRun() {
        listener.onValueReceived(key, value);
    }
}
