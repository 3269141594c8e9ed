/*
 * Gathers one typed binding per UI controller area as nested interfaces. Each of the thirty-two
 * entries fixes ISpecUICtrlBase's three type arguments to that area's observer interface, its
 * actions or events interface, and a state type nested in the second argument. The nested
 * interfaces declare no members of their own, so they act as named shorthands for those
 * parameterized types. Interfaces nested in an interface are implicitly public and static, so the
 * modifiers written here change nothing, and each semicolon after a body is an empty declaration.
 */
package com.lanvino.voip.uicontroller;

import com.lanvino.common.uicf.ISpecUICtrlBase;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.airwatch.IAirWatchUiController;
import com.lanvino.voip.uicontroller.airwatch.IAirWatchUiControllerObserver;
import com.lanvino.voip.uicontroller.analytics.IAnalyticsUICtrlActions;
import com.lanvino.voip.uicontroller.analytics.IAnalyticsUICtrlObserver;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlActions;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlObserver;
import com.lanvino.voip.uicontroller.callhead.ICallHeadUiCtrlEvents;
import com.lanvino.voip.uicontroller.callhead.ICallHeadUiCtrlObserver;
import com.lanvino.voip.uicontroller.calllog.ICallLogUiCtrlEvents;
import com.lanvino.voip.uicontroller.calllog.ICallLogUiCtrlObserver;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlActions;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.bw.IBWContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.bw.IBWContactUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.ldap.ILdapContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.ldap.ILdapContactUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlObserver;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlActions;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlObserver;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.im.IImUICtrlObserver;
import com.lanvino.voip.uicontroller.im.rogers.ISmsSyncUICtrlEvents;
import com.lanvino.voip.uicontroller.im.rogers.ISmsSyncUICtrlObserver;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.image.IImageUICtrlObserver;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlObserver;
import com.lanvino.voip.uicontroller.more_tab.IMoreTabUiCtrlEvents;
import com.lanvino.voip.uicontroller.more_tab.IMoreTabUiCtrlObserver;
import com.lanvino.voip.uicontroller.nabsync.INabSyncUICtrlActions;
import com.lanvino.voip.uicontroller.nabsync.INabSyncUICtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.presence.IPresenceUIActions;
import com.lanvino.voip.uicontroller.presence.IPresenceUIObserver;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserver;
import com.lanvino.voip.uicontroller.push.IPushUICtrlActions;
import com.lanvino.voip.uicontroller.push.IPushUICtrlObserver;
import com.lanvino.voip.uicontroller.rcomm.provisioning.IRcsProvisioningUICtrlActions;
import com.lanvino.voip.uicontroller.rcomm.provisioning.IRcsProvisioningUICtrlObserver;
import com.lanvino.voip.uicontroller.remotedebug.IRemoteDebugUICtrlActions;
import com.lanvino.voip.uicontroller.remotedebug.IRemoteDebugUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.bw.IBWServiceMgtUICtrlActions;
import com.lanvino.voip.uicontroller.settings.bw.IBWServiceMgtUICtrlObserver;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiControllerObserver;
import com.lanvino.voip.uicontroller.video.IVideoUICtrlEvents;
import com.lanvino.voip.uicontroller.video.IVideoUICtrlObserver;
import com.lanvino.voip.uicontroller.webview.IWebViewUICtrlEvents;
import com.lanvino.voip.uicontroller.webview.IWebViewUICtrlObserver;
import com.lanvino.voip.uicontroller.widget.IWidgetUICtrlActions;
import com.lanvino.voip.uicontroller.widget.IWidgetUICtrlObserver;

/**
 * This interface has no members besides the nested ones. Callers name an area by a qualified
 * reference such as IUIBaseType.Settings, and a new area is added with one more line in the same
 * three-argument form.
 */
public interface IUIBaseType {
	
