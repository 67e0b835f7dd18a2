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

    public static void w(Object tag, String msg) {
        Log.w(tagOf(tag), msg);
    }

    public static void e(Object tag, String msg) {
        Log.e(tagOf(tag), msg);
    }

    private static String tagOf(Object tag) {
        Class<?> tagClass = tag instanceof Class ? (Class<?>) tag : tag.getClass();
        return tagClass.getSimpleName();
    }
}
