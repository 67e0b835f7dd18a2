// Stand-in for the Tapjoy SDK's MRAID activity that handles an ad's actions.
package com.tapjoy.mraid.view;

import android.app.Activity;

public class ActionHandler extends Activity {
}
