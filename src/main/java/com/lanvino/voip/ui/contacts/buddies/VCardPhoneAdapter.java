/*
 * Renders a contact's phone numbers as one tappable row each inside a given container, and runs
 * the per-number action dialog for calling, prefix calling, video calling, texting or
 * transferring. assignData stores the list and rebuilds the rows. Tapping a row selects that
 * number by its tag index and takes the primary account. displayAccountChoose then builds the
 * dialog, decides which actions are shown for that account, and lets CallDecisionUtils either
 * start a call at once or show the dialog. Clicks on the dialog's action views come back to the
 * same onClick, which dispatches by view id. The action handlers read mPhoneNumber, mAccount,
 * mItem and mDialog, which a row tap sets, so a row must have been tapped before any action runs.
 */
package com.lanvino.voip.ui.contacts.buddies;

import android.app.Dialog;
import android.content.Context;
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
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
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
import com.lanvino.voip.ui.contacts.wrappers.BuddyVCardItemWrapper;
import com.lanvino.voip.ui.contacts.wrappers.NumberActionsItemWrapper;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.dialogs.accountselect.AccountSelectDialog;
import com.lanvino.voip.ui.dialogs.accountselect.IAccountSelectDialogObserver;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Serves as the click listener for both the number rows and the dialog's action views. It also
 * receives the account picked in AccountSelectDialog.
 */
public class VCardPhoneAdapter implements android.view.View.OnClickListener, IAccountSelectDialogObserver
{

	private static final String LOG_TAG = "VCardPhoneAdapter";

	/**
	 * Parent view that redraw empties and refills with one row per number.
	 */
	private ViewGroup 									mContainer;
	private MainActivity 								mMainAct;
	/**
	 * Row tags are indices into this list, so it must stay in step with the rows built by the last
	 * redraw.
	 */
	private ArrayList<VCard.PhoneNumberType> 			_data;
	/**
	 * Holds the most recently inflated row; redraw overwrites it once per number, so the
	 * constructor's inflation is replaced by the first redraw.
	 */
	private LinearLayout 								mSingleContainerItem;
	private LayoutInflater 								mInflater;
	private ViewVCardScreen								mViewPersonScreen;
	private IUIController 								mUIController;
	/**
	 * Account used by every action. A row tap sets it to the primary account, the account chooser
	 * replaces it, and refreshState reloads it.
	 */
	private Account										mAccount;
	/**
	 * Wrapper over the current dialog's views. It is rebuilt on every displayAccountChoose, and
	 * the enable* methods write visibility through it.
	 */
	private NumberActionsItemWrapper 					mItem;
	/**
	 * Number of the last tapped row; every action dials, texts or transfers to it.
	 */
	private VCard.PhoneNumberType 						mPhoneNumber;
	private String										mDisplayName;
	private Dialog  									mDialog;
	/**
	 * Settings controller cached at construction; only enableSms reads it, and the other methods
	 * fetch the controller again.
	 */
	private ISettingsUiCtrlActions						mSettings;

	public VCardPhoneAdapter(MainActivity aMainAct, ViewGroup container, ViewVCardScreen aVCardScreen)
	{
		mMainAct 			= aMainAct;
		mUIController 		= mMainAct.getUIController();
		mContainer 			= container;
		mViewPersonScreen 	= aVCardScreen;
		mInflater 			= (LayoutInflater) mMainAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		_data 				= new ArrayList<VCard.PhoneNumberType>();
		mSingleContainerItem  = (LinearLayout)mInflater.inflate(R.layout.buddy_vcard_item, null);
		mSettings = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();

	}

	/**
	 * Keeps the caller's list reference as it is, stores the display name used for prefix and
	 * video calls and the SMS session, and rebuilds the rows at once.
	 */
	public void assignData(ArrayList<VCard.PhoneNumberType> aData, String aDisplayName)
	{
		_data = aData;
		mDisplayName = aDisplayName;
		redraw();
	}


