/*
 * Connects app accounts to SDK SIP and XMPP account objects and reports how their registration
 * goes. A login maps the account's settings, reuses or creates an SDK account, attaches a status
 * handler and enables it. The handler callbacks turn raw SDK statuses into EAccountStatus values
 * and pass them to attached observers. Several structures are shared between login, logout and the
 * handlers: maps keyed by nickname, the last raw status for each account, lists of deferred
 * logins, and condition variables that make a login wait for the previous logout to finish.
 * start() must run first because it fetches the controllers and allocates the status table.
 */
package com.lanvino.common.sdkwrapper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.lanvino.common.ApplicationState;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.contact.buddy.BuddyController;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImController;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.NetworkController;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.PresenceController;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EIpVersionType;
import com.lanvino.common.controller.settings.branding.ENetworkInterfaceType;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.util.BriaSipError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.RcsCapabilityDiscoveryApi;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipAccountApi;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.XmppAccount;
import com.rendator.sdk.XmppApiChat;
import com.rendator.sdk.XmppApiMultiUserChat;
import com.rendator.sdk.XmppApiRoster;
import com.rendator.sdk.XmppApiVCard;
import com.rendator.sdk.handler.SipAccountHandler;
import com.rendator.sdk.handler.XmppAccountHandler;
import com.rendator.sdk.handler.XmppChatHandler;
import com.rendator.sdk.handler.XmppMultiUserChatHandler;
import com.rendator.sdk.pb.Conversation;
import com.rendator.sdk.pb.Xmpp;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Attach, detach and notify all go to one SyncObservableDelegate. Every status report in this
 * class reaches observers as onAccountStatusChanged.
 */
public class RegistrationManager implements IObservable<IRegistrationManagerObserver>
{
	private SyncObservableDelegate<IRegistrationManagerObserver> observers = new SyncObservableDelegate<IRegistrationManagerObserver>();
	private IController								mController;
	private ISettingsCtrlActions					mSettingsCtrl;
	private IAccountsCtrlActions					mAccountsCtrl;
	/**
	 * Maps a nickname to a ConditionVariable. A logout closes it while the account is registered
	 * or registering, and the SDK handler opens and removes it on raw status 2 or 3. A login
	 * blocks on it for up to 2000 ms. loginAllActive clears the whole map.
	 */
	private HashMap<String, ConditionVariable>	mUnregisterSyncVariables = new HashMap<String, ConditionVariable>();
	private RcsCapabilityDiscoveryApi mRcsCapDiscApi;
	
	private static final String					LOG_TAG	= RegistrationManager.class.getSimpleName();
	/**
	 * Static, so it is shared by every instance. logoutAllActive sets it to true and
	 * loginAllActive sets it back to false.
	 */
	private static boolean mToLogoutAll = false;
	
	/**
	 * Message codes for mRegHandler. With MWI_SUBSCRIBE the handler subscribes and adds the MWI
	 * handler; with MWI_UNSOLICITED it only adds the handler.
	 */
	private static final int MWI_SUBSCRIBE = 1;
    private static final int MWI_UNSOLICITED = 2;
	
    /**
     * Must run before any login or logout, because every other method reads the controller fields
     * set here.
     */
    public void start() {
		Log.d(LOG_TAG, "start");
		mController = SipStackManager.getInstance().getController();
		mSettingsCtrl = SipStackManager.getInstance().getSettingsCtrl();
		mAccountsCtrl = SipStackManager.getInstance().getAccountsCtrl();
		SdkLog.logArgs(mController, mSettingsCtrl, mAccountsCtrl);
		// The MaxAccounts setting is only the initial capacity and the array can grow. A missing
		// key reads as 0, which login and logout treat as "no SDK status seen yet".
		sdkAccountStatus = new SparseIntArray(mSettingsCtrl.getInt(ESetting.MaxAccounts));
		// The actual login runs later through mStartRunnable, not inside start().
		Threading.executeOnMainThreadWithRemoveCallbacks(mStartRunnable);
	}
	
	/**
	 * Kept in a field so that stop() can cancel a login that has been posted but has not run yet.
	 */
	Runnable	mStartRunnable	= new Runnable()
							{
								@Override
								public void run()
								{
									loginAllActive();
								}											
							};

	/**
	 * Handler's no-argument constructor binds to the looper of the thread that constructs this
	 * manager. The context is held weakly by MyHandler.
	 */
	private final MyHandler mRegHandler = new MyHandler(Utils.getContext());
	/**
	 * Cancels any pending start, logs every account out without forcing, then clears the status
	 * table so later reads give 0.
	 */
	public void stop()
	{
		Log.d(LOG_TAG, "stop");
		Threading.removeCallbacks(mStartRunnable);
		logoutAllActive(false);
		sdkAccountStatus.clear();
	}
	/**
	 * Returns false in every case.
	 */
	public boolean getIsDeregistered() {
        return false;
	}

	/**
	 * Names the raw SDK registration status codes for logging. The same integers are compared
	 * directly elsewhere in this class: 1 Registered, 2 Failure, 3 Unregistered, 4 Registering, 5
	 * Unregistering, 6 WaitingToRegister.
	 */
	private String sdkAccStatusStr(int status)
	{
		String s;
		switch (status)
		{
			case 1:
				s = "Registered";
				break;
			case 2:
				s = "Failure";
				break;
			case 3:
				s = "Unregistered";
				break;
			case 4:
				s = "Registering";
				break;
			case 5:
				s = "Unregistering";
				break;
			case 6:
				s = "WaitingToRegister";
				break;
			case 7:
				s = "Refreshing";
				break;
			default:
				s = "Unknown";
				break;
		}
		return s;
	}

	/**
	 * Names the SDK reason codes. The status handler overwrites the reason with 1 (No_Network) or
	 * 2 (Restricted_Network) when it forces a failure.
	 */
	private String sdkAccReasonStr(int status)
	{
		String s;
		switch (status)
		{
			case 0:
				s = "None";
				break;
			case 1:
				s = "No_Network";
				break;
			case 2:
				s = "Restricted_Network";
				break;
			case 3:
				s = "New_Network";
				break;
			case 4:
				s = "Server_Response";
				break;
			case 5:
				s = "Local_Timeout";
				break;
			case 6:
				s = "NetworkDeregistered";
				break;
			case 7:
				s = "Tunnel_Failure";
				break;
			default:
				s = "Unknown";
				break;
		}
		return s;
	}

	/**
	 * Last raw SDK status for each account. SIP entries are keyed by SDK handle and XMPP entries
	 * by account.getId(). An absent key reads 0.
	 */
	private SparseIntArray sdkAccountStatus;
	/**
	 * Prefers the primary account's SDK object when the primary is registered. Otherwise it
	 * returns the first registered account in nickname order, or null if none is registered.
	 * Example: primary "b" is unregistered, "a" is registered and "c" is registered, so "a" is
	 * returned.
	 */
	public SipAccount getActiveSipAccount() 
	{
		Account primary = mAccountsCtrl.getPrimaryAccount();
		SipAccount act = sipAccounts.get(primary);
		if(act == null || !primary.isRegistered())
		{
			for(Account account : sipAccounts.keySet())
			{
				act = sipAccounts.get(account);
				if(act != null && account.isRegistered())
				{
					return act;
				}
			}
			return null;
		}
		else return act;
	}	
	
	/**
	 * Linear search by nickname. Keys are unique by nickname, so at most one entry matches.
	 */
	public SipAccount getSipAccount(String nickName) 
	{
		Iterator<Account> it = sipAccounts.keySet().iterator();
        while (it.hasNext()) 
        {
            Account acc = it.next();
			if (acc.getStr(EAccSetting.Nickname).equals(nickName))
			{
				return getSipAccount(acc);
			}
		}		
		return null;
	}	


	/**
	 * The TreeMap comparator matches on nickname only. Any Account object with the same nickname
	 * finds the entry, not just the instance that was stored.
	 */
	public SipAccount getSipAccount(Account account) {
		return sipAccounts.get(account);
	}
	
	/**
	 * Reverse lookup by comparing SDK handles. Returns null once the entry has been removed, for
	 * example after a forced logout or a relogin.
	 */
	public Account getAccount(SipAccount sipAccount) {
		java.util.Iterator<Map.Entry<Account, SipAccount>> it = 
			sipAccounts.entrySet().iterator();
		
		while (it.hasNext()) {
            Map.Entry<Account, SipAccount> pairs = it.next();
            SipAccount sipaccount = pairs.getValue();
            if (sipaccount.handle() == sipAccount.handle())
                return pairs.getKey();
		}
	
		return null;
	}
	
