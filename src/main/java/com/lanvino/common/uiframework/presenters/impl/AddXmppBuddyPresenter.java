/*
 * Handles the add-XMPP-contact screen: it checks the entered username, picks the account to add
 * the contact under, and reports the outcome as presenter events. onScreenStart must run first to
 * store the fallback account nickname. saveButtonClicked prefers an enabled, registered XMPP
 * account whose domain matches the part after '@', otherwise uses the stored nickname. It then
 * asks the buddy controller to add the contact and fires GO_BACK on success or SHOW_MESSAGE on
 * failure.
 */
package com.lanvino.common.uiframework.presenters.impl;

import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.Log;

public class AddXmppBuddyPresenter extends AbstractPresenter
{
    private static final String TAG = AddXmppBuddyPresenter.class.getSimpleName();

    public static final String ACCOUNT_NICKNAME_KEY = "ACCOUNT_NICKNAME_KEY";

    private String mAccountNickname;

    public enum Events implements IPresenterEventTypeEnum
    {
        GO_BACK,
        SHOW_MESSAGE;

        @Override
        public IPresenterEventTypeEnum getType()
        {
            return this;
        }
    }

    public void onScreenStart(String accountNickname)
    {
        mAccountNickname = accountNickname;
    }

    public void saveButtonClicked(String username, String displayName)
    {
        // TextUtils.isEmpty treats both null and "" as empty; a whitespace-only name passes on to
        // the add call.
        if (TextUtils.isEmpty(username))
        {
            firePresenterEvent(Events.SHOW_MESSAGE, getString(R.string.tAddXMPPBuddyFailureEmpty));
            Log.w(TAG, "Username can't be empty");
        }
        else
        {
            String accountNickname = getXmppAccountNicknameBy(username);
            // If no account matches, or the name has no '@', the nickname from onScreenStart is
            // used, which is null if that method never ran.
            if (TextUtils.isEmpty(accountNickname)){
                accountNickname = mAccountNickname;
            }

            boolean success = addNewXmppBuddy(accountNickname, username, displayName);
            if (!success){
                firePresenterEvent(Events.SHOW_MESSAGE, getString(R.string.tAddXMPPBuddyFailure));
                Log.w(TAG, "Unable add buddy!");
            }
            else{
                // After a successful add, the buddy filter is reset to ALL before the screen is
                // left.
                mControllers.buddy.setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType.ALL);
                firePresenterEvent(Events.GO_BACK);
            }
        }
    }

    public void cancelButtonClicked()
    {
        firePresenterEvent(Events.GO_BACK);
    }

    private String getXmppAccountNicknameBy(String username)
    {
        if (!username.contains("@"))
            return null;

        // Example: "user@host" splits into ["user", "host"] and gives the domain "host"; "a@b@c"
        // has three parts, and "user@" splits into one part because trailing empty strings are
        // dropped, so both return null.
        String[] usernameParts = username.split("@");
        if (usernameParts.length != 2)
            return null;

        String domain = usernameParts[1];

        for (Account xmppAccount : mControllers.accounts.getAccounts(EAccountType.Xmpp))
        {
            // Disabled or unregistered accounts never match; among the rest, the first account
            // whose domain is exactly equal (case-sensitive) wins.
            if (!xmppAccount.isEnabled() || !xmppAccount.isRegistered()){
                continue;
            }

            if (xmppAccount.getStr(EAccSetting.Domain).equals(domain)){
                return xmppAccount.getStr(EAccSetting.Nickname);
            }
        }
        return null;
    }

    private boolean addNewXmppBuddy(String accountNickname, String username, String displayName)
    {
        Log.d(TAG, String.format("addNewXmppBuddy: accountNickname = %s, username = %s, displayName = %s",
                accountNickname, username, displayName));
        // The values are set on an XmppBuddy and read back before being passed to the controller,
        // and the controller's boolean result becomes this method's result.
        XmppBuddy xmppBuddy = new XmppBuddy();
        xmppBuddy.setAccount(accountNickname);
        xmppBuddy.setImAddress(username);
        xmppBuddy.setDisplayName(displayName);
        return mControllers.buddy.addNewBuddyWithName(xmppBuddy.getAccount(), xmppBuddy.getImAddress(), -1, xmppBuddy.getDisplayName(), "", EAccountType.Xmpp);
    }
}
