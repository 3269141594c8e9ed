/*
 * Runs the app's long-lived Android service. onCreate builds the Controller, wires observers and
 * crash reporting, and publishes the instance as a static singleton returned by get().
 * onStartCommand sends each incoming intent, by its action, to call interception, shutdown
 * handling, volume changes, dialing, migration, video interactive state or notification handling.
 * Phone-state and call-head observers route into showCallUi, which relies on shouldShowCall and
 * the remembered previous phone state to decide when to launch the call screen. killService
 * detaches observers and shuts the Controller down before stopSelf, and onDestroy clears shared
 * state, optionally schedules a restart alarm, and ends the process.
 */
package com.lanvino.voip.controller.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.os.UserManagerCompat;
import android.text.TextUtils;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.callhead.CallHeadData;
import com.lanvino.common.controller.callhead.ICallHeadCtrlObserver;
import com.lanvino.common.controller.migrate.MigrateCtrl;
import com.lanvino.common.controller.migrate.MigrateImport;
import com.lanvino.common.controller.notifications.NotificationService;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents.EPhoneState;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter;
import com.lanvino.common.controller.provisioning.ProvisioningUtils;
import com.lanvino.common.controller.push.PushController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.suainterface.jni.NativeCrashHandler;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.uiframework.presenters.PresenterManager;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.BriaService;
import com.lanvino.common.util.CpcExceptionHandler;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.PasswordUtils;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.UtilsController;
import com.lanvino.voip.controller.observer.ContactObserver;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.SplashScreenActivity;
import com.lanvino.voip.ui.call.CallActivity;
import com.lanvino.voip.ui.call.PermissionCallActivity;
import com.lanvino.voip.ui.v2.activities.PhoneActivity;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.UIController;
import com.lanvino.voip.uicontroller.settings.GuiKeyMap;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.LocaleManager;

