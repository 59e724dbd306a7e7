/*
 * A switch that refuses to turn on until fingerprint is ready. On Android M and later, attaching
 * it installs a change listener that asks FingerprintHelper whether fingerprint is ready. If it is
 * not, the listener shows a guide dialog whose OK button opens the system security settings.
 * Turning the switch off is always accepted, and below M no listener is installed, so every change
 * goes through.
 */
package com.lanlera.easyapplocker.pattern.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.lanlera.easyapplocker.FingerprintHelper;
import com.lanlera.easyapplocker.R;

public class FingerprintPreference extends SwitchPreferenceCompat {

    private FingerprintHelper fingerprintHelper;

    public FingerprintPreference(Context context) {
        super(context);
    }

    public FingerprintPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FingerprintPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FingerprintPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        // FingerprintHelper is created only here on M and later, so it stays null on older
        // versions; the listener that uses it is set in the same branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintHelper = new FingerprintHelper(getContext());
            setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returning false rejects the change, so the stored value stays off. For
                    // example, newValue true with no ready fingerprint shows the guide and leaves
                    // the switch unchecked.
                    if ((Boolean) newValue && !fingerprintHelper.isFingerprintReady()) {
                        showFingerGuide();
                        return false;
                    }
                    return true;
                }
            });
        }
    }

    private void showFingerGuide() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(R.layout.finger_open_guide);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The switch itself is not changed here, so it stays off until it is toggled
                // again.
                getContext().startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
            }
        });
        builder.create().show();
    }
}