	/**
	 * In every entry, the observer and the second argument come from one package, here
	 * uicontroller.settings. The state type is always reached through the second argument, as with
	 * IAccountsUiCtrlActions.EAccountsUiCtrlState on the next line.
	 */
	public static interface Settings extends ISpecUICtrlBase<ISettingsUiCtrlObserver, ISettingsUiCtrlActions, ISettingsUiCtrlActions.ESettingsUiCtrlState>{};
	public static interface Accounts extends ISpecUICtrlBase<IAccountsUiCtrlObserver, IAccountsUiCtrlActions, IAccountsUiCtrlActions.EAccountsUiCtrlState>{};
	/**
	 * Provisioning binds uicontroller.provisioning; RcsProvisionInterface further down binds
	 * rcomm.provisioning, so the two are separate types and not interchangeable.
	 */
	public static interface Provisioning extends ISpecUICtrlBase<IProvisioningUiCtrlObserver, IProvisioningUiCtrlActions, IProvisioningUiCtrlActions.EProvisioningUiState>{};
	/**
	 * StatusBar and AirWatchInterface are the two entries whose second argument has no Actions or
	 * Events suffix. It fills the same position, and the state type EStBarUIState is still nested
	 * in it.
	 */
	public static interface StatusBar extends ISpecUICtrlBase<INotificationsUiControllerObserver, INotificationsUiController, INotificationsUiController.EStBarUIState>{};
	/**
	 * CommLog takes its types from the calllog package, so the entry name does not match its
	 * package name.
	 */
	public static interface CommLog extends ISpecUICtrlBase<ICallLogUiCtrlObserver, ICallLogUiCtrlEvents, ICallLogUiCtrlEvents.ECallLogUIState>{};
	/**
	 * DialogInterface has the same simple name as android.content.DialogInterface, so a file that
	 * imports both must qualify one of them.
	 */
	public static interface DialogInterface extends ISpecUICtrlBase<IDialogUiCtrlObserver, IDialogUiCtrlActions, IDialogUiCtrlActions.EDialogUiState>{};
	public static interface E911AddressManagement extends ISpecUICtrlBase<IE911AddressManagementUICtrlObserver, IE911AddressManagementUICtrlActions, IE911AddressManagementUICtrlActions.E911AddressManagementUiState>{};
	public static interface License extends ISpecUICtrlBase<ILicenseUiCtrlObserver, ILicenseUiCtrlActions, ILicenseUiCtrlActions.ELicenseUiCtrlState>{};
	public static interface MoreTab extends ISpecUICtrlBase<IMoreTabUiCtrlObserver, IMoreTabUiCtrlEvents, IMoreTabUiCtrlEvents.EMoreTabUiCtrlState>{};
	public static interface Billing extends ISpecUICtrlBase<IBillingUiCtrlObserver, IBillingUiCtrlActions, IBillingUiCtrlActions.EBillingUiCtrlState>{};
	/**
	 * Im, like several entries, uses an interface named Events rather than Actions as the second
	 * argument; only the naming differs, and the argument position is the same.
	 */
	public static interface Im extends ISpecUICtrlBase<IImUICtrlObserver, IImUICtrlEvents, IImUICtrlEvents.EImUIState>{};
	/**
	 * Contacts binds the contact.local package; the other contact entries below bind sibling
	 * packages under uicontroller.contact.
	 */
	public static interface Contacts extends ISpecUICtrlBase<IContactsUICtrlObserver, IContactsUICtrlEvents, IContactsUICtrlEvents.EContactsUIState>{};
	public static interface BWContact extends ISpecUICtrlBase<IBWContactUICtrlObserver, IBWContactUICtrlEvents, IBWContactUICtrlEvents.EBWContactUIState>{};
	/**
	 * BWServiceMgt takes its types from settings.bw, not from the bw contact package bound on the
	 * line before.
	 */
	public static interface BWServiceMgt extends ISpecUICtrlBase<IBWServiceMgtUICtrlObserver, IBWServiceMgtUICtrlActions, IBWServiceMgtUICtrlActions.EBWServiceMgtUIState>{};
	public static interface GenbandContact extends ISpecUICtrlBase<IGenbandContactUICtrlObserver, IGenbandContactUICtrlEvents, IGenbandContactUICtrlEvents.EGenbandContactUIState>{};
	public static interface LdapContact extends ISpecUICtrlBase<ILdapContactUICtrlObserver, ILdapContactUICtrlEvents, ILdapContactUICtrlEvents.ELdapContactUIState>{};
	public static interface BuddyInterface extends ISpecUICtrlBase<IBuddyUICtrlObserver, IBuddyUICtrlEvents, IBuddyUICtrlEvents.EBuddyUIState>{};
	/**
	 * Presence and Phone use UI rather than UICtrl in their observer and second-argument names;
	 * only the names differ.
	 */
	public static interface PresenceInterface extends ISpecUICtrlBase<IPresenceUIObserver, IPresenceUIActions, IPresenceUIActions.EPresenceUIState>{};
	public static interface VideoInterface extends ISpecUICtrlBase<IVideoUICtrlObserver, IVideoUICtrlEvents, IVideoUICtrlEvents.EVideoUIState>{};
	public static interface ImageInterface extends ISpecUICtrlBase<IImageUICtrlObserver, IImageUICtrlActions, IImageUICtrlActions.EImageUIState>{};
	public static interface Phone extends ISpecUICtrlBase<IPhoneUIObserver, IPhoneUIEvents, IPhoneUIEvents.EPhoneUIState>{};
	/**
	 * The lowercase i in CallManagementinterface is part of the name, and every reference must
	 * spell it exactly this way.
	 */
	public static interface CallManagementinterface extends ISpecUICtrlBase<ICallManagementUICtrlObserver, ICallManagementUICtrlActions, ICallManagementUICtrlActions.ECallManagementUIState>{};
    /**
     * SmsSyncInterface takes its types from a subpackage of uicontroller.im, separate from the Im
     * entry above.
     */
    public static interface SmsSyncInterface extends ISpecUICtrlBase<ISmsSyncUICtrlObserver, ISmsSyncUICtrlEvents, ISmsSyncUICtrlEvents.ESmsSyncUIState>{};
	public static interface AnalyticsInterface extends ISpecUICtrlBase<IAnalyticsUICtrlObserver, IAnalyticsUICtrlActions, IAnalyticsUICtrlActions.EAnalyticsUIState>{};
	public static interface Widget extends ISpecUICtrlBase<IWidgetUICtrlObserver, IWidgetUICtrlActions, IWidgetUICtrlActions.EWidgetUICtrlState>{};
    public static interface CallHead extends ISpecUICtrlBase<ICallHeadUiCtrlObserver, ICallHeadUiCtrlEvents, ICallHeadUiCtrlEvents.ECallHeadUiState>{};
    /**
     * WebViewUI binds the uicontroller.webview package, which is a different package from the
     * ui.v2.settings.webview screens and presenters.
     */
    public static interface WebViewUI extends ISpecUICtrlBase<IWebViewUICtrlObserver, IWebViewUICtrlEvents, IWebViewUICtrlEvents.EWebViewUIState>{};
    public static interface NabSyncInterface extends ISpecUICtrlBase<INabSyncUICtrlObserver, INabSyncUICtrlActions, INabSyncUICtrlActions.ENabSyncUIState>{};
    public static interface RcsProvisionInterface extends ISpecUICtrlBase<IRcsProvisioningUICtrlObserver, IRcsProvisioningUICtrlActions, IRcsProvisioningUICtrlActions.ERcsProvisionUIState>{};
    public static interface PushInterface extends ISpecUICtrlBase<IPushUICtrlObserver, IPushUICtrlActions, IPushUICtrlActions.EPushUIState>{};
    public static interface RemoteDebug extends ISpecUICtrlBase<IRemoteDebugUICtrlObserver, IRemoteDebugUICtrlActions, IRemoteDebugUICtrlActions.ERemoteDebugUIState>{};
    /**
     * As with StatusBar, the second argument here is a controller interface without an Actions or
     * Events suffix, and the state type is nested in it.
     */
    public static interface AirWatchInterface extends ISpecUICtrlBase<IAirWatchUiControllerObserver, IAirWatchUiController, IAirWatchUiController.EAirWatchUIState>{};
}
