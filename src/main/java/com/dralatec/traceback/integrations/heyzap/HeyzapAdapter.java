package com.dralatec.traceback.integrations.heyzap;

import android.content.Context;

import com.dralatec.traceback.TracebackListener;

import org.nexage.sourcekit.mraid.MRAIDBrowser;

/**
 * The integration of the Heyzap ad network: it tracks the browser that Heyzap's ads open.
 */
public class HeyzapAdapter implements TracebackListener {
    /**
     * The version number of the integration.
     */
    public static final String INTEGRATION_VERSION = "1.0.0";

    @Override
    public String getListenerName() {
        return "Heyzap";
    }

    @Override
    public String getListenerVersion() {
        return INTEGRATION_VERSION;
    }

    /**
     * @return the version that the Heyzap SDK's package states, or null when it states none
     */
    @Override
    public String getSdkVersion() {
        Package sdkPackage = MRAIDBrowser.class.getPackage();
        return sdkPackage != null ? sdkPackage.getImplementationVersion() : null;
    }

    /**
     * @return null: the integration works with any version of this SDK
     */
    @Override
    public String getMinAgentVersion() {
        return null;
    }

    /**
     * @return null: the integration sets no oldest version of the Heyzap SDK
     */
    @Override
    public String getMinSdkVersion() {
        return null;
    }

    /**
     * @return null: the integration sets no newest version of the Heyzap SDK
     */
    @Override
    public String getMaxSdkVersion() {
        return null;
    }

    @Override
    public void initialize(Context applicationContext) {
        new HeyzapBrowserTracker(this);
    }

    @Override
    public void shutdown() {
    }
}
