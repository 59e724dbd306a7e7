/*
 * Screen that switches break-in alerts on and off, keeping the stored preference tied to whether
 * the camera permission is held. The switch starts from the saved preference. Turning it on asks
 * for CAMERA and stores true at once only when requestPermission returns true; a grant that
 * arrives later reaches onPermissionGranted, which stores true. Each time the screen returns,
 * onResume turns both the preference and the switch off if the permission is missing. A fragment
 * is added into R.id.fragment once, and a settings row opens BreakInSettingsActivity.
 */
package com.lanlera.easyapplocker.breakin;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentTransaction;

import app.api.AppPrefs;
import app.api.MediaVaultActivity;
import fragments.BreakInAlertFragment;

import com.lanlera.easyapplocker.R;

public class BreakInAlertActivity extends MediaVaultActivity {
    protected SwitchCompat breakInSwitch;
    protected LinearLayout settingsLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.break_in_alert);
        breakInSwitch = findViewById(R.id.checkBox);
        settingsLayout = findViewById(R.id.llSettings);
        // The initial state is set before the listener is attached, so loading the saved value
        // does not write the preference back.
        breakInSwitch.setChecked(AppPrefs.getInstance(appContext).isBreakInAlerts());
        breakInSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    // When this returns false nothing is stored here, and the switch stays
                    // checked; the stored value then depends on onPermissionGranted or the next
                    // onResume check.
                    if (requestPermission(Manifest.permission.CAMERA)) {
                        AppPrefs.getInstance(appContext).setBreakInAlerts(isChecked);
                    }

                } else {
                    AppPrefs.getInstance(appContext).setBreakInAlerts(isChecked);
                }
            }
        });
        settingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BreakInAlertActivity.this, BreakInSettingsActivity.class));
            }
        });

        // Only on first creation; after recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second copy in the same container.
        if (savedInstanceState == null) {
            BreakInAlertFragment fragment = new BreakInAlertFragment();
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            ft.add(R.id.fragment, fragment);
            ft.commit();
        }
        setTitle(R.string.break_in);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera permission may have been revoked while the screen was away
        if (!hasPermission(Manifest.permission.CAMERA)) {
            AppPrefs.getInstance(appContext).setBreakInAlerts(false);
            // This fires the listener's unchecked branch, which writes false a second time.
            breakInSwitch.setChecked(false);
        }

    }

    @Override
    protected void onPermissionGranted(String permission) {
        // Grants for any other permission are ignored here.
        if (permission.equals(Manifest.permission.CAMERA)) {
            AppPrefs.getInstance(appContext).setBreakInAlerts(true);
        }
    }


}
