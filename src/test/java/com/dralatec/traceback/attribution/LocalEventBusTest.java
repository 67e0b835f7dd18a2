/*
 * Exercises the local event bus built on LocalBroadcastHub: three ways of registering a receiver,
 * posting through LocalEventManager, and how a receiver passes an intent's data and extras on to
 * LocalEvent and LocalEventListener. Every registration path lands in the hub's filtersByReceiver
 * map, keyed by the event's broadcast receiver. Posting returns false when no receiver matches or
 * AdStorage is disabled; with a matching receiver and storage enabled it throws
 * ArrayIndexOutOfBoundsException. setUp and tearDown clear the hub and re-enable AdStorage,
 * because both are singletons shared across tests.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventListener;
import com.dralatec.traceback.LocalEventManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalEventBusTest {
    private LocalBroadcastHub hub;

    @Before
    public void setUp() {
        Config.getInstance().setContext(RuntimeEnvironment.getApplication());
        hub = LocalBroadcastHub.getInstance(RuntimeEnvironment.getApplication());
        hub.unregisterAll();
        AdStorage.getInstance().setDisabled(false);
    }

    @After
    public void tearDown() {
        hub.unregisterAll();
        AdStorage.getInstance().setDisabled(false);
    }

    @Test
    public void registeredReceiversAreFoundAndRemoved() {
        LocalEvent managed = new RecordingEvent();
        LocalEvent viaUtils = new RecordingEvent();
        LocalEvent viaCollector = new RecordingEvent();
        LocalEventManager.register("managed", managed);
        Utils.registerEventReceiver(RuntimeEnvironment.getApplication(), "utils", viaUtils);
        DeviceInfoCollector.registerEventReceiver(RuntimeEnvironment.getApplication(), "collector", viaCollector);

        // LocalEventManager.register, Utils.registerEventReceiver and
        // DeviceInfoCollector.registerEventReceiver each add their own entry, giving 3.
        assertEquals(3, hub.filtersByReceiver.size());
        // getBroadcastReceiver must return the same instance on every call, because that instance
        // is the key used to look up and remove the entry.
        assertSame(managed.getBroadcastReceiver(), managed.getBroadcastReceiver());
        assertEquals("managed", hub.filtersByReceiver.get(managed.getBroadcastReceiver()).get(0).getAction(0));

        // Removing one receiver drops only its key, so 2 entries remain.
        hub.unregisterReceiver(managed.getBroadcastReceiver());
        assertFalse(hub.filtersByReceiver.containsKey(managed.getBroadcastReceiver()));
        assertEquals(2, hub.filtersByReceiver.size());

        hub.unregisterAll();
        assertTrue(hub.filtersByReceiver.isEmpty());
    }

    @Test
    public void postGoesThroughTheHub() {
        // No receiver listens for "nobody", so post reports false.
        assertFalse(LocalEventManager.post("nobody", new JSONObject()));

        LocalEventManager.register("event", new RecordingEvent());
        // With a receiver registered, disabling AdStorage is enough on its own to make post return
        // false.
        AdStorage.getInstance().setDisabled(true);
        assertFalse(LocalEventManager.post("event", new JSONObject()));

        AdStorage.getInstance().setDisabled(false);
        // Matching a receiver's filter needs the hub's hidden tag
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> LocalEventManager.post("event", new JSONObject()));
    }

    @Test
    public void receiverHandsOnACopyOfTheDataAndTheExtras() throws Exception {
        RecordingEvent event = new RecordingEvent();
        JSONObject data = new JSONObject().put("key", "value");
        View view = new View(RuntimeEnvironment.getApplication());

        // createIntent packs the action, the JSON data and any extra objects; calling onReceive
        // directly bypasses the hub.
        event.getBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(),
                HubReceiver.createIntent("event", data, view, "source"));

        assertEquals("value", event.data.getString("key"));
        // The handler gets an equal but distinct top-level JSONObject, not the caller's instance.
        assertNotSame(data, event.data);
        // The extras that follow the data arrive as the varargs, in their original order.
        assertArrayEquals(new Object[] {view, "source"}, event.args);
    }

    @Test
    public void listenerGetsTheFirstActivityAmongTheExtras() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        final Activity[] received = new Activity[2];
        LocalEventListener listener = new LocalEventListener() {
            @Override
            public void onEvent(JSONObject data, Activity activity) {
                // Writes to slot 0 until it holds an activity, then to slot 1.
                received[received[0] == null ? 0 : 1] = activity;
            }
        };

        listener.getBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(),
                HubReceiver.createIntent("clicked", null, null, "detail", activity));
        listener.getBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(),
                HubReceiver.createIntent("custom", null, new View(RuntimeEnvironment.getApplication())));

        assertSame(activity, received[0]);
        assertEquals(null, received[1]);
    }

    /**
     * Keeps the last data and args it received so the test can assert on them.
     */
    private static class RecordingEvent extends LocalEvent {
        JSONObject data;
        Object[] args;

        @Override
        public void onEvent(JSONObject data, Object... args) {
            this.data = data;
            this.args = args;
        }
    }
}
