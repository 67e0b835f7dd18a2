package com.dralatec.traceback;

import com.dralatec.traceback.attribution.LoggingRunnable;

/**
 * A runnable whose exceptions are reported and logged instead of reaching the thread that runs it.
 */
public abstract class SafeRunnable extends LoggingRunnable {
}
