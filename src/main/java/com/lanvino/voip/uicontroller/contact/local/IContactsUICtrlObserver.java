package com.lanvino.voip.uicontroller.contact.local;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Told when the phone's contacts changed.
 */
public interface IContactsUICtrlObserver extends IUICtrlObserver {

	void onContactListChanged();

	void onContactDeleted();
}
