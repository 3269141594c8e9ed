/*
 * Builds one composite UI controller: the constructor registers a set of feature-specific UI
 * controllers, some only when a setting flag is on, and each typed getter looks its controller up
 * by class through getSpecUICtrl and casts it to the matching IUIBaseType interface. The
 * foreground and background handlers use that registry and the shared IController to switch
 * battery saver, speakerphone state, contact and SMS sync, and push timers; a boolean flag makes
 * each transition run once. The class also holds UI state other components read and write: main
 * activity and its lifecycle state, last launched activity, active call screen, screen class id,
 * and a single pending notification that waits until a main activity is available.
 */
package com.lanvino.voip.uicontroller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;

import com.lanvino.common.ApplicationState;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.UIControllerBase;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.v2.activities.PhoneActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.dialogs.BriaAlertDialog;
import com.lanvino.voip.ui.helpers.CallInterceptBroadcastReceiver;
import com.lanvino.voip.uicontroller.accounts.AccountsUiCtrl;
import com.lanvino.voip.uicontroller.airwatch.AirWatchUiController;
import com.lanvino.voip.uicontroller.analytics.AnalyticsUICtrl;
import com.lanvino.voip.uicontroller.billing.BillingUiCtrl;
import com.lanvino.voip.uicontroller.callhead.CallHeadUiCtrl;
import com.lanvino.voip.uicontroller.calllog.CallLogUiCtrl;
import com.lanvino.voip.uicontroller.callmanagement.CallManagementUICtrl;
import com.lanvino.voip.uicontroller.contact.buddy.BuddyUICtrl;
import com.lanvino.voip.uicontroller.contact.bw.BWContactUICtrl;
import com.lanvino.voip.uicontroller.contact.genband.GenbandContactUICtrl;
import com.lanvino.voip.uicontroller.contact.ldap.LdapContactUICtrl;
import com.lanvino.voip.uicontroller.contact.local.ContactsUICtrl;
import com.lanvino.voip.uicontroller.dialog.DialogUiCtrl;
import com.lanvino.voip.uicontroller.e911.E911AddressManagementUICtrl;
import com.lanvino.voip.uicontroller.im.ImUICtrl;
import com.lanvino.voip.uicontroller.im.rogers.SmsSyncUICtrl;
import com.lanvino.voip.uicontroller.image.ImageUICtrl;
import com.lanvino.voip.uicontroller.license.LicenseUiCtrl;
import com.lanvino.voip.uicontroller.more_tab.MoreTabUiController;
import com.lanvino.voip.uicontroller.nabsync.NabSyncUICtrl;
import com.lanvino.voip.uicontroller.phone.PhoneUICtrl;
import com.lanvino.voip.uicontroller.presence.PresenceUICtrl;
import com.lanvino.voip.uicontroller.provisioning.ProvisioningUiCtrl;
import com.lanvino.voip.uicontroller.push.PushUICtrl;
import com.lanvino.voip.uicontroller.rcomm.provisioning.RcsProvisioningUiCtrl;
import com.lanvino.voip.uicontroller.remotedebug.RemoteDebugUICtrl;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.SettingsUiCtrl;
import com.lanvino.voip.uicontroller.settings.bw.BWServiceMgtUICtrl;
import com.lanvino.voip.uicontroller.statusbar.NotificationsUiController;
import com.lanvino.voip.uicontroller.tab.SimpleNotification;
import com.lanvino.voip.uicontroller.video.VideoUICtrl;
import com.lanvino.voip.uicontroller.webview.WebViewUICtrl;
import com.lanvino.voip.uicontroller.widget.WidgetUICtrl;

public class UIController extends UIControllerBase implements IUIController{
    private final static String LOG_TAG = UIController.class.getSimpleName();

    /**
     * Same object the constructor gets from mCtrl.getEvents(); it is read once and used for all
     * settings, accounts, push and context calls below.
     */
    private IController mController; // convenience
    private IRealCtrlBase<IControllerObserver, IController> mCtrl;

    /**
     * Starts as Destroyed so the first showMainActivity call launches an activity; it changes only
     * through setMainActivityState.
     */
    private EActivityState mMainActivityState = EActivityState.Destroyed;
    /**
     * Starts true so the first apkGoesToForeground call runs the full foreground path; it is set
     * back to true only in the background branch of apkGoesToBackground.
     */
    private boolean mAppIsInBackground = true;
    private MainActivity mMainActivity = null;
    
