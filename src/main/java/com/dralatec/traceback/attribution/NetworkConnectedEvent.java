/*
 * Waits for the network-connected local event that AttributionTask registers while offline. On
 * delivery it unregisters its receiver so it acts once, then reissues the request through
 * DeviceInfoCollector with the stored url, callback and the task's POST setting.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

/*package*/ final class NetworkConnectedEvent extends LocalEvent {

    private AttributionTask attributionTask;
    private String key;
    private ResponseCallback callback;

    NetworkConnectedEvent(AttributionTask attributionTask, String key, ResponseCallback callback) {
        this.attributionTask = attributionTask;
        this.key = key;
        this.callback = callback;
    }

    @Override
    public final void onEvent(JSONObject data, Object... args) {
        LocalBroadcastHub
                .getInstance(AdStorage.getInstance().getContext())
                .unregisterReceiver(getBroadcastReceiver());

        DeviceInfoCollector
                .requestInternal(key, callback, attributionTask.usePost);
    }

}
