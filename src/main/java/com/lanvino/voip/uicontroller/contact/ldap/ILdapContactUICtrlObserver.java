package com.lanvino.voip.uicontroller.contact.ldap;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Told when the LDAP directory list changed.
 */
public interface ILdapContactUICtrlObserver extends IUICtrlObserver {

	void onDirectoryContactListUpdated();
}
