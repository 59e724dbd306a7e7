// Stand-in for Play services' GoogleAuthUtil (com.google.android.gms.auth), the sign-in service
// that hands OAuth tokens to the Drive client's GoogleAccountCredential (getToken before each
// request, clearToken after a 401). A token is given only for the account signed in through the
// sign-in stand-in (GoogleSignIn.getLastSignedInAccount) and an "oauth2:" scope; otherwise the
// user has to sign in first (UserRecoverableAuthException with the sign-in intent). Tokens are
// made here (random), kept per account and scope until cleared; no Google server is asked.
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.SignInActivity;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public final class GoogleAuthUtil {

    private static final Map<String, String> TOKENS = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private GoogleAuthUtil() {
    }

    public static synchronized String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (scope == null || !scope.startsWith("oauth2:")) {
            throw new GoogleAuthException("Unknown scope: " + scope);
        }
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (accountName == null || account == null || !accountName.equals(account.getEmail())) {
            throw new UserRecoverableAuthException("NeedPermission",
                    new Intent(context, SignInActivity.class));
        }
        String key = accountName + " " + scope;
        String token = TOKENS.get(key);
        if (token == null) {
            token = "stand-in-" + Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
            TOKENS.put(key, token);
        }
        return token;
    }

    public static synchronized void clearToken(Context context, String token)
            throws GoogleAuthException, IOException {
        TOKENS.values().remove(token);
    }
}
