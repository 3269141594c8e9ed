/*
 * Keeps the status-bar notifications for account registration, active calls, missed calls,
 * voicemail, unread IM and SMS, contact sync, remote debugging and buddy requests in step with the
 * app's UI controllers. The class observes the accounts, phone, settings, call-log and
 * provisioning UI controllers, optionally the contact-sync controller, and the IM observable, and
 * each callback posts, rebuilds or cancels the matching notification. Every post follows one path:
 * an update method fills the shared mNotificationParams through updateNotificationParams,
 * createNotificationBuilder turns those fields into a builder, and createNotification posts it and
 * records its ID in mActiveNotificationsMap so it can later be cancelled by type. Because one
 * mutable params object is shared, each fill, build and post sequence must complete before the
 * next one starts. Reply, mark-as-read and snooze actions come back through handleActions.
 */
package com.lanvino.voip.uicontroller.statusbar;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.Action;
import android.support.v4.app.NotificationCompat.BigTextStyle;
import android.support.v4.app.NotificationCompat.InboxStyle;
import android.support.v4.app.NotificationCompat.MessagingStyle;
import android.support.v4.app.RemoteInput;
import android.support.v4.os.BuildCompat;
import android.text.TextUtils;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.ImObserverAdapter;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.notifications.NotificationParams;
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType;
import com.lanvino.common.controller.notifications.NotificationService;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EBatterySaverMode;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.SplashScreenActivity;
import com.lanvino.voip.ui.v2.activities.ActivityResolver;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.AccountsUiCtrl;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.calllog.ICallLogUiCtrlObserver;
import com.lanvino.voip.uicontroller.nabsync.INabSyncUICtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents.EPhoneUIState;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.phone.PhoneUICtrl;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.util.BriaSendLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.lanvino.common.controller.im.ImSession.ESessionType.eIM;
import static com.lanvino.common.controller.settings.ESetting.BatterySaver;
import static com.lanvino.common.controller.settings.ESetting.FeatureProvisioning;
import static com.lanvino.common.controller.settings.ESetting.FeaturePush;
import static com.lanvino.common.controller.settings.ESetting.FeatureRogersNabSync;
import static com.lanvino.common.controller.settings.ESetting.ImPresence;
import static com.lanvino.common.controller.settings.ESetting.NotificationsActiveCallEnabled;
import static com.lanvino.common.controller.settings.ESetting.NotificationsEnabled;
import static com.lanvino.common.controller.settings.ESetting.NotificationsIMEnabled;
import static com.lanvino.common.controller.settings.ESetting.NotificationsMissedCallEnabled;
import static com.lanvino.common.controller.settings.ESetting.NotificationsSMSEnabled;
import static com.lanvino.common.controller.settings.ESetting.NotificationsVoicemailEnabled;
import static com.lanvino.common.controller.settings.ESetting.PushRegistered;
import static com.lanvino.common.controller.settings.ESetting.Sms;

/**
 * Acts both as the status-bar UI controller and as an observer of several other UI controllers.
 * Notification IDs come from three sources: the ordinal of an ENotificationType for one-per-type
 * notifications, a session or group-chat-room hashCode for per-conversation notifications on
 * Android N and later, and the two negative constants below for the group summary and the reply
 * confirmation.
 */
