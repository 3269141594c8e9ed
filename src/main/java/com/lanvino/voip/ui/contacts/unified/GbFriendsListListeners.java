/*
 * Handles taps, long presses and context-menu choices on friends list rows, choosing each action
 * by the row's contact type. A tap opens details at once: PAB entries are converted from the list
 * object, XMPP friends go to the vCard screen through the buddy controller, and other types are
 * loaded from the contacts database by id. A long press records the row's nickname and account and
 * builds a menu, storing each option's position in a field. When an item is picked, onClick
 * fetches the friend again by that nickname and account and matches the picked index against the
 * stored positions to view, edit, delete, or start an SMS or IM session. dismissDialogs closes the
 * options menu or the delete confirmation if either is showing.
 */
package com.lanvino.voip.ui.contacts.unified;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener;
import com.lanvino.common.uireusable.adapters.GbFriendsListAdapter;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen;
import com.lanvino.voip.ui.contacts.all.ContactEditScreen;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared recycler list item listeners for Friends list
 */
public class GbFriendsListListeners implements OnRecyclerItemClickListener, OnRecyclerItemLongClickListener, DialogInterface.OnClickListener {

    private static final String TAG = GbFriendsListListeners.class.getSimpleName();

    private final MainActivity mMainActivity;
    private final AbstractRecyclerAdapter<GenbandContactDataObject, GbFriendsListAdapter.GbFriendViewHolder> mAdapter;
    /**
     * Both UI controllers are fetched once in the constructor. Details and edit screens get their
     * contact through setContactForScreens, or through setBuddyForDisplay for XMPP friends, before
     * showScreen is called.
     */
    private final IContactsUICtrlEvents mContactUiCtrl;
    private final IBuddyUICtrlEvents mBuddyUiCtrl;

    /**
     * Dialog index of each option in the last long-press menu. Options that were not offered keep
     * the value -2 from resetPositions, so they never match an item index.
     */
    private int mView, mEdit, mSendIm, mSendSms, mDelete;
    /**
     * The options menu uses the support-library dialog and the delete confirmation uses the
     * platform dialog. Both are kept in fields so dismissDialogs can close them.
     */
    private android.support.v7.app.AlertDialog mOptionsDialog;
    private AlertDialog mDeleteDialog;
    /**
     * Nickname and account id of the long-pressed row. They are the lookup key for onClick and are
     * cleared to null once onClick has read them.
     */
    private String mFriendNameForMenu;
    private String mFriendAccForMenu;

    public GbFriendsListListeners(MainActivity mainActivity, AbstractRecyclerAdapter<GenbandContactDataObject, GbFriendsListAdapter.GbFriendViewHolder> adapter) {
        this.mMainActivity = mainActivity;
        this.mAdapter = adapter;
        // The activity must be non-null and its UI controller ready here, because both controllers
        // are read from it.
        this.mContactUiCtrl = mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
        this.mBuddyUiCtrl = mMainActivity.getUIController().getBuddyUICBase().getUICtrlEvents();
    }

