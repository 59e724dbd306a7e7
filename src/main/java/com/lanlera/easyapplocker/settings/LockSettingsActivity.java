/*
 * Shows the lock preference screen inside the shared settings layout, under an action bar with a
 * back arrow. onCreate adds the preference fragment once, and the home arrow closes the screen.
 */
package com.lanlera.easyapplocker.settings;

import android.os.Bundle;
import android.view.MenuItem;

import com.lanlera.easyapplocker.BaseActivity;
import com.lanlera.easyapplocker.R;

import app.settings.LockPreferenceFragment;

/**
 * Lock settings: hosts LockPreferenceFragment (unlock mode, pattern, PIN, gesture, fingerprint,
 * uninstall protection).
 */
public class LockSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        setTitle(R.string.lock_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The fragment is added only on a fresh start. After a recreation the fragment manager
        // restores it, and replacing it again would throw away that restored state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment, new LockPreferenceFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the action bar's back arrow. Finishing returns to the screen below
        // this one on the back stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