	/**
	 * Receives every SIP status change from the SDK. It maps the status, builds an error text,
	 * notifies observers, records the raw status, and then does per-status follow-up: MWI, NAT and
	 * DTMF setup when registered; releasing waiting logins and restarting deferred ones on failure
	 * or unregistration.
	 */
	private SipAccountHandler handler = new SipAccountHandler.SipAccountHandlerAdapter()
	{
		@Override
		public void onSipAccountStatusChangedEvent(final SipAccount sipaccount, final com.rendator.sdk.pb.Account.AccountEvents.AccountStatusChangedEvent msg) 
		{
			Log.d(LOG_TAG, "onSipAccountStatusChangedEvent account id = " + sipaccount.handle() + " status = " + msg.getAccountStatus() + " reason = " + msg.getAccountReason() + " transport = " + msg.getTransportType());

			// Events for SDK objects that are no longer in sipAccounts are dropped at this point.
			final Account account = getAccount(sipaccount);
			
			if(account == null)
			{				
				Log.e(LOG_TAG, "onSipAccountStatusChangedEvent: ERROR "+ " account id = " + sipaccount.handle() + " not found ");
				return;
			}			
			
			account.setActualTransportType(msg.getTransportType());
			
			// updateReason becomes true when the connection type is unknown, or when on cellular
			// and mobile data is disallowed globally or for this account.
			IConnectivityCtrlObserver.EDataConType eDataConType = mController.getNetworkCtrl().getEvents().getConnectivityCtrl().getConnectionType();
			boolean bAllow3gCalls = mSettingsCtrl.getBool(ESetting.Allow3gCall);
			boolean bAllow3gCallsAcc = account.getAllow3gCallAcc();
			boolean updateReason = false;
			
			if((eDataConType == IConnectivityCtrlObserver.EDataConType.eCell && (!bAllow3gCalls || !bAllow3gCallsAcc)) ||
				 eDataConType == null)
			{
				updateReason = true;
			}
			
			final EAccountStatus accstatus;
			
			// Precedence matters here. A registered status on an account that disallows incoming
			// calls becomes RegisteredOutboundOnly. Unregistering (5) or Unregistered (3) under
			// updateReason becomes RegistrationFailed, and the reason is rewritten. Example:
			// status 3 on cellular with Allow3gCall false gives RegistrationFailed and reason 2.
			if(msg.getAccountStatus() == 1 && !account.getBool(EAccSetting.AllowIncomingCalls))
			{
				accstatus = EAccountStatus.RegisteredOutboundOnly;		// incoming calls not allowed for this account
			}
			else if((msg.getAccountStatus() == 5 || msg.getAccountStatus() == 3) && updateReason)
			{
				accstatus = EAccountStatus.RegistrationFailed;
				
				// No connection, or an explicit none, is reported as reason 1 (No_Network).
				// Cellular is reported as reason 2 (Restricted_Network).
				if(eDataConType == null || eDataConType == IConnectivityCtrlObserver.EDataConType.eNone)
					msg.setAccountReason(1);
				else
					msg.setAccountReason(2);
			}
			else
			{
				accstatus = TypeMapping.mapAccountStatus(msg.getAccountStatus(), msg.getAccountReason());		
			}
			
			Log.d(LOG_TAG, "onSipAccountStatusChangedEvent account = " + account.getStr(EAccSetting.Nickname) + " status = " + accstatus.name());
			
			// After a failure the source address is recomputed. If it changed, for example because
			// the VPN address moved, the account is logged out on the main thread and queued so
			// that case 2/3 below logs it in again. getSourceAddress gives "" for accounts not set
			// to VPN, so these normally see no change.
			if(accstatus == EAccountStatus.RegistrationFailed)
			{
				final String srcAddr = getSourceAddress(account);
								
				if(!srcAddr.equals(account.getSourceAddress()))
				{
					account.setSourceAddress(srcAddr);

					Threading.executeOnMainThread(new Runnable()
					{
						@Override
						public void run()
						{
							logoutAccount(account.getStr(EAccSetting.Nickname));
							// Guards against queueing the same SDK object twice, which would
							// trigger two relogins.
							if(!pendingRegistrations.contains(sipaccount))
								pendingRegistrations.add(sipaccount);
						}
					});
				}
			}

			boolean brandedSipErr = mSettingsCtrl.getBool(ESetting.FeatureBrandedSipErrors);
			String sipStatusText = msg.getSignalingResponseText();
			int sipStatusCode = msg.getSignalingStatusCode();
			// map to "REQUEST_TIMEOUT" when sipStatusCode is 408 and sipStatusText is blank
			if (sipStatusCode == 408 && TextUtils.isEmpty(sipStatusText) && brandedSipErr)
				sipStatusText = "REQUEST_TIMEOUT";
			
			String description="";
			
			// Only codes 0 to 999 go through BriaSipError, and the code is appended to the text.
			// Example: 403 "Forbidden" becomes "Forbidden ( 403 )". If the mapper gives an empty
			// message, that text is used as the description.
			if (sipStatusCode >= 0 && sipStatusCode < 1000) 
			{
				BriaSipError sipErr = new BriaSipError(sipStatusCode, sipStatusText);
				description = sipErr.getUserMsg(brandedSipErr);
				sipStatusText = sipStatusText + " ( " + sipStatusCode + " )"; 
			}

			if (description.isEmpty())
				description = sipStatusText;

			// Reasons 2 and 1 replace the description with a resource string. They also turn 200
			// into 503, so that s below carries the description instead of being null.
			if(msg.getAccountReason() == 2) 
			{
				description = Utils.getResourceString("tCellDataConnectionIsNotEnabled");
				if(sipStatusCode == 200) sipStatusCode = 503;
			} 
			else if(msg.getAccountReason() == 1) 
			{
				description = Utils.getResourceString("tNoDataNetworkAvailable");
				if(sipStatusCode == 200) sipStatusCode = 503;
			}
			
			// A TLS failure with a 503 and certificate verification on carries the certificate
			// details as the account's status tag; any other status clears it.
			account.setAccountStatusTag(null);
			// Certificate details are read from PhoneHolder at event time, not taken from the
			// event message.
			if (msg.getAccountStatus() == 2 &&
					account.getEnum(EAccSetting.SipTransport, ESipTransportType.class) == ESipTransportType.TLS &&
					sipStatusCode == 503 && 
					account.getBool(EAccSetting.VerifyTlsCert))
			{
				Log.i(LOG_TAG, "Cert info = " + PhoneHolder.get().getCertificateDetails());
				account.setAccountStatusTag(PhoneHolder.get().getCertificateDetails());
			}
			
			// A final 200 passes no text to observers.
			final String s = sipStatusCode != 200 ? description : null;
			notifyObserver(new INotificationAction<IRegistrationManagerObserver>()
			{
				@Override
				public void execute(IRegistrationManagerObserver a_observer)
				{
					// Observers receive the raw SDK status and the signaling code from the
					// message, not the local code that may have been rewritten to 503.
					a_observer.onAccountStatusChanged(account, accstatus, msg.getAccountStatus(), msg.getSignalingStatusCode(), s);
				}
				
			});

			// Recorded after observers run. loginAccount and logoutAccount read this value to
			// decide whether the account is busy.
			sdkAccountStatus.put(sipaccount.handle(), msg.getAccountStatus());
			
			switch (msg.getAccountStatus()) 
			{
			// Registered. MWI setup is posted to mRegHandler so it runs as a separate message
			// rather than inside this callback. It needs a non-empty voicemail number.
			case 1:						
				if (account.getStr(EAccSetting.VMNumber) != null && account.getStr(EAccSetting.VMNumber).length() > 0)
				{
					Log.i(LOG_TAG, "Subscribing for MWI");
					if (account.getBool(EAccSetting.MwiSubscription))
					{
						Message message = mRegHandler.obtainMessage(MWI_SUBSCRIBE, 0 , 0 , sipaccount);
						mRegHandler.sendMessage(message);						
					}
					else
					{
						Message message = mRegHandler.obtainMessage(MWI_UNSOLICITED, 0 , 0 , sipaccount);
						mRegHandler.sendMessage(message);						
					}
				}
				else
				{
					Log.i(LOG_TAG, "MWI subscription disabled");
				}
				// Skipped when the connection type is unknown. Otherwise NAT traversal is switched
				// off for IPv6: always for the IPv6 setting, and for the Auto settings only when
				// the SDK reports IP version 1 in use, which the log calls V6.
				if(eDataConType != null)
				{
					boolean disableNat = false;
					EIpVersionType ipVersion = (EIpVersionType) account.getEnum(eDataConType == IConnectivityCtrlObserver.EDataConType.eWiFi ? EAccSetting.IpVersionTypeWifi : EAccSetting.IpVersionTypeMobile, EIpVersionType.class);
					if(ipVersion == EIpVersionType.AutoPreferV4 || ipVersion == EIpVersionType.AutoPreferV6)
					{						
						if(msg.getIpVersionInUse() == 1)
						{
							Log.i(LOG_TAG, "IP version in use is V6");
							disableNat = true;
						}
					}
					else if(ipVersion == EIpVersionType.IPv6)
					{
						disableNat = true;
					}
					
					if(disableNat)
					{
						Log.i(LOG_TAG, "Disabling NAT in conversation settings for IPv6 network");
						// Default conversation settings are remapped for the current transport,
						// and only the two NAT fields are overridden with 0.
						Conversation.ConversationSettings convSettings = TypeMapping.mapConversationSettings(account, mSettingsCtrl, eDataConType == IConnectivityCtrlObserver.EDataConType.eWiFi, isVpnActive(account));
						convSettings.setNatTraversalMode(0);
						convSettings.setNatTraversalServerSource(0);
						SipConversationApi.get(sipaccount).setDefaultSettings(convSettings);
					}
					else
					{
						Log.i(LOG_TAG, "No changes to conversation settings");
					}
				}
				// The DTMF mode is reset on every registration, so a change to the DTMF setting
				// takes effect at the next registration. Unknown types fall back to the inband
				// branch with an error log.
				SipConversationApi.get(sipaccount).resetDtmfMode();
				EDtmfType dtmfType = (EDtmfType) account.getEnum(EAccSetting.DtmfType, EDtmfType.class);
                switch (dtmfType) 
                {
                    case RFC:
                        SipConversationApi.get(sipaccount).setDtmfMode(0, 1);
                        SipConversationApi.get(sipaccount).setDtmfMode(1, 2);
                        break;

                    case SIP:
                        SipConversationApi.get(sipaccount).setDtmfMode(0, 3);
                        SipConversationApi.get(sipaccount).setDtmfMode(1, 2);
                        break;

                    case INBAND:
                    default:
                    	SipConversationApi.get(sipaccount).setDtmfMode(0, 2);
                    	if (dtmfType != EDtmfType.INBAND)
                    	{
                    		Log.e(LOG_TAG, "Invalid DTMF type, default to Inband");
                    	}
                    	break;
                }
				break;
			case 2:
			// Failure and Unregistered both end an unregistration. Opening the variable releases
			// any login waiting in block() for this nickname.
			case 3:
				// Handle unconditional logout
				ConditionVariable cv = mUnregisterSyncVariables.get(account.getStr(EAccSetting.Nickname));
				if (cv != null)
				{
					Log.d(LOG_TAG, "Clearing condition for account " + sipaccount.handle());
					cv.open();
					mUnregisterSyncVariables.remove(account.getStr(EAccSetting.Nickname));
				}
				// remove returns true only if the object was queued. A queued account logs in
				// again here. Otherwise a Disabled account loses the handler and receives no
				// further events.
				if (pendingRegistrations.remove(sipaccount)) 
				{
					Log.d(LOG_TAG, "Starting pending registration for account " + account.getStr(EAccSetting.Nickname));
					loginAccount(account);
				}
				else if(account.getAccountStatus() == EAccountStatus.Disabled)
				{
					Log.d(LOG_TAG, "Remove Handler");
					sipaccount.removeHandler(handler);
				}
				
				break;
							
			default:
				break;
			}
			// Stored on the Account so the raw value is available outside this manager.
			account.setLastSdkAccountStatus(msg.getAccountStatus());
		}

		// Adornment events are ignored.
		@Override
		public void onAccountAdornmentEvent(SipAccount account, com.rendator.sdk.pb.Account.AccountEvents.AccountAdornmentEvent msg)
		{
		}
	};

