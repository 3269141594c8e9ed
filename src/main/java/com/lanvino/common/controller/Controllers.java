/*
 * Gives the rest of the app one shared, lazily built holder for the action and event interfaces of
 * the sub-controllers reached through a single base controller. The base controller must first be
 * handed in through create(). On first use, get() builds the one instance, copying each
 * sub-controller's events object into a public field so callers can write Controllers.get().phone
 * and similar. destroy() clears those fields and drops the instance, but the stored base
 * controller stays, so a later get() rebuilds from it. All of these methods work on static state
 * shared by every caller.
 */
package com.lanvino.common.controller;

import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlActions;
import com.lanvino.common.controller.callhead.ICallHeadCtrlActions;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlEvents;
import com.lanvino.common.controller.callmonitor.ICallMonitorActions;
import com.lanvino.common.controller.callmonitor.blf.IBusyLampFieldCtrlActions;
import com.lanvino.common.controller.callmonitor.sca.ISharedCallAppearanceCtrlActions;
import com.lanvino.common.controller.collaboration.ICollaborationActions;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlEvents;
import com.lanvino.common.controller.contact.discovery.IContactDiscoveryCtrlActions;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.dialog.IDialogCtrlActions;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlEvents;
import com.lanvino.common.controller.gooddynamics.IGoodController;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlActions;
import com.lanvino.common.controller.image.IImageCtrlActions;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.migrate.IMigrateCtrlActions;
import com.lanvino.common.controller.nabsync.INabSyncCtrlActions;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.notifications.INotificationsController;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.quicksettings.IQuickSettingsTileCtrlActions;
import com.lanvino.common.controller.rcomm.capability.IRcsCapabilityCtrlActions;
import com.lanvino.common.controller.rcomm.filetransfer.IFileTransferCtrlActions;
import com.lanvino.common.controller.rcomm.provisioning.IRcsProvisioningCtrlActions;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.ssm.ISsmController;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;

/**
 * The public fields are filled once per instance by init(false) and cleared by init(true). Between
 * those calls they hold whatever the base controller's getters returned at construction time, not
 * live lookups.
 */
public class Controllers {

    private static final String TAG = Controllers.class.getSimpleName();
    /**
     * The single live instance. It is null before the first get() and again after destroy().
     */
    private static Controllers mInstance;
    /**
     * Guards only the creation step inside get(); create() and destroy() do not take this lock.
     */
    private static final Object mInitializerLock = new Object();
    /**
     * Set by create() and never cleared, so it outlives destroy() and is reused when get() builds
     * a new instance.
     */
    private static RCtrlBase<IControllerObserver, IController> mBaseController;

    /**
     * The base controller's own events object. get() reads its getContext() right after
     * construction to compile the scheme pattern.
     */
    public IController base;
    public ISettingsCtrlActions settings;
    public INetworkCtrlEvents network;
    public IAccountsCtrlActions accounts;
    public ILicenseCtrlActions license;
    public IProvisioningCtrlActions provisioning;
    public IBillingCtrlActions billing;
    public IImCtrlEvents im;
    public ISmsSyncCtrlActions smsSync;
    public IContactsCtrlEvents contacts;
    public IBuddyCtrlEvents buddy;
    public IBWContactCtrlEvents bwContact;
    /**
     * Filled through the same getBWContactCtrl() chain as bwContact, so both fields hold what that
     * one controller's getEvents() returned.
     */
    public IBWContactCtrlEvents broadworksContacts;
    public IGenbandContactCtrlEvents genbandContact;
    public ILdapContactCtrlEvents ldapContact;
    public ICommLogCtrlEvents localCommLog;
    public ICommLogCtrlEvents broadWorksCommLog;
    public IPhoneCtrlEvents phone;
    public ICallMonitorActions callMonitor;
    public IPresenceCtrlEvents presence;
    public ICallManagementCtrlEvents callManagement;
    public IVideoCtrlEvents video;
    public IE911AddressManagementCtrlEvents e911Address;
    public IDialogCtrlActions dialog;
    public IImageCtrlActions image;
    public IAnalyticsCtrlActions analytics;
    public IRcsCapabilityCtrlActions rcsCapability;
    public IFileTransferCtrlActions fileTransfer;
    public IRcsProvisioningCtrlActions rcsProvisioning;
    public INabSyncCtrlActions nabSync;
    public IPushCtrlActions push;
    public IContactDiscoveryCtrlActions contactDiscovery;
    public IRemoteDebugCtrlActions remoteDebug;
    public ICallHeadCtrlActions callHead;
    public IBusyLampFieldCtrlActions blf;
    public ISharedCallAppearanceCtrlActions sca;
    public IRemoteSyncCtrlActions remoteSync;
    public IGoodController goodDynamics;
    public INotificationsController notifications;
    public ICollaborationActions collaboration;
    public IBWServiceMgtCtrlActions bwServiceMgt;
    public IMigrateCtrlActions migrate;
    public ISsmController ssm;
    public IQuickSettingsTileCtrlActions quickSettings;
    public IBluetoothCtrlActions bluetooth;


