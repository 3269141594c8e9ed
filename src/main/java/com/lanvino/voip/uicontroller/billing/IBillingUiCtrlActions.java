/*
 * Actions the screens call on the billing UI controller: check and start purchases, check billing
 * support, read a pending notification, suppress notifications by type and pass activity results
 * through.
 */
package com.lanvino.voip.uicontroller.billing;

import android.content.Context;
import android.content.Intent;

import com.lanvino.common.controller.billing.BillingNotification;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IBillingUiCtrlActions extends IUICtrlEvents {

	/**
	 * Only one state, so the controller reports no state changes beyond idle.
	 */
	public enum EBillingUiCtrlState implements IUIStateEnum {
		eIdle
	}

	boolean isPurchased(EBillingItem item);

	void purchase(EBillingItem billingItem, Context activityContext);

	/**
	 * Boxed Boolean, so callers must allow for a null result.
	 */
	Boolean isBillingSupported();

	BillingNotification getPendingNotification();

	void supressNotifications(BillingNotification.EBillingNotificationType notificationType, boolean suppress);

	boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
