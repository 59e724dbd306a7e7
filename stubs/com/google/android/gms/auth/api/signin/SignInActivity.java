// Stand-in for the Play services sign-in screen that GoogleSignInClient.getSignInIntent() opens:
// it shows nothing and signs in the account that the run names in the system property
// "stub.google.account" (an e-mail address, set by a test or the start command). It saves that
// account (GoogleSignIn.getLastSignedInAccount) and returns RESULT_OK with it; with no account
// named it returns RESULT_CANCELED. Declared in the app's manifest.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {

    private static final String ACCOUNT_PROPERTY = "stub.google.account";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String email = System.getProperty(ACCOUNT_PROPERTY, "").trim();
        if (email.contains("@")) {
            GoogleSignIn.save(this, email);
            setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, email));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
