package com.lanlera.easyapplocker.vault.cloud;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

/** What CloudUploadFragment asks of the activity that hosts it. */
public interface CloudHostActivity {

    /** Signs in to Google Drive; the host then starts the fragment's sync. */
    void requestDriveAccess();

    /** The credential of the signed-in account, null before sign-in. */
    GoogleAccountCredential getDriveCredential();
}
