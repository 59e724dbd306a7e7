/*
 * Shows a notice dialog asking the user to turn on the accessibility service. On OK, it first
 * records the system Settings package as just unlocked in MainService's shared unlockedApps map,
 * then opens the accessibility settings page. Cancel only closes the dialog.
 */
package app.api;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.lanlera.easyapplocker.MainService;
import com.lanlera.easyapplocker.R;

/**
 * Asks the user to turn on the app's accessibility service and opens the accessibility settings.
 */
public class AccessibilityGuide {
    /**
     * The one activity serves both as the dialog's context and as the launcher of the settings
     * page.
     */
    private final Activity activity;

    public AccessibilityGuide(Activity activity) {
        this.activity = activity;
    }

    public void showGuideDialog() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.notice)
                .setMessage(R.string.remind_activate)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Settings is let through while the user turns the service on.
                        MainService.unlockedApps.put("com.android.settings",
                                new NamedTimestamp("com.android.settings", System.currentTimeMillis()));
                        // Started only after the map entry is written, so the entry is already in
                        // place when Settings comes to the front.
                        activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }
}
