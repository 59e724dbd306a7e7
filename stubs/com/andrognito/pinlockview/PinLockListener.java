// Stand-in for the PinLockView library's listener (com.andrognito.pinlockview): the callbacks
// PinLockView sends while a PIN is typed.
package com.andrognito.pinlockview;

public interface PinLockListener {

    /** The PIN reached the view's PIN length. */
    void onComplete(String pin);

    /** The last digit was deleted. */
    void onEmpty();

    /** A digit was added or deleted and the PIN is neither empty nor complete. */
    void onPinChange(int pinLength, String intermediatePin);
}
