package com.taltator.addapptr;

/**
 * Size of the ad placement an ad is loaded for.
 */
public enum BannerSize {
    Banner320x53, Banner468x60, Banner768x90, Banner300x250
}