    // The last activity that was launched from the library
    private Pair<EBriaActivity, String> mLastActivity = null;
    
    // Call screen instance that is currently active
    private BaseScreen mCallScreen;
    
    /**
     * Set to -1 in the constructor; only setScreenClassId changes it afterwards.
     */
    private int mScreenClassId;
    
    /**
     * Last dialog shown through showNotification, kept so the next notification can dismiss it
     * before showing a new one.
     */
    private BriaAlertDialog mAlertDialog = null;
	/**
	 * Holds at most one pending notification: a later call while no main activity is set replaces
	 * an earlier one.
	 */
	private SimpleNotification mNotificationsToShow = null;
	/**
	 * Holds only the receiver made by the most recent registerCallInterceptReceiver call; close
	 * unregisters that one.
	 */
	private CallInterceptBroadcastReceiver mBrodcastRecCallIntercept;
    
    /**
     * Registration happens only in this constructor, so a feature flag is read once here and a
     * later settings change doesn't add or remove a controller. The (IController) casts need the
     * runtime object behind ctrl to implement IController as well as IRealCtrlBase, or a
     * ClassCastException ends construction.
     */
    public UIController(IRealCtrlBase<IControllerObserver, IController> ctrl) {
		mCtrl = ctrl;
		mController = mCtrl.getEvents();
		addSpecificController(new SettingsUiCtrl(this, mCtrl));
		addSpecificController(new AccountsUiCtrl(this, mCtrl));
		addSpecificController(new PresenceUICtrl(this, mCtrl));
		addSpecificController(new BuddyUICtrl(this, mCtrl));
        addSpecificController(new VideoUICtrl(this, mCtrl));
		addSpecificController(new ImUICtrl(this, (IController) mCtrl));
        addSpecificController(new ContactsUICtrl((IController) mCtrl, "Sip"));
        addSpecificController(new BWContactUICtrl(this, mCtrl));
        addSpecificController(new BWServiceMgtUICtrl(this, mCtrl));
        // Genband is tested through genbandEnabled() rather than getBool, unlike the other
        // optional controllers.
        if (mCtrl.getEvents().getSettingsCtrl().getEvents().genbandEnabled()) {
            addSpecificController(new GenbandContactUICtrl(this, mCtrl));
        }
        addSpecificController(new LdapContactUICtrl(this, mCtrl));
		addSpecificController(new PhoneUICtrl(this, (IController) mCtrl));
		addSpecificController(new CallLogUiCtrl(this, mCtrl));
        if (mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureRogersNabSync)){
            addSpecificController(new NabSyncUICtrl((IController) mCtrl,this));
        }
        if (mController.getSettingsCtrl().getEvents().getBool(ESetting.FeaturePush)){
            addSpecificController(new PushUICtrl((IController) mCtrl,this));
        }
		addSpecificController(new LicenseUiCtrl(this, mCtrl));
		addSpecificController(new MoreTabUiController());
		addSpecificController(new BillingUiCtrl(this, mCtrl));
		addSpecificController(new ProvisioningUiCtrl(this, mCtrl));
		addSpecificController(new NotificationsUiController(this, mCtrl));
        addSpecificController(new ImageUICtrl(this, mCtrl));
        addSpecificController(new DialogUiCtrl(this, mCtrl));
        addSpecificController(new WidgetUICtrl(this, mCtrl));
        addSpecificController(new WebViewUICtrl(this, mCtrl));
        addSpecificController(new CallHeadUiCtrl(this, mCtrl));
        addSpecificController(new AirWatchUiController(this, mCtrl));

