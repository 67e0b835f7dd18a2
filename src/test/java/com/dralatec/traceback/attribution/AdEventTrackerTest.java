/*
 * Checks AdEventTracker: register should add one receiver per ad event to the LocalBroadcastHub,
 * and onAdDisplayed should record displays by their ad hash and tell the AdListener, which here
 * collects "integration type" strings.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LocalEventConsts;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdEventTrackerTest {
    private final AdEventTracker tracker = new AdEventTracker();
    private final List<String> displayed = new ArrayList<>();

    @Before
    public void setUp() {
        // Config gets the Robolectric application as its context before each test, ahead of any
        // tracker call.
        Config.getInstance().setContext(RuntimeEnvironment.getApplication());
        tracker.setAdListener(new AdListener() {
            @Override
            public void adDisplayed(String integration, Advertising.AdType type) {
                displayed.add(integration + " " + type);
            }

            @Override
            public void adClosed(String integration, Advertising.AdType type) {
            }
        });
    }

    @Test
    public void registerAddsAReceiverForEachAdEvent() {
        LocalBroadcastHub hub = LocalBroadcastHub.getInstance(RuntimeEnvironment.getApplication());
        // The hub is one shared instance, so it is cleared before counting and again after, so the
        // 18 receivers neither include earlier tests' receivers nor stay for later tests.
        hub.unregisterAll();

        tracker.register(RuntimeEnvironment.getApplication());

        assertEquals(18, hub.filtersByReceiver.size());
        hub.unregisterAll();
    }

    @Test
    public void aDisplayedAdIsRecordedAndReportedUpToItsHiddenEventName() throws Exception {
        // With the do-not-send flag set, the interstitial with hash "a" is recorded but the
        // listener is not told.
        tracker.onAdDisplayed(display("a", Advertising.AdType.INTERSTITIAL)
                .put(LocalEventConsts.EVENT_KEY_DO_NOT_SEND_EVENT, true));
        // The recorded display is not tracked again
        tracker.onAdDisplayed(display("a", Advertising.AdType.INTERSTITIAL));
        assertEquals(List.of(), displayed);

        // A new interstitial is expected to end in this exception, yet its display reaches the
        // listener first, which gives the first entry checked at the end.
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> tracker.onAdDisplayed(display("b", Advertising.AdType.INTERSTITIAL)));
        // A banner is tracked on each display
        tracker.onAdDisplayed(display("c", Advertising.AdType.BANNER).put(LocalEventConsts.EVENT_KEY_DO_NOT_SEND_EVENT, true));
        // The flagged first display of banner "c" left the list unchanged; this second one adds
        // the BANNER entry before the same exception.
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> tracker.onAdDisplayed(display("c", Advertising.AdType.BANNER)));
        assertEquals(List.of("network INTERSTITIAL", "network BANNER"), displayed);
    }

    /**
     * Builds a display event from the hash, the type's value and the integration name "network"
     * that each listener entry starts with.
     */
    private static JSONObject display(String hash, Advertising.AdType type) throws Exception {
        return new JSONObject()
                .put(LocalEventConsts.EVENT_KEY_AD_HASH, hash)
                .put(LocalEventConsts.EVENT_KEY_AD_TYPE, type.getValue())
                .put(LocalEventConsts.EVENT_KEY_INTEGRATION, "network");
    }
}
