// Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads): a request for an ad,
// built with AdRequest.Builder; it carries no targeting.
package com.google.android.gms.ads;

public class AdRequest {

    /** The request was fine but no ad was available: the stand-in's only answer. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
