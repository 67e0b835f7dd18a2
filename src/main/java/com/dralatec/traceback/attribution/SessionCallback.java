package com.dralatec.traceback.attribution;

import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import org.json.JSONObject;

/**
 * Implements callback from server responses.
 */
final class SessionCallback implements ResponseCallback {
    /**
     * Called when the server has answered the session start with status 200.
     * Store the server response along with a timestamp.
     * Finish the session start on the main thread.
     * @param responseData A JSONObject representation of the server response.
     */
    @Override
    public final void onSuccess(final JSONObject responseData) {
        LogUtils.LogDebug(decode((byte) 69, 19, "").intern(), decode((byte) 36, 30, "").intern() + responseData.toString());
        String responseString = responseData.toString();

        AdStorage adStorage = AdStorage.getInstance();

        String dataKey = decode((byte) 60, 13, "").intern();
        adStorage.getStorage().put(dataKey, responseString);

        String timestampKey = decode((byte) 78, 18, "").intern();
        adStorage.getStorage().put(timestampKey, Long.toString(DeviceInfoCollector.getTimestamp()));

        // Hand the response over to the owner on the main thread.
        new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                synchronized (owner) {
                    owner.sessionData = responseData;
                    owner.finishSessionStart();
                }
            }
        });
    }

    /**
     * Called when the session start failed: the server answered with another status, or not at all.
     * Add an event listener for network reconnection events.
     * Continue from session start upon network reconnection.
     * @param responseData A ServerResponse object (if any) containing additional information about the error.
     */
    @Override
    public final void onFailure(ServerResponse responseData) {
        int responseCode = -1;
        if (responseData != null) {
            responseCode = responseData.getStatus().getCode();
        }
        LogUtils.LogError(decode((byte) 69, 19, "").intern(), decode((byte) 123, 34, "").intern() + responseCode);
        DeviceInfoCollector.registerEventReceiver(AdStorage.getInstance().getContext(),
                LocalEventConsts.EVENT_NETWORK_CONNECTED,
                new LocalEvent() {
                    @Override
                    public final void onEvent(JSONObject jsonObject, Object... args) {
                        LocalBroadcastHub.getInstance(AdStorage.getInstance().getContext()).unregisterReceiver(getBroadcastReceiver());
                        owner.notifySessionStarted();
                    }
                });
    }

    /**
     * Decodes an obfuscated string constant using a table of cipherModulus columns.
     */
    private static String decode(byte shift, int length, String encoded) {
        char[] input = encoded.toCharArray();
        char[] table = cipherTable;
        char size = cipherModulus;
        char[] output = new char[length];
        if (length % 2 != 0) {
            length--;
            output[length] = (char) (input[length] - shift);
        }
        if (length > 1) {
            for (int i = 0; i < length; i += 2) {
                char first = input[i];
                char second = input[i + 1];
                if (first == second) {
                    output[i] = (char) (first - shift);
                    output[i + 1] = (char) (second - shift);
                } else {
                    int row1 = first / size;
                    int col1 = first % size;
                    int row2 = second / size;
                    int col2 = second % size;
                    if (col1 == col2) {
                        int prevRow1 = (row1 + size - 1) % size;
                        int prevRow2 = (row2 + size - 1) % size;
                        output[i] = table[prevRow1 * size + col1];
                        output[i + 1] = table[prevRow2 * size + col2];
                    } else if (row1 == row2) {
                        int prevCol1 = (col1 + size - 1) % size;
                        int prevCol2 = (col2 + size - 1) % size;
                        output[i] = table[prevCol1 + row1 * size];
                        output[i + 1] = table[prevCol2 + row2 * size];
                    } else {
                        output[i] = table[row1 * size + col2];
                        output[i + 1] = table[col1 + row2 * size];
                    }
                }
            }
        }
        return new String(output);
    }

    SessionCallback(SessionManager _owner) {
        owner = _owner;
    }

    private final SessionManager owner;

    static {
        cipherTable = new char[] {};
        cipherModulus = 6;
    }

    private static char[] cipherTable;
    private static char cipherModulus;
}
