/*
 * Tests RevMobNativeAd across loading, reading assets and rating, attaching, pause and resume, and
 * unloading, with Rm.serveNativeCustom deciding what each placement returns. Each load reports to
 * a NativeAd.Listener that records every callback as a string in events, so tests can compare the
 * exact sequence. Results arrive through the main looper, so each step is followed by idling it
 * before asserting. setUp builds a resumed activity and sets ConsentHelper to consent not
 * required; the failure test changes this setting and then restores it.
 */
package com.taltator.addapptr.ad.nativeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.taltator.addapptr.AATKitConfiguration.Consent;
import com.taltator.addapptr.BannerSize;
import com.taltator.addapptr.ad.NativeAd;
import com.taltator.addapptr.module.ConsentHelper;
import com.taltator.addapptr.module.TargetingInformation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.ads.nativeAd.RMNativeAdObject;

@RunWith(RobolectricTestRunner.class)
public class RevMobNativeAdTest {
    /**
     * Callback log in arrival order, for example "loaded", "shown", "clicked"; failures appear as
     * "failed: " followed by the reason.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * A fresh ad for each test, since JUnit creates a new instance of the class per test.
     */
    private final RevMobNativeAd ad = new RevMobNativeAd();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConsentHelper.init(false, Consent.UNKNOWN, activity);
        ad.setListener(new NativeAd.Listener() {
            @Override
            public void onAdLoaded(NativeAd ad) {
                events.add("loaded");
            }

            @Override
            public void onAdFailedToLoad(NativeAd ad, String reason) {
                events.add("failed: " + reason);
            }

            @Override
            public void onAdClicked(NativeAd ad) {
                events.add("clicked");
            }

            @Override
            public void onAdShown(NativeAd ad) {
                events.add("shown");
            }
        });
    }

    @Test
    public void loadsShowsAndReportsClicksOfARevMobAd() {
        RMNativeAdObject object = new RMNativeAdObject("Title", "Text", "icon.png", "main.png", "Install", 4.2);
        Rm.serveNativeCustom("p1", object);
        // The ad id has the form format:app:placement, and p1 is the placement served above; load
        // returns true once the request has started, and the loaded callback only comes after
        // idling.
        assertTrue(ad.load(activity, "Native:app1:p1", BannerSize.Banner320x53, new TargetingInformation()));
        idle();
        assertEquals(List.of("loaded"), events);
        assertEquals("Title", ad.getAsset("headline"));
        assertEquals("Text", ad.getAsset("description"));
        assertEquals("icon.png", ad.getAsset("icon"));
        assertEquals("main.png", ad.getAsset("main"));
        assertEquals("Install", ad.getAsset("cta"));
        // The rating comes from the served 4.2, on a fixed scale of 5.
        assertEquals(4.2, ad.getRating().getValue(), 0);
        assertEquals(5, ad.getRating().getScale(), 0);

        FrameLayout container = addContainer(View.VISIBLE);
        // Attaching to a visible container and then resuming is what produces the shown callback.
        ad.attachToLayout(container);
        ad.resume(activity);
        idle();
        // A click on the container counts as an ad click; the five seconds of idling let any
        // delayed work finish before the counts are checked.
        container.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of("loaded", "shown", "clicked"), events);
        // The served object records exactly one impression and one click.
        assertEquals(1, object.getImpressionCount());
        assertEquals(1, object.getClickCount());
    }

    @Test
    public void reloadWithZeroStarsLeavesTheRatingUnset() {
        Rm.serveNativeCustom("p2", new RMNativeAdObject("Title", "Text", "icon.png", "main.png", "Install", 4));
        // A null size and null targeting are accepted by load.
        ad.load(activity, "Native:app1:p2", null, null);
        idle();
        // The same placement is served again with 0 stars; after the second load the earlier
        // rating of 4 is gone, so 0 means no rating at all.
        Rm.serveNativeCustom("p2", new RMNativeAdObject("Title", "Text", "icon.png", "main.png", "Install", 0));
        ad.load(activity, "Native:app1:p2", null, null);
        idle();
        assertEquals(List.of("loaded", "loaded"), events);
        assertNull(ad.getRating());
    }

    @Test
    public void eachLoadFailureReportsItsReason() {
        // With consent required and withheld, load fails before starting any request and returns
        // false.
        ConsentHelper.init(true, Consent.WITHHELD, activity);
        assertFailure(false, "Native:app1:p3", "GDPR consent witheld. RevMob ads will not load.");
        ConsentHelper.init(false, Consent.UNKNOWN, activity);
        // The id has only the format and app parts, with no placement.
        assertFailure(false, "Native:app1", "adId doesn't have enough arguments.");
        // A Banner format is refused for a native ad.
        assertFailure(false, "Banner:app1:p3", "Wrong ad format provided for RevMob native ad.");
        // An unserved placement still starts a request, so load returns true, and that request
        // then fails.
        assertFailure(true, "Native:app1:unserved", "No ad for placement unserved.");
        Rm.serveNativeCustom("empty", null);
        // Serving null for a placement gives its own failure reason.
        assertFailure(true, "Native:app1:empty", "Null native ad returned from RevMob SDK.");

        Rm.serveNativeCustom("p3", new RMNativeAdObject("Title", "Text", "icon.png", "main.png", "Install", 1));
        events.clear();
        ad.load(activity, "Native:app1:p3", null, null);
        // Withdrawing the placement after load but before idling makes the pending request end
        // with the generic SDK error.
        Rm.withdrawNativeCustom("p3");
        idle();
        assertEquals(List.of("failed: Error in RevMob SDK."), events);
    }

    @Test
    public void impressionWaitsWhilePausedAndNeverComesAfterUnload() {
        RMNativeAdObject object = new RMNativeAdObject("Title", "Text", "icon.png", "main.png", "Install", 3);
        Rm.serveNativeCustom("p4", object);
        ad.load(activity, "Native:app1:p4", null, null);
        idle();
        FrameLayout container = addContainer(View.INVISIBLE);
        ad.attachToLayout(container);
        // Paused with the container invisible, then made visible: a second of looper time brings
        // no shown callback while the ad stays paused.
        ad.pause();
        container.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("loaded"), events);
        // Resuming with the container now visible lets the impression through.
        ad.resume(activity);
        idle();
        assertEquals(List.of("loaded", "shown"), events);

        RevMobNativeAd unloaded = new RevMobNativeAd();
        unloaded.load(activity, "Native:app1:p4", null, null);
        idle();
        container = addContainer(View.INVISIBLE);
        unloaded.attachToLayout(container);
        idle();
        // Unloading before resume means the later visibility never causes an impression, so the
        // shared object's count stays at the one from the first ad.
        unloaded.unloadInternal();
        unloaded.resume(activity);
        container.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, object.getImpressionCount());
    }

    /**
     * Clears the log, checks load's return value against started, idles the looper, and expects
     * exactly one failure callback with the given reason.
     */
    private void assertFailure(boolean started, String adId, String reason) {
        events.clear();
        assertEquals(started, ad.load(activity, adId, null, null));
        idle();
        assertEquals(List.of("failed: " + reason), events);
    }

    /**
     * Replaces the activity's content with a new container of the given visibility.
     */
    private FrameLayout addContainer(int visibility) {
        FrameLayout container = new FrameLayout(activity);
        container.setVisibility(visibility);
        activity.setContentView(container);
        return container;
    }

    /**
     * Runs every main-looper task due now, but not delayed ones.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
