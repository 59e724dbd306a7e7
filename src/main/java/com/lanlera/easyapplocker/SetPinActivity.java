package com.lanlera.easyapplocker;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;

import app.api.AppPrefs;

/**
 * Sets the PIN code: it is entered, then entered again to confirm, and saved where the PIN lock
 * reads it (AppPrefs.getPinCode). Started with "change_unlock_mode" it also makes PIN the unlock
 * mode.
 */
public class SetPinActivity extends BaseActivity {
    private TextView messageText;
    private PinLockView pinLockView;
    /** The first entry, waiting for its confirmation; null while the first entry is made. */
    private String firstPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_pin);
        setTitle(R.string.set_pin_code);
        messageText = findViewById(R.id.pl_message_text);
        messageText.setText(R.string.enter_new_pin);
        pinLockView = findViewById(R.id.pin_lock_view);
        pinLockView.attachIndicatorDots((IndicatorDots) findViewById(R.id.indicator_dots));
        pinLockView.setShowDeleteButton(true);
        pinLockView.setPinLockListener(new PinLockListener() {
            @Override
            public void onComplete(String pin) {
                onPinEntered(pin);
            }

            @Override
            public void onEmpty() {
            }

            @Override
            public void onPinChange(int pinLength, String intermediatePin) {
            }
        });
    }

    private void onPinEntered(String pin) {
        pinLockView.resetPinLockView();
        if (firstPin == null) {
            firstPin = pin;
            messageText.setText(R.string.confirm_pin);
        } else if (firstPin.equals(pin)) {
            AppPrefs.getInstance(appContext).setPinCode(pin);
            if (getIntent().getBooleanExtra("change_unlock_mode", false)) {
                AppPrefs.getInstance(appContext).setUnlockMode("2");
            }
            Toast.makeText(this, R.string.pin_saved, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            firstPin = null;
            messageText.setText(R.string.pin_mismatch);
        }
    }
}
