/*
 * Binds one application account to one SDK SIP account. The constructor creates the SDK account at
 * once, attaches a status handler and applies the mapped settings, and destroy removes it again.
 * Settings are mapped from the account and the global settings obtained through RegManager, which
 * also supplies the VPN check. The handler only logs status events, turning numeric status, reason
 * and transport codes into text with the three lookup helpers. mSdkAccount becomes null after
 * removal, and the helpers check for that.
 */
package com.lanvino.common.controller.accounts.registration;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.common.sdkwrapper.TypeMapping;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipAccountApi;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.handler.SipAccountHandler;
import com.rendator.sdk.pb.Account;
import com.rendator.sdk.pb.Conversation;

public class SipRegStatechart extends RegStatechartBase 
{
	private static final String LOG_TAG = SipRegStatechart.class.getSimpleName();

	/**
	 * Incoming SDK events are matched against this account's handle.
	 */
	private SipAccount mSdkAccount;
	
	public SipRegStatechart(RegManager regManager, com.lanvino.common.controller.accounts.Account account, IRegStatusObserver observer)
	{
		super(regManager, account, observer);
		// Runs during construction, so the manager's settings and the network state are read at
		// the moment getStatechart first creates this instance.
		newAccountSdk();
	}

	public SipAccount getSdkAccount() {
		return mSdkAccount;
	}

	@Override	public void enable()	{
	}

	@Override	public void disable()
	{
		
	}

	@Override
	public void destroy() {
		// After destroy no SDK account is held, and a second destroy only logs.
		removeAccountSdk();
	}
	
	/**
	 * Field initializers run before the constructor body, so the handler already exists when
	 * newAccountSdk registers it.
	 */
	private SipAccountHandler sipAccountHandler = new SipAccountHandler.SipAccountHandlerAdapter(){
		@Override
		public void onSipAccountStatusChangedEvent(SipAccount sipaccount, Account.AccountEvents.AccountStatusChangedEvent msg)
		{
			// Events are matched by handle; events for another SDK account, or events arriving
			// after removal when mSdkAccount is null, are logged as errors.
			if(mSdkAccount != null && mSdkAccount.handle() == sipaccount.handle())
				Log.d(LOG_TAG, "onSipAccountStatusChangedEvent - account:"+mAccount.getStr(EAccSetting.AccountName)+" id:"+sipaccount.handle()+" status:"+sdkAccStatusStr(msg.getAccountStatus())+" reason:"+sdkAccReasonStr(msg.getAccountReason())+" transport:"+sdkAccTransportStr(msg.getTransportType()));
			else
				Log.e(LOG_TAG, "onSipAccountStatusChangedEvent - invalid SDK account handle: " + sipaccount.handle());
		}
		
		@Override
		public void onAccountAdornmentEvent(SipAccount sipaccount, Account.AccountEvents.AccountAdornmentEvent msg)
		{
		}
	};
	
	private void newAccountSdk()
	{
		Log.d(LOG_TAG, "123qwe newAccountSdk");
		// The third argument is true for this mapping and false for the second one below, which is
		// how the two transports get different settings.
		Account.AccountSettings settings = TypeMapping.mapAccountSettings(mAccount, mRegManager.getSettings(), true, mRegManager.isVpnActive(mAccount), null, null);
		mSdkAccount = SipAccountApi.get( PhoneHolder.get()).newAccount(settings);
		mSdkAccount.addHandler(sipAccountHandler);
		
		// Conversation defaults are set for this SDK account before its account settings are
		// configured and applied.
		Conversation.ConversationSettings convSettings = TypeMapping.mapConversationSettings(mAccount, mRegManager.getSettings(), true, mRegManager.isVpnActive(mAccount));
		SipConversationApi.get(mSdkAccount).setDefaultSettings(convSettings);
		
		// transport 1 gets the first mapping, transport 2 the second one
		mSdkAccount.configureDefaultAccountSettings(settings);
		// The first mapping serves as both the default account settings and the settings for
		// transport 1.
		mSdkAccount.configureTransportAccountSettings(settings, 1);
		settings = TypeMapping.mapAccountSettings(mAccount, mRegManager.getSettings(), false, mRegManager.isVpnActive(mAccount), null, null);
		mSdkAccount.configureTransportAccountSettings(settings, 2);
		
		// Called only after the defaults and both transports have been configured.
		mSdkAccount.applySettings();

	}
	
	private void removeAccountSdk()
	{
		Log.d(LOG_TAG, "123qwe removeAccountSdk");
		if(mSdkAccount != null)
		{
			// The handler is detached before the account is removed, so no further events for it
			// reach this object.
			mSdkAccount.removeHandler(sipAccountHandler);
			SipAccountApi.get(PhoneHolder.get()).removeAccount(mSdkAccount);
			// Clearing the field lets later calls detect the removal through their null checks.
			mSdkAccount = null;
		}
		else
		{
			Log.d(LOG_TAG, "123qwe removeAccountSdk - SipAccount not found");
		}
	}

	private void enableAccountSdk(com.lanvino.common.controller.accounts.Account account)
	{
		Log.d(LOG_TAG, "123qwe enableAccountSdk");
		if (mSdkAccount != null)
		{
			mSdkAccount.enable();
		} else {
			Log.d(LOG_TAG, "123qwe enableAccountSdk - SipAccount not found");
		}
	}

	private void disableAccountSdk(com.lanvino.common.controller.accounts.Account account)
	{
		Log.d(LOG_TAG, "123qwe disableAccountSdk");
		if (mSdkAccount != null) {
			mSdkAccount.disable();
		} else {
			Log.d(LOG_TAG, "123qwe disableAccountSdk - SipAccount not found");
		}
	}

	// SDK account status codes
	private String sdkAccStatusStr(int status) {
		// Codes 1 to 7 map to names; any other value, including 0, yields Unknown.
		String s = "Unknown";
		switch (status) {
		case 1:
			s = "Registered"; break;
		case 2:
			s = "Failure"; break;
		case 3:
			s = "Unregistered"; break;
		case 4:
			s = "Registering"; break;
		case 5:
			s = "Unregistering"; break;
		case 6:
			s = "WaitingToRegister"; break;
		case 7:
			s = "Refreshing"; break;
		}
		return s;
	}

	// SDK account status reason codes
	private String sdkAccReasonStr(int status) {
		// Codes 0 to 7 map to names; any other value yields Unknown.
		String s = "Unknown";
		switch (status) {
		case 0:
			s = "None"; break;
		case 1:
			s = "No_Network"; break;
		case 2:
			s = "Restricted_Network"; break;
		case 3:
			s = "New_Network"; break;
		case 4:
			s = "Server_Response"; break;
		case 5:
			s = "Local_Timeout"; break;
		case 6:
			s = "NetworkDeregistered"; break;
		case 7:
			s = "Tunnel_Failure"; break;
		}
		return s;
	}

	// SDK transport type codes
	private String sdkAccTransportStr(int transport) {
		// Codes 1 to 4 get names; 5 and any other value give Unknown.
		String s = "Unknown";
		switch (transport) {
		case 1:
			s = "Auto"; break;
		case 2:
			s = "UDP"; break;
		case 3:
			s = "TCP"; break;
		case 4:
			s = "TLS"; break;
		case 5:
			s = "Unknown"; break;
		}
		return s;
	}

}
