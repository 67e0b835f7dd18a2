/*
 * Pins the call order of the three chained listener wrappers and their behaviour when the second
 * listener throws. For clicks and completions the second listener runs before the first. The
 * prepared wrapper runs the first listener before the second. A throwing second listener surfaces
 * as a different exception for each wrapper, and in the prepared case the first listener has
 * already run by then.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.media.MediaPlayer;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChainedListenersTest {
    /**
     * Records every listener call in order across all wrappers; JUnit makes a new instance per
     * test, so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void bothListenersRunInTheirOrder() {
        View view = new View(RuntimeEnvironment.getApplication());
        new ChainedClickListener(v -> calls.add("first click"), v -> calls.add("second click")).onClick(view);
        new ChainedCompletionListener(p -> calls.add("first completion"), p -> calls.add("second completion"))
                .onCompletion(null);
        new ChainedPreparedListener(p -> calls.add("first prepared"), p -> calls.add("second prepared"))
                .onPrepared(null);

        // For example, the click wrapper logs "second click" before "first click", while the
        // prepared wrapper logs "first prepared" before "second prepared".
        assertEquals(List.of("second click", "first click", "second completion", "first completion",
                "first prepared", "second prepared"), calls);
    }

    @Test
    public void aThrowingSecondListenerIsReportedUpToTheHiddenStrings() {
        View.OnClickListener failingClick = v -> {
            throw new IllegalStateException();
        };
        MediaPlayer.OnCompletionListener failingCompletion = p -> {
            throw new IllegalStateException();
        };
        MediaPlayer.OnPreparedListener failingPrepared = p -> {
            throw new IllegalStateException();
        };

        // With a null first listener and a throwing second one, the click wrapper ends in
        // UnsupportedOperationException rather than the IllegalStateException the listener raised.
        assertThrows(UnsupportedOperationException.class, () -> new ChainedClickListener(null, failingClick)
                .onClick(new View(RuntimeEnvironment.getApplication())));
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> new ChainedCompletionListener(null, failingCompletion).onCompletion(null));
        // Here the first listener records "first" before the second one throws; the two null-first
        // cases record nothing, so the list holds that single entry.
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> new ChainedPreparedListener(p -> calls.add("first"), failingPrepared).onPrepared(null));
        assertEquals(List.of("first"), calls);
    }
}
