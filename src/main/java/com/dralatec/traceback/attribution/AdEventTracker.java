/*
 * Receives local ad lifecycle events (display, click, collapse, expand, close, video and browser
 * events) through receivers registered in register, adds derived fields such as time displayed,
 * advertiser id, ad package and play counts to each JSON parameter set, and passes the result to
 * reportEvent. reportEvent runs the registered transformers and stores the event through
 * AdStorage. Per-hash state in the maps and the set links events to each other: onAdDisplayed
 * seeds the click and video counters and the display start time, later events read them, and
 * onAdClosed drops the hash from the displayed set. Clicks whose ad package can be resolved are
 * cached with a seven-day expiry, and checkInstalledPackages later matches installed package names
 * against that cache, reports the matches and purges expired entries.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.text.TextUtils;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising.AdType;
import com.dralatec.traceback.Advertising.AdvertiserIdType;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import static com.dralatec.traceback.Advertising.AdType.fromInt;
import static com.dralatec.traceback.LocalEventConsts.*;

/**
 * Tracks ad lifecycle events and reports them.
 */
public final class AdEventTracker {
    /**
     * Start of the current full-screen display in epoch millis; time displayed is the event
     * timestamp minus this value. It is set at construction, so events that arrive before any
     * display are measured from when the tracker was created.
     */
    private long displayStart = System.currentTimeMillis();
    /**
     * Timestamp of the last handled close. onAdClosed uses it to skip a synthetic display when a
     * close arrives within 2000 ms of the previous one.
     */
    private long lastCloseTime = 0;
    /**
     * Optional external callback; every handler checks it for null before calling it.
     */
    private AdListener adListener;
    /**
     * Hashes currently treated as on screen. onAdDisplayed adds a hash and onAdClosed removes it;
     * the set decides whether a repeated display is tracked and whether safe mode must synthesize
     * a display.
     */
    private HashSet displayedHashes = new HashSet();
    /**
     * Maps an ad hash to an Integer count of non-redirect clicks since its last tracked display.
     */
    private HashMap clicksSinceDisplay = new HashMap();
    /**
     * Maps an ad hash to an Integer play count. It is reset to 0 only on full-screen displays.
     */
    private HashMap videoPlayCounts = new HashMap();
    /**
     * Maps an ad hash to a Boolean that says whether a video start was seen since the last
     * full-screen display. onVideoCompleted uses it to avoid counting one play twice.
     */
    private HashMap videoStarted = new HashMap();
    /**
     * Raw set of AdTransformer instances, cast back in notifyListeners. It is read and written
     * only in synchronized methods, so iteration and addition cannot overlap.
     */
    private HashSet listeners = new HashSet();

    /**
     * Report event.
     *
     * @param eventName the event name
     * @param parameters the event parameters
     */
    private void reportEvent(String eventName, final JSONObject parameters) {
        // Drop an empty ad hash
        switch (!parameters.optString(EVENT_KEY_AD_HASH, "").equals("") ? 12 : 5) {
            // Case 12 means a non-empty hash, which is kept; a missing or empty hash goes to the
            // default case and its key is removed, so no blank hash is stored.
            case 12:
                break;
            default:
                parameters.remove(EVENT_KEY_AD_HASH);
        }

        parameters.optBoolean(EVENT_KEY_USE_SAFE_MODE, false);
        // The safe-mode flag only steers handling inside this class, so it is stripped before
        // transformers and storage see the parameters.
        parameters.remove(EVENT_KEY_USE_SAFE_MODE);

        // Transformers run before the integration and iv keys are moved out, so they can still
        // read them, and whatever they merge in is part of what gets stored.
        notifyListeners(parameters);

        JSONObject staticInfo = new JSONObject();
        try {
            // The integration and iv values are moved out of the per-event parameters into a
            // separate object passed to storeAd. remove returns the removed value, and a missing
            // key yields null, which org.json treats as no mapping.
            staticInfo.put(EVENT_KEY_INTEGRATION, parameters.remove(EVENT_KEY_INTEGRATION));
            staticInfo.put(EVENT_KEY_IV, parameters.remove(EVENT_KEY_IV));
            AdStorage.getInstance().storeAd(eventName, parameters, staticInfo);
        } catch (JSONException e) {
            // If either put fails, the event is not stored; only an error naming the event is
            // logged.
            LogUtils.LogError(decodeString('\ue824', 0, 15).intern(), decodeString('\0', 15, 39).intern() + eventName);
        }
    }

    /**
     * Each transformer receives the parameters as already merged by the ones before it, and a null
     * result adds nothing. HashSet iteration order is unspecified, so transformers must not depend
     * on running in a particular order.
     */
    private synchronized void notifyListeners(final JSONObject parameters) {
        for (Object item : listeners) {
            AdTransformer listener = (AdTransformer) item;
            JSONObject newParams = listener.transform(parameters);
            if (newParams != null) {
                Utils.mergeJson(parameters, newParams);
            }
        }
    }

