/*
 * Wraps the default SharedPreferences in a lazily created singleton with a typed getter and setter
 * per setting. Each getter supplies the default used while its key has never been written, and
 * each setter writes through apply(). Beside the stored settings sit static fields for
 * remote-config values and the ad network choice, which live only in memory. The ad section
 * combines the premium flag, a blacklist flag and a per-day click counter to decide whether ads
 * show.
 */
package app.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.util.PrefsUtils;

/**
 * The app's settings, kept in the default shared preferences under the keys of the preference
 * screens (res/xml/preferences_*.xml), so that what a settings screen writes is what the services
 * read.
 */
public class AppPrefs {
    /** Remote config "eal_max_ad_clicks_daily": ad clicks allowed a day before ads stop. */
    public static long maxAdClicksDaily = 5;
    /** Remote config "eal_can_use_app". */
    public static boolean canUseApp = true;
    /** Banner network: AppLovin MAX when true, AdMob otherwise. */
    public static boolean useMaxAds = true;

    /**
     * Created once by getInstance, so every caller reads and writes through the same
     * SharedPreferences object.
     */
    private static AppPrefs instance;

    private final SharedPreferences prefs;

    private AppPrefs(Context context) {
        // Taking the application context means the singleton never holds on to the Activity or
        // Service that first asked for it.
        prefs = PrefsUtils.getDefaultPrefs(context.getApplicationContext());
    }

