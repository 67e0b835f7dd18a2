/*
 * Checks how DeviceInfoCollector.requestInternal behaves with and without an active network under
 * Robolectric. Offline, the request leaves exactly one receiver in the shared LocalBroadcastHub,
 * filtered on the network-connected event. Online, the call throws a RuntimeException whose cause
 * is ArrayIndexOutOfBoundsException, and no receiver is registered. setUp clears the hub singleton
 * and makes paused AsyncTasks run inline, so both outcomes can be checked as soon as the call
 * returns.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dralatec.traceback.LocalEventConsts;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AttributionTaskTest {
    /**
     * The hub is a singleton shared by the whole process, so it is cleared before and after each
     * test to keep receivers from carrying over.
     */
    private LocalBroadcastHub hub;

    @Before
    public void setUp() {
        Config.getInstance().setContext(RuntimeEnvironment.getApplication());
        hub = LocalBroadcastHub.getInstance(RuntimeEnvironment.getApplication());
        hub.unregisterAll();
        // Runs work handed to an AsyncTask on the calling thread, so it finishes, or throws,
        // before requestInternal returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        hub.unregisterAll();
    }

    @Test
    public void offlineRequestWaitsForTheNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active NetworkInfo is the offline case; the second test keeps Robolectric's
        // default active network, which counts as connected.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        DeviceInfoCollector.requestInternal("https://example.invalid/session", new NoResponse(), true);

        assertEquals(1, hub.filtersByReceiver.size());
        // The waiting receiver is the only key; its first filter's first action must be the
        // connected event, so that event is what triggers it.
        HubReceiver waiting = (HubReceiver) hub.filtersByReceiver.keySet().iterator().next();
        assertEquals(LocalEventConsts.EVENT_NETWORK_CONNECTED,
                hub.filtersByReceiver.get(waiting).get(0).getAction(0));
    }

    @Test
    public void onlineRequestStopsAtTheRequestersHiddenStrings() {
        RuntimeException error = assertThrows(RuntimeException.class,
                () -> DeviceInfoCollector.requestInternal("https://example.invalid/session", new NoResponse(), true));
        assertEquals(ArrayIndexOutOfBoundsException.class, error.getCause().getClass());
        assertEquals(0, hub.filtersByReceiver.size());
    }

    /**
     * Fails the test if either callback fires, because neither case here should deliver a
     * response.
     */
    private static class NoResponse implements ResponseCallback {
        @Override
        public void onSuccess(JSONObject response) {
            throw new AssertionError();
        }

        @Override
        public void onFailure(ServerResponse response) {
            throw new AssertionError();
        }
    }
}
