package com.taltator.addapptr.module;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. The tag is the simple class name of the given object, or
 * of the class itself when a Class is given.
 */
public class Logger {
    private static final String TAG = "AATKit";

    /**
     * Whether messages of this level are logged, as set for the "AATKit" tag in the system log
     * properties.
     */
    public static boolean isLoggable(int level) {
        return Log.isLoggable(TAG, level);
    }

    public static void w(Object source, String msg) {
        Log.w(tagOf(source), msg);
    }

    public static void e(Object source, String msg) {
        Log.e(tagOf(source), msg);
    }

    private static String tagOf(Object source) {
        Class<?> tagClass = source instanceof Class ? (Class<?>) source : source.getClass();
        return tagClass.getSimpleName();
    }
}
