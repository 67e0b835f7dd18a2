/*
 * Turns ad impression, click and close callbacks into local events posted through
 * LocalEventManager. Each event carries its own JSONObject: buildAdData records the ad's identity
 * hash in hex, its type value and an integration string, and buildAdDataWithAdvertiser adds the
 * advertiser id and its id type on top. An impression posts two events, a base one and one with
 * advertiser data, while clicks and closes post one each. String constants come from decode, which
 * reads the static fields below.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Specific events related to ad impression, clicks and closing.
 */
final class AdEvents {
    private static char[] decodeTable = {};
    private static int decodeShift = 50;
    private static boolean decodeFromChars = true;
    /**
     * Both flags start true, so decode takes the byte path at its end.
     */
    private static boolean decodeFromBytes = true;

    /**
     * Ad displayed (impression).
     * @param ad An object representing the advertisement.
     */
    public static void onAdImpression(Object ad, Advertising.AdType adType, String advertiserId){
        // Each post gets a freshly built object, so the two impression events never share one
        // mutable payload.
        LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, buildAdData(ad, adType));
        LocalEventManager.post(LocalEventConsts.EVENT_IMP_EXTRA, buildAdDataWithAdvertiser(ad, adType, advertiserId));
    }

    /**
     * Ad clicked.
     * @param ad An object representing the advertisement.
     */
    public static void onAdClicked(Object ad, Advertising.AdType adType, String advertiserId){
        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, buildAdDataWithAdvertiser(ad, adType, advertiserId));
    }

    /**
     * Ad closed.
     * @param ad An object representing the advertisement.
     */
    public static void onAdClosed(Object ad, Advertising.AdType adType, String advertiserId){
        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED, buildAdDataWithAdvertiser(ad, adType, advertiserId));
    }

    private static JSONObject buildAdData(Object ad, Advertising.AdType adType) {
        JSONObject data = new JSONObject();
        try {
            // A null ad throws NullPointerException here, outside the JSONException catch; for
            // example, hashCode 255 gives "ff".
            data.put(LocalEventConsts.EVENT_KEY_AD_HASH, Integer.toHexString(ad.hashCode()));
            // Putting a null value in an org.json object removes the key, so a null adType leaves
            // the type absent.
            data.put(LocalEventConsts.EVENT_KEY_AD_TYPE, adType != null? adType.getValue() : null);
            data.put(LocalEventConsts.EVENT_KEY_INTEGRATION, decode("").intern());
        } catch (JSONException e) {
            // The error is logged and the partly filled object is still returned.
            LogUtils.LogError(decode("").intern(), decode("").intern(), e);
        }

        return data;
    }

    private static JSONObject buildAdDataWithAdvertiser(Object ad, Advertising.AdType adType, String advertiserId) {
        // Starting from the base payload means advertiser events also carry the hash, type and
        // integration keys.
        JSONObject data = buildAdData(ad, adType);

        try {
            data.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, advertiserId);
            // The id type is always PACKAGE_NAME, whatever advertiserId holds.
            data.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.PACKAGE_NAME.getValue());
        } catch (JSONException e) {
            LogUtils.LogError(decode("").intern(), decode("").intern(), e);
        }

        return data;
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(String encoded) {
        try {
            byte[] bytes = encoded.getBytes("");
            char[] table = decodeTable;
            int shift = decodeShift;
            if (!decodeFromBytes) {
                if (!decodeFromChars) {
                    int length = ((Object[]) null).length;
                    char[] result = new char[length];
                    for (int i = 0; i < length; i++) {
                        result[i] = (char) (table[((int[]) null)[length - 1 - i] - 127] - shift);
                    }
                    return new String(result);
                }
                int length = ((Object[]) null).length;
                char[] result = new char[length];
                for (int i = 0; i < length; i++) {
                    result[i] = (char) (table[((char[]) null)[length - 1 - i] - 127] - shift);
                }
                return new String(result);
            }
            // Bytes are read back to front: with three bytes, result[0] comes from bytes[2].
            int length = bytes.length;
            char[] result = new char[length];
            for (int i = 0; i < length; i++) {
                result[i] = (char) (table[bytes[length - 1 - i] + 127] - shift);
            }
            return new String(result);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked throwable escape without a throws clause; the declared
        // return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
