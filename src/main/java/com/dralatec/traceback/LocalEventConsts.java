/*
 * Holds the event names given to LocalEventManager.post and register, and the keys put into an
 * event's JSON data. A posted event reaches only the events registered under the same name, so a
 * listener must build a name exactly as the poster does.
 */
package com.dralatec.traceback;

/**
 * The names of the events that travel over the local event bus, and the keys of their data.
 */
public final class LocalEventConsts {
    public static final String EVENT_AD_CLICKED = "ad_clicked";
    public static final String EVENT_AD_CLOSED = "ad_closed";
    public static final String EVENT_AD_COLLAPSED = "ad_collapsed";
    public static final String EVENT_AD_CREDITED = "ad_credited";
    public static final String EVENT_AD_DISPLAYED = "ad_displayed";
    public static final String EVENT_AD_DISPLAYED_CANCEL = "ad_displayed_cancel";
    public static final String EVENT_AD_EXPANDED = "ad_expanded";
    public static final String EVENT_AD_REWARDED = "ad_rewarded";
    public static final String EVENT_APP_TO_BACKGROUND = "app_to_background";
    public static final String EVENT_BROWSER_CLICKED = "browser_clicked";
    public static final String EVENT_BROWSER_CLOSED = "browser_closed";
    public static final String EVENT_BROWSER_DISPLAYED = "browser_displayed";
    public static final String EVENT_CLICK_EXTRA = "click_extra";
    public static final String EVENT_CUSTOM = "custom";
    public static final String EVENT_IMP_EXTRA = "imp_extra";
    public static final String EVENT_INTG_AD_CLICKED = "intg_ad_clicked";
    /**
     * BaseWebTracker posts this name with ":" and its network appended, and only once isIdle
     * reports no ad on screen.
     */
    public static final String EVENT_INTG_AD_CLOSED = "intg_ad_closed";
    /**
     * Posted as "intg_ad_displayed:" plus the network name, with the web view and the container as
     * the extra objects after the data.
     */
    public static final String EVENT_INTG_AD_DISPLAYED = "intg_ad_displayed";
    public static final String EVENT_I_CLICKED = "i_clicked";
    /**
     * AppStats posts this with an empty data object each time the default network becomes
     * available.
     */
    public static final String EVENT_NETWORK_CONNECTED = "network_connected";
    public static final String EVENT_START_DISPLAY_TIMER = "start_display_timer";
    public static final String EVENT_VIDEO_COMPLETED = "video_completed";
    public static final String EVENT_VIDEO_SKIPPED = "video_skipped";
    public static final String EVENT_VIDEO_STARTED = "video_started";

    public static final String EVENT_KEY_ADVERTISER_ID = "advertiser_id";
    public static final String EVENT_KEY_ADVERTISER_ID_TYPE = "advertiser_id_type";
    /**
     * BaseWebTracker fills this with the id given to setInstanceId, and reset clears that id, so
     * an event after reset carries no ad id.
     */
    public static final String EVENT_KEY_AD_HASH = "ad_hash";
    public static final String EVENT_KEY_AD_PACKAGE = "ad_package";
    public static final String EVENT_KEY_AD_TYPE = "ad_type";
    public static final String EVENT_KEY_CLICK_SOURCE = "click_source";
    public static final String EVENT_KEY_CLICK_URL = "click_url";
    public static final String EVENT_KEY_DESTINATION_URL = "destination_url";
    public static final String EVENT_KEY_DO_NOT_SEND_EVENT = "do_not_send_event";
    public static final String EVENT_KEY_FINAL_URL = "final_url";
    public static final String EVENT_KEY_FORCE_SEND_EVENT = "force_send_event";
    public static final String EVENT_KEY_INTEGRATION = "integration";
    public static final String EVENT_KEY_IS_REDIRECT = "is_redirect";
    public static final String EVENT_KEY_IV = "iv";
    public static final String EVENT_KEY_REWARD = "reward";
    public static final String EVENT_KEY_REWARD_TYPE = "reward_type";
    public static final String EVENT_KEY_SIV = "siv";
    /**
     * BaseWebTracker sets this to System.currentTimeMillis() as it fills each event, so the
     * displayed and closed events of one ad carry separate times in milliseconds.
     */
    public static final String EVENT_KEY_TIMESTAMP = "timestamp";
    public static final String EVENT_KEY_TIME_DISPLAYED = "time_displayed";
    public static final String EVENT_KEY_USE_SAFE_MODE = "use_safe_mode";
}
