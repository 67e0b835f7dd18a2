package com.dralatec.traceback.attribution;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks the ads of one network that show in a web view inside a container, an activity or a
 * view. It posts {@link LocalEventConsts#EVENT_INTG_AD_DISPLAYED} when an ad is shown and
 * {@link LocalEventConsts#EVENT_INTG_AD_CLOSED} when it is gone, each followed by ":" and the
 * network, with the web view and the container as the event's extra objects.
 */
public abstract class BaseWebTracker {
    private static final String TAG = "BaseWebTracker";
    private static final String SEPARATOR = ":";
    private static final String KEY_SOURCE = "source";

    private final String network;
    private String script;
    private boolean jsEnabled;
    private boolean domEnabled;
    private boolean apiEnabled;
    private boolean pageTracking;
    private String instanceId;
    private WeakReference<WebView> webView = new WeakReference<>(null);

    protected BaseWebTracker(String network) {
        this.network = network;
    }

    /**
     * Sets up the tracking. The sensors, reporting, faulty and extra settings are not used here.
     *
     * @param script     the JavaScript that JS tracking runs in the ad's web view
     * @param jsEnabled  whether to run the script
     * @param domEnabled whether to look for the ad's web view
     * @param page       whether to keep looking for web views after one is found
     * @param apiEnabled whether to look for the ad's web view for the ad's own API
     */
    protected void applyConfig(String script, boolean jsEnabled, boolean domEnabled, List<String> sensors,
                               List<String> reporting, boolean faulty, boolean page, Object extra, boolean apiEnabled) {
        this.script = script;
        this.jsEnabled = jsEnabled;
        this.domEnabled = domEnabled;
        this.pageTracking = page;
        this.apiEnabled = apiEnabled;
    }

    /**
     * Forgets the ad shown before, for a new one.
     */
    protected void reset() {
        instanceId = null;
        webView = new WeakReference<>(null);
    }

    /**
     * @param instanceId the id of the ad shown now, which its events carry as the ad hash
     */
    protected void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    protected boolean isJsTrackingEnabled() {
        return jsEnabled;
    }

    protected boolean isDomTrackingEnabled() {
        return domEnabled;
    }

    protected boolean isApiTrackingEnabled() {
        return apiEnabled;
    }

    protected boolean shouldKeepWatching() {
        return pageTracking;
    }

    /**
     * Keeps the ad's web view, records the touches on it and sets up its tracking.
     */
    @SuppressLint("ClickableViewAccessibility")
    protected void attachWebView(WebView webView) {
        this.webView = new WeakReference<>(webView);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                IntegrationUtils.recordTouch(System.currentTimeMillis());
                return false;
            }
        });
        onWebView(webView);
    }

    protected WebView getWebView() {
        return webView.get();
    }

    /**
     * Runs the tracking script in the web view.
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void onWebView(WebView webView) {
        if (script != null && !script.isEmpty()) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.evaluateJavascript(script, null);
        }
    }

    /**
     * Called when the ad's web view is found after the ad was shown.
     */
    protected void onWebViewFound(JSONObject data, WebView webView, Object source) {
        onEventWithData(data, webView, source);
    }

    /**
     * Reports that the ad is shown.
     */
    protected void onEvent(WebView webView, Object source) {
        onEventWithData(new JSONObject(), webView, source);
    }

    /**
     * Reports that the ad is shown, with extra data.
     */
    protected void onEventWithData(JSONObject data, WebView webView, Object source) {
        if (isDisabled()) {
            return;
        }
        fillEventData(data, source);
        onSendEvent(data, webView);
        LocalEventManager.post(LocalEventConsts.EVENT_INTG_AD_DISPLAYED + SEPARATOR + network, data, webView, source);
    }

    /**
     * Reports that the ad is gone, once the tracker has nothing more on screen.
     */
    protected void onEventSent(WebView webView, Object source) {
        if (isDisabled() || !isIdle()) {
            return;
        }
        LocalEventManager.post(LocalEventConsts.EVENT_INTG_AD_CLOSED + SEPARATOR + network,
                fillEventData(new JSONObject(), source), webView, source);
    }

    private JSONObject fillEventData(JSONObject data, Object source) {
        try {
            data.put(LocalEventConsts.EVENT_KEY_AD_HASH, instanceId);
            data.put(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
            if (source != null) {
                data.put(KEY_SOURCE, resolveName(source.getClass().getName()));
            }
        } catch (JSONException e) {
            LogUtils.LogError(TAG, "Could not fill the event of " + network, e);
        }
        return data;
    }

    /**
     * @return the class name without its package
     */
    protected String normalizeName(String className) {
        return className.substring(className.lastIndexOf('.') + 1);
    }

    /**
     * Called with the data of each shown ad before it is posted.
     */
    protected abstract void onSendEvent(JSONObject eventValue, WebView eventSource);

    /**
     * @return whether the tracker has no ad on screen
     */
    protected abstract boolean isIdle();

    protected abstract boolean isDisabled();

    /**
     * @return the name that events give the container's class
     */
    protected abstract String resolveName(String className);
}
