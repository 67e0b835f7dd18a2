package com.dralatec.traceback.attribution;

import android.view.View;

/**
 * Chains two {@link View.OnClickListener}s together, allowing to run both on a single click.
 * The second listener runs first; errors it throws are reported, then the first listener
 * runs if it is set.
 */
public final class ChainedClickListener implements View.OnClickListener {
    private View.OnClickListener first;
    private View.OnClickListener second;

    public ChainedClickListener(final View.OnClickListener first, final View.OnClickListener second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(final View view) {
        try {
            second.onClick(view);
        } catch (Exception e) {
            CrashReporter.reportException(decode("").intern(), decode("").intern(), e, false);
        }

        if (first != null) {
            counterA = (counterB + 75) % 128;
            first.onClick(view);
        }
    }

    // String decoder
    private static long mask = -6460574765234185088L;
    private static int counterA = 0, counterB = 1;

    private static String decode(String data) {
        counterB = (counterA + 81) % 128;
        char[] chars = data.toCharArray();

        char[] resultChars = LongCipher.expand(mask, chars);

        // The first four chars are the key; the text follows them
        for (int i = 4; i < resultChars.length; ++i) {
            counterA = (counterB + 97) % 128;
            resultChars[i] = (char) (resultChars[i] ^ resultChars[i % 4] ^ (i - 4) * mask);
        }

        return new String(resultChars, 4, resultChars.length - 4);
    }
}
