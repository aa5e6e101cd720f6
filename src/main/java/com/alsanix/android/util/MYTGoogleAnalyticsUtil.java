/*
 * Sends screen views and events to Google Analytics and holds the path templates and category and
 * action names that callers format and pass in. Each public send logs the hit when debugging and
 * sends only when not debugging, so debug runs never reach a tracker. Hits go to the app tracker
 * and also to the flavor tracker when the ga_tracking_id string resource is non-empty. Every hit
 * carries custom dimension 1 set to the app_id string resource.
 */
package com.alsanix.android.util;

import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;

import nz.co.meldavia.android.util.JSALogUtil;

public class MYTGoogleAnalyticsUtil {
    /**
     * Templates for String.format, each %s taking one argument in order: TOUR_STOP needs five and
     * TOUR_SUB_STOP needs six.
     */
    public static final String TOUR_LIST = "/app/%s/tour_list [| (tour_list)]";
    public static final String TOUR_OVERVIEW = "/app/%s/tour/%s/tour_overview [%s| (tour_overview)]";
    public static final String TOUR_IMAGES = "/app/%s/tour/%s/image_browser [%s|%s (image_browser)]";
    public static final String TOUR_STOP = "/app/%s/tour/%s/point/%s [%s|%s (navigate)]";
    public static final String TOUR_SUB_STOP = "/app/%s/tour/%s/point/%s/nested/%s [%s|%s (navigate)]";
    public static final String TOUR_MAP = "/app/%s/tour/%s/map [%s|%s (map)]";
    public static final String MEDIA_LABEL = "/app/%s/tour/%s/stop/%s/media";
    public static final String MEDIA_CATEGORY = "tour_media";
    public static final String MEDIA_VALUE = "[point_in_secs]";
    public static final String TOUR_DOWNLOAD_LABEL = "/app/%s/tour/%s/download";
    public static final String TOUR_DOWNLOAD_CATEGORY = "tour_download";
    public static final String TOUR_DOWNLOAD_VALUE = "[size_in_mb]";
    public static final String TOUR_DOWNLOAD_ACTION_START = "start_tourdl";
    public static final String TOUR_DOWNLOAD_ACTION_PAUSE = "pause_tourdl";
    public static final String TOUR_DOWNLOAD_ACTION_RESUME = "resume_tourdl";
    public static final String TOUR_DOWNLOAD_ACTION_INSTALL = "install_tourdl";
    public static final String AUDIO_ACTION_START = "start_audio";
    public static final String AUDIO_ACTION_PAUSE = "pause_audio";
    /**
     * %d templates for checkpoint actions; formatting 25 gives "audio_complete_25".
     */
    public static final String AUDIO_ACTION_CHECKPOINT = "audio_complete_%d";
    public static final String AUDIO_ACTION_COMPLETED = "completed_audio";
    public static final String DLVIDEO_ACTION_START = "start_dlvideo";
    public static final String DLVIDEO_ACTION_COMPLETED = "completed_dlvideo";
    public static final String DLVIDEO_ACTION_PAUSE = "pause_dlvideo";
    public static final String DLVIDEO_ACTION_CHECKPOINT = "video_complete_%d";
    public static final String YOUTUBE_ACTION_START = "start_youtube";
    public static final String YOUTUBE_ACTION_COMPLETED = "completed_youtube";
    public static final String YOUTUBE_ACTION_PAUSE = "pause_youtube";
    /**
     * Ascending percentages from 1 to 95, a natural match for the %d checkpoint templates.
     */
    public static final int[] AUDIO_VIDEO_PERCENTAGE_CHECKPOINTS = {1, 5, 10, 25, 50, 75, 95};
    public static final String GEOFENCE_VIEW = "/app/%s/geofence/%s";
    public static final String GEOFENCE_LIST = "/app/%s/geofence_list";
    public static final String GEOFENCE_LABEL = "/app/%s/tour/%s/stop/%s/geofence";
    public static final String GEOFENCE_CATEGORY = "tour_geofence";
    public static final String GEOFENCE_AUDIO_PLAYED_ACTION = "geofence_audio_played";
    public static final String GEOFENCE_ENTERED_ACTION = "geofence_entered";
    public static final String INFO_PAGE = "/app/%s/info_page/%s";
    public static final String INFO_PAGE_LIST = "/app/%s/info_page_list";
    public static final String SETTINGS_LANGUAGE_LABEL = "/app/%s/settings/change_language";
    public static final String SETTINGS_LANGUAGE_ACTION = "settings_change_language";
    public static final String SETTINGS_CATEGORY = "app_settings";
    public static final String SETTINGS_CHECK_UPDATES_LABEL = "/app/%s/settings/check_for_updates";
    public static final String SETTINGS_CHECK_UPDATES_ACTION = "settings_check_for_updates";
    public static final String SETTINGS_TEXTSIZE_LABEL = "/app/%s/settings/text_size";
    public static final String SETTINGS_TEXTSIZE_ACTION = "settings_text_size";
    public static final String SETTINGS_RESTORE_PURCHASES_LABEL = "/app/%s/settings/restore_purchases";
    public static final String SETTINGS_RESTORE_PURCHASES_ACTION = "settings_restore_purchases";
    public static final String COLLECTIONS_LIST = "/app/%s/collections_list";

