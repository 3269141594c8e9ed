package com.lanvino.common.controller.license;

/**
 * Base licence type of the build (see LicenseUtil.getAppBaseLicenseType).
 */
public enum EBaseLicenseType {
	eFree("Free"),
	eTrial("Trial"),
	eAndroidMarket("Market");

	private final String mLicenseTypeString;

	EBaseLicenseType(String licenseTypeString) {
		mLicenseTypeString = licenseTypeString;
	}

	public String getLicenseTypeString() {
		return mLicenseTypeString;
	}
}
