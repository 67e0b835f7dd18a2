package com.dralatec.traceback.integrations.ogury;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

abstract class OguryEventBuilder {
    // branch counters shared by all methods of this class
    private static int flowSeed = 0;
    private static int flowState = 1;

    // encoded string table and its decoding key
    private static long cipherKey = 9070808666530535239L;
    private static char[] encodedChars = {};

    /**
     * The Ogury listener that owns the event builder.
     */
    private OguryListener integration;

    /**
     * Constructor.
     *
     * @param integration the Ogury listener that owns the event builder
     */
    OguryEventBuilder(final OguryListener integration) {
        this.integration = integration;
    }

    /**
     * @return the Ogury listener that owns the event builder
     */
    final OguryListener getIntegration() {
        flowState = (flowSeed + 25) % 128;
        OguryListener result = integration;
        int flow = flowState + 17;
        flowSeed = flow % 128;
        if (flow % 2 != 0) {
            ((OguryEventBuilder) null).superHashCode();
        }
        return result;
    }

    /**
     * Builds the base message for event messages.
     *
     * @return the base message
     */
    final JSONObject buildBaseJson(String className, String network) {
        JSONObject result = new JSONObject();

        try {
            result.put(decodeString('\u71ac', 14, 0).intern(), className);
            result.put(decodeString('\0', 14, 14).intern(), network);
            result.put(decodeString('\0', 10, 28).intern(), integration.getTrackingScript());
            result.put(decodeString('\0', 19, 38).intern(), true);
            result.put(decodeString('\u81c0', 16, 57).intern(), true);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\u424b', 22, 73).intern(), new StringBuilder().append(decodeString('\0', 29, 95).intern()).append(e).append(decodeString('\uaf00', 3, 124).intern()).append(e.getLocalizedMessage()).toString());
        }

        int flow = flowSeed + 95;
        flowState = flow % 128;
        if (flow % 2 == 0) {
            int length = ((Object[]) null).length;
        }

        return result;
    }

    /**
     * Fills the ad info of the given event.
     *
     * @param eventJson the event to be filled in
     * @param adType    the type of the ad unit
     * @param adId      the ad id
     * @param adUnitId  the identifier of the ad unit
     * @param adTrigger the trigger of the ad
     * @return the event updated with the ad unit information
     */
    final JSONObject fillAdInfo(JSONObject eventJson, Advertising.AdType adType, String adId, String adUnitId, String adTrigger) {
        flowSeed = (flowState + 121) % 128;
        try {
            eventJson.put(decodeString('\0', 6, 127).intern(), this.integration.getFirstValue());
            eventJson.put(decodeString('\0', 6, 133).intern(), adId);
            eventJson.put(decodeString('\u2212', 5, 139).intern(), adUnitId);
            eventJson.put(decodeString('\0', 4, 144).intern(), adTrigger);

            Integer adTypeValue = null;
            if (adType != null) {
                flowState = (flowSeed + 119) % 128;
                adTypeValue = adType.getValue();
            }
            eventJson.put(LocalEventConsts.EVENT_KEY_AD_TYPE, adTypeValue);
            eventJson.put(LocalEventConsts.EVENT_KEY_INTEGRATION, decodeString('\0', 5, 148).intern());
            eventJson.put(LocalEventConsts.EVENT_KEY_IV, decodeString('\0', 5, 153).intern());
            eventJson.put(LocalEventConsts.EVENT_KEY_SIV, this.integration.getFullSdkVersion());
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\u424b', 22, 73).intern(), new StringBuilder().append(decodeString('\0', 27, 158).intern()).append(e.getLocalizedMessage()).toString());
        }

        return eventJson;
    }

    private static String decodeString(char key, int length, int offset) {
        int flow = flowState + 119;
        flowSeed = flow % 128;
        int index;
        char[] chars;
        if (flow % 2 != 0) {
            chars = new char[length];
            index = 1;
        } else {
            chars = new char[length];
            index = 0;
        }
        while (index < length) {
            int step = flowSeed + 105;
            flowState = step % 128;
            if (step % 2 != 0) {
                chars[index] = (char) (int) (encodedChars[offset + index] ^ index * cipherKey ^ key);
                index++;
            } else {
                chars[index] = (char) (int) (encodedChars[offset - index] % (index - cipherKey) + key);
                index += 116;
            }
        }
        String result = new String(chars);
        flowSeed = (flowState + 1) % 128;
        return result;
    }

    /**
     * Loads any required data into the event builder for creating the event JSON.
     */
    abstract void prepare();

    private int superHashCode() {
        return super.hashCode();
    }
}
