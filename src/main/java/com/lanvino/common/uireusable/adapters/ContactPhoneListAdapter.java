/*
 * Declares only a private list of phone numbers and no methods.
 */
package com.lanvino.common.uireusable.adapters;

import com.lanvino.common.controller.contact.local.data.PhoneNumber;

import java.util.ArrayList;

public class ContactPhoneListAdapter {

	private ArrayList<PhoneNumber> mData;

}
