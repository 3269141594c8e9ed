/*
 * Drives the action menu for rows of a BroadWorks directory list. A row tap records the row's
 * index and opens a context menu on that row's view. onCreateContextMenu fills the menu from the
 * contact at that index, and onMenuItemClick acts on the chosen item using the same index.
 * mClickedItemIndex is the state these callbacks share, so it must be set before
 * showContextMenu(). The actions open the contact edit screen prefilled from the directory entry,
 * place a voice or video call through the phone UI controller, or open an IM or SMS session on the
 * primary account; a failed call is reported with a toast.
 */
package com.lanvino.voip.ui.contacts.unified;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.bw.BWContactDataConversion;
import com.lanvino.common.controller.contact.bw.BWContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uireusable.adapters.BroadworksListAdapter;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;

public class BroadworksListListeners implements OnRecyclerItemClickListener,
        View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {

    private static final String TAG = BroadworksListListeners.class.getSimpleName();

    /**
     * Menu item ids; onMenuItemClick switches on these values, so each must stay distinct.
     */
    private static final int MENU_ITEM_BWCONTACT_ADD = 2;
    private static final int MENU_ITEM_BWCONTACT_CALL   = 3;
    private static final int MENU_ITEM_BWCONTACT_IM     = 4;
    private static final int MENU_ITEM_BWCONTACT_SMS    = 5;
    private static final int MENU_ITEM_BWCONTACT_VIDEO  = 6;

    private MainActivity mMainActivity;
    private BroadworksListAdapter mAdapter;
    /**
     * Adapter position of the last tapped row, read by both menu callbacks.
     */
    private int mClickedItemIndex;

    public BroadworksListListeners(MainActivity mainActivity, BroadworksListAdapter adapter) {
        mMainActivity = mainActivity;
        mAdapter = adapter;
    }

    @Override
    public void onItemClick(View item, int index) {
        mClickedItemIndex = index;
        // This object is registered as the menu builder on every tap, so the menu that opens is
        // built for the row just tapped.
        item.setOnCreateContextMenuListener(this);

        item.showContextMenu();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // The number shown prefers the user ID and falls back to the directory number when the ID
        // is null or blank; onMenuItemClick makes the same choice, so the header matches what is
        // dialed.
        BWContactDataObject bwContactDataObject = mAdapter.getDataProvider().getItemAt(mClickedItemIndex);
        String displayName = bwContactDataObject.getFirstName() + " " + bwContactDataObject.getLastName();
        String number = bwContactDataObject.getUserID();
        if (number == null || number.trim().isEmpty() ) number = bwContactDataObject.getNumber();

        BriaVoipService service = BriaVoipService.get();
        IContactsUICtrlEvents contactsUiController = service.getUiController().getContactsUICBase().getUICtrlEvents();
        // The add option is hidden when either the directory number or the user ID already exists
        // in the local contacts.
        boolean isNumber = (contactsUiController.isNumberExistingInContacts(bwContactDataObject.getNumber())
                || contactsUiController.isNumberExistingInContacts(bwContactDataObject.getUserID()));

        menu.setHeaderTitle(displayName + ": " + number);

        // The add option also needs a non-empty directory number; e.g. an entry with only a user
        // ID gets the call and video items but no add item.
        if (!isNumber && bwContactDataObject.getNumber() != null && bwContactDataObject.getNumber().length() != 0 ) {
            menu.add(Menu.NONE, MENU_ITEM_BWCONTACT_ADD, Menu.NONE, R.string.addLogToContacts).setOnMenuItemClickListener(this);
       }

        // The call and video labels embed the chosen number through the localized format string.
        menu.add(Menu.NONE, MENU_ITEM_BWCONTACT_CALL,Menu.NONE,LocalString.getStr(R.string.tPhoneTypeCall,number)).setOnMenuItemClickListener(this);
        menu.add(Menu.NONE, MENU_ITEM_BWCONTACT_VIDEO, Menu.NONE, LocalString.getStr(R.string.tPhoneTypeVideoCall, number)).setOnMenuItemClickListener(this);
   }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Stays true for every id handled below and becomes false only in the default branch,
        // which tells the menu framework whether the click was consumed.
        boolean bOk = true;
        BWContactDataObject bwContactDataObject = mAdapter.getDataProvider().getItemAt(mClickedItemIndex);
        String number = bwContactDataObject.getUserID();
        if (number == null || number.trim().isEmpty() ) number = bwContactDataObject.getNumber();
        // For a number containing "x", only the segment after the first "x" is dialed. For example,
        // "1234x56" dials "56" and "12x34x56" dials "34". A user ID is dialed whole.
        if (number != null && number.contains("x") && number.equals(bwContactDataObject.getNumber())) {
            String[] parts = number.split("x");
            // If nothing follows the x, as in "123x", split drops the trailing empty part, leaves
            // one element, and the number stays "123x".
            if (parts.length > 1) number = parts[1];
        }

        switch (item.getItemId()) {
            case MENU_ITEM_BWCONTACT_ADD:
                // The directory entry is converted into a local contact and set as the screens'
                // contact before the edit screen is opened.
                ContactFullInfo contactFullInfo = BWContactDataConversion.getContactFullInfo(bwContactDataObject);
                mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents().setContactForScreens(contactFullInfo);
                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ContactEditScreen);
                break;
            case MENU_ITEM_BWCONTACT_CALL:
                makeCall(number);
                break;
            case MENU_ITEM_BWCONTACT_VIDEO:
                makeVideoCall(number);
                break;
            case MENU_ITEM_BWCONTACT_IM:

                // IM and SMS both need the primary account; without one, a no-active-account toast
                // is shown instead.
                Account account = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
                if (account != null)
                {
                    // The session is started with the account's nickname and the fixed username
                    // string, and its remote name is then set from the directory user ID.
                    String accountId = account.getStr(EAccSetting.Nickname);
                    String username = "#SMS_SESSION#";
                    ImSession imSession = mMainActivity.getUIController().getImUICBase().getUICtrlEvents().startImSession(accountId, username, ImSession.ESessionType.eIM);
                    if (imSession != null) {
                        String displayName = bwContactDataObject.getFirstName();

                        displayName += " " + bwContactDataObject.getLastName();
                        imSession.setRemoteName(bwContactDataObject.getUserID());
                        imSession.setNickname(displayName);
                        mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(imSession);
                        mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
                    }
                }
                else {
                    CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.
                            tNoActiveAccount), Toast.LENGTH_LONG).show();
                }

                break;
            case MENU_ITEM_BWCONTACT_SMS:
                account = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
                if (account != null)
                {
                    String accountId = account.getStr(EAccSetting.Nickname);
                    String username = "#SMS_SESSION#";
                    ImSession imSession = mMainActivity.getUIController().getImUICBase().getUICtrlEvents().startImSession(accountId, username, ImSession.ESessionType.eSMS);
                    if (imSession != null) {
                        String displayName = bwContactDataObject.getFirstName();

                        displayName += " " + bwContactDataObject.getLastName();
                        imSession.setRemoteName(bwContactDataObject.getUserID());
                        // Unlike the IM branch, the SMS branch also sets the remote address to the
                        // user ID and sets the contact id to -1.
                        imSession.setRemoteAddress(bwContactDataObject.getUserID());
                        imSession.setNickname(displayName);
                        imSession.setContactId(-1);
                        // The session is stored as the last IM session before the SMS screen is
                        // shown.
                        mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(imSession);
                        mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSmsScreen);
                    }
                }
                else {
                    CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.
                            tNoActiveAccount), Toast.LENGTH_LONG).show();
                }

                break;
            default:
                bOk = false;
                break;
        }

        return bOk;
    }

    /**
     * Failure is reported only through the returned flag, and a false result becomes a long
     * call-failed toast.
     */
    private void makeCall(String number) {
        boolean bOk = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().call(number, "");
        if (!bOk) {
            CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tPhoneTabCallFailed), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Works like makeCall but goes through callVideo, with the same failure toast.
     */
    private void makeVideoCall(String number) {
        boolean bOk = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().callVideo(number, "");
        if (!bOk) {
            CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tPhoneTabCallFailed), Toast.LENGTH_LONG).show();
        }
    }

}
