package com.lanvino.voip.ui.contacts.directory;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreenImpl;

/**
 * Shows an LDAP directory entry (EScreen.eViewLdapContact) set with setContactForScreens; editing
 * it adds it to the device contacts.
 */
public class LdapContactsViewScreen extends ContactDetailsScreenImpl {

	public LdapContactsViewScreen(MainActivity mainActivity) {
		super(mainActivity);
	}

	@Override
	public EScreen getScreen() {
		return EScreen.eViewLdapContact;
	}
}
