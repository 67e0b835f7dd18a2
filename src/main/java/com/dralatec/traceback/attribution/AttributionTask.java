/*
 * Runs one request off the main thread. When the device is offline, it registers a
 * NetworkConnectedEvent for the network-connected local event and returns without sending
 * anything. Otherwise it builds device-info JSON and either posts it or does a plain fetch of url,
 * depending on usePost. A 200 response body is parsed as a JSON object and passed to the callback
 * given as the second execute argument. Any other outcome calls onFailure. decode rebuilds log
 * text from a character grid. flowCounter and flowState are static counters that only choose
 * between branches doing the same work.
 */
package com.dralatec.traceback.attribution;

import android.os.AsyncTask;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import org.json.JSONObject;

final class AttributionTask extends AsyncTask<Object, Object, Object> {

    /**
     * Grid read row-major, with tableSize columns; decode indexes it as row * size + col.
     */
    private static char[] charTable = {};

    /**
     * Grid width of 6. A character c maps to row c / 6 and column c % 6.
     */
    private static char tableSize = 0x6;

    /**
     * Updated as (x + k) % 128 alongside flowState; only its parity is ever tested.
     */
    private static int flowCounter = 0;

    private static int flowState = 1;

    private String url;
    private ResponseCallback callback;
    /**
     * Package-visible so NetworkConnectedEvent can carry the GET/POST choice into the deferred
     * request.
     */
    final boolean usePost;

    // Decodes a string by substituting character pairs through charTable
    private static String decode(byte shift, String input, int length) {
        char[] chars;

        int next = flowCounter + 87;
        flowState = next % 128;

        switch (next % 2 != 0 ? 0 : 1) {
            case 1:
                chars = input.toCharArray();
                break;
            default:
                chars = input.toCharArray();
                break;
        }

        char[] source = (char[]) chars, table = charTable;
        char size = tableSize;
        char[] result = new char[length];

        // For an odd length, the last character is decoded alone by subtracting shift. length is
        // then decremented so the pair loop only sees an even count.
        switch (length % 2 == 0 ? 93 : 68) {
            case 93:
                break;
            default:
                next = flowCounter + 75;
                flowState = next % 128;
                switch ((next % 2 != 0) ? 1 : 0) {
                    case 1:
                        length--;
                        result[length] = (char) (source[length] - shift);
                        break;
                    default:
                        length--;
                        result[length] = (char) (source[length] - shift);
                        break;
                }
                break;
        }

        pairs:
        switch (length <= 1 ? 1 : 0) {
            case 0: {
                int index = 0;

                while (true) {

                    // The loop stops once index reaches the even length, so index + 1 always stays
                    // inside the pair range.
                    switch (index >= length ? 57 : 9) {
                        case 9:
                            break;
                        default:
                            break pairs;
                    }

                    char first = source[index];
                    char second = source[index + 1];
                    // A pair of equal characters is not looked up in the grid; each character just
                    // has shift subtracted.
                    switch ((first != second) ? 1 : 0) {
                        case 0: {
                            int step = flowState + 75;
                            flowCounter = step % 128;

                            switch (step % 2 == 0 ? 81 : 63) {
                                case 81:
                                    result[index] = (char) (first - shift);
                                    result[index + 1] = (char) (second - shift);
                                    break;
                                default:
                                    result[index] = (char) (first - shift);
                                    result[index + 1] = (char) (second - shift);
                                    break;
                            }
                            break;
                        }
                        default: {
                            // Grid coordinates of both characters. For example, with size 6, a
                            // char value of 14 gives row 2, column 2, and 20 gives row 3, column
                            // 2.
                            int firstRow = first / size;
                            int firstCol = first % size;
                            int secondRow = second / size;
                            int secondCol = second % size;

                            // Same column: each character moves up one row, wrapping from row 0 to
                            // row 5. The example pair (14, 20) uses rows 1 and 2, which gives
                            // table[8] and table[14].
                            switch (firstCol != secondCol ? 85 : 57) {
                                case 57: {
                                    int firstShiftedRow = (firstRow + size - 1) % size;
                                    int secondShiftedRow = (secondRow + size - 1) % size;

                                    result[index] = table[firstShiftedRow * size + firstCol];
                                    result[index + 1] = table[secondShiftedRow * size + secondCol];
                                    break;
                                }
                                default:
                                    // Same row: each character moves one column left, wrapping.
                                    // Otherwise the pair forms a rectangle and each keeps its own
                                    // row but takes the other's column.
                                    switch ((firstRow != secondRow) ? 76 : 10) {
                                        case 10: {
                                            int step = flowState + 95;
                                            flowCounter = step % 128;
                                            if (step % 2 != 0) {
                                            }

                                            int firstShiftedCol = (firstCol + size - 1) % size;
                                            int secondShiftedCol = (secondCol + size - 1) % size;

                                            result[index] = table[firstShiftedCol + firstRow * size];
                                            result[index + 1] = table[secondShiftedCol + secondRow * size];
                                            break;
                                        }
                                        default:
                                            // Rectangle case. For example, (1, 8) with size 6 is
                                            // (row 0, col 1) and (row 1, col 2), which gives
                                            // table[2] and table[7].
                                            result[index] = table[firstRow * size + secondCol];
                                            result[index + 1] = table[firstCol + secondRow * size];
                                            break;
                                    }
                                    break;
                            }
                            break;
                        }
                    }

                    index += 2;
                }
            }
            default:
                break;
        }

        return new String(result);
    }


