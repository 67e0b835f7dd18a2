// Stand-in for the browser activity that Heyzap's MRAID ads open.
package org.nexage.sourcekit.mraid;

import android.app.Activity;

public class MRAIDBrowser extends Activity {
}
