/*
 * Callbacks when an item's purchased state changes and when a billing notification is waiting to
 * be read.
 */
package com.lanvino.voip.uicontroller.billing;

import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface IBillingUiCtrlObserver extends IUICtrlObserver {

	void onItemPurchasedStateChange(EBillingItem item, boolean purchased);

	void onBillingNotificationPending();
}
