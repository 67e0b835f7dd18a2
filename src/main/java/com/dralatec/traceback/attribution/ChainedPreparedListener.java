/*
 * Lets two prepared listeners share one player, in the opposite order to the completion wrapper.
 * The first listener runs first if non-null, then the second, whose Exceptions are reported rather
 * than thrown.
 */
package com.dralatec.traceback.attribution;

import android.media.MediaPlayer;

public final class ChainedPreparedListener implements MediaPlayer.OnPreparedListener {
    private MediaPlayer.OnPreparedListener first;
    private MediaPlayer.OnPreparedListener second;

    ChainedPreparedListener(MediaPlayer.OnPreparedListener first, MediaPlayer.OnPreparedListener second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onPrepared(final MediaPlayer mediaPlayer) {
        // Anything thrown by the first listener escapes before the second is called.
        if (first != null) {
            counterA = (counterB + 31) % 128;
            first.onPrepared(mediaPlayer);
        }

        try {
            second.onPrepared(mediaPlayer);
        } catch (Exception e) {
            CrashReporter.reportException(decode("").intern(), decode("").intern(), e, false);
        }
    }

    // String decoder
    private static char key0 = '\u3fe5';
    private static char key1 = '\uc8ce';
    private static char key2 = '\u96f6';
    private static char key3 = '\udf89';

    private static int counterA = 0, counterB = 1;

    /**
     * Each step deciphers chars i and i + 1 together with the four key chars, so the input length
     * must be even. The first deciphered char gives the length of the returned text.
     */
    private static String decode(String data) {
        counterB = (counterA + 95) % 128;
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
