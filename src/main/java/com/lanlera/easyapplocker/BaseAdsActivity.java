/*
 * Adds ad display and media deletion to the base activity. Each interstitial call builds a new
 * AdDialog for the placement and unit id, and the dialog calls back when the ad closes or fails.
 * From API 30, requestMediaDeletion shows the system confirmation for deleting the given
 * MediaStore items with request code 300. When that request returns, the activity sets RESULT_OK
 * and finishes, whether the user confirmed or not.
 */
package com.lanlera.easyapplocker;

import app.api.AppPrefs;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import com.lanlera.easyapplocker.ads.AdDialog;
import com.lanlera.easyapplocker.ads.AdManager;

import java.util.Collection;

public class BaseAdsActivity extends BaseActivity {

    public void showInterstitialAd(String placementId, String adUnitId, AdManager.AdClosedCallback callback) {
        showInterstitialAdWithErrorCallback(placementId, adUnitId, callback, null);
    }

    /**
     * The error callback may be null, as showInterstitialAd passes.
     */
    public void showInterstitialAdWithErrorCallback(String placementId, String adUnitId, AdManager.AdClosedCallback callback, AdManager.AdLoadedCallback errorCallback) {
        AdDialog dialog = new AdDialog(this, placementId, adUnitId, callback, errorCallback);
        AppPrefs.getInstance(appContext).shouldShowAds();
        dialog.show();
    }

    public void showAdWithPlacement(String placementId, String adUnitId, String placement, AdManager.AdClosedCallback callback, AdManager.AdLoadedCallback errorCallback) {
        AdDialog dialog = new AdDialog(this, placementId, adUnitId, callback, errorCallback);
        AppPrefs.getInstance(appContext).shouldShowAds();
        dialog.showWithPlacement(placement);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 300 comes from requestMediaDeletion, and the result code is not checked
        // before finishing.
        if(requestCode==300){
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void requestMediaDeletion(Collection<Uri> uris) {
        // Below API 30 this does nothing and no result is delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                PendingIntent pendingIntent = MediaStore.createDeleteRequest(
                        getContentResolver(),
                        uris
                );
                IntentSender intentSender = pendingIntent.getIntentSender();
                startIntentSenderForResult(intentSender, 300, null, 0, 0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
