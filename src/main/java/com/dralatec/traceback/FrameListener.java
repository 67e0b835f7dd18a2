package com.dralatec.traceback;

/**
 * Called on each frame that the app draws.
 */
public interface FrameListener {
    void onFrameChanged();
}