    @Override
    public void onItemClick(View item, int index) {
        if (mAdapter != null && mMainActivity != null) {
            // The row is taken from the adapter's data provider at the tapped position.
            GenbandContactDataObject fco = mAdapter.getDataProvider().getItemAt(index);
            // PAB entries carry their data in the list object, so they are converted without a
            // database lookup. The display name is rebuilt by getDisplayName.
            if (fco.getType() == GenbandContactDataObject.ContactType.ePab) {
                ContactFullInfo fullInfo = GenbandContactDataConversion.getFriendsContactFullInfo(fco);
                fullInfo.setDisplayName(getDisplayName(fco));
                mContactUiCtrl.setContactForScreens(fullInfo);
                ScreenStateStorage.ScreenKey screenKey = new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(),
                        ContactDetailsScreen.ContactViewScreenType.GenbandFriend);
                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenKey, true);
            } else if (fco.getType() == GenbandContactDataObject.ContactType.eXmpp) {
                XmppBuddy buddy = GenbandContactDataConversion.getXmppBuddy(fco);
                mBuddyUiCtrl.setBuddyForDisplay(buddy);
                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eViewVCard, true);
            } else {
                // Other types need a positive database id. With an id of 0 or less, or no stored
                // contact for it, the tap does nothing.
                if (fco.getId() > 0) {
                    final ContactFullInfo fullInfo = mContactUiCtrl.getFullContactData(fco.getId());
                    if (fullInfo != null) {
                        fullInfo.setDisplayName(getDisplayName(fco));
                        // The row's presence is copied onto the contact loaded from the database
                        // before it is handed to the details screen.
                        fullInfo.setPresence(fco.getPresence());

                        mContactUiCtrl.setContactForScreens(fullInfo);
                        ScreenStateStorage.ScreenKey screenKey = new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(),
                                ContactDetailsScreen.ContactViewScreenType.GenbandFriend);
                        mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenKey, true);
                    }
                }
            }
        } else {
            // Logs which of the two references was null, as the text "null" or "not null".
            Log.w(TAG, String.format("onItemClick - Cannot perform friend click. Adapter is %s, activity is %s",
                    mAdapter == null ? "null" : "not null", mMainActivity == null ? "null" : "not null"));
        }
    }

    @Override
    public void onItemLongClick(View item, int index) {
        // Positions from an earlier menu are cleared first, so an option missing from this menu
        // cannot match.
        resetPositions();
        List<String> listOfItems = new ArrayList<String>();

        final GenbandContactDataObject fcoEntry = mAdapter.getDataProvider().getItemAt(index);

        // The dialog callback receives only an item index, so the row's key is kept here for
        // onClick.
        mFriendNameForMenu = fcoEntry.getName();
        mFriendAccForMenu = fcoEntry.getAccountId();

        listOfItems.add(LocalString.getStr(R.string.cl_context_view));
        // Each position is the list size minus one right after its item is added, which is that
        // item's index in the dialog. A PAB row with IM and SMS on gives View 0, Edit 1, Delete 2,
        // IM 3, SMS 4. An XMPP row with IM on gives View 0, Delete 1, IM 2, and Edit and SMS stay
        // at -2.
        mView = listOfItems.size() - 1;

        // XMPP friends get no Edit entry, so the edit branch in onClick is never reached for them.
        if (fcoEntry.getType() != GenbandContactDataObject.ContactType.eXmpp) {
            listOfItems.add(LocalString.getStr(R.string.cl_context_edit));
            mEdit = listOfItems.size() - 1;
        }

        listOfItems.add(LocalString.getStr(R.string.cl_context_delete));
        mDelete = listOfItems.size() - 1;

        // IM and SMS entries need the IMPS feature flag. IM also needs IMPS to be enabled. SMS
        // also needs SMS to be enabled and a row that is not XMPP.
        if (ImpsUtils.isImpsFeatureEnabled()) {
            if (ImpsUtils.isImpsEnabled()) {
                listOfItems.add(LocalString.getStr(R.string.tBuddySendIM));
                mSendIm = listOfItems.size() - 1;
            }

            if (fcoEntry.getType() != GenbandContactDataObject.ContactType.eXmpp
                    && ImpsUtils.isSmsEnabled()) {
                listOfItems.add(LocalString.getStr(R.string.cl_context_send_sms));
                mSendSms = listOfItems.size() - 1;
            }
        }

        CharSequence[] items = new CharSequence[listOfItems.size()];
        int i = 0;
        for (String s : listOfItems)
            items[i++] = s;

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mMainActivity);
        // This object is the item listener, so the picked index arrives in onClick.
        builder.setItems(items, this);
        builder.setTitle(R.string.cl_context_header);
        mOptionsDialog = builder.create();
        mOptionsDialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int option) {
        // The friend is fetched again by the nickname and account stored at long-press time, not
        // by list position. If no friend matches, the key is cleared and no action is taken.
        GenbandContactDataObject gContactDo = Controllers.get().genbandContact.getContactByNickname(mFriendNameForMenu, mFriendAccForMenu);
        if (gContactDo == null) {
            Log.e(TAG, "onClick, unexpexted case, no Friend for key: " + mFriendNameForMenu + "|" + mFriendAccForMenu);
            mFriendNameForMenu = mFriendAccForMenu = null;
            return;
        }

        ContactFullInfo fullInfo = null;
        // The key is cleared once read, before any branch runs.
        mFriendNameForMenu = mFriendAccForMenu = null;
        // The view branch works like onItemClick with two differences: the display name is not
        // rebuilt, and a contact loaded by id opens with the Genband view type instead of
        // GenbandFriend.
        if (option == mView) {
            if (gContactDo.getType() == GenbandContactDataObject.ContactType.ePab) {
                fullInfo = GenbandContactDataConversion.getFriendsContactFullInfo(gContactDo);
                mContactUiCtrl.setContactForScreens(fullInfo);
                ScreenStateStorage.ScreenKey screenKey = new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(),
                        ContactDetailsScreen.ContactViewScreenType.GenbandFriend);
                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenKey, true);
            } else if (gContactDo.getType() == GenbandContactDataObject.ContactType.eXmpp) {
                XmppBuddy buddy = GenbandContactDataConversion.getXmppBuddy(gContactDo);
                mBuddyUiCtrl.setBuddyForDisplay(buddy);
                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eViewVCard, true);
            } else {
                if (gContactDo.getId() > 0) {
                    fullInfo = mContactUiCtrl.getFullContactData(gContactDo.getId());
                    if (fullInfo != null) {
                        mContactUiCtrl.setContactForScreens(fullInfo);
                        ScreenStateStorage.ScreenKey screenKey = new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(),
                                ContactDetailsScreen.ContactViewScreenType.Genband);
                        mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenKey, true);
                    }
                }
            }
        } else if (option == mEdit) {
            // PAB entries open the friend edit screen. Other types load the stored contact by
            // positive id and open the contact editor in GENBAND mode, and nothing opens if no
            // contact is found.
            if (gContactDo.getType() == GenbandContactDataObject.ContactType.ePab) {
                fullInfo = GenbandContactDataConversion.getFriendsContactFullInfo(gContactDo);
                mContactUiCtrl.setContactForScreens(fullInfo);
                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditGBFriendScreen, true);
            } else {
                if (gContactDo.getId() > 0) {
                    fullInfo = mContactUiCtrl.getFullContactData(gContactDo.getId());
                    if (fullInfo != null) {
                        mContactUiCtrl.setContactForScreens(fullInfo);
                        ScreenStateStorage.ScreenKey screenKey = new ScreenStateStorage.ScreenKey(EScreen.ContactEditScreen.getScreenID(),
                                ContactEditScreen.ContactEditScreenType.GENBAND);
                        mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenKey, true);
                    }
                }
            }
        } else if (option == mDelete) {
            // Shows a confirmation dialog. The friend is deleted only when Yes is pressed.
            mDeleteDialog = createDeleteContactDialog(gContactDo);
            mDeleteDialog.show();
        } else if (option == mSendSms) {
            Account account = Controllers.get().accounts.getAccount(gContactDo.getAccountId());
            // SMS needs an account that exists and is registered. Otherwise a long toast is shown.
            if (account != null && account.isRegistered()) {
                // This marker is kept as the address when no number is found below. The name then
                // stays as the row's display name and the conversation id stays -1.
                String phone = "#SMS_SESSION#";
                String name = gContactDo.getDisplayName();
                int converstationId = -1;
                // fullInfo stays null for a non-PAB row whose id is 0 or less, or whose contact is
                // not stored. Those rows use the fallback number chain below.
                if (gContactDo.getType() == GenbandContactDataObject.ContactType.ePab) {
                    fullInfo = GenbandContactDataConversion.getFriendsContactFullInfo(gContactDo);
                } else {
                    if (gContactDo.getId() > 0) {
                        fullInfo = mContactUiCtrl.getFullContactData(gContactDo.getId());
                    }
                }
                if (fullInfo != null) {
                    boolean mobileFound = false;
                    // The first mobile number in the phone list wins.
                    for (PhoneNumber pn : fullInfo.getPhones()) {
                        if (pn.isMobile()) {
                            phone = pn.getNumber();
                            mobileFound = true;
                            break;
                        }
                    }

                    // No mobile number: fall back to the first softphone
                    if (!mobileFound) {
                        // The break limits this to the first softphone. With no softphones the
                        // marker stays.
                        for (PhoneNumber pn : fullInfo.getSoftphones()) {
                            phone = pn.getNumber();
                            break;
                        }
                    }

                    // When a contact was loaded, its display name and id replace the defaults set
                    // above.
                    name = fullInfo.getDisplayName();
                    converstationId = fullInfo.getId();
                } else {
                    // child friends don't have contact_id in database; use the first available phone number
                    if (!TextUtils.isEmpty(gContactDo.getMobile())) {
                        phone = gContactDo.getMobile();
                    } else if (!TextUtils.isEmpty(gContactDo.getBusinessPhoneNumber())) {
                        phone = gContactDo.getBusinessPhoneNumber();
                    } else if (!TextUtils.isEmpty(gContactDo.getPrimaryContact())) {
                        phone = gContactDo.getPrimaryContact();
                    } else if (!TextUtils.isEmpty(gContactDo.getHomePhoneNumber())) {
                        phone = gContactDo.getHomePhoneNumber();
                    }
                }

                // The account's nickname setting is passed as the local SIP URI of the new
                // session.
                String sipUri = account.getStr(EAccSetting.Nickname);
                ImSession session = mMainActivity.getUIController().getImUICBase().getUICtrlEvents().startImSession(sipUri, phone, ImSession.ESessionType.eSMS);

                // If no session is returned, nothing opens and no message is shown.
                if (session != null) {
                    session.setNickname(name);
                    session.setContactId(converstationId);

                    // The session is stored as the last IM session before the screen opens,
                    // because showScreen takes no session argument.
                    mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(session);
                    mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSmsScreen);
                }

            } else {
                CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tNoBuddiesToastAccountsSMS),
                        android.widget.Toast.LENGTH_LONG).show();
            }
        } else if (option == mSendIm) {
            Account account = Controllers.get().accounts.getAccount(gContactDo.getAccountId());
            // A missing account ends the IM branch with no message. The registration check comes
            // only after the address is resolved.
            if (account != null) {

                String phone = "#SMS_SESSION#";
                String name = gContactDo.getDisplayName();
                int converstationId = -1;
                // The IM address depends on type: a PAB entry or SIP contact uses its extension,
                // and an XMPP friend uses its buddy's IM address and name. Any other type, a SIP
                // contact with no data, or an XMPP friend with no buddy, keeps the marker and the
                // list entry's display name.
                if (gContactDo.getType() == GenbandContactDataObject.ContactType.ePab) {
                    fullInfo = GenbandContactDataConversion.getFriendsContactFullInfo(gContactDo);
                    phone = fullInfo.getExtension();
                    converstationId = fullInfo.getId();
                } else if (gContactDo.getType() == GenbandContactDataObject.ContactType.eSip) {
                    fullInfo = mContactUiCtrl.getFullContactData(gContactDo.getId());
                    if (fullInfo != null) {
                        phone = fullInfo.getExtension();
                        converstationId = fullInfo.getId();
                    }
                } else if (gContactDo.getType() == GenbandContactDataObject.ContactType.eXmpp) {
                    Buddy buddy = mBuddyUiCtrl.getBuddy(gContactDo.getPrimaryContact(),
                            gContactDo.getAccountId());
                    if (buddy != null) {
                        // For XMPP friends both the address and the name come from the buddy found
                        // by primary contact and account. The conversation id stays -1.
                        phone = buddy.getImAddress();
                        name = buddy.getDisplayName();
                    }
                }

                if (account.isRegistered()) {
                    String sipUri = account.getStr(EAccSetting.Nickname);

                    // An IM session is started through the IM controller directly, while SMS above
                    // goes through the IM UI controller.
                    ImSession session = Controllers.get().im.startImSession(sipUri, phone, ImSession.ESessionType.eIM);

                    if (session != null) {
                        session.setNickname(name);
                        session.setContactId(converstationId);

                        mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(session);
                        mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
                    }
                } else {
                    // Shown when the friend's account exists but is not registered.
                    CustomToast.makeCustText(mMainActivity, R.string.tNoAccountActive,
                            android.widget.Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void resetPositions() {
        // Dialog item indices start at 0, so -2 never equals a picked item.
        mView = mEdit = mSendIm = mSendSms = mDelete = -2;
    }

    private String getDisplayName(GenbandContactDataObject fco) {
        // Joins first and last name and trims the result. First name Jo, last name Lee and
        // nickname jlee give "Jo Lee | jlee". Empty first and last names give only the nickname.
        // Names with no nickname give only the names.
        String displayName = (fco.getFirstName() + " " + fco.getLastName()).trim();
        if (TextUtils.isEmpty(displayName)) {
            displayName = fco.getName();
        } else {
            if (!TextUtils.isEmpty(fco.getName())) {
                displayName = displayName + " | " + fco.getName();
            }
        }
        return displayName;
    }

    public void dismissDialogs() {
        // Either dialog may never have been created, so each is checked for null and for showing
        // before it is dismissed.
        if (mOptionsDialog != null && mOptionsDialog.isShowing()) {
            mOptionsDialog.dismiss();
        }

        if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
            mDeleteDialog.dismiss();
        }
    }

    private AlertDialog createDeleteContactDialog(final GenbandContactDataObject gContactDo) {
        // The dialog cannot be cancelled with back or an outside touch, so only Yes or No closes
        // it.
        AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity)
                .setMessage(mMainActivity.getString(R.string.tAreYouSureDialog))
                .setCancelable(false)
                .setPositiveButton(mMainActivity.getString(R.string.tYes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Deletion depends on type. PAB entries go through the address-book delete
                        // service. XMPP friends are removed as buddies by account and primary
                        // contact. Other types delete the stored extension by id, then remove the
                        // buddy by primary contact only.
                        if (gContactDo.getType() == GenbandContactDataObject.ContactType.ePab) {
                            Controllers.get().genbandContact.deleteAddressBookEntryService(gContactDo);
                        } else if (gContactDo.getType() == GenbandContactDataObject.ContactType.eXmpp) {
                            mBuddyUiCtrl.removeBuddy(gContactDo.getAccountId(), gContactDo.getPrimaryContact());
                        } else {
                            ContactsDB.get().deleteExtension(gContactDo.getId());
                            mBuddyUiCtrl.removeBuddy(gContactDo.getPrimaryContact());
                        }
                    }
                })
                .setNegativeButton(mMainActivity.getString(R.string.tNo), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // No closes the dialog and deletes nothing.
                        dialog.cancel();
                    }
                });

        return builder.create();
    }
}
