// Stand-in for the RevMob SDK's entry point, not the real SDK: serves the native ads the app hands it.
package rm.com.android.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import rm.com.android.sdk.ads.nativeAd.RMNativeAdObject;

import java.util.HashMap;
import java.util.Map;

public class Rm {
    /** The ad each placement serves; a placement may serve a null ad. */
    private static final Map<String, RMNativeAdObject> servedAds = new HashMap<>();
    private static String appId;

    /** Stands in for the ad server: placementId serves ad (which may be null) from now on. */
    public static void serveNativeCustom(String placementId, RMNativeAdObject ad) {
        servedAds.put(placementId, ad);
    }

    /** Stands in for the ad server: placementId serves nothing from now on. */
    public static void withdrawNativeCustom(String placementId) {
        servedAds.remove(placementId);
    }

    public static void init(Activity activity, String appId) {
        Rm.appId = appId;
    }

    /** Posts to the main looper whether the placement has an ad for an initialised SDK. */
    public static void cacheNativeCustom(String placementId, RmListener.Cache listener) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (appId == null) {
            mainHandler.post(() -> listener.onRmAdNotReceived("RevMob SDK not initialised."));
        } else if (!servedAds.containsKey(placementId)) {
            mainHandler.post(() -> listener.onRmAdNotReceived("No ad for placement " + placementId + "."));
        } else {
            mainHandler.post(listener::onRmAdReceived);
        }
    }

    /** Whether the placement still serves an ad. */
    public static boolean isNativeCustomLoaded(String placementId) {
        return servedAds.containsKey(placementId);
    }

    public static Object getNativeCustom(Activity activity, String placementId) {
        return servedAds.get(placementId);
    }
}
