/*
 * Reads the attribution that the Adjust SDK holds internally and, once it exists, stores it in
 * AdStorage. The attribution's fields go in as a name-to-value map, together with the Adjust adid.
 * scheduleAttributionReport posts a first attempt to the main thread. While the attribution is
 * still null, the shared attributionRunnable reposts itself on mainHandler every five seconds.
 * findAttribution clears retryEnabled, under the class lock, when reflection throws, which stops
 * that loop. A successful store sets both mainHandler and attributionRunnable to null.
 */
package com.dralatec.traceback.attribution;

import android.os.Handler;
import android.os.Looper;

import com.adjust.sdk.ActivityHandler;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Reports the Adjust attribution to AdStorage once Adjust has it.
 *
 *        Usage instructions:
 *        AttributionReporter.scheduleAttributionReport()
 */
public final class AttributionReporter {
    /**
     * XOR mask used by unscramble. The XOR is done in long arithmetic and the cast to char keeps
     * only its low 16 bits.
     */
    private static long seedKey = -5896555518016995695L;

    /**
     * Only read, in parity tests whose branches do the same work, and never assigned in this
     * class.
     */
    private static int callCounter = 1;

    /**
     * Guarded by the class monitor in both the read in the retry step and the write in
     * findAttribution.
     */
    private static boolean retryEnabled = true;

    /**
     * Bound to the main looper, so retries run on the same thread as the first attempt.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * One instance reused for every retry, since it posts itself again whenever the attribution is
     * still missing.
     */
    private static AttributionRunnable attributionRunnable = new AttributionRunnable();

    /**
     * Retry step, with the same body as the first post. It stores the attribution if found,
     * otherwise it reschedules itself after five seconds unless retries were disabled.
     */
    static final class AttributionRunnable extends SafeRunnable {
        @Override
        public final void safeRun() {
            try {
                // Null covers both "not available yet" and "reflection failed". Only the second
                // case also clears retryEnabled, so the else branch stops rescheduling.
                AdjustAttribution attribution = findAttribution();

                if (attribution != null) {
                    switch (attribution == null ? 63 : 38) {
                        case 38:
                            if ((callCounter + 33) % 2 != 0) {
                            }
                            // fetchAdid may return null, so the adid argument can be null while
                            // the map is present.
                            AdStorage
                                    .getInstance()
                                    .store(unscramble("").intern(), attributionToMap(attribution), fetchAdid());

                            break;
                        default:
                            break;
                    }

                    // Dropping both references after a successful store ends the cycle, because
                    // nothing is left to repost.
                    mainHandler = null;
                    attributionRunnable = null;
                } else {
                    // The lock matches the one findAttribution takes to clear the flag, so this
                    // check sees its latest value.
                    synchronized (AttributionReporter.class) {
                        if (retryEnabled) {
                            // 5 * 1000L is 5000 ms between lookups.
                            mainHandler.postDelayed(attributionRunnable, 5 * 1000L);
                        }
                    }
                }
            } catch (Throwable e) {
                // ignored
            }
        }
    }

    /**
     * Returns Adjust's adid, or null if the call throws. The error is only logged and never
     * reaches the caller.
     */
    private static String fetchAdid() {
        String adid = null;

        try {
            adid = Adjust.getAdid();
        } catch (Throwable e) {
            LogUtils.LogError(unscramble("").intern(),
                    unscramble("").intern(),
                    e);
        }

        return adid;
    }

