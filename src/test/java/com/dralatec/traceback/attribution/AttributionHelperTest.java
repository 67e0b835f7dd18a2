/*
 * Checks that scheduleAttribution puts a ConversionListenerWrapper in place of the conversion
 * listener the app gave AppsFlyerLib, and that the wrapper still passes calls on to that listener.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.dralatec.traceback.IntegrationUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttributionHelperTest {
    @Test
    public void appsFlyersConversionListenerIsWrappedAndStillCalled() throws Exception {
        final List<String> failures = new ArrayList<>();
        // Only the failure callback records anything, so forwarding is checked through that one
        // method.
        AppsFlyerLib.getInstance().registerConversionListener(RuntimeEnvironment.getApplication(),
                new AppsFlyerConversionListener() {
                    @Override
                    public void onInstallConversionDataLoaded(Map<String, String> data) {
                    }

                    @Override
                    public void onInstallConversionFailure(String error) {
                        failures.add(error);
                    }

                    @Override
                    public void onAppOpenAttribution(Map<String, String> data) {
                    }

                    @Override
                    public void onAttributionFailure(String error) {
                    }
                });

        AttributionHelper.scheduleAttribution(RuntimeEnvironment.getApplication());
        // Idling the main looper lets any work scheduleAttribution queued there run before the
        // listener is inspected.
        shadowOf(Looper.getMainLooper()).idle();

        // The listener now registered is read by reflection from the first
        // AppsFlyerConversionListener field of the AppsFlyerLib instance.
        Field field = IntegrationUtils.getFirstFieldOfType(AppsFlyerLib.getInstance(), AppsFlyerConversionListener.class);
        Object registered = field.get(AppsFlyerLib.getInstance());
        assertTrue(registered instanceof AttributionHelper.ConversionListenerWrapper);
        ((AppsFlyerConversionListener) registered).onInstallConversionFailure("no data");
        assertEquals(List.of("no data"), failures);
    }
}
