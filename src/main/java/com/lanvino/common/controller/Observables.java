/*
 * Gathers into one lazily built object the IObservable of the base controller and of most feature
 * controllers reached through it, so code can register observers by field instead of walking the
 * controller getters. create() stores the base controller in a static field. The first get() then
 * builds the instance, whose constructor runs init(false) to read each observable once, so the
 * fields are snapshots taken at construction. destroy() clears the base controller, nulls the live
 * instance's fields through init(true) and drops the instance. After that, get() throws until
 * create() is called again.
 */
package com.lanvino.common.controller;

import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlObserver;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlObserver;
import com.lanvino.common.controller.callhead.ICallHeadCtrlObserver;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlObserver;
import com.lanvino.common.controller.callmonitor.ICallMonitorObserver;
import com.lanvino.common.controller.callmonitor.blf.IBusyLampFieldCtrlObserver;
import com.lanvino.common.controller.callmonitor.sca.ISharedCallAppearanceCtrlObserver;
import com.lanvino.common.controller.collaboration.ICollaborationObserver;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlObserver;
import com.lanvino.common.controller.contact.discovery.IContactDiscoveryCtrlObserver;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlObserver;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlObserver;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.dialog.IDialogCtrlObserver;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlObserver;
import com.lanvino.common.controller.gooddynamics.IGoodControllerObserver;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlObserver;
import com.lanvino.common.controller.image.IImageCtrlObserver;
import com.lanvino.common.controller.license.ILicenseCtrlObserver;
import com.lanvino.common.controller.migrate.IMigrateCtrlObserver;
import com.lanvino.common.controller.nabsync.INabSyncCtrlObserver;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.notifications.INotificationsControllerObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.push.IPushCtrlObserver;
import com.lanvino.common.controller.rcomm.capability.IRcsCapabilityCtrlObserver;
import com.lanvino.common.controller.rcomm.filetransfer.IFileTransferCtrlObserver;
import com.lanvino.common.controller.rcomm.provisioning.IRcsProvisioningCtrlObserver;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlObserver;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlObserver;
import com.lanvino.common.controller.settings.ISettingsCtrlObserver;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlObserver;
import com.lanvino.common.controller.ssm.ISsmControllerObserver;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.AppShutdownSubject;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;

/**
 * Singleton exposing the observables of all controllers in a type-safe manner.
 * The base controller must be provided through {@link #create} before {@link #get()} is called.
 */

public class Observables {
	
    private static final String TAG = Observables.class.getSimpleName();
	/**
	 * Null until the first successful get() after create(), and null again after destroy(). get()
	 * reads it outside the lock on its fast path.
	 */
	private static Observables mInstance;
	/**
	 * Set by create() and cleared by destroy(); only the constructor reads it to fill the fields.
	 * Replacing it with create() while an instance exists changes no field until destroy() and a
	 * new get() rebuild the instance.
	 */
	private static RCtrlBase<IControllerObserver, IController> mBaseController; 

	/**
	 * The base controller's own observable; most other fields hold observables of controllers
	 * returned by its events side.
	 */
	public IObservable<IControllerObserver> controller;
	public IObservable<IPhoneCtrlObserver> phone;
	public IObservable<ICallManagementCtrlObserver> callManagement;
	public IObservable<IVideoCtrlObserver> video;
	public IObservable<INetworkCtrlObserver> network;
	public IObservable<IPresenceCtrlObserver> presence;
	public IObservable<ISettingsCtrlObserver> settings;
	public IObservable<ILicenseCtrlObserver> license;
	public IObservable<IAccountsCtrlObserver> accounts;
	public IObservable<IProvisioningCtrlObserver> provisioning;
	public IObservable<ISharedCallAppearanceCtrlObserver> sca;
	public IObservable<IBusyLampFieldCtrlObserver> blf;
	public IObservable<IBillingCtrlObserver> billing;
	public IObservable<ICallHeadCtrlObserver> callHead;
	public IObservable<IImCtrlObserver> im;
	public IObservable<IContactsCtrlObserver> contacts;
	public IObservable<IBuddyCtrlObserver> buddy;
	public IObservable<IBWContactCtrlObserver> bwContact;
	public IObservable<IBWServiceMgtCtrlObserver> bwServiceMgt;
	public IObservable<IGenbandContactCtrlObserver> genbandContact;
	public IObservable<ILdapContactCtrlObserver> ldapContact;
	public IObservable<ICommLogCtrlObserver> broadWorksCommLog;
	public IObservable<ICommLogCtrlObserver> localCommLog;
	public IObservable<IE911AddressManagementCtrlObserver> e911Address;
	public IObservable<IDialogCtrlObserver> dialog;
	public IObservable<IImageCtrlObserver> image;
	public IObservable<IMigrateCtrlObserver> migrate;
	public IObservable<ISmsSyncCtrlObserver> smsSync;
	public IObservable<IRemoteDebugCtrlObserver> remoteDebug;
	public IObservable<IFileTransferCtrlObserver> fileTransfer;
	public IObservable<IRcsCapabilityCtrlObserver> rcsCapability;
	public IObservable<IRcsProvisioningCtrlObserver> rcsProvisioning;
	public IObservable<IPushCtrlObserver> push;
	public IObservable<IRemoteSyncCtrlObserver> remoteSync;
	public IObservable<IGoodControllerObserver> goodDynamics;
	public IObservable<IAnalyticsCtrlObserver> analytics;
	public IObservable<IContactDiscoveryCtrlObserver> contactDiscovery;
	public IObservable<ICallMonitorObserver> callMonitor;
	public IObservable<INabSyncCtrlObserver> nabSync;
	public IObservable<IBluetoothCtrlObserver> bluetooth;
	public IObservable<INotificationsControllerObserver> notifications;
	public IObservable<ISsmControllerObserver> ssm;
	public IObservable<ICollaborationObserver> collaboration;
	

