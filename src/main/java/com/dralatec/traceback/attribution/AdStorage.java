package com.dralatec.traceback.attribution;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.UidReadyCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's central store. It keeps the attribution data that the attribution SDKs report, the
 * events waiting for the event queue, the ad cache and the values fetched from the server. A
 * background loop, woken by each change, moves the waiting events into the event queue and saves
 * a snapshot of the store. {@link Config} must hold the app's context before it is first used.
 */
public final class AdStorage {
    private static final String TAG = "AdStorage";
    private static final String KEY_ATTRIBUTION = "attribution";
    private static final String KEY_SOURCE = "source";
    private static final String KEY_ID = "id";
    private static final int MAX_PENDING_EVENTS = 50;
    private static final long FLUSH_DELAY_MILLIS = 2000;
    private static final HandlerProvider handlerProvider = new HandlerProvider();
    private static AdStorage instance;

    final List<CacheEvent> pendingEvents = new ArrayList<>();
    final KeyValueStore store;
    EventQueue eventQueue;
    Handler handler;

    private final KeyValueStore storage;
    private final KeyValueStore cache;
    private final SessionManager sessionManager = new SessionManager();
    private final List<SessionStateListener> sessionListeners = new ArrayList<>();
    private final List<Runnable> listeners = new ArrayList<>();
    private JSONObject attribution = new JSONObject();
    private SessionState sessionState;
    private boolean changed;
    private boolean disabled;

    public static synchronized AdStorage getInstance() {
        if (instance == null) {
            instance = new AdStorage(Config.getInstance().getContext());
        }
        return instance;
    }

    private AdStorage(Context context) {
        store = new KeyValueStore(context, "traceback_store");
        storage = new KeyValueStore(context, "traceback_storage");
        cache = new KeyValueStore(context, "traceback_cache");
        String saved = store.get(KEY_ATTRIBUTION);
        if (saved != null) {
            try {
                attribution = new JSONObject(saved);
            } catch (JSONException e) {
                LogUtils.LogError(TAG, "Could not read the saved attribution", e);
            }
        }
        new Thread(new AdStorageWaitLoop(this)).start();
        AppStats.watchConnectivity(context);
    }

    static HandlerProvider handlerProvider() {
        return handlerProvider;
    }

    public Context getContext() {
        return Config.getInstance().getContext();
    }

    public Config getConfig() {
        return Config.getInstance();
    }

    /**
     * @return whether the SDK is turned off; the event bus delivers nothing then
     */
    public boolean isDisabled() {
        return disabled;
    }

    public boolean isEnabled() {
        return !disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Resolves the device's advertising id in the background.
     *
     * @param callback gets the id on the main thread
     */
    public void requestAdvertisingId(UidReadyCallback callback) {
        new Thread(new AdStorageUidTask(this, getContext(), callback)).start();
    }

    /**
     * Keeps the attribution data that an attribution SDK reported, in place of the data kept before.
     *
     * @param source the attribution SDK
     * @param id     the SDK's id of the device, or null
     */
    public synchronized void store(String source, Map data, String id) {
        JSONObject entry = new JSONObject(data);
        try {
            entry.put(KEY_SOURCE, source);
            entry.putOpt(KEY_ID, id);
        } catch (JSONException e) {
            LogUtils.LogError(TAG, "Could not keep the attribution of " + source, e);
        }
        attribution = entry;
        changed();
    }

    /**
     * Keeps the attribution data that an attribution SDK reported, together with the data of the
     * previous report that it hands back.
     */
    public void put(String source, Map<String, String> data, Map previous) {
        HashMap merged = new HashMap();
        if (previous != null) {
            merged.putAll(previous);
        }
        merged.putAll(data);
        store(source, merged, null);
    }

    /**
     * @return the attribution data kept, as JSON
     */
    public synchronized String getStoredJson() {
        return attribution.toString();
    }

    /**
     * @return the data about this install that a request to the server starts from
     */
    public synchronized JSONObject getDeviceInfo() {
        return Utils.copyJson(attribution);
    }

    /**
     * Adds an ad event for the event queue.
     *
     * @param staticInfo what the integration that reported it tells about itself
     */
    public void storeAd(String event, JSONObject params, JSONObject staticInfo) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("event", event);
        json.put("params", params);
        json.put("info", staticInfo);
        addPending(new CacheEvent(json, false));
    }

