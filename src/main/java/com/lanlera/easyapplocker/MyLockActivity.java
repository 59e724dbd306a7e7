/*
 * Lock screen built on LockActivity that reads launch extras to decide whether to ask for an
 * unlock and what to do after one. A reset or call launch skips the lock. A notification launch
 * either turns the app lock on and opens MainActivity, or turns it off and refreshes the widget
 * and, below API 34, the status notification. Any other unlock opens MainActivity. The options
 * menu switches between the pattern, gesture and PIN fragments, hides the entry for the mode
 * already shown and drops gesture or PIN when that mode is not set up.
 */
package com.lanlera.easyapplocker;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import app.api.AnalyticsTracker;
import app.api.AppPrefs;

import app.lock.fragment.GestureLockFragment;
import app.lock.fragment.PatternLockFragment;
import app.lock.fragment.PinLockFragment;

import app.util.StorageUtils;

public class MyLockActivity extends LockActivity {

	private boolean resetRequested = false;
	private boolean fromNotification = false;
	private boolean enableRequested = false;
	private boolean fromCall = false;
	@Override
	protected boolean isLockRequired() {
		if (resetRequested) {
			return false;
		}
		if(fromCall) {
			return false;
		}
		return super.isLockRequired();
	}

	@Override
	protected void onUnlockedExtra() {
		super.onUnlockedExtra();
		if (fromNotification) {
			if (enableRequested) {
				AppPrefs.getInstance(appContext).setLockEnabled(true);
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
			} else {
				AppPrefs.getInstance(appContext).setLockEnabled(false);
				// Below API 34 the status notification is rebuilt so that it shows the lock as
				// off.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
					StorageUtils.buildStatusNotification(appContext);// update notification
				}
				QuickSwitchWidget.update(appContext);
				Toast.makeText(this, R.string.lock_off, Toast.LENGTH_SHORT).show();
			}
		} else {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		}
	}
	@Override
	public void onBackPressed() {
		// Back sends the whole task to the background and closes this screen, instead of the
		// default back behaviour.
		moveTaskToBack(true);
		finish();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Extras are read before super.onCreate, so the overrides here, such as isLockRequired,
		// already see them if the base class calls them during setup.
		fromNotification = getIntent().getBooleanExtra("fromNotify", false);
		enableRequested = getIntent().getBooleanExtra("enable", false);
		fromCall = getIntent().getBooleanExtra("fromCall", false);
		resetRequested = getIntent().getBooleanExtra("fromReset", false);
		super.onCreate(savedInstanceState);
		// A reset launch shows the default fragment, the same one the pattern menu item shows.
		if (resetRequested) {
			showDefaultFragment();
		}
		// Only turning the lock off changes the toolbar title; enabling keeps the default title.
		if (fromNotification) {
			if (!enableRequested) {
				toolbarText.setText(R.string.turn_off_applock);
			}
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_lock, menu);
		// Modes with no gesture or PIN configured are removed, so the null checks in
		// onPrepareOptionsMenu skip them.
		if(!hasUnlockGesture()) {
			menu.removeItem(R.id.menu_gesture_mode);
		}
		if(TextUtils.isEmpty(AppPrefs.getInstance(appContext).getPinCode())){
			menu.removeItem(R.id.menu_pin_mode);
		}
		return true;
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only the reset and call flags are refreshed here; fromNotification and enableRequested
		// keep their values from onCreate.
		resetRequested = intent.getBooleanExtra("fromReset", false);
		fromCall = intent.getBooleanExtra("fromCall", false);
		if (resetRequested) {
			showDefaultFragment();
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.menu_gesture_mode:
				showGestureFragment();
				return true;
			case R.id.menu_pattern_mode:
				showDefaultFragment();
				return true;
			case R.id.action_settings:
				// The settings item logs this event and opens the forgotten-password screen.
				AnalyticsTracker.getInstance(appContext).logEvent("forgotten_pattern");
				final Intent intent = new Intent(this, ForgotPasswordActivity.class);
				startActivity(intent);
				return true;
			case R.id.menu_pin_mode:
				showPinFragment();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Returning false while no fragment is shown keeps the menu from being displayed.
		if(contentFragment==null){
			return false;
		}
		if(menu==null){
			return false;
		}
		// Hides the entry for the current fragment's own mode and shows the other two.
		if(contentFragment instanceof PatternLockFragment) {
			if (null != menu
							.findItem(R.id.menu_pattern_mode)) {
				menu.findItem(R.id.menu_pattern_mode)
								.setVisible(false);
			}
			if (null != menu
							.findItem(R.id.menu_gesture_mode)) {
				menu.findItem(R.id.menu_gesture_mode)
								.setVisible(true);
			}
			if (null != menu
							.findItem(R.id.menu_pin_mode)) {
				menu.findItem(R.id.menu_pin_mode)
								.setVisible(true);
			}
		} else if(contentFragment instanceof GestureLockFragment) {
			if (null != menu
							.findItem(R.id.menu_gesture_mode)) {
				menu.findItem(R.id.menu_gesture_mode)
								.setVisible(false);
			}
			if (null != menu
							.findItem(R.id.menu_pattern_mode)) {
				menu.findItem(R.id.menu_pattern_mode)
								.setVisible(true);
			}
			if (null != menu
							.findItem(R.id.menu_pin_mode)) {
				menu.findItem(R.id.menu_pin_mode)
								.setVisible(true);
			}
		} else if(contentFragment instanceof PinLockFragment) {
			if (null != menu
							.findItem(R.id.menu_pin_mode)) {
				menu.findItem(R.id.menu_pin_mode)
								.setVisible(false);
			}
			if (null != menu
							.findItem(R.id.menu_pattern_mode)) {
				menu.findItem(R.id.menu_pattern_mode)
								.setVisible(true);
			}
			if (null != menu
							.findItem(R.id.menu_gesture_mode)) {
				menu.findItem(R.id.menu_gesture_mode)
								.setVisible(true);
			}
		}
		return true;
	}
}
