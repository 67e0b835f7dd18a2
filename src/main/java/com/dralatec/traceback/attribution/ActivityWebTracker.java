/*
 * Watches the lifecycle of activities whose class matches a configured class and reports ad
 * displays for the web views inside them. Each callback first filters through matchesClass.
 * onActivityResumed then looks up WebView descendants, attaches them through the base tracker and
 * calls onEvent. It adds a layout listener on the content view when no web view is there yet, or
 * when the base asks to keep watching. The displayReported flag is shared by every path: it is
 * saved to and restored from the instance-state bundle, and it is cleared when a finishing
 * activity is stopped or destroyed.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks ads that are displayed within some activity container.
 */
public final class ActivityWebTracker extends BaseWebTracker {
    private static long decryptSalt = 1674361055660398055L;
    private static char[] decryptKey = {};
    private static int sequence = 0;
    private static int sequenceNext = 1;
    /**
     * Bundle key under which onActivitySaveInstanceState stores displayReported and
     * onActivityCreated reads it back.
     */
    private static String stateKey = decryptString('\0', 202, 28).intern();

    private int depth;
    private boolean recursive;
    /**
     * When true, matchesClass needs the activity's class to equal targetClass; otherwise a
     * subclass of it matches too.
     */
    private boolean exactMatch;
    private String viewId;
    /**
     * True once onEvent has reported a display for the current activity; while set, later onEvent
     * calls only pass data carrying the do-not-send flag.
     */
    private boolean displayReported = false;
    private boolean idle = false;
    private boolean activityShown = false;
    /**
     * Set when state is saved and cleared on resume; while set, onActivityDestroyed does not end
     * the display.
     */
    private boolean instanceStateSaved = false;
    private boolean restoredFromState = false;
    /**
     * Stays null if the class name can't be loaded, and matchesClass then rejects every activity.
     */
    private Class targetClass;
    private View.OnLayoutChangeListener layoutListener;

    ActivityWebTracker(String activityClassName, String network) {
        super(network);

        try {
            targetClass = Class.forName(activityClassName);
        } catch (ClassNotFoundException ex) {
            LogUtils.LogError(decryptString('\u9a44', 0, 30).intern(),
                    decryptString('\uf60e', 30, 29).intern() + activityClassName + decryptString('\u19b1', 59, 2).intern() + ex.getLocalizedMessage());
        }
    }

    /**
     * Hands the shared tracking settings to the base tracker and keeps the lookup settings that
     * onActivityResumed and matchesClass read.
     */
    final void configure(String script, boolean jsEnabled, boolean domEnabled, List<String> sensors, String viewId, int depth,
                         boolean recursive, List<String> reporting, boolean exact, boolean faulty, boolean page, boolean api) {
        super.applyConfig (script, jsEnabled, domEnabled, sensors, reporting, faulty, page, null, api);
        this.viewId = viewId;
        this.depth = depth;
        this.recursive = recursive;
        this.exactMatch = exact;
    }

