// Stand-in for Google's User Messaging Platform entry point (com.google.android.ump): hands out the
// one ConsentInformation of the process; consent is not required, so ads may be requested.
package com.google.android.ump;

import android.content.Context;

public class UserMessagingPlatform {

    private static final ConsentInformation CONSENT_NOT_REQUIRED = new ConsentInformation() {
        @Override
        public boolean canRequestAds() {
            return true;
        }
    };

    public static ConsentInformation getConsentInformation(Context context) {
        return CONSENT_NOT_REQUIRED;
    }
}
