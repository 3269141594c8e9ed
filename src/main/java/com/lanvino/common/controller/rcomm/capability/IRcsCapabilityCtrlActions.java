package com.lanvino.common.controller.rcomm.capability;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the RCS capability discovery offers.
 */
public interface IRcsCapabilityCtrlActions {

	void addAddress(String aAddress, int aContactId);

	void checkContact(ContactFullInfo aContact);

	void removeAddress(String aAddress, int aContactId);

	void removeContact(int aContactId);

	/** Replaces the watched addresses: address to the ids of the contacts holding it. */
	void synchronizeAllContacts(HashMap<String, ArrayList<Integer>> aAddresses);

	boolean isContactRcsCapable(int aContactId, String aAccount);

	boolean checkRcsCapability(String aPhoneNumber, String aAccount, ERcsCapability aCapability);

	Account getRcsAccount();

	String getRcsAccountNickname();

	boolean isRcsAccount(Account aAccount);

	void setRcsAccount(Account aNewRcsAccount);
}
