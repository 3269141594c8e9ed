/*
 * Single-method callback that receives a chosen existing contact together with a new phone string.
 */
package com.lanvino.voip.ui.contacts.base.interfaces;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;

public interface IContactPickerCallback {
	void onExistingContactSelected(ContactFullInfo aContact, String newContactPhone);
}
