/*
 * Shows a contact's phone numbers, plus an optional SIP address row, as tappable rows in a
 * container. Tapping a row opens an actions dialog to call, prefix-call, video-call, SMS, or
 * transfer the current call to that number through a chosen account. A row tap first sets
 * mPhoneNumber and mAccount, and the dialog builder and every action method read those two fields,
 * so that order must hold. CallDecisionUtils can skip the dialog and start a call directly. The
 * adapter listens to status-bar messages only to close its "call in progress" alert.
 */
package com.lanvino.voip.ui.contacts.wrappers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.CallDecisionUtils;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.dialogs.accountselect.AccountSelectDialog;
import com.lanvino.voip.ui.dialogs.accountselect.IAccountSelectDialogObserver;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiControllerObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContactPhoneAdapter implements View.OnClickListener, IAccountSelectDialogObserver, INotificationsUiControllerObserver {
	
	private final static String LOG_TAG = "ContactPhoneAdapter";
	private static final String CONTACT_MORE_DIALOG = "contact_more_dialog";

	/**
	 * Numbers drawn as rows. Each row's button is tagged with an index into this list, so the list
	 * must not change between redraw and a row tap unless redraw runs again.
	 */
	private ArrayList<PhoneNumber> _data; 
	
	private MainActivity mMainAct;
	private LayoutInflater mInflater;
	private ViewGroup mContainer;
	private Account mAccount;
	/**
	 * View wrapper for the current actions dialog. It is replaced each time displayAccountChooser
	 * runs, and the enable* methods read it.
	 */
	private NumberActionsItemWrapper mItem;
	/**
	 * Actions dialog for the last tapped row. It stays null until the first tap.
	 */
	private Dialog mDialog;
	/**
	 * Number the actions dialog works on, set from the tapped row's tag in onClick.
	 */
	private PhoneNumber mPhoneNumber;
	private String mDisplayName;
	private ContactDetailsScreen mViewPersonScreen;
	private IContactsUICtrlEvents mContactCtrl;
	/**
	 * Set once per contact in assignData. It gates the per-number RCS checks in redraw and
	 * displayAccountChooser.
	 */
	private boolean mRcsCapable = false;
	/**
	 * "Call in progress" alert opened by callNumber. It is cleared when its OK button is pressed
	 * or when any status message arrives.
	 */
	private AlertDialog mGBAlertDialog = null;
	private IDialogUiCtrlActions mDialogUiCtrl;
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	private ContactFullInfo mContact;
	private AccountSelectDialog mAccountDialog;
	
	public ContactPhoneAdapter(MainActivity aMainAct, ViewGroup aContainer, ContactDetailsScreen aVCardScreen){
		mMainAct = aMainAct;
		mContainer = aContainer;
		mDialogUiCtrl = mMainAct.getUIController().getDialogUICBase().getUICtrlEvents();
		mContactCtrl = mMainAct.getUIController().getContactsUICBase().getUICtrlEvents();
		mSettingsUiCtrl = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
		mViewPersonScreen = aVCardScreen;
		mInflater = (LayoutInflater) mMainAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_data = new ArrayList<PhoneNumber>();
		mContact = null;
		// Registers for status-bar events so onNewStatusMessage can close mGBAlertDialog. The
		// finalize method below pairs with this call.
		mMainAct.getUIController().getStatusBarUICBase().getObservable().attachObserver(this);
	}
	
	@Override
	protected void finalize() {
		// Pairs with the attachObserver call in the constructor. While attached, the observable's
		// reference keeps this from being finalized, so the owning screen detaches it at destroy.
		if(mMainAct != null) {
			mMainAct.getUIController().getStatusBarUICBase().getObservable().detachObserver(this);
		}
	}

	/**
	 * Keeps aData by reference, so appending the SIP address entry below also changes the caller's
	 * list.
	 */
	public void assignData(ArrayList<PhoneNumber> aData, String aSipAddress, String aDisplayName, ContactFullInfo contact){
		_data = aData;
		mDisplayName = aDisplayName; 
		mContact = contact;
		
		// A null contact always yields false, which hides every RCS icon and skips the RCS icon
		// swap in the dialog.
		mRcsCapable = mContact != null && mContactCtrl.isContactRcsCapable(mContact.getId()); 
		if (!TextUtils.isEmpty(aSipAddress)) {
			String lsSipExtensionString = mMainAct.getResources().getString(R.string.ce_contact_sip_address_label);
			// The SIP address row carries a localized label as its subtype label. redraw shows
			// that label for eSipAddress entries instead of the subtype string.
			PhoneNumber lPhoneNumber = new PhoneNumber(PhoneNumber.EPhoneNumberType.eSipAddress, PhoneNumber.SIP_ADDRESS_CODE, aSipAddress, false, lsSipExtensionString, null);
			_data.add(lPhoneNumber);
		}
		redraw();
	}
	
	@Override
	public void onClick(View aView){
		if (aView.getId() == R.id.buddy_vcard_item_llButton){
			Object lObject = aView.getTag();
			try {
				// redraw tags each row with an Integer index, and toString then parseInt turns it
				// back. For example, tag 2 becomes "2", then 2, which selects the third number. If
				// parsing fails, the error is logged and mPhoneNumber keeps whatever value it had.
				int liPosition = Integer.parseInt(lObject.toString());
				mPhoneNumber = _data.get(liPosition);
			}
			catch (Exception e) {
				Log.e(LOG_TAG, "Invalid convert to INT from: " + lObject);
			}
			
			// The primary account is fetched on every row tap, so the dialog always opens on it,
			// whatever account was picked earlier.
			mAccount = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
			if (mAccount != null) {
				displayAccountChooser(mAccount);
			} else {
				// Show message that there are no active accounts
				BriaError error = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100, mMainAct.getString(R.string.tNoActiveAccount));
				mMainAct.getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
			}
		}
		else if(aView.getId() == R.id.buddy_vcard_accounts_rlAccounts){
			chooseAccount();
		}
		else if(aView.getId() == R.id.buddy_vcard_accounts_llSms){
			sendSms();
		}
		else if(aView.getId() == R.id.buddy_vcard_accounts_llCall){
			callNumber(false);
		}
		else if(aView.getId() == R.id.buddy_vcard_accounts_llVideoCall){
			videoCallNumber();
		}
		else if(aView.getId() == R.id.buddy_vcard_accounts_llTransfer){
			transferCall();
		}else if (aView.getId() == R.id.buddy_vcard_accounts_llPrefixCall){
			callNumber(true);
		}
	}

	@Override
	public void onAccountSelected(AccountSelectDialog dialog, Account account) {
		mAccount = account;
		
		if(mAccount != null){
			dialog.dismiss();
			mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
			displayAccountChooser(mAccount);
		}
	}
	
	/**
	 * Rebuilds only a dialog that is on screen, using the current mAccount. For example, visible
	 * actions can be recomputed after call state changes.
	 */
	public void refreshAccountChooserDialog(){
		if(mDialog != null && mDialog.isShowing()){
			mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
			displayAccountChooser(mAccount);
		}
	}
	
	public void redraw(){
		// Clearing first stops rows from being duplicated when redraw runs again after assignData.
		mContainer.removeAllViews();
		
		for(PhoneNumber tPhone: _data){
			BuddyVCardItemWrapper lItem;
		    final LinearLayout singleContainerItem = (LinearLayout)mInflater.inflate(R.layout.buddy_vcard_item, null);
		    lItem = new BuddyVCardItemWrapper(singleContainerItem);
			  
		    // indexOf returns the first equal element. If two entries compare equal, both rows
		    // carry the first one's index.
		    int liIndexPosition = _data.indexOf(tPhone);
		    
		    String lsSubTypeString = tPhone.getSubTypeString();
		    if(tPhone.getMainType() == PhoneNumber.EPhoneNumberType.eSipAddress){
		    	lsSubTypeString = tPhone.getSubtypeLabel();
		    }
		    
		    boolean isDiscovery = false;
		    if(tPhone.getMainType() == PhoneNumber.EPhoneNumberType.eDiscovery){
		    	isDiscovery = true;
		    }
		    
		    boolean showUriDomain = mSettingsUiCtrl.getBool(ESetting.ShowUriDomain);
		    // The domain part is kept when the ShowUriDomain setting is on, and always for
		    // discovery entries.
		    String lsPhoneNumber = tPhone.getNumber(showUriDomain||isDiscovery);
		    
			// A null number leaves the row's texts as inflated, but the row still gets its tag and
			// click listener.
			if(lsPhoneNumber!=null){
				lItem.getType().setText(lsSubTypeString);
				lItem.getNumber().setText(lsPhoneNumber);
			}
			
			lItem.getRowButton().setTag(liIndexPosition);
			lItem.getRowButton().setOnClickListener(this);
			
			// The RCS call icon appears only if the contact is RCS capable and this number
			// supports IP voice or IP video.
			if (mRcsCapable && 
					(mContactCtrl.checkRcsCapability(lsPhoneNumber, ERcsCapability.IPVoiceCall) || 
					mContactCtrl.checkRcsCapability(lsPhoneNumber, ERcsCapability.IPVideoCall))){
				lItem.getRCSCall().setVisibility(View.VISIBLE);
			}
			else{
				lItem.getRCSCall().setVisibility(View.GONE);
			}	
			Collection<ColoringData> mapping = new ArrayList<ColoringData>();
			mapping.add(new ColoringData(-1, null, ESetting.ColorBrandDefault, ColoringHelper.EColoringMode.Simple, true));
			mapping.add(new ColoringData(R.id.buddy_vcard_item_type, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple));
			
			ColoringHelper.colorViews(singleContainerItem, mapping);
			
			mContainer.addView(singleContainerItem);	
		}
	}
	
	/**
	 * Builds a new dialog on every call and needs mPhoneNumber to be set, because its number is
	 * read without a null check. acc is used for labels and RCS checks, while the enable* methods
	 * and the call decision read mAccount. Every caller passes mAccount itself.
	 */
	private void displayAccountChooser(Account acc){
	
		mDialog = new Dialog(mMainAct);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.buddy_vcard_actions);
		mItem = new NumberActionsItemWrapper(mDialog);
		
		mItem.getCaller().setOnClickListener(this);
		mItem.getAccountChooser().setOnClickListener(this);
		
		boolean voiceCallRcs = false;
		boolean videoCallRcs = false;

		if (mRcsCapable){
			// The RCS check is made per account nickname. The two flags set here later stop the
			// brand tint from being applied to the RCS icons.
			if (mContactCtrl.checkRcsCapability(mPhoneNumber.getNumber(), acc.getStr(EAccSetting.Nickname), ERcsCapability.IPVoiceCall)){
				mItem.getCallIcon().setImageResource(R.drawable.rcs_cap_call);
				voiceCallRcs = true;
			}
			else{
				mItem.getCallIcon().setImageResource(R.drawable.ic_dialog_call);
			}
			
			if (mContactCtrl.checkRcsCapability(mPhoneNumber.getNumber(), acc.getStr(EAccSetting.Nickname), ERcsCapability.IPVideoCall)){
				mItem.getCallVideoIcon().setImageResource(R.drawable.rcs_cap_videocall);
				videoCallRcs = true;
			}
			else{
				mItem.getCallVideoIcon().setImageResource(R.drawable.ic_dialog_video);
			}
		}
		
		// These must run after mItem is assigned above. Each one sets its row's visibility, and
		// the call decision further down reads that visibility back.
		enablePrefixCall();
		enableVideo();
		enableSms();
		enableTransfer();
		
		mItem.getAccount().setText(acc.getStr(EAccSetting.AccountName));
		
		String phoneNumber = mPhoneNumber.getNumber();

        ISettingsUiCtrlActions settingsUiCtrl = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
        boolean showUriDomain = settingsUiCtrl.getBool(ESetting.ShowUriDomain);

        boolean isDiscovery = false;
        if (mPhoneNumber.getMainType() == PhoneNumber.EPhoneNumberType.eDiscovery){
            isDiscovery = true;
        }

        // For example, "sip:123@host;user=phone" is cut at the first ';' to "sip:123@host". If
        // domains are hidden and the entry is not discovery, it is then cut at '@' to "sip:123".
        // Only the displayed labels are trimmed; the calls use mPhoneNumber directly.
        if(phoneNumber.contains("user=phone")) {
            phoneNumber = phoneNumber.substring(0, phoneNumber.indexOf(";"));
        }
        if(!showUriDomain && !isDiscovery ) {
            if(phoneNumber.contains("@")) {
                phoneNumber = phoneNumber.substring(0, phoneNumber.indexOf("@"));
            }
        }
        mItem.getCallNumber().setText(LocalString.getStr(R.string.tCallNumber) + " " + phoneNumber);
		mItem.getPrefixCallNumber().setText(LocalString.getStr(R.string.tPrefixCall) + " " + phoneNumber);
        mItem.getVideoNumber().setText(LocalString.getStr(R.string.tVideoNumber) + " " + phoneNumber);
        mItem.getSmsNumber().setText(LocalString.getStr(R.string.tSMSNumber) + " " + phoneNumber);
        mItem.getTransferNumber().setText(LocalString.getStr(R.string.tTransferNumber) + " " + phoneNumber);
		
		IAccountsUiCtrlActions lAccountUICtrl = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents();
		// With at most one active SIP account there is nothing to switch to, so the arrow is
		// hidden. chooseAccount applies the same test.
		if(lAccountUICtrl.getNumberActiveAccounts(EAccountType.Sip) <= 1){
 			mItem.getAccountChooserIcon().setVisibility(View.GONE);
 		}
		
		List<ColoringData> mapping = new ArrayList<ColoringData>();
		int titleId = R.id.buddy_vcard_accounts_tvAccount;
		// fill in dialog
		{
			// colors of the navbar
			{
				mapping.add(new ColoringData(R.id.buddy_vcard_accounts_rlAccounts, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Simple, false));
				mapping.add(new ColoringData(titleId, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse, false));
				mapping.add(new ColoringData(R.id.buddy_vcard_accounts_ivArrowIcon, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse, true));
			}
			// selectors
			{
				mapping.add(new ColoringData(R.id.buddy_vcard_accounts_llCall, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
				mapping.add(new ColoringData(R.id.buddy_vcard_accounts_llPrefixCall, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
				mapping.add(new ColoringData(R.id.buddy_vcard_accounts_llVideoCall, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
				mapping.add(new ColoringData(R.id.buddy_vcard_accounts_llSms, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
				mapping.add(new ColoringData(R.id.buddy_vcard_accounts_llTransfer, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
			}
			{
				if(!voiceCallRcs) {
					mapping.add(new ColoringData(R.id.buddy_vcard_ivCallNumber, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
					mapping.add(new ColoringData(R.id.buddy_vcard_ivPrefixCallNumber, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
				}
				if(!videoCallRcs)
					mapping.add(new ColoringData(R.id.buddy_vcard_ivCallVideo, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
				mapping.add(new ColoringData(R.id.buddy_vcard_ivCallSms, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
				mapping.add(new ColoringData(R.id.buddy_vcard_ivCallTransfer, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
			}
							
			// Colors and fonts are applied to the dialog's content root after setContentView, so
			// every child view exists by then.
			ViewGroup layout = (ViewGroup) mDialog.findViewById(android.R.id.content);
			ColoringHelper.colorViews(layout, mapping);
			Utils.applyFontsToAllChildViews(layout, false);
			Utils.applyFontToTextView((TextView)layout.findViewById(titleId), true);
		}

		// make a direct call instead of showing the dialog when the decision allows it
        boolean canSendSms = (mItem.getSmsSender().getVisibility() == View.VISIBLE);
        boolean canTransfer = (mItem.getTransfer().getVisibility() == View.VISIBLE);
        int callDecision = CallDecisionUtils.whatToDo(Controllers.get().base, mAccount, canSendSms, canTransfer);
        // VIDEO_CALL and AUDIO_CALL place the call without showing the dialog. Only SHOW_DIALOG
        // displays it, and any other value does neither.
        switch (callDecision) {
            case CallDecisionUtils.VIDEO_CALL:
                videoCallNumber();
                break;
            case CallDecisionUtils.AUDIO_CALL:
                callNumber(false);
                break;
            case CallDecisionUtils.SHOW_DIALOG:
                // Divider visibility is synced just before showing, once every action row's
                // visibility is final.
                adaptDividerVisibilities(mItem);
                mDialogUiCtrl.show(mDialog, CONTACT_MORE_DIALOG);
                break;
        }
	}

    /**
     * Each divider copies its action row's visibility, so hidden actions leave no orphan
     * separator.
     */
    private void adaptDividerVisibilities(NumberActionsItemWrapper items) {
        items.getDividerCall().setVisibility(items.getCaller().getVisibility());
        items.getDividerPrefixCall().setVisibility(items.getPrefixCaller().getVisibility());
        items.getDividerVideo().setVisibility(items.getVideoCaller().getVisibility());
        items.getDividerSms().setVisibility(items.getSmsSender().getVisibility());
        items.getDividerTransfer().setVisibility(items.getTransfer().getVisibility());
    }
	
	/**
	 * The picker opens only with two or more active SIP accounts. It receives the current mAccount
	 * and this adapter as observer, and the pick comes back through onAccountSelected.
	 */
	private void chooseAccount(){
		IAccountsUiCtrlActions lAccountUICtrl = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents();
		if(lAccountUICtrl.getNumberActiveAccounts(EAccountType.Sip) <= 1){
			Log.d(LOG_TAG,"There are less than two active accounts, no need to show chooser");	
		}
		else{
			mAccountDialog = new AccountSelectDialog(mMainAct, lAccountUICtrl.getAccountsProvider(), IAccountsFilter.ACTIVE_SIP, mAccount, this);
			mAccountDialog.show();
			
		}
	}
	
	
	/**
	 * Hidden when there is no account or dialog, or when prefix calling is turned off.
	 */
	private void enablePrefixCall(){		
		ISettingsUiCtrlActions loSettingsUiCtrl = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();

		//If the preference is turned OFF don't show the prefix call option.
		if(mAccount!=null && mItem!=null && loSettingsUiCtrl.prefixCallingEnabled()){
			mItem.getPrefixCaller().setVisibility(View.VISIBLE);
			mItem.getPrefixCaller().setOnClickListener(this);
		}
		else{
			mItem.getPrefixCaller().setVisibility(View.GONE);
		}
	}
	
	private void enableSms(){ 
		ISettingsUiCtrlActions settings = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
		// Needs both the account's IsSMS flag and the global Sms setting.
		if(mAccount != null && mItem != null && mAccount.getBool(EAccSetting.IsSMS) && settings.getBool(ESetting.Sms)){
			mItem.getSmsSender().setVisibility(View.VISIBLE);
			mItem.getSmsSender().setOnClickListener(this);
		}
		else if(mItem != null){
			mItem.getSmsSender().setVisibility(View.GONE);
		}
	}
	
	private void enableVideo(){
		IAccountsUiCtrlActions accountsCtrl = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents();
		// Shown only when video is enabled for the account and its AlwaysOfferVideo flag is off.
		if(mAccount != null && mItem != null && accountsCtrl.isVideoEnabled(mAccount) && !mAccount.getBool(EAccSetting.AlwaysOfferVideo)){
			mItem.getVideoCaller().setVisibility(View.VISIBLE);
			mItem.getVideoCaller().setOnClickListener(this);
		}
		else if(mItem != null){
			mItem.getVideoCaller().setVisibility(View.GONE);
		}
	}
	
	private void enableTransfer(){
		ISettingsUiCtrlActions loSettingsUiCtrl = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
		
		boolean callTransferDisabled = false;
		
		// Transfer is blocked when Genband is enabled and either the global flag or the primary
		// account's flag disables transfer. It is also blocked when the CallControlTransfer GUI
		// key is Hidden.
		if ((loSettingsUiCtrl.genbandEnabled() && 
				(loSettingsUiCtrl.getBool(ESetting.GenbandDisableCallTransfer) || Controllers.get().accounts.getPrimaryAccount().getBool(EAccSetting.GenbandAccDisableCallTransfer))) || 
				loSettingsUiCtrl.getGuiVisibility(loSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("CallControlTransfer")) == EGuiVisibility.Hidden){
			callTransferDisabled = true;
		}
		
		IPhoneUIEvents loPhoneUiCtrl = mMainAct.getUIController().getPhoneUICBase().getUICtrlEvents();
		IPhoneCtrlEvents.EPhoneState loPhoneState = mMainAct.getUIController().getPhoneUICBase().getState().getPhoneState();
		
		// Offered only with exactly one call, the phone in the in-call state, and no block from
		// above.
		if(mAccount != null && mItem != null && loPhoneUiCtrl.getCallCount() == 1 && loPhoneState == IPhoneCtrlEvents.EPhoneState.eInCall && !callTransferDisabled){
			// With exactly one call, index 0 is that call. Its account nickname must match the
			// chosen account's nickname.
			CallData loCallData = loPhoneUiCtrl.getCallListCopy().get(0);
			//Check if the call is from the same account as the transfer option is clicked
			if (loCallData.getAccountNickname().equals(mAccount.getStr(EAccSetting.Nickname)))  {
				mItem.getTransfer().setVisibility(View.VISIBLE);
				mItem.getTransfer().setOnClickListener(this);
			} else {
				mItem.getTransfer().setVisibility(View.GONE);
			}
		}
		else if(mItem != null){
			mItem.getTransfer().setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only a registered account can send. Otherwise a toast is shown, and the dialog is closed in
	 * both cases.
	 */
	private void sendSms(){
		if(mAccount!=null&&mAccount.isRegistered()) {
			String lsAccountId = mAccount.getStr(EAccSetting.Nickname);
			String lsRemoteAddress = mPhoneNumber.getNumber();
	
			if (lsRemoteAddress.contains("user=phone")) {
				lsRemoteAddress = lsRemoteAddress.substring(0, lsRemoteAddress.indexOf(";"));
			}
			// sip addresses are custom and have no subtype, so don't allow them to be sanitized - but remove user=phone
			// if type is defined then number is phone number, so we add email domain
			if(mPhoneNumber.getSubType() != PhoneNumber.SOFTPHONE_CODE && 
					mPhoneNumber.getMainType() != PhoneNumber.EPhoneNumberType.eSipAddress &&
					mPhoneNumber.getMainType() != PhoneNumber.EPhoneNumberType.eImCustom)
	        {
	            lsRemoteAddress = Validator.getSanitizedPhoneNumber(lsRemoteAddress);
	        }
	
			// An address without '@' gets the account's Domain appended. For example, "5551234"
			// becomes "5551234@" followed by the Domain value.
			if(!lsRemoteAddress.contains("@"))
	        {
	            lsRemoteAddress = String.format("%s@%s", lsRemoteAddress, mAccount.getStr(EAccSetting.Domain));
	        }
	
			// The session is tagged with the contact's display name and handed to the details
			// screen, which opens the conversation.
			ImSession lImSession = mMainAct.getUIController().getImUICBase().getUICtrlEvents().startImSession(lsAccountId, lsRemoteAddress, ImSession.ESessionType.eSMS);
			lImSession.setNickname(mDisplayName);
			mViewPersonScreen.onSendSmsClicked(lImSession);
		}
        else {
            CustomToast.makeCustText(mMainAct, R.string.tNoBuddiesToastAccountsSMS, Toast.LENGTH_SHORT).show();
        }
		if(mDialog != null && mDialog.isShowing()){
			mDialogUiCtrl.dismiss(mDialog);
		}
	}
	
	/**
	 * Requires mAccount to be set, because its nickname is read without a null check. isPrefixCall
	 * chooses prefixCall instead of call. If the number is empty after sanitizing, a toast is
	 * shown and the dialog stays open.
	 */
	private void callNumber(boolean isPrefixCall){
		
		IUIController lUIController = mMainAct.getUIController();
		
		String number = mPhoneNumber.getNumber();
		
		// Discovery entries are exempt here in addition to the exemptions used in sendSms.
		if(mPhoneNumber.getSubType() != PhoneNumber.SOFTPHONE_CODE && mPhoneNumber.getMainType() != PhoneNumber.EPhoneNumberType.eSipAddress && 
				mPhoneNumber.getMainType() != PhoneNumber.EPhoneNumberType.eImCustom && mPhoneNumber.getMainType() != PhoneNumber.EPhoneNumberType.eDiscovery) {
			number = Validator.getSanitizedPhoneNumber(number);
		}
		if(TextUtils.isEmpty(number)){
			CustomToast.makeCustText(mMainAct, "Invalid number dialed", Toast.LENGTH_SHORT).show();
		} else {
			
			// add contact type for LDAP and Genband contact
			if (mContact != null && (mContact.getType() == ContactFullInfo.ContactFullInfoType.LDAP || 
					mContact.getType() == ContactFullInfo.ContactFullInfoType.GENBAND_DIRECTORY)) {
				mMainAct.getUIController().getLogUICBase().getUICtrlEvents().addContactTypeForNumber(number, mContact.getType());
			}
			
			boolean callOk = false;
			if( isPrefixCall){
				callOk = lUIController.getPhoneUICBase().getUICtrlEvents().prefixCall(number, mAccount.getStr(EAccSetting.Nickname), mDisplayName);
			}else{				
				callOk = lUIController.getPhoneUICBase().getUICtrlEvents().call(number, mAccount.getStr(EAccSetting.Nickname), mDisplayName);
			}	
		
			if(!callOk){
				// phone controller returned an error, display it to the user
				BriaError lError = lUIController.getPhoneUICBase().getUICtrlEvents().getLastError();
				lUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(lError, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
			}else{
				// After a successful call, the phone controller's Genband-specific code decides
				// whether to show the wait alert. 100 and 101 show it; 102 and any other value
				// show nothing.
				switch(lUIController.getPhoneUICBase().getUICtrlEvents().getGenbandSpecificCallCode())
				{
				case 100:
				case 101:
					AlertDialog.Builder builder = new AlertDialog.Builder(mMainAct);
					builder.setMessage(R.string.tCallInProgressWait)
						.setCancelable(true)
						.setPositiveButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								mGBAlertDialog = null;
							}
						});
					// Any earlier alert is closed before the field is overwritten, so at most one
					// wait alert is tracked.
					if(mGBAlertDialog!=null && mGBAlertDialog.isShowing()){
						mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mGBAlertDialog);
					}
					mGBAlertDialog = builder.create();
					mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().show(mGBAlertDialog);
					break;
				case 102:
					break;	
				}			
			}
	
			if(mDialog != null && mDialog.isShowing()){
				mDialogUiCtrl.dismiss(mDialog);
			}
		}
	}
	

		/**
		 * Follows the same sanitizing rules as callNumber, but uses callVideo and records no
		 * contact type. The dialog closes only when the number is non-empty.
		 */
		private void videoCallNumber(){
		
		IUIController lUIController = mMainAct.getUIController();
		
		String number = mPhoneNumber.getNumber();
		
		if(mPhoneNumber.getSubType() != PhoneNumber.SOFTPHONE_CODE && mPhoneNumber.getMainType() != PhoneNumber.EPhoneNumberType.eSipAddress && 
				mPhoneNumber.getMainType() != PhoneNumber.EPhoneNumberType.eImCustom && mPhoneNumber.getMainType() != PhoneNumber.EPhoneNumberType.eDiscovery) {
			number = Validator.getSanitizedPhoneNumber(number);
		}
		
		if(!TextUtils.isEmpty(number)){
			boolean callOk = lUIController.getPhoneUICBase().getUICtrlEvents().callVideo(number, mAccount.getStr(EAccSetting.Nickname), mDisplayName);			
			if(!callOk){
				// phone controller returned an error, display it to the user
				BriaError lError = lUIController.getPhoneUICBase().getUICtrlEvents().getLastError();
				lUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(lError, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
			}
			
			if(mDialog != null && mDialog.isShowing()){
				mDialogUiCtrl.dismiss(mDialog);
			}
		}
		else{
			CustomToast.makeCustText(mMainAct, "Invalid number dialed", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void transferCall(){
		IPhoneUIEvents loPhoneUiCtrl = mMainAct.getUIController().getPhoneUICBase().getUICtrlEvents();
		// Stays empty when there is no account, and is passed that way to transfer.
		String loAccNickname = "";
		
		//check to see if mAccount is null to avoid a runtime crash
		if(mAccount != null) {
			loAccNickname = mAccount.getStr(EAccSetting.Nickname).trim();
		}
		
		// Transfer acts only when exactly one call exists. Otherwise it does nothing, and the
		// dialog still closes below.
		if(loPhoneUiCtrl.getCallCount() == 1){
			
			CallData loCall = loPhoneUiCtrl.getCallListCopy().get(0);
			
			if(loCall.isTransferPossible()){
				// The final false is passed through unchanged to the phone controller's transfer.
				loPhoneUiCtrl.transfer(loCall.getCallId(), mPhoneNumber.getNumber(), loAccNickname, false);
			}
			else{
				mMainAct.getUIController().getStatusBarUICBase().getUICtrlEvents()
					.sendNewMsg(new StatusMessage(LocalString.getStr(R.string.tPhoneTabTransferNotPossible), 
							StatusMessage.EStatusMsgCategory.PHONE_CATEGORY));
			}
		}
		
		if(mDialog != null && mDialog.isShowing()){
			mDialogUiCtrl.dismiss(mDialog);
		}
	}

	/**
	 * Re-fetches the account by nickname so later actions see its current settings and
	 * registration state.
	 */
	public void refreshState() {
		if(mAccount!=null){
			mAccount = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents().getAccount( mAccount.getStr(EAccSetting.Nickname));
		}		
	}

	/**
	 * Closes the account picker and the actions dialog, if they were ever created.
	 */
	public void dismiss() {
		if(mAccountDialog != null) {
			mAccountDialog.dismiss();
		}
		if(mDialog != null) {
			mDialogUiCtrl.dismiss(mDialog);
		}
	}
	
	@Override
	public void onBarStatusIconChanged(int iconID) {
	}

	@Override
	public void onBarStatusPresenceChanged(String presenseMessage) {		
	}

	@Override
	public void onBarStatusMessageChanged(String tempStatusMessage) {				
	}
	
	@Override
	public void onNewStatusMessage(StatusMessage msg) {
		try{
			if(mGBAlertDialog != null && mGBAlertDialog.isShowing()){
				mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mGBAlertDialog);
				mGBAlertDialog = null;
			}
		}
		catch(Exception e){
		}	
	}
}
