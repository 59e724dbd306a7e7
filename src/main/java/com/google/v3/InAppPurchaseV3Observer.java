/*
 * Forwards billing results to an Android Handler: postPurchaseStateChange queues a task on the
 * handler's thread, which maps the result's response code to an empty message code. A null handler
 * silently drops results.
 */
package com.google.v3;

import android.os.Handler;

import com.google.v3.util.IabResult;
import app.util.AppLog;

public class InAppPurchaseV3Observer {
    private Handler mHandler;

    public InAppPurchaseV3Observer(Handler handler) {
        mHandler = handler;
    }

    // Translates the billing response code into a handler message code
    private void onPurchaseStateChange(IabResult mIabResult) {
        AppLog.logDebug("InAppPurchaseV3Observer", "InAppBillingService purchaseResponse， purchaseState=" + mIabResult.getResponse());
        // Codes 3, 4 and any unlisted code send -200, while 5 and 6 send -300; for example,
        // response 1 sends message 0.
        switch (mIabResult.getResponse()) {
            case 0:
                mHandler.sendEmptyMessage(100);
                break;
            case 1:
                mHandler.sendEmptyMessage(0);
                break;
            case 3:
            case 4:
                mHandler.sendEmptyMessage(-200);
                break;
            case 5:
            case 6:
                mHandler.sendEmptyMessage(-300);
                break;
            default:
                mHandler.sendEmptyMessage(-200);
                break;
        }
    }

    public void postPurchaseStateChange(final IabResult mIabResult) {
        if (mHandler != null)
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the handler's looper thread, not on the caller's thread.
                    onPurchaseStateChange(mIabResult);
                }
            });
    }
}
