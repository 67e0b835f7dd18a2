/*
 * Checks the identity TracebackOgury reports as a TracebackListener, and that its initialize ends
 * in ArrayIndexOutOfBoundsException. Config is given the application context before the
 * integration is built.
 */
package com.dralatec.traceback.integrations.ogury;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.dralatec.traceback.TracebackListener;
import com.dralatec.traceback.attribution.Config;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TracebackOguryTest {
    @Test
    public void integrationGivesItsNameAndVersionsThenStopsAtItsHiddenStrings() {
        Config.getInstance().setContext(RuntimeEnvironment.getApplication());
        TracebackListener ogury = new TracebackOgury();

        // The order is name, listener version, minimum agent version, then minimum and maximum SDK
        // version.
        assertEquals(List.of("Ogury", "2.0.3", "2.6.0", "3.0.13", "3.0.19"), List.of(ogury.getListenerName(),
                ogury.getListenerVersion(), ogury.getMinAgentVersion(), ogury.getMinSdkVersion(), ogury.getMaxSdkVersion()));
        // Building the tracker config of Ogury's activity needs hidden keys
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> ogury.initialize(RuntimeEnvironment.getApplication()));
    }
}
