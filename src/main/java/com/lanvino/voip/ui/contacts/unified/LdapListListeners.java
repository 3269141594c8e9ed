/*
 * Handles taps on directory (LDAP) result rows. A tap loads the directory item at that index from
 * the LDAP controller and converts it to a full contact. When there is a primary account, it gives
 * the contact a subscribed presence and that account's nickname, then opens the LDAP contact
 * details. Long press, the dialog click handler and resetPositions have empty bodies, and
 * dismissDialogs closes the options dialog if it is showing.
 */
package com.lanvino.voip.ui.contacts.unified;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.ldap.LdapContactDataConversion;
import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener;
import com.lanvino.common.uireusable.adapters.LdapListAdapter;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen;
import com.lanvino.voip.ui.custom.CustomToast;

public class LdapListListeners implements OnRecyclerItemClickListener, OnRecyclerItemLongClickListener, DialogInterface.OnClickListener {
    private static final String TAG = LdapListListeners.class.getSimpleName();

    private final MainActivity mMainActivity;
    private final AbstractRecyclerAdapter<LdapContactDataObject, LdapListAdapter.ViewHolder> mAdapter;

    private AlertDialog mOptionsDialog;

    private int mAddToNative;

    public LdapListListeners(MainActivity mainActivity, AbstractRecyclerAdapter<LdapContactDataObject, LdapListAdapter.ViewHolder> adapter) {
        mMainActivity = mainActivity;
        mAdapter = adapter;
    }

    @Override
    public void onItemClick(View item, int index) {
        // Errors while loading the directory contact are shown to the user instead of crashing
        try {
            // Row data comes from the LDAP controller by index, not from mAdapter.
            LdapContactDataObject ldapContactDataObject = Controllers.get().ldapContact.getDirectoryContactItem(index);
            ContactFullInfo lContact = LdapContactDataConversion.getDirectoryContactFullInfo(ldapContactDataObject);

            Account lAccount = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();

            // Without a primary account the contact opens with no presence and no account set.
            if (lAccount != null) {
                // Presence is keyed on the contact's extension with domain and marked as
                // subscribed.
                Presence lPresence = new Presence(lContact.getExtensionWithDomain(), lAccount);
                lPresence.setSubscription(true);
                lContact.setAccount(lAccount.getStr(EAccSetting.Nickname));
                lContact.setPresence(lPresence);
            }

            mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents().setContactForScreens(lContact);
            // The LDAP contact screen is shown first with the flag false. Then the contact view
            // keyed to the Ldap type is shown in the same container, using the two-argument
            // overload.
            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eViewLdapContact, false);
            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen,
                    new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(),
                            ContactDetailsScreen.ContactViewScreenType.Ldap));

        } catch (Exception e) {
            // Any failure while loading or opening the contact shows its message in a long toast
            // and is logged, so the tap does not throw.
            CustomToast.makeCustText(mMainActivity, e.getMessage(), android.widget.Toast.LENGTH_LONG).show();
            Log.e(TAG, "", e);
        }
    }

    @Override
    public void onItemLongClick(View item, int index) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    private void resetPositions() {
    }

    public void dismissDialogs() {
        if (mOptionsDialog != null && mOptionsDialog.isShowing()) {
            mOptionsDialog.dismiss();
        }
    }
}
