/*
 * Handles clicks on a cursor-backed contacts list. A short tap reads the contact id from cursor
 * column 0, loads the contact and opens its details screen. A long tap loads the same contact and
 * builds a context menu whose entries vary; the index of each entry is stored in a field, and the
 * menu's onClick compares the chosen index against those fields. Delete goes through a
 * confirmation dialog that deletes the contact, removes its row, drops any IM buddy and may
 * trigger a contact sync. dismissDialogs closes whichever of the two dialogs is still open.
 */
package com.lanvino.voip.ui.contacts.unified;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.contact.local.provider.ContactListItem;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener;
import com.lanvino.common.uireusable.adapters.ContactListAdapter;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.nabsync.INabSyncUICtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as row listener, long-press listener and the click listener for its own context menu, so
 * menu state carries from onItemLongClick to onClick.
 */
public class ContactListListeners implements OnRecyclerItemClickListener, OnRecyclerItemLongClickListener, DialogInterface.OnClickListener {

    private static final String                                                TAG = ContactListListeners.class.getSimpleName();

    private final MainActivity                                         mMainActivity;
    /**
     * The click handlers cast this to ContactListAdapter to reach its cursor, so the constructor
     * must receive that subtype.
     */
    private final AbstractRecyclerAdapter<ContactListItem, ContactListAdapter.ViewHolder> mAdapter;

    private final IContactsUICtrlEvents                                mContactsUICtrl;
    private final ISettingsUiCtrlActions                               mSettingsUICtrl;

    /**
     * Context menu built on each long press; the delete confirmation uses the framework
     * AlertDialog instead.
     */
    private android.support.v7.app.AlertDialog                         mOptionDialog;

    private AlertDialog                                                mDeleteDialog;
    /**
     * Row position of the last long press whose cursor move succeeded; the delete confirmation
     * notifies the adapter of a removal at this position.
     */
    private int                                                        mSelectedItemPosition;

    /**
     * Contact behind the last long press; null when the cursor move failed or no contact has that
     * id.
     */
    private ContactFullInfo                                            mFullContactInfo;

    // Indexes of the context menu entries, -2 when not shown
    private int                                                        mView, mEdit, mDelete, mSendSms, mSendIm;

    public ContactListListeners(MainActivity iMainActivity, AbstractRecyclerAdapter<ContactListItem, ContactListAdapter.ViewHolder> iAdapter) {
        mMainActivity = iMainActivity;
        mAdapter = iAdapter;
        mSettingsUICtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
        mContactsUICtrl = mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
    }

