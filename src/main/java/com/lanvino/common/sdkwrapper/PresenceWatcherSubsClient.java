/*
 * Subscribes to watcher information for a registered SIP account, meaning the list of parties
 * asking to see its presence, and turns changes in that list into buddy requests in the presence
 * controller. The accounts controller drives it: when a qualifying SIP account's status changes,
 * the subscription is started or stopped. Each incoming notification is compared with
 * mActiveWatcherMap to sort watchers into added, removed and updated lists. A full-state
 * notification replaces the map, and a partial one patches it. Those lists then become add and
 * remove calls on the presence controller, and acceptSubscription reads the same map to answer a
 * watcher. One shared instance exists, and getInstance(IController) must run before the
 * no-argument getInstance returns anything but null.
 */
package com.lanvino.common.sdkwrapper;

import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.BuddyRequest;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest.EBuddyRequestType;
import com.lanvino.common.controller.im.IImCtrlEvents.SplittedAddress;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipWatcherInfo;
import com.rendator.sdk.SipWatcherInfoApi;
import com.rendator.sdk.handler.SipWatcherInfoSubscriptionHandler;
import com.rendator.sdk.pb.nano.Watcherinfo;
import com.rendator.sdk.pb.nano.Watcherinfo.Watcher;
import com.rendator.sdk.pb.nano.Watcherinfo.WatcherInfoEventState;
import com.rendator.sdk.pb.nano.Watcherinfo.WatcherInfoEventSubscriptionSettings;
import com.rendator.sdk.pb.nano.Watcherinfo.WatcherInformation;
import com.rendator.sdk.pb.nano.Watcherinfo.WatcherList;
import com.rendator.sdk.pb.nano.Watcherinfo.WatcherInfoEvents.ErrorEvent;
import com.rendator.sdk.pb.nano.Watcherinfo.WatcherInfoEvents.IncomingWatcherInfoEvent;
import com.rendator.sdk.pb.nano.Watcherinfo.WatcherInfoEvents.NewSubscriptionEvent;
import com.rendator.sdk.pb.nano.Watcherinfo.WatcherInfoEvents.NotifyWatcherInfoFailureEvent;
import com.rendator.sdk.pb.nano.Watcherinfo.WatcherInfoEvents.NotifyWatcherInfoSuccessEvent;
import com.rendator.sdk.pb.nano.Watcherinfo.WatcherInfoEvents.SubscriptionEndedEvent;
import com.rendator.sdk.pb.nano.Watcherinfo.WatcherInfoEvents.SubscriptionStateChangedEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays three roles at once: it is observable by IPresenceWatcherSubsObserver, it receives
 * watcher-info callbacks from the SDK, and it observes account changes.
 */
