/*
 * Builds web trackers from JSON configs and reuses them per activity and network, plus view
 * trackers per view class and network, then passes the app's activity lifecycle callbacks on to
 * every activity tracker. The public setup goes through the single instance's synchronized
 * configure. The first configure registers the factory with the Application, so setup must follow
 * Config.setContext. Lifecycle calls copy the tracker list under the lock and run outside it.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Builds the web trackers that an integration describes in a config, and hands the app's activity
 * lifecycle on to them. A config for an activity and network that already have a tracker
 * configures that tracker again.
 */
public final class WebTrackerFactory implements Application.ActivityLifecycleCallbacks {
    /** The class name of the activity that shows the ads. */
    public static final String KEY_ACTIVITY = "activity";
    /** The network's name, which ends the names of the tracker's events. */
    public static final String KEY_NETWORK = "network";

    /**
     * The single instance, so all configs share one pair of tracker maps and one lifecycle
     * registration.
     */
    private static final WebTrackerFactory instance = new WebTrackerFactory();

    /**
     * Keyed "activity:network". A config without either gets an empty string in its place, so
     * "AdActivity" with no network is kept under "AdActivity:".
     */
    private final Map<String, ActivityWebTracker> activityTrackers = new HashMap<>();
    /**
     * Keyed "view:network". An entry is made only when a config names a view.
     */
    private final Map<String, ViewTreeTracker> viewTrackers = new HashMap<>();
    /**
     * Read and written only inside the synchronized configure.
     */
    private boolean registered;

    /**
     * Sets up the tracker of the config's activity, and a tracker of the views of the class that
     * its "view" names.
     */
    public static void setup(JSONObject config) {
        instance.configure(config);
    }

    @SuppressWarnings("unchecked")
    private synchronized void configure(JSONObject config) {
        String network = config.optString(KEY_NETWORK);
        String activity = config.optString(KEY_ACTIVITY);
        // A null default keeps a missing script null, while network and activity fall back to an
        // empty string.
        String script = config.optString("script", null);
        boolean js = config.optBoolean("js");
        boolean dom = config.optBoolean("dom");
        List<String> sensors = JsonUtils.toStringList(config.optJSONArray("sensors"));
        List<String> reporting = JsonUtils.toStringList(config.optJSONArray("reporting"));
        boolean faulty = config.optBoolean("faulty");
        boolean page = config.optBoolean("page");

        String view = config.optString("view", null);
        if (view != null) {
            ViewTreeTracker viewTracker = viewTrackers.get(view + ":" + network);
            if (viewTracker == null) {
                viewTracker = new ViewTreeTracker(view, network);
                viewTrackers.put(view + ":" + network, viewTracker);
            }
            // An existing tracker is configured again with this config's values, so a repeated
            // config changes its settings rather than adding a second tracker.
            viewTracker.configure(script, js, dom, sensors, config.optString("viewTag", null), faulty, page, reporting);
        }

        ActivityWebTracker tracker = activityTrackers.get(activity + ":" + network);
        if (tracker == null) {
            tracker = new ActivityWebTracker(activity, network);
            activityTrackers.put(activity + ":" + network, tracker);
        }
        // A missing depth gives -1, and missing flags give false.
        tracker.configure(script, js, dom, sensors, config.optString("viewId", null), config.optInt("depth", -1),
                config.optBoolean("recursive"), reporting, config.optBoolean("exact"), faulty, page, config.optBoolean("api"));

        // The trackers are stored before this step. If the context is unset, the call throws and
        // registered stays false, so a later setup tries again.
        if (!registered) {
            ((Application) Config.getInstance().getContext()).registerActivityLifecycleCallbacks(this);
            registered = true;
        }
    }

    private void forEachTracker(Consumer<ActivityWebTracker> call) {
        List<ActivityWebTracker> trackers;
        // Snapshot under the lock, so a concurrent configure cannot change the map during
        // iteration, and tracker callbacks run without holding the factory's lock.
        synchronized (this) {
            trackers = new ArrayList<>(activityTrackers.values());
        }
        for (ActivityWebTracker tracker : trackers) {
            call.accept(tracker);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Every activity tracker gets every activity's event, in the HashMap's unspecified order.
        forEachTracker(tracker -> tracker.onActivityCreated(activity, savedInstanceState));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        forEachTracker(tracker -> tracker.onActivityStarted(activity));
    }

    @Override
    public void onActivityResumed(Activity activity) {
        forEachTracker(tracker -> tracker.onActivityResumed(activity));
    }

    /**
     * Trackers receive no pause event.
     */
    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        forEachTracker(tracker -> tracker.onActivityStopped(activity));
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        forEachTracker(tracker -> tracker.onActivitySaveInstanceState(activity, outState));
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        forEachTracker(tracker -> tracker.onActivityDestroyed(activity));
    }
}