    /**
     * Resets the per-activity flags. On recreation the saved displayReported is restored, and a
     * restored display counts as already shown, so a later stop or destroy can end it.
     */
    final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity == null || !matchesClass(activity.getClass().getName())) {
            return;
        }

        idle = false;
        activityShown = false;
        if (savedInstanceState != null) {
            displayReported = savedInstanceState.getBoolean(stateKey);
            if (displayReported) {
                activityShown = true;
            }
            restoredFromState = true;
        } else {
            displayReported = false;
        }
    }

    /**
     * Builds a string of length i from decryptKey starting at offset resourceId, XOR-ing each
     * entry with its index times decryptSalt and with mask, then narrowing the result to a char.
     */
    private static String decryptString(char mask, int resourceId, int i) {
        StringBuilder stringBuilder = new StringBuilder();
        int j = 0;
        while (true)
        {
            if (j >= i) {
                return stringBuilder.toString();
            }
            sequence = (sequenceNext + 95) % 128;
            stringBuilder.append((char) (int) (decryptKey[(j + resourceId)] ^ j * decryptSalt ^ mask));
            j++;
        }
    }

    /**
     * Storing displayReported lets onActivityCreated restore it after recreation, and
     * instanceStateSaved keeps onActivityDestroyed from closing the display.
     */
    final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        if (activity == null || !matchesClass(activity.getClass().getName())) {
            return;
        }

        if (bundle != null) {
            bundle.putBoolean(stateKey, displayReported);
        }
        instanceStateSaved = true;
    }

    final void onActivityResumed(final Activity activity) {
        if (activity == null) {
            return;
        }

        sequenceNext = (sequence + 81) % 128;
        if (!matchesClass(activity.getClass().getName())) {
            return;
        }

        // A lifecycle event is tracked on every resume of a matching activity, before any display
        // logic runs.
        sendEvent(decryptString('\ua3e4', 61, 11).intern(), activity.getClass().getName());

        instanceStateSaved = false;
        activityShown = true;

        // A shown ad restored from saved state is not reported again
        if (displayReported) {
            sequence = (sequenceNext + 19) % 128;
            // A repeat resume whose display was already reported returns without a new lookup.
            // After a restore the lookup runs, and onEvent marks the result as do-not-send.
            if (!restoredFromState) {
                restoredFromState = false;
                return;
            }
        }

        // A finishing activity skips the lookup and only clears restoredFromState.
        if (!activity.isFinishing()) {
            super.reset();
            // The activity's identity hash in hex becomes the instance id; for example, hash 255
            // gives "ff". pickWebView may replace it with the web view's hash.
            super.setInstanceId(Integer.toHexString(activity.hashCode()));

            // With none of the three tracking modes on, no view search happens and the display is
            // reported without a web view.
            if (super.isJsTrackingEnabled() || super.isDomTrackingEnabled() || super.isApiTrackingEnabled()) {
                final ArrayList<View> views = ViewHookManager.findViews(
                        activity, WebView.class, depth, viewId, false, false, null);

                if (views.size() != 0) {
                    sequence = (sequenceNext + 57) % 128;
                }

                // The layout listener catches web views added after resume. It is also installed
                // when web views were found but the base asks to keep watching.
                if (views.size() == 0 || super.shouldKeepWatching()) {
                    View rootView = activity.findViewById(android.R.id.content);

                    if (rootView != null) {
                        // One listener at a time: the one from an earlier resume goes
                        rootView.removeOnLayoutChangeListener(layoutListener);
                        layoutListener = new View.OnLayoutChangeListener() {

                            @Override
                            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                ArrayList<View> views = ViewHookManager.findViews(
                                        activity, WebView.class, depth, viewId, false, false, null);

                                if (views.size() > 0) {
                                    View rootView = activity.findViewById(android.R.id.content);

                                    // The listener removes itself once a web view is found, unless
                                    // the base keeps watching; until then every layout pass
                                    // repeats the search.
                                    if (rootView != null && !shouldKeepWatching()) {
                                        rootView.removeOnLayoutChangeListener(this);
                                    }

                                    WebView selectedWebView = pickWebView(views, recursive);
                                    // A late-found web view goes to onWebViewFound with an empty
                                    // JSON object, not through onEvent.
                                    onWebViewFound (new JSONObject(), selectedWebView, activity);
                                }
                            }
                        };
                        rootView.addOnLayoutChangeListener(layoutListener);
                    }
                }

                // Reports now with the first web view found, or with none; in that case the
                // listener may attach one later.
                if (views.size() != 0) {
                    WebView selectedWebView = pickWebView(views, recursive);
                    onEvent(selectedWebView, activity);
                } else {
                    sequenceNext = (sequence + 75) % 128;
                    onEvent(null, activity);
                    return;
                }
            } else {
                onEvent(null, activity);
                return;
            }
        }

        restoredFromState = false;
    }

    /**
     * Attaches every found view to the base tracker but returns only the first, casting each one
     * to WebView. Both callers pass a non-empty list. With recursive set, the instance id becomes
     * the first web view's hash.
     */
    private WebView pickWebView(ArrayList<View> views, boolean recursive) {
        WebView selectedWebView = null;

        for (View subView : views) {
            WebView webView = (WebView) subView;

            if (selectedWebView == null) {
                selectedWebView = webView;
            }

            attachWebView(webView);
        }

        if (recursive) {
            super.setInstanceId(Integer.toHexString(selectedWebView.hashCode()));
        }

        return selectedWebView;
    }

    /**
     * The base handling of a web view runs only when JavaScript tracking is on; DOM and API modes
     * skip it.
     */
    @Override
    protected void onWebView(WebView webView) {
        if (super.isJsTrackingEnabled()) {
            super.onWebView(webView);
        }
    }

    /**
     * Only records a lifecycle event; the display state is left unchanged.
     */
    protected void onActivityStarted(Activity activity) {
        if (activity == null || !matchesClass(activity.getClass().getName())) {
            return;
        }

        sendEvent(decryptString('\0', 72, 10).intern(), activity.getClass().getName());
    }

    /**
     * matchesClass runs only for its logging of a class name that can't be loaded; its result is
     * dropped.
     */
    protected void onClassName(String clazzName) {
        matchesClass(clazzName);
    }

    /**
     * Ends the display when a shown, finishing activity is destroyed without a state save. It
     * clears the flags itself and calls the base directly rather than the overridden onEventSent.
     */
    protected void onActivityDestroyed (Activity activity) {
        if (activity != null && matchesClass(activity.getClass().getName()) &&
                activityShown && !instanceStateSaved && activity.isFinishing()) {
            WebView webView = getWebView();
            displayReported = false;
            idle = true;
            super.onEventSent(webView, activity);
        }
    }

    /**
     * The same end-of-display path, but at stop, and only when a display was actually reported.
     */
    protected void onActivityStopped(Activity activity) {
        if (activity != null && matchesClass(activity.getClass().getName()) &&
                activityShown && displayReported && activity.isFinishing()) {
            WebView webView = getWebView();
            displayReported = false;
            idle = true;
            super.onEventSent(webView, activity);
        }
    }

    /**
     * Wraps the activity class name in a one-key JSON object for the shared AdStorage. A JSON
     * failure is logged, and the event is still tracked without the name.
     */
    private static void sendEvent(String eventName, String activityClassName) {
        JSONObject eventValue = new JSONObject();

        try {
            eventValue.put(decryptString('\ucb36', 82, 7).intern(), activityClassName);
        } catch (JSONException ex) {
            LogUtils.LogError(decryptString('\u9a44', 0, 30).intern(),
                    decryptString('\0', 97, 36).intern() + ex.getLocalizedMessage());
        }

        AdStorage.getInstance().trackEvent(eventName, eventValue);
    }

    /**
     * Loads the named class to compare it with targetClass; an unknown name is logged and never
     * matches. With exactMatch set, a subclass of the target fails; otherwise it passes through
     * isAssignableFrom.
     */
    private boolean matchesClass(String className) {
        Class activityClass;
        try {
            activityClass = Class.forName(className);
        } catch (ClassNotFoundException ex) {
            LogUtils.LogError(decryptString('\u9a44', 0, 30).intern(),
                    decryptString('\ubf0b', 133, 37).intern() + className + decryptString('\u19b1', 59, 2).intern() + ex.getLocalizedMessage());
            return false;
        }

        sequenceNext = (sequence + 113) % 128;
        if (targetClass != null) {
            sequenceNext = (sequence + 33) % 128;
            if (exactMatch) {
                return targetClass.equals(activityClass);
            } else {
                return targetClass.isAssignableFrom(activityClass);
            }
        }

        return false;
    }

    @Override
    protected void onSendEvent(JSONObject eventValue, WebView eventSource) {
        // nothing
    }

    /**
     * The first report of a display goes to the base as a normal event and sets displayReported.
     * Any repeat, such as a resume after a restore, passes data flagged do-not-send instead.
     */
    @Override
    protected void onEvent(WebView webView, Object eventSource) {
        if (displayReported) {
            JSONObject eventValue = new JSONObject();
            try {
                eventValue.put(LocalEventConsts.EVENT_KEY_DO_NOT_SEND_EVENT, true);
            } catch (JSONException ex) {
                LogUtils.LogError(decryptString('\u9a44', 0, 30).intern(),
                                  decryptString('\0', 170, 32).intern() + ex.getLocalizedMessage());
            }
            super.onEventWithData(eventValue, webView, eventSource);
        } else {
            displayReported = true;
            idle = false;
            super.onEvent(webView, eventSource);
        }
    }

    /**
     * Ending a display clears displayReported, so the next resume reports again, and makes isIdle
     * return true.
     */
    @Override
    protected void onEventSent(WebView webView, Object source) {
        displayReported = false;
        idle = true;
        super.onEventSent(webView, source);
    }

    /**
     * True only between the end of one display and the next reported one.
     */
    @Override
    protected boolean isIdle() {
        return idle;
    }

    @Override
    protected boolean isDisabled() {
        return false;
    }

    @Override
    protected String resolveName(final String className) {
        return super.normalizeName (className);
    }
}
