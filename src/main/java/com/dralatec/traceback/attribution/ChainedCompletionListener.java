/*
 * Lets two completion listeners share one player. The second listener runs first, and any
 * Exception it throws is reported rather than rethrown, so the first listener, if non-null, still
 * runs after it.
 */
package com.dralatec.traceback.attribution;

import android.media.MediaPlayer;

public final class ChainedCompletionListener implements MediaPlayer.OnCompletionListener {
    private MediaPlayer.OnCompletionListener first;
    private MediaPlayer.OnCompletionListener second;

    ChainedCompletionListener(final MediaPlayer.OnCompletionListener first,
            final MediaPlayer.OnCompletionListener second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onCompletion(final MediaPlayer mediaPlayer) {
        try {
            second.onCompletion(mediaPlayer);
        } catch (Exception e) {
            CrashReporter.reportException(decode((byte) 40, "", 29).intern(),
                    decode((byte) 114, "", 33).intern(), e, false);
        }

        // Exceptions from the first listener are not caught here and propagate to the caller.
        if (first != null) {
            counterB = (counterA + 29) % 128;
            first.onCompletion(mediaPlayer);
        }
    }

    // String decoder
    private static char[] keyChars = new char[] {};
    private static char keyChar = (char) (2 * 2 + 1);
    private static int counterA = 0;
    private static int counterB = 1;

    /**
     * Decodes chars in pairs through a keyLength-by-keyLength grid stored row by row in keyChars,
     * and offset is the output length.
     */
    private static String decode(final byte b, String data, int offset) {
        char[] chars = data.toCharArray();
        char[] key = keyChars;
        char keyLength = keyChar;
        char[] result = new char[offset];
        // An odd length leaves one unpaired last char, which is only shifted down by b. For offset
        // 29, index 28 is decoded this way and indexes 0 to 27 are decoded as pairs.
        if ((offset % 2) != 0) {
            counterB = (counterA + 69) % 128;
            --offset;
            result[offset] = (char) (chars[offset] - b);
        }
        if (offset > 1) {
            for (int i = 0; i < offset; i += 2) {
                counterB = (counterA + 87) % 128;
                final char char1 = chars[i];
                final char char2 = chars[i + 1];
                // When both chars of a pair are equal, each is just shifted down by b.
                if (char1 == char2) {
                    result[i] = (char) (char1 - b);
                    result[i + 1] = (char) (char2 - b);
                } else {
                    // A char's grid cell is its value divided by keyLength (row) and modulo
                    // keyLength (column). With keyLength 5, char 12 sits at row 2, column 2.
                    int row1 = char1 / keyLength, col1 = char1 % keyLength,
                            row2 = char2 / keyLength, col2 = char2 % keyLength;
                    // When both chars share a column, each takes the cell one row up, wrapping
                    // from row 0 to the last row.
                    if (col1 == col2) {
                        counterA = (counterB + 23) % 128;
                        row1 = (row1 + keyLength - 1) % keyLength;
                        row2 = (row2 + keyLength - 1) % keyLength;
                        result[i] = key[row1 * keyLength + col1];
                        result[i + 1] = key[row2 * keyLength + col2];
                    } else if (row1 == row2) {
                        col1 = (col1 + keyLength - 1) % keyLength;
                        col2 = (col2 + keyLength - 1) % keyLength;
                        result[i] = key[col1 + row1 * keyLength];
                        result[i + 1] = key[col2 + row2 * keyLength];
                    } else {
                        // Otherwise the two chars swap columns, and each keeps its own row.
                        result[i] = key[row1 * keyLength + col2];
                        result[i + 1] = key[col1 + row2 * keyLength];
                    }
                }
            }
        }
        return new String(result);
    }
}
