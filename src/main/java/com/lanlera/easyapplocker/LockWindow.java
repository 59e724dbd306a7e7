/*
 * Shows a full-screen overlay window that covers a given package until the user unlocks it with a
 * PIN, gesture or pattern view, and optionally a fingerprint. show builds the themed root view,
 * picks the unlock view from the unlock-mode preference and adds the window; only then does it
 * start the fingerprint session and the background. The unlock controllers report back through
 * UnlockListener. onUnlocked ends in removeWindow, while onFailed hands the attempt to the
 * BreakInRecorder. A non-null rootView means a window exists, which makes show refuse a second
 * one; removeWindow releases the fingerprint session, the view and the recorder, and resets that
 * state.
 */
package com.lanlera.easyapplocker;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import me.zhanghai.android.patternlock.PatternView;

import app.api.AppPrefs;
import app.api.NamedTimestamp;
import app.breakin.BreakInRecorder;

import app.lock.fragment.GestureLockFragment;
import app.lock.fragment.PatternLockFragment;
import app.lock.fragment.PinLockFragment;
import app.lock.fragment.UnlockListener;

import app.util.AppLog;
import app.util.BitmapLoader;

public class LockWindow implements UnlockListener {
    /**
     * show replaces this with a ContextThemeWrapper, so each later show wraps the previous wrapper
     * again.
     */
    protected Context context;
    protected String packageName;
    protected ImageView appIcon;
    protected TextView messageText;
    private ViewGroup rootView;
    /**
     * Set only after addView succeeds, and cleared by removeWindow.
     */
    private boolean showing = false;
    protected WindowManager windowManager;
    /**
     * Non-null only while a fingerprint session may be running; removeWindow cancels it and clears
     * it.
     */
    FingerprintHelper fingerprintHelper;
    /**
     * A new recorder is made on each show, before the unlock views are built, so failed attempts
     * always have a recorder to go to.
     */
    private BreakInRecorder breakInRecorder;

