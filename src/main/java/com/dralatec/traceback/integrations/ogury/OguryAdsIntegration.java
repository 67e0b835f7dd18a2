/*
 * Tracks Ogury interstitial and rewarded ads by listening for local display, click, close and
 * custom events raised for the Ogury InterstitialActivity, reading that activity's ad JSON by
 * reflection, and reposting ad events enriched with ad details through LocalEventManager. The
 * display handler fills the shared per-ad fields (ad id, app key, format, ad type, advertiser
 * info, timestamps and flags) that the click, close, custom and background handlers later read, so
 * a display must be handled before the others can post correct ad details. The background handler
 * infers a click on rewarded ads from when the last touch happened relative to display and close.
 * Private helpers find the JSON, check its format, and look up values in its key/value array.
 */
package com.dralatec.traceback.integrations.ogury;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;

import io.presage.interstitial.InterstitialActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All handlers registered in the constructor share this instance's fields, which describe the most
 * recently displayed ad; each new display overwrites them.
 */
final class OguryAdsIntegration extends OguryEventBuilder {

    /**
     * Key and table that decode combines to rebuild the string constants passed to it.
     */
    private static long xorKey = -5497388066922046948L;

    private static char[] charTable = {};

    private String appKey;

    private Advertising.AdType adType;

    private String adId;

    private String adFormatName;

    private JSONObject advertiserInfo;

    /**
     * Set at display from the ad's type value; cleared by one custom event and after every
     * background check, so at most one click is inferred per display.
     */
    private boolean rewardedVideo;

    /**
     * Display time; an inferred click needs a last touch later than this.
     */
    private long displayTimeMillis;

    /**
     * Timestamp of the last inferred click; a new touch must be more than 500 ms later, so one
     * touch is not counted twice.
     */
    private long lastClickTime;

    /**
     * Close time; bounds the touch window and the 5 second background window used for click
     * inference.
     */
    private long lastCloseTimeMillis;

    /**
     * Lets video completion be posted once per display; reset on display.
     */
    private boolean videoCompleted;

    /**
     * The first click after a display posts EVENT_AD_CLICKED and later ones post
     * EVENT_CLICK_EXTRA.
     */
    private boolean clickReported;

    /**
     * Copy of the display event, used as the template for an inferred click.
     */
    private JSONObject eventData;

