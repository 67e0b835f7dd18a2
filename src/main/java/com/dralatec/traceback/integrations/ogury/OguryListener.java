package com.dralatec.traceback.integrations.ogury;

import android.content.Context;

import com.dralatec.traceback.TracebackListener;
import com.dralatec.traceback.attribution.RemoteValueFetcher;
import com.dralatec.traceback.attribution.ValueReceivedCallback;

import io.presage.interstitial.InterstitialActivity;

/**
 * The integration of the Ogury ad network. Its versions are those of {@link TracebackOgury}.
 */
public class OguryListener implements TracebackListener {
    /** The name of the server value that holds the integration's tracking script. */
    private static final String SCRIPT_VALUE = "ogury_script";

    private String trackingScript;
    private String firstValue;

    @Override
    public String getListenerName() {
        return "Ogury";
    }

    @Override
    public String getListenerVersion() {
        return TracebackOgury.INTEGRATION_VERSION;
    }

    @Override
    public String getSdkVersion() {
        return getFullSdkVersion();
    }

    @Override
    public String getMinAgentVersion() {
        return TracebackOgury.MIN_AGENT_VERSION;
    }

    @Override
    public String getMinSdkVersion() {
        return TracebackOgury.SDK_MIN_SUPPORTED_VERSION;
    }

    @Override
    public String getMaxSdkVersion() {
        return TracebackOgury.SDK_MAX_SUPPORTED_VERSION;
    }

    /**
     * Sets up the tracking of Ogury's ads, and sets it up again with the tracking script once the
     * server has sent it.
     */
    @Override
    public void initialize(Context applicationContext) {
        final OguryAdsIntegration integration = new OguryAdsIntegration(this);
        new RemoteValueFetcher().fetchValueWithCallback(SCRIPT_VALUE, null, new ValueReceivedCallback() {
            @Override
            public void onValueReceived(String key, String value) {
                trackingScript = value;
                integration.prepare();
            }
        });
    }

    @Override
    public void shutdown() {
    }

    /**
     * @return the tracking script that the server sent, or null before it arrives
     */
    String getTrackingScript() {
        return trackingScript;
    }

    /**
     * @return the value of the ad shown last that all its events carry
     */
    String getFirstValue() {
        return firstValue;
    }

    void setFirstValue(String firstValue) {
        this.firstValue = firstValue;
    }

    /**
     * @return the version that the Ogury SDK's package states, or null when it states none
     */
    String getFullSdkVersion() {
        Package sdkPackage = InterstitialActivity.class.getPackage();
        return sdkPackage != null ? sdkPackage.getImplementationVersion() : null;
    }
}