	/**
	 * Keys are ordered and compared by nickname only. Two Account objects with the same nickname
	 * are the same key, and iteration is in nickname string order.
	 */
	private TreeMap<Account, SipAccount> 	sipAccounts	= new TreeMap<Account, SipAccount>(new Comparator<Account>(){
		@Override
		public int compare(Account arg0, Account arg1)
		{
			return arg0.getStr(EAccSetting.Nickname).compareTo(arg1.getStr(EAccSetting.Nickname));
		}
	});

	/**
	 * SDK objects whose login was deferred. Each is logged in again when the handler sees raw
	 * status 2 or 3. logoutAccount(String, ...) takes its object out of the list.
	 */
	private ArrayList<SipAccount> pendingRegistrations	= new ArrayList<SipAccount>();	

	/**
	 * Notifies each observer that the account with this nickname is Registered (status 1, code
	 * 200, empty text), unless the account already shows Registered. Any Throwable from the lookup
	 * or the observer is logged and does not propagate.
	 */
	void fireOnRegistered(final String nickname, final int expires) 
	{
		notifyObserver(new INotificationAction<IRegistrationManagerObserver>() 
		{			
			@Override
			public void execute(IRegistrationManagerObserver a_observer) 
			{
				try
				{
					List<Account> accountList = mAccountsCtrl.getAccounts();
					Log.d(LOG_TAG, "mAccountsCtrl is not null");
					if (accountList != null)
					{
						Account acc = null;
						for (Account accountI : accountList)
						{
							if (accountI.getStr(EAccSetting.Nickname).equals(nickname))
							{
								acc = accountI;
								break;
							}
						}
						if (acc == null)
						{
							Log.e(LOG_TAG, "Unable to find info on account " + nickname);
							return;
						}
						Log.d(LOG_TAG, "There are no null accounts");
						if(acc.getAccountStatus() != EAccountStatus.Registered)
							a_observer.onAccountStatusChanged(acc, EAccountStatus.Registered, 1, 200, "");
						Log.d(LOG_TAG, "a_observer is not null");
					}
					else
					{
						Log.e(LOG_TAG, "Unable to retrieve account list");
					}
				}
				catch (Throwable e)
				{
					Log.e(LOG_TAG, "fireOnRegistered exception = " + e.toString());
				}
			}
		});
	}

	/**
	 * A null or empty nickname falls back to the primary account. In that case the loop finds no
	 * match and keeps the primary. Observers receive RegistrationFailed with raw status 2 and the
	 * given error as the code.
	 */
	void fireOnRegError(final String nickname, final int error, final String statusText) {
		Log.e(LOG_TAG, "fireOnRegError " + nickname);
		notifyObserver(new INotificationAction<IRegistrationManagerObserver>() {
		@Override
		public void execute(IRegistrationManagerObserver a_observer) {
			try
			{
				List<Account>  accountList = mAccountsCtrl.getAccounts();

				if (accountList != null)
				{
					Account acc = null;
					if (nickname == null || nickname.length() == 0)
					{ 
						acc = mAccountsCtrl.getPrimaryAccount();
					}
					for (Account accountI : accountList)
					{
						if (accountI.getStr(EAccSetting.Nickname).equals(nickname))
						{
							acc = accountI;
							break;
						}
					}
					if (acc == null)
					{
						Log.e(LOG_TAG, "Unable to find info on account " + nickname);
						return;
					}
					EAccountStatus status = EAccountStatus.RegistrationFailed;
					a_observer.onAccountStatusChanged(acc, status, 2, error, statusText);
				}
				else
				{
					Log.e(LOG_TAG, "Unable to retrieve account list");
				}
			}
			catch (Throwable t)
			{
				Log.e(LOG_TAG, "OnRegError  throwed exception - " + t); 		
					
			}
		}
		});
	}

	/**
	 * The XMPP path goes through the same Registered notification that SIP uses.
	 */
	public void xmppAccountConnected(String aAccountId) {
		SdkLog.logArgs(aAccountId);
		fireOnRegistered(aAccountId, 3600);
	}

	public void xmppAccountDisconnected(String aAccountId, int aReason, String description) {
		fireOnRegError(aAccountId, aReason, description);
	}

	@Override
	public void attachObserver(IRegistrationManagerObserver observer)
	{
		observers.attachObserver(observer);
	}

	@Override
	public void detachObserver(IRegistrationManagerObserver observer)
	{
		observers.detachObserver(observer);
	}

	@Override
	public void notifyObserver(INotificationAction<IRegistrationManagerObserver> a_action)
	{
		observers.notifyObserver(a_action);
	}
	
	/**
	 * Returns 4 for WiFi, 2 for any other active network, and 0 when there is no active network.
	 */
	public int getConnectionType()
	{
		return Utils.isWifiConnected() ? 4 : isCellConnected() ? 2 : 0;
	}
	
	/**
	 * Decides whether an existing SDK account can be reused at login. A setting that is not
	 * compared here will not cause the account to be recreated when it changes.
	 */
	private boolean accountSettingsCompare(com.rendator.sdk.pb.Account.AccountSettings currentSettings , com.rendator.sdk.pb.Account.AccountSettings newSettings) {
        return currentSettings.getUseOutbound()==newSettings.getUseOutbound()
                && Utils.nullSafeEquals(currentSettings.getAuthUsername(),newSettings.getAuthUsername())
                && Utils.nullSafeEquals(currentSettings.getUsername(),newSettings.getUsername())
                && Utils.nullSafeEquals(currentSettings.getDisplayName(),newSettings.getDisplayName())
                && Utils.nullSafeEquals(currentSettings.getDomain(),newSettings.getDomain())
                && Utils.nullSafeEquals(currentSettings.getOutboundProxy(),newSettings.getOutboundProxy())
                && Utils.nullSafeEquals(currentSettings.getPassword(),newSettings.getPassword())
                && currentSettings.getRegistrationIntervalSeconds()==newSettings.getRegistrationIntervalSeconds()
                && currentSettings.getUseOutbound()==newSettings.getUseOutbound()
                && currentSettings.getUseImsAuthHeader()==newSettings.getUseImsAuthHeader()
                && currentSettings.getSipTransportType()==newSettings.getSipTransportType()
                && currentSettings.getUdpKeepAliveTime()==newSettings.getUdpKeepAliveTime()
                && currentSettings.getTcpKeepAliveTime()==newSettings.getTcpKeepAliveTime()
                && currentSettings.getIgnoreCertVerification()==newSettings.getIgnoreCertVerification()
                && currentSettings.getSessionTimerMode()==newSettings.getSessionTimerMode()
                && currentSettings.getSessionTimerMode()==newSettings.getSessionTimerMode()
                && Utils.nullSafeEquals(currentSettings.getSourceAddress(),newSettings.getSourceAddress())
                && currentSettings.getUseMethodParamInReferTo()==newSettings.getUseMethodParamInReferTo()
                && currentSettings.getSSLVersion()==newSettings.getSSLVersion()
                && currentSettings.getIpVersion()==newSettings.getIpVersion()
                && currentSettings.getEnableNat64Support()==newSettings.getEnableNat64Support();
	}
	
	/**
	 * True for any active network whose type is not TYPE_WIFI. False when there is no active
	 * network or the lookup throws.
	 */
	private boolean isCellConnected() 
	{
		NetworkInfo netInfo = null;
		try 
		{
			ConnectivityManager conMgr = (ConnectivityManager) Utils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			netInfo = conMgr.getActiveNetworkInfo();
		} 
		catch (Exception e) 
		{
			Log.d(LOG_TAG,  "Unexpected e6 = " + e);
		}
	
		if (netInfo != null) {
			Log.d(LOG_TAG,  "Network type " + netInfo.getType() + " " + netInfo.getTypeName());
			Log.printlnSimplified(4, "Settings", "Network type " + netInfo.getType() + " " + netInfo.getTypeName());
			if (netInfo.getType() != ConnectivityManager.TYPE_WIFI)
					return true;
		}
		return false;
    }
	
