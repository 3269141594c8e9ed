package com.lanvino.common.controller.contact.local;

/**
 * A contact id with one of the contact's phone numbers.
 */
public class ContactIDPhoneNumberPair {

	public int id;
	public String phoneNumber;

	public ContactIDPhoneNumberPair(int aId, String aPhoneNumber) {
		id = aId;
		phoneNumber = aPhoneNumber;
	}
}