    /**
     * Synchronized so that concurrent first calls still create one instance; the context passed on
     * any later call is ignored.
     */
    public static synchronized AppPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new AppPrefs(context);
        }
        return instance;
    }

    /**
     * Like every getter here, returns the given default while the key is absent.
     */
    private String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    private void putString(String key, String value) {
        // apply() updates the in-memory values at once, so a following get sees the new value,
        // while the disk write finishes in the background.
        prefs.edit().putString(key, value).apply();
    }

    private boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    // Lock

    public boolean isLockEnabled() { return getBoolean("lock_enabled", true); }

    public void setLockEnabled(boolean enabled) { putBoolean("lock_enabled", enabled); }

    /** "0" pattern, "1" gesture, "2" PIN. */
    public String getUnlockMode() { return getString("unlock_mode", "0"); }

    /**
     * Stored as a string code, matching the codes listed on getUnlockMode.
     */
    public void setUnlockMode(String mode) { putString("unlock_mode", mode); }

    /**
     * Empty when no PIN has been set.
     */
    public String getPinCode() { return getString("pin_code", ""); }

    public void setPinCode(String pin) { putString("pin_code", pin); }

    public boolean isRandomKeyboard() { return getBoolean("random_keyboard", false); }

    public boolean isPatternVibrate() { return getBoolean("pattern_vibrate", true); }

    public boolean isFingerprintEnabled() { return getBoolean("pref_key_fingerprint", false); }

    /** Seconds an unlocked app stays unlocked after it is left, as a number string. */
    public String getShortExitTime() { return getString("short_exit_time", "0"); }

    public boolean isRelockScreenOn() { return getBoolean("relock_screen_on", true); }

    public boolean isQuickLock() { return getBoolean("pref_quick_lock", false); }

    public boolean isLockIncomingCall() { return getBoolean("lock_incoming_call", false); }

    public void setLockIncomingCall(boolean lock) { putBoolean("lock_incoming_call", lock); }

    public boolean isShowLockNewAppDialog() { return getBoolean("show_lock_new_app", true); }

    public boolean isShowNotification() { return getBoolean("show_notification", true); }

    public void setAccessibilityId(String id) { putString("accessibility_id", id); }

    // Look

    public boolean isDarkTheme() { return getBoolean("darkTheme", false); }

    /** "xx" or "xx_YY"; empty for the system language. */
    public String getLanguage() { return getString("language", ""); }

    public boolean isShowBackground() { return getBoolean("show_background", false); }

    public void setShowBackground(boolean show) { putBoolean("show_background", show); }

    public boolean isUseWallpaper() { return getBoolean("use_wallpaper", false); }

    public void setUseWallpaper(boolean use) { putBoolean("use_wallpaper", use); }

    public String getBgFile() { return getString("bg_file", ""); }

    public void setBgFile(String file) { putString("bg_file", file); }

    public void setHideApp(boolean hide) { putBoolean("pref_key_hide_app", hide); }

    public boolean isFakeCover() { return getBoolean("pref_key_fake_cover", false); }

    public void setFakeCover(boolean on) { putBoolean("pref_key_fake_cover", on); }

    // Security e-mail and question

    public String getSecurityEmail() { return getString("security_email", ""); }

    public void setSecurityEmail(String email) { putString("security_email", email); }

    /**
     * Empty means no reset code is pending; ForgotPasswordActivity creates one on request and
     * clears it once it is used.
     */
    public String getResetCode() { return getString("reset_code", ""); }

    public void setResetCode(String code) { putString("reset_code", code); }

    public String getSecurityQuestion() { return getString("security_question", ""); }

    public void setSecurityQuestion(String question) { putString("security_question", question); }

    public String getSecurityQuestionAnswer() { return getString("security_question_answer", ""); }

    public void setSecurityQuestionAnswer(String answer) { putString("security_question_answer", answer); }

    // Break-in alerts

    public boolean isBreakInAlerts() { return getBoolean("break_in_alerts", false); }

    public void setBreakInAlerts(boolean on) { putBoolean("break_in_alerts", on); }

    /** Failed attempts before a break-in photo is taken. */
    public int getBreakInTime() { return Integer.parseInt(getString("breakin_time", "1")); }

    public boolean isAutoSendToMail() { return getBoolean("auto_send_to_mail", false); }

    public String getSenderEmail() { return getString("sender_email", ""); }

    public void setSenderEmail(String email) { putString("sender_email", email); }

    public String getRecipientEmail() { return getString("recipient_email", ""); }

    public void setRecipientEmail(String email) { putString("recipient_email", email); }

    public String getAccountAuthToken() { return getString("account_auth_token", ""); }

    public void setAccountAuthToken(String token) { putString("account_auth_token", token); }

    // Vault

    public String getBackupFolderUri(String def) { return getString("backup_folder_uri", def); }

    public void setBackupFolderUri(String uri) { putString("backup_folder_uri", uri); }

    public boolean isOldDataCopy() { return getBoolean("old_data_copy", false); }

    public void setOldDataCopy(boolean copied) { putBoolean("old_data_copy", copied); }

    public void setEnterVault(boolean entered) { putBoolean("enter_vault", entered); }

    public void setClickVaultImport(boolean clicked) { putBoolean("click_vault_import", clicked); }

    public void setClickUpload(boolean clicked) { putBoolean("click_upload", clicked); }

    /**
     * Reads the same "google_drive_account" key that setGoogleDriveAccount writes.
     */
    public String getAccountName() { return getString("google_drive_account", ""); }

    public void setGoogleDriveAccount(String account) { putString("google_drive_account", account); }

    // Versions

    public void setLatestVersionCode(int versionCode) { prefs.edit().putInt("latest_version_code", versionCode).apply(); }

    /**
     * Returns 0 when no version code has been stored yet.
     */
    public int getLatestVersionCode() { return prefs.getInt("latest_version_code", 0); }

    public void setRemoteVersionCode(int versionCode) { prefs.edit().putInt("remote_version_code", versionCode).apply(); }

    // Ads and purchase

    /** True once the remove-ads item is bought. */
    public boolean checkIm() { return getBoolean("premium", false); }

    public void setPremium(boolean premium) { putBoolean("premium", premium); }

    /** Billing results: whether in-app billing works here, and subscriptions (cleared on response 9). */
    public void setSupportBilling(boolean supported) { putBoolean("support_billing", supported); }

    /**
     * Defaults to true until billing reports that subscriptions are unsupported.
     */
    public boolean isSupportSubs() { return getBoolean("support_subs", true); }

    public void setSupportSubs(boolean supported) { putBoolean("support_subs", supported); }

    public String getGaid() { return getString("gaid", ""); }

    public void setGaidBlacklisted(boolean blacklisted) { putBoolean("gaid_blacklisted", blacklisted); }

    /**
     * Local date as eight digits (year, month, day) with US digits, so the stored day string
     * compares the same whatever the user's locale.
     */
    private String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /**
     * The stored count only applies to the day stored beside it. If the stored day differs from
     * today, or none is stored, the count is taken as 0, so the limit resets when the local date
     * changes without any scheduled job.
     */
    private int getAdClicksToday() {
        return today().equals(getString("ad_click_day", "")) ? prefs.getInt("ad_clicks", 0) : 0;
    }

    public void addAdClick() {
        // Day and count go in one edit so they are written together. On a new day getAdClicksToday
        // returns 0, so the first click stores 1 with today's date.
        prefs.edit().putString("ad_click_day", today()).putInt("ad_clicks", getAdClicksToday() + 1).apply();
    }

    /** Ads show to users who have not bought their removal, are not black-listed and are under the daily click limit. */
    public boolean shouldShowAds() {
        // For example, with maxAdClicksDaily at 5, counts 0 to 4 keep ads on. The fifth click
        // makes the count 5, and 5 < 5 is false, so ads stop until the date changes. A premium or
        // blacklisted user never sees ads, whatever the count.
        return !checkIm() && !getBoolean("gaid_blacklisted", false) && getAdClicksToday() < maxAdClicksDaily;
    }
}
