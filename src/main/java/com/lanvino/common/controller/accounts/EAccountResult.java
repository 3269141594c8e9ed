package com.lanvino.common.controller.accounts;

/**
 * Outcome of an account operation. A result can carry details (e.g. the account nickname, or the missing setting) and an
 * error message for the UI.
 */
public enum EAccountResult {
	Success,
	NotFound,
	EmptyMandatoryField,
	NotUniqueUserDomain,
	LicenseCheckFailed,
	CallInProgress,
	CellDataNotEnabled,
	DuplicateNickname,
	MaxAccountsReached,
	MaxSipAccountsReached,
	MaxXmppAccountsReached;

	private Object mResultDetails = "";
	private String mErrorMessage = "";

	public Object getResultDetails() {
		return mResultDetails;
	}

	public void setResultDetails(Object details) {
		mResultDetails = details;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public void setErrorMessage(String message) {
		mErrorMessage = message;
	}
}