    /**
     * Adds an activity event for the event queue.
     */
    public void trackEvent(String event, JSONObject value) {
        try {
            storeAd(event, value, new JSONObject());
        } catch (JSONException e) {
            LogUtils.LogError(TAG, "Could not track " + event, e);
        }
    }

    private synchronized void addPending(CacheEvent event) {
        pendingEvents.add(event);
        changed();
    }

    private void changed() {
        changed = true;
        notify();
    }

    /**
     * Runs the given task each time new events have reached the event queue.
     */
    public synchronized void addListener(Runnable listener) {
        listeners.add(listener);
    }

    void notifyListeners() {
        List<Runnable> current;
        synchronized (this) {
            current = new ArrayList<>(listeners);
        }
        for (Runnable listener : current) {
            listener.run();
        }
    }

    boolean hasChanges() {
        return changed;
    }

    void clearPending() {
        pendingEvents.clear();
        changed = false;
    }

    Map<String, String> snapshot() {
        Map<String, String> snapshot = new HashMap<>();
        snapshot.put(KEY_ATTRIBUTION, attribution.toString());
        return snapshot;
    }

    boolean shouldDelayFlush() {
        return pendingEvents.size() < MAX_PENDING_EVENTS;
    }

    long flushDelayMillis() {
        return FLUSH_DELAY_MILLIS;
    }

    /**
     * Moves the waiting events into the event queue and saves a snapshot of the store.
     */
    void commitPending() {
        if (eventQueue == null) {
            eventQueue = new EventQueue(TAG, "event_", new KeyValueStore(getContext(), "traceback_events"));
        }
        new AdStorageFlushTask(this).run();
        new AdStorageSnapshotTask(this).run();
    }

    void flush() {
        commitPending();
    }

    /**
     * @return the ad cache, by key
     */
    public KeyValueStore getCache() {
        return cache;
    }

    /**
     * @return the store of the session's data
     */
    public KeyValueStore getStorage() {
        return storage;
    }

    /**
     * @return whether the app with the given package is installed
     */
    public boolean hasAd(String packageName) {
        return packageInfo(packageName) != null;
    }

    /**
     * @return the time the app with the given package was installed, or 0 when it is not
     */
    public long getStoredTime(String packageName) {
        PackageInfo info = packageInfo(packageName);
        return info != null ? info.firstInstallTime : 0;
    }

    private PackageInfo packageInfo(String packageName) {
        try {
            return getContext().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public void cacheValue(String key, String value, String tag) {
        storage.put(key, value);
        LogUtils.LogDebug(tag, "Cached " + key);
    }

    public String getCachedValue(String key) {
        return storage.get(key);
    }

    /**
     * Hands the session's state to the listener, at once when a session has started, else when it
     * starts.
     */
    synchronized void post(SessionStateListener listener) {
        if (sessionState != null) {
            listener.onSessionState(sessionState);
            return;
        }
        sessionListeners.add(listener);
        if (sessionListeners.size() == 1) {
            sessionManager.start();
        }
    }

    void onSessionStarted(SessionState state) {
        List<SessionStateListener> waiting;
        synchronized (this) {
            sessionState = state;
            waiting = new ArrayList<>(sessionListeners);
            sessionListeners.clear();
        }
        for (SessionStateListener listener : waiting) {
            listener.onSessionState(state);
        }
    }

    /**
     * @return whether the session's data turns the named feature on
     */
    synchronized boolean resolveValue(long sessionId, String name) {
        return sessionState != null && sessionState.getId() == sessionId
                && sessionManager.sessionData != null && sessionManager.sessionData.optBoolean(name);
    }

    /**
     * Makes the handlers that run the delayed flushes: each on a background thread of its own.
     */
    static final class HandlerProvider {
        Handler createHandler() {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            return new Handler(thread.getLooper());
        }
    }
}
