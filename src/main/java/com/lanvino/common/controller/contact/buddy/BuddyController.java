/*
 * Keeps one in-memory list of buddies and publishes it through a filterable data provider and
 * observer callbacks. SIP buddies are built from extensions stored in the contacts database, and
 * XMPP buddies from roster events; vCard results then fill in XMPP names, phones, email and
 * avatars. onStartCtrl wires this class to the sibling controllers. onReadyCtrl loads SIP buddies
 * when the IM presence setting is on, and onDestroyCtrl detaches everything and clears the caches.
 * Account, settings, contacts, billing and import events reload buddies, drop them or move them to
 * another account. List-refresh notifications are merged through a pending counter and one delayed
 * main-thread runnable.
 */
package com.lanvino.common.controller.contact.buddy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.contact.buddy.Buddy.EBuddyType;
import com.lanvino.common.controller.contact.buddy.VCard.EPhoneType;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactDataBase;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.migrate.IMigrateCtrlObserver;
import com.lanvino.common.controller.migrate.MigrateImport;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.RegistrationManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.uireusable.dataprovider.IDataProvider;
import com.lanvino.common.uireusable.dataprovider.IFilterableSimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.IBuddyListItem;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Validator;
import com.rendator.sdk.XmppAccount;
import com.rendator.sdk.XmppApiRoster;
import com.rendator.sdk.XmppApiVCard;
import com.rendator.sdk.XmppRoster;
import com.rendator.sdk.XmppVCard;
import com.rendator.sdk.handler.XmppRosterHandler;
import com.rendator.sdk.handler.XmppVCardHandler;
import com.rendator.sdk.pb.Xmpproster;
import com.rendator.sdk.pb.Xmppvcard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as the controller, as its own events interface (getEvents returns this) and as the source
 * object handed to BuddyDataProvider.
 */