    /**
     * Registers the receivers for the ad events.
     *
     * @param context the context
     */
    public final void register(Context context) {
        // An explicit reference that the anonymous receivers below use to call back into this
        // instance.
        final AdEventTracker tracker = this;

        // Each receiver forwards only the parameters object to the matching handler and ignores
        // extras. The handlers mutate that object in place, so the sender should not reuse it
        // afterwards.
        Utils.registerEventReceiver(
                context,
                EVENT_START_DISPLAY_TIMER,
                new LocalEvent() {
                    @Override
                    public void onEvent(JSONObject parameters, Object... extras) {
                        tracker.startDisplayTimer();
                    }
                }
        );

        Utils.registerEventReceiver(
                context,
                EVENT_AD_DISPLAYED,
                new LocalEvent() {
                    @Override
                    public void onEvent(JSONObject parameters, Object... extras) {
                        tracker.onAdDisplayed(parameters);
                    }
                }
        );

        Utils.registerEventReceiver(
                context,
                EVENT_AD_DISPLAYED_CANCEL,
                new LocalEvent() {
                    @Override
                    public void onEvent(JSONObject parameters, Object... extras) {
                        tracker.onAdDisplayedCancel(parameters);
                    }
                }
        );

        Utils.registerEventReceiver(
                context,
                EVENT_IMP_EXTRA,
                new LocalEvent() {
                    @Override
                    public void onEvent(JSONObject parameters, Object... extras) {
                        tracker.onImpExtra(parameters);
                    }
                }
        );

        Utils.registerEventReceiver(
                context,
                EVENT_AD_CREDITED,
                new LocalEvent() {
                    @Override
                    public void onEvent(JSONObject parameters, Object... extras) {
                        tracker.onAdCredited(parameters);
                    }
                }
        );

        Utils.registerEventReceiver(
                context,
                EVENT_AD_REWARDED,
                new LocalEvent() {
                    @Override
                    public void onEvent(JSONObject parameters, Object... extras) {
                        tracker.onAdRewarded(parameters);
                    }
                }
        );

        Utils.registerEventReceiver(
                context,
                EVENT_AD_CLICKED,
                new LocalEvent() {
                    @Override
                    public void onEvent(JSONObject parameters, Object... extras) {
                        tracker.onAdClicked(parameters);
                    }
                }
        );

        Utils.registerEventReceiver(
                context,
                EVENT_AD_COLLAPSED,
                new LocalEvent() {
                    @Override
                    public void onEvent(JSONObject parameters, Object... extras) {
                        tracker.onAdCollapsed(parameters);
                    }
                }
        );

        Utils.registerEventReceiver(
                context,
                EVENT_AD_EXPANDED,
                new LocalEvent() {
                    @Override
                    public void onEvent(JSONObject parameters, Object... extras) {
                        tracker.onAdExpanded(parameters);
                    }
                }
        );

        Utils.registerEventReceiver(
                context,
                EVENT_I_CLICKED,
                new LocalEvent() {
                    @Override
                    public void onEvent(JSONObject parameters, Object... extras) {
                        tracker.onIClicked(parameters);
                    }
                }
        );

        Utils.registerEventReceiver(
                context,
                EVENT_CLICK_EXTRA,
                new LocalEvent() {
                    @Override
                    public void onEvent(JSONObject parameters, Object... extras) {
                        tracker.onClickExtra(parameters);
                    }
                }
        );

        Utils.registerEventReceiver(
                context,
                EVENT_AD_CLOSED,
                new LocalEvent() {
                    @Override
                    public void onEvent(JSONObject parameters, Object... extras) {
                        tracker.onAdClosed(parameters);
                    }
                }
        );

        Utils.registerEventReceiver(
                context,
                EVENT_VIDEO_STARTED,
                new LocalEvent() {
                    @Override
                    public void onEvent(JSONObject parameters, Object... extras) {
                        tracker.onVideoStarted(parameters);
                    }
                }
        );

        Utils.registerEventReceiver(
                context,
                EVENT_VIDEO_SKIPPED,
                new LocalEvent() {
                    @Override
                    public void onEvent(JSONObject parameters, Object... extras) {
                        tracker.onVideoSkipped(parameters);
                    }
                }
        );

        Utils.registerEventReceiver(
                context,
                EVENT_VIDEO_COMPLETED,
                new LocalEvent() {
                    @Override
                    public void onEvent(JSONObject parameters, Object... extras) {
                        tracker.onVideoCompleted(parameters);
                    }
                }
        );

        Utils.registerEventReceiver(
                context,
                EVENT_BROWSER_DISPLAYED,
                new LocalEvent() {
                    @Override
                    public void onEvent(JSONObject parameters, Object... extras) {
                        tracker.onBrowserDisplayed(parameters);
                    }
                }
        );

        Utils.registerEventReceiver(
                context,
                EVENT_BROWSER_CLICKED,
                new LocalEvent() {
                    @Override
                    public void onEvent(JSONObject parameters, Object... extras) {
                        tracker.onBrowserClicked(parameters);
                    }
                }
        );

        Utils.registerEventReceiver(
                context,
                EVENT_BROWSER_CLOSED,
                new LocalEvent() {
                    @Override
                    public void onEvent(JSONObject parameters, Object... extras) {
                        tracker.onBrowserClosed(parameters);
                    }
                }
        );
    }

    /**
     * Saves a listener to be used for listening in on the ad event callbacks.
     *
     * @param listener the external listener
     */
    public final void setAdListener(AdListener listener) {
        // The listener can be replaced or cleared with null at any time; a null listener only
        // skips the displayed and closed callbacks.
        adListener = listener;
    }

