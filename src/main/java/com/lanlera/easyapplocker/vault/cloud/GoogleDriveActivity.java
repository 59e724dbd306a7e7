/*
 * Base activity that signs the user into Google with the Drive file scope, builds a Drive client
 * and then calls the onDriveReady hook for subclasses. startSignIn uses a silent sign-in when an
 * account is cached, and otherwise launches the interactive sign-in intent. That intent's result
 * comes back through onActivityResult and handleSignInResult. Both paths end in connectDrive,
 * which fills credential and driveService and reports through onConnectionResult. On failure that
 * method shows a toast. resetAccount signs out first and then restarts startSignIn.
 */
package com.lanlera.easyapplocker.vault.cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.lanlera.easyapplocker.BaseActivity;
import com.lanlera.easyapplocker.R;
import app.util.AppLog;

import java.util.Collections;

public class GoogleDriveActivity extends BaseActivity {

  private static final String TAG = "GoogleDriveActivity";
  /**
   * Same scope string is used in every sign-in request and in the OAuth2 credential, so the
   * granted scope and the one Drive calls use match.
   */
  private static final String DRIVE_FILE = "https://www.googleapis.com/auth/drive.file";
  /**
   * Request code that onActivityResult uses to pick out the interactive sign-in result.
   */
  private static final int RC_SIGN_IN = 700;

  protected GoogleSignInAccount signedInAccount;
  /**
   * Stays null until connectDrive succeeds, so getDriveService returns null before onDriveReady
   * has been called.
   */
  protected Drive driveService;
  protected GoogleAccountCredential credential;

  public Drive getDriveService() {
    return driveService;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Called only from the success path of onConnectionResult, after driveService has been built.
   */
  protected void onDriveReady() {
    // Override this
  }

  /**
   * Signs out any previously signed-in account, then starts sign-in again.
   */
  protected void resetAccount() {
    // With a cached account, sign out first; once it completes, onSignOutComplete calls
    // startSignIn, which then finds no cached account and shows the interactive picker.
    if (GoogleSignIn.getLastSignedInAccount(appContext) != null) {
      GoogleSignInOptions signInOptions = new GoogleSignInOptions
                                            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                            .requestEmail()
                                            .requestScopes(new Scope(DRIVE_FILE))
                                            .build();
      GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, signInOptions);
      googleSignInClient.signOut().addOnCompleteListener(this, task -> onSignOutComplete(task));
    } else {
      startSignIn();
    }
  }

  protected void onConnectionResult(boolean success) {
    if (success) {
      // connectDrive has already stored this email; if signedInAccount is null the preference is
      // left as it was, but onDriveReady still runs.
      if (signedInAccount != null) prefs.setGoogleDriveAccount(signedInAccount.getEmail());
      onDriveReady();
    } else {
      Toast.makeText(appContext, R.string.connect_to_google_drive_failed, Toast.LENGTH_LONG).show();
    }
  }

  protected void startSignIn() {
    // check for existing Google Sign In account, if the user is already signed in
    // the GoogleSignInAccount will be non-null.
    if (GoogleSignIn.getLastSignedInAccount(appContext) != null) {
      GoogleSignInOptions signInOptions = new GoogleSignInOptions
                                            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                            .requestEmail()
                                            .requestScopes(new Scope(DRIVE_FILE))
                                            .build();
      GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(appContext, signInOptions);
      // A silent sign-in reuses the cached account without UI; on failure it reports a connection
      // failure instead of falling back to the interactive intent.
      googleSignInClient.silentSignIn().addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
        @Override
        public void onSuccess(GoogleSignInAccount signInAccount) {
          signedInAccount = signInAccount;
          connectDrive(signInAccount);
        }
      })
        .addOnFailureListener(e -> onSilentSignInError(e))
      ;
    } else {
      // Start a sign in request
      GoogleSignInOptions signInOptions = new GoogleSignInOptions
                                            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                            .requestEmail()
                                            .requestScopes(new Scope(DRIVE_FILE))
                                            .build();
      GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);
      // Result is delivered to onActivityResult under RC_SIGN_IN.
      startActivityForResult(client.getSignInIntent(), RC_SIGN_IN);
    }
  }

  /**
   * Handles the `Intent` resulting from the
   * `GoogleSignInClient.getSignInIntent()` call in `startSignIn()`.
   */
  private void handleSignInResult(Intent result) {
    GoogleSignIn.getSignedInAccountFromIntent(result)
      .addOnSuccessListener(signInAccount -> onSignInSuccess(signInAccount))
      .addOnFailureListener(e -> onSignInError(e));
  }

  /**
   * Build a Drive client.
   */
  private void connectDrive(GoogleSignInAccount signInAccount) {
    // The account's name is required for setSelectedAccount below; without it no Drive client is
    // built and failure is reported.
    if (signInAccount == null || signInAccount.getAccount() == null || signInAccount.getAccount().name == null) {
      onConnectionResult(false);
      return;
    }
    prefs.setGoogleDriveAccount(signInAccount.getEmail());
    AppLog.logDebug(TAG, "Signed in as " + signInAccount.getEmail());

    // Use the authenticated account to sign in to the Drive service.
    credential =
      GoogleAccountCredential.usingOAuth2(this, Collections.singleton(DRIVE_FILE));
    credential.setSelectedAccount(signInAccount.getAccount());
    // Building the client makes no network call; token retrieval happens when a Drive request
    // executes.
    driveService =
      new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
        .setApplicationName(getString(R.string.app_name))
        .build();

    onConnectionResult(true);

  }

  private void onSignInSuccess(GoogleSignInAccount signInAccount) {
    signedInAccount = signInAccount;
    connectDrive(signInAccount);
  }

  private void onSignInError(Exception e) {
    AppLog.logError(TAG, "Unable to sign in." + e.toString());
    onConnectionResult(false);
  }

  private void onSilentSignInError(Exception e) {
    AppLog.logError(TAG, "Unable to sign in." + e.toString());
    onConnectionResult(false);
  }

  private void onSignOutComplete(Task<Void> task) {
    startSignIn();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case RC_SIGN_IN:
        // A cancelled picker (any result other than RESULT_OK) or a null intent counts as a failed
        // connection and shows the toast.
        if (resultCode == Activity.RESULT_OK && data != null) {
          handleSignInResult(data);
        } else {
          onConnectionResult(false);
        }
        break;
    }
    // super runs for every request code, so requests this class does not handle still reach the
    // base class.
    super.onActivityResult(requestCode, resultCode, data);
  }

}
