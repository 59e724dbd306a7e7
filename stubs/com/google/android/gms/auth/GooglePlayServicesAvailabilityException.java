// Stand-in for Play services' GooglePlayServicesAvailabilityException (com.google.android.gms.auth):
// Play services themselves are missing or out of date. The stand-ins never lack them, so nothing
// throws it; the Drive client's GoogleAccountCredential catches it by this name.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private final int connectionStatusCode;

    GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
