package com.dralatec.traceback;

import android.app.Activity;

import org.json.JSONObject;

/**
 * A local event that hands its receiver the activity the event was posted with.
 */
public abstract class LocalEventListener extends LocalEvent {
    /**
     * @param activity the first activity among the event's extra objects, or null
     */
    public abstract void onEvent(JSONObject data, Activity activity);

    @Override
    public final void onEvent(JSONObject data, Object... args) {
        Activity activity = null;
        for (int i = 0; args != null && i < args.length && activity == null; i++) {
            if (args[i] instanceof Activity) {
                activity = (Activity) args[i];
            }
        }
        onEvent(data, activity);
    }
}
