/*
 * A settings entry whose click opens SetGestureActivity. While attached to the hierarchy it
 * registers itself as a listener on the default shared preferences, and it unregisters on removal.
 * Its change callback takes no action, and shouldDisableDependents defers entirely to the base
 * class.
 */
package com.lanlera.easyapplocker.pattern.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.lanlera.easyapplocker.SetGestureActivity;

/**
 * Implementing the listener interface lets this same object be registered on the default
 * SharedPreferences in onAttachedToHierarchy.
 */
public class SetGesturePreference extends Preference implements SharedPreferences.OnSharedPreferenceChangeListener {
    @TargetApi(21)
    public SetGesturePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        // Paired with the unregister call in onPrepareForRemoval(). Without that call the preferences would keep a
        // reference to this object.
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    protected void onPrepareForRemoval() {
        super.onPrepareForRemoval();
        // Uses the same default preferences and the same object as the register call, so that
        // registration is the one removed.
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
    }

    public SetGesturePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SetGesturePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SetGesturePreference(Context context) {
        super(context);
    }

    @Override
    public boolean shouldDisableDependents() {
        return super.shouldDisableDependents();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    @Override
    protected void onClick() {
        // No extras are passed, unlike the unlock-mode entry, which adds change_unlock_mode.
        getContext().startActivity(new Intent(getContext(), SetGestureActivity.class));
    }
}