public class PresenceWatcherSubsClient implements IObservable<IPresenceWatcherSubsObserver>,
		SipWatcherInfoSubscriptionHandler, IAccountsCtrlObserver
{
	private static final String LOG_TAG = PresenceWatcherSubsClient.class.getSimpleName();

	/**
	 * Null until the first getInstance(IController) call sets it, and never reset in the shown
	 * code.
	 */
	private static PresenceWatcherSubsClient	mInstance	= null;

	private RegistrationManager					mRegMgr;

	/**
	 * Handle of the current subscription, created in startPresenceWatcherSubscription;
	 * stopPresenceWatcherSubscription acts only when both it and sipWatcherInfoApi are non-null.
	 */
	private SipWatcherInfo						mSipWatcherInfo;
	private SipWatcherInfoApi					sipWatcherInfoApi;
	

	WatcherList	mActiveWatcherList	= null;
	/**
	 * Maps each watcher URI to the last Watcher seen for it. It is rebuilt on a full state and
	 * patched on a partial state, and the pending check, accept and reject all read it. start
	 * replaces it with an empty map, so the first full list after a restart reports every pending
	 * watcher as new.
	 */
	ConcurrentHashMap<String, Watcher> mActiveWatcherMap  = new ConcurrentHashMap<String, Watcher>();

	/**
	 * Events interface of the presence controller; buddy requests are added to and removed from
	 * it, and its request list is searched by the lookup helpers.
	 */
	private IPresenceCtrlEvents	mPresenceCtrl;

	/**
	 * Registering as an accounts observer here means onAccountStatusChanged can fire as soon as
	 * construction finishes.
	 */
	private PresenceWatcherSubsClient(IController ctrl)
	{
		mPresenceCtrl = ctrl.getPresenceCtrl().getEvents();
		mRegMgr = SipStackManager.getInstance().getRegistrationManager();
		ctrl.getAccountsCtrl().getObservable().attachObserver(this);
	}

	/**
	 * ctrl is used only on the first call; later calls return the existing instance and ignore
	 * their argument.
	 */
	public static PresenceWatcherSubsClient getInstance(IController ctrl)
	{
		if (mInstance == null)
		{
			mInstance = new PresenceWatcherSubsClient(ctrl);
		}
		return mInstance;
	}
	
	/**
	 * Returns null if getInstance(IController) has not run yet.
	 */
	public static PresenceWatcherSubsClient getInstance()	{
		return mInstance;
	}

	/**
	 * Returns false only when the SDK yields no watcher-info API for the account. An account that
	 * is not registered or not SIP is skipped, and the method still returns true.
	 */
	public boolean startPresenceWatcherSubscription(Account account)
	{
		boolean ret = true;
		
		Log.d(LOG_TAG, "startPresenceWatcherSubscription");

		// do/while(false) lets each early exit break to the single return.
		do 
		{
			if (account.getAccountStatus() != EAccountStatus.Registered || account.getType() != EAccountType.Sip)
				break;

			// Only one subscription is held, so the previous handle is ended and this handler
			// removed before the fields are overwritten.
			stopPresenceWatcherSubscription();

			SipAccount sipAct = mRegMgr.getSipAccount(account);
			sipWatcherInfoApi = SipWatcherInfoApi.get(sipAct);
			
			if (sipWatcherInfoApi == null)
			{
				ret = false;
				break;
			}

			// The handler is attached before the subscription is created and started, so events
			// caused by start() reach this object.
			sipWatcherInfoApi.addHandler(this);

			int wh = sipWatcherInfoApi.createSubscription();
			mSipWatcherInfo = sipWatcherInfoApi.getWatcherInfo(wh);
			
			WatcherInfoEventSubscriptionSettings settings = new WatcherInfoEventSubscriptionSettings();
			settings.eow = true;
			// Requests a subscription lifetime of 3600 seconds, one hour.
			settings.expiresSeconds = 3600;
			mSipWatcherInfo.applySubscriptionSettings(settings);

			String uri = account.getStr(EAccSetting.UserName) + "@" + account.getStr(EAccSetting.Domain);
			uri = fixOutgoingUri(uri);
			
			Log.d(LOG_TAG, "startPresenceWatcherSubscription, Subscribing PWA for account " + account.getStr(EAccSetting.Nickname) + " user : " + uri);

			mSipWatcherInfo.addParticipant(uri);
			mSipWatcherInfo.start();
			
			// The watcher state starts empty for the new subscription.
			mActiveWatcherList = new WatcherList();
			mActiveWatcherMap = new ConcurrentHashMap<String, Watcher>();
		} while (false);
		
		return ret;
	}

	/**
	 * Always returns true, and does nothing if no subscription was ever started.
	 */
	public boolean stopPresenceWatcherSubscription()
	{
		Log.d(LOG_TAG, "stopPresenceWatcherSubscription");

		if (mSipWatcherInfo != null && sipWatcherInfoApi != null)
		{
			Log.d(LOG_TAG, "Unsubscribe PWA");
			
			mSipWatcherInfo.end();
			
			sipWatcherInfoApi.removeHandler(this);
		}

		return true;
	}
	
	/**
	 * Trims the URI and adds "sip:" when it is missing, e.g. " bob@host " becomes "sip:bob@host"
	 * while "sip:bob@host" stays as is. The prefix test is case-sensitive.
	 */
	private String fixOutgoingUri(String uri)
	{
		String outUri = uri.trim();
		if (!outUri.startsWith("sip:"))
			outUri = "sip:" + outUri;
		
		return outUri;
	}

	@Override
	public void onPrimaryAccountChanged(Account primaryAccount) {}

	@Override
	public void onAccountsChanged(AccountsChangeInfo changes) {}

	/**
	 * Acts only for SIP accounts that have both the presence-watcher and personal-address-book
	 * settings on and a non-empty nickname. Registered starts the subscription and Unregistered
	 * stops it; any other status is ignored.
	 */
	@Override
	public void onAccountStatusChanged(Account account)
	{
		if (account.getType() == EAccountType.Sip && account.getBool(EAccSetting.GenbandAccEnablePresenceWatcher) &&
			account.getBool(EAccSetting.GenbandAccEnablePersonalAddressBook) &&
			!TextUtils.isEmpty(account.getStr(EAccSetting.Nickname)))
		{				
			if (account.getAccountStatus() == EAccountStatus.Registered)
			{
				startPresenceWatcherSubscription(account);
			}
			else if (account.getAccountStatus() == EAccountStatus.Unregistered)
			{
				stopPresenceWatcherSubscription();
			}
		}

	}

	@Override
	public void onVpnConnectionFailed(int errCode, String msg) {}

	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {}

	/**
	 * The three observable methods all forward to m_observableAdapter.
	 */
	@Override
	public void attachObserver(IPresenceWatcherSubsObserver a_observer)
	{
		m_observableAdapter.attachObserver(a_observer);
	}

	@Override
	public void detachObserver(IPresenceWatcherSubsObserver a_observer)
	{
		m_observableAdapter.detachObserver(a_observer);
	}

	@Override
	public void notifyObserver(INotificationAction<IPresenceWatcherSubsObserver> a_action)
	{
		m_observableAdapter.notifyObserver(a_action);
	}

	/**
	 * Only logged; neither this nor onSubscriptionEnded changes the watcher map or buddy requests.
	 */
	@Override
	public void onNewSubscription(SipWatcherInfo sipWatcherInfo, NewSubscriptionEvent newSubscriptionEvent)
	{
		Log.d(LOG_TAG, "onNewSubscription");
	}

	@Override
	public void onSubscriptionEnded(SipWatcherInfo sipWatcherInfo, SubscriptionEndedEvent subscriptionEndedEvent)
	{
		Log.d(LOG_TAG, "onSubscriptionEnded");
	}

	 /**
	  * Compared with Watcher.status and Watcher.event via equals and a string switch, so the match
	  * is exact and case-sensitive.
	  */
	 public static final String WATCHER_INFO_STATE_ACTIVE = "active";
	 public static final String WATCHER_INFO_EVENT_SUBSCRIBE = "subscribe";
	 public static final String WATCHER_INFO_STATE_TERMINATED = "terminated";
	 public static final String WATCHER_INFO_STATE_PENDING = "pending";
	 public static final String WATCHER_INFO_EVENT_APPROVED = "approved";
	 public static final String WATCHER_INFO_EVENT_DEACTIVATED = "deactivated";
	 public static final String WATCHER_INFO_EVENT_PROBATION = "probation";
	 public static final String WATCHER_INFO_EVENT_REJECTED = "rejected";
	 public static final String WATCHER_INFO_EVENT_TIMEOUT = "timeout";
	 public static final String WATCHER_INFO_EVENT_GIVEUP = "giveup";
	/**
	 * Reads the first watcher list and keys it by URI, then classifies watchers by comparing them
	 * with mActiveWatcherMap. A "full" state classifies the union of keys, while a "partial" state
	 * applies each listed watcher's event. The resulting lists are turned into buddy-request
	 * additions and removals.
	 */
	@Override
	public void onIncomingWatcherInfo(SipWatcherInfo sipWatcherInfo, IncomingWatcherInfoEvent incomingWatcherInfoEvent) {

		Log.d(LOG_TAG, "onIncomingWatcherInfo");
		ArrayList<Watcherinfo.Watcher> addedWatchers = new ArrayList<Watcherinfo.Watcher>();	
		ArrayList<Watcherinfo.Watcher> removedWatchers = new ArrayList<Watcherinfo.Watcher>();
		ArrayList<Watcherinfo.Watcher> updatedWatchers = new ArrayList<Watcherinfo.Watcher>();

		WatcherList newWatcherList = null;
		ConcurrentHashMap<String, Watcher> newWatcherMap = new ConcurrentHashMap<String, Watcher>();
		String state = "";
		Account account = null;
		
		try     
		{
			// Only the first watcher list is used. A missing event field or an empty array throws;
			// the exception is caught, account stays null and the method returns below. If that
			// happens, state stays "".
			newWatcherList = incomingWatcherInfoEvent.watcherInfoEventState.watcherInformation.watcherLists[0];
			state = incomingWatcherInfoEvent.watcherInfoEventState.watcherInformation.state;

			if (newWatcherList != null && newWatcherList.resource != null) {
				// The account is found from the domain of the list's resource URI, not from the
				// subscription handle.
				account = getAccountFromUri(newWatcherList.resource);
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "WatcherList not found!");
		}
		 

		// This return also ensures newWatcherList is non-null from here on.
		if (account == null) {
			Log.d(LOG_TAG, "Unexpected case account not found");
			return;
		}		
		
		if (newWatcherList.watchers.length != 0)
		{
			for (Watcherinfo.Watcher watcher : newWatcherList.watchers) {
				// If two entries share a URI, the later one wins.
				newWatcherMap.put(watcher.watcherURI, watcher);
			}
		}	
		
		///Check for full state of watcher list.
		if (state.equals("full"))
		{
			Log.d("LOG_TAG", "Full Watcher List Arrived!");

			// Collect the keys of both the new and the active watcher maps
			HashSet<String> mergedWatcherKeys  = new HashSet<String>();
			// Taking the union of keys classifies each URI exactly once. For example, active
			// {a:pending, b:active} and new {b:pending, c:pending} give c added, a removed, and b
			// updated because its status changed.
			mergedWatcherKeys.addAll(newWatcherMap.keySet());
			mergedWatcherKeys.addAll(mActiveWatcherMap.keySet());
			
			// check all watchers
			for (String watcherKey : mergedWatcherKeys) {
				
				if(newWatcherMap.containsKey(watcherKey) && !mActiveWatcherMap.containsKey(watcherKey)){
					// A newcomer is reported as added only when pending, but every newcomer is
					// kept, because the whole new map becomes the active map.
					Watcher watcher = newWatcherMap.get(watcherKey);
					if(watcher.status.equals(WATCHER_INFO_STATE_PENDING)){
						addedWatchers.add(watcher);
					}	
					Log.d(LOG_TAG, "New Buddy Request: " + watcherKey);
				}
				else if(!newWatcherMap.containsKey(watcherKey) && mActiveWatcherMap.containsKey(watcherKey)){
				Log.d(LOG_TAG, "Removed Buddy Request: " + watcherKey);
					removedWatchers.add(mActiveWatcherMap.get(watcherKey));	
				}
				else if(newWatcherMap.containsKey(watcherKey) && mActiveWatcherMap.containsKey(watcherKey)){
					Watcher oldWatcher = mActiveWatcherMap.get(watcherKey);	
					Watcher newWatcher = newWatcherMap.get(watcherKey);
					if(!oldWatcher.status.equals(newWatcher.status)){
						updatedWatchers.add(newWatcher);
					}	
				}	
			}	
			// set global map to new map for the next usage
			mActiveWatcherMap  = newWatcherMap;
		}	
		
		// Check for partial state of watcher list.
		else if (state.equals("partial"))
		{
			// Only listed watchers change; unlisted entries keep their stored state.
			// updatedWatchers stays empty in this branch, and any other state value leaves all
			// three lists empty.
			Log.d("LOG_TAG", "Partial Watcher List Arrived!");

			for (Watcherinfo.Watcher watcher : newWatcherMap.values()) {

				Log.d("LOG_TAG", "Watcher: " + watcher.watcherURI + " Event: " + watcher.event);
				switch(watcher.event)
				{
					case WATCHER_INFO_EVENT_APPROVED:
					case WATCHER_INFO_EVENT_DEACTIVATED:
					case WATCHER_INFO_EVENT_PROBATION:
					case WATCHER_INFO_EVENT_REJECTED:
					case WATCHER_INFO_EVENT_TIMEOUT:
					// Each of these events ends the watcher's entry; a URI that is not in the map
					// is ignored.
					case WATCHER_INFO_EVENT_GIVEUP:
						// We received watcher removed event. Remove entry from map
						if (mActiveWatcherMap.containsKey(watcher.watcherURI))
						{
							// We received watcher removed event. Remove entry from map
							removedWatchers.add(mActiveWatcherMap.get(watcher.watcherURI));
							mActiveWatcherMap.remove(watcher.watcherURI);
						}
					break;

					// A subscribe event for a URI already in the map changes nothing, so the
					// stored status is not refreshed.
					case WATCHER_INFO_EVENT_SUBSCRIBE:

						if (!mActiveWatcherMap.containsKey(watcher.watcherURI))
						{
							// We received watcher added event. Add entry to the map
							mActiveWatcherMap.put(watcher.watcherURI, watcher);
							
							if(watcher.status.equals(WATCHER_INFO_STATE_PENDING)){
								addedWatchers.add(watcher);
							}	
						}
					break;

					default:
						/* Do Nothing */
					break;
				}
					
			}
		}
		
		
		// Do addedWatchers notification
	
		int addWatchersSize = 0;
		// Counting first makes only the last new request in the batch go out with true. Example:
		// three pending watchers, one of which already has a request, give a count of 2; the first
		// new one is sent with false and the count drops to 1, then the second is sent with true
		// and the count drops to 0.
		for (Watcher watcher : addedWatchers) {
			if (!buddyRequestExists(watcher.watcherURI)){
				addWatchersSize++;
			}
		}
		if(addWatchersSize > 0){
			for (Watcher watcher : addedWatchers) {
				if (!buddyRequestExists(watcher.watcherURI)){
					// Built from the watcher's URI and display name and the account's nickname.
					BuddyRequest buddyRequest = new BuddyRequest(watcher.watcherURI, watcher.displayName, account.getStr(EAccSetting.Nickname), EBuddyRequestType.Genband, true);
					addWatchersSize--;				
					if(addWatchersSize >0){
						mPresenceCtrl.addNewBuddyRequest(buddyRequest, false);
					}else{								
						mPresenceCtrl.addNewBuddyRequest(buddyRequest, true);
					}	
				}	
			}	
		}		

		// Do removedWatchers notification
		if(removedWatchers.size()>0){
			// A removal only affects a request that is already in the list, matched by exact URI.
			for(Watcher watcher: removedWatchers){
				if(buddyRequestExists(watcher.watcherURI)){
					BuddyRequest buddyRequest = getBuddyRequestByUri(watcher.watcherURI);
					if(buddyRequest != null){
						mPresenceCtrl.removeRequestFromList(buddyRequest);
					}	
				}	
			}	
		}		
		
		// Do updatedWatchers notification
		if(updatedWatchers.size()>0){
			for(Watcher watcher: updatedWatchers){
				// A request is dropped once its watcher's status leaves pending. A change to
				// pending does not create a request here.
				if(buddyRequestExists(watcher.watcherURI) && !watcher.status.equals(WATCHER_INFO_STATE_PENDING)){
					BuddyRequest buddyRequest = getBuddyRequestByUri(watcher.watcherURI);
					if(buddyRequest != null){
						mPresenceCtrl.removeRequestFromList(buddyRequest);
					}	
				}	
			}	
		}					
		
	}
	/**
	 * True only when the stored watcher for this exact URI has status pending; an unknown URI
	 * gives false.
	 */
	public boolean isBuddyPendingAuthorization(String buddyUrl){
		
		boolean isBuddyPendingAuthorization = false;
		if(mActiveWatcherMap.containsKey(buddyUrl)){
			Watcher watcher = mActiveWatcherMap.get(buddyUrl);
			if (watcher.status.equals(WATCHER_INFO_STATE_PENDING)){
				isBuddyPendingAuthorization = true;
			}	
		}
		return isBuddyPendingAuthorization;
	}	
	
	
	/**
	 * Does nothing for an unknown URI. Otherwise it changes the stored Watcher in place to status
	 * active and event approved, so isBuddyPendingAuthorization returns false for it right away.
	 * It then sends a one-watcher state under the account URI through mSipWatcherInfo, which start
	 * must have set.
	 */
	public void acceptSubscription(String account_uri, String watcher_uri){
		
		Watcher watcher = null;

		if(mActiveWatcherMap.containsKey(watcher_uri)){
			watcher = mActiveWatcherMap.get(watcher_uri);
		}	
		
		if(watcher != null){
			
			watcher.status = WATCHER_INFO_STATE_ACTIVE;			
			WatcherInfoEventState watcherInfoEventState = new WatcherInfoEventState();
			watcherInfoEventState.eventPackage = "presence.winfo";
			watcherInfoEventState.expiresTimeMs = 3600;
			watcherInfoEventState.mimeType = "application";
			watcherInfoEventState.mimeSubType = "watcherinfo+xml";
			WatcherList watcherList = new WatcherList();
			watcherList.watchers = new Watcher[1];
			watcher.event = "approved";
			watcherList.watchers[0] = watcher;
			watcherList.resource = fixOutgoingUri(account_uri);
			watcherList.package_ = "presence";
			
			watcherInfoEventState.watcherInformation = new WatcherInformation();
			watcherInfoEventState.watcherInformation.state = WATCHER_INFO_STATE_ACTIVE;
			watcherInfoEventState.watcherInformation.eow = true;
			watcherInfoEventState.watcherInformation.watcherLists = new WatcherList[1];
			watcherInfoEventState.watcherInformation.watcherLists[0] = watcherList;		
			
			mSipWatcherInfo.accept(watcherInfoEventState);
	
		}	
	}	
	
	/**
	 * Does nothing for an unknown URI. Otherwise it sets the stored watcher's status to active,
	 * which clears its pending flag, and builds a one-watcher state object.
	 */
	public void rejectSubscription(String uri){
		
		Watcher watcher = null;
		
		if(mActiveWatcherMap.containsKey(uri)){
			watcher = mActiveWatcherMap.get(uri);
		}	

		if(watcher != null){
			watcher.status = WATCHER_INFO_STATE_ACTIVE;			
			WatcherInfoEventState watcherInfoEventState = new WatcherInfoEventState();
			WatcherList watcherList = new WatcherList();
			watcherList.watchers = new Watcher[1];
			watcherList.watchers[0] = watcher;
			watcherInfoEventState.watcherInformation = new WatcherInformation();
			watcherInfoEventState.watcherInformation.watcherLists = new WatcherList[1];
			watcherInfoEventState.watcherInformation.watcherLists[0] = watcherList;
		}	
		
	}	
	/**
	 * Linear scan of the presence controller's requests of this type. The match is exact, so the
	 * URI must have the form used when the request was created.
	 */
	private boolean buddyRequestExists(String uri)	{

		boolean ret = false;
		for (BuddyRequest buddyRequest : mPresenceCtrl.getBuddyRequestsList(EBuddyRequestType.Genband))	{
			if(buddyRequest.getUri().equals(uri)){
				ret = true;
				break;
			}	
		}
		return ret;
	}
	
	

	/**
	 * Same scan as buddyRequestExists, returning the first match or null.
	 */
	private BuddyRequest getBuddyRequestByUri(String uri)
	{
		BuddyRequest buddyRequest = null;
		for (BuddyRequest request : mPresenceCtrl.getBuddyRequestsList(EBuddyRequestType.Genband)) {
			if(request.getUri().equals(uri)){
				return request;
			}	
		}
		return buddyRequest;
	}	
	
	
	/**
	 * Matches on domain only: the first account in getAccounts order whose Domain equals the
	 * address's domain wins, and an address without a domain gives null.
	 */
	private Account getAccountFromUri(String address)
	{
		Account account = null;
		SplittedAddress splittedAddr = new SplittedAddress(address);
		if(splittedAddr.hasDomain()){
			String accDomain = splittedAddr.Domain;
			
			for (Account accTmp : Controllers.get().accounts.getAccounts()) {
				if(TextUtils.equals(accTmp.getStr(EAccSetting.Domain), accDomain)){
					account = accTmp;
					break;
				}	
			}
		}
		return account;
	}


	/**
	 * This and the callbacks below only log; state changes, notify results and errors leave the
	 * map and the buddy requests untouched.
	 */
	@Override
	public void onSubscriptionStateChanged(SipWatcherInfo sipWatcherInfo, SubscriptionStateChangedEvent subscriptionStateChangedEvent)
	{
		Log.d(LOG_TAG, "onSubscriptionStateChanged");
	}

	@Override
	public void onNotifyWatcherInfoSuccess(SipWatcherInfo sipWatcherInfo, NotifyWatcherInfoSuccessEvent notifyWatcherInfoSuccessEvent)
	{
		Log.d(LOG_TAG, "onNotifyWatcherInfoSuccess");
	}

	@Override
	public void onNotifyWatcherInfoFailure(SipWatcherInfo sipWatcherInfo, NotifyWatcherInfoFailureEvent notifyWatcherInfoFailureEvent)
	{
		Log.d(LOG_TAG, "onNotifyWatcherInfoFailure");
	}

	@Override
	public void onError(SipWatcherInfo sipWatcherInfo, ErrorEvent errorEvent)
	{
		Log.d(LOG_TAG, "onError");
	}


	/**
	 * Although declared last, this is initialized before the constructor body runs, because field
	 * initializers always run first.
	 */
	protected	SyncObservableDelegate<IPresenceWatcherSubsObserver>	m_observableAdapter	= new SyncObservableDelegate<IPresenceWatcherSubsObserver>();

}
