/*
 * Checks that SafeRunnable.run calls safeRun exactly once, and that when safeRun throws, run does
 * not pass on the IllegalStateException but ends in ArrayIndexOutOfBoundsException.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.dralatec.traceback.SafeRunnable;

import org.junit.Test;

public class SafeRunnableTest {
    @Test
    public void runRunsSafeRunAndReportsAThrowUpToTheHiddenStrings() {
        // A one-element array lets the anonymous class count runs, since a captured local must be
        // effectively final.
        final int[] runs = new int[1];
        new SafeRunnable() {
            @Override
            public void safeRun() {
                runs[0]++;
            }
        }.run();
        assertEquals(1, runs[0]);

        SafeRunnable failing = new SafeRunnable() {
            @Override
            public void safeRun() {
                throw new IllegalStateException("failed");
            }
        };
        // The report of the throw starts with a hidden string
        assertThrows(ArrayIndexOutOfBoundsException.class, failing::run);
    }
}
