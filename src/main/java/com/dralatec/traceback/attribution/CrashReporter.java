package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LogUtils;

/**
 * Reports the failures that the SDK catches in its own code.
 */
public final class CrashReporter {
    /**
     * Reports an exception that was caught and handled.
     *
     * @param fatal whether the failure ended the work that threw it
     */
    public static void reportException(String tag, String message, Throwable error, boolean fatal) {
        LogUtils.LogError(tag, (fatal ? "Crash: " : "") + message, error);
    }

    /**
     * Reports an exception that ended a task of the SDK.
     */
    public static void reportCrash(String tag, String title, String detail, Throwable error) {
        reportException(tag, title + ": " + detail, error, true);
    }
}
