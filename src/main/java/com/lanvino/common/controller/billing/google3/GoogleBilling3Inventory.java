package com.lanvino.common.controller.billing.google3;

import java.util.HashMap;

/**
 * The purchases the user owns, by SKU.
 */
public class GoogleBilling3Inventory {

	private final HashMap<String, GoogleBilling3Purchase> mPurchases = new HashMap<String, GoogleBilling3Purchase>();

	/** null when the SKU is not owned. */
	public GoogleBilling3Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	void addPurchase(GoogleBilling3Purchase purchase) {
		mPurchases.put(purchase.getSku(), purchase);
	}
}
