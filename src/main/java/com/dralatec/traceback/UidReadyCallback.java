package com.dralatec.traceback;

/**
 * Receives the advertising id on the main thread once it has been resolved.
 */
public interface UidReadyCallback {
    /**
     * @param uid the advertising id, or null when the device has none
     */
    void onUidReady(String uid);
}