    @Override
    public void onItemClick(View view, int position) {
        // A tap on a closed cursor is ignored.
        if(!((ContactListAdapter)mAdapter).getCursor().isClosed()) {

            ContactFullInfo ci = null;
            boolean move = ((ContactListAdapter)mAdapter).getCursor().moveToPosition(position);
            if (move) {
                // Column 0 holds the contact id as a long, narrowed to int for the lookup.
                long uid = ((ContactListAdapter)mAdapter).getCursor().getLong(0);
                ContactData contact = Controllers.get().contacts.getContactById((int) uid);
                if (contact != null) {
                    ci = new ContactFullInfo(contact);
                }
            }

            // ci stays null when the cursor could not move or the contact is gone; the tap is then
            // only logged.
            if (ci == null) {
                Log.d(TAG, "Contact is null, likely deleted and list has not updated yet");
            } else {
                mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents().setContactForScreens(ci);
                // The details screen opens keyed by the ViewContacts id plus the Regular view
                // type.
                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), ContactDetailsScreen.ContactViewScreenType.Regular));
            }
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // The result of this move decides whether the menu gets any entries at all.
        boolean move = ((ContactListAdapter)mAdapter).getCursor().moveToPosition(position);

        // Indexes from the previous menu are reset to -2 first; real item indexes are 0 or more,
        // so an entry left out of this menu can never match in onClick.
        resetPositions();
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mMainActivity);
        builder.setTitle(R.string.cl_context_header);
        List<String> listOfItems = new ArrayList<String>();

        // Cleared so that a failed lookup never leaves the previous contact in place.
        mFullContactInfo = null;
        // If the move fails, the menu shows only its title with no entries.
        if (move) {
            mSelectedItemPosition = position;

            long uid = ((ContactListAdapter)mAdapter).getCursor().getLong(0);
            ContactData contact = Controllers.get().contacts.getContactById((int) uid);
            if (contact != null) {
                mFullContactInfo = new ContactFullInfo(contact);
            }

            // Each index is the list size after its add minus one, so View is 0, Edit 1 and Delete
            // 2; SMS, if added, is 3, and IM is then 4, or 3 when SMS was skipped.
            listOfItems.add(mMainActivity.getString(R.string.cl_context_view));
            mView = listOfItems.size() - 1;
            listOfItems.add(mMainActivity.getString(R.string.cl_context_edit));
            mEdit = listOfItems.size() - 1;
            listOfItems.add(mMainActivity.getString(R.string.cl_context_delete));
            mDelete = listOfItems.size() - 1;

            // The extra entries need a loaded contact, the IMPS feature, and at least one phone or
            // softphone; for example, 0 phones and 1 softphone add up to 1 and pass.
            if (mFullContactInfo != null && mSettingsUICtrl.checkAppFeature(ESetting.FeatureImps) && ((mFullContactInfo.getPhoneCount() + mFullContactInfo.getSoftphonesCount()) > 0)) {
                // SMS also needs the SMS setting and at least one active SIP account with SMS
                // enabled.
                if (mSettingsUICtrl.getBool(ESetting.Sms) && !Controllers.get().accounts.getActiveAccountsWithEnabledSMS(EAccountType.Sip).isEmpty()) {
                    listOfItems.add(mMainActivity.getString(R.string.cl_context_send_sms));
                    mSendSms = listOfItems.size() - 1;
                }
                // IM also needs the presence setting and a non-empty extension.
                if (mSettingsUICtrl.getBool(ESetting.ImPresence) && !TextUtils.isEmpty(mFullContactInfo.getExtension())) {
                    listOfItems.add(mMainActivity.getString(R.string.tBuddySendIM));
                    mSendIm = listOfItems.size() - 1;
                }
            }
        }

        // setItems takes an array, so the list is copied in order, keeping the stored indexes
        // valid.
        CharSequence[] items = new CharSequence[listOfItems.size()];
        for (int i = 0; i < listOfItems.size(); ++i) {
            items[i] = listOfItems.get(i);
        }

        // With this object as listener, onClick receives the chosen item's index as iWhich.
        builder.setItems(items, this);
        mOptionDialog = builder.create();
        mOptionDialog.show();
    }

    @Override
    public void onClick(DialogInterface iDialog, int iWhich) {
        // id stays -1 when no contact was loaded; that value then reaches the delete and SMS
        // paths.
        int id = -1;
        ContactFullInfo contact = null;
        try {
            contact = mFullContactInfo;
            if (contact != null) {
                id = contact.getId();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "caught exception #19. I don't even...");
            return;
        }

        // Entries not present in this menu hold -2 and cannot match.
        if (iWhich == mView) {
            // View and Edit pass the stored contact even when it is null.
            mContactsUICtrl.setContactForScreens(contact);
            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ViewContacts);
        } else if (iWhich == mEdit) {
            mContactsUICtrl.setContactForScreens(contact);
            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ContactEditScreen);
        } else if (iWhich == mDelete) {
            // Delete confirms first, using the contact id and the position saved at the long
            // press.
            mDeleteDialog = createDeleteContactDialog(id, mSelectedItemPosition);
            mDeleteDialog.show();
        } else if (iWhich == mSendSms) {
            // SMS uses the primary account rather than the contact's own account, and requires it
            // to be registered.
            Account lAccount = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
            if (lAccount != null && lAccount.isRegistered()) {
                String sLoginnedUserSipAddress = lAccount.getStr(EAccSetting.Nickname);
                String sSmsSessionIdentity = "#SMS_SESSION#";

                // The session is opened from the primary account's nickname with a fixed SMS
                // identity; the contact id and display name are attached afterwards.
                ImSession lImSession = mMainActivity.getUIController().getImUICBase().getUICtrlEvents().startImSession(sLoginnedUserSipAddress, sSmsSessionIdentity,
                        ImSession.ESessionType.eSMS);
                if (lImSession != null) {
                    String lsDisplayName = mContactsUICtrl.getDisplayName(id);
                    lImSession.setContactId(id);
                    lImSession.setNickname(lsDisplayName);
                    mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(lImSession);
                    mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSmsScreen);
                }
            } else {
                // Shown when there is no primary account or it is not registered.
                CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tNoBuddiesToastAccountsSMS), Toast.LENGTH_SHORT).show();
            }
        } else if (iWhich == mSendIm) {
            if (contact == null) {
                return;
            }
            // IM first tries the contact's own account; if that account is missing, unregistered
            // or lacks IM presence, and the contact has a domain, the first active IM account for
            // that domain is used.
            Account account = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getAccount(contact.getAccountId());
            if ((account == null || !account.isRegistered() || !account.getBool(EAccSetting.IsIMPresence)) && contact.getDomain() != null) {
                List<Account> listAccounts = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getActiveImAccountsForDomain(contact.getDomain());
                if (listAccounts.size() != 0) {
                    account = listAccounts.get(0);
                }

            }
            // Rechecked after the fallback, because the domain lookup may return no accounts.
            if (account != null && account.isRegistered() && account.getBool(EAccSetting.IsIMPresence)) {

                String sUserContactSipAddress = contact.getExtensionWithDomain();
                String lsDisplayName = contact.getDisplayNameForUI();
                // An empty extension-with-domain cannot open a session, so a toast asks for an
                // extension.
                if (!TextUtils.isEmpty(sUserContactSipAddress)) {

                    ImSession lImSession = mMainActivity.getUIController().getImUICBase().getUICtrlEvents().startImSession(account.getStr(EAccSetting.Nickname), sUserContactSipAddress,
                        ImSession.ESessionType.eIM);
                    if (lImSession != null) {
                        lImSession.setNickname(lsDisplayName);
                        lImSession.setContactId(contact.getId());
                        mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(lImSession);
                        mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
                    }
                }
                else {
                    CustomToast.makeCustText(mMainActivity, R.string.tNoExtensionSelected, Toast.LENGTH_LONG).show();
                }
            } else {
                CustomToast.makeCustText(mMainActivity, R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
            }
        }
    }

    private AlertDialog createDeleteContactDialog(final int conId, final int position) {

        // The sync controller is resolved when the dialog is built, so the feature setting at that
        // moment decides whether confirming a delete triggers a sync.
        final INabSyncUICtrlActions nabSyncUICtrl = mSettingsUICtrl.getBool(ESetting.FeatureRogersNabSync) ? mMainActivity.getUIController().getNabSyncUICBase().getUICtrlEvents() : null;

        // Not cancelable, so the user has to answer Yes or No.
        AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity).setMessage(mMainActivity.getString(R.string.tAreYouSureDialog))
                .setCancelable(false)
                .setPositiveButton(mMainActivity.getString(R.string.tYes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // The IM address and account are read before the delete so that they are
                        // still there for removing the buddy afterwards.
                        String imAddress = ContactsDB.get().getExtensionWithDomainForUser(conId);
                        String account = ContactsDB.get().getAccountForUser(conId);
                        boolean success = mContactsUICtrl.deleteContact(conId);
                        if (success) {
                            // Row removal, buddy removal and sync all run only after a successful
                            // delete.
                            mAdapter.notifyItemRemoved(mSelectedItemPosition);
                            // Buddy removal is skipped when the contact had no IM address.
                            if (imAddress != null) {
                                mMainActivity.getUIController().getBuddyUICBase().getUICtrlEvents().removeBuddy(account, imAddress);
                            }

                            if (nabSyncUICtrl != null) {
                                nabSyncUICtrl.syncContacts(NabSyncController.NabSyncTrigger.CONTACTCHANGEINTERNAL);
                            }
                        }
                    }
                })
                .setNegativeButton(mMainActivity.getString(R.string.tNo), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // No closes the dialog without deleting anything.
                        dialog.cancel();
                    }
                });
        return builder.create();
    }

    /**
     * Sets every menu index to -2, the value that marks an entry as not shown.
     */
    private void resetPositions() {
        mView = -2;
        mEdit = -2;
        mDelete = -2;
        mSendSms = -2;
        mSendIm = -2;
    }

    /**
     * Closes whichever dialog is showing; dialogs never created or already closed are skipped.
     */
    public void dismissDialogs() {
        if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
            mDeleteDialog.dismiss();
        }

        if (mOptionDialog != null && mOptionDialog.isShowing()) {
            mOptionDialog.dismiss();
        }
    }
}
