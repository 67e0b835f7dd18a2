package com.dralatec.traceback;

import android.util.Log;

/**
 * Writes the SDK's log messages to the Android log.
 */
public final class LogUtils {
    public static void LogDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LogError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void LogError(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
