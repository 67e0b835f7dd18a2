package com.dralatec.traceback.attribution;

import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Event bus, JSON and URL helpers of the ad event tracking.
 */
public final class Utils {
    /** The app package that a store or click URL names in its id parameter. */
    private static final Pattern PACKAGE_PATTERN = Pattern.compile("[?&]id=([A-Za-z][\\w]*(?:\\.[\\w]+)+)");
    /** The product id (ASIN) of an Amazon store URL. */
    private static final Pattern ASIN_PATTERN = Pattern.compile("(?:/dp/|/gp/product/|[?&]asin=)([A-Z0-9]{10})");

    /**
     * Registers an event of the local event bus for the given name.
     */
    public static void registerEventReceiver(Context context, String name, LocalEvent event) {
        LocalBroadcastHub.getInstance(context).registerReceiver(event.getBroadcastReceiver(), new IntentFilter(name));
    }

    /**
     * Puts all entries of the source into the target.
     */
    public static void mergeJson(JSONObject target, JSONObject source) {
        IntegrationUtils.copyJSONEntries(target, source);
    }

    public static JSONObject copyJson(JSONObject source) {
        return IntegrationUtils.copyJSONObject(source);
    }

    /**
     * @return the app package that the URL links to, or null
     */
    public static String extractPatternGroup(String url) {
        return firstGroup(PACKAGE_PATTERN, url);
    }

    /**
     * @return the Amazon product id that the URL links to, or null
     */
    public static String extractFirstGroup(String url) {
        return firstGroup(ASIN_PATTERN, url);
    }

    /**
     * @return the host of the URL, or null
     */
    public static String getHostFromUrl(String url) {
        return url == null ? null : Uri.parse(url).getHost();
    }

    private static String firstGroup(Pattern pattern, String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }
}
