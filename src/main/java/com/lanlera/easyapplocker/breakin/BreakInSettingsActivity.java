/*
 * Hosts the break-in settings fragment and passes permission grants on to it. The fragment is
 * created on first launch and looked up again after recreation, so settingsFragment points at the
 * live fragment whenever onPermissionGranted runs.
 */
package com.lanlera.easyapplocker.breakin;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import app.breakin.BreakInSettingsFragment;

import com.lanlera.easyapplocker.BaseActivity;
import com.lanlera.easyapplocker.R;

public class BreakInSettingsActivity extends BaseActivity {
    private BreakInSettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            settingsFragment = new BreakInSettingsFragment();
            // replace rather than add, so nothing else stays in the container.
            ft.replace(R.id.fragment, settingsFragment);
            ft.commit();
        } else {
            // After recreation the fragment manager has restored the fragment; fetching it keeps
            // the field valid without creating a duplicate.
            settingsFragment = (BreakInSettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        }
        setTitle(R.string.break_in);
    }

    @Override
    protected void onPermissionGranted(String permission) {
        if (settingsFragment != null) {
            // Every granted permission is forwarded by name; if the field is null the grant is
            // dropped.
            settingsFragment.onChooseAccountClick(permission);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


}
