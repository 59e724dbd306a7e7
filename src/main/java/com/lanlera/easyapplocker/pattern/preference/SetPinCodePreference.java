/*
 * A settings entry that opens SetPinActivity when clicked. It implements the shared-preference
 * listener with an empty callback and has no register call of its own.
 */
package com.lanlera.easyapplocker.pattern.preference;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.lanlera.easyapplocker.SetPinActivity;

public class SetPinCodePreference extends Preference implements SharedPreferences.OnSharedPreferenceChangeListener {


    public SetPinCodePreference(Context context) {
        super(context);
    }

    public SetPinCodePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SetPinCodePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SetPinCodePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onClick() {
        // No extras are added, so SetPinActivity gets no change_unlock_mode flag from here.
        getContext().startActivity(new Intent(getContext(), SetPinActivity.class));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }
}
