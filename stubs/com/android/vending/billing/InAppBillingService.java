/*
 * Stand-in for Google Play's In-app Billing service (version 3), which cannot be had here: no
 * Play Store, no Google account, no payment. It answers like a store in which nothing has been
 * bought: billing is there for in-app items, the purchase list is empty, and a buy request is
 * refused as unavailable, since there is no store screen to pay with. Only a test's own call to
 * recordPurchase puts a purchase on the list (with the purchase data and signature the test
 * gives; the app still checks the signature against its public key).
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class InAppBillingService {

	public static final int RESULT_OK = 0;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

	private static final InAppBillingService sService = new InAppBillingService();

	private final ArrayList<String[]> mPurchases = new ArrayList<String[]>();

	private InAppBillingService() {
	}

	/** The billing service of the device. */
	public static InAppBillingService get() {
		return sService;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	/** The package's purchases: sku, purchase data and signature lists (empty unless a test recorded some). */
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle result = new Bundle();
		int response = isBillingSupported(apiVersion, packageName, type);
		result.putInt(RESPONSE_CODE, response);
		if (response == RESULT_OK) {
			ArrayList<String> skus = new ArrayList<String>();
			ArrayList<String> data = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			for (String[] purchase : mPurchases) {
				if (purchase[0].equals(packageName)) {
					skus.add(purchase[1]);
					data.add(purchase[2]);
					signatures.add(purchase[3]);
				}
			}
			result.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, skus);
			result.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
			result.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
		}
		return result;
	}

	/** There is no store to pay in: every buy request is refused. */
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle result = new Bundle();
		result.putInt(RESPONSE_CODE, RESULT_BILLING_UNAVAILABLE);
		return result;
	}

	/** For tests only: records a purchase of sku by packageName. */
	public synchronized void recordPurchase(String packageName, String sku, String purchaseData, String signature) {
		mPurchases.add(new String[] { packageName, sku, purchaseData, signature });
	}

	/** For tests only: forgets every recorded purchase. */
	public synchronized void clearPurchases() {
		mPurchases.clear();
	}
}
