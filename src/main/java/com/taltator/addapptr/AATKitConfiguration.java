package com.taltator.addapptr;

/**
 * The app's AATKit settings. Only the consent values are used by the adapter code.
 */
public class AATKitConfiguration {

    /**
     * The user's GDPR consent, as passed to ConsentHelper.init.
     */
    public enum Consent {
        OBTAINED, WITHHELD, UNKNOWN
    }
}