	public void onClick(View aView)
	{
		if(aView.getId() == R.id.buddy_vcard_item_llButton)
		{
			// This is the event when the number view is clicked to choose number action(prefix call etc..)
			Object lObject = aView.getTag();
			int liPosition = -1;
			try
			{
				// The tag set in redraw is an Integer, so toString then parseInt gives back the
				// row index; tag 2 selects the third entry of _data.
				liPosition = Integer.parseInt(lObject.toString());
				mPhoneNumber = _data.get(liPosition);
			}
			catch(Exception ex)
			{
				Log.e(LOG_TAG, "Invalid convert to INT from: " + lObject);
			}
			
			// Actions always start from the primary account, even if another account was chosen
			// for an earlier number.
			mAccount = mUIController.getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
			if (mAccount!=null)
			{
				mPhoneNumber = _data.get(liPosition);							
				displayAccountChoose(mAccount);
			} else {
				// With no primary account no dialog is built; only an error status message with
				// code -100 is posted.
				BriaError error = new BriaError( BriaError.EErrorType.EERROR_GENERIC, -100, mMainAct.getString(R.string.tNoActiveAccount));
				mMainAct.getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
			}
		}
		else if(aView.getId() == R.id.buddy_vcard_accounts_rlAccounts)
		{
			// Returns without opening a picker when at most one SIP account is active.
			chooseAccount();
		}
		else if(aView.getId() == R.id.buddy_vcard_accounts_llSms)
		{
			sendSms(aView);
		}
		else if(aView.getId() == R.id.buddy_vcard_accounts_llCall)
		{
			callNumber(false);
		}
		else if(aView.getId() == R.id.buddy_vcard_accounts_llVideoCall)
		{
			videoCallNumber();
		}
		else if(aView.getId() == R.id.buddy_vcard_accounts_llPrefixCall)
		{
			callNumber(true);
		}
		else if(aView.getId() == R.id.buddy_vcard_accounts_llTransfer)
		{
			transferCall();
		}
	}

	/**
	 * A null selection changes nothing and leaves the picker open. With an account, it closes the
	 * picker, relabels the dialog, and re-presents it by dismissing and showing again. Only SMS
	 * visibility is recomputed here; the other actions keep what displayAccountChoose set.
	 */
	@Override
	public void onAccountSelected(AccountSelectDialog dialog, Account account)
	{
		mAccount = account;

		if (mAccount!=null)
		{
			dialog.dismiss();

			mItem.getAccount().setText(mAccount.getStr(EAccSetting.AccountName));
			mDialog.dismiss();
			mDialog.show();
			
			enableSms();
		}
	}	
	
	//adds a view per entry in phone number collection associated with user
	private void redraw()
	{
		// Clearing first means that repeated assignData calls replace the rows instead of
		// appending to them.
		mContainer.removeAllViews();
		for(VCard.PhoneNumberType tPhone:_data)
		{
			mSingleContainerItem = (LinearLayout)mInflater.inflate(R.layout.buddy_vcard_item, null);
			BuddyVCardItemWrapper lItem = new BuddyVCardItemWrapper(mSingleContainerItem);
			int liIndexPosition = _data.indexOf(tPhone);
			// We make the string for the number type, looks like: "Work Mobile (preferred)"
			String numLabel = Utils.getResourceString("t" + tPhone.phoneType.name());
			if (tPhone.isPreferred == true)
			{
				String preferred = Utils.getResourceString("tPreferred");
				if (preferred != null)				// with extra 'if's to prevent a NullPointerException.
				{
					// A resource text such as "Preferred:" becomes "preferred", and the label then
					// reads, for example, "Work (preferred)".
					preferred = preferred.replace(":", "").trim().toLowerCase();
					if (preferred != null && !preferred.equals(""))
						numLabel = numLabel + " (" + preferred + ")";
				}
			}
			lItem.getType().setText(numLabel);
			lItem.getNumber().setText(tPhone.number);
			// onClick reads this index back to pick the number.
			lItem.getRowButton().setTag(liIndexPosition);
			lItem.getRowButton().setOnClickListener(this);

			Collection<ColoringData> mapping = new ArrayList<ColoringData>();
			mapping.add(new ColoringData(-1, null, ESetting.ColorBrandDefault, ColoringHelper.EColoringMode.Simple, true));
			mapping.add(new ColoringData(R.id.buddy_vcard_item_type, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple));
			ColoringHelper.colorViews(mSingleContainerItem, mapping);

			mContainer.addView(mSingleContainerItem);
		}
	}

