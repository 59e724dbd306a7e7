package com.lanlera.easyapplocker;

import android.app.Fragment;
import android.app.WallpaperManager;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import app.api.AppPrefs;
import app.api.NamedTimestamp;
import app.breakin.BreakInRecorder;
import app.forceclose.ForceCloseFragment;
import app.lock.fragment.GestureLockFragment;
import app.lock.fragment.PatternLockFragment;
import app.lock.fragment.PinLockFragment;
import app.lock.fragment.UnlockListener;

/**
 * The lock screen of a locked app (extra "packageName"): the pattern, PIN or gesture fragment by
 * the unlock mode, and the fingerprint where it is ready. A right unlock lets the app through.
 */
public class LockActivity extends BaseActivity implements UnlockListener, ForceCloseFragment.TapListener {
    public ImageView toolbarImage;
    protected TextView toolbarText;
    protected Fragment contentFragment;
    protected String packageName;
    private FingerprintHelper fingerprintHelper;
    private BreakInRecorder breakInRecorder;

	/**
	 * True only when the private gesture store holds at least one gesture named "unlock".
	 */
	protected boolean hasUnlockGesture(){
		GestureLibrary library =
						GestureLibraries.fromPrivateFile(appContext, "gestureStore");
		library.load();
		ArrayList<Gesture> gestures = library.getGestures("unlock");
		if(gestures!=null&&gestures.size()>0){
			return true;
		}
		return false;
	}

    /** False lets the app through without asking. */
    protected boolean isLockRequired() {
        return true;
    }

    /** Called after a right unlock, before the screen closes. */
    protected void onUnlockedExtra() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        packageName = getIntent().getStringExtra("packageName");
        if (TextUtils.isEmpty(packageName)) {
            packageName = getPackageName();
        }
        if (getIntent().getBooleanExtra("needShowWhenLock", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        setContentView(R.layout.lock_activity);
        toolbarImage = findViewById(R.id.toolbarImage);
        toolbarText = findViewById(R.id.toolbarText);
        // The layout's own row is the one bar: it holds the app's icon and the menu.
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        showBackground();
        if (!isLockRequired()) {
            onUnlocked();
            return;
        }
        showLock();
        startFingerprint();
    }

    private void showLock() {
        breakInRecorder = new BreakInRecorder(appContext, packageName);
        if (prefs.isFakeCover()) {
            showFragment(new ForceCloseFragment());
        } else {
            showLockFragment();
        }
    }

    /** singleTop: a lock asked for another app while this one shows is shown for that app. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String newPackage = intent.getStringExtra("packageName");
        if (breakInRecorder == null || TextUtils.isEmpty(newPackage) || newPackage.equals(packageName)) {
            return;
        }
        setIntent(intent);
        packageName = newPackage;
        breakInRecorder.release();
        showLock();
    }

    private void showBackground() {
        if (!prefs.isShowBackground()) {
            return;
        }
        if (prefs.isUseWallpaper()) {
            // From API 33 the wallpaper is not read: its stand-in colour, as in the background settings.
            getWindow().setBackgroundDrawable(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? WallpaperManager.getInstance(this).getDrawable()
                    : new ColorDrawable(getResources().getColor(R.color.colorPrimaryLight)));
        } else {
            getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), MainApplication.loadBackgroundBitmap(appContext)));
        }
    }

    /** PIN ("2") and gesture ("1") modes need a saved PIN or gesture; otherwise the pattern. */
    protected void showLockFragment() {
        String mode = AppPrefs.getInstance(appContext).getUnlockMode();
        if ("2".equals(mode) && !TextUtils.isEmpty(AppPrefs.getInstance(appContext).getPinCode())) {
            showPinFragment();
        } else if ("1".equals(mode) && hasUnlockGesture()) {
            showGestureFragment();
        } else {
            showDefaultFragment();
        }
    }

    private void showFragment(Fragment fragment) {
        Bundle args = new Bundle();
        args.putString("packageName", packageName);
        fragment.setArguments(args);
        getFragmentManager().beginTransaction().replace(R.id.lockContent, fragment).commitAllowingStateLoss();
        contentFragment = fragment;
        invalidateOptionsMenu();
    }

    public void showDefaultFragment() {
        showFragment(new PatternLockFragment());
    }

    public void showPinFragment() {
        showFragment(new PinLockFragment());
    }

    public void showGestureFragment() {
        showFragment(new GestureLockFragment());
    }

    private void startFingerprint() {
        if (!prefs.isFingerprintEnabled()) {
            return;
        }
        fingerprintHelper = new FingerprintHelper(appContext);
        if (fingerprintHelper.isFingerprintReady()) {
            fingerprintHelper.start(new FingerprintHelper.FingerprintCallback() {
                @Override
                public void onSuccess() {
                    onUnlocked();
                }

                @Override
                public void onFailure() {
                }
            });
        }
    }

    @Override
    public void onUnlocked() {
        if (fingerprintHelper != null) {
            fingerprintHelper.cancel();
            fingerprintHelper = null;
        }
        MainService.unlockedApps.put(packageName, new NamedTimestamp(packageName, System.currentTimeMillis()));
        onUnlockedExtra();
        finish();
    }

    @Override
    public void onFailed() {
        breakInRecorder.onFailed();
    }

    /** Fake cover: a tap on its OK leaves as the crash message would; a double tap shows the lock. */
    @Override
    public void onSingleTap() {
        onBackPressed();
    }

    @Override
    public void onDoubleTap() {
        showLockFragment();
    }

    /** Back goes home: the locked app stays behind the lock. */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    @Override
    protected void onDestroy() {
        if (fingerprintHelper != null) {
            fingerprintHelper.cancel();
        }
        if (breakInRecorder != null) {
            breakInRecorder.release();
        }
        super.onDestroy();
    }
}
