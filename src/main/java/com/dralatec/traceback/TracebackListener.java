package com.dralatec.traceback;

import android.content.Context;

/**
 * An integration of an ad network: its name, its versions and its lifecycle.
 */
public interface TracebackListener {
    String getListenerName();

    /** @return the version of the integration */
    String getListenerVersion();

    /** @return the version of the ad network's SDK in the app */
    String getSdkVersion();

    /** @return the oldest version of this SDK that the integration works with */
    String getMinAgentVersion();

    /** @return the oldest version of the ad network's SDK that the integration supports */
    String getMinSdkVersion();

    /** @return the newest version of the ad network's SDK that the integration supports */
    String getMaxSdkVersion();

    /** Sets up the trackers and event listeners of the integration. */
    void initialize(Context applicationContext);

    void shutdown();
}