	private void displayAccountChoose(Account aAccount)
	{
		final ISettingsUiCtrlActions uiCtrlEvents = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
		mDialog = new Dialog(mMainAct);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.buddy_vcard_actions);
		
		// The enable* calls below read mItem, so it has to be replaced before they run.
		mItem = new NumberActionsItemWrapper(mDialog);
		
		mItem.getCaller().setOnClickListener(this);
		mItem.getAccountChooser().setOnClickListener(this);
		
		// These checks use mAccount, which onClick has just set to the same account as aAccount.
		enableVideo();
		enableSms();
		enablePrefixCall();
		enableTransfer();
		
		mItem.getAccount().setText(aAccount.getStr(EAccSetting.AccountName));

		// Trimming affects only the displayed text; the actions still use the untrimmed
		// mPhoneNumber.number. For example, "100@pbx;user=phone" is cut at the first ';' to
		// "100@pbx", and with ShowUriDomain off it becomes "100".
		String phoneNumber = mPhoneNumber.number;		

		boolean showUriDomain = uiCtrlEvents.getBool(ESetting.ShowUriDomain);		
		
		if (phoneNumber.contains("user=phone"))
		{
			phoneNumber = phoneNumber.substring(0, phoneNumber.indexOf(";"));
		}
		
		if (!showUriDomain && phoneNumber.contains("@"))
		{
			phoneNumber = phoneNumber.substring(0, phoneNumber.indexOf("@"));
		}
		
		mItem.getCallNumber().setText(LocalString.getStr(R.string.tCallNumber) + " " + phoneNumber);
		mItem.getPrefixCallNumber().setText(LocalString.getStr(R.string.tPrefixCall) + " " + phoneNumber);
		mItem.getVideoNumber().setText(LocalString.getStr(R.string.tVideoNumber) + " " + phoneNumber);
		mItem.getSmsNumber().setText(LocalString.getStr(R.string.tSMSNumber) + " " + phoneNumber);

		IAccountsUiCtrlActions lAccountUICtrl = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents();
		
		// Hides the chooser arrow under the same condition in which chooseAccount returns early.
		if(lAccountUICtrl.getNumberActiveAccounts(EAccountType.Sip) <= 1)
			mItem.getAccountChooserIcon().setVisibility(View.GONE);


                List<ColoringData> mapping = new ArrayList<ColoringData>();
                int titleId = R.id.buddy_vcard_accounts_tvAccount;

