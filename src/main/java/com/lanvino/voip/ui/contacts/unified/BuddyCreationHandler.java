/*
 * Starts creating a new SIP or XMPP buddy from the contacts UI. handleAddBuddy checks the global
 * IM presence setting and which kinds of active accounts exist. It then shows a toast, opens a
 * chooser dialog whose two views call back into onClick, or goes straight to the SIP or XMPP path.
 * The SIP path needs the WRITE_CONTACTS permission and runs again from onRequestPermissionsResult
 * once that is granted. The XMPP path may show a second dialog listing the XMPP accounts, and taps
 * on its rows arrive in onItemClick; both dialogs are held in mDialog and shown and dismissed
 * through the dialog UI controller.
 */
package com.lanvino.voip.ui.contacts.unified;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.all.ContactEditScreen;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;

import java.util.List;

public class BuddyCreationHandler implements View.OnClickListener, AdapterView.OnItemClickListener, IPermissionCallback {
	private final MainActivity mMainActivity;
    private final IAccountsUiCtrlActions mAccountsUIController;
    private final IDialogUiCtrlActions mDialogUICtrl;
    private final IContactsUICtrlEvents mContactUICtrl;
    private final IBuddyUICtrlEvents mBuddyUICtrl;
    /**
     * Holds the current dialog, either the SIP/XMPP chooser or the XMPP account list; assigning a
     * new one replaces the old reference, so the old dialog must be dismissed before that.
     */
    private Dialog mDialog;

	public BuddyCreationHandler(MainActivity mainActivity)
	{
		mMainActivity	   = mainActivity;
		mAccountsUIController = mMainActivity.getUIController()
				.getAccountsUICBase().getUICtrlEvents();
		mDialogUICtrl	  = mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents();
		mContactUICtrl = mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
		mBuddyUICtrl   = mMainActivity.getUIController().getBuddyUICBase().getUICtrlEvents();
	}
	
	/**
	 * The loop stops at the first active SIP account with IM presence, so the count is only ever 0
	 * or 1.
	 */
	private boolean hasSipAccountsWithIM() {
		int liSIPBuddyAccounts = 0;
		for (final Account tAccount : mAccountsUIController
				.getActiveAccounts(EAccountType.Sip)) {
					if (tAccount.getBool(EAccSetting.IsIMPresence)) {
						liSIPBuddyAccounts++;
						break;
					}
				}
		return (liSIPBuddyAccounts > 0);
	}
	
	private boolean hasXmppAccounts() {
		return (mAccountsUIController.getActiveAccounts(EAccountType.Xmpp).size() > 0);
	}

	public void handleAddBuddy() {
		boolean lbSipAccounts = hasSipAccountsWithIM();
		boolean lbXmppAccounts = hasXmppAccounts();

		// The global IM presence switch is checked first: when it is off, the IM-disabled toast is
		// shown even if suitable accounts exist.
		if (!Controllers.get().settings.getBool(ESetting.ImPresence)) {
			CustomToast.makeCustText(mMainActivity,
					R.string.tIMDisabled, Toast.LENGTH_LONG).show();
		} else if ((lbSipAccounts) && (lbXmppAccounts)) {
			// Open dialog to ask if SIP or XMPP buddy

	        mDialog = new Dialog(mMainActivity);
	        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

	        mDialog.setContentView(R.layout.buddy_new_chooser);
	        View tvNewSip = mDialog.findViewById(R.id.buddy_chooser_tvNewSip);
	        tvNewSip.setOnClickListener(this);

	        View tvNewXmpp = mDialog.findViewById(R.id.buddy_chooser_tvNewXmpp);
	        tvNewXmpp.setOnClickListener(this);

            mDialogUICtrl.show(mDialog);
		} else if (lbSipAccounts) {
			// With only one kind of account, the chooser is skipped and that kind's path runs
			// directly.
			handleNewSipBuddyClicked();
		} else if (lbXmppAccounts) {
			handleNewXmppBuddyClicked();
		} else {
			CustomToast.makeCustText(mMainActivity,
					R.string.tMissingXmppAndSipAccounts, Toast.LENGTH_LONG).show();
		}
	}

