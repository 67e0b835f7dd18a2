/*
 * Background task that fetches one remote value for a ValueFetchListener, taking the request URL,
 * the cache key and a listener as its three parameters. When the device is offline, or a request
 * fails while offline, it registers a RetryOnConnectEvent for the network-connected event instead
 * of giving up. A 200 response body is parsed as JSON; if one field is non-empty, the value is
 * decrypted from it with RemoteValueFetcher.key and two further fields, otherwise the raw body is
 * the value. A value that passes a charset check and is non-empty is cached in AdStorage and
 * posted to the listener on the main thread, and the task always returns null.
 */
package com.dralatec.traceback.attribution;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.OnValueReceivedListener;

import java.nio.charset.Charset;

import org.json.JSONObject;

final class RequestTask extends AsyncTask<Object, Object, Object> {
    private static long seed = 9040936486767585495L;
    private static char[] table = {};
    private static int stateA = 0;
    /**
     * RetryOnConnectEvent reads parent.fetcher to build the replacement listener for a retry.
     */
    final ValueFetchListener parent;
    private static int stateB = 1;

    RequestTask(ValueFetchListener parent) {
        this.parent = parent;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        try {
            int index = 0;
            // Parameters must come as URL, cache key, listener, which is the order
            // ValueFetchListener passes to executeTask; a wrong type throws ClassCastException,
            // which the outer catch reports.
            String fullKey = (String) params[index];
            index++;
            String shortKey = (String) params[index];
            index++;
            OnValueReceivedListener onValueReceivedListener = (OnValueReceivedListener) params[index];

            switch (AppStats.isConnected() ? 78 : 56) {
                case 56: {
                    // Offline: no request is sent; the registered event re-posts the fetch once
                    // the network-connected event arrives.
                    DeviceInfoCollector.registerEventReceiver(AdStorage.getInstance().getContext(), LocalEventConsts.EVENT_NETWORK_CONNECTED, new RetryOnConnectEvent(this, fullKey, shortKey, onValueReceivedListener));
                    return null;
                }
                case 78:
                    break;
            }

            try {
                ServerResponse response = HttpRequester.fetch(fullKey);

                switch (response == null ? 5 : 74) {
                    case 74:
                        // Only status 200 counts as success; any other code, such as 404 or 500,
                        // leaves this switch and falls into the check below.
                        switch (response.getStatus().getCode() == 200 ? 33 : 68) {
                            case 68:
                                break;
                            default: {
                                String value = HttpRequester.bodyOf(response);
                                // A body that is not valid JSON throws here and reaches the inner
                                // catch, which retries when offline or reports when online.
                                JSONObject responseBody = new JSONObject(value);
                                String data = responseBody.optString(decodeString('\udfc7', 153, 3).intern());

                                // An empty data field means the plain body text is kept as the
                                // value.
                                switch (TextUtils.isEmpty(data) ? 93 : 27) {
                                    case 93: {
                                        stateB = (stateA + 43) % 128;

                                        switch (stateB % 2 == 0 ? 0 : 1) {
                                            case 1:
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    default: {
                                        String iv = responseBody.optString(decodeString('\u4b08', 156, 2).intern());
                                        String encrypted = responseBody.optString(decodeString('\u70e5', 158, 4).intern());
                                        // The decrypted text replaces the body and becomes the
                                        // value that is checked, cached and delivered.
                                        value = DeviceInfoCollector.decryptAes(data, RemoteValueFetcher.key, iv, encrypted);
                                        break;
                                    }
                                }

                                // A value the named charset's encoder cannot represent is reported
                                // together with the URL and dropped, with no caching and no
                                // callback.
                                switch (!Charset.forName(decodeString('\u8da7', 48, 8).intern()).newEncoder().canEncode(value) ? 21 : 34) {
                                    case 21:
                                        CrashReporter.reportException(decodeString('\0', 0, 15).intern(), decodeString('\0', 56, 22).intern() + fullKey + decodeString('\0', 78, 23).intern(), null, false);
                                        return null;
                                }

                                // An empty value is neither cached nor delivered, so the listener
                                // is not called at all.
                                if (!TextUtils.isEmpty(value)) {
                                    AdStorage.getInstance().cacheValue(shortKey, value, decodeString('\0', 101, 19).intern());
                                    // The main looper's Handler makes onValueReceived run on the
                                    // UI thread.
                                    new Handler(Looper.getMainLooper()).post(new DeliverValueRunnable(this, onValueReceivedListener, shortKey, value));
                                }
                                return null;
                            }
                        }
                        // an unsuccessful status falls through to the connectivity check
                    case 5:
                        // A null response or a non-200 status leads to a retry only when offline;
                        // while online the failure ends with no report.
                        switch (!AppStats.isConnected() ? 0 : 1) {
                            case 0:
                                DeviceInfoCollector.registerEventReceiver(AdStorage.getInstance().getContext(), LocalEventConsts.EVENT_NETWORK_CONNECTED, new RetryOnConnectEvent(this, fullKey, shortKey, onValueReceivedListener));
                                return null;
                            case 1:
                                return null;
                        }
                }

            } catch (Exception e) {
                // A request that throws while offline waits for the network; while online it is
                // reported with the URL.
                if (!AppStats.isConnected()) {
                    DeviceInfoCollector.registerEventReceiver(AdStorage.getInstance().getContext(), LocalEventConsts.EVENT_NETWORK_CONNECTED, new RetryOnConnectEvent(this, fullKey, shortKey, onValueReceivedListener));
                } else {
                    CrashReporter.reportException(decodeString('\0', 0, 15).intern(), decodeString('\u95fe', 120, 33).intern() + fullKey, e, false);
                }
            }
        } catch (Exception e) {
            // The outer catch reports anything thrown outside the request block, such as bad
            // parameters.
            CrashReporter.reportException(decodeString('\0', 0, 15).intern(), decodeString('\0', 15, 33).intern(), e, false);
        }
        return null;
    }

    /**
     * Same scheme as RemoteValueFetcher's decodeString, using this class's own table and seed.
     */
    private static String decodeString(char key, int start, int length) {
        char[] result = new char[length];
        int i = 0;

        while (true) {
            switch (i < length ? 89 : 1) {
                default:
                    return new String(result);
                case 89: {
                    int j = stateB;
                    stateA = j + 57;
                    int stateA2 = stateA;
                    stateA2 %= 128;
                    stateA = stateA2;

                    switch (stateA % 2 != 0 ? 68 : 59) {
                        case 68:
                            result[i] = (char) (table[start + i] ^ i * seed ^ key);
                            i++;
                            break;
                        default:
                            result[i] = (char) (table[start + i] ^ i * seed ^ key);
                            i++;
                            break;
                    }
                    break;
                }
            }
        }
    }
}
