package com.lanvino.common.controller.billing;

import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;

public class BillingUtils {

	/** Builds sold on Android Market (Google Play) bill through Google Play; others have no billing. */
	public static EBillingType getBillingType() {
		if (LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eAndroidMarket) {
			return EBillingType.Google;
		}
		return EBillingType.None;
	}

	public static boolean isBillingAvailable() {
		return getBillingType() != EBillingType.None;
	}
}
