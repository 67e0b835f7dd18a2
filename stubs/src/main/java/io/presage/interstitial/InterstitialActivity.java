// Stand-in for the Ogury SDK's activity that shows its interstitial ads.
package io.presage.interstitial;

import android.app.Activity;

public class InterstitialActivity extends Activity {
}
