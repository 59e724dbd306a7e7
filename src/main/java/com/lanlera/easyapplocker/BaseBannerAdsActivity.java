/*
 * Adds a bottom banner to the base activity. attachBanner remembers the container and loads either
 * an AppLovin MAX banner or an AdMob adaptive banner, each sized to the screen. The container is
 * shown or hidden when an ad loads, depending on whether prefs allow ads, and an open or click is
 * counted with prefs.addAdClick. onPause and onResume stop and restart MAX auto-refresh, onResume
 * hides the container when ads are off, and onDestroy releases both views.
 */
package com.lanlera.easyapplocker;

import app.api.AppPrefs;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Subclasses supply the unit ids. attachBanner chooses AppLovin MAX or AdMob according to
 * AppPrefs.useMaxAds.
 */
public abstract class BaseBannerAdsActivity extends BaseActivity {

    protected MaxAdView maxBannerView;
    protected ViewGroup bannerContainer;
    protected AdView adMobBannerView;
    protected ConsentInformation consentInfo;

    public abstract String getAdMobUnitId();

    public abstract String getMaxUnitId();

    /**
     * A null container is accepted: the view is still created and loaded but not added to any
     * layout. The adaptive size must be set before loadAd.
     */
    private AdView loadAdMobBanner(String adUnitId,final ViewGroup container){
        adMobBannerView = new AdView(this);
        adMobBannerView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (prefs.shouldShowAds()) {
                    container.setVisibility(View.VISIBLE);
                } else {
                    container.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                // AdMob reports a click as the ad being opened, so the click is counted here.
                prefs.addAdClick();
            }
        });
        adMobBannerView.setAdUnitId(adUnitId);
        if (container != null) {
            container.addView(adMobBannerView);
        }
        adMobBannerView.setAdSize(createAdaptiveBannerSize());
        AdRequest adRequest = new AdRequest.Builder().build();
        // Load an ad into the AdView.
        adMobBannerView.loadAd(adRequest);
        return adMobBannerView;
    }

    /**
     * The container must not be null. Its old children are removed and any previous MAX view is
     * destroyed, so repeated calls leave exactly one banner.
     */
    private void loadMaxBanner(String adUnitId,final ViewGroup container){
        container.removeAllViews();
        if (maxBannerView != null) {
            maxBannerView.destroy();
        }
        bannerContainer = container;
        maxBannerView = new MaxAdView( adUnitId, this );
        maxBannerView.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdLoaded(final MaxAd maxAd) {
                if (prefs.shouldShowAds()) {
                    container.setVisibility(View.VISIBLE);
                } else {
                    container.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdDisplayed(final MaxAd maxAd) {
            }

            @Override
            public void onAdClicked(final MaxAd maxAd) {
                prefs.addAdClick();
            }

            @Override
            public void onAdHidden(final MaxAd maxAd) {

            }

            @Override
            public void onAdLoadFailed(final String adUnitId, final MaxError error) {

            }

            @Override
            public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {

            }

            @Override
            public void onAdExpanded(final MaxAd ad) {

            }

            @Override
            public void onAdCollapsed(final MaxAd ad) {

            }
        });
        // The adaptive banner height is given in dp and converted to pixels for a full-width
        // layout.
        int heightDp = MaxAdFormat.BANNER.getAdaptiveSize( BaseBannerAdsActivity.this ).getHeight();
        int heightPx = AppLovinSdkUtils.dpToPx( appContext, heightDp );
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, heightPx );
        layoutParams.gravity = Gravity.CENTER;
        maxBannerView.setLayoutParams( layoutParams );
        maxBannerView.setGravity( Gravity.CENTER );
        maxBannerView.setExtraParameter( "adaptive_banner", "true" );
        container.addView(maxBannerView);
        maxBannerView.loadAd();

    }

    // Create AdSize using screen width.
    public AdSize createAdaptiveBannerSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        // The width is converted from pixels to dp: 1080 px at density 2.625 gives 411 dp.
        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * With MAX, nothing loads until the SDK has initialized. The container is still saved so
     * onResume can hide it when ads are disabled.
     */
    public void attachBanner(ViewGroup container) {
        this.bannerContainer=container;
        if(AppPrefs.useMaxAds){
            if(!AppLovinSdk.getInstance(this).isInitialized())return;
            loadMaxBanner(getMaxUnitId(),container);
        }else{
            loadAdMobBanner(getAdMobUnitId(), container);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The consent information is fetched on each creation and kept in consentInfo.
        consentInfo = UserMessagingPlatform.getConsentInformation(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (maxBannerView != null) {
            maxBannerView.destroy();
            maxBannerView=null;
        }
        if(adMobBannerView!=null){
            adMobBannerView.destroy();
            adMobBannerView=null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (maxBannerView != null) {
            // Stopping refresh while paused avoids requesting MAX banners that are not visible;
            // onResume restarts it.
            maxBannerView.stopAutoRefresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad setting is checked again on every resume, so a change made on another screen
        // hides the banner here.
        hideContainerIfAdsDisabled(bannerContainer);
        if (maxBannerView != null) {
            maxBannerView.startAutoRefresh();
        }
    }

}
