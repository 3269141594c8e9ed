/*
 * Parses Google Play purchase JSON once in the constructor and keeps the raw JSON and the
 * signature for toString.
 */
package com.lanvino.common.controller.billing.google3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as reported by Google Play: the purchase data (JSON) and its signature.
 */
public class GoogleBilling3Purchase {

	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mDeveloperPayload;
	private final int mPurchaseState;

	/**
	 * productId is required, and a missing one throws JSONException. developerPayload falls back
	 * to an empty string and purchaseState to 0, so an absent state reads as purchased.
	 */
	public GoogleBilling3Purchase(String json, String signature) throws JSONException {
		mOriginalJson = json;
		mSignature = signature;
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mPurchaseState = o.optInt("purchaseState");
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	/** 0 purchased, 1 cancelled, 2 refunded. */
	public int getPurchaseState() {
		return mPurchaseState;
	}

	@Override
	public String toString() {
		return "GoogleBilling3Purchase: " + mOriginalJson + " (signature " + mSignature + ")";
	}
}