    OguryAdsIntegration(final OguryListener listener) {
        super(listener);

        // Same setup call as prepare(), naming InterstitialActivity with the decoded suffix that
        // is also appended to each integration event name below.
        IntegrationUtils.setupActivityListener(buildBaseJson(InterstitialActivity.class.getName(),
                decode('\0', 17, 1).intern()));

        final OguryAdsIntegration self = OguryAdsIntegration.this;
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED + decode('\u536a', 1, 0).intern()
                + decode('\0', 17, 1).intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject event, Object... args) {
                // The display event carries the activity at argument index 1; the click handler
                // uses index 2.
                Activity activity = (Activity) getParam(1, args);
                JSONObject adData = findAdDataInActivity(activity);
                // Activities without ad JSON in the expected format are ignored: nothing is posted
                // and shared state is left as it was.
                if (!isInvalidAd(adData)) {
                    self.clickReported = false;
                    self.videoCompleted = false;

                    // Kept so the background handler can build a click event from this display.
                    self.eventData = IntegrationUtils.copyJSONObject(event, true);
                    self.displayTimeMillis = IntegrationUtils.currentTimeInMilis();

                    String typeValue = (String) findValueByKey(adData, decode('\0', 7, 368).intern());
                    // True only when the type value equals the decoded constant; a missing value
                    // gives false.
                    self.rewardedVideo = decode('\u0e49', 14, 354).intern().equals(typeValue);

                    // If a step throws, fields assigned before it hold the new ad's values and
                    // later ones keep the previous display's values.
                    try {
                        OguryListener integration = getIntegration();
                        JSONObject paramObject = (JSONObject) findValueByKey(adData, decode('\u5c1a', 11, 405).intern());
                        integration.setFirstValue(null != paramObject ? paramObject.optString(decode('\0', 2, 121).intern()) :
                                null);

                        JSONObject unitObject = null != adData ? adData.optJSONObject(decode('\0', 7, 375).intern()) : null;
                        self.adId = null != unitObject ? unitObject.optString(decode('\0', 2, 121).intern()) : null;

                        JSONObject keyObject = (JSONObject) findValueByKey(adData, decode('\u5c1a', 11, 405).intern());
                        self.appKey = null != keyObject ? keyObject.optString(decode('\ufe9f', 6, 115).intern()) : null;

                        JSONObject formatObject = null != adData ? adData.optJSONObject(decode('\0', 7, 375).intern()) : null;
                        self.adFormatName = null != formatObject ? formatObject.optString(decode('\uf2c5', 4, 111).intern()) : null;

                        // Any other format name, including null, is treated as a rewarded video.
                        if (decode('\0', 12, 33).intern().equals(self.adFormatName)) {
                            self.adType = Advertising.AdType.INTERSTITIAL;
                        } else {

                            self.adType = Advertising.AdType.REWARDED_VIDEO;
                        }

                        self.advertiserInfo = buildAdvertiserInfo(adData);
                    } catch (Exception e) {
                        IntegrationUtils.sendErrorForIntegration(decode('\0', 32, 45).intern(),
                                decode('\ua838', 34, 77).intern(), self.getIntegration().getListenerName(), e);
                    }

                    // Runs even after a failed extraction; buildRewardInfo reads the adType set
                    // just above.
                    JSONObject data = IntegrationUtils.copyJSONObject(event);
                    IntegrationUtils.copyJSONEntries(data, self.buildRewardInfo(adData));

                    LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED,
                            self.fillAdInfo(data, self.adType,
                                self.adId, self.appKey, self.adFormatName)
                    );

                    // A second, impression-extra event carries the advertiser fields on their own
                    // copy of the event.
                    if (null != self.advertiserInfo) {
                        JSONObject extraData = IntegrationUtils.copyJSONObject(event);
                        IntegrationUtils.copyJSONEntries(extraData, self.advertiserInfo);
                        LocalEventManager.post(LocalEventConsts.EVENT_IMP_EXTRA,
                                self.fillAdInfo(extraData, self.adType, self.adId, self.appKey,
                                        self.adFormatName));
                    }
                }
            }
        });

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLICKED + decode('\u536a', 1, 0).intern()
                + decode('\0', 17, 1).intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject event, Object... args) {
                Activity activity = (Activity) getParam(2, args);
                JSONObject adData = findAdDataInActivity(activity);
                if (!isInvalidAd(adData)) {
                    String clickSource = event.optString(LocalEventConsts.EVENT_KEY_CLICK_SOURCE);

                    // Two decoded click sources post EVENT_I_CLICKED directly without touching
                    // clickReported; any other source goes through postClickEvent.
                    if (decode('\ua0cc', 6, 18).intern().equals(clickSource)) {
                        LocalEventManager.post(LocalEventConsts.EVENT_I_CLICKED,
                                self.fillAdInfo(event, self.adType, self.adId, self.appKey,
                                        self.adFormatName));
                    } else if (decode('\u10be', 9, 24).intern().equals(clickSource)) {

                        LocalEventManager.post(LocalEventConsts.EVENT_I_CLICKED,
                                self.fillAdInfo(event, self.adType, self.adId, self.appKey,
                                        self.adFormatName));
                    } else {

                        self.postClickEvent(event);
                    }
                }
            }
        });

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLOSED + decode('\u536a', 1, 0).intern()
                + decode('\0', 17, 1).intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject event, Object... args) {
                Activity activity = (Activity) getParam(1, args);
                JSONObject adData = findAdDataInActivity(activity);
                if (!isInvalidAd(adData)) {
                    // Recorded for the background handler, which only infers clicks on touches
                    // before this time.
                    self.lastCloseTimeMillis = IntegrationUtils.currentTimeInMilis();

                    if (null != self.advertiserInfo) {
                        IntegrationUtils.copyJSONEntries(event, self.advertiserInfo);
                    }
                    LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED,
                            self.fillAdInfo(event, self.adType, self.adId, self.appKey,
                                    self.adFormatName)
                    );
                }
            }
        });

        LocalEventManager.register(LocalEventConsts.EVENT_CUSTOM + decode('\u536a', 1, 0).intern()
                + decode('\0', 17, 1).intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject event, Object... args) {
                Activity activity = (Activity) getParam(1, args);
                JSONObject adData = findAdDataInActivity(activity);
                if (!isInvalidAd(adData)) {
                    // The name is read and then removed, so the reposted event does not carry it.
                    String eventName = event.optString(decode('\0', 5, 123).intern());

                    event.remove(decode('\0', 5, 123).intern());

                    if (eventName.equals(LocalEventConsts.EVENT_VIDEO_STARTED)) {

                        LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_STARTED,
                                self.fillAdInfo(event, self.adType, self.adId, self.appKey,
                                        self.adFormatName)
                        );
                    } else if (eventName.equals(decode('\uc7c6', 11, 128).intern())) {
                        // This decoded custom event turns off background click inference for the
                        // current display.
                        self.rewardedVideo = false;

                    } else if (!eventName.equals(LocalEventConsts.EVENT_VIDEO_COMPLETED)) {
                    } else if (!self.videoCompleted) {
                        // Repeated completion reports for one display post only once.
                        self.videoCompleted = true;

                        if (null != self.advertiserInfo) {
                            IntegrationUtils.copyJSONEntries(event, self.advertiserInfo);
                        }

                        LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_COMPLETED,
                                self.fillAdInfo(event, self.adType, self.adId, self.appKey,
                                        self.adFormatName)
                        );
                    }
                }
            }
        });

        LocalEventManager.register(LocalEventConsts.EVENT_APP_TO_BACKGROUND, new LocalEvent() {
            @Override
            public void onEvent(JSONObject event, Object... args) {
                if (!self.rewardedVideo) {
                    return;
                }

                // Last touch time, read with a decoded key from the shared touch record.
                final long lastTouchTimestamp = IntegrationUtils.getLastTouch().optLong(decode('\0', 1, 139).intern());
                // Example: display 1000, touch 4000, close 4200, now 6000, last click 0: 4000 >
                // 500, 1000 < 4000 < 4200, and 1800 < 5000 ms, so a click stamped 4000 is posted.
                if (lastTouchTimestamp - self.lastClickTime > 500 &&
                        self.displayTimeMillis < lastTouchTimestamp &&
                        lastTouchTimestamp < self.lastCloseTimeMillis &&
                        IntegrationUtils.currentTimeInMilis() - self.lastCloseTimeMillis <
                                TimeUnit.SECONDS.toMillis(5)) {
                    self.lastClickTime = lastTouchTimestamp;
                    JSONObject data = IntegrationUtils.copyJSONObject(self.eventData);
                    try {
                        data.put(LocalEventConsts.EVENT_KEY_CLICK_SOURCE, decode('\0', 5, 140).intern());
                        data.put(LocalEventConsts.EVENT_KEY_TIMESTAMP, lastTouchTimestamp);
                    } catch (JSONException e) {
                    }

                    self.postClickEvent(data);
                }

                // Cleared whether or not a click was inferred.
                self.rewardedVideo = false;
            }
        });

    }

    @Override
    final void prepare() {
        IntegrationUtils.setupActivityListener(buildBaseJson(InterstitialActivity.class.getName(),
                decode('\0', 17, 1).intern()));
    }

    /**
     * Adds advertiser fields when present and picks the first-click or extra-click event name
     * before posting.
     */
    private void postClickEvent(JSONObject event) {
        if (null != advertiserInfo)
            IntegrationUtils.copyJSONEntries(event, advertiserInfo);

        String eventName = LocalEventConsts.EVENT_CLICK_EXTRA;
        if (!clickReported) {
            clickReported = true;
            eventName = LocalEventConsts.EVENT_AD_CLICKED;
        }
        LocalEventManager.post(eventName, fillAdInfo(event, adType, adId, appKey, adFormatName)
        );
    }

    /**
     * Reads values from two JSON sections and from the key/value array; org.json put with a null
     * value removes the key, so missing values leave keys absent. A JSONException stops filling,
     * and the entries put so far are returned.
     */
    private JSONObject buildAdvertiserInfo(JSONObject ogAdData) {
        JSONObject info = new JSONObject();
        try {
            JSONObject advertiserSection = null != ogAdData ?
                    ogAdData.optJSONObject(decode('\uf4b1', 10, 427).intern()) : null;
            info.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID,
                    null != advertiserSection ?
                            advertiserSection.optString(decode('\0', 4, 382).intern()) :
                            null
            );

            // The advertiser id type is the same constant for every ad.
            info.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE,
                    Advertising.AdvertiserIdType.APP_NAME.getValue());

            info.put(LocalEventConsts.EVENT_KEY_DESTINATION_URL,
                    null != ogAdData ? ogAdData.optString(decode('\0', 8, 386).intern()) : null);

            JSONObject section = null != ogAdData ?
                    ogAdData.optJSONObject(decode('\uf4b1', 10, 427).intern()) : null;
            info.put(decode('\0', 6, 145).intern(),
                    null != section ? section.optString(decode('\0', 2, 121).intern()) :
                            null);

            info.put(decode('\0', 5, 151).intern(),
                    null != ogAdData ? ogAdData.optString(decode('\0', 11, 394).intern()) : null);

            info.put(decode('\0', 4, 156).intern(),
                    (String) findValueByKey(ogAdData, decode('\ufac6', 10, 284).intern()));

            JSONObject paramObject = (JSONObject) findValueByKey(ogAdData, decode('\u5c1a', 11, 405).intern());
            info.put(decode('\0', 5, 160).intern(),
                    null != paramObject ? paramObject.optString(decode('\u0ce8', 22, 294).intern()) : null);
        } catch (JSONException e) {
            IntegrationUtils.sendErrorForIntegration(decode('\0', 32, 45).intern(),
                    decode('\0', 20, 165).intern(), getIntegration().getListenerName(), e);
        }

        return info;
    }

    /**
     * Scans InterstitialActivity's non-final fields, skipping web view, layout, button, list and
     * hash map types, reads each from the given activity and returns the first ad JSON found
     * inside one. Any exception, including one from a null activity, is reported and gives null.
     */
    private JSONObject findAdDataInActivity(Activity activity) {
        String errorDescription = decode('\ua4f5', 18, 185).intern();
        try {
            FieldDefinition fieldDefinition = IntegrationUtils.createFieldDefBuilder().
                    setTypeToFind(Object.class).
                    searchForExactType(false).

                    addModifiersToExclude(Modifier.FINAL).

                    addTypeToIgnore(WebView.class).
                    addTypeToIgnore(FrameLayout.class).
                    addTypeToIgnore(ImageButton.class).
                    addTypeToIgnore(List.class).
                    addTypeToIgnore(HashMap.class).
                    build();
            List<Field> fields = IntegrationUtils.getFields(
                    InterstitialActivity.class, fieldDefinition);
            for (Field field : fields) {
                Object adContent = field.get(activity);

                if (adContent != null) {
                    // Only one level deep: findJsonFieldIn checks the object's own String fields.
                    JSONObject adData = findJsonFieldIn(adContent);
                    if (adData != null)
                        return adData;
                }
            }
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decode('\0', 32, 45).intern(), errorDescription,
                    getIntegration().getListenerName(), e);
        }

        return null;
    }

    /**
     * Returns the first String field whose value starts with, contains and ends with decoded
     * markers and parses as JSON; a parse failure is ignored and the scan continues.
     */
    private JSONObject findJsonFieldIn(Object adContent) {
        String errorDescription = decode('\0', 28, 215).intern();
        try {
            FieldDefinition stringFieldDef = IntegrationUtils.createFieldDefBuilder().
                    setTypeToFind(String.class).
                    build();
            List<Field> stringFields = IntegrationUtils.getFields(
                    adContent.getClass(), stringFieldDef);
            for (Field stringField : stringFields) {
                String potentialOguryAdJson = (String) stringField.get(adContent);
                if (potentialOguryAdJson != null &&
                        potentialOguryAdJson.startsWith(decode('\0', 1, 203).intern()) &&
                        potentialOguryAdJson.contains(decode('\0', 10, 204).intern()) &&
                        potentialOguryAdJson.endsWith(decode('\ueb74', 1, 214).intern())
                ) {
                    try {
                        return new JSONObject(potentialOguryAdJson);
                    } catch (JSONException e) {
                    }
                }
            }
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decode('\0', 32, 45).intern(), errorDescription,
                    getIntegration().getListenerName(), e);
        }

        return null;
    }

    /**
     * Gives an empty object unless adType, set earlier in the display handler, is REWARDED_VIDEO
     * and the section exists.
     */
    private JSONObject buildRewardInfo(JSONObject ogAdData) {
        JSONObject reward = new JSONObject();

        if (adType == Advertising.AdType.REWARDED_VIDEO) {
            JSONObject rewardInfo = null != ogAdData ?
                    ogAdData.optJSONObject(decode('\0', 7, 375).intern()) : null;

            if (null != rewardInfo) {

                try {
                    reward.put(LocalEventConsts.EVENT_KEY_REWARD,
                            rewardInfo.optString(decode('\u8af2', 12, 243).intern()));
                    reward.put(LocalEventConsts.EVENT_KEY_REWARD_TYPE, rewardInfo.optString(decode('\0', 11, 255).intern()));

                } catch (JSONException e) {
                    IntegrationUtils.sendErrorForIntegration(decode('\0', 32, 45).intern(),
                            decode('\0', 18, 266).intern(), getIntegration().getListenerName(), e);
                }
            }
        }

        return reward;
    }

    // Returns true unless the ad data carries the expected format value.
    private boolean isInvalidAd(JSONObject ad) {
        if (null == ad) {
            return true;
        }

        try {
            // A missing section counts as invalid, the same as a null ad.
            JSONObject section = ad.optJSONObject(decode('\uee4d', 6, 316).intern());
            if (null == section) {
                return true;
            }
            String formatValue = section.optString(decode('\u91d4', 7, 322).intern());
            return !decode('\0', 4, 329).intern().equals(formatValue);
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decode('\0', 32, 45).intern(),
                    decode('\u8b13', 21, 333).intern(), getIntegration().getListenerName(), e);
            return true;
        }
    }

    /**
     * Looks through an array of entry objects under a decoded key and returns the value of the
     * first entry whose key field equals targetKey. Non-object entries are skipped, a later
     * duplicate key is never reached, and no match or null adData gives null.
     */
    private static Object findValueByKey(JSONObject adData, String targetKey) {
        if (null != adData) {
            JSONArray valuesParams = adData.optJSONArray(decode('\u2f52', 6, 416).intern());
            for (int i = 0; null != valuesParams && i < valuesParams.length(); i++) {
                JSONObject valueEntry = valuesParams.optJSONObject(i);
                if (valueEntry != null) {
                    String key = valueEntry.optString(decode('\0', 4, 382).intern());
                    if (targetKey.equals(key)) {
                        return valueEntry.opt(decode('\0', 5, 422).intern());
                    }
                }
            }
        }
        return null;
    }

    // Rebuilds an obfuscated string constant from the character table.
    private static String decode(char mask, int length, int offset) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (int) (charTable[offset + i] ^ i * xorKey ^ mask);
        }
        return new String(chars);
    }
}
