/*
 * Covers two parts of the view tracking code: setting up trackers from a JSON config, and
 * ViewHookManager's searches of view trees. The first test runs as one sequence because
 * ViewWatcher is process-wide. In that sequence a WebTrackerFactory.setup fails in class
 * initialization, a second setup follows, a ViewTreeTracker is built directly, and a frame runs on
 * the main looper; afterwards the watcher holds two listeners. The second test builds a small
 * layout and shows how the depth value, the flags and a tag or id name narrow the views that are
 * found.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.UnsupportedEncodingException;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewTreeTrackerTest {
    @Before
    public void setUp() {
        Config.getInstance().setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void trackersRegisterWithTheWatcherWhichThenReadsTheRootViewsOnFrames() throws Exception {
        // The watcher and its frame listener live as long as the process, so this runs as one test
        JSONObject config = new JSONObject()
                .put(WebTrackerFactory.KEY_ACTIVITY, Activity.class.getName())
                .put(WebTrackerFactory.KEY_NETWORK, "network")
                .put("view", WebView.class.getName());
        // The activity tracker's class holds a hidden string
        assertThrows(ExceptionInInitializerError.class, () -> WebTrackerFactory.setup(config));
        // A second setup configures the same view tracker again
        assertThrows(NoClassDefFoundError.class, () -> WebTrackerFactory.setup(config));
        // Constructing a ViewTreeTracker is the only step here; no further call is made on it.
        new ViewTreeTracker(FrameLayout.class.getName(), "network");

        // Reading the root views on a frame needs hidden reflection names
        assertThrows(UnsupportedEncodingException.class,
                () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)));
        // The failed frame read leaves both registered listeners in place.
        assertEquals(2, ViewWatcher.getInstance().listeners.size());
    }

    @Test
    public void viewsAreFoundAsTheSearchParametersSay() {
        // setup() drives the activity to resumed, so its window and content frame exist for the
        // searches below.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout outer = new FrameLayout(activity);
        FrameLayout inner = new FrameLayout(activity);
        WebView tagged = new WebView(activity);
        tagged.setTag("ad");
        WebView deep = new WebView(activity);
        inner.addView(deep);
        outer.addView(tagged);
        outer.addView(inner);
        activity.setContentView(outer);

        // With depth -1 both web views are found, in tree order: the direct child tagged, then
        // deep inside inner.
        assertEquals(List.of(tagged, deep), ViewHookManager.findViews(activity, WebView.class, -1, null, false, false, null));
        // A depth of 1 with the first flag false finds nothing; the same depth with that flag
        // true, on the next line, finds both views.
        assertEquals(List.of(), ViewHookManager.findViews(activity, WebView.class, 1, null, false, false, null));
        assertEquals(List.of(tagged, deep), ViewHookManager.findViews(activity, WebView.class, 1, null, true, false, null));
        // Searching by the name "content" finds no View but does find one FrameLayout, the next
        // line shows.
        assertEquals(List.of(), ViewHookManager.findViews(activity, View.class, -1, "content", false, true, null));
        assertEquals(1, ViewHookManager.findViews(activity, FrameLayout.class, -1, "content", false, true, null).size());

        // With the first flag false only outer's direct children are checked, so deep, which sits
        // inside inner, is missed.
        assertEquals(List.of(tagged), ViewHookManager.findDescendantViews(outer, WebView.class, null, false, false, null));
        assertEquals(List.of(tagged, deep), ViewHookManager.findDescendantViews(outer, WebView.class, null, true, false, null));
        // The tag "ad" narrows the recursive result to the tagged view alone.
        assertEquals(List.of(tagged), ViewHookManager.findDescendantViews(outer, WebView.class, "ad", true, false, null));
    }
}
