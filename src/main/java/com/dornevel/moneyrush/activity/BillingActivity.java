/*
 * Handles in-app billing for activities that sell coin and crystal packs. onCreate builds the
 * helper and starts setup asynchronously. When setup succeeds, owned purchases are queried and
 * each is reported to the server, as are new ones from buyProduct, whose result returns through
 * onActivityResult. Once the server confirms a purchase, a toast is shown, the purchase is
 * consumed and the caller's callback fires.
 */
package com.dornevel.moneyrush.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.billing.IabHelper;
import com.billing.IabResult;
import com.billing.Inventory;
import com.billing.Purchase;
import com.dornevel.moneyrush.R;
import com.dornevel.moneyrush.api.PurchaseRequest;
import com.dornevel.moneyrush.app.MoneyApp;

public abstract class BillingActivity extends FragmentActivity {

	/**
	 * Request code for launchPurchaseFlow; handleActivityResult recognises the returning result by
	 * it.
	 */
	protected static final int RC_BUY = 777;
	protected IabHelper mHelper;
	public static final String TAG = MoneyApp.appName + "/"
			+ BillingActivity.class.toString();
	/**
	 * Set only after setup succeeds; it gates buying and disposal.
	 */
	private boolean isBillingSetUp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHelper = createIabHelper();
	}

	private IabHelper createIabHelper() {
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.d(MoneyApp.class.toString(),
							"Problem setting up In-app Billing: " + result);
				} else {
					isBillingSetUp = true;
					// Runs only after setup succeeded, so unconsumed purchases get resent to the
					// server and then consumed.
					queryInventory();
				}
			}
		});

		return mHelper;
	}

	public void queryInventory() {
		IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result,
					Inventory inventory) {

				if (result.isFailure()) {
					return;
				}
				for (Purchase p : inventory.mPurchaseMap.values()) {
					// Null callback because inventory purchases have no waiting buyProduct caller.
					sendPurchaseToServer(p, null);
				}
			}
		};
		mHelper.queryInventoryAsync(mGotInventoryListener);
	}

	/**
	 * Maps a SKU to the amount granted, and unknown SKUs give 0. Coin packs double on the first
	 * purchase: "coins.5" gives 40000 while has_purchases is absent or false, and 20000 otherwise.
	 * Crystal amounts ignore the flag.
	 */
	private int sku2count(String sku) {
		int result = 0;
		// get user's first purchase info: first until has_purchases is set true
		SharedPreferences prefs = this.getSharedPreferences("prefs", MODE_PRIVATE);
		boolean first = !prefs.getBoolean("has_purchases", false);
		
		// calculate coin/crystal count
		switch (sku) {
		case "crystals.10":
			result = 15;
			break;
		case "crystals.65":
			result = 90;
			break;
		case "crystals.40":
			result = 65;
			break;
		case "crystals.25":
			result = 45;
			break;
		case "crystals.18":
			result = 30;
			break;
		case "coins.2":
			if (first) result = 15000; else result = 7500;
			break;
		case "coins.3":
			if (first) result = 22000; else result = 10000;
			break;
		case "coins.5":
			if (first) result = 40000; else result = 20000;
			break;
		case "coins.10":
			if (first) result = 84000; else result = 42000;
			break;
		case "coins.20":
			if (first) result = 180000; else result = 90000;
			break;
		case "coins.50":
			if (first) result = 540000; else result = 270000;
			break;
		}
		
		return result;
	}

	public interface PurchaseCallback {
		void onSuccess();
	}

	public void buyProduct(String sku, final PurchaseCallback purchaseCallback) {
		// Before setup finishes, no purchase flow starts and the user sees a toast instead.
		if (isBillingSetUp) {
			IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
				public void onIabPurchaseFinished(IabResult result,
						Purchase purchase) {
					if (result.isFailure()) {
						Log.e(BillingActivity.class.toString(),
								"Error purchasing: " + result);
						return;
					} else {
						sendPurchaseToServer(purchase, purchaseCallback);
						Log.d(TAG, "purchase successful");
					}
				}
			};
			try {
				// The outcome arrives via onActivityResult. If an IllegalStateException is thrown,
				// it is only logged, so the callback never runs.
				mHelper.launchPurchaseFlow(this, sku, RC_BUY, mPurchaseFinishedListener, "");
			} catch (IllegalStateException e) {
				Log.e(TAG, e.getMessage());
			}
		} else {
			Toast toast = Toast.makeText(this, getString(R.string.billing_not_set_up), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, Gravity.CENTER, Gravity.CENTER);
			toast.show();
		}
	}

	private void sendPurchaseToServer(final Purchase purchase,
			final PurchaseCallback purchaseCallback) {
		boolean coins = isCoins(purchase.getSku());

		PurchaseRequest purchaseRequest = new PurchaseRequest();

		// The cast requires the subclass to be MainActivity; any other subclass throws
		// ClassCastException here.
		purchaseRequest.perform((MainActivity) this, coins,
				sku2count(purchase.getSku()),
				new PurchaseRequest.PurchaseSentToServerCallback() {

					@Override
					public void onPurchaseSentToServerCallback(boolean coins) {
						int resourceStringId;

						if (coins)
							resourceStringId = R.string.coins_received;
						else
							resourceStringId = R.string.crystals_received;

						Toast.makeText(BillingActivity.this, resourceStringId,
								Toast.LENGTH_LONG).show();
						// Consumption happens only after the server confirms, so a purchase whose
						// report fails is not consumed and a later inventory query can resend it.
						mHelper.consumeAsync(purchase,
								new IabHelper.OnConsumeFinishedListener() {

									@Override
									public void onConsumeFinished(
											Purchase purchase, IabResult result) {
										// Runs whatever the consume result is; the callback is
										// null for inventory-driven purchases.
										if (purchaseCallback != null) {
											purchaseCallback.onSuccess();
										}
									}
								});
					}
				});
	}

	private boolean isCoins(String sku) {
		// Only these six SKUs count as coins; any other SKU, unknown ones included, is treated as
		// crystals.
		if (sku.equals("coins.2") || sku.equals("coins.3")
				|| sku.equals("coins.5") || sku.equals("coins.10")
				|| sku.equals("coins.20") || sku.equals("coins.50"))
			return true;

		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);
		// A true return means the helper took the result and delivered it to the purchase
		// listener.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	@Override
	public void onDestroy() {
		// Disposed only if setup succeeded; otherwise mHelper keeps its reference.
		if (isBillingSetUp) {
			if (mHelper != null)
				mHelper.dispose();
			mHelper = null;
		}
		super.onDestroy();
	}
}
