/*
 * Wraps in-app billing in static calls that share one IabHelper and one purchase observer.
 * isSupportV3Billing checks whether billing is supported, saves the outcome to AppPrefs and, on
 * success, queries inventory. The inventory listener sets the premium flag and posts an
 * InventoryQueriedEvent. requestPurchase registers a Handler-backed observer and starts a purchase
 * whose listener checks the payload, updates premium and notifies the observer. Each completed
 * flow calls unBindService, so the next entry point builds a fresh helper through setUp.
 */
package com.google.v3.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.v3.InAppPurchaseV3Observer;
import com.lanlera.easyapplocker.MainActivity;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import app.api.AppPrefs;
import app.util.AppLog;

public class InAppBillingUtil {

	/**
	 * Created lazily by setUp whenever a public entry point finds it null, and disposed and nulled
	 * by unBindService when a flow finishes.
	 */
	private static IabHelper mHelper = null;
	public static final String TAG = "InAppBillingUtil";
	/**
	 * Request code handed to purchaseRequest for every purchase flow.
	 */
	public static final int RC_REQUEST = 10001;
	private static InAppPurchaseV3Observer mInAppPurchaseV3Observer;

	public static boolean getIsSupportSubs(Context context) {
		return AppPrefs.getInstance(context).isSupportSubs();
	}

