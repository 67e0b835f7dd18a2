/*
 * Runs on the storage handler once the wait loop's delay expires. It commits the pending state
 * under the storage's monitor, the same lock the wait loop holds while it posts this task. A
 * failing commit is logged and not rethrown, so a bad commit does not end the run.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

// Posted by the wait loop; commits the pending state of the storage.
final class AdStorageDelayedFlush extends SafeRunnable {
    private AdStorageWaitLoop waitLoop;

    AdStorageDelayedFlush(AdStorageWaitLoop waitLoop) {
        this.waitLoop = waitLoop;
    }

    @Override
    public final void safeRun() {
        synchronized (waitLoop.owner) {
            try {
                waitLoop.owner.commitPending();
            } catch (Throwable e) {
                LogUtils.LogError(decode("\0\0\0\0", 0, '\ucc8d', "", "").intern(),
                        decode("\0\0\0\0", 623447824, '\u0625', "", "").intern(), e);
            }
        }
    }

    // String decoder
    private static char mask = '\ub028';

    /**
     * Each output char comes from advancing the key state by its index, then XOR-ing the data char
     * with key slot (i + 3) % 4 and the mask, so the output is as long as the data.
     */
    private static String decode(String seed, int shift, char salt, String key, String data) {
        char[] dataChars = data.toCharArray();
        char[] keyChars = key.toCharArray();
        char[] seedChars = seed.toCharArray();
        char[] keyState = keyChars.clone();
        char[] seedState = seedChars.clone();
        keyState[0] ^= salt;
        seedState[2] += (char) shift;
        int length = dataChars.length;
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            KeyStream.advance(keyState, seedState, i);
            result[i] = (char) ((long) (dataChars[i] ^ keyState[(i + 3) % 4]) ^ mask);
        }
        return new String(result);
    }
}
