/*
 * Gives callers a lazily created, synchronized singleton whose logEvent writes only the event name
 * to AppLog under the "Analytics" tag. The EVENT_ constants are the names callers pass in.
 */
package app.api;

import android.content.Context;

import app.util.AppLog;

/**
 * Usage events of the app. No analytics service is reached: events go to the log.
 */
public class AnalyticsTracker {
    /**
     * Each value is the exact text that appears in the log line.
     */
    public static final String EVENT_CLICK_ADD_PHOTO = "click_add_photo";
    public static final String EVENT_CLICK_ADD_VIDEO = "click_add_video";
    public static final String EVENT_CLICK_UPLOAD = "click_upload";
    public static final String EVENT_LOCK_PHOTO = "lock_photo";
    public static final String EVENT_LOCK_VIDEO = "lock_video";
    public static final String EVENT_PLAY_PHOTOS = "play_photos";
    public static final String EVENT_PLAY_VIDEOS = "play_videos";
    public static final String EVENT_SEND_BREAKIN_EMAIL = "send_breakin_email";
    public static final String EVENT_SEND_BREAKIN_EMAIL_SUCCESS = "send_breakin_email_success";
    public static final String EVENT_SYNC_FOLDER = "sync_folder";
    public static final String EVENT_SYNC_INFO = "sync_info";
    public static final String EVENT_SYNC_SUCCESS = "sync_success";

    private static AnalyticsTracker instance;

    /**
     * The first call creates the one instance and every later call returns it; the class lock
     * stops two threads from each creating one.
     */
    public static synchronized AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    public void logEvent(String event) {
        AppLog.logInfo("Analytics", event);
    }
}
