/*
 * Loads the lock settings and adapts the fingerprint options to the device. Below API 23, or when
 * FingerprintHelper reports no hardware, both the category and the switch are removed. With
 * hardware present but not ready, the switch is only unchecked.
 */
package app.settings;

import android.os.Build;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;

import com.lanlera.easyapplocker.FingerprintHelper;
import com.lanlera.easyapplocker.R;

public class LockPreferenceFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences_lock);
        PreferenceGroup rootGroup = getPreferenceScreen();
        TwoStatePreference fingerprintPref = findPreference("pref_key_fingerprint");
        Preference fingerprintCategory = findPreference("fingerprintCategory");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            rootGroup.removePreference(fingerprintCategory);
            rootGroup.removePreference(fingerprintPref);
        } else {
            FingerprintHelper helper = new FingerprintHelper(getContext());
            if (!helper.isHardwarePresent()) {
                rootGroup.removePreference(fingerprintCategory);
                rootGroup.removePreference(fingerprintPref);
            } else {
                if (!helper.isFingerprintReady()) {
                    // setChecked also stores false, so the stored setting never claims fingerprint
                    // unlock while it cannot be used.
                    fingerprintPref.setChecked(false);
                }
            }
        }

    }
}
