/*
 * Hosts BackgroundFragment in R.id.fragment under the lock background title and asks for the
 * image-access permission that matches the Android version. The fragment is created only on a
 * fresh start and looked up again after recreation. Either way, the field used when a permission
 * is granted points at the fragment currently shown.
 */
package com.lanlera.easyapplocker.settings;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.lanlera.easyapplocker.BaseActivity;
import com.lanlera.easyapplocker.R;

import app.settings.BackgroundFragment;

/**
 * Shows the lock screen background settings.
 */
public class BackgroundsActivity extends BaseActivity {

    private BackgroundFragment backgroundsFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        setTitle(R.string.lock_background);
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment, backgroundsFragment = new BackgroundFragment());
            transaction.commit();
        } else {
            // After recreation the fragment manager has restored the fragment, so it is found by
            // container id instead of creating a second instance.
            backgroundsFragment = (BackgroundFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        }

        // API 33 and up asks for READ_MEDIA_IMAGES, 30 to 32 asks for READ_EXTERNAL_STORAGE, and
        // anything older asks for WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermission(Manifest.permission.READ_MEDIA_IMAGES);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            requestPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

    }

    @Override
    protected void onPermissionGranted(String permission) {
        // Null-checked because findFragmentById can return null.
        if(backgroundsFragment!=null){
            backgroundsFragment.refresh();
            backgroundsFragment.onPermissionResult(permission);
        }
    }
}
