// Stand-in for the AppNexus SDK's GDPR settings, not the real one: keeps the consent flag it is given.
package com.appnexus.opensdk;

import android.content.Context;

public class ANGDPRSettings {
    /** The last value given to setConsentRequired, or null if it was never called. */
    public static Boolean consentRequired;

    public static void setConsentRequired(Context context, boolean required) {
        consentRequired = required;
    }
}
