package com.dralatec.traceback.integrations.heyzap;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.attribution.WebTrackerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the trackers' configs and the events of the Heyzap integration.
 */
abstract class HeyzapBaseIntegration {
    private static final String TAG = "HeyzapIntegration";

    private final HeyzapAdapter adapter;

    HeyzapBaseIntegration(HeyzapAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Sets up the listeners of the integration again.
     */
    abstract void setupListeners();

    /**
     * @return the config of a tracker of the given activity, whose events end with the network
     */
    JSONObject createActivityConfig(String className, String network) {
        JSONObject config = new JSONObject();
        try {
            config.put(WebTrackerFactory.KEY_ACTIVITY, className);
            config.put(WebTrackerFactory.KEY_NETWORK, network);
        } catch (JSONException e) {
            LogUtils.LogError(TAG, "Could not build the tracker config", e);
        }
        return config;
    }

    /**
     * Fills in the ad and the integration that an event is about.
     */
    JSONObject fillAdInfo(JSONObject eventJson, Advertising.AdType adType, String adUnitId, String adTrigger, String adFormat) {
        try {
            eventJson.put(LocalEventConsts.EVENT_KEY_AD_TYPE, adType != null ? adType.getValue() : null);
            eventJson.putOpt("ad_unit_id", adUnitId);
            eventJson.putOpt("ad_trigger", adTrigger);
            eventJson.putOpt("ad_format", adFormat);
            eventJson.put(LocalEventConsts.EVENT_KEY_INTEGRATION, adapter.getListenerName());
            eventJson.put(LocalEventConsts.EVENT_KEY_IV, adapter.getListenerVersion());
            eventJson.put(LocalEventConsts.EVENT_KEY_SIV, adapter.getSdkVersion());
        } catch (JSONException e) {
            LogUtils.LogError(TAG, "Could not fill the ad info", e);
        }
        return eventJson;
    }
}
