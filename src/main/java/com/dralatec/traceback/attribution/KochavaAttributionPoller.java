package com.dralatec.traceback.attribution;

import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * Reads the attribution that the Kochava SDK holds and hands it to the storage, retrying every
 * five seconds, 20 times at most, until it is there.
 */
final class KochavaAttributionPoller extends SafeRunnable {
    private final KochavaIntegration.Configuration configuration;
    private int retryCount;

    KochavaAttributionPoller(KochavaIntegration.Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public final void safeRun() {
        Field field = IntegrationUtils.getFirstFieldOfType(configuration.trackerClass, JSONObject.class);
        JSONObject attribution;
        try {
            attribution = (JSONObject) field.get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (attribution != null) {
            AdStorage.getInstance().store(KochavaIntegration.SOURCE, SingularIntegration.jsonToMap(attribution), null);
        } else if (++retryCount < 20) {
            new Handler(Looper.getMainLooper()).postDelayed(this, 5000);
        }
    }
}
