package com.taltator.addapptr;

/**
 * Identifies an ad network that AATKit can serve ads from.
 */
public enum AdNetwork {
    REVMOB, APPLOVIN, ONEBYAOL, SMAATO, SMARTAD, APPNEXUS, UNITYADS
}
