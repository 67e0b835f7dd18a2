/*
 * Reports ad displays for views of a configured class wherever they appear in the view hierarchy,
 * using the shared ViewWatcher rather than activity callbacks. The constructor builds a listener
 * that, for each added view, finds the first descendant of the target class and records it in a
 * weak map. It then resets the base tracker and reports the view, with or without a WebView found
 * under it. A removed view ends the display only if its target child was recorded, and the map
 * also serves as the idle state.
 */
package com.dralatec.traceback.attribution;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dralatec.traceback.LogUtils;

import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Tracks ads that are displayed within some view container.
 */
public final class ViewTreeTracker extends BaseWebTracker {

    /**
     * Key table copied for each decrypt call, so changes made to the key during transformBlock
     * never reach this array.
     */
    private static int[] cipherKeys = {};

    /**
     * Weak keys let a tracked view be collected without explicit removal. A view's presence means
     * its display was reported and not yet ended.
     */
    private WeakHashMap<View, Boolean> trackedViews = new WeakHashMap<>();
    /**
     * Passed to findDescendantViews to narrow which WebViews count.
     */
    private String viewTag;
    /**
     * Stays null if the class can't be loaded; the constructor then returns before any listener
     * exists.
     */
    private Class targetClass;

    public ViewTreeTracker(String viewClassName, String adNetwork) {
        super(adNetwork);

        try {
            targetClass = Class.forName(viewClassName);
        } catch (ClassNotFoundException ex) {
            LogUtils.LogDebug(decrypt (new int[] {}, 28).intern(),
                                decrypt (new int[] {}, 31).intern() + viewClassName + decrypt (new int[] {}, 2).intern() + ex.getLocalizedMessage());
            return;
        }

        final ViewTreeTracker tracker = this;
        ViewWatcher viewWatcher = ViewWatcher.getInstance();
        ViewWatcher.ViewListener listener = new ViewWatcher.ViewListener() {

            @Override
            public final void onViewAdded(View view) {
                final View trackedView = tracker.findChild(view, targetClass);

                // The map check keeps a view that is added again while still tracked from being
                // reported twice.
                if (trackedView != null && !trackedViews.containsKey(trackedView)) {
                    trackedViews.put(trackedView, true);

                    tracker.reset();
                    tracker.setInstanceId(Integer.toHexString(trackedView.hashCode()));

                    if (tracker.isJsTrackingEnabled() || tracker.isDomTrackingEnabled() || tracker.isApiTrackingEnabled()) {
                        final WebView webView = tracker.findWebView(trackedView);

                        if (webView == null) {
                            // The web view may be attached later, so wait for layout changes
                            trackedView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                                @Override
                                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                    WebView webView = tracker.findWebView(trackedView);

                                    if (webView != null) {
                                        trackedView.removeOnLayoutChangeListener(this);
                                        tracker.attachWebView(webView);
                                    }
                                }
                            });

                            // The display is reported at once without a web view. The listener
                            // above only attaches one later and sends no second event.
                            tracker.onEvent(null, trackedView);
                        } else {
                            tracker.attachWebView(webView);
                            tracker.onEvent(webView, trackedView);
                        }
                    } else {
                        tracker.onEvent(null, trackedView);
                    }
                }
            }

            @Override
            public final void onViewRemoved(View view) {
                View trackedView = tracker.findChild(view, targetClass);

                if (trackedView != null) {
                    // remove returns null for views never recorded, so only a recorded view ends a
                    // display, and only once.
                    if (trackedViews.remove(trackedView) != null) {
                        tracker.onEventSent(tracker.getWebView(), view);
                    }
                }
            }
        };

        // Registration is posted to the main looper, so it happens on the main thread whichever
        // thread builds the tracker.
        new Handler(Looper.getMainLooper()).post(new RegisterListenerTask(viewWatcher, listener));
    }

    /**
     * Hands the settings to the base with API tracking off; only viewTag is kept here.
     */
    final void configure(String script, boolean jsEnabled, boolean domEnabled, List<String> sensors, String viewTag,
                  boolean faulty, boolean page, List<String> reporting) {
        super.applyConfig (script, jsEnabled, domEnabled, sensors, reporting, faulty, page, null, false);
        this.viewTag = viewTag;
    }

    /**
     * Searches depth-first in child order and returns the first descendant that is an instance of
     * clazz. The passed view itself is never tested, so a target view added on its own, outside
     * any group, is never found.
     */
    private View findChild(View view, Class clazz) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;

            for (int i = 0 ; i < viewGroup.getChildCount() ; i++) {
                View childView = viewGroup.getChildAt(i);

                if (clazz.isAssignableFrom(childView.getClass())) {
                    return childView;
                } else {
                    childView = findChild(childView, clazz);
                    if (childView != null) {
                        return childView;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the first matching WebView under parent, or null when none match.
     */
    private WebView findWebView(View parent) {
        List<View> views = ViewHookManager.findDescendantViews(parent, WebView.class, viewTag, true, false, null);
        if (views.size() > 0) {
            return (WebView) views.get(0);
        } else {
            return null;
        }
    }

    @Override
    protected final void onWebView(WebView webView) {
        if (super.isJsTrackingEnabled()) {
            super.onWebView(webView);
        }
    }

    @Override
    protected final void onSendEvent(JSONObject eventValue, WebView eventSource) {
        // nothing
    }

    /**
     * Idle exactly when no tracked view remains.
     */
    @Override
    protected final boolean isIdle() {
        return trackedViews.isEmpty();
    }

    @Override
    protected final boolean isDisabled() {
        return false;
    }

    @Override
    protected final String resolveName(final String className) {
        return super.normalizeName(className);
    }

    /**
     * Splits each pair of ints into four 16-bit chars, high half first; for example, 0x00410042
     * gives 0x0041 then 0x0042. Each block goes through BlockCipher.transformBlock with a fresh
     * copy of cipherKeys, and the first length chars are kept. encoded needs an even length.
     */
    private static String decrypt(int[] encoded, int length)
    {
        char[] data = new char[4];
        char[] stream = new char[encoded.length << 1];
        int[] key = (int[])cipherKeys.clone();
        int i = 0;
        while (i < encoded.length) {
            data[0] = (char)(encoded[i] >>> 16);
            data[1] = (char)encoded[i];
            data[2] = (char)(encoded[(i + 1)] >>> 16);
            data[3] = (char)encoded[(i + 1)];
            BlockCipher.transformBlock(data, key);
            stream[(i << 1)] = data[0];
            stream[((i << 1) + 1)] = data[1];
            stream[((i << 1) + 2)] = data[2];
            stream[((i << 1) + 3)] = data[3];
            i += 2;
        }
        return new String(stream, 0, length);
    }
}
