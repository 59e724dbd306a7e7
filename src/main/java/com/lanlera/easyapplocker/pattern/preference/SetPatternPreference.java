/*
 * A settings entry for the lock pattern that opens the set-pattern screen through PatternPrefs on
 * click. It disables its dependent preferences while PatternPrefs reports no stored pattern.
 * Between attach and removal it listens to the default SharedPreferences. When the
 * pref_key_pattern_sha1 key changes, it refreshes its own view and re-evaluates its dependents
 * without the settings screen being reopened.
 */
package com.lanlera.easyapplocker.pattern.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import app.util.PatternPrefs;

public class SetPatternPreference extends Preference implements SharedPreferences.OnSharedPreferenceChangeListener {

    @TargetApi(21)
    public SetPatternPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        // Paired with the unregister call in onPrepareForRemoval(). While registered, changes to the saved pattern
        // refresh this entry.
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);

    }

    public SetPatternPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SetPatternPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SetPatternPreference(Context context) {
        super(context);
    }



    @Override
    public boolean shouldDisableDependents() {
        // Dependents are disabled when either the base class says so or no pattern is stored. For
        // example, an enabled entry with no saved pattern still returns true.
        return super.shouldDisableDependents() || !PatternPrefs.hasPattern(getContext());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(TextUtils.equals(key, "pref_key_pattern_sha1")) {
            // notifyChanged redraws this entry, then notifyDependencyChange pushes the new disable
            // state to the preferences that depend on it; changes to other keys are ignored.
            notifyChanged();
            notifyDependencyChange(shouldDisableDependents());
        }
    }

    @Override
    protected void onClick() {
        PatternPrefs.startSetPatternActivity(getContext());
    }

    @Override
    protected void onPrepareForRemoval() {
        super.onPrepareForRemoval();
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
    }
}
