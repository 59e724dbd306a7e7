// Stand-in for the PinLockView library's PinLockView (com.andrognito.pinlockview): a numeric
// keypad (1-9, 0 and a delete key) that builds a PIN of 4 digits and reports it through a
// PinLockListener and an attached IndicatorDots.
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PinLockView extends LinearLayout {

    static final int DEFAULT_PIN_LENGTH = 4;
    // Key order on the pad, row by row; the slot before 0 stays empty.
    private static final int[] ORDERED = {1, 2, 3, 4, 5, 6, 7, 8, 9, 0};

    private final List<Button> digitKeys = new ArrayList<>();
    private Button deleteKey;
    private final int pinLength = DEFAULT_PIN_LENGTH;
    private String pin = "";
    private boolean random;
    private PinLockListener listener;
    private IndicatorDots indicatorDots;

    public PinLockView(Context context) {
        this(context, null);
    }

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int keyHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64,
                getResources().getDisplayMetrics());
        LinearLayout row = null;
        for (int slot = 0; slot < 12; slot++) {
            if (slot % 3 == 0) {
                row = new LinearLayout(context);
                row.setOrientation(HORIZONTAL);
                // 64 dp rows, sharing out any extra height the layout gives the pad.
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, keyHeight, 1));
            }
            Button key = new Button(context, null, android.R.attr.borderlessButtonStyle);
            key.setGravity(Gravity.CENTER);
            key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
            row.addView(key, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            if (slot == 9) {
                key.setVisibility(INVISIBLE);
            } else if (slot == 11) {
                deleteKey = key;
                key.setText("\u232B");
                key.setContentDescription("Delete");
                key.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDeleteClicked();
                    }
                });
            } else {
                digitKeys.add(key);
                key.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDigitClicked(((Button) v).getText().toString());
                    }
                });
            }
        }
        layoutKeys();
    }

    public void setPinLockListener(PinLockListener listener) {
        this.listener = listener;
    }

    public void setShowDeleteButton(boolean show) {
        deleteKey.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    /** With random on, the digits are put on the keys in a new random order. */
    public void setRandom(boolean random) {
        this.random = random;
        layoutKeys();
    }

    public void attachIndicatorDots(IndicatorDots dots) {
        indicatorDots = dots;
        dots.setPinLength(pinLength);
        dots.updateDot(pin.length());
    }

    /** Clears the PIN without calling the listener; a random pad is shuffled again. */
    public void resetPinLockView() {
        pin = "";
        if (indicatorDots != null) {
            indicatorDots.updateDot(0);
        }
        if (random) {
            layoutKeys();
        }
    }

    private void layoutKeys() {
        List<Integer> digits = new ArrayList<>();
        for (int d : ORDERED) {
            digits.add(d);
        }
        if (random) {
            Collections.shuffle(digits);
        }
        for (int i = 0; i < digitKeys.size(); i++) {
            digitKeys.get(i).setText(String.valueOf(digits.get(i)));
        }
    }

    private void onDigitClicked(String digit) {
        // A complete PIN takes no more digits until it is deleted or the view is reset.
        if (pin.length() >= pinLength) {
            return;
        }
        pin = pin + digit;
        if (indicatorDots != null) {
            indicatorDots.updateDot(pin.length());
        }
        if (listener == null) {
            return;
        }
        if (pin.length() == pinLength) {
            listener.onComplete(pin);
        } else {
            listener.onPinChange(pin.length(), pin);
        }
    }

    private void onDeleteClicked() {
        if (pin.isEmpty()) {
            return;
        }
        pin = pin.substring(0, pin.length() - 1);
        if (indicatorDots != null) {
            indicatorDots.updateDot(pin.length());
        }
        if (listener == null) {
            return;
        }
        if (pin.isEmpty()) {
            listener.onEmpty();
        } else {
            listener.onPinChange(pin.length(), pin);
        }
    }
}
