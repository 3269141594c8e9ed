/*
 * Merges a personal address book, fetched through a SOPI client, with the buddy list into one
 * friend map, runs global directory searches, and manages presence subscriptions for the friends.
 * Work starts when a SIP account registers while provisioning is logged in: the client is created,
 * this object is added as its handler, and address book updates arrive. Each update is diffed on a
 * background thread in reloadPabsData, which queues subscribe and unsubscribe work and then, on
 * the main thread, calls reloadBuddyList to rebuild mFriendsMap from mPabMap plus the buddies.
 * Friend list refresh requests set atomic flags and post one shared runnable to the main thread,
 * which rebuilds the friend data provider and notifies observers.
 */
package com.lanvino.common.controller.contact.genband;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Toast;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.IPresenceWatcherSubsObserver;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.common.sdkwrapper.PresenceWatcherSubsClient;
import com.lanvino.common.sdkwrapper.RegistrationManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.uireusable.dataprovider.IFilterableSimpleDataProvider;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.GenbandUtils;
import com.lanvino.common.util.genband.PabAvatarCache;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipGenbandSopiApi;
import com.rendator.sdk.SipPresenceCfgApi;
import com.rendator.sdk.android.SipPhoneAndroid;
import com.rendator.sdk.handler.SipGenbandSopiHandler;
import com.rendator.sdk.pb.Genbandsopi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves as its own events interface, since getEvents returns this. It also acts as handler for
 * SOPI callbacks and as observer of the presence, account, provisioning and buddy controllers and
 * of presence watcher subscriptions.
 */
public class GenbandContactCtrl extends RCtrlBase<IGenbandContactCtrlObserver, IGenbandContactCtrlEvents>
                implements IGenbandContactCtrlEvents, SipGenbandSopiHandler, IPresenceCtrlObserver,
                                   IAccountsCtrlObserver, IProvisioningCtrlObserver, IBuddyCtrlObserver, IPresenceWatcherSubsObserver

