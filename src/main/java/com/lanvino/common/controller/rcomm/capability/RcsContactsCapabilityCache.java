package com.lanvino.common.controller.rcomm.capability;

import android.text.TextUtils;
import android.util.Pair;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Remembers which addresses (phone numbers, SIP addresses) belong to which contacts, and the RCS
 * capabilities the discovery reported for each address. Addresses are compared without the "sip:"
 * prefix, the domain and any formatting characters.
 */
class RcsContactsCapabilityCache {

	private static final String LOG_TAG = "RcsContactsCapabilityCache";

	private final IController mController;
	private final RcsCapabilityController mRcsCtrl;

	/** Address key to the ids of the contacts that hold it. */
	private final HashMap<String, HashSet<Integer>> mAddressToContacts = new HashMap<String, HashSet<Integer>>();
	/** Address key to the capabilities reported for it (only for RCS capable addresses). */
	private final HashMap<String, HashSet<ERcsCapability>> mCapabilities = new HashMap<String, HashSet<ERcsCapability>>();
	private String mRcsAccountNickname;
	private boolean mRcsAccountRegistered;

	RcsContactsCapabilityCache(IController aController, RcsCapabilityController aRcsCtrl) {
		mController = aController;
		mRcsCtrl = aRcsCtrl;
	}

	private static String key(String aAddress) {
		if (aAddress == null)
			return "";
		String address = ImpsUtils.removeDomainFromAddress(ImpsUtils.unSipAddress(aAddress.trim()));
		String numeric = Validator.getNumericPhoneNumber(address);
		return TextUtils.isEmpty(numeric) ? address : numeric;
	}

	synchronized void addAddress(String aAddress, int aContactId) {
		String key = key(aAddress);
		if (TextUtils.isEmpty(key))
			return;
		HashSet<Integer> ids = mAddressToContacts.get(key);
		if (ids == null) {
			ids = new HashSet<Integer>();
			mAddressToContacts.put(key, ids);
		}
		ids.add(aContactId);
	}

	synchronized void addAddresses(HashMap<String, ArrayList<Integer>> aAddresses) {
		for (Map.Entry<String, ArrayList<Integer>> entry : aAddresses.entrySet()) {
			if (entry.getValue() == null)
				continue;
			for (Integer id : entry.getValue())
				addAddress(entry.getKey(), id);
		}
	}

	synchronized void removeAddress(String aAddress, int aContactId) {
		String key = key(aAddress);
		HashSet<Integer> ids = mAddressToContacts.get(key);
		if (ids == null)
			return;
		ids.remove(aContactId);
		if (ids.isEmpty()) {
			mAddressToContacts.remove(key);
			mCapabilities.remove(key);
		}
	}

	synchronized void clearMappings() {
		mAddressToContacts.clear();
		mCapabilities.clear();
	}

	/** The ids of the contacts holding the address, or null when none does. */
	synchronized HashSet<Integer> getContactId(String aAddress) {
		HashSet<Integer> ids = mAddressToContacts.get(key(aAddress));
		return ids == null || ids.isEmpty() ? null : new HashSet<Integer>(ids);
	}

	/**
	 * Stores what the discovery reported for an address of the contact. Returns true when this
	 * changes what is known.
	 */
	synchronized boolean setRcsCapability(int aContactId, boolean aIsRcsCapable, String aAddress, HashSet<ERcsCapability> aCaps) {
		String key = key(aAddress);
		HashSet<Integer> ids = mAddressToContacts.get(key);
		if (ids == null || !ids.contains(aContactId))
			return false;
		HashSet<ERcsCapability> old = mCapabilities.get(key);
		if (aIsRcsCapable) {
			HashSet<ERcsCapability> caps = aCaps != null ? new HashSet<ERcsCapability>(aCaps) : new HashSet<ERcsCapability>();
			caps.remove(null);
			mCapabilities.put(key, caps);
			return old == null || !old.equals(caps);
		}
		mCapabilities.remove(key);
		return old != null;
	}

	private boolean accountUsable(String aAccount) {
		if (!mRcsAccountRegistered || TextUtils.isEmpty(mRcsAccountNickname))
			return false;
		return aAccount == null || aAccount.equals(mRcsAccountNickname);
	}

	/** True when any address of the contact is RCS capable and the RCS account can be used. */
	synchronized boolean isContactRcsCapable(int aContactId, String aAccount) {
		if (!accountUsable(aAccount))
			return false;
		for (Map.Entry<String, HashSet<Integer>> entry : mAddressToContacts.entrySet()) {
			if (entry.getValue().contains(aContactId) && mCapabilities.containsKey(entry.getKey()))
				return true;
		}
		return false;
	}

	/** True when the address was reported with the capability and the RCS account can be used. */
	synchronized boolean checkRcsCapability(String aPhoneNumber, String aAccount, ERcsCapability aCapability) {
		if (!accountUsable(aAccount))
			return false;
		HashSet<ERcsCapability> caps = mCapabilities.get(key(aPhoneNumber));
		return caps != null && caps.contains(aCapability);
	}

	/**
	 * Compares the contact's addresses with those held for it. Returns the addresses to add and
	 * those to remove, or null when nothing differs.
	 */
	synchronized Pair<ArrayList<String>, ArrayList<String>> recheckContact(ContactFullInfo aContact) {
		if (aContact == null)
			return null;
		int contactId = aContact.getId();
		HashMap<String, String> current = new HashMap<String, String>();
		for (PhoneNumber phone : aContact.getPhones())
			current.put(key(phone.getNumber()), phone.getNumber());
		for (PhoneNumber phone : aContact.getSoftphones())
			current.put(key(phone.getNumber()), phone.getNumber());
		if (!TextUtils.isEmpty(aContact.getSipAddress()))
			current.put(key(aContact.getSipAddress()), aContact.getSipAddress());
		current.remove("");

		ArrayList<String> forAdd = new ArrayList<String>();
		ArrayList<String> forRemove = new ArrayList<String>();
		for (Map.Entry<String, String> entry : current.entrySet()) {
			HashSet<Integer> ids = mAddressToContacts.get(entry.getKey());
			if (ids == null || !ids.contains(contactId))
				forAdd.add(entry.getValue());
		}
		for (Map.Entry<String, HashSet<Integer>> entry : mAddressToContacts.entrySet()) {
			if (entry.getValue().contains(contactId) && !current.containsKey(entry.getKey()))
				forRemove.add(entry.getKey());
		}
		if (forAdd.isEmpty() && forRemove.isEmpty())
			return null;
		return new Pair<ArrayList<String>, ArrayList<String>>(forAdd, forRemove);
	}

	/** Follows the RCS account's registration; capabilities are void while it is not registered. */
	synchronized void onRcsAccStatusChanged(Account aAccount) {
		mRcsAccountRegistered = aAccount.getAccountStatus() == EAccountStatus.Registered;
		if (!mRcsAccountRegistered)
			mCapabilities.clear();
	}

	/**
	 * Makes the account the RCS account. Returns true when it is another account than before: the
	 * old capabilities are dropped then.
	 */
	synchronized boolean setRcsAccount(Account aAccount) {
		String nickname = aAccount.getStr(EAccSetting.Nickname);
		mRcsAccountRegistered = aAccount.isRegistered();
		if (TextUtils.equals(nickname, mRcsAccountNickname))
			return false;
		Log.d(LOG_TAG, "setRcsAccount " + nickname);
		mRcsAccountNickname = nickname;
		mCapabilities.clear();
		return true;
	}
}
