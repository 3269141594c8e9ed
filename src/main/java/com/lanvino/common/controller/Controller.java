/*
 * Builds and owns every feature controller of the app, ties them into one lifecycle and hands each
 * out through a typed getter. The constructor creates each controller and appends it to
 * activeControllers in a fixed order. It then sets up the coloring, controller and observable
 * holders, initialises the SIP stack and starts the controllers in three ordered passes, before
 * media setup and stack start. The class is also the IController action object, the network
 * observer that records the connection type in its context, and the coordinated-event listener
 * each sub-controller reports to. shutDown undoes this, destroying controllers in reverse creation
 * order before tearing down the shared holders and caches.
 */
package com.lanvino.common.controller;

import android.content.Context;
import android.media.AudioManager;
import android.support.annotation.Nullable;
import android.view.KeyEvent;

import com.lanvino.common.controller.accounts.AccountsCtrl;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.airwatch.AirWatchController;
import com.lanvino.common.controller.airwatch.IAirWatchController;
import com.lanvino.common.controller.airwatch.IAirWatchControllerObserver;
import com.lanvino.common.controller.analytics.AnalyticsController;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlObserver;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlActions;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlObserver;
import com.lanvino.common.controller.callhead.CallHeadController;
import com.lanvino.common.controller.callhead.ICallHeadCtrlActions;
import com.lanvino.common.controller.callhead.ICallHeadCtrlObserver;
import com.lanvino.common.controller.callmanagement.CallManagementController;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlEvents;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlObserver;
import com.lanvino.common.controller.callmonitor.CallMonitorController;
import com.lanvino.common.controller.callmonitor.ICallMonitorActions;
import com.lanvino.common.controller.callmonitor.ICallMonitorObserver;
import com.lanvino.common.controller.callmonitor.blf.BusyLampFieldController;
import com.lanvino.common.controller.callmonitor.blf.IBusyLampFieldCtrlActions;
import com.lanvino.common.controller.callmonitor.blf.IBusyLampFieldCtrlObserver;
import com.lanvino.common.controller.callmonitor.sca.ISharedCallAppearanceCtrlActions;
import com.lanvino.common.controller.callmonitor.sca.ISharedCallAppearanceCtrlObserver;
import com.lanvino.common.controller.callmonitor.sca.SharedCallAppearanceController;
import com.lanvino.common.controller.collaboration.CollaborationController;
import com.lanvino.common.controller.collaboration.ICollaborationActions;
import com.lanvino.common.controller.collaboration.ICollaborationObserver;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.commlog.broadworks.BroadWorksCommLogController;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.contact.buddy.BuddyController;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.bw.BWContactController;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlEvents;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlObserver;
import com.lanvino.common.controller.contact.discovery.ContactDiscoveryController;
import com.lanvino.common.controller.contact.discovery.IContactDiscoveryCtrlActions;
import com.lanvino.common.controller.contact.discovery.IContactDiscoveryCtrlObserver;
import com.lanvino.common.controller.contact.genband.GenbandContactCtrl;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlObserver;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlEvents;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlObserver;
import com.lanvino.common.controller.contact.ldap.LdapContactController;
import com.lanvino.common.controller.contact.local.ContactsController_new;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.dialog.DialogController;
import com.lanvino.common.controller.dialog.IDialogCtrlActions;
import com.lanvino.common.controller.dialog.IDialogCtrlObserver;
import com.lanvino.common.controller.e911.E911AddressManagementController;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlEvents;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlObserver;
import com.lanvino.common.controller.gooddynamics.GoodController;
import com.lanvino.common.controller.gooddynamics.IGoodController;
import com.lanvino.common.controller.gooddynamics.IGoodControllerObserver;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.ImController;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlActions;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlObserver;
import com.lanvino.common.controller.im.rogers.SmsSyncController;
import com.lanvino.common.controller.image.IImageCtrlActions;
import com.lanvino.common.controller.image.IImageCtrlObserver;
import com.lanvino.common.controller.image.ImageController;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.ILicenseCtrlObserver;
import com.lanvino.common.controller.license.LicenseController;
import com.lanvino.common.controller.migrate.IMigrateCtrlActions;
import com.lanvino.common.controller.migrate.IMigrateCtrlObserver;
import com.lanvino.common.controller.migrate.MigrateCtrl;
import com.lanvino.common.controller.nabsync.INabSyncCtrlActions;
import com.lanvino.common.controller.nabsync.INabSyncCtrlObserver;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.network.NetworkController;
import com.lanvino.common.controller.notifications.INotificationsController;
import com.lanvino.common.controller.notifications.INotificationsControllerObserver;
import com.lanvino.common.controller.notifications.NotificationsController;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.PresenceController;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.push.IPushCtrlObserver;
import com.lanvino.common.controller.push.PushController;
import com.lanvino.common.controller.quicksettings.IQuickSettingsTileCtrlActions;
import com.lanvino.common.controller.quicksettings.IQuickSettingsTileCtrlObserver;
import com.lanvino.common.controller.quicksettings.QuickSettingsTileController;
import com.lanvino.common.controller.rcomm.capability.IRcsCapabilityCtrlActions;
import com.lanvino.common.controller.rcomm.capability.IRcsCapabilityCtrlObserver;
import com.lanvino.common.controller.rcomm.capability.RcsCapabilityController;
import com.lanvino.common.controller.rcomm.filetransfer.FileTransferController;
import com.lanvino.common.controller.rcomm.filetransfer.IFileTransferCtrlActions;
import com.lanvino.common.controller.rcomm.filetransfer.IFileTransferCtrlObserver;
import com.lanvino.common.controller.rcomm.provisioning.IRcsProvisioningCtrlActions;
import com.lanvino.common.controller.rcomm.provisioning.IRcsProvisioningCtrlObserver;
import com.lanvino.common.controller.rcomm.provisioning.RcsProvisioningController;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlObserver;
import com.lanvino.common.controller.remotedebug.RemoteDebugController;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlActions;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlObserver;
import com.lanvino.common.controller.remotesync.RemoteSyncController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlObserver;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.bw.BWServiceMgtController;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlObserver;
import com.lanvino.common.controller.ssm.ISsmController;
import com.lanvino.common.controller.ssm.ISsmControllerObserver;
import com.lanvino.common.controller.ssm.SsmController;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.controller.video.VideoController;
import com.lanvino.common.customelements.internal.RemoteBitmapUtils;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.StackInitException;
import com.lanvino.common.uicf.IRCLifeTimeObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.uiframework.anyncbitmap.ImageCache;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.CoordinatedEventListener;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.hfsm.BaseState;
import com.lanvino.common.util.hfsm.IStateMachineObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Root controller that is itself an RCtrlBase, so it carries the same start, ready and destroy
 * hooks as the controllers it owns. Its events interface is the class itself.
 */
