/*
 * Runs collaboration conferences end to end. A join link becomes a conference record, and the code
 * creates and registers one SDK account for it, subscribes once the account is registered, dials
 * the bridge address when conference details arrive, and tears everything down on hangup or
 * unregistration. The shared state is the single account, the monitored conference plus at most
 * one queued conference, and the participant lists and screen-share configs keyed by conference
 * handle. SDK account callbacks and the per-account conference listener change that state and fan
 * it out to collaboration observers. onStartCtrl must run before onReadyCtrl, which attaches the
 * listeners that onDestroyCtrl later detaches.
 */
package com.lanvino.common.controller.collaboration;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.SparseArray;

import com.lanvino.common.R;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.collaboration.account.EAccountState;
import com.lanvino.common.controller.collaboration.account.SimpleVccsAccount;
import com.lanvino.common.controller.collaboration.utils.CollaborationHandlerAdapter;
import com.lanvino.common.controller.collaboration.utils.ScreenShareConfig;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.ImObserverAdapter;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents.EPhoneState;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallData.ECallType;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.rendator.sdk.SipVccsAccountApi;
import com.rendator.sdk.SipVccsAccountApi.CrackVCCSURLResult;
import com.rendator.sdk.SipVccsConferenceApi;
import com.rendator.sdk.handler.SipVccsAccountHandler;
import com.rendator.sdk.handler.SipVccsConferenceHandler;
import com.rendator.sdk.pb.VccsAccount;
import com.rendator.sdk.pb.VccsConference;
import com.rendator.sdk.pb.VccsConference.ConferenceListChange;
import com.rendator.sdk.pb.VccsConference.OnConferenceListUpdated;
import com.rendator.sdk.pb.VccsConference.OnMuteParticipantFailure;
import com.rendator.sdk.pb.VccsConference.OnParticipantListUpdated;
import com.rendator.sdk.pb.VccsConference.OnQueryConferenceListFailure;
import com.rendator.sdk.pb.VccsConference.OnScreenShareConfigChanged;
import com.rendator.sdk.pb.VccsConference.OnSetIsRecordingFailure;
import com.rendator.sdk.pb.VccsConference.OnSetScreenSharePresenter;
import com.rendator.sdk.pb.VccsConference.OnSubscribe;
import com.rendator.sdk.pb.VccsConference.OnSubscribeFailure;
import com.rendator.sdk.pb.VccsConference.OnUnsubscribe;
import com.rendator.sdk.pb.VccsConference.OnUnsubscribeFailure;
import com.rendator.sdk.pb.VccsConference.OnXMPPAccountInfo;
import com.rendator.sdk.pb.VccsConference.OnXMPPAccountInfoFailure;
import com.rendator.sdk.pb.VccsConference.ParticipantListChange;
import com.rendator.sdk.pb.VccsConference.ParticipantStatus;
import com.rendator.sdk.pb.VccsConference.ScreenSharingInfo;
import com.rendator.sdk.pb.VccsConference.XMPPAccountInfoEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own actions interface and as the SDK account handler. Only one collaboration account
 * is held at a time, and every account callback and action resolves to that one account.
 */