    /**
     * Only stores the reference and does not build or refresh an instance. Calling it after get()
     * leaves the existing fields pointing at the earlier controller's interfaces until destroy()
     * and the next get().
     */
    public static void create(RCtrlBase<IControllerObserver, IController> controller) {
        Log.d(TAG, "Creating " + TAG);
        mBaseController = controller;
    }

    /**
     * With no instance held, only the log line runs and mInstance stays null.
     */
    public static void destroy() {
        Log.d(TAG, "Destroying " + TAG);
        // Clearing the fields on the old object matters for callers that kept a reference from an
        // earlier get(): they then see nulls rather than interfaces of controllers being torn
        // down.
        if (mInstance != null) {
            mInstance.init(true);
        }
        mInstance = null;
    }

    /**
     * Returns the shared instance, building it under the lock when none is held. If create() has
     * not been called yet, the constructor throws a RuntimeException and mInstance stays null.
     */
    public static Controllers get() {
        if (mInstance == null) {
            // The lock is taken only on the slow path, so calls after the first return without
            // locking.
            synchronized (mInitializerLock) {
                // This second check inside the lock stops two threads that both saw null from each
                // building an instance.
                if (mInstance == null) {
                    mInstance = new Controllers();
                    // Runs once for each built instance, after init(false) has set base. A rebuild
                    // after destroy() therefore compiles the pattern again.
                    Validator.compileSchemesPattern(mInstance.base.getContext());
                }
            }
        }
        return mInstance;
    }

    /**
     * Also true before the first get(), since it only tests whether an instance is currently held.
     */
    public static boolean isDestroyed() {
        return mInstance == null;
    }

    /**
     * Private so instances come only from get(), which keeps one shared holder.
     */
    private Controllers() {
        Log.d(TAG, "Constructing " + TAG);
        // Fails fast, before init(false) would dereference a null base controller.
        if (mBaseController == null) {
            throw new RuntimeException("Controller must be provided in static #create() method of this class before calling #get().");
        }
        // Fills every field from the base controller. If any getter in a chain returns null, the
        // NullPointerException escapes here and get() never assigns the half-filled object.
        init(false);
        Log.d(TAG, "Constructed " + TAG);
    }

