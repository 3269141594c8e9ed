package com.lanvino.voip.ui.contacts.genband;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.contacts.all.ContactEditScreen;

/**
 * Edits a Genband personal address book friend (EScreen.eEditGBFriendScreen): the contact editor
 * on the contact set with setContactForScreens, saved as that contact's type decides.
 */
public class GBFriendsEditScreen extends ContactEditScreen {

	public GBFriendsEditScreen(MainActivity mainActivity) {
		super(mainActivity);
	}

	@Override
	public EScreen getScreen() {
		return EScreen.eEditGBFriendScreen;
	}
}