{
    //--- CONST
    private static final String     LOG_TAG = GenbandContactCtrl.class.getSimpleName();
    /**
     * Static and shared by all instances. initSubscription sets it to true as soon as any account
     * has a non-blank presence list URI, and this class never sets it back to false.
     */
    public static boolean PRESENCE_LIST_ENABLED = false;

    //--- controllers
    private IController              mController;
    private IAccountsCtrlActions    mAccountsCtrl;
    private ISettingsCtrlActions    mSettingsCtrl;
    private IBuddyCtrlEvents         mBuddyCtrl;
    private IImCtrlEvents           mImCtrl;
    private IPresenceCtrlEvents     mPresenceCtrl;

    //--- data
    private Context mContext;
    /**
     * Holds only address book entries, keyed by GenbandUtils.getFriendKey. reloadPabsData swaps in
     * a newly built map instead of editing the old one, so code that still holds the old reference
     * keeps a consistent view.
     */
    private ConcurrentHashMap<String, GenbandContactDataObject> mPabMap;
    /**
     * Upper bound on live SIP presence subscriptions. It is set to 99999 on registration, and
     * initSubscription only subscribes while mPresenceSubscrCounter is below it.
     */
    private int                                     mAccMaxSubsc;
    private Account                                 mGenbandAccount;
    /**
     * Counts successful sipSubscribe calls and is decremented when a SIP unsubscribe succeeds for
     * a subscribed contact. It is reset to 0 on registration, when a first address book arrives,
     * and when the friend list is cleaned.
     */
    private AtomicInteger                           mPresenceSubscrCounter = new AtomicInteger(0);
    private EProvisioningLoginState                 mLoginState;
    /**
     * Non-null while a LoadPabsDataThread is processing an address book.
     * onPersonalAddressBookUpdated ignores updates while it is set, and reloadPabsData clears it
     * on the main thread.
     */
    private Thread                                  mLoadingFriendsCdThread;
    /**
     * Sorted, de-duplicated result of the latest directory query. It is replaced by each accepted
     * result and cleared in place when the query becomes empty.
     */
    private ArrayList<GenbandContactDataObject>     mDirectorySearchData;
    /**
     * Friends shown to the user: address book entries plus buddies, keyed by friend key, with
     * buddies replacing address book entries that share a key. reloadBuddyList replaces the whole
     * map.
     */
    private ConcurrentHashMap<String, GenbandContactDataObject>  mFriendsMap;
    /**
     * Tracks the first address book load after registration: Uninitialised until an update
     * arrives, InProgress while it is processed, then Finished.
     */
    private FirstLoadingFriendsStatusType           mFirstLoadingFriendsStatus = FirstLoadingFriendsStatusType.Uninitialised;
    /**
     * Contacts waiting for their presence subscription to end. reloadPabsData and
     * unsubscribeFriendList fill it and drain it on background threads.
     */
    private ConcurrentHashMap<String, GenbandContactDataObject>  mFriendsToUnSubscribe;
    /**
     * Contacts waiting to be subscribed. reloadPabsData fills it, and the background unsubscribe
     * in unsubscribeFriendList clears it.
     */
    private ConcurrentHashMap<String, GenbandContactDataObject>  mFriendsToSubscribe;
    /**
     * Checked at each step of the subscribe and unsubscribe batch loops to break out early.
     * reloadPabsData resets it to false before starting a batch.
     */
    private boolean                                 mBatchSubscribeToStop;
    /**
     * True while a subscription batch runs. During that time onRemoteEndPresenceChanged updates
     * presence objects but does not notify observers. subscribeGdoList clears it briefly during
     * its pauses.
     */
    private boolean                                 mPreventRefresh;
    /**
     * False until the first address book after registration or cleanup has been processed. It
     * decides whether reloadPabsData treats the entries as a new book or diffs them against
     * mPabMap.
     */
    private boolean                                 mPabFriendsInitialised;
    /**
     * Substring that getFriendsList matches against first, last and display names. cleanFriendList
     * resets it to an empty string on logout.
     */
    private String                                  mFriendsSearchString;
    /**
     * Set when a directory query is sent. It is cleared by a result that matches the current query
     * or by any SOPI error.
     */
    private boolean                                 mDirectorySearchInProgress;
    /**
     * Last query passed to setDirectorySearchString. Results for any other query are discarded.
     */
    private String                                  mDirectorySearchString;
    private GbFriendDataProvider                    mFriendDataProvider;
    private GbDirectoryDataProvider                 mDirectoryDataProvider;
    /**
     * Message handed out once by getAndEraseErrorMessage, which clears it.
     */
    private String                                  errorMessage;
    /**
     * Set by unsubscribeFriendList and cleared by subscribeFriendList and at the end of
     * reloadPabsData.
     */
    private boolean                                 mAllFriendsUnsubscribedInBackground;
    /**
     * Guards reloadBuddyList against starting a second conversion thread while one is still
     * running.
     */
    private boolean                                 mReloadBuddyListThreadRunning;
    /**
     * Chooses which friends the friend data provider lists. Only ALL and ONLINE produce entries.
     */
    private EFriendFilterType                       mFriendFilterType;
    /**
     * Records that a refresh was asked for during the 300 ms delay window, so the delayed check
     * runs another refresh.
     */
    private AtomicBoolean                           friendsShouldBeUpdated  = new AtomicBoolean();
    /**
     * True when the friend list changed in structure rather than only in presence. The refresh
     * runnable uses it to choose between a full list update and a presence-only notification.
     */
    private AtomicBoolean                           friendsListChanged      = new AtomicBoolean();
    /**
     * True while the delay window opened by refreshFriendsListAndDelayCheck is active. Refresh
     * requests made during the window are deferred.
     */
    private AtomicBoolean                           isFriendsUpdateDelayed  = new AtomicBoolean();
    /**
     * Copied from the account's personal address book setting on registration. It gates address
     * book processing and friend subscriptions.
     */
    private boolean                                 mFriendsEnabled;
    /**
     * Copied from the account's global directory search setting. setDirectorySearchString ignores
     * queries while it is false.
     */
    private boolean                                 mDirectoryEnabled;

    /**
     * Created lazily on the first registration and destroyed in onDestroyCtrl. Public SOPI
     * wrappers check it together with mSopiHandle before calling.
     */
    private SipGenbandSopiApi     mSopiApi;
    /**
     * Client handle returned by createClient. The value -1 marks that no client exists, which
     * onDestroyCtrl sets.
     */
    private int                   mSopiHandle;
    /**
     * Obtained only when the feature is enabled, and it may be null if getInstance fails.
     */
    private PresenceWatcherSubsClient mPresenceWatcherSubs;

    /**
     * Caches the event interfaces of the other controllers and, only when the feature is enabled,
     * registers this object as their observer. All maps and both data providers are created in
     * every case.
     */
    public void onStartCtrl(IController aController, Context ctx)
    {
        mController = aController;
        mContext = ctx;

        mAccountsCtrl = mController.getAccountsCtrl().getEvents();
        mSettingsCtrl = mController.getSettingsCtrl().getEvents();
        mBuddyCtrl    = mController.getBuddyCtrl().getEvents();
        mPresenceCtrl = mController.getPresenceCtrl().getEvents();
        mImCtrl       = mController.getImCtrl().getEvents();

        if (mSettingsCtrl.genbandEnabled()) {
            mController.getPresenceCtrl().getObservable().attachObserver(this);
            mController.getAccountsCtrl().getObservable().attachObserver(this);
            mController.getProvisioningCtrl().getObservable().attachObserver(this);
            mController.getBuddyCtrl().getObservable().attachObserver(this);
            // Accepting friend requests and starting or stopping watcher subscriptions later go
            // through this client.
            mPresenceWatcherSubs = PresenceWatcherSubsClient.getInstance(mController);
            if (mPresenceWatcherSubs != null) {
                mPresenceWatcherSubs.attachObserver(this);
            }
            else {
                Log.e(LOG_TAG, "Failed to get instace of PresenceWatcherSubsClient");
            }
        }

        // The maps are created even when the feature is disabled, so the getters and onDestroyCtrl
        // can use them without null checks.
        mPabMap = new ConcurrentHashMap<String, GenbandContactDataObject>();
        mFriendsMap = new ConcurrentHashMap<String, GenbandContactDataObject>();
        mFriendsToSubscribe = new ConcurrentHashMap<String, GenbandContactDataObject>();
        mFriendsToUnSubscribe = new ConcurrentHashMap<String, GenbandContactDataObject>();
        mDirectorySearchData = new ArrayList<GenbandContactDataObject>();
        mFriendFilterType = EFriendFilterType.ALL;
        // The providers come last because their constructors read mFriendsMap, mFriendFilterType
        // and mDirectorySearchData through getListForProvider. Creating them earlier would find
        // those fields still null.
        mFriendDataProvider = new GbFriendDataProvider();
        mDirectoryDataProvider = new GbDirectoryDataProvider();
    }

    public void onReadyCtrl() {}

    /**
     * Tears down the SOPI client and detaches the observers attached in onStartCtrl, under the
     * same enabled check, then empties both friend maps.
     */
    public void onDestroyCtrl()
    {
        if (mSettingsCtrl.genbandEnabled()) {
            if (mSopiApi != null) {
                mSopiApi.destroy(mSopiHandle);
            }
            mSopiApi = null;
            // Resetting the handle to -1 makes later public SOPI calls return early instead of
            // using a destroyed client.
            mSopiHandle = -1;

            mController.getPresenceCtrl().getObservable().detachObserver(this);
            mController.getAccountsCtrl().getObservable().detachObserver(this);
            mController.getProvisioningCtrl().getObservable().detachObserver(this);
            mController.getBuddyCtrl().getObservable().detachObserver(this);
            if (mPresenceWatcherSubs != null) {
                mPresenceWatcherSubs.detachObserver(this);
            }
        }

        // The maps are cleared whether or not the feature was enabled, because onStartCtrl always
        // creates them.
        mPabMap.clear();
        mFriendsMap.clear();
    }


//----------------------------------------------------------------------------------------------------------
//   IGenbandContactCtrlEvents
//----------------------------------------------------------------------------------------------------------
    @Override
    public IGenbandContactCtrlEvents getEvents(){
        return this;
    }

    public IFilterableSimpleDataProvider<GenbandContactDataObject> getFriendsDataProvider() { return mFriendDataProvider; }

    public IFilterableSimpleDataProvider<GenbandContactDataObject> getDirectoryDataProvider() {
        return mDirectoryDataProvider;
    }

    /**
     * Rebuilds the provider at once for the new filter, then posts a refresh that marks the list
     * as changed so observers redraw it.
     */
    public void setFriendFilterType(EFriendFilterType aFriendFilterType) {
        mFriendFilterType = aFriendFilterType;
        mFriendDataProvider.updateList();
        refreshFriendListNow();
    }

    public EFriendFilterType getFriendFilterType() { return mFriendFilterType; }

    /**
     * Returns all friends, narrowed by the friend search string when one is set, and sorted.
     */
    @Override
    public List<GenbandContactDataObject> getFriendsList() {
        return getFriendsList(true, false);
    }

    /**
     * Returns only friends whose presence is neither offline nor unknown, still narrowed by the
     * search string.
     */
    public List<GenbandContactDataObject> getFriendsOnlineList() {
        return getFriendsList(false, false);
    }

    /**
     * Returns all friends sorted, without applying the friend search string.
     */
    public List<GenbandContactDataObject> getFriendsIgnoreSearchList() {
        return getFriendsList(true, true);
    }

    @Override
    public List<GenbandContactDataObject> getDirectorySearchList() {
        // Returns the live list, not a copy. Each accepted search result replaces the list, and an
        // empty query clears it in place.
        return mDirectorySearchData;
    }

    @Override
    public GenbandContactDataObject getContactByNickname(String nickname, String accId) {
        // Lookup is by friend key, so it finds both address book entries and buddies in
        // mFriendsMap.
        return getGContactByNickname(mFriendsMap, nickname, accId);
    }

    @Override
    public ArrayList<GenbandContactDataObject> getContactByAddress(String address, String accId) {
        // Matches on the primary contact only. Use getContactByAddressAndPhone to also match the
        // phone and fax fields.
        return getGContactByAddress(mFriendsMap, address, accId);
    }

    public  ArrayList<GenbandContactDataObject> getContactByAddressAndPhone(String address, String accId){
        return getGContactByAddressAndPhone(mFriendsMap, address, accId);
    }

    @Override
    public void setGenbandSubscription(SipAccount sipAccount, Account account) {

        mSopiApi = SipGenbandSopiApi.get(PhoneHolder.get());

        // Ties SOPI subscriptions to this registered SIP account's handle.
        mSopiApi.setSubscriptionHandler(sipAccount.handle());

        Genbandsopi.GenbandSopiClientSettings genbandSettings = new Genbandsopi.GenbandSopiClientSettings ();
        genbandSettings.setUsername(account.getStr (EAccSetting.UserName) +"@"+
                                    account.getStr (EAccSetting.Domain));
        genbandSettings.setPassword(account.getStr (EAccSetting.Password));
        // Only for one brand build, a fixed user agent string is sent to the server.
        if (Utils.getBrandName().equals("GENBAND-BTSpain")) {
            genbandSettings.setUserAgent("GENCom Android 3.1.0.1");
        }

        genbandSettings.setServerUrl(account.getStr(EAccSetting.GenbandAccSopiServer));
        genbandSettings.ignoreCertValidation(account.getBool (EAccSetting.GenbandAccIgnoreSopiCertVerify));
        mSopiHandle = mSopiApi.createClient(genbandSettings);

    }

    /**
     * Fills in derived fields and sends a new entry to the server. mPabMap is not changed here.
     * The method is synchronized on this controller, like the other address book mutators and
     * subscribeGdoList, so it never runs alongside them.
     */
    @Override
    public synchronized void addAddressBookEntry(GenbandContactDataObject gContactDo) {
        try {
            // Returns before sending and without a refresh when no client exists.
            if(mSopiHandle == -1 || mSopiApi == null) {
                return;
            }
            Log.d(LOG_TAG, "addAddrBookEntry " + gContactDo.getName());
            if (mGenbandAccount == null) {
                Log.e(LOG_TAG, "addAddrBookEntry error, no genband account");
                return;
            }
            // The account id is taken from the current account's nickname so the entry's friend
            // key and its address lookups match that account.
            gContactDo.setAccountId(mGenbandAccount.getStr(EAccSetting.Nickname));

            // An empty name is built from first and last name: "Ann" and null give "Ann " trimmed
            // to "Ann". With both null the name becomes an empty string.
            if(TextUtils.isEmpty(gContactDo.getName())){
                StringBuilder strBuilder = new StringBuilder();
                if(gContactDo.getFirstName() != null){
                    strBuilder.append(gContactDo.getFirstName()).append(" ");
                }
                if(gContactDo.getLastName() != null){
                    strBuilder.append(gContactDo.getLastName());
                }
                gContactDo.setName(strBuilder.toString().trim());
            }
            // With no primary contact, the first non-empty of home, business and mobile number is
            // used. If all three are empty, the primary contact stays empty.
            if (TextUtils.isEmpty(gContactDo.getPrimaryContact())) {
                if (!TextUtils.isEmpty(gContactDo.getHomePhoneNumber())) {
                    gContactDo.setPrimaryContact(gContactDo.getHomePhoneNumber());
                }
                else if (!TextUtils.isEmpty(gContactDo.getBusinessPhoneNumber())) {
                    gContactDo.setPrimaryContact(gContactDo.getBusinessPhoneNumber());
                }
                else if (!TextUtils.isEmpty(gContactDo.getMobile())) {
                    gContactDo.setPrimaryContact(gContactDo.getMobile());
                }
            }
            else {
                boolean showUriDomain = mSettingsCtrl.getBool(ESetting.ShowUriDomain);
                if (showUriDomain && !gContactDo.getPrimaryContact().contains("@")) {
                    gContactDo.setPrimaryContact(gContactDo.getPrimaryContact() + "@"
                            + mGenbandAccount.getStr(EAccSetting.Domain));
                }
            }
            // A directory contact that the user adds becomes a personal address book entry.
            if (gContactDo.getType() == GenbandContactDataObject.ContactType.eGab) {
                gContactDo.setType(GenbandContactDataObject.ContactType.ePab);
            }

            Genbandsopi.AddressBookEntry adrBookEntry = GenbandContactDataConversion.getAddressBookEntry(gContactDo);
            mSopiApi.addAddressBookEntry(mSopiHandle, adrBookEntry);
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "addAddrBookEntry error: "+ e.getMessage());
            mSopiApi.requestAddressBook(mSopiHandle);
        }
        // Reached after a send or a caught failure. The early returns above skip the refresh.
        refreshFriendListNow();
    }

    /**
     * Runs modifyAddrBookEntry on a new thread per call. That method is synchronized, so
     * concurrent edits run one after another.
     */
    @Override
    public void modifyAddressBookEntryService(final String nickName,
                                              final GenbandContactDataObject gContactDo) {

        if (mSopiHandle == -1 || mSopiApi == null) {
            return;
        }
        Runnable modifyEntryRunnable = new Runnable() {

            @Override
            public void run() {
                modifyAddrBookEntry(nickName, gContactDo);
            }
        };

        new Thread(modifyEntryRunnable, "ModAddrBookEntryThread").start();
    }

    /**
     * Runs deleteAddrBookEntry on a new thread per call. Like the modify path, it does nothing
     * when no client exists.
     */
    @Override
    public void deleteAddressBookEntryService(final GenbandContactDataObject dataObject) {

        if (mSopiHandle == -1 || mSopiApi == null) {
            return;
        }
        Runnable delEntryRunnable = new Runnable() {

            @Override
            public void run() {
                deleteAddrBookEntry(dataObject);
            }
        };

        new Thread(delEntryRunnable, "DelAddrBookEntryThread").start();
    }

    /**
     * Subscribes presence for every friend on a background thread, then starts presence watcher
     * subscriptions for each account that has the feature enabled. It returns at once when friends
     * are disabled or the map is empty.
     */
    @Override
    public void subscribeFriendList() {
        Log.d(LOG_TAG, "subscribeFriendList");
        if (mFriendsMap == null || mFriendsMap.isEmpty() || !mFriendsEnabled) {
            return;
        }

        Runnable subscribeRunnable = new Runnable() {

            @Override
            public void run() {
                subscribeGdoList(mFriendsMap.values());
            }
        };

        new Thread(subscribeRunnable, "SubscFriendsThread").start();
        // The flag is cleared as soon as the thread starts, not when the subscriptions finish.
        mAllFriendsUnsubscribedInBackground = false;
        List<Account> pwaAccounts = mAccountsCtrl.getAccountsWithEnabledPWA();
        for(Account account : pwaAccounts){
            mPresenceWatcherSubs.startPresenceWatcherSubscription(account);
        }
    }

    @Override
    public void unsubscribeFriendList(boolean dueToBG) {
        Log.d(LOG_TAG, "unsubscribeFriendList; dueToBG =" + dueToBG);
        // Every friend is queued before the check, so the check only stops the work when
        // mFriendsMap is empty.
        mFriendsToUnSubscribe.putAll(mFriendsMap);
        if (mFriendsToUnSubscribe == null || mFriendsToUnSubscribe.isEmpty()) {
            return;
        }
        // Copied into a final local because the anonymous Runnable below reads it.
        final boolean backgroundDueTo = dueToBG;

        Runnable unsubscribeRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    HashMap<String, Account> accMap = new HashMap<String, Account>();
                    // Clearing pending subscriptions keeps a later reloadPabsData batch from
                    // subscribing friends that are being unsubscribed here.
                    mFriendsToSubscribe.clear();
                    for (GenbandContactDataObject contact: mFriendsToUnSubscribe.values()) {
                        // XMPP entries are skipped and stay in the queue. Each other entry ends
                        // its subscription only if subscribed, and is then dequeued.
                        if (contact.getType() != GenbandContactDataObject.ContactType.eXmpp) {
                            if (contact.isSubscribed()) {
                                // Passing the dueToBG flag keeps the last known presence for
                                // presence list accounts when the unsubscribe is caused by going
                                // to the background. See endSubscription.
                                endSubscription(contact, accMap, backgroundDueTo);
                            }
                            mFriendsToUnSubscribe.remove(GenbandUtils.getFriendKey(contact));
                        }
                    }
                    Log.d(LOG_TAG, " done unsubscribeFriendList ");
                }
            }
        };

        new Thread(unsubscribeRunnable, "UnsubscFriendListThread").start();
        Log.d(LOG_TAG, "unsubscribeFriendList end =" + backgroundDueTo);

        // Watcher subscriptions stop right away on the calling thread, while the SIP unsubscribes
        // continue in the background.
        if (mPresenceWatcherSubs != null) {
            mPresenceWatcherSubs.stopPresenceWatcherSubscription();
        }

        mAllFriendsUnsubscribedInBackground = true;

    }

    @Override
    public boolean getAllFriendsUnsubscribedInBackground() {
        return mAllFriendsUnsubscribedInBackground;
    }

    /**
     * Converts every buddy to a data object on a background thread, then on the main thread builds
     * a new friend map: address book entries first, then buddies, which replace entries with the
     * same key.
     */
    @Override
    public void reloadBuddyList() {
        if (mReloadBuddyListThreadRunning){
            return;
        }
        Runnable runnable = new Runnable() {
            final ArrayList<GenbandContactDataObject> buddiesList = new ArrayList<GenbandContactDataObject>();

            @Override
            public void run() {
                // The flag is set inside the new thread, so it blocks further reloads only once
                // this thread has started.
                mReloadBuddyListThreadRunning = true;
                Log.d(LOG_TAG, "reloadBuddyList start");
                for (Buddy buddy : Controllers.get().buddy.getListOfAllBuddies()) {
                    GenbandContactDataObject newContactData = GenbandContactDataConversion.getDataObject(buddy);
                    buddiesList.add(newContactData);
                }
                Log.d(LOG_TAG, "reloadBuddyList end, no of buddies: " + buddiesList.size());

                Threading.executeOnMainThread(new Runnable() {
                    public void run() {
                        mReloadBuddyListThreadRunning = false;
                        // A fresh map is filled and then swapped in, so readers see either the old
                        // map or the complete new one.
                        ConcurrentHashMap<String, GenbandContactDataObject> newFriendMap = new ConcurrentHashMap<String, GenbandContactDataObject>();
                        newFriendMap.putAll(mPabMap);
                        for (GenbandContactDataObject gcdo : buddiesList) {
                            String key = GenbandUtils.getFriendKey(gcdo);
                            newFriendMap.put(key, gcdo);
                        }

                        mFriendsMap = newFriendMap;
                        // The provider is rebuilt before the posted refresh, so observers read the
                        // new list.
                        mFriendDataProvider.updateList();

                        refreshFriendListNow();
                    }
                });
            }
        };
        new Thread(runnable, "ReloadBuddyListThread").start();
    }

    @Override
    public String getFriendsSearchString() {
        return mFriendsSearchString;
    }

    @Override
    public void setFriendsSearchString(String searchString) {
        mFriendsSearchString = searchString;
    }

    /**
     * Does nothing when directory search is disabled or the query has not changed. An empty query
     * clears the results and notifies observers at once. A non-empty query is sent asynchronously
     * for up to 100 entries, and the answer arrives in onGlobalAddressBookSearchResult.
     */
    @Override
    public void setDirectorySearchString(String searchString) {

        if(!mDirectoryEnabled){
            Log.w(LOG_TAG, "setDirectorySearchString - directory disabled! Ignore search.");
            return;
        }

        if(!TextUtils.equals(searchString, mDirectorySearchString)) {
            mDirectorySearchString = searchString;
            if (TextUtils.isEmpty(mDirectorySearchString)) {
                mDirectorySearchData.clear();
                fireOnDirectorySearchListUpdated();
            } else {
                // Without a client, the query is stored but nothing is sent and the in-progress
                // flag stays unchanged.
                if (mSopiHandle != -1 && mSopiApi != null) {
                    mDirectorySearchInProgress = true;
                    mSopiApi.searchGlobalDirectory(mSopiHandle, mDirectorySearchString, 100);
                }
            }
        }
    }

    @Override
    public boolean isDirectorySearchInProgress() {
        // Reports false once the query is empty, even if a request is still outstanding.
        return mDirectorySearchInProgress && !TextUtils.isEmpty(mDirectorySearchString);
    }

    /**
     * One-shot read: a second call returns null until a new message is set.
     */
    @Override
    public String getAndEraseErrorMessage() {
        String retStr = errorMessage;
        errorMessage = null;
        return retStr;
    }

    /**
     * True only between the first address book update after registration and the end of its
     * processing, and only when friends are enabled.
     */
    public boolean isFirstLoadingFriends() {
        return mFriendsEnabled && mFirstLoadingFriendsStatus == FirstLoadingFriendsStatusType.InProgress;
    }

    /**
     * True once a first address book has been processed since the last reset and friends are
     * enabled.
     */
    public boolean areFriendsLoaded() {
        return mPabFriendsInitialised && mFriendsEnabled;
    }

    /**
     * Always returns false.
     */
    public boolean subscribeNativeNumbers(Map<Integer, List<PhoneNumber>> collectedContacts) throws GenbandException {
        return false;
    }

    /**
     * Always returns false.
     */
    public boolean isCommunityNumber(int cid) { return false; }

    /**
     * Finds the phone type label of a number that belongs to the friend. It builds a candidate
     * list from the friend's plain phone numbers, its softphones and its SIP address, which gets
     * subtype 0. It returns the subtype string of the first candidate whose number equals the
     * input exactly, or "" if none matches or the input is empty or null.
     */
    public String getPhoneTypeForGenbandFriend(String number, GenbandContactDataObject gContactDo) {

        if (gContactDo == null || TextUtils.isEmpty(number)) {
            Log.e(LOG_TAG, "getPhoneTypeForGenbandFriend error, number is null/empty or gcontact is null");
            return "";
        }

        ContactFullInfo contact = GenbandContactDataConversion.getFriendsContactFullInfo(gContactDo);

        ArrayList<PhoneNumber> phonesList = new ArrayList<PhoneNumber>();
        for (PhoneNumber tPhone : contact.getPhones()) {
            // Only entries whose main type is ePhoneNumber are taken from the phone list.
            // Softphones are added from their own list below.
            if (tPhone.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber) {
                phonesList.add(tPhone);
            }
        }
        for (PhoneNumber tPhone : contact.getSoftphones()) {
            phonesList.add(tPhone);
        }
        if (!TextUtils.isEmpty(contact.getSipAddress())) {
            PhoneNumber phone = new PhoneNumber();
            phone.setMainType(PhoneNumber.EPhoneNumberType.eSipAddress);
            phone.setSubType(0);
            phone.setNumber(contact.getSipAddress());
            phonesList.add(phone);
        }
        for (PhoneNumber phoneNum: phonesList) {
            if (TextUtils.equals(number, phoneNum.getNumber())) {
                return phoneNum.getSubTypeString();
            }
        }

        return "";
    }

    @Override
    public void acceptFriend(String account_uri, String watcher_uri){
            mPresenceWatcherSubs.acceptSubscription(account_uri,watcher_uri);
    }

    @Override
    public void rejectFriend(String uri){
            mPresenceWatcherSubs.rejectSubscription(uri);
    }