        if(mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureRogersE911Address)) {
            addSpecificController(new E911AddressManagementUICtrl(mController, this));
        }

        if(mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureRogersSmsSync)) {
            addSpecificController(new SmsSyncUICtrl(this, (IController) mCtrl));
        }

        // Call management is registered when either flag is on, so turning on remote debug alone
        // also adds it.
        if(mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureRogersCallManagement) ||
            mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureRemoteDebug)){
            addSpecificController(new CallManagementUICtrl((IController) mCtrl, this));
        }
        addSpecificController(new AnalyticsUICtrl((IController) mCtrl, this));
        if(mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureRCS)){
            addSpecificController(new RcsProvisioningUiCtrl((IController) mCtrl, this));
        }
        if(mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureRemoteDebug)){
            // getContext() can run here because it reads mController, which is assigned before any
            // registration.
            addSpecificController(new RemoteDebugUICtrl(this, (IController) mCtrl, getContext()));
        }
		mScreenClassId = -1;
	}

    @Override
    public Context getContext(){
        return mController.getContext();
    }
    
    @Override
    public void playDTMF(int digits) {
    	mController.playDTMF(digits);
    }
    
    @Override
    public IUIBaseType.Settings getSettingsUICBase() {
        // Each getter follows this pattern: look up the instance registered under the concrete
        // class and cast it to the interface, so the concrete controller must implement that
        // interface. For controllers registered only behind a setting, the code in this class
        // checks the same setting before it uses the getter.
        return ((IUIBaseType.Settings) getSpecUICtrl(SettingsUiCtrl.class));
    }
    
    @Override
    public IUIBaseType.Accounts getAccountsUICBase() {
        return ((IUIBaseType.Accounts) getSpecUICtrl(AccountsUiCtrl.class));
    }
    
    @Override
    public IUIBaseType.Phone getPhoneUICBase() {
         return ((IUIBaseType.Phone) getSpecUICtrl(PhoneUICtrl.class));
    }
    
    @Override
	public IUIBaseType.StatusBar getStatusBarUICBase() {
	    return ((IUIBaseType.StatusBar) getSpecUICtrl(NotificationsUiController.class));
	}
    
    @Override
    public IUIBaseType.CommLog getLogUICBase() {
        return ((IUIBaseType.CommLog) getSpecUICtrl(CallLogUiCtrl.class));
    }
    
    @Override
    public IUIBaseType.License getLicenseUICBase() {
        return ((IUIBaseType.License) getSpecUICtrl(LicenseUiCtrl.class));
    }
    
    @Override
	public IUIBaseType.MoreTab getMoreTabUICBase() {
		return ((IUIBaseType.MoreTab) getSpecUICtrl(MoreTabUiController.class));
	}
    
    @Override
	public IUIBaseType.Billing getBillingUICBase() {
		return ((IUIBaseType.Billing) getSpecUICtrl(BillingUiCtrl.class));
	}
    
    @Override
	public IUIBaseType.Im getImUICBase() {
		return ((IUIBaseType.Im) getSpecUICtrl(ImUICtrl.class));
	}

    @Override
    public IUIBaseType.E911AddressManagement getE911AddressManagementUICBase() {
        return ((IUIBaseType.E911AddressManagement) getSpecUICtrl(E911AddressManagementUICtrl.class));
    }
    
    @Override
	public IUIBaseType.Contacts getContactsUICBase() {
		return ((IUIBaseType.Contacts) getSpecUICtrl(ContactsUICtrl.class));
	}
    
    @Override
    public IUIBaseType.BWContact getBWContactUICBase() {
        return ((IUIBaseType.BWContact) getSpecUICtrl(BWContactUICtrl.class));
    }
    
    @Override
    public IUIBaseType.BWServiceMgt getBWServiceMgtUICBase() {
        return ((IUIBaseType.BWServiceMgt) getSpecUICtrl(BWServiceMgtUICtrl.class));
    }
    
    @Override
    public IUIBaseType.GenbandContact getGenbandContactUICBase() {
        return ((IUIBaseType.GenbandContact) getSpecUICtrl(GenbandContactUICtrl.class));
    }
    
    @Override
    public IUIBaseType.LdapContact getLdapContactUICBase() {
        return ((IUIBaseType.LdapContact) getSpecUICtrl(LdapContactUICtrl.class));
    }
    
    @Override
    public IUIBaseType.BuddyInterface getBuddyUICBase() {
        return ((IUIBaseType.BuddyInterface) getSpecUICtrl(BuddyUICtrl.class));
    }
    
    @Override
	public IUIBaseType.Provisioning getProvisioningUICBase() {
		return ((IUIBaseType.Provisioning) getSpecUICtrl(ProvisioningUiCtrl.class));
	}

    @Override
    public IUIBaseType.PresenceInterface getPresenceUICBase() {
        return ((IUIBaseType.PresenceInterface) getSpecUICtrl(PresenceUICtrl.class));
    }

    @Override
    public IUIBaseType.VideoInterface getVideoUICBase() {
        return ((IUIBaseType.VideoInterface) getSpecUICtrl(VideoUICtrl.class));
    }

    @Override
    public IUIBaseType.ImageInterface getImageUICBase() {
        return ((IUIBaseType.ImageInterface) getSpecUICtrl(ImageUICtrl.class));
    }

    @Override
    public IUIBaseType.DialogInterface getDialogUICBase() {
        return ((IUIBaseType.DialogInterface) getSpecUICtrl(DialogUiCtrl.class));
    }
    
    @Override
    public IUIBaseType.SmsSyncInterface getSmsSyncUICBase() {
        return ((IUIBaseType.SmsSyncInterface) getSpecUICtrl(SmsSyncUICtrl.class));    	
    }

    @Override
    public IUIBaseType.CallManagementinterface getCallManagementUICBase(){
        return ((IUIBaseType.CallManagementinterface) getSpecUICtrl(CallManagementUICtrl.class));
    }

    @Override
    public IUIBaseType.NabSyncInterface getNabSyncUICBase(){
        return ((IUIBaseType.NabSyncInterface) getSpecUICtrl(NabSyncUICtrl.class));
    }

    @Override
    public IUIBaseType.AnalyticsInterface getAnalyticsUICBase() {
        return ((IUIBaseType.AnalyticsInterface) getSpecUICtrl(AnalyticsUICtrl.class));
    }

    @Override
    public IUIBaseType.Widget getWidgetUICBase() {
        return ((IUIBaseType.Widget) getSpecUICtrl(WidgetUICtrl.class));
    }

    @Override
    public IUIBaseType.CallHead getCallHeadUICBase() {
        return ((IUIBaseType.CallHead) getSpecUICtrl(CallHeadUiCtrl.class));
    }

    @Override
    public IUIBaseType.WebViewUI getWebViewUICBase() {
        return ((IUIBaseType.WebViewUI) getSpecUICtrl(WebViewUICtrl.class));
    }
    
    @Override
    public IUIBaseType.RcsProvisionInterface getRcsProvisioningUICBase() {
        return (IUIBaseType.RcsProvisionInterface) getSpecUICtrl(RcsProvisioningUiCtrl.class);
    }

    @Override
    public IUIBaseType.PushInterface getPushUICBase() {
        return (IUIBaseType.PushInterface) getSpecUICtrl(PushUICtrl.class);
    }
    
    
    @Override
    public IUIBaseType.RemoteDebug getRemoteDebugUICBase() {
		return ((IUIBaseType.RemoteDebug) getSpecUICtrl(RemoteDebugUICtrl.class));
	}


    	
    @Override
    public void shutdown() {
        // Any Throwable from onDestroyCtrl is caught and only logged, so shutdown never propagates
        // a failure to its caller.
        try {
            mCtrl.onDestroyCtrl();
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Problems with shutdown msg: "+e.getMessage());
        }
    }
    
    @Override
    public void close()
    {
        // The receiver is unregistered before the registered controllers are shut down.
        unregisterCallInterceptReceiver();
        shutDownAll();
    }

    @Override
    public void apkGoesToBackground(final boolean force) {
        // The public entry allows one delayed retry; the private overload is called with retry
        // false from that retry so it can't reschedule again.
        apkGoesToBackground(force, true);
    }
    
    private void apkGoesToBackground(final boolean force, boolean retry) {
        Log.d(LOG_TAG, "apkGoesToBackground: force:"+force);
        // The app counts as still in front only when it is foreground, not forced, and the screen
        // is on. In that case it checks once more after 1000 ms: for example, still foreground on
        // the second try means only a log line and no background work. The new Handler() binds to
        // the calling thread's Looper, so this path must run on a thread that has one.
        if (ApplicationState.get().isForeground() && !force && Utils.isScreenOn()) {
            Log.v(LOG_TAG, "App not currently in background. retry: "+retry);
            if (retry) {
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        apkGoesToBackground(force, false);
                    }
                }, 1000);
            }
        } else {
            // Setting the flag here lets the next apkGoesToForeground perform the foreground work;
            // the last-activity record is cleared because the app is leaving the screen.
            mAppIsInBackground = true;
            setStartedActivity(null, null);
            mController.getAccountsCtrl().getEvents().enterBatterySaver(force);
            // Saves the speakerphone state, which apkGoesToForeground restores via
            // changeSpkPhState.
            SipStackManager.getInstance().getSoundManager().saveSpkPhState();
            // The settings controller is fetched once and reused for the three feature checks
            // below; these use the same flags that decided registration in the constructor.
            ISettingsUiCtrlActions settingsUICtrl = getSettingsUICBase().getUICtrlEvents();
            if (settingsUICtrl.getBool(ESetting.FeatureRogersNabSync)){
                getNabSyncUICBase().getUICtrlEvents().syncContacts(NabSyncController.NabSyncTrigger.BACKGROUND);
            }
            if (settingsUICtrl.getBool(ESetting.FeatureRogersSmsSync)){
                getSmsSyncUICBase().getUICtrlEvents().pauseSmsSync();
            }
            if (settingsUICtrl.getBool(ESetting.FeaturePush)){
                // The timer is started with 3000 before the push controller is told the app is in
                // background.
                mController.getPushCtrl().getEvents().startPushTimer(3000);
                mController.getPushCtrl().getEvents().setIsBackground(true);
            }
        }
    }

    @Override
    public void apkGoesToForeground() {
        Log.d(LOG_TAG, "apkGoesToForeground");
        // Battery saver is left whenever the app was in background or the accounts controller
        // still reports battery saver, so it is also exited when the flag already says foreground.
        if (mAppIsInBackground || mController.getAccountsCtrl().getEvents().getInBatterySaver()) {
            mController.getAccountsCtrl().getEvents().exitBatterySaver();
        }
        // The rest runs only on a real background-to-foreground change; repeated calls return
        // after the log line.
        if (!mAppIsInBackground) {
            Log.v(LOG_TAG, "App not in background");
        } else {
            mAppIsInBackground = false;
            // Restores the speakerphone state saved in apkGoesToBackground.
            SipStackManager.getInstance().getSoundManager().changeSpkPhState(true, true);
            ISettingsUiCtrlActions settingsUICtrl = getSettingsUICBase().getUICtrlEvents();
            if (settingsUICtrl.getBool(ESetting.FeatureRogersNabSync)){
                getNabSyncUICBase().getUICtrlEvents().syncContacts(NabSyncController.NabSyncTrigger.FOREGROUND);
            }
            if (getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureRogersSmsSync)){
                // SMS sync restarts only when provisioning reports LoggedIn; otherwise it stays
                // paused from the background step.
                if (EProvisioningLoginState.LoggedIn == getProvisioningUICBase().getUICtrlEvents().getLoginState()) {
                    getSmsSyncUICBase().getUICtrlEvents().startSmsSync();
                }
            }
            if (settingsUICtrl.getBool(ESetting.FeaturePush)){
                mController.getPushCtrl().getEvents().setIsBackground(false);
                // The push timer started on entering background is cancelled only when push isn't
                // registered; when PushRegistered is true it is left running.
                if(!settingsUICtrl.getBool(ESetting.PushRegistered)){
                    mController.getPushCtrl().getEvents().cancelPushTimer();
                }
                // Called with null after the background flag is cleared, and on every foreground
                // transition with push on.
                mController.getPushCtrl().getEvents().enableAccounts(null);
            }
        }
    }

    @Override
    public void bringMainActivityToForeground(String intentAction) {
        Log.d(LOG_TAG, "bringMainActivityToForeground: mMainActivityState = " + mMainActivityState);
        // Passes no extras, so the launch carries at most the given action.
        showMainActivity(intentAction, null);
    }
    
    @Override
    public synchronized void setStartedActivity(EBriaActivity activity, String extras) {
        if(activity == null) {
            mLastActivity = null;
        }
     else {
        mLastActivity = new Pair<IUIController.EBriaActivity, String>(activity, extras);
    }
    }
    @Override
    public synchronized Pair<IUIController.EBriaActivity, String> getLastActivity() {
        return mLastActivity;
    }
    
    @Override
    public synchronized BaseScreen getCallScreenInstance() {
        return mCallScreen;
    }

    @Override
    public synchronized void setCallScreenInstance(BaseScreen callScreen) {
        mCallScreen = callScreen;
    }
    
    @Override
    public void showMainActivity(String intentAction, Bundle intentExtras) {
        // Launches only when the main activity is Stopped or Destroyed; in any other state the
        // call does nothing and intentAction and intentExtras are dropped.
        if (mMainActivityState == EActivityState.Stopped || mMainActivityState == EActivityState.Destroyed) {
            // The v2 UI has PhoneActivity as its main activity.
            Class<?> main = mController.getSettingsCtrl().getEvents().getBool(ESetting.UseNewWindowManager) ? PhoneActivity.class : MainActivity.class;
            ComponentName comp = new ComponentName(getContext(), main.getName());
            Intent intent = new Intent().setComponent(comp);
            // The context comes from the controller and need not be an Activity, and Android
            // requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // FLAG_ACTIVITY_CLEAR_TASK exists only from API level 11 (Honeycomb), so it is added
            // only there; older devices get NEW_TASK and REORDER_TO_FRONT alone.
            if (Utils.getApiLevel() >= Build.VERSION_CODES.HONEYCOMB) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            if (intentAction != null) {
                intent.setAction(intentAction);
            }
            if (intentExtras != null) {
                intent.putExtras(intentExtras);
            }
            try {
                getContext().startActivity(intent);
            }
            catch(Exception e) {
                // A failed launch is reported through Log.fail instead of being thrown to the
                // caller.
                Log.fail(LOG_TAG, "showMainActivity: Unable to find explicit activity class!", e);
            }
        }

    }

    @Override
    public EActivityState getMainActivityState() {
        return mMainActivityState;
    }

    @Override
    public void setMainActivityState(EActivityState newState) {
        // Not synchronized, unlike the last-activity and call-screen accessors; showMainActivity
        // reads the field without a lock.
        Log.d(LOG_TAG, "setMainActivityState: new state = " + newState);
        mMainActivityState = newState;
    }
    @Override
    public int getScreenClassId() {
        return mScreenClassId;
    }
    @Override
    public void setScreenClassId(int aScreenClassId) {
        mScreenClassId = aScreenClassId;
    }

    @Override
    public MainActivity getMainActivity() {
        return mMainActivity;
    }

    @Override
    public void setMainActivity(MainActivity mainActivity) {
        mMainActivity = mainActivity;
    }

    @Override
	public void showNotification(int dialogId, SimpleNotification notif){

		// With no main activity the notification is only stored, and getNotificationsToShow hands
		// it out later; nothing in this class shows it again by itself.
		if ( mMainActivity == null )
		{
		    // Keep the notification until the main activity is available;
		    // a registration state change is flagged as a background alert.
			if (dialogId == R.id.dlgIdRegisterStateChange){
                notif.mForBGAlert = true;
            }
			mNotificationsToShow = notif;
		}
		else
		{
			try
			{
				// A previously shown dialog is dismissed first so only one notification dialog is
				// visible; a failure while dismissing is logged and does not stop the new dialog.
				if ((mAlertDialog != null) && mAlertDialog.isShowing()) 
				{ 
					mAlertDialog.dismiss(); 
				}
			} catch (Exception e) 
			{
				Log.d(LOG_TAG, "showNotification: exception while trying to dismiss previous notification - "+e);		  
			}
			// The pending notification is cleared only here, when some notification is actually
			// shown.
			mNotificationsToShow = null;
			// Uses the notification's mForBGAlert, which the no-activity branch sets for register
			// state changes.
			mAlertDialog = mMainActivity.createNotificationDialog(notif.mNotificationTitle, notif.mNotificationMessage, notif.mForBGAlert);
			getDialogUICBase().getUICtrlEvents().show(mAlertDialog);
		}
	}
	
	@Override
	public SimpleNotification getNotificationsToShow()
	{
		// Returns the pending notification without clearing it, so repeated calls return the same
		// object until showNotification shows a dialog.
		return mNotificationsToShow;
	}

    @Override
    public IUIBaseType.AirWatchInterface getAirWatchUICBase() {
        return ((IUIBaseType.AirWatchInterface) getSpecUICtrl(AirWatchUiController.class));
    }

    @Override
    public void registerCallInterceptReceiver(){
        Log.d(LOG_TAG,"registerCallInterceptReceiver");
        // Each call makes and registers a new receiver for the outgoing-call broadcast and
        // replaces the field.
        mBrodcastRecCallIntercept = new CallInterceptBroadcastReceiver(this);
        IntentFilter intentFilter = new IntentFilter("android.intent.action.NEW_OUTGOING_CALL");
        getContext().registerReceiver(mBrodcastRecCallIntercept,intentFilter);

    }

    private void unregisterCallInterceptReceiver(){
        Log.d(LOG_TAG,"unregisterCallInterceptReceiver");
        // Does nothing when registerCallInterceptReceiver was never called; the field is not
        // cleared after unregistering.
        if(mBrodcastRecCallIntercept != null){
            getContext().unregisterReceiver(mBrodcastRecCallIntercept);
        }
    }

}
