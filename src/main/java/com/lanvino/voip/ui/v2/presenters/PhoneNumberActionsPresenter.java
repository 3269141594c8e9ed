/*
 * Presenter for the action menu shown for one phone number of a contact: plain call, prefix call,
 * video call, SMS and call transfer. initData stores a PhoneNumberActionData and rebuilds
 * mItemList, which the view reads through the list data provider. Each list item carries one of
 * the id constants, and onActionSelected routes that id to call, transferCall or sendSMS. The
 * enable checks and actions read mData, so initData must run with non-null data first. Failures
 * and refusals go back to the view as SHOW_INFO events carrying a message string.
 */
package com.lanvino.voip.ui.v2.presenters;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.R;

import java.util.LinkedList;
import java.util.List;

public class PhoneNumberActionsPresenter extends AbstractPresenter {

	public enum Events implements IPresenterEventTypeEnum {
		REFRESH_SCREEN,
		SHOW_INFO;
		@Override
		public IPresenterEventTypeEnum getType() {
			return this;
		}
	}

	/**
	 * These ids are stored on list items and matched by string in onActionSelected and call, so
	 * they must stay distinct.
	 */
	public static final String CALL_ID = "CallNumber";
	public static final String PREFIX_CALL_ID = "PrefixCall";
	public static final String VIDEO_CALL_ID = "VideoCall";
	public static final String TRANSFER_CALL_ID = "TransferCall";
	public static final String SMS_SEND_ID = "SmsSend";

	private PhoneNumberActionData mData;
	private List<IconizedListItem> mItemList = new LinkedList<>();
	/**
	 * Live view over mItemList; clean() empties it until the next initData rebuild.
	 */
	private ISimpleDataProvider<IconizedListItem> mItemDataProvider = new ISimpleDataProvider<IconizedListItem>() {
		@Override
		public int getItemsCount() {
			return mItemList != null ? mItemList.size() : 0;
		}

		@Override
		public IconizedListItem getItemAt(int position) {
			return mItemList.get(position);
		}

		@Override
		public void clean() {
			mItemList.clear();
		}
	};

	/**
	 * Plain call is always first, followed in fixed order by prefix call, video, SMS and transfer
	 * when each check passes. Every optional check needs a selected account, so with no account
	 * selected the list holds only the plain call.
	 */
	private void refreshPhoneActionList() {
		mItemList.clear();
		IconizedListItem lItem = new IconizedListItem(getString(R.string.tPlaceholderCallPhone), R.drawable.ic_dialog_call);
		lItem.id = CALL_ID;
		mItemList.add(lItem);

		if (isPrefixCallEnabled()) {
			IconizedListItem lItem1 = new IconizedListItem(getString(R.string.tPlaceholderPrefixCallPhone), R.drawable.ic_dialog_call);
			lItem1.id = PREFIX_CALL_ID;
			mItemList.add(lItem1);
		}

		if (isVideoCallEnabled()) {
			IconizedListItem lItem1 = new IconizedListItem(getString(R.string.videoCallLog), R.drawable.ic_dialog_video);
			lItem1.id = VIDEO_CALL_ID;
			mItemList.add(lItem1);
		}

		if (isSendSMSEnabled()) {
			IconizedListItem lItem1 = new IconizedListItem(getString(R.string.tPlaceholderSendSMS), R.drawable.ic_dialog_sms);
			lItem1.id = SMS_SEND_ID;
			mItemList.add(lItem1);
		}

		if (isTransferCallEnabled()) {
			IconizedListItem lItem1 = new IconizedListItem(getString(R.string.tPlaceholderTransferCall), R.drawable.btn_transfer__comm_log_details);
			lItem1.id = TRANSFER_CALL_ID;
			mItemList.add(lItem1);
		}

	}

	/**
	 * Null data keeps the previously stored data, but the list is still rebuilt from it.
	 */
	public void initData(PhoneNumberActionData data) {
		if (data != null) {
			mData = data;
		}
		refreshPhoneActionList();
	}

	/**
	 * Needs a selected account plus both the prefix-calling feature setting and its enabled
	 * setting.
	 */
	public boolean isPrefixCallEnabled() {
		return mData.selectedAccount != null && Controllers.get().settings.getBool(ESetting.FeatureCustomPrefixCalling) &&
				Controllers.get().settings.getBool(ESetting.CustomPrefixCallingEnabled);
	}

