// Stand-in for the Tapjoy SDK's content activity.
package com.tapjoy;

import android.app.Activity;

public class TJContentActivity extends Activity {
}