    public static void sendScreen(final String screenName) {
        if (MYTApplication.isDebugging()) JSALogUtil.e("Send Google Analytics SCREEN : " + screenName);

        // Debug runs only log, so analytics hold no debug traffic.
        if (!MYTApplication.isDebugging()) {
            Tracker tracker = MYTApplication.getTracker(MYTApplication.TrackerName.APP_TRACKER);
            sendScreen(tracker, screenName);

            // The second send only happens when a flavor tracking ID is configured.
            if (hasFlavorTracker()) {
                tracker = MYTApplication.getTracker(MYTApplication.TrackerName.FLAVOR_TRACKER);
                sendScreen(tracker, screenName);
            }
        }
    }

    private static void sendScreen(final Tracker tracker, final String screenName) {
        // setScreenName is stored on the tracker, so this hit and later hits from the same tracker
        // carry this name.
        tracker.setScreenName(screenName);
        String appId = MYTApplication.getContext().getString(R.string.app_id);
        // Custom dimension index 1 holds the app ID on screen hits as well as events.
        tracker.send(new HitBuilders.AppViewBuilder()
                             .setCustomDimension(1, appId)
                             .build());
    }

    public static void sendEvent(final String category, final String action, final String label, final long value) {
        if (MYTApplication.isDebugging()) JSALogUtil.e("Send Google Analytics EVENT: " + eventToString(category, action, label, value));

        if (!MYTApplication.isDebugging()) {
            Tracker tracker = MYTApplication.getTracker(MYTApplication.TrackerName.APP_TRACKER);
            sendEvent(tracker, category, action, label, value);

            if (hasFlavorTracker()) {
                tracker = MYTApplication.getTracker(MYTApplication.TrackerName.FLAVOR_TRACKER);
                sendEvent(tracker, category, action, label, value);
            }
        }
    }

    /**
     * Unlike the overload above, this sends straight to the tracker the caller supplies, without
     * the debug check or the flavor tracker.
     */
    public static void sendEvent(final Tracker tracker, final String category, final String action, final String label, final long value) {
        String appId = MYTApplication.getContext().getString(R.string.app_id);

        tracker.send(new HitBuilders.EventBuilder()
                             .setCategory(category)
                             .setAction(action)
                             .setLabel(label)
                             .setValue(value)
                             .setCustomDimension(1, appId)
                             .build());
    }

    /**
     * Used only for the debug log; value is boxed to Object, so a long prints as its number.
     */
    private static String eventToString(String category, String action, String label, Object value) {
        String builder = " Category: " + category +
                         " Action: " + action +
                         " Label: " + label +
                         " Value: " + value;
        return builder;
    }

    private static boolean hasFlavorTracker() {
        // TextUtils.isEmpty treats null and "" alike, so an empty resource disables the flavor
        // send.
        String trackingId = MYTApplication.getContext().getString(R.string.ga_tracking_id);
        return !TextUtils.isEmpty(trackingId);
    }
}
