/*
 * SessionStateListener that decides whether to start a RequestTask. On a callback while the
 * fetcher's stopped flag is false, it asks AdStorage.resolveValue with the session id and a fixed
 * string, stores the answer in fetcher.fetched and sets stopped, so later callbacks reuse that
 * stored answer. A RequestTask runs only when the state is active and fetched is true.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.OnValueReceivedListener;

final class ValueFetchListener implements SessionStateListener {
    private static char mask = '\ubb09';

    final RemoteValueFetcher fetcher;
    private String fullKey;
    private String shortKey;
    private OnValueReceivedListener listener;

    ValueFetchListener(RemoteValueFetcher fetcher, String fullKey, String shortKey, OnValueReceivedListener listener) {
        this.fetcher = fetcher;
        this.fullKey = fullKey;
        this.shortKey = shortKey;
        this.listener = listener;
    }

    @Override
    public final void onSessionState(SessionState state) {
        synchronized (this) {
            // The resolve step runs whatever the state's activity, so it can finish before any
            // session becomes active.
            switch (fetcher.stopped ? 110 : 24) {
                case 24: {
                    fetcher.fetched = AdStorage.getInstance().resolveValue(state.getId(), decodeString());
                    fetcher.stopped = true;
                    break;
                }
            }
        }

        switch (state.isActive() ? 48 : 14) {
            case 14:
                return;
        }

        switch (fetcher.fetched ? 105 : 26) {
            case 105: {
                // Arguments go in the order RequestTask.doInBackground reads them: URL, cache key,
                // listener.
                DeviceInfoCollector.executeTask(new RequestTask(this), fullKey, shortKey, listener);
                break;
            }
        }
    }

    /**
     * Each output character is an input character XORed with a keystream character, which
     * KeyStream.advance updates from two altered key copies before each step, and then XORed with
     * mask.
     */
    private static String decodeString() {
        char[] input = "".toCharArray();
        char[] keySource = "".toCharArray();
        char[] keyA = "".toCharArray().clone();
        char[] keyB = keySource.clone();
        keyA[0] ^= 0x4001;
        keyB[2] += 48562;
        int length = input.length;
        char[] output = new char[length];

        for (int i = 0; i < length; i++) {
            KeyStream.advance(keyA, keyB, i);
            output[i] = (char) ((long) (input[i] ^ keyA[(i + 3) % 4]) ^ mask);
        }

        return new String(output).intern();
    }
}
