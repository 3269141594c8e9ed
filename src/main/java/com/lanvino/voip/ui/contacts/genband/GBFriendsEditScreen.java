package com.lanvino.voip.ui.contacts.genband;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.contacts.all.ContactEditScreen;

/**
 * Edits a Genband personal address book friend (EScreen.eEditGBFriendScreen): the contact editor
 * on the contact set with setContactForScreens, saved to the Genband address book that the friends
 * list reads: a friend opened from that book is changed under its nickname, any other is added.
 */
public class GBFriendsEditScreen extends ContactEditScreen {

	public GBFriendsEditScreen(MainActivity mainActivity) {
		super(mainActivity);
	}

	@Override
	public EScreen getScreen() {
		return EScreen.eEditGBFriendScreen;
	}

	/**
	 * The editor's copy holds the names and numbers; the entry's nickname, account, type, buddy flag
	 * and primary contact (its -999 softphone, edited in place) are taken from the contact opened.
	 */
	@Override
	protected boolean saveContactChanges(ContactFullInfo aOldContact, ContactFullInfo aNewContact) {
		aNewContact.setNickname(aOldContact.getNickname());
		aNewContact.setAccount(aOldContact.getAccountId());
		aNewContact.setType(aOldContact.getType());
		aNewContact.setBuddyContact(aOldContact.isBuddyContact());
		aNewContact.getSoftphones().addAll(aOldContact.getSoftphones());
		GenbandContactDataObject friend = GenbandContactDataConversion.getDataObject(aNewContact);
		if (aOldContact.getType() == ContactFullInfo.ContactFullInfoType.GENBAND_FRIEND)
			Controllers.get().genbandContact.modifyAddressBookEntryService(aOldContact.getNickname(), friend);
		else
			Controllers.get().genbandContact.addAddressBookEntry(friend);
		return true;
	}

	/** A friend is one entry of the address book, whose presence the book subscribes: no SIP buddy besides. */
	@Override
	protected boolean subscribesBuddy() {
		return false;
	}
}
