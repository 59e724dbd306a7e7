/*
 * Shows one vault item full screen inside a MediaFragment chosen from the launch intent: a
 * PlayVideoFragment for a "video" extra, or otherwise a PhotoViewerFragment. The toolbar, bottom
 * bar and system bars are shown and hidden together. hideControls and showControls each cancel the
 * other's pending runnable and post their own after 300 ms, and controlsVisible lets
 * toggleControls pick the right one. Photos get a popup menu for details and rotation. For videos,
 * the more button becomes a details button and the progress row is shown, with its seek bar and
 * duration views exposed through getters.
 */
package com.lanlera.easyapplocker.vault;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.lanlera.easyapplocker.R;
import com.lanlera.easyapplocker.db.VaultItem;

import app.api.AppPrefs;
import app.api.MediaVaultActivity;

public class PlayActivity extends MediaVaultActivity {

    /**
     * Created only for photos in setupMoreMenu and null for videos, so the click listener checks
     * it before dismissing.
     */
    PopupWindow popupWindow;
    /**
     * Set in onCreate, either newly created or taken back from the fragment manager after a
     * restore.
     */
    MediaFragment mediaFragment;
    private ActionBar actionBar;
    protected ActionMenuView toolbarMenu;
    protected AppCompatSeekBar seekBar;
    protected TextView durationView, currentDurationView;
    protected FrameLayout fragmentContainer;
    protected LinearLayout bottomLayout, progressLayout;
    protected Button moreButton, deleteButton;

    /**
     * A "video" extra wins whenever it is present; otherwise the "photo" extra is read and cast to
     * VaultItem.
     */
    private MediaFragment createMediaFragment() {
        Intent intent = getIntent();
        if (intent.hasExtra("video")) {
            VaultItem item = (VaultItem) intent.getSerializableExtra("video");
            return PlayVideoFragment.newInstance(item);
        } else {
            VaultItem item = (VaultItem) intent.getSerializableExtra("photo");
            return PhotoViewerFragment.newInstance(item);
        }
    }