    private void handleNewSipBuddyClicked()
    {
        // With the permission, an empty ContactFullInfo marked as a buddy is set as the screens'
        // contact, and the edit screen is opened under a key that carries the SIP_BUDDY type.
        if (PermissionHandler.checkPermission(mMainActivity, Manifest.permission.WRITE_CONTACTS))
        {
            ContactFullInfo lContact = new ContactFullInfo();
            lContact.setBuddyContact(true);
            mContactUICtrl.setContactForScreens(lContact);
            mContactUICtrl.setContactType(ContactEditScreen.ContactEditScreenType.SIP_BUDDY);
            mMainActivity.getScreenManager().showScreen(
                    EScreenContainer.DetailsScreen,
                    new ScreenStateStorage.ScreenKey(EScreen.ContactEditScreen.getScreenID(), ContactEditScreen.ContactEditScreenType.SIP_BUDDY));
        }
        else
        {
            // Without the permission, a request is made with this object as the callback;
            // onRequestPermissionsResult calls this method again on a grant, and the check then
            // passes.
            PermissionHandler.requestPermission(mMainActivity, Manifest.permission.WRITE_CONTACTS,
                    GlobalConstants.CP_PERMISSION_WRITE_CONTACTS,
                    mMainActivity.getString(R.string.tPermissionContacts), this);
        }
    }

	private void handleNewXmppBuddyClicked() {
		// The chooser is closed here, before mDialog may be replaced by the account list below; if
		// no dialog is showing, nothing happens.
		dismissDialog(mDialog);
		
		List<Account> lxmppAccounts = mAccountsUIController.getActiveAccounts(EAccountType.Xmpp);
		// A single active XMPP account is used directly, with no list shown.
		if (lxmppAccounts.size() == 1) {
			// Only one activated account
			newXmppBuddy(0, lxmppAccounts);
		} else {
			// More than one activated account, find out which one

			Context loContext = mMainActivity;
			
			// Theme 0 makes Dialog use the context's default theme; on Lollipop and newer, the
			// Material light alert theme is used instead.
			int lTheme = 0;
			if(Utils.isCompatible(Build.VERSION_CODES.LOLLIPOP))
			{
				lTheme = android.R.style.Theme_Material_Light_Dialog_Alert;
			}
	        mDialog = new Dialog(loContext, lTheme);
	       
	        mDialog.setContentView(R.layout.buddy_list_of_xmpp_accounts);
	        mDialog.setTitle(R.string.tMenuItemNewXmppBuddyChooseAccount);
	        ListView loListView = (ListView) mDialog.findViewById(R.id.buddy_list_of_xmpp_accounts);


	        // Rows follow the order of the returned list; onItemClick fetches the active accounts
	        // again and indexes by row position, so both fetches must return the same order.
	        String[] loAccountDisplayList = new String[lxmppAccounts.size()];
	        int i = 0;
			for(Account tAccount: lxmppAccounts){
				loAccountDisplayList[i++] = tAccount.getStr(EAccSetting.AccountName);
			}	
	        
	        ArrayAdapter<String> loMediaArray = new ArrayAdapter<String>(loContext, android.R.layout.simple_list_item_1, loAccountDisplayList);
	        loListView.setAdapter(loMediaArray);
			mDialogUICtrl.show(mDialog);

	        loListView.setOnItemClickListener(this);
		}
	}
	

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			// The SIP path opens a screen or asks for the permission, and the chooser is closed
			// afterwards.
			case R.id.buddy_chooser_tvNewSip:
				handleNewSipBuddyClicked();
				dismissDialog(mDialog);
				break;
	
			// There is no dismiss here because handleNewXmppBuddyClicked closes the chooser itself
			// before it may put the account list into mDialog; a dismiss afterwards would close
			// that new list.
			case R.id.buddy_chooser_tvNewXmpp:
				handleNewXmppBuddyClicked();
				break;
		}
	}

	private void dismissDialog(Dialog aDialog)
	{
		if (aDialog != null && aDialog.isShowing()) {
			mDialogUICtrl.dismiss(aDialog);
		}
	}
	
	private void newXmppBuddy(int position, List<Account> lxmppAccounts)
	{
		//This is the list of allowed accounts indexed the same way as the view list
		Account loAccount = lxmppAccounts.get(position);
		if (loAccount != null)
		{
			// Get the Nickname of the account and display the dialog to create new buddy
			XmppBuddy loXmppBuddy = new XmppBuddy();
			// The new buddy carries only the account's nickname and is handed to the buddy
			// controller before the add-XMPP-buddy screen is opened.
			loXmppBuddy.setAccount(loAccount.getStr(EAccSetting.Nickname));
			mBuddyUICtrl.setBuddyForDisplay(loXmppBuddy);
			mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eAddXMPPBuddy);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> viewAdapter, View view, int position, long id) {
		newXmppBuddy(position, mAccountsUIController.getActiveAccounts(EAccountType.Xmpp));
		dismissDialog(mDialog);
	}

    @Override
    public void onExplanationDialogResult(int requestCode, boolean response)
    {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            // Only the contacts-write request is handled; an empty result or a denial leaves the
            // buddy screen unopened.
            case GlobalConstants.CP_PERMISSION_WRITE_CONTACTS:
                // The results are empty when the request was interrupted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    handleNewSipBuddyClicked();
                }
            break;
        }
    }
}
