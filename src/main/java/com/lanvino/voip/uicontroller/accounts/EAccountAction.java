package com.lanvino.voip.uicontroller.accounts;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.AccTemplate;

/**
 * What the account details screen is opened for: editing an account (which it carries) or creating
 * one from a template (which it carries).
 */
public enum EAccountAction {
	eCreateNew,
	eEdit;

	private Account mAccount;
	private AccTemplate mAccTemplate;

	public Account getAccount() {
		return mAccount;
	}

	public void setAccount(Account account) {
		mAccount = account;
	}

	public AccTemplate getAccountTemplate() {
		return mAccTemplate;
	}

	public void setAccTemplate(AccTemplate template) {
		mAccTemplate = template;
	}
}
