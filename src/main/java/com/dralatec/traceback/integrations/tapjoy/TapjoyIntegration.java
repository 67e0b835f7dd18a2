/*
 * Tracks ads and in-ad browser screens shown through the Tapjoy SDK and republishes them as
 * enriched events on LocalEventManager. initialize hands activity-listener configs to
 * IntegrationUtils and subscribes handlers to integration display, click, custom and close events.
 * onAdDisplayed reads the activity's TJPlacementData by reflection, clears the per-ad instance
 * fields and refills them from the placement URL and HTTP response. The click, custom and close
 * handlers then reuse those fields, so they report data from the most recent display. All literal
 * text comes from decodeString, which reads a character table filled once in the static
 * initializer.
 */
package com.dralatec.traceback.integrations.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventListener;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.TracebackListener;
import com.tapjoy.TJAdUnitActivity;
import com.tapjoy.TJContentActivity;
import com.tapjoy.TJPlacementData;
import com.tapjoy.Tapjoy;
import com.tapjoy.mraid.view.ActionHandler;
import com.tapjoy.mraid.view.Browser;
import com.tapjoy.mraid.view.MraidView;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

class TapjoyIntegration implements TracebackListener {
    /**
     * Table that decodeString reads from; filled once in the static initializer, and every offset
     * plus length used in this class must stay within its 3992 entries.
     */
    private static char[] encodedChars;
    /**
     * Mixed into each decoded character after being multiplied by the character's index, so the
     * same table entry decodes differently at different positions.
     */
    private static long stringKey;
    /**
     * Built once when the class loads and reused by every buildAdUnitConfig call under one config
     * key.
     */
    private static final String adActivityScript;

    /**
     * Placement URL of the last displayed ad; reported with every ad-info event.
     */
    String url;
    /**
     * Destination URL or advertiser id taken from the last display's HTTP response; null when
     * neither was found. It is merged into click, close and video-completed events.
     */
    JSONObject clickData;
    /**
     * Four values taken from the HTTP response by extractParam; merged into every ad-info event
     * while non-null.
     */
    JSONObject parsedResponse;
    /**
     * Set once a click matches the first-party patterns; later clicks on the same ad are posted as
     * click-extra events instead.
     */
    boolean clicked;
    String responseType;
    /**
     * Reset to INTERSTITIAL on each display and refined only when the HTTP response carries the
     * marker checked in onAdDisplayed.
     */
    Advertising.AdType adType;
    String placementName;
    String contentId;