//--------------------------------------------------------------------------------------------------------------
//   SipGenbandSopiHandler
//-------------------------------------------------------------------------------------------------------------
    @Override
    public int onPersonalAddressBookUpdated(SipGenbandSopiApi sipGenbandSopiApi,
                                            Genbandsopi.GenbandSopiEvents.PersonalAddressBookUpdated personalAddressBookUpdated) {
        Log.d(LOG_TAG, "onPersonalAddressBookUpdated, count: "
                                +personalAddressBookUpdated.getAddressBookUpdatedEvent().getAddressEntriesCount());
        if(mFriendsEnabled && mLoadingFriendsCdThread == null) {
            // Without a registered account there is no account id to key entries by, so the update
            // is skipped.
            if (mGenbandAccount == null) {
                Log.e(LOG_TAG, "onPersonalAddressBookUpdated error, no genband account");
            } else {
                String accId = mGenbandAccount.getStr(EAccSetting.Nickname);

                if (mFirstLoadingFriendsStatus == FirstLoadingFriendsStatusType.Uninitialised) {
                    mFirstLoadingFriendsStatus = FirstLoadingFriendsStatusType.InProgress;
                }
                refreshFriendListNow();

                final ArrayList<GenbandContactDataObject> freshPabList =
                        GenbandContactDataConversion.getDataObjectList(personalAddressBookUpdated
                                .getAddressBookUpdatedEvent().getAddressEntriesList(), accId, true);

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        reloadPabsData(freshPabList);
                    }
                };

                // Assigned before start, so a second update arriving on this callback path already
                // sees a non-null thread and is ignored.
                mLoadingFriendsCdThread = new Thread(runnable, "LoadPabsDataThread");
                mLoadingFriendsCdThread.start();
            }
        }
        return 0;
    }

    @Override
    public int onPersonalAddressBookGroupsUpdated(SipGenbandSopiApi sipGenbandSopiApi,
                                                  Genbandsopi.GenbandSopiEvents.PersonalAddressBookGroupsUpdated personalAddressBookGroupsUpdated) {
        Log.d(LOG_TAG, "onPersonalAddressBookGroupsUpdated, count: "
                                +personalAddressBookGroupsUpdated.getAddressBookGroupsUpdatedEvent().getGroupsCount());
        return 0;
    }

    /**
     * Accepts results only for the current non-empty query, which discards late answers to older
     * queries. Accepted entries are converted, de-duplicated, sorted and published. The return
     * value is the number of published entries, or 0 when the result is skipped.
     */
    @Override
    public int onGlobalAddressBookSearchResult(SipGenbandSopiApi api, Genbandsopi.GenbandSopiEvents.GlobalAddressBookSearchResult searchResult) {
        int i = 0;
        String searchStr = searchResult.getSearchGlobalAddressBookResultEvent().getSearchQuery();
        if(TextUtils.isEmpty(mDirectorySearchString) || !TextUtils.equals(mDirectorySearchString, searchStr)){
            Log.d(LOG_TAG, "onGlobalAddressBookSearchResult - skip directory search refresh, entered: '"
                    + mDirectorySearchString + "' retrieved results for: '" + searchStr + "'");
        }else{
            // Only an accepted result clears the in-progress flag. A discarded one leaves it set
            // for the current query.
            mDirectorySearchInProgress = false;
            Log.d(LOG_TAG, "onGlobalAddressBookSearchResult, search: '" + mDirectorySearchString +
                    "' count: " +searchResult.getSearchGlobalAddressBookResultEvent().getAddressBookEntryCount());
            if (mGenbandAccount == null) {
                Log.e(LOG_TAG, "onGlobalAddressBookSearchResult error, no genband account");
            } else {
                String accId = mGenbandAccount.getStr(EAccSetting.Nickname);
                List<Genbandsopi.AddressBookEntry> abeList = searchResult
                        .getSearchGlobalAddressBookResultEvent()
                        .getAddressBookEntryList();
                ArrayList<GenbandContactDataObject> searchList = GenbandContactDataConversion.getDataObjectList(
                        abeList, accId, false);

                // The HashSet removes entries that are equal according to the data object's equals
                // and hashCode. Because it loses the order, the list is sorted again.
                HashSet<GenbandContactDataObject> set = new HashSet<GenbandContactDataObject>();
                set.addAll(searchList);
                searchList.clear();
                searchList.addAll(set);
                Collections.sort(searchList);
                mDirectorySearchData = searchList;
                fireOnDirectorySearchListUpdated();
                i = mDirectorySearchData.size();
            }
        }
        return i;
    }

    @Override
    public int onGetAuthorizedUsers(SipGenbandSopiApi sipGenbandSopiApi, Genbandsopi.GenbandSopiEvents.GetAuthorizedUsers getAuthorizedUsers) {
        return 0;
    }

    @Override
    public int onGetBannedUsers(SipGenbandSopiApi sipGenbandSopiApi, Genbandsopi.GenbandSopiEvents.GetBannedUsers getBannedUsers) {
        return 0;
    }

    @Override
    public int onGetPoliteBlockedUsers(SipGenbandSopiApi sipGenbandSopiApi, Genbandsopi.GenbandSopiEvents.GetPoliteBlockedUsers getPoliteBlockedUsers) {
        return 0;
    }

    /**
     * Any SOPI error ends the directory search in progress, so the UI stops waiting, and the error
     * text is shown in a long toast.
     */
    @Override
    public int onError(SipGenbandSopiApi api, Genbandsopi.GenbandSopiEvents.onErrorEvent event) {
        Log.d(LOG_TAG, "onError - " + event.getErrorText());
        mDirectorySearchInProgress = false;
        Toast.makeText(mContext,event.getErrorText(),Toast.LENGTH_LONG).show();
        return 0;
    }

    // ----------------------------------------------------------------------------
    // IPresenceCtrlObserver
    // ----------------------------------------------------------------------------

    @Override
    public void onRemoteEndPresenceChanged(String aAccountId, String remoteAddr,
            Presence.EPresenceStatus newPresenceStat, String presenceNote) {

        // Rejects calls with an empty account id, an empty address or a null status, since the
        // address lookup needs both strings.
        if(TextUtils.isEmpty(aAccountId) || TextUtils.isEmpty(remoteAddr)
                || newPresenceStat == null){
            Log.e(LOG_TAG, "onPresenceStatusChanged error, acc is null or addr is null/empty or presence is null");
            return;
        }
        boolean modified = false;

        // Several friends can share one primary contact, so every match for this account is
        // updated.
        ArrayList<GenbandContactDataObject> gContactList = getContactByAddress(remoteAddr, aAccountId);

        for (GenbandContactDataObject gcdo: gContactList) {
            // Only buddies that already hold a Presence object are updated. Non-buddies and
            // unsubscribed entries are left alone.
            if (gcdo.isBuddy() && gcdo.getPresence() != null) {
                // Updates when the status differs, when a non-empty note differs from the current
                // real note, or when the last change was under 200 ms ago. For example, the same
                // status with an empty note 150 ms after the last change still updates, while the
                // same inputs 250 ms later do not.
                if ((gcdo.getPresence().getStatus() != newPresenceStat) ||
                    (!TextUtils.isEmpty(presenceNote) &&
                        !TextUtils.equals(gcdo.getPresence().getRealPresenceNote(), presenceNote)) ||
                        ((System.currentTimeMillis() - gcdo.getPresence().getLastPresenceChangeTime()) < 200)) {
                    // Exceptions from the presence setters are swallowed, but the contact still
                    // counts as modified.
                    try {
                        gcdo.getPresence().setStatus(newPresenceStat);
                        gcdo.getPresence().setPresenceNote(presenceNote);
                    } catch (Exception e) {}
                    modified = true;
                }
            }
        }

        // Passes false so presence-only changes produce a presence notification, unless a
        // structural change is already pending. Batches suppress it through mPreventRefresh.
        if (modified && !mPreventRefresh) {
            fireOnFriendsContactListUpdated(false);
        }
    }

    @Override
    public void onPresenceUpdate(Presence presence){}


    // ----------------------------------------------------------------------------
    // IAccountsCtrlObserver
    // ----------------------------------------------------------------------------

    public void onAccountsChanged(AccountsChangeInfo changes){}

    public void onPrimaryAccountChanged(Account account){}

    /**
     * Reacts only to SIP accounts. When one registers while provisioning is logged in, it becomes
     * the current account, friend state is reset, the SOPI client is created once, and the address
     * book is subscribed if enabled. Unregistered, disabled, deregistered and failed states
     * disconnect it.
     */
    public void onAccountStatusChanged(Account acc) {
        Log.d(LOG_TAG, "onAccountStatusChanged " + acc.getAccountStatus().toString());

        if(acc.getType() == EAccountType.Sip) {
            if (acc.getAccountStatus().isRegistered() && mLoginState == EProvisioningLoginState.LoggedIn) {

                Log.d(LOG_TAG, "onAccountStatusChanged primary account " + acc.getStr(EAccSetting.Nickname) + " registered");
                mGenbandAccount = acc;
                // Resetting these makes the next address book update take the first-load path in
                // reloadPabsData.
                mPabFriendsInitialised = false;
                mFirstLoadingFriendsStatus = FirstLoadingFriendsStatusType.Uninitialised;
                mPresenceSubscrCounter.set(0);
                mFriendsEnabled = acc.getBool(EAccSetting.GenbandAccEnablePersonalAddressBook);
                mDirectoryEnabled = acc.getBool(EAccSetting.GenbandAccEnableGlobalDirectorySearch);
                // Effectively removes the subscription cap for this account.
                mAccMaxSubsc = 99999;


                SipAccount sipAccount = SipStackManager.getInstance().getRegistrationManager().getSipAccount(acc);
                // The client is created only on the first registration. Later registrations reuse
                // it until onDestroyCtrl clears it.
                if (mSopiApi == null) {
                    setGenbandSubscription(sipAccount, acc);
                }
                // Checking first avoids adding this handler twice, which would deliver each SOPI
                // event twice.
                if (!mSopiApi.getHandlers().contains(this)) {
                    mSopiApi.addHandler(this);
                }
                // The address book subscription and the SIP presence model change happen only when
                // the personal address book is enabled.
                if(mFriendsEnabled) {
                    mSopiApi.subscribe(mSopiHandle, sipAccount.handle());

                    SipPhoneAndroid ph = PhoneHolder.get();
                    SipPresenceCfgApi api = SipPresenceCfgApi.get(ph);
                    if (api != null) {
                        api.setSipPresenceModel(1);
                    }
                }
            }
            else if ((acc.getAccountStatus() == EAccountStatus.Unregistered)      ||
                    (acc.getAccountStatus() ==  EAccountStatus.Disabled)          ||
                    (acc.getAccountStatus() ==  EAccountStatus.Deregistered)      ||
                    (acc.getAccountStatus() ==  EAccountStatus.RegistrationFailed)) {

                accountDisconnected();
            }

            // Only the disabled state also drops cached avatars. The other disconnect states keep
            // them.
            if (acc.getAccountStatus() == EAccountStatus.Disabled) {
                PabAvatarCache.clearCache();
            }
        }
    }

    /**
     * Clears the current account, ends friend subscriptions, drops address book friends but keeps
     * XMPP buddies, then stops the SOPI address book subscription and detaches the handler.
     */
    private void accountDisconnected() {

        mGenbandAccount = null;
        // This must come before cleanFriendList, because it copies mFriendsMap into the
        // unsubscribe queue on this thread, and cleanFriendList then removes those entries from
        // the map.
        unsubscribeFriendList(false);
        cleanFriendList(true);
        refreshFriendListNow();
        if (mSopiApi != null) {
            mSopiApi.unsubscribe(mSopiHandle);
            if (mSopiApi.getHandlers().contains(this)) {
                mSopiApi.removeHandler(this);
            }
        }

    }

    public void onAccountVMNumberChanged(VoiceMail vmAccount){}
    public void onVpnConnectionFailed(int errCode, String errMsg){}

    /**
     * The stored state gates the registration path in onAccountStatusChanged. Logging out removes
     * every friend, including XMPP buddies and the search string, and clears cached avatars.
     */
    @Override
    public void onProvisioningLoginStateChanged(EProvisioningLoginState loginState) {
        mLoginState = loginState;
        if(loginState == EProvisioningLoginState.LoggedOut){
            cleanFriendList(false);
            PabAvatarCache.clearCache();
        }
    }

    public void onProvisioningError(ProvisioningError error){}

