/*
 * Observer callbacks for purchase-state changes of billing items and for newly queued billing
 * notifications.
 */
package com.lanvino.common.controller.billing;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IBillingCtrlObserver extends IRealCtrlObserver {

	void onItemPurchasedStateChange(EBillingItem item, boolean purchased);

	void onBillingNotificationPending();
}