    static {
        // 3992 is exactly the highest offset plus length used anywhere in the class (3886 + 106).
        char[] chars = new char[3992];
        try {
            // asCharBuffer reads each pair of bytes as one big-endian char, so the byte string
            // needs two bytes per table entry.
            ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 3992);
        } catch (UnsupportedEncodingException e) {
            // Only the checked encoding exception is caught, and it is rethrown so the class fails
            // to load rather than running with an unfilled table.
            throw new ExceptionInInitializerError(e);
        }
        // Both statics must be set before the first decodeString call below, because decodeString
        // reads them.
        encodedChars = chars;
        stringKey = -5031433521861146310L;
        // Decoded once because the same piece is inserted at many points in the script below.
        String repeated = decodeString('\0', 2548, 5).intern();
        // Event keys and names from LocalEventConsts are interleaved with decoded pieces, so
        // changing any of those constants changes this text; some ranges, such as offset 114
        // length 22, also serve as the log tag.
        adActivityScript = new StringBuilder().append(decodeString('\u8908', 918, 441).intern())
                .append(LocalEventConsts.EVENT_KEY_CLICK_URL).append(decodeString('\0', 1359, 17).intern())
                .append(decodeString('\u8060', 1376, 8).intern()).append(LocalEventConsts.EVENT_KEY_CLICK_SOURCE)
                .append(decodeString('\u4368', 1384, 27).intern()).append(decodeString('\ue35e', 1411, 11).intern())
                .append(decodeString('\0', 1422, 52).intern()).append(decodeString('\0', 1474, 26).intern())
                .append(decodeString('\ua1d8', 1500, 20).intern()).append(decodeString('\0', 1520, 33).intern())
                .append(LocalEventConsts.EVENT_VIDEO_SKIPPED).append(decodeString('\uf3b9', 1553, 5).intern())
                .append(LocalEventConsts.EVENT_VIDEO_COMPLETED).append(decodeString('\uc44d', 1558, 1).intern())
                .append(decodeString('\0', 1559, 10).intern()).append(decodeString('\0', 1569, 7).intern())
                .append(decodeString('\0', 1576, 51).intern()).append(decodeString('\0', 1627, 27).intern())
                .append(decodeString('\0', 1654, 35).intern()).append(decodeString('\ucef2', 1689, 21).intern())
                .append(decodeString('\0', 1710, 20).intern()).append(LocalEventConsts.EVENT_VIDEO_STARTED)
                .append(decodeString('\uc44d', 1558, 1).intern()).append(decodeString('\ue35e', 1411, 11).intern())
                .append(decodeString('\0', 1730, 9).intern()).append(decodeString('\uafac', 1739, 26).intern())
                .append(decodeString('\u6929', 1765, 20).intern()).append(decodeString('\u5693', 1785, 15).intern())
                .append(decodeString('\0', 1800, 28).intern()).append(decodeString('\u9140', 1828, 34).intern())
                .append(decodeString('\0', 1862, 25).intern()).append(decodeString('\0', 1887, 21).intern())
                .append(decodeString('\0', 1908, 10).intern()).append(decodeString('\u86d4', 1918, 8).intern())
                .append(decodeString('\0', 1926, 8).intern()).append(decodeString('\u296e', 1934, 27).intern())
                .append(decodeString('\0', 1961, 27).intern()).append(decodeString('\u6828', 1988, 52).intern())
                .append(decodeString('\ub79a', 2040, 26).intern()).append(decodeString('\ud4ff', 2066, 6).intern())
                .append(decodeString('\0', 2072, 5).intern()).append(decodeString('\0', 2077, 24).intern())
                .append(decodeString('\u332a', 2101, 13).intern()).append(decodeString('\u4fa0', 114, 22).intern())
                .append(decodeString('\0', 2114, 45).intern()).append(decodeString('\0', 2159, 4).intern())
                .append(decodeString('\u73ed', 2163, 72).intern()).append(decodeString('\0', 2235, 4).intern())
                .append(decodeString('\udbfc', 2239, 4).intern()).append(decodeString('\ua85c', 2243, 2).intern())
                .append(decodeString('\u9370', 2245, 78).intern()).append(decodeString('\u5090', 2323, 65).intern())
                .append(decodeString('\u91f2', 2388, 41).intern()).append(decodeString('\uaad5', 2429, 22).intern())
                .append(decodeString('\0', 2451, 97).intern()).append(repeated).append(decodeString('\uf964', 2553, 23).intern())
                .append(decodeString('\0', 2576, 98).intern()).append(repeated).append(decodeString('\0', 2674, 21).intern())
                .append(decodeString('\ucc55', 2695, 96).intern()).append(repeated).append(decodeString('\0', 2791, 21).intern())
                .append(decodeString('\0', 2812, 16).intern()).append(decodeString('\0', 2828, 23).intern())
                .append(decodeString('\u9f1e', 2851, 25).intern()).append(LocalEventConsts.EVENT_KEY_CLICK_URL)
                .append(decodeString('\u06ca', 2876, 18).intern()).append(decodeString('\0', 2894, 13).intern())
                .append(decodeString('\u5387', 2907, 16).intern()).append(decodeString('\u332a', 2101, 13).intern())
                .append(decodeString('\u4fa0', 114, 22).intern()).append(decodeString('\u4403', 2923, 64).intern())
                .append(decodeString('\0', 2159, 4).intern()).append(decodeString('\u2f15', 2987, 96).intern()).append(repeated)
                .append(decodeString('\u0dbe', 3083, 24).intern()).append(decodeString('\0', 3107, 99).intern()).append(repeated)
                .append(decodeString('\uf3d0', 3206, 26).intern()).append(decodeString('\u6798', 3232, 101).intern()).append(repeated)
                .append(decodeString('\ua7f1', 3333, 26).intern()).append(decodeString('\u7cf7', 3359, 101).intern()).append(repeated)
                .append(decodeString('\ue7e4', 3460, 23).intern()).append(decodeString('\0', 3483, 98).intern()).append(repeated)
                .append(decodeString('\0', 3581, 41).intern()).append(decodeString('\u121c', 3622, 116).intern()).append(repeated)
                .append(decodeString('\u5277', 3738, 21).intern()).append(decodeString('\u1206', 3759, 96).intern()).append(repeated)
                .append(decodeString('\0', 3855, 31).intern()).append(decodeString('\u6b08', 3886, 106).intern())
                .append(decodeString('\0', 2235, 4).intern()).append(decodeString('\udbfc', 2239, 4).intern())
                .append(decodeString('\ua85c', 2243, 2).intern()).toString();
    }

    @Override
    public String getListenerName() {
        // The same decoded value is written as the integration name in buildEventData.
        return decodeString('\u7b0c', 0, 6).intern();
    }

    @Override
    public String getListenerVersion() {
        // Same range that buildEventData writes under EVENT_KEY_IV.
        return decodeString('\0', 6, 5).intern();
    }

    @Override
    public String getSdkVersion() {
        // Read from the SDK at runtime rather than decoded, and also sent as EVENT_KEY_SIV.
        return Tapjoy.getVersion();
    }

    @Override
    public String getMinAgentVersion() {
        return decodeString('\u5d77', 11, 5).intern();
    }

    @Override
    public String getMinSdkVersion() {
        return decodeString('\0', 16, 6).intern();
    }

    @Override
    public String getMaxSdkVersion() {
        return decodeString('\u7460', 22, 7).intern();
    }

    /**
     * Describes the SDK's Browser activity to IntegrationUtils; the second value (offset 30,
     * length 13) is the same text used as the suffix of the browser event names in initialize.
     */
    private static JSONObject buildBrowserConfig() {
        JSONObject config = new JSONObject();
        try {
            config.put(decodeString('\0', 61, 14).intern(), Browser.class.getName());
            config.put(decodeString('\0', 75, 14).intern(), decodeString('\0', 30, 13).intern());
            config.put(decodeString('\ufacd', 89, 16).intern(), true);
            config.put(decodeString('\0', 105, 9).intern(), "");

        } catch (JSONException e) {
            // The config is returned even when a put fails, holding only the entries added before
            // the error.
            LogUtils.LogError(decodeString('\u4fa0', 114, 22).intern(), decodeString('\ufc90', 136, 29).intern() + e + decodeString('\ucf3a', 165, 3).intern() + e.getLocalizedMessage());
        }

        return config;
    }

    @SuppressWarnings("rawtypes")
    private static JSONObject buildActivityConfig(Class clazz) {
        JSONObject config = new JSONObject();
        try {
            config.put(decodeString('\0', 61, 14).intern(), clazz.getName());
            config.put(decodeString('\0', 75, 14).intern(), decodeString('\uea43', 168, 14).intern());

        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\u4fa0', 114, 22).intern(), decodeString('\ufc90', 136, 29).intern() + e + decodeString('\ucf3a', 165, 3).intern() + e.getLocalizedMessage());
        }

        return config;
    }

    /**
     * The second value (offset 43, length 18) is the same text used as the suffix of the four ad
     * event names in initialize.
     */
    private static JSONObject buildAdUnitConfig() {
        JSONObject config = new JSONObject();
        try {
            config.put(decodeString('\0', 61, 14).intern(), TJAdUnitActivity.class.getName());
            config.put(decodeString('\0', 75, 14).intern(), decodeString('\uac08', 43, 18).intern());
            // Attaches the script assembled in the static initializer.
            config.put(decodeString('\0', 182, 10).intern(), adActivityScript);
            config.put(decodeString('\u3048', 192, 22).intern(), MraidView.class.getName());
            config.put(decodeString('\ufacd', 89, 16).intern(), true);
            config.put(decodeString('\0', 105, 9).intern(), "");
            config.put(decodeString('\0', 214, 17).intern(), true);

        } catch (JSONException e) {
            // Logged only; the caller still receives the partly filled config.
            LogUtils.LogError(decodeString('\u4fa0', 114, 22).intern(), decodeString('\ufc90', 136, 29).intern() + e + decodeString('\ucf3a', 165, 3).intern() + e.getLocalizedMessage());
        }

        return config;

    }

    /**
     * Registers the ad unit, content and action handler configs first, then the four ad events,
     * then the browser config and its three events. Each event name is a LocalEventConsts base,
     * the one-character separator at offset 29 and a group suffix.
     */
    @Override
    public void initialize(Context applicationContext) {
        // Grab TJAdUnitActivity
        IntegrationUtils.setupActivityListener(buildAdUnitConfig());

        // Grab TJContentActivity
        IntegrationUtils.setupActivityListener(buildActivityConfig(TJContentActivity.class));

        // Grab ActionHandler
        IntegrationUtils.setupActivityListener(buildActivityConfig(ActionHandler.class));

        // On Ad Displayed
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED + decodeString('\0', 29, 1).intern() + decodeString('\uac08', 43, 18).intern(), new LocalEventListener() {
            @Override
            public void onEvent(JSONObject eventData, Activity activity) {
                // The activity is passed on because display handling reads placement data from it
                // by reflection.
                onAdDisplayed(eventData, activity);
            }
        });

        // On Ad Clicked
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLICKED + decodeString('\0', 29, 1).intern() + decodeString('\uac08', 43, 18).intern(), new LocalEventListener() {
            @Override
            public void onEvent(JSONObject eventData, Activity activity) {
                // Clicks carry only event data; the handler relies on fields set by the last
                // display.
                onAdClicked(eventData);
            }
        });

        // On Fire Custom Event
        LocalEventManager.register(LocalEventConsts.EVENT_CUSTOM + decodeString('\0', 29, 1).intern() + decodeString('\uac08', 43, 18).intern(), new LocalEventListener() {
            @Override
            public void onEvent(JSONObject eventData, Activity activity) {
                onCustomEvent(eventData, activity);
            }
        });

        // On Ad Closed
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLOSED + decodeString('\0', 29, 1).intern() + decodeString('\uac08', 43, 18).intern(), new LocalEventListener() {
            @Override
            public void onEvent(JSONObject eventData, Activity activity) {
                onAdClosed(eventData, activity);
            }
        });

        // The browser group uses its own suffix, so its events never reach the ad handlers.
        IntegrationUtils.setupActivityListener(buildBrowserConfig());

        // On Browser displayed
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED + decodeString('\0', 29, 1).intern() + decodeString('\0', 30, 13).intern(), new LocalEventListener() {
            @Override
            public void onEvent(JSONObject eventData, Activity activity) {
                onBrowserDisplayed(eventData);
            }
        });

        // On Browser clicked
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLICKED + decodeString('\0', 29, 1).intern() + decodeString('\0', 30, 13).intern(), new LocalEventListener() {
            @Override
            public void onEvent(JSONObject eventData, Activity activity) {
                onBrowserClicked(eventData);
            }
        });

        // On Browser closed
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLOSED + decodeString('\0', 29, 1).intern() + decodeString('\0', 30, 13).intern(), new LocalEventListener() {
            @Override
            public void onEvent(JSONObject eventData, Activity activity) {
                onBrowserClosed(eventData);
            }
        });
    }

    /**
     * Nothing registered in initialize is removed here.
     */
    @Override
    public void shutdown() {

    }

    /**
     * Reads the first field of type TJPlacementData declared on the activity. Any exception is
     * reported through sendErrorForIntegration and null is returned, which the handlers treat as
     * no placement ad.
     */
    static TJPlacementData findPlacementData(Activity activity) {
        Field placementField = null;
        try {
            placementField = IntegrationUtils.getFirstFieldOfType(activity, TJPlacementData.class);

            placementField.setAccessible(true);
            return (TJPlacementData) placementField.get(activity);

        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString('\u4fa0', 114, 22).intern(), decodeString('\ue43c', 231, 30).intern() + e.getLocalizedMessage(), decodeString('\0', 261, 6).intern(), e);
        }

        return null;
    }

    /**
     * Finds prefix in from, keeps the text up to the next comma, strips every instance of the
     * character at offset 348 and returns the second piece after splitting on the separator at
     * offset 29. For example, a prefix at index 12 followed by a comma 9 characters later yields
     * those 9 characters, minus stripped ones, split in two. A missing prefix or comma gives a
     * negative index to substring, and a single piece makes index 1 out of range; both throw and
     * return null.
     */
    private static String extractParam(String from, String prefix) {
        String param = null;
        try {
            int tokenStart = from.indexOf(prefix);
            String paramData = from.substring(tokenStart);

            // until we find a comma
            int commaIdx = paramData.indexOf(',');
            // split treats the separator as a regular expression.
            param = paramData.substring(0, commaIdx).replace(decodeString('\u1ae1', 348, 1).intern(), "").split(decodeString('\0', 29, 1).intern())[1];
        } catch (Exception e) {
            // a missing or malformed parameter yields null
        }
        return param;
    }

    /**
     * Adds fields to retData itself and returns the same object, so callers' event data is
     * modified in place. Fields describing the ad come only with withAdInfo; integration name,
     * version and SDK version are always added.
     */
    private JSONObject buildEventData(JSONObject retData, boolean withAdInfo) {
        try {
            if (withAdInfo) {
                // On Android, JSONObject.put with a null value removes the key, so fields still
                // unset after a display are left out rather than sent as null.
                retData.put(decodeString('\0', 856, 11).intern(), placementName);
                retData.put(decodeString('\0', 867, 8).intern(), responseType);
                if (parsedResponse != null) {
                    IntegrationUtils.copyJSONEntries(retData, parsedResponse);
                }

                retData.put(decodeString('\0', 875, 8).intern(), contentId);
                retData.put(decodeString('\0', 883, 8).intern(), url);
                // A null adType is turned into a null value, which drops the key.
                retData.put(LocalEventConsts.EVENT_KEY_AD_TYPE, adType == null ? null : adType.getValue());
            }

            retData.put(LocalEventConsts.EVENT_KEY_INTEGRATION, decodeString('\u7b0c', 0, 6).intern());
            retData.put(LocalEventConsts.EVENT_KEY_IV, decodeString('\0', 6, 5).intern());
            retData.put(LocalEventConsts.EVENT_KEY_SIV, getSdkVersion());

        } catch (JSONException e) {
            // The partly filled object is still returned and posted.
            LogUtils.LogError(decodeString('\u4fa0', 114, 22).intern(), decodeString('\uc06a', 891, 27).intern() + e.getLocalizedMessage());
        }

        return retData;
    }

    private void onBrowserDisplayed(JSONObject eventData) {
        // Browser events pass false, so they carry no ad fields and do not depend on a prior
        // display.
        LocalEventManager.post(LocalEventConsts.EVENT_BROWSER_DISPLAYED, buildEventData(eventData, false));
    }

    private void onBrowserClicked(JSONObject eventData) {
        LocalEventManager.post(LocalEventConsts.EVENT_BROWSER_CLICKED, buildEventData(eventData, false));
    }

    private void onBrowserClosed(JSONObject eventData) {
        LocalEventManager.post(LocalEventConsts.EVENT_BROWSER_CLOSED, buildEventData(eventData, false));
    }

    /**
     * Ignores activities with no placement data or no placement name, then rebuilds all per-ad
     * state before posting the display event.
     */
    private void onAdDisplayed(JSONObject eventData, Activity activity) {
        TJPlacementData tjPlacementData = findPlacementData(activity);
        if (tjPlacementData == null || tjPlacementData.getPlacementName() == null) {
            return;
        }

        // Cleared first so click, close and custom handlers never mix data from a previous ad with
        // this one.
        clicked = false;
        clickData = null;
        TJPlacementData placementData = findPlacementData(activity);
        placementName = null;
        responseType = null;
        parsedResponse = null;
        adType = Advertising.AdType.INTERSTITIAL;

        url = placementData.getUrl();
        contentId = null;
        if (url != null) {
            // matches() needs the whole URL to fit the pattern; group 1 becomes contentId,
            // otherwise it stays null.
            Matcher matcher = Pattern.compile(decodeString('\0', 267, 69).intern()).matcher(url);
            if (matcher.matches()) {
                contentId = matcher.group(1);
            }
        }
        placementName = placementData.getPlacementName();

        // Response details and ad type
        try {
            String httpResponse = placementData.getHttpResponse();
            // Response type, parsed fields and ad type are only refined when this marker is
            // present; otherwise adType keeps its INTERSTITIAL default.
            if (httpResponse != null && httpResponse.contains(decodeString('\0', 401, 11).intern())) {
                responseType = extractParam(httpResponse, decodeString('\0', 401, 11).intern());
                if (responseType == null) {
                    // Falls back to a fixed value when the marker is present but extractParam
                    // could not read it.
                    responseType = decodeString('\0', 412, 7).intern();
                }

                parsedResponse = new JSONObject();
                // This value is kept in a local as well because it decides the ad type first.
                String param = extractParam(httpResponse, decodeString('\0', 419, 13).intern());
                parsedResponse.put(decodeString('\u7d4a', 432, 6).intern(), param);
                parsedResponse.put(decodeString('\0', 438, 7).intern(), extractParam(httpResponse, decodeString('\u9c66', 445, 7).intern()));
                parsedResponse.put(decodeString('\u6705', 452, 6).intern(), extractParam(httpResponse, decodeString('\0', 458, 13).intern()));
                parsedResponse.put(decodeString('\0', 471, 7).intern(), extractParam(httpResponse, decodeString('\uce5c', 478, 11).intern()));

                // The parsed param decides first; responseType is consulted only when param is
                // null. For example, a null param and a responseType equal to any of the three
                // values checked below gives REWARDED_VIDEO.
                if (param != null) {
                    if (param.equals(decodeString('\u64b1', 489, 11).intern())) {
                        adType = Advertising.AdType.REWARDED_VIDEO;
                    } else if (param.equals(decodeString('\ua9d0', 500, 9).intern())) {
                        adType = Advertising.AdType.OFFER_WALL;
                    } else {
                        adType = Advertising.AdType.INTERSTITIAL;
                    }
                } else if (responseType != null) {
                    if (responseType.equals(decodeString('\u4812', 517, 11).intern())
                            || responseType.equals(decodeString('\0', 528, 11).intern())
                            || responseType.equals(decodeString('\0', 539, 13).intern())) {
                        adType = Advertising.AdType.REWARDED_VIDEO;
                    } else if (responseType.equals(decodeString('\ua9d0', 500, 9).intern())) {
                        adType = Advertising.AdType.OFFER_WALL;
                    } else {
                        adType = Advertising.AdType.INTERSTITIAL;
                    }
                }
            }
        } catch (Exception e) {
            // Errors are reported and display handling continues with whatever fields were set
            // before the failure.
            IntegrationUtils.sendErrorForIntegration(decodeString('\u4fa0', 114, 22).intern(), decodeString('\0', 355, 46).intern() + e.getLocalizedMessage(), decodeString('\0', 261, 6).intern(), e);
        }

        // Destination URL or advertiser id
        try {
            // The destination URL is checked first; the advertiser id is looked for only when that
            // marker is absent, so clickData never holds both.
            String httpResponse = placementData.getHttpResponse();
            if (httpResponse != null) {
                if (httpResponse.contains(decodeString('\0', 336, 9).intern())) {
                    String part = httpResponse.substring(httpResponse.indexOf(decodeString('\0', 336, 9).intern()));
                    // A missing comma makes substring throw, which lands in the catch below and
                    // leaves clickData null.
                    String[] pieces = part.substring(0, part.indexOf(',')).split(decodeString('\0', 345, 3).intern());
                    if (pieces.length > 1) {
                        String destinationUrl = pieces[1].replace(decodeString('\u1ae1', 348, 1).intern(), "");
                        // Empty values are ignored so clickData is only created with a usable
                        // value.
                        if (!TextUtils.isEmpty(destinationUrl)) {
                            clickData = new JSONObject();
                            clickData.put(LocalEventConsts.EVENT_KEY_DESTINATION_URL, destinationUrl);
                        }
                    }
                } else if (httpResponse.contains(decodeString('\u2e9d', 349, 6).intern())) {
                    String part = httpResponse.substring(httpResponse.indexOf(decodeString('\u2e9d', 349, 6).intern()));
                    String[] pieces = part.substring(0, part.indexOf(',')).split(decodeString('\0', 345, 3).intern());
                    if (pieces.length > 1) {
                        String advertiserId = pieces[1].replace(decodeString('\u1ae1', 348, 1).intern(), "");
                        if (!TextUtils.isEmpty(advertiserId)) {
                            clickData = new JSONObject();
                            clickData.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, advertiserId);
                            // The id type tells consumers how to read the advertiser id.
                            clickData.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.APP_NAME.getValue());
                        }
                    }
                }
            }
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString('\u4fa0', 114, 22).intern(), decodeString('\0', 355, 46).intern() + e.getLocalizedMessage(), decodeString('\0', 261, 6).intern(), e);
        }

        // Posted whether or not either parsing block succeeded.
        LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, buildEventData(eventData, true));

        // An impression-extra event is sent only when the display found a destination URL or
        // advertiser id.
        if (clickData != null) {
            // Works on the result of copyJSONObject rather than on clickData itself before the
            // hash is added.
            JSONObject extra = IntegrationUtils.copyJSONObject(clickData);
            try {
                // getString throws when the hash is absent; the event is then sent without it.
                extra.put(LocalEventConsts.EVENT_KEY_AD_HASH, eventData.getString(LocalEventConsts.EVENT_KEY_AD_HASH));
            } catch (JSONException e) {
                // the ad hash is optional
            }
            if (extra.has(LocalEventConsts.EVENT_KEY_FINAL_URL)
                    || extra.has(LocalEventConsts.EVENT_KEY_DESTINATION_URL)
                    || extra.has(LocalEventConsts.EVENT_KEY_ADVERTISER_ID)) {
                LocalEventManager.post(LocalEventConsts.EVENT_IMP_EXTRA, buildEventData(extra, true));
            }
        }
    }

    /**
     * Checks run in a fixed order: empty URLs and four prefixes are dropped, two patterns mark the
     * primary click, a third is dropped only for rewarded video, later clicks become click extras,
     * and two final prefixes still count as ad clicks.
     */
    private void onAdClicked(JSONObject eventData) {
        String clickUrl = eventData.optString(LocalEventConsts.EVENT_KEY_CLICK_URL);
        if (TextUtils.isEmpty(clickUrl)) {
            return;
        }

        if (clickUrl.startsWith(decodeString('\uc774', 552, 50).intern())
                || clickUrl.startsWith(decodeString('\u4442', 602, 41).intern())
                || clickUrl.startsWith(decodeString('\0', 643, 25).intern())
                || clickUrl.startsWith(decodeString('\0', 668, 42).intern())) {
            return;
        }

        Matcher firstMatcher = Pattern.compile(decodeString('\0', 710, 38).intern()).matcher(clickUrl);
        Matcher secondMatcher = Pattern.compile(decodeString('\0', 748, 54).intern()).matcher(clickUrl);
        // A URL matching either pattern is the primary click: clicked is set and click data is
        // merged before posting.
        if (firstMatcher.matches() || secondMatcher.matches()) {
            clicked = true;
            if (clickData != null) {
                IntegrationUtils.copyJSONEntries(eventData, clickData);
            }
            LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, buildEventData(eventData, true));
            return;
        }

        // For rewarded video such URLs are dropped; for other ad types the same URL falls through
        // to the clicked check.
        if (Pattern.compile(decodeString('\u21a2', 802, 39).intern()).matcher(clickUrl).matches()
                && adType == Advertising.AdType.REWARDED_VIDEO) {
            return;
        }

        if (clicked) {
            // After a primary click, every further URL that got this far is reported as a click
            // extra.
            LocalEventManager.post(LocalEventConsts.EVENT_CLICK_EXTRA, buildEventData(eventData, true));
            return;
        }

        // These clicks are posted as ad clicks without setting clicked, so repeated ones each
        // produce an ad click event.
        if (clickUrl.startsWith(decodeString('\0', 841, 4).intern())
                || clickUrl.startsWith(decodeString('\0', 845, 6).intern())) {
            if (clickData != null) {
                IntegrationUtils.copyJSONEntries(eventData, clickData);
            }
            LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, buildEventData(eventData, true));
        }
    }

    /**
     * Forwards a custom event under the name carried in its own payload, after the same placement
     * check as display and close.
     */
    private void onCustomEvent(JSONObject eventData, Activity activity) {
        TJPlacementData tjPlacementData = findPlacementData(activity);
        if (tjPlacementData == null || tjPlacementData.getPlacementName() == null) {
            return;
        }

        String eventName = eventData.optString(decodeString('\u5e94', 851, 5).intern());
        // The name is removed before posting so it is not repeated inside the payload.
        eventData.remove(decodeString('\u5e94', 851, 5).intern());
        if (!TextUtils.isEmpty(eventName)) {
            // Only video-completed events get the display's click data merged in.
            if (eventName.equals(LocalEventConsts.EVENT_VIDEO_COMPLETED) && clickData != null) {
                IntegrationUtils.copyJSONEntries(eventData, clickData);
            }
            LocalEventManager.post(eventName, buildEventData(eventData, true));
        }
    }

    /**
     * Per-ad state is not cleared here; the next display resets it.
     */
    private void onAdClosed(JSONObject eventData, Activity activity) {
        TJPlacementData tjPlacementData = findPlacementData(activity);
        if (tjPlacementData == null || tjPlacementData.getPlacementName() == null) {
            return;
        }

        if (clickData != null) {
            IntegrationUtils.copyJSONEntries(eventData, clickData);
        }
        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED, buildEventData(eventData, true));
    }

    // Decodes a string from the encoded character table
    static String decodeString(char key, int offset, int length) {
        // Each output character is table entry offset + i, XORed with i * stringKey and with key,
        // keeping the low 16 bits. At i = 0 the product is 0, so with key '\0' the first character
        // is the table entry unchanged.
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            result[i] = (char) (encodedChars[offset + i] ^ i * stringKey ^ key);
        }
        return new String(result);
    }
}
