/*
 * Holds a contact together with one of its numbers in public, mutable fields, so a contact with
 * three numbers gives three separate pairs.
 */
package com.lanvino.common.controller.contact.local;

import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;

/**
 * A contact with one of its phone numbers.
 */
public class ContactDataPhoneNumberPair {

	public ContactData contactData;
	public PhoneNumber phoneNumber;

	public ContactDataPhoneNumberPair(ContactData aContactData, PhoneNumber aPhoneNumber) {
		contactData = aContactData;
		phoneNumber = aPhoneNumber;
	}
}
