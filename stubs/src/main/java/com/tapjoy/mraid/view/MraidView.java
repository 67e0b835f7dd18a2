// Stand-in for the Tapjoy SDK's MRAID web view.
package com.tapjoy.mraid.view;

import android.content.Context;
import android.webkit.WebView;

public class MraidView extends WebView {
    public MraidView(Context context) {
        super(context);
    }
}
