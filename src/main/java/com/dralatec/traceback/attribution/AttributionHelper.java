/*
 * Captures install attribution data and hands it to AdStorage along two paths that both set a
 * shared flag. scheduleAttribution posts a task to the main thread that finds the AppsFlyer
 * library's current conversion listener by reflection and wraps it, so conversion data is stored
 * before each callback is passed on. Five seconds later a second task polls the install referrer,
 * or falls back to a JSON preference, and retries until either path has stored data.
 * putAppsFlyerUid is independent and adds the library's device ID to a JSON object the caller
 * supplies. Keys and names come from decode.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AttributionHelper {
    /**
     * Decorator around the listener already installed in the library: only the install-conversion
     * success callback is intercepted, the other three are forwarded unchanged, and a null wrapped
     * listener turns forwarding into a no-op.
     */
    static final class ConversionListenerWrapper implements AppsFlyerConversionListener {
        private AppsFlyerConversionListener wrappedListener;

        ConversionListenerWrapper(AppsFlyerConversionListener listener) {
            wrappedListener = listener;
        }

        @Override
        public final void onInstallConversionDataLoaded(Map<String, String> conversionData) {
            // The currently stored JSON is parsed and passed along with the new data; if that JSON
            // is malformed, parseJson yields null and put receives null.
            AdStorage.getInstance().put(decode('\0', 226, 2).intern(), conversionData, parseJson(AdStorage.getInstance().getStoredJson()));
            // Set before forwarding, so the polling task stops even if the wrapped listener
            // throws.
            dataSent = true;
            if (wrappedListener != null) {
                wrappedListener.onInstallConversionDataLoaded(conversionData);
            }
        }

        @Override
        public final void onInstallConversionFailure(String errorMessage) {
            if (wrappedListener != null) {
                wrappedListener.onInstallConversionFailure(errorMessage);
            }
        }

        @Override
        public final void onAppOpenAttribution(Map<String, String> conversionDataMap) {
            if (wrappedListener != null) {
                wrappedListener.onAppOpenAttribution(conversionDataMap);
            }
        }

        @Override
        public final void onAttributionFailure(String errorMessage) {
            if (wrappedListener != null) {
                wrappedListener.onAttributionFailure(errorMessage);
            }
        }
    }

    /**
     * Shared by the wrapper and the polling task; once true, later polls do nothing.
     */
    private static boolean dataSent = false;

    /**
     * Set only after the reflective swap succeeds or finds a wrapper already in place; if the swap
     * fails, the poll never reads anything.
     */
    private static boolean listenerRegistered = false;

    /**
     * Counts poll attempts across reposts and is never reset; with the limit of 20 and five-second
     * spacing, polling ends after at most 20 attempts, the last about 100 seconds after
     * scheduling.
     */
    private static int retryCount = 0;

    /**
     * If getAppsFlyerUid returned null, org.json's put with a null value removes the key instead
     * of adding one; JSON errors are logged, not thrown.
     */
    public static void putAppsFlyerUid(final Context context, JSONObject storageJson) {
        try {
            storageJson.put(decode('\0', 0, 3).intern(), getAppsFlyerUid(context));
        } catch (JSONException e) {
            LogUtils.LogError(decode('\0', 3, 27).intern(), decode('\0', 30, 27).intern(), e);
        }
    }

    public static void scheduleAttribution(final Context context) {
        // Register the wrapping conversion listener
        new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                try {
                    // Takes the first field of the listener type on the library singleton; it
                    // holds null when no listener was registered, and the wrapper then forwards
                    // nothing. The instanceof check keeps a second call from wrapping a wrapper.
                    Field field = IntegrationUtils.getFirstFieldOfType(AppsFlyerLib.getInstance(), AppsFlyerConversionListener.class);
                    field.setAccessible(true);
                    AppsFlyerConversionListener listener = (AppsFlyerConversionListener) field.get(AppsFlyerLib.getInstance());
                    if (!(listener instanceof ConversionListenerWrapper)) {
                        AppsFlyerLib.getInstance().registerConversionListener(context, new ConversionListenerWrapper(listener));
                    }

                    listenerRegistered = true;
                } catch (Throwable e) {
                    // Any failure, such as no matching field, is reported instead of thrown,
                    // leaving listenerRegistered false.
                    IntegrationUtils.sendErrorForIntegration(decode('\0', 3, 27).intern(), decode('\0', 228, 28).intern(), decode('\u96ec', 84, 9).intern(), e);
                }
            }
        });

        // Retry until conversion data has been sent
        new Handler(Looper.getMainLooper()).postDelayed(new SafeRunnable() {
            @Override
            public final void safeRun() {
                // Checked on every run, so a wrapper callback arriving between retries ends the
                // loop.
                if (listenerRegistered && !dataSent) {
                    try {
                        HashMap result;

                        retryCount++;

                        // Checking install referrer
                        SharedPreferences preferences = context.getSharedPreferences(decode('\uab1e', 93, 14).intern(), Context.MODE_PRIVATE);
                        String referrer = AppsFlyerProperties.getInstance().getReferrer(context);
                        if (referrer != null && referrer.length() > 0 && referrer.contains(decode('\0', 107, 9).intern())) {
                            result = parseReferrer(context, referrer);
                        } else {
                            // Fall back to the JSON stored in preferences
                            String storedJson = preferences.getString(decode('\uefd7', 116, 13).intern(), null);
                            // A missing or empty stored value throws a RuntimeException so the
                            // catch below schedules a retry; malformed JSON does not throw here,
                            // because parseJson returns null.
                            if (storedJson == null || storedJson.length() <= 0) throw new RuntimeException();
                            result = parseJson(storedJson);
                        }

                        AdStorage.getInstance().put(decode('\0', 226, 2).intern(), result, parseJson(AdStorage.getInstance().getStoredJson()));
                        dataSent = true;
                    } catch (Exception ex) {
                        // Only runtime failures are retried; any other exception ends polling. new
                        // Handler() binds to the current thread's looper, which is the main looper
                        // because this task was posted there.
                        if (ex instanceof RuntimeException) {
                            if (retryCount < 20) {
                                new Handler().postDelayed(this, 5 * 1000);
                            }
                        }
                    }
                }
            }
        }, 5 * 1000);
    }

    private static String getAppsFlyerUid(Context context) {
        String result = null;

        try {
            result = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        } catch (Throwable e) {
            IntegrationUtils.sendErrorForIntegration(decode('\0', 3, 27).intern(), decode('\0', 57, 27).intern(), decode('\u96ec', 84, 9).intern(), e);
        }

        return result;
    }

    /**
     * Splits the referrer into fields. A field whose separator sits after its first character
     * gives a name and the remainder as value. A separator at index 0, or none, makes the whole
     * field the name. Nothing after the separator gives a null value. For a repeated name, the
     * last value wins.
     */
    private static LinkedHashMap parseReferrer(Context context, String referrer) {
        LinkedHashMap result = new LinkedHashMap();

        boolean dropMappedKey = false;

        String[] fields = referrer.split(decode('\0', 129, 1).intern());
        for (String field : fields) {
            int indexOfEquals = field.indexOf(decode('\0', 130, 1).intern());
            String name = indexOfEquals > 0 ? field.substring(0, indexOfEquals) : field;
            if (!result.containsKey(name)) {
                // Map some parameter names to other keys
                if (name.equals(decode('\0', 131, 1).intern())) {
                    name = decode('\0', 132, 8).intern();
                } else if (name.equals(decode('\0', 140, 3).intern())) {
                    name = decode('\0', 143, 12).intern();
                } else if (name.equals(decode('\u04d8', 155, 6).intern())) {
                    // This third mapping also flags the second mapping's target key for removal at
                    // the end, whether that key came from a rename or appeared literally.
                    dropMappedKey = true;
                    name = decode('\u03c0', 161, 6).intern();
                }

                result.put(name, new String());
            }

            String value = indexOfEquals > 0 && field.length() > indexOfEquals + 1 ? field.substring(indexOfEquals + 1) : null;
            result.put(name, value);
        }

        try {
            // When no install-time key was supplied, it is filled from the package's
            // firstInstallTime, formatted in the default locale and time zone; any failure is
            // swallowed and the key stays absent.
            if (!result.containsKey(decode('\u26d6', 167, 12).intern())) {
                long timestamp = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
                SimpleDateFormat sdf = new SimpleDateFormat(decode('\u46e0', 179, 19).intern());
                result.put(decode('\u26d6', 167, 12).intern(), sdf.format(new Date(timestamp)));
            }
        } catch (Exception ignored) {
        }

        // A default value is added when the referrer lacked this key.
        if (!result.containsKey(decode('\u89ef', 198, 9).intern())) {
            result.put(decode('\u89ef', 198, 9).intern(), decode('\0', 207, 11).intern());
        }

        if (dropMappedKey) {
            result.remove(decode('\0', 143, 12).intern());
        }

        return result;
    }

    /**
     * Copies every top-level key except one excluded name, using getString, which turns non-string
     * values into text; invalid JSON yields null instead of an exception.
     */
    private static HashMap parseJson(String jsonString) {
        HashMap result = new HashMap();

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                if (!Arrays.asList(new String[]{
                        decode('\0', 218, 8).intern()
                }).contains(key)) {
                    String value = jsonObject.getString(key);
                    result.put(key, value);
                }
            }
        } catch (JSONException e) {
            result = null;
        }

        return result;
    }

    /**
     * XOR key that decode multiplies by each character's index, so each position gets a different
     * mask.
     */
    private static long stringKey = 7538668804454461728L;

    private static char[] encodedStrings = {};

    // Decodes a string from the encoded table
    private static String decode(char mask, int offset, int length) {
        // Reads length chars from offset; a range past the table's end throws
        // ArrayIndexOutOfBoundsException. The cast keeps the low 16 bits of i*stringKey, and at
        // i=0 only mask applies.
        char[] data = new char[length];

        for (int i = 0; i < length; ++i) {
            data[i] = (char) (encodedStrings[offset + i] ^ (i * stringKey) ^ mask);
        }

        return new String(data);
    }

}