	/**
	 * Video is offered only if video is enabled for the selected account and that account is set
	 * to always offer video.
	 */
	public boolean isVideoCallEnabled() {
		return mData.selectedAccount != null && Controllers.get().accounts.isVideoEnabled(mData.selectedAccount) &&
				mData.selectedAccount.getBool(EAccSetting.AlwaysOfferVideo);
	}

	/**
	 * Transfer is offered only with exactly one call, the phone in the in-call state, the transfer
	 * control not hidden by GUI visibility, and that call on the selected account, matched by
	 * nickname. Example: one call on nickname "work" while "home" is selected returns false.
	 */
	public boolean isTransferCallEnabled() {
		boolean transferHidden = (ClientConfig.get().getGuiVisibility(ClientConfig.get().getGuiKeyMap().getGuiKeyByName("CallControlTransfer")) == EGuiVisibility.Hidden);
		if (mData.selectedAccount != null &&
				Controllers.get().phone.getCallCount() == 1 &&
				Controllers.get().phone.getPhoneState() == IPhoneCtrlEvents.EPhoneState.eInCall && !transferHidden) {
			CallData loCallData = Controllers.get().phone.getCallListCopy().get(0);
			return loCallData.getAccountNickname().equals(mData.selectedAccount.getStr(EAccSetting.Nickname));
		}
		return false;
	}

	/**
	 * Empty string when no account is selected; otherwise the account name is formatted into the
	 * localized label.
	 */
	public String getActiveAccountName() {
		return mData.selectedAccount != null ? getString(R.string.tActiveAccount, mData.selectedAccount.getStr(EAccSetting.AccountName)) : "";
	}

	/**
	 * The picker is shown only when more than one SIP account is active.
	 */
	public boolean isAccountPickerVisible() {
		return Controllers.get().accounts.getNumberActiveAccounts(EAccountType.Sip) > 1;
	}

	public boolean isSendSMSEnabled() {
		return mData.selectedAccount != null &&
				mData.selectedAccount.getBool(EAccSetting.IsSMS) &&
				Controllers.get().settings.getBool(ESetting.Sms);
	}


	public ISimpleDataProvider<IconizedListItem> getListDataProvider() {
		return mItemDataProvider;
	}

	/**
	 * The three call ids share call(), which switches on the id again; an unknown id does nothing.
	 */
	public void onActionSelected(String action_id) {
		switch (action_id) {
			case CALL_ID:
			case PREFIX_CALL_ID:
			case VIDEO_CALL_ID:
				call(action_id);
				break;
			case TRANSFER_CALL_ID:
				transferCall();
				break;
			case SMS_SEND_ID:
				sendSMS();
				break;
		}
	}

	/**
	 * No-op when no data or listener has been supplied.
	 */
	public void onSelectAccountClicked() {
		if (mData != null && mData.mPhoneNumberActionListener != null) {
			mData.mPhoneNumberActionListener.onSelectAccountClicked();
		}
	}

	/**
	 * The number is sanitized unless it has the softphone subtype or is a SIP address, custom IM
	 * or discovery entry; those are dialed as stored.
	 */
	private void call(String callType) {
		String number = mData.phoneNumber.getNumber();
		if (mData.phoneNumber.getSubType() != PhoneNumber.SOFTPHONE_CODE &&
				mData.phoneNumber.getMainType() != PhoneNumber.EPhoneNumberType.eSipAddress &&
				mData.phoneNumber.getMainType() != PhoneNumber.EPhoneNumberType.eImCustom &&
				mData.phoneNumber.getMainType() != PhoneNumber.EPhoneNumberType.eDiscovery) {
			number = Validator.getSanitizedPhoneNumber(number);
		}
		// For LDAP contacts the possibly sanitized number is recorded in the local comm log with
		// its contact type.
		if (mData.contactFullInfo.getType() == ContactFullInfo.ContactFullInfoType.LDAP) {
			Controllers.get().localCommLog.addContactTypeForNumber(number, mData.contactFullInfo.getType());
		}
		boolean callOk = false;
		switch (callType) {

			case PREFIX_CALL_ID:
				// Prefix and video calls are only offered with a selected account. A plain call
				// passes an empty nickname when no account is selected.
				callOk = Controllers.get().phone.prefixCall(number, mData.selectedAccount.getStr(EAccSetting.Nickname), mData.contactFullInfo.getDisplayName());
				break;
			case CALL_ID:
				callOk = Controllers.get().phone.call(number, mData.selectedAccount != null ? mData.selectedAccount.getStr(EAccSetting.Nickname) : "", mData.contactFullInfo.getDisplayName(), CallData.ECallType.Generic);
				break;
			case VIDEO_CALL_ID:
				callOk = Controllers.get().phone.callVideo(number, mData.selectedAccount.getStr(EAccSetting.Nickname), mData.contactFullInfo.getDisplayName());
				break;
		}
		// On failure the phone controller's last error description is sent to the view.
		if (!callOk) {
			BriaError error = Controllers.get().phone.getLastError();
			firePresenterEvent(PhoneNumberActionsPresenter.Events.SHOW_INFO, error.getDescription());
		}

	}