//------------------------------------------------------------------------------------------------------
// IBuddyCtrlObserver
//------------------------------------------------------------------------------------------------------
    @Override
    public void onBuddyListUpdated(){
        // Buddy updates are ignored unless the feature is enabled, since the merge relies on the
        // observers attached in onStartCtrl.
        if(mSettingsCtrl.genbandEnabled()){
            reloadBuddyList();
        }
    }

    @Override
    public void onBuddyPresenceChanged(Presence presence) {}

    @Override
    public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType) {}

    /**
     * New requests switch the filter to REQUESTS. Having no requests at all switches back to ALL.
     * Any other mix keeps the current filter: 0 new and 3 total changes nothing.
     */
    @Override
    public void onBuddyRequestNumberChanged(int newRequestsCounter, int allRequestsCounter) {
        if (newRequestsCounter > 0) {
            setFriendFilterType(EFriendFilterType.REQUESTS);
        }
        else if (allRequestsCounter == 0){
            setFriendFilterType(EFriendFilterType.ALL);
        }
    }

//------------------------------------------------------------------------------------------------------
// IPresenceWatcherSubsObserver
//------------------------------------------------------------------------------------------------------
    @Override
    public void onPresenceWatcherListChanged(int accId, String displayName) {}

    @Override
    public void onSubscriptionRequest() {}


