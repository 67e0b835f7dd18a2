/*
 * Checks that SingularIntegration.start keeps posting its retry on the main looper again and again
 * while Singular has not started.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SingularIntegrationTest {
    @Test
    public void theRetryIsPostedAgainWhileSingularHasNotStarted() {
        SingularIntegration.start();
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        // Runs the tasks start posted for the current time, leaving only delayed ones queued.
        mainLooper.idle();

        mainLooper.idleFor(Duration.ofSeconds(5));

        // After five more seconds of looper time a task is still scheduled, so the retry posted
        // itself again instead of running once and stopping.
        assertNotEquals(Duration.ZERO, mainLooper.getNextScheduledTaskTime());
    }
}
