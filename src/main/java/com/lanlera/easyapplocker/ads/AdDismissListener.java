package com.lanlera.easyapplocker.ads;

/**
 * Hears the end of an interstitial of AdManager: dismissed by the user, or failed to load or show.
 */
public interface AdDismissListener {
    void onAdDismissed();

    void onAdFailed();
}
