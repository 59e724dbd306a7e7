// Stand-in for AppLovin MAX's MaxInterstitialAd (com.applovin.mediation.ads): a full-screen ad that
// never arrives. Each loadAd() reports onAdLoadFailed to the listener on the main thread (unless
// the ad was destroyed first), so isReady() stays false and showAd() has nothing to show. Nothing
// reaches a network.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

public class MaxInterstitialAd {

    private final String adUnitId;
    private MaxAdListener listener;
    private boolean destroyed;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null) {
                    return;
                }
                listener.onAdLoadFailed(adUnitId, new MaxError() {
                    @Override
                    public String toString() {
                        return "MaxError{code=204, message=No Fill (the stand-in serves no ads)}";
                    }
                });
            }
        });
    }

    /** No ad is ever loaded. */
    public boolean isReady() {
        return false;
    }

    /** Shows the loaded ad; the stand-in never has one, so nothing is shown. */
    public void showAd(String placement) {
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
