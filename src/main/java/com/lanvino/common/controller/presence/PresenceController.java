/*
 * Tracks the user's own presence and the presence of remote parties across SIP and XMPP accounts,
 * and keeps the list of pending buddy requests. Own presence flows from updatePresence to each
 * active IM account: SIP publications and notifies on incoming buddy subscriptions, or an XMPP
 * canned presence. It is then stored in mPresence and mForcedPresence and announced with
 * onPresenceUpdate. Remote presence arrives through SIP subscription callbacks and XMPP roster
 * events, and both paths end in fireOnRemotePartyPresenceStatusChanged. Account status changes
 * drive accountConnected and accountDisconnected, which attach or detach the SDK handlers and
 * create or end publications and subscriptions. onStartCtrl must run before onReadyCtrl, and
 * mPresence is only set from onReadyCtrl on.
 */
package com.lanvino.common.controller.presence;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.BuddyRequest;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest.EBuddyRequestType;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest.EGenbandResponseType;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest.EXmppResponseType;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EAutoAcceptRequestType;
import com.lanvino.common.sdkwrapper.RegistrationManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.TypeMapping;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.pwa.PresenceAuthorizationSopiClient;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipPresenceApi;
import com.rendator.sdk.SipPresencePublication;
import com.rendator.sdk.SipPresenceSubscription;
import com.rendator.sdk.XmppAccount;
import com.rendator.sdk.XmppApiRoster;
import com.rendator.sdk.XmppRoster;
import com.rendator.sdk.handler.SipPresencePublicationHandler;
import com.rendator.sdk.handler.SipPresenceSubscriptionHandler;
import com.rendator.sdk.handler.XmppRosterHandler;
import com.rendator.sdk.pb.Presence.PresenceEvents.IncomingPresenceStatusEvent;
import com.rendator.sdk.pb.Presence.PresenceEvents.NewPresenceSubscriptionEvent;
import com.rendator.sdk.pb.Presence.PresenceEvents.PresencePublicationFailureEvent;
import com.rendator.sdk.pb.Presence.PresenceEvents.PresencePublicationRemoveEvent;
import com.rendator.sdk.pb.Presence.PresenceEvents.PresencePublicationSuccessEvent;
import com.rendator.sdk.pb.Presence.PresenceEvents.PresenceReadyToSendEvent;
import com.rendator.sdk.pb.Presence.PresenceEvents.PresenceSubscriptionEndedEvent;
import com.rendator.sdk.pb.Presence.PresenceEvents.PresenceSubscriptionStateChangedEvent;
import com.rendator.sdk.pb.Presence.PresenceSubscriptionSettings;
import com.rendator.sdk.pb.Xmpproster.ResourceItem;
import com.rendator.sdk.pb.Xmpproster.RosterItem;
import com.rendator.sdk.pb.Xmpproster.XmppCannedPresence;
import com.rendator.sdk.pb.Xmpproster.XmppRosterEvents.XmppRosterErrorEvent;
import com.rendator.sdk.pb.Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent;
import com.rendator.sdk.pb.Xmpproster.XmppRosterEvents.XmppRosterSubscriptionRequestEvent;
import com.rendator.sdk.pb.Xmpproster.XmppRosterEvents.XmppRosterUnsubscriptionRequestEvent;
import com.rendator.sdk.pb.Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent;
import com.rendator.sdk.pb.Xmpproster.XmppRosterEvents.XmppRosterUpdateFailedEvent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as its own events interface and as the SDK handler for SIP subscriptions, SIP publications
 * and the XMPP roster. It also observes the accounts, provisioning and settings controllers, so
 * all of these callbacks share the maps and flags below.
 */
