package com.lanvino.common.controller.billing;

import android.content.Context;
import android.content.Intent;

public interface IBillingCtrlActions {

	boolean isPurchased(EBillingItem item);

	void purchase(EBillingItem item, Context activityContext);

	/** null while unknown. */
	Boolean isBillingSupported();

	/** Oldest pending notification, removed from the queue; null when none. */
	BillingNotification getPendingNotification();

	void supressNotifications(BillingNotification.EBillingNotificationType notificationType, boolean suppress);

	boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
