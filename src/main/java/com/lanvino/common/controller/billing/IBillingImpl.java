/*
 * Contract for one billing store backend: creation and teardown, launching a purchase, and routing
 * activity results back to it.
 */
package com.lanvino.common.controller.billing;

import android.content.Context;
import android.content.Intent;

import com.lanvino.common.controller.settings.ISettingsCtrlActions;

/**
 * One billing store implementation used by BillingCtrl.
 */
public interface IBillingImpl {

	/**
	 * Results come back through the listener given here, since purchase returns nothing.
	 */
	void create(Context context, ISettingsCtrlActions settingsCtrl, IBillingImplListener listener);

	void destroy();

	void purchase(EBillingItem item, Context activityContext);

	boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