//------------------------------------------------------------------------------------------------------
// Private methods
//------------------------------------------------------------------------------------------------------
    private Account getAccountFromUri(String address) {
        // Returns the first account whose Domain setting equals the address's domain, or null when
        // the address has no domain or no account matches.
        Account account = null;
        IImCtrlEvents.SplittedAddress splittedAddr = new IImCtrlEvents.SplittedAddress(address);
        if(splittedAddr.hasDomain()){
            String accDomain = splittedAddr.Domain;
            for(Account accTmp : mAccountsCtrl.getAccounts()){
                if(TextUtils.equals(accTmp.getStr(EAccSetting.Domain),
                                                                    accDomain)){
                    account = accTmp;
                    break;
                }
            }
        }
        return account;
    }

    /**
     * Resolves the primary account and throws if there is none.
     */
    private Account getGenbandAccount() throws GenbandException {
        return getGenbandAccount(null, null);
    }

    /**
     * Resolves by nickname without the per-batch cache, falling back to the primary account when
     * the nickname is empty.
     */
    private Account getGenbandAccount(String accNick) throws GenbandException {
        return getGenbandAccount(accNick, null);
    }

    /**
     * An empty nickname picks the primary account. Otherwise the cache map is checked before the
     * accounts controller. A found account is cached under its own nickname, so later calls in one
     * batch skip the controller. A null result throws GenbandException instead of returning null.
     */
    private Account getGenbandAccount(String accNick,
            HashMap<String,Account> accMap) throws GenbandException {

        Account gAccount;

        if (TextUtils.isEmpty(accNick)) {
                gAccount = mAccountsCtrl.getPrimaryAccount();
        }
        else {
            if (accMap != null && accMap.containsKey(accNick)) {
                    gAccount = accMap.get(accNick);
            }
            else {
                gAccount = mAccountsCtrl.getAccount(accNick);
            }
        }

        if (accMap != null && gAccount != null) {
            if (!accMap.containsKey(gAccount.getStr(EAccSetting.Nickname))) {
                accMap.put(gAccount.getStr(EAccSetting.Nickname), gAccount);
            }
        }

        if (gAccount == null) {
            throw new GenbandException("Account does not exist. accNick="+accNick);
        }

        return gAccount;
    }

    /**
     * Builds the friend data provider's list from the filter type, without the search string: ALL
     * copies every friend and ONLINE keeps friends with a presence that is neither offline nor
     * unknown. Any other filter type yields an empty list. The result is sorted by the data
     * object's natural order.
     */
    private List<GenbandContactDataObject> getFriendsList_() {
        List<GenbandContactDataObject> retLst;

        if(mFriendFilterType == EFriendFilterType.ALL) {
            retLst = new ArrayList<GenbandContactDataObject>(mFriendsMap.values());
        } else if (mFriendFilterType == EFriendFilterType.ONLINE){
            retLst = new ArrayList<GenbandContactDataObject>();
            for (GenbandContactDataObject gContactDo: mFriendsMap.values()) {
                Presence presence = gContactDo.getPresence();
                if (presence != null && !Presence.isOfflineOrUnknown(presence.getStatus())) {
                    retLst.add(gContactDo);
                }
            }
        } else {
            retLst = new ArrayList<GenbandContactDataObject>();
        }

        Collections.sort(retLst);

        return retLst;
    }

    /**
     * Uses the friend search string only when it is set and ignoreSearch is false. getAll false
     * keeps only online friends: with the search active, offline or presence-less friends are
     * skipped before matching. The result is always a new sorted list.
     */
    private List<GenbandContactDataObject> getFriendsList(boolean getAll, boolean ignoreSearch) {
        List<GenbandContactDataObject> retLst;

        if (ignoreSearch || TextUtils.isEmpty(mFriendsSearchString)) {
            if(getAll) {
                retLst = new ArrayList<GenbandContactDataObject>(mFriendsMap.values());
            } else {
                retLst = new ArrayList<GenbandContactDataObject>();
                for (GenbandContactDataObject gContactDo: mFriendsMap.values()) {
                    Presence presence = gContactDo.getPresence();
                    if (presence != null && !Presence.isOfflineOrUnknown(presence.getStatus())) {
                        retLst.add(gContactDo);
                    }
                }
            }
        }else {
            retLst = new ArrayList<GenbandContactDataObject>();
            for (GenbandContactDataObject gContactDo: mFriendsMap.values()){
                if (!getAll) {
                    Presence presence = gContactDo.getPresence();
                    if (presence == null || Presence.isOfflineOrUnknown(presence.getStatus())) {
                        continue;
                    }
                }
                if(isMatchingSearchedFilter(gContactDo)){
                    retLst.add(gContactDo);
                }
            }
        }

        Collections.sort(retLst);

        return retLst;
    }

    /**
     * Case-insensitive substring match of the search string against first name, last name and
     * display name, lowercased with Locale.US. It is only called once the caller has checked that
     * the search string is not empty.
     */
    private boolean isMatchingSearchedFilter(GenbandContactDataObject gContactDo) {

        return ((gContactDo.getFirstName() != null &&
                gContactDo.getFirstName().toLowerCase(Locale.US).contains(mFriendsSearchString.toLowerCase(Locale.US)))||
                (gContactDo.getLastName() != null &&
                 gContactDo.getLastName().toLowerCase(Locale.US).contains(mFriendsSearchString.toLowerCase(Locale.US))) ||
                (gContactDo.getName() != null &&
                 gContactDo.getName().toLowerCase(Locale.US).contains(mFriendsSearchString.toLowerCase(Locale.US)))
                );
    }

    /**
     * Expects a query that is already lowercased, as performFiltering supplies. The names are
     * lowercased with the default locale.
     */
    private boolean isMatchingFilter(GenbandContactDataObject gContactDo, String query){
        return ((gContactDo.getFirstName() != null && gContactDo.getFirstName().toLowerCase().contains(query))||
                (gContactDo.getLastName() != null && gContactDo.getLastName().toLowerCase().contains(query))||(gContactDo.getName() != null && gContactDo.getName().toLowerCase().contains(query)));
    }

    /**
     * A direct key lookup built from the account id and nickname. It returns null for an empty
     * map, an empty argument or a missing key.
     */
    private GenbandContactDataObject getGContactByNickname
    (ConcurrentHashMap<String, GenbandContactDataObject> map,
            String nickname, String accId) {
        GenbandContactDataObject object=null;

        if(!map.isEmpty()){
            if(!TextUtils.isEmpty(nickname) && !TextUtils.isEmpty(accId)) {
                String fKey = GenbandUtils.getFriendKey(accId, nickname);
                if (map.containsKey(fKey)) {
                    object = map.get(fKey);
                }
            }
        }

        return object;
    }

    /**
     * Matches entries whose primary contact equals the address for the given account. A missing
     * account id is taken from the account whose domain matches the address. If none is found, the
     * result is empty. A new list is always returned, possibly empty.
     */
    private ArrayList<GenbandContactDataObject> getGContactByAddress(
            ConcurrentHashMap<String, GenbandContactDataObject> map,
            String addr, String accId) {
        ArrayList<GenbandContactDataObject> cList = new ArrayList<GenbandContactDataObject>();

        if(map != null && !map.isEmpty()) {
            if (!TextUtils.isEmpty(addr)) {

                if (TextUtils.isEmpty(accId)) {
                    Account acc = getAccountFromUri(addr);
                    if (acc != null) {
                        accId = acc.getStr(EAccSetting.Nickname);
                    }

                   if (TextUtils.isEmpty(accId)) {
                       return cList;
                   }
                }

                for (GenbandContactDataObject gcdo : map.values()) {
                    if (TextUtils.equals(addr, gcdo.getPrimaryContact()) &&
                            TextUtils.equals(accId, gcdo.getAccountId())) {
                        cList.add(gcdo);
                    }
                }
            }
        }
        return cList;
    }
    /**
     * Like address lookup, but the address may match the primary contact or the business, home,
     * mobile or fax number. An account id is required here; without one the result is empty.
     */
    private ArrayList<GenbandContactDataObject> getGContactByAddressAndPhone(
            ConcurrentHashMap<String, GenbandContactDataObject> map,
            String addr, String accId) {

        ArrayList<GenbandContactDataObject> contacts = new ArrayList<GenbandContactDataObject>();

        if (!map.isEmpty()) {
            if (!TextUtils.isEmpty(accId)) {
                if (!TextUtils.isEmpty(addr)) {

                    for (GenbandContactDataObject gcdo : map.values()) {
                        if (accId.equals(gcdo.getAccountId())) {
                            if (addr.equals(gcdo.getPrimaryContact()) || addr.equals(gcdo.getBusinessPhoneNumber())
                                    || addr.equals(gcdo.getHomePhoneNumber()) || addr.equals(gcdo.getMobile()) || addr.equals(gcdo.getFax())
                                   ) {
                                contacts.add(gcdo);
                            }
                        }
                    }
                }
            }
        }
        return contacts;
    }

    /**
     * Looks only in mPabMap, so buddies that exist only in the buddy list are not found.
     */
    private GenbandContactDataObject getPabContactByNickname(String nickname, String accId) {
        return getGContactByNickname(mPabMap, nickname, accId);
    }

    /**
     * Runs on LoadPabsDataThread. It first updates mPabMap and the subscribe and unsubscribe
     * queues. It then posts main-thread work that ends the load and rebuilds friends, and finally
     * runs the subscription batch on this thread. The first-load path subscribes everything. The
     * update path diffs each entry by friend key and reports added, deleted and updated buddies to
     * the IM controller.
     */
    private synchronized void reloadPabsData(ArrayList<GenbandContactDataObject> freshPabList) {

        ArrayList<Buddy> addedLst = new ArrayList<Buddy>();
        ArrayList<Buddy> deletedLst = new ArrayList<Buddy>();
        ArrayList<Buddy> updatedLst = new ArrayList<Buddy>();
        // An entry with an empty account id or name has no friend key, which the maps can't hold.
        for (Iterator<GenbandContactDataObject> it = freshPabList.iterator(); it.hasNext(); ) {
            if (GenbandUtils.getFriendKey(it.next()) == null) it.remove();
        }
        if(!mPabFriendsInitialised) {
            // A new book starts with the counter at zero, so older pending unsubscriptions are
            // dropped.
            mFriendsToUnSubscribe.clear();
            Log.d(LOG_TAG, "New PAB received");

            mPresenceSubscrCounter.set(0);
            ConcurrentHashMap<String, GenbandContactDataObject> newPabMap =
                    new ConcurrentHashMap<String, GenbandContactDataObject>();
            for (GenbandContactDataObject freshGContactDo : freshPabList) {
                String key = GenbandUtils.getFriendKey(freshGContactDo);
                newPabMap.put(key, freshGContactDo);
                // Every entry is queued, including non-buddies. subscribeGdoList skips those that
                // are not buddies or are already subscribed.
                mFriendsToSubscribe.put(key, freshGContactDo);
                PabAvatarCache.loadAvatarFromCache(freshGContactDo);
            }
            mPabMap = newPabMap;
            // Cached avatars for entries that are no longer in the book are pruned.
            PabAvatarCache.removeRedundantFromCache(newPabMap);
        }
        else { //mPabFriendsInitialised == true
            Log.d(LOG_TAG, "PAB Updated");
            for (GenbandContactDataObject freshGContactDo : freshPabList) {
                String key = GenbandUtils.getFriendKey(freshGContactDo);

                if(mPabMap.containsKey(key)) {
                    GenbandContactDataObject currGContactDo = mPabMap.get(key);

                    // For a changed entry: if the primary contact changed, the new address is
                    // queued for subscribe and the old one for unsubscribe, as buddy status
                    // allows. If both are buddies at the same address, presence and subscribed
                    // state carry over. Losing buddy status queues an unsubscribe, and gaining it
                    // queues a subscribe.
                    if (currGContactDo.compareFull(freshGContactDo) != 0) {
                        updatedLst.add(GenbandContactDataConversion.getSipBuddy(freshGContactDo));
                        if (!TextUtils.equals(currGContactDo.getPrimaryContact(),
                                freshGContactDo.getPrimaryContact())) {
                            if(freshGContactDo.isBuddy()){ mFriendsToSubscribe.put(key, freshGContactDo); }
                            if(currGContactDo.isBuddy()) { mFriendsToUnSubscribe.put(key, currGContactDo); }
                        }
                        else if (currGContactDo.isBuddy() && freshGContactDo.isBuddy()) {
                            freshGContactDo.setPresence(currGContactDo.getPresence());
                            freshGContactDo.setSubscribed(currGContactDo.isSubscribed());
                        }
                        else if (currGContactDo.isBuddy() && !freshGContactDo.isBuddy()) {
                            mFriendsToUnSubscribe.put(key, currGContactDo);
                        }
                        else if (!currGContactDo.isBuddy() && freshGContactDo.isBuddy()) {
                            mFriendsToSubscribe.put(key, freshGContactDo);
                        }
                    }
                    else { // no other changes despite PAB update
                        // An unchanged entry is still a new object, so its subscribed flag is
                        // copied from the one it replaces.
                        freshGContactDo.setSubscribed(currGContactDo.isSubscribed());
                    }

                    // Presence is carried over whenever the old entry was a buddy with presence,
                    // even when its address changed.
                    if (currGContactDo.getPresence() != null && currGContactDo.isBuddy()) {
                        freshGContactDo.setPresence(currGContactDo.getPresence());
                    }
                    // An already loaded bitmap is reused only when both entries have the same
                    // non-null photo URL. Otherwise the avatar comes from the cache.
                    if (freshGContactDo.getPhotoURL() != null &&
                            TextUtils.equals(freshGContactDo.getPhotoURL(), currGContactDo.getPhotoURL()) &&
                            currGContactDo.getLoadedPhotoBitmap() != null) {
                        freshGContactDo.setPhotoBitmap(currGContactDo.getLoadedPhotoBitmap());
                    }
                    else {
                        PabAvatarCache.loadAvatarFromCache(freshGContactDo);
                    }
                }
                else {
                    // A key not in mPabMap is a new entry: it is queued for subscribe and reported
                    // as added.
                    mFriendsToSubscribe.put(key, freshGContactDo);
                    addedLst.add(GenbandContactDataConversion.getSipBuddy(freshGContactDo));
                }

            }

            ConcurrentHashMap<String, GenbandContactDataObject> newPabMap =
                    new ConcurrentHashMap<String, GenbandContactDataObject>();
            for(GenbandContactDataObject freshGContactDo : freshPabList){
                newPabMap.put(GenbandUtils.getFriendKey(freshGContactDo), freshGContactDo);
            }

            for(GenbandContactDataObject currGContactDo : mPabMap.values()){
                String key = GenbandUtils.getFriendKey(currGContactDo);

                // Old keys missing from the fresh list are deleted entries. They are queued for
                // unsubscribe and reported as deleted.
                if(!newPabMap.containsKey(key)) {
                    mFriendsToUnSubscribe.put(key, currGContactDo);
                    deletedLst.add(GenbandContactDataConversion.getSipBuddy(currGContactDo));
                }
            }

            mPabMap = newPabMap;
            // The IM controller is told only when at least one list is non-empty.
            if(!addedLst.isEmpty() || !deletedLst.isEmpty() || !updatedLst.isEmpty()) {
                mImCtrl.buddiesUpdated(addedLst, deletedLst, updatedLst);
            }
        }

        mBatchSubscribeToStop = false;

        // Posted work that clears the thread marker, so the next update is accepted, finishes the
        // first load, marks the book as initialised and rebuilds mFriendsMap. It can run while the
        // batch below is still subscribing.
        Threading.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                mLoadingFriendsCdThread = null;
                if (mFirstLoadingFriendsStatus == FirstLoadingFriendsStatusType.InProgress) {
                    mFirstLoadingFriendsStatus = FirstLoadingFriendsStatusType.Finished;
                }
                mPabFriendsInitialised = true;
                reloadBuddyList();
            }
        });

        // Unsubscribes run before subscribes, so a contact whose address changed drops its old
        // subscription before the new one starts. Presence notifications stay suppressed for the
        // whole batch.
        if (!mBatchSubscribeToStop && (!mFriendsToUnSubscribe.isEmpty() || !mFriendsToSubscribe.isEmpty())){
            mPreventRefresh = true;

            if (!mFriendsToUnSubscribe.isEmpty()) {
                Log.d(LOG_TAG, "Number of contacts to unsubscribe: " + mFriendsToUnSubscribe.size());

                HashMap<String, Account> accMap = new HashMap<String, Account>();
                for (GenbandContactDataObject gcdo : mFriendsToUnSubscribe.values()) {
                    if (mBatchSubscribeToStop) {
                        break;
                    }
                    // Passing false clears each contact's presence, even for presence list
                    // accounts.
                    endSubscription(gcdo, accMap, false);
                }
                // The queue is cleared even when the loop stopped early, so skipped entries are
                // not retried.
                mFriendsToUnSubscribe.clear();
                Log.d(LOG_TAG, "Done unsubscribing contacts");
            }

            if (!mFriendsToSubscribe.isEmpty()) {
                Log.d(LOG_TAG, "Number of friends to subscribe: " + mFriendsToSubscribe.size());

                subscribeGdoList(mFriendsToSubscribe.values());
                mFriendsToSubscribe.clear();
                Log.d(LOG_TAG, "Done subscribing friends");
            }
            mPreventRefresh = false;
        }
        mAllFriendsUnsubscribedInBackground = false;
    }

    /**
     * Sends the edit to the server, then adjusts the old entry's subscriptions and stores the
     * edited data back into both maps under the entry's current key. If no address book entry
     * matches the old nickname, the first dereference throws, and the catch asks the server for
     * the whole book.
     */
    private synchronized void modifyAddrBookEntry(String nickName, GenbandContactDataObject gContactDo) {
        try{
            Log.d(LOG_TAG, "modifyAddrBookEntry " + gContactDo.getName());
            if(mGenbandAccount == null){
                Log.e(LOG_TAG, "modifyAddrBookEntry error, no genband account");
                return;
            }

            Genbandsopi.AddressBookEntry adrBookEntry = GenbandContactDataConversion
                    .getAddressBookEntry(gContactDo);
            mSopiApi.updateAddressBookEntry(mSopiHandle, nickName, adrBookEntry);

            GenbandContactDataObject gContactDoOld = getPabContactByNickname(nickName, gContactDo.getAccountId());

            // A new primary contact ends the old subscription if it was live and subscribes the
            // new address when the edited entry is a buddy.
            if (!TextUtils.equals(gContactDoOld.getPrimaryContact(), gContactDo.getPrimaryContact())) {
                if (gContactDoOld.isBuddy() && gContactDoOld.isSubscribed()) {
                    endSubscription(gContactDoOld, false);
                }
                if (gContactDo.isBuddy() && !gContactDo.isSubscribed()) {
                    initSubscription(gContactDo);
                }
            }
            else if (!TextUtils.isEmpty(gContactDoOld.getPrimaryContact())) {
                if (gContactDoOld.isBuddy() && gContactDoOld.isSubscribed()) {
                    gContactDo.setPresence(gContactDoOld.getPresence());
                    if (gContactDo.getPresence() != null) {
                        gContactDo.getPresence().setNickname(gContactDo.getDisplayName());
                    }
                    if (gContactDo.isBuddy()) {
                        gContactDo.setSubscribed(true);
                    }
                    else {
                        endSubscription(gContactDoOld, false);
                        gContactDo.setSubscribed(false);
                    }
                }
                else if (gContactDo.isBuddy() && !gContactDo.isSubscribed()) {
                    initSubscription(gContactDo);
                }
            }


            // After a rename, the entry under the old key is removed from both maps, so it is not
            // kept next to the entry stored under the new key below.
            if (!TextUtils.equals(nickName, gContactDo.getName())) {
                Log.d(LOG_TAG, "Old name: "+nickName +" new: "+ gContactDoOld.getName());
                String oldKey = GenbandUtils.getFriendKey(gContactDoOld);
                mPabMap.remove(oldKey);
                mFriendsMap.remove(oldKey);
            }

            // The edit keeps the photo URL already stored on the old entry.
            gContactDo.setPhotoURL(gContactDoOld.getPhotoURL());

            gContactDoOld.clone(gContactDo, true);

            // The old object, after clone, is what goes back into both maps under its current key,
            // so holders of that object keep the same instance.
            String key = GenbandUtils.getFriendKey(gContactDoOld);
            mPabMap.put(key, gContactDoOld);
            mFriendsMap.put(key, gContactDoOld);

            ArrayList<Buddy> modifiedLst = new ArrayList<Buddy>();
            modifiedLst.add(GenbandContactDataConversion.getSipBuddy(gContactDoOld));
            mImCtrl.buddiesUpdated(null, null, modifiedLst);

        }
        catch(Exception e){
            Log.e(LOG_TAG, "modifyAddrBookEntry error: "+ e.getMessage());
            mSopiApi.requestAddressBook(mSopiHandle);
        }
        refreshFriendListNow();
    }

    /**
     * Sends the delete, ends a live subscription, and uses the freed slot, if under the cap, to
     * subscribe the first unsubscribed buddy other than this one. It then reports the entry as a
     * deleted buddy. When this was the only entry in mPabMap, both maps drop it here.
     */
    private synchronized void deleteAddrBookEntry(GenbandContactDataObject gContactDo){
        try{
            Log.d(LOG_TAG, "deleteAddrBookEntry " + gContactDo.getName());
            if(mGenbandAccount == null){
                Log.e(LOG_TAG, "deleteAddrBookEntry error, no genband account");
                return;
            }
            String nickName = gContactDo.getName();
            String accountId = gContactDo.getAccountId();
            mSopiApi.deleteAddressBookEntry(mSopiHandle,nickName);

            GenbandContactDataObject contactForRemoving = getPabContactByNickname(nickName, accountId);

            if(contactForRemoving != null){

                if (contactForRemoving.isBuddy() && contactForRemoving.isSubscribed()) {
                    endSubscription(contactForRemoving, false);
                    if (mAccMaxSubsc > mPresenceSubscrCounter.get()) {
                        for (GenbandContactDataObject gcdo : mPabMap.values()) {
                            if (gcdo.isBuddy() && !gcdo.isSubscribed()) {
                                // compareFull being non-zero skips the contact that is being
                                // removed.
                                if (gcdo.compareFull(contactForRemoving) != 0) {
                                    initSubscription(gcdo);
                                    break;
                                }
                            }
                        }
                    }
                }
                if (mPabMap.size() == 1){
                    mPabMap.clear();
                    mFriendsMap.remove(GenbandUtils.getFriendKey(contactForRemoving));
                }

                ArrayList<Buddy> deletedLst = new ArrayList<Buddy>();
                deletedLst.add(GenbandContactDataConversion.getSipBuddy(contactForRemoving));
                mImCtrl.buddiesUpdated(null, deletedLst, null);
            }
        }
        catch(Exception e){
            Log.e(LOG_TAG, "deleteAddrBookEntry error: "+ e.getMessage());
            mSopiApi.requestAddressBook(mSopiHandle);
        }

        refreshFriendListNow();
    }

    /**
     * Returns true when value is already true or when the contact's account has a non-blank
     * presence list URI. An account lookup failure is logged and leaves value unchanged.
     */
    private boolean toUnsubscFriendsList(boolean value, GenbandContactDataObject contact, HashMap<String, Account> accMap) {

        if (value) {
            return true;
        }
        Account gAccount = null;
        try {
             gAccount = getGenbandAccount(contact.getAccountId(),
                                                                accMap);
            accMap.put(gAccount.getStr(EAccSetting.Nickname), gAccount);
        }
        catch (GenbandException e) {
            Log.w(LOG_TAG, e.getMessage());
        }

        if (gAccount != null) {
            String presListUri = gAccount.getStr(EAccSetting.GenbandPresenceListUri);
            if (presListUri != null && !presListUri.trim().equals("")) {
                value = true;
            }
        }
        return value;
    }

    /**
     * Subscribes each non-XMPP buddy that is not yet subscribed, with refreshes suppressed. After
     * every fifth attempt that returns 1, it pauses 500 ms with refreshes allowed and empties the
     * account cache so the next accounts are read again. With 12 such contacts the pauses come
     * after the 5th and 10th. A return of -1 abandons the rest.
     */
    private synchronized void subscribeGdoList(Collection<GenbandContactDataObject> collection) {

        if (collection == null || collection.isEmpty()) {
            return;
        }

        // Presence callbacks during the batch update presence without notifying observers. A
        // single refresh is posted once the batch ends.
        mPreventRefresh = true;

        int subscribeCount = 0;
        HashMap<String, Account> accMap = new HashMap<String, Account>();

        for (GenbandContactDataObject contact: collection) {
            if (mBatchSubscribeToStop) {
                break;
            }

            if(contact.getType() == GenbandContactDataObject.ContactType.eXmpp){
                continue;
            }

            if (contact.isBuddy() && !contact.isSubscribed()) {
                int rc = initSubscription(contact, accMap);
                if (rc == 1) {
                    ++subscribeCount;
                    if ((subscribeCount % 5) == 0) {
                        mPreventRefresh = false;
                        try {
                            Thread.sleep(500);
                        } catch (Exception ie) {}
                        mPreventRefresh = true;
                        accMap.clear();
                    }
                }
                else if (rc == -1) {
                    Log.w(LOG_TAG, "App wide failure. Abandon2");
                    break;
                }
                else {
                    Log.w(LOG_TAG, "Failed to subscribe friend: " + contact.getName() + " rc ="+rc);
                }
            }
        }
        mPreventRefresh = false;
        Log.d(LOG_TAG, "Done subscribeGdoList");
        refreshFriendListNow();
    }

    /**
     * Subscribes without the per-batch account cache.
     */
    private int initSubscription(GenbandContactDataObject gContactDo) {

        return initSubscription(gContactDo, null);
    }

    /**
     * Returns -1 when logout of all accounts is pending or the account is missing or not
     * registered, 0 when nothing was sent, and 1 when sipSubscribe was called, whether or not it
     * succeeded. With a presence list URI and no presence yet, only a local offline Presence is
     * set and the contact is marked subscribed, with no SIP subscribe.
     */
    private int initSubscription(GenbandContactDataObject gContactDo, HashMap<String, Account> accMap) {

        if (RegistrationManager.getToLogoutAll()) {
            Log.d(LOG_TAG, "Client to logout all");
            return -1;
        }
        else if (gContactDo.isSubscribed()) {
            Log.d(LOG_TAG, "Already subscribed - "+ gContactDo.getDisplayName());
            return 0;
        }

        Account gAccount = null;
        try {
            gAccount = getGenbandAccount(gContactDo.getAccountId(),
                                                                accMap);
        }
        catch (GenbandException e) {
            Log.w(LOG_TAG, e.getMessage());
            return -1;
        }

        // Not registered covers every status other than Registered.
        if(gAccount == null ||
                gAccount.getAccountStatus() != EAccountStatus.Registered){
            Log.w(LOG_TAG, "initSubscription - account not registered");
            return -1;
        }

        String presenceListUri = gAccount.getStr(EAccSetting.GenbandPresenceListUri);
        boolean realSub = true;

        Log.d(LOG_TAG, "initSubscription - presenceListUri:"+ presenceListUri +
                                          ", addr:" + gContactDo.getPrimaryContact() +
                                          ", buddy:" + gContactDo.isBuddy() +
                                          ", subscribed:"+ gContactDo.isSubscribed());

        if (presenceListUri != null && !presenceListUri.trim().equals("")) {
            PRESENCE_LIST_ENABLED = true;
            realSub = false;
        }

        // Only buddies that are not yet subscribed are subscribed, and only while the live count
        // is below mAccMaxSubsc.
        if (gContactDo.isBuddy() && !gContactDo.isSubscribed() &&
                mAccMaxSubsc > mPresenceSubscrCounter.get()) {
            try {
                if (!PRESENCE_LIST_ENABLED || (gContactDo.getPresence() == null)) {
                    Presence presence = new Presence(gContactDo.getPrimaryContact(), gAccount);
                    presence.setStatus(Presence.EPresenceStatus.eOffline);
                    presence.setNickname(gContactDo.getDisplayName());
                    presence.setSubscription(true);
                    gContactDo.setPresence(presence);

                    if(!realSub) {
                            gContactDo.setSubscribed(true);
                            return 0;
                    }
                }

                boolean wasSubscribed = gContactDo.isSubscribed();
                if(mPresenceCtrl.sipSubscribe(gAccount.getStr(EAccSetting.Nickname),
                                                        gContactDo.getPrimaryContact())) {
                    // The counter rises only when the SIP subscribe succeeded.
                    mPresenceSubscrCounter.incrementAndGet();
                    gContactDo.setSubscribed(true);
                }
                else {
                    // On a failed subscribe the presence is dropped, so the friend counts as
                    // offline or unknown in online lists.
                    gContactDo.setPresence(null);
                    if (wasSubscribed) {
                        mPresenceSubscrCounter.decrementAndGet();
                    }
                    gContactDo.setSubscribed(false);
                }
                return 1;
            }
            catch (Exception e) {
                Log.w(LOG_TAG, e.getMessage());
                return 0;
            }
        }
        else {
            return 0;
        }
    }

    /**
     * Ends a subscription without the per-batch account cache.
     */
    private void endSubscription(GenbandContactDataObject contact, boolean dueToBG) {

        endSubscription(contact, null, dueToBG);
    }

    /**
     * Skips XMPP contacts. An unresolved account is logged and the contact is still marked
     * unsubscribed. A SIP unsubscribe is sent only when the account has no presence list URI. The
     * presence is cleared unless the account has a presence list URI and the cause is the
     * background.
     */
    private void endSubscription(GenbandContactDataObject gContactDo,
            HashMap<String, Account> accMap, boolean dueToBG) {


        if(gContactDo.getType() == GenbandContactDataObject.ContactType.eXmpp){
            return;
        }

        Account gAccount = null;
        try {
            gAccount = getGenbandAccount(gContactDo.getAccountId(),
                                                                accMap);
        }
        catch (GenbandException e) {
            Log.w(LOG_TAG, e.getMessage());
        }

        boolean realEndSub = true;
        if (gAccount != null) {
            String presenceListUri = gAccount.getStr(EAccSetting.GenbandPresenceListUri);

            if (!TextUtils.isEmpty(presenceListUri)) {
                realEndSub = false;
            }
        }

        Log.d(LOG_TAG, "endSubscription - realEndSub:"+ realEndSub +
                                        ", addr:"+ gContactDo.getPrimaryContact() );

        if (realEndSub || !dueToBG) {
            gContactDo.setPresence(null);
        }

        // The flag is read before it is cleared, so the counter drops only for contacts that were
        // subscribed and whose SIP unsubscribe succeeded.
        boolean isSubscribed = gContactDo.isSubscribed();
        gContactDo.setSubscribed(false);

        if (realEndSub && gAccount != null &&
                mPresenceCtrl.sipUnsubscribe(gAccount.getStr(EAccSetting.Nickname),
                                               gContactDo.getPrimaryContact())) {
            if (isSubscribed) {
                mPresenceSubscrCounter.decrementAndGet();
            }
        }
    }

    /**
     * With leaveXmppBuddies, only non-XMPP friends are removed. Otherwise every friend and the
     * search string are cleared. Address book entries are then removed from the buddy controller,
     * mPabMap is emptied and the load state is reset so the next update takes the first-load path.
     */
    private void cleanFriendList(boolean leaveXmppBuddies) {

        if(!leaveXmppBuddies){
            mFriendsMap.clear();
            mFriendsSearchString = "";
        }else{
            ArrayList<String> forRemove = new ArrayList<String>();
            for(GenbandContactDataObject gcdo : mFriendsMap.values()){
                if(gcdo.getType() != GenbandContactDataObject.ContactType.eXmpp){
                    forRemove.add(GenbandUtils.getFriendKey(gcdo));
                }
            }
            for (String key : forRemove) {
                mFriendsMap.remove(key);
            }
        }

        // The provider is rebuilt and a refresh posted before the address book is cleared below.
        mFriendDataProvider.updateList();
        refreshFriendListNow();

        for(GenbandContactDataObject gcdo : mPabMap.values()){
            // Each address book entry is removed from the buddy controller by account id and
            // primary contact.
            mBuddyCtrl.removeBuddy(gcdo.getAccountId(), gcdo.getPrimaryContact(), true);
        }
        mPabMap.clear();
        mPabFriendsInitialised = false;
        mPresenceSubscrCounter.set(0);
        mFirstLoadingFriendsStatus = FirstLoadingFriendsStatusType.Uninitialised;
    }

    /**
     * Returns -1 without a client. Otherwise it returns whatever the SOPI call returns.
     */
    public int addAuthorizedUser(final String userName){

        if(mSopiHandle == -1 || mSopiApi == null) {
            return -1;
        }

        return mSopiApi.AddAuthorizedUser(mSopiHandle,userName );
    }

    public void removeAuthorizedUser(final String userName){

        if(mSopiHandle == -1 || mSopiApi == null) {
            return;
        }
        mSopiApi.RemoveAuthorizedUser(mSopiHandle, userName);
    }

    public void addBannedUser(final String userName){

        if(mSopiHandle == -1 || mSopiApi == null) {
            return;
        }
        mSopiApi.AddBannedUser(mSopiHandle, userName);
    }

    public void addPoliteBlockedUser(final String userName){

        if(mSopiHandle == -1 || mSopiApi == null) {
            return;
        }
        mSopiApi.AddPoliteBlockedUser(mSopiHandle, userName);
    }
