/*
 * Supplies empty versions of both billing observer callbacks, so subclasses override only the ones
 * they need.
 */
package com.lanvino.common.controller.billing;

public class BillingObserverAdapter implements IBillingCtrlObserver {

	@Override
	public void onItemPurchasedStateChange(EBillingItem item, boolean purchased) {
	}

	@Override
	public void onBillingNotificationPending() {
	}
}
