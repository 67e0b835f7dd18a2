/*
 * Serves as a base for tasks that must not throw out of run. Subclasses put their work in safeRun,
 * and run catches any Throwable from it, reports it as a crash naming the subclass and logs it
 * twice: once with the class name and once with the throwable itself.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LogUtils;

public abstract class LoggingRunnable implements Runnable {
    @Override
    public final void run() {
        try {
            safeRun();
        } catch (Throwable t) {
            CrashReporter.reportCrash(decode("").intern(),
                    decode("").intern() + getClass().getName(),
                    decode("").intern() + getClass().getName() + decode("").intern(),
                    t);
            LogUtils.LogError(decode("").intern(), decode("").intern() + getClass().getName());
            LogUtils.LogError(decode("").intern(), decode("").intern(), t);
        }
    }

    /**
     * Called only from run's catch-all, so an implementation may let exceptions escape.
     */
    public abstract void safeRun();

    // String decoder
    private static char key0 = '\ua29c';
    private static char key1 = '\u80ca';
    private static char key2 = '\u42d0';
    private static char key3 = '\u0eac';

    /**
     * Each step deciphers chars i and i + 1 together, so the input length must be even, and
     * result[0] gives the length of the text after it.
     */
    private static String decode(String data) {
        char[] chars = data.toCharArray();
        char[] result = new char[chars.length];
        char[] pair = new char[2];
        for (int i = 0; i < chars.length; i += 2) {
            pair[0] = chars[i];
            pair[1] = chars[i + 1];
            PairCipher.decipher(pair, key0, key1, key2, key3);
            result[i] = pair[0];
            result[i + 1] = pair[1];
        }
        // The first decoded char holds the length of the text that follows it
        return new String(result, 1, result[0]);
    }
}
