// Stand-in for the Tapjoy SDK's activity that shows its ad units.
package com.tapjoy;

import android.app.Activity;

public class TJAdUnitActivity extends Activity {
}
