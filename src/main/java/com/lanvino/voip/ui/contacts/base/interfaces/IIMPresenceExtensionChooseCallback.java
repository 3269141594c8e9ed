package com.lanvino.voip.ui.contacts.base.interfaces;

import com.lanvino.common.controller.contact.local.data.PhoneNumber;

/**
 * Told about the softphone (IM / presence) extension of a contact being edited: which extension
 * was picked, and when a softphone number is deleted or changes its number or sub type.
 */
public interface IIMPresenceExtensionChooseCallback {
	void onIMPresenceChoosen(String aExtension);

	void onSoftphoneDeleted(PhoneNumber aNumber);

	void onSoftphoneSubTypeChanged(int oldSubType, PhoneNumber aNumber);

	void onSoftphoneNumberChanged(String aOldNumber, PhoneNumber aNumber);
}
