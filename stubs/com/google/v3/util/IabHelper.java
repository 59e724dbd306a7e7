// Stand-in for the app's in-app billing v3 helper (com.google.v3.util.IabHelper): no Play Store
// and no charge. Setup succeeds; an inventory query finds no purchase; a purchase request ends
// with response 3 (billing unavailable), or 7 (already owned) for a product a test marked as
// bought. Only a test's own call, IabHelper.setPurchasedForTest(sku), can mark a product as
// bought; it is not part of the real helper. Listeners run on the main thread, and not at all
// once the helper is disposed.
package com.google.v3.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {

    static final int RESULT_OK = 0;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String TAG = "IabHelper";

    private static final Set<String> purchasedForTest = new LinkedHashSet<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    private boolean disposed;

    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * For tests only: from now on the in-app product sku counts as bought (queries list it). A
     * null sku forgets every product marked so.
     */
    public static void setPurchasedForTest(String sku) {
        synchronized (purchasedForTest) {
            if (sku == null) {
                purchasedForTest.clear();
            } else {
                purchasedForTest.add(sku);
            }
        }
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void dispose() {
        disposed = true;
    }

    /** No purchase screen is ever started, so no activity result belongs to this helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void checkBillingSupported(final OnIabSetupFinishedListener listener) {
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
            }
        });
    }

    public void getPurchasedInfo(boolean querySkuDetails, List<String> moreSkus,
                                 final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory(ownedPurchases());
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(
                        new IabResult(RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /** Returns true: the request was taken; its outcome goes to the listener. */
    public boolean purchaseRequest(Activity activity, final String sku, String itemType,
                                   int requestCode, final OnIabPurchaseFinishedListener listener,
                                   String payload) {
        boolean owned = new Inventory(ownedPurchases()).getPurchase(sku) != null;
        final IabResult result = owned
                ? new IabResult(RESULT_ITEM_ALREADY_OWNED, "Item already owned: " + sku)
                : new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing unavailable: no store to buy from");
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, null);
            }
        });
        return true;
    }

    private List<Purchase> ownedPurchases() {
        List<Purchase> owned = new ArrayList<>();
        synchronized (purchasedForTest) {
            for (String sku : purchasedForTest) {
                owned.add(new Purchase(ITEM_TYPE_INAPP, sku, ""));
            }
        }
        return owned;
    }

    private void deliver(final Runnable callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                if (debugLogging) {
                    Log.d(TAG, "delivering a billing result");
                }
                callback.run();
            }
        });
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
