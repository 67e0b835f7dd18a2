package com.dralatec.traceback;

/**
 * Lets the app hear when a tracked ad is displayed or closed.
 */
public interface AdListener {
    /**
     * @param integration the name of the integration that reported the ad
     * @param type        the type of the ad, or null when unknown
     */
    void adDisplayed(String integration, Advertising.AdType type);

    void adClosed(String integration, Advertising.AdType type);
}
