/*
 * Shows a buddy's vCard as a screen of the IM group, reusing ViewVCardScreen but with its contact
 * search turned off and no list adapter; account events are ignored.
 */
package com.lanvino.voip.ui.im.misc;

import android.widget.BaseAdapter;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.buddies.ViewVCardScreen;

public class ImVCardScreen extends ViewVCardScreen
{

    public ImVCardScreen( MainActivity mainActivity )
    {
        super( mainActivity );
    }

    /**
     * Reports its own screen id and the Im group rather than those of the parent screen.
     */
    @Override
    public EScreen getScreen()
    {
        return EScreen.ImVCardScreen;
    }

    @Override
    public EScreenGroup getScreenGroup()
    {
        return EScreenGroup.Im;
    }

    @Override
    protected void searchContacts( CharSequence aFilter )
    {
        // empty - no search for IM VCards
    }

    @Override
    protected BaseAdapter getCurrentAdapter()
    {
        return null; // empty - no adapter for IM VCards
    }

    /**
     * Account status, primary account, account list and voicemail number changes need no handling
     * on this screen.
     */
    @Override
    public void onAccountStatusChanged( Account aAccount )
    {
    }

    @Override
    public void onPrimaryAccountChanged( Account aPrimaryAccount )
    {
    }

    @Override
    public void onAccountsChanged( AccountsChangeInfo aInfo )
    {
    }

    @Override
    public void onAccountVMNumberChanged( VoiceMail aVoiceMail )
    {
    }
}