    /**
     * When toNull is true, every assignment yields null and no getter on the base controller is
     * called, so clearing does not depend on the controllers still answering. When toNull is
     * false, each field is read through mBaseController.getEvents() and then its own
     * sub-controller getter, one after another in the order written.
     */
    private void init(boolean toNull) {
        // base is set first but is not used by the lines below, which each call
        // mBaseController.getEvents() again instead.
        base = toNull ? null : mBaseController.getEvents();
        settings = toNull ? null : mBaseController.getEvents().getSettingsCtrl().getEvents();
        network = toNull ? null : mBaseController.getEvents().getNetworkCtrl().getEvents();
        accounts = toNull ? null : mBaseController.getEvents().getAccountsCtrl().getEvents();
        license = toNull ? null : mBaseController.getEvents().getLicenseCtrl().getEvents();
        provisioning = toNull ? null : mBaseController.getEvents().getProvisioningCtrl().getEvents();
        billing = toNull ? null : mBaseController.getEvents().getBillingCtrl().getEvents();
        im = toNull ? null : mBaseController.getEvents().getImCtrl().getEvents();
        contacts = toNull ? null : mBaseController.getEvents().getContactsCtrl().getEvents();
        buddy = toNull ? null : mBaseController.getEvents().getBuddyCtrl().getEvents();
        bwContact = toNull ? null : mBaseController.getEvents().getBWContactCtrl().getEvents();
        bwServiceMgt = toNull ? null : mBaseController.getEvents().getBWServiceMgtCtrl().getEvents();
        genbandContact = toNull ? null : mBaseController.getEvents().getGenbandContactCtrl().getEvents();
        ldapContact = toNull ? null : mBaseController.getEvents().getLdapContactCtrl().getEvents();
        broadWorksCommLog = toNull ? null : mBaseController.getEvents().getBroadWorksCommLogCtrl().getEvents();
        // A second read of getBWContactCtrl(); see the broadworksContacts field.
        broadworksContacts = toNull ? null : mBaseController.getEvents().getBWContactCtrl().getEvents();
        localCommLog = toNull ? null : mBaseController.getEvents().getLocalCommLogCtrl().getEvents();
        phone = toNull ? null : mBaseController.getEvents().getPhoneCtrl().getEvents();
        presence = toNull ? null : mBaseController.getEvents().getPresenceCtrl().getEvents();
        video = toNull ? null : mBaseController.getEvents().getVideoCtrl().getEvents();
        callManagement = toNull ? null : mBaseController.getEvents().getCallManagementCtrl().getEvents();
        e911Address = toNull ? null : mBaseController.getEvents().getE911AddressCtrl().getEvents();
        dialog = toNull ? null : mBaseController.getEvents().getDialogCtrl().getEvents();
        image = toNull ? null : mBaseController.getEvents().getImageCtrl().getEvents();
        smsSync = toNull ? null : mBaseController.getEvents().getSmsSyncCtrl().getEvents();
        analytics = toNull ? null : mBaseController.getEvents().getAnalyticsCtrl().getEvents();
        rcsCapability = toNull ? null : mBaseController.getEvents().getRcsCapabilityCtrl().getEvents();
        fileTransfer = toNull ? null : mBaseController.getEvents().getFileTransferCtrl().getEvents();
        rcsProvisioning = toNull ? null : mBaseController.getEvents().getRcsProvisioningCtrl().getEvents();
        nabSync = toNull ? null : mBaseController.getEvents().getNabSyncCtrl().getEvents();
        push = toNull ? null : mBaseController.getEvents().getPushCtrl().getEvents();
        contactDiscovery = toNull ? null : mBaseController.getEvents().getContactDiscoveryCtrl().getEvents();
        remoteDebug = toNull ? null : mBaseController.getEvents().getRemoteDebugCtrl().getEvents();
        callHead = toNull ? null : mBaseController.getEvents().getCallHeadCtrl().getEvents();
        blf = toNull ? null : mBaseController.getEvents().getBusyLampFieldCtrl().getEvents();
        // The getter name is spelled as it appears on the base controller's interface.
        sca = toNull ? null : mBaseController.getEvents().getSharedCallAppearenceCtrl().getEvents();
        callMonitor = toNull ? null : mBaseController.getEvents().getCallMonitorCtrl().getEvents();
        remoteSync = toNull ? null : mBaseController.getEvents().getRemoteSyncCtrl().getEvents();
        goodDynamics = toNull ? null : mBaseController.getEvents().getGoodController().getEvents();
        notifications = toNull ? null : mBaseController.getEvents().getNotificationController().getEvents();
        collaboration = toNull ? null : mBaseController.getEvents().getCollaborationCtrl().getEvents();
        migrate = toNull ? null : mBaseController.getEvents().getMigrateCtrl().getEvents();
        ssm = toNull ? null : mBaseController.getEvents().getSsmController().getEvents();
        // Last assignment; a new field added to the class stays null on every instance unless a
        // matching line is added in this method.
        quickSettings = toNull ? null : mBaseController.getEvents().getQuickSettingsTileController().getEvents();
    }

}
