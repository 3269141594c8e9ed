/*
 * Talks to the Google Play in-app billing service at API version 3, for the inapp item type only.
 * startSetup must succeed first, because it stores the service only when billing is supported;
 * queryPurchases and launchPurchaseFlow report IABHELPER_SETUP_NOT_DONE while it is null.
 * launchPurchaseFlow remembers the request code and the listener. The activity must pass its
 * result to handleActivityResult, which clears the listener so that one flow gets one answer.
 * Every purchase, queried or just bought, passes verifyPurchase before it is reported.
 */
package com.lanvino.common.controller.billing.google3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.lanvino.common.util.Log;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Google Play In-app Billing (version 3) client: setup, inventory query and purchase flow. A
 * purchase counts only when its data is signed with the key whose public part the app holds.
 */
public class GoogleBilling3Helper {

	private static final String TAG = "GoogleBilling3Helper";

	/**
	 * Codes 0 and 1 are billing service responses. The negative codes are produced by this helper
	 * for its own failures.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	static final int IABHELPER_MISSING_TOKEN = -1007;
	static final int IABHELPER_SETUP_NOT_DONE = -1008;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(GoogleBilling3Result result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(GoogleBilling3Result result, GoogleBilling3Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(GoogleBilling3Result result, GoogleBilling3Purchase purchase);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	private boolean mDebugLog;
	/**
	 * Stays null until setup sees billing supported; the query and purchase methods check it
	 * before any service call.
	 */
	private InAppBillingService mService;
	/**
	 * Only one purchase flow is tracked at a time; a later launch replaces both the request code
	 * and the listener.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public GoogleBilling3Helper(Context context, String base64PublicKey) {
		// Keeps the application context when there is one, so the helper does not hold on to the
		// caller's activity.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}

	/**
	 * Runs synchronously and calls the listener before returning. On any response other than 0,
	 * mService stays null.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		InAppBillingService service = InAppBillingService.get();
		int response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
		logDebug("startSetup - billing supported response: " + response);
		if (response == BILLING_RESPONSE_RESULT_OK) {
			mService = service;
			listener.onIabSetupFinished(new GoogleBilling3Result(response, "Setup successful."));
		} else {
			listener.onIabSetupFinished(new GoogleBilling3Result(response, "Error checking for billing v3 support."));
		}
	}

	/** Queries the owned purchases in the background; the listener is called on the main thread. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// doInBackground runs queryPurchases off the main thread and returns the result and
		// inventory as a two-element array. onPostExecute unpacks that array in the same order.
		new AsyncTask<Void, Void, Object[]>() {
			@Override
			protected Object[] doInBackground(Void... params) {
				GoogleBilling3Inventory inventory = new GoogleBilling3Inventory();
				GoogleBilling3Result result = queryPurchases(inventory);
				return new Object[] { result, inventory };
			}

			@Override
			protected void onPostExecute(Object[] r) {
				listener.onQueryInventoryFinished((GoogleBilling3Result) r[0], (GoogleBilling3Inventory) r[1]);
			}
		}.execute();
	}

	/**
	 * Walks every page of owned items, repeating while the response carries a non-empty
	 * continuation token. An error on any page ends the query with that page's code, but purchases
	 * added from earlier pages stay in the inventory.
	 */
	private GoogleBilling3Result queryPurchases(GoogleBilling3Inventory inventory) {
		if (mService == null) {
			return new GoogleBilling3Result(IABHELPER_SETUP_NOT_DONE, "Billing setup is not done.");
		}
		String continueToken = null;
		do {
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			// A bundle without a response code counts as a bad response (-1002), not as success.
			int response = owned.getInt(InAppBillingService.RESPONSE_CODE, IABHELPER_BAD_RESPONSE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new GoogleBilling3Result(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> dataList = owned.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = owned.getStringArrayList(InAppBillingService.INAPP_DATA_SIGNATURE_LIST);
			if (dataList == null || signatureList == null) {
				return new GoogleBilling3Result(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
			}
			for (int i = 0; i < dataList.size(); i++) {
				String data = dataList.get(i);
				// A missing signature at index i becomes null, which verifyPurchase rejects. So
				// when the signature list is shorter, the unmatched purchases are dropped.
				String signature = i < signatureList.size() ? signatureList.get(i) : null;
				if (verifyPurchase(data, signature)) {
					try {
						GoogleBilling3Purchase purchase = new GoogleBilling3Purchase(data, signature);
						// Only state 0 is kept, which is purchased per GoogleBilling3Purchase.
						// Verified items in other states are left out.
						if (purchase.getPurchaseState() == 0) {
							inventory.addPurchase(purchase);
						}
					} catch (JSONException e) {
						Log.w(TAG, "queryPurchases - bad purchase data: " + data);
					}
				} else {
					Log.w(TAG, "queryPurchases - purchase signature verification failed, not added");
				}
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));
		return new GoogleBilling3Result(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * Every failure path here calls the listener with a null purchase and returns. On success, the
	 * answer arrives later through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		if (mService == null) {
			listener.onIabPurchaseFinished(new GoogleBilling3Result(IABHELPER_SETUP_NOT_DONE, "Billing setup is not done."), null);
			return;
		}
		Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
		int response = buyIntentBundle.getInt(InAppBillingService.RESPONSE_CODE, IABHELPER_BAD_RESPONSE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			Log.e(TAG, "launchPurchaseFlow - unable to buy item, response: " + response);
			listener.onIabPurchaseFinished(new GoogleBilling3Result(response, "Unable to buy item"), null);
			return;
		}
		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		// The request code and listener are stored before the intent starts, so a result for this
		// code finds them. The catch below clears the listener again.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		try {
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e(TAG, "launchPurchaseFlow - SendIntentException", e);
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new GoogleBilling3Result(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		}
	}

	/** Handles the result of the purchase flow; false when requestCode is not the flow's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the stored request code with a listener still set is handled, and false lets the
		// caller route the result elsewhere. The listener is cleared before any callback, so a
		// repeated result for the same code is ignored.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		if (data == null) {
			listener.onIabPurchaseFinished(new GoogleBilling3Result(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// A missing response extra defaults to 0, which leaves resultCode to decide.
		int response = data.getIntExtra(InAppBillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			// A cancelled activity always maps to response 1. Otherwise the intent's response is
			// kept; for example, RESULT_OK with response 7 reports 7.
			int code = resultCode == Activity.RESULT_CANCELED ? BILLING_RESPONSE_RESULT_USER_CANCELED : response;
			listener.onIabPurchaseFinished(new GoogleBilling3Result(code, "Purchase not completed."), null);
			return true;
		}
		// Both extras are needed for verification, so a null in either is reported before any
		// signature check.
		if (purchaseData == null || signature == null) {
			listener.onIabPurchaseFinished(new GoogleBilling3Result(IABHELPER_MISSING_TOKEN, "IAB returned null purchaseData or dataSignature"), null);
			return true;
		}
		if (!verifyPurchase(purchaseData, signature)) {
			listener.onIabPurchaseFinished(new GoogleBilling3Result(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
			return true;
		}
		try {
			GoogleBilling3Purchase purchase = new GoogleBilling3Purchase(purchaseData, signature);
			listener.onIabPurchaseFinished(new GoogleBilling3Result(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new GoogleBilling3Result(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
		}
		return true;
	}

	/** SHA1withRSA check of the purchase data against the app's public key. */
	private boolean verifyPurchase(String signedData, String signature) {
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mSignatureBase64)) {
			return false;
		}
		try {
			byte[] keyBytes = Base64.decode(mSignatureBase64, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "verifyPurchase - " + e.getClass().getSimpleName() + ": " + e.getMessage());
			return false;
		}
	}
}