public class Controller extends RCtrlBase<IControllerObserver, IController> implements
        IController, IStateMachineObserver<ICtrlContext>, INetworkCtrlObserver, CoordinatedEventListener {

    private static final String TAG = Controller.class.getSimpleName();

    /**
     * State-machine context holding the connection type last reported by the network controller;
     * the outer class updates it from onDataConnected and onDataDisconnected.
     */
    public class ControllerContext implements ICtrlContext {
        /**
         * Null until the first network callback, then either the connected type or EConnType.None.
         */
        private EConnType mConnType;

        /**
         * Neither argument is stored, so a new context starts with no connection type.
         */
        public ControllerContext(Controller controller, boolean init) {
        }

        @Override
        public EConnType getConnectionType() {
            // Returns null if queried before the network controller has reported either a
            // connection or a disconnection.
            return mConnType;
        }

        @Override
        public void setConnectionType(EConnType type) {
            mConnType = type;
        }

        @Override
        public void Post(Runnable r) {
        }
    }

    /**
     * Lifetime event source returned by getLifeTimeObservable. A field initializer creates it, so
     * it exists before the constructor body runs and is never replaced.
     */
    private IRCFireBase<IRealCtrlCtorEvents, IRCLifeTimeObserver> mRcctor = new RealCtrlCtor();
    /**
     * Receives the connection-type updates from the network callbacks further down.
     */
    private ControllerContext mSMContext;

    /**
     * Created first because ColoringHelper.init, the feature checks after startControllers and
     * playDTMF all read its events.
     */
    private RCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> mSettingsCtrl;
    private RCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> mAccountsCtrl;
    /**
     * The only sub-controller this class also observes; the constructor attaches this object to
     * it.
     */
    private RCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> mNetworkCtrl;
    private RCtrlBase<IBluetoothCtrlObserver, IBluetoothCtrlActions> mBluetoothCtrl;
    private RCtrlBase<IBillingCtrlObserver, IBillingCtrlActions> mBillingCtrl;
    private RCtrlBase<IContactsCtrlObserver, IContactsCtrlEvents> mContactsCtrl;
    private RCtrlBase<IFileTransferCtrlObserver, IFileTransferCtrlActions> mFileTransferCtrl;
    private RCtrlBase<IRcsProvisioningCtrlObserver, IRcsProvisioningCtrlActions> mRcsProvisioningCtrl;
    private RCtrlBase<IRcsCapabilityCtrlObserver, IRcsCapabilityCtrlActions> mRcsCapabilityCtrl;
    private RCtrlBase<IVideoCtrlObserver, IVideoCtrlEvents> mVideoCtrl;
    private RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> mPhoneController;
    private RCtrlBase<IProvisioningCtrlObserver, IProvisioningCtrlActions> mProvisioningCtrl;
    private RCtrlBase<ILicenseCtrlObserver, ILicenseCtrlActions> mLicenseCtrl;
    private RCtrlBase<IPresenceCtrlObserver, IPresenceCtrlEvents> mPresenceController;
    private RCtrlBase<ISmsSyncCtrlObserver, ISmsSyncCtrlActions> mSmsSyncCtrl;
    private RCtrlBase<IBuddyCtrlObserver, IBuddyCtrlEvents> mBuddyCtrl;
    private RCtrlBase<IImCtrlObserver, IImCtrlEvents> mImCtrl;
    private RCtrlBase<IBWContactCtrlObserver, IBWContactCtrlEvents> mBWContactCtrl;
    private RCtrlBase<IBWServiceMgtCtrlObserver, IBWServiceMgtCtrlActions> mBWServiceMgtCtrl;
    /**
     * Shares its observer and events types with mLocalCommLogCtrl, so the two comm-log controllers
     * are told apart only by field and getter, not by type.
     */
    private RCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> mBroadWorksCommLogCtrl;
    private RCtrlBase<IGenbandContactCtrlObserver, IGenbandContactCtrlEvents> mGenbandContactCtrl;
    private RCtrlBase<ILdapContactCtrlObserver, ILdapContactCtrlEvents> mLdapContactCtrl;
    private RCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> mLocalCommLogCtrl;
    private RCtrlBase<IDialogCtrlObserver, IDialogCtrlActions> mDialogCtrl;
    private RCtrlBase<IImageCtrlObserver, IImageCtrlActions> mImageCtrl;
    private RCtrlBase<ICallManagementCtrlObserver, ICallManagementCtrlEvents> mCallManagementCtrl;
    private RCtrlBase<IE911AddressManagementCtrlObserver, IE911AddressManagementCtrlEvents> mE911AddressCtrl;
    private RCtrlBase<IAnalyticsCtrlObserver, IAnalyticsCtrlActions> mAnalyticsCtrl;
    private RCtrlBase<INabSyncCtrlObserver, INabSyncCtrlActions> mNabSyncCtrl;
    private RCtrlBase<IPushCtrlObserver, IPushCtrlActions> mPushCtrl;
    private RCtrlBase<IContactDiscoveryCtrlObserver, IContactDiscoveryCtrlActions> mContactDiscoveryCtrl;
    private RCtrlBase<IRemoteDebugCtrlObserver, IRemoteDebugCtrlActions> mRemoteDebugCtrl;
    private RCtrlBase<ICallHeadCtrlObserver, ICallHeadCtrlActions> mCallHeadCtrl;
    private RCtrlBase<IBusyLampFieldCtrlObserver, IBusyLampFieldCtrlActions> mBLFCtrl;
    private RCtrlBase<ISharedCallAppearanceCtrlObserver, ISharedCallAppearanceCtrlActions> mSCACtrl;
    private RCtrlBase<ICallMonitorObserver, ICallMonitorActions> mCallMonitorCtrl;
    private RCtrlBase<IMigrateCtrlObserver, IMigrateCtrlActions> mMigrateCtrl;

    private RCtrlBase<IAirWatchControllerObserver, IAirWatchController> mAirWatchCtrl;
    private RCtrlBase<IRemoteSyncCtrlObserver, IRemoteSyncCtrlActions> mRemoteSyncCtrl;
   
    private RCtrlBase<IGoodControllerObserver, IGoodController> mGoodController;

    private RCtrlBase<INotificationsControllerObserver, INotificationsController> mNotificationsController;
    private RCtrlBase<ICollaborationObserver, ICollaborationActions> mCollaborationCtrl;
    /**
     * Final, unlike its siblings, so it must be assigned exactly once, which the constructor does.
     */
    private final RCtrlBase<ISsmControllerObserver, ISsmController> mSsmController;
    private RCtrlBase<IQuickSettingsTileCtrlObserver, IQuickSettingsTileCtrlActions> mQuickSettingsTileController;

    /**
     * Order matters: first every controller is created, then the shared holders are built, then
     * the SIP stack is initialised, and only then are the controllers started. Media setup and
     * stack start come last, after the stack has been given this controller.
     */
    public Controller(Context context) {
        Log.d(TAG, "Controller Constructor");
        // Stored before any sub-controller is built, because SettingsCtrl and MigrateCtrl take it
        // directly and startControllers passes it to every onStartCtrl.
        mContext = context;
        mSMContext = new ControllerContext(this, true);
        mCoordinatedEventListener = new ArrayList<CoordinatedEventListener>();

        // Each controller is appended to activeControllers right after creation. That list order
        // drives setCoordinatedEventListener, onStartCtrl, onReadyCtrl and switchStorage, and
        // reversed it drives onDestroyCtrl, so moving a block here changes start and shutdown
        // order.
        mSettingsCtrl = new SettingsCtrl(mContext);
        activeControllers.add(mSettingsCtrl);

        mAccountsCtrl = new AccountsCtrl();
        activeControllers.add(mAccountsCtrl);

        mNetworkCtrl = new NetworkController();
        // Attached before startControllers runs, so this class is already an observer by the time
        // the network controller is started.
        mNetworkCtrl.getObservable().attachObserver(this);
        activeControllers.add(mNetworkCtrl);


         mBillingCtrl = new BillingCtrl();
         activeControllers.add(mBillingCtrl);

        mContactsCtrl = new ContactsController_new();
        activeControllers.add(mContactsCtrl);

        mRcsCapabilityCtrl = new RcsCapabilityController();
        activeControllers.add(mRcsCapabilityCtrl);


        mFileTransferCtrl = new FileTransferController();
        activeControllers.add(mFileTransferCtrl);

        mRcsProvisioningCtrl = new RcsProvisioningController();
        activeControllers.add(mRcsProvisioningCtrl);

        mVideoCtrl = new VideoController();
        activeControllers.add(mVideoCtrl);

        mPhoneController = new PhoneController();
        activeControllers.add(mPhoneController);

        mProvisioningCtrl = new ProvisioningCtrl();
        activeControllers.add(mProvisioningCtrl);

        mLicenseCtrl = new LicenseController();
        activeControllers.add(mLicenseCtrl);

        mPresenceController = new PresenceController();
        activeControllers.add(mPresenceController);

        mSmsSyncCtrl = new SmsSyncController();
        activeControllers.add(mSmsSyncCtrl);

        mBuddyCtrl = new BuddyController();
        activeControllers.add(mBuddyCtrl);

        mImCtrl = new ImController();
        activeControllers.add(mImCtrl);

        // These three are created together but appended afterwards in the same sequence, so their
        // list order matches their creation order.
        mBWContactCtrl = new BWContactController();
        mBWServiceMgtCtrl = new BWServiceMgtController();
        mBroadWorksCommLogCtrl = new BroadWorksCommLogController();
        activeControllers.add(mBWContactCtrl);
        activeControllers.add(mBWServiceMgtCtrl);
        activeControllers.add(mBroadWorksCommLogCtrl);

        mGenbandContactCtrl = new GenbandContactCtrl();
        activeControllers.add(mGenbandContactCtrl);

        mLdapContactCtrl = new LdapContactController();
        activeControllers.add(mLdapContactCtrl);

        mLocalCommLogCtrl = new LocalCallLogController();
        activeControllers.add(mLocalCommLogCtrl);

        mDialogCtrl = new DialogController();
        activeControllers.add(mDialogCtrl);

        mImageCtrl = new ImageController();
        activeControllers.add(mImageCtrl);
        
        mCallManagementCtrl = new CallManagementController();
        activeControllers.add(mCallManagementCtrl);

        mE911AddressCtrl = new E911AddressManagementController();
        activeControllers.add(mE911AddressCtrl);
        
		mAnalyticsCtrl = new AnalyticsController();
		activeControllers.add(mAnalyticsCtrl);
        
        mNabSyncCtrl = new NabSyncController();
        activeControllers.add(mNabSyncCtrl);

        mPushCtrl = new PushController();
        activeControllers.add(mPushCtrl);

        mContactDiscoveryCtrl = new ContactDiscoveryController();
        activeControllers.add(mContactDiscoveryCtrl);
        
    	mRemoteDebugCtrl = new RemoteDebugController();
    	activeControllers.add(mRemoteDebugCtrl);

    	mCallHeadCtrl = new CallHeadController();
    	activeControllers.add(mCallHeadCtrl);

    	mBLFCtrl = new BusyLampFieldController();
    	activeControllers.add(mBLFCtrl);

        mSCACtrl = new SharedCallAppearanceController();
        activeControllers.add(mSCACtrl);

        mCallMonitorCtrl = new CallMonitorController();
        activeControllers.add(mCallMonitorCtrl);

        mAirWatchCtrl = new AirWatchController();
        activeControllers.add(mAirWatchCtrl);

        mRemoteSyncCtrl = new RemoteSyncController();
        activeControllers.add(mRemoteSyncCtrl);
        
        mGoodController = new GoodController();
        activeControllers.add(mGoodController);
        
        mNotificationsController = new NotificationsController();
        activeControllers.add(mNotificationsController);

        mCollaborationCtrl = new CollaborationController();
        activeControllers.add(mCollaborationCtrl);

        // Like SettingsCtrl, this controller receives the Android context in its constructor
        // rather than only through onStartCtrl.
        mMigrateCtrl = new MigrateCtrl(mContext);
	    activeControllers.add(mMigrateCtrl);

        mSsmController = new SsmController();
        activeControllers.add(mSsmController);

        mQuickSettingsTileController = new QuickSettingsTileController();
        activeControllers.add(mQuickSettingsTileController);

        // Runs before startControllers, so the settings controller's events are read once it is
        // constructed but before its onStartCtrl has been called.
        ColoringHelper.init(mContext.getResources(), getSettingsCtrl().getEvents());

        // Each create call hands this controller to a holder, and the get calls that follow fetch
        // the instances. The inline comment marks Controllers.get as the initializing step.
        Coloring.create(mContext, this);
        Controllers.create(this);
        Observables.create(this);

        Coloring.get();
        Controllers.get(); // Initializing
        Observables.get();

        // Initialization of SipStack
        try {
        	// A failed stack init is only logged. Construction continues, and the later
        	// setControllers, initMediaStack and start calls still run.
        	SipStackManager.getInstance().init();
		} catch (StackInitException e) {
			Log.e(TAG, "StackInitException!!!", e);
		}
        
        // Start controllers
        startControllers();
        
        // Once the controllers are started, the FeatureSimplifiedClientLog setting is known,
        // so the extra log destination can be set up now.
        if (mSettingsCtrl.getEvents().getBool(ESetting.FeatureSimplifiedClientLog)) {
            // Checked once, at construction only; nothing shown here adds or removes the
            // destination if the setting changes later.
            Log.addDestination(4);
        }
        
        // Also read after startControllers; temporary recording files are removed at construction
        // only when call recording is enabled.
        if (mSettingsCtrl.getEvents().callRecordingEnabled()){
        	RecordingUtils.deleteTempFiles();
        }
        
        // Gives the stack the full controller set. This happens after every controller is started
        // and before media init and stack start.
        SipStackManager.getInstance().setControllers(this);
        
        try {
        	// Any exception from media init is printed and swallowed, so start still runs even if
        	// media init failed.
        	SipStackManager.getInstance().initMediaStack();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	    SipStackManager.getInstance().start();
    }

    @Override
    public void startControllers() {
    	int i;
    	for (i = 0; i < activeControllers.size(); i++) {
    		final RCtrlBase ctrl = activeControllers.get(i);
    		// Events sent by a sub-controller arrive in onCoordinatedEvent and are forwarded from
    		// there.
    		ctrl.setCoordinatedEventListener(this);
        }
    	for (i = 0; i < activeControllers.size(); i++) {
    		final RCtrlBase ctrl = activeControllers.get(i);
    		// Passes this as the IController, so a starting controller can reach its siblings
    		// through the getters below.
    		ctrl.onStartCtrl(this, mContext);
        }
        for (i = 0; i < activeControllers.size(); i++) {
            final RCtrlBase ctrl = activeControllers.get(i);
            ctrl.onReadyCtrl();
        }
    }

    @Override
	public Context getContext(){
    	return mContext;
    }
    
    /**
     * Returns the same object on every call.
     */
    public IRCFireBase<IRealCtrlCtorEvents, IRCLifeTimeObserver> getLifeTimeObservable() {
        return mRcctor;
    }

    @Override
    public void callIntercepted(String numberToDial) {
        // Redirect call to the phone controller
        getPhoneCtrl().getEvents().call(numberToDial, "", "", CallData.ECallType.Generic);
    }

    @Override
    public void switchStorage(boolean unlocked) {
    	for (int i = 0; i < activeControllers.size(); i++) {
    		final RCtrlBase ctrl = activeControllers.get(i);
    		ctrl.switchStorage(unlocked);
        }
    }
    
    @Override
	public <P, T extends BaseState<ICtrlContext>> void onCurrentStateChanged(T newState,
			P extraData) {
	}

	@Override
	public <TEvent> void onEventNotHandled(TEvent event) {

	}

	@Override
	public void onNewStateCreated(BaseState<ICtrlContext> newState) {

	}

	@Override
	public <T, P, K extends BaseState<ICtrlContext>> void onNewStateEntered(K newState,
			T onEnterData, P extraData) {

	}

	@Override
	public void onStateExited(BaseState<ICtrlContext> newState) {

	}

	@Override
    public IController getEvents() {
        return this;
    }

    /**
     * Declared below the constructor, yet field initializers run before the constructor body, so
     * the list already exists when the first add happens. Its order is creation order.
     */
    final ArrayList<RCtrlBase> activeControllers = new ArrayList<RCtrlBase>();

    private Context mContext;
    private List<CoordinatedEventListener> mCoordinatedEventListener;

    @Override
    public void onStartCtrl(IController controller, Context context) {};

    @Override
    public void onReadyCtrl() {};

    @Override
    public void onDestroyCtrl() {};


    @Override
    public void onCoordinatedEvent(int eventType, @Nullable Bundle eventArgs) {
        final CoordinatedEventListener listener = getCoordinatedEventListener();
        if(listener != null) {
            listener.onCoordinatedEvent(eventType, eventArgs);
        }
    }

    /**
     * Teardown runs in a fixed order. It announces shutdown, unregisters accounts while every
     * controller is still alive, destroys controllers newest first, then releases the shared
     * holders and caches.
     */
    public void shutDown() throws Throwable {
        Log.d(TAG, "shutdown()");

        // Sent before anything is destroyed, with null arguments, so listeners can react while
        // every controller still exists.
        sendCoordinatedEvent(GlobalConstants.COORDINATED_SHUTTING_DOWN, null);

        // Unregister all accounts before destroying the other controllers
        getAccountsCtrl().getEvents().unregisterAllAccounts();

        // Walking the list backwards means the settings controller, created first, is destroyed
        // last, after every controller that may read it.
        for (int i = activeControllers.size() - 1; i >= 0; i--) {
            final RCtrlBase ctrl = activeControllers.get(i);
            ctrl.onDestroyCtrl();
        }

        // The holders are released only after every controller is destroyed, mirroring the create
        // calls in the constructor; the image and bitmap caches follow.
        Observables.destroy();
        Controllers.destroy();
        ImageCache.destroy();
        Coloring.destroy();
        RemoteBitmapUtils.clear(true);
    }

	@Override
	public void onDataConnected(EConnType conType) {
		// Stores the connected type in the state-machine context, replacing whatever an earlier
		// callback stored.
		mSMContext.setConnectionType(conType);
	}

	@Override
	public void onDataDisconnected() {
		// Records EConnType.None rather than null, so once any disconnect has been seen
		// getConnectionType is non-null.
		mSMContext.setConnectionType(EConnType.None);
	}

	/**
	 * The lost connection type is ignored here.
	 */
	@Override
	public void onConnectionLost(String connType) {
	}

    @Override
    public IRealCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> getSettingsCtrl() {
        return mSettingsCtrl;
    }

    @Override
    public IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> getNetworkCtrl() {
        return mNetworkCtrl;
    }
    
    @Override
    public IRealCtrlBase<ILicenseCtrlObserver, ILicenseCtrlActions> getLicenseCtrl() {
        return mLicenseCtrl;
    }

    @Override
    public IRealCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> getAccountsCtrl() {
        // shutDown uses this to unregister all accounts before any controller is destroyed.
        return mAccountsCtrl;
    }

    @Override
    public IRealCtrlBase<IProvisioningCtrlObserver, IProvisioningCtrlActions> getProvisioningCtrl() {
        return mProvisioningCtrl;
    }

	@Override
    public IRealCtrlBase<IBillingCtrlObserver, IBillingCtrlActions> getBillingCtrl() {
		return mBillingCtrl;
	}

    @Override
    public IRealCtrlBase<IImCtrlObserver, IImCtrlEvents> getImCtrl() {
        return mImCtrl;
    }

	@Override
    public IRealCtrlBase<IContactsCtrlObserver, IContactsCtrlEvents> getContactsCtrl() {
		return mContactsCtrl;
	}
	
    @Override
	public int handleVolumeChange(int streamType, int volume) {
        if (AudioManager.STREAM_RING == streamType) {
            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            int maxDtfmVol = am.getStreamMaxVolume(AudioManager.STREAM_DTMF);
            int maxRingVol = am.getStreamMaxVolume(AudioManager.STREAM_RING);
            return volume * (maxDtfmVol / maxRingVol);
        }
        return -1;
	}

	@Override
	public void playDTMF(int tone) {
		playDTMF(tone, -1);
	}

    @Override
    public int getDtmfCode(int eventKeycode) {
        int dtmfCode;
        switch (eventKeycode) {
            case KeyEvent.KEYCODE_0:
                dtmfCode = 0;
                break;
            case KeyEvent.KEYCODE_1:
                dtmfCode = 1;
                break;
            case KeyEvent.KEYCODE_2:
                dtmfCode = 2;
                break;
            case KeyEvent.KEYCODE_3:
                dtmfCode = 3;
                break;
            case KeyEvent.KEYCODE_4:
                dtmfCode = 4;
                break;
            case KeyEvent.KEYCODE_5:
                dtmfCode = 5;
                break;
            case KeyEvent.KEYCODE_6:
                dtmfCode = 6;
                break;
            case KeyEvent.KEYCODE_7:
                dtmfCode = 7;
                break;
            case KeyEvent.KEYCODE_8:
                dtmfCode = 8;
                break;
            case KeyEvent.KEYCODE_9:
                dtmfCode = 9;
                break;
            case KeyEvent.KEYCODE_STAR:
                dtmfCode = 10;
                break;
            case KeyEvent.KEYCODE_POUND:
                dtmfCode = 11;
                break;
            default:
                dtmfCode = 24;
        }
        return dtmfCode;
    }

    @Override
	public void playDTMF(int tone, int durationMs)   {
		// Make sure that ringer mode is normal
		if(getSettingsCtrl().getEvents().getBool(ESetting.PlayKeypadTone)) {
			AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			if(am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				// The tone value is passed on unchanged, so callers supply it in whatever form the
				// phone controller expects, such as a result of getDtmfCode.
				getPhoneCtrl().getEvents().playDtmf(tone);
			}
		}
	}

	@Override
	public IRealCtrlBase<IBuddyCtrlObserver, IBuddyCtrlEvents> getBuddyCtrl() {
		return mBuddyCtrl;
	}

    @Override
    public IRealCtrlBase<IBWContactCtrlObserver, IBWContactCtrlEvents> getBWContactCtrl() {
        return mBWContactCtrl;
    }

    @Override
    public IRealCtrlBase<IBWServiceMgtCtrlObserver, IBWServiceMgtCtrlActions> getBWServiceMgtCtrl() {
        return mBWServiceMgtCtrl;
    }

    @Override
    public IRealCtrlBase<IGenbandContactCtrlObserver, IGenbandContactCtrlEvents> getGenbandContactCtrl() {
        return mGenbandContactCtrl;
    }

     @Override
    public IRealCtrlBase<ILdapContactCtrlObserver, ILdapContactCtrlEvents> getLdapContactCtrl() {
        return mLdapContactCtrl;
    }

	@Override
	public IRealCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> getBroadWorksCommLogCtrl() {
		// Same type as getLocalCommLogCtrl; callers choose the comm-log source by method, not by
		// type.
		return mBroadWorksCommLogCtrl;
	}

	@Override
	public IRealCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> getLocalCommLogCtrl() {
		return mLocalCommLogCtrl;
	}

	@Override
    public IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> getPhoneCtrl(){
		return mPhoneController;
	}


	@Override
    public IRealCtrlBase<IPresenceCtrlObserver, IPresenceCtrlEvents> getPresenceCtrl(){
		return mPresenceController;
	}

    @Override
    public IRealCtrlBase<IVideoCtrlObserver, IVideoCtrlEvents> getVideoCtrl() {
        return mVideoCtrl;
    }

    @Override
    public IRealCtrlBase<ICallManagementCtrlObserver, ICallManagementCtrlEvents> getCallManagementCtrl() {
        return mCallManagementCtrl;
    }

    @Override
    public IRealCtrlBase<IE911AddressManagementCtrlObserver, IE911AddressManagementCtrlEvents> getE911AddressCtrl() {
        return mE911AddressCtrl;
    }

    @Override
	public IRealCtrlBase<IDialogCtrlObserver, IDialogCtrlActions> getDialogCtrl() {
		return mDialogCtrl;
	}

	@Override
	public IRealCtrlBase<IImageCtrlObserver, IImageCtrlActions> getImageCtrl() {
		return mImageCtrl;
	}

	@Override
	public IRealCtrlBase<ISmsSyncCtrlObserver, ISmsSyncCtrlActions> getSmsSyncCtrl() {
		return mSmsSyncCtrl;

    }

    @Override
    public IRealCtrlBase<IAnalyticsCtrlObserver, IAnalyticsCtrlActions> getAnalyticsCtrl() {
        return mAnalyticsCtrl;
    }

    @Override
    public IRealCtrlBase<INabSyncCtrlObserver, INabSyncCtrlActions> getNabSyncCtrl() {
        return mNabSyncCtrl;
    }
    
	@Override
	public IRealCtrlBase<IFileTransferCtrlObserver, IFileTransferCtrlActions> getFileTransferCtrl() {
		return mFileTransferCtrl;
	}

	@Override
	public IRealCtrlBase<IRcsCapabilityCtrlObserver, IRcsCapabilityCtrlActions> getRcsCapabilityCtrl() {
		return mRcsCapabilityCtrl;
	}

	@Override
	public IRealCtrlBase<IRcsProvisioningCtrlObserver, IRcsProvisioningCtrlActions> getRcsProvisioningCtrl() {
		return mRcsProvisioningCtrl;
	}

    @Override
    public IRealCtrlBase<IPushCtrlObserver, IPushCtrlActions> getPushCtrl() {
        return mPushCtrl;
    }

    @Override
    public IRealCtrlBase<IContactDiscoveryCtrlObserver, IContactDiscoveryCtrlActions> getContactDiscoveryCtrl() {
        return  mContactDiscoveryCtrl;
    }

    @Override
    public IRealCtrlBase<IRemoteDebugCtrlObserver, IRemoteDebugCtrlActions> getRemoteDebugCtrl() {
    	return mRemoteDebugCtrl;
    }
    
    @Override
    public IRealCtrlBase<ICallHeadCtrlObserver, ICallHeadCtrlActions> getCallHeadCtrl() {
    	return  mCallHeadCtrl;
    }

    @Override
    public IRealCtrlBase<IBusyLampFieldCtrlObserver, IBusyLampFieldCtrlActions> getBusyLampFieldCtrl() {
        // Returns the BusyLampFieldController created in the constructor.
        return mBLFCtrl;
    }

    @Override
    public IRealCtrlBase<ISharedCallAppearanceCtrlObserver, ISharedCallAppearanceCtrlActions> getSharedCallAppearenceCtrl() {
        // Returns the SharedCallAppearanceController created in the constructor.
        return mSCACtrl;
    }


    @Override
    public IRealCtrlBase<ICallMonitorObserver, ICallMonitorActions> getCallMonitorCtrl() {
        return mCallMonitorCtrl;
    }

    @Override
    public IRealCtrlBase<IAirWatchControllerObserver, IAirWatchController> getAirWatchCtrl() {
        return mAirWatchCtrl;
    }

	@Override
	public IRealCtrlBase<IRemoteSyncCtrlObserver, IRemoteSyncCtrlActions> getRemoteSyncCtrl() {
		return mRemoteSyncCtrl;
	}

    @Override
    public IRealCtrlBase<IGoodControllerObserver, IGoodController> getGoodController() {
        return mGoodController;
    }

	@Override
	public IRealCtrlBase<INotificationsControllerObserver, INotificationsController> getNotificationController() {
		return mNotificationsController;
	}

    @Override
    public IRealCtrlBase<ICollaborationObserver, ICollaborationActions> getCollaborationCtrl() {
        return mCollaborationCtrl;
    }

    @Override
    public IRealCtrlBase<IMigrateCtrlObserver, IMigrateCtrlActions> getMigrateCtrl() {
        return mMigrateCtrl;
    }

    @Override
    public IRealCtrlBase<ISsmControllerObserver, ISsmController> getSsmController() {
        // Returns the final field, which is assigned once in the constructor.
        return mSsmController;
    }

	@Override
	public IRealCtrlBase<IQuickSettingsTileCtrlObserver, IQuickSettingsTileCtrlActions> getQuickSettingsTileController() {
		// This controller is created last, so it is the last one handled in each startControllers
		// pass and the first destroyed in shutDown.
		return mQuickSettingsTileController;
	}

}