    public LockWindow(Context context) {
        this.context = context;
        windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Runs only when the show-background preference is on; setWallpaperBackground then chooses
     * between the system wallpaper and the app's own image.
     */
    private void applyWallpaperIfEnabled() {
        AppPrefs prefs = AppPrefs.getInstance(context);
        if (prefs.isShowBackground()) {
            setWallpaperBackground();
        }
    }




    /**
     * Shows the fingerprint icon and starts a session only when the preference allows it. A
     * successful read unlocks exactly as the other unlock views do.
     */
    private void startFingerprint() {
        if (AppPrefs.getInstance(context).isFingerprintEnabled()) {
            rootView.findViewById(R.id.imgFinger).setVisibility(View.VISIBLE);
            fingerprintHelper = new FingerprintHelper(context);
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

    /**
     * The timestamp in MainService.unlockedApps records when this package was unlocked; a null or
     * empty packageName is not recorded. removeWindow stops the fingerprint session.
     */
    @Override
    public void onUnlocked() {
        if (!TextUtils.isEmpty(packageName)) {
            MainService.unlockedApps
                    .put(packageName, new NamedTimestamp(packageName, System.currentTimeMillis()));
        }
        removeWindow();

    }

    @Override
    public void onFailed() {
        // show creates the recorder before the controllers exist, so it is set whenever a
        // controller reports a failure.
        breakInRecorder.onFailed();
    }

    private void setupGestureView(View contentView) {

        GestureOverlayView gestureOverlayView =
                contentView.findViewById(R.id.gesture);
        // The controller is given this window as its UnlockListener, so it calls onUnlocked or
        // onFailed.
        new GestureLockFragment.GestureController(context, gestureOverlayView, this);
    }


    private void setupPinView(View contentView) {
        new PinLockFragment.PinController(context, contentView, this);
    }

    private void setupPatternView(View contentView) {
        PatternView patternView = contentView.findViewById(R.id.pl_pattern);
        new PatternLockFragment.PatternController(context, patternView, this);
    }


    /**
     * Unlock mode "2" selects the PIN view and "1" the gesture view; any other value, including
     * unset ones, falls through to the pattern view. Views are inflated against rootView for
     * layout params but not attached; show adds the result to the frame layout.
     */
    private View createLockView() {
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        View lockView;
        if (AppPrefs.getInstance(context).getUnlockMode().equals("2")) {
            lockView = layoutInflater.inflate(R.layout.lock_pin, rootView, false);
            setupPinView(lockView);
        } else if (AppPrefs.getInstance(context).getUnlockMode().equals("1")) {
            lockView = layoutInflater.inflate(R.layout.lock_gesture, rootView, false);
            setupGestureView(lockView);
        } else {
            lockView = layoutInflater.inflate(R.layout.lock_pattern, rootView, false);
            setupPatternView(lockView);
        }

        messageText = lockView.findViewById(R.id.pl_message_text);
        // White text is used only when a background image will be drawn behind it.
        if (AppPrefs.getInstance(context).isShowBackground()) {
            messageText.setTextColor(Color.WHITE);
        }
        appIcon = lockView.findViewById(R.id.appIcon);

        // The system UI package gets the recent-tasks icon and message. Every other package gets
        // the incoming_call icon and keeps the layout's default message.
        if (packageName != null && packageName
                .equals("com.android.systemui")) {
            appIcon.setImageResource(R.drawable.recent_task);
            messageText.setText(R.string.recent_task);
        } else {
            appIcon.setImageResource(R.drawable.incoming_call);
        }

        return lockView;
    }

    private void setWallpaperBackground() {
        if (AppPrefs.getInstance(context).isUseWallpaper()) {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
            BitmapDrawable bitmapDrawable = null;

            try {
                // The cast throws when the wallpaper is not a BitmapDrawable. The catch then
                // leaves the value null, and no background is set.
                bitmapDrawable = (BitmapDrawable) wallpaperManager.getDrawable();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bitmapDrawable == null) {
                return;
            }
            Bitmap backgroundImage = bitmapDrawable.getBitmap();

            // Compares the wallpaper and screen aspect ratios. A 1080x1920 wallpaper (0.5625) on a
            // 1440x2560 screen (0.5625) is used as is. A 2160x1920 wallpaper (1.125) is refitted
            // instead: w is capped at 1024 and h = round(1024 / 0.5625) = 1820.
            float ratio = (float) backgroundImage.getWidth() / backgroundImage.getHeight();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            float widthPixels = metrics.widthPixels;
            float heightPixels = metrics.heightPixels;
            float wallpaperRatio = widthPixels / heightPixels;
            // Use the wallpaper as is when its aspect ratio is close to the screen's
            if (Math.abs(ratio - wallpaperRatio) < 0.1f) {
                rootView.setBackgroundDrawable(bitmapDrawable);
            } else {

                // Otherwise fit it to the screen, at most 1024 pixels wide
                int w = Math.round(widthPixels);
                int h = Math.round(heightPixels);
                if (w > 1024) {
                    w = 1024;
                    h = Math.round(w / wallpaperRatio);
                }
                Bitmap scaledBitmap = BitmapLoader.fitBitmap(backgroundImage, w, h);
                rootView.setBackgroundDrawable(
                        new BitmapDrawable(context.getResources(), scaledBitmap));
            }
        } else {
            // When the wallpaper option is off, the app's own background bitmap is used instead.
            Bitmap background = MainApplication.loadBackgroundBitmap(context);
            rootView.setBackgroundDrawable(
                    new BitmapDrawable(context.getResources(), background));
        }
    }

    /**
     * Sends the user to the home screen and removes the overlay 800 ms later, posted on rootView.
     * If launching home throws, the window stays.
     */
    public void goHome() {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeWindow();
                }
            }, 800);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each step checks for null, so this can run when nothing is shown, and it runs from unlock,
     * from goHome and from a failed show.
     */
    public void removeWindow() {
        // The fingerprint session stops with the window, so the sensor does not keep listening.
        if (fingerprintHelper != null) {
            fingerprintHelper.cancel();
            fingerprintHelper = null;
        }
        try {
            // A failed removal is only printed; the fields below are reset regardless.
            if (windowManager != null && rootView != null) {
                windowManager.removeView(rootView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even when removal fails, so a later show is not refused.
        rootView = null;
        showing = false;
        if (breakInRecorder != null) {
            // The recorder is released but not cleared here; the next show replaces it.
            breakInRecorder.release();
        }
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Only one window at a time: while rootView exists the call is ignored, even for a different
     * package.
     */
    public void show(String packageName) {
        if (rootView != null) {
            return;
        }
        this.packageName = packageName;
        breakInRecorder = new BreakInRecorder(context, packageName);

        if (AppPrefs.getInstance(context).isDarkTheme()) {
            // The theme wrapper must be in place before inflating, so the layout resolves the dark
            // or light theme attributes.
            context = new ContextThemeWrapper(context, R.style.AppBaseThemeDark);
        } else {
            context = new ContextThemeWrapper(context, R.style.AppTheme);
        }
        // Inflated without a parent because it becomes the root of its own window.
        rootView = (ViewGroup) LayoutInflater.from(context).
                inflate(R.layout.lock_window, null);

        if (AppPrefs.getInstance(context).isDarkTheme()) {
            rootView.setBackgroundColor(context.getResources().getColor(R.color.black_bg));
        }
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        FrameLayout frameLayout = rootView.findViewById(R.id.framelayout);
        frameLayout.addView(createLockView());

        // The system UI package gets an alert window type, chosen by SDK level since the overlay
        // type replaces it from Android O. Other packages get TYPE_SYSTEM_ERROR.
        if (this.packageName != null && this.packageName
                .equals("com.android.systemui")) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }

        if (AppPrefs.getInstance(context).isShowBackground()) {
            // Without a background the flags keep their default of 0.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        }

        layoutParams.gravity = Gravity.TOP;

        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        try {
            windowManager.addView(rootView, layoutParams);
        } catch (Exception e) {
            // Not shown: the window is dropped, so a later show starts again.
            e.printStackTrace();
            removeWindow();
            return;
        }
        // Marked showing only once the window is really added.
        showing = true;

        // Lets the root view take focus so the key listener below receives key events.
        rootView.setFocusableInTouchMode(true);
        // Starts only after a successful add, so a failed show never switches on the sensor.
        startFingerprint();
        applyWallpaperIfEnabled();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back and Home are consumed: the user goes home and the window closes after the
                // delay in goHome; other keys pass through.
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
                    goHome();
                    AppLog.logError("LockFloatWindow", "doExit keycode = " + keyCode);
                    return true;
                }
                return false;
            }
        });

    }
}
