/*
 * Defines the top-level controller facade that Observables reaches through the events side of an
 * RCtrlBase. It starts the feature controllers, supplies an Android Context and routes coordinated
 * events to a listener. It also hands out each feature controller as an IRealCtrlBase typed by an
 * observer interface and by the interface carrying that controller's calls. Observables reads
 * getObservable() from most of these getters to fill its typed fields. The remaining methods cover
 * DTMF tones, volume handling, intercepted calls and storage switching.
 */
package com.lanvino.common.controller;

import android.content.Context;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.airwatch.IAirWatchController;
import com.lanvino.common.controller.airwatch.IAirWatchControllerObserver;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlObserver;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.callhead.ICallHeadCtrlActions;
import com.lanvino.common.controller.callhead.ICallHeadCtrlObserver;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlEvents;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlObserver;
import com.lanvino.common.controller.callmonitor.ICallMonitorActions;
import com.lanvino.common.controller.callmonitor.ICallMonitorObserver;
import com.lanvino.common.controller.callmonitor.blf.IBusyLampFieldCtrlActions;
import com.lanvino.common.controller.callmonitor.blf.IBusyLampFieldCtrlObserver;
import com.lanvino.common.controller.callmonitor.sca.ISharedCallAppearanceCtrlActions;
import com.lanvino.common.controller.callmonitor.sca.ISharedCallAppearanceCtrlObserver;
import com.lanvino.common.controller.collaboration.ICollaborationActions;
import com.lanvino.common.controller.collaboration.ICollaborationObserver;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlEvents;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlObserver;
import com.lanvino.common.controller.contact.discovery.IContactDiscoveryCtrlActions;
import com.lanvino.common.controller.contact.discovery.IContactDiscoveryCtrlObserver;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlObserver;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlEvents;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlObserver;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.dialog.IDialogCtrlActions;
import com.lanvino.common.controller.dialog.IDialogCtrlObserver;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlEvents;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlObserver;
import com.lanvino.common.controller.gooddynamics.IGoodController;
import com.lanvino.common.controller.gooddynamics.IGoodControllerObserver;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlActions;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlObserver;
import com.lanvino.common.controller.image.IImageCtrlActions;
import com.lanvino.common.controller.image.IImageCtrlObserver;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.ILicenseCtrlObserver;
import com.lanvino.common.controller.migrate.IMigrateCtrlActions;
import com.lanvino.common.controller.migrate.IMigrateCtrlObserver;
import com.lanvino.common.controller.nabsync.INabSyncCtrlActions;
import com.lanvino.common.controller.nabsync.INabSyncCtrlObserver;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.notifications.INotificationsController;
import com.lanvino.common.controller.notifications.INotificationsControllerObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.push.IPushCtrlObserver;
import com.lanvino.common.controller.quicksettings.IQuickSettingsTileCtrlActions;
import com.lanvino.common.controller.quicksettings.IQuickSettingsTileCtrlObserver;
import com.lanvino.common.controller.rcomm.capability.IRcsCapabilityCtrlActions;
import com.lanvino.common.controller.rcomm.capability.IRcsCapabilityCtrlObserver;
import com.lanvino.common.controller.rcomm.filetransfer.IFileTransferCtrlActions;
import com.lanvino.common.controller.rcomm.filetransfer.IFileTransferCtrlObserver;
import com.lanvino.common.controller.rcomm.provisioning.IRcsProvisioningCtrlActions;
import com.lanvino.common.controller.rcomm.provisioning.IRcsProvisioningCtrlObserver;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlObserver;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlActions;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlObserver;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlObserver;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlObserver;
import com.lanvino.common.controller.ssm.ISsmController;
import com.lanvino.common.controller.ssm.ISsmControllerObserver;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uiframework.presenters.CoordinatedEventListener;

/**
 * Observables calls most getters below inside its constructor, chaining getObservable() on each
 * result. Every such getter must already return a non-null controller when Observables.get() first
 * runs, or construction fails with a NullPointerException.
 */
public interface IController {
	/**
	 * Takes nothing and returns nothing, so any result of starting the controllers reaches callers
	 * only through observers or through later getter calls.
	 */
	void startControllers();
	
	/**
	 * Gives callers the Android Context the controllers run against, for system services and
	 * resources.
	 */
	Context getContext();
	
	void setCoordinatedEventListener(@Nullable CoordinatedEventListener coordinatedEventListener);

	/**
	 * In each getter the first type argument is the observer interface, whose IObservable
	 * Observables stores. The second is the interface carrying the controller's calls, named
	 * Events or Actions for most controllers.
	 */
	IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> getPhoneCtrl();
	IRealCtrlBase<IPresenceCtrlObserver, IPresenceCtrlEvents> getPresenceCtrl();
	IRealCtrlBase<IVideoCtrlObserver, IVideoCtrlEvents> getVideoCtrl();
	IRealCtrlBase<ICallManagementCtrlObserver, ICallManagementCtrlEvents> getCallManagementCtrl();
	/**
	 * Here the second type argument is the controller interface IGoodController itself rather than
	 * an Events or Actions interface. getSsmController, getAirWatchCtrl and
	 * getNotificationController follow the same pattern.
	 */
	IRealCtrlBase<IGoodControllerObserver, IGoodController> getGoodController();
	IRealCtrlBase<IRemoteSyncCtrlObserver, IRemoteSyncCtrlActions> getRemoteSyncCtrl();

