/*
 * Builds a request path from the caller's arguments and fixed fragments, posts a
 * ValueFetchListener for it to AdStorage, and at once returns whatever AdStorage already has
 * cached under the matching key. The network fetch happens later through ValueFetchListener and
 * RequestTask, which cache the fresh value and deliver it to the listener. The three public
 * methods differ only in the fixed fragments they pass. The fetched and stopped flags are shared
 * with every ValueFetchListener built for this fetcher.
 */
package com.dralatec.traceback.attribution;

import android.text.TextUtils;

import com.dralatec.traceback.OnValueReceivedListener;

final public class RemoteValueFetcher {
    private static long decodeSeed = -7995726403702895639L;
    private static char[] decodeKeys = {};

    /**
     * Static key that RequestTask passes to decryptAes when a response carries encrypted data.
     */
    static String key = decodeString('\0', 34, 70).intern();
    boolean fetched = false;
    boolean stopped = false;

    public final String fetchValue(String key, String defaultValue, OnValueReceivedListener listener) {
        return requestValue(key, decodeString('\ue21e', 0, 2).intern(), defaultValue, decodeString('\0', 2, 6).intern(), listener);
    }

    public final String fetchValueAsync(String key, String defaultValue, OnValueReceivedListener listener) {
        return requestValue(key, decodeString('\ue301', 8, 2).intern(), defaultValue, decodeString('\0', 2, 6).intern(), listener);
    }

    public final String fetchValueWithCallback(String key, String defaultValue, final ValueReceivedCallback callback) {
        return requestValue(key, decodeString('\0', 10, 4).intern(), defaultValue, decodeString('\0', 14, 4).intern(), callback);
    }

    /**
     * The caller's key arrives as the first argument and the caller's defaultValue as the third,
     * so an empty key or an empty default value from the public methods returns null and sends
     * nothing.
     */
    private String requestValue(final String urlPrefix, final String syncQueryParam, final String key, String defaultValue, final OnValueReceivedListener listener) {
        switch (TextUtils.isEmpty(urlPrefix) ? 37 : 59) {
            case 37: {
                return null;
            }
        }
        switch (TextUtils.isEmpty(key) ? 70 : 26) {
            case 70:
                return null;
        }
        // Path order: a fixed lead, the first argument, a separator, the second argument, another
        // fragment, the third argument, a second separator, then the fourth argument.
        String urlSuffix = decodeString('\u0d1e', 18, 9).intern() + urlPrefix + decodeString('\0', 27, 1).intern() + syncQueryParam + decodeString('\u5095', 28, 5).intern() + key + decodeString('\0', 33, 1).intern() + defaultValue;

        return fetchAndCache(urlSuffix, listener);
    }

    private String fetchAndCache(String urlSuffix, OnValueReceivedListener listener) {
        String url = Config.getInstance().getBaseUrl() + decodeString('\0', 27, 1).intern() + urlSuffix;
        // Cache key is the path with every first separator replaced by the second, which is the
        // same key RequestTask later caches under.
        String key = urlSuffix.replace(decodeString('\0', 27, 1).intern(), decodeString('\0', 33, 1).intern());

        // The request is posted before the cache is read, so the returned value is never this
        // request's own result; that arrives only through the listener.
        AdStorage.getInstance().post(new ValueFetchListener(this, url, key, listener));

        return AdStorage.getInstance().getCachedValue(key);
    }

    /**
     * Output character i is decodeKeys[start + i] XOR i times decodeSeed XOR key, cut down to a
     * char; it reads decodeKeys from start to start + length - 1.
     */
    private static String decodeString(char key, int start, int length) {
        char[] result = new char[length];
        int i = 0;

        while (true) {
            switch (i < length ? 0 : 1) {
                case 0:
                    result[i] = (char) (decodeKeys[start + i] ^ i * decodeSeed ^ key);
                    i++;
                    break;
                default:
                    return new String(result);

            }
        }
    }
}
