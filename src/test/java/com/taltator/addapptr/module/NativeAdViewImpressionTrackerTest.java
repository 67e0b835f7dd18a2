package com.taltator.addapptr.module;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NativeAdViewImpressionTrackerTest {
    private int impressions;

    @Test
    public void impressionNeedsTheVisiblePercentForTheVisibleTime() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        activity.setContentView(view);
        idleFor(0);
        NativeAdViewImpressionTracker tracker = new NativeAdViewImpressionTracker(50, 1000, () -> impressions++);
        tracker.attachToView(view);
        view.setTranslationY(-0.6f * view.getHeight());
        idleFor(2000);
        view.setTranslationY(0);
        idleFor(900);
        assertEquals(0, impressions);
        idleFor(200);
        idleFor(2000);
        assertEquals(1, impressions);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
