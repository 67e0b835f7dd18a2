/*
 * Loops until its thread is interrupted, waiting on the storage's monitor. Each notify on that
 * monitor creates the storage handler if it is still missing, drops anything queued on it and
 * posts a fresh flush. A burst of wake-ups within the delay therefore ends in a single commit.
 * Interruption runs one last flush and ends the loop.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

// Background loop: each wake-up (re)schedules a delayed flush on the storage handler.
final class AdStorageWaitLoop extends SafeRunnable {
    final AdStorage owner;

    AdStorageWaitLoop(AdStorage owner) {
        this.owner = owner;
    }

    @Override
    public final void safeRun() {
        LogUtils.LogDebug(decode("", 0, '\uc40a', "", "").intern(),
                decode("", 0, '\u02b7', "", "").intern());
        while (!Thread.currentThread().isInterrupted()) {
            try {
                synchronized (owner) {
                    owner.wait(); // Wait until someone wakes us up
                    if (owner.handler == null) {
                        // The handler is created on the first wake-up that finds none, kept on the
                        // storage and reused on later wake-ups.
                        owner.handler = AdStorage.handlerProvider().createHandler();
                        // No handler available on this thread; wait for the next wake-up
                        if (owner.handler == null) {
                            continue;
                        }
                    }
                    // Passing null removes every pending callback and message on the handler, so
                    // an earlier delayed flush is dropped and the delay restarts.
                    owner.handler.removeCallbacksAndMessages(null);
                    // The delay is flushDelayMillis when shouldDelayFlush is true and zero
                    // otherwise, in which case the flush is queued to run at once.
                    owner.handler.postDelayed(new AdStorageDelayedFlush(this),
                            owner.shouldDelayFlush() ? owner.flushDelayMillis() : 0L);
                }
            } catch (InterruptedException e) {
                LogUtils.LogError(decode("", 0, '\uc40a', "", "").intern(),
                        decode("", 37965845, '\0', "", "").intern());
                synchronized (owner) {
                    // On interrupt, a final flush runs synchronously under the lock before the
                    // loop exits, instead of waiting for a posted task.
                    owner.flush();
                }
                break;
            }
        }
    }

    // String decoder
    private static long mask = -8613854310519108369L;
    private static int counterA = 0;
    private static int counterB = 1;

    private static String decode(String seed, int shift, char salt, String key, String data) {
        char[] dataChars = data.toCharArray();
        counterB = (counterA + 121) % 128;
        char[] keyChars = key.toCharArray();
        counterA = (counterB + 37) % 128;
        char[] seedChars = seed.toCharArray();
        char[] keyState = keyChars.clone();
        char[] seedState = seedChars.clone();
        keyState[0] ^= salt;
        seedState[2] += (char) shift;
        int length = dataChars.length;
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            counterB = (counterA + 39) % 128;
            KeyStream.advance(keyState, seedState, i);
            result[i] = (char) (dataChars[i] ^ keyState[(i + 3) % 4] ^ mask);
        }
        return new String(result);
    }
}
