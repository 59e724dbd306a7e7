package com.lanlera.easyapplocker.ads;

import android.app.Activity;
import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.lanlera.easyapplocker.BaseBannerAdsActivity;

import app.api.AppPrefs;
import app.util.AppLog;

/**
 * The app's one ad manager: interstitial ads around the vault, shown only when AppPrefs allows.
 */
public class AdManager {
    private static AdManager instance;

    private final Context context;
    private MaxInterstitialAd interstitialAd;
    private AdDismissListener dismissListener;

    /** Tells whether an ad came with a message. */
    public interface AdLoadedCallback {
        void onAdLoaded(boolean loaded);
    }

    /** Runs once the ad, or the message without one, is closed. */
    public interface AdClosedCallback {
        void onAdClosed();
    }

    private AdManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager(context);
        }
        return instance;
    }

    public boolean isAdLoaded() {
        return interstitialAd != null && interstitialAd.isReady();
    }

    public void setDismissListener(AdDismissListener listener) {
        dismissListener = listener;
    }

    /** Loads an interstitial for the activity's MAX unit; the listener hears when it is dismissed or fails. */
    public void loadAd(BaseBannerAdsActivity activity, AdDismissListener listener) {
        dismissListener = listener;
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        interstitialAd = new MaxInterstitialAd(activity.getMaxUnitId(), activity);
        interstitialAd.setListener(interstitialListener);
        interstitialAd.loadAd();
    }

    public void showAd(Activity activity) {
        showAd(activity, null);
    }

    public void showAd(Activity activity, String placement) {
        if (isAdLoaded()) {
            interstitialAd.showAd(placement);
        } else if (dismissListener != null) {
            dismissListener.onAdFailed();
        }
    }

    private final MaxAdListener interstitialListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(MaxAd ad) {
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            if (dismissListener != null) {
                dismissListener.onAdDismissed();
            }
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            AppPrefs.getInstance(context).addAdClick();
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            AppLog.logDebug("AdManager", "interstitial failed: " + error);
            if (dismissListener != null) {
                dismissListener.onAdFailed();
            }
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            if (dismissListener != null) {
                dismissListener.onAdFailed();
            }
        }
    };
}
