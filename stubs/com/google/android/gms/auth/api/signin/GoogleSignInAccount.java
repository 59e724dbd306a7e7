// Stand-in for Play services' GoogleSignInAccount (com.google.android.gms.auth.api.signin): the
// signed-in Google account, known by its e-mail address.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public Account getAccount() {
        return new Account(email, "com.google");
    }
}
