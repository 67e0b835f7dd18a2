// Stand-in for the Millennial Media (OneByAOL) SDK, not the real one: keeps the consent flag it is given.
package com.millennialmedia;

public class MMSDK {
    /** The last value given to setConsentRequired, or null if it was never called. */
    public static Boolean consentRequired;

    public static void setConsentRequired(boolean required) {
        consentRequired = required;
    }
}