//--------------------------------------------------------------------------------------------------------
//  Listeners
//-------------------------------------------------------------------------------------------------------

    private void fireOnDirectorySearchListUpdated() {
        // The provider snapshot is refreshed before observers are told, so they read the new
        // results.
        mDirectoryDataProvider.updateList();

        notifyObserver(new INotificationAction<IGenbandContactCtrlObserver>() {
            public void execute(IGenbandContactCtrlObserver observer) {
                observer.onDirectoryContactListUpdated();
            }
        });
    }

    private void fireOnDisplayMessage(final String title, final String message) {

        // Posted to the main thread so observers are called on it whatever thread asks.
        Threading.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                notifyObserver(new INotificationAction<IGenbandContactCtrlObserver>() {
                    public void execute(IGenbandContactCtrlObserver observer) {
                        observer.onDisplayMessage(title, message);
                    }
                });
            }
        });
    }

    /**
     * Marks the list as structurally changed and posts the shared refresh runnable. Each call
     * posts the runnable again, and a run after the flag was cleared sends only a presence
     * notification.
     */
    private void refreshFriendListNow() {
        friendsListChanged.set(true);
        Threading.executeOnMainThread(mRefreshFriendsRunnable);
    }

    /**
     * This methods is to decrease number of redundant refresh calls during
     * the batch refreshing. When the friend list is being updated, the refresh
     * method starts to act as "refresh & ignore" ignoring all attempts to refresh
     * till the certain delay 'after' refresh is done. As soon as the delay time
     * has elapsed, the refresh is repeated if any refresh was requested meanwhile,
     * otherwise it returns to it's default refresh state.
     */
    private void refreshFriendsListAndDelayCheck() {
        // The delay flag is set before posting, so fireOnFriendsContactListUpdated calls made in
        // the next 300 ms only mark a pending update.
        isFriendsUpdateDelayed.set(true);
        Threading.executeOnMainThread(mRefreshFriendsRunnable);
        Threading.executeOnMainThreadDelayed(delayedCheckForFriendsUpdate,
                                                         300);
    }

    /**
     * Runs on the main thread. A pending structural change rebuilds the friend provider and fires
     * a list update. Otherwise observers only get a presence change, for example when several
     * posted refreshes run after the first has already cleared the flag.
     */
    private Runnable mRefreshFriendsRunnable       = new Runnable() {
        @Override
        public void run() {
            // Cleared first, so requests that arrive after this run starts trigger another refresh
            // after the delay.
            friendsShouldBeUpdated.set(false);
            if (friendsListChanged.get()) {
                friendsListChanged.set(false);
                mFriendDataProvider.updateList();
                notifyObserver(new INotificationAction<IGenbandContactCtrlObserver>() {
                    public void execute(IGenbandContactCtrlObserver observer) {
                        observer.onFriendsContactListUpdated();
                    }
                });
            }
            else {
                notifyObserver(new INotificationAction<IGenbandContactCtrlObserver>() {
                    public void execute(IGenbandContactCtrlObserver observer) {
                        observer.onFriendsContactListPresenceChanged();
                    }
                });
            }
        }
    };

    /**
     * Ends the delay window and, if requests came in during it, refreshes again and opens a new
     * window.
     */
    private Runnable delayedCheckForFriendsUpdate = new Runnable() {
        @Override
        public void run() {
            isFriendsUpdateDelayed.set(false);

            /*
             * If during this delay there were any requests to update the list,
             * just update it now.
             */
            if (friendsShouldBeUpdated.get()) {
                refreshFriendsListAndDelayCheck();
            }
        }
    };

    @Override
    public void fireOnFriendsContactListUpdated(final boolean listChanged) {
        // The flag is ORed, so a pending structural change is never downgraded: with true pending,
        // a call with false leaves it true.
        friendsListChanged.set(friendsListChanged.get() | listChanged);

        // Outside a delay window the refresh is posted at once, and inside one it is deferred to
        // delayedCheckForFriendsUpdate.
        if (!isFriendsUpdateDelayed.get()) {
            refreshFriendListNow();
        }
        else {
            friendsShouldBeUpdated.set(true);
        }
    }