public class PresenceController extends RCtrlBase<IPresenceCtrlObserver, IPresenceCtrlEvents>
        implements IPresenceCtrlEvents, SipPresenceSubscriptionHandler, SipPresencePublicationHandler,
        XmppRosterHandler, IAccountsCtrlObserver, IProvisioningCtrlObserver, ISettingsObserver {

    private static final String LOG_TAG = PresenceController.class.getSimpleName();

    private IController mCtrl;
    private RegistrationManager mRegMgr;
    private IAccountsCtrlActions mAccountsCtrl;
    private ISettingsCtrlActions mSettingsCtrl;
    private BuddyRequestsDataProvider mDataProvider;
    private PresenceDataProvider mPresenceDataProvider;
    /**
     * Rebuilt by updatePresenceStatuses on each getPresenceDataProvider call, and stays null until
     * that first call, so PresenceDataProvider must be obtained through that method before it is
     * read.
     */
    Presence.EPresenceStatus[] mPresenceStatuses;
    /**
     * Holds every live SIP subscription, both those created by sipSubscribe and incoming ones
     * accepted in onNewPresenceSubscriptionEvent, each keyed to its account, remote address and
     * type. Being a ConcurrentHashMap, its iterators are weakly consistent, so puts and removes
     * during the loops in findSub and updateSipPresence do not throw
     * ConcurrentModificationException.
     */
    private Map<SipPresenceSubscription, PresenceSubInfo> subscriptions = new ConcurrentHashMap<SipPresenceSubscription, PresenceSubInfo>();
    /**
     * Maps each SIP publication to the nickname of the account that created it; filled in
     * accountConnected and onPublicationFailure, and emptied per account by removePublication.
     */
    private Map<SipPresencePublication, String> publications = new ConcurrentHashMap<SipPresencePublication, String>();
    /**
     * Per-account flag, keyed by nickname, that buddy subscriptions were already started; a
     * missing key reads as false through getAccountBuddySubscribed, and accountDisconnected resets
     * it so the next connect subscribes again.
     */
    private Map<String, Boolean> mAccBuddySubscribed = new HashMap<String, Boolean>();
    /**
     * Pending buddy requests in arrival order; BuddyRequestsDataProvider reads it by position, so
     * removing entries shifts the indexes seen by that provider.
     */
    private List<BuddyRequest> mBuddyRequstsList = new ArrayList<BuddyRequest>();
    /**
     * True only when the IMPS app feature and the ImPresence user setting are both on; set in
     * onReadyCtrl and onSettingsChanged, and it gates the subscribe calls and every buddy-request
     * accessor.
     */
    private boolean mImpsEnabled;

    /**
     * Subscription type codes compared against evt.getSubscriptionType and stored in
     * PresenceSubInfo.mType: Buddy marks a subscription a remote party opened to us, Presence
     * marks one created by sipSubscribe.
     */
    private static final int SipSubscriptionType_Buddy = 1300;
    private static final int SipSubscriptionType_Presence = 1310;

    /**
     * State codes matched in onPresenceSubscriptionStateChangedEvent against
     * evt.getSubscriptionState.
     */
    private static final int SipSubscriptionState_NotStarted = 1400;
    private static final int SipSubscriptionState_Pending = 1410;
    private static final int SipSubscriptionState_Active = 1420;
    private static final int SipSubscriptionState_Terminated = 1430;

    /**
     * Written by updateSipPresence; until the first update these stay eUnknown and the empty note,
     * which is what an early incoming buddy subscription gets accepted with.
     */
    private Presence.EPresenceStatus mLastStatus = Presence.EPresenceStatus.eUnknown; //Used for sending queued subs from incoming subscriptions.
    private String mLastCNote = ""; //Used for sending queued subs from incoming subscriptions.
    /**
     * A single value shared across all SIP subscriptions rather than kept per remote address, used
     * to decide whether an incoming eUnknown status is dropped.
     */
    private Presence.EPresenceStatus mLastSipPresenceRecvd = Presence.EPresenceStatus.eUnknown;
    /**
     * Own XMPP identity per account id, filled by setMyXmppData and read by getMyXmppData.
     */
    private Map<String, XmppBuddy> mMyXmppDataMap = new HashMap<String, XmppBuddy>();
    private int publishFailRetry = 0;

    /**
     * getPresence returns a copy of this when its status matches mForcedPresence, otherwise it
     * returns mForcedPresence itself.
     */
    private Presence mPresence; // Current presence
    /**
     * Starts as an offline Presence in onStartCtrl. It is set to the same object as mPresence
     * after an accepted update, and replaced by a status-only Presence when no IM account is
     * usable or provisioning logs out.
     */
    private Presence mForcedPresence; // Forced presence
    /**
     * Outcome of the last updatePresence call; the account and provisioning handlers also set it
     * to true when they force a presence.
     */
    private boolean mIsPresenceChanged;
    /**
     * Read once in onStartCtrl and not refreshed in onSettingsChanged. In passive mode own
     * presence comes from a SIP subscription to oneself and is adopted in
     * onIncomingPresenceStatusEvent rather than published on reconnect.
     */
    private boolean mFeaturePassivePresence;
    /**
     * Created in onStartCtrl, so it runs on that thread's Looper; it carries the roster event work
     * and the delayed buddy subscription, and onDestroyCtrl clears it.
     */
    private Handler mHandler;

    /**
     * ImPresenceData is stored as status ordinal, this separator, then the URL-encoded note; for
     * example ordinal 3 with the note "At lunch" is stored as "3#!#!#At+lunch".
     */
    private static final String FIELD_SEPARATOR = "#!#!#";

    /**
     * Immutable record of the account nickname, the remote address exactly as it was passed in,
     * and the subscription type for one entry in subscriptions.
     */
    private final class PresenceSubInfo {
        public final String mAccountId;
        public final String mRemoteAddress;
        public final int mType;

        private PresenceSubInfo(String accountId, String remoteAddress, int type) {
            mAccountId = accountId;
            mRemoteAddress = remoteAddress;
            mType = type;
        }
    }

    /**
     * Exposes mPresenceStatuses live by position; a position outside the array throws
     * ArrayIndexOutOfBoundsException, and clean does nothing.
     */
    private class PresenceDataProvider implements ISimpleDataProvider<Presence.EPresenceStatus> {
        @Override
        public int getItemsCount() {
            return mPresenceStatuses.length;
        }

        @Override
        public EPresenceStatus getItemAt(int position) {
            return mPresenceStatuses[position];
        }

        @Override
        public void clean() {
        }
    }

    /**
     * Reads mBuddyRequstsList directly, so unlike getBuddyRequestsList it is not emptied when IMPS
     * is disabled.
     */
    private class BuddyRequestsDataProvider implements ISimpleDataProvider<IBuddyRequest> {
        @Override
        public int getItemsCount() {
            return mBuddyRequstsList.size();
        }

        @Override
        public IBuddyRequest getItemAt(int position) {
            return mBuddyRequstsList.get(position);
        }

        @Override
        public void clean() {
        }
    }

    /**
     * Picks the status list offered to the user. The checks run in a fixed order: Genband first,
     * then passive presence, then no active IM accounts, then the full list. For example, with
     * Genband and passive presence off and no active IM account, the list has two entries,
     * eOffline and eDoNotDisturb. It reads through Controllers.get() rather than mSettingsCtrl.
     */
    private void updatePresenceStatuses() {
        boolean genbandEnabled = Controllers.get().settings.genbandEnabled();
        boolean passivePresence = Controllers.get().settings.getBool(ESetting.FeaturePassivePresence);
        boolean noImpsAccs = Controllers.get().accounts.getActiveImAccounts().isEmpty();
        if (genbandEnabled)
        {
            // Genband lists use eConnected instead of eAvailable and add the lunch and vacation
            // states.
            mPresenceStatuses = new Presence.EPresenceStatus[] {
                    Presence.EPresenceStatus.eConnected,
                    Presence.EPresenceStatus.eAway,
                    Presence.EPresenceStatus.eOutToLunch,
                    Presence.EPresenceStatus.eBusy,
                    Presence.EPresenceStatus.eOnVacation,
                    Presence.EPresenceStatus.eDoNotDisturb,
                    Presence.EPresenceStatus.eAppearOffline,
            };
        } else if (passivePresence) {
            mPresenceStatuses = new Presence.EPresenceStatus[] {
                    Presence.EPresenceStatus.eAvailable,
                    Presence.EPresenceStatus.eAway,
                    Presence.EPresenceStatus.eBusy,
                    Presence.EPresenceStatus.eDoNotDisturb,
                    Presence.EPresenceStatus.eAppearOffline,
            };
        } else if (noImpsAccs) {
            // Without an IM account, publishing cannot happen, so only offline and do-not-disturb
            // are offered.
            mPresenceStatuses = new Presence.EPresenceStatus[] {
                    Presence.EPresenceStatus.eOffline,
                    Presence.EPresenceStatus.eDoNotDisturb,
            };
        } else {
            mPresenceStatuses = new Presence.EPresenceStatus[] {
                    Presence.EPresenceStatus.eAvailable,
                    Presence.EPresenceStatus.eAway,
                    Presence.EPresenceStatus.eBusy,
                    Presence.EPresenceStatus.eDoNotDisturb,
                    Presence.EPresenceStatus.eOnThePhone,
                    Presence.EPresenceStatus.eAppearOffline,
            };
        }
    }

    /**************************************************************************
     * IController implementation
     *************************************************************************/

    @Override
    public void onStartCtrl(IController aController, Context appContext) {
        // Caches the sibling controllers and creates both data providers. It must run before any
        // other method, because almost every path dereferences mSettingsCtrl, mAccountsCtrl,
        // mRegMgr or mHandler.
        mCtrl = aController;
        mSettingsCtrl = aController.getSettingsCtrl().getEvents();
        mAccountsCtrl = aController.getAccountsCtrl().getEvents();
        mDataProvider = new BuddyRequestsDataProvider();
        mPresenceDataProvider = new PresenceDataProvider();
        mRegMgr = SipStackManager.getInstance().getRegistrationManager();
        // These three observer registrations are undone in onDestroyCtrl, in the same order.
        mCtrl.getProvisioningCtrl().getObservable().attachObserver(this);
        mCtrl.getAccountsCtrl().getObservable().attachObserver(this);
        mCtrl.getSettingsCtrl().getObservable().attachObserver(this);
        // Until an update succeeds, getPresence returns this offline value whenever mPresence has
        // a different status.
        mForcedPresence = new Presence(null,null);
        mForcedPresence.setStatus(EPresenceStatus.eOffline);
        mFeaturePassivePresence = mSettingsCtrl.getBool(ESetting.FeaturePassivePresence);
        mHandler = new Handler();
    }

    @Override
    public void onReadyCtrl() {
        // mPresence is restored from the saved settings; the Genband-dependent status is only used
        // when the stored data is missing or malformed, as getPresenceFromSettings shows.
        mImpsEnabled = mSettingsCtrl.checkAppFeature(ESetting.FeatureImps) && mSettingsCtrl.getBool(ESetting.ImPresence);
        mPresence = getPresenceFromSettings(mSettingsCtrl.genbandEnabled() ? 
                EPresenceStatus.eConnected : EPresenceStatus.eAvailable);
    }

    @Override
    public void onDestroyCtrl() {
        mCtrl.getProvisioningCtrl().getObservable().detachObserver(this);
        mCtrl.getAccountsCtrl().getObservable().detachObserver(this);
        mCtrl.getSettingsCtrl().getObservable().detachObserver(this);
        // Passing null removes every pending runnable, including queued roster events and a
        // delayed subscribeSipBuddies, so none of them runs after teardown.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**************************************************************************
     * IPresenceCtrlEvents implementation
     *************************************************************************/

    @Override
    public IPresenceCtrlEvents getEvents() {
        return this;
    }

    /**
     * Publishes the presence on each active IM account. It is accepted when any account update
     * returns true; updateSipPresence always does, so one SIP IM account is enough. It is also
     * accepted in the special case of do-not-disturb or offline while any account, of any type, is
     * active. For example, do-not-disturb with one active non-IM SIP account and no IM accounts
     * gives retVal false but specialCase true, so it is stored and observers are told.
     */
    @Override
    public void updatePresence(Presence presence, boolean manuallyTriggered) {
        Log.d(LOG_TAG, "updatePresence - " + manuallyTriggered + " " + presence.getStatus().getString()
                + " " + presence.getRealPresenceNote());
        boolean retVal = false;
        
        boolean specialCase = (presence.getStatus() == Presence.EPresenceStatus.eDoNotDisturb 
        						|| presence.getStatus() == Presence.EPresenceStatus.eOffline)
                			&& !mAccountsCtrl.getAccounts(IAccountsFilter.ACTIVE).isEmpty();
        
        ArrayList<Account> accounts = (ArrayList<Account>) mAccountsCtrl.getActiveImAccounts();
        for (Account account : accounts) {
            EAccountType accType = account.getType();
            Log.d(LOG_TAG, "updatePresence " + account.getId() + " " + account.getStr(EAccSetting.Nickname) +
            		" type: " + accType);
            if (accType == EAccountType.Sip) {
                // The update call comes before "|| retVal" so short-circuiting never skips an
                // account after an earlier one succeeded.
                if (updateSipPresence(account, presence, manuallyTriggered) || retVal) {
                    retVal = true;
                }
            } else if (accType == EAccountType.Xmpp) {
                if (updateXmppPresence(account, presence, manuallyTriggered) || retVal) {
                    retVal = true;
                }
            }
        }
        if (retVal || specialCase) {
            // Both fields point at the same object, so getPresence returns a copy of it until
            // something forces a different status.
            mPresence = presence;
            mForcedPresence = mPresence;
            fireOnPresenceUpdate(presence);
            mIsPresenceChanged = true;
        }
        else {
            // A rejected update leaves mPresence and mForcedPresence untouched and only clears the
            // changed flag.
            mIsPresenceChanged = false;
        }    
    }
    
    @Override
    public boolean isPresenceChanged() {
    	return mIsPresenceChanged;
    }

    @Override
    public void savePresenceToSettings(Presence aPresence) {
        if (aPresence != null) {
            // The enum ordinal is what gets stored, so reordering EPresenceStatus changes the
            // meaning of values already saved.
            String tmpStatus = "" + aPresence.getStatus().ordinal();
            String tmpPresenceData;
            String tmpPresenceNote;

            if (aPresence.getRealPresenceNote() != null) {
                tmpPresenceNote = aPresence.getRealPresenceNote();
            } else {
                tmpPresenceNote = "";
            }

            /**
             * Presence note can contain character '#', but we use it as a separator.
             * Thus we have to encode presence note.
             */
            try {
                // After encoding, a '#' in the note becomes %23, so the note can never contain the
                // separator; if UTF-8 were unsupported, the raw note would be written.
                tmpPresenceNote = URLEncoder.encode(tmpPresenceNote,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.w(LOG_TAG,"UnsupportedEncodingException");
            }

            // An empty note gives, for example, "5#!#!#", which getPresenceFromSettings reads back
            // with an empty note.
            tmpPresenceData = String.format("%s%s%s", tmpStatus, FIELD_SEPARATOR,tmpPresenceNote);

            SettingsCtrl.SettingsUpdateTransaction tr = mSettingsCtrl.startUpdateTransaction();
            tr.set(ESetting.ImPresenceData, tmpPresenceData);
            tr.commitUpdates();
        }
    }

    @Override
    public Presence getPresenceFromSettings(EPresenceStatus forcedStatus) {
        Presence outPresence = new Presence(null, null);
        String tmpPresenceString;
        String tmpStatusString;
        String tmpPresenceNoteString;
        String[] tmpPresenceStringTable;
        outPresence.setStatus(forcedStatus);
        outPresence.setPresenceNote("");

        tmpPresenceString = mSettingsCtrl.getStr(ESetting.ImPresenceData);

        if(TextUtils.isEmpty(tmpPresenceString)) {
            return outPresence;
        }

        if(tmpPresenceString.equals(FIELD_SEPARATOR)) {
            return outPresence;
        }

        if(!tmpPresenceString.contains(FIELD_SEPARATOR)){
            return outPresence;
        }

        // The separator holds no regex metacharacters, so split treats it literally; trailing
        // empty strings are dropped, so "5#!#!#" yields a single element and the note stays "".
        tmpPresenceStringTable = tmpPresenceString.split(FIELD_SEPARATOR);
        tmpStatusString = tmpPresenceStringTable[0];
        // A non-numeric or out-of-range ordinal becomes eUnknown, as shown in getPresenceStatus.
        outPresence.setStatus(getPresenceStatus(tmpStatusString));

        if (tmpPresenceStringTable.length > 1) { //Presence note may be empty
            //decoding back presence note
            try {
                tmpPresenceStringTable[1] = URLDecoder.decode(tmpPresenceStringTable[1], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.w(LOG_TAG,"UnsupportedEncodingException");
            }
            tmpPresenceNoteString = tmpPresenceStringTable[1];
            outPresence.setPresenceNote(tmpPresenceNoteString);
        }

        return outPresence;
    }

    @Override
    public Presence getPresence() {
        // When the statuses match, callers get a new copy of mPresence. When they differ, for
        // example mPresence eAway but forced eOffline after all IM accounts went away, the forced
        // object itself is returned. This method reads mPresence, so it must not be called before
        // onReadyCtrl.
        return mPresence.getStatus() == mForcedPresence.getStatus() 
                    ? getPresenceCopy(mPresence) : mForcedPresence;
    }

    @Override
    public void accountIsBeingDisabled(Account aAccount) {
        // Runs the same teardown as an account that reports an unregistered or disabled status.
        accountDisconnected(aAccount);
    }

    @Override
    public boolean sipSubscribe(String accId, String remoteAddress) {
        boolean result = false;
        
        if (mImpsEnabled && !TextUtils.isEmpty(accId) && !TextUtils.isEmpty(remoteAddress)) {
            SipAccount sipAcc = mRegMgr.getSipAccount(accId);
            if (sipAcc != null) {
                SipPresenceApi presence = SipPresenceApi.get(sipAcc);
                SipPresenceSubscription presSub = findSub(presence, accId, remoteAddress, SipSubscriptionType_Presence);
                if (presSub == null) {
                    Account account = mRegMgr.getAccount(sipAcc);
                    // The refresh setting is used as the expiry and as both resubscribe bounds, so
                    // every resubscribe happens at that fixed interval.
                    presSub = presence.createSubscription(); // no longer taking expires as param
                    PresenceSubscriptionSettings presSettings = new PresenceSubscriptionSettings();
                    int refresh = account.getInt(EAccSetting.SubscribeRefresh);
                    presSettings.setExpiresSeconds(refresh);
                    presSettings.setMinTimeBeforeResubscribeInSeconds(refresh);
                    presSettings.setMaxTimeBeforeResubscribeInSeconds(refresh);
                    presSub.applySubscriptionSettings(presSettings);

                    // The raw remoteAddress is stored, not the SIP-formatted one, because findSub
                    // compares against the caller's form.
                    PresenceSubInfo sub = new PresenceSubInfo(accId, remoteAddress, SipSubscriptionType_Presence);

                    String s = ImpsUtils.toSipAddress(remoteAddress);
                    presSub.addParticipant(s);
                    presSub.start();

                    subscriptions.put(presSub, sub);

                    // Observers get eUnknown at once, in the unSipAddress form of the address,
                    // before any status has arrived for it.
                    fireOnRemotePartyPresenceStatusChanged(accId, ImpsUtils.unSipAddress(s), EPresenceStatus.eUnknown, "");
                }
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean sipUnsubscribe(String accId, String remoteAddress) {
        boolean result;
        SipPresenceSubscription sub = findSub(null, accId, remoteAddress, SipSubscriptionType_Presence);
        if (sub != null) {
            sub.end();
            PresenceSubInfo info = subscriptions.remove(sub);

            Account account = mRegMgr.getAccount(sub.getApi().getAccount());
            if (account != null && info != null) {
                fireOnRemotePartyPresenceStatusChanged(account.getStr(EAccSetting.Nickname), info.mRemoteAddress,
                        EPresenceStatus.eOffline, "");
            }
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public boolean xmppSubscribe(String accId, String jid, String displayName, String message) {
        boolean result = false;
        if(mImpsEnabled && !TextUtils.isEmpty(accId) && !TextUtils.isEmpty(jid) &&
           RegistrationManager.isXmppAvailable()) {
            XmppRoster xmppRoster = ImpsUtils.getXmppRoster(accId);
            if (xmppRoster != null) {
                Log.d(LOG_TAG, "xmppSubscribe " + xmppRoster.hashCode() + " acc:" + accId + " jid: " + jid + "display_name: " + displayName);
                ArrayList<String> groups = new ArrayList<String>();
                xmppRoster.subscribePresence(jid, displayName.isEmpty() ? jid : displayName, message, groups);
                result = true;
            } else {
                Log.e(LOG_TAG, "xmppSubscribe error - xmppRoster is null!");
            }
        }
        return result;
    }

    @Override
    public boolean xmppUnsubscribe(String accId, String jid) {
        boolean result = false;
        if(mImpsEnabled && !TextUtils.isEmpty(accId) && !TextUtils.isEmpty(jid) &&
           RegistrationManager.isXmppAvailable()) {
            XmppRoster xmppRoster = ImpsUtils.getXmppRoster(accId);
            if(xmppRoster != null) {
                Log.d(LOG_TAG, "xmppUnsubscribe " + xmppRoster.hashCode() + " acc:" + accId + " jid: " + jid);
                // Both directions are dropped: our subscription to their presence and their
                // accepted subscription to ours.
                xmppRoster.unsubscribePresence(jid);
                xmppRoster.cancelAcceptedSubscription(jid, "");
                result = true;
            } else {
                Log.e(LOG_TAG, "xmppUnsubscribe error - xmppRoster is null!");
            }
        }
        return result;
    }

    /**************************************************************************
     * Public methods
     *************************************************************************/

    @Override
    public List<BuddyRequest> getBuddyRequestsList() {
        // Returns a new list, so callers can change it without touching the stored requests; it is
        // empty while IMPS is disabled.
        return !mImpsEnabled ? new ArrayList<BuddyRequest>() : new ArrayList<BuddyRequest>(mBuddyRequstsList);
    }

    @Override
    public List<BuddyRequest> getBuddyRequestsList(EBuddyRequestType type) {
        List<BuddyRequest> result;
        if (!mImpsEnabled) {
            result = new ArrayList<BuddyRequest>();
        } else {
            Log.d(LOG_TAG, "getBuddyRequestsList() called for type: " + type.toString());
            result = new ArrayList<BuddyRequest>();
            for (BuddyRequest request : mBuddyRequstsList) {
                if (request.getType() == type) {
                    result.add(request);
                }
            }
        }
        return result;
    }

    @Override
    public void addNewBuddyRequest(BuddyRequest newRequest, boolean fireNotification) {
        Log.d(LOG_TAG, "Adding request to list: " + newRequest.getUri());
        if (!mImpsEnabled) {
            Log.d(LOG_TAG, "Adding request to list - IMPS disabled, ignore");
        } else if (!isRequestInList(newRequest)) {
            newRequest.setIsNewRequest(true);
            mBuddyRequstsList.add(newRequest);
            if (handleAutoAccept(newRequest, fireNotification)) {
                int newCount = getNewRequestsCount();
                int allCount = getBuddyRequestsCount();
                // Counts and the subscription notice are only sent when no auto response went out
                // and the caller asked for a notification.
                fireOnBuddyRequestNumberChanged(newCount, allCount);
                fireOnSubscriptionRequest();
            }
        }
    }

    /**
     * Handling Xmpp auto accept strategy
     *
     * @param newRequest request
     * @return true if no auto response was send
     */
    private boolean handleAutoAccept(BuddyRequest newRequest, boolean fireNotification) {
        // The fireNotification parameter is reused as the result, so a caller passing false gets
        // false whether or not auto-accept applied. Both modes answer through handleXmppResponse,
        // whatever the request type.
        Account account = Controllers.get().accounts.getAccount(newRequest.getAccountNickname());
        EAutoAcceptRequestType autoAcceptRequestType = (EAutoAcceptRequestType)account.getEnum(
                EAccSetting.AutoAcceptSubscriptionRequests, EAutoAcceptRequestType.class);

        if (autoAcceptRequestType == EAutoAcceptRequestType.ALWAYS) {
            handleXmppResponse(newRequest, EXmppResponseType.Accept);
            fireNotification = false;
        } else if (autoAcceptRequestType == EAutoAcceptRequestType.SAME_DOMAIN) {
            String[] parts = newRequest.getUri().split("@");
            if (parts.length == 2) {
                String domainFromRequest = parts[1];
                String accountDomain = account.getStr(EAccSetting.Domain);
                if (domainFromRequest != null) {
                    domainFromRequest = domainFromRequest.toLowerCase();
                }
                if (accountDomain != null) {
                    accountDomain = accountDomain.toLowerCase();
                }
                if (TextUtils.equals(domainFromRequest, accountDomain)) {
                    handleXmppResponse(newRequest, EXmppResponseType.Accept);
                    fireNotification = false;
                }
            }
        }
        return fireNotification;
    }

    @Override
    public void removeRequestFromList(BuddyRequest request) {
        Log.d(LOG_TAG, "Removing request from list: " + request.getUri());
        if (isRequestInList(request)) {
            mBuddyRequstsList.remove(request);
            int newCount = getNewRequestsCount();
            int allCount = getBuddyRequestsCount();
            fireOnBuddyRequestNumberChanged(newCount, allCount);
        }
    }

    @Override
    public int getBuddyRequestsCount() {
        int count;
        if (!mImpsEnabled) {
            count = 0;
        } else {
            Log.d(LOG_TAG, "getBuddyRequestsCount() called : " + mBuddyRequstsList.size());
            count = mBuddyRequstsList.size();
        }
        return count;
    }

    @Override
    public int getNewRequestsCount() {
        int count;
        if (!mImpsEnabled) {
            count = 0;
        } else {
            count = 0;
            for (BuddyRequest request : mBuddyRequstsList) {
                if (request.isNewRequest()) {
                    count++;
                }
            }
            Log.d(LOG_TAG, "getNewRequestsCount() called: " + count);
        }
        return count;
    }

    @Override
    public void setAllBuddyRequestsSeen() {
        // Because getNewRequestsCount is 0 while IMPS is off, no flags are cleared and no event
        // fires then.
        if (getNewRequestsCount() > 0) {
            for (BuddyRequest request : mBuddyRequstsList) {
                request.setIsNewRequest(false);
            }
            fireOnBuddyRequestNumberChanged(0, mBuddyRequstsList.size());
        }
    }

    @Override
    public void handleGenbandResponse(final BuddyRequest request, final EGenbandResponseType responseType) {
        Account genbandAccount = mAccountsCtrl.getAccount(request.getAccountNickname());
        if (genbandAccount == null) {
            Log.e(LOG_TAG, "Genband account not defined!");
        } else {
            // These values are read on the calling thread and captured as finals, so the worker
            // thread does not read account settings itself.
            final String username = genbandAccount.getStr(EAccSetting.UserName) + "@" + genbandAccount.getStr(EAccSetting.Domain);
            final String password = genbandAccount.getStr(EAccSetting.Password);
            final String server = genbandAccount.getStr(EAccSetting.GenbandAccSopiServer);
            final String URI = request.getUri();
            final String httpUserAgent = LocalString.getBrandedString(mCtrl.getSettingsCtrl().getEvents().getStr(ESetting.HttpUserAgent));
            final boolean ignoreSopiCertVerify = genbandAccount.getBool(EAccSetting.GenbandAccIgnoreSopiCertVerify);

            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        switch (responseType) {
                            case Approve:
                            case ApproveAndAdd:
                                PresenceAuthorizationSopiClient.addAuthorizedUserRequest(username, password, server, URI, httpUserAgent, ignoreSopiCertVerify);
                                break;
                            case Decline:
                                PresenceAuthorizationSopiClient.addBannedUserRequest(username, password, server, URI, httpUserAgent, ignoreSopiCertVerify);
                                break;
                            case ShowOffline:
                                PresenceAuthorizationSopiClient.addPoliteBlockedUserRequest(username, password, server, URI, httpUserAgent, ignoreSopiCertVerify);
                                break;
                            default:
                                Log.d(LOG_TAG, "Unknown response type!");
                                break;
                        }
                    } catch (GenbandException e) {
                        Log.d(LOG_TAG, "Error executing SOPI request: " + e.getMessage());
                    }
                }
            };
            Thread thread = new Thread(runnable, "RespServerThread");
            thread.start();
            removeRequestFromList(request);
        }
    }

    @Override
    public void handleXmppResponse(final BuddyRequest request, final EXmppResponseType responseType) {
        // A null request is only logged. Otherwise the buddy controller answers the request, and
        // it is then removed from the list, which fires the count update.
        if (request == null) {
            Log.e(LOG_TAG, "handleXmppResponse error, request is null!");
        } else {
            IBuddyCtrlEvents buddyCtrl = mCtrl.getBuddyCtrl().getEvents();
            buddyCtrl.acknowledgeSubscriptionRequest(request, responseType);
            removeRequestFromList(request);
        }
    }

    @Override
    public void acceptAllBuddyRequests() {
        // The loop runs over a snapshot because each handle call removes the request from
        // mBuddyRequstsList; iterating the live list would throw ConcurrentModificationException.
        List<BuddyRequest> tempList = new ArrayList<BuddyRequest>();
        tempList.addAll(mBuddyRequstsList);
        for (BuddyRequest request : tempList) {
            if (request.getType() == EBuddyRequestType.Genband) {
                handleGenbandResponse(request, EGenbandResponseType.Approve);
                // A Genband approval also adds a personal address-book buddy when no contact has
                // that address on the account, named by the display name or, if that is empty, by
                // the URI.
                List<GenbandContactDataObject> contacts = mCtrl.getGenbandContactCtrl().getEvents().getContactByAddress(request.getUri(), request.getAccountNickname());
                if (contacts == null || contacts.isEmpty()) {
                    GenbandContactDataObject genbandContactDataObject = new GenbandContactDataObject();
                    genbandContactDataObject.setAccountId(request.getAccountNickname());
                    genbandContactDataObject.setPrimaryContact(request.getUri());
                    genbandContactDataObject.setName(TextUtils.isEmpty(request.getDisplayName()) ? request.getUri() : request.getDisplayName());
                    genbandContactDataObject.setType(GenbandContactDataObject.ContactType.ePab);
                    genbandContactDataObject.setBuddy(true);
                    mCtrl.getGenbandContactCtrl().getEvents().addAddressBookEntry(genbandContactDataObject);
                }
            } else if (request.getType() == EBuddyRequestType.Xmpp) {
                handleXmppResponse(request, EXmppResponseType.Accept);
            }
        }
    }

    @Override
    public void declineAllBuddyRequests() {
        // Snapshot for the same reason as in acceptAllBuddyRequests; XMPP requests are declined by
        // blocking.
        List<BuddyRequest> tempList = new ArrayList<BuddyRequest>();
        tempList.addAll(mBuddyRequstsList);
        for (BuddyRequest request : tempList) {
            if (request.getType() == EBuddyRequestType.Genband) {
                handleGenbandResponse(request, EGenbandResponseType.Decline);
            } else if (request.getType() == EBuddyRequestType.Xmpp) {
                handleXmppResponse(request, EXmppResponseType.Block);
            }
        }
    }

    @Override
    public XmppBuddy getMyXmppData(String accId) {
        // Returns null for an account whose data was never set.
        return mMyXmppDataMap.get(accId);
    }

    @Override
    public void setMyXmppData(VCard info) {
        // A null VCard is ignored; otherwise the entry for that account is replaced by a new buddy
        // built from the card's account, jid and the card itself.
        if (info != null) {
            XmppBuddy me = new XmppBuddy();
            me.setAccount(info.getAccount());
            me.setImAddress(info.getJid());
            me.setVCard(info);
            mMyXmppDataMap.put(info.getAccount(), me);
        }
    }

    @Override
    public ISimpleDataProvider<EPresenceStatus> getPresenceDataProvider() {
        // The status list is recomputed on every call, so it follows the current settings and
        // accounts, while the same provider instance is returned each time.
        updatePresenceStatuses();
        return mPresenceDataProvider;
    }

    @Override
    public ISimpleDataProvider<IBuddyRequest> getDataProvider() {
        return mDataProvider;
    }

    /**************************************************************************
     * IAccountsCtrlObserver implementation
     *************************************************************************/

    @Override
    public void onAccountsChanged(AccountsChangeInfo changes) {
    }

    @Override
    public void onPrimaryAccountChanged(Account primaryAccount) {
    }

    @Override
    public void onAccountStatusChanged(Account acc) {
        // TryingToRegister returns before the own-presence recompute below, so an intermediate
        // state never flips the shown presence.
        if (acc.getAccountStatus() == EAccountStatus.TryingToRegister) { // don't do anything when account is trying to register
            return;
        } else if (acc.getAccountStatus() == EAccountStatus.Registered) {
            accountConnected(acc);
        } else if (acc.getAccountStatus() == EAccountStatus.Unregistered
                || acc.getAccountStatus() == EAccountStatus.Disabled
                || acc.getAccountStatus() == EAccountStatus.Deregistered
                || acc.getAccountStatus() == EAccountStatus.RegistrationFailed) {
            accountDisconnected(acc);
        }

        Presence myPresence; // Mine to NOT destroy 'mPresence'
        // Here "no IM accounts" also covers IMPS being disabled.
        boolean noRegImpsAccs = !mImpsEnabled || mAccountsCtrl.getActiveImAccounts().isEmpty();
        myPresence = getPresenceFromSettings(mPresence.getStatus()); // restore previous state
        EPresenceStatus status = myPresence.getStatus();
        // With no usable IM account, presence is forced to offline, except that a stored
        // do-not-disturb is kept while IMPS is on and some account is active. For example, saved
        // eDoNotDisturb with IMPS on and one active SIP account stays eDoNotDisturb. mPresence
        // itself is left unchanged.
        if (noRegImpsAccs) {
            boolean noRegisteredAccs = mAccountsCtrl.getAccounts(IAccountsFilter.ACTIVE).isEmpty();
            if (!mImpsEnabled || noRegisteredAccs || status != EPresenceStatus.eDoNotDisturb)
                status = EPresenceStatus.eOffline;
            mForcedPresence = new Presence(null, null);
            mForcedPresence.setStatus(status);
            mIsPresenceChanged = true;
            fireOnPresenceUpdate(mForcedPresence);
        } else {
            // When IM accounts remain, only a registration triggers a change; an account going
            // down leaves the current presence alone.
            if (acc.isRegistered()) {
                if (!mFeaturePassivePresence) {
                    // A saved offline status is turned into connected or available so the
                    // reconnect publishes a reachable state. updatePresence then pushes it to
                    // every active IM account, not just this one.
                    if (status == EPresenceStatus.eOffline) {
                        myPresence.setStatus(mSettingsCtrl.genbandEnabled() ? 
                                EPresenceStatus.eConnected : EPresenceStatus.eAvailable);
                    }
                    updatePresence(myPresence, false);
                } else { // passive mode
                    // In passive mode the saved presence is only adopted locally; nothing is
                    // published.
                    mPresence = myPresence;
                    mForcedPresence = mPresence;
                    fireOnPresenceUpdate(myPresence);
                }
            }
        }
    }

    @Override
    public void onAccountVMNumberChanged(final VoiceMail vM) {
    }

    @Override
    public void onVpnConnectionFailed(int errorCode, String errorString) {
    }

    @Override
    public void onIncomingPresenceStatusEvent(SipPresenceSubscription subscription, IncomingPresenceStatusEvent evt) {
        // Entry point for SIP status updates on a subscription, which are mapped to a status and
        // note, filtered, and sent to observers.
        Log.d(LOG_TAG, "onIncomingPresenceStatusEvent h:" + subscription.handle() + " s:" + evt.getStatus());

        PresenceSubInfo sub = subscriptions.get(subscription);
        if (sub == null) {
            // Updates for subscriptions not in the map are only logged and never reach observers.
            Log.w("Incoming presence status for unrecognized subscription " + subscription.handle());
        } else {
            EPresenceStatus status = TypeMapping.mapCannedStatus(evt.getStatus());
            String customStatusNote = "";
            if (evt.getStatusUpdate() != null && evt.getStatusUpdate().getNano() != null) {
                customStatusNote = evt.getStatusUpdate().getNano().note;
            }
            // When the canned status is other or unknown, the status and note from the XML replace
            // the canned ones, including any note read from the status update.
            if (status == EPresenceStatus.eOther || status == EPresenceStatus.eUnknown) { 
                Pair<Presence.EPresenceStatus, String> presence = mapOtherPresenceFromXml(evt.getXml());
                status = presence.first;
                customStatusNote = presence.second;
            }
            
            // An unknown status is ignored if the last received one was on the phone, available or connected
            if (status != EPresenceStatus.eUnknown
                    || ( mLastSipPresenceRecvd != EPresenceStatus.eOnThePhone
                    &&   mLastSipPresenceRecvd != EPresenceStatus.eAvailable
                    &&   mLastSipPresenceRecvd != EPresenceStatus.eConnected
                    )) { 
               
                // Since one value serves all subscriptions, an eUnknown from one party can be
                // dropped because of the status last received from another.
                mLastSipPresenceRecvd = status;
                Account account = mRegMgr.getAccount(subscription.getApi().getAccount());
                String actId = account.getStr(EAccSetting.Nickname);
                String remoteAddr = ImpsUtils.unSipAddress(sub.mRemoteAddress);

                if (mFeaturePassivePresence) {
                    // In passive mode an update for the account's own address is also taken as the
                    // user's own presence. The note is cleared when it only repeats the status
                    // text in a different case. Observers are still told about it as a remote
                    // party below.
                    if (TextUtils.equals(ImpsUtils.getAddressWithDomain(account), remoteAddr)) {
                        Log.d(LOG_TAG, "onIncomingPresenceStatusEvent - incoming self presence, a:" + remoteAddr + " acc:" + actId);
                        if(customStatusNote != null && 
                            (TextUtils.equals(status.getString().toLowerCase(), customStatusNote.toLowerCase()))) {
                            customStatusNote = "";
                        }
                        Presence newPresence = new Presence(null, null);
                        newPresence.setStatus(status);
                        newPresence.setPresenceNote(customStatusNote);
                        mPresence = newPresence;
                        mForcedPresence = mPresence;
                        fireOnPresenceUpdate(newPresence);
                        mIsPresenceChanged = true;
                    }
                }

                Log.d(LOG_TAG, "incoming presence a:" + remoteAddr + " s:" + status.getString()
                        + " n:" + customStatusNote + " acc:" + actId);
                fireOnRemotePartyPresenceStatusChanged(actId, remoteAddr, status, customStatusNote);
            }
        }
    }

    @Override
    public void onNewPresenceSubscriptionEvent(SipPresenceSubscription subscription, NewPresenceSubscriptionEvent evt) {
        Log.d(LOG_TAG, "onNewPresenceSubscriptionEvent t:" + evt.getSubscriptionType() + " h:" + subscription.handle());
        if (evt.getSubscriptionType() == SipSubscriptionType_Buddy) {
            Account account = mRegMgr.getAccount(subscription.getApi().getAccount());
            PresenceSubInfo info = new PresenceSubInfo(account.getStr(EAccSetting.Nickname), evt.getRemoteAddress(),
                    SipSubscriptionType_Buddy);

            // The subscription is accepted only when the remote address contains the account's
            // domain and the account has IM presence on. It is accepted with the last published
            // status and note, and then a presence subscription is opened back to that address.
            // Otherwise it is rejected with 404.
            if (info.mRemoteAddress.contains(account.getStr(EAccSetting.Domain)) && account.getBool(EAccSetting.IsIMPresence)) { 
                subscriptions.put(subscription, info);
                subscription.accept(TypeMapping.mapPresenceStatus(mLastStatus), mLastCNote);
                Log.d(LOG_TAG, "Subscription accepted, subscribing to remoteAddress: " + evt.getRemoteAddress());
                sipSubscribe(account.getStr(EAccSetting.Nickname), evt.getRemoteAddress()); // subscribe back
            } else {
                subscription.reject(404);
            }
        }
    }

    /**
     * Ends the bookkeeping for one subscription. Unknown subscriptions are ignored.
     */
    private void handleSubscriptionEnded(SipPresenceSubscription subscription, int retryTime) {
        PresenceSubInfo info = subscriptions.get(subscription);
        if (info != null) {
            Log.d(LOG_TAG, "handleSubscriptionEnded a:" + info.mRemoteAddress + " t:" + info.mType);
            // Only a final end (retry time 0) of an incoming buddy subscription removes it and
            // also drops our own presence subscription to the same address on that account. A
            // buddy end with a retry time does nothing.
            if (retryTime == 0 && info.mType == SipSubscriptionType_Buddy) {
                subscriptions.remove(subscription);
                sipUnsubscribe(info.mAccountId, info.mRemoteAddress);
            }
            // For our own presence subscriptions, observers get eOffline using the stored raw
            // address, and the entry is left in the map here.
            if (info.mType == SipSubscriptionType_Presence) {
                String actId = mRegMgr.getAccount(subscription.getApi().getAccount()).getStr(EAccSetting.Nickname);
                fireOnRemotePartyPresenceStatusChanged(actId, info.mRemoteAddress, EPresenceStatus.eOffline, "");
            }
        }
    }

    @Override
    public void onPresenceSubscriptionEndedEvent(SipPresenceSubscription subscription, PresenceSubscriptionEndedEvent evt) {
        Log.i(LOG_TAG, "onPresenceSubscriptionEndedEvent end reason:" + evt.getEndReason() + " h:" + subscription.handle());
        // The SDK's retry time decides in handleSubscriptionEnded whether a buddy subscription is
        // torn down.
        handleSubscriptionEnded(subscription, evt.getRetryTime());
    }

    @Override
    public void onPresenceReadyToSendEvent(SipPresenceSubscription subscription, PresenceReadyToSendEvent evt) {
    }

    @Override
    public void onPresenceSubscriptionStateChangedEvent(SipPresenceSubscription subscription, PresenceSubscriptionStateChangedEvent evt) {
        Log.i(LOG_TAG, "onPresenceSubscriptionStateChangedEvent = " + evt.getSubscriptionState());
        if (subscriptions.containsKey(subscription)) {
            final String acc_id = mRegMgr.getAccount(subscription.getApi().getAccount()).getStr(EAccSetting.Nickname);
            EPresenceStatus ePresenceStatus = null;
            PresenceSubInfo psi = subscriptions.get(subscription);
            switch (evt.getSubscriptionState()) {
                case SipSubscriptionState_NotStarted:
                case SipSubscriptionState_Terminated:
                    ePresenceStatus = EPresenceStatus.eUnknown;
                    break;

                case SipSubscriptionState_Pending:
                    ePresenceStatus = EPresenceStatus.ePendingAuthorization;
                    break;

                case SipSubscriptionState_Active:
                    break;
            }
            if (ePresenceStatus != null) {
                fireOnRemotePartyPresenceStatusChanged(acc_id, psi.mRemoteAddress, ePresenceStatus, "");
            }
        }
    }

    /**************************************************************************
     * PresencePublication
     *************************************************************************/

    @Override
    public void onPublicationSuccess(SipPresencePublication publication, PresencePublicationSuccessEvent evt) {
        Log.i(LOG_TAG, "PublishPresence: publication success = " + evt);
    }

    @Override
    public void onPublicationFailure(SipPresencePublication publication, PresencePublicationFailureEvent evt) {
        Log.i(LOG_TAG, "PublishPresence: publication failure = " + evt.getReason());

        String accountId = publications.get(publication);
        publications.remove(publication);
        publication.end();

        // 1100: publication interval too brief, the publication is created again
        if (evt.getReason() == 1100) {
            Account account = Controllers.get().accounts.getAccount(accountId);
            SipAccount sipAct = mRegMgr.getSipAccount(account);
            if (sipAct != null && SipPresenceApi.get(sipAct) != null) {
                int publishRefresh = account.getInt(EAccSetting.PublishRefresh);
                publication = SipPresenceApi.get(sipAct).createPublication(publishRefresh);
                Log.i(LOG_TAG, "onPublicationFailure: re-create publication");
                publications.put(publication, accountId);

            }
        }

    }

    @Override
    public void onPublicationRemove(SipPresencePublication publication, PresencePublicationRemoveEvent evt) {
        Log.i(LOG_TAG, "PublishPresence: publication remove = " + evt);

        publishFailRetry = 0;
    }

    /**************************************************************************
     * XmppRosterHandler implementation
     *************************************************************************/

    @Override
    public void onXmppRosterPresenceEvent(final XmppRoster roster, final XmppRosterPresenceEvent evt) {
        // Events arriving before onStartCtrl, when mRegMgr is still null, are dropped; mHandler
        // would not exist yet either.
        if (mRegMgr == null) {
            return;
        }
        // The work is posted to mHandler, so it runs on the Looper thread that ran onStartCtrl, in
        // order with other posted work.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The event is skipped unless the SDK account maps to an account that the accounts
                // controller reports as registered.
                Account account = getRegisteredXmppAcc(roster.getApi().getAccount());
                if (account == null) {
                    Log.d(LOG_TAG, "onXmppRosterPresenceEvent - acc null or not registered, skip operation");
                    return;
                }
                String accId = account.getStr(EAccSetting.Nickname);
                RosterItem item = evt.getRosterItem();
                String jid = ImpsUtils.getRemoteAddress(item.getAddress());

                EPresenceStatus presenceStatus = EPresenceStatus.eOffline;
                String statusText = "";

                // A composite canned presence, when present, wins. Otherwise the resources are
                // aggregated below.
                if (evt.getCompositeCannedPresence() != null) {
                    XmppCannedPresence cannedPresence = evt.getCompositeCannedPresence();
                    presenceStatus = ImpsUtils.getXmppUIPresenceStatusFromSDKCannedStatus(cannedPresence.getStatus());
                    statusText = cannedPresence.getNote();
                    Log.d(LOG_TAG, "onXmppRosterPresenceEvent - acc:" + accId
                            + " jid:" + jid + " " + cannedPresence.getStatus() + " " + presenceStatus + " " + statusText);
                } else {
                    StringBuilder log = new StringBuilder("jid: " + jid + ", res: " + evt.getResource() + ", resCount:" + item.getResourceCount());
                    if (item.getResourceCount() > 0) {
                        String statusTextTmp;
                        int presenceType, userActGen, userActSpec;
                        for (ResourceItem resItem : item.getResourceList()) {
                            statusTextTmp = resItem.getPresenceStatusText();
                            presenceType = resItem.getPresenceType();
                            userActGen = resItem.getUserActivityGeneralType();
                            userActSpec = resItem.getUserActivitySpecificType();

                            EPresenceStatus statusTmp = ImpsUtils.getXmppUIPresenceStatusFromJni(presenceType, userActGen, userActSpec);
                            log.append("[res: ").append(resItem.getResource()).append(" - ").append(statusTmp.getString())
                                    .append(" (pt:").append(presenceType).append(", ga:")
                                    .append(userActGen).append(", sa: ").append(userActSpec).append(")] ");
                            // Starting from eOffline, the resource with the highest aggregation
                            // priority supplies both status and text. The comparison is strict, so
                            // on a tie the earlier resource is kept; with no resources the contact
                            // stays offline with no text.
                            if (ImpsUtils.getAggregationPriority(statusTmp) > ImpsUtils.getAggregationPriority(presenceStatus)) {
                                presenceStatus = statusTmp;
                                statusText = statusTextTmp;
                            }
                        }
                    }
                    Log.d(LOG_TAG, "onXmppRosterPresenceEvent " + log.toString());
                }

                // A contact's appear-offline is reported as plain offline.
                if (presenceStatus == EPresenceStatus.eAppearOffline) {
                    presenceStatus = EPresenceStatus.eOffline;
                }

                fireOnRemotePartyPresenceStatusChanged(accId, jid, presenceStatus, statusText);
            }
        });
    }

    @Override
    public void onXmppRosterSubscriptionRequestEvent(XmppRoster roster, XmppRosterSubscriptionRequestEvent evt) {
        // Only logged; nothing is added to the buddy request list here.
        Log.d(LOG_TAG, "onXmppRosterSubscriptionRequestEvent " + evt.getAddress());
    }

    @Override
    public void onXmppRosterUnsubscriptionRequestEvent(final XmppRoster roster, XmppRosterUnsubscriptionRequestEvent evt) {
        Log.d(LOG_TAG, "onXmppRosterUnsubscriptionRequestEvent");
    }

    @Override
    public void onXmppRosterUpdateEvent(final XmppRoster roster, XmppRosterUpdateEvent evt) {
    }

    @Override
    public void onXmppRosterUpdateFailedEvent(final XmppRoster roster, XmppRosterUpdateFailedEvent evt) {
    }

    @Override
    public void onXmppRosterErrorEvent(final XmppRoster roster, XmppRosterErrorEvent evt) {
        Log.d(LOG_TAG, "onXmppRosterErrorEvent");
    }
    
    /**************************************************************************
     * IProvisioningCtrlObserver implementation
     *************************************************************************/   

    @Override
    public void onProvisioningLoginStateChanged(EProvisioningLoginState aState) {
        // On logout the buddy requests are cleared and presence is forced the same way as when no
        // IM account is left: do-not-disturb survives only with IMPS on and an active account, and
        // anything else becomes offline. mPresence is not changed.
        if (aState == EProvisioningLoginState.LoggedOut) {
            clearBuddyRequestsList();
            EPresenceStatus status = getPresenceFromSettings(mPresence.getStatus()).getStatus();// restore previous state
            boolean noRegisteredAccs = mAccountsCtrl.getAccounts(IAccountsFilter.ACTIVE).isEmpty();
            if (!mImpsEnabled || noRegisteredAccs || status != EPresenceStatus.eDoNotDisturb)
                status = EPresenceStatus.eOffline;
            mForcedPresence = new Presence(null, null);
            mForcedPresence.setStatus(status);
            mIsPresenceChanged = true;
            fireOnPresenceUpdate(mForcedPresence);
        }
    }
    
    @Override
    public void onProvisioningError(ProvisioningError aError) {
    }

    /**************************************************************************
     * ISettingsObserver implementation
     *************************************************************************/   

    @Override
    public void onSettingsChanged(Set<ESetting> eSettings) {
    	// The purchase list is a setting too: buying IM & presence recomputes it as switching it on does.
    	if (eSettings.contains(ESetting.ImPresence) || eSettings.contains(ESetting.BillingPurchasedItems)){
    		// mPresence can still be null if settings change before onReadyCtrl. When IMPS is
    		// switched on while the own status is offline, the saved presence is restored in
    		// memory but not published.
    		mImpsEnabled = mSettingsCtrl.checkAppFeature(ESetting.FeatureImps) && mSettingsCtrl.getBool(ESetting.ImPresence);
    		if (mImpsEnabled && mPresence != null && mPresence.getStatus() == EPresenceStatus.eOffline)
                mPresence = getPresenceFromSettings(mSettingsCtrl.genbandEnabled() ? 
                        EPresenceStatus.eConnected : EPresenceStatus.eAvailable);
    	}
    }

    /**************************************************************************
     * Private methods
     *************************************************************************/

    private void accountConnected(Account account) {
        // Hooks a registered account into presence. Disabled accounts are logged and ignored.
        String accountId = account.getStr(EAccSetting.Nickname);
        Log.i(LOG_TAG, "accountConnected " + accountId);

        if (!account.isEnabled()) {
            Log.e(LOG_TAG, "accountConnected - Unexpected case, account is disabled " + accountId);
            return;
        }

        if(account.getType() == EAccountType.Sip) {
            boolean imps4Acc = ImpsUtils.isImpsEnabled(account);

            Log.d(LOG_TAG, "accountConnected - IMPS: " + imps4Acc + " SMS: " + account.getBool(EAccSetting.IsSMS));
            if (imps4Acc) {
                SipAccount sipAct = mRegMgr.getSipAccount(account);
                Log.d(LOG_TAG, "IMPS is enabled for account: " + accountId);
                // Only presence-agent accounts publish. The publication is created and recorded,
                // and this object is registered for its callbacks; the subscription handler is
                // added for every SIP account with IMPS.
                if (account.getBool(EAccSetting.IsPresenceAgent)) {
                    Log.i(LOG_TAG, "PublishPresence:  Attempt to create publication");
                    int publishRefresh = account.getInt(EAccSetting.PublishRefresh);
                    SipPresencePublication publication = SipPresenceApi.get(sipAct).createPublication(publishRefresh);
                    SipPresenceApi.get(sipAct).addPublicationHandler(this);
                    Log.i(LOG_TAG, "PublishPresence: create publication finished");
                    publications.put(publication, accountId);
                }
                SipPresenceApi.get(sipAct).addSubscriptionHandler(this);

                // Buddy subscriptions start only once per account until accountDisconnected resets
                // the flag. Setting the flag right away covers repeated Registered events during
                // the 100 ms before subscribeSipBuddies runs.
                if (getAccountBuddySubscribed(accountId)) {
                    Log.d(LOG_TAG, "accountConnected - buddies already subscribed.");
                } else {
                    subscribeSipBuddies(account);

                    if (mFeaturePassivePresence) {
                        String myUri = account.getStr(EAccSetting.UserName) + "@" + account.getStr(EAccSetting.Domain);
                        Log.d(LOG_TAG, "accountConnected - Subscribing to self " + myUri + " on account " + accountId);
                        // Passive mode subscribes to self here as user@domain, and
                        // subscribeSipBuddies does so again with getAddressWithDomain;
                        // sipSubscribe skips the second call only when both strings are identical.
                        sipSubscribe(accountId, myUri);
                    }
                    
                    setAccountBuddySubscribed(accountId, true);
                }
            }
        } else if(account.getType() == EAccountType.Xmpp) {
            XmppAccount xmppAcc =  mRegMgr.getXmppAccount(account);
            if (xmppAcc != null) {
                XmppApiRoster xmppApiRoster = XmppApiRoster.get(xmppAcc);
                // The roster handler is added only if absent, so repeated registrations do not
                // deliver each roster event twice.
                if (!xmppApiRoster.getHandlers().contains(this)) {
                    xmppApiRoster.addHandler(this);
                }
            }
        }
    }

    private void accountDisconnected(Account account) {
        // Unhooks an account: its pending buddy requests go first, then SIP publications, handlers
        // and subscriptions, or the XMPP roster handler. A null account is ignored.
        if (account != null) {
            String accountId = account.getStr(EAccSetting.Nickname);
            removeRequestsForDisconectedAccount(accountId);
            if(account.getType() == EAccountType.Sip) { 
                Log.i(LOG_TAG, "accountDisConnected. Reset buddy subscribe flag for account: " + accountId);
                SipAccount sipAct = mRegMgr.getSipAccount(account);
                if (sipAct != null && SipPresenceApi.get(sipAct) != null) {
                    if (account.getBool(EAccSetting.IsPresenceAgent)) {
                        Log.i(LOG_TAG, "accountDisConnected - remove publication");
                        removePublication(account.getStr(EAccSetting.Nickname));
                        SipPresenceApi.get(sipAct).removePublicationHandler(this);
                    }
                    SipPresenceApi.get(sipAct).removeSubscriptionHandler(this);
    
                    if (getAccountBuddySubscribed(accountId)) {
                        // Keys are copied first because the loop removes entries and, through
                        // handleSubscriptionEnded, can call sipUnsubscribe, which also removes
                        // them.
                        List<SipPresenceSubscription> keys = new ArrayList<SipPresenceSubscription>(subscriptions.keySet());
                        for (SipPresenceSubscription key : keys) {
                            // Identity comparison picks the subscriptions on this account's API.
                            // Passing retry time 0 makes buddy entries drop their reverse
                            // subscription, and makes presence entries report offline before
                            // removal.
                            if (key.getApi() == SipPresenceApi.get(sipAct)) {
                                key.end();
                                handleSubscriptionEnded(key, 0);
                                subscriptions.remove(key);
                            }
                        }
                        setAccountBuddySubscribed(accountId, false);
                    }
                }
            } else if (account.getType() == EAccountType.Xmpp) {
                XmppAccount xmppAcc = mRegMgr.getXmppAccount(account);
                if (xmppAcc != null) {
                    XmppApiRoster xmppApiRoster = XmppApiRoster.get(xmppAcc);
                    if (xmppApiRoster != null) {
                        if (xmppApiRoster.getHandlers().contains(this)) {
                            xmppApiRoster.removeHandler(this);
                        }
                    }
                }
            }
        }
    } 

    private void subscribeSipBuddies(final Account account) {
        // Runs 100 ms later on mHandler. It subscribes to every extension stored for the account's
        // nickname and domain, plus the account itself in passive mode. sipSubscribe skips
        // addresses already subscribed.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String accId = account.getStr(EAccSetting.Nickname);
                Log.d(LOG_TAG, "subscribeSipBuddies - connecting on all buddies, acc " + accId);
                ArrayList<String> addressList = ContactsDB.get().getExtensions(accId, account.getStr(EAccSetting.Domain));
                for (String remoteAddr : addressList) {
                    Log.d(LOG_TAG, "subscribeSipBuddies - subscribing to " + remoteAddr + " on account " + accId);
                    sipSubscribe(accId, remoteAddr);
                }

                if (mFeaturePassivePresence) {
                    String myUri = ImpsUtils.getAddressWithDomain(account);
                    Log.d(LOG_TAG, "subscribeSipBuddies - subscribing to self " + myUri + " on account " + accId);
                    sipSubscribe(accId, myUri);
                }

                setAccountBuddySubscribed(accId, true);
            }
        }, 100);
    }

    /**
     * Returns the first subscription matching all the filters: a null API matches any API, and a
     * type of -1 matches any type. The address and account id must match exactly,
     * case-sensitively; null means no match.
     */
    private SipPresenceSubscription findSub(SipPresenceApi pres, String accId, String remoteAddress, int type) {
        for (Map.Entry<SipPresenceSubscription, PresenceSubInfo> entry : subscriptions.entrySet()) {
            if ((pres == null || pres.equals(entry.getKey().getApi()))
                    && (type == -1 || entry.getValue().mType == type)
                    && remoteAddress.equals(entry.getValue().mRemoteAddress)
                    && entry.getValue().mAccountId.equals(accId)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private void removePublication(String accountId) {
        // Ends and removes every publication of the account, using exact case-sensitive nickname
        // matching. Removing while iterating is allowed on a ConcurrentHashMap.
        for (Map.Entry<SipPresencePublication, String> entry : publications.entrySet()) {
            String acc_Id = entry.getValue();
            if (accountId.equals(acc_Id)) {
                SipPresencePublication publication = entry.getKey();
                publication.end();
                publications.remove(publication);
            }
        }
    }    

    private List<SipPresencePublication> findPublicationsForAcountId(String accountId) {
        ArrayList<SipPresencePublication> pubs = new ArrayList<SipPresencePublication>();
        for (Map.Entry<SipPresencePublication, String> entry : publications.entrySet()) {
            // This lookup compares the nickname ignoring case, unlike removePublication's exact
            // equals.
            if (accountId.equalsIgnoreCase(entry.getValue())) {
                pubs.add(entry.getKey());
            }
        }
        return pubs;
    } 

    private boolean isPublicationExist() {
        return !publications.isEmpty();
    } 

    /**
     * Sends the own status to one SIP account. In Telefonica modes the note on the caller's
     * Presence object is overwritten, and updatePresence then stores that object. The status and
     * note are also kept for accepting later incoming subscriptions.
     */
    private boolean updateSipPresence(Account acc, Presence aPresence, boolean mannualyTriggered) {
        boolean forTelefonica = (acc.getInt(EAccSetting.GenbandPresenceMode) ==
                Presence.GENBAND_PRESENCE_MODE_TELEFONICA || acc.getInt(EAccSetting.GenbandPresenceMode) ==
                Presence.GENBAND_PRESENCE_MODE_TELEFONICA_MULTI_PRESENCE);
        if (forTelefonica) {
            aPresence.setPresenceNote(Presence.TELEFONICA_DND_TEXT);
        }
        mLastStatus = aPresence.getStatus();// save for queue
        int cpcStatus = TypeMapping.mapPresenceStatus(mLastStatus);

        mLastCNote = aPresence.getRealPresenceNote();// save for queue
        // The note is withheld when status notes are disabled or the status is appear-offline; the
        // saved mLastCNote is cleared too, so later accepts carry no note either.
        if (mCtrl.getSettingsCtrl().getEvents().getBool(ESetting.FeatureDisableMyStatusNote)
                || mLastStatus == EPresenceStatus.eAppearOffline) {
            mLastCNote = "";
        }

        if (isPublicationExist()) {
            Log.i(LOG_TAG, "PublishPresence publish status = " + cpcStatus);
            for (SipPresencePublication pub : findPublicationsForAcountId(acc.getStr(EAccSetting.Nickname))) {
                if (pub != null) {
                    pub.publish(cpcStatus, mLastCNote);
                }   
            }
        }
        // Every incoming buddy subscription whose remote address ends with this account's domain
        // is notified, whichever account it came in on.
        for (Map.Entry<SipPresenceSubscription, PresenceSubInfo> entry : subscriptions.entrySet()) {
            if (entry.getValue().mType == SipSubscriptionType_Buddy
                    && entry.getValue().mRemoteAddress.endsWith(acc.getStr(EAccSetting.Domain))) {
               entry.getKey().notify(cpcStatus, mLastCNote);
            }
        }
        // Always true, so a SIP account always counts as a successful update in updatePresence.
        return true;
    }

    private boolean updateXmppPresence(final Account acc, Presence presence, boolean manuallyTriggered) {
        // Returns false when XMPP is unavailable or no XMPP account exists for the nickname. The
        // note is sent as "" for appear-offline, when notes are disabled, or when it is null.
        String accId = acc.getStr(EAccSetting.Nickname);
        Log.i(LOG_TAG, "updateXmppPresence " + accId + " " + presence.getStatus() + "  " + presence.getPresenceNote()
                     + " " + manuallyTriggered + " " + RegistrationManager.isXmppAvailable());
        if(!RegistrationManager.isXmppAvailable()){
            return false;
        }
        String outStatus = presence.getPresenceNote();
        if (presence.getStatus() == EPresenceStatus.eAppearOffline) {
            outStatus = "";
        }
        if (mCtrl.getSettingsCtrl().getEvents().getBool(ESetting.FeatureDisableMyStatusNote) 
                || outStatus == null) {
            outStatus = "";
        }

        XmppAccount xmppAccount = mRegMgr.getXmppAccount(accId);
        if(xmppAccount != null) {
            int cannedPresence = ImpsUtils.getXmppSDKCannedPresenceFromUiPresence(presence.getStatus());
            Log.i(LOG_TAG, "updateXmppPresence " + cannedPresence + " " + outStatus);
            xmppAccount.publishCannedPresence(cannedPresence, outStatus);
            return true;
        } else {
            Log.i(LOG_TAG, "updateXmppPresence no account");
            return false;
        }
    }
    
    private EPresenceStatus getPresenceStatus(String aStatus) {    	
    	// Parses a stored ordinal back into a status. A parse failure is logged and gives
    	// eUnknown, and so does a number with no matching ordinal; for example "-1" gives
    	// eUnknown.
    	EPresenceStatus eps = EPresenceStatus.eUnknown;
		try {	
	        int statusOrdinal = Integer.parseInt(aStatus);
	        for (EPresenceStatus pStatusTmp : EPresenceStatus.values()) {
	        	if (pStatusTmp.ordinal() == statusOrdinal) {
	        		eps = pStatusTmp;
	        		break;
	        	}
	        }
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "getPresenceStatus from " + aStatus + " - error: " + e.getLocalizedMessage());
		}

        return eps;
    }
    
    private Presence getPresenceCopy(Presence origPresence) {
    	// Builds a new Presence field by field, looking the account up again by id; a null input
    	// gives null.
    	Presence copyPresence = null;
    	if (origPresence != null) {
    		copyPresence = new Presence(origPresence.getAddress(),mAccountsCtrl.getAccount(origPresence.getAccountId()));
    		copyPresence.setImage(origPresence.getImage());
    		copyPresence.setNickname(origPresence.getNickname());
    		copyPresence.setPresenceNote(origPresence.getRealPresenceNote());
    		copyPresence.setStatus(origPresence.getStatus());
    		copyPresence.setSubscription(origPresence.isSubscribed());
    	}
    	return copyPresence;
    }

    private void clearBuddyRequestsList() {
        Log.d(LOG_TAG, "Deleting buddy requests list!");
        mBuddyRequstsList.clear();
        // Observers are told both counts are now 0.
        fireOnBuddyRequestNumberChanged(0, 0);
    }

    private void removeRequestsForDisconectedAccount(String accountId) {
        boolean refresh = false;
        // The Iterator's remove is used because removing from the list inside a for-each loop
        // would throw ConcurrentModificationException.
        Iterator<BuddyRequest> buddyRequestsIt = mBuddyRequstsList.iterator();
        while (buddyRequestsIt.hasNext()) {
            if (buddyRequestsIt.next().getAccountNickname().equals(accountId)) {
                buddyRequestsIt.remove();
                refresh = true;
            }
        }
        // is there any GUI user now?
        // if yes, update it with moved request
        if (refresh) {
            int newCount = getNewRequestsCount();
            int allCount = getBuddyRequestsCount();
            fireOnBuddyRequestNumberChanged(newCount, allCount);
        }
    }

    private boolean isRequestInList(BuddyRequest newRequest) {
        // A linear scan using BuddyRequest.equals, which is also how duplicates are rejected in
        // addNewBuddyRequest.
        boolean found = false;
        for (BuddyRequest request : mBuddyRequstsList) {
            if(request.equals(newRequest)) {
                found = true;
                break;
            }
        }
        return found;
    }

    private boolean getAccountBuddySubscribed(String nickname) {
    	Boolean subscribed = mAccBuddySubscribed.get(nickname);
        return (subscribed != null && subscribed);
    }
    
    private void setAccountBuddySubscribed(String nickname, boolean subscribed) {
        mAccBuddySubscribed.put(nickname, subscribed);
    }

    /**
     * Maps an SDK XMPP account to the controller's Account, looked up by nickname, and returns it
     * only if that account is registered; otherwise null.
     */
    private Account getRegisteredXmppAcc(XmppAccount xmppAccount) {
        if (mRegMgr != null && xmppAccount != null) {
            Account regAccount = mRegMgr.getAccount(xmppAccount);
            if (regAccount == null) {
                return null;
            }
            Account account = mAccountsCtrl.getAccount(regAccount.getStr(EAccSetting.Nickname));
            if (account == null || !account.isRegistered()) {
                return null;
            }
            return account;
        }
        return null;
    }
    
    /**************************************************************************
     * Obvservers notifications
     *************************************************************************/
    private void fireOnRemotePartyPresenceStatusChanged(final String accID, final String remoteAddr, final EPresenceStatus presenceStatus, final String statusMsg) {
        // Observers always receive remote presence changes on the main thread: at once when
        // already there, otherwise posted to it.
        if (Threading.isOnMainThread()) {
            notifyObserver(new INotificationAction<IPresenceCtrlObserver>() {
                @Override
                public void execute(IPresenceCtrlObserver observer) {
                    observer.onRemoteEndPresenceChanged(accID, remoteAddr, presenceStatus, statusMsg);
                }
            });
        } else {
            Threading.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    notifyObserver(new INotificationAction<IPresenceCtrlObserver>() {
                        @Override
                        public void execute(IPresenceCtrlObserver observer) {
                            observer.onRemoteEndPresenceChanged(accID, remoteAddr, presenceStatus, statusMsg);
                        }
                    });
                }
            });
        }
    }

    private void fireOnPresenceUpdate(final Presence presence) {
    	// Unlike the remote-presence and count notifications, this is delivered on the calling
    	// thread without switching to the main thread.
    	notifyObserver(new INotificationAction<IPresenceCtrlObserver>() {
            @Override
            public void execute(IPresenceCtrlObserver observer) {
                observer.onPresenceUpdate(presence);
            }
        });
    }

    private void fireOnSubscriptionRequest() {
        // Delivered on the calling thread as well.
        notifyObserver(new INotificationAction<IPresenceCtrlObserver>() {
            @Override
            public void execute(IPresenceCtrlObserver observer) {
                observer.onSubscriptionRequest();
            }
        });
    }

    private void fireOnBuddyRequestNumberChanged(final int newRequestCount, final int allRequestsCount) {
        // Count changes always reach observers on the main thread, posted there when the caller is
        // on another thread.
        if (Threading.isOnMainThread()) {
            buddyReqNoChangedNotifyObservers(newRequestCount, allRequestsCount);
        } else {
            Threading.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    buddyReqNoChangedNotifyObservers(newRequestCount, allRequestsCount);
                }
            });
        }
    }

    private void buddyReqNoChangedNotifyObservers(final int newRequestCount, final int allRequestsCount) {
        notifyObserver(new INotificationAction<IPresenceCtrlObserver>() {
            @Override
            public void execute(IPresenceCtrlObserver observer) {
                observer.onBuddyRequestNumberChanged(newRequestCount, allRequestsCount);
            }
        });
    }

    private Pair<EPresenceStatus, String> mapOtherPresenceFromXml(String xml) {
        // Reads the rpid:other text. A match with the localized be-right-back string gives
        // eBeRightBack with no note. With Genband on, a basic value of open gives eAway and closed
        // gives eDoNotDisturb, in both cases with the rpid text as the note. For example, closed
        // with "In a meeting" gives eDoNotDisturb and "In a meeting". Anything else gives eUnknown
        // and "".
        final String OPEN_TAG_STATUS = "open";
        final String CLOSE_TAG_STATUS = "closed";
        String rpidOther = findTagValueInXml(xml, "rpid:other");

        if (!TextUtils.isEmpty(rpidOther)) {
            if (rpidOther.equalsIgnoreCase(Utils.getResourceString("pr_status_be_right_back"))) {
                return new Pair<EPresenceStatus, String>(Presence.EPresenceStatus.eBeRightBack, "");
            }
            if (mSettingsCtrl.genbandEnabled()) {
                String status = findTagValueInXml(xml, "basic");
                if (status.equalsIgnoreCase(OPEN_TAG_STATUS)) {
                    return new Pair<EPresenceStatus, String>(Presence.EPresenceStatus.eAway, rpidOther);
                } else if (status.equalsIgnoreCase(CLOSE_TAG_STATUS)) {
                    return new Pair<EPresenceStatus, String>(Presence.EPresenceStatus.eDoNotDisturb, rpidOther);
                }
            }
        }
        return new Pair<EPresenceStatus, String>(Presence.EPresenceStatus.eUnknown, "");
    }

    private String findTagValueInXml(String xml, String tag) {
        // Returns the text between the first exact open tag and the next matching close tag;
        // "<basic>open</basic>" gives "open". A tag written with attributes is not found, and a
        // missing value comes back as "" rather than null, so callers can call string methods on
        // it.
        String value = null;
        String openTag = "<" + tag + ">";
        String closeTag = "</" + tag + ">";
        int start = xml.indexOf(openTag);
        if (start != -1) {
            int end = xml.indexOf(closeTag, start + openTag.length());
            if (end != -1) {
                value = xml.substring(start + openTag.length(), end);
            }
        }
        if(value == null) {
            value = "";
        }
        return value;
    }
}
