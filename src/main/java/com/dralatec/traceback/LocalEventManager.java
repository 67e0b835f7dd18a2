package com.dralatec.traceback;

import com.dralatec.traceback.attribution.Config;
import com.dralatec.traceback.attribution.HubReceiver;
import com.dralatec.traceback.attribution.LocalBroadcastHub;
import com.dralatec.traceback.attribution.Utils;

import org.json.JSONObject;

/**
 * Registers and posts the events of the local event bus, the app's {@link LocalBroadcastHub}.
 */
public final class LocalEventManager {
    /**
     * Registers an event for the given name.
     */
    public static void register(String name, LocalEvent event) {
        Utils.registerEventReceiver(Config.getInstance().getContext(), name, event);
    }

    /**
     * Posts an event; the events registered for its name get it on the main thread.
     *
     * @param extras objects that travel with the event as they are, such as the ad's activity
     * @return whether any registered event is to get it
     */
    public static boolean post(String name, JSONObject data, Object... extras) {
        return LocalBroadcastHub.getInstance(Config.getInstance().getContext())
                .dispatch(HubReceiver.createIntent(name, data, extras));
    }
}
