package com.lanvino.common.controller.provisioning;

/**
 * A provisioning error: its code, a message for the user (set by whoever shows it) and optional
 * details (for LicenseVerificationError, the ELicenseVerificationError).
 */
public class ProvisioningError {

	private final EProvisioningError mError;
	private String mErrorMsg;
	private Object mMoreDetails;

	public ProvisioningError(EProvisioningError error) {
		mError = error;
	}

	public ProvisioningError(EProvisioningError error, Object moreDetails) {
		mError = error;
		mMoreDetails = moreDetails;
	}

	public EProvisioningError getError() {
		return mError;
	}

	public String getErrorMsg() {
		return mErrorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		mErrorMsg = errorMsg;
	}

	public Object getMoreDetails() {
		return mMoreDetails;
	}

	@Override
	public String toString() {
		return "ProvisioningError[" + mError + (mErrorMsg != null ? ", " + mErrorMsg : "") + "]";
	}
}
