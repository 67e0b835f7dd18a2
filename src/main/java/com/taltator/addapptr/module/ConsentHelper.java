/*
 * Keeps process-wide GDPR state that init sets and that ad adapters read through isConsentRequired
 * and getConsentForNetwork. Besides storing the flag and consent value, init pushes them into each
 * enabled network SDK, each inside its own try block so an exception for one network is logged and
 * the rest still run. Smaato and SmartAd share one default shared-preferences entry that is
 * written only when none exists yet. init must run before adapters load; until then
 * consentRequired reads false and consent reads null.
 */
package com.taltator.addapptr.module;

import android.content.Context;
import android.preference.PreferenceManager;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.appnexus.opensdk.ANGDPRSettings;
import com.taltator.addapptr.AATKitConfiguration;
import com.taltator.addapptr.AdNetwork;
import com.taltator.addapptr.SupportedNetworks;
import com.millennialmedia.MMSDK;
import com.unity3d.ads.metadata.MetaData;

public class ConsentHelper {
    private static final String SUBJECT_TO_GDPR = "IABConsent_SubjectToGDPR";

    /**
     * Static and set only by init, so every caller in the process sees the same values.
     */
    private static boolean consentRequired;
    private static AATKitConfiguration.Consent consent;

    public static void init(boolean consentRequired, AATKitConfiguration.Consent consent, Context context) {
        ConsentHelper.consentRequired = consentRequired;
        ConsentHelper.consent = consent;

        // AppLovin is told only when consent is required and known; UNKNOWN, or consent not
        // required, leaves its setting untouched.
        if (SupportedNetworks.isNetworkEnabled(AdNetwork.APPLOVIN) && consentRequired) {
            try {
                if (getConsentForNetwork(AdNetwork.APPLOVIN) == AATKitConfiguration.Consent.OBTAINED) {
                    AppLovinPrivacySettings.setHasUserConsent(true, context);
                } else if (getConsentForNetwork(AdNetwork.APPLOVIN) == AATKitConfiguration.Consent.WITHHELD) {
                    AppLovinPrivacySettings.setHasUserConsent(false, context);
                }
            } catch (Exception e) {
                Logger.e(ConsentHelper.class, "Exception when setting GDPR data for AppLovin: " + e.getMessage());
            }
        }

        // When consent is not required the SDK gets false; when required, OBTAINED or WITHHELD set
        // it, while UNKNOWN makes no call.
        if (SupportedNetworks.isNetworkEnabled(AdNetwork.ONEBYAOL)) {
            try {
                if (consentRequired) {
                    if (getConsentForNetwork(AdNetwork.ONEBYAOL) == AATKitConfiguration.Consent.OBTAINED) {
                        MMSDK.setConsentRequired(true);        // GDPR applies and IAB consent obtained
                    } else if (getConsentForNetwork(AdNetwork.ONEBYAOL) == AATKitConfiguration.Consent.WITHHELD) {
                        MMSDK.setConsentRequired(true);        // GDPR applies and IAB consent not obtained
                    }
                } else {
                    MMSDK.setConsentRequired(false);
                }
            } catch (Exception e) {
                Logger.e(ConsentHelper.class, "Exception when setting GDPR data for OneByAOL: " + e.getMessage());
            }
        }

        // Writes "1" when consent is required and known, "0" when not required; UNKNOWN with
        // consent required writes nothing.
        if (SupportedNetworks.isNetworkEnabled(AdNetwork.SMAATO)) {
            try {
                if (consentRequired) {
                    if (getConsentForNetwork(AdNetwork.SMAATO) != AATKitConfiguration.Consent.UNKNOWN) {
                        ConsentHelper.saveToSharedPreferencesUnlessPresent(context, SUBJECT_TO_GDPR, "1");
                    }
                } else {
                    ConsentHelper.saveToSharedPreferencesUnlessPresent(context, SUBJECT_TO_GDPR, "0");
                }
            } catch (Exception e) {
                Logger.e(ConsentHelper.class, "Exception when setting GDPR data for Smaato: " + e.getMessage());
            }
        }

        // Uses the same key as Smaato, and since writes happen only when no value is present, the
        // first one to run decides, e.g. Smaato writes "1" and the SmartAd write is skipped.
        if (SupportedNetworks.isNetworkEnabled(AdNetwork.SMARTAD)) {
            try {
                if (consentRequired) {
                    if (getConsentForNetwork(AdNetwork.SMARTAD) != AATKitConfiguration.Consent.UNKNOWN) {
                        ConsentHelper.saveToSharedPreferencesUnlessPresent(context, SUBJECT_TO_GDPR, "1");
                    }
                } else {
                    ConsentHelper.saveToSharedPreferencesUnlessPresent(context, SUBJECT_TO_GDPR, "0");
                }
            } catch (Exception e) {
                Logger.e(ConsentHelper.class, "Exception when setting GDPR data for SmartAd: " + e.getMessage());
            }
        }

        // Same pattern as OneByAOL but through the AppNexus settings call, which also needs the
        // context.
        if (SupportedNetworks.isNetworkEnabled(AdNetwork.APPNEXUS)) {
            try {
                if (consentRequired) {
                    if (getConsentForNetwork(AdNetwork.APPNEXUS) == AATKitConfiguration.Consent.OBTAINED) {
                        ANGDPRSettings.setConsentRequired(context, true);          //GDPR applies and IAB consent obtained
                    } else if (getConsentForNetwork(AdNetwork.APPNEXUS) == AATKitConfiguration.Consent.WITHHELD) {
                        ANGDPRSettings.setConsentRequired(context, true);          //GDPR applies and IAB consent not obtained
                    }
                } else {
                    ANGDPRSettings.setConsentRequired(context, false);
                }
            } catch (Exception e) {
                Logger.e(ConsentHelper.class, "Exception when setting GDPR data for Appnexus: " + e.getMessage());
            }
        }

        // Unity Ads takes consent as a MetaData entry that must be committed to take effect;
        // nothing is sent when consent is not required or is UNKNOWN.
        if (SupportedNetworks.isNetworkEnabled(AdNetwork.UNITYADS) && consentRequired) {
            try {
                if (getConsentForNetwork(AdNetwork.UNITYADS) == AATKitConfiguration.Consent.OBTAINED) {
                    MetaData gdprMetaData = new MetaData(context);
                    gdprMetaData.set("gdpr.consent", true);        //GDPR applies and IAB consent obtained
                    gdprMetaData.commit();
                } else if (getConsentForNetwork(AdNetwork.UNITYADS) == AATKitConfiguration.Consent.WITHHELD) {
                    MetaData gdprMetaData = new MetaData(context);
                    gdprMetaData.set("gdpr.consent", false);        //GDPR applies and IAB consent not obtained
                    gdprMetaData.commit();
                }
            } catch (Exception e) {
                Logger.e(ConsentHelper.class, "Exception when setting GDPR data for UnityAds: " + e.getMessage());
            }
        }
    }

    /**
     * Checks the SUBJECT_TO_GDPR entry and writes only when it is missing, so a value stored by an
     * earlier run or another SDK is kept; apply saves in the background.
     */
    private static void saveToSharedPreferencesUnlessPresent(Context context, String key, String value) {
        String presetValue = PreferenceManager.getDefaultSharedPreferences(context).getString(SUBJECT_TO_GDPR, null);
        if (presetValue == null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
        }
    }

    /**
     * False until init runs.
     */
    public static boolean isConsentRequired() {
        return consentRequired;
    }

    /**
     * Returns the consent value stored by init.
     */
    public static AATKitConfiguration.Consent getConsentForNetwork(AdNetwork network) {
        return consent;
    }

    /**
     * Same value as getConsentForNetwork, for callers with no specific network.
     */
    public static AATKitConfiguration.Consent getSimpleConsent() {
        return consent;
    }
}
