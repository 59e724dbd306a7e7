// Stand-in for Google's User Messaging Platform ConsentInformation (com.google.android.ump): the
// user's ad consent. The stand-in device is in no consent region, so no consent form is needed
// and ads may be requested.
package com.google.android.ump;

public interface ConsentInformation {

    boolean canRequestAds();
}
