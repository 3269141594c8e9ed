package com.lanvino.common.controller.contact.discovery;

import android.text.TextUtils;

import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * One discovery pass: compares the phone numbers of the phone's contacts with those of the last
 * pass (the delta is the numbers not discovered yet and those removed), looks the former up among the
 * service's buddies (a SIP buddy whose user is the number, or an XMPP buddy whose vCard has it),
 * and hands the result to the controller.
 */
public class ContactDiscoverySyncThread extends Thread {

	private static final String LOG_TAG = "ContactDiscoverySync";

	/** A contact's number found on the service, and the address it is reached at there. */
	public static class Number {
		public final String num;
		public final String aor;

		public Number(String aNum, String aAor) {
			num = aNum;
			aor = aAor;
		}
	}

	private final ContactDiscoveryController mController;
	private final Map<Integer, List<PhoneNumber>> mContacts;
	private final IBuddyCtrlEvents mBuddies;
	private final TreeSet<ContactPair> mLastNumbers;
	private final Map<String, Number> mLastFound;

	ContactDiscoverySyncThread(ContactDiscoveryController aController, Map<Integer, List<PhoneNumber>> aContacts, IBuddyCtrlEvents aBuddies,
			TreeSet<ContactPair> aLastNumbers, Map<String, Number> aLastFound) {
		super(LOG_TAG);
		mController = aController;
		mContacts = aContacts;
		mBuddies = aBuddies;
		mLastNumbers = new TreeSet<ContactPair>(aLastNumbers);
		mLastFound = new HashMap<String, Number>(aLastFound);
	}

	@Override
	public void run() {
		// Number to the ids of the contacts holding it.
		HashMap<String, List<Integer>> numberToContacts = new HashMap<String, List<Integer>>();
		TreeSet<ContactPair> current = new TreeSet<ContactPair>();
		for (Map.Entry<Integer, List<PhoneNumber>> contact : mContacts.entrySet()) {
			for (PhoneNumber phone : contact.getValue()) {
				String number = Validator.getSanitizedPhoneNumber(phone.getNumber());
				if (TextUtils.isEmpty(number))
					continue;
				List<Integer> ids = numberToContacts.get(number);
				if (ids == null) {
					ids = new ArrayList<Integer>();
					numberToContacts.put(number, ids);
				}
				ids.add(contact.getKey());
				current.add(new ContactPair(number, ContactDiscoveryController.EDeltaType.ADDED));
			}
		}

		ArrayList<ContactPair> delta = new ArrayList<ContactPair>();
		for (ContactPair pair : current) {
			if (!mLastFound.containsKey(pair.first))
				delta.add(pair);
		}
		for (ContactPair pair : mLastNumbers) {
			if (!current.contains(pair))
				delta.add(new ContactPair(pair.first, ContactDiscoveryController.EDeltaType.REMOVED));
		}

		Map<String, Number> found = new HashMap<String, Number>(mLastFound);
		Map<String, String> buddyAddresses = buddyAddressesByNumber();
		for (ContactPair pair : delta) {
			if (isInterrupted())
				return;
			if (pair.second == ContactDiscoveryController.EDeltaType.REMOVED) {
				found.remove(pair.first);
				continue;
			}
			String aor = buddyAddresses.get(pair.first);
			if (aor == null) {
				XmppBuddy xmppBuddy = mBuddies.getXmppBuddyByPhoneNumber(pair.first);
				if (xmppBuddy != null)
					aor = "xmpp:" + xmppBuddy.getImAddress();
			}
			if (aor != null)
				found.put(pair.first, new Number(pair.first, aor));
		}
		// Numbers found before are checked again: their buddy may be gone.
		for (String number : new ArrayList<String>(found.keySet())) {
			if (buddyAddresses.containsKey(number) || mBuddies.getXmppBuddyByPhoneNumber(number) != null)
				continue;
			found.remove(number);
		}

		HashMap<Integer, Number> byContact = new HashMap<Integer, Number>();
		for (Map.Entry<String, Number> entry : found.entrySet()) {
			List<Integer> ids = numberToContacts.get(entry.getKey());
			if (ids == null)
				continue;
			for (Integer id : ids) {
				if (!byContact.containsKey(id))
					byContact.put(id, entry.getValue());
			}
		}
		Log.d(LOG_TAG, "delta: " + delta.size() + " numbers, discovered: " + found.size() + " numbers, " + byContact.size() + " contacts");
		if (!isInterrupted())
			mController.syncFinished(current, found, byContact);
	}

	/** The SIP buddies' addresses, by their user part when it is a phone number. */
	private Map<String, String> buddyAddressesByNumber() {
		HashMap<String, String> result = new HashMap<String, String>();
		List<Buddy> buddies = mBuddies.getListOfBuddies(Buddy.EBuddyType.SIP);
		if (buddies == null)
			return result;
		for (Buddy buddy : buddies) {
			String address = buddy.getImAddress();
			if (TextUtils.isEmpty(address))
				continue;
			String user = Validator.getSanitizedPhoneNumber(ImpsUtils.removeDomainFromAddress(ImpsUtils.unSipAddress(address)));
			if (!TextUtils.isEmpty(user))
				result.put(user, ImpsUtils.toSipAddress(address));
		}
		return result;
	}
}
