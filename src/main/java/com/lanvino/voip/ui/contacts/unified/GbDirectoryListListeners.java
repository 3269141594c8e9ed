/*
 * Handles taps and long presses on rows of a directory list, plus the options dialog that a long
 * press opens. A tap converts the row's data object to a ContactFullInfo and stamps it with the
 * primary account's nickname and a presence. That presence is reused from an existing matching
 * friend or is newly created with subscription on. The contact is then handed to the contacts UI
 * controller and the contact details screen is opened. A long press stores the row and its index,
 * then builds a dialog with a view entry and, when the row's account enables a personal address
 * book, an add-as-friend entry, recording the position each entry got. The dialog callback matches
 * the chosen position against those records, either repeating the tap path or opening the friend
 * edit screen, and then clears the stored row.
 */
package com.lanvino.voip.ui.contacts.unified;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener;
import com.lanvino.common.uireusable.adapters.GbDirectoryListAdapter;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;

import java.util.ArrayList;
import java.util.List;

public class GbDirectoryListListeners implements OnRecyclerItemClickListener, OnRecyclerItemLongClickListener, DialogInterface.OnClickListener {
    private static final String TAG = GbDirectoryListListeners.class.getSimpleName();
    private final IContactsUICtrlEvents mContactUiCtrl;
    private final IGenbandContactUICtrlEvents mGenbandUiCtrl;
    private final MainActivity mMainActivity;
    private final AbstractRecyclerAdapter<GenbandContactDataObject, GbDirectoryListAdapter.GbDirectoryViewHolder> mAdapter;
    /**
     * Kept so dismissDialogs() can close a dialog that is still showing.
     */
    private AlertDialog mOptionsDialog;

    /**
     * Dialog positions of the options in the current menu; -2 means the option is not offered,
     * which never equals a real position because positions start at 0.
     */
    private int mView;
    private int mAddAsFriend;
    /**
     * Row captured by the last long press; it is reset to null once a dialog choice is handled.
     */
    private GenbandContactDataObject mGcdoForMenu;
    private int mIndexForMenu;

    public GbDirectoryListListeners(MainActivity mainActivity, AbstractRecyclerAdapter<GenbandContactDataObject, GbDirectoryListAdapter.GbDirectoryViewHolder> adapter) {
        mMainActivity = mainActivity;
        mAdapter = adapter;
        mContactUiCtrl = mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
        mGenbandUiCtrl = mMainActivity.getUIController().getGenbandContactUICBase().getUICtrlEvents();

    }

    @Override
    public void onItemClick(View item, int index) {
        if (mAdapter != null && mMainActivity != null) {
            GenbandContactDataObject gcdo = mAdapter.getDataProvider().getItemAt(index);

            ContactFullInfo contactData = GenbandContactDataConversion.getDirectoryContactFullInfo(gcdo);

            // With no primary account the tap ends with a toast, before anything is forwarded to
            // the controller or a screen opens.
            Account account = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
            if (account == null) {
                CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tNoActiveAccount), Toast.LENGTH_LONG).show();
                return;
            }
            contactData.setAccount(account.getStr(EAccSetting.Nickname));

            // retrieve existing presence information
            List<GenbandContactDataObject> genbandFriends = Controllers.get().genbandContact.getContactByAddress(gcdo.getPrimaryContact(), gcdo.getAccountId());
            Presence presence = null;
            // When several friends match the address and account, only the first one's presence is
            // used.
            if (!genbandFriends.isEmpty()) {
                GenbandContactDataObject genbandFriend = genbandFriends.get(0);
                presence = genbandFriend.getPresence();
            }
            // if no presence, create one with a subscription
            if (presence == null) {
                // The new presence targets the contact's extension with domain on the primary
                // account, with subscription enabled.
                presence = new Presence(contactData.getExtensionWithDomain(), account);
                presence.setSubscription(true);
            }
            contactData.setPresence(presence);

            //forwarding this item to the ContactDetailsScreen
            mContactUiCtrl.setContactForScreens(contactData);

            //show ContactDetailsScreen for GenbandDirectories
            ScreenStateStorage.ScreenKey screenKey = new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), ContactDetailsScreen.ContactViewScreenType.GenbandDirectory);
            // The contact must be set on the controller before this call, because that set contact
            // is what the details screen is opened for.
            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenKey, true);
        } else {
            Log.w(TAG, String.format("onItemClick - Cannot perform friend click. Adapter is %s, activity is %s",
                    mAdapter == null ? "null" : "not null",
                    mMainActivity == null ? "null" : "not null"));
        }
    }

    @Override
    public void onItemLongClick(View item, int index) {
        int optionsCounter = 0;
        // Resets the positions so a value left over from an earlier menu cannot match when this
        // menu leaves that option out.
        resetPositions();
        List<String> listOfItems = new ArrayList<>();

        mGcdoForMenu = mAdapter.getDataProvider().getItemAt(index);
        mIndexForMenu = index;

        listOfItems.add(LocalString.getStr(R.string.cl_context_view));
        // View always takes position 0; add-as-friend, when it is offered, takes position 1.
        mView = optionsCounter++;

        Account account = Controllers.get().accounts.getAccount(mGcdoForMenu.getAccountId());
        if (account != null && account.getBool(EAccSetting.GenbandAccEnablePersonalAddressBook)) {
            listOfItems.add(LocalString.getStr(R.string.tAddAsFriend));
            mAddAsFriend = optionsCounter++;
        }

        // Copies the labels into the array form that AlertDialog.Builder.setItems takes, keeping
        // their order so positions match the recorded indexes.
        CharSequence[] items = new CharSequence[listOfItems.size()];
        int currentPosition = 0;
        for (String dialogItem : listOfItems) {
            items[currentPosition] = dialogItem;
            currentPosition++;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
        // Passing this as the listener routes the chosen position to onClick(DialogInterface, int)
        // below.
        builder.setItems(items, this);
        builder.setTitle(mGcdoForMenu.getDisplayName());
        mOptionsDialog = builder.create();
        mOptionsDialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int option) {
        if (mGcdoForMenu == null) {
            Log.e(TAG, "onClick, unexpexted case, no GAB for options");
        } else {
            if (option == mView) {
                // Reuses the tap path with a null view, which onItemClick never reads.
                onItemClick(null, mIndexForMenu);
            } else if (option == mAddAsFriend) {
                ContactFullInfo contactData = GenbandContactDataConversion.getDirectoryContactFullInfo(mGcdoForMenu);

                // A contact that is already a friend is reported first; the offline check applies
                // only to contacts that are not yet friends.
                boolean friendExists = mGenbandUiCtrl.isFriendContact(mGcdoForMenu.getPrimaryContact(), mGcdoForMenu.getAccountId());
                if (friendExists) {
                    CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tContactAlreadyExists), Toast.LENGTH_LONG).show();
                } else if (Controllers.get().presence.getPresence().isStatusOffline()) {
                    CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tCantAddFriendWhileOfflineMsg), Toast.LENGTH_LONG).show();
                } else {
                    mContactUiCtrl.setContactForScreens(contactData);

                    mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditGBFriendScreen);
                }
            }
            // Cleared after any choice, so a later dialog click with no new long press only logs
            // an error.
            mGcdoForMenu = null;
        }
    }

    private void resetPositions() {
        mAddAsFriend = -2;
        mView = -2;
    }

    public void dismissDialogs() {
        if (mOptionsDialog != null && mOptionsDialog.isShowing()) {
            mOptionsDialog.dismiss();
        }
    }
}