                mapping.add(new ColoringData(R.id.buddy_vcard_accounts_rlAccounts, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Simple, false));
                mapping.add(new ColoringData(titleId, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse, false));
                mapping.add(new ColoringData(R.id.buddy_vcard_accounts_ivArrowIcon, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse, true));
                mapping.add(new ColoringData(R.id.buddy_vcard_accounts_llCall, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
                mapping.add(new ColoringData(R.id.buddy_vcard_accounts_llPrefixCall, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
                mapping.add(new ColoringData(R.id.buddy_vcard_accounts_llVideoCall, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
                mapping.add(new ColoringData(R.id.buddy_vcard_accounts_llSms, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
                mapping.add(new ColoringData(R.id.buddy_vcard_accounts_llTransfer, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
                mapping.add(new ColoringData(R.id.buddy_vcard_ivCallNumber, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
                mapping.add(new ColoringData(R.id.buddy_vcard_ivPrefixCallNumber, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
                mapping.add(new ColoringData(R.id.buddy_vcard_ivCallVideo, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
                mapping.add(new ColoringData(R.id.buddy_vcard_ivCallSms, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
                mapping.add(new ColoringData(R.id.buddy_vcard_ivCallTransfer, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));

                // The dialog's content frame holds the layout set by setContentView, so the
                // colouring and font passes reach every action view.
                ViewGroup layout = (ViewGroup) mDialog.findViewById(android.R.id.content);

                ColoringHelper.colorViews(layout, mapping);

                Utils.applyFontsToAllChildViews(layout, false);
                // All children first get the regular font; the account title then gets a second
                // call with true.
                Utils.applyFontToTextView((TextView) layout.findViewById(titleId), true);

                // The visibility set by enableSms and enableTransfer is how the call decision
                // learns whether those actions are available.
                final boolean canSendSms = (mItem.getSmsSender().getVisibility() == View.VISIBLE);
                final boolean canTransfer = (mItem.getTransfer().getVisibility() == View.VISIBLE);
				
				// No default branch exists, so a value other than the three constants starts no
				// call and shows no dialog.
				int callDecision = CallDecisionUtils.whatToDo(Controllers.get().base, mAccount, canSendSms, canTransfer);
				
				// 0: video call, 1: audio call, 2: show the actions dialog
				switch (callDecision)
				{
					case CallDecisionUtils.VIDEO_CALL : videoCallNumber();
						break;
						
					case CallDecisionUtils.AUDIO_CALL : callNumber(false);
						break;
					case CallDecisionUtils.SHOW_DIALOG : 
						adaptDividerVisibilities(mItem);
						mDialog.show();
						break;
				}
	}
	
	/**
	 * Each divider copies the visibility of its action, so a hidden action leaves no divider
	 * behind.
	 */
	private void adaptDividerVisibilities(NumberActionsItemWrapper items)
	{
		items.getDividerCall().setVisibility(items.getCaller().getVisibility());
		items.getDividerPrefixCall().setVisibility(items.getPrefixCaller().getVisibility());
		items.getDividerVideo().setVisibility(items.getVideoCaller().getVisibility());
		items.getDividerSms().setVisibility(items.getSmsSender().getVisibility());
		items.getDividerTransfer().setVisibility(items.getTransfer().getVisibility());
	}

	private void chooseAccount()
	{
		IAccountsUiCtrlActions lAccountUICtrl = mUIController.getAccountsUICBase().getUICtrlEvents();
		if( lAccountUICtrl.getNumberActiveAccounts(EAccountType.Sip) <= 1 )
		{
			Log.d(LOG_TAG,"There are less than two active accounts, no need to show chooser");
			return;
		}
		
		// The filter limits the list to active SIP accounts; the choice comes back through
		// onAccountSelected on this object.
		AccountSelectDialog lAccountDialog = new AccountSelectDialog(mMainAct, lAccountUICtrl.getAccountsProvider(), IAccountsFilter.ACTIVE_SIP, null, this);
		lAccountDialog.show();
	}

	/**
	 * Shows and wires the prefix-call action only when there is an account, a wrapper and prefix
	 * calling is enabled in settings. The else branch still uses mItem, so mItem must be set
	 * first.
	 */
	private void enablePrefixCall()
	{
		ISettingsUiCtrlActions loSettingsUiCtrl = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
		
		if(mAccount != null && mItem != null && loSettingsUiCtrl.prefixCallingEnabled())
		{
			mItem.getPrefixCaller().setVisibility(View.VISIBLE);
			mItem.getPrefixCaller().setOnClickListener(this);
		}
		else
		{
			mItem.getPrefixCaller().setVisibility(View.GONE);
		}		
	}
	
	private void enableSms()
	{
		// SMS needs both the account's own SMS flag and the global Sms setting.
		if(mAccount != null && mItem != null && mAccount.getBool(EAccSetting.IsSMS) && mSettings.getBool(ESetting.Sms))
		{
			mItem.getSmsSender().setVisibility(View.VISIBLE);
			mItem.getSmsSender().setOnClickListener(this);
		}
		else
		{
			mItem.getSmsSender().setVisibility(View.GONE);
		}
	}
	
	private void enableVideo()
	{
		IAccountsUiCtrlActions accountsCtrl = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents();
		
		// The video action is listed only when video is enabled for the account and the account's
		// AlwaysOfferVideo flag is off.
		if(mAccount != null && mItem != null && accountsCtrl.isVideoEnabled(mAccount) && !mAccount.getBool(EAccSetting.AlwaysOfferVideo))
		{
			mItem.getVideoCaller().setVisibility(View.VISIBLE);
			mItem.getVideoCaller().setOnClickListener(this);
		}
		else
		{
			mItem.getVideoCaller().setVisibility(View.GONE);
		}
		
	}
	
	private void enableTransfer()
	{
		ISettingsUiCtrlActions loSettingsUiCtrl = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
		
		boolean callTransferDisabled = false;
		
		// When that settings mode is on and the account is registered, either the account's
		// transfer-disable flag or a hidden CallControlTransfer GUI key turns transfer off.
		if ((loSettingsUiCtrl.genbandEnabled()) && (mAccount != null) && (mAccount.getAccountStatus().equals(EAccountStatus.Registered)))
		{			
			final boolean disabledGenband = mAccount.getBool(EAccSetting.GenbandAccDisableCallTransfer);			
			
			if (disabledGenband || EGuiVisibility.Hidden == loSettingsUiCtrl.getGuiVisibility(loSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("CallControlTransfer")))
			{
				callTransferDisabled = true;
			}
		}
		
		IPhoneUIEvents loPhoneUiCtrl = mMainAct.getUIController().getPhoneUICBase().getUICtrlEvents();
		IPhoneCtrlEvents.EPhoneState loPhoneState = mMainAct.getUIController().getPhoneUICBase().getState().getPhoneState();
		
		// Transfer is offered only while exactly one call is in progress, in call state, and
		// belongs to this account, matched by nickname.
		if(mAccount != null && mItem != null && loPhoneUiCtrl.getCallCount() == 1 && loPhoneState == IPhoneCtrlEvents.EPhoneState.eInCall && !callTransferDisabled)
		{
			// Index 0 exists because the call count was just checked to be 1.
			CallData loCallData = loPhoneUiCtrl.getCallListCopy().get(0);
			if(loCallData.getAccountNickname().equals(mAccount.getStr(EAccSetting.Nickname)))
			{
				mItem.getTransfer().setVisibility(View.VISIBLE);
				mItem.getTransfer().setOnClickListener(this);
				
			}
			else
			{
				mItem.getTransfer().setVisibility(View.GONE);
			}
		}
		else
		{
			mItem.getTransfer().setVisibility(View.GONE);
		}		
	}
	
	private void sendSms(View aView)
	{
		if(mAccount != null)
		{
			String lsAccountId = mAccount.getStr(EAccSetting.Nickname);
			String lsRemoteAddress = mPhoneNumber.number;
			
			if(lsRemoteAddress.contains("user=phone"))
				lsRemoteAddress = lsRemoteAddress.substring(0, lsRemoteAddress.indexOf(";"));
			
			if(!lsRemoteAddress.contains("@"))
				lsRemoteAddress = String.format("%s@%s", lsRemoteAddress, mAccount.getStr(EAccSetting.Domain));
			
			ImSession lImSession = mUIController.getImUICBase().getUICtrlEvents().startImSession(lsAccountId,
																								 lsRemoteAddress,
																								 ImSession.ESessionType.eSMS);
			lImSession.setNickname(mDisplayName);
			
			// The screen takes over the new session from here.
			mViewPersonScreen.onSendSmsClicked(aView, lImSession);
		}
		
		// The dialog closes even when no account is set and no session was started.
		if(mDialog != null && mDialog.isShowing())
		{
			mDialog.dismiss();
		}
	}

	
	
	/**
	 * Only this path sanitizes the number; an empty result shows a toast and places no call. When
	 * the controller rejects a call, its last error goes to the status bar. The dialog is
	 * dismissed in every case.
	 */
	private void callNumber(boolean isPrefixCall)	{
		
		String number =  Validator.getSanitizedPhoneNumber(mPhoneNumber.number);
		
		if(TextUtils.isEmpty(number))
		{
			CustomToast.makeCustText(mMainAct, "Invalid number dialed", Toast.LENGTH_SHORT).show();
		}
		else
		{
			if (isPrefixCall) 	//it is prefix call
			{
				// Prefix calls pass the display name, and plain calls do not.
				if(!mUIController.getPhoneUICBase().getUICtrlEvents().prefixCall(number, mAccount.getStr(EAccSetting.Nickname), mDisplayName))
				{
					BriaError lError = mUIController.getPhoneUICBase().getUICtrlEvents().getLastError();
					mUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg( new StatusMessage(lError, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
				}
			}
			else
			{
				if(!mUIController.getPhoneUICBase().getUICtrlEvents().call(number, mAccount.getStr(EAccSetting.Nickname)))
				{
					BriaError lError = mUIController.getPhoneUICBase().getUICtrlEvents().getLastError();
					mUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg( new StatusMessage(lError, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
				}
			}			
		}

		if(mDialog != null && mDialog.isShowing())
		{
			mDialog.dismiss();
		}
	}

	
	private void videoCallNumber()  {
		
		IUIController lUIController = mMainAct.getUIController();
		
		// Uses the raw stored number, without the sanitizing done in callNumber.
		if(!lUIController.getPhoneUICBase().getUICtrlEvents().callVideo(mPhoneNumber.number, mAccount.getStr(EAccSetting.Nickname), mDisplayName))
		{
			BriaError lError = lUIController.getPhoneUICBase().getUICtrlEvents().getLastError();
			lUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg( new StatusMessage(lError, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
		}

		if(mDialog != null && mDialog.isShowing())
		{
			// Closes the dialog through the dialog UI controller instead of calling dismiss
			// directly.
			mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
		}
	}
	
	/**
	 * Transfers the one call to this number on mAccount; with no call or several, nothing is
	 * transferred. The dialog is dismissed in every case. mAccount must be non-null here.
	 */
	private void transferCall()
	{
		IPhoneUIEvents loPhoneUiCtrl = mUIController.getPhoneUICBase().getUICtrlEvents();
		
		if(loPhoneUiCtrl.getCallCount() == 1)
		{
			CallData loCall = loPhoneUiCtrl.getCallListCopy().get(0);
			
			// When the controller reports that transfer is not possible, a phone-category status
			// message is shown instead.
			if(loCall.isTransferPossible())
			{
				loPhoneUiCtrl.transfer(loCall.getCallId(), mPhoneNumber.number, mAccount.getStr(EAccSetting.Nickname), false);
			}
			else
			{
				mUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(LocalString.getStr(R.string.tPhoneTabTransferNotPossible), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY));
			}
		}
		
		if(mDialog != null && mDialog.isShowing())
		{
			mDialog.dismiss();
		}
	}
	
	/**
	 * Reloads mAccount by its nickname so the enable checks see current account state; does
	 * nothing before an account is set.
	 */
	void refreshState()
	{
		if(mAccount != null)
			mAccount = mUIController.getAccountsUICBase().getUICtrlEvents().getAccount( mAccount.getStr(EAccSetting.Nickname) );
	}
	
}
