// Stand-in for AppLovin MAX's MaxAdView (com.applovin.mediation.ads): a banner view that never
// gets an ad. Each loadAd() reports onAdLoadFailed to the listener on the main thread (unless the
// view was destroyed first); the view stays empty and nothing reaches a network.
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

public class MaxAdView extends RelativeLayout {

    private final String adUnitId;
    private MaxAdViewAdListener listener;
    private boolean destroyed;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    /** Extra parameters tune how a served ad is shown; with no ad served they change nothing. */
    public void setExtraParameter(String key, String value) {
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

    /** Auto refresh reloads a shown ad; with no ad ever shown there is nothing to reload. */
    public void startAutoRefresh() {
    }

    public void stopAutoRefresh() {
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        removeAllViews();
    }
}