	/**
	 * Returns the first non-loopback address of the first interface whose display name begins with
	 * ppp, tun, tap or l2t, in enumeration order. Returns "" when none is found or enumeration
	 * throws SocketException.
	 */
	private String getVpnLocalIp() {
		try 
		{
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements();) 
			{
				NetworkInterface intf = en.nextElement();
				String netIfc = intf.getDisplayName();
				if (netIfc != null && netIfc.length() >= 3) 
				{
					String protocol = netIfc.substring(0, 3);
					
					if (protocol.equals("ppp") || protocol.equals("tun") || protocol.equals("tap") || protocol.equals("l2t"))
					{
						for (Enumeration<InetAddress> enumIpAddr =  intf.getInetAddresses(); enumIpAddr.hasMoreElements();) 
						{
							InetAddress inetAddress = enumIpAddr.nextElement();
							if (!inetAddress.isLoopbackAddress()) 
							{
								String ipAddressAsText = Utils.getIpAddressAsText(inetAddress.getAddress());							
								if(!TextUtils.isEmpty(ipAddressAsText))
									return ipAddressAsText;
								else
									Log.w(LOG_TAG, "Faild to get IP address from byte array");
								
							}
						}
					}				
				}
			}
		} 
		catch (SocketException ex) 
		{
			Log.e(LOG_TAG, ex.toString());
		}
		return "";
	}
	
	/**
	 * True only when a VPN-like interface has an address and the account's preferred interface
	 * type is not Default. The interface enumeration is repeated on every call.
	 */
	public boolean isVpnActive(Account account)
	{
		ENetworkInterfaceType nit = (ENetworkInterfaceType) account.getEnum(EAccSetting.PreferredNetworkInterfaceType, ENetworkInterfaceType.class);
		return !TextUtils.isEmpty(getVpnLocalIp()) && nit != ENetworkInterfaceType.Default;
	}
	
	/**
	 * Only SIP accounts with IM presence enabled are handed to the presence controller. A null
	 * account is ignored.
	 */
	public void shutdownPresence(Account account) {
		if (account != null && 
				account.getType().ordinal() == EAccountType.Sip.ordinal() &&
				account.getBool(EAccSetting.IsIMPresence)) {
			mController.getPresenceCtrl().getEvents().accountIsBeingDisabled(account);
		}
	}
	
	/**
	 * Return codes: 0 means enabled; -4 means the provisioning gate blocked the login; -1 means
	 * the login was deferred, the IMEI check failed, or the account is not SIP; -7 or -8 means VPN
	 * is preferred but there is no VPN address; -3 means no connection type; -5 means cellular is
	 * restricted. For -3 and -5 the SDK account is still enabled.
	 */
	public int loginAccount(Account account)
	{
		SdkLog.logArgs(account);
		
		boolean proceed = true;
		
		// Login is refused only when provisioning is on, its login state is not LoggedIn, and the
		// user has not skipped provisioning login.
		if (mSettingsCtrl.getBool(ESetting.FeatureProvisioning) && 
				mController.getProvisioningCtrl()
				.getEvents().getLoginState() != EProvisioningLoginState.LoggedIn)
		{
			if (!mController.getProvisioningCtrl().getEvents().getSkippedLogin())
			{
				proceed = false;
			}
		}		
		
		if (!proceed)
		{
			Log.d(LOG_TAG, "[Login Settings] loginAccount() "
					+ account.getStr(EAccSetting.Nickname) + " prov login state not valid "
					+ mController.getProvisioningCtrl()
					.getEvents().getLoginState());
			Log.printlnSimplified(4, "Account", 
					"login account " + account.getStr(EAccSetting.Nickname) + 
					" prov login state not valid " + mController.getProvisioningCtrl()
	                .getEvents().getLoginState());
			return -4;
		}

		IConnectivityCtrlObserver.EDataConType eDataConType = mController.getNetworkCtrl().getEvents().getConnectivityCtrl().getConnectionType();
		boolean bAllowMobileDataUsage = mSettingsCtrl.getBool(ESetting.Allow3gCall);
		boolean bAllow3gCallsAcc = account.getAllowVoipCallAcc();
		boolean bAllowMobileDataUsageForAccount = account.getAllow3gCallAcc();
		Log.d(LOG_TAG, "eDataConType: " + eDataConType + " bAllowMobileDataUsage: " + bAllowMobileDataUsage + " bAllowMobileDataUsageForAccount: " + bAllowMobileDataUsageForAccount + " bAllow3gCallsAcc: " + bAllow3gCallsAcc);
				
		// Blocks the calling thread for up to 2000 ms waiting for the handler to open the variable
		// on an unregistration event. On timeout the login is deferred and -1 is returned.
		ConditionVariable cv = mUnregisterSyncVariables.get(account.getStr(EAccSetting.Nickname));
		SipAccount sipAct = sipAccounts.get(account);
		if (cv != null)
		{
			if(!cv.block(2000))
			{
				if(!pendingRegistrations.contains(sipAct))
				{
					Log.d(LOG_TAG, "Login blocked, account " + account.getStr(EAccSetting.Nickname) + " added to pending registrations");
					pendingRegistrations.add(sipAct);
				}				
				return -1;
			}
		}					
					
		// Must run before the VPN check below, which reads the stored source address.
		updateSourceAddress(account);

		ENetworkInterfaceType prefNtkType = (ENetworkInterfaceType)account.getEnum(EAccSetting.PreferredNetworkInterfaceType, ENetworkInterfaceType.class);
		
		// VPN is preferred but no VPN address was found, so nothing is sent to the SDK. Returns -7
		// when an IPv6 interface exists and the IP setting is IPv6 or AutoPreferV6, otherwise -8.
		// An unknown or none connection selects the WiFi IP setting.
		if(TextUtils.isEmpty(account.getSourceAddress()) && prefNtkType == ENetworkInterfaceType.Vpn)
		{
			NetworkController.NetworkInterfaceInfo inf = mController.getNetworkCtrl().getEvents().getIpv6NetworkInterface(true);

			if(eDataConType == null || eDataConType == IConnectivityCtrlObserver.EDataConType.eNone)
				eDataConType = IConnectivityCtrlObserver.EDataConType.eWiFi;
			
			EIpVersionType ipVersionType = (EIpVersionType) account.getEnum(eDataConType == IConnectivityCtrlObserver.EDataConType.eWiFi ? EAccSetting.IpVersionTypeWifi : EAccSetting.IpVersionTypeMobile, EIpVersionType.class);
			
			int rc = -8;
			
			if(inf != null && !TextUtils.isEmpty(inf.getIpv6()) && (ipVersionType == EIpVersionType.IPv6 || ipVersionType == EIpVersionType.AutoPreferV6))
			{
				rc = -7;
			}
			return rc;
		}
		
		// An SDK object that is not in Failure (2), Unregistered (3), WaitingToRegister (6) or
		// unknown (0) is still busy. Example: a Registered (1) account is queued, and it logs in
		// again once its logout produces status 2 or 3.
		if(sipAct != null && 
				sdkAccountStatus.get(sipAct.handle()) != 2 && 
				sdkAccountStatus.get(sipAct.handle()) != 3 && 
				sdkAccountStatus.get(sipAct.handle()) != 6 &&
				sdkAccountStatus.get(sipAct.handle()) != 0
				)
		{
			if(!pendingRegistrations.contains(sipAct))
			{
				Log.d(LOG_TAG, "Account " + account.getStr(EAccSetting.Nickname) + " added to pending registrations");
				pendingRegistrations.add(sipAct);
			}
			return -1;
		}
				
		if (account.getType() == EAccountType.Sip) 
		{
			String password = null;
				
			// On phones with IMEI authentication, the password is derived from the telephony ID
			// and the account's security code. If either is missing, an error is reported, any
			// existing SDK account is torn down and unmapped, and -1 is returned. Tablets skip
			// this block.
			if (mSettingsCtrl.isImeiAuthenticateFeatureEnabled() && !Utils.isTabletApp())
			{
				String imei = Utils.getTelephonyId();
				if(TextUtils.isEmpty(account.getStr(EAccSetting.IMEISecurityCode)) || imei == null) {
					Log.e(LOG_TAG, (imei == null) ? "Unable to retrieve IMEI, not logging in" : "Empty IMEISecurityCode, not logging in");
					fireOnRegError(account.getStr(EAccSetting.Nickname), 0, Utils.getResourceString("tServiceUnavailable"));
					if(sipAct != null)
					{
						sipAct.removeHandler(handler);
						sipAct.disable();				
	
					}
					sipAccounts.remove(account);
					return -1;
				}
				
				password = Utils.calculateIpcoPassword(imei, account.getStr(EAccSetting.IMEISecurityCode));
			}
			
			// The IPv6 address goes only into the settings for the transport in use: the WiFi
			// settings while WiFi is connected, the cellular settings otherwise.
			String v6Address = null;
			NetworkController.NetworkInterfaceInfo v6Interface = mController.getNetworkCtrl()
					.getEvents().getIpv6NetworkInterface(true);
			if (v6Interface != null) 
			{
				v6Address = v6Interface.getIpv6();
			}
			
			// The true flag selects the WiFi mapping, which also serves as the default settings.
			com.rendator.sdk.pb.Account.AccountSettings settings = TypeMapping.mapAccountSettings(account, mSettingsCtrl, true, isVpnActive(account), Utils.isWifiConnected() ? v6Address : null, password);
			if(sipAct != null)
			{
				// Compares with the SDK's settings for the active transport, 1 for WiFi and 2
				// otherwise. A missing or different set disables the old object and drops it, so a
				// new one is created. The mapping is removed either way and added back below.
				com.rendator.sdk.pb.Account.AccountSettings currentSettings = sipAct.getSettings(Utils.isWifiConnected() ? 1 : 2);
				if(currentSettings == null || !accountSettingsCompare(currentSettings, settings))
				{

					Log.d(LOG_TAG, currentSettings == null ? "Could not find previous account settings" : "Account settings have changed since the last login");
								
					sipAct.removeHandler(handler);
					sipAct.disable();			
					sipAct = null;
				}	
				sipAccounts.remove(account);
			}
			
			if(sipAct == null)
				sipAct = SipAccountApi.get(PhoneHolder.get()).newAccount(settings);
	
			sipAct.addHandler(handler);		
			// Marked Unregistered (3) until the SDK's first event for this login arrives.
			sdkAccountStatus.put(sipAct.handle(), 3);
			// The restriction on network 2 is cleared first and added back only when mobile data
			// is disallowed globally or for this account, so each login reflects the current
			// settings.
			sipAct.removeRestrictedNetwork(2);
			if(!bAllowMobileDataUsage || !bAllowMobileDataUsageForAccount)
				sipAct.addRestrictedNetwork(2);
	
			sipAccounts.put(account, sipAct);
			
			// Conversation settings get a default from the WiFi mapping, then per-transport
			// values: 1 from the WiFi mapping and 2 from the cellular mapping.
			Conversation.ConversationSettings convSettings = TypeMapping.mapConversationSettings(account, mSettingsCtrl, true, isVpnActive(account));
			SipConversationApi.get(sipAct).setDefaultSettings(convSettings);
			Log.d(LOG_TAG, "Set conversation settings for wifi transport");
			SipConversationApi.get(sipAct).setTransportSettings(convSettings, 1);

			convSettings = TypeMapping.mapConversationSettings(account, mSettingsCtrl, false, isVpnActive(account));
			Log.d(LOG_TAG, "Set conversation settings for cell transport");
			SipConversationApi.get(sipAct).setTransportSettings(convSettings, 2);
			
			//Initialize RcsCapabilityDiscoveryApi
			mRcsCapDiscApi = RcsCapabilityDiscoveryApi
					.get(sipAct);
			// Observers of the accounts controller see TryingToRegister before the settings are
			// applied and the account is enabled.
			mAccountsCtrl.setAccountStatus(account, EAccountStatus.TryingToRegister);
			// The same split as the conversation settings: default and transport 1 from the WiFi
			// mapping, transport 2 from the cellular mapping. applySettings commits all three.
			sipAct.configureDefaultAccountSettings(settings);
			Log.d(LOG_TAG, "Configure account settings for wifi transport");
			sipAct.configureTransportAccountSettings(settings, 1);
			
			settings = TypeMapping.mapAccountSettings(account, mSettingsCtrl, false, isVpnActive(account), Utils.isWifiConnected() ? null : v6Address, password);
			Log.d(LOG_TAG, "Configure account settings for cell transport");
			sipAct.configureTransportAccountSettings(settings, 2);
			sipAct.applySettings();
			
			// Only the primary account gets the contact subscription, and only when
			// genbandEnabled() is true.
			if(mSettingsCtrl.genbandEnabled() && mAccountsCtrl.isPrimaryAccount(account))
			{
				mController.getGenbandContactCtrl().getEvents().setGenbandSubscription(sipAct, account);
			}
			
			Log.d(LOG_TAG, "Set SIP Timers - t1:" + mSettingsCtrl.getInt(ESetting.SipT1Timeout) + 
							" t2:" + mSettingsCtrl.getInt(ESetting.SipT2Timeout) +
							" t4:" + mSettingsCtrl.getInt(ESetting.SipT4Timeout) +
							" td:" + mSettingsCtrl.getInt(ESetting.SipTDTimeout));
			
			// SIP transaction timers come from global settings, in milliseconds.
			sipAct.setT1TimerValueMs(mSettingsCtrl.getInt(ESetting.SipT1Timeout));
			sipAct.setT2TimerValueMs(mSettingsCtrl.getInt(ESetting.SipT2Timeout));
			sipAct.setT4TimerValueMs(mSettingsCtrl.getInt(ESetting.SipT4Timeout));
			sipAct.setTDTimerValueMs(mSettingsCtrl.getInt(ESetting.SipTDTimeout));
	
			// Short delay before enabling the alias
			if(mSettingsCtrl.genbandEnabled())
			{
				Log.d(LOG_TAG, "Enabling alias for account " + account.getStr(EAccSetting.Nickname));
				
				try {
					// Blocks the calling thread for 300 ms. An interruption is only logged, and
					// the alias is enabled anyway.
					Thread.sleep(300);
				} catch (InterruptedException e) {
					Log.d(LOG_TAG, e.toString());
				}
				sipAct.setUseAlias(true);
			}

			sipAct.enable();		// Resulting evt: AccountStatusChangedEvent					
			// The account was enabled anyway. These codes only mark it RegistrationFailed locally,
			// and processAccountLoginReturnValue turns them into an observer message.
			if((eDataConType == IConnectivityCtrlObserver.EDataConType.eCell && (!bAllowMobileDataUsage || !bAllowMobileDataUsageForAccount)) ||
					 eDataConType == null)
			{
				mAccountsCtrl.setAccountStatus(account, EAccountStatus.RegistrationFailed);
				return eDataConType == null ? -3 : -5;
			}
			return 0;
		}
		return -1;
	}

	public void logoutAccount(String nickname) {
		logoutAccount(nickname, false, false);
	}

	/**
	 * Does nothing when no SDK object has this nickname. The order is: drop any deferred login,
	 * arm the wait variable, hang up calls on the account, remove the audio fix, then disable.
	 */
	public void logoutAccount(String nickname, final boolean force, final boolean audioFixLogout) 
	{
		SdkLog.logArgs(nickname);
		final SipAccount sipAccount = getSipAccount(nickname);
		
		if (sipAccount != null) {
			pendingRegistrations.remove(sipAccount);
			
			// Only a non-forced logout of a Registered (1) or Registering (4) account arms the
			// variable, because only those produce the status 2/3 event that opens it again.
			if ((!force && (sdkAccountStatus.get(sipAccount.handle()) == 1 ||
						sdkAccountStatus.get(sipAccount.handle()) == 4))) 
			{
				ConditionVariable cv = mUnregisterSyncVariables.get(nickname);
				if (cv == null)
				{
					Log.d(LOG_TAG, "Creating condition for account " + sipAccount.handle());
	                cv = new ConditionVariable();
					mUnregisterSyncVariables.put(nickname, cv);
				}
				cv.close();
			}
			
			// Calls on this account are hung up only while the call manager is running.
			if(!SipStackManager.getInstance().getCallManager().isStopped())
				SipStackManager.getInstance().getCallManager().hangupCall(nickname);
			
			if(!audioFixLogout)
			{
				Account account = getAccount(sipAccount);
				mController.getPhoneCtrl().getEvents().removeAudioFixForAccount(account);
			}

			logoutAccount(sipAccount, force);
		}
	}
	
	/**
	 * While provisioning is on and not LoggedIn nothing happens. Otherwise every SDK account is
	 * removed and all enabled accounts log in again from scratch.
	 */
	public void reInitialize()
	{		
		SdkLog.logArgs();
		if (mSettingsCtrl.getBool(ESetting.FeatureProvisioning) == true && 
			mController.getProvisioningCtrl().getEvents().getLoginState() != EProvisioningLoginState.LoggedIn)
		{			
			Log.d(LOG_TAG, "Not Provisioned Yet");			
		}
		else
		{
			logoutAllActive(true);
			loginAllActive();		
		}

	}
	
	/**
	 * Only -5 and -3 produce a notification. Both report RegistrationFailed with status 2 and code
	 * 200. -3 uses the no-data-channel text and -5 the cellular-disabled text.
	 */
	public void processAccountLoginReturnValue(final int rcode, final Account tempAccount)
	{		
		if (rcode == -5 || rcode == -3)
		{
			notifyObserver(new INotificationAction<IRegistrationManagerObserver>()
			{
				@Override
				public void execute(IRegistrationManagerObserver a_observer)
				{
					String errorMsg = Utils.getResourceString("tCellDataConnectionIsNotEnabled");
					// Show this error msg if there is no data channel available
					if (rcode == -3)
					{
						errorMsg = Utils.getResourceString("tThereIsNoDataChannel");
					}
					a_observer.onAccountStatusChanged(tempAccount, 
							EAccountStatus.RegistrationFailed, 2, 200, errorMsg);					
				}						
			});
		}	
	}
	
	/**
	 * Clearing the wait variables first stops logins from blocking on logouts that will never be
	 * confirmed. Each enabled SIP account logs in in turn, then XMPP.
	 */
	public void loginAllActive() {
		SdkLog.logArgs();
		mToLogoutAll = false;
        mUnregisterSyncVariables.clear();
		for (Account act : mAccountsCtrl.getEnabledAccounts(EAccountType.Sip))
		{
			processAccountLoginReturnValue(loginAccount(act), act);
		}
		loginAllActiveXmpp();
	}

	public void logoutAllActive() {
		SdkLog.logArgs();
		logoutAllActive(false);
	}
	
	public static boolean getToLogoutAll() {
		return mToLogoutAll;
	}

	/**
	 * relogin true also removes each SDK account from the API and the map. With false the SDK
	 * objects stay mapped so a later login can reuse them.
	 */
	public void logoutAllActive(boolean relogin) 
	{
		SdkLog.logArgs();
		mToLogoutAll = true;
		
    	// XMPP accounts are logged out only when the IMPS feature is on.
    	if(mSettingsCtrl.getBool(ESetting.FeatureImps)) {
        	logoutAllActiveXmpp();
    	}

		java.util.Iterator<Map.Entry<Account, SipAccount>> it = 
		sipAccounts.entrySet().iterator();
		
		while (it.hasNext()) 
		{
            Map.Entry<Account, SipAccount> pairs = it.next();
            SipAccount sipaccount = pairs.getValue();
            final Account account = pairs.getKey();
            
            if(sipaccount != null)
            {              
                if(mSettingsCtrl.genbandEnabled() && mAccountsCtrl.isPrimaryAccount(account))
                {
                	mController.getGenbandContactCtrl().getEvents().unsubscribeFriendList(false);
                }
                
                // A non-forced logout leaves sipAccounts unchanged, which keeps this iteration
                // valid. The only structural change is it.remove below.
                logoutAccount(account.getStr(EAccSetting.Nickname));
                
				if (relogin)
				{
					SipAccountApi.get(PhoneHolder.get()).removeAccount(sipaccount);
					it.remove();
				}
            }
		}
	}
	
	/**
	 * Performs no check and returns 0 every time.
	 */
	public int checkNetworkConnectivity() {
		SdkLog.logArgs();
		return 0;
	}
	
	/**
	 * Presence and MWI are shut down first. disable is sent only when an SDK status has been
	 * recorded for the handle. Without force, the outcome arrives later as a status event.
	 */
	private void logoutAccount(SipAccount sipAccount, final boolean force) 
	{
		shutdownPresence(getAccount(sipAccount));
		SipStackManager.getInstance().getMwiManager().unsubscribe(sipAccount);
		SipStackManager.getInstance().getMwiManager().removeHandler(sipAccount);

		if(sdkAccountStatus.get(sipAccount.handle()) != 0) 
		{
			Log.d(LOG_TAG, "Disabling the SIP account with handle " + sipAccount.handle());
			sipAccount.disable();
		}
		
		if (force)
		{
			// Looked up before the mapping is removed, because getAccount searches sipAccounts.
			final Account account = getAccount(sipAccount);	

			// Local cleanup
			sipAccount.removeHandler(handler);
			sipAccount.destroy();
			sipAccounts.remove(account);
			// A forced logout does its cleanup immediately and reports Unregistered itself with
			// status 3, code 200 and no text, since the handler has been detached and no SDK event
			// will reach it.
			sdkAccountStatus.put(sipAccount.handle(), 3);
            notifyObserver(new INotificationAction<IRegistrationManagerObserver>()
            {
                @Override
                public void execute(IRegistrationManagerObserver a_observer) 
                {
                	a_observer.onAccountStatusChanged(account, EAccountStatus.Unregistered, 3 , 200, null);
                }            	
            });                
		}
	}

    /***********************************************************************************
	 * Local handler class, for delayed MWI-related events.
	 ***********************************************************************************/
	private static class MyHandler extends Handler
	{
		/**
		 * Held weakly. Once the context is collected, MWI messages are ignored.
		 */
		private final WeakReference<Context> mContext;

		public MyHandler(Context context)
		{
			mContext = new WeakReference<Context>(context);
		}

		@Override
		public void handleMessage(Message msg)
		{
			Context context = mContext.get();
			if (context != null)
			{
				// The message object is always the SipAccount that registered. The status handler
				// posts it as obj.
				SipAccount sipaccount = (SipAccount) msg.obj;

				switch (msg.what)
				{
					case MWI_SUBSCRIBE:
						SipStackManager.getInstance().getMwiManager().subscribe(sipaccount);
						SipStackManager.getInstance().getMwiManager().addHandler(sipaccount);
						break;

					case MWI_UNSOLICITED:
						SipStackManager.getInstance().getMwiManager().addHandler(sipaccount);
						break;

					default:
						Log.e(LOG_TAG, "Unhandled msg id = " + msg.what);
						break;
				}
			}
		}
	}
	
	private void logoutAccount(SipAccount sipAccount) {
		logoutAccount(sipAccount, false);
	}
	
	/**
	 * Null until the first SIP login. Each SIP login replaces it, so it belongs to the account
	 * logged in most recently.
	 */
	public RcsCapabilityDiscoveryApi getRcsCapDiscApi()
	{
		return mRcsCapDiscApi;
	}

	private static boolean	mXmppIsAvailable	= false;
	
	public static boolean isXmppAvailable()
	{
		return mXmppIsAvailable;
	}

	static
	{
		// Runs once when the class loads. If loading throws, class initialization fails and the
		// flag is never set.
		Utils.loadCPLibraries();
		mXmppIsAvailable = true;
	}

	/**
	 * Same nickname-only ordering and matching as sipAccounts.
	 */
	private TreeMap<Account, XmppAccount>	xmppAccounts	= new TreeMap<Account, XmppAccount>(new Comparator<Account>()
							{
								@Override
								public int compare(Account arg0, Account arg1)
								{
									return arg0.getStr(EAccSetting.Nickname).compareTo(arg1.getStr(EAccSetting.Nickname));
								}
							});

	/**
	 * XMPP SDK objects that were still busy at login time. Logout removes them.
	 */
	private ArrayList<XmppAccount>			pendingXmppRegistrations	= new ArrayList<XmppAccount>();

	/**
	 * Ordinals are used as Message.what values. The stack handler indexes values() by what, so the
	 * order of the constants matters.
	 */
	private enum EXmppStackHandler {
		Reconnect,
		Disconnect, Ping
	}
	
	/**
	 * Shared by all XMPP accounts. It keeps the last specific disconnect text, which
	 * Error_NotConnected reuses.
	 */
	private String oldXmppDescription;
	
	/**
	 * Registered goes through xmppAccountConnected. TryingToRegister and RegisteredOutboundOnly
	 * are ignored. Every other status marks the account's group chats inactive and reports a
	 * disconnect with the SDK error code.
	 */
	private XmppAccountHandler 	xmppAccountHandler	= new XmppAccountHandler.XmppAccountHandlerAdapter()
	{						
		@Override
		public void onAccountStatusChangedEvent(XmppAccount xmppAccount, Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent msg)
		{				
			Log.d(LOG_TAG, "xmpp onAccountStatusChangedEvent - " + msg.getAccountStatus() + " "+ msg.toString());
			Account account = getAccount(xmppAccount);
			if(account == null)
			{				
				Log.e(LOG_TAG, "onAccountStatusChangedEvent: ERROR "+ " account id = " + xmppAccount.handle() + " not found ");
				return;
			}
			final EAccountStatus accstatus;
			// Disconnecting and Disconnected are reported as RegistrationFailed.
			if(msg.getAccountStatus() == Xmpp.Status_Disconnecting || msg.getAccountStatus() == Xmpp.Status_Disconnected)
				accstatus = EAccountStatus.RegistrationFailed;
			else
				accstatus = TypeMapping.mapAccountStatus(msg.getAccountStatus(), -1);
			Log.d(LOG_TAG, "xmpp onAccountStatusChangedEvent account = " + account.getStr(EAccSetting.UserName) + " " + account.getStr(EAccSetting.Nickname) + " status = " + accstatus.name());
			Log.d(LOG_TAG, "xmpp onAccountStatusChangedEvent 1");
			if (accstatus == EAccountStatus.Registered)
			{
				xmppAccountConnected(account.getStr(EAccSetting.Nickname));
			}
			else if (accstatus != EAccountStatus.TryingToRegister)
			{
				if(accstatus != EAccountStatus.RegisteredOutboundOnly)
				{
					mController.getImCtrl().getEvents().setGroupChatSessionsInactive(account.getStr(EAccSetting.Nickname));
					fireOnDisconnect(account.getStr(EAccSetting.Nickname), msg.getErrorStatusCode());
				}
			}
		}

		// XMPP errors and licensing errors are only logged and do not change any status.
		@Override
		public void onError(XmppAccount account, Xmpp.XmppAccountEvents.XmppErrorEvent msg) 
		{
			Log.d(LOG_TAG, "onError");
		}

		@Override
		public void onLicensingError(XmppAccount account, Xmpp.XmppAccountEvents.XmppLicensingErrorEvent msg) 
		{
			Log.d(LOG_TAG, "onLicensingError");
		}			
	};

	/**
	 * Processes delayed XMPP reconnects. It retries only when all of these hold: the account still
	 * exists and is enabled, its status is Deregistered, RegistrationFailed or Unregistered, an
	 * active network is connected, and provisioning allows login. Otherwise the retry is dropped
	 * without rescheduling.
	 */
	private Handler mXmppStackHandler = new Handler() {
		@Override
		public void handleMessage(Message aMessage) {
			EXmppStackHandler[] eHandler = EXmppStackHandler.values();
			Bundle lBundle = aMessage.getData();

			switch (eHandler[aMessage.what]) {
			case Reconnect:
				String failedAccount = null;
				if (lBundle != null) {
					if (lBundle.containsKey("sAccountId"))
						failedAccount = lBundle.getString("sAccountId");

					if (failedAccount != null) {
						if (!isToReConnect(failedAccount)) { // maybe the account has been removed
							Log.d(LOG_TAG, "Account "+failedAccount+" is not to be reconnected");
						} else {
							final Account acct = mAccountsCtrl.getAccount(failedAccount);						
							if(acct != null && acct.isEnabled())
							{
								NetworkInfo netInfo = null;
								
								try
								{							
									ConnectivityManager conMgr = (ConnectivityManager) Utils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);	
									netInfo = conMgr.getActiveNetworkInfo();						
								}
								catch (Exception e)
								{
									Log.d(LOG_TAG, "Unexpected e8 = " + e);
								}
								
								boolean bFeatureProv = mSettingsCtrl.getBool(ESetting.FeatureProvisioning);
								// False only when provisioning is on and not LoggedIn. Example:
								// with provisioning off, the value stays true whatever the login
								// state.
								bFeatureProv = bFeatureProv == true && 
								 	mController.getProvisioningCtrl().getEvents().getLoginState() != EProvisioningLoginState.LoggedIn ? false : true;

								if(bFeatureProv == true && netInfo != null && netInfo.isConnected() == true) {
									Log.d(LOG_TAG, "Re-Trying failed account " + failedAccount);
										
									// Logging out first resets the SDK object before loginXmppAcc
									// connects again.
									logoutXmppAccount(failedAccount);
									loginXmppAcc(failedAccount);
								}
							}
						}
					}
				}
				break;
			// Ping does nothing. Disconnect reaches the default branch and is logged.
			case Ping:
				break;
			default:
				Log.e(LOG_TAG, "Unknow message XmppStackHandler " + eHandler[aMessage.what] + " a1:" + aMessage.arg1 + " a2:" + aMessage.arg2 + ");");
			}
		}
	};

	/**
	 * Does nothing before start() has set mSettingsCtrl. Otherwise it maps the reason to text,
	 * reports a registration error, and may schedule a reconnect.
	 */
	private void fireOnDisconnect(final String accId, final int reason) {
		Log.d(LOG_TAG, "fireOnDisconnect "+accId+" "+reason);
		String description = "";
		if (mSettingsCtrl != null) {
			switch(reason) {
				case Xmpp.Error_None:
					description = "";
					oldXmppDescription=description;
					break;
				case Xmpp.Error_NoHandlerSet:
					description =  Utils.getResourceString("msgNoHandlerSet");
					oldXmppDescription=description;
					break;
				case Xmpp.Error_IoError:
					description =  Utils.getResourceString("msgIOError");
					oldXmppDescription=description;
					break;
				case Xmpp.Error_DnsError:
					description = Utils.getResourceString("msgDNSError");
					oldXmppDescription=description;
					break;
				case Xmpp.Error_HostNotFound:
					description = Utils.getResourceString("tUnknownHost");
					oldXmppDescription=description;
					break;
				case Xmpp.Error_ConnectionRefused:
					description = Utils.getResourceString("msgConnectionRefused");
					oldXmppDescription=description;
					break;
				case Xmpp.Error_AlreadyEnabled:
					description = Utils.getResourceString("msgAlreadyEnabled");
					oldXmppDescription=description;
					break;
				case Xmpp.Error_NotEnabled:
					description = Utils.getResourceString("msgNotEnabled");
					oldXmppDescription=description;
					break;
				case Xmpp.Error_AlreadyConnected:
					description = Utils.getResourceString("msgAlreadyConnected");
					oldXmppDescription=description;
					break;
				// Error_NotConnected repeats the previous cause if there was one. For example,
				// Error_IoError followed by Error_NotConnected still shows the IO error text.
				case Xmpp.Error_NotConnected:
					description = Utils.getResourceString("msgNotConnected");
					if(oldXmppDescription == null)
					{
						oldXmppDescription=description;
					}
					else
					{
						if (!oldXmppDescription.equals(description)) description = oldXmppDescription;
					}

					break;
				case Xmpp.Error_ParseError:
					description = Utils.getResourceString("msgParseError");
					oldXmppDescription=description;
					break;
				case Xmpp.Error_StreamError:
					description = Utils.getResourceString("msgStreamError");
					oldXmppDescription=description;
					break;
				case Xmpp.Error_TlsFailed:
					description = Utils.getResourceString("msgTLSFailed");
					oldXmppDescription=description;
					break;
				case Xmpp.Error_CompressionFailed:
					description = Utils.getResourceString("msgCompressionFailed");
					oldXmppDescription=description;
					break;
				case Xmpp.Error_UnsupportedAuthMech:
					description = Utils.getResourceString("msgNoSupportedAuth");
					oldXmppDescription=description;
					break;
				case Xmpp.Error_AuthenticationFailed:
					description = Utils.getResourceString("msgFailedToAuthenticate");
					oldXmppDescription=description;
					break;
				// Unknown reasons show the login error text plus the number, and they do not
				// update oldXmppDescription.
				default:
					description =  Utils.getResourceString("tLoginError") + " " + reason;
					break;
				}

			xmppAccountDisconnected(accId, reason, description);

			// Error_UnsupportedAuthMech and Error_AuthenticationFailed never reconnect. Only
			// one Reconnect message may be queued at a time, across all accounts. A second account
			// that disconnects while one is pending gets no retry of its own.
			if (reason != Xmpp.Error_AuthenticationFailed && 
				reason != Xmpp.Error_UnsupportedAuthMech &&
				!mXmppStackHandler.hasMessages(EXmppStackHandler.Reconnect.ordinal()) &&
				(!mSettingsCtrl.getBool(ESetting.FeatureProvisioning) || 
				mController.getProvisioningCtrl().getEvents().getLoginState() == EProvisioningLoginState.LoggedIn)) {
				// schedule reconnect event..
				Bundle lBundle = new Bundle();
				lBundle.putString("sAccountId", accId);
				// The account nickname goes in the bundle so the handler can look the account up
				// again when the message fires.
				Message lMessage = mXmppStackHandler.obtainMessage(EXmppStackHandler.Reconnect.ordinal());
				lMessage.setData(lBundle);
				// Error_ConnectionRefused waits 90 s instead of 15 s.
				int nextTime = 15000; // 15sec.
				if (reason == Xmpp.Error_ConnectionRefused) {
					nextTime = 90000; // 1.5min.
				}
				// loginAllActiveXmpp removes any pending Reconnect before a full login.
				mXmppStackHandler.sendMessageDelayed(lMessage, nextTime);
			}
		}
	}

    private void updateSourceAddress(Account acc)
    {
    	acc.setSourceAddress(getSourceAddress(acc));
    }
    
	/**
	 * Returns "" unless the account prefers VPN and the network controller reports a VPN
	 * interface. IPv6 and AutoPreferV6 take its IPv6 address, IPv4 and AutoPreferV4 take its IPv4
	 * address, and any other type gives "". An unknown or none connection uses the WiFi IP
	 * setting.
	 */
	private String getSourceAddress(Account acc)
    {
		ENetworkInterfaceType connType = (ENetworkInterfaceType)acc.getEnum(EAccSetting.PreferredNetworkInterfaceType, ENetworkInterfaceType.class);
		IConnectivityCtrlObserver.EDataConType eDataConType = mController.getNetworkCtrl().getEvents().getConnectivityCtrl().getConnectionType();
		String ip = "";
		NetworkController.NetworkInterfaceInfo nii;
		
		if(eDataConType == null || eDataConType == IConnectivityCtrlObserver.EDataConType.eNone)
			eDataConType = IConnectivityCtrlObserver.EDataConType.eWiFi;
		
		EIpVersionType ipVersionType = (EIpVersionType) acc.getEnum(eDataConType == IConnectivityCtrlObserver.EDataConType.eWiFi ? EAccSetting.IpVersionTypeWifi : EAccSetting.IpVersionTypeMobile, EIpVersionType.class);
		
		if (connType == ENetworkInterfaceType.Vpn)
		{
			nii = mController.getNetworkCtrl().getEvents().getVpnNetworkInterface(true);
			if(nii != null)
	        {
				if(ipVersionType == EIpVersionType.AutoPreferV6 || ipVersionType == EIpVersionType.IPv6)					
					ip = nii.getIpv6();
				else if(ipVersionType == EIpVersionType.IPv4 || ipVersionType == EIpVersionType.AutoPreferV4)					
					ip = nii.getIp();
	        }
		}
		return ip;
	}


	/**
	 * Re-reads the stored account by nickname. Returns true whenever that account exists, whatever
	 * code the login returned.
	 */
	public boolean connectXmppAcc(Account account)
	{
		String accId = account.getStr(EAccSetting.Nickname);
		Account storedAccount = mAccountsCtrl.getAccount(accId);
		boolean connected = false;
		if (storedAccount != null) {
			Log.d(LOG_TAG, "xmpp connect: "+accId+" u:"+storedAccount.getStr(EAccSetting.UserName)+" d:"+storedAccount.getStr(EAccSetting.Domain)+" r:"+storedAccount.getStr(EAccSetting.XmppResource)+" o:"+storedAccount.getStr(EAccSetting.OutProxy));
	    	int rc = loginXmppAccount(storedAccount);
	    	processAccountLoginReturnValue(rc, mAccountsCtrl.getAccount(accId));
	    	connected = true;
     	}
		return connected;
	}
	
	public void disconnectXmppAcc(String nickname)
	{
		Log.d(LOG_TAG, "xmpp disconnect CP SDK: " + nickname);
		logoutXmppAccount(nickname);
	}

	/**
	 * Applies the same provisioning gate as SIP login and returns -4 if blocked. Every XMPP
	 * account that is not Disabled is then connected.
	 */
	private int loginAllActiveXmpp() {
	     Log.d(LOG_TAG, "loginAllActiveXmpp() ");
		if (mSettingsCtrl.getBool(ESetting.FeatureProvisioning) == true && 
			mController.getProvisioningCtrl().getEvents().getLoginState() != EProvisioningLoginState.LoggedIn) {
			if (!mController.getProvisioningCtrl().getEvents().getSkippedLogin()) {
				Log.d(LOG_TAG, "loginAllActive - prov login state not valid " + mController.getProvisioningCtrl().getEvents().getLoginState());
				return -4;
			}
		}

		List<Account> accountList = mAccountsCtrl.getAccounts();

		if (accountList == null)
		{
			Log.e(LOG_TAG, "xmpp initialization error");
			return -1;
		}
		// Pending reconnects are cancelled so they do not repeat this full login.
		if (mXmppStackHandler != null) mXmppStackHandler.removeMessages(EXmppStackHandler.Reconnect.ordinal());

		Iterator<Account> accountIterator = accountList.iterator();
		while (accountIterator.hasNext()) 
		{
			Account account = accountIterator.next();
			if(account.getType() == EAccountType.Xmpp && account.getAccountStatus() != EAccountStatus.Disabled) 
			{
				connectXmppAcc(account);
			}
		}

		return 0;
	}

	/**
	 * Disconnects each XMPP account that is not Disabled. Returns -1 only when the account list is
	 * null.
	 */
	private int logoutAllActiveXmpp() {
        Log.d(LOG_TAG, "logoutAllActiveXmpp() ");

        List<Account> accountList = mAccountsCtrl.getAccounts();
        
        if (accountList == null)
        {
            Log.e(LOG_TAG, "xmpp initialization error");
            return -1;
        }
        
        Iterator<Account> accountIterator = accountList.iterator();
        while (accountIterator.hasNext()) 
        {
            Account account = accountIterator.next();
            if(account.getType() == EAccountType.Xmpp && account.getAccountStatus() != EAccountStatus.Disabled) 
            {
            	disconnectXmppAcc(account.getStr(EAccSetting.Nickname));
            }
        }
		return 0;
	}

	/**
	 * Connects only an existing, enabled account that is not registered, and returns
	 * connectXmppAcc's result. Any other case logs an error and returns false.
	 */
	private boolean loginXmppAcc(String nickname) {
		Log.d(LOG_TAG, "login() " + nickname);
		Account acc = mAccountsCtrl.getAccount(nickname);
		boolean connected = false;
		if (acc != null && acc.isEnabled() && !acc.isRegistered()) {
			if (!acc.isEnabled()) {
				Log.e(LOG_TAG, "loginXmppAcc error - account is disabled");
			} else if (acc.isRegistered()) {
				Log.d(LOG_TAG, "loginXmppAcc - account is already registered");
			} else {
				connected = connectXmppAcc(acc);
			}
		} else {
			Log.e(LOG_TAG, "loginXmppAcc error - account is null");
		}
		return connected;
	}
	
	/**
	 * Mirrors loginAccount for XMPP, with three differences: a wait timeout marks the account
	 * Disabled instead of deferring it, status 6 does not count as idle, and -3/-5 ignore the VoIP
	 * flag.
	 */
	private int loginXmppAccount(Account account) 
	{
		SdkLog.logArgs(account);
		
		boolean proceed = true;
		
		if (mSettingsCtrl.getBool(ESetting.FeatureProvisioning) && 
				mController.getProvisioningCtrl()
				.getEvents().getLoginState() != EProvisioningLoginState.LoggedIn)
		{
			if (!mController.getProvisioningCtrl().getEvents().getSkippedLogin())
			{
				proceed = false;
			}
		}		
		
		if (!proceed)
		{
			Log.d(LOG_TAG, "[Login Settings]" + " loginXmppAccount() "
					+ account.getStr(EAccSetting.Nickname) + " prov login state not valid "
					+ mController.getProvisioningCtrl()
					.getEvents().getLoginState() );
			Log.printlnSimplified(4, "Account", "login xmpp account " + account.getStr(EAccSetting.Nickname)
					+ " prov login state not valid "
					+ mController.getProvisioningCtrl()
							.getEvents().getLoginState() );
			return -4;
		}
		
		// Waits up to 2000 ms for a previous logout's unregistration. On timeout the account is
		// set to Disabled and -1 is returned.
		ConditionVariable cv = mUnregisterSyncVariables.get(account.getStr(EAccSetting.Nickname));
		if (cv != null)
		{
			Log.e(LOG_TAG, "xmpp login being blocked!");
			if(!cv.block(2000))
			{
				mAccountsCtrl.setAccountStatus(account, EAccountStatus.Disabled);
				Log.e(LOG_TAG, "xmpp login blocked!");
				return -1;
			}
		}
		
		XmppAccount xmppAct = xmppAccounts.get(account);
		
		// Busy unless the last status under account.getId() is 2, 3 or unknown (0). Busy accounts
		// are queued and -1 is returned.
		if(xmppAct != null &&
				sdkAccountStatus.get(account.getId()) != 2 && 
				sdkAccountStatus.get(account.getId()) != 3 && 
				sdkAccountStatus.get(account.getId()) != 0)
		{
			Log.d(LOG_TAG, "Account " + account.getStr(EAccSetting.Nickname) + " added to pending xmpp registrations");
			pendingXmppRegistrations.add(xmppAct);
			return -1;
		}		
		

		if (account.getType() == EAccountType.Xmpp) 
		{
			// One settings set, mapped for whether WiFi is connected right now.
			Xmpp.XmppAccountSettings settings = TypeMapping.mapXmppAccountSettings(account, Utils.isWifiConnected());
			
			if(xmppAct != null)
			{
				Xmpp.XmppAccountSettings currentSettings = xmppAct.getSettings();
				// A missing or changed settings set disables the old object and creates a new one,
				// as on the SIP side.
				if(currentSettings == null || !xmppAccountSettingsCompare(currentSettings, settings))
				{
					Log.d(LOG_TAG, currentSettings == null ? "Could not find previous account settings" : "Account settings have changed since the last login");
								
					xmppAct.removeHandler(xmppAccountHandler);
					xmppAct.disable();			
					xmppAct = null;
				}	
				xmppAccounts.remove(account);
			}
			
			if(xmppAct == null)
				xmppAct = XmppAccount.create(PhoneHolder.get(), settings); 

			// Checked first so that repeated logins of a reused object do not attach the handler
			// twice.
			if(!xmppAct.getHandlers().contains(xmppAccountHandler)) {
				xmppAct.addHandler(xmppAccountHandler);	
			}			

			IConnectivityCtrlObserver.EDataConType eDataConType = mController.getNetworkCtrl().getEvents().getConnectivityCtrl().getConnectionType();
			boolean bAllow3gCalls = mSettingsCtrl.getBool(ESetting.Allow3gCall);
			boolean bAllow3gCallsAcc = account.getAllow3gCallAcc();
			boolean bAllowVoipCallAcc = account.getAllowVoipCallAcc();
			Log.d(LOG_TAG, "eDataConType: " + eDataConType + " bAllow3gCalls: " + bAllow3gCalls + " bAllow3gCallsAcc: " + bAllow3gCallsAcc + " allowVoipCallAcc: " + bAllowVoipCallAcc);
			
			// Network 2 is cleared, then restricted again if mobile data or VoIP is disallowed
			// globally or for this account.
			xmppAct.setNetworkRestriction(2, false);
			if(!bAllow3gCalls || !bAllow3gCallsAcc || !bAllowVoipCallAcc)
				xmppAct.setNetworkRestriction(2, true);

			sdkAccountStatus.put(account.getId(), 3);
			
			// Mapped before ApplySettings and enable, so the status handler can find the account
			// when the first event arrives.
			xmppAccounts.put(account, xmppAct);
			xmppAct.ApplySettings();
            XmppApiChat xmppApiChat = XmppApiChat.get(xmppAct);
			XmppApiMultiUserChat xmppMultiChat =XmppApiMultiUserChat.get(xmppAct);
			XmppApiRoster xmppApiRoster = XmppApiRoster.get(xmppAct);
			XmppApiVCard xmppApiVCard = XmppApiVCard.get(xmppAct);
			// Each controller is attached only if it is missing, so reusing an SDK object does not
			// duplicate chat, roster or vCard callbacks.
			if(!xmppApiChat.getHandlers().contains(Controllers.get().im)) {
			    xmppApiChat.addHandler((ImController) Controllers.get().im);
            }

            if(!xmppMultiChat.getHandlers().contains(Controllers.get().im)) {
				xmppMultiChat.addHandler((ImController) Controllers.get().im);
			}

            if(!xmppApiRoster.getHandlers().contains(Controllers.get().buddy)) {
                xmppApiRoster.addHandler((BuddyController) Controllers.get().buddy);
            }

			if(!xmppApiRoster.getHandlers().contains(Controllers.get().presence)) {
				xmppApiRoster.addHandler((PresenceController) Controllers.get().presence);
			}

            if(!xmppApiVCard.getHandlers().contains(Controllers.get().buddy)) {
                xmppApiVCard.addHandler((BuddyController) Controllers.get().buddy);
            }

            ImpsUtils.createXmppRoster(account.getStr(EAccSetting.Nickname), XmppApiRoster.get(xmppAct));

			xmppAct.enable();		// Resulting evt: AccountStatusChangedEvent
			// As with SIP, the account stays enabled. Only the returned code signals no connection
			// (-3) or cellular restriction (-5).
			if((eDataConType == IConnectivityCtrlObserver.EDataConType.eCell && (!bAllow3gCalls || !bAllow3gCallsAcc)) ||
					 eDataConType == null)
			{
				return eDataConType == null ? -3 : -5;
			}			
			return 0;
		}
		return -1;
	}
	
	public XmppAccount getXmppAccount(Account account) {
		return xmppAccounts.get(account);
	}
	
	public XmppAccount getXmppAccount(String nickName)
	{
		Iterator<Account> it = xmppAccounts.keySet().iterator();
		while (it.hasNext())
		{
			Account acc = it.next();
			if (acc.getStr(EAccSetting.Nickname).equals(nickName)) { return getXmppAccount(acc); }
		}
		return null;
	}
	
	/**
	 * Reverse lookup that compares the values held by the handles. Returns null when the object is
	 * not mapped.
	 */
	public Account getAccount(XmppAccount xmppAccount)
	{
		java.util.Iterator<Map.Entry<Account, XmppAccount>> it = xmppAccounts.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<Account, XmppAccount> pairs = it.next();
			XmppAccount xmppaccount = pairs.getValue();
			if (xmppaccount.handle().get() == xmppAccount.handle().get()) return pairs.getKey();
		}
		return null;
	}

	/**
	 * Reads the accounts controller's view, not the SDK status. Returns false for an unknown
	 * nickname.
	 */
	public boolean isConnected(String nickname) {
		Account account = mAccountsCtrl.getAccount(nickname);
		return (account != null ? account.isRegistered() : false);
	}
	
	/**
	 * Only statuses left behind by a lost connection qualify for reconnection. False for an
	 * unknown nickname.
	 */
	private boolean isToReConnect(String nickname) 
	{
		Account account = mAccountsCtrl.getAccount(nickname);
		if (account != null) {
			Log.d(LOG_TAG, "isToReConnect - " + account.getAccountStatus());
			
			if (account.getAccountStatus() == EAccountStatus.Deregistered
					|| account.getAccountStatus() == EAccountStatus.RegistrationFailed
					|| account.getAccountStatus() == EAccountStatus.Unregistered)
				return true;
		}
		return false;
	}


	private boolean xmppAccountSettingsCompare(Xmpp.XmppAccountSettings currentSettings, Xmpp.XmppAccountSettings newSettings) 
	{
        return Utils.nullSafeEquals(currentSettings.getNano().username, newSettings.getNano().username)
                && Utils.nullSafeEquals(currentSettings.getNano().domain, newSettings.getNano().domain)
                && currentSettings.getNano().port == newSettings.getNano().port
                && Utils.nullSafeEquals(currentSettings.getNano().password, newSettings.getNano().password)
                && currentSettings.getNano().ignoreCertVerification == newSettings.getNano().ignoreCertVerification
                && Utils.nullSafeEquals(currentSettings.getNano().proxy, newSettings.getNano().proxy)
                && Utils.nullSafeEquals(currentSettings.getNano().resource, newSettings.getNano().resource)
                && currentSettings.getNano().usePingKeepAlive == newSettings.getNano().usePingKeepAlive
                && currentSettings.getNano().keepAliveTime == newSettings.getNano().keepAliveTime
                && currentSettings.getNano().priority == newSettings.getNano().priority
				&& currentSettings.getXmppIpVersion() == newSettings.getXmppIpVersion();
    }

	/**
	 * Arms the wait variable while the account is connected (1) or connecting (4), then disables
	 * it. Full teardown happens only when the accounts controller no longer knows the nickname;
	 * otherwise the SDK object stays mapped for reuse.
	 */
	private void logoutXmppAccount(String nickname) {
		SdkLog.logArgs(nickname);

		XmppAccount xmppAccount = getXmppAccount(nickname);

		if (xmppAccount != null) {
			pendingXmppRegistrations.remove(xmppAccount);

			Account account = getAccount(xmppAccount);
			if (	account != null &&
					(sdkAccountStatus.get(account.getId()) == 1 ||
					 sdkAccountStatus.get(account.getId()) == 4) ) {
				ConditionVariable cv = mUnregisterSyncVariables.get(nickname);
				if (cv == null)
                {
                    Log.d(LOG_TAG, "Creating condition for account " + xmppAccount.handle());
                    cv = new ConditionVariable();
                    mUnregisterSyncVariables.put(nickname, cv);
                }
                cv.close();
			}
			logoutXmppAccount(xmppAccount);

			Account acc = mAccountsCtrl.getAccount(nickname);
			if (acc == null) {
				XmppApiChat.get(xmppAccount).removeHandler((XmppChatHandler) Controllers.get().im);
				XmppApiMultiUserChat.get(xmppAccount).removeHandler((XmppMultiUserChatHandler) Controllers.get().im);
				XmppApiRoster.get(xmppAccount).removeHandler((BuddyController) Controllers.get().buddy);
				XmppApiRoster.get(xmppAccount).removeHandler((PresenceController) Controllers.get().presence);
				XmppApiVCard.get(xmppAccount).removeHandler((BuddyController) Controllers.get().buddy);

				ImpsUtils.removeXmppRoster(nickname);
				xmppAccount.removeHandler(xmppAccountHandler);
				// Removal goes through the comparator, so it works on the nickname held by the
				// reverse-looked-up account.
				xmppAccounts.remove(account);
			}
		}
	}


	/**
	 * Presence shuts down before disabling. The status handler reports the result later.
	 */
	private void logoutXmppAccount(XmppAccount xmppAccount) {
		shutdownPresence(getAccount(xmppAccount));
		xmppAccount.disable(); // Resulting evt: AccountStatusChangedEvent
	}

	// Applies the hibernation state to all XMPP accounts when forced or when it differs from the app's foreground state
	public void setXmppAccsHibernationState(boolean hibernate, boolean force) {
		// Counts as in front only when the app is foreground and the screen is on. Without force,
		// hibernate true while the app is in front is ignored, and hibernate false while it is in
		// the background is also ignored.
		boolean appInFront = ApplicationState.get().isForeground() && Utils.isScreenOn(); // app in in front
		Log.d(LOG_TAG, "setXmppAccsHibernationState - hibernate:"+hibernate+" force:"+force + " appInFront:" +appInFront + " xmpp acc No:"+xmppAccounts.size());
		XmppAccount xmppAcc;
        if (force || (hibernate != appInFront)) {
            // setup Hibernation state to current state..
            Iterator<Map.Entry<Account, XmppAccount>> it = xmppAccounts.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Account, XmppAccount> pairs = it.next();
                xmppAcc = pairs.getValue();
                // The log reads the username and domain from each account's current SDK settings.
                String info = xmppAcc.getSettings().getUsername() + "@" +
                        xmppAcc.getSettings().getDomain();
                Log.d(LOG_TAG, "setXmppAccsHibernationState - " + hibernate + " accInfo:" + info);
                xmppAcc.setHibernationState(hibernate);
            }
        }
    }
	
}
