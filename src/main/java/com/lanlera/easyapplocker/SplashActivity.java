package com.lanlera.easyapplocker;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import app.api.AppPrefs;
import app.util.PatternPrefs;

/**
 * The launcher: the first run sets a pattern in GuideActivity, later runs pass the app's own lock.
 * The extras of an update push message are passed on. When a push message stored a version newer
 * than this one, the update is offered first.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppPrefs.getInstance(this).getLatestVersionCode() > appVersionCode()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.update)
                    .setMessage(R.string.update_available)
                    .setPositiveButton(R.string.update_now, (dialog, which) -> {
                        openMarketPage();
                        finish();
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> openNext())
                    .setCancelable(false)
                    .show();
            return;
        }
        openNext();
    }

    private void openNext() {
        Intent next = new Intent(this, PatternPrefs.hasPattern(this) ? MyLockActivity.class : GuideActivity.class);
        if (getIntent().getExtras() != null) {
            next.putExtras(getIntent().getExtras());
        }
        startActivity(next);
        finish();
    }

    private int appVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return Integer.MAX_VALUE;
        }
    }
}
