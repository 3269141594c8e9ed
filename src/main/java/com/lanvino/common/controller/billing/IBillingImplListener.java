/*
 * Callbacks through which a billing implementation reports item purchase states, a reset of all of
 * them, billing support and notifications.
 */
package com.lanvino.common.controller.billing;

/**
 * Results of a billing implementation.
 */
public interface IBillingImplListener {

	void onItemPurchasedStateChange(EBillingItem item, boolean purchased);

	void onResetAllItemsPurchasedState();

	void onBillingSupportedResult(boolean supported);

	void onBillingNotification(BillingNotification notification);
}
