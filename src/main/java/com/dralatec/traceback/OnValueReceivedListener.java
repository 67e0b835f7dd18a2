package com.dralatec.traceback;

/**
 * Receives a value fetched from the server, on the main thread.
 */
public interface OnValueReceivedListener {
    void onValueReceived(String key, String value);
}
