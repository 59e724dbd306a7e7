package com.lanlera.easyapplocker.ads;

import android.app.Activity;

/**
 * Shows the interstitial AdManager has loaded, at a placement. The loaded callback (may be null)
 * says whether an ad is shown; the closed callback runs when it is dismissed, or at once when there
 * is none.
 */
public class AdDialog {
    private final Activity activity;
    private final String placementId;
    private final AdManager.AdClosedCallback callback;
    private final AdManager.AdLoadedCallback errorCallback;

    public AdDialog(Activity activity, String placementId, String adUnitId, AdManager.AdClosedCallback callback, AdManager.AdLoadedCallback errorCallback) {
        this.activity = activity;
        this.placementId = placementId;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    public void show() {
        showWithPlacement(placementId);
    }

    public void showWithPlacement(String placement) {
        AdManager adManager = AdManager.getInstance(activity);
        boolean loaded = adManager.isAdLoaded();
        if (errorCallback != null) {
            errorCallback.onAdLoaded(loaded);
        }
        if (!loaded) {
            if (callback != null) {
                callback.onAdClosed();
            }
            return;
        }
        adManager.setDismissListener(new AdDismissListener() {
            @Override
            public void onAdDismissed() {
                if (callback != null) {
                    callback.onAdClosed();
                }
            }

            @Override
            public void onAdFailed() {
                onAdDismissed();
            }
        });
        adManager.showAd(activity, placement);
    }
}
