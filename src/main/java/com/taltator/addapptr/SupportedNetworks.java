package com.taltator.addapptr;

import java.util.EnumSet;
import java.util.Set;

/**
 * Knows which ad networks the app has enabled. A network counts as enabled only when the app
 * enabled it and the SDK classes the adapter code calls for it are on the class path.
 */
public class SupportedNetworks {
    private static final Set<AdNetwork> enabledNetworks = EnumSet.noneOf(AdNetwork.class);

    /**
     * Enables or disables a network for the whole process. All networks start disabled.
     */
    public static void setNetworkEnabled(AdNetwork network, boolean enabled) {
        if (enabled) {
            enabledNetworks.add(network);
        } else {
            enabledNetworks.remove(network);
        }
    }

    /**
     * A missing SDK class would surface as a NoClassDefFoundError in the caller, so the class
     * is loaded here first and a network whose SDK does not load counts as disabled.
     */
    public static boolean isNetworkEnabled(AdNetwork network) {
        if (!enabledNetworks.contains(network)) {
            return false;
        }
        String sdkClassName = getSdkClassName(network);
        if (sdkClassName == null) {
            return true;
        }
        try {
            Class.forName(sdkClassName);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * The SDK class that ConsentHelper calls for the network, or null when it calls none.
     */
    private static String getSdkClassName(AdNetwork network) {
        switch (network) {
            case APPLOVIN:
                return "com.applovin.sdk.AppLovinPrivacySettings";
            case ONEBYAOL:
                return "com.millennialmedia.MMSDK";
            case APPNEXUS:
                return "com.appnexus.opensdk.ANGDPRSettings";
            case UNITYADS:
                return "com.unity3d.ads.metadata.MetaData";
            default:
                return null;
        }
    }
}
