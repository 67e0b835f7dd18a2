package com.taltator.addapptr.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.taltator.addapptr.BannerSize;
import com.taltator.addapptr.module.TargetingInformation;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the native ad adapters. Holds the loaded assets and rating and tells the listener
 * about load, click and impression events on the main thread.
 */
public abstract class NativeAd {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> assets = new HashMap<>();
    private NativeAdRating rating;
    private Activity activity;
    private Listener listener;

    /**
     * Starts loading an ad. The base keeps the activity and clears the assets and the rating of
     * an earlier load. Returns whether the request started; the result reaches the listener.
     */
    public boolean load(Activity activity, String adId, BannerSize size, TargetingInformation targetingInformation) {
        this.activity = activity;
        assets.clear();
        rating = null;
        return true;
    }

    /**
     * Called with the container the app shows the loaded ad in. Does nothing in the base.
     */
    public void attachToLayout(ViewGroup container) {
    }

    /**
     * The network's logo view, or null.
     */
    public abstract View getBrandingLogo();

    public abstract boolean isExpired();

    public abstract boolean isReady();

    /**
     * Called when the app's activity resumes. Makes it the current activity.
     */
    public void resume(Activity activity) {
        this.activity = activity;
    }

    /**
     * Called when the app's activity pauses. Does nothing in the base.
     */
    public void pause() {
    }

    /**
     * Clears the activity, the assets and the rating. It does not call unloadInternal, which
     * adapters implement by calling this.
     */
    public void unload() {
        activity = null;
        assets.clear();
        rating = null;
    }

    /**
     * Unloads the ad: the adapter releases its SDK objects and calls unload.
     */
    public abstract void unloadInternal();

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The asset stored under key ("headline", "description", "icon", "main", "cta"), or null.
     */
    public String getAsset(String key) {
        return assets.get(key);
    }

    /**
     * The ad's rating, or null when the network gave none.
     */
    public NativeAdRating getRating() {
        return rating;
    }

    protected Activity getActivity() {
        return activity;
    }

    protected void setAsset(String key, String value) {
        assets.put(key, value);
    }

    protected void setRating(NativeAdRating rating) {
        this.rating = rating;
    }

    protected void notifyListenerThatAdWasLoaded() {
        runOnMainThread(() -> {
            if (listener != null) {
                listener.onAdLoaded(this);
            }
        });
    }

    protected void notifyListenerThatAdFailedToLoad(String reason) {
        runOnMainThread(() -> {
            if (listener != null) {
                listener.onAdFailedToLoad(this, reason);
            }
        });
    }

    protected void notifyListenerThatAdWasClicked() {
        runOnMainThread(() -> {
            if (listener != null) {
                listener.onAdClicked(this);
            }
        });
    }

    protected void notifyListenerThatAdIsShown() {
        runOnMainThread(() -> {
            if (listener != null) {
                listener.onAdShown(this);
            }
        });
    }

    /**
     * Runs the notification at once on the main thread, and posts it there from any other thread.
     */
    private void runOnMainThread(Runnable notification) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notification.run();
        } else {
            mainHandler.post(notification);
        }
    }

    /**
     * Told on the main thread about the ad's events.
     */
    public interface Listener {
        void onAdLoaded(NativeAd ad);

        void onAdFailedToLoad(NativeAd ad, String reason);

        void onAdClicked(NativeAd ad);

        void onAdShown(NativeAd ad);
    }

    /**
     * A rating such as 4.2 stars out of 5.
     */
    public static class NativeAdRating {
        private final double value;
        private final double scale;

        public NativeAdRating(double value, double scale) {
            this.value = value;
            this.scale = scale;
        }

        public double getValue() {
            return value;
        }

        public double getScale() {
            return scale;
        }
    }
}
