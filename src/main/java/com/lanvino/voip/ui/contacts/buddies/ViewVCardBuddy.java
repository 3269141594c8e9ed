/*
 * A ViewVCardScreen variant for showing one contact's vCard. It reports itself as the eViewVCard
 * screen in the Contact group and turns off contact search and adapter lookup. Every account event
 * callback is left empty.
 */
package com.lanvino.voip.ui.contacts.buddies;

import android.widget.BaseAdapter;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;

public class ViewVCardBuddy extends ViewVCardScreen
{		

	public ViewVCardBuddy( MainActivity aMainAct)
	{
		super(aMainAct);
	}

	@Override
	protected void searchContacts(CharSequence s)
	{
		// no need to search contacts when viewing a contact's vcard
	}

	@Override
	protected BaseAdapter getCurrentAdapter()
	{
		// no need to get an adapter when viewing a contact's vcard
		return null;
	}

	@Override
	public void onAccountStatusChanged( Account aAccount)
	{
	}

	@Override
	public void onPrimaryAccountChanged(Account aPrimary)
	{
	}

	@Override
	public EScreen getScreen()
	{
		return EScreen.eViewVCard;
	}

	@Override
	public EScreenGroup getScreenGroup()
	{
		return EScreenGroup.Contact;
	}

	@Override
	public void onAccountsChanged( AccountsChangeInfo aChanges)
	{
	}

	@Override
	public void onAccountVMNumberChanged( VoiceMail aVM)
	{
	}
}
