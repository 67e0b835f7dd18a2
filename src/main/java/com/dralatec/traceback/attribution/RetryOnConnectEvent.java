/*
 * One-shot listener for the network-connected event that restarts a failed fetch. onEvent first
 * unregisters its own broadcast receiver so that later connect events do not start it again, then
 * posts to AdStorage a new ValueFetchListener built from the original task's fetcher and the saved
 * URL, cache key and listener, which goes through the whole session check again.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.OnValueReceivedListener;

import org.json.JSONObject;

final class RetryOnConnectEvent extends LocalEvent {
    private RequestTask task;
    private String fullKey;
    private OnValueReceivedListener listener;
    private String shortKey;

    RetryOnConnectEvent(RequestTask task, String fullKey, String shortKey, OnValueReceivedListener listener) {
        this.task = task;
        this.fullKey = fullKey;
        this.shortKey = shortKey;
        this.listener = listener;
    }

    @Override
    public final void onEvent(JSONObject data, Object... args) {
        LocalBroadcastHub.getInstance(AdStorage.getInstance().getContext()).unregisterReceiver(getBroadcastReceiver());

        AdStorage.getInstance().post(new ValueFetchListener(task.parent.fetcher, fullKey, shortKey, listener));
    }
}
