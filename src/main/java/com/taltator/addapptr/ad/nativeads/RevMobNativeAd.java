/*
 * Loads one RevMob native ad and exposes it through the generic NativeAd asset API. load checks
 * consent, splits the ad id into format, app id and placement, initializes the SDK and starts
 * caching; the listener from createLoadListener then copies title, texts, image URLs and rating
 * into the base-class assets and reports success or failure. attachToLayout wires clicks and the
 * impression tracker, which calls back onImpressionDetected to report the impression. Both rely on
 * nativeObject and impressionTracker, so they must follow a successful load; pause, resume and
 * unloadInternal manage the tracker's lifecycle.
 */
package com.taltator.addapptr.ad.nativeads;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.taltator.addapptr.AATKitConfiguration;
import com.taltator.addapptr.AdNetwork;
import com.taltator.addapptr.BannerSize;
import com.taltator.addapptr.ad.NativeAd;
import com.taltator.addapptr.module.ConsentHelper;
import com.taltator.addapptr.module.Logger;
import com.taltator.addapptr.module.NativeAdViewImpressionTracker;
import com.taltator.addapptr.module.TargetingInformation;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.RmListener;
import rm.com.android.sdk.ads.nativeAd.RMNativeAdObject;

public class RevMobNativeAd extends NativeAd implements NativeAdViewImpressionTracker.NativeAdViewImpressionListener {

    /**
     * Third segment of the ad id; used to start caching and again in the callback to check and
     * fetch the cached ad.
     */
    private String placementId;
    private RMNativeAdObject nativeObject;
    private NativeAdViewImpressionTracker impressionTracker;

    @Override
    public boolean load(final Activity activity, String adIdString, final BannerSize size, TargetingInformation targetingInformation) {
        super.load(activity, adIdString, size, targetingInformation);

        // Only an explicit WITHHELD blocks loading, and only when consent is required; UNKNOWN or
        // OBTAINED carry on.
        if (ConsentHelper.isConsentRequired() && ConsentHelper.getConsentForNetwork(AdNetwork.REVMOB) == AATKitConfiguration.Consent.WITHHELD) {
            notifyListenerThatAdFailedToLoad("GDPR consent witheld. RevMob ads will not load.");
            return false;
        }
        // Expects "format:appId:placement", e.g. "Native:123:abc" gives app id "123" and placement
        // "abc"; fewer than three parts fails, extra parts are ignored.
        String[] adIdArray = adIdString.split(":");
        if (adIdArray.length < 3) {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(this, "not enough arguments for RevMob config! Check your network key configuration.");
            }
            notifyListenerThatAdFailedToLoad("adId doesn't have enough arguments.");
            return false;
        } else if (adIdArray[0].equals("Native")) {
            String appId = adIdArray[1];
            Rm.init(activity, appId);
            placementId = adIdArray[2];
            // Created here so attachToLayout can attach it to the container; it reports back
            // through onImpressionDetected on this object.
            impressionTracker = new NativeAdViewImpressionTracker(0, 0, this);
            // True only means the request started; the outcome arrives later through the cache
            // listener.
            Rm.cacheNativeCustom(placementId, createLoadListener());
            return true;
        } else {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(this, "Wrong ad format provided for RevMob native ad. Check your network key configuration.");
            }
            notifyListenerThatAdFailedToLoad("Wrong ad format provided for RevMob native ad.");
            return false;
        }
    }

    private RmListener.Cache createLoadListener() {
        return new RmListener.Cache() {
            @Override
            public void onRmAdReceived() {
                // Fetching is guarded by the loaded check so a callback without a cached ad is
                // reported as a failure.
                if (Rm.isNativeCustomLoaded(placementId)) {
                    nativeObject = (RMNativeAdObject) Rm.getNativeCustom(getActivity(), placementId);
                    if (nativeObject != null) {
                        setAsset("headline", nativeObject.getTitle());
                        setAsset("description", nativeObject.getDescription());
                        setAsset("icon", nativeObject.getIconImageUrl());
                        setAsset("main", nativeObject.getMainImageUrl());
                        setAsset("cta", nativeObject.getCallToAction());
                        // A rating is set only when positive, on a five-point scale, e.g. 4.2
                        // stars becomes 4.2 of 5.
                        if (nativeObject.getRatingStars() > 0d) {
                            setRating(new NativeAdRating(nativeObject.getRatingStars(), 5d));
                        }
                        notifyListenerThatAdWasLoaded();
                    } else {
                        notifyListenerThatAdFailedToLoad("Null native ad returned from RevMob SDK.");
                    }
                } else {
                    notifyListenerThatAdFailedToLoad("Error in RevMob SDK.");
                }
            }

            @Override
            public void onRmAdNotReceived(String reason) {
                notifyListenerThatAdFailedToLoad(reason);
            }
        };
    }

    @Override
    public void attachToLayout(ViewGroup container) {
        super.attachToLayout(container);

        if (container != null) {
            // The whole container is clickable; the listener is notified first, then the click is
            // reported to the SDK.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyListenerThatAdWasClicked();
                    nativeObject.reportClick(getActivity());
                }
            });
            impressionTracker.attachToView(container);
        }
    }

    @Override
    public View getBrandingLogo() {
        return null;
    }

    /**
     * Called by the impression tracker once it detects the attached view as shown; notifies the
     * listener, then reports to the SDK.
     */
    @Override
    public void onImpressionDetected() {
        notifyListenerThatAdIsShown();
        nativeObject.reportImpression(getActivity());
    }

    @Override
    public boolean isExpired() {
        return false;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void resume(Activity activity) {
        super.resume(activity);
        if (impressionTracker != null) {
            impressionTracker.resume();
        }
    }

    @Override
    public void pause() {
        if (impressionTracker != null) {
            impressionTracker.pause();
        }
        // The tracker is paused before the base class and resumed after it, keeping the two steps
        // in mirrored order.
        super.pause();
    }

    @Override
    public void unloadInternal() {
        // Tracker is destroyed and cleared so later pause or resume calls skip it; dropping
        // nativeObject releases the loaded ad.
        super.unload();
        if (impressionTracker != null) {
            impressionTracker.destroy();
            impressionTracker = null;
        }
        nativeObject = null;
    }
}
