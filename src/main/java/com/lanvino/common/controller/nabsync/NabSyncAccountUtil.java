package com.lanvino.common.controller.nabsync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.lanvino.common.util.Log;

/**
 * Finds the phone's own contact account (the one the maker's contacts app keeps the device's
 * contacts in), which the network address book sync works on.
 */
public class NabSyncAccountUtil {

	private static final String LOG_TAG = "NabSyncAccountUtil";

	/** Account types the phone makers use for contacts kept on the device. */
	private static final String[] DEVICE_CONTACT_ACCOUNT_TYPES = {
		"vnd.sec.contact.phone",
		"com.sonyericsson.localcontacts",
		"com.htc.android.pcsc",
		"com.lge.sync",
		"com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_TYPE",
		"com.android.huawei.phone",
		"com.android.localphone",
		"local.contacts",
	};

	/** An account, by name and type, that contacts can be written to. */
	public static class ContactAccount {
		public String name;
		public String type;
	}

	/**
	 * The device's contact account, or null when the phone has none of the known kinds.
	 */
	public static ContactAccount getContactAccountForDevice(Context aContext) {
		AccountManager manager = AccountManager.get(aContext);
		if (manager == null)
			return null;
		Account[] accounts;
		try {
			accounts = manager.getAccounts();
		}
		catch (SecurityException e) {
			Log.w(LOG_TAG, "cannot list accounts: " + e.getMessage());
			return null;
		}
		for (String type : DEVICE_CONTACT_ACCOUNT_TYPES) {
			for (Account account : accounts) {
				if (type.equals(account.type)) {
					ContactAccount result = new ContactAccount();
					result.name = account.name;
					result.type = account.type;
					return result;
				}
			}
		}
		return null;
	}
}