    /**
     * Shared by the popup rows and, for videos, by the more button, whose id is changed to
     * llDetails. The popup is dismissed after any of these clicks.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.llDetails) {
                mediaFragment.showDetails();
            } else if (id == R.id.llRotateLeft) {
                mediaFragment.rotateCounterClockwise();
            } else if (id == R.id.llRotateRight) {
                mediaFragment.rotateClockwise();
            }
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
        }
    };
    /**
     * Starts true because the controls are visible when onCreate ends.
     */
    private boolean controlsVisible = true;
    /**
     * Hides both system bars and dims what remains, while the layout flags keep the content drawn
     * edge to edge.
     */
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            fragmentContainer.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                            View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                            View.SYSTEM_UI_FLAG_IMMERSIVE);

        }
    };
    /**
     * Brings the action bar, the fragment's controls and the bottom bar back together.
     */
    private final Runnable showSystemUiRunnable = new Runnable() {
        @Override
        public void run() {
            if (actionBar != null) {
                actionBar.show();
            }
            if (mediaFragment != null) {
                mediaFragment.showControls();
            }
            bottomLayout.setVisibility(View.VISIBLE);
        }
    };
    /**
     * One handler serves all three delayed runnables, so removeCallbacks on it can cancel a
     * pending hide or show.
     */
    private final Handler handler = new Handler();

    /**
     * Both starters use request code 123, so the caller tells photo from video only by what it
     * launched.
     */
    public static void startPhoto(Activity activity, VaultItem item) {
        Intent intent = new Intent(activity, PlayActivity.class);
        intent.putExtra("photo", item);
        activity.startActivityForResult(intent, 123);
    }

    public static void startVideo(Activity activity, VaultItem item) {
        Intent intent = new Intent(activity, PlayActivity.class);
        intent.putExtra("video", item);
        activity.startActivityForResult(intent, 123);
    }

    /**
     * The view is measured with UNSPECIFIED so the popup takes the size of its content. Setting a
     * background, outside touch and focus lets a tap outside, or the back key, dismiss it.
     */
    private void setupMoreMenu(final View anchor) {
        View popupView = getLayoutInflater().inflate(R.layout.pics_menu_more, null);
        View llDetails = popupView.findViewById(R.id.llDetails);
        View llRotateLeft = popupView.findViewById(R.id.llRotateLeft);
        View llRotateRight = popupView.findViewById(R.id.llRotateRight);

        llDetails.setOnClickListener(menuClickListener);
        llRotateLeft.setOnClickListener(menuClickListener);
        llRotateRight.setOnClickListener(menuClickListener);

        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        // initialize a pop up window type
        popupWindow = new PopupWindow(popupView, popupView.getMeasuredWidth(), popupView.getMeasuredHeight());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);

        anchor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                popupWindow.showAsDropDown(anchor);
            }
        });

    }

    /**
     * Any pending hide is removed before posting, so only the latest delay counts. Calling with
     * 3000 and then 1000 hides after 1000 ms.
     */
    public void scheduleHideControls(int delayMillis) {
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, delayMillis);
    }

    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    /**
     * Removing a pending show stops a show posted just before from bringing the chrome back. The
     * system bars follow 300 ms after the chrome is hidden.
     */
    public void hideControls() {
        if (actionBar != null) {
            actionBar.hide();
        }
        if (mediaFragment != null) {
            mediaFragment.hideControlsWhilePlaying();
        }
        bottomLayout.setVisibility(View.GONE);
        controlsVisible = false;
        handler.removeCallbacks(showSystemUiRunnable);
        handler.postDelayed(hideSystemUiRunnable, 300);
    }

    /**
     * Translucent status is set and then cleared along with translucent navigation. The window is
     * left drawing transparent bar backgrounds itself, and this runs before super.onCreate.
     */
    protected void setFullscreenFlags() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
    }

    /**
     * Clears the hide flags but keeps the layout flags, so the content does not jump when the bars
     * return. The chrome reappears 300 ms later.
     */
    @SuppressLint("InlinedApi")
    public void showControls() {
        fragmentContainer.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        controlsVisible = true;
        handler.removeCallbacks(hideSystemUiRunnable);
        handler.postDelayed(showSystemUiRunnable, 300);
    }

    public void toggleControls() {
        if (controlsVisible) {
            hideControls();
        } else {
            showControls();
        }
    }

    /**
     * Sends export, delete or share to the fragment by button id; any other id does nothing.
     */
    public void onClickMenu(View v) {
        int id = v.getId();
        if (id == R.id.imgUnlock) {
            mediaFragment.exportPhoto();
        } else if (id == R.id.imgDelete) {
            mediaFragment.deletePhoto();
        } else if (id == R.id.imgShare) {
            mediaFragment.sharePhoto();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setFullscreenFlags();

        super.onCreate(savedInstanceState);

        // The theme is set before setContentView, so the inflated layout uses it.
        if (AppPrefs.getInstance(context).isDarkTheme()) {
            setTheme(R.style.AppBaseThemeDark_NoActionBar);
        }
        setContentView(R.layout.pic_view_layout);
        setTitle("");

        toolbarMenu = findViewById(R.id.toolbar2);
        fragmentContainer = findViewById(R.id.fragment);
        bottomLayout = findViewById(R.id.llBottom);
        progressLayout = findViewById(R.id.llProgress);
        deleteButton = findViewById(R.id.imgDelete);
        moreButton = findViewById(R.id.imgMore);
        seekBar = findViewById(R.id.seekBar);
        currentDurationView = findViewById(R.id.tvCurrentDuration);
        durationView = findViewById(R.id.tvDuration);

        fragmentContainer.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // After a restore the fragment manager already holds the fragment, so it is looked up
        // rather than replaced.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            mediaFragment = createMediaFragment();
            ft.replace(R.id.fragment, mediaFragment);
            ft.commit();
        } else {
            mediaFragment = (MediaFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        }
        if (mediaFragment instanceof PhotoViewerFragment) {
            setupMoreMenu(moreButton);
            progressLayout.setVisibility(View.GONE);
        } else {
            moreButton.setText(R.string.details);
            // With the details id, menuClickListener sends a click on this button to showDetails.
            moreButton.setId(R.id.llDetails);
            moreButton.setOnClickListener(menuClickListener);
            progressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the seek bar of the progress row, which is visible only for videos.
     */
    public AppCompatSeekBar getSeekBar() {
        return seekBar;
    }

    public TextView getCurrentDurationView() {
        return currentDurationView;
    }

    public TextView getDurationView() {
        return durationView;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
