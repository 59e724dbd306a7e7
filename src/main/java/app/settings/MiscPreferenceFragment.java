/*
 * Builds the miscellaneous settings and ties each preference to a side effect. Language and
 * dark-theme changes send broadcasts limited to this package. The notification switch starts
 * MainService with command 4, or cancels the notification, turns the lock on and sends command 5.
 * The share switch enables or disables ShareReceiverActivity. The background entry opens
 * BackgroundsActivity. The share switch's shown state is read from the package manager rather than
 * from stored preferences.
 */
package app.settings;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;

import com.lanlera.easyapplocker.MainService;
import com.lanlera.easyapplocker.R;
import com.lanlera.easyapplocker.settings.BackgroundsActivity;
import com.lanlera.easyapplocker.vault.ShareReceiverActivity;

import app.api.AppPrefs;

import app.util.StorageUtils;

public class MiscPreferenceFragment extends PreferenceFragmentCompat {

    private SwitchPreferenceCompat darkThemePref;
    private Preference notificationPref;
    private SwitchPreferenceCompat hideBySharePref;


    /**
     * DONT_KILL_APP lets the component state change without the package manager stopping the
     * running app.
     */
    private void setShareReceiverEnabled(boolean enabled) {
        PackageManager pm = getContext().getPackageManager();
        if (enabled) {
            pm.setComponentEnabledSetting(new ComponentName(getContext(), ShareReceiverActivity.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } else {
            pm.setComponentEnabledSetting(new ComponentName(getContext(), ShareReceiverActivity.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences_misc);

        PreferenceGroup rootGroup = getPreferenceScreen();

        hideBySharePref = findPreference("show_hide_by_share");
        darkThemePref = findPreference("darkTheme");
        notificationPref = findPreference("show_notification");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // From API 34 the notification option is removed from the screen; its listener below
            // is still attached but has no visible preference to fire from.
            rootGroup.removePreference(notificationPref);
        }

        findPreference("language").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                notifyLanguageChanged((String) newValue);
                // Returning true lets the new value be stored once the listener has run.
                return true;
            }
        });
        darkThemePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // setPackage limits delivery to this app's own receivers.
                MiscPreferenceFragment.this.getActivity().sendBroadcast(new Intent("action_change_theme").setPackage(MiscPreferenceFragment.this.getContext().getPackageName()));
                return true;
            }
        });
        notificationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean show = (Boolean) newValue;
                if (show) {
                    MiscPreferenceFragment.this.getActivity().startService(MainService.commandIntent(MiscPreferenceFragment.this.getContext(), 4));
                } else {
                    StorageUtils.cancelNotification(MiscPreferenceFragment.this.getContext());
                    // Hiding the notification also turns the lock on before MainService gets
                    // command 5.
                    AppPrefs.getInstance(getContext()).setLockEnabled(true);
                    MiscPreferenceFragment.this.getActivity().startService(MainService.commandIntent(MiscPreferenceFragment.this.getContext(), 5));
                }
                return true;
            }
        });
        ComponentName componentName = new ComponentName(getContext(), ShareReceiverActivity.class);
        int enableState = getContext().getPackageManager().getComponentEnabledSetting(componentName);
        // Only an explicitly disabled component shows unchecked; both the default and the enabled
        // state count as on.
        if (enableState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            hideBySharePref.setChecked(false);
        } else {
            hideBySharePref.setChecked(true);
        }
        hideBySharePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isChecked = (Boolean) newValue;
                setShareReceiverEnabled(isChecked);
                return true;
            }
        });

        findPreference("set_background").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getActivity(), BackgroundsActivity.class));
                // Returning false leaves the click unhandled, so default preference handling still
                // runs after the activity starts.
                return false;
            }
        });
    }

    /**
     * The broadcast carries no extra; the chosen language value is not put on the intent.
     */
    private void notifyLanguageChanged(String language) {
        getActivity().sendBroadcast(new Intent("action_change_language").setPackage(getContext().getPackageName()));
    }

}
