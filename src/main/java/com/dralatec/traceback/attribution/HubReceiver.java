package com.dralatec.traceback.attribution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

/**
 * The receiver that stands for a {@link LocalEvent} in the {@link LocalBroadcastHub}.
 */
public final class HubReceiver extends BroadcastReceiver {
    private final LocalEvent event;

    public HubReceiver(LocalEvent event) {
        this.event = event;
    }

    /**
     * Creates the intent that carries an event's data and extra objects through the hub. The hub
     * hands it on within the process, so the extras need not be parcelable.
     */
    public static Intent createIntent(String name, JSONObject data, Object... extras) {
        return new EventIntent(name, data, extras);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        EventIntent eventIntent = (EventIntent) intent;
        event.onEvent(IntegrationUtils.copyJSONObject(eventIntent.data), eventIntent.extras);
    }

    private static final class EventIntent extends Intent {
        final JSONObject data;
        final Object[] extras;

        EventIntent(String name, JSONObject data, Object[] extras) {
            super(name);
            this.data = data;
            this.extras = extras;
        }
    }
}
