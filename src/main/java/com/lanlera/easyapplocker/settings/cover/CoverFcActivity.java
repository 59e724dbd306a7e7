package com.lanlera.easyapplocker.settings.cover;

import android.os.Bundle;

import com.lanlera.easyapplocker.BaseActivity;
import com.lanlera.easyapplocker.R;

import app.api.AppPrefs;
import app.forceclose.ForceCloseFragment;

/**
 * Fake cover setup: shows the fake "app has stopped" message as a locked app would show it. A
 * double tap on OK (the way past the cover) turns the cover on; a single tap, what anyone else
 * does, just closes this screen.
 */
public class CoverFcActivity extends BaseActivity implements ForceCloseFragment.TapListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cover_fc_activity);
        setTitle(R.string.fake_cover);
        if (savedInstanceState == null) {
            ForceCloseFragment fragment = new ForceCloseFragment();
            Bundle args = new Bundle();
            args.putString("packageName", getPackageName());
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().replace(R.id.fragment, fragment).commit();
        }
    }

    @Override
    public void onSingleTap() {
        finish();
    }

    @Override
    public void onDoubleTap() {
        AppPrefs.getInstance(appContext).setFakeCover(true);
        finish();
    }
}