    /**
     * Add an event transformer.
     *
     * @param listener the transformer to add
     */
    public final synchronized void addListener(AdTransformer listener) {
        // Adding the same transformer twice has no effect because of set semantics.
        listeners.add(listener);
    }

    /**
     * Reset/start the display timer
     */
    public final void startDisplayTimer() {
        // This resets the timer to now. onAdDisplayed sets the same field from the event timestamp
        // for full-screen ads, so whichever call comes last decides the base.
        displayStart = System.currentTimeMillis();
    }

    /**
     * Handle ad display event
     *
     * @param parameters the hash, display time, etc.
     */
    public final void onAdDisplayed(final JSONObject parameters) {
        String hash = parameters.optString(EVENT_KEY_AD_HASH, "");
        // The force flag is read and then removed so it never reaches listeners or storage.
        boolean force = parameters.optBoolean(EVENT_KEY_FORCE_SEND_EVENT);
        parameters.remove(EVENT_KEY_FORCE_SEND_EVENT);
        // Any supplied time displayed is dropped, because this field is only computed for later
        // events.
        parameters.remove(EVENT_KEY_TIME_DISPLAYED);
        int adType = parameters.optInt(EVENT_KEY_AD_TYPE);

        // For EXTERNAL ads a fixed suffix is appended to the hash and written back into the
        // parameters, so the tracked set, the counters and the reported event all use the suffixed
        // key.
        switch (fromInt(adType) != AdType.EXTERNAL ? 0 : 1) {
            case 0:
                break;
            default:
                hash = hash + decodeString('\u89d5', 54, 4).intern();
                try {
                    parameters.put(EVENT_KEY_AD_HASH, hash);
                } catch (JSONException ignored) {}
        }

        // Unless forced, a repeated display of an ad that is not a banner, native or external ad is not tracked again
        switch (force ? 0 : 1) {
            case 1:
                switch (displayedHashes.contains(hash) ? 28 : 1) {
                    case 28:
                        // Case 12 has no label, so banner, native, native HTML and external ads
                        // fall through and are tracked again; only case 44 (the other types)
                        // returns early. Example: an interstitial hash already in displayedHashes
                        // without force returns here, and its counters and timer are left
                        // unchanged.
                        switch (fromInt(adType) == AdType.NATIVE || fromInt(adType) == AdType.NATIVE_HTML || fromInt(adType) == AdType.BANNER || fromInt(adType) == AdType.EXTERNAL ? 12 : 44) {
                            case 44:
                                return;
                        }
                }
        }

        // The click counter restarts at 0 on every tracked display, including repeat displays of
        // inline ads.
        clicksSinceDisplay.put(hash, 0);

        // Only full-screen types, meaning none of the four inline types, move the display timer,
        // using the event timestamp or now, and reset the video counters. Inline ads leave
        // displayStart unchanged so they don't disturb a full-screen timing in progress.
        switch ((fromInt(adType) != AdType.NATIVE) && (fromInt(adType) != AdType.NATIVE_HTML) && (fromInt(adType) != AdType.BANNER) && (fromInt(adType) != AdType.EXTERNAL) ? 4 : 13) {
            case 4:
                displayStart = parameters.optLong(EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
                videoPlayCounts.put(hash, 0);
                videoStarted.put(hash, false);
        }

        displayedHashes.add(hash);

        // The mere presence of the do-not-send key, whatever its value, suppresses the listener
        // callback, advertiser resolution and the report. The state changes above still apply.
        switch (parameters.has(EVENT_KEY_DO_NOT_SEND_EVENT) ? 81 : 11) {
            case 11:
                switch (adListener == null ? 1 : 0) {
                    case 0:
                        // The callback runs before reportEvent, which still finds the integration
                        // value here because reportEvent has not yet moved it out.
                        adListener.adDisplayed(parameters.optString(EVENT_KEY_INTEGRATION), AdType.fromInt(adType));
                }
                // The advertiser id is resolved before reporting so it goes into the stored event
                // and is visible to transformers.
                resolveAdvertiserId(parameters);
                reportEvent(decodeString('\u4919', 58, 12).intern(), parameters);
        }
    }

    /**
     * Handle ad cancelled event
     *
     * @param parameters the event parameters
     */
    public final void onAdDisplayedCancel(final JSONObject parameters) {
        // A cancel is reported unchanged and leaves all tracking state alone, so the hash stays in
        // displayedHashes.
        reportEvent(decodeString('\0', 70, 19).intern(), parameters);
    }

    /**
     * Handle the impression extra event
     *
     * @param parameters the event parameters
     */
    public final void onImpExtra(final JSONObject parameters) {
        // Time displayed is added only for full-screen types, and only when it is missing.
        setTimeDisplayed(parameters);
        resolveAdvertiserId(parameters);

        try {
            // The timestamp is shifted by 5 ms only when one is present; example: 1000 becomes
            // 1005. A missing timestamp stays missing.
            switch (!parameters.has(EVENT_KEY_TIMESTAMP) ? 1 : 0) {
                case 0:
                    parameters.put(EVENT_KEY_TIMESTAMP, parameters.optLong(EVENT_KEY_TIMESTAMP) + 5);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\ue824', 0, 15).intern(), decodeString('\u0abd', 89, 23).intern(), e);
        }

        final AdEventTracker tracker = this;
        // new Handler() binds to the calling thread's Looper, so this method must run on a thread
        // that has one. The same parameters object is reported about 5 ms later on that thread
        // rather than inline.
        new Handler().postDelayed(new SafeRunnable() {
            private final long eventKeySeed = -3835120092661612898L;
            private final char[] eventKeyChars = {};

            @Override
            public void safeRun() {
                // The event name is decoded with this runnable's own key
                char[] chars = new char[9];
                // Builds the nine-character event name with the same XOR scheme as decodeString,
                // but with this runnable's own seed and mask.
                for (int i = 0; i < 9; i++) {
                    chars[i] = (char) (eventKeyChars[i] ^ (i * eventKeySeed) ^ 0xf2cdL);
                }
                tracker.reportEvent(new String(chars).intern(), parameters);
            }
        }, 5);
    }

    /**
     * Handle credited event
     *
     * @param parameters the event parameters
     */
    public final void onAdCredited(final JSONObject parameters) {
        // A credit is reported without adding any derived fields.
        reportEvent(decodeString('\0', 112, 11).intern(), parameters);
    }

    /**
     * A reward gets the time-displayed field, when it applies, before it is reported.
     */
    public final void onAdRewarded(final JSONObject parameters) {
        setTimeDisplayed(parameters);
        reportEvent(decodeString('\0', 123, 11).intern(), parameters);
    }

    /**
     * Handle click extra event
     *
     * @param parameters the event parameters
     */
    public final void onClickExtra(final JSONObject parameters) {
        // The package is resolved first, so the cache lookup and the flag it may set happen before
        // the time-displayed step.
        resolveAdPackage(parameters);
        try {
            // getInt throws when the ad type is missing or not numeric. The catch then logs the
            // error and skips time displayed, but the event is still reported.
            AdType type = fromInt(parameters.getInt(EVENT_KEY_AD_TYPE));
            switch (parameters.has(EVENT_KEY_TIME_DISPLAYED) ? 1 : 0) {
                case 0:
                    if (type != AdType.BANNER && type != AdType.NATIVE && type != AdType.NATIVE_HTML && type != AdType.EXTERNAL) {
                        // Example: a timestamp of 15000 with displayStart at 10000 records 5000 ms
                        // displayed.
                        parameters.put(EVENT_KEY_TIME_DISPLAYED, parameters.optLong(EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - displayStart);
                    }
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\ue824', 0, 15).intern(), decodeString('\0', 134, 50).intern());
        }

        reportEvent(decodeString('\0', 184, 11).intern(), parameters);
    }

    /**
     * Handle ad clicked event
     *
     * @param parameters the hash
     */
    public final void onAdClicked(final JSONObject parameters) {
        // The copy is taken before any enrichment, so a display synthesized in safe mode sees the
        // parameters as they arrived, without the click fields.
        final JSONObject originalParams = Utils.copyJson(parameters);
        String hash = parameters.optString(EVENT_KEY_AD_HASH, "");
        boolean redirect = parameters.optBoolean(EVENT_KEY_IS_REDIRECT);

        // Redirect clicks don't increase the click counter.
        switch (redirect ? 67 : 74) {
            case 74:
                Integer clicks = (Integer) clicksSinceDisplay.get(hash);
                // A hash with no recorded display starts from 0, so its first click counts as 1.
                clicksSinceDisplay.put(hash, ((clicks == null) ? 0 : clicks) + 1);
        }

        resolveAdvertiserId(parameters);
        resolveAdPackage(parameters);
        boolean nonInline = false;
        try {
            AdType type = fromInt(parameters.getInt(EVENT_KEY_AD_TYPE));
            nonInline = type != AdType.BANNER && type != AdType.NATIVE && type != AdType.NATIVE_HTML && type != AdType.EXTERNAL;
            switch (parameters.has(EVENT_KEY_TIME_DISPLAYED) ? 1 : 0) {
                case 0:
                    if (nonInline) {
                        parameters.put(EVENT_KEY_TIME_DISPLAYED, parameters.optLong(EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - displayStart);
                    }
            }
            switch (redirect ? 1 : 0) {
                case 0:
                    // Only non-redirect clicks reach this read, and they always put a count above,
                    // so the cast value is never null here. The count is attached only from the
                    // second click onward; example: a second click since display adds the value 2.
                    switch (((Integer) clicksSinceDisplay.get(hash)) <= 1 ? 1 : 0) {
                        case 0:
                            parameters.put(decodeString('\u1dd3', 195, 8).intern(), clicksSinceDisplay.get(hash));
                    }
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\ue824', 0, 15).intern(), decodeString('\u39ef', 203, 49).intern());
        }

        // In safe mode, a click on a full-screen ad whose display was never seen first synthesizes
        // that display from the original copy. Because onAdDisplayed resets the click counter, the
        // next click after a synthetic display counts from 1 again.
        switch (parameters.optBoolean(EVENT_KEY_USE_SAFE_MODE) ? 1 : 0) {
            case 1:
                switch (nonInline && !displayedHashes.contains(hash) ? 1 : 0) {
                    case 1:
                        onAdDisplayed(originalParams);
                }
        }

        String eventName = decodeString('\0', 252, 10).intern();
        switch (redirect ? 96 : 40) {
            case 96:
                // A redirect is reported under the same event name that onClickExtra uses, while a
                // plain click uses its own name.
                eventName = decodeString('\0', 184, 11).intern();
        }
        reportEvent(eventName, parameters);
    }

    /**
     * Handle ad collapse.
     *
     * @param parameters the event parameters
     */
    public final void onAdCollapsed(final JSONObject parameters) {
        // The same time-displayed rule as setTimeDisplayed is applied inline; a missing ad type
        // only skips the field, and the collapse is still reported.
        try {
            AdType type = fromInt(parameters.getInt(EVENT_KEY_AD_TYPE));
            switch (parameters.has(EVENT_KEY_TIME_DISPLAYED) ? 1 : 0) {
                case 0:
                    if (type != AdType.BANNER && type != AdType.NATIVE && type != AdType.NATIVE_HTML && type != AdType.EXTERNAL) {
                        parameters.put(EVENT_KEY_TIME_DISPLAYED, parameters.optLong(EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - displayStart);
                    }
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\ue824', 0, 15).intern(), decodeString('\0', 262, 51).intern());
        }

        reportEvent(decodeString('\ud24b', 313, 12).intern(), parameters);
    }

    /**
     * Handle ad expand.
     *
     * @param parameters the event parameters
     */
    public final void onAdExpanded(final JSONObject parameters) {
        // Same rule as onAdCollapsed: full-screen types without time displayed get the elapsed
        // time since displayStart, and errors skip only that field.
        try {
            AdType type = fromInt(parameters.getInt(EVENT_KEY_AD_TYPE));
            switch (parameters.has(EVENT_KEY_TIME_DISPLAYED) ? 1 : 0) {
                case 0:
                    switch ((type != AdType.BANNER) && (type != AdType.NATIVE) && (type != AdType.NATIVE_HTML) && (type != AdType.EXTERNAL) ? 0 : 1) {
                        case 0:
                            parameters.put(EVENT_KEY_TIME_DISPLAYED, parameters.optLong(EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - displayStart);
                    }
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\ue824', 0, 15).intern(), decodeString('\ub9d4', 325, 50).intern());
        }

        reportEvent(decodeString('\u7e1f', 375, 11).intern(), parameters);
    }

    /**
     * Handle the I_CLICKED event
     *
     * @param parameters the hash of the clicked ad
     */
    public final void onIClicked(final JSONObject parameters) {
        // Same time-displayed step as the other interaction handlers, and the event is reported
        // even when the ad type is missing.
        try {
            AdType type = fromInt(parameters.getInt(EVENT_KEY_AD_TYPE));
            switch (parameters.has(EVENT_KEY_TIME_DISPLAYED) ? 1 : 0) {
                case 0:
                    switch ((type != AdType.BANNER) && (type != AdType.NATIVE) && (type != AdType.NATIVE_HTML) && (type != AdType.EXTERNAL) ? 0 : 1) {
                        case 0:
                            parameters.put(EVENT_KEY_TIME_DISPLAYED, parameters.optLong(EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - displayStart);
                    }
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\ue824', 0, 15).intern(), decodeString('\0', 386, 48).intern());
        }

        reportEvent(decodeString('\ub350', 434, 9).intern(), parameters);
    }

    /**
     * Resolution runs in order: extract a package from the click URL when none is given, fall back
     * to the advertiser id when its type is package name, then either flag the event or cache it
     * under that package.
     */
    private static void resolveAdPackage(final JSONObject parameters) {
        switch (parameters.has(EVENT_KEY_CLICK_URL) ? 0 : 1) {
            case 0:
                switch (!parameters.has(EVENT_KEY_AD_PACKAGE) ? 0 : 1) {
                    case 0:
                        try {
                            parameters.put(
                                    EVENT_KEY_AD_PACKAGE,
                                    Utils.extractPatternGroup(parameters.optString(EVENT_KEY_CLICK_URL))
                            );
                        } catch (JSONException e) {
                            LogUtils.LogError(decodeString('\ue824', 0, 15).intern(), decodeString('\0', 443, 35).intern() + e.getLocalizedMessage());
                        }
                }
        }

        // A null fallback makes a missing package test as empty below.
        String adPackage = parameters.optString(EVENT_KEY_AD_PACKAGE, null);
        switch (TextUtils.isEmpty(adPackage) ? 0 : 1) {
            case 0:
                // -1 is the default for a missing type, so without a type the advertiser id is not
                // used as a package.
                switch (parameters.optInt(EVENT_KEY_ADVERTISER_ID_TYPE, -1) == AdvertiserIdType.PACKAGE_NAME.getValue() ? 0 : 1) {
                    case 0:
                        adPackage = parameters.optString(EVENT_KEY_ADVERTISER_ID);
                }
        }

        switch (!TextUtils.isEmpty(adPackage) ? 0 : 1) {
            case 0:
                // A package that AdStorage already holds only gets a boolean flag on the event,
                // and a new package is cached. As a result, each click is either flagged or
                // cached, never both.
                switch (AdStorage.getInstance().hasAd(adPackage) ? 0 : 1) {
                    case 0:
                        try {
                            parameters.put(decodeString('\0', 478, 9).intern(), true);
                        } catch (JSONException e) {
                            LogUtils.LogError(decodeString('\ue824', 0, 15).intern(), decodeString('\0', 487, 38).intern() + e.getLocalizedMessage());
                        }
                        break;
                    default:
                        cacheAdData(adPackage, parameters);
                }
        }
    }

    /**
     * This runs only when no advertiser id is present, so an explicit id from the caller always
     * wins.
     */
    private static void resolveAdvertiserId(final JSONObject parameters) {
        switch (!parameters.has(EVENT_KEY_ADVERTISER_ID) ? 0 : 1) {
            case 0:
                try {
                    String url = parameters.optString(EVENT_KEY_FINAL_URL);
                    switch (TextUtils.isEmpty(url) ? 1 : 0) {
                        case 1:
                            // The final URL is preferred, and the destination URL is used only
                            // when the final one is empty.
                            url = parameters.optString(EVENT_KEY_DESTINATION_URL);
                    }

                    // The first non-empty match wins and the method returns, in this order:
                    // package name, then the first group extracted by Utils.extractFirstGroup
                    // (stored as AMAZON_ID), then the URL host (stored as DOMAIN). If none match,
                    // the parameters are left without an advertiser id.
                    String pkg = Utils.extractPatternGroup(url);
                    switch (!TextUtils.isEmpty(pkg) ? 1 : 0) {
                        case 1:
                            parameters.put(EVENT_KEY_ADVERTISER_ID, pkg);
                            parameters.put(EVENT_KEY_ADVERTISER_ID_TYPE, AdvertiserIdType.PACKAGE_NAME.getValue());
                            return;
                    }

                    String asin = Utils.extractFirstGroup(url);
                    switch (!TextUtils.isEmpty(asin) ? 0 : 1) {
                        case 0:
                            parameters.put(EVENT_KEY_ADVERTISER_ID, asin);
                            parameters.put(EVENT_KEY_ADVERTISER_ID_TYPE, AdvertiserIdType.AMAZON_ID.getValue());
                            return;
                    }

                    String host = Utils.getHostFromUrl(url);
                    switch (TextUtils.isEmpty(host) ? 1 : 0) {
                        case 0:
                            parameters.put(EVENT_KEY_ADVERTISER_ID, host);
                            parameters.put(EVENT_KEY_ADVERTISER_ID_TYPE, AdvertiserIdType.DOMAIN.getValue());
                    }
                } catch (JSONException e) {
                    LogUtils.LogError(decodeString('\ue824', 0, 15).intern(), decodeString('\0', 525, 33).intern(), e);
                }
        }
    }

    private static void cacheAdData(final String cacheKey, final JSONObject parameters) {
        // The cached entry is a copy, so the event being reported keeps its timestamp while the
        // copy drops it and stores the time under its own keys.
        JSONObject copy = Utils.copyJson(parameters);
        copy.remove(EVENT_KEY_TIMESTAMP);
        // Example: a click timestamp of 1,000,000 gives an expiration of 1,000,000 + 604,800,000 =
        // 605,800,000. checkInstalledPackages later subtracts expiryMillis to recover the click
        // time.
        Long expiration = parameters.optLong(EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) + expiryMillis;

        try {
            copy.put(decodeString('\0', 558, 9).intern(), expiration);
            copy.put(decodeString('\0', 567, 3).intern(), parameters.optLong(EVENT_KEY_TIMESTAMP, System.currentTimeMillis()));
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\ue824', 0, 15).intern(), decodeString('\0', 570, 38).intern() + e.getLocalizedMessage());
        }

        // The JSON is stored as a string under the package's cache key, and a later click on the
        // same package overwrites it.
        AdStorage.getInstance().getCache().put(toCacheKey(cacheKey), copy.toString());
    }

    /**
     * Handle ad closed
     *
     * @param parameters the hash of the closed ad
     */
    public final void onAdClosed(JSONObject parameters) {
        // A missing hash becomes "", which is still looked up and removed like any other key.
        String adHash = parameters.optString(EVENT_KEY_AD_HASH, "");

        switch (!parameters.optBoolean(EVENT_KEY_USE_SAFE_MODE) ? 18 : 24) {
            case 24:
                switch (displayedHashes.contains(adHash) ? 0 : 99) {
                    case 0:
                        break;
                    default:
                        // Safe mode synthesizes a display for a hash not on screen, unless this
                        // close comes within 2000 ms of the previous one. Example: last close at
                        // 10,000 and this one at 11,500 gives 1,500, so no display is synthesized.
                        switch (parameters.optLong(EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - lastCloseTime <= 2000 ? 60 : 73) {
                            case 73:
                                onAdDisplayed(Utils.copyJson(parameters));
                        }
                }
        }

        // For a full-screen ad, a display just synthesized from this event's timestamp makes the
        // time displayed 0.
        setTimeDisplayed(parameters);
        resolveAdvertiserId(parameters);
        switch (adListener == null ? 1 : 0) {
            case 0:
                // The listener is called before reportEvent moves the integration value out of the
                // parameters.
                adListener.adClosed(parameters.optString(EVENT_KEY_INTEGRATION), AdType.fromInt(parameters.optInt(EVENT_KEY_AD_TYPE)));
        }

        reportEvent(decodeString('\ud0bf', 608, 9).intern(), parameters);
        // The hash is removed only after reporting, so a later display of the same hash is tracked
        // again instead of being treated as a repeat.
        displayedHashes.remove(adHash);
        // Recorded from the event timestamp, or from now when it is missing, so the 2000 ms window
        // is measured in event time.
        lastCloseTime = parameters.optLong(EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
    }

    /**
     * Handle video started event
     *
     * @param parameters the hash of the started video
     */
    public final void onVideoStarted(final JSONObject parameters) {
        String hash = parameters.optString(EVENT_KEY_AD_HASH, "");
        // Marking the start lets onVideoCompleted know this play has already been counted.
        videoStarted.put(hash, true);
        Integer plays = (Integer) videoPlayCounts.get(hash);
        videoPlayCounts.put(hash, ((plays != null) ? plays : 0) + 1);

        plays = (Integer) videoPlayCounts.get(hash);
        // The play count is attached only from the second play onward; example: the first start
        // gives 1 and adds nothing, and a replay gives 2 and adds the count.
        switch (((plays != null) ? plays : 0) <= 1 ? 9 : 22) {
            case 22:
                putVideoPlayCount(parameters);
        }

        setTimeDisplayed(parameters);
        reportEvent(decodeString('\uc549', 617, 13).intern(), parameters);
    }

    /**
     * Handle video skipped event
     *
     * @param parameters the hash of the skipped video
     */
    public final void onVideoSkipped(JSONObject parameters) {
        String adHash = parameters.optString(EVENT_KEY_AD_HASH, "");

        // A skip never changes the count; it only reports the current count when that count is
        // above 1.
        Integer plays = (Integer) videoPlayCounts.get(adHash);
        switch (((plays != null) ? plays : 0) <= 1 ? 75 : 23) {
            case 75:
                break;
            default:
                putVideoPlayCount(parameters);
        }

        setTimeDisplayed(parameters);
        reportEvent(decodeString('\u5d7c', 630, 13).intern(), parameters);
    }

    /**
     * Handle video complete
     *
     * @param parameters the hash of the completed video.
     */
    public final void onVideoCompleted(JSONObject parameters) {
        String hash = parameters.optString(EVENT_KEY_AD_HASH, "");

        // A completion with no recorded start counts as a play itself. Example: display gives
        // 0/false, start gives 1/true, completion stays at 1 with no count attached, a second
        // start gives 2 and adds the count, and its completion also adds 2.
        switch (videoStarted.get(hash) != null && ((Boolean) videoStarted.get(hash)) ? 1 : 0) {
            case 0:
                Integer plays = (Integer) videoPlayCounts.get(hash);
                videoPlayCounts.put(hash, ((plays != null) ? plays : 0) + 1);
        }
        Integer plays = (Integer) videoPlayCounts.get(hash);
        switch (((plays != null) ? plays : 0) <= 1 ? 14 : 79) {
            case 79:
                putVideoPlayCount(parameters);
        }

        setTimeDisplayed(parameters);
        // The advertiser id is resolved here so completions carry it, like displays and clicks do.
        resolveAdvertiserId(parameters);
        reportEvent(decodeString('\0', 643, 15).intern(), parameters);
    }

    /**
     * Handle the browser displayed event.
     *
     * @param parameters the event JSON parameters
     */
    public final void onBrowserDisplayed(final JSONObject parameters) {
        // Browser display events are reported unchanged.
        reportEvent(decodeString('\0', 658, 13).intern(), parameters);
    }

    /**
     * Handle the browser clicked event.
     *
     * @param parameters the event JSON parameters
     */
    public final void onBrowserClicked(final JSONObject parameters) {
        // Package resolution lets a click inside the in-app browser be flagged or cached for later
        // install matching, as ad clicks are.
        resolveAdPackage(parameters);
        reportEvent(decodeString('\uae0a', 671, 11).intern(), parameters);
    }

    /**
     * Handle the browser closed event.
     *
     * @param parameters the event JSON parameters
     */
    public final void onBrowserClosed(final JSONObject parameters) {
        // Browser close events are reported unchanged.
        reportEvent(decodeString('\0', 682, 10).intern(), parameters);
    }

    private void putVideoPlayCount(JSONObject parameters) {
        String hash = parameters.optString(EVENT_KEY_AD_HASH, "");

        try {
            Integer plays = (Integer) videoPlayCounts.get(hash);
            // A hash with no recorded plays reports 0.
            parameters.put(decodeString('\0', 692, 7).intern(), (plays != null) ? plays : 0);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\ue824', 0, 15).intern(), decodeString('\0', 699, 30).intern() + e.getLocalizedMessage());
        }
    }

    /**
     * Time of the last scan of installed packages.
     */
    private long lastFetchTime;

    /**
     * Scans the installed packages for cached ad data and reports the matching entries.
     */
    public final void checkInstalledPackages(List<ApplicationInfo> packages) {
        // Scans run at most once per 10 seconds. lastFetchTime starts at 0, so the first call
        // always scans; example: a last scan at 50,000 and now at 55,000 gives 5,000 ms, which is
        // within the window, so nothing happens.
        switch (System.currentTimeMillis() - lastFetchTime <= windowMillis ? 38 : 28) {
            case 28:
                lastFetchTime = System.currentTimeMillis();
                // Entries are fetched once under a key built by toCacheKey, and each installed
                // package is then looked up by its own full cache key.
                Map<String, String> cachedAdPackages = AdStorage.getInstance().getCache().getEntries(toCacheKey(decodeString('\0', 729, 1).intern()));

                for (ApplicationInfo app : packages) {
                    switch (cachedAdPackages.containsKey(toCacheKey(app.packageName)) ? 1 : 0) {
                        case 1:
                            String adCacheJson = cachedAdPackages.get(toCacheKey((app.packageName)));
                            // The entry is removed before it is parsed, so each cached click is
                            // reported at most once, even if parsing fails.
                            AdStorage.getInstance().getCache().remove(toCacheKey(app.packageName));
                            // A stored time of 0 or less makes the measurement run up to now;
                            // otherwise it runs up to the stored time.
                            long storedTime = AdStorage.getInstance().getStoredTime(app.packageName);

                            try {
                                JSONObject cachedAd = new JSONObject(adCacheJson);
                                switch (storedTime <= 0 ? 0 : 1) {
                                    case 0:
                                        // expiration minus expiryMillis recovers the click
                                        // timestamp; example: a click at 1,000,000 with now at
                                        // 4,000,000 records 3,000,000 ms.
                                        cachedAd.put(decodeString('\u954b', 744, 15).intern(), System.currentTimeMillis() - (cachedAd.getLong(decodeString('\0', 558, 9).intern()) - expiryMillis));
                                        break;
                                    default:
                                        cachedAd.put(decodeString('\0', 730, 14).intern(), storedTime - (cachedAd.getLong(decodeString('\0', 558, 9).intern()) - expiryMillis));
                                }
                                // The internal expiration field is dropped so it is not reported.
                                cachedAd.remove(decodeString('\0', 558, 9).intern());
                                reportEvent(decodeString('\uecc4', 858, 13).intern(), cachedAd);
                            } catch (JSONException e) {
                                LogUtils.LogError(decodeString('\ue824', 0, 15).intern(), decodeString('\u9364', 759, 49).intern() + e.getLocalizedMessage());
                            }
                    }
                }

                // Purging runs only after a scan that was not throttled.
                purgeExpired();
        }
    }

    /**
     * Clean out expired entries from the ad cache.
     */
    private static void purgeExpired() {
        // Every entry whose expiration lies in the past is removed. An entry without an expiration
        // reads as 0 and is removed as well.
        Map<String, String> cachedAds = AdStorage.getInstance().getCache().getEntries(toCacheKey(decodeString('\0', 729, 1).intern()));

        for (String key : cachedAds.keySet()) {
            try {
                JSONObject entry = new JSONObject(cachedAds.get(key));
                switch (System.currentTimeMillis() > entry.optLong(decodeString('\0', 558, 9).intern()) ? 1 : 0) {
                    case 1:
                        AdStorage.getInstance().getCache().remove(key);
                }
            } catch (JSONException e) {
                // An entry that cannot be parsed is logged and kept, because removal only happens
                // after a successful parse.
                LogUtils.LogError(decodeString('\ue824', 0, 15).intern(), decodeString('\0', 808, 50).intern() + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Adds time displayed only when it is absent and the ad is full-screen. A missing ad type
     * throws inside the try, so the error is logged and the field is skipped.
     */
    private void setTimeDisplayed(JSONObject parameters) {
        try {
            switch (parameters.has(EVENT_KEY_TIME_DISPLAYED) ? 1 : 0) {
                case 0:
                    AdType type = fromInt(parameters.getInt(EVENT_KEY_AD_TYPE));
                    switch ((type != AdType.BANNER) && (type != AdType.NATIVE) && (type != AdType.NATIVE_HTML) && (type != AdType.EXTERNAL) ? 0 : 1) {
                        case 0:
                            parameters.put(EVENT_KEY_TIME_DISPLAYED, parameters.optLong(EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - displayStart);
                    }
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\ue824', 0, 15).intern(), decodeString('\ua506', 871, 13).intern() + EVENT_KEY_TIME_DISPLAYED + decodeString('\u58fc', 884, 10).intern() + e.getLocalizedMessage());
        }
    }

    /**
     * Package names are placed under a fixed key prefix, so ad cache entries are kept apart from
     * other keys in the shared cache.
     */
    private static String toCacheKey(final String adPackage) {
        return decodeString('\0', 894, 19).intern() + adPackage;
    }

    /**
     * An interface for transformers that add additional data to the event.
     */
    public interface AdTransformer {
        /**
         * Returns extra fields to merge into the event, or null to add nothing. The parameters
         * object passed in is the live one that will be stored.
         */
        JSONObject transform(JSONObject jsonObject);
    }


    /**
     * Character table and seed read by decodeString; both are set once in the static initializer
     * before any method of this class can run.
     */
    private static char[] keyChars;
    private static long keySeed;

    static {
        initKeys();
    }

    /**
     * Decodes an obfuscated string from the key table.
     */
    private static String decodeString(char mask, int offset, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // Each output character is the table character at offset plus i, XORed with i times
            // the seed and with the mask, then narrowed to 16 bits.
            chars[i] = (char) (keyChars[offset + i] ^ (i * keySeed) ^ mask);
        }
        return new String(chars);
    }

    private static void initKeys() {
        keySeed = -5075683005920504179L;
        keyChars = new char[] { };
    }

    /**
     * How long to keep ad tracking data around.
     */
    private static final long expiryMillis = TimeUnit.DAYS.toMillis(7);

    /**
     * Minimum interval between scans of the installed packages.
     */
    private static final long windowMillis = TimeUnit.SECONDS.toMillis(10);
}