    /**
     * Starts looking up the attribution on the main thread, retrying until it is available.
     */
    public static void scheduleAttributionReport() {
        // Uses a fresh main-looper Handler rather than mainHandler, so the first lookup runs
        // asynchronously on the main thread even when called from it. Later retries go through
        // mainHandler and attributionRunnable.
        new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                try {
                    AdjustAttribution attribution = findAttribution();

                    if (attribution != null) {
                        switch (attribution == null ? 63 : 38) {
                            case 38:
                                if ((callCounter + 33) % 2 != 0) {
                                }
                                AdStorage
                                        .getInstance()
                                        .store(unscramble("").intern(), attributionToMap(attribution), fetchAdid());

                                break;
                            default:
                                break;
                        }

                        mainHandler = null;
                        attributionRunnable = null;
                    } else {
                        synchronized (AttributionReporter.class) {
                            if (retryEnabled) {
                                mainHandler.postDelayed(attributionRunnable, 5 * 1000L);
                            }
                        }
                    }
                } catch (Throwable e) {
                    // ignored
                }
            }
        });
    }

    /**
     * Copies each field declared directly on the attribution's class whose value is non-null into
     * a map keyed by field name. Inherited fields are not listed by getDeclaredFields. A field
     * whose read or String cast throws is skipped by the empty catch, so only String values end up
     * in the map.
     */
    private static HashMap attributionToMap(AdjustAttribution adjustAttribution) {
        HashMap resultMap = new HashMap();

        java.lang.reflect.Field[] attributeFields = adjustAttribution.getClass().getDeclaredFields();

        for (java.lang.reflect.Field field : attributeFields) {
            try {
                if (field.get(adjustAttribution) != null) {
                    resultMap
                            .put(field.getName(), (String) field.get(adjustAttribution));
                }
            } catch (Exception e) {
            }
        }

        return resultMap;
    }

    // XOR-decodes a string whose first character is the key
    private static String unscramble(String base64String) {
        // Both branches convert the input identically, so callCounter's parity has no effect on
        // the result.
        char[] base64Value;

        switch ((callCounter + 61) % 2 != 0 ? 84 : 66) {
            case 66:
                base64Value = base64String.toCharArray();
                break;
            default:
                base64Value = base64String.toCharArray();
                break;
        }

        // The first character is the key and is not part of the output, so the result is one
        // character shorter than the input.
        char keyPSK = base64Value[0];

        char[] resultValue = new char[base64Value.length - 1];

        int totalDecrypted = 1;

        while (true) {
            switch (totalDecrypted < base64Value.length ? 58 : 0) {
                case 58:
                    switch ((callCounter + 47) % 2 != 0 ? 1 : 0) {
                        case 0:
                            // Character i is XORed with i * key, computed as an int, and then with
                            // seedKey. For example, input position 2 becomes output position 1,
                            // masked with 2 * key.
                            resultValue[totalDecrypted - 1] =
                                    (char) (base64Value[totalDecrypted] ^ totalDecrypted * keyPSK ^ seedKey);

                            ++totalDecrypted;

                            continue;
                        default:
                            resultValue[totalDecrypted - 1] =
                                    (char) (base64Value[totalDecrypted] ^ totalDecrypted * keyPSK ^ seedKey);

                            ++totalDecrypted;

                            continue;
                    }
                default:
                    // Reached once the index passes the last input character.
                    return new String(resultValue);
            }
        }
    }

    // Reads the attribution held by Adjust's ActivityHandler; stops retries if reflection fails
    private static AdjustAttribution findAttribution() {
        try {
            // Takes the first field of type ActivityHandler on Adjust's default instance.
            // setAccessible lets the read work even when that field is not public.
            java.lang.reflect.Field activityHandlerField =
                    IntegrationUtils.getFirstFieldOfType(Adjust.getDefaultInstance(), ActivityHandler.class);

            activityHandlerField.setAccessible(true);

            ActivityHandler activityHandler = (ActivityHandler) activityHandlerField.get(Adjust.getDefaultInstance());

            // A null handler falls through to return null without touching retryEnabled, so the
            // retry loop keeps polling.
            if (activityHandler != null) {

                java.lang.reflect.Field attributionField = IntegrationUtils.getFirstFieldOfType(activityHandler,
                        AdjustAttribution.class);

                attributionField.setAccessible(true);

                return (AdjustAttribution) attributionField.get(activityHandler);
            }
        } catch (Throwable e) {
            // Any throw, from either reflective lookup or read, is treated as permanent and stops
            // further retries.
            synchronized (AttributionReporter.class) {
                retryEnabled = false;
            }
        }

        return null;
    }
}
