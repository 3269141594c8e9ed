/*
 * Tracks which contact addresses support RCS features and keeps the SDK capability-discovery API
 * of the chosen RCS account in step with the contact list. Address adds, removes and full syncs
 * update the cache at once and are also queued in pending sets. Those sets are flushed to the
 * discovery API only while it is set, which happens when the RCS account connects; connecting
 * flushes whatever built up meanwhile. Capability events from the SDK are posted to a Handler,
 * written into the cache for every contact id mapped to the address, and observers hear of it only
 * when something changed. The RCS account is identified by nickname, persisted in settings, and
 * re-chosen when the account list changes.
 */
package com.lanvino.common.controller.rcomm.capability;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.RegistrationManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.rendator.sdk.RcsCapability;
import com.rendator.sdk.RcsCapabilityDiscoveryApi;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.handler.RcsCapabilityDiscoveryHandler;
import com.rendator.sdk.pb.Capability.CapabilityEvents.RcsOnContactCapabilityStatusChangedEvent;
import com.rendator.sdk.pb.Capability.RcsCapabilityStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class RcsCapabilityController extends RCtrlBase<IRcsCapabilityCtrlObserver, IRcsCapabilityCtrlActions> 
	implements IRcsCapabilityCtrlActions, RcsCapabilityDiscoveryHandler, 
	IAccountsCtrlObserver, IContactsCtrlObserver {

	private static final String LOG_TAG = "RcsCapabilityController";
	private static final int CONTACT_CAPS_CHANGED = 10;
	
	private IController mController;
	private ISettingsCtrlActions mSettingsCtrl;
	private IAccountsCtrlActions mAccountsCtrl;
	
	private RegistrationManager 		mRegMgr;
	private RcsCapabilityDiscoveryApi 	mRcsCapDiscApi; 
	
	/**
	 * Addresses waiting to be sent to the discovery API; each set is cleared right after a
	 * successful flush, so an address is sent once per queueing.
	 */
	private HashSet<String> mPendingAddressesForAdd;
	private HashSet<String> mPendingAddressesForRemove;
	private HashSet<String> mPendingAddressesForSync;
	
	private RcsContactsCapabilityCache mCache;
	/**
	 * Nickname of the chosen RCS account; null or empty means none is chosen, and isRcsAccount
	 * then matches no account.
	 */
	private String mRcsAccNickname;
	/**
	 * Domain appended to addresses lacking "@"; set on connect and reset to null on disconnect.
	 */
	private String mRcsAccountDomain;
	
	private final String FROM_ISRCS_KEY = "from_isrcs";
	private final String FROM_ADDR_KEY = "from_addr";
	private final String FROM_CAPS_KEY = "from_caps";
	
	/**
	 * Capabilities this client advertises as its own through setMyCapabilities each time the
	 * account connects.
	 */
	private ArrayList<RcsCapability> mSupportedCaps;
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == CONTACT_CAPS_CHANGED) {
				Bundle data = msg.getData();
				String address = data.getString(FROM_ADDR_KEY);
				boolean isRcsCap = data.getBoolean(FROM_ISRCS_KEY, false);
				HashSet<ERcsCapability> caps = convertCaps(data.getIntegerArrayList(FROM_CAPS_KEY));
				// Addresses the cache has no mapping for yield null, and their events are dropped
				// without notifying anyone.
				HashSet<Integer> contactIds = mCache.getContactId(address);
				boolean rcsCapsChanged = false;
				
				// here we will need contact id for notifying
				// every of that contacts will be stored in cache
				// mCache.getContactId(phoneNumber) method will return contactId if exist
				if (contactIds != null) {
					for (int contactId : contactIds) {
						// The call comes before "||" so it runs for every contact id; with the
						// operands swapped, short-circuiting would skip updates once one contact
						// reported a change.
						rcsCapsChanged = mCache.setRcsCapability(contactId, isRcsCap, address, caps) || rcsCapsChanged;
					}
					if (rcsCapsChanged) {
						fireOnRcsCapabilitiesChanged();
					}
				}
			}
		}
	};

	@Override
	public void onStartCtrl(IController controller, Context context) {
		// Must run before any other entry point, since it creates the cache, the advertised
		// capability list and the pending sets that the other methods use.
		mController = controller;
		
		mSettingsCtrl = mController.getSettingsCtrl().getEvents();
		mAccountsCtrl = mController.getAccountsCtrl().getEvents();
		mController.getAccountsCtrl().getObservable().attachObserver(this);
		mController.getContactsCtrl().getObservable().attachObserver(this);
		mRegMgr = SipStackManager.getInstance().getRegistrationManager();
		
		if (mRegMgr == null) {
			Log.e(LOG_TAG, "No valid registratioManager instance!");
		}
		
		// The cache receives both the controller and this object.
		mCache = new RcsContactsCapabilityCache(mController, this);
		
		mSupportedCaps = new ArrayList<RcsCapability>();
		mSupportedCaps.add(RcsCapability.ImageShare);
		mSupportedCaps.add(RcsCapability.Chat);
		mSupportedCaps.add(RcsCapability.IPVoiceCall);
		mSupportedCaps.add(RcsCapability.IPVideoCall);
		mSupportedCaps.add(RcsCapability.FileTransfer);
		mSupportedCaps.add(RcsCapability.VideoShare);
		
		mPendingAddressesForAdd = new HashSet<String>();
		mPendingAddressesForRemove = new HashSet<String>();
		mPendingAddressesForSync = new HashSet<String>();
	}

	@Override
	public void onReadyCtrl() {
		// The nickname has to be loaded here before fixRcsAccount or isRcsAccount compare against
		// it.
		readRcsAccNicknameFromSettings();
		// Requesting every phone's capabilities is delayed by ten seconds rather than done at
		// once.
		Threading.executeOnMainThreadDelayed(new Runnable() {
			@Override
			public void run() {
				mController.getContactsCtrl().getEvents().requestAllPhonesRcsCapabilities();
			}
		}, 10 * 1000);
	}
	
	@Override
	public void onDestroyCtrl() {
		mController.getAccountsCtrl().getObservable().detachObserver(this);
		mController.getContactsCtrl().getObservable().detachObserver(this);
	}

	@Override
	public IRcsCapabilityCtrlActions getEvents() {
		return this;
	}
	
	@Override
	public void addAddress(String address, int contactId) {
		// Empty or null addresses are ignored; otherwise the address is flushed at once when
		// connected, or kept pending until accountConnected.
		if (!TextUtils.isEmpty(address)) {
			mCache.addAddress(address, contactId);
			mPendingAddressesForAdd.add(address);
			addPendingContacts();
		}
	}
	
	@Override
	public void checkContact(ContactFullInfo contact) {
		// The cache compares the contact with its stored mappings and returns addresses to add
		// (first) and to remove (second), or null when there is nothing to do.
		Pair<ArrayList<String>, ArrayList<String>> newCheck = mCache.recheckContact(contact);
		if (newCheck != null) {
			int contactId = contact.getId();
			ArrayList<String> forAdd = newCheck.first;
			ArrayList<String> forRemove = newCheck.second;
			for (String address : forAdd) {
				addAddress(address, contactId);
			}
			for (String address : forRemove) {
				removeAddress(address, contactId);
			}
		}
	}
	
	@Override
	public void removeAddress(String address, int contactId) {
		if (!TextUtils.isEmpty(address)) {
			mCache.removeAddress(address, contactId);
			mPendingAddressesForRemove.add(address);
			removePendingContacts();
		}
	}
	
	@Override
	public void removeContact(int contactId) {
		// Negative ids are skipped, since no contact can be looked up for them.
		if (contactId >= 0) {
			ContactData cd = mController.getContactsCtrl().getEvents().getContactById(contactId);
			ContactFullInfo cfi = new ContactFullInfo(cd);
			ArrayList<String> sipAddresses = new ArrayList<String>();
			
			// Phones, softphones and the SIP address are all gathered because any of them may have
			// been registered with the cache for this contact.
			for (PhoneNumber phone : cfi.getPhones()) {
				sipAddresses.add(phone.getNumber());
			}
			for (PhoneNumber phone : cfi.getSoftphones()) {
				sipAddresses.add(phone.getNumber());
			}
			// The SIP address may be empty; removeAddress then simply ignores it.
			sipAddresses.add(cfi.getSipAddress());
			
			for (String address : sipAddresses) {
				removeAddress(address, contactId);
			}
		}
	}

	@Override
	public void synchronizeAllContacts(HashMap<String, ArrayList<Integer>> addresses) {
		Log.d(LOG_TAG, "synchronizeAllContacts number of addresses: " + (addresses != null ? addresses.size(): "map is null!"));
		// Mappings are cleared first so the given map replaces the cache contents instead of
		// merging into them.
		mCache.clearMappings();
		
		if (addresses != null && !addresses.isEmpty()) {
			mCache.addAddresses(addresses);
			// Observers are notified after the new mappings are in place and before the SDK sends
			// any results.
			fireOnRcsCapabilitiesChanged();
			// Only the address keys are queued; the contact id lists stay in the cache.
			mPendingAddressesForSync.addAll(addresses.keySet());
			syncPendingContacts();
		}
	}
	
	@Override
	public boolean isContactRcsCapable(int contactId, String account) {
		return mCache.isContactRcsCapable(contactId, account);
	}
	
	@Override
	public boolean checkRcsCapability(String phoneNumber, String account, ERcsCapability capability) {
		return mCache.checkRcsCapability(phoneNumber, account, capability);
	}
	
	@Override
	public void onContactCapabilityStatusChanged(RcsCapabilityDiscoveryApi api, RcsOnContactCapabilityStatusChangedEvent event) {
		// Events with no status carry nothing to apply and are ignored.
		if (event.getStatus() != null)
		{
			RcsCapabilityStatus status = event.getStatus();
			if (mHandler != null) {
				// Message.obtain with the handler sets the message target, so sendMessage delivers
				// it to handleMessage.
				Message message = Message.obtain(mHandler);
				message.what = CONTACT_CAPS_CHANGED;

				Bundle data = new Bundle();
				data.putBoolean(FROM_ISRCS_KEY, status.getIsRcsCapable());
				data.putString(FROM_ADDR_KEY, status.getTargetAddress());
				// The capability ids are copied into an ArrayList<Integer> because that is the
				// list type a Bundle accepts.
				data.putIntegerArrayList(FROM_CAPS_KEY, new ArrayList<Integer>(status.getCapsList()));
				
				message.setData(data);
				mHandler.sendMessage(message);
			} 
		} 
	}

	@Override
	public void onAccountStatusChanged(Account account) {
		// Status changes of accounts other than the RCS account are ignored.
		if (isRcsAccount(account)) {
			mCache.onRcsAccStatusChanged(account);

			// Any status other than Registered, such as registering or failed, is treated as a
			// disconnect.
			if (account.getAccountStatus() == EAccountStatus.Registered) {
				accountConnected(account);
			} else {
				accountDisconnected();
			}
		}
	}
	
	@Override
	public void onAccountsChanged(AccountsChangeInfo changes) {
		// Only a change of the chosen nickname is persisted and broadcast; other account changes
		// are not acted on.
		boolean rcsAccChanged = fixRcsAccount();
		if (rcsAccChanged) {
			writeRcsAccNicknameToSettings();
			fireOnRcsAccountChanged(getRcsAccount());
		}
		
	}
	
	@Override
	public void onPrimaryAccountChanged(Account primaryAccount) {
		//NOOP
	}
	
	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {
	//NOOP
	}
	
	@Override
	public void onVpnConnectionFailed(int errCode, String msg) {
	//NOOP
	}

	@Override
	public void onContactListChanged() {
		// Each contact list change makes the contacts controller request capabilities for all
		// phones again.
		mController.getContactsCtrl().getEvents().requestAllPhonesRcsCapabilities();
	}
	
	@Override
	public void onPhoneNumberListUpdated() {
	//NOOP
	}

	@Override
	public void onContactDeleted() {
	//NOOP
	}

	@Override
	public void onContactsWithPhoneCollected(int contactsWithPhone) {
	//NOOP
	}
	
	private void accountConnected(Account account) {
		// The SIP account is looked up through the registration manager; without one, nothing is
		// connected and the pending sets stay queued.
		SipAccount activeSipAcc = mRegMgr.getSipAccount(account);
		if (activeSipAcc == null) {
			Log.e(LOG_TAG, "No Active Sip Account");
		} else {
			mRcsCapDiscApi = RcsCapabilityDiscoveryApi.get(activeSipAcc);
			mRcsAccountDomain = account.getStr(EAccSetting.Domain);

			if (mRcsCapDiscApi != null) {
				// Own capabilities are set and this object is registered as handler before any
				// contact is sent, so results for those contacts reach
				// onContactCapabilityStatusChanged.
				mRcsCapDiscApi.setMyCapabilities(mSupportedCaps);
				mRcsCapDiscApi.addHandler(this);

				// Flushes run in this order: queued adds, then removes, then a full sync.
				addPendingContacts();
				removePendingContacts();
				syncPendingContacts();
			} else {
				Log.e(LOG_TAG, "Can not get RcsCapabilityDiscoveryApi object for sip account "
						+ activeSipAcc.toString());
			}
		}		
	}
	
	private void accountDisconnected() {
		if (mRcsCapDiscApi != null) {
			mRcsCapDiscApi.removeHandler(this);
		}
		// With the API null, every later add, remove or sync stays pending until the next connect.
		mRcsCapDiscApi = null;
		mRcsAccountDomain = null;
	}
	
	private void syncPendingContacts() {
		if (mRcsCapDiscApi != null &&
				mPendingAddressesForSync != null &&
				!mPendingAddressesForSync.isEmpty()) {
			// A full sync sends all pending addresses in a single call rather than one call per
			// address.
			ArrayList<String> sipAddresses = fixSipAddresses(mPendingAddressesForSync);
			Log.d(LOG_TAG, "RcsCapDiscApi.syncContacts - number of addresses " + sipAddresses.size());
			mRcsCapDiscApi.synchronizeAllContacts(sipAddresses);
			mPendingAddressesForSync.clear();
		}
	}
	
	/**
	 * Simulates RCS capability events reporting all supported capabilities for the given addresses.
	 */
	@SuppressWarnings("unused")
	private void fakeRcsCaps(final ArrayList<String> sipAddresses) {
		final RcsCapabilityStatus status = new RcsCapabilityStatus();
		final com.rendator.sdk.pb.nano.Capability.CapabilityEvents.RcsOnContactCapabilityStatusChangedEvent nanoEvent = 
				new com.rendator.sdk.pb.nano.Capability.CapabilityEvents.RcsOnContactCapabilityStatusChangedEvent();
		// The nano event wraps the status object's nano form before the status fields are filled
		// in below.
		nanoEvent.status = status.getNano();
		final RcsOnContactCapabilityStatusChangedEvent event = new RcsOnContactCapabilityStatusChangedEvent(nanoEvent);
		
		status.setIsRcsCapable(true);
		for(RcsCapability cap : mSupportedCaps) {
			status.addCaps(cap.getId());
		}
		
		// The replay is delayed by three seconds and reuses one status object, re-targeted before
		// each delivery.
		Threading.executeOnMainThreadDelayed(new Runnable() {
			@Override
			public void run() {
				for (String address : sipAddresses) {
					status.setTargetAddress(address);
					onContactCapabilityStatusChanged(mRcsCapDiscApi, event);
				}
			}
		}, 3*1000);
	}
	
	private void addPendingContacts() {
		if (mRcsCapDiscApi != null &&
				mPendingAddressesForAdd != null &&
				!mPendingAddressesForAdd.isEmpty()) {
			ArrayList<String> sipAddresses = fixSipAddresses(mPendingAddressesForAdd);
			
			for (String sipAddress : sipAddresses) {
				Log.d(LOG_TAG, "RcsCapDiscApi.addContact - address:" + sipAddress);
				mRcsCapDiscApi.addContact(sipAddress);
			}
			mPendingAddressesForAdd.clear();
		}
	}
	
	private void removePendingContacts() {
		if (mRcsCapDiscApi != null &&
				mPendingAddressesForRemove != null &&
				!mPendingAddressesForRemove.isEmpty()) {
			ArrayList<String> sipAddresses = fixSipAddresses(mPendingAddressesForRemove);
			
			for (String sipAddress : sipAddresses) {
				Log.d(LOG_TAG, "RcsCapDiscApi.removeContact - address:" + sipAddress);
				mRcsCapDiscApi.removeContact(sipAddress);
			}
			mPendingAddressesForRemove.clear();
		}
	}
	
	private HashSet<ERcsCapability> convertCaps(List<Integer> capsList) {
		HashSet<ERcsCapability> retSet = new HashSet<ERcsCapability>();
		if (capsList != null && !capsList.isEmpty()) {
			for (Integer cap : capsList) {
				// Each integer id is mapped through valueByID; duplicate ids collapse into one set
				// entry.
				retSet.add(ERcsCapability.valueByID(cap));
			}
		}
		return retSet;
	}
	
	private String fixSipAddress(String phoneNumber) {
		return fixSipAddress(phoneNumber, null); 
	}
	
	private String fixSipAddress(String phoneNumber, String sipDomain) {
		String sipAddress = phoneNumber;
		if (sipAddress != null) {
			if (!sipAddress.startsWith("sip:")) {
				sipAddress = "sip:" + sipAddress;
			}
			
			// addresses without a domain get the given domain, or the RCS account domain
			if (!sipAddress.contains("@")) {
				// A non-empty explicit domain takes precedence over the RCS account domain.
				String domain = TextUtils.isEmpty(sipDomain)? mRcsAccountDomain : sipDomain;
				if (!TextUtils.isEmpty(domain)) {
					sipAddress += "@" + domain;
				}
			}
		}
		
		return sipAddress;
	}
	
	private ArrayList<String> fixSipAddresses(Collection<String> addressesCollection) {
		ArrayList<String> fixedSipAddresses = new ArrayList<String>();
		for (String sipAddress : addressesCollection) {
			fixedSipAddresses.add(fixSipAddress(sipAddress));
		}
		return fixedSipAddresses;
	}
	
	/**
	 * Splits a list into copies of consecutive chunks: five items with chunkSize 2 give [0,1],
	 * [2,3] and [4]. Each part is a new ArrayList, so the parts do not share structure with the
	 * source list.
	 */
	private static <T> List<List<T>> chopped(List<T> list, final int chunkSize) {
	    List<List<T>> parts = new ArrayList<List<T>>();
	    final int total = list.size();
	    for (int i = 0; i < total; i += chunkSize) {
	        parts.add(new ArrayList<T>(list.subList(i, Math.min(total, i + chunkSize))));
	    }
	    return parts;
	}
	
	private void fireOnRcsCapabilitiesChanged() {
		notifyObserver(new INotificationAction<IRcsCapabilityCtrlObserver>() {
			@Override
			public void execute(IRcsCapabilityCtrlObserver obs) {
				obs.onRcsCapabilitiesChanged();
			}
		});

	}
	