	/**
	 * Returns false when no helper exists, for example after a flow has already ended through
	 * unBindService.
	 */
	public static boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (mHelper == null)
			return false;
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	public static void isSupportV3Billing(final Context context) {
		if (mHelper == null) {
			setUp(context);
		}

		mHelper.checkBillingSupported(new IabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(IabResult result) {
				AppLog.logDebug(TAG, "InAppBillingUtilSetup finished.");
				// Response 9 also clears the support-subs flag before the success check.
				if (result.mResponse == 9) {
					AppPrefs.getInstance(context).setSupportSubs(false);
				}

				// The result is stored as the billing-supported flag before branching. Failure
				// records false and tears the helper down. Success chains into an inventory query
				// with a null product, which makes the listener check all purchases.
				boolean isSubSCheckSAuc = result.isSuccess();
				AppPrefs.getInstance(context).setSupportBilling(isSubSCheckSAuc);
				if (!isSubSCheckSAuc || mHelper == null) {
					AppLog.logDebug(TAG, "InAppBillingUtilSetup failed. The problem is:"
							+ result);
					unBindService();
					return;
				} else {
					queryInventoryAsync(context, null);
					AppLog.logDebug(TAG, "InAppBillingUtilSetup successful.");
				}
			}
		});
	}

	private static void purchaseResponse(IabResult result) {
		if (mInAppPurchaseV3Observer != null) {
			mInAppPurchaseV3Observer.postPurchaseStateChange(result);
		}
	}

	public static void queryInventoryAsync(Context context, String productId) {
		if (mHelper == null) {
			setUp(context);
		}
		mHelper.getPurchasedInfo(false, null,
				new QueryInventoryFinishedListener(context, productId));
	}

	private static void registerObserver(Handler handler) {
		// Replaced on every purchase request, so only the latest handler receives
		// purchaseResponse.
		mInAppPurchaseV3Observer = new InAppPurchaseV3Observer(handler);
	}

	public static boolean requestPurchase(Activity activity, String sku,
			String dePayload, Handler handler) {
		registerObserver(handler);
		if (mHelper == null) {
			setUp(activity.getApplicationContext());
		}
		// Items are always requested with type "inapp". dePayload is sent with the request and
		// also kept in the listener to compare against the returned purchase.
		return mHelper.purchaseRequest(activity, sku, "inapp", RC_REQUEST,
				new PurchaseFinishedListener(activity.getApplicationContext(),
						sku, dePayload), dePayload);
	}

	private static void setUp(Context context) {
		mHelper = new IabHelper(
				context,
				"YOUR_BASE64_LICENSE_PUBLIC_KEY");
		mHelper.enableDebugLogging(false);
	}

	private static void unBindService() {
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}

		if (mInAppPurchaseV3Observer != null) {
			mInAppPurchaseV3Observer = null;
		}
	}

	/**
	 * A null purchase gives false; otherwise the result is exact string equality with the payload
	 * given at request time.
	 */
	private static boolean verifyDeveloperPayload(Purchase p, String dePayload) {
		boolean result = false;
		if (p == null) {
			result = false;
		} else {
			String payload = p.getDeveloperPayload();
			result = payload.equals(dePayload);
		}

		return result;
	}

	/**
	 * Turns an inventory result into the premium flag. The helper is released and the event posted
	 * at the end of every path.
	 */
	static class QueryInventoryFinishedListener implements
			IabHelper.QueryInventoryFinishedListener {
		String sku = "";
		Context context;

		public QueryInventoryFinishedListener(Context context, String sku) {
			this.context = context;
			this.sku = sku;
		}

		@Override
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Failure still posts MainActivity.InventoryQueriedEvent, so listeners get the same event on both paths.
			if (mHelper == null || result.isFailure()) {
				AppLog.logDebug(TAG, "InAppBillingUtilFailed to query inventory: " + result);
				unBindService();
				EventBus.getDefault().post(new MainActivity.InventoryQueriedEvent());
				Log.d(TAG, "Initial inventory query finished; enabling main UI.");
				return;
			}
			Log.d(TAG, "Query inventory was successful.");

			// With a null or empty sku, premium is set true if any purchase has type "inapp". With
			// no purchases it is set false. If purchases exist but none is "inapp", the flag is
			// left unchanged.
			if (sku == null || TextUtils.isEmpty(sku) || sku.equals("")) {
				List<Purchase> gasPurchases = inventory.getAllPurchases();

				AppLog.logDebug(TAG, "InAppBillingUtilQuery inventory gasPurchases size = "
						+ gasPurchases.size());
				if (gasPurchases != null && gasPurchases.size() > 0) {
					for (Purchase p : gasPurchases) {
						if (p.mItemType.equals("inapp")) {
							Log.d(TAG, "We have gas. Consuming it.");
							AppPrefs.getInstance(context).setPremium(true);
						}
					}
				} else {
					AppPrefs.getInstance(context).setPremium(false);
				}
			} else {
				// With a specific sku, only that product's purchase decides the flag.
				Purchase p = inventory.getPurchase(sku);
				if (p != null) {
					if (p.mItemType.equals("inapp")) {
						Log.d(TAG, "We have gas. Consuming it.");
						AppPrefs.getInstance(context).setPremium(true);
					}
				} else {
					AppPrefs.getInstance(context).setPremium(false);
				}
			}

			unBindService();
			EventBus.getDefault().post(new MainActivity.InventoryQueriedEvent());
			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}

	}

	static class PurchaseFinishedListener implements
			IabHelper.OnIabPurchaseFinishedListener {
		String sku;
		String payload;
		Context context;

		public PurchaseFinishedListener(Context context, String productId,
				String payload) {
			this.sku = productId;
			this.payload = payload;
			this.context = context;
		}

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			AppLog.logDebug(TAG, "InAppBillingUtilPurchase finished: " + result + ", purchase: "
					+ purchase);
			// A missing helper or a payload mismatch counts as an error, but the observer still
			// receives the result.
			if (mHelper == null
					|| (!verifyDeveloperPayload(purchase, payload))) {
				AppLog.logDebug(TAG, "InAppBillingUtilPurchase error: " + result
						+ ", purchase: " + purchase);
				purchaseResponse(result);
				unBindService();
				// unBindService has just nulled the helper, so queryInventoryAsync creates a new
				// one to refresh premium for this sku. Response 7 is the code the log calls
				// already owned.
				if (result.mResponse == 7) {
					Log.d(TAG, "Purchase has already owned.");
					queryInventoryAsync(context, sku);
				}
				return;
			}

			boolean alreadyOwned = false;
			if (result.isSuccess()) {
				Log.d(TAG, "Purchase successful.");
				String purchaseSKU = purchase.getSku();
				// Premium is granted only when the returned sku matches the requested one and the
				// type is "inapp".
				if (purchaseSKU.equals(sku)
						&& purchase.mItemType.equals("inapp")) {
					AppPrefs.getInstance(context).setPremium(true);
				}
			} else if (result.mResponse == 7) {
				Log.d(TAG, "Purchase has already owned.");
				alreadyOwned = true;
			} else {
				Log.d(TAG, "Purchase failed.");
			}
			// The observer is notified before teardown, which then clears it. An already-owned
			// result triggers a fresh inventory query through a new helper.
			purchaseResponse(result);
			unBindService();
			if (alreadyOwned) {
				queryInventoryAsync(context, sku);
			}
		}

	}

	// Called when consumption is complete
	static class ConsumeFinishedListener implements
			IabHelper.OnConsumeFinishedListener {
		private Context mContext;

		public ConsumeFinishedListener(Context context) {
			mContext = context;
		}

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			AppLog.logDebug(TAG, "InAppBillingUtilConsumption finished. Purchase: " + purchase
					+ ", result: " + result);

			// Only logs the outcome and releases the helper; the premium flag is not touched here.
			if (mHelper != null) {
				if (result.isSuccess()) {
					AppLog.logDebug(TAG, "InAppBillingUtilConsumption successful. Provisioning.");
				} else {
					AppLog.logDebug(TAG, "InAppBillingUtilError while consuming: " + result);
				}
				unBindService();
				AppLog.logDebug(TAG, "InAppBillingUtilEnd consumption flow.");
			}
		}
	}

}