	/**
	 * The nickname is trimmed and stays empty with no selected account. With any call count other
	 * than one, nothing happens and no message is shown. The raw, unsanitized number is passed to
	 * transfer.
	 */
	private void transferCall() {
		String loAccNickname = "";
		if(mData.selectedAccount != null) {
			loAccNickname = mData.selectedAccount.getStr(EAccSetting.Nickname).trim();
		}
		if(Controllers.get().phone.getCallCount() == 1){
			CallData loCall = Controllers.get().phone.getCallListCopy().get(0);
			if(loCall.isTransferPossible()){
				Controllers.get().phone.transfer(loCall.getCallId(),mData.phoneNumber.getNumber(),loAccNickname, false);
			} else {
				firePresenterEvent(PhoneNumberActionsPresenter.Events.SHOW_INFO, getString(R.string.tPhoneTabTransferNotPossible));
			}
		}
	}

	/**
	 * SMS needs a selected account that is registered; otherwise the view is told no account is
	 * available.
	 */
	private void sendSMS() {
		if (mData.selectedAccount != null &&
				mData.selectedAccount.isRegistered()) {
			String lsAccountId = mData.selectedAccount.getStr(EAccSetting.Nickname);
			String lsRemoteAddress = mData.phoneNumber.getNumber();
			// Parameters from the first ';' onward are cut off. Example: "5551234;user=phone"
			// becomes "5551234".
			if (lsRemoteAddress.contains("user=phone")) {
				lsRemoteAddress = lsRemoteAddress.substring(0, lsRemoteAddress.indexOf(";"));
			}
			// Same sanitizing rule as call, except discovery entries are sanitized here.
			if (mData.phoneNumber.getSubType() != PhoneNumber.SOFTPHONE_CODE &&
					mData.phoneNumber.getMainType() != PhoneNumber.EPhoneNumberType.eSipAddress &&
					mData.phoneNumber.getMainType() != PhoneNumber.EPhoneNumberType.eImCustom) {
				lsRemoteAddress = Validator.getSanitizedPhoneNumber(lsRemoteAddress);
			}
			if (!lsRemoteAddress.contains("@")) {
				lsRemoteAddress = String.format("%s@%s", lsRemoteAddress, mData.selectedAccount.getStr(EAccSetting.Domain));
			}
			// The account nickname serves as the account id, and the contact's display name
			// becomes the session nickname.
			ImSession imSession = Controllers.get().im.startImSession(lsAccountId, lsRemoteAddress, ImSession.ESessionType.eSMS);
			imSession.setNickname(mData.contactFullInfo.getDisplayName());

		} else {
			firePresenterEvent(PhoneNumberActionsPresenter.Events.SHOW_INFO, getString(R.string.tNoBuddiesToastAccountsSMS));
		}

	}

	public static interface IPhoneNumberActionListener {
		void onSelectAccountClicked();
	}

	/**
	 * Input bundle for the presenter. selectedAccount may be null and is checked everywhere, but
	 * contactFullInfo and phoneNumber are used without null checks by the actions, so they must be
	 * set before any action is selected.
	 */
	public static class PhoneNumberActionData {
		public static final String TAG = PhoneNumberActionData.class.getSimpleName();

		public IPhoneNumberActionListener mPhoneNumberActionListener;
		public IAccountsFilter accountsFilter;
		public Account selectedAccount;
		public ContactFullInfo contactFullInfo;
		public PhoneNumber phoneNumber;

		public PhoneNumberActionData() {

		}

		public PhoneNumberActionData(IPhoneNumberActionListener listener, IAccountsFilter filter, Account selected, ContactFullInfo contactInfo, PhoneNumber number) {
			mPhoneNumberActionListener = listener;
			accountsFilter = filter;
			selectedAccount = selected;
			contactFullInfo = contactInfo;
			phoneNumber = number;
		}
	}
}
