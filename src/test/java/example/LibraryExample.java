/*
 * Goes through the library from an app's side in one Robolectric test, printing results instead of
 * asserting them. It enables AppLovin and sets consent, then loads, attaches and clicks a RevMob
 * native ad. Next it registers an AdEventTracker with an AdListener and feeds it a display event,
 * searches RevMobNativeAd's String fields, and finally asks AdStorage for the advertising id. The
 * native ad reports through the main looper, so the looper is idled after loading and after
 * attaching, and it is polled while the id request is pending.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.attribution.AdEventTracker;
import com.dralatec.traceback.attribution.AdStorage;
import com.dralatec.traceback.attribution.Config;
import com.taltator.addapptr.AATKitConfiguration;
import com.taltator.addapptr.AdNetwork;
import com.taltator.addapptr.BannerSize;
import com.taltator.addapptr.SupportedNetworks;
import com.taltator.addapptr.ad.NativeAd;
import com.taltator.addapptr.ad.nativeads.RevMobNativeAd;
import com.taltator.addapptr.module.ConsentHelper;
import com.taltator.addapptr.module.TargetingInformation;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.ads.nativeAd.RMNativeAdObject;

/**
 * Does an app's part with the library, under Robolectric, and prints what each step returned.
 * Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Consent, pushed into each enabled network
        SupportedNetworks.setNetworkEnabled(AdNetwork.APPLOVIN, true);
        // Consent is required and obtained, so AppLovin's consent prints as true.
        ConsentHelper.init(true, AATKitConfiguration.Consent.OBTAINED, activity);
        System.out.println("consent required: " + ConsentHelper.isConsentRequired()
                + ", consent: " + ConsentHelper.getSimpleConsent()
                + ", AppLovin has the user's consent: " + AppLovinPrivacySettings.hasUserConsent(activity));

        // One native ad, served by the RevMob stand-in
        Rm.serveNativeCustom("p1", new RMNativeAdObject("Headline", "Description", "icon.png", "main.png", "Install", 4.2));
        RevMobNativeAd ad = new RevMobNativeAd();
        ad.setListener(new NativeAd.Listener() {
            @Override
            public void onAdLoaded(NativeAd ad) {
                System.out.println("listener: loaded");
            }

            @Override
            public void onAdFailedToLoad(NativeAd ad, String reason) {
                System.out.println("listener: failed, " + reason);
            }

            @Override
            public void onAdClicked(NativeAd ad) {
                System.out.println("listener: clicked");
            }

            @Override
            public void onAdShown(NativeAd ad) {
                System.out.println("listener: shown");
            }
        });
        // p1 matches the placement served just above; the loaded callback and the assets are only
        // ready after the idle on the next line.
        ad.load(activity, "Native:app1:p1", BannerSize.Banner320x53, new TargetingInformation());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("assets: " + ad.getAsset("headline") + ", " + ad.getAsset("description") + ", "
                + ad.getAsset("icon") + ", " + ad.getAsset("main") + ", " + ad.getAsset("cta")
                + "; rating: " + ad.getRating().getValue() + " of " + ad.getRating().getScale());
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        // Attaching and then idling triggers the shown callback; the click below then triggers the
        // clicked callback.
        ad.attachToLayout(container);
        shadowOf(Looper.getMainLooper()).idle();
        container.performClick();

        // The ad event tracker and the app's ad listener
        Config.getInstance().setContext(activity);
        AdEventTracker tracker = new AdEventTracker();
        // The tracker is registered with the activity before its ad listener is set.
        tracker.register(activity);
        tracker.setAdListener(new AdListener() {
            @Override
            public void adDisplayed(String integration, Advertising.AdType type) {
                System.out.println("ad listener: displayed, " + integration + " " + type);
            }

            @Override
            public void adClosed(String integration, Advertising.AdType type) {
                System.out.println("ad listener: closed, " + integration + " " + type);
            }
        });
        try {
            // The event carries the ad hash, the ad type's value and the integration name under
            // the LocalEventConsts keys.
            tracker.onAdDisplayed(new JSONObject().put(LocalEventConsts.EVENT_KEY_AD_HASH, "a1")
                    .put(LocalEventConsts.EVENT_KEY_AD_TYPE, Advertising.AdType.INTERSTITIAL.getValue())
                    .put(LocalEventConsts.EVENT_KEY_INTEGRATION, "network"));
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println("tracker: reporting the display stops at its hidden event name");
        }

        // A field found through the field search
        Field field = IntegrationUtils.getFields(RevMobNativeAd.class,
                IntegrationUtils.createFieldDefBuilder().setTypeToFind(String.class).build()).get(0);
        // Takes the first String field the search finds on RevMobNativeAd and prints its name and
        // its value on this ad.
        System.out.println("field search: " + field.getName() + " = " + field.get(ad));

        // The advertising id, on a device without Google Play services
        shadowOf(activity.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // A one-element array so the callback lambda can flag that the id arrived.
        final boolean[] delivered = new boolean[1];
        AdStorage.getInstance().requestAdvertisingId(uid -> {
            System.out.println("advertising id: " + uid);
            delivered[0] = true;
        });
        // Polls up to 500 times, 10 ms apart (about five seconds), idling the main looper each
        // time so a callback posted there can run; the loop stops early once the id is delivered.
        for (int i = 0; i < 500 && !delivered[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
