package app.api;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.lanlera.easyapplocker.BaseAdsActivity;
import com.lanlera.easyapplocker.ads.AdManager;

import java.util.ArrayList;

/**
 * Base of the vault screens that move media in and out: message and confirm dialogs (a message is
 * followed by the interstitial, if one is loaded) and the deletion of the originals on API 30 and
 * above, whose answer (request 300) finishes the screen.
 */
public class MediaVaultActivity extends BaseAdsActivity {
    protected Context context;

    public interface ConfirmCallback {
        void onConfirm(boolean confirmed);
    }

    public interface CancelCallback {
        void onCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }

    public void showMessageDialog(String message, String title, AdManager.AdLoadedCallback loadedCallback, AdManager.AdClosedCallback closedCallback) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        showInterstitialAdWithErrorCallback(null, null, closedCallback, loadedCallback))
                .create().show();
    }

    public void showConfirmDialog(String message, String positiveText, String negativeText, ConfirmCallback onPositive, CancelCallback onNegative) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText, (dialog, which) -> onPositive.onConfirm(true))
                .setNegativeButton(negativeText, (dialog, which) -> onNegative.onCancel())
                .create().show();
    }

    /** Asks the user to delete the originals through the media store; false when it cannot be asked. */
    protected boolean deleteOriginalFiles(ArrayList<Uri> uris) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || uris.isEmpty()) {
            return false;
        }
        requestMediaDeletion(uris);
        return true;
    }
}