//////////////////////////////////////////////////////////////////////////////
//		RCS account
//////////////////////////////////////////////////////////////////////////////
	
	private void readRcsAccNicknameFromSettings() {
		mRcsAccNickname = mSettingsCtrl.getStr(ESetting.RcsAccountNickname);
	}

	private void writeRcsAccNicknameToSettings() {
		mSettingsCtrl.set(ESetting.RcsAccountNickname, mRcsAccNickname);
	}
	
	/**
	 * checks if current chosen rcs account is set and correct in controller (rcs nickname)
	 * and if not sets to another if exists rcs account
	 * after this actions rcs account might change, so it returns true if RCS account changed
	 *                   
	 * @return true if rcs account nickname was changed (not that rcs account was changed entirely, but rather nickname)
	 */
	private boolean fixRcsAccount(){
		// With the RCS feature off, the nickname is left as it is and no change is reported.
		if (!mSettingsCtrl.getBool(ESetting.FeatureRCS)){
			Log.d(LOG_TAG, "setRcsAccount() - RCS Feature is not enabled");
			return false;
		}
		boolean changed = false;
		String oldRcsAccNickname = mRcsAccNickname;
		boolean doFix = false; 
		if(mRcsAccNickname == null || mRcsAccNickname.equals("")){
			doFix = true;
		}
		if(!doFix){
			Account rcsAcc = mAccountsCtrl.getAccount(mRcsAccNickname);
			// The current choice is replaced when the account is missing, is an Xmpp account, or
			// is not enabled.
			if(rcsAcc == null || rcsAcc.getType() == EAccountType.Xmpp || !rcsAcc.getAccountStatus().isEnabled()){
				doFix = true;
			}
		}
		if(doFix){
			mRcsAccNickname = "";
			// Picks the first enabled non-Xmpp account in getAccounts order; if none qualifies,
			// the nickname stays "".
			for (Account acc : mAccountsCtrl.getAccounts()){
				if(acc.getType() != EAccountType.Xmpp){
					if(acc.getAccountStatus().isEnabled()){
						mRcsAccNickname = acc.getStr(EAccSetting.Nickname);
						break;
					}
				}
			}
		}
		// mRcsAccNickname is non-null at this point; for example, an old value of null that
		// becomes "" still counts as a change.
		if(!mRcsAccNickname.equals(oldRcsAccNickname)){
			changed = true;
		}
		return changed;
	}
	
	private void fireOnRcsAccountChanged(final Account rcsAct) {
		if (rcsAct != null) {
			// When the cache accepts the new account, capabilities for all phones are requested
			// again to set their initial state.
			if(mCache.setRcsAccount(rcsAct)){
				//this sets initial caps for phones
				mController.getContactsCtrl().getEvents().requestAllPhonesRcsCapabilities();
			}
			// Connects or disconnects the discovery API to match the new account's registration
			// state.
			if (rcsAct.isRegistered()) {
				accountConnected(rcsAct);
			} else {
				accountDisconnected();
			}
		}
		// Observers are notified even when no RCS account exists, and in that case receive null.
		notifyObserver(new INotificationAction<IRcsCapabilityCtrlObserver>() {
			@Override
			public void execute(IRcsCapabilityCtrlObserver obs) {
				obs.onRcsAccountChanged(rcsAct);
			}
		});
	}
	
	@Override
	public Account getRcsAccount(){
    	Account result = null;
    	// Returns null when the feature is off or no nickname is chosen; otherwise the result
    	// comes from the accounts controller and may also be null.
    	if(!mSettingsCtrl.getBool(ESetting.FeatureRCS)){
    		Log.d(LOG_TAG, "getRcsAccount() - RCS Feature is not enabled");
    		return result;
    	}
    	
    	if(TextUtils.isEmpty(mRcsAccNickname)){
    		Log.w(LOG_TAG, "getRcsAccount() - Rcs account not defined.");
    		return result;
    	}
    	result = mAccountsCtrl.getAccount(mRcsAccNickname);
    	return result;
	}
	
	@Override
	public String getRcsAccountNickname(){
		return mRcsAccNickname;
	}
	
	@Override
	public boolean isRcsAccount(Account acc){
		if(!mSettingsCtrl.getBool(ESetting.FeatureRCS)){
    		Log.d(LOG_TAG, "getRcsAccountDomain() - RCS Feature is not enabled");
    		return false;
    	}
		// Accounts are matched to the RCS account by nickname equality only.
		return acc.getStr(EAccSetting.Nickname).equals(mRcsAccNickname);
	}
	
	@Override
	public void setRcsAccount(Account newRcsAct) {
		Log.d(LOG_TAG, "setRcsAccount(String nickname) called. Nickname: " + newRcsAct.getStr(EAccSetting.Nickname));
    	if(!mSettingsCtrl.getBool(ESetting.FeatureRCS)){
    		Log.d(LOG_TAG, "setRcsAccount() - RCS Feature is not enabled");
    		return;
    	}
		// The account is looked up by nickname so that only accounts known to the accounts
		// controller can be chosen; an unknown nickname leaves the current choice unchanged.
		Account acc = mAccountsCtrl.getAccount(newRcsAct.getStr(EAccSetting.Nickname));
		if (acc == null) {
			Log.e(LOG_TAG, "setRcsAccount() - could not find specified account: " + newRcsAct.getStr(EAccSetting.Nickname));
			return;
		}
		mRcsAccNickname = newRcsAct.getStr(EAccSetting.Nickname);
		writeRcsAccNicknameToSettings();
		// The account passed to observers is resolved again from the stored nickname, not taken
		// from the argument.
		fireOnRcsAccountChanged(getRcsAccount());
	}

}
