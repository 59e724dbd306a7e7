/*
 * Hosts the Drive upload fragment and links it to the sign-in of the parent activity. The fragment
 * calls requestDriveAccess to start sign-in and reads the shared credential through
 * getDriveCredential. When the parent reports the drive is ready, onDriveReady starts the
 * fragment's sync.
 */
package com.lanlera.easyapplocker.vault.cloud;

import android.os.Bundle;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.lanlera.easyapplocker.R;

/** The vault's upload screen: signs in to Google Drive and hosts CloudUploadFragment. */
public class GoogleDriveUploadActivity extends GoogleDriveActivity implements CloudHostActivity {

    private CloudUploadFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.google_drive);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After a recreation the fragment manager has already restored the fragment into the
        // content view, so it is looked up first. Only when it is missing is a new one added,
        // which keeps the restored fragment and its state.
        fragment = (CloudUploadFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment == null) {
            fragment = new CloudUploadFragment();
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void requestDriveAccess() {
        startSignIn();
    }

    @Override
    public GoogleAccountCredential getDriveCredential() {
        return credential;
    }

    @Override
    protected void onDriveReady() {
        fragment.startSync();
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the back press first. The activity closes only when the fragment
        // reports that it did not handle it.
        if (!fragment.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes the screen directly and returns true to mark the event handled.
        finish();
        return true;
    }
}
