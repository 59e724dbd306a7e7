/*
 * A switch for uninstall protection that can only be turned on once the app's accessibility
 * service is enabled. When attached, it builds an AccessibilityGuide from the hosting Activity,
 * registers as a default SharedPreferences listener and installs a change listener. Enabling while
 * the service is off opens the guide dialog and rejects the change. Turning the switch off is
 * never blocked.
 */
package com.lanlera.easyapplocker.pattern.preference;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.lanlera.easyapplocker.MyAccessibilityService;

import app.api.AccessibilityGuide;

public class UninstallProtectPreference extends SwitchPreferenceCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set to true whenever the guide dialog is shown for a rejected enable.
     */
    boolean awaitingAccessibility = false;
    /**
     * Built in onAttachedToHierarchy, so it is null before the preference is attached.
     */
    AccessibilityGuide accessibilityGuide;

    public UninstallProtectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        // The preference context must be an Activity. Any other context throws
        // ClassCastException here.
        accessibilityGuide = new AccessibilityGuide((Activity) getContext());
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);

        setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isChecked = (boolean) newValue;
                // Turning protection on needs the accessibility service; guide the user there first.
                if (!MyAccessibilityService.isAccessibilityServiceEnabled(getContext()) && isChecked) {
                    awaitingAccessibility = true;
                    accessibilityGuide.showGuideDialog();
                    // Returning false keeps the switch unchecked, so it must be toggled again once
                    // the service is on.
                    return false;
                }

                return true;
            }
        });
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    @Override
    protected void onClick() {
        super.onClick();

    }

}
