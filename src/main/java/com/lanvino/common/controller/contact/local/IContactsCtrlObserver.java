/*
 * Callback interface, extending IRealCtrlObserver, through which contact counts, list changes,
 * phone list updates and deletions are reported.
 */
package com.lanvino.common.controller.contact.local;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IContactsCtrlObserver extends IRealCtrlObserver
{
	void onContactsWithPhoneCollected(int contactsWithPhone);

	void onContactListChanged();

	void onPhoneNumberListUpdated();

	void onContactDeleted();
}