//--------------------------------------------------------------------------------------------------------
//  DataProviders
//-------------------------------------------------------------------------------------------------------

    private enum FirstLoadingFriendsStatusType {Uninitialised, InProgress, Finished}

    /**
     * Serves as its own Android Filter. It keeps a snapshot list for the adapter and remembers the
     * last filter text so updateList applies it again to newly rebuilt data.
     */
    public class GbFriendDataProvider extends Filter
                implements IFilterableSimpleDataProvider<GenbandContactDataObject>, Filterable {
        private List<GenbandContactDataObject> mFriendsList;

        /**
         * An empty value means no filter. performFiltering sets it on each run.
         */
        private CharSequence mlastFilter = "";

        /**
         * Reads getFriendsList_, so the controller's friend map and filter type must exist before
         * this runs.
         */
        public GbFriendDataProvider() {
            mFriendsList = getListForProvider();
        }

        @Override
        public int getItemsCount() {
            // Counts the snapshot, not the live map, so it matches what getItemAt indexes.
            return mFriendsList.size();
        }

        @Override
        public GenbandContactDataObject getItemAt(int position) {
            return mFriendsList.get(position);
        }

        @Override
        public void clean() {
        }

        @Override
        public Filter getFilter() {
            return this;
        }

        /**
         * Without a filter, the snapshot is rebuilt at once on the calling thread. With one, the
         * filter runs again asynchronously and the snapshot changes later in publishResults.
         */
        public void updateList() {
            if (TextUtils.isEmpty(mlastFilter)) {
                mFriendsList = getListForProvider();
            }
            else {
                getFilter().filter(mlastFilter);
            }
        }

        private List<GenbandContactDataObject> getListForProvider() {
            return getFriendsList_();
        }

        /**
         * Runs on the Filter's worker thread. The text is lowercased and split on whitespace, and
         * an entry matches only if every non-empty token matches its first, last or display name.
         * "ann sm" matches first name "Ann" with last name "Smith". An empty text returns null
         * results, and whitespace-only text matches nothing.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            mlastFilter = constraint;
            FilterResults filterResults;
            if (constraint.length() == 0) {
                filterResults = null;
            }
            else {
                List<GenbandContactDataObject> filteredList = new ArrayList<GenbandContactDataObject>();
                String constraintUL[] = constraint.toString().toLowerCase().split("\\s");
                for (GenbandContactDataObject gcdo : getListForProvider()) {
                    boolean match = false;
                    for (String constr : constraintUL) {
                        if (!TextUtils.isEmpty(constr)) {
                            if (isMatchingFilter(gcdo, constr)) {
                                match = true;
                            }
                            else {
                                // One token that does not match rejects the entry, so the tokens
                                // combine with AND.
                                match = false;
                                break;
                            }
                        }
                    }
                    if (match) {
                        filteredList.add(gcdo);
                    }
                }

                filterResults = new FilterResults();
                filterResults.values = filteredList;
                filterResults.count = filteredList.size();
            }
            return filterResults;
        }

        /**
         * Called on the main thread by Filter. An empty text restores the unfiltered list, and
         * observers are notified either way.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            if (constraint.length() == 0) {
                mFriendsList = getListForProvider();
            }
            else {
                mFriendsList = (List<GenbandContactDataObject>) results.values;
            }

            notifyObserver(new INotificationAction<IGenbandContactCtrlObserver>() {
                public void execute(IGenbandContactCtrlObserver obs) {
                    obs.onFriendsContactListUpdated();
                }
            });
        }
    }

    /**
     * Exposes a copy of the directory results to the UI. It has no filter, and getFilter returns
     * null.
     */
    public class GbDirectoryDataProvider
                implements IFilterableSimpleDataProvider<GenbandContactDataObject> {

        private List<GenbandContactDataObject> mSearchList;

        public GbDirectoryDataProvider() {
            // Reads mDirectorySearchData, so it must be built after that list exists.
            mSearchList = getListForProvider();
        }

        @Override
        public int getItemsCount() {
            return mSearchList.size();
        }

        @Override
        public GenbandContactDataObject getItemAt(int position) {
            return mSearchList.get(position);
        }

        @Override
        public void clean() {
        }

        @Override
        public Filter getFilter() {
            return null;
        }

        public void updateList() {
            mSearchList = getListForProvider();
        }

        /**
         * Copies the results so that clearing or replacing mDirectorySearchData does not change
         * what the adapter shows until updateList runs.
         */
        private List<GenbandContactDataObject> getListForProvider(){
            int size = mDirectorySearchData.size();
            ArrayList<GenbandContactDataObject> retLst =
                    new ArrayList<GenbandContactDataObject>(size);

            for(int i=0; i<size; ++i){
                retLst.add(mDirectorySearchData.get(i));
            }

            return retLst;
        }
    }
}