public class BuddyController
	extends RCtrlBase<IBuddyCtrlObserver, IBuddyCtrlEvents>
	implements IBuddyCtrlEvents, XmppRosterHandler, XmppVCardHandler, IAccountsCtrlObserver,
	ISettingsObserver, IPresenceCtrlObserver, IContactsCtrlObserver, IBillingCtrlObserver,
	IMigrateCtrlObserver, IDataProvider<IBuddyListItem>
{
	/**
	 * Nickname of the XMPP account flagged Hardwired. It is set when such an account is added and
	 * cleared when it is removed, and buddies from that account's roster are marked as team
	 * buddies.
	 */
	private      String                                         mTeamAcc;
	private      IController                                    mCtrl;
	private      RegistrationManager                            mRegMngr;
	/**
	 * The current status filter. The package-private getListOfBuddies() applies it, and so does
	 * getListOfBuddies(EBuddyType).
	 */
	private      EBuddyFilterType                               mBuddyFilterType;
	/**
	 * The current group filter. Only the package-private getListOfBuddies() applies it.
	 */
	private      EBuddyGroupType                                mBuddyGroupType;
	/**
	 * Set for the whole of a roster-event pass or a background SIP load, and read by
	 * isBuddyLoadingInProgress.
	 */
	private      boolean                                        mLoadingInProgress;
	/**
	 * Created in onStartCtrl on the calling thread's looper. It runs the deferred vCard fetches,
	 * vCard parsing and SIP account switching, and onDestroyCtrl drops every pending callback.
	 */
	private      Handler                                        mHandler;
	private      BuddyDataProvider                              mDataProvider;
	private      IAccountsCtrlActions                           mAccountsCtrl;
	private      IPresenceCtrlEvents                            mPresenceController;
	private      IContactsCtrlEvents                            mContactsCtrl;
	/**
	 * Holds every buddy, SIP and XMPP, keyed by ImpsUtils.getBuddyKey built from the account
	 * nickname and address. SIP buddies with no matching account are stored under the account id
	 * "unknownAcc". The map is written both from an AsyncTask background thread and from handler
	 * and SDK callbacks.
	 */
	private final ConcurrentHashMap<String, Buddy>              mBuddyMap  = new ConcurrentHashMap<>();
	/**
	 * Maps an XMPP account handle to the handle of the vCard object created for it, so that each
	 * account reuses a single vCard object across roster events.
	 */
	private final SparseIntArray                                mVCardMap  = new SparseIntArray();

	/**
	 * Target edge length in pixels for decoded vCard avatars; larger images are subsampled towards
	 * it.
	 */
	private static final int DESIRED_AVATAR_DIM = 96;

	private final static String LOG_TAG = BuddyController.class.getSimpleName();

	@Override
	public void onStartCtrl(IController aCtrl, Context aAppContext)
	{
		// Sibling controller references are taken before any observer is attached, because the
		// callbacks use them.
		mCtrl = aCtrl;
		mAccountsCtrl = mCtrl.getAccountsCtrl().getEvents();
		mContactsCtrl = mCtrl.getContactsCtrl().getEvents();
		mPresenceController = mCtrl.getPresenceCtrl().getEvents();
		mRegMngr = SipStackManager.getInstance().getRegistrationManager();
		mCtrl.getPresenceCtrl().getObservable().attachObserver(this);
		mCtrl.getAccountsCtrl().getObservable().attachObserver(this);
		mCtrl.getSettingsCtrl().getObservable().attachObserver(this);
		mCtrl.getContactsCtrl().getObservable().attachObserver(this);
		mCtrl.getBillingCtrl().getObservable().attachObserver(this);
		mCtrl.getMigrateCtrl().getObservable().attachObserver(this);

		// Both filters start at ALL; the data provider is created after they are set.
		mBuddyFilterType = EBuddyFilterType.ALL;
		mBuddyGroupType = EBuddyGroupType.ALL;
		mDataProvider = new BuddyDataProvider(this);
		// The Handler binds to the looper of the thread that starts the controller.
		mHandler = new Handler();
		
	}
	
	@Override
	public void onReadyCtrl()
	{
		ISettingsCtrlActions ctrlActions = mCtrl.getSettingsCtrl().getEvents();
		// With IM presence off, no SIP buddies are loaded here. The map stays empty until a
		// settings, account or contacts event triggers a load.
		boolean imPresence = ctrlActions.getBool(ESetting.ImPresence);
		if(imPresence == true)
		{
			loadSipBuddiesFromDB();
		}
	}
	
	@Override
	public void onDestroyCtrl()
	{
		Log.d(LOG_TAG, "shutdown()");
		
		mCtrl.getPresenceCtrl().getObservable().detachObserver(this);
		mCtrl.getAccountsCtrl().getObservable().detachObserver(this);
		mCtrl.getSettingsCtrl().getObservable().detachObserver(this);
		mCtrl.getContactsCtrl().getObservable().detachObserver(this);
		mCtrl.getBillingCtrl().getObservable().detachObserver(this);
		mCtrl.getMigrateCtrl().getObservable().detachObserver(this);

		// Clearing mVCardMap makes later roster events create fresh vCard objects for each
		// account.
		mBuddyMap.clear();
		mVCardMap.clear();
		// Passing null removes every pending runnable and message: queued vCard fetches, vCard
		// parsing and account switches.
		mHandler.removeCallbacksAndMessages(null);
	}
	
	@Override
	public IBuddyCtrlEvents getEvents() {
		return this;
	}

	@Override
	public void onRemoteEndPresenceChanged(String aAccountId, String aRemoteAddress,
	    EPresenceStatus aPresenceStatus, String aPresenceNote)
	{
		// The key uses the address without its SIP scheme. Presence for addresses not held in the
		// map is ignored.
		String lsBuddyKey = ImpsUtils.getBuddyKey(aAccountId, ImpsUtils.unSipAddress(aRemoteAddress));
		if(mBuddyMap.containsKey(lsBuddyKey))
		{
			Buddy loBuddy = mBuddyMap.get(lsBuddyKey);
			Presence loPresence = loBuddy.getPresence();
			// The existing Presence is updated in place. When the buddy has none yet, a new one is
			// created for the account.
			if(loPresence != null)
			{	
				loPresence.setStatus(aPresenceStatus);
				loPresence.setPresenceNote(aPresenceNote);
			}
			else
			{
				Account loAccount = mAccountsCtrl.getAccount(aAccountId);
				loPresence = new Presence(aRemoteAddress, loAccount);
				loPresence.setStatus(aPresenceStatus);
				loPresence.setPresenceNote(aPresenceNote);
			}
			// Only SIP buddies get the subscription flag set here; XMPP subscription state comes
			// from roster events.
			if (loBuddy.getBuddyType() == EBuddyType.SIP)
				loPresence.setSubscription(true);
			loBuddy.setPresence(loPresence);
			
			fireOnBuddyListUpdated();
		}
	}
	
    @Override
    public void onPresenceUpdate(Presence presence) {}

	@Override
	public void onSubscriptionRequest() {}
	
	@Override
	public void onBuddyRequestNumberChanged(int aNewRequestsCount,
			int aAllRequestsCount) {}
	
	@Override
	public boolean acknowledgeSubscriptionRequest(BuddyRequest aBuddyRequest,
			IBuddyRequest.EXmppResponseType aResponseType)
	{
		Log.d(LOG_TAG, "acknowledgeSubscriptionRequest " + aBuddyRequest + " " + aResponseType);
		// The request's account nickname selects the XMPP roster. Without a roster nothing
		// happens, and the method still returns true.
		XmppRoster xmppRoster = ImpsUtils.getXmppRoster(aBuddyRequest.getAccountNickname());
		if (xmppRoster != null)
		{
			String accId = aBuddyRequest.getAccountNickname();
			String jid = aBuddyRequest.getUri();
			String displayName = aBuddyRequest.getDisplayName();
			Buddy buddy = getBuddy(jid, accId);
			// On Accept, the request is accepted first. Then the roster item is updated with the
			// existing buddy's name, or a new item is added under the request's name. Finally a
			// reverse presence subscription is sent with that name.
			if (aResponseType == IBuddyRequest.EXmppResponseType.Accept)
			{
				xmppRoster.acceptSubscriptionRequest(jid);
				if (buddy != null)
				{
					displayName = buddy.getDisplayName();
					updateXmppRoster(accId, jid, displayName);
				}
				else
				{
					addXmppRoster(accId, jid, displayName);
				}
				mPresenceController.xmppSubscribe(accId, jid, displayName, "");
			}
			else if (aResponseType == IBuddyRequest.EXmppResponseType.Block)
			{
				removeBuddy(accId, jid, true);
				xmppRoster.rejectSubscriptionRequest(jid);
			}
		}
		else
		{
			// Should not be the case
			Log.e(LOG_TAG, "acknowledgeSubscriptionRequest - unexpected case, xmppRoaster is null!");
		}
		return true;
	}

	@Override
	public boolean addNewBuddyWithName(String accId, String remoteAddress, int contactId, String displayName, String subscribeMsg, EAccountType accType)
	{
		Log.d(LOG_TAG, "addNewBuddy(" + accId + ", " + remoteAddress + ", " + displayName + ", " + accType);
		// A display name with spaces is split: the first word becomes the first name and the rest
		// are joined with single spaces. Example: "Anna Maria Smith" gives "Anna" and "Maria
		// Smith"; "Anna  Smith" gives an empty middle piece, which the trim absorbs, leaving
		// "Smith".
		String firstName = displayName;
		String lastName = "";
		if (!TextUtils.isEmpty(displayName) && displayName.contains(" "))
		{
			String[] nameArr = displayName.split(" ");
			firstName = nameArr[0];
			for (int i = 1; i < nameArr.length; i++)
				lastName += nameArr[i] + " ";
			lastName = lastName.trim();
			}
		
		return addNewBuddyWithName(accId, remoteAddress, contactId, firstName, lastName, subscribeMsg,accType);
	}
	
	@Override
	public boolean addNewBuddyWithName(String accId, String remoteAddress, int contactId, String firstName, String lastName, String subscribeMsg, EAccountType accType)
	{
		// The trim drops the separator when the last name is empty: "Anna" plus "" gives "Anna".
		String displayName = (firstName + " " + lastName).trim();
		String domain = null;
		Account account;
	
		// Without an account id, the account is resolved from the address's domain. That lookup
		// only succeeds if a buddy with that address already exists under the matching account. An
		// unresolved account makes the method return false.
		if (TextUtils.isEmpty(accId))
		{
			account = getAccountFromImUri(remoteAddress);
			if (account != null) {
				accId = account.getStr(EAccSetting.Nickname);
				domain = account.getStr(EAccSetting.Domain);
			}
		} else
		{
			account = mAccountsCtrl.getAccount(accId);
			if (account != null) {
				domain = account.getStr(EAccSetting.Domain);
			}
		}
	
		boolean retVal = false;
		if (account != null) {
			if(accType == EAccountType.Xmpp)
			{
				if (!remoteAddress.contains("@") && !TextUtils.isEmpty(domain))
					remoteAddress = String.format("%s@%s", remoteAddress, domain);
				else if(!remoteAddress.contains("@")) //domain is empty
					Log.e(LOG_TAG, "addNewBuddyWithName - unexpected case, domain for: " + remoteAddress + " is NULL!");
	
				// Only a registered XMPP account adds the roster item and subscribes. Otherwise
				// retVal stays false and no refresh fires.
				if (account.isRegistered())
				{
					addXmppRoster(accId, remoteAddress, displayName);
					// The roster item has already been added with the possibly empty name; only
					// the subscription request falls back to the address.
					if(displayName.isEmpty()) {
						displayName = remoteAddress;
					}
					retVal = mPresenceController.xmppSubscribe(accId, remoteAddress, displayName, subscribeMsg);
				}
			}
			else if(accType == EAccountType.Sip)
			{
				// For SIP, the subscription must succeed before any buddy is created or replaced.
				retVal = mPresenceController.sipSubscribe(accId, remoteAddress);
				if(retVal)
				{
					SipBuddy sipBuddy = new SipBuddy();
					String lsBuddyKey = ImpsUtils.getBuddyKey(accId, remoteAddress);
					// Any buddy under the same key is taken out and its Presence reused. If that
					// old buddy was a SipBuddy, its extension row is deleted from the contacts
					// database by contact id.
					Buddy oldBuddy = mBuddyMap.remove(lsBuddyKey);
					Presence presence;
					if(oldBuddy != null && oldBuddy.getPresence() != null) {
						presence = oldBuddy.getPresence();
						if(oldBuddy instanceof SipBuddy)
							ContactsDB.get().deleteExtension(((SipBuddy) oldBuddy).getContactId());
					} else {
						presence = new Presence(remoteAddress, account);
						presence.setSubscription(true);
						presence.setNickname(displayName);
					}
					
					sipBuddy.setAccount(accId);
					sipBuddy.setContactId(contactId);
					sipBuddy.setDisplayName(displayName);
					sipBuddy.setImAddress(remoteAddress);
					// get image from contact
					ContactDataBase contactBaseInfo = mContactsCtrl.getBaseContactById(contactId);
					if(contactBaseInfo != null)
					{
						presence.setImage(contactBaseInfo.getPhoto());
						
						ContactData cData = mContactsCtrl.getContactFullName(contactBaseInfo);
						if( cData != null )
						{
							sipBuddy.setFirstName(cData.getFirstName());
							sipBuddy.setLastName(cData.getLastName());
						}
					}
					
					sipBuddy.setPresence(presence);
					mBuddyMap.put(lsBuddyKey, sipBuddy);
				}
			}
		}
	
		// A single refresh notification fires only when the XMPP subscribe or the SIP subscribe
		// succeeded.
		if (retVal) {
			fireOnBuddyListUpdated();
		}
		return retVal;
	}

	@Override
	public void removeBuddy(String aAccountId, String aRemoteAddress, boolean aToUnsubscribe)
	{
		Log.d(LOG_TAG,"removeBuddy "+aAccountId+" "+aRemoteAddress+" "+aToUnsubscribe);

		// An empty account id is resolved from the address's domain, which needs an existing buddy
		// under that account. If unresolved, the key is built with the empty id.
		if ( TextUtils.isEmpty(aAccountId) ) {
			Account account = getAccountFromImUri(aRemoteAddress);
			if (account != null) {
				aAccountId = account.getStr(EAccSetting.Nickname);
			}
		}

		String accId = aAccountId;
		
		String lsBuddyKey = ImpsUtils.getBuddyKey(accId, aRemoteAddress);
		// With aToUnsubscribe false, or an unknown key, the map is left as it is; only the list
		// refresh at the end fires.
		if(mBuddyMap.containsKey(lsBuddyKey))
		{
			if(aToUnsubscribe)
			{
				Buddy loBuddy = mBuddyMap.get(lsBuddyKey);
				
				// For XMPP, presence is unsubscribed first. The roster item and the map entry are
				// removed only when the account's roster exists.
				if(loBuddy.getBuddyType() == EBuddyType.XMPP)
				{
					mPresenceController.xmppUnsubscribe(accId, aRemoteAddress);
					XmppRoster xmppRoster = ImpsUtils.getXmppRoster(accId);
					if (xmppRoster != null)
					{
						xmppRoster.removeRosterItem(aRemoteAddress);
						mBuddyMap.remove(lsBuddyKey);
						
						mDataProvider.updateListWithLastFiltering();
					}
					else
					{
						Log.e(LOG_TAG, "removeBuddy xmpp 1 - xmppRoaster is null!");
					}
				}
				else if(loBuddy.getBuddyType() == EBuddyType.SIP)
				{
					mPresenceController.sipUnsubscribe(accId, aRemoteAddress);
					
					mBuddyMap.remove(lsBuddyKey);
					mDataProvider.updateListWithLastFiltering();
				}
				
				// The IM controller receives the buddy as deleted in every unsubscribe case,
				// including an XMPP buddy kept because its roster was missing.
				ArrayList<Buddy> deletedLst= new ArrayList<>();
				deletedLst.add(loBuddy);
				mCtrl.getImCtrl().getEvents().buddiesUpdated(null, deletedLst, null);
			}
		}
		fireOnBuddyListUpdated();	
	}

	@Override
	public void editBuddyName(String accountId, String remoteAddress, String displayName)
	{
		String lsBuddyKey = ImpsUtils.getBuddyKey(accountId, remoteAddress);
		
		// The local name changes even when the account is offline. The roster update, refresh and
		// IM notification happen only for a registered account.
		if(mBuddyMap.containsKey(lsBuddyKey))
		{
			Buddy buddy = mBuddyMap.get(lsBuddyKey);
			buddy.setDisplayName(displayName);
			
			Account account = mAccountsCtrl.getAccount(accountId);
			if(account != null && account.isRegistered())
			{
				updateXmppRoster(accountId, remoteAddress, displayName);
				fireOnBuddyListUpdated();
				ArrayList<Buddy> updatedLst= new ArrayList<>();
				updatedLst.add(buddy);
				mCtrl.getImCtrl().getEvents().buddiesUpdated(null, null, updatedLst);
			}
		}
	}

	@Override
	public ArrayList<Buddy> getListOfAllBuddies()
	{
	    // Ignores the current filters and returns every buddy.
	    return getListOfBuddies(EBuddyType.ALL, EBuddyGroupType.ALL, EBuddyFilterType.ALL, true);
    }

	@Override
	public ArrayList<Buddy> getListOfBuddies(EBuddyType buddyType)
	{
	    // Applies the current status filter, but all groups.
	    return getListOfBuddies(buddyType, EBuddyGroupType.ALL, mBuddyFilterType, true);
    }
	
	ArrayList<Buddy> getListOfBuddies() {
		// Applies both the current group and the current status filter; this is the
		// package-private form.
		return getListOfBuddies(EBuddyType.ALL, mBuddyGroupType, mBuddyFilterType, true);
	}

	@Override
	public List<Buddy> getListOfBuddies( @NonNull EBuddyType buddyType,
	                                     @NonNull EBuddyGroupType group,
	                                     @NonNull EBuddyFilterType status )
	{
		return getListOfBuddies(buddyType, group, status, false);
	}

	@NonNull
	private ArrayList<Buddy> getListOfBuddies( @NonNull EBuddyType buddyType,
	                                           @NonNull EBuddyGroupType group,
	                                           @NonNull EBuddyFilterType status,
	                                           boolean syncWithNative )
	{
		// A buddy is kept only if the type, group and status filters all pass. The result is a new
		// list sorted by Buddy's natural order, so callers may change it without touching the map.
		ArrayList<Buddy> buddyList = new ArrayList<>();
		for(Buddy b : mBuddyMap.values())
		{
			if(buddyType.applyFilter(b) && group.applyFilter(b) && status.applyFilter(b))
				buddyList.add(b);
		}
		Collections.sort(buddyList);
		return buddyList;
	}

	@Override
	public Buddy getBuddy(String buddyKey)
    {
	    return mBuddyMap.get(buddyKey);
    }

	@Override
	public Buddy getBuddy(String remoteAddress, String accountId)
	{
		// An empty account id is resolved through the address's domain. If that fails, the key is
		// built with the empty id.
		if ( TextUtils.isEmpty(accountId) ) {
			Account account = getAccountFromImUri(remoteAddress);
			if ( account != null ) {
				accountId = account.getStr(EAccSetting.Nickname);
			}
		}

		Buddy retBuddy = getBuddy(ImpsUtils.getBuddyKey(accountId, remoteAddress));
		// For lookups under "unknownAcc", a non-SIP buddy whose stored address differs from the
		// requested one is rejected.
		if( retBuddy != null && TextUtils.equals(accountId, "unknownAcc") )
		{
			if( !TextUtils.equals(retBuddy.getImAddress(), remoteAddress) && !(retBuddy instanceof SipBuddy) ) {
				retBuddy = null;
			}
		}
		return retBuddy;
	}

	@Override
	public Buddy getBuddy(ImSession aSession)
	{
		// Falls back to the "unknownAcc" entry only when the session's account no longer exists or
		// is a disabled SIP account. Those are the cases where loading and account switching park
		// SIP buddies under that id.
		Buddy retBuddy =  getBuddy(ImpsUtils.getBuddyKey(aSession.getAccountId(), aSession.getRemoteAddress()));
		if( retBuddy == null && !TextUtils.equals(aSession.getAccountId(), "unknownAcc" ) ) {
			Account acc = mAccountsCtrl.getAccount(aSession.getAccountId());
			if ( acc == null || (acc.isEnabled() == false && acc.getType() == EAccountType.Sip) ) {
				retBuddy = getBuddy(aSession.getRemoteAddress(), "unknownAcc");
			}
		}
		return retBuddy;
	}

	@Override
	public XmppBuddy getXmppBuddyByPhoneNumber(String aPhoneNumber)
	{
		if(TextUtils.isEmpty(aPhoneNumber) ==false)
		{
			// Both the query and each vCard number are sanitized before comparison. The first
			// matching XMPP buddy in map iteration order is returned; buddies without a vCard are
			// never matched.
			String sanitizedNumber = Validator.getSanitizedPhoneNumber(aPhoneNumber);
			for (Buddy buddy : mBuddyMap.values() ) {
				if ( buddy.getBuddyType() == EBuddyType.XMPP ) {
					XmppBuddy xmppBuddy = (XmppBuddy)buddy;
					if(xmppBuddy.getVCard()!=null)
					{
						ArrayList<VCard.PhoneNumberType> phoneList = xmppBuddy.getVCard().getPhoneList();
						for (VCard.PhoneNumberType phone : phoneList) {
							String sanitizedBuddyNumber = Validator.getSanitizedPhoneNumber(phone.number);
							if(sanitizedNumber.equals(sanitizedBuddyNumber))
								return xmppBuddy;
						}
					}
				}
			}
		}
		else
		{
			Log.e(LOG_TAG , "getXmppBuddyByPhoneNumber number is null/empty");
		}
		return null;
	}

	@Override
	public ArrayList<XmppBuddy> getXmppBuddiesByPhoneNumber(String aPhoneNumber)
	{

		ArrayList<XmppBuddy> buddyLst = new ArrayList<>();
		// The break adds each buddy at most once, even when several of its numbers match. An empty
		// query returns an empty list without logging.
		if(TextUtils.isEmpty(aPhoneNumber) ==false)
		{
			String sanitizedNumber = Validator.getSanitizedPhoneNumber(aPhoneNumber);
			for (Buddy buddy : mBuddyMap.values() ) {
			    if ( buddy.getBuddyType() == EBuddyType.XMPP )
				{
					XmppBuddy xmppBuddy = (XmppBuddy)buddy;
					if(xmppBuddy.getVCard()!=null)
					{
						ArrayList<VCard.PhoneNumberType> phoneList = xmppBuddy.getVCard().getPhoneList();
						for (VCard.PhoneNumberType phone : phoneList) {
							String sanitizedBuddyNumber = Validator.getSanitizedPhoneNumber(phone.number);
							if(sanitizedNumber.equals(sanitizedBuddyNumber))
							{
								buddyLst.add(xmppBuddy);
								break;
							}
						}

					}
				}
			}
		}
		return buddyLst;
	}

	@Override
	public ContactFullInfo getContactFromXmppBuddy(XmppBuddy aXmppBuddy)
	{
		// Builds a contact marked as a buddy contact from the XMPP buddy's names and presence.
		ContactFullInfo contact = new ContactFullInfo();
		contact.setBuddyContact(true);
		contact.setDisplayName(aXmppBuddy.getDisplayName());
		contact.setFirstName(aXmppBuddy.getFirstName());
		contact.setLastName(aXmppBuddy.getLastName());
		contact.setPresence(aXmppBuddy.getPresence());
		contact.getPresence().setSubscription(true);

		// The presence image is taken first, but an existing vCard overrides it with its avatar,
		// even a null one. When the result is null no photo is set.
		Bitmap img = null;
		if(aXmppBuddy.getPresence()!=null)
			img=aXmppBuddy.getPresence().getImage();
		if(aXmppBuddy.getVCard()!=null)
			img= aXmppBuddy.getVCard().getAvatar();
		if(img!=null)
			contact.setPhoto(img);

		return contact;
	}

	@Override
	public boolean isBuddyLoadingInProgress() {
		return mLoadingInProgress;
	}

	@Override
	public IFilterableSimpleDataProvider<IBuddyListItem> getDataProvider() {
		return mDataProvider;
	}


	@Override
	public EBuddyFilterType getBuddyFilterType() {
		return mBuddyFilterType;
	}

	@Override
	public void setBuddyFilterType(EBuddyFilterType aBuddyFilterType) {
		// Always rebuilds the list and notifies observers, even when the filter is unchanged.
		mBuddyFilterType = aBuddyFilterType;
		mDataProvider.updateList();
		fireOnBuddyFilterChanged();
	}

	@Override
	public EBuddyGroupType getBuddyGroupType() {
		return mBuddyGroupType;
	}

	@Override
	public void setBuddyGroupType(EBuddyGroupType aBuddyGroupType) {
		// Unlike the status filter, the group filter rebuilds only on an actual change and
		// notifies no observer.
		if (mBuddyGroupType != aBuddyGroupType) {
			mBuddyGroupType = aBuddyGroupType;
			mDataProvider.updateList();
		}
	}

	@Override
	public void updateBuddy(ContactFullInfo aContactFullInfo)
	{
		// The key comes from the contact's account id and its extension with domain. Only a buddy
		// already stored under that key is updated; names are copied only for SIP buddies.
		String lsBuddyKey = ImpsUtils.getBuddyKey(aContactFullInfo.getAccountId(), aContactFullInfo.getExtensionWithDomain());
		Buddy buddy = mBuddyMap.get(lsBuddyKey);
		if(buddy!=null)
		{
			buddy.setDisplayName(aContactFullInfo.getDisplayName());
			buddy.setImAddress(aContactFullInfo.getExtensionWithDomain());

			if(buddy instanceof SipBuddy)
			{
				buddy.setFirstName(aContactFullInfo.getFirstName());
				buddy.setLastName(aContactFullInfo.getLastName());
			}

			mBuddyMap.put(lsBuddyKey, buddy);
		}
	}

	@Override
	public int getNumberOfContactsWithPresence()
	{
		// Counts every buddy in the map, SIP and XMPP, including those parked under "unknownAcc".
		return mBuddyMap.size();
	}

	@Override
	public boolean isBuddyRcsCapable(Buddy aBuddy)
	{
		// Only a non-null SIP buddy can pass. The contacts controller is asked with its address
		// and account, and with no specific capability.
		return  (
	          aBuddy != null &&
	          aBuddy.getBuddyType() == EBuddyType.SIP &&
	          mContactsCtrl.checkRcsCapability( aBuddy.getImAddress(),
	                                            aBuddy.getAccount(),
	                                            null )
		);
	}

	@Override
	public boolean checkBuddyRcsCapability(Buddy aBuddy, ERcsCapability aCapability)
	{
		// Same checks as isBuddyRcsCapable, but for the given capability.
		return  (
	          aBuddy != null &&
	          aBuddy.getBuddyType() == EBuddyType.SIP &&
	          mContactsCtrl.checkRcsCapability( aBuddy.getImAddress(),
	                                            aBuddy.getAccount(),
	                                            aCapability )
		);
	}

	/*****************************************************************************************************************************
	 *                                          XMPP HANDLING
	 ***************************************************************************************************************************/
	@Override
	public void onXmppRosterUpdateEvent(XmppRoster xmppRoster, Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent event)
	{
		// Set for the whole pass and cleared before the final notifications.
		mLoadingInProgress = true;
		int addedCount = event.getAddedCount();
		int removedCount = event.getRemovedCount();
		int updatedCount = event.getUpdatedCount();

		// A single-item change schedules an early refresh after 100 ms, a batch after 0 ms.
		// Example: 1 added, 0 removed, 0 updated gives 100; 3 added gives 0. The final refresh
		// below is still scheduled in every case.
		int delay = (addedCount + removedCount + updatedCount == 1? 100 : 0);
		fireOnBuddyListUpdated(delay);

		Log.d(LOG_TAG, "onXmppRosterUpdateEvent - added: " + addedCount + ", removed: " + removedCount + ", updated: " + updatedCount);

		XmppAccount xmppAccount = xmppRoster.getApi().getAccount();
		XmppApiVCard xmppApiVcard = XmppApiVCard.get(xmppAccount);

		// Registers for vCard callbacks of this account once; the contains check avoids a
		// duplicate handler.
		if (!xmppApiVcard.getHandlers().contains(this))
			xmppApiVcard.addHandler(this);

		// per account roster
		Integer xmppVCardPtrH = null;

		// Linear search of the SparseIntArray for this account's handle.
		for( int ii=0; ii<mVCardMap.size(); ++ii)
		{
			if ( mVCardMap.keyAt(ii) == xmppAccount.handle().get() )
			{
				xmppVCardPtrH = mVCardMap.valueAt(ii);
				break;
			}
		}

		XmppVCard xmppVCard;

		// The first event for an account creates its vCard object and stores its handle. Later
		// events fetch the same object back by that handle.
		if( xmppVCardPtrH==null )
		{
			xmppVCard = xmppApiVcard.newVCard();
			xmppVCardPtrH = xmppVCard.handle();
			mVCardMap.put(xmppAccount.handle().get(), xmppVCardPtrH);
		}
		else
		{
			xmppVCard = xmppApiVcard.getVCard(xmppVCardPtrH);
		}

		// The account nickname from the registration manager is used in every buddy key built
		// below.
		Account account = mRegMngr.getAccount(xmppAccount);
		String accId = account.getStr(EAccSetting.Nickname);
		boolean isTeamAcc = TextUtils.equals(accId, mTeamAcc);

		// for self account
		String addr = ImpsUtils.getAddressWithDomain(account);
		// The account's own vCard is requested on every roster event; onVCardFetched passes it to
		// the presence controller.
		xmppVCard.fetchVCard(addr);

		// Each list is presized to its event count. The removed list may end shorter, because
		// unknown jids are skipped.
		ArrayList<Buddy> addedLst = new ArrayList<>(addedCount);
		ArrayList<Buddy> deletedLst = new ArrayList<>(removedCount);
		ArrayList<Buddy> updatedLst = new ArrayList<>(updatedCount);

		for (int ii = 0; ii < addedCount; ++ii)
		{
			// Each added item creates a new XmppBuddy that replaces any entry with the same key,
			// dropping that entry's presence and vCard. Status is offline when subscribed,
			// otherwise blocked.
			Xmpproster.RosterItem item = event.getAdded(ii).getItem();
			String jid = ImpsUtils.getRemoteAddress(item.getAddress());
			int subscription = item.getSubscription();
			boolean subscribed = ImpsUtils.isSubscribed(subscription);
			Buddy buddy = new XmppBuddy();
			buddy.setAccount(accId);
			buddy.setImAddress(jid);
			buddy.setDisplayName( item.getDisplayName() );
			buddy.setTeamBuddy(isTeamAcc);
			Presence presence = new Presence(jid, account);
			presence.setStatus(subscribed ? EPresenceStatus.eOffline : EPresenceStatus.eBlocked);
			presence.setSubscription(subscribed);
			presence.setNickname( item.getDisplayName() );
			buddy.setPresence(presence);
			String buddyKey = ImpsUtils.getBuddyKey(buddy);
			mBuddyMap.put(buddyKey, buddy);

			addedLst.add(buddy);
			// vCard fetches are deferred 500 ms on the handler and skipped for an empty jid or a
			// subscription value of 0. Each item schedules its own fetch on the shared vCard
			// object.
			if (!TextUtils.isEmpty(jid) && subscription != 0) {
				final String fJid = jid;
				final XmppVCard card = xmppVCard;
				mHandler.postDelayed(new Runnable()
				{
					@Override
					public void run() {
						card.fetchVCard(fJid);
					}
				}, 500L);
			}

			Log.d(LOG_TAG, "onXmppRosterUpdateEvent - added " + jid + ", subscription: " + subscription);
		}

		for (int ii=0; ii<removedCount; ++ii)
		{
			String jid = ImpsUtils.getRemoteAddress(event.getRemoved(ii).getAddress());
			Log.d(LOG_TAG, "onXmppRosterUpdateEvent - removed " + jid);

			if (!TextUtils.isEmpty(jid))
			{
				// Removed jids missing from the map are only logged and are not reported to the IM
				// controller.
				Buddy buddy = mBuddyMap.remove(ImpsUtils.getBuddyKey(accId, jid));
				if (buddy == null)
				{
					Log.e(LOG_TAG, "onXmppRosterUpdateEvent - unexpected case, " + jid + " NOT in buddy list!");
				}
				else
				{
					deletedLst.add(buddy);
				}
			}
		}
		
		for (int ii=0; ii<updatedCount; ++ii)
		{
			Xmpproster.RosterItem item = event.getUpdated(ii).getItem();
			String jid = ImpsUtils.getRemoteAddress(item.getAddress());
			int subscription = item.getSubscription();

			// Updated jids not in the map skip the buddy changes, but still schedule their vCard
			// fetch below.
			Buddy buddy = mBuddyMap.get(ImpsUtils.getBuddyKey(accId ,jid));
		
			if (buddy != null)
			{
				buddy.setDisplayName(item.getDisplayName());

				Presence presence = buddy.getPresence();
				if (presence == null) {
					Account loAccount = mAccountsCtrl.getAccount(accId);
					presence = new Presence(jid, loAccount);
				}
				presence.setSubscription(ImpsUtils.isSubscribed(subscription));
				// Losing the subscription marks the buddy blocked; a subscribed buddy keeps its
				// current status.
				if (!presence.isSubscribed())
					presence.setStatus( EPresenceStatus.eBlocked );
				updatedLst.add(buddy);
			}
				
			if (!TextUtils.isEmpty(jid) && subscription != 0) {
				final String fJid = jid;
				final XmppVCard card = xmppVCard;
				mHandler.postDelayed(new Runnable()
				{
					@Override
					public void run() {
						card.fetchVCard(fJid);
					}
				}, 500L);
			}

			Log.d(LOG_TAG, "onXmppRosterUpdateEvent - updated " + jid + ", subsription: " + subscription);
		}
		
		mLoadingInProgress = false;
		
		fireOnBuddyListUpdated();
		
		// The IM controller receives all three lists, any of which may be empty, after the refresh
		// has been scheduled.
		mCtrl.getImCtrl().getEvents().buddiesUpdated(addedLst, deletedLst, updatedLst);
	}

	@Override
	public void onXmppRosterUpdateFailedEvent(XmppRoster xmppRoster,
			Xmpproster.XmppRosterEvents.XmppRosterUpdateFailedEvent event)
	{
		Log.d(LOG_TAG, "onXmppRosterUpdateFailedEvent");
	}

	@Override
	public void onXmppRosterErrorEvent(XmppRoster xmppRoster, Xmpproster.XmppRosterEvents.XmppRosterErrorEvent event)
	{
		Log.d(LOG_TAG, "onXmppRosterErrorEvent");
	}

	@Override
	public void onXmppRosterPresenceEvent(XmppRoster xmppRoster, Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent event) {}

	@Override
	public void onXmppRosterSubscriptionRequestEvent(XmppRoster xmppRoster,
			Xmpproster.XmppRosterEvents.XmppRosterSubscriptionRequestEvent event)
	{
		Log.d(LOG_TAG, "onXmppRosterSubscriptionRequestEvent " + event.getAddress());
		// An existing buddy is reused. Otherwise a temporary XmppBuddy is built that is not stored
		// in the map and only supplies the display name for the request.
		String jid = ImpsUtils.getRemoteAddress(event.getAddress());
		XmppApiRoster apiRoster = xmppRoster.getApi();
		XmppAccount xmppAccount = apiRoster.getAccount();
		
		// get the acc nickname
		Account account = mRegMngr.getAccount(xmppAccount);
		String accId = account.getStr(EAccSetting.Nickname);

		String buddyKey = ImpsUtils.getBuddyKey(accId, jid);
		Buddy buddy = mBuddyMap.get(buddyKey);
		if (buddy == null)
		{
			buddy = new XmppBuddy();
			buddy.setAccount(accId);
			buddy.setImAddress(jid);
		}
		// A buddy without presence gets a blocked Presence. For a buddy already in the map this
		// changes the stored entry.
		if (buddy.getPresence() == null)
		{
			Presence presence = new Presence(jid, account);
			presence.setStatus(EPresenceStatus.eBlocked);
			buddy.setPresence(presence);
		}
		// The pending request is handed to the presence controller, with the buddy's display name,
		// which may be empty for a new jid.
		BuddyRequest newRequest = new BuddyRequest(jid, buddy.getDisplayName(), accId, IBuddyRequest.EBuddyRequestType.Xmpp, true);
		mPresenceController.addNewBuddyRequest(newRequest, true);
		fireOnBuddyListUpdated();
	}

	@Override
	public void onXmppRosterUnsubscriptionRequestEvent(XmppRoster xmppRoster,
			Xmpproster.XmppRosterEvents.XmppRosterUnsubscriptionRequestEvent event) {}

	@Override
	public void onVCardFetched(final XmppVCard xmppVcard, final Xmppvcard.XmppVCardEvents.VCardFetchedEvent evt)
	{
		// mRegMngr is assigned in onStartCtrl, so null here means the controller has not been
		// started; the event is dropped.
		if(mRegMngr == null)
		{
			Log.e(LOG_TAG, "onVCardFetched - after shutdown");
			return;
		}
		
		ISettingsCtrlActions ctrlActions = mCtrl.getSettingsCtrl().getEvents();
		// With global IM presence off, fetched vCards are discarded before any parsing.
		boolean imPresence = ctrlActions.getBool(ESetting.ImPresence);
		if(imPresence == false)
		{
			Log.e(LOG_TAG, "onVCardFetched - global IMPS disabled");
			return;
		}
		
		// Parsing runs on mHandler's thread; the event and vCard objects are captured as finals.
		mHandler.post(new Runnable() {
			@Override
			public void run()
			{
				// The SDK account must map to a registered account, or the result is ignored.
				Account account = getRegisteredXmppAcc(xmppVcard.getApi().getAccount());
				if(account == null)
				{
					Log.d(LOG_TAG, "onVCardFetched - acc is null or not registered, skip operation");
					return;
				}
				
				String accId = account.getStr(EAccSetting.Nickname);
				
				Log.d(LOG_TAG, "onVCardFetched - jid: " + evt.getJid() + ", acc: " + accId);
				Xmppvcard.XmppVCardDetail vcardDetail = evt.getDetail();
		
				VCard vcard = new VCard();
				vcard.setAccount(accId);
				vcard.setJid(evt.getJid());
				
				vcard.setOrganization(vcardDetail.getOrganization().getName());
						vcard.setFormattedName(vcardDetail.getFormattedname());
				vcard.setFamilyName(vcardDetail.getName().getFamily());
				// Without a family name, everything after the first space of the formatted name is
				// used: "Jane Q Doe" gives "Q Doe". Without a space the family name stays empty.
				if( TextUtils.isEmpty(vcard.getFamilyName()) )
				{
					String displayName = vcard.getFormattedName();
					if( displayName.contains(" ")) {
						String fName = displayName.substring(displayName.indexOf(" ") + 1, displayName.length());
						vcard.setFamilyName(fName);
					}
				}
				vcard.setGivenName(vcardDetail.getName().getGiven());
				// Without a given name, the text before the first space is used, or the whole
				// formatted name when it has no space: "Jane Q Doe" gives "Jane".
				if( TextUtils.isEmpty(vcard.getGivenName()) )
				{
					String displayName = vcard.getFormattedName();
					if( !displayName.contains(" ")) {
						vcard.setGivenName(displayName);
					}else {
						String gName = displayName.substring(0, displayName.indexOf(" "));
						vcard.setGivenName(gName);
					}
				}
		
				// Empty numbers are skipped. The first true flag, in the fixed order fax, pager,
				// cell, video, bbs, modem, isdn, pcs, home, work, voice, picks the type. A number
				// with none of these flags is not stored.
				List<Xmppvcard.XmppVCardDetail.Telephone> teleList = vcardDetail.getTelephoneListList();
				for (Xmppvcard.XmppVCardDetail.Telephone phone : teleList)
				{
					if ( phone.getNumber() == null || phone.getNumber().isEmpty() ) {
						continue;
					}
					if (phone.getFax()) {
						vcard.insertPhoneNumber(EPhoneType.Fax, phone.getNumber(), phone.getPref());
					}
					else if (phone.getPager()) {
						vcard.insertPhoneNumber(EPhoneType.PagerVCard, phone.getNumber(), phone.getPref());
					}
					else if (phone.getCell()) {
						vcard.insertPhoneNumber(EPhoneType.Cell, phone.getNumber(), phone.getPref());
					}
					else if (phone.getVideo()) {
						vcard.insertPhoneNumber(EPhoneType.Video, phone.getNumber(), phone.getPref());
					}
					else if (phone.getBbs()) {
						vcard.insertPhoneNumber(EPhoneType.Bbs, phone.getNumber(), phone.getPref());
					}
					else if (phone.getModem()) {
						vcard.insertPhoneNumber(EPhoneType.Modem, phone.getNumber(), phone.getPref());
					}
					else if (phone.getIsdn()) {
						vcard.insertPhoneNumber(EPhoneType.Isdn, phone.getNumber(), phone.getPref());
					}
					else if (phone.getPcs()) {
						vcard.insertPhoneNumber(EPhoneType.Pcs, phone.getNumber(), phone.getPref());
					}
					else if (phone.getHome()) {
						vcard.insertPhoneNumber(EPhoneType.Home, phone.getNumber(), phone.getPref());
					}
					else if (phone.getWork()) {
						vcard.insertPhoneNumber(EPhoneType.Work, phone.getNumber(), phone.getPref());
					}
					else if (phone.getVoice()) {
						vcard.insertPhoneNumber(EPhoneType.Voice, phone.getNumber(), phone.getPref());
					}
				}
		
		
				// Each email carrying any of the listed flags overwrites the previous one, so the
				// last qualifying entry in the list wins.
				List<Xmppvcard.XmppVCardDetail.Email> emailList = vcardDetail.getEmailListList();
				for (Xmppvcard.XmppVCardDetail.Email anEmail : emailList)
				{
					if(anEmail.getX400())
						vcard.setEmail(anEmail.getUserid());
					else if(anEmail.getPref())
						vcard.setEmail(anEmail.getUserid());
					else if(anEmail.getInternet())
						vcard.setEmail(anEmail.getUserid());
					else if(anEmail.getWork())
						vcard.setEmail(anEmail.getUserid());
					else if(anEmail.getHome())
						vcard.setEmail(anEmail.getUserid());
				}
		
				try
				{
					// The first decode reads only the bounds. The scale is the larger of the two
					// ceilings of dimension / 96, and the second decode subsamples by it. Example:
					// height 300 gives 3 remainder 12, so 4; width 200 gives 2 remainder 8, so 3;
					// scale 4.
					byte [] avatar=vcardDetail.getPhoto().getBinval();
					if (avatar.length>0 )
					{
						BitmapFactory .Options opts = new BitmapFactory.Options();
		
						opts.inJustDecodeBounds = true;
						BitmapFactory.decodeByteArray(avatar, 0, avatar.length, opts);
		
						int scale = 1;
						if (opts.outHeight > DESIRED_AVATAR_DIM || opts.outWidth > DESIRED_AVATAR_DIM)
						{
							int ratio1 = (opts.outHeight / DESIRED_AVATAR_DIM) + ((opts.outHeight % DESIRED_AVATAR_DIM > 0)? 1 : 0);
							int ratio2 = (opts.outWidth / DESIRED_AVATAR_DIM) + ((opts.outWidth % DESIRED_AVATAR_DIM > 0)? 1 : 0);

							scale = (ratio1 > ratio2? ratio1 : ratio2);
		
							Log.i(LOG_TAG, "xmpp avatar dimensions are too large w:"+opts.outWidth+", h:"+opts.outHeight+"; new scale"+scale);
						}
		
						opts.inSampleSize = scale;
						opts.inJustDecodeBounds = false;
						Bitmap bitmap = BitmapFactory.decodeByteArray(avatar, 0, avatar.length, opts);
						vcard.setAvatar(bitmap);
					}
				}
				catch (Exception e)
				{
					Log.e(LOG_TAG, "Avatar decode problem "+e);
				}

				// The account's own jid updates the user's own data. Any other jid updates its
				// buddy, if stored; the refresh and the IM notification fire either way.
				if ( TextUtils.equals(evt.getJid(), ImpsUtils.getAddressWithDomain(account)) )
				{
					mPresenceController.setMyXmppData(vcard);
				}
				else
				{
					String lsBuddyKey = ImpsUtils.getBuddyKey(accId, vcard.getJid());
					if( mBuddyMap.containsKey(lsBuddyKey) )
		        {
						XmppBuddy xmppBuddy = (XmppBuddy)mBuddyMap.get(lsBuddyKey);
						// A null avatar leaves the presence image untouched, so an earlier image
						// stays.
						if ( vcard.getAvatar() != null )
						{
			        xmppBuddy.getPresence().setImage(vcard.getAvatar());
						}
						xmppBuddy.setVCard(vcard);
		        }
					fireOnBuddyListUpdated();
					mCtrl.getImCtrl().getEvents().vCardUpdated(vcard);
				}
			}
		});
	}

	@Override
	public void onVCardOperationResult(XmppVCard xmppVcard, Xmppvcard.XmppVCardEvents.VCardOperationResultEvent event) {
		Log.d(LOG_TAG, "onVCardOperationResult");
	}

	@Override
	public void onError(XmppVCard xmppVcard, Xmppvcard.XmppVCardEvents.ErrorEvent event) {
		Log.d(LOG_TAG, "onError");
	}


	/************************************************************************************************************************
	 *                                  IAccountsCtrlObserver
	 *********************************************************************************************************************/
	@Override
	public void onAccountStatusChanged(Account aAccount)
	{
		EAccountStatus newStatus = aAccount.getAccountStatus();
		
		// Registered states connect the account. Unregistered, Disabled, Deregistered and
		// RegistrationFailed disconnect it and reset presence, and only Disabled also moves its
		// SIP buddies. Any other status is ignored.
		if(newStatus.isRegistered())
		{
			accountConnected(aAccount);
		}
		else if(newStatus == EAccountStatus.Unregistered
				|| newStatus == EAccountStatus.Disabled
				|| newStatus == EAccountStatus.Deregistered
				|| newStatus == EAccountStatus.RegistrationFailed)
		{
			accountDisconnected(aAccount);
			removeAccountPresenceChange(aAccount);
			if (newStatus == EAccountStatus.Disabled)
			{
				switchSipBuddies2NewAcc(aAccount);
			}
		}
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo aChangeObject)
	{
		boolean reloadSipBuddies = false;

		// An added SIP account triggers a reload. An added Hardwired XMPP account becomes the team
		// account.
		for (Account acc : aChangeObject.getAddedAccounts()) {
	        if ( acc.getType()== EAccountType.Sip )
	        {
				reloadSipBuddies = true;
	        }
	        else if ( acc.getType() == EAccountType.Xmpp && acc.getBool(EAccSetting.Hardwired)) {
		        mTeamAcc = acc.getStr(EAccSetting.Nickname);
	        }
        }

		if ( !aChangeObject.getRemovedAccounts().isEmpty() )
		{
			// A removed SIP account has its buddies' presence reset and the buddies moved to
			// another account. A removed XMPP account has its buddies dropped, without a refresh
			// notification here.
			for ( Account aro : aChangeObject.getRemovedAccounts() )
			{
				if ( aro.getType() == EAccountType.Sip )
				{
					removeAccountPresenceChange(aro);
					switchSipBuddies2NewAcc(aro);
				}
				else if(aro.getType() == EAccountType.Xmpp)
				{
					removeXmppBuddies4Acc(aro);
					if (aro.getBool(EAccSetting.Hardwired)) {
						mTeamAcc = null;
					}
				}
			}
		}
		for (Account acc : aChangeObject.getChangedAccounts()) {
			if ( acc.getType() == EAccountType.Sip ) {
				reloadSipBuddies = true;
			}
		}

		// However many accounts changed, at most one reload runs per event.
		if ( reloadSipBuddies ){
			loadSipBuddiesFromDB();
		}
	}

	@Override
	public void onPrimaryAccountChanged(Account aPrimaryAccount) {}
	
	@Override
	public void onVpnConnectionFailed(int account_id, String msg) {}
	
	@Override
	public void onAccountVMNumberChanged(VoiceMail aVM){}

	/************************************************************************************************************************
	 *                                  ISettingsObserver
	 ***********************************************************************************************************************/
	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings)
	{
		refreshBuddyStuff(changedSettings, false);
    }
	
	private void refreshBuddyStuff(Set<ESetting> changedSettings, boolean refreshAnyway)
	{
		// refresh imps
		if (refreshAnyway || changedSettings != null) {
			Log.d(LOG_TAG, "onSettingsChanged()");
			
			if(refreshAnyway || changedSettings.contains(ESetting.ImPresence)) {
				boolean newImPresence = mCtrl.getSettingsCtrl()
						.getEvents().getBool(ESetting.ImPresence);
				
				// Disabling keeps all buddies but sets every known status to unknown. A refresh
				// fires only if some status actually changed.
				if(!newImPresence) {
					boolean lbRefreshBuddyList = false;
					for(Buddy tBuddy : mBuddyMap.values())
					{
						Presence loPresence = tBuddy.getPresence();
						if(loPresence != null && loPresence.getStatus() != EPresenceStatus.eUnknown)
						{
							loPresence.setStatus(EPresenceStatus.eUnknown);
							lbRefreshBuddyList = true;
						}
					}
					if(lbRefreshBuddyList)
						fireOnBuddyListUpdated();
				} else
				{
					// Enabling clears the whole map, XMPP buddies included, before reloading SIP
					// buddies from the database.
					mBuddyMap.clear();
					loadSipBuddiesFromDB();
				}
			}
		}
	}
	/************************************************************************************************************************
	 *                                  IContactsCtrlObserver
	 ***********************************************************************************************************************/
	
	@Override
	public void onContactListChanged()
	{
		loadSipBuddiesFromDB();
	}

	@Override
	public void onContactsWithPhoneCollected(int count) {}

	@Override
	public void onPhoneNumberListUpdated() {}

	@Override
	public void onContactDeleted() {}

	/************************************************************************************************************************
	 *                                  IBillingCtrlObserver
	 ***********************************************************************************************************************/
	@Override
	public void onItemPurchasedStateChange(EBillingItem aItem, boolean aIsPurchased)
	{
		try{
			Log.v(LOG_TAG,  "onItemPurchasedStateChange");
			// Only the IMPS purchase state re-runs the presence refresh. Exceptions are logged at
			// verbose level and swallowed.
			if( aItem == EBillingItem.IMPSFeature)
			{
				Log.v(LOG_TAG,  "IMPS");
				refreshBuddyStuff(null, true);
			}
			
		}catch (Exception e)
		{
			Log.v(LOG_TAG,  "e: "+e  );
		}
	}

	@Override
	public void onBillingNotificationPending() {
	}
	
	/************************************************************************************************************************
	 *                                  IMigrateCtrlObserver
	 ***********************************************************************************************************************/
	@Override
	public void onImportStateChanged(MigrateImport.EMigrateImportState aState)
	{
		// Only a successful import reloads SIP buddies; other import states are ignored.
		if(aState == MigrateImport.EMigrateImportState.ImportSuccess)
		{
			loadSipBuddiesFromDB();
		}
	}

	
	/*****************************************************************************************************************************
	 *  VARIOUS LOGIC METHODS
	 ****************************************************************************************************************************/	
	private void accountConnected(Account aAcc)
    {
		String accountId = aAcc.getStr(EAccSetting.Nickname);

		Log.d(LOG_TAG, "accountConnected "+accountId);

		// For XMPP, this controller registers once as vCard handler and once as roster handler, so
		// roster events start arriving.
		if (aAcc.getType() == EAccountType.Xmpp) {
			XmppAccount xmppAccount = mRegMngr.getXmppAccount(aAcc);
			if (xmppAccount != null) {
				XmppApiVCard xmppApiVcard = XmppApiVCard.get(xmppAccount);
				if (!xmppApiVcard.getHandlers().contains(this))
					xmppApiVcard.addHandler(this);

				XmppApiRoster xmppApiRoster = XmppApiRoster.get(xmppAccount);
				if (!xmppApiRoster.getHandlers().contains(this))
					xmppApiRoster.addHandler(this);
			}
		}
		else if (aAcc.getType() == EAccountType.Sip && aAcc.getBool(EAccSetting.IsIMPresence)) {
			boolean hasExtensions = ContactsDB.get().hasExtensionsWithUnknownAcc(aAcc.getStr(EAccSetting.Domain));
			if(hasExtensions) {
				loadSipBuddiesFromDB();
			}
		}
    }

	private void accountDisconnected(Account aAcc) {
		// Only XMPP accounts are handled; a null account is ignored.
		if (aAcc == null || aAcc.getType() != EAccountType.Xmpp) {
			return;
		}
		XmppAccount xmppAccount = mRegMngr.getXmppAccount(aAcc);
		if (xmppAccount != null) {
			XmppApiVCard xmppApiVcard = XmppApiVCard.get(xmppAccount);
			if (xmppApiVcard != null && xmppApiVcard.getHandlers().contains(this))
				xmppApiVcard.removeHandler(this);

			XmppApiRoster xmppApiRoster = XmppApiRoster.get(xmppAccount);
			if (xmppApiRoster != null && xmppApiRoster.getHandlers().contains(this))
				xmppApiRoster.removeHandler(this);
		}

		// After the handlers are removed, the account's buddies are dropped, and a refresh fires
		// only if any were removed.
		int removedBuddies = removeXmppBuddies4Acc(aAcc);
		if (removedBuddies > 0) {
			fireOnBuddyListUpdated();
		}
	}

	private int removeXmppBuddies4Acc( @NonNull Account aAcc ) {
		String accId = aAcc.getStr(EAccSetting.Nickname);
		// Non-XMPP accounts remove nothing and return 0.
		if (aAcc.getType() != EAccountType.Xmpp) {
			Log.w(LOG_TAG, "removeXmppBuddies4Acc, acc " + accId + " is not XMPP type");
			return 0;
		}
		int deleted = 0;
		// Removes every buddy whose account equals the nickname, whatever its type, through the
		// values-view iterator, which the concurrent map supports.
		for (Iterator<Buddy> it = mBuddyMap.values().iterator(); it.hasNext(); ) {
			Buddy buddy = it.next();
			if ( buddy.getAccount().equals(accId) ) {
				it.remove();
				++deleted;
			}
		}
		return deleted;
	}

    private synchronized void loadSipBuddiesFromDB()
    {
	    Log.d(LOG_TAG, "loadSipBuddiesFromDB called");
		
	    // Schedules an immediate refresh before the background work starts.
	    fireOnBuddyListUpdated(0);
	    
	    AsyncTask<Void, Void, Void> loadSipBuddies = new AsyncTask <Void, Void, Void>()
		{
			@Override
		    protected Void doInBackground(Void... params)
		    {
				Log.d(LOG_TAG, "loadSipBuddiesFromDB asyncTask startad");
				
				mLoadingInProgress = true;

				// Only enabled SIP accounts with IM presence can own loaded buddies.
				HashMap<String, Account> accMap = getSipImAccMap();

				ArrayList<ContactsDB.Extension> extensionLst = ContactsDB.get().getAllExtensionsData();
				
				// All SIP buddies are taken out of the live map and kept aside. Those still backed
				// by an extension are put back; the rest are unsubscribed at the end. During the
				// load the map holds no SIP buddies that have not yet been re-added.
				HashMap<String, Buddy> sipBuddiesMap = removeBuddies(EBuddyType.SIP);

				for (ContactsDB.Extension extension : extensionLst)
				{
					// Extensions without a number or domain never become buddies.
					if (TextUtils.isEmpty(extension.number) || TextUtils.isEmpty(extension.domain))
						continue;

					String imAddress = ImpsUtils.getAddressWithDomain(extension.number, extension.domain);

					//get the base contact
					ContactDataBase contactBaseInfo = mContactsCtrl.getBaseContactById(extension.contactId);

					// Extensions whose contact no longer exists are skipped, so their old buddy
					// stays in the leftover set and gets unsubscribed.
					if (contactBaseInfo != null)
					{
						Account account = getAccForBuddy(extension, accMap);
						String accId = "unknownAcc";
						boolean isAccImps = false;

						if (account != null)
						{
							accId = account.getStr(EAccSetting.Nickname);
							isAccImps = account.getBool(EAccSetting.IsIMPresence);
						}

						// The key uses the bare extension number, while the stored address carries
						// the domain.
						String buddyKey = ImpsUtils.getBuddyKey(accId, extension.number);
						ContactData cData = mContactsCtrl.getContactFullName(contactBaseInfo);

						boolean alreadyInList = false;
						// SIP buddies were already removed from the live map. A presence found
						// here therefore belongs to a non-SIP buddy with the same key, or to an
						// entry put earlier in this loop by a duplicate extension.
						Buddy buddy = getBuddy(buddyKey);
						Presence presence = null;

						if (buddy != null && buddy.getPresence() != null) {
							presence = buddy.getPresence();
						}

						SipBuddy sipBuddy;
						// A leftover buddy is reused and removed from the leftover set, so it
						// keeps its presence and is not unsubscribed.
						if (sipBuddiesMap.containsKey(buddyKey)) {
							alreadyInList = true;
							sipBuddy = (SipBuddy) sipBuddiesMap.get(buddyKey);
							sipBuddiesMap.remove(buddyKey);
						} else {
							sipBuddy = new SipBuddy();
						}

						// The buddy is put before its fields are filled.
						mBuddyMap.put(buddyKey, sipBuddy);
						sipBuddy.setContactId(extension.contactId);
						sipBuddy.setImAddress(imAddress);
						sipBuddy.setDisplayName(contactBaseInfo.getDisplayName());
						sipBuddy.setAccount(accId);
						// Full-name data, when present, overrides the base contact's display name.
						if (cData != null) {
							sipBuddy.setFirstName(cData.getFirstName());
							sipBuddy.setLastName(cData.getLastName());
							sipBuddy.setDisplayName(cData.getDisplayName());
						}

						// Reused buddies only get a fresh photo on their presence; the rest of the
						// loop is skipped.
						if (alreadyInList)
						{
							if (sipBuddy.getPresence() != null)
							{
								sipBuddy.getPresence().setImage(contactBaseInfo.getPhoto());
							}
							continue;
						}

						// For an IM account, a presence found above is kept. Otherwise a new one
						// is made, marked unknown when the account is missing or disabled.
						if(isAccImps) {
							if(presence == null) {
								presence = new Presence(imAddress, account);
								// buddy from an IMPS account that is not enabled
								if (account == null || !account.isEnabled()) {
									presence.setStatus(EPresenceStatus.eUnknown);
								}
							}
						}
						else
						{
							// Buddies of accounts without IM presence, including "unknownAcc",
							// always get a new presence with unknown status.
							presence = new Presence(imAddress, account);
							presence.setStatus(EPresenceStatus.eUnknown);
						}
						presence.setNickname(contactBaseInfo.getDisplayName());
						presence.setImage(contactBaseInfo.getPhoto());
						sipBuddy.setPresence(presence);
					}
				}

				// Buddies no longer backed by the database are unsubscribed and not put back.
				for(Buddy buddyTmp : sipBuddiesMap.values())
				{
					mPresenceController.sipUnsubscribe(buddyTmp.getAccount(), buddyTmp.getImAddress());
				}

				mLoadingInProgress = false;
				Log.d(LOG_TAG, "loadSipBuddiesFromDB asyncTask ended");

	            return null;
		    }
			
			@Override
			protected void onPostExecute(Void aResult)
			{
				// onPostExecute runs on the main thread and schedules the final refresh.
				fireOnBuddyListUpdated();
			}
		};
		loadSipBuddies.execute();
    }

    private HashMap<String, Account> getSipImAccMap()
    {
	    HashMap<String, Account> accMap = new HashMap<>();
		// Keeps only enabled SIP accounts with IM presence, keyed by nickname. The map is empty
		// when none match or the account list is null.
		IAccountsFilter sipImFilter = new IAccountsFilter() {
			@Override
			public boolean pass( @NonNull Account aAcc ) {
				return
						aAcc.getType() == EAccountType.Sip &&
						aAcc.getBool(EAccSetting.IsIMPresence) &&
						aAcc.isEnabled() ;
			}
		};
		List<Account> accLst = mAccountsCtrl.getAccounts( sipImFilter );
		if( accLst!=null && accLst.isEmpty()!=true )
		{
			for(Account acc : accLst) {
				accMap.put(acc.getStr(EAccSetting.Nickname), acc);
			}
		}
	    return accMap;
    }

    private Account getAccForBuddy(ContactsDB.Extension aExtension, HashMap<String, Account> aAccMap)
    {
	    Account retAcc = null;

	    String accId = aExtension.accId;
	    // The extension's stored account id is tried first, unless it is empty or "unknownAcc".
	    if( !TextUtils.isEmpty(accId) && !TextUtils.equals(accId, "unknownAcc") ) {
		    retAcc = aAccMap.get(accId);
	    }

	    // Otherwise the first account in the map with the same domain is chosen; HashMap iteration
	    // order decides between several.
	    if( retAcc == null )
	    {
		    // try to find matching account by domain
		    for(Account tempAcc : aAccMap.values()) {
			    if ( TextUtils.equals(aExtension.domain, tempAcc.getStr(EAccSetting.Domain) )) {
					retAcc = tempAcc;
					break;
			    }
		    }
	    }
	    // A resolved account id is written back to the extension and the database, so the next
	    // load finds it by id.
	    if(retAcc != null && !TextUtils.equals(retAcc.getStr(EAccSetting.Nickname), "unknownAcc"))
	    {
		    aExtension.accId = retAcc.getStr(EAccSetting.Nickname);
		    ContactsDB.get().updateExtension(aExtension);
	    }

	    return retAcc;
    }

	private void syncWithNativeContactList(ArrayList<Buddy> aBuddyList)
	{
		// Sync current buddies list with native contact list
		Iterator<Buddy> iterator = aBuddyList.iterator();
		while (iterator.hasNext())
		{
			Buddy buddy = iterator.next();
			if (buddy.getBuddyType().ordinal() == EAccountType.Sip.ordinal())
			{
				SipBuddy sipBuddy = (SipBuddy)buddy;
				ContactDataBase cdb = mContactsCtrl.getBaseContactById(sipBuddy.getContactId());
				// Buddies whose contact no longer exists are removed from both the given list and
				// the map.
				if(cdb == null)
				{
					iterator.remove();
					String buddyKey = ImpsUtils.getBuddyKey(buddy.getAccount(), buddy.getImAddress());
					mBuddyMap.remove(buddyKey);
				}
				else
				{
					// check if name changed
					String dName = cdb.getDisplayName();
					// if name changed, then update the buddy name
					if(!TextUtils.equals(sipBuddy.getDisplayName(), dName) || !TextUtils.equals(sipBuddy.getPresence().getNickname(), dName) )
					{
						sipBuddy.setDisplayName(dName);
						sipBuddy.getPresence().setNickname(dName);
						ContactData cData = mContactsCtrl.getContactFullName(cdb);

						sipBuddy.setFirstName(cData.getFirstName());
						sipBuddy.setLastName(cData.getLastName());
					}
				}
			}
		}
	}


    private Account getAccountFromImUri(String aRemoteAddress)
    {
    	Account account = null;
    	
    	// Only addresses with a domain can match.
    	IImCtrlEvents.SplittedAddress loSplittedAddress = new IImCtrlEvents.SplittedAddress(aRemoteAddress);
    	if(loSplittedAddress.hasDomain())
    	{
    		String lsAccountDomain = loSplittedAddress.Domain;   		
    		List<Account> accLst= mAccountsCtrl.getAccounts();
    		for(Account accTmp : accLst)
    		{
    			String accDomain = accTmp.getStr(EAccSetting.Domain);
    			// Domains are compared with any port removed: "example.com:5060" matches
    			// "example.com". The buddy must already exist under that account, so the first
    			// account in list order that holds it is returned, otherwise null.
    			if(TextUtils.equals(ImpsUtils.removePortFromDomain(accDomain), ImpsUtils.removePortFromDomain(lsAccountDomain)))
    			{
					String buddyKey = ImpsUtils.getBuddyKey(accTmp.getStr(EAccSetting.Nickname), aRemoteAddress);
					if(mBuddyMap.containsKey(buddyKey))
    				{
    					account = accTmp;
    					break;
    				}
    			}
    		}
    	}
    	
    	return account;
    }
    
    
	private void removeAccountPresenceChange(Account aAccount)
	{
		// Only SIP accounts are handled.
		if(aAccount.getType() == EAccountType.Sip)
		{
			boolean lbRefreshBuddyList = false;
			
			for(Buddy tBuddy : mBuddyMap.values())
			{
				// Each of the account's buddies gets unknown status and an empty note. Observers
				// receive one presence notification per buddy right away, then one merged list
				// refresh.
				if (tBuddy.getAccount().equals(aAccount.getStr(EAccSetting.Nickname)))
				{
					Presence loPresence = tBuddy.getPresence();
					if(loPresence != null)
					{
						// remove presence if delete sip account
						loPresence.setStatus(EPresenceStatus.eUnknown);
						loPresence.setPresenceNote("");
						
						fireOnBuddyPresenceChanged(loPresence);
						
						lbRefreshBuddyList = true;
					}
				}
			}
			if(lbRefreshBuddyList)
			{
				fireOnBuddyListUpdated();
			}
		}
	}
	
	private void addXmppRoster(String aAccId, String aJid, String aBuddyNickName)
	{
		// Does nothing when XMPP is unavailable or the account has no roster. A null nickname
		// becomes empty, and the item is added with no groups.
		if(RegistrationManager.isXmppAvailable())
		{
			if(aBuddyNickName == null)
				aBuddyNickName = "";
			
			XmppRoster xmppRoster = ImpsUtils.getXmppRoster(aAccId);
			
			if (xmppRoster != null)
			{
				xmppRoster.addRosterItem(aJid, aBuddyNickName, new ArrayList<String>());
			}
		}
	}
	
	private void updateXmppRoster(String aAccId, String aJid, String aBuddyNickName)
	{
		// Same guards as addXmppRoster, but updates an existing roster item.
		if(RegistrationManager.isXmppAvailable())
		{
			if(aBuddyNickName == null)
				aBuddyNickName = "";
			
			XmppRoster xmppRoster = ImpsUtils.getXmppRoster(aAccId);
			
			if (xmppRoster != null)
			{
				xmppRoster.updateRosterItem(aJid, aBuddyNickName, new ArrayList<String>());
			}
		}
	}
	
	private HashMap<String, Buddy> removeBuddies(EBuddyType aType)
	{
    	// Removed buddies are returned keyed by ImpsUtils.getBuddyKey(buddy).
    	HashMap<String, Buddy> map = new HashMap<>();
    	
    	for(Iterator<Buddy> iterator = mBuddyMap.values().iterator(); iterator.hasNext(); )
		{
			Buddy buddy = iterator.next();
			if(buddy.getBuddyType() == aType)
			{
				map.put(ImpsUtils.getBuddyKey(buddy), buddy);
				iterator.remove();
			}
		}
    	
    	return map;
    }
    
	private void switchSipBuddies2NewAcc(final Account oldAcc)
    {
		if(oldAcc != null && oldAcc.getType() == EAccountType.Sip)
		{
			// The switch runs on the handler after 200 ms.
			mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// The first account in the same-domain list becomes the new owner. If there is
					// none, buddies move to "unknownAcc" with a null account on their presence.
					List<Account> accList = ImpsUtils.getAccListWithSameDomain(mAccountsCtrl, oldAcc);
					
					Account newAcc = null;
					String newAccId = "unknownAcc";
					
					if(accList != null && accList.isEmpty() == false)
					{
						newAcc = accList.get(0);
						newAccId = newAcc.getStr(EAccSetting.Nickname);
					}
					
					StringBuilder logInfo = new StringBuilder("newAcc:").append(newAccId);
					int count = 0;
					
					String oldAccId = oldAcc.getStr(EAccSetting.Nickname);
					// Iterates over a separate sorted list, so the map can be re-keyed inside the
					// loop.
					ArrayList<Buddy> sipBuddiesList = getListOfBuddies(EBuddyType.SIP, EBuddyGroupType.ALL, EBuddyFilterType.ALL, true);
					if(sipBuddiesList != null && sipBuddiesList.isEmpty() == false)
					{
						for(Buddy buddy : sipBuddiesList)
						{
							// Each buddy is unsubscribed under its old key and stored under the
							// new one. Its new Presence keeps the nickname and image but not the
							// status.
							if(buddy.getBuddyType() == EBuddyType.SIP && buddy.getAccount().equals(oldAccId))
							{
								String oldKey = ImpsUtils.getBuddyKey(buddy);
								mPresenceController.sipUnsubscribe(buddy.getAccount(), buddy.getImAddress());
								
								mBuddyMap.remove(oldKey);
								buddy.setAccount(newAccId);
								
								Presence presence = new Presence(buddy.getImAddress(), newAcc);
								presence.setNickname(buddy.getPresence().getNickname());
								presence.setImage(buddy.getPresence().getImage());
								buddy.setPresence(presence);
								
								String newKey = ImpsUtils.getBuddyKey(buddy);
								mBuddyMap.put(newKey, buddy);
								
								// Re-subscribes only when a real account was found.
								if (!newAccId.equals("unknownAcc")) { // subscribe only when having some account
									mPresenceController.sipSubscribe(newAccId, buddy.getImAddress());
								}
							}
						}

						ContactsDB instance = ContactsDB.get();
						// Database extensions are re-assigned in a single call, and only when SIP
						// buddies exist; the count is logged.
						count = instance.replaceExtensionsAccId(oldAccId, newAccId);
					}
					logInfo.append(" noOfExtensionsChanged:").append(count);
					Log.d(LOG_TAG, "switchSipBuddies2NewAcc - " + logInfo);
				}
			}, 200);
		}
    }
	
	private Account getRegisteredXmppAcc(XmppAccount aXmppAccount)
	{
		// The SDK account is mapped to a registration-manager account. It is then re-fetched by
		// nickname from the accounts controller, and returned only if registered.
		if(mRegMngr != null && aXmppAccount != null)
		{
			Account xmppAcc = mRegMngr.getAccount(aXmppAccount);
			if(xmppAcc != null) {
				Account account = mAccountsCtrl.getAccount( xmppAcc.getStr(EAccSetting.Nickname));
				if (account != null && account.isRegistered()) {
					return account;
				}
			}

		}

		return null;
	}

	/**
	 * Counts scheduled refresh runs that have not executed yet.
	 */
	private int mNoOfBuddyRefreshOnHold = 0;
	private final Runnable mRefreshBListRunnable = new Runnable() {
		@Override
		public void run() {
			// Each run decrements the counter, and only the run that sees 1, or a backlog of 30 or
			// more, refreshes and resets it. Example: three calls within 100 ms give 3; the first
			// run leaves 2, the second 1, and the third refreshes once.
			if(mNoOfBuddyRefreshOnHold == 1 || mNoOfBuddyRefreshOnHold >= 30){
				mNoOfBuddyRefreshOnHold = 0;

				mDataProvider.updateListWithLastFiltering();
				// Also cancels the remaining queued posts of this runnable, so after a reset at 30
				// the leftover posts do not run.
				Threading.removeCallbacks(mRefreshBListRunnable);
				notifyObserver(new INotificationAction<IBuddyCtrlObserver>() {
					@Override
					public void execute(IBuddyCtrlObserver aObserver) {
						aObserver.onBuddyListUpdated();
					}
				});
			}
			else {
				--mNoOfBuddyRefreshOnHold;
			}
		}
	};
	/**
	 * The default merging delay is 100 ms.
	 */
	void fireOnBuddyListUpdated() {
		fireOnBuddyListUpdated(100);
	}

	private void fireOnBuddyListUpdated(int aDelay) {
		// The counter is raised before posting, so every queued run is counted.
		mNoOfBuddyRefreshOnHold++;
		Threading.executeOnMainThreadDelayed(mRefreshBListRunnable, aDelay);
	}

	private void fireOnBuddyPresenceChanged(final Presence aPresence)
	{
		// Presence changes go to observers at once, outside the refresh merging.
		notifyObserver(new INotificationAction<IBuddyCtrlObserver>() {
			@Override
			public void execute(IBuddyCtrlObserver aObserver) {
				aObserver.onBuddyPresenceChanged(aPresence);
			}
		});
	}

	void fireOnBuddyFilterChanged()
	{
		notifyObserver(new INotificationAction<IBuddyCtrlObserver>() {
			@Override
			public void execute(IBuddyCtrlObserver aObserver) {
				// Observers receive the filter value current when the notification runs.
				aObserver.onBuddyFilterChanged(mBuddyFilterType);
			}
		});
	}
}
