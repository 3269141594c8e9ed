/*
 * Declares the contract of a central UI controller that extends IUIControllerBase. It tracks the
 * main activity and its lifecycle state, the last activity started together with a requester name,
 * and the current call screen. It hands out one feature-specific controller for each IUIBaseType
 * area. It also covers app foreground and background transitions, notifications, DTMF tones,
 * saving and restoring per-screen state, and teardown. The nested EBriaActivity enum ties symbolic
 * activity constants to their Activity classes.
 */
package com.lanvino.voip.uicontroller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.uicf.IUIControllerBase;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.SplashScreenActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.helpers.CallSelectActivity;
import com.lanvino.voip.ui.helpers.WebViewActivity;
import com.lanvino.voip.ui.settings.bw.ServiceMgtActivity;
import com.lanvino.voip.uicontroller.tab.SimpleNotification;

public interface IUIController extends IUIControllerBase {

	/**
	 * Each constant wraps an Activity class and caches its simple and canonical names once, when
	 * the constant is constructed, so the getters return stored strings instead of reflecting on
	 * every call.
	 */
	public enum EBriaActivity {
		SPLASH(SplashScreenActivity.class),
		MAIN(MainActivity.class),
		CALL_SELECT(CallSelectActivity.class),
		/**
		 * The class comes from a static method call rather than a class literal, so it is resolved
		 * when the enum is initialized.
		 */
		WEB(WebViewActivity.getIntentClass()),
		BROADWORKS(ServiceMgtActivity.class),
		;

		private Class<? extends Activity> mClass;
		private String mName;
		private String mFullName;

		EBriaActivity(Class<? extends Activity> cls){
			mClass = cls;
			mName = mClass.getSimpleName();
			// getCanonicalName returns null for local or anonymous classes, so getFullName would
			// return null if such a class were ever passed in.
			mFullName = mClass.getCanonicalName();
		}

		public String getName() {
			return mName;
		}

		public String getFullName() {
			return mFullName;
		}

		public Class<? extends Activity> getActivityClass() {
			return mClass;
		}

		/**
		 * Returns the cached simple class name, for example "MainActivity" for MAIN, rather than
		 * the constant name "MAIN" that Enum.toString would give.
		 */
		@Override
		public String toString()
		{
			return mName;
		}
	}
	
	void setScreenClassId( int id );
	int getScreenClassId();
	
	MainActivity getMainActivity();
	void setMainActivity( MainActivity mainActivity );

	EActivityState getMainActivityState();
	void setMainActivityState( EActivityState newState );

	/**
	 * The Pair returned by getLastActivity has the same two types as these parameters, with the
	 * activity first and the string second.
	 */
	void setStartedActivity(EBriaActivity activity, String requesterName);
	Pair<EBriaActivity, String> getLastActivity();

	BaseScreen getCallScreenInstance();
	void setCallScreenInstance(BaseScreen callScreen);
	
	IUIBaseType.VideoInterface getVideoUICBase();
	IUIBaseType.Accounts getAccountsUICBase();
	IUIBaseType.Phone getPhoneUICBase();
	IUIBaseType.Contacts getContactsUICBase();
	IUIBaseType.CallManagementinterface getCallManagementUICBase();
	IUIBaseType.CallHead getCallHeadUICBase();
	IUIBaseType.StatusBar getStatusBarUICBase();
	IUIBaseType.BWContact getBWContactUICBase();
	IUIBaseType.GenbandContact getGenbandContactUICBase();
	IUIBaseType.Im getImUICBase();
	IUIBaseType.Widget getWidgetUICBase();
	IUIBaseType.BuddyInterface getBuddyUICBase();
	IUIBaseType.PushInterface getPushUICBase();

	IUIBaseType.NabSyncInterface getNabSyncUICBase();
	IUIBaseType.SmsSyncInterface getSmsSyncUICBase();
	IUIBaseType.Settings getSettingsUICBase();
	IUIBaseType.LdapContact getLdapContactUICBase();
	IUIBaseType.Provisioning getProvisioningUICBase();
	IUIBaseType.RcsProvisionInterface getRcsProvisioningUICBase();
	IUIBaseType.WebViewUI getWebViewUICBase();
	IUIBaseType.DialogInterface getDialogUICBase();
	IUIBaseType.BWServiceMgt getBWServiceMgtUICBase();
	IUIBaseType.CommLog getLogUICBase();
	IUIBaseType.ImageInterface getImageUICBase();
	IUIBaseType.PresenceInterface getPresenceUICBase();
	IUIBaseType.Billing getBillingUICBase();
	IUIBaseType.License getLicenseUICBase();
	IUIBaseType.E911AddressManagement getE911AddressManagementUICBase();
	IUIBaseType.AnalyticsInterface getAnalyticsUICBase();
	IUIBaseType.MoreTab getMoreTabUICBase();
	IUIBaseType.AirWatchInterface getAirWatchUICBase();
	IUIBaseType.RemoteDebug getRemoteDebugUICBase();

	Context getContext();

	void showMainActivity(String tab, Bundle extras);
	void bringMainActivityToForeground(String tab);

	void apkGoesToForeground();
	void apkGoesToBackground(boolean appWasInBackground);
	
	
	SimpleNotification getNotificationsToShow();

	void playDTMF( int button );
	
	public void showNotification(int id, SimpleNotification simpleNotification);

	/**
	 * Both methods take a ScreenStateStorage.ScreenKey, which identifies the state being saved or
	 * restored.
	 */
	public ScreenStateStorage.ScreenState restoreScreenState(ScreenStateStorage.ScreenKey screenKey);
	public void saveScreenState(ScreenStateStorage.ScreenKey screenKey, ScreenStateStorage.ScreenState stateToSave);

	void registerCallInterceptReceiver();

	void shutdown();
	void close();
	
}