	/**
	 * Observables stores this observable in its accounts field. Like every getter it reads, this
	 * one is called once per Observables construction, not on each access.
	 */
	IRealCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> getAccountsCtrl();
	IRealCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> getSettingsCtrl();
	IRealCtrlBase<IBWServiceMgtCtrlObserver, IBWServiceMgtCtrlActions> getBWServiceMgtCtrl();
	IRealCtrlBase<ILicenseCtrlObserver, ILicenseCtrlActions> getLicenseCtrl();
	IRealCtrlBase<IProvisioningCtrlObserver, IProvisioningCtrlActions> getProvisioningCtrl();
	IRealCtrlBase<INabSyncCtrlObserver, INabSyncCtrlActions> getNabSyncCtrl();
	IRealCtrlBase<IBillingCtrlObserver, IBillingCtrlActions> getBillingCtrl();
	IRealCtrlBase<IImCtrlObserver, IImCtrlEvents> getImCtrl();
	IRealCtrlBase<IContactsCtrlObserver, IContactsCtrlEvents> getContactsCtrl();
	IRealCtrlBase<IBuddyCtrlObserver, IBuddyCtrlEvents> getBuddyCtrl();
	IRealCtrlBase<IBWContactCtrlObserver, IBWContactCtrlEvents> getBWContactCtrl();
	IRealCtrlBase<IGenbandContactCtrlObserver, IGenbandContactCtrlEvents> getGenbandContactCtrl();
	IRealCtrlBase<ILdapContactCtrlObserver, ILdapContactCtrlEvents> getLdapContactCtrl();
	/**
	 * getBroadWorksCommLogCtrl and getLocalCommLogCtrl share the same observer and events types,
	 * so only the getter tells them apart. Observables keeps their observables in the separate
	 * fields broadWorksCommLog and localCommLog.
	 */
	IRealCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> getBroadWorksCommLogCtrl();
	IRealCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> getLocalCommLogCtrl();
	IRealCtrlBase<IE911AddressManagementCtrlObserver, IE911AddressManagementCtrlEvents> getE911AddressCtrl();
	IRealCtrlBase<IMigrateCtrlObserver, IMigrateCtrlActions> getMigrateCtrl();
	IRealCtrlBase<IDialogCtrlObserver, IDialogCtrlActions> getDialogCtrl();
	IRealCtrlBase<IImageCtrlObserver, IImageCtrlActions> getImageCtrl();	
	IRealCtrlBase<ISmsSyncCtrlObserver, ISmsSyncCtrlActions> getSmsSyncCtrl();
	IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> getNetworkCtrl();
	/**
	 * Observables stores this observable in its ssm field, one of the last assignments in init.
	 */
	IRealCtrlBase<ISsmControllerObserver, ISsmController> getSsmController();
	
	IRealCtrlBase<IAnalyticsCtrlObserver, IAnalyticsCtrlActions> getAnalyticsCtrl();
	/**
	 * Observables.init reads neither this getter nor getAirWatchCtrl, so Observables offers no
	 * field for them. Observers of these two controllers are registered through the returned
	 * IRealCtrlBase directly.
	 */
	IRealCtrlBase<IQuickSettingsTileCtrlObserver, IQuickSettingsTileCtrlActions> getQuickSettingsTileController();
	IRealCtrlBase<IRcsCapabilityCtrlObserver, IRcsCapabilityCtrlActions> getRcsCapabilityCtrl();
	IRealCtrlBase<IFileTransferCtrlObserver, IFileTransferCtrlActions> getFileTransferCtrl();
	IRealCtrlBase<IRcsProvisioningCtrlObserver, IRcsProvisioningCtrlActions> getRcsProvisioningCtrl();
	IRealCtrlBase<IPushCtrlObserver, IPushCtrlActions> getPushCtrl();

	/**
	 * Maps one int code to another. The interface fixes no range for either value, so valid inputs
	 * and the result for an unknown digit depend on the implementation.
	 */
	int getDtmfCode(int dtmfDigitCode);

	/**
	 * The single-argument form passes no amplitude. The overload below adds one, so callers choose
	 * an overload rather than passing a special amplitude value.
	 */
	void playDTMF(int keyCode);

	/**
	 * The amplitude is a raw int with no range stated by this interface.
	 */
	void playDTMF(int keyCode, int amplitude);

	/**
	 * Receives the current volume from the caller instead of reading it, and returns an int result
	 * for the caller to act on.
	 */
	int handleVolumeChange(int direction, int currVolume);

	void callIntercepted(String number);
	
	void switchStorage(boolean b);

	IRealCtrlBase<IContactDiscoveryCtrlObserver, IContactDiscoveryCtrlActions> getContactDiscoveryCtrl();

	IRealCtrlBase<IRemoteDebugCtrlObserver, IRemoteDebugCtrlActions> getRemoteDebugCtrl();
	
	IRealCtrlBase<ICallHeadCtrlObserver, ICallHeadCtrlActions> getCallHeadCtrl();
	
	IRealCtrlBase<IBusyLampFieldCtrlObserver, IBusyLampFieldCtrlActions> getBusyLampFieldCtrl();
	
	/**
	 * Observables calls this exact method name when filling its sca field, so renaming the method
	 * means changing both files.
	 */
	IRealCtrlBase<ISharedCallAppearanceCtrlObserver, ISharedCallAppearanceCtrlActions> getSharedCallAppearenceCtrl();
	
	IRealCtrlBase<ICallMonitorObserver, ICallMonitorActions> getCallMonitorCtrl();
	
	/**
	 * Observables does not read this getter.
	 */
	IRealCtrlBase<IAirWatchControllerObserver, IAirWatchController> getAirWatchCtrl();
	
	IRealCtrlBase<INotificationsControllerObserver, INotificationsController> getNotificationController();
	
	/**
	 * Observables stores this observable in its collaboration field.
	 */
	IRealCtrlBase<ICollaborationObserver, ICollaborationActions> getCollaborationCtrl();
}