public class BriaVoipService extends BriaService<IUIController>
													implements IControllerObserver
{
	private static final String TAG = BriaVoipService.class.getSimpleName();
	/**
	 * Set in onCreate before any controller exists and cleared in onDestroy; get() and
	 * setActivationCode treat null as "no running service".
	 */
	private static BriaVoipService smInstance = null;

	private Context mContext;
	private Controller mController;
	@Deprecated private UIController mUiController;
	private ScreenOnOffReceiver mScreenOnOffReceiver;

	/**
	 * Static so it can be set before the service exists; onCreate copies it into settings once
	 * controllers are built.
	 */
	public static String mActivateCode = null;	
	
	/**
	 * Last phone state seen by shouldShowCall, with eCallEnded stored as eIdle; it starts null, so
	 * the first incoming or ringing state counts as a transition.
	 */
	private EPhoneState mPreviousState;
	/**
	 * Becomes RUNNING only after onCreate finishes without throwing, and GETTING_KILLED at the
	 * start of killService.
	 */
	private EServiceState mServiceState = EServiceState.INITIALIZING;
	/**
	 * Set by scheduleAppForRestart and read once in onDestroy.
	 */
	private boolean mRestartAppAfterDeath;
	
	/**
	 * When the installation check in onCreate fails, no Controller is created and mController
	 * stays null for the service's lifetime.
	 */
	private boolean mIsValidInstallation = true;

	public enum EServiceState {
		RUNNING,
		GETTING_KILLED,
		INITIALIZING
	}

	public static BriaVoipService get() {
		return smInstance;
	}


	@Override
	public void onCreate() {
		Log.d(TAG,"onCreate(), this=" + this);

		super.onCreate();

		// Registered before the try block, so it is registered even on an invalid installation;
		// onDestroy unregisters it without any condition.
		IntentFilter filterOn = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filterOn.addAction(Intent.ACTION_SCREEN_OFF);
		
		mScreenOnOffReceiver = new ScreenOnOffReceiver();
		
		registerReceiver(mScreenOnOffReceiver, filterOn);

		// Published before the Controller is constructed, so get() already returns this instance
		// while the rest of onCreate runs.
		smInstance = this;
		
		try 
		{			
			// Threading, utilities and LocalString are set up before the installation check and
			// before the Controller is created.
			Threading.Initialize(this);
			
			UtilsController.init( this, true );
			LocalString.setContext(this);
			Log.i(TAG, "isUserUnlocked" + UserManagerCompat.isUserUnlocked(this));
							
			// The check is given whether the user is unlocked; a false result skips all controller
			// setup, which onStartCommand later detects through a null mController.
			mIsValidInstallation = Utils.isValidInstallation(UserManagerCompat.isUserUnlocked(this));
			AndroidLog.e(TAG,"mIsValidInstallation: " + mIsValidInstallation);
			
			if (mIsValidInstallation)
			{
				Log.i(TAG, "creating Controller");
				mController = new Controller(this);
		
				CallManager.setController(mController);
				// The service itself observes the Controller through IControllerObserver.
				mController.getObservable().attachObserver(this);
				
				boolean isHockeyAppFeature = mController.getSettingsCtrl().getEvents().hockeyAppEnabled();
				/***Setup Hockey App and Exception handler***/
				if(isHockeyAppFeature)
				{
					String hockeyAppId = mController.getSettingsCtrl().getEvents().getStr(ESetting.HockeyAppPublicId);
					// Crash reporting starts only when hockeyAppEnabled is true, using the public
					// id stored in settings; the listener supplies the crash description when a
					// report is built.
					CrashManager.initialize(getApplicationContext(), hockeyAppId, new CrashManagerListener(){
						@Override
						public String getDescription() {
							return Utils.getHockeyAppCrashDescription();
						}				
					});
	
					// loadFromContext must come first, because the native crash handler on the
					// next line is given Constants.FILES_PATH.
					Constants.loadFromContext(getApplicationContext());		
					NativeCrashHandler.setUpBreakpad(Constants.FILES_PATH);
					
					if(mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureCrashDialog))
					{
						LocaleManager.initialize(getApplicationContext());
					}
				}
				
				CpcExceptionHandler.register();
							
				// Applies an activation code set before the service existed; a changed code also
				// blanks the provisioning username and password. Example: stored "A" and pending
				// "B" leaves "B" with empty credentials, while a pending "A" changes nothing.
				if(!TextUtils.isEmpty(mActivateCode) && !mActivateCode.equals(Controllers.get().settings.getStr(ESetting.ActivationCode))){
					Controllers.get().settings.set(ESetting.ActivationCode, mActivateCode);
					Controllers.get().settings.set(ESetting.ProvisioningUsername, "");
					Controllers.get().settings.set(ESetting.ProvisioningPassword, "");			
				}

				// mContext is assigned only on a valid installation; showCallUi uses it to build
				// the call activity intents.
				mContext = this;
		
				initializeGuiKeyMap();					
				
				PushController.registerWithGCM();
	
				
				// Built after the Controller and after the GUI key map has been installed in
				// ClientConfig.
				mUiController = new UIController(mController);
				
				mUiController.attachRToCobserver(mController.getLifeTimeObservable().getObservable());
				// Passing true also watches descendant contact URIs; changes go to a
				// ContactObserver that holds the UI controller.
				getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, new ContactObserver(mUiController));
				
				Log.i(TAG,"Make sure Bria is in priv call list");	
		        try {
		            PackageManager pm = mContext.getPackageManager();
		            // Resets the alias component to its manifest default state; any failure is
		            // logged and ignored so creation continues.
		            ComponentName cn = new ComponentName(Utils.getPackageName(), "com.lanvino.voip.ui.MainActAlias");
		            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
		                              PackageManager.DONT_KILL_APP);
		
		          } catch (Exception e) {
		
		              Log.i(TAG,"pm failed (11) - " + e);
		          }
		        
		        // Both observers attached here are detached again in killService.
		        mController.getPhoneCtrl().getObservable().attachObserver(mPhoneListener);
		        mController.getCallHeadCtrl().getObservable().attachObserver(mCallHeadObserver);
		        
		        // Device registration runs only when the feature is on and registration does not
		        // need push, and only if no provisioning password is stored; otherwise the
		        // password char array is wiped after the check.
		        if(	Controllers.get().settings.getBool(ESetting.FeatureDeviceRegistration) &&
		        	!Controllers.get().settings.getBool(ESetting.DeviceRegNeedsPush)){
		        	
		        	Log.i(TAG, "FeatureDeviceRegistration enabled. Try. Will ignore if already started somewhere else");
		
		            char[] arrPassword = PasswordUtils.convertToArray(mController.getSettingsCtrl().getEvents().getStr(ESetting.ProvisioningPassword));	
					if(PasswordUtils.isPasswordEmpty(arrPassword)){
			        	Controllers.get().provisioning.triggerProvisioningRequest(ProvisioningUtils.EProvType.REGISTER);
					}else{
						PasswordUtils.wipePassword(arrPassword);
					}	        	
		        }
			}
			else
			{
				Log.e(TAG,"Fatal error, not creating controllers");
			}
		}
		catch (Throwable t)
		{
			// Runtime exceptions and errors are rethrown unchanged and any other throwable is
			// wrapped, so a failed creation always propagates and the state never becomes RUNNING.
			if(t instanceof RuntimeException) {
				Log.e(TAG, "Unable to create UI controller #1", t );
				throw (RuntimeException)t;				
			} else if(t instanceof Error) {
				Log.e(TAG, "Unable to create UI controller #2", t );
				throw (Error)t;				
			}else{
				throw new RuntimeException(t);
			}
		}
		Log.i(TAG, "Service created");
		mServiceState = EServiceState.RUNNING;
	}
	
	/**
	 * Works whether or not the service exists: with a live instance the code is applied at once
	 * under the same rule as onCreate, otherwise onCreate applies it later.
	 */
	public static void setActivationCode(String code)
	{
		BriaVoipService.mActivateCode = code;
		
		if(smInstance != null){
			if(!TextUtils.isEmpty(mActivateCode) && !mActivateCode.equals(Controllers.get().settings.getStr(ESetting.ActivationCode))){
				Controllers.get().settings.set(ESetting.ActivationCode, mActivateCode);
				Controllers.get().settings.set(ESetting.ProvisioningUsername, "");
				Controllers.get().settings.set(ESetting.ProvisioningPassword, "");			
			}		
		}
	}
	
	/**
	 * Stops the separate notification service only if its singleton currently exists.
	 */
	private void stopNotificationService()
	{
		NotificationService notifService = NotificationService.getInstance();
		if (notifService != null) {
			notifService.stopSelf();
		}
	}

	/**
	 * True puts the service in the foreground with the given notification; false leaves the
	 * foreground, removing the notification when removeNotifWhenStop is true.
	 */
	public void manageHighPriority(int notifnId, Notification notif,
			boolean inMainThread, boolean removeNotifWhenStop) {
		if(inMainThread)
			startForeground(notifnId, notif);
		else
			stopForeground(removeNotifWhenStop);		
	}

	@Override
	public void onDestroy()
	{
		Log.d(TAG,"onDestroy()");
		
		unregisterReceiver(this.mScreenOnOffReceiver);
		
		// Static state and UI storage are cleared before super.onDestroy, and the process is ended
		// right after.
		smInstance = null;
		mController = null;
		UiStorage.destroy();
		PresenterManager.destroy();
		Log.d(TAG,"Service destroyed");
		
		super.onDestroy();
		
		// The alarm is set one second ahead, before System.exit ends the process, so it fires
		// later and relaunches the splash screen.
		if(mRestartAppAfterDeath){
			setAlarmToRestartApp(1000);
		}		
		System.exit(0);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		final String intentSource;
		Bundle pushBundle = null;

		// Android redelivers a sticky service with a null intent after restarting it, so every
		// extra read is guarded here.
		if(intent != null)
		{
			intentSource = intent.getStringExtra("EXTRA_INTENT_SOURCE");
			intent.getBooleanExtra("DIRECT_BOOT_MODE", true);
			pushBundle = intent.getBundleExtra("EXTRA_PUSH_BUNDLE");
		}
		else
		{
			intentSource = null;
		}
		
		Log.d(TAG, "intent=" + intent + " flags=" + flags + " intentSource=" + intentSource);

		// Push payloads are processed only when a Controller exists.
		if(pushBundle != null && mController != null){
			GcmIntentService_new.processPushNotify(pushBundle);
		}
		
		if(smInstance != null)
		{
			// Every exit returns START_NOT_STICKY when Utils.isGoodDynamicsBuild() is true and
			// START_STICKY otherwise.
			if ( mController == null )
			{
				Log.e(TAG,"Service was created, but Controller is null");
				return Utils.isGoodDynamicsBuild() ? START_NOT_STICKY : START_STICKY;
			}
		}
		else
		{
			// With no instance the method does not return early; it goes on to the action dispatch
			// below.
			Log.e(TAG,"Service start called without being created");
		}

		final String intentActionCallString = getPackageName()+".action.CALL";
		if ( intent != null && intent.getAction() != null ) {	
			// An intercepted call first shows the splash screen, then hands the number to the
			// Controller 2000 ms later on the main thread; missing extras end the method, and a
			// null number only shows the splash screen.
			if ( intent.getAction().equals("com.lanvino.voip.action.CALL_INTERCEPT") ) {
				Log.d(TAG, "call intercepted");
				
				Bundle extras = intent.getExtras();
				if (extras == null) return Utils.isGoodDynamicsBuild() ? START_NOT_STICKY : START_STICKY;
				
				Intent myIntent = new Intent(Utils.getContext(),SplashScreenActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				myIntent.putExtra( "EXTRA_INTENT_SOURCE", TAG+"#2 intSrcThis=" + this );
				myIntent.putExtra("ExtrasBroadcastKey", true);
				
				startActivity(myIntent);
				
				final String number = (String)extras.get("number");
				if (number != null) {
					Threading.executeOnMainThreadDelayed(new Runnable() {
						@Override
						public void run() {
							mController.callIntercepted(number);
						}
					}, 2000);//this is to display SplashScreen 
				}
			}
			else if (intent.getAction().equals(Intent.ACTION_SHUTDOWN) ||
					 intent.getAction().equals("com.htc.intent.action.QUICKBOOT_POWEROFF")) {
				// Hang up all calls and unregister all accounts
				mController.getPhoneCtrl().getEvents().hangupAll();
				// Calls are hung up before accounts are unregistered.
				mController.getAccountsCtrl().getEvents().unregisterAllAccounts();
			}
			else if(intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")){
				// Missing extras arrive as -1 and are passed on unchanged.
				int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
				int streamValue = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);
				mController.handleVolumeChange(streamType, streamValue);
			}
			else if(intent.getAction().equals("android.media.RINGER_MODE_CHANGED")){
				Log.d(TAG, "ringer mode changed");				
			}
			else if ( intent.getAction().equals(intentActionCallString)) {
				// UseNewWindowManager selects the destination activity; the original data and
				// extras are copied so the dial target reaches it.
				Class<?> mainActivity = Controllers.get().settings.getBool(ESetting.UseNewWindowManager) ? PhoneActivity.class : MainActivity.class;				
				       
				Intent myIntent = new Intent(mController.getContext(), mainActivity);
				myIntent.putExtra("ExtrasBroadcastKey", true);
				myIntent.setAction(intentActionCallString);
				myIntent.setData(intent.getData());
				Bundle extras = intent.getExtras();
				if ( extras != null ) {
					myIntent.putExtras(extras);
				}
				myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				myIntent.putExtra( "EXTRA_INTENT_SOURCE", TAG+"#3 intSrcThis=" + this );

				startActivity(myIntent);	
			}
			else if ( intent.getAction().equals("migrate") ) {
				// The whole intent is handed to the migrate controller for export.
				Log.d(MigrateImport.TAG, "Received migrate request");
				((MigrateCtrl)mController.getMigrateCtrl()).migrateExport(intent);
			}
			else if(intent.getAction().equals("device_interactive_state_change")){
				// The state is applied only when the extra is present, so the false default is
				// never used.
				if( intent.hasExtra("device_interactive_state") ){
					boolean deviceIsInteractive = intent.getBooleanExtra("device_interactive_state", false);
					mController.getVideoCtrl().getEvents().setDeviceInteractiveState(deviceIsInteractive);
				}
			}
		}

		// Runs after the action dispatch for every non-null intent; only the notification actions
		// listed there are acted on.
		if(intent != null){
			handleIntent(intent);
		}

		return Utils.isGoodDynamicsBuild() ? START_NOT_STICKY : START_STICKY;
	}
	/**
	 * Any non-idle state requests the call UI; returning to idle cancels transfer, add-call and
	 * contact-view modes.
	 */
	private IPhoneCtrlObserver mPhoneListener = new PhoneObserverAdapter(){
		@Override
		public void onPhoneStateChanged(EPhoneState state) {
			if(state != EPhoneState.eIdle){
				showCallUi("CALL_ACT_ORIGIN_STATE_CHANGED", null );
			}
			else{
				Controllers.get().phone.setAboutToTransfer( false );//added here so when all calls ended transferring mode is canceled
				Controllers.get().phone.setAboutToAddCall( false );
				Controllers.get().contacts.setAboutToViewContact(null);//when all calls ended view details is canceled
			}
		}

		@Override
		public void onForceCallUi() {
			// Forced and incoming-call UI requests are ignored while the phone is idle.
			if( mController.getPhoneCtrl().getEvents().getPhoneState() != EPhoneState.eIdle ){
				showCallUi("CALL_ACT_ORIGIN_FORCE_CALL_UI", null);
			}
		}
		
		@Override
		public void onIncomingCallUiNeeded(){
			if( mController.getPhoneCtrl().getEvents().getPhoneState() != EPhoneState.eIdle ){
				showCallUi("CALL_ACT_ORIGIN_INCOMING_NEED", null);
			}
		}
	};
	
	/**
	 * A head click passes the head's hashCode under "HASH_CODE" so the call screen receives it in
	 * its extras.
	 */
	private ICallHeadCtrlObserver mCallHeadObserver = new ICallHeadCtrlObserver(){

		@Override
		public void onHeadClicked(CallHeadData head) {
			Bundle extra=new Bundle();
			extra.putInt("HASH_CODE", head.hashCode());
			showCallUi("INTENT_ACTION_CALL_HEAD_CLICKED", extra);
		}

		@Override
		public void onHeadCreated(CallHeadData head) {
		}		
	};

	/**
	 * Handles the notification action provided by the intent.
	 */
	private void handleIntent(@NonNull Intent intent) {
		// String.valueOf turns a null action into the string "null", so the switch never sees null
		// and no case matches.
		String action = String.valueOf(intent.getAction());
		switch (action) {
			case "NOTIFICATION_REPLY_ACTION":
			case "NOTIFICATION_MARK_AS_READ":
			case "NOTIFICATION_SNOOZE":
				mUiController.getStatusBarUICBase().getUICtrlEvents().handleActions(intent);
				break;
		}
	}

	public IController GetController() {
		return mController;
	}

	@Override
	@Deprecated
	public IUIController getUiController() {
		return mUiController;
	}
	
	/**
	 * Updates mPreviousState on every call. Example with origin "CALL_ACT_ORIGIN_STATE_CHANGED":
	 * previous eIdle, state eRinging gives true and stores eRinging; a second eRinging then gives
	 * false. Any other origin always gives true, and eCallEnded is stored as eIdle so the next
	 * ring counts as new.
	 */
	private boolean shouldShowCall(@NonNull String origin){
		IPhoneCtrlEvents phoneEvents = mController.getPhoneCtrl().getEvents();
		EPhoneState state = phoneEvents.getPhoneState();
		boolean show = false;
		// If we are transitioning to an "in call"-type state.
		if( state != mPreviousState && 
		    ( state == EPhoneState.eIncomingVoipCall ||
		      state == EPhoneState.eRinging ) ){
			show = true;
		}
		// If the request did not come from a phone state change.
		if( !"CALL_ACT_ORIGIN_STATE_CHANGED".equals(origin) ){
			show = true;
		}
		
		if( state == EPhoneState.eCallEnded
		 || state == EPhoneState.eIdle){
			mPreviousState = EPhoneState.eIdle;
		}else{
			mPreviousState = state;
		}
		return show;
	}
	

	public void showCallUi(@NonNull String origin, @Nullable Bundle data) {
		Observables.get();
		// Returns without showing anything once controllers or observables are destroyed.
		if(Controllers.isDestroyed() || Observables.isDestroyed()){
			Log.e(TAG, "Cannot show call UI, controllers/observables not ready");
			return;
		}
		if(shouldShowCall(origin)){		
			if(data == null){ 
				data = new Bundle();
			}
			
			try {
				data.putString("CALL_ACTIVITY_ORIGIN", origin );			
				PendingIntent intent = null;
				
				Intent callActivityIntent;
				int flags;
				// Without RECORD_AUDIO the permission screen opens with SINGLE_TOP; with it,
				// CallActivity opens with REORDER_TO_FRONT.
				if(!PermissionHandler.checkPermission(mContext, Manifest.permission.RECORD_AUDIO)){
					callActivityIntent = new Intent( mContext, PermissionCallActivity.class );
					flags = Intent.FLAG_ACTIVITY_NEW_TASK |
							Intent.FLAG_ACTIVITY_CLEAR_TOP | 
							Intent.FLAG_ACTIVITY_SINGLE_TOP;
				} else {
					callActivityIntent = new Intent( mContext, CallActivity.class );			
					flags = Intent.FLAG_ACTIVITY_NEW_TASK |
							Intent.FLAG_ACTIVITY_CLEAR_TOP | 
							Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
				}
				callActivityIntent.setFlags( flags );
				callActivityIntent.setAction( Intent.ACTION_VIEW );
				callActivityIntent.putExtras(data);
		
				// FLAG_UPDATE_CURRENT refreshes the extras of a matching pending intent; it is
				// sent at once, and a CanceledException is only logged.
				intent = PendingIntent.getActivity( mContext, -1, callActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT, data );	
		
				// All clear, ship it.
				intent.send( mContext, -1, callActivityIntent );
				
				Log.i( TAG, "Starting call activity, origin is " + origin );
			} catch (PendingIntent.CanceledException e) {
				Log.e( TAG, "Canceled pending intent!" );
			}
		}else{
			Log.w(TAG, "State is idle, not showing call activity.");
		}
	}

	public boolean isValidInstallation() {
		return mIsValidInstallation;
	}

	/**
	 * Order: mark the state, detach observers, close the UI controller, maybe stop the
	 * notification service, shut down the Controller (errors logged), then stopSelf. mController
	 * must be non-null here.
	 */
	public void killService()
	{
		Log.d(TAG, "Stopping the Service");

		mServiceState = EServiceState.GETTING_KILLED;
		mController.getPhoneCtrl().getObservable().detachObserver(mPhoneListener);
		mController.getCallHeadCtrl().getObservable().detachObserver(mCallHeadObserver);
		mPhoneListener = null;
		mCallHeadObserver = null;
		mUiController.close();
		
		// The notification service is kept only when push is enabled, a push server URL is set and
		// at least one enabled SIP push account exists; any missing condition stops it.
		if( !Controllers.get().settings.getBool(ESetting.FeaturePush) || 
			TextUtils.isEmpty(Controllers.get().settings.getStr(ESetting.PushServerUrl)) || 
			Controllers.get().accounts.getEnabledPushAccounts(EAccountType.Sip).size() == 0){
			stopNotificationService();
		}
		
		try 
		{
			mController.shutDown();
		}
		catch (Throwable e) 
		{
			Log.e(TAG,"Unable to stop controller ", e);
		}

		suicide();
	}

	private void suicide()
	{
		Log.i(TAG,"Exiting");
		
		// stopSelf leads to onDestroy, which ends the process.
		stopSelf();
	}

	/**
	 * Override the default GUI key map implementation.
	 */
	private void initializeGuiKeyMap()
	{
		// Installs a key map built on this service into the global ClientConfig; onCreate does
		// this before creating the UIController.
		IGuiKeyMap guiKeyMap = new GuiKeyMap( this );
		ClientConfig.get().setGuiKeyMap( guiKeyMap );
	}
	
	public EServiceState getServiceState()
	{
		return mServiceState;
	}
	
	public void scheduleAppForRestart(){
		mRestartAppAfterDeath = true;
	}
	
	public void setAlarmToRestartApp(int interval) {
		Intent intent = new Intent(this, SplashScreenActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A fixed request code together with FLAG_CANCEL_CURRENT means a later call replaces the
		// earlier pending intent instead of adding another.
		int pendingIntentId = BriaVoipService.class.getSimpleName().hashCode();
		PendingIntent pendingIntent = PendingIntent.getActivity(this, pendingIntentId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// RTC uses wall-clock time and does not wake the device; an interval of 1000 fires one
		// second after the call.
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + interval, pendingIntent);
	}

}
