package com.lanvino.common.controller.contact.buddy;

/**
 * A buddy of a SIP account, tied to an entry of the phone's contacts.
 */
public class SipBuddy extends Buddy {

	private int mContactId = -1;

	@Override
	public EBuddyType getBuddyType() {
		return EBuddyType.SIP;
	}

	public int getContactId() {
		return mContactId;
	}

	public void setContactId(int aContactId) {
		mContactId = aContactId;
	}
}
