package com.dralatec.traceback;

import com.dralatec.traceback.attribution.HubReceiver;

import org.json.JSONObject;

/**
 * A receiver of one event of the local event bus. It owns the one receiver that the bus registers
 * and removes for it.
 */
public abstract class LocalEvent {
    private HubReceiver receiver;

    /**
     * Called on the main thread for each event posted under the name the event was registered for.
     *
     * @param data the event's data, a copy of its own
     * @param args the extra objects the event was posted with
     */
    public abstract void onEvent(JSONObject data, Object... args);

    /**
     * @return the receiver that stands for this event on the bus, the same one on every call
     */
    public final synchronized HubReceiver getBroadcastReceiver() {
        if (receiver == null) {
            receiver = new HubReceiver(this);
        }
        return receiver;
    }

    /**
     * @return the extra object at the given position, or null when the event has none there
     */
    protected static Object getParam(int index, Object[] args) {
        return args != null && index < args.length ? args[index] : null;
    }
}