    /**
     * Keeps the url, the callback used only by the deferred offline request, and whether to POST.
     */
    AttributionTask(String url, ResponseCallback callback, boolean usePost) {
        this.url = url;
        this.callback = callback;
        this.usePost = usePost;
    }

    @Override
    protected final Object doInBackground(Object... args) {
        // The online path reports to args[1], not the constructor's callback. execute therefore
        // needs at least two arguments, with a ResponseCallback second, or this line throws before
        // the try.
        ResponseCallback argCallback = (ResponseCallback) args[1];
        switch (AppStats.isNetworkConnected() ? 1 : 0) {
            case 0: {
                int next = flowState + 3;
                flowCounter = next % 128;
                if ((next % 2) != 0) {
                }

                // Offline: the request is deferred to the network-connected event, which receives
                // the url and the constructor's callback. null is returned with no callback
                // invoked now.
                DeviceInfoCollector
                        .registerEventReceiver(AdStorage.getInstance().getContext(),
                                LocalEventConsts.EVENT_NETWORK_CONNECTED,
                                new NetworkConnectedEvent(this, url, callback));

                break;
            }
            default:
                try {

                    JSONObject deviceInfo;
                    deviceInfo = DeviceInfoCollector.buildDeviceInfo(AdStorage.getInstance().getDeviceInfo(), true, false);

                    ServerResponse response;

                    // usePost false does a plain fetch of url; true posts the device-info JSON to
                    // it.
                    switch (!usePost ? 65 : 57) {
                        case 65:
                            response = HttpRequester.fetch(url);
                            break;
                        default:
                            response = HttpRequester.postJson(deviceInfo, url);
                            break;
                    }

                    // A null response skips the success path and reaches onFailure with null.
                    switch ((null == response) ? 0 : 1) {
                        case 0:
                            break;
                        default: {
                            int next = flowCounter + 1;
                            flowState = next % 128;

                            switch ((next % 2 == 0) ? 0 : 1) {
                                case 1: {
                                    // Only status 200 counts as success. Any other code breaks out
                                    // to the onFailure call with that response.
                                    if (response.getStatus().getCode() != 200) {
                                        break;
                                    }

                                    String body, logTag;

                                    body = HttpRequester.bodyOf(response);
                                    logTag = decode((byte) 0xd, "", 21);

                                    LogUtils.LogDebug(logTag.intern(), decode((byte) 0x65, "", 46).intern() + body);
                                    // The body must parse as a JSON object. A parse error, or an
                                    // exception thrown by onSuccess, lands in the catch below.
                                    argCallback.onSuccess(new JSONObject(body));

                                    return null;
                                }
                                default: {
                                    if (response.getStatus().getCode() != 200) {
                                        break;
                                    }

                                    String body, logTag;

                                    body = HttpRequester.bodyOf(response);
                                    logTag = decode((byte) 0xd, "", 21);

                                    LogUtils.LogDebug(logTag.intern(), decode((byte) 0x65, "", 46).intern() + body);
                                    argCallback.onSuccess(new JSONObject(body));

                                    return null;
                                }
                            }

                            break;
                        }
                    }

                    decode((byte) 0x0, "", 69).intern();
                    // Reached for a null response or a non-200 status, and passes the response as
                    // is.
                    argCallback.onFailure(response);

                } catch (Exception e) {
                    decode((byte) 0x6c, "", 30).intern();
                    e.getLocalizedMessage();
                    // Exceptions also report onFailure(null), the same argument a null response
                    // gives, so the callback cannot tell the two cases apart.
                    argCallback.onFailure(null);
                }
                break;
        }

        return null;
    }
}
