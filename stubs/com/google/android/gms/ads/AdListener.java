// Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads): the callbacks of an
// AdView. The stand-in only ever calls onAdFailedToLoad, with AdRequest.ERROR_CODE_NO_FILL.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }
}
