package app.api;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

/**
 * Sends the user to the system page where usage access is granted (quick lock needs it).
 */
public class UsageAccessGuide {
    private final Activity activity;

    public UsageAccessGuide(Activity activity) {
        this.activity = activity;
    }

    public void start() {
        activity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
    }
}
