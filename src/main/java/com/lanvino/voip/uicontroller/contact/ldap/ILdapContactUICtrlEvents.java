package com.lanvino.voip.uicontroller.contact.ldap;

import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.util.ldap.LdapException;

/**
 * What the LDAP directory screens can ask for.
 */
public interface ILdapContactUICtrlEvents extends IUICtrlEvents {

	enum ELdapContactUIState implements IUIStateEnum {
		eDefault
	}

	LdapContactDataObject getDirectoryContactItem(int aPosition) throws LdapException;

	int getDirectoryListSize() throws LdapException;

	void setDirectorySearchString(String aSearchString);

	/** The entry with the given path (distinguished name). */
	LdapContactDataObject getContact(String aPath) throws LdapException;

	boolean isOngoingSearch();

	/** The last error, which is then forgotten; null when there was none. */
	String getAndEraseErrorMessage();
}
