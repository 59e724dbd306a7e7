// Stand-in for Play services' GoogleSignIn (com.google.android.gms.auth.api.signin): the
// signed-in account is the one SignInActivity saved in the app's own preferences; no Google
// server is asked. See SignInActivity for how a run names the account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    private static final String PREFS = "google_sign_in_stand_in";
    private static final String KEY_EMAIL = "email";
    static final String EXTRA_EMAIL = "com.google.android.gms.auth.api.signin.EMAIL";

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = prefs(context).getString(KEY_EMAIL, null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context.getApplicationContext(), options);
    }

    /** Reads the result of the sign-in intent (GoogleSignInClient.getSignInIntent()). */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null) {
            return Tasks.forException(new IllegalStateException("Sign-in was cancelled"));
        }
        return Tasks.forResult(new GoogleSignInAccount(email));
    }

    static void save(Context context, String email) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (email == null) {
            editor.remove(KEY_EMAIL);
        } else {
            editor.putString(KEY_EMAIL, email);
        }
        editor.apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
