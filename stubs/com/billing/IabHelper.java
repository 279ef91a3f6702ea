package com.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the in-app billing helper: no store is reached. Setup succeeds; a purchase flow
 * answers unpaid unless a test's own call to setPayment has paid for that sku, in which case the
 * purchase is reported and stays owned until consumed. Results arrive on the main thread.
 */
public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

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

	// The store account: what it owns unconsumed, and the skus a test has paid for.
	private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
	private static final Set<String> payments = new HashSet<String>();

	/**
	 * For tests only: the next purchase flow of this sku is paid.
	 */
	public static void setPayment(String sku) {
		payments.add(sku);
	}

	/**
	 * For tests only: the store account owns this sku, not yet consumed.
	 */
	public static void addOwnedPurchase(String sku) {
		owned.put(sku, new Purchase(sku));
	}

	private final Handler handler = new Handler(Looper.getMainLooper());

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		inventory.mPurchaseMap.putAll(owned);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		final IabResult result;
		final Purchase purchase;
		if (payments.remove(sku)) {
			purchase = new Purchase(sku);
			owned.put(sku, purchase);
			result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
		} else {
			purchase = null;
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid");
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onIabPurchaseFinished(result, purchase);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		owned.remove(purchase.getSku());
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
			}
		});
	}

	/**
	 * The stand-in starts no purchase activity, so no result is its own.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Ends the helper: results still pending are dropped.
	 */
	public void dispose() {
		handler.removeCallbacksAndMessages(null);
	}
}
