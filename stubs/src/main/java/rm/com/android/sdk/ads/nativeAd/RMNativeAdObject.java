// Stand-in for the RevMob SDK's native ad object, not the real SDK: holds its fields and counts reports.
package rm.com.android.sdk.ads.nativeAd;

import android.app.Activity;

/**
 * Holds the ad fields given to its constructor; reportClick and reportImpression ignore their
 * activity and only count calls, which getClickCount and getImpressionCount return.
 */
public class RMNativeAdObject {
    private final String title;
    private final String description;
    private final String iconImageUrl;
    private final String mainImageUrl;
    private final String callToAction;
    private final double ratingStars;
    private int clickCount;
    private int impressionCount;

    public RMNativeAdObject(String title, String description, String iconImageUrl, String mainImageUrl,
                            String callToAction, double ratingStars) {
        this.title = title;
        this.description = description;
        this.iconImageUrl = iconImageUrl;
        this.mainImageUrl = mainImageUrl;
        this.callToAction = callToAction;
        this.ratingStars = ratingStars;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getIconImageUrl() {
        return iconImageUrl;
    }

    public String getMainImageUrl() {
        return mainImageUrl;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public double getRatingStars() {
        return ratingStars;
    }

    public void reportClick(Activity activity) {
        clickCount++;
    }

    public void reportImpression(Activity activity) {
        impressionCount++;
    }

    /** How often reportClick was called. */
    public int getClickCount() {
        return clickCount;
    }

    /** How often reportImpression was called. */
    public int getImpressionCount() {
        return impressionCount;
    }
}
