/*
 * A list preference for choosing how apps are unlocked, where stored "1" means gesture, "2" means
 * PIN, and any other value shows as pattern in the summary. Choosing gesture or PIN before one is
 * set up starts SetGestureActivity or SetPinActivity with change_unlock_mode and rejects the
 * choice. While attached, it listens to the default SharedPreferences to refresh itself and
 * re-sync the selected index from AppPrefs. The summary is always computed from AppPrefs, not from
 * this list's own value.
 */
package com.lanlera.easyapplocker.pattern.preference;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.lanlera.easyapplocker.R;
import com.lanlera.easyapplocker.SetGestureActivity;
import com.lanlera.easyapplocker.SetPinActivity;

import java.util.ArrayList;

import app.api.AppPrefs;

public class UnlockModePreference extends ListPreference implements SharedPreferences.OnSharedPreferenceChangeListener {
    public UnlockModePreference(Context context) {
        super(context);
    }

    public UnlockModePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UnlockModePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public UnlockModePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private boolean hasUnlockGesture() {
        // Loads the private gesture store on each call. The "unlock" entry counts as set only when
        // it holds at least one gesture, and a missing entry (null list) counts as none.
        GestureLibrary store = GestureLibraries.fromPrivateFile(getContext(), "gestureStore");
        store.load();
        ArrayList<Gesture> gestures = store.getGestures("unlock");
        return gestures != null && gestures.size() > 0;
    }

    private boolean hasPinCode() {
        // An empty or null PIN from AppPrefs means no PIN is set.
        return !TextUtils.isEmpty(AppPrefs.getInstance(getContext()).getPinCode());
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
        setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String unlockMode = (String) newValue;
                // Picking "1" with an empty gesture store opens SetGestureActivity and returns
                // false, so the list keeps its previous value. Picking "2" with a PIN already
                // stored returns true at once. Any other value is accepted without a check.
                if (unlockMode.equals("1")) {
                    if (!hasUnlockGesture()) {
                        getContext().startActivity(new Intent(getContext(), SetGestureActivity.class).putExtra("change_unlock_mode", true));
                        return false;
                    }
                } else if (unlockMode.equals("2")) {
                    if (!hasPinCode()) {
                        getContext().startActivity(new Intent(getContext(), SetPinActivity.class).putExtra("change_unlock_mode", true));
                        return false;
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void onDetached() {
        // Pairs with the register call in onAttachedToHierarchy, so the listener is dropped on
        // detach.
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDetached();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (TextUtils.equals(key, "unlock_mode")) {
            notifyChanged();
            notifyDependencyChange(shouldDisableDependents());
        }
        // Runs for every key change, not only unlock_mode. Stored mode "1" passes 1 to setValueIndex and "2"
        // passes 2; other modes make no call.
        if (AppPrefs.getInstance(getContext()).getUnlockMode().equals("1")) {
            setValueIndex(1);
        } else if (AppPrefs.getInstance(getContext()).getUnlockMode().equals("2")) {
            setValueIndex(2);
        }
    }

    @Override
    public CharSequence getSummary() {
        Context context = getContext();
        String unlockMode = AppPrefs.getInstance(getContext()).getUnlockMode();
        String mode;
        // AppPrefs is read each time the summary is requested. For example, stored "2" yields the
        // pin_code_lock string.
        if (unlockMode.equals("1")) {
            mode = context.getString(R.string.gesture_lock);
        } else if (unlockMode.equals("2")) {
            mode = context.getString(R.string.pin_code_lock);
        } else {
            mode = context.getString(R.string.pattern_lock);
        }
        return mode;
    }


}
