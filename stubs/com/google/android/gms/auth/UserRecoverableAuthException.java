// Stand-in for Play services' UserRecoverableAuthException (com.google.android.gms.auth): a token
// needs the user first; getIntent() opens the screen where the user can act (here the sign-in
// stand-in). The Drive client's GoogleAccountCredential catches it by this name.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