public class CollaborationController extends RCtrlBase<ICollaborationObserver, ICollaborationActions>
        implements ICollaborationActions, SipVccsAccountHandler  {
    private static final String TAG = CollaborationController.class.getSimpleName();
    
    private Context mContext;
    private IPhoneCtrlEvents mPhoneC;
    private IObservable<IPhoneCtrlObserver> mPhoneO;
    private ISettingsCtrlActions mSettingsC;
    private IAccountsCtrlActions mAccountsC;
    /**
     * Looked up once in onStartCtrl and may be null. When either SDK API is null, isFeatureEnabled
     * is false, the mutating account methods throw IllegalStateException, and onReadyCtrl attaches
     * nothing.
     */
    private SipVccsAccountApi mVccsAccountApi;
    private IObservable<IAccountsCtrlObserver> mAccountsO;
    private IImCtrlEvents mImC;
    private IObservable<IImCtrlObserver> mImO;
    private SipVccsConferenceApi mVccsConferenceApi;
    /**
     * The single collaboration account. createAccount and addAccount throw while it is set, so
     * removeAccount or purgeAccount must clear it before a new one can be added.
     */
    private SimpleVccsAccount mAccount;
    /**
     * The conference currently being joined or in use. connectConferenceAccount sets it,
     * switchToScheduled replaces it, and onDestroyCtrl clears it.
     */
    private SimpleVccsConference mMonitoredConference;

    /**
     * Screen-share state per conference handle, so it is read through the monitored conference's
     * handle. Unsubscribe handlers store null for the handle instead of removing the key.
     */
    private SparseArray<ScreenShareConfig> mScreenShareConfigs;
    private int mDesignatedPresenter = -1; // Who the presenter *should* be according to the conference list update
                                           // May differ from the actual presenter, use mScreenShareConfigs to track who it really is

    private SimpleVccsConference mScheduledConference; // Enqueued conference while the other one is active
    
    /**
     * Cached participant list per conference handle. A null value means no list is stored, and
     * getParticipants then creates an empty list on demand. Several reads and all writes are
     * wrapped in synchronized blocks on this map.
     */
    private final SparseArray<List<ParticipantStatus>> mParticipants = new SparseArray<List<VccsConference.ParticipantStatus>>();


    /**
     * Only stores the sibling controllers' event and observable interfaces and looks up the SDK
     * APIs. No listener is attached until onReadyCtrl.
     */
    @Override
    public void onStartCtrl(IController aOwner, Context aContext) {
        mContext = aContext;
        mPhoneC = aOwner.getPhoneCtrl().getEvents();
        mPhoneO = aOwner.getPhoneCtrl().getObservable();

        mSettingsC = aOwner.getSettingsCtrl().getEvents();

        mAccountsC = aOwner.getAccountsCtrl().getEvents();
        mAccountsO = aOwner.getAccountsCtrl().getObservable();

        mImC = aOwner.getImCtrl().getEvents();
        mImO = aOwner.getImCtrl().getObservable();

        mScreenShareConfigs = new SparseArray<ScreenShareConfig>();

        // Both APIs come from the shared phone instance held by PhoneHolder. The logs only record
        // whether each lookup returned null.
        mVccsAccountApi = SipVccsAccountApi.get(PhoneHolder.get());
        Log.d(TAG, "VCCS account API is " + (mVccsAccountApi == null ? "" : "not ") + "null.");
        mVccsConferenceApi = SipVccsConferenceApi.get(PhoneHolder.get());
        Log.d(TAG, "VCCS conference API is " + (mVccsConferenceApi == null ? "" : "not ") + "null.");
    }

    /**
     * Registration depends on the account API alone. Without it, no phone, IM or account events
     * reach this controller, and no SDK account callbacks arrive either.
     */
    @Override
    public void onReadyCtrl() {
        if (mVccsAccountApi != null) {
            mVccsAccountApi.addHandler(this);
            mPhoneO.attachObserver(mPhoneListener);
            mImO.attachObserver(mImListener);
            mAccountsO.attachObserver(mAccListener);
        }
    }

    /**
     * The controller implements ICollaborationActions itself, so the actions interface is this
     * same instance.
     */
    @Override
    public ICollaborationActions getEvents() {
        return this;
    }

    /**
     * Handler in case the state of an account changes.
     * @param oldState state before the account changed state
     * @param newState new state of the account
     */
    private void onAccountStateChanged(int accountHandle, @NonNull EAccountState oldState, @NonNull EAccountState newState) {
        // getAccount ignores the handle and returns the single held account, so a null here means
        // no account exists at all.
        SimpleVccsAccount account = getAccount(accountHandle);
        if (account == null) {
            Log.e(TAG, "Cannot find account with account handle " + accountHandle);
            return;
        }
        // The cached state is written before observers are notified, so observers that call
        // getState see the new value. enableAccount and disableAccount also decide from this
        // cached value.
        account.setState(newState);
        
        Log.d(TAG, "Account " + account + " state changed from " + oldState.name() + " to " + newState.name());
        fireOnStateChanged(account, oldState, newState);
        
        // Registration is the trigger that subscribes to the monitored conference. A registered
        // account with no monitored conference is reported as a dropped conference instead.
        if (account.getState() == EAccountState.REGISTERED) {
            // Account is now registered, try to join the conference
            SimpleVccsConference conference = getMonitoredConference();
            if (conference != null) {
                joinConference(conference);
            } else {
                fireOnCollabError(R.string.tCollab_Error_ConferenceDropped);
            }
        } else if (account.getState() == EAccountState.UNREGISTERED) {
            SimpleVccsConference conference = getMonitoredConference();
            
            if (conference != null) {
                // A monitored conference whose websocket URL differs from the account's, or one
                // already marked unsubscribed, means connectConferenceAccount queued a
                // replacement. The old conference is dropped and the queued one is promoted.
                if (!conference.getWebSocketURL().equals(account.getWebSocketURL()) || conference.isUnsubscribed()) {
                    // Another conference was enqueued, switch to that instead
                    
                    // Officially dropping the local handle to the previous conference
                    switchToScheduled();
                    // Remove current unregistered account
                    Log.d(TAG, "Removing account " + account);
                    // The account is destroyed before reconnecting, so connectConferenceAccount
                    // finds mAccount null and creates a fresh account from the promoted
                    // conference's credentials.
                    removeAccount(accountHandle);
                    
                    // Check if there are any scheduled conferences
                    conference = getMonitoredConference();
                    
                    if (conference != null) {
                        Log.d(TAG, "There is a scheduled conference: " + conference.toString());
                        // Yes there is a scheduled conference
                        // Re-call now active conference
                        connectConferenceAccount(conference);
                    } else {
                        Log.d(TAG, "No other scheduled conferences");
                    }
                } else {
                    // Conference has unregistered while it is used for collaboration
                    // Manually end collaboration subscription and trigger #onUnsubscribe(), which will do all the cleanup
                    // It will also disable but not delete the account
                    Log.d(TAG, "Forcing conference unsubscribe, account unregistered " + conference);
                    leaveConference();
                }
            } else {
                // An account that unregisters with nothing monitored is destroyed, and the queue
                // is dropped as well, leaving no conference state behind.
                Log.e(TAG, "No conference available to leave");
                fireOnCollabError(R.string.tCollab_Error_ConferenceDropped);
                
                Log.d(TAG, "Removing account " + account);
                removeAccount(accountHandle);
                mScheduledConference = null;
            }
        }
    }


    /**
     * Callers must make sure mAccount is set; the registered-state branch above does this, because
     * mAccount is the account that just registered. A missing primary SIP account is reported as
     * an observer error, not thrown.
     */
    private void joinConference(@NonNull SimpleVccsConference conference) {
        if (mVccsAccountApi == null || mVccsConferenceApi == null) {
            throw new IllegalStateException("Cannot invoke this when VCCS API is unavailable");
        }
        Account caller = mAccountsC.getPrimaryAccount();
        if (caller == null) {
            Log.e(TAG, "No primary account available for joining");
            fireOnCollabError(R.string.tCollab_Error_NoSipAccount);
        } else { // Video is allowed only when both FeatureVideo and VideoEnabled are true
            // Video needs both the feature switch and the user setting to be true; if either is
            // false the video bit stays zero.
            boolean isVideoEnabled = mSettingsC.getBool(ESetting.FeatureVideo) && mSettingsC.getBool(ESetting.VideoEnabled);

            // Arguments for #Subscribe(..) and #Subscribe2(..)
            final int sdkAccount = mAccount.getId();
            final int participant = Utils.isTabletApp() ? 5 : 4; // 5 means tablet, 4 means mobile
            // Capability bits: (1<<4)|(1<<1)|(1<<0) = 16+2+1 = 19. With video allowed, 1<<2 = 4 is
            // OR-ed in, giving 23; without video the value stays 19.
            int audio = (1 << 4) | (1 << 1) | (1 << 0); // Hard coded capabilities
            final int video = isVideoEnabled ? 1 << 2 : 0;
            audio |= video;

            // A conference with a subscription code subscribes with that code alone through
            // Subscribe2. Otherwise Subscribe gets the bridge SIP address and the integer pin as a
            // decimal string, for example 1234 becomes "1234". The result of either subscription
            // arrives later in onSubscribe or onSubscribeFailure.
            if (conference.getSubscriptionCode() == null) {
                mVccsConferenceApi.Subscribe(sdkAccount, conference.getBridgeSip(),
                        String.valueOf(conference.getPin()), participant, audio);
            } else {
                mVccsConferenceApi.Subscribe2(sdkAccount, conference.getSubscriptionCode(), participant, audio);
            }
        }
    }


    /**
     * Tries to find an XMPP-capable Account to be used for IM chat within a collaboration conference.
     * @return such Account or null if no suitable Account could be found
     */
    private Account getXmppChatAccount() {
        // Takes the first account in the order returned for the enabled-XMPP filter. A null or
        // empty list yields null.
        Account chatAccount;
        List<Account> accList = mAccountsC.getAccounts(IAccountsFilter.ENABLED_XMPP);
        if (accList != null && !accList.isEmpty()) {
            chatAccount = accList.get(0);
        } else {
            chatAccount = null;
            Log.w(TAG, "No valid xmpp account for chat");
        }
        return chatAccount;
    }
    
    /**
     * Returns actual user@domain name of the XMPP account or empty String if no valid XMPP account can be found.
     * @return
     * string value of XMPP username, can be empty but never null
     */
    @NonNull
    private String getXmppUserName() {
        if (mVccsAccountApi == null) {
            Log.w(TAG, "Accounts API is not initialized");
            return "";
        }

        Account xmppAccount = getXmppChatAccount();
        
        if (xmppAccount == null) {
            Log.w(TAG, "No valid xmpp account for chat");
            return "";
        }
        
        // Built as user name, "@", domain, for example "name" and "domain" give "name@domain". A
        // null setting is concatenated as the text "null".
        return xmppAccount.getStr(EAccSetting.UserName) + "@" + xmppAccount.getStr(EAccSetting.Domain);
    }

    /**
     * Returns display name that the SDK will use for the call.
     * If the display name is not set, returns the sip address of the primary account.
     * In case that either is not available, returns empty String.
     * This method never returns null value.
     * This method requires presence of primary account.
     * @return String value of displayed name
     */
    @NonNull
    private String getDisplayName() {
        if (mVccsAccountApi == null) {
            Log.w(TAG, "Accounts API is not initialized");
            return "";
        }

        Account callerAccount = mAccountsC.getPrimaryAccount();
        if (callerAccount == null) {
            Log.w(TAG, "No primary account available");
            return "";
        }
        // A null or whitespace-only display name falls back to the primary account's address
        // without the "sip:" prefix.
        String displayName = callerAccount.getStr(EAccSetting.DisplayName);
        if (displayName == null || displayName.trim().isEmpty()) {
            displayName = getSipAddress(false);
        }
        return displayName;
    }

    /**
     * Gets the sip address of the primary account.
     * If the primary account is not available, returns empty String instead of null.
     * Valid sip address format is: user@host or sip:user@host (depending on includeScheme param).
     * This method requires presence of primary account.
     * @param includeScheme
     * indicates whether or not to append 'sip:' scheme to resulting String
     * @return
     * String value of sip address or empty String, but never null
     */
    @NonNull
    private String getSipAddress(boolean includeScheme) {
        if (mVccsAccountApi == null) {
            Log.w(TAG, "Accounts API is not initialized");
            return "";
        }

        Account callerAccount = mAccountsC.getPrimaryAccount();
        if (callerAccount == null) {
            Log.w(TAG, "No primary account available");
            return "";
        }
        // The same user@domain form as the XMPP name, but from the primary SIP account; with
        // includeScheme, "name@domain" becomes "sip:name@domain". updateParticipantList and
        // getActiveParticipant compare participants against the form without the scheme.
        String domain = callerAccount.getStr(EAccSetting.UserName) + "@" + callerAccount.getStr(EAccSetting.Domain);
        if (includeScheme) {
            domain = "sip:" + domain;
        }
        return domain;
    }

    /**
     * Returns true once the SDK has parsed the link, even if onConferenceDataParsed later rejects
     * the data and reports the error to observers instead.
     */
    private boolean tryToUseJoinLink(@NonNull Uri uri) {
        if (mVccsAccountApi == null) {
            Log.w(TAG, "Accounts API is not initialized");
            return false;
        }

        // parseLink returns null both when the link is empty and when the SDK cannot parse it, so
        // both cases end here with false.
        CrackVCCSURLResult parseResult = parseLink(uri.toString());

        if (parseResult == null) {
            Log.w(TAG, "Cracking URL failed!");
            return false;
        }

        String message = "Web socket: %s, Server: %s, Port: %s, Group name: %s, Subscription code: %s";
        message = String.format(message, parseResult.outWebSocketURL, parseResult.outServerName, parseResult.outPortNumber, parseResult.outGroupName, parseResult.outSubscriptionCode);
        Log.d(TAG, "Cracked URL information from VCCS link! " + message);

        // Links supply only the websocket, server, port, group and subscription code. Bridge SIP
        // and lobby SIP are passed as null and the conference id and pin as 0, so joining such a
        // conference relies on the subscription code branch of joinConference.
        onConferenceDataParsed(parseResult.outWebSocketURL, parseResult.outServerName, parseResult.outPortNumber, parseResult.outGroupName, parseResult.outSubscriptionCode, null, null, 0, 0);

        return true;
    }

    /**
     * Queue rule: with nothing monitored, or the same object passed again, the conference becomes
     * monitored; otherwise it becomes the scheduled one, replacing any conference queued earlier.
     * The switch itself happens later in onAccountStateChanged when the current account reports
     * UNREGISTERED.
     */
    private void connectConferenceAccount(@NonNull SimpleVccsConference conference) {
        if (mMonitoredConference == null || mMonitoredConference == conference) {
            mMonitoredConference = conference;
        } else {
            mScheduledConference = conference;
        }

        // With no account yet, one is created and enabled at once with the conference credentials.
        // Its later REGISTERED state leads to joinConference for the monitored conference.
        if (mAccount == null) {
            Log.d(TAG, "Connecting new VCCS account, no previous account available");
            createAccount(conference.getGroupName(),
                    conference.getUsername(), conference.getPassword(), getDisplayName(),
                    getXmppUserName(), conference.getWebSocketURL(), true);
        } else {
            SimpleVccsConference monitored = getMonitoredConference();
            // A conference counts as active once its details are known and it is not marked
            // unsubscribed.
            boolean isConferenceActive = monitored != null && monitored.getDetails() != null && !monitored.isUnsubscribed();

            // Active conference: hanging up the bridge call lets mPhoneListener call
            // leaveConference when the call shows as disconnected. With no live bridge call, the
            // unsubscribe is sent directly. Either way onUnsubscribe then disables the account,
            // and the UNREGISTERED branch promotes the scheduled conference.
            if (isConferenceActive) { // Leave current conference
                Log.d(TAG, "Dropping the active conference due to a new one");
                CallData colabCall = getConferenceCall();

                if (colabCall != null && colabCall.getCallState() != ECallStates.STATE_DISCONNECTED) {
                    mPhoneC.hangup(colabCall.getCallId());
                } else {
                    leaveConference();
                }
            } else { // Disable current account
                // Inactive conference: marking it unsubscribed makes the UNREGISTERED branch treat
                // it as replaced, so disabling the account is enough to trigger the switch and
                // reconnect.
                Log.d(TAG, "Connecting new VCCS account, need to disable the old one");
                if (monitored != null) {
                    monitored.setUnsubscribed(true);
                }
                disableAccount(mAccount.getId());
            }
        }
    }

    /**
     * Rejects the data when the websocket URL, server or group name is empty. The conference also
     * needs provisioning credentials, which become the collaboration account's user name and
     * password.
     */
    private void onConferenceDataParsed(@NonNull String webSocketURL, @NonNull String serverName,
            @IntRange(from = 0) int portNumber, @NonNull String groupName,
            @Nullable String subscriptionCode, @Nullable String bridgeSip, @Nullable String lobbySip,
            @IntRange(from = 0) int conferenceId, @IntRange(from = 0) int pin) {
        if (TextUtils.isEmpty(webSocketURL) || TextUtils.isEmpty(serverName) || TextUtils.isEmpty(groupName)) {
            fireOnCollabError(R.string.tCollab_Error_InvalidLink);
            return;
        }

        // Credentials come from the global settings controller. Either value missing stops the
        // join with a not-logged-in error before any conference object is created.
        String username = Controllers.get().settings.getStr(ESetting.ProvisioningUsername);
        String password = Controllers.get().settings.getStr(ESetting.ProvisioningPassword);

        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            fireOnCollabError(R.string.tCollab_Error_NotLoggedIn);
            return;
        }

        debugDisplayDetails(webSocketURL, serverName, portNumber, groupName, subscriptionCode, bridgeSip, lobbySip, conferenceId, pin, username);

        SimpleVccsConference conference = new SimpleVccsConference(webSocketURL, serverName, portNumber, groupName,
                subscriptionCode, bridgeSip, lobbySip, conferenceId, pin, username, password);

        connectConferenceAccount(conference);
    }

    /**
     * Only writes a debug log line, the provisioning user name included; it changes no state.
     */
    private void debugDisplayDetails(@NonNull String webSocketURL, @NonNull String serverName,
            @IntRange(from = 0) int portNumber, @NonNull String groupName,
            @Nullable String subscriptionCode, @Nullable String bridgeSip, @Nullable String lobbySip,
            @IntRange(from = 0) int conferenceId, @IntRange(from = 0) int pin,
            @NonNull String username) {
        String message = "Web socket: %s, Server: %s, Port: %s, Group name: %s, Subscription code: %s, Bridge SIP: %s, Lobby SIP: %s, Conference ID: %s, Pin: %s, Username: %s";
        message = String.format(message, webSocketURL, serverName, portNumber, groupName, subscriptionCode, bridgeSip, lobbySip, conferenceId, pin, username);
        Log.d(TAG, "Conference data ready for use! " + message);
    }

    /**
     * The SDK APIs must both exist and the collaboration feature flag must be set. isAvailable
     * adds the user-level setting on top of this.
     */
    @Override
    public boolean isFeatureEnabled() {
        return mVccsAccountApi != null && mVccsConferenceApi != null && mSettingsC.getBool(ESetting.FeatureCollaboration);
    }
    
    @Override
    public boolean isAvailable() {
        // mPhoneListener ignores phone events unless this returns true, so turning the setting off
        // also stops bridge-call cleanup on hangup.
        return isFeatureEnabled() && mSettingsC.getBool(ESetting.CollaborationEnabled);
    }

    @Override
    public boolean handleInterceptedUrl(String action, Uri data, @StringRes int schemeResId, @StringRes int pathPrefixResId, @StringRes int domainResId) {
        // Returns false for anything it does not handle, leaving the intent to other handlers;
        // true only when the link was parsed and handed on.
        if (data == null) {
            Log.w(TAG, "Data URI is null");
            return false;
        }

        // The local named host holds the URI path and the one named path holds the URI host. The
        // domain check below therefore compares the URI host, and the prefix check compares the
        // URI path.
        String scheme = data.getScheme();
        String host = data.getPath();
        String path = data.getHost();

        // All four parts must be non-empty. A URI without a path, for example, is rejected here
        // before any resource lookups.
        if (TextUtils.isEmpty(action) || TextUtils.isEmpty(scheme) || TextUtils.isEmpty(host) || TextUtils.isEmpty(path)) {
            String message = "Cannot handle action, not enough information. Action='%s', scheme='%s', path='%s', domain='%s'";
            Log.w(TAG, String.format(message, action, scheme, host, path));
            return false;
        }

        // A non-VIEW action is only logged; processing continues.
        if (!Intent.ACTION_VIEW.equals(action)) {
            Log.w(TAG, "Wrong action or category, action = " + action);
        }

        {
            String message = "Intent data read. Action='%s', scheme='%s', path='%s', domain='%s'";
            Log.d(TAG, String.format(message, action, scheme, host, path));
        }

        // mContext is set in onStartCtrl, so an intent handled before that returns false.
        if (mContext == null) {
            Log.w(TAG, "Context is not available");
            return false;
        }

        String expectedScheme = mContext.getString(schemeResId);
        String expectedPath = mContext.getString(pathPrefixResId);
        String expectedDomain = mContext.getString(domainResId);

        // Accepted schemes are http, https and the scheme from schemeResId; anything else returns
        // false.
        if (!scheme.equals("http") && !scheme.equals("https") && !scheme.equals(expectedScheme)) {
            Log.w(TAG, "Unsupported scheme " + scheme);
            return false;
        }

        // The URI host must equal the domainResId string exactly, including case.
        if (!path.equals(expectedDomain)) {
            Log.w(TAG, "Unsupported domain " + path);
            return false;
        }

        // A path that does not start with the expected prefix is only logged, and the link is
        // still parsed.
        if (!host.startsWith(expectedPath)) {
            Log.w(TAG, "Unsupported path " + host);
        }

        Log.d(TAG, "Intent data validated. Full URL: " + data.toString());

        return tryToUseJoinLink(data);
    }

    /**
     * Returns null without calling the SDK when the account API is missing or the URL is null or
     * empty. Otherwise the SDK result is returned as is, and callers still check it for null.
     */
    @Override
    @Nullable
    public CrackVCCSURLResult parseLink(@Nullable String url) {
        if (mVccsAccountApi == null || TextUtils.isEmpty(url)) {
            return null;
        }
        return mVccsAccountApi.CrackVCCSURL(url, true);
    }

    /**
     * Enforces the single-account rule before building the account. The account then goes through
     * addAccount, which checks the same rule again along with SDK availability.
     */
    @Override
    @NonNull
    public SimpleVccsAccount createAccount(@NonNull String collabId,
            @NonNull String username, @NonNull String password, boolean applyImmediately) {
        if (mAccount != null) {
            throw new IllegalStateException("Account already exists, cannot create another one.");
        }

        SimpleVccsAccount account = new SimpleVccsAccount(collabId, username, password);
        Log.d(TAG, "Created account " + account);
        addAccount(account, applyImmediately);
        return account;
    }

    /**
     * Same as the shorter overload, but it also carries the display name, XMPP name and websocket
     * URL. The websocket URL is later compared against the monitored conference to detect a queued
     * switch.
     */
    @Override
    @NonNull
    public SimpleVccsAccount createAccount(@NonNull String collabId, @NonNull String username,
            @NonNull String password, String displayName, String xmppName, String webSocketUrl, boolean applyImmediately) {
        if (mAccount != null) {
            throw new IllegalStateException("Account already exists, cannot create another one.");
        }

        SimpleVccsAccount account = new SimpleVccsAccount(collabId, username, password, displayName, xmppName, webSocketUrl);
        Log.d(TAG, "Created account " + account);
        addAccount(account, applyImmediately);
        return account;
    }

    /**
     * Order matters. The account is stored first, so getAccount resolves during the callbacks that
     * follow. The SDK creates the handle, the conference listener is bound to that handle,
     * observers are told, and only then are settings applied and the account possibly enabled.
     */
    @Override
    public int addAccount(@NonNull SimpleVccsAccount account, boolean applyImmediately) {
        if (mVccsAccountApi == null || mVccsConferenceApi == null) {
            throw new IllegalStateException("Cannot invoke this when VCCS API is unavailable");
        }
        if (mAccount != null) {
            throw new IllegalStateException("Account already exists, cannot add this one. Call #removeAccount() first.");
        }
        mAccount = account;
        Log.d(TAG, "Adding account " + account);
        // The SDK handle becomes the account id. Every later SDK call (Enable, Disable, Subscribe,
        // Unsubscribe, Destroy) uses this id.
        int accountHandle = mVccsAccountApi.Create();
        mAccount.setId(accountHandle);

        // The conference listener is registered per account handle, so subscription events for
        // this account reach mConferenceListener only after this call.
        mVccsConferenceApi.addHandler(accountHandle, mConferenceListener);

        fireOnAccountAdded(mAccount);
        updateAccount(accountHandle, applyImmediately);
        return mAccount.getId();
    }

    /**
     * The handle argument is not compared with the stored account; any handle returns the single
     * account, or null when none is held.
     */
    @Override
    @Nullable
    public SimpleVccsAccount getAccount(int accountHandle) {
        return mAccount;
    }

    /**
     * Settings are pushed while the account is disabled, then applied, and the account is enabled
     * again only if applyImmediately is true. Both disableAccount and enableAccount skip the SDK
     * call when the cached state already matches.
     */
    @Override
    @Nullable
    public SimpleVccsAccount updateAccount(int accountHandle, boolean applyImmediately) {
        if (mVccsAccountApi == null) {
            throw new IllegalStateException("Cannot invoke this when VCCS Account API is unavailable");
        }

        SimpleVccsAccount account = getAccount(accountHandle);
        if (account != null) {
            Log.d(TAG, "Applying new settings for account " + account);
            disableAccount(accountHandle);
            mVccsAccountApi.ConfigureDefaultAccountSettings(accountHandle, account.getSdkSettings());
            mVccsAccountApi.ApplySettings(accountHandle);
            if (applyImmediately) {
                enableAccount(accountHandle);
            }
        }
        return account;
    }

    /**
     * Unbinds the conference listener for the handle even when no account is held. When an account
     * exists, the SDK account is destroyed, mAccount is cleared so a new account can be created,
     * and observers are told with the removed instance.
     */
    @Override
    @Nullable
    public SimpleVccsAccount removeAccount(int accountHandle) {
        if (mVccsAccountApi == null) {
            throw new IllegalStateException("Cannot invoke this when VCCS Account API is unavailable");
        }

        mVccsConferenceApi.removeHandler(accountHandle);

        SimpleVccsAccount account = getAccount(accountHandle);
        if (account != null) {
            Log.d(TAG, "Removing account " + account);
            mVccsAccountApi.Destroy(accountHandle);
            mAccount = null;
            fireOnAccountRemoved(account);
        }
        return account;
    }

    @Override
    @Nullable
    public SimpleVccsAccount enableAccount(int accountHandle) {
        if (mVccsAccountApi == null) {
            throw new IllegalStateException("Cannot invoke this when VCCS Account API is unavailable");
        }
        SimpleVccsAccount account = getAccount(accountHandle);
        if (account != null) {
            if (account.getState() == EAccountState.UNREGISTERED) {
                Log.d(TAG, "Enabling account " + account);
                mVccsAccountApi.Enable(accountHandle);
            }
        }
        return account;
    }

    @Override
    @Nullable
    public SimpleVccsAccount disableAccount(int accountHandle) {
        if (mVccsAccountApi == null) {
            throw new IllegalStateException("Cannot invoke this when VCCS Account API is unavailable");
        }
        SimpleVccsAccount account = getAccount(accountHandle);
        if (account != null) {
            if (account.getState() != EAccountState.UNREGISTERED) {
                Log.d(TAG, "Disabling account " + account);
                mVccsAccountApi.Disable(accountHandle);
            }
        }
        return account;
    }

    @Override
    @Nullable
    public SimpleVccsConference getMonitoredConference() {
        return mMonitoredConference;
    }

    /**
     * Matches a call by its remote user@domain against the bridge SIP address from the conference
     * details, so it returns false until the first conference list update supplies details.
     */
    @Override
    public boolean isConferenceCall(@NonNull CallData call) {
        SimpleVccsConference conference = getMonitoredConference();
        if (conference == null || conference.getDetails() == null || conference.getDetails().getSipAddress() == null) {
            return false;
        }
        String callee = conference.getDetails().getSipAddress();
        return callee.equals(call.getRemoteUserWithDomain());
    }

    @Override
    @Nullable
    public CallData getConferenceCall() {
        // Scans a copy of the phone call list and returns the first call to the bridge address, or
        // null.
        List<CallData> calls = mPhoneC.getCallListCopy();
        for (CallData call : calls) {
            if (isConferenceCall(call)) {
                return call;
            }
        }
        return null;
    }

    /**
     * For the monitored conference's handle this returns the live cached list, creating and
     * storing an empty one if needed, so callers that change it change the cache. For any other
     * handle, or before details exist, a new unstored empty list is returned.
     */
    @NonNull
    @Override
    public List<ParticipantStatus> getParticipants(int confHandle) {
        SimpleVccsConference conf = getMonitoredConference();
        if (conf == null || conf.getDetails() == null || conf.getHandle() != confHandle) {
            Log.d(TAG, "Wrong conference ID, conference is " + conf);
            return new ArrayList<ParticipantStatus>();
        }
        List<ParticipantStatus> list = mParticipants.get(conf.getHandle());
        if (list == null) {
            synchronized (mParticipants) {
                list = new ArrayList<ParticipantStatus>();
                mParticipants.put(conf.getHandle(), list);
            }
        }
        return list;
    }

    /**
     * Finds the local user first by the socket participant number from the conference details. It
     * falls back to a match on the primary account's address without the scheme. Both lookups run
     * under the participants lock.
     */
    @Override
    @Nullable
    public ParticipantStatus getActiveParticipant() {
        SimpleVccsConference conf = getMonitoredConference();
        if (conf == null || conf.getDetails() == null) {
            Log.w(TAG, "Active participant not available, conference is null");
            return null;
        }
        Account callerAccount = mAccountsC.getPrimaryAccount();
        if (callerAccount == null) {
            Log.w(TAG, "Active participant not available, primary account is null");
            return null;
        }
        ParticipantStatus activeParticipant;
        String mySipAddress = getSipAddress(false);
        synchronized (mParticipants) {
            List<ParticipantStatus> pList = getParticipants(conf.getHandle());
            activeParticipant = ParticipantUtils.findParticipant(pList, conf.getDetails().getSocketParticipantNumber());
            if (activeParticipant == null) {
                activeParticipant = ParticipantUtils.findParticipant(pList, mySipAddress);
            }
        }
        return activeParticipant;
    }

    /**
     * The presenter comes from the screen-share config for the monitored conference. A missing
     * config and a presenter handle of -1 both mean nobody is presenting and give null.
     */
    @Override
    public ParticipantStatus getCurrentPresenter() {
        SimpleVccsConference conf = getMonitoredConference();
        if (conf == null || conf.getDetails() == null) {
            Log.e(TAG, "No active conference available");
            return null;
        }
        ScreenShareConfig config = getActiveScreenShareConfig();
        int presenterHandle = -1;
        if (config != null) {
            presenterHandle = config.getPresenterHandle();
        }
        if (presenterHandle == -1) {
            Log.e(TAG, "Nobody is presenting");
            return null;
        }
        return ParticipantUtils.findParticipant(getParticipants(conf.getHandle()), presenterHandle);
    }
    
    /**
     * Looks up the participant number last announced by a conference list update or
     * onSetScreenSharePresenter. If that number is not in the list, the first moderator in list
     * order is used; with no moderator the result is null.
     */
    @Override
    public ParticipantStatus getDesignatedPresenter() {
        SimpleVccsConference conf = getMonitoredConference();
        if (conf == null || conf.getDetails() == null) {
            Log.e(TAG, "No active conference available");
            return null;
        }
        ParticipantStatus designatedPresenter = ParticipantUtils.findParticipant(getParticipants(conf.getHandle()), mDesignatedPresenter);
        if (designatedPresenter == null) {
            Log.w(TAG, "Designated presenter not found, setting to host");
            // fallback plan: find host
            for (ParticipantStatus iPart : getParticipants(conf.getHandle())) {
                if (iPart.getIsModerator()) {
                    designatedPresenter = iPart;
                    break;
                }
            }
            if (designatedPresenter == null) {
                Log.w(TAG, "Host not found, designated presenter not found");
                return null;
            }
        }
        return designatedPresenter;
    }

    @Override
    public boolean isScreenShareActive() {
        SimpleVccsConference conf = getMonitoredConference();
        if (conf == null || conf.getDetails() == null) {
            return false;
        }
        // Reads the config for the monitored conference's handle. A config set to null by the
        // unsubscribe handlers counts as inactive.
        ScreenShareConfig config = mScreenShareConfigs.get(conf.getHandle());
        if (config == null) {
            return false;
        }
        return config.isActive();
    }
    
    @Override
    public boolean isConferenceLive() {
        SimpleVccsConference conference = getMonitoredConference();
        if (conference == null || conference.getDetails() == null) {
            return false;
        }
        return conference.getDetails().getIsConferenceLive();
    }

    /**
     * Returns null before conference details exist, even if a config was stored for the handle.
     */
    @Nullable
    private ScreenShareConfig getActiveScreenShareConfig() {
        SimpleVccsConference conference = getMonitoredConference();
        if (conference == null || conference.getDetails() == null) {
            return null;
        }
        return mScreenShareConfigs.get(conference.getHandle());
    }
    
    /**
     * A missing conference always fires a not-active error. With invokeErrorIfNull, a missing or
     * inactive config also fires an error; without it, null is returned silently. The URL is
     * returned only when the config is active.
     */
    @Override
    public String getScreenshareUrl(boolean invokeErrorIfNull) {
        SimpleVccsConference conference = getMonitoredConference();
        if (conference == null || conference.getDetails() == null) {
            fireOnCollabError(R.string.tCollab_Error_ConferenceNotActive);
            return null;
        }
        ScreenShareConfig config = mScreenShareConfigs.get(conference.getHandle());
        
        boolean isNullOrInactive = config == null || !config.isActive();
        
        if (invokeErrorIfNull && isNullOrInactive) {
            fireOnCollabError(R.string.tCollab_Error_ConferenceScreenShareNotActive);
            return null;
        }

        return isNullOrInactive ? null : config.getUrl();
    }
    
    @Override
    public boolean isAlternativeScreenshareAvailable() {
        SimpleVccsConference conference = getMonitoredConference();
        if (conference == null || conference.getDetails() == null) {
            return false;
        }
        // True only when the stored config was built from an alternativeLink entry in
        // onScreenShareConfigChanged; configs created in onConferenceListUpdated pass false.
        ScreenShareConfig config = mScreenShareConfigs.get(conference.getHandle());
        if (config == null) {
            return false;
        }
        return config.isAlternativeUrl();
    }

    /**
     * Needs the monitored conference with details, the local participant and a registered account.
     * Any failed precondition returns false without calling the SDK, and a missing conference API
     * throws.
     */
    @Override
    public boolean networkMute(boolean makeMuted) {
        if (mVccsConferenceApi == null) {
            throw new IllegalStateException("Cannot invoke this when VCCS Conference API is unavailable");
        }
        SimpleVccsConference currentConf = getMonitoredConference();
        if (currentConf == null || currentConf.getDetails() == null) {
            Log.e(TAG, "No active conference available");
            return false;
        }
        ParticipantStatus me = getActiveParticipant();
        if (me == null) {
            Log.e(TAG, "Cannot find the currently active participant");
            return false;
        }
        if (mAccount == null || mAccount.getState() != EAccountState.REGISTERED) {
            Log.e(TAG, "Cannot use account " + mAccount);
            return false;
        }
        int result = mVccsConferenceApi.MuteParticipant(mAccount.getId(), currentConf.getHandle(), me.getParticipantNumber(), makeMuted);
        // Only that one SDK return value counts as failure; 0 and every other value return true.
        // Failures reported later by the SDK arrive in onMuteParticipantFailure.
        if (result != 0 && result == -2147483647) {
            return false;
        }
        return true;
    }

    /**
     * Reads the mute flag from the cached participant list. The list is refreshed by participant
     * and conference updates, so a mute request shows here only after the SDK reports the change.
     * A missing participant gives false, just like an unmuted one.
     */
    @Override
    public boolean isNetworkMuted() {
        ParticipantStatus me = getActiveParticipant();
        if (me == null) {
            Log.e(TAG, "Cannot find the currently active participant");
            return false;
        }
        return me.getIsMuted();
    }
    
    /**
     * Same preconditions as networkMute; it is also called with false from mPhoneListener when the
     * bridge call ends.
     */
    @Override
    public boolean setRecordingCall(boolean makeRecording) {

        if (mVccsConferenceApi == null) {
            throw new IllegalStateException("Cannot invoke this when VCCS Conference API is unavailable");
        }
        SimpleVccsConference currentConf = getMonitoredConference();
        if (currentConf == null || currentConf.getDetails() == null) {
            Log.e(TAG, "No active conference available");
            return false;
        }
        ParticipantStatus me = getActiveParticipant();
        if (me == null) {
            Log.e(TAG, "Cannot find the currently active participant");
            return false;
        }
        if (mAccount == null || mAccount.getState() != EAccountState.REGISTERED) {
            Log.e(TAG, "Cannot use account " + mAccount);
            return false;
        }
        int result = mVccsConferenceApi.SetIsRecording(mAccount.getId(), currentConf.getHandle(), me.getParticipantNumber(), makeRecording);
        // Same result mapping as networkMute: true unless the SDK returns that single value. Later
        // failures are reported in onSetIsRecordingFailure.
        if (result == 0 || result != -2147483647) {
            return true;
        }

        return false;
    }


    /**
     * Converts the SDK state values with findState. An unrecognised old or new state throws
     * IllegalArgumentException instead of being handled. Returns 0 to the SDK after the private
     * handler has run.
     */
    @Override
    public int onAccountStateChanged(SipVccsAccountApi api, VccsAccount.VccsAccountStateChangedEvent accountStateChangedEvent) {
        int accountHandle = accountStateChangedEvent.getVccsAccountHandle();
        Log.d(TAG, "Native account state changed from " + accountStateChangedEvent.getOldState() + " to " + accountStateChangedEvent.getNewState());
        EAccountState oldState = EAccountState.findState(accountStateChangedEvent.getOldState());
        EAccountState newState = EAccountState.findState(accountStateChangedEvent.getNewState());
        
        if (oldState == null || newState == null) {
            throw new IllegalArgumentException("Unrecognized state! Old: " + accountStateChangedEvent.getOldState() + ", new: " + accountStateChangedEvent.getNewState());
        }

        onAccountStateChanged(accountHandle, oldState, newState);
        return 0;
    }

    /**
     * Throws when no account is held; otherwise forwards the SDK error text to observers and
     * leaves the account state unchanged.
     */
    @Override
    public int onError(SipVccsAccountApi api, VccsAccount.onErrorEvent errorEvent) {
        SimpleVccsAccount account = getAccount(errorEvent.getVccsAccountHandle());

        if (account == null) {
            throw new IllegalArgumentException("Cannot find account with account handle " + errorEvent.getVccsAccountHandle());
        }
        
        Log.w(TAG, "onError(): " + errorEvent.getVccsAccountHandle() + " | " + errorEvent.getErrorText());
        fireOnAccountError(account, errorEvent.getErrorText());
        
        return 0;
    }


    /**
     * Ends the conference subscription after the bridge call ends. Only eCallEnded and eIdle are
     * acted on; other phone states are just logged.
     */
    private IPhoneCtrlObserver mPhoneListener = new PhoneObserverAdapter() {
        @Override
        public void onPhoneStateChanged(EPhoneState aState) {
            // isAvailable also guarantees the conference API is present, so setRecordingCall and
            // leaveConference below cannot throw for a missing API.
            if (!isAvailable()) {
                Log.d(TAG, "Not VCCS-capable, ignoring..");
                return;
            }

            SimpleVccsConference monitoredConference = getMonitoredConference();
            
            if (aState == EPhoneState.eCallEnded || aState == EPhoneState.eIdle) {
                if (mAccount == null || monitoredConference == null || monitoredConference.getDetails() == null) {
                    Log.w(TAG, "No conference active, cannot end subscription");
                    return;
                }
                CallData colabCall = getConferenceCall();
                // The subscription is left only when the bridge call is still in the call list in
                // the disconnected state. Recording is switched off first, while the account is
                // still registered and the conference still subscribed.
                if (colabCall != null && colabCall.getCallState() == ECallStates.STATE_DISCONNECTED) {
                    setRecordingCall(false);
                    leaveConference();
                }
            } else {
                Log.d(TAG, "Phone state changed to " + aState.name());
            }
        }
    };
    
    /**
     * Forwards instant messages to collaboration observers only when they belong to the current
     * collaboration IM session. Session-list changes are forwarded unconditionally.
     */
    private IImCtrlObserver mImListener = new ImObserverAdapter() {
        @Override
        public void onMessageReceived(InstantMessage aMsg) {
            if (isCollabMsg(aMsg))
                fireOnImReceived(aMsg);
        }
        
        @Override
        public void onMessageQueued(InstantMessage aMsg) {
            if (isCollabMsg(aMsg))
                fireOnImSent(aMsg);
        }

        @Override
        public void onImSessionListChanged() {
            fireOnImSessionListChanged();
        }
    };

    /**
     * Reacts only to XMPP accounts. When one becomes registered while no collaboration chat exists
     * and a bridge call is present, XMPP info is requested again, and onXMPPAccountInfo then
     * creates the chat. Observers hear about every XMPP status change.
     */
    private IAccountsCtrlObserver mAccListener = new IAccountsCtrlObserver() {

        @Override
        public void onAccountStatusChanged(Account aAcc) {
            if (aAcc.getType() == EAccountType.Xmpp) {

                // if XMPP chat session is not established yet, trigger it
                if (aAcc.isRegistered() && Controllers.get().im.getCollabConference() == null) {

                    if (getConferenceCall() != null) {
                        // Uses mAccount and the monitored conference's handle directly; the bridge
                        // call check is the only guard before this call.
                        mVccsConferenceApi.GetXMPPAccountInfo(mAccount.getId(), mMonitoredConference.getHandle(), false);
                    }

                }
                fireOnAccChanged(aAcc);
            }
        }

        // not used
        @Override
        public void onAccountVMNumberChanged(VoiceMail aVoiceMail) { }
        @Override
        public void onAccountsChanged(AccountsChangeInfo aChangeInfo) { }
        @Override
        public void onPrimaryAccountChanged(Account primaryAccount) { }
        @Override
        public void onVpnConnectionFailed(int aExitCode, String aReason) { }

    };
    
    /**
     * True only for a non-null message whose session equals the current IM collaboration session,
     * and only when that session is flagged as a collaboration session.
     */
    private boolean isCollabMsg(InstantMessage aMsg){
        ImSession collabConf = mImC.getCollabConference();
        return aMsg != null && collabConf != null && collabConf.isCollabSession() && collabConf.equals(aMsg.getImSession());
    }

    /**
     * Bound to the account handle in addAccount and unbound in removeAccount and in the
     * unsubscribe handlers. Each callback returns 0 to the SDK.
     */
    private SipVccsConferenceHandler mConferenceListener = new CollaborationHandlerAdapter() {

        // Stores the SDK conference handle on the monitored conference. The handle keys the
        // participant and screen-share maps and is matched against later updates. Details and XMPP
        // chat info are then requested.
        @Override
        public int onSubscribe(SipVccsConferenceApi sender, OnSubscribe onSubscribeEvent) {
            if (mVccsConferenceApi == null) {
                throw new IllegalStateException("Cannot invoke this when VCCS Conference API is unavailable");
            }
            int conferenceId = onSubscribeEvent.getVccsConferenceHandle();
            int accountId = onSubscribeEvent.getVccsAccountHandle();
            SimpleVccsAccount account = getAccount(accountId);
            SimpleVccsConference conference = getMonitoredConference();
            if (account == null) {
                Log.e(TAG, "Cannot find account with ID " + accountId);
                fireOnCollabError(R.string.tCollab_Error_ConferenceSubscription);
                return 0;
            }
            // A handle of -1, or no monitored conference, is reported as an invalid conference and
            // nothing is requested.
            if (conferenceId == -1 || conference == null) {
                Log.e(TAG, "Conference is invalid: " + conferenceId + ", value is " + conference);
                fireOnCollabError(R.string.tCollab_Error_InvalidConference);
                return 0;
            }
            
            Log.d(TAG, "Subscribed to conference with ID " + conferenceId);
            conference.setHandle(conferenceId);
            
            // Trigger conference details query
            mVccsConferenceApi.QueryConferenceDetails(mAccount.getId(), conference.getHandle());
            mVccsConferenceApi.GetXMPPAccountInfo(mAccount.getId(), conference.getHandle(), false);
            // onConferenceListUpdated(..) should kick off a call request for the first conference listener
            return 0;
        }

        // Only reports the failure; the account stays registered and the monitored conference
        // keeps its state.
        @Override
        public int onSubscribeFailure(SipVccsConferenceApi sender, OnSubscribeFailure onSubscribeFailureEvent) {
            Log.e(TAG, "Failed to subscribe to conference. Reason: " + onSubscribeFailureEvent.getSubscribeFailureReason());
            fireOnCollabError(R.string.tCollab_Error_SubscriptionFailed);
            return 0;
        }
        
        // Cleanup after leaving. Participants, the designated presenter and screen-share state are
        // reset, the conference is marked unsubscribed, and the account is disabled. The resulting
        // UNREGISTERED state makes onAccountStateChanged promote any scheduled conference and
        // destroy the account.
        @Override
        public int onUnsubscribe(SipVccsConferenceApi sender, OnUnsubscribe onUnsubscribeEvent) {
            if (mVccsConferenceApi == null) {
                throw new IllegalStateException("Cannot invoke this when VCCS Conference API is unavailable");
            }
            
            int accountId = onUnsubscribeEvent.getVccsAccountHandle();
            SimpleVccsAccount account = getAccount(accountId);
            if (account == null) {
                Log.w(TAG, "Unsubscribed from conference with no active account");
            } else {
                Log.d(TAG, "Unsubscribed from conference with account " + account.getDisplayName());
            }
            SimpleVccsConference currentConf = getMonitoredConference();
            // Without details the conference was never matched in a list update. The method
            // returns early in that case, so the account is neither disabled nor unbound here.
            if (currentConf == null || currentConf.getDetails() == null) {
                Log.w(TAG, "Conference is null in #onUnsubscribe()");
                return 0;
            }
            
            // The live list is emptied before its entry is set to null. Code still holding the
            // list from getParticipants sees it empty, and the next getParticipants call stores a
            // new empty list.
            synchronized (mParticipants) {
                mDesignatedPresenter = -1;
                getParticipants(currentConf.getHandle()).clear();
                mParticipants.put(currentConf.getHandle(), null);
                Log.d(TAG, "Cleared participants for conference " + currentConf.getHandle());
            }
            mScreenShareConfigs.put(currentConf.getHandle(), null);

            // This flag makes leaveConference skip further Unsubscribe calls and makes the
            // UNREGISTERED branch switch to a scheduled conference instead of leaving again.
            currentConf.setUnsubscribed(true);

            String disableAccLog = account == null ? "NULL" : account.getUsername();
            Log.d(TAG, "Disabling account, conference unsubscribed for " + disableAccLog);
            disableAccount(mAccount.getId()); // Disable account, this should trigger unregister
            // Unbinds the listener for the handle given in the event, so no more conference
            // callbacks arrive for that account.
            mVccsConferenceApi.removeHandler(accountId);
            return 0;
        }

        // Runs the same local cleanup as a successful unsubscribe, so a failed unsubscribe still
        // ends the session on this side. The error is shown only in debug mode.
        @Override
        public int onUnsubscribeFailure(SipVccsConferenceApi sender, OnUnsubscribeFailure onUnsubscribeFailureEvent) {
            if (mVccsConferenceApi == null) {
                throw new IllegalStateException("Cannot invoke this when VCCS Conference API is unavailable");
            }
            
            Log.e(TAG, "Failed to unsubscribe from conference. Reason: " + onUnsubscribeFailureEvent.getUnsubscribeFailureReason());

            if (ClientConfig.get().isDebugMode()) {
                fireOnCollabError(R.string.tCollab_Error_UnsubscriptionFailed);
            }
            if (mAccount == null) {
                Log.w(TAG, "Unsubscribe failed from conference with no active account");
            } else {
                Log.d(TAG, "Unsubscribed failed from conference with account " + mAccount.getDisplayName());
            }
            SimpleVccsConference currentConf = getMonitoredConference();
            if (currentConf == null || currentConf.getDetails() == null) {
                Log.w(TAG, "Conference is null in #onUnsubscribeFailure()");
                return 0;
            }
            synchronized (mParticipants) {
                mDesignatedPresenter = -1;
                getParticipants(currentConf.getHandle()).clear();
                mParticipants.put(currentConf.getHandle(), null);
                Log.d(TAG, "Cleared participants for conference " + currentConf.getHandle());
            }
            mScreenShareConfigs.put(currentConf.getHandle(), null);
            
            currentConf.setUnsubscribed(true);
            
            String disableAccLog = mAccount == null ? "NULL" : mAccount.getUsername();
            Log.d(TAG, "Disabling account, conference unsubscribe failed for " + disableAccLog);
            disableAccount(mAccount.getId()); // Disable account, this should trigger unregister
            mVccsConferenceApi.removeHandler(mAccount.getId());
            return 0;
        }

        // Main driver once subscribed. The matching conference entry supplies the details, and
        // observers are told. The designated presenter, the screen-share URL and the participant
        // list are updated from it, and finally the bridge is dialled once.
        @Override
        public int onConferenceListUpdated(SipVccsConferenceApi sender, OnConferenceListUpdated onConferenceListUpdatedEvent) {
            // Search the list for a match with the monitored conference
            int accountId = onConferenceListUpdatedEvent.getVccsAccountHandle();
            SimpleVccsAccount account = getAccount(accountId);
            SimpleVccsConference conference = getMonitoredConference();
            
            if (account == null) {
                Log.e(TAG, "Cannot find account with ID " + accountId);
                fireOnCollabError(R.string.tCollab_Error_ConferenceUpdateInvalid);
                return 0;
            }
            if (conference == null) {
                Log.e(TAG, "Local conference is null");
                fireOnCollabError(R.string.tCollab_Error_ConferenceUpdateInvalid);
                return 0;
            }
            // Updates that arrive after the conference was marked unsubscribed are ignored without
            // an error.
            if (conference.isUnsubscribed()) {
                Log.i(TAG, "Local conference is finished");
                return 0;
            }

            List<ConferenceListChange> changes = onConferenceListUpdatedEvent
                    .getConferenceListUpdatedEvent().getConferenceListChange();
            
            if (changes == null || changes.size() == 0) {
                Log.w(TAG, "No conference changes to update");
                // Reported only if debug mode is active
                if (ClientConfig.get().isDebugMode()) {
                    fireOnCollabError(R.string.tCollab_Error_ConferenceChangesZero);
                }
                return 0;
            }
            Log.d(TAG, "Searching for updated conference match");
            for (ConferenceListChange change : changes) {
                // Matches by the handle stored in onSubscribe, and the first match wins. If no
                // entry matches, details from an earlier update stay in place, so the error below
                // fires only when no update has ever matched.
                if (conference.getHandle() == change.getConferenceDetails().getId()) {
                    conference.setDetails(change.getConferenceDetails());
                    break;
                }
            }
            if (conference.getDetails() == null) {
                Log.w(TAG, "Matching conference not found");
                fireOnCollabError(R.string.tCollab_Error_ConferenceChangesZero);
                return 0;
            }
            Log.d(TAG, "Conference match found");
            fireOnConferenceChanged(conference);

            {
                // Observers are notified only when the presenter number actually changes.
                int newDesignatedPresenter = conference.getDetails().getPresenterNumber();
                if (mDesignatedPresenter != newDesignatedPresenter) {
                    mDesignatedPresenter = conference.getDetails().getPresenterNumber();
                    fireOnPresenterInfoChanged(); // New designated presenter
                }
            }

            // Handle screen sharing
            {
                // A non-empty URL replaces any stored config with an active one whose presenter is
                // the designated presenter, then announces the URL. Without a primary account the
                // exception is only logged and the stored config is left unchanged.
                String rawShareUrl = conference.getDetails().getScreenshareUrl();
                if (!TextUtils.isEmpty(rawShareUrl)) {
                    try {
                        String shareUrl = addDisplayNameToUrl(rawShareUrl);
                        Log.d(TAG, "ScreenShare url is not empty: " + shareUrl);
                        ScreenShareConfig config = new ScreenShareConfig(true, shareUrl, false, mDesignatedPresenter);
                        mScreenShareConfigs.put(conference.getHandle(), config);
                        if (config.isActive()) {
                            fireOnScreenShareStarted(config.getUrl()); // New screen share URL
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "Missing primary account for display name");
                    }
                }
            }

            // Handle users
            {
                // The local participant is looked up before and after the merge. A join is
                // reported when the user first appears with call status 0, or when an existing
                // status changes to 0.
                ParticipantStatus oldSelfState = getActiveParticipant();
                // A null entry means no list is stored for this handle. The SDK's list is then
                // stored as is and observers get the whole list; otherwise the entries are merged
                // and observers get the added, removed and updated sets.
                boolean isFirstTime = mParticipants.get(conference.getHandle()) == null;
                if (isFirstTime) {
                    mParticipants.put(conference.getHandle(), conference.getDetails().getParticipiants());
                    fireOnNewParticipantList(getParticipants(conference.getHandle()));
                } else {
                    updateParticipantList(conference.getHandle(), conference.getDetails().getParticipiants());
                }
                ParticipantStatus newSelfState = getActiveParticipant();
                
                boolean userHasJoined = false;
                if (oldSelfState == null && newSelfState != null && newSelfState.getCallStatus() == 0) {
                    userHasJoined = true;
                }
                boolean statusHasChangedToJoined = false;
                if (oldSelfState != null && oldSelfState.getCallStatus() != 0
                        && newSelfState != null && newSelfState.getCallStatus() == 0) {
                    statusHasChangedToJoined = true;
                }
                if (userHasJoined || statusHasChangedToJoined) {
                    fireOnUserJoinedConference();
                }
            }

            // Call the bridge
            {
                // The bridge address must pass the user-name or phone-number check; otherwise an
                // error is fired and the method returns without leaving the conference.
                String sipAddress = conference.getDetails().getSipAddress();
                CallData currentCall = mPhoneC.getActiveCall();
                String currentCallAddress = currentCall == null ? "" : currentCall.getRemoteUserWithDomain();
                
                Log.d(TAG, "Attempting to call " + sipAddress + ". Currently active call is: '" + currentCallAddress + "'");
                // isCalled limits dialling to once per conference object. It is set even when the
                // call attempt fails, and a failed attempt then leaves the conference.
                boolean alreadyCalled = conference.isCalled();

                if (!Validator.isValidUserName(sipAddress) && !Validator.isValidPhoneNumber(sipAddress)) {
                    Log.e(TAG, "Invalid bridge number: " + sipAddress);
                    fireOnCollabError(R.string.tCollab_Error_ConferenceCallInvalidNumber);
                    return 0;
                }

                boolean bridgeCallSuccessful = true;
                if (!alreadyCalled) {
                    bridgeCallSuccessful = mPhoneC.call(sipAddress, "", "", ECallType.Generic);
                    conference.setCalled(true);
                } else {
                    Log.w(TAG, "Bridge already called, not calling again..");
                }
                
                if (!bridgeCallSuccessful) {
                    Log.e(TAG, "Failed to call bridge: " + sipAddress);
                    fireOnCollabError(R.string.tCollab_Error_ConferenceCallFailure);
                    leaveConference();
                    return 0;
                } else {
                    Log.d(TAG, "Successfully finished bridge call task for: " + sipAddress);
                }
            }
            
            return 0;
        }
        
        
        // Appends the primary account's display name unencoded. For example, raw "S" with display
        // name "N" becomes "S?displayName=N", and a null display name becomes the text "null".
        // With no primary account a plain Exception is thrown for the caller to catch.
        private String addDisplayNameToUrl(String raw) throws Exception {
            Account callerAccount = mAccountsC.getPrimaryAccount();
            if (callerAccount == null) {
                throw new Exception();
            }
            String displayName = callerAccount.getStr(EAccSetting.DisplayName);
            return raw + "?displayName=" + displayName;
        }

        // Reports the list query failure to observers and changes no state.
        @Override
        public int onQueryConferenceListFailure(SipVccsConferenceApi sender, OnQueryConferenceListFailure onQueryConferenceListFailureEvent) {
            Log.e(TAG, "Failed to unsubscribe from conference. Reason: " + onQueryConferenceListFailureEvent.getOnQueryConferenceListFailureReason());
            fireOnCollabError(R.string.tCollab_Error_ConferenceUpdateFailed);
            return 0;
        }
        
        // Merges incremental participant changes. The event must carry the monitored conference's
        // handle and a non-empty change list. A primary account must also exist, since
        // updateParticipantList identifies the local user by its address.
        @Override
        public int onParticipantListUpdated(SipVccsConferenceApi sender, OnParticipantListUpdated participantListUpdatedEvent) {
            Log.d(TAG, "Participant list updated! " + participantListUpdatedEvent.getParticipantListUpdatedEvent().getParticipantListChangeCount());
            int conferenceId = participantListUpdatedEvent.getVccsConferenceHandle();

            SimpleVccsConference conference = getMonitoredConference();
            if (conference == null || conferenceId != conference.getHandle()) {
                Log.e(TAG, "Participant conference mismatch");
                fireOnCollabError(R.string.tCollab_Error_ConferenceUpdateParticipants);
                return 0;
            }
            
            List<ParticipantListChange> event = participantListUpdatedEvent.getParticipantListUpdatedEvent().getParticipantListUpdatedEvent();
            if (event == null || event.size() == 0) {
                Log.e(TAG, "Participants updated, changes value is " + event);
                fireOnCollabError(R.string.tCollab_Error_ConferenceUpdateParticipants);
                return 0;
            }
            Account callerAccount = mAccountsC.getPrimaryAccount();
            if (callerAccount == null) {
                Log.e(TAG, "Caller account is not available, how did the call go through then?");
                fireOnCollabError(R.string.tCollab_Error_ConferenceUpdateParticipants);
                return 0;
            }
            // Each change contributes its participant status; the statuses are then merged exactly
            // like a conference list update.
            List<ParticipantStatus> participants = new ArrayList<ParticipantStatus>();
            
            for (ParticipantListChange change : event) {
                participants.add(change.getParticipantStatus());
            }

            updateParticipantList(conferenceId, participants);
            return 0;
        }
        
        
        // Builds the screen-share URL from the event. Any alternativeLink entry replaces the
        // primary URL, and the last such entry in the list wins. The stored config is created or
        // updated, presenter observers are told of changes, and started or stopped is announced on
        // every event.
        @Override
        public int onScreenShareConfigChanged(SipVccsConferenceApi sender, OnScreenShareConfigChanged onScreenShareConfigChangedEvent) {
            Log.d(TAG, "onScreenShareConfigChanged: " + onScreenShareConfigChangedEvent.getScreenShareURL());
            List<ScreenSharingInfo> infoList = onScreenShareConfigChangedEvent.getScreenShareConfigEvent().getScreenSharingInfoList();
            String alternativeUrl = "";
            for (ScreenSharingInfo info : infoList) {
                if (info.getName().equals("alternativeLink")) {
                    alternativeUrl = info.getValue();
                }
                Log.d(TAG, "Name: " + info.getName() + " Value: " + info.getValue());
            }
            
            int conferenceId = onScreenShareConfigChangedEvent.getVccsConferenceHandle();
            SimpleVccsConference conference = getMonitoredConference();
            if (conference == null || conference.getDetails() == null || conferenceId != conference.getHandle()) {
                Log.e(TAG, "Screen share conference mismatch");
                fireOnCollabError(R.string.tCollab_Error_ConferenceUpdateScreenShare);
                return 0;
            }

            String screenShareUrl;
            String primaryScreenShareUrl = "";
            try {
                // The primary URL is always built first, so with no primary account the event is
                // dropped even when an alternative link is present.
                primaryScreenShareUrl = addDisplayNameToUrl(onScreenShareConfigChangedEvent.getScreenShareConfigEvent().getScreenShareURL());
            } catch (Exception e) {
                Log.e(TAG, "Missing primary account for display name");
                fireOnCollabError(R.string.tCollab_Error_ConferenceUpdateScreenShare);
                return 0;
            }
            Log.d(TAG, "ScreenShare mainLink: " + primaryScreenShareUrl); 
            
            if (TextUtils.isEmpty(alternativeUrl)) {
                screenShareUrl = primaryScreenShareUrl;
            } else {
                screenShareUrl = alternativeUrl;
            }
            Log.d(TAG, "ScreenShare url: " + screenShareUrl);
            
            // A first config for the handle always counts as a new presenter. Otherwise the stored
            // config is updated in place.
            ScreenShareConfig config = mScreenShareConfigs.get(conferenceId);
            if (config == null) {
                config = new ScreenShareConfig(
                        onScreenShareConfigChangedEvent.getScreenShareConfigEvent().getScreenShareActive(),
                        screenShareUrl, !TextUtils.isEmpty(alternativeUrl),
                        onScreenShareConfigChangedEvent.getScreenShareConfigEvent().getVccsConferenceParticipantHandle());
                mScreenShareConfigs.put(conferenceId, config);
                fireOnPresenterInfoChanged(); // New presenter
            } else {
                // The copy keeps the old values, because updateValues changes the instance stored
                // in the map. equals on the two configs decides whether presenter observers hear
                // about it.
                ScreenShareConfig oldConfig = new ScreenShareConfig(config);
                config.updateValues(onScreenShareConfigChangedEvent.getScreenShareConfigEvent().getScreenShareActive(),
                        screenShareUrl, !TextUtils.isEmpty(alternativeUrl),
                        onScreenShareConfigChangedEvent.getScreenShareConfigEvent().getVccsConferenceParticipantHandle());
                boolean presenterHasChanged = !oldConfig.equals(config);
                if (presenterHasChanged) {
                    Log.i(TAG, "Updated screen share config instance, now it's @" + Integer.toHexString(config.hashCode()));
                    fireOnPresenterInfoChanged(); // New presenter
                }
            }
            Log.d(TAG, "ScreenShare participant Handle: " + onScreenShareConfigChangedEvent.getScreenShareConfigEvent().getVccsConferenceParticipantHandle());
            Log.d(TAG, "ScreenShare Active: " + onScreenShareConfigChangedEvent.getScreenShareConfigEvent().getScreenShareActive());

            // Started or stopped is announced on every event, even when nothing changed.
            if (config.isActive()) {
                Log.d(TAG, "ScreenShare Started");
                fireOnScreenShareStarted(config.getUrl()); // New screen share URL
            } else {
                Log.d(TAG, "ScreenShare Stopped");
                fireOnScreenShareStopped();
            }
            
            return 0;
        }
        
        // Changes only the designated presenter; the screen-share config and current presenter
        // stay as they were. Repeating the same number sends no notification.
        @Override
        public int onSetScreenSharePresenter(SipVccsConferenceApi sender,
                OnSetScreenSharePresenter onSetScreenSharePresenterEvent) {
            Log.e(TAG, "onSetScreenSharePresenter: " + onSetScreenSharePresenterEvent.getVccsConferenceParticipantHandle());
            
            int newDesignatedPresenter = onSetScreenSharePresenterEvent.getVccsConferenceParticipantHandle();
            if (mDesignatedPresenter == newDesignatedPresenter) {
                return 0;
            }
            mDesignatedPresenter = newDesignatedPresenter;
            fireOnPresenterInfoChanged(); // New designated presenter

            return 0;
        }

        // Observers hear about the failure only in debug mode; otherwise it is just logged.
        @Override
        public int onMuteParticipantFailure(SipVccsConferenceApi sender, OnMuteParticipantFailure onMuteParticipantFailureEvent) {
            if (ClientConfig.get().isDebugMode()) {
                fireOnCollabError(R.string.tCollab_Error_ConferenceNetworkMuteFailure);
            }
            Log.e(TAG, onMuteParticipantFailureEvent.getOnMuteParticipantFailureReason());
            return 0;
        }

        // Creates the collaboration chat from the room JID and user name in the event, using the
        // first enabled XMPP account. Without one nothing is created; mAccListener asks for the
        // info again once an XMPP account registers during a bridge call.
        @Override
        public int onXMPPAccountInfo(SipVccsConferenceApi sender, OnXMPPAccountInfo onXMPPAccountInfoEvent) {
            XMPPAccountInfoEvent infoEvent = onXMPPAccountInfoEvent.getXMPPAccountInfoEvent();
            String xmppInfo = "" +
                    infoEvent.getChatRoomJid() + " " +
                    infoEvent.getDomain()      + " " +
                    infoEvent.getPort()        + " " +
                    infoEvent.getProxy()       + " " +
                    infoEvent.getUserName();
            Log.d(TAG, "onXMPPAccountInfo " + xmppInfo);

            Account xmppAccount = getXmppChatAccount();
            if (xmppAccount == null) {
                Log.e(TAG, "No valid XMPP account for chat");
                return 0;
            }
            Controllers.get().im.createCollabConference(xmppAccount, infoEvent.getUserName(), infoEvent.getChatRoomJid());
            return 0;
        }

        @Override
        public int onXMPPAccountInfoFailure(SipVccsConferenceApi sender, OnXMPPAccountInfoFailure onXMPPAccountInfoFailureEvent) {
            Log.e(TAG, "XMPP failure. Reason: " + onXMPPAccountInfoFailureEvent.getOnXMPPAccountInfoFailureReason());
            
            if (ClientConfig.get().isDebugMode()) {
                fireOnCollabError(R.string.tCollab_Error_XmppConnection);
            }
            return 0;
        }

        @Override
        public int onSetIsRecordingFailure(SipVccsConferenceApi aSender, OnSetIsRecordingFailure aOnSetIsRecordingFailure) {
            Log.e(TAG, "Call recording failed. Reason: " + aOnSetIsRecordingFailure.getOnSetIsRecordingFailureReason());

            if (ClientConfig.get().isDebugMode()) {
                fireOnCollabError(R.string.tCollab_Error_CallRecording);
            }
            return 0;
        }
    };

    /**
     * Classifies each incoming status by call status into added, updated and removed sets,
     * matching cached entries by participant number. The sets are applied to the live list and
     * observers get copies. The local user is found by address without the scheme, and every
     * change for the local user fires a network-mute notification whether or not the mute flag
     * changed.
     */
    private void updateParticipantList(int conferenceHandle, List<VccsConference.ParticipantStatus> changes) {
        List<VccsConference.ParticipantStatus> allParticipants = getParticipants(conferenceHandle);
        List<VccsConference.ParticipantStatus> addedParticipants = new ArrayList<VccsConference.ParticipantStatus>();
        List<VccsConference.ParticipantStatus> updatedParticipants = new ArrayList<VccsConference.ParticipantStatus>();
        List<VccsConference.ParticipantStatus> removedParticipants = new ArrayList<VccsConference.ParticipantStatus>();
        String mySipAddress = getSipAddress(false);
        
        for (ParticipantStatus iPart : changes) {
            ParticipantStatus cachedPart;
            synchronized (mParticipants) {
                cachedPart = ParticipantUtils.findParticipant(allParticipants, iPart.getParticipantNumber());
            }
            Log.d(TAG, "Matched participant: " + (cachedPart == null ? "none" : cachedPart.getSipAddress()));
            Log.d(TAG, "Call status: " + iPart.getCallStatus());
            ParticipantStatus me = null;

            if (iPart.getSipAddress() != null && iPart.getSipAddress().equals(mySipAddress)) {
                Log.d(TAG, "Found current caller's participant status");
                me = iPart;
                fireOnNetworkMuteChanged();
            }
            
            // Call status 0 adds or updates, 2 updates, 3 handles the local user being kicked and
            // then runs the status 1 rules, and 4 depends on participant type. Statuses without a
            // case leave the participant untouched.
            switch (iPart.getCallStatus()) {
                case 0: {
                    if (me != null) {
                        Log.i(TAG, "Active user has joined the conference.");
                        // Notify only when the user was not on the call before
                        if (cachedPart == null || cachedPart.getCallStatus() != 0) {
                            fireOnUserJoinedConference();
                        }
                    }
                    if (cachedPart == null) { // Add
                        addedParticipants.add(iPart);
                    } else { // Update
                        updatedParticipants.add(iPart);
                    }
                    break;
                }
                case 2: {
                    updatedParticipants.add(iPart);
                    break;
                }
                case 3: {
                    if (me != null) {
                        Log.i(TAG, "Active user is kicked out.");
                        // On a kick, the IM collaboration chat is left before observers are told.
                        Controllers.get().im.leaveCollabConference();
                        fireOnUserKicked();
                    }
                    // No break, continue to case 1
                }
                case 1: {
                    // Only other participants are removed or updated here; a status 1 or 3 for the
                    // local user changes nothing. Example: cached participant 7 with status 0
                    // receives status 1 and is removed. A second status 1 for participant 7 finds
                    // no cached entry and is only logged.
                    if (cachedPart != null && cachedPart.getCallStatus() != 1 && me == null) { // Remove
                        removedParticipants.add(iPart);
                    } else if (cachedPart != null && me == null) { // Update
                        updatedParticipants.add(iPart);
                    } else {
                        Log.e(TAG, "Already removed participant " + iPart.getDisplayName());
                    }
                    break;
                }
                case 4: {
                    // Participant type 2 adds or updates a web participant and type 0 removes one;
                    // other types are ignored.
                    if (iPart.geParticipantType() == 2) {
                        Log.d(TAG, "Found a web participant!");
                        if (cachedPart == null) { // Add
                            addedParticipants.add(iPart);
                        } else { // Update
                            updatedParticipants.add(iPart);
                        }
                    } else if (iPart.geParticipantType() == 0) {
                        Log.d(TAG, "Web participant has gone!");
                        if (cachedPart != null) { // Remove
                            removedParticipants.add(iPart);
                        } else {
                            Log.e(TAG, "Already removed participant " + iPart.getDisplayName());
                        }
                    }
                    break;
                }
            }
        }

        // Removals are applied before updates and updates before additions. An update therefore
        // never revives a participant removed in the same batch, and a newly added one is not
        // updated twice.
        synchronized (mParticipants) {
            for (ParticipantStatus p : removedParticipants) {
                ParticipantUtils.removeParticipant(p, allParticipants);
            }
            for (ParticipantStatus p : updatedParticipants) {
                ParticipantUtils.updateParticipant(p, allParticipants);
            }
            ParticipantUtils.addAll(addedParticipants, allParticipants);
        }
        // fireOnParticipantListChanged copies the three sets, so observers receive snapshots.
        fireOnParticipantListChanged(addedParticipants, removedParticipants, updatedParticipants);
    }
    
    private void fireOnStateChanged(@NonNull final SimpleVccsAccount account,
            @NonNull final EAccountState oldState, @NonNull final EAccountState newState) {
        notifyObserver(new INotificationAction<ICollaborationObserver>() {
            @Override
            public void execute(ICollaborationObserver aObs) {
                aObs.onAccountStateChanged(account, oldState, newState);
            }
        });
    }

    private void fireOnAccountAdded(@NonNull final SimpleVccsAccount account) {
        notifyObserver(new INotificationAction<ICollaborationObserver>() {
            @Override
            public void execute(ICollaborationObserver aObs) {
                aObs.onAccountAdded(account);
            }
        });
    }

    private void fireOnAccountRemoved(@NonNull final SimpleVccsAccount account) {
        notifyObserver(new INotificationAction<ICollaborationObserver>() {
            @Override
            public void execute(ICollaborationObserver aObs) {
                aObs.onAccountRemoved(account);
            }
        });
    }

    private void fireOnAccountError(@NonNull final SimpleVccsAccount account, @NonNull final String error) {
        notifyObserver(new INotificationAction<ICollaborationObserver>() {
            @Override
            public void execute(ICollaborationObserver aObs) {
                aObs.onAccountError(account, error);
            }
        });
    }

    private void fireOnConferenceChanged(@NonNull final SimpleVccsConference conference) {
        notifyObserver(new INotificationAction<ICollaborationObserver>() {
            @Override
            public void execute(ICollaborationObserver aObs) {
                aObs.onConferenceChanged(conference);
            }
        });
    }

    /**
     * The lists are copied at the moment of the call, so later changes to the passed lists do not
     * reach observers.
     */
    private void fireOnParticipantListChanged(@NonNull final List<ParticipantStatus> added,
            @NonNull final List<ParticipantStatus> removed, @NonNull final List<ParticipantStatus> updated) {
        final List<ParticipantStatus> clonedAdded = new ArrayList<ParticipantStatus>(added);
        final List<ParticipantStatus> clonedRemoved = new ArrayList<ParticipantStatus>(removed);
        final List<ParticipantStatus> clonedUpdated = new ArrayList<ParticipantStatus>(updated);

        notifyObserver(new INotificationAction<ICollaborationObserver>() {
            @Override
            public void execute(ICollaborationObserver aObs) {
                aObs.onParticipantListChanged(clonedAdded, clonedRemoved, clonedUpdated);
            }
        });
    }

    /**
     * Copying matters here because callers pass the live cached list, which later merges keep
     * changing.
     */
    private void fireOnNewParticipantList(@NonNull final List<ParticipantStatus> current) {
        final List<ParticipantStatus> clonedParticipants = new ArrayList<ParticipantStatus>(current);

        notifyObserver(new INotificationAction<ICollaborationObserver>() {
            @Override
            public void execute(ICollaborationObserver aObs) {
                aObs.onNewParticipantList(clonedParticipants);
            }
        });
    }

    /**
     * Observers receive a string resource id, not text, and resolve it themselves.
     */
    private void fireOnCollabError(@StringRes final int errorText) {
        notifyObserver(new INotificationAction<ICollaborationObserver>() {
            @Override
            public void execute(ICollaborationObserver aObs) {
                aObs.onCollabError(errorText);
            }
        });
    }

    private void fireOnScreenShareStarted(final String url) {
        notifyObserver(new INotificationAction<ICollaborationObserver>() {
            @Override
            public void execute(ICollaborationObserver aObs) {
                aObs.onScreenShareStarted(url);
            }
        });
    }

    private void fireOnScreenShareStopped() {
        notifyObserver(new INotificationAction<ICollaborationObserver>() {
            @Override
            public void execute(ICollaborationObserver aObs) {
                aObs.onScreenShareStopped();
            }
        });
    }

    private void fireOnPresenterInfoChanged() {
        notifyObserver(new INotificationAction<ICollaborationObserver>() {
            @Override
            public void execute(ICollaborationObserver aObs) {
                aObs.onPresenterInfoChanged();
            }
        });
    }

    private void fireOnUserKicked() {
        notifyObserver(new INotificationAction<ICollaborationObserver>() {
            @Override
            public void execute(ICollaborationObserver aObs) {
                aObs.onUserKicked();
            }
        });
    }

    private void fireOnUserJoinedConference() {
        notifyObserver(new INotificationAction<ICollaborationObserver>() {
            @Override
            public void execute(ICollaborationObserver aObs) {
                aObs.onUserJoinedConference();
            }
        });
    }

    private void fireOnNetworkMuteChanged() {
        notifyObserver(new INotificationAction<ICollaborationObserver>() {
            @Override
            public void execute(ICollaborationObserver aObs) {
                aObs.onNetworkMuteChanged();
            }
        });
    }

    private void fireOnImReceived (final InstantMessage aMsg){
        notifyObserver(new INotificationAction<ICollaborationObserver>(){
            @Override public void execute(ICollaborationObserver aObs){ 
                aObs.onImReceived(aMsg); 
            }});
    }
    
    private void fireOnImSent (final InstantMessage aMsg){
        notifyObserver(new INotificationAction<ICollaborationObserver>(){
            @Override public void execute(ICollaborationObserver aObs){ 
                aObs.onImSent(aMsg); 
            }});    
    }
    
    private void fireOnImSessionListChanged (){
        notifyObserver(new INotificationAction<ICollaborationObserver>(){
            @Override public void execute(ICollaborationObserver aObs){ 
                aObs.onImSessionListChanged(); 
            }});  
    }
    
    private void fireOnAccChanged(final Account aAcc) {
        notifyObserver(new INotificationAction<ICollaborationObserver>(){
            @Override public void execute(ICollaborationObserver aObs){ 
                aObs.onAccStatusChanged(aAcc); 
            }});  
    }


    /**
     * Promotes the queued conference, or null if none, and clears the queue. The returned previous
     * conference is not used by the caller in onAccountStateChanged.
     */
    private SimpleVccsConference switchToScheduled() {
        SimpleVccsConference active = mMonitoredConference;
        mMonitoredConference = mScheduledConference;
        mScheduledConference = null;
        return active;
    }

    /**
     * Sends Unsubscribe only when details are known, an account exists and the conference is not
     * already unsubscribed; otherwise it does nothing. The outcome arrives in onUnsubscribe or
     * onUnsubscribeFailure.
     */
    private void leaveConference() {
        if (mVccsConferenceApi == null) {
            return;
        }

        SimpleVccsConference conference = getMonitoredConference();
        
        if (conference != null && conference.getDetails() != null && mAccount != null && !conference.isUnsubscribed()) {
            mVccsConferenceApi.Unsubscribe(mAccount.getId(), conference.getDetails().getSipAddress());
        }
    }

    /**
     * Disables the account without destroying the SDK account, and clears mAccount even when the
     * API is missing. With unregisterSdk, this controller stops receiving SDK account callbacks
     * first, so the disable produces no state callback here.
     */
    private void purgeAccount(boolean unregisterSdk) {
        if (mVccsAccountApi != null) {
            if (unregisterSdk) {
                mVccsAccountApi.removeHandler(this);
            }
            if (mAccount != null) {
                Log.d(TAG, "Purging account");
                disableAccount(mAccount.getId());
            }
        }
        mAccount = null;
    }

    /**
     * getParticipants returns the stored list only for the monitored conference's handle; for any
     * other key it returns a new unstored list. So only the monitored list is emptied in place
     * before the entries are nulled and the map is cleared.
     */
    private void clearParticipants() {
        for (int i = 0; i < mParticipants.size(); i++) {
            int confId = mParticipants.keyAt(i);
            List<ParticipantStatus> participants = getParticipants(confId);
            participants.clear();
            mParticipants.put(confId, null);
        }
        mParticipants.clear();
    }

    /**
     * Teardown order: participants are cleared, an unsubscribe is requested, and the account is
     * disabled with its SDK handler removed. Then the screen-share state is cleared, observers are
     * detached and references dropped. After this, methods that check the SDK APIs return early or
     * throw IllegalStateException.
     */
    @Override
    public void onDestroyCtrl() {
        clearParticipants(); // This should be the first action
        leaveConference();
        purgeAccount(true);
        
        mScreenShareConfigs.clear();
        
        mPhoneO.detachObserver(mPhoneListener);
        mImO.detachObserver(mImListener);
        mAccountsO.detachObserver(mAccListener);
        mPhoneC = null;
        mPhoneO = null;
        mImC = null;
        mSettingsC = null;
        mAccountsC = null;
        // With the APIs nulled, isFeatureEnabled returns false and any callback still delivered to
        // the nulled listeners can no longer reach this controller.
        mVccsAccountApi = null;
        mMonitoredConference = null;
        mScheduledConference = null;
        mVccsConferenceApi = null;
        mPhoneListener = null;
        mImListener = null;
        mConferenceListener = null;
    }
    
}
