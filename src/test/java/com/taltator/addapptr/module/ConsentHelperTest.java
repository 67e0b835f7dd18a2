/*
 * Checks that ConsentHelper.init writes the consent state into each enabled network's own settings
 * and into the shared IABConsent_SubjectToGDPR preference, and leaves them alone when consent is
 * unknown or the networks are disabled. setUp resets each network's static setting, and tearDown
 * disables all networks, because both outlast a single test. Each case calls init through a helper
 * that records AppLovin's consent after two opposite presets. assertNetworks then compares
 * AppLovin, MMSDK, ANGDPRSettings, Unity MetaData and the preference against the expected values.
 */
package com.taltator.addapptr.module;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.appnexus.opensdk.ANGDPRSettings;
import com.millennialmedia.MMSDK;
import com.taltator.addapptr.AATKitConfiguration.Consent;
import com.taltator.addapptr.AdNetwork;
import com.taltator.addapptr.SupportedNetworks;
import com.unity3d.ads.metadata.MetaData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConsentHelperTest {
    /**
     * Preference that init sets to "1" or "0" from consentRequired, unless a value is already
     * stored.
     */
    private static final String SUBJECT_TO_GDPR = "IABConsent_SubjectToGDPR";

    private Context context;
    private SharedPreferences prefs;
    /**
     * Two entries per helper call: the consent read after presetting true, then the one read after
     * presetting false.
     */
    private final List<Boolean> appLovinConsents = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // null in these static fields means the setting was never written, which is what the null
        // expectations check.
        MMSDK.consentRequired = null;
        ANGDPRSettings.consentRequired = null;
        MetaData.committed.clear();
    }

    @After
    public void tearDown() {
        setAllNetworksEnabled(false);
    }

    @Test
    public void initPushesObtainedConsentIntoEveryEnabledNetwork() {
        initAllEnabled(true, Consent.OBTAINED);
        // Obtained consent gives AppLovin true, MMSDK and AppNexus consent required, Unity true
        // and preference "1".
        assertNetworks(true, true, true, true, "1");
    }

    @Test
    public void initPushesWithheldConsentIntoEveryEnabledNetwork() {
        initAllEnabled(true, Consent.WITHHELD);
        // Withheld consent turns AppLovin and Unity false, while MMSDK and AppNexus still record
        // that consent is required.
        assertNetworks(false, true, true, false, "1");
    }

    @Test
    public void unknownConsentLeavesEveryNetworkUntouched() {
        initAllEnabled(true, Consent.UNKNOWN);
        // Unknown consent writes nothing at all, not even the preference, although consent is
        // required.
        assertNetworks(null, null, null, null, null);
    }

    @Test
    public void consentNotRequiredIsPushedToTheNetworksThatTakeIt() {
        initAllEnabled(false, Consent.OBTAINED);
        // When consent is not required, only MMSDK and AppNexus get a value (false) and the
        // preference becomes "0"; AppLovin and Unity are left unwritten even though consent was
        // obtained.
        assertNetworks(null, false, false, null, "0");
    }

    @Test
    public void presetSubjectToGdprPreferenceIsKept() {
        // commit writes synchronously, so the value is stored before init reads it.
        prefs.edit().putString(SUBJECT_TO_GDPR, "0").commit();
        initAllEnabled(true, Consent.OBTAINED);
        assertEquals("0", prefs.getString(SUBJECT_TO_GDPR, null));
    }

    @Test
    public void disabledNetworksAreLeftUntouched() {
        // No networks are enabled here, so init writes nothing, including the preference.
        init(true, Consent.OBTAINED);
        assertNetworks(null, null, null, null, null);
    }

    private void initAllEnabled(boolean consentRequired, Consent consent) {
        setAllNetworksEnabled(true);
        init(consentRequired, consent);
        // ConsentHelper's getters must echo init's arguments; REVMOB serves as one sample network.
        assertEquals(consentRequired, ConsentHelper.isConsentRequired());
        assertEquals(consent, ConsentHelper.getConsentForNetwork(AdNetwork.REVMOB));
        assertEquals(consent, ConsentHelper.getSimpleConsent());
    }

    /**
     * AppLovin keeps its setting for the whole test run, so init runs once after presetting true
     * and once after presetting false: an untouched setting keeps each preset.
     */
    private void init(boolean consentRequired, Consent consent) {
        for (boolean preset : new boolean[] {true, false}) {
            AppLovinPrivacySettings.setHasUserConsent(preset, context);
            ConsentHelper.init(consentRequired, consent, context);
            appLovinConsents.add(AppLovinPrivacySettings.hasUserConsent(context));
        }
    }

    private static void setAllNetworksEnabled(boolean enabled) {
        for (AdNetwork network : AdNetwork.values()) {
            SupportedNetworks.setNetworkEnabled(network, enabled);
        }
    }

    /** A null expectation means the network's setting was not written. */
    private void assertNetworks(Boolean appLovin, Boolean oneByAol, Boolean appNexus, Boolean unity, String subjectToGdpr) {
        // With null, the presets must survive as [true, false]; otherwise both entries equal the
        // written value, for example [false, false] for withheld consent.
        assertEquals(appLovin == null ? List.of(true, false) : List.of(appLovin, appLovin), appLovinConsents);
        assertEquals(oneByAol, MMSDK.consentRequired);
        assertEquals(appNexus, ANGDPRSettings.consentRequired);
        assertEquals(unity, MetaData.committed.get("gdpr.consent"));
        assertEquals(subjectToGdpr, prefs.getString(SUBJECT_TO_GDPR, null));
    }
}
