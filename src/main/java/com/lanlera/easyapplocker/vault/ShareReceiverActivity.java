package com.lanlera.easyapplocker.vault;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import app.util.PatternPrefs;

import com.lanlera.easyapplocker.BaseActivity;
import com.lanlera.easyapplocker.GuideActivity;

public class ShareReceiverActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageManager pm = getPackageManager();
        ComponentName cn = new ComponentName(this, ImageShareReceiverActivity.class);
        pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        cn = new ComponentName(this, VideoShareReceiverActivity.class);
        pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        if (!PatternPrefs.hasPattern(this)) {
            Intent intent = new Intent(this, GuideActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // send intent to category specified activity
        final Intent intent = getIntent();
        final String action = intent.getAction();
        final String type = intent.getType();
        if (type != null && type.startsWith("image/")) {
            intent.setClass(appContext, ImageShareReceiverActivity.class);
            startActivity(intent);
        } else if (type != null && type.startsWith("video/")) {
            intent.setClass(appContext, VideoShareReceiverActivity.class);
            startActivity(intent);
        }
        finish();
    }
}
