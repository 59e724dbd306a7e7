package com.lanlera.easyapplocker;

import android.content.Intent;
import android.os.Bundle;

import app.util.PatternPrefs;

/**
 * The launcher: the first run sets a pattern in GuideActivity, later runs pass the app's own lock.
 * The extras of an update push message are passed on.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent next = new Intent(this, PatternPrefs.hasPattern(this) ? MyLockActivity.class : GuideActivity.class);
        if (getIntent().getExtras() != null) {
            next.putExtras(getIntent().getExtras());
        }
        startActivity(next);
        finish();
    }
}