	/**
	 * Unlike the fields above, init creates this rather than taking it from a controller. Each
	 * Observables instance therefore has its own AppShutdownSubject, and observers added to it
	 * belong to that instance only.
	 */
	public AppShutdownSubject appShutdown;

	/**
	 * Guards only construction inside get(); create() and destroy() run without it.
	 */
	private static final Object mInitializerLock = new Object();

	/**
	 * Only stores the reference and builds nothing, so calling it after get() has run leaves the
	 * existing fields on the previous controller's observables. Passing null makes the next
	 * first-time get() throw.
	 */
	public static void create(RCtrlBase<IControllerObserver, IController> controller) {
    	Log.d(TAG, "Created "+ TAG);
    	mBaseController = controller;
	}
    
    /**
     * Double-checked lazy construction: the unlocked check skips the lock once an instance exists.
     * The second check inside the lock stops two threads that both saw null from each building an
     * instance.
     */
    public static Observables get() {
    	if (mInstance == null) {
    		synchronized (mInitializerLock) {
        		if (mInstance == null) {
                    // If create() supplied no base controller, the constructor throws a
                    // RuntimeException before this assignment. mInstance then stays null, so a
                    // later get() tries again.
                    mInstance = new Observables();   	    	
                }
    		}
    	}
        return mInstance;
    }
    
    /**
     * Clearing mBaseController before init(true) causes no NullPointerException, because each
     * ternary in init picks null without evaluating the getter chain when toNull is true.
     */
    public static void destroy() {
    	Log.d(TAG, "Destroying "+ TAG);
    	mBaseController = null;    	
    	if (mInstance != null) {
           	// Nulls the fields of the live instance, so code still holding that object sees null
           	// observables instead of the old controller's.
           	mInstance.init(true);
   		}
   		// Cleared outside the lock, so the next get() builds a fresh instance, provided create()
   		// has been called again.
   		mInstance = null;
    }
    
    public static boolean isDestroyed() {
    	// Also true before the first get(), so it reports that no instance exists, not that
    	// destroy() was called.
    	return mInstance == null;
    }

    private Observables() {
		Log.d(TAG, "Constructing "+ TAG);
		// Checked before init(false), which dereferences mBaseController in every assignment it
		// makes.
		if(mBaseController == null)
			throw new RuntimeException("Controller must be provided in static #create() method of this class before calling #get().");
		init(false);
		Log.d(TAG, "Constructed "+ TAG);
    }
    
