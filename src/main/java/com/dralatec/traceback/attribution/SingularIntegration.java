/*
 * Fetches attribution data from the Singular SDK. start posts a task to the main thread that
 * reflectively reads the first boolean field of Singular. If that field is true, the task asks
 * Singular for attribution data, which SingularAttributionHandler stores before setting sent.
 * scheduleRetry then re-checks every 5 seconds, repeating the request until sent is true or the
 * retry limit is reached. Reflection failures are reported through IntegrationUtils, and the
 * retries continue regardless.
 */
package com.dralatec.traceback.attribution;

import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;

import net.singular.sdk.Singular;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects attribution data from the Singular SDK.
 */
public final class SingularIntegration {

    /**
     * Written by SingularAttributionHandler, read by the retry task. Both run through main-looper
     * handlers in this file.
     */
    static boolean sent = false;
    private static int[] keys = {};
    /**
     * Retries run only after start's task has read the flag once.
     */
    private static boolean attributionChecked = false;
    private static int retryCount = 0;

    /**
     * Requests attribution data from Singular on the main thread and schedules a retry.
     */
    public static void start() {
        new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
            @Override
            public void safeRun() {
                try {
                    Field flagField = IntegrationUtils.getFirstFieldOfType(Singular.class, boolean.class);
                    flagField.setAccessible(true);
                    // For a static field, the object passed to get is ignored. If the field is not
                    // static, the call throws and the catch reports the error.
                    boolean booleanValue = (Boolean) flagField.get(flagField.getName());
                    attributionChecked = true;
                    if (booleanValue) {
                        Singular.getAttributionData(new SingularAttributionHandler());
                    }
                } catch (Throwable e) {
                    IntegrationUtils.sendErrorForIntegration(decode(new int[] {}, 26).intern(), decode(new int[] {}, 27).intern(), decode(new int[] {}, 8).intern(), e);
                }

                // Reached on success and on failure alike, so a retry is always scheduled.
                scheduleRetry();
            }
        });

    }

    static HashMap jsonToMap(JSONObject json) {
        HashMap retMap = new HashMap();

        try {
            Iterator<String> keysItr = json.keys();
            while(keysItr.hasNext()) {
                String key = keysItr.next();
                // getString turns numbers and booleans into their string form. Any JSONException
                // discards the whole map and returns null.
                String value = json.getString(key);

                retMap.put(key, value);
            }
        } catch (JSONException e) {
            retMap = null;
        }

        return retMap;
    }

    public static void scheduleRetry() {
        new Handler(Looper.getMainLooper()).postDelayed(new SafeRunnable() {

                public void safeRun() {
                    // Stops the chain if the initial read never succeeded or the data has already
                    // arrived.
                    if (!attributionChecked || sent) {
                        return;
                    }

                    try {
                        retryCount++;
                        try {
                            Field flagField = IntegrationUtils.getFirstFieldOfType(Singular.class, boolean.class);
                            flagField.setAccessible(true);
                            boolean booleanValue = (Boolean) flagField.get(flagField.getName());
                            attributionChecked = true;
                            if (booleanValue) {
                                Singular.getAttributionData(new SingularAttributionHandler());
                            }
                        } catch (Throwable e) {
                            IntegrationUtils.sendErrorForIntegration(decode(new int[] {}, 26).intern(), decode(new int[] {}, 27).intern(), decode(new int[] {}, 8).intern(), e);
                        }
                        if (!sent) {
                            // Not received yet: the catch below posts the next retry
                            throw new IllegalStateException();
                        }
                    } catch (Exception e) {
                        // retryCount is 1 on the first run, so runs repeat until the twentieth,
                        // about 100 seconds after the first. The handler is created on the main
                        // thread, so it binds to the main looper.
                        if (e instanceof RuntimeException && retryCount < 20) {
                            new Handler().postDelayed(this, 5000);
                        }
                    }
                }
            }, 5000);
    }

    // Decodes an obfuscated string constant block by block.
    static String decode(int[] s, int length) {
        int v0, v1;
        char[] data = new char[4];
        // Each pair of ints becomes four chars, taken from the high and low 16 bits of each int,
        // so s must have even length. length trims the padding: four ints give eight chars, and a
        // length of 6 keeps six.
        char[] out = new char[s.length << 1];
        // Cloning keeps any change transformBlock makes to the key from reaching the shared keys
        // array.
        int[] key = keys.clone();
        int i = 0;
        int j = 0;
        while (j < s.length) {
            v0 = s[j];
            v1 = s[j + 1];
            data[0] = (char) (v0 >>> 16);
            data[1] = (char) (v0);
            data[2] = (char) (v1 >>> 16);
            data[3] = (char) (v1);

            BlockCipher.transformBlock(data, key);

            out[i++] = data[0];
            out[i++] = data[1];
            out[i++] = data[2];
            out[i++] = data[3];
            j += 2;
        }
        return new String(out, 0, length);
    }

}