public class NotificationsUiController
        extends SpecUICtrl<INotificationsUiControllerObserver, INotificationsUiController, INotificationsUiController.EStBarUIState>
        implements INotificationsUiController,
        IUIBaseType.StatusBar,
        IAccountsUiCtrlObserver,
        IPhoneUIObserver,
        ISettingsUiObserver,
        ICallLogUiCtrlObserver,
        IProvisioningUiCtrlObserver,
        INabSyncUICtrlObserver {


    private static final String LOG_TAG = NotificationsUiController.class.getSimpleName();
    /**
     * Joins the remote number and the account name in the missed-call secondary text;
     * addActionButtons splits on the same string, so the two places must keep using this constant
     * together.
     */
    private static final String SEPARATOR = " ";
    private IUIController mUICtrl;
    private Context mAppContext;
    private IPhoneUIEvents mPhoneUiCtrl;
    private IAccountsUiCtrlActions mAccountsUICtrl;
    private ISettingsUiCtrlActions mSettingsUICtrl;
    /**
     * One instance is reused for every notification. updateNotificationParams overwrites the
     * common fields, but imSession, map, isGroupChat, groupChat and dataID are written only by the
     * IM paths, so their last values carry over into later notifications until an IM path sets
     * them again.
     */
    private final NotificationParams mNotificationParams = new NotificationParams();
    /**
     * Cached result of checkNotificationsEnabled; the constructor, onSettingsChanged and the
     * network and service callbacks recompute it. The five per-type flags below are cached copies
     * of their settings and are refreshed in onSettingsChanged.
     */
    private boolean mNotificationsEnabled = true;
    private boolean mNotificationsActiveCallEnabled = true;
    private boolean mNotificationsMissedCallEnabled = true;
    private boolean mNotificationsVoicemailEnabled = true;
    private boolean mNotificationsIMEnabled = true;
    private boolean mNotificationsSMSEnabled = true;
    /**
     * Set to false once the logged-out account notification has been given a timestamp and set
     * back to true by any other account text, so each new logged-out period gets exactly one
     * timestamp.
     */
    private boolean mNotificationsFirstTimeLoggedOut = true;
    /**
     * 10 * 60 * 1000 = 600000 milliseconds, that is ten minutes; both the snooze re-post in snooze
     * and the delayed post in createNotification wait this long.
     */
    private final long SNOOZE_TIMER = 10 * 60 * 1000;
    /**
     * The two fixed IDs are negative, while the ordinal-based IDs are zero or more, so these never
     * collide with a per-type notification.
     */
    private final int GROUP_SUMMARY_ID = -1;
    private final int REPLY_STATUS_ID = -2;
    private BriaSendLog mLogSenderUtility;
    /**
     * A Handler built with no arguments binds to the Looper of the thread that runs the
     * constructor, so the delayed snooze and reply-status runnables run on that thread;
     * onUiCtrlShutDown removes any that are still pending.
     */
    private Handler mHandler = new Handler();

    /**
     * Maps each notification type to the IDs posted for it, so a whole type can be cancelled at
     * once. Entries are added by createNotification and by the group-summary post. Call
     * notifications are never recorded, and cancelling straight through the NotificationManager by
     * ordinal does not update this map.
     */
    HashMap<ENotificationType, Set<Integer>> mActiveNotificationsMap = new HashMap<>();

    public NotificationsUiController(
            final IUIController uic,
            final IRealCtrlBase<IControllerObserver, IController> ctrl) {
        mUICtrl = uic;
        mAppContext = mUICtrl.getContext().getApplicationContext();
        mDependentUics = new Class<?>[] {
                AccountsUiCtrl.class,
                PhoneUICtrl.class};

        // The phone, accounts and settings handles must be assigned before
        // checkNotificationsEnabled runs on the next lines, because that method reads
        // mSettingsUICtrl and mPhoneUiCtrl.
        mPhoneUiCtrl = mUICtrl.getPhoneUICBase().getUICtrlEvents();
        mAccountsUICtrl = mUICtrl.getAccountsUICBase().getUICtrlEvents();
        mSettingsUICtrl = mUICtrl.getSettingsUICBase().getUICtrlEvents();
        mNotificationsEnabled = checkNotificationsEnabled();
        mNotificationsActiveCallEnabled = mSettingsUICtrl.getBool(NotificationsActiveCallEnabled);
        mNotificationsMissedCallEnabled = mSettingsUICtrl.getBool(NotificationsMissedCallEnabled);
        mNotificationsVoicemailEnabled = mSettingsUICtrl.getBool(NotificationsVoicemailEnabled);
        mNotificationsIMEnabled = mSettingsUICtrl.getBool(NotificationsIMEnabled);
        mNotificationsSMSEnabled = mSettingsUICtrl.getBool(NotificationsSMSEnabled);

        // The same five observables are detached in onUiCtrlShutDown; adding an observable here
        // means adding the matching detach there.
        mUICtrl.getAccountsUICBase().getObservable().attachObserver(this);
        mUICtrl.getPhoneUICBase().getObservable().attachObserver(this);
        mUICtrl.getSettingsUICBase().getObservable().attachObserver(this);
        mUICtrl.getLogUICBase().getObservable().attachObserver(this);
        mUICtrl.getProvisioningUICBase().getObservable().attachObserver(this);

        Observables.get().im.attachObserver(mImListener);

        // The contact-sync observer is attached only when this feature setting is on;
        // onUiCtrlShutDown reads the same setting again to decide whether to detach it.
        if (mSettingsUICtrl.getBool(FeatureRogersNabSync)) {
            mUICtrl.getNabSyncUICBase().getObservable().attachObserver(this);
        }

        // Runs last, once every collaborator and cached flag is in place, so the account and
        // missed-call notifications are shown right after construction.
        setupNotifications();
    }

    @Override
    public Object[] getParams() {
        return null;
    }

    /**
     * The controller implements its own actions interface, so callers get this same object back.
     */
    @Override
    public INotificationsUiController getUICtrlEvents() {
        return this;
    }

    /**
     * Undoes the constructor: detaches every observer and drops the handler's pending runnables
     * before clearing the references. After this returns, the update methods cannot run, because
     * they dereference the fields that are set to null here.
     */
    @Override
    public void onUiCtrlShutDown() {
        mUICtrl.getAccountsUICBase().getObservable().detachObserver(this);
        mUICtrl.getPhoneUICBase().getObservable().detachObserver(this);
        mUICtrl.getSettingsUICBase().getObservable().detachObserver(this);
        mUICtrl.getLogUICBase().getObservable().detachObserver(this);
        mUICtrl.getProvisioningUICBase().getObservable().detachObserver(this);

        if (mSettingsUICtrl.getBool(FeatureRogersNabSync)) {
            mUICtrl.getNabSyncUICBase().getObservable().detachObserver(this);
        }

        Observables.get().im.detachObserver(mImListener);
        // Passing null removes every pending callback and message on this handler, which includes
        // snoozed re-posts and the delayed cancel of the reply confirmation.
        mHandler.removeCallbacksAndMessages(null);

        mImListener = null;

        mPhoneUiCtrl = null;
        mAccountsUICtrl = null;
        mSettingsUICtrl = null;
        mAppContext = null;
        mUICtrl = null;
    }

    /**
     * Reacts only to the settings in the changed set. Each per-type block refreshes its cached
     * flag and cancels that type's ordinal-ID notification; the next update event for that type
     * decides whether it appears again.
     */
    @Override
    public void onSettingsChanged(final Set<ESetting> changedSettings) {
        // Changing either the master switch or the battery-saver mode recomputes the cached flag
        // and cancels every tracked notification, even when notifications have just been turned
        // on; nothing is reposted here.
        if(changedSettings.contains(NotificationsEnabled) || changedSettings.contains(BatterySaver)) {
            mNotificationsEnabled = checkNotificationsEnabled();

            // Remove all active notifications.
            cancelNotifications();
        }

        // Turning IM presence off cancels the tracked IM notifications, and turning SMS off does
        // the same for SMS below. Turning either back on does nothing here.
        if(changedSettings.contains(ImPresence) && !mSettingsUICtrl.getBool(ImPresence)) {
            cancelNotifications(ENotificationType.UnreadIM);
        }

        if(changedSettings.contains(Sms) && !mSettingsUICtrl.getBool(Sms)) {
            cancelNotifications(ENotificationType.UnreadSMS);
        }

        // These blocks run only when the notification service exists; if it does not, the cached
        // flag keeps its old value as well. The cancel goes straight to the NotificationManager
        // with the type's ordinal, so per-session IM and SMS notifications posted under hashCode
        // IDs are not touched, and mActiveNotificationsMap keeps its entries.
        NotificationService instance = NotificationService.getInstance();
        if(changedSettings.contains(NotificationsActiveCallEnabled) && instance != null) {
            mNotificationsActiveCallEnabled = mSettingsUICtrl.getBool(NotificationsActiveCallEnabled);
            instance.getNotificationManager().cancel(ENotificationType.Call.ordinal());
        }

        if(changedSettings.contains(NotificationsMissedCallEnabled) && instance != null) {
            mNotificationsMissedCallEnabled = mSettingsUICtrl.getBool(NotificationsMissedCallEnabled);
            instance.getNotificationManager().cancel(ENotificationType.MissedCall.ordinal());
        }

        if(changedSettings.contains(NotificationsVoicemailEnabled) && instance != null) {
            mNotificationsVoicemailEnabled = mSettingsUICtrl.getBool(NotificationsVoicemailEnabled);
            instance.getNotificationManager().cancel(ENotificationType.VoiceMail.ordinal());
        }

        if(changedSettings.contains(NotificationsIMEnabled) && instance != null) {
            mNotificationsIMEnabled = mSettingsUICtrl.getBool(NotificationsIMEnabled);
            instance.getNotificationManager().cancel(ENotificationType.UnreadIM.ordinal());
        }

        if(changedSettings.contains(NotificationsSMSEnabled) && instance != null) {
            mNotificationsSMSEnabled = mSettingsUICtrl.getBool(NotificationsSMSEnabled);
            instance.getNotificationManager().cancel(ENotificationType.UnreadSMS.ordinal());
        }
    }


    /**
     * Set up account and missed call notifications.
     */
    private void setupNotifications() {
        if(checkNotificationsEnabled()) {
            // Account status
            updateAccountNotification();

            // Missed calls
            int missedCalls = mUICtrl.getLogUICBase().getUICtrlEvents().getMissedCallCount();
            if(missedCalls > 0) {
                updateMissedCallNotification(missedCalls);
            }
        }
    }

    /**
     * This method will cancel all currently active notifications.
     */
    private void cancelNotifications() {
        NotificationService instance = NotificationService.getInstance();
        if (instance != null && !mActiveNotificationsMap.isEmpty()) {
            for (Map.Entry<ENotificationType, Set<Integer>> entry : mActiveNotificationsMap.entrySet()) {
                ENotificationType key = entry.getKey();
                for (Integer notificationID : mActiveNotificationsMap.get(key)) {
                    instance.cancelNotification(notificationID);
                }
            }

            mActiveNotificationsMap.clear();
        }
    }

    /**
     * This method will cancel notification based on the type.
     * @param notificationType The notification type.
     */
    private void cancelNotifications(ENotificationType notificationType) {
        NotificationService instance = NotificationService.getInstance();
        if(instance != null && mActiveNotificationsMap.containsKey(notificationType)) {
            for (Integer notificationID : mActiveNotificationsMap.get(notificationType)) {
                instance.cancelNotification(notificationID);
            }
            mActiveNotificationsMap.get(notificationType).clear();
        }
    }

    /**
     * Cancels one notification only if its type already has an entry in the map; for a type that
     * was never posted, the notification is not cancelled at all. The int ID is boxed, so remove
     * drops that value from the set rather than treating it as an index.
     */
    private void cancelNotifications(int notificationID, ENotificationType notificationType) {
        NotificationService instance = NotificationService.getInstance();
        if(instance != null && mActiveNotificationsMap.containsKey(notificationType)) {
            instance.cancelNotification(notificationID);
            mActiveNotificationsMap.get(notificationType).remove(notificationID);
        }
    }

    /**
     * Cancel/remove unread message from notification panel
     * @param listOfUnread List containing unread message
     */
    @Override
    public void cancelUnreadMessages(List<InstantMessage> listOfUnread) {
        NotificationService instance = NotificationService.getInstance();
        boolean isIm = false;
        if(instance != null) {
            for (InstantMessage im : listOfUnread) {
                // isIm is overwritten on each pass, so after the loop it reflects the last message
                // only; for an empty list it stays false, and the below-N cleanup then treats the
                // batch as SMS.
                isIm = (im.getImSession().getSessionType() == eIM);
                if (im.getImSession().isGroupChat()) {
                    instance.cancelNotification(im.getImSession().getMUCRoom().hashCode());
                } else {
                    instance.cancelNotification(im.getUniqueInt());
                }

                if (isIm) {
                    if (mActiveNotificationsMap.get(ENotificationType.UnreadIM) != null) {
                        mActiveNotificationsMap.get(ENotificationType.UnreadIM).remove(im.getUniqueInt());
                    }
                } else {
                    if (mActiveNotificationsMap.get(ENotificationType.UnreadSMS) != null) {
                        mActiveNotificationsMap.get(ENotificationType.UnreadSMS).remove(im.getUniqueInt());
                    }
                }
            }

            // With one unread message or none there is nothing left to group. With exactly one
            // left, its notification is rebuilt from the IM controller's current unread map, with
            // sound and vibration off.
            if (Controllers.get().im.getNoOfUnreadMsgs() <= 1) {
                instance.cancelNotification(GROUP_SUMMARY_ID);
                if(mActiveNotificationsMap.get(ENotificationType.UnreadIM) != null) {
                    mActiveNotificationsMap.get(ENotificationType.UnreadIM).remove(GROUP_SUMMARY_ID);
                }

                if (Controllers.get().im.getNoOfUnreadMsgs() == 1) {
                    updateUnreadMessagesNotification(Controllers.get().im.getUnreadMessagesPerSession(), false);
                }
            }

            // Below N there is one combined notification per type, keyed by the type ordinal; it
            // is cancelled and rebuilt so its lines and counts match the remaining unread
            // messages.
            if(!BuildCompat.isAtLeastN()) {
                if (isIm) {
                    instance.cancelNotification(ENotificationType.UnreadIM.ordinal());
                } else {
                    instance.cancelNotification(ENotificationType.UnreadSMS.ordinal());
                }
                updateUnreadMessagesNotification(Controllers.get().im.getUnreadMessagesPerSession(), false);
            }
        }
    }

    /**
     * Forwards three IM events to this controller after letting the adapter's own handling run; it
     * is attached in the constructor and detached and cleared on shutdown.
     */
    private IImCtrlObserver mImListener = new ImObserverAdapter() {
        @Override
        public void onCancelUnreadMessages(List<InstantMessage> listOfUnread) {
            super.onCancelUnreadMessages(listOfUnread);
            cancelUnreadMessages(listOfUnread);
        }

        @Override
        public void onUnreadMessages(HashMap<ImSession, List<InstantMessage>> unreadMessages, boolean soundVibrNotification) {
            super.onUnreadMessages(unreadMessages, soundVibrNotification);

            updateUnreadMessagesNotification(unreadMessages, soundVibrNotification);
        }

        // Clears the read session's notification using the session's hashCode, the same ID that
        // processingIM posts under.
        @Override
        public void onImSessionRead(ImSession imSession, int noOfMsgs) {
            super.onImSessionRead(imSession, noOfMsgs);

            boolean isIm = (imSession.getSessionType() == eIM);
            cancelNotifications(imSession.hashCode(), isIm ? ENotificationType.UnreadIM : ENotificationType.UnreadSMS);
        }
    };

    /**
     * Update status bar according to the current account status
     */
    private void updateAccountNotification() {
        Log.d(LOG_TAG, "Account registration status changed");

        String title = LocalString.getStr(R.string.tStatusBarNotification);
        String text = null;
        int icon = 0;
        String intentAction = null;
        // Minimum priority keeps the status entry unobtrusive; only a registration failure raises
        // it, further down.
        int priority = Notification.PRIORITY_MIN;

        Account acct = mAccountsUICtrl.getPrimaryAccount();
        final int numberOfAccounts = mAccountsUICtrl.getAccountsSize();
        // Active counts add SIP and XMPP accounts, while push accounts are counted for SIP only.
        // areAccountsNotRegistered compares the active count against every account, so 3 accounts
        // with 2 active gives true.
        final int numberOfActiveAccounts = mAccountsUICtrl.getNumberActiveAccounts(EAccountType.Sip) + mAccountsUICtrl.getNumberActiveAccounts(EAccountType.Xmpp);
        int numberOfActivePushAccounts = mAccountsUICtrl.getAccountsWithActivePush(EAccountType.Sip).size();
        boolean areAccountsNotRegistered = numberOfActiveAccounts < numberOfAccounts;
        boolean xmppAccountFailed = false;
        // A failed XMPP account matters only when no XMPP account is active; the loop stops at the
        // first account whose registration failed.
        if(mAccountsUICtrl.getNumberActiveAccounts(EAccountType.Xmpp) == 0){
            for ( Account xmppAccount : mAccountsUICtrl.getAccounts(EAccountType.Xmpp) ) {
                if ( xmppAccount.getAccountStatus() == EAccountStatus.RegistrationFailed ) {
                    xmppAccountFailed = true;
                    break;
                }
            }
        }

        // The logged-out branch needs no active account at all and a primary account that is
        // missing or in one of these five statuses. With push on and registered and push-active
        // SIP accounts, the entry instead reports push: for example 2 push accounts give the push
        // icon and the multiple-push text formatted with 2.
        if (numberOfActiveAccounts == 0  &&
                (acct == null ||
                        acct.getAccountStatus() == EAccountStatus.Disabled ||
                        acct.getAccountStatus() == EAccountStatus.Deregistered ||
                        acct.getAccountStatus() == EAccountStatus.Unregistered ||
                        acct.getAccountStatus() == EAccountStatus.RegistrationFailed ||
                        acct.getAccountStatus() == EAccountStatus.TryingToRegister)) {

            if(mSettingsUICtrl.getBool(FeaturePush) && mSettingsUICtrl.getBool(PushRegistered) && numberOfActivePushAccounts > 0) {

                if(1 == numberOfActivePushAccounts) {
                    icon = R.drawable.ic_stat_notify_push;
                    text = LocalString.getStr(R.string.tSingleLoggedInPush);
                    intentAction = "NOTIFICATION_REGISTERED_ACCOUNT";
                } else {
                    icon = R.drawable.ic_stat_notify_push;
                    text = String.format(LocalString.getStr(R.string.tMultipleLoggedInPush), numberOfActivePushAccounts);
                    intentAction = "NOTIFICATION_REGISTERED_ACCOUNT";
                }
            } else {
                icon = R.drawable.ic_stat_notify_notregistered;
                intentAction = "NOTIFICATION_UNREGISTERED_ACCOUNT";
                // && binds tighter than ||, so this reads (primary failed) || xmppAccountFailed;
                // the null check guards only the primary part. A failure uses default priority
                // instead of minimum.
                if(acct != null && acct.getAccountStatus() == EAccountStatus.RegistrationFailed || xmppAccountFailed) {
                    text = LocalString.getStr(R.string.tAccountRegistrationFailed);
                    priority = Notification.PRIORITY_DEFAULT;
                } else {
                    text = LocalString.getStr(R.string.tLoggedOut);
                }
            }
        } else {
            // Stays true unless the primary account is Unregistered, Deregistered or
            // RegistrationFailed, so a primary that is disabled or registered never gets the
            // partial text.
            boolean wasAcctManuallyDisabled = true;
            if(acct != null && (acct.getAccountStatus() == EAccountStatus.Unregistered ||
                    acct.getAccountStatus() == EAccountStatus.Deregistered ||
                    acct.getAccountStatus() == EAccountStatus.RegistrationFailed)) {
                wasAcctManuallyDisabled = false;
            }

            // Example: 3 accounts, 2 active, primary account RegistrationFailed gives the
            // partial-login text, which takes precedence over the counts below.
            if(!wasAcctManuallyDisabled && areAccountsNotRegistered) {
                icon = R.drawable.ic_stat_notify_registered;
                text = LocalString.getStr(R.string.tPartialLoggedIn);
                intentAction = "NOTIFICATION_REGISTERED_ACCOUNT";
            } else if(numberOfActiveAccounts == 1) {
                if(numberOfActivePushAccounts > 0) {
                    text = String.format(LocalString.getStr(R.string.tMultipleLoggedInWithPush), numberOfActiveAccounts, numberOfActivePushAccounts);
                    icon = R.drawable.ic_stat_notify_push;
                    intentAction = "NOTIFICATION_REGISTERED_ACCOUNT";
                } else {
                    text = LocalString.getStr(R.string.tSingleLoggedIn);
                    icon = R.drawable.ic_stat_notify_registered;
                    intentAction = "NOTIFICATION_REGISTERED_ACCOUNT";
                }
            } else if(numberOfActiveAccounts > 1) {
                if(numberOfActivePushAccounts > 0) {
                    text = String.format(LocalString.getStr(R.string.tMultipleLoggedInWithPush), numberOfActiveAccounts, numberOfActivePushAccounts);
                    icon = R.drawable.ic_stat_notify_push;
                    intentAction = "NOTIFICATION_REGISTERED_ACCOUNT";
                } else {
                    icon = R.drawable.ic_stat_notify_registered;
                    text = String.format(LocalString.getStr(R.string.tMultipleLoggedIn), numberOfActiveAccounts);
                    intentAction = "NOTIFICATION_REGISTERED_ACCOUNT";
                }
            }
        }

        long when = 0;

        // The logged out state gets a timestamp only the first time it is shown.
        if(text != null && !text.equals(LocalString.getStr(R.string.tLoggedOut))) {
            when = System.currentTimeMillis();
            mNotificationsFirstTimeLoggedOut = true;
        } else if(mNotificationsFirstTimeLoggedOut == true) {
            when = System.currentTimeMillis();
            mNotificationsFirstTimeLoggedOut = false;
        }

        // Uses the Ongoing ordinal as its ID, -1 as the count, no avatar and no sound or
        // vibration.
        updateNotificationParams(ENotificationType.Ongoing.ordinal(),
                icon,
                null,
                title,
                text,
                null,
                -1,
                intentAction,
                ENotificationType.Ongoing,
                null,
                false, priority, when);
        // The Ongoing branch of createNotificationBuilder builds and posts the notification
        // itself, so createNotification is not called here and the returned builder is discarded.
        createNotificationBuilder();
    }

    /**
     * Update status bar according to the current phone status
     */
    private void updatePhoneNotification() {
        Log.d(LOG_TAG, "Phone status changed");

        IPhoneUIEvents phoneUiCtrlActions = mUICtrl.getPhoneUICBase().getUICtrlEvents();
        IPhoneUIEvents.EPhoneUIState phoneUiState = mUICtrl.getPhoneUICBase().getState();
        int callCount = phoneUiCtrlActions.getCallCount();
        if(0 < callCount && IPhoneUIEvents.EPhoneUIState.eIdle != phoneUiState) {

            String contentTitle;
            String contentText = null;
            String intentAction;
            int priority;

            // Only the first two entries of the call list are checked; when both are in a
            // conference the title names a conference, otherwise it states the call count, for
            // example 3 calls in progress.
            if(1 < callCount) {
                ArrayList<CallData> callList = phoneUiCtrlActions.getCallListCopy();
                if(callList.get(0).getInConference() &&
                        callList.get(1).getInConference()) {
                    // This is a conference call
                    contentTitle = LocalString.getStr(R.string.tConferenceCallInProgress);
                } else {
                    // We need to display number of calls in progress
                    contentTitle = String.format(LocalString.getStr(R.string.tMultipleCallsInProgress), callCount);
                }
                priority = Notification.PRIORITY_HIGH;
                contentText = "";
            } else {
                contentTitle = LocalString.getStr(R.string.tCallInProgress);
                priority = Notification.PRIORITY_HIGH;

                // For a single call the text falls back from the contact display name to the
                // remote user when the name is empty; with an empty call list the text stays null.
                if(0 < phoneUiCtrlActions.getCallListCopy().size()) {
                    contentText = phoneUiCtrlActions.getCallListCopy().get(0).getContactDisplayName();
                    if(TextUtils.isEmpty(contentText)) {
                        contentText = phoneUiCtrlActions.getCallListCopy().get(0).getRemoteUser();
                    }
                }
            }

            intentAction = "com.lanvino.voip.action.ACTIVE_CALL";
            int notificationID = ENotificationType.Call.ordinal();
            updateNotificationParams(notificationID,
                    R.drawable.ic_stat_notify_incall,
                    null,
                    contentTitle,
                    contentText,
                    null,
                    -1,
                    intentAction,
                    ENotificationType.Call,
                    null, // No avatar
                    false, priority, System.currentTimeMillis());

            // The Call type goes through createNotification's foreground branch, which calls
            // startForeground with the Call ordinal, so the service is foregrounded for the whole
            // call. This ID is never added to mActiveNotificationsMap.
            NotificationCompat.Builder builder = createNotificationBuilder();
            createNotification(builder);
        } else {
            NotificationService instance = NotificationService.getInstance();
            if(instance != null) {
                // stopForeground(true) also removes the notification that was shown through
                // startForeground; this runs only when the notification service instance exists.
                BriaVoipService.get().stopForeground(true);
            }
        }
    }

    /**
     * Posts unread IM and SMS notifications: on Android N and later one per session, grouped under
     * a summary when more than one session has unread messages; below N one combined notification
     * per type. A disabled setting or an empty map cancels both types.
     */
    @Override
    public void updateUnreadMessagesNotification(HashMap<ImSession, List<InstantMessage>> map, boolean soundVibration) {
        if(mNotificationsEnabled && (mNotificationsIMEnabled || mNotificationsSMSEnabled) && map.size() != 0) {
            // A disabled type is cancelled before anything is posted, so only the enabled type
            // keeps its tracked notifications.
            if(!mNotificationsSMSEnabled) {
                cancelNotifications(ENotificationType.UnreadSMS);
            }
            if(!mNotificationsIMEnabled) {
                cancelNotifications(ENotificationType.UnreadIM);
            }

            if(BuildCompat.isAtLeastN()) {
                boolean shouldShowHeader = false;
                if(map.size() > 1) {
                    // More than one session has unread messages, so a group header is shown.
                    shouldShowHeader = true;
                }

                // Group chats and one-to-one sessions are built differently; both write into the
                // shared params and post immediately, so each session's notification is complete
                // before the next session starts.
                for (Map.Entry<ImSession, List<InstantMessage>> entry : map.entrySet()) {
                    ImSession imSession = entry.getKey();
                    List<InstantMessage> imList = entry.getValue();
                    if(imSession.isGroupChat()) {
                        processingGroupChatIM(imSession, imList, soundVibration);
                    } else {
                        processingIM(imSession, imList, soundVibration);
                    }
                }

                /*
                 * Group summary notification that groups all unread message notifications.
                 * It is removed in cancelUnreadMessages when at most one unread message is left.
                 */
                if(shouldShowHeader) {
                    NotificationService instance = NotificationService.getInstance();
                    if(instance != null) {
                        instance.postNotification(GROUP_SUMMARY_ID, createHeaderBuilder().build());
                        // The summary ID is recorded under the type of whichever session was
                        // processed last, because mNotificationParams.type still holds that value
                        // here.
                        Set<Integer> set = mActiveNotificationsMap.get(mNotificationParams.type);
                        if(set == null) {
                            set = new HashSet<>();
                            mActiveNotificationsMap.put(mNotificationParams.type, set);
                        }
                        set.add(GROUP_SUMMARY_ID);
                    }
                }
            } else {
                // Sessions are split into IM and SMS maps so each type gets its own combined
                // notification; a session of any other type is left out of both.
                HashMap<ImSession, List<InstantMessage>> imMap = new HashMap<>();
                HashMap<ImSession, List<InstantMessage>> smsMap = new HashMap<>();
                for (Map.Entry<ImSession, List<InstantMessage>> entry : map.entrySet()) {
                    ImSession imSession = entry.getKey();
                    if(imSession.getSessionType() == ImSession.ESessionType.eIM) {
                        imMap.put(imSession, entry.getValue());
                    }
                    if(imSession.getSessionType() == ImSession.ESessionType.eSMS) {
                        smsMap.put(imSession, entry.getValue());
                    }
                }

                if(imMap.size() > 0) {
                    processingIMForBelowN(imMap, soundVibration);
                }
                if(smsMap.size() > 0) {
                    processingIMForBelowN(smsMap, soundVibration);
                }
            }

        } else {
            cancelNotifications(ENotificationType.UnreadIM);
            cancelNotifications(ENotificationType.UnreadSMS);
        }
    }

    /**
     * Builds one session's notification in MessagingStyle, or cancels it when the list is empty.
     * It also runs on its own from snooze, which is why it repeats the enabled checks of its
     * caller.
     */
    private void processingIM(ImSession imSession, List<InstantMessage> imList, boolean soundVibration) {
        if(mNotificationsEnabled && (mNotificationsSMSEnabled || mNotificationsIMEnabled)) {
            if (!mNotificationsSMSEnabled) {
                cancelNotifications(ENotificationType.UnreadSMS);
            }
            if (!mNotificationsIMEnabled) {
                cancelNotifications(ENotificationType.UnreadIM);
            }

            boolean isIm = (imSession.getSessionType() == eIM);

            if(imList.size() == 0) {
                cancelNotifications(imSession.hashCode(),
                        isIm ? ENotificationType.UnreadIM : ENotificationType.UnreadSMS);
            } else {
                ENotificationType notificationType = isIm ? ENotificationType.UnreadIM : ENotificationType.UnreadSMS;
                String intentAction = isIm ? "NOTIFICATION_UNREAD_IM" : "NOTIFICATION_UNREAD_SMS";
                int iconResId = isIm ? R.drawable.ic_stat_notify_im : R.drawable.ic_stat_notify_sms;
                // The multiple-message text uses the IM string for both session types; it is
                // formatted with the incoming count computed below.
                String singleUnreadMsg = isIm ? mAppContext.getString(R.string.tSingleUnreadIm) : mAppContext.getString(R.string.tSingleUnreadSms);
                String multipleUnreadMsgs = mAppContext.getString(R.string.tMultipleUnreadIm);
                String contentTitle = imSession.getNickname();

                // The avatar may be null; createNotificationBuilder sets the large icon only when
                // it is not null.
                Bitmap avatar = imSession.getPresence().getImage();
                int notificationID = imSession.hashCode();
                String secondaryText;
                // Stored so createNotificationBuilder can put the session key into the click
                // intent and addActionButtons into the reply, mark-as-read and snooze intents.
                mNotificationParams.imSession = imSession;
                int count = 0;

                // Only messages that are not outgoing are added and counted. For example, 3
                // messages with 1 outgoing give count 2 and the "multiple" text with 2, while
                // imList.size() (3) is passed as the count.
                // From target 28 the platform refuses a messaging style without a user name.
                MessagingStyle messagingStyle = new MessagingStyle("you");
                for (InstantMessage im : imList) {
                    if(im.getMessageType() != EInstantMessageType.Outgoing) {
                        messagingStyle.addMessage(im.getMessage(), im.getDateModified().getTime(), contentTitle);
                        count++;
                    }
                }

                messagingStyle.setConversationTitle(imSession.getNickname());

                // When every message is outgoing, count is 0 and the multiple text is formatted
                // with 0.
                if (count == 1) {
                    secondaryText = singleUnreadMsg;
                } else {
                    secondaryText = String.format(multipleUnreadMsgs, count);
                }
                // Priority 0 equals the platform's default priority, and the timestamp is the
                // session's last message date, so re-posting the same conversation keeps its
                // original time.
                updateNotificationParams(notificationID,
                        iconResId,
                        null,
                        contentTitle,
                        null,
                        secondaryText,
                        imList.size(),
                        intentAction,
                        notificationType,
                        avatar, soundVibration, 0, imSession.getLastMessageDate().getTime());

                NotificationCompat.Builder builder = createNotificationBuilder();
                // setStyle replaces any BigTextStyle that createNotificationBuilder already set,
                // so the messaging style is the one that is shown.
                builder.setStyle(messagingStyle);
                int color = Coloring.get().decodeColor(mSettingsUICtrl.getStr(ESetting.ColorBrandTint));
                builder.setColor(color);

                createNotification(builder);
            }
        } else {
            cancelNotifications(ENotificationType.UnreadIM);
            cancelNotifications(ENotificationType.UnreadSMS);
        }
    }

    /**
     * Builds a single inbox-style notification for the sessions of one type on versions below N.
     * Its ID is the type ordinal, so each update replaces the previous combined notification
     * instead of adding one.
     */
    private void processingIMForBelowN(HashMap<ImSession, List<InstantMessage>> map, boolean soundVibration) {
        String contentTitle;
        String contentText;
        String intentAction;
        int iconResId = R.drawable.ic_stat_notify_im;
        if(map.size() == 1) {
            ImSession imSingleSession = map.keySet().iterator().next();
            contentTitle = imSingleSession.getNickname();
            contentText = mAppContext.getString(R.string.tOnlyOneConversation);
        } else {
            contentTitle = mAppContext.getString(R.string.tMultipleChats);
            contentText = mAppContext.getString(R.string.tMultipleChats);
        }
        // Stored so createNotificationBuilder can add the session key to the click intent when the
        // map holds exactly one session.
        mNotificationParams.map = map;

        InboxStyle inboxStyle = new InboxStyle();
        int numberOfUnreadMessages = 0;
        String content = "";

        // Each flag stays true only while every session so far has that type; as the caller passes
        // single-type maps, a map of two SMS sessions ends with isIm false and isSms true.
        boolean isIm = true;
        boolean isSms = true;
        for (Map.Entry<ImSession, List<InstantMessage>> entry : mNotificationParams.map.entrySet()) {
            ImSession imSession = entry.getKey();
            if(isIm && imSession.getSessionType() == ImSession.ESessionType.eIM) {
                isIm = true;
            } else {
                isIm = false;
            }
            if(isSms && imSession.getSessionType() == ImSession.ESessionType.eSMS)  {
                isSms = true;
            } else {
                isSms = false;
            }
            String messageToDisplay = imSession.getLastMessage().getMessage();
            String remoteName;
            if(imSession.isGroupChat()) {
                remoteName = mAppContext.getString(R.string.tGroupChat);
            } else {
                remoteName = imSession.getNickname();
            }

            // Unread counts are summed over all sessions, while content keeps only the last
            // session's line; that line is shown when the total is 1 or less.
            numberOfUnreadMessages += imSession.getNumberOfUnreadMessages();
            inboxStyle.addLine(remoteName + ": " + messageToDisplay);
            content = remoteName + ": " + messageToDisplay;
        }

        ENotificationType notificationType;
        if(isSms) {
            intentAction = "NOTIFICATION_UNREAD_SMS";
            notificationType = ENotificationType.UnreadSMS;
        } else  {
            intentAction = "NOTIFICATION_UNREAD_IM";
            notificationType = ENotificationType.UnreadIM;
        }

        updateNotificationParams(notificationType.ordinal(),
                iconResId,
                null,
                contentTitle,
                contentText,
                null,
                -1,
                intentAction,
                notificationType,
                null,
                soundVibration, 0, System.currentTimeMillis());

        NotificationCompat.Builder builder = createNotificationBuilder();

        // The small icon is set again from the final type, replacing the IM icon passed through
        // the params.
        if(isSms) {
            builder.setSmallIcon(R.drawable.ic_stat_notify_sms);
        } else {
            builder.setSmallIcon(R.drawable.ic_stat_notify_im);
        }

        // Example: two sessions with 2 and 1 unread give 3, so the title becomes the
        // multiple-unread text with 3 and the inbox shows one line per session.
        if(numberOfUnreadMessages > 1) {
            inboxStyle.setSummaryText(mAppContext.getString(R.string.tTotalNumberOfSessions));
            if(isSms) {
                inboxStyle.setBigContentTitle(String.format(mAppContext.getString(R.string.tMultipleUnreadSms), numberOfUnreadMessages));
                builder.setContentTitle(String.format(mAppContext.getString(R.string.tMultipleUnreadSms), numberOfUnreadMessages));
            } else {
                inboxStyle.setBigContentTitle(String.format(mAppContext.getString(R.string.tMultipleUnreadIm), numberOfUnreadMessages));
                builder.setContentTitle(String.format(mAppContext.getString(R.string.tMultipleUnreadIm), numberOfUnreadMessages));
            }

            builder.setStyle(inboxStyle);
        } else {
            builder.setStyle(new BigTextStyle().bigText(content));
            builder.setContentText(content);
            if(isSms) {
                builder.setContentTitle(mAppContext.getString(R.string.tSingleUnreadSms));
            } else {
                builder.setContentTitle(mAppContext.getString(R.string.tSingleUnreadIm));
            }
        }

        // The badge number is the count of sessions, not of messages.
        builder.setNumber(map.size());
        createNotification(builder);
    }

    /**
     * Builds a group-chat notification in MessagingStyle with each sender's name. Its ID is the
     * chat room's hashCode, and it also marks the shared params as a group chat and sets its
     * session ID for the click intent.
     */
    private void processingGroupChatIM(ImSession imSession, List<InstantMessage> imList, boolean soundVibration) {
        String intentAction = "NOTIFICATION_UNREAD_IM";
        ENotificationType notificationType = ENotificationType.UnreadIM;
        String singleUnreadMsg = mAppContext.getString(R.string.tSingleUnreadIm);
        String multipleUnreadMsgs = mAppContext.getString(R.string.tMultipleUnreadIm);
        Bitmap avatar = imSession.getPresence().getImage();
        // Without a presence image, the group-chat drawable is used; the cast assumes that
        // resource loads as a BitmapDrawable.
        if(avatar == null) {
            avatar = ((BitmapDrawable)mAppContext.getResources().getDrawable(R.drawable.groupchat_avatar)).getBitmap();
        }

        String secondaryText;
        // This count includes outgoing messages, unlike processingIM, so 2 incoming and 1 outgoing
        // give the multiple text with 3.
        if(imList.size() == 1) {
            secondaryText = singleUnreadMsg;
        } else {
            secondaryText = String.format(multipleUnreadMsgs, imList.size());
        }

        mNotificationParams.isGroupChat = true;
        mNotificationParams.groupChat = imList;
        mNotificationParams.imSession = imSession;
        // dataID is written only here, and on N and later createNotificationBuilder puts it into
        // the click intent for every IM or SMS notification, so one-to-one notifications carry the
        // last group chat's ID.
        mNotificationParams.dataID = imSession.getId();

        String contentTitle;
        String contentText;

        // On N and later the title and text are left null, because the messaging style set below
        // supplies what the notification shows.
        if(BuildCompat.isAtLeastN()){
            contentTitle = null;
            contentText = null;
        } else {
            contentTitle = mAppContext.getString(R.string.tGroupChat);

            if(imList.size() == 1) {
                contentText = singleUnreadMsg;
            } else {
                contentText = String.format(multipleUnreadMsgs, imList.size());
            }
        }

        updateNotificationParams(imSession.getMUCRoom().hashCode(),
                R.drawable.ic_stat_notify_im,
                null,
                contentTitle,
                contentText,
                secondaryText,
                -1,
                intentAction,
                notificationType,
                avatar, soundVibration, 0, imSession.getLastMessageDate().getTime());

        NotificationCompat.Builder builder = createNotificationBuilder();

        if(mNotificationParams.isGroupChat) {
            MessagingStyle messagingStyle =
                    new MessagingStyle("you");

            messagingStyle.setConversationTitle(mAppContext.getString(R.string.tGroupChat));

            for (InstantMessage im : mNotificationParams.groupChat) {
                // A null sender marks a message as the user's own in MessagingStyle; outgoing
                // messages are shown that way, and messages of any other type are skipped.
                if(im.getMessageType() == EInstantMessageType.Outgoing) {
                    messagingStyle.addMessage(im.getMessage(), im.getDateModified().getTime(), (CharSequence) null);
                } else if(im.getMessageType() == EInstantMessageType.Incoming){
                    messagingStyle.addMessage(im.getMessage(), im.getDateModified().getTime(), im.getSenderDisplayName());
                }
            }

            builder.setStyle(messagingStyle);
        }

        // Reads the tint from the global settings controller rather than mSettingsUICtrl, as
        // processingIM does; both decode ColorBrandTint.
        int color = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandTint));
        builder.setColor(color);

        createNotification(builder);
    }

    /**
     * Update notification icons in status bar for Voicemail
     */
    private void updateNewVoicemailNotification(int newVoicemailCount) {
        Log.d(LOG_TAG, "VM status changed");

        int newMessageCount = mUICtrl.getAccountsUICBase().getUICtrlEvents()
                .getVMCountForAllMwiSubscribedActiveAccounts();
        boolean isThereVM = mUICtrl.getAccountsUICBase().getUICtrlEvents()
                .isThereVMForActiveAccounts();
        boolean isThereUnsolicitedVM = Controllers.get().accounts.isThereUnsolicitedVMForActiveAccounts();
        int newUnsolicitedMessageCount = Controllers.get().accounts.getUnsolicitedVMCountForAllActiveAccounts();

        // When neither the MWI-subscribed voicemail nor the unsolicited voicemail exists for
        // active accounts, the notification is cancelled by its ordinal.
        if(!isThereVM && !isThereUnsolicitedVM) {
            NotificationService instance = NotificationService.getInstance();
            if(instance != null) {
                instance.getNotificationManager().cancel(ENotificationType.VoiceMail.ordinal());
            }
        } else {
            String contentText;
            if(newVoicemailCount == -1) {
                contentText = LocalString.getStr(R.string.tUndefinedNumberOfVoiceMessage);
            } else if (newMessageCount > 0 && newUnsolicitedMessageCount > 0) {
                int count = newMessageCount + newUnsolicitedMessageCount;
                contentText = LocalString.getStr(R.string.tMultipleVoiceMessages);
                contentText = String.format(contentText, count);
            } else if (newMessageCount > 0) {
                if (1 == newMessageCount) {
                    contentText = LocalString.getStr(R.string.tSingleVoiceMessage);
                } else {
                    contentText = LocalString.getStr(R.string.tMultipleVoiceMessages);
                    contentText = String.format(contentText, newMessageCount);
                }
            } else if (newUnsolicitedMessageCount > 0) {
                if (1 == newUnsolicitedMessageCount) {
                    contentText = LocalString.getStr(R.string.tSingleVoiceMessage);
                } else {
                    contentText = LocalString.getStr(R.string.tMultipleVoiceMessages);
                    contentText = String.format(contentText, newUnsolicitedMessageCount);
                }
            } else {
                contentText = LocalString.getStr(R.string.tSingleVoiceMessage);
            }

            int notificationId = ENotificationType.VoiceMail.ordinal();
            // The count passed is the MWI-only count, even when unsolicited messages are included
            // in the text.
            updateNotificationParams(notificationId,
                    R.drawable.ic_stat_notify_vm,
                    null,
                    mAppContext.getString(R.string.tStatusBarNotification),
                    contentText, null,
                    newMessageCount,
                    "NOTIFICATION_VOIP_VOICE_MAIL",
                    ENotificationType.VoiceMail,
                    null,
                    false, 0, System.currentTimeMillis());

            NotificationCompat.Builder builder = createNotificationBuilder();
            createNotification(builder);
        }
    }

    /**
     * Create and display a missed call notification
     *
     * @param missedCallCount Number of missed calls
     */
    private void updateMissedCallNotification(int missedCallCount) {
        Log.d(LOG_TAG, "missed call status changed - " + missedCallCount + " " + mUICtrl.getMainActivityState());
        String contentTitle;
        String contentText = null;
        String phoneNumberAndAccount = null;

        // While provisioning is on and the user is not logged in, the count is forced to 0, which
        // takes the cancel branch below.
        if(mSettingsUICtrl.getBool(FeatureProvisioning) &&
                mUICtrl.getProvisioningUICBase().getUICtrlEvents().getLoginState() != EProvisioningLoginState.LoggedIn) {
            missedCallCount = 0;
        }

        if(missedCallCount > 0) {
            if(missedCallCount > 1) {
                contentTitle = String.format(LocalString.getStr(R.string.tMultipleMissedCalls), missedCallCount);
                contentText = "";
            } else {
                // A single missed call names the caller, falling back from the log name to the
                // remote name to the number.
                contentTitle = LocalString.getStr(R.string.tSingleMissedCall);
                CallLogDataObject callLog = mUICtrl.getLogUICBase().getUICtrlEvents().getLastMissedCall();
                if(callLog != null) {
                    if(!TextUtils.isEmpty(callLog.getName())) {
                        contentText = callLog.getName();
                    } else if(!TextUtils.isEmpty(callLog.getRemoteName())) {
                        contentText = callLog.getRemoteName();
                    } else {
                        contentText = callLog.getNumber();
                    }
                    // The secondary text becomes number, SEPARATOR, account name, for example
                    // "5551234 Work"; addActionButtons splits it back into those two parts. A
                    // failed lookup of the dedicated account only logs and leaves the text null,
                    // which hides the buttons.
                    if (mSettingsUICtrl.broadWorksEnabled()) {
                        try {
                            phoneNumberAndAccount = callLog.getNumber() + SEPARATOR + mSettingsUICtrl.getBroadWorksAccount().getStr(EAccSetting.AccountName);
                        } catch (BroadWorksException e) {
                            Log.e(LOG_TAG, "Unable to obtain BroadWorks account.", e);
                        }
                    } else {
                        Account account = mAccountsUICtrl.getAccount(callLog.getAccount());
                        if (account != null) {
                            phoneNumberAndAccount = callLog.getNumber() + SEPARATOR + account.getStr(EAccSetting.AccountName);
                        }
                    }
                }
            }

            int notificationId = ENotificationType.MissedCall.ordinal();
            updateNotificationParams(notificationId,
                    R.drawable.ic_stat_notify_call_missed,
                    null,
                    contentTitle,
                    contentText,
                    phoneNumberAndAccount,
                    missedCallCount,
                    "NOTIFICATION_VOIP_MISSED_CALL",
                    ENotificationType.MissedCall,
                    null,
                    false, 0, System.currentTimeMillis());

            NotificationCompat.Builder builder = createNotificationBuilder();
            createNotification(builder);
        } else if(missedCallCount == 0) {
            NotificationService instance = NotificationService.getInstance();
            if(instance != null) {
                instance.getNotificationManager().cancel(ENotificationType.MissedCall.ordinal());
            }
        }
    }

    /**
     * Serves both sync start and sync completion: it shows an ongoing notification while the
     * contact-sync controller reports a sync in progress and cancels it otherwise.
     */
    private void updateContactSyncNotification() {
        boolean syncInProgress = mUICtrl.getNabSyncUICBase().getUICtrlEvents().isSyncInProgress();

        String contentTitle = LocalString.getStr(R.string.tNabSyncInProgress);
        String contentText = "";

        if (syncInProgress){
            int notificationID = ENotificationType.ContactSync.ordinal();
            updateNotificationParams(notificationID,
                    R.drawable.stat_notify_sync,
                    null,
                    contentTitle,
                    contentText,
                    null,
                    0,
                    "ACTION_WIDGET_SMP_CONTACTS",
                    ENotificationType.ContactSync,
                    null,
                    false, 0, System.currentTimeMillis());
            NotificationCompat.Builder builder = createNotificationBuilder();
            createNotification(builder);
        } else {
            NotificationService instance = NotificationService.getInstance();
            if(instance != null) {
                instance.getNotificationManager().cancel(ENotificationType.ContactSync.ordinal());
            }
        }
    }

    @Override
    public void updateRemoteDebugNotification(boolean show) {
        if (show) {
            int notificationId = ENotificationType.RemoteDebug.ordinal();
            updateNotificationParams(notificationId,
                    R.drawable.ic_stat_raw_icons_remote_debugging_remote_debugging,
                    null,
                    mAppContext.getString(R.string.tRemoteDebug),
                    mAppContext.getString(R.string.tRemoteDebugIsConnected),
                    null,
                    0,
                    "NOTIFICATION_HDA",
                    ENotificationType.RemoteDebug,
                    null,
                    false, 0, System.currentTimeMillis());
            NotificationCompat.Builder builder = createNotificationBuilder();
            createNotification(builder);
        } else {
            NotificationService instance = NotificationService.getInstance();
            if(instance != null) {
                instance.getNotificationManager().cancel(ENotificationType.RemoteDebug.ordinal());
            }
        }
    }

    /**
     * Copies the arguments into the shared params and sets the flag bits for the type; every
     * update method calls this right before createNotificationBuilder.
     */
    private void updateNotificationParams(final int notificationID,
                                          final int iconResId,
                                          final String tickerText,
                                          final String contentTitle,
                                          final String contentText,
                                          final String secondaryText,
                                          final int count,
                                          final String intentAction,
                                          final ENotificationType type,
                                          Bitmap avatar, boolean soundVibration, int priority, long when) {

        mNotificationParams.now = when;
        mNotificationParams.notificationID = notificationID;
        mNotificationParams.iconResId = iconResId;
        mNotificationParams.tickerText = tickerText;
        mNotificationParams.contentTitle = contentTitle;
        mNotificationParams.contentText = contentText;
        mNotificationParams.secondaryText = secondaryText;
        mNotificationParams.intentAction = intentAction;
        mNotificationParams.type = type;
        mNotificationParams.count = count;
        mNotificationParams.soundVibration = soundVibration;
        mNotificationParams.priority = priority;
        mNotificationParams.avatar = avatar;

        // Notification flags for each notification type
        switch (type) {
            case Ongoing:       mNotificationParams.flags = Notification.FLAG_ONGOING_EVENT; break;
            case Call:          mNotificationParams.flags = Notification.FLAG_ONGOING_EVENT; break;
            case MissedCall:    mNotificationParams.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL; break;
            case VoiceMail:     mNotificationParams.flags = Notification.FLAG_NO_CLEAR; break;
            case UnreadIM:      mNotificationParams.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL; break;
            case UnreadSMS:     mNotificationParams.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL; break;
            case ContactSync:   mNotificationParams.flags = Notification.FLAG_ONGOING_EVENT; break;
            case RemoteDebug:   mNotificationParams.flags = Notification.FLAG_ONGOING_EVENT; break;
            case XmppSubscRequest:  mNotificationParams.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL; break;
            default: {
                Log.e(LOG_TAG, "Notification type is unknown.");
            }
        }
    }

    /**
     * Turns the shared params into a builder. The Ongoing account entry takes a separate path that
     * also builds and posts it; every other type gets style, alert, click intent and action
     * buttons here and is posted later by createNotification.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mAppContext);

        if(mNotificationParams.type == ENotificationType.Ongoing) {
            Intent notificationIntent = new Intent(mAppContext, SplashScreenActivity.class);
            notificationIntent.setAction(mNotificationParams.intentAction);
            // Convert the intent for the new window manager
            if(Controllers.get().settings.getBool(ESetting.UseNewWindowManager)) {
                // With the new window manager on, the resolver may redirect the intent to another
                // activity, the same conversion that forUiInUse applies to the other intents.
                notificationIntent = ActivityResolver.get().convertIntent(notificationIntent, mAppContext);
            }


            PendingIntent contentIntent = PendingIntent.getActivity(mAppContext, 0, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(contentIntent);
            builder.setSmallIcon(mNotificationParams.iconResId);
            builder.setTicker(mNotificationParams.tickerText);
            builder.setWhen(mNotificationParams.now);
            builder.setContentTitle(mNotificationParams.contentTitle);
            builder.setContentText(mNotificationParams.contentText);
            builder.setPriority(mNotificationParams.priority);
            // Either ONGOING_EVENT or NO_CLEAR makes the account entry ongoing.
            final int ongoingEventFlag = mNotificationParams.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR);
            builder.setOngoing(ongoingEventFlag > 0);

            // It is posted under the R.id.notificaitonId resource ID rather than the Ongoing
            // ordinal held in the params. Any exception from building or posting is caught and
            // logged with the params, so a failure leaves the previous entry in place.
            try {
                Notification notification = builder.build();
                NotificationService instance = NotificationService.getInstance();
                if(instance != null) {
                    instance.postNotification(R.id.notificaitonId, notification);
                }
            } catch (Exception e) {
                Log.fail(LOG_TAG, "Notification build exception, catching OS bug, where " +
                    "mAppContext: " + mAppContext +
                    ", NotificationParams.action: " + mNotificationParams.intentAction +
                    ", contentIntent: " + (contentIntent == null ? "" : contentIntent.toString()) +
                    ", iconResId: " + mNotificationParams.iconResId +
                    ", tickerText: " + mNotificationParams.tickerText +
                    ", now: " + mNotificationParams.now +
                    ", contentTitle: " + mNotificationParams.contentTitle +
                    ", contentText: " + mNotificationParams.contentText +
                    ", stacktrace: " + e);
            }

        } else {
            // Buddy requests are stamped with the current time and auto-cancel on tap, in addition
            // to the common settings below.
            if(mNotificationParams.type == ENotificationType.XmppSubscRequest) {
                builder
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true);
            }
            builder.setSmallIcon(mNotificationParams.iconResId);
            builder.setContentTitle(mNotificationParams.contentTitle);

            if(BuildCompat.isAtLeastN()) {
                builder.setSubText(mNotificationParams.secondaryText);
            }
            builder.setContentText(mNotificationParams.contentText);

            // The expandable big-text style holds the content text; it applies when secondary text
            // is present and the type is not MissedCall, and for IM and SMS only on N and later.
            // IM paths that set their own style afterwards replace it.
            if(((mNotificationParams.type != ENotificationType.UnreadIM && mNotificationParams.type != ENotificationType.UnreadSMS) || BuildCompat.isAtLeastN()) && !TextUtils.isEmpty(mNotificationParams.secondaryText) && mNotificationParams.type != ENotificationType.MissedCall) {
                builder.setStyle(new BigTextStyle().bigText(mNotificationParams.contentText));
            }

            // Auto-cancel and ongoing come from the type's flags; NO_CLEAR is not mapped on this
            // path.
            final int autoCancelFlag = mNotificationParams.flags & Notification.FLAG_AUTO_CANCEL;
            builder.setAutoCancel(autoCancelFlag > 0);
            final int ongoingEventFlag = mNotificationParams.flags & Notification.FLAG_ONGOING_EVENT;
            builder.setOngoing(ongoingEventFlag > 0);
            builder.setPriority(mNotificationParams.priority);

            final int lights = mNotificationParams.flags & Notification.FLAG_SHOW_LIGHTS;
            String primaryColour = Controllers.get().settings.getStr(ESetting.ColorBrandDefault);
            int primColour = 0;

            if (primaryColour != null) {
                // The colour setting is parsed as hexadecimal into a long and cast to int, keeping
                // the low 32 bits as an ARGB value. For example "FF2196F3" parses to 4280391411,
                // which becomes -14575885 as an int.
                primColour = (int)Long.parseLong(primaryColour, 16);
            } else {
                primColour = Utils.getResources().getColor(R.color.DefColorBrandDefault);
            }

            if ( Controllers.get().settings.getBool(ESetting.UseLEDNotifications) && lights > 0) {
                // The LED blinks in the brand colour, 300 ms on and 1000 ms off, only when the LED
                // setting is on and the type's flags include SHOW_LIGHTS.
                builder.setLights(primColour, 300, 1000);
            }

            // Sound and vibration are silenced by do-not-disturb presence and, when that setting
            // is on, by any active call.
            if (mNotificationParams.soundVibration) {
                boolean alertSound = Controllers.get().settings.getBool(ESetting.ImAlertSound);
                boolean alertVibrate = Controllers.get().settings.getBool(ESetting.ImAlertVibration);
                boolean dnd = Controllers.get().presence.getPresence().getStatus() == Presence.EPresenceStatus.eDoNotDisturb;
                if (dnd) {
                    alertSound = false;
                    alertVibrate = false;
                }
                if (Controllers.get().settings.getBool(ESetting.NoImAlertWhileOnCall) && Controllers.get().phone.getCallCount() > 0) {
                    alertSound = false;
                    alertVibrate = false;
                }

                if (alertSound) {
                    String ringtoneUriStr = Controllers.get().settings.getStr(ESetting.ImAlertTextTone);
                    // A tone stored on external storage cannot be played without the read
                    // permission, so the silent-ringtone string is used instead; an empty string
                    // then skips setSound.
                    if(ringtoneUriStr.contains("/external/") &&
                            !PermissionHandler.checkPermission(mAppContext, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        ringtoneUriStr = mAppContext.getString(R.string.tSilentRingtone);
                    }
                    if(!TextUtils.isEmpty(ringtoneUriStr)) {
                        builder.setSound(Uri.parse(ringtoneUriStr));
                    }
                }
                if (alertVibrate) {
                    // Only the default vibration pattern is taken from the platform defaults;
                    // sound and lights are set explicitly above.
                    builder.setDefaults(Notification.DEFAULT_VIBRATE);
                }
            }
            Intent notificationIntent = new Intent(mAppContext, MainActivity.class);
            notificationIntent.setAction(mNotificationParams.intentAction);
            if(mNotificationParams.type == ENotificationType.UnreadIM ||
                    mNotificationParams.type == ENotificationType.UnreadSMS) {
                // On N and later the session key and dataID come from the shared params; below N
                // the session key is added only when the combined map holds exactly one session,
                // since several sessions have no single target.
                if(BuildCompat.isAtLeastN()) {
                    String key = ImpsUtils.getImSessionKey(mNotificationParams.imSession);
                    notificationIntent.putExtra("NOTIFICATION_VIEW_IM_EXTRA",
                            mNotificationParams.dataID);
                    notificationIntent.putExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", key);
                } else if(mNotificationParams.map.size() == 1) {
                    ImSession imSession = mNotificationParams.map.keySet().iterator().next();
                    String key = ImpsUtils.getImSessionKey(imSession);
                    notificationIntent.putExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", key);
                }
            }

            // The notification ID serves as the request code, so each notification keeps its own
            // PendingIntent, and FLAG_UPDATE_CURRENT replaces the extras of an earlier one with
            // the same ID.
            PendingIntent contentIntent = PendingIntent.getActivity(mAppContext,
                    mNotificationParams.notificationID,
                    forUiInUse(notificationIntent),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(contentIntent);
            builder.setWhen(mNotificationParams.now);

            if(mNotificationParams.avatar != null) {
                builder.setLargeIcon(mNotificationParams.avatar);
            }

            addActionButtons(builder);
        }

        return builder;
    }

    /**
     * Posts the finished builder if the notification service exists and records the ID by type. IM
     * and SMS are grouped on N and later and may be delayed by the snooze timer; Call goes through
     * startForeground and is not recorded; other types are posted directly.
     */
    private void createNotification(NotificationCompat.Builder builder) {
        NotificationService instance = NotificationService.getInstance();
        if(instance != null) {
            if(mNotificationParams.type == ENotificationType.UnreadIM || mNotificationParams.type == ENotificationType.UnreadSMS) {
                if(BuildCompat.isAtLeastN()) {
                    builder.setGroup("NOTIFICATION_GROUP");
                    builder.setGroupSummary(false);
                }
                Notification notification = builder.build();
                // The delayed runnable reads mNotificationParams.notificationID when it runs, ten
                // minutes later, so it uses whatever ID the shared params hold at that time.
                if(mNotificationParams.isSnoozed) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            instance.postNotification(mNotificationParams.notificationID, notification);
                        }
                    }, SNOOZE_TIMER);
                } else {
                    instance.postNotification(mNotificationParams.notificationID, notification);
                }

                Set<Integer> set = mActiveNotificationsMap.get(mNotificationParams.type);
                if(set == null) {
                    set = new HashSet<>();
                    mActiveNotificationsMap.put(mNotificationParams.type, set);
                }
                set.add(mNotificationParams.notificationID);
            } else if(mNotificationParams.type == ENotificationType.Call) {
                BriaVoipService.get().startForeground(mNotificationParams.notificationID, builder.build());
            } else {
                instance.postNotification(mNotificationParams.notificationID, builder.build());
                Set<Integer> set = mActiveNotificationsMap.get(mNotificationParams.type);
                if(set == null) {
                    set = new HashSet<>();
                    mActiveNotificationsMap.put(mNotificationParams.type, set);
                }
                set.add(mNotificationParams.notificationID);
            }
        }
    }




    /**
     * Builds the summary that Android N and later shows on top of the per-session notifications;
     * it shares the "NOTIFICATION_GROUP" key set in createNotification and is posted under
     * GROUP_SUMMARY_ID.
     */
    private NotificationCompat.Builder createHeaderBuilder() {
        int color = Coloring.get().decodeColor(mSettingsUICtrl.getStr(ESetting.ColorBrandTint));

        return new NotificationCompat.Builder(mAppContext)
                .setColor(color)
                .setContentTitle(LocalString.getStr(R.string.app_name))
                .setSmallIcon(R.drawable.ic_stat_notify_im)
                .setGroupSummary(true)
                .setGroup("NOTIFICATION_GROUP");
    }

    /**
     * UI panel for status bar
     * @param msg status message to display
     */
    void fireOnNewStatusMessage(final StatusMessage msg) {
        notifyObserver(new INotificationAction<INotificationsUiControllerObserver>() {
            @Override
            public void execute(INotificationsUiControllerObserver a_observer) {
                a_observer.onNewStatusMessage(msg);
            }
        });
    }


    /**
     * @return true if notifications are enabled based on
     * 1. NotificationsEnabled
     * 2. BatterySaver mode.
     */
    private boolean checkNotificationsEnabled() {

        EBatterySaverMode bsm = (EBatterySaverMode)mSettingsUICtrl.getEnum(BatterySaver, EBatterySaverMode.class);
        boolean cellServiceReady = true;
        try {
            cellServiceReady = mPhoneUiCtrl.isCellServiceAvailable();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error while trying to obtain cell service status.", e);
        }

        return mSettingsUICtrl.getBool(NotificationsEnabled) &&
                (bsm == EBatterySaverMode.Never ||
                 bsm == EBatterySaverMode.MobileNetwork && Utils.isConnectedToWiFi() && !cellServiceReady);
    }


    /**
     * Each account-list change rebuilds the account entry from current counts.
     */
    @Override
    public void onAccountsChanged(AccountsChangeInfo changes) {
        updateAccountNotification();
    }

    @Override
    public void onAccountVMNumberChanged( VoiceMail vm ) {
        // Voicemail updates are dropped when notifications are off overall or for voicemail.
        if(mNotificationsEnabled && mNotificationsVoicemailEnabled) {
            updateNewVoicemailNotification( vm.getNewMessageCount() );
        }
        else {
            Log.d(LOG_TAG, "Voicemail notification suppressed due to disabled setting");
        }
    }

    @Override
    public void onAccountStatusChanged(Account account) {
        // TryingToRegister is skipped to avoid an update on each attempt. An unregistered SIP
        // account refreshes voicemail using the MWI count for the remaining active accounts; this
        // path does not check the voicemail setting.
        if (account.getAccountStatus() != EAccountStatus.TryingToRegister) {
            updateAccountNotification();
        }
        if (!account.isRegistered() && account.getType() == EAccountType.Sip) {
            updateNewVoicemailNotification( mAccountsUICtrl.getVMCountForAllMwiSubscribedActiveAccounts() );
        }
    }

    @Override
    public void onPrimaryAccountChanged(Account primaryAccount) {
        updateAccountNotification();
    }

    @Override
    public void onPhoneStatusChanged(EPhoneUIState phoneUIState, Object[] params) {
        // The call notification is rebuilt on every phone state change while the active-call
        // setting is on; the incoming state and params are not used.
        if(mNotificationsActiveCallEnabled) {
            updatePhoneNotification();
        } else {
            Log.d(LOG_TAG, "Active call notification suppressed due to disabled setting");
        }
    }

    @Override
    public void onUIEventCallback(int type, Object[] params) {
    }


    @Override
    @Deprecated
    public void sendNewMsg(StatusMessage msg) {
        // Each sendNew* variant wraps its text in a StatusMessage, using the application name as
        // the title when none is given, and passes it to observers.
        fireOnNewStatusMessage(msg);
    }

    @Override
    @Deprecated
    public void sendNewErrorMsg(String msg, StatusMessage.EStatusMsgCategory cat) {
        sendNewMsg(new StatusMessage(msg, Utils.getApplicationName(), cat, StatusMessage.EStatusMsgType.MSG_TYPE_ERROR));
    }

    @Override
    @Deprecated
    public void sendNewStatusMsg(String msg, StatusMessage.EStatusMsgCategory cat) {
        sendNewMsg(new StatusMessage(msg, Utils.getApplicationName(), cat, StatusMessage.EStatusMsgType.MSG_TYPE_STATUS));
    }

    @Override
    @Deprecated
    public void sendNewUrgentMsg(String msg, StatusMessage.EStatusMsgCategory cat) {
        sendNewMsg(new StatusMessage(msg, Utils.getApplicationName(), cat, StatusMessage.EStatusMsgType.MSG_TYPE_URGENT));
    }

    @Override
    @Deprecated
    public void sendNewErrorMsg(String title, String msg, StatusMessage.EStatusMsgCategory cat) {
        sendNewMsg(new StatusMessage(msg, title, cat, StatusMessage.EStatusMsgType.MSG_TYPE_ERROR));
    }

    @Override
    @Deprecated
    public void sendNewStatusMsg(String title, String msg, StatusMessage.EStatusMsgCategory cat) {
        sendNewMsg(new StatusMessage(msg, title, cat, StatusMessage.EStatusMsgType.MSG_TYPE_STATUS));
    }

    @Override
    @Deprecated
    public void sendNewUrgentMsg(String title, String msg, StatusMessage.EStatusMsgCategory cat) {
        sendNewMsg(new StatusMessage(msg, title, cat, StatusMessage.EStatusMsgType.MSG_TYPE_URGENT));
    }

    @Override
    public void onGoodQualityProven() {

    }

    @Override
    public void onNewCommLog(ICommLog log) {

    }

    @Override
    public void onPhoneUIShutdown() {

    }

    @Override
    public void onPktLossInfo(int lossRatio) {

    }

    @Override
    public void onPoorNetworkQuality(boolean poor) {

    }

    @Override
    public void onCallQualityChanged(int quality) {

    }

    @Override
    public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType ntkType) {

    }

    @Override
    public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType ntkType) {
        // Only recomputes the cached flag; no notification is posted or cancelled here.
        // onServiceStatusChanged does the same.
        mNotificationsEnabled = checkNotificationsEnabled();
    }

    @Override
    public void updateStatusBar(EStatusBarContext statusBarContext, Object[] params) {

    }


    @Override
    public void onWiredHeadsetStateChanged(boolean newState) {

    }

    @Override
    public void onMicrophoneMuteStateChanged() {

    }

    @Override
    public void onMissedCall() {

    }

    @Override
    public void OnCallDataUpdated(CallData callData) {

    }

    @Override
    public void onServiceStatusChanged(final IConnectivityCtrlObserver.EServiceState status) {
        mNotificationsEnabled = checkNotificationsEnabled();
    }

    @Override
    public void onNativeCallTerminated() {

    }

    @Override
    public void onForceCallUi() {

    }

    @Override
    public void onBlueToothStateChanged(boolean newState) {

    }


    @Override
    public void onLogListUpdated() {

    }

    @Override
    public void onChangeCallLogFilterType(
            LocalCallLogController.ECallLogFilterType callLogFilterType) {

    }

    @Override
    public void onMissedCallListUpdated(final int missedCallCount) {
        // Missed-call updates are dropped when notifications are off overall or for missed calls.
        if(mNotificationsEnabled && mNotificationsMissedCallEnabled) {
            updateMissedCallNotification(missedCallCount);
        }
        else {
            Log.d(LOG_TAG, "Missed call notification suppressed due to disabled setting");
        }
    }

    @Override
    public void onProvisioningLoginStateChanged(EProvisioningLoginState loginState) {
        // Logging out of provisioning cancels every tracked notification, and logging in runs
        // setupNotifications to show the account and missed-call entries again; other states do
        // nothing.
        if (loginState == EProvisioningLoginState.LoggedOut) {
            cancelNotifications();
        } else if(loginState == EProvisioningLoginState.LoggedIn) {
            setupNotifications();
        }
    }

    @Override
    public void onProvisioningError(ProvisioningError error) {

    }

    @Override
    public void showRegEventDialog() {

    }


    @Override
    public void setBriaSendLog(BriaSendLog bsl) {
        // Stores the log sender so other code can fetch it through getBriaSendLog; this class does
        // not use it itself.
        mLogSenderUtility = bsl;
    }

    @Override
    public BriaSendLog getBriaSendLog() {
        return mLogSenderUtility;
    }

    @Override
    public void onSyncStarted() {
        // Start and completion both re-read the sync state, so the same method shows and clears
        // the notification.
        updateContactSyncNotification();
    }

    @Override
    public void onSyncComplete(boolean success, String errorCode) {
        updateContactSyncNotification();
    }

    @Override
    public void onLocaleChanged() {
        // Rebuilds the account and missed-call notifications so their texts use the new locale.
        setupNotifications();
    }

    @Override
    public void updateBuddySubscReqNotification(boolean showNotification) {
        int newCount = mUICtrl.getPresenceUICBase().getUICtrlEvents().getNewRequestsCount();
        if (showNotification && newCount > 0) {
            String contentTitle;
            if (newCount > 1) {
                contentTitle = LocalString.getStr(R.string.tNewBuddyRequestMultiple, newCount);
            } else {
                contentTitle = LocalString.getStr(R.string.tNewBuddyRequest);
            }

            int notificationId = ENotificationType.XmppSubscRequest.ordinal();
            updateNotificationParams(notificationId,
                    R.drawable.ic_stat_notify_new_buddy,
                    null,
                    contentTitle,
                    null,
                    null,
                    0,
                    "NOTIFICATION_NEW_BUDDY_REQUEST",
                    ENotificationType.XmppSubscRequest,
                    null,
                    true, 0, System.currentTimeMillis());

            NotificationCompat.Builder builder = createNotificationBuilder();
            createNotification(builder);
        } else {
            NotificationService instance = NotificationService.getInstance();
            if(instance != null) {
                instance.getNotificationManager().cancel(ENotificationType.XmppSubscRequest.ordinal());
            }
        }
    }

    @Override
    public void onCallLogCursorRefreshed() {

    }

    /**
     * An intent for MainActivity goes, with the new window manager on, to the activity that
     * ActivityResolver picks for it, as the account notification's does.
     */
    private Intent forUiInUse(Intent intent) {
        return Controllers.get().settings.getBool(ESetting.UseNewWindowManager) ? ActivityResolver.get().convertIntent(intent, mAppContext) : intent;
    }

    /**
     * Adds call-back and send-SMS buttons to a single missed call, and reply, mark-as-read and
     * snooze buttons to IM and SMS notifications on N and later.
     */
    private void addActionButtons(final NotificationCompat.Builder builder) {
        if(builder != null && mNotificationParams != null) {

            /**
             * When we display missed call, we show action for call back and send sms.
             */
            if(mNotificationParams.type == ENotificationType.MissedCall) {
                if(mNotificationParams.secondaryText != null) {
                    // Splitting "5551234 Work" on SEPARATOR gives the number at index 0 and the
                    // account name at index 1.
                    String[] numberAndAccount = mNotificationParams.secondaryText.split(SEPARATOR);
                    String remoteNumber = numberAndAccount[0];
                    String accountThatReceivedTheCall = numberAndAccount[1];
                    // The call-back button appears only for one missed call, because only then
                    // does the secondary text name a single caller.
                    if(remoteNumber != null && mNotificationParams.count == 1) {
                        Intent callIntent = new Intent(mAppContext, MainActivity.class);
                        callIntent.setAction("NOTIFICATION_KEY_CALL_BACK");
                        callIntent.setData(Uri.parse("cpctel:" + remoteNumber + "?dial"));
                        callIntent.putExtra("CLEAR_MISSED_CALL_NOTIFICATION", true);
                        // Request code 0 and FLAG_ONE_SHOT let the pending intent fire once; the
                        // CLEAR_MISSED_CALL_NOTIFICATION extra goes to the activity with it.
                        PendingIntent callPendingIntent = PendingIntent.getActivity(mAppContext, 0, forUiInUse(callIntent), PendingIntent.FLAG_ONE_SHOT);
                        Action callBack = new Action(R.drawable.btn_call__comm_log_details,
                                mAppContext.getString(R.string.callLog),
                                callPendingIntent);
                        builder.addAction(callBack);

                        // Send SMS option is only possible if there is SMS account in system & it is enabled
                        Account account = Controllers.get().accounts.getAccount(accountThatReceivedTheCall);
                        if(account != null &&
                                account.getBool(EAccSetting.IsSMS) &&
                                Controllers.get().settings.getBool(ESetting.Sms)) {
                            Intent smsIntent = new Intent(mAppContext, MainActivity.class);
                            smsIntent.setAction("ACTION_SEND_SMS");
                            smsIntent.putExtra("SEND_SMS_TO", remoteNumber);
                            smsIntent.putExtra("SEND_SMS_FROM", accountThatReceivedTheCall);
                            smsIntent.putExtra("CLEAR_MISSED_CALL_NOTIFICATION", true);
                            PendingIntent smsPendingIntent = PendingIntent.getActivity(mAppContext, 0, forUiInUse(smsIntent), PendingIntent.FLAG_ONE_SHOT);
                            Action sendSmsTo = new Action(R.drawable.btn_sms_comm_log_details,
                                    mAppContext.getString(R.string.tSendSms),
                                    smsPendingIntent);
                            builder.addAction(sendSmsTo);
                        }
                    }
                }
            } else if((mNotificationParams.type == ENotificationType.UnreadIM || mNotificationParams.type == ENotificationType.UnreadSMS) && BuildCompat.isAtLeastN()){

                // All three action intents go to the VoIP service and use the notification ID as
                // request code; they differ by action, so their PendingIntents do not replace one
                // another.
                Intent replyIntent = new Intent(mAppContext, BriaVoipService.class);
                replyIntent.setAction("NOTIFICATION_REPLY_ACTION");
                replyIntent.putExtra("NOTIFICATION_ID", mNotificationParams.notificationID);
                replyIntent.putExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", ImpsUtils.getImSessionKey(mNotificationParams.imSession));
                // getMessageText reads the reply back under the same "notification_key_text_reply"
                // key, so the two strings must stay equal.
                RemoteInput remoteInput = new RemoteInput.Builder("notification_key_text_reply")
                        .setLabel(mAppContext.getString(R.string.tReplyLabel))
                        .build();

                PendingIntent replyPending = PendingIntent.getService(mAppContext,
                        mNotificationParams.notificationID,
                        replyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                Action action = new Action.Builder(R.drawable.ic_reply, mAppContext.getString(R.string.tReply), replyPending).addRemoteInput(remoteInput).build();
                builder.addAction(action);

                Intent notificationIntent = new Intent(mAppContext, BriaVoipService.class);
                notificationIntent.setAction("NOTIFICATION_MARK_AS_READ");
                notificationIntent.putExtra("NOTIFICATION_MARK_AS_READ_EXTRA", ImpsUtils.getImSessionKey(mNotificationParams.imSession));
                notificationIntent.putExtra("NOTIFICATION_ID", mNotificationParams.notificationID);
                PendingIntent pi = PendingIntent.getService(mAppContext, mNotificationParams.notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                action = new Action.Builder(R.drawable.ic_mark_as_read, mAppContext.getString(R.string.tMarkAsRead), pi).build();
                builder.addAction(action);

                Intent snoozeIntent = new Intent(mAppContext, BriaVoipService.class);
                snoozeIntent.setAction("NOTIFICATION_SNOOZE");
                snoozeIntent.putExtra("NOTIFICATION_SNOOZE_EXTRA", mNotificationParams.notificationID);
                snoozeIntent.putExtra("NOTIFICATION_SNOOZE_IM_TEXT_EXTRA", ImpsUtils.getImSessionKey(mNotificationParams.imSession));
                PendingIntent snoozePending = PendingIntent.getService(mAppContext,
                        mNotificationParams.notificationID,
                        snoozeIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                action = new Action.Builder(R.drawable.ic_snooze, mAppContext.getString(R.string.tSnooze), snoozePending).build();
                builder.addAction(action);

                builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
            }
        }
    }

    @Override
    public void buildReply() {
        // Posts a short confirmation under REPLY_STATUS_ID and cancels it after 1000 ms through
        // the handler; it uses the platform builder rather than the compat one.
        Notification repliedNotification = new Notification.Builder(mUICtrl.getContext())
                .setSmallIcon(R.drawable.ic_stat_notify_im)
                .setContentText(LocalString.getStr(R.string.tMessageReplied))
                .build();
        NotificationService instance = NotificationService.getInstance();
        if(instance != null) {
            instance.postNotification(REPLY_STATUS_ID, repliedNotification);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    instance.cancelNotification(REPLY_STATUS_ID);
                }
            }, 1000);
        }
    }

    /**
     * Removes the notification now and, after SNOOZE_TIMER, rebuilds it from the session's unread
     * messages at that moment with sound and vibration on. If the session key no longer resolves
     * by then, nothing is posted.
     */
    @Override
    public void snooze(final int notificationID, final String sessionKey) {

        NotificationService instance = NotificationService.getInstance();
        if(instance != null) {
            instance.cancelNotification(notificationID);
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ImSession imSession = Controllers.get().im.getImSessionByKey(sessionKey);
                if(imSession != null) {
                    if(imSession.isGroupChat()) {
                        processingGroupChatIM(imSession, imSession.getUnreadMessages(), true);
                    } else {
                        processingIM(imSession, imSession.getUnreadMessages(), true);
                    }
                }
            }
        }, SNOOZE_TIMER);
    }

    @Override
    public void handleActions(Intent intent) {

        // Switching on a String throws NullPointerException for a null action, so every intent
        // routed here must carry one; unknown actions are ignored.
        switch (intent.getAction()) {
            case "NOTIFICATION_REPLY_ACTION":
                CharSequence text = getMessageText(intent);
                String sessionKey = intent.getStringExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY");
                int notificationID = intent.getIntExtra("NOTIFICATION_ID", 0);
                // A reply needs non-empty text and a session key; it sends the message, shows the
                // brief confirmation, cancels the original notification when the ID is non-zero,
                // and marks the session read. A 0 ID is treated as missing.
                if(!TextUtils.isEmpty(text) && !TextUtils.isEmpty(sessionKey)) {
                    InstantMessage im = getIM(text, sessionKey);
                    Controllers.get().im.sendMessage(im);
                    buildReply();
                    NotificationService instance = NotificationService.getInstance();
                    if(instance != null && notificationID != 0) {
                        instance.cancelNotification(notificationID);
                    }
                    ImSession imSession = Controllers.get().im.getImSessionByKey(sessionKey);
                    if(imSession != null) {
                        Controllers.get().im.markImSessionAsRead(imSession);
                    }
                }
                break;
            case "NOTIFICATION_MARK_AS_READ":

                // The session is marked read only if the key resolves, but the notification is
                // cancelled in any case when the intent carries a non-zero ID.
                String markAsRead = intent.getStringExtra("NOTIFICATION_MARK_AS_READ_EXTRA");
                if(!TextUtils.isEmpty(markAsRead)) {
                    ImSession imSession = Controllers.get().im.getImSessionByKey(markAsRead);
                    if (imSession != null) {
                        Controllers.get().im.markImSessionAsRead(imSession);
                    }
                }
                NotificationService instance = NotificationService.getInstance();
                notificationID = intent.getIntExtra("NOTIFICATION_ID", 0);
                if(instance != null && notificationID != 0) {
                    instance.cancelNotification(notificationID);
                }
                break;
            case "NOTIFICATION_SNOOZE":
                // The ID and session key come from the extras set by the snooze button in
                // addActionButtons.
                notificationID = intent.getIntExtra("NOTIFICATION_SNOOZE_EXTRA", 0);
                String session = intent.getStringExtra("NOTIFICATION_SNOOZE_IM_TEXT_EXTRA");
                snooze(notificationID, session);
                break;
        }
    }

    /**
     * Returns the text typed into the reply field, or null when the intent carries no remote-input
     * results.
     */
    private CharSequence getMessageText(final Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            return remoteInput.getCharSequence("notification_key_text_reply");
        }
        return null;
    }

    /**
     * Wraps the reply text in an outgoing message for the session found by key; if the key matches
     * no session, null is passed to the constructor as the session.
     */
    private InstantMessage getIM(final CharSequence text, final String sessionKey) {
        ImSession imSession = Controllers.get().im.getImSessionByKey(sessionKey);
        InstantMessage im = new InstantMessage(imSession,
                EInstantMessageType.Outgoing,
                text.toString());
        return im;
    }
}
