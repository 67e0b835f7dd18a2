// Stand-in for the Tapjoy SDK's MRAID browser activity.
package com.tapjoy.mraid.view;

import android.app.Activity;

public class Browser extends Activity {
}