    /**
     * With toNull true, every field becomes null and no getter runs. With false, each field is
     * read from its getter. For example, phone is
     * mBaseController.getEvents().getPhoneCtrl().getObservable(), so a null anywhere in that chain
     * throws a NullPointerException and leaves construction unfinished. Fields assigned before the
     * failing line keep their values, but the instance is never stored.
     */
    private void init(boolean toNull) {
		// Read directly from the base controller rather than through getEvents(), unlike every
		// other controller field.
		controller					= toNull ? null : mBaseController.getObservable();
		phone 						= toNull ? null : mBaseController.getEvents().getPhoneCtrl().getObservable();
		presence 					= toNull ? null : mBaseController.getEvents().getPresenceCtrl().getObservable();
		video 						= toNull ? null : mBaseController.getEvents().getVideoCtrl().getObservable();
		callManagement 				= toNull ? null : mBaseController.getEvents().getCallManagementCtrl().getObservable();
		e911Address 				= toNull ? null : mBaseController.getEvents().getE911AddressCtrl().getObservable();
		dialog	 					= toNull ? null : mBaseController.getEvents().getDialogCtrl().getObservable();
		image	 					= toNull ? null : mBaseController.getEvents().getImageCtrl().getObservable();
		smsSync						= toNull ? null : mBaseController.getEvents().getSmsSyncCtrl().getObservable();
		
		network 					= toNull ? null : mBaseController.getEvents().getNetworkCtrl().getObservable();
		settings 					= toNull ? null : mBaseController.getEvents().getSettingsCtrl().getObservable();
		accounts 					= toNull ? null : mBaseController.getEvents().getAccountsCtrl().getObservable();
		license 					= toNull ? null : mBaseController.getEvents().getLicenseCtrl().getObservable();
		provisioning 				= toNull ? null : mBaseController.getEvents().getProvisioningCtrl().getObservable();
		billing						= toNull ? null : mBaseController.getEvents().getBillingCtrl().getObservable();
		im 							= toNull ? null : mBaseController.getEvents().getImCtrl().getObservable();
		contacts 					= toNull ? null : mBaseController.getEvents().getContactsCtrl().getObservable();
		buddy 						= toNull ? null : mBaseController.getEvents().getBuddyCtrl().getObservable();
		bwContact 					= toNull ? null : mBaseController.getEvents().getBWContactCtrl().getObservable();
		bwServiceMgt 				= toNull ? null : mBaseController.getEvents().getBWServiceMgtCtrl().getObservable();
		genbandContact 				= toNull ? null : mBaseController.getEvents().getGenbandContactCtrl().getObservable();
		ldapContact 				= toNull ? null : mBaseController.getEvents().getLdapContactCtrl().getObservable();
		// Two controllers of the same types land in separate fields, so observers must pick the
		// comm log they mean.
		broadWorksCommLog 			= toNull ? null : mBaseController.getEvents().getBroadWorksCommLogCtrl().getObservable();
		localCommLog				= toNull ? null : mBaseController.getEvents().getLocalCommLogCtrl().getObservable();
		analytics					= toNull ? null : mBaseController.getEvents().getAnalyticsCtrl().getObservable();
		rcsCapability				= toNull ? null : mBaseController.getEvents().getRcsCapabilityCtrl().getObservable();
		fileTransfer				= toNull ? null : mBaseController.getEvents().getFileTransferCtrl().getObservable();
		rcsProvisioning				= toNull ? null : mBaseController.getEvents().getRcsProvisioningCtrl().getObservable();
		nabSync 					= toNull ? null : mBaseController.getEvents().getNabSyncCtrl().getObservable();
		push	 					= toNull ? null : mBaseController.getEvents().getPushCtrl().getObservable();
		contactDiscovery			= toNull ? null : mBaseController.getEvents().getContactDiscoveryCtrl().getObservable();
		remoteDebug					= toNull ? null : mBaseController.getEvents().getRemoteDebugCtrl().getObservable();
		callHead 					= toNull ? null : mBaseController.getEvents().getCallHeadCtrl().getObservable();
		blf							= toNull ? null : mBaseController.getEvents().getBusyLampFieldCtrl().getObservable();
		// Filled through getSharedCallAppearenceCtrl, the exact name declared in IController.
		sca 						=  toNull ? null : mBaseController.getEvents().getSharedCallAppearenceCtrl().getObservable();
		callMonitor 				=  toNull ? null : mBaseController.getEvents().getCallMonitorCtrl().getObservable();
		remoteSync 					=  toNull ? null : mBaseController.getEvents().getRemoteSyncCtrl().getObservable();
		goodDynamics 				=  toNull ? null : mBaseController.getEvents().getGoodController().getObservable();
		notifications 				=  toNull ? null : mBaseController.getEvents().getNotificationController().getObservable();
		collaboration 				=  toNull ? null : mBaseController.getEvents().getCollaborationCtrl().getObservable();
		migrate 					=  toNull ? null : mBaseController.getEvents().getMigrateCtrl().getObservable();
		ssm 						=  toNull ? null : mBaseController.getEvents().getSsmController().getObservable();
		// Each init(false) creates a new AppShutdownSubject, and init(true) drops the reference
		// without calling anything on the old subject.
		appShutdown 				=  toNull ? null : new AppShutdownSubject();
    }
}
