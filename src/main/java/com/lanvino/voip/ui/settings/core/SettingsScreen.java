/*
 * Shows the settings list through a SettingsListAdapter and keeps it current as controller events
 * arrive. The constructor subscribes to settings and billing, and to call management, E911 and
 * provisioning only when their feature flags are on; onDestroy detaches from the same observables
 * by reading those flags again. SSM and remote sync observers are attached in onStart and detached
 * in onStop, so they only report while the screen is started. Most callbacks end in
 * refreshListAdapter, which re-syncs the adapter's data and then redraws the list.
 */
package com.lanvino.voip.ui.settings.core;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.ssm.ISsmControllerObserver;
import com.lanvino.common.controller.ssm.SsmUpdate;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlObserver;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlActions;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlObserver;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlObserver;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserverCallMgmt;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SettingsScreen extends AbstractSettingsScreen
		implements IBillingUiCtrlObserver, AdapterView.OnItemSelectedListener,
		ISettingsUiObserver, ICallManagementUICtrlObserver,IE911AddressManagementUICtrlObserver,
		IProvisioningUiCtrlObserverCallMgmt,
		ISsmControllerObserver, IRemoteSyncCtrlObserver {

	/**
	 * The constructor dereferences this field right after super(mainActivity), so it must already
	 * be populated by then.
	 */
	@Inject(back = ESetting.ColorSelection, id = R.id.settings_screen_list)
	private ListView mListView;
	
	/**
	 * Looked up once by name in the constructor and read on each isAboutAppendAppName call.
	 */
	private IGuiKey					mAboutAppendAppNameGuiKey;
	
	private SettingsListAdapter mSettingsListAdapter;
	
	public SettingsScreen(MainActivity mainActivity) {
		super(mainActivity);
		// Subscribes to two setting groups only; onSettingsChanged narrows this further to two
		// specific settings.
		getSettingsUICtrl().attachObserver(this, new ESettingGroup[] { ESettingGroup.SettingsData, ESettingGroup.CallForwarding });
		mAboutAppendAppNameGuiKey = getSettingsUICtrl().getGuiKeyMap().getGuiKeyByName("AboutAppendAppName");
		
		// The adapter is synchronized before it is handed to the list, so the first layout already
		// shows current data.
		mSettingsListAdapter = new SettingsListAdapter(mainActivity, this);
		mSettingsListAdapter.synchronizeViewWithData();
		// Item clicks go to the adapter, while selection events come to this screen, whose
		// handlers do nothing.
		mListView.setOnItemClickListener(mSettingsListAdapter);
		mListView.setAdapter(mSettingsListAdapter);
		mListView.setOnItemSelectedListener(this);
		getMainActivity().getUIController().getBillingUICBase().getObservable().attachObserver(this);
		
		// Each optional subscription here is matched by a detach in onDestroy under the same flag.
		if (getSettingsUICtrl().getBool(ESetting.FeatureRogersCallManagement)) {
			getMainActivity().getUIController().getCallManagementUICBase().getObservable().attachObserver(this);
		}
		if (getSettingsUICtrl().getBool(ESetting.FeatureRogersE911Address)) {
			getMainActivity().getUIController().getE911AddressManagementUICBase().getObservable().attachObserver(this);	
		}
		if (getSettingsUICtrl().getBool(ESetting.FeatureProvisioning)) {
			getMainActivity().getUIController().getProvisioningUICBase().getObservable().attachObserver(this);
		}
		((TextView) mToolbar.findViewById(R.id.screen_toolbar_title)).setText(R.string.tSettings);
	}
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.settings_screen;
	}
	
	@Override
	public EScreen getScreen() {
		return EScreen.SettingsScreen;
	}
	
	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Settings;
	}
	
	@Override
	protected void onCreate() {
		super.onCreate();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Attached per start and detached in onStop, so background SSM or sync events cause no
		// refresh while the screen is stopped.
		Observables.get().ssm.attachObserver(this);
		Observables.get().remoteSync.attachObserver(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Closes any dialogs the adapter opened, so none stay on screen once this screen stops.
		if (mSettingsListAdapter != null)
			mSettingsListAdapter.dismissAllDialogs();
		Observables.get().ssm.detachObserver(this);
		Observables.get().remoteSync.detachObserver(this);
	}
	
	@Override
	protected void onDestroy() {
		getMainActivity().getUIController().getBillingUICBase().getObservable().detachObserver(this);
		getMainActivity().getUIController().getSettingsUICBase().getObservable().detachObserver(this);

		// The flags are read again here, and each detach mirrors the attach done in the
		// constructor.
		if (getSettingsUICtrl().getBool(ESetting.FeatureRogersCallManagement)) {
			getMainActivity().getUIController().getCallManagementUICBase().getObservable().detachObserver(this);
		}
		if (getSettingsUICtrl().getBool(ESetting.FeatureRogersE911Address)) {
			getMainActivity().getUIController().getE911AddressManagementUICBase().getObservable().detachObserver(this);	
		}
		if (getSettingsUICtrl().getBool(ESetting.FeatureProvisioning)) {
			getMainActivity().getUIController().getProvisioningUICBase().getObservable().detachObserver(this);
		}
		// The base teardown runs only after all observers are detached, so no callback reaches a
		// destroyed screen through these observables.
		super.onDestroy();
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		refreshListAdapter();
	}

	/**
	 * Nothing is saved or restored; the list is rebuilt from controller data whenever the adapter
	 * is synchronized.
	 */
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aState) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {
	}

	/**
	 * The order matters: the adapter must pull fresh data before notifyDataSetChanged, or the list
	 * would redraw with stale rows.
	 */
	public void refreshListAdapter() {
		mSettingsListAdapter.synchronizeViewWithData();
		mSettingsListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns false when no visibility is stored for the key, and also for any value other than
	 * Enabled.
	 */
	public Boolean isAboutAppendAppName() {
		EGuiVisibility guiVis = getSettingsUICtrl().getGuiVisibility(mAboutAppendAppNameGuiKey);
		return (guiVis != null && guiVis == EGuiVisibility.Enabled);
	}
	
	private void setupActiveRuleIndicator() {
		refreshListAdapter();
	}

	@Override
	public void onItemPurchasedStateChange(EBillingItem aItem, boolean aPurchased) {
		Log.d("MoreTab.onItemPurchaseStateChanged", aItem.name() + ", purchased: " + aPurchased);

		// The codec purchase only changes what the list shows, so a refresh is enough.
		if (aItem == EBillingItem.G729Codec) {
			refreshListAdapter();
		} else if (aItem == EBillingItem.IMPSFeature) {
			// The messaging category, IM presence and SMS preference keys are set together: all
			// Enabled when the feature is purchased, all Hidden otherwise, and written in a single
			// setGuiVisibilities call.
			refreshListAdapter();
			// setup chat GUI visibilities
			Map<IGuiKey, EGuiVisibility> guiVisibilities = new HashMap<IGuiKey, EGuiVisibility>();
			IGuiKeyMap gkm = getSettingsUICtrl().getGuiKeyMap();
			if(aPurchased) {
				guiVisibilities.put(gkm.getGuiKeyByPrefName(LocalString.getStr(R.string.MessagingCateg_PrefKey)), EGuiVisibility.Enabled);
				guiVisibilities.put(gkm.getGuiKeyByPrefName(LocalString.getStr(R.string.GlobalIMPres_PrefKey)), EGuiVisibility.Enabled);
				guiVisibilities.put(gkm.getGuiKeyByPrefName(LocalString.getStr(R.string.GlobalSMS_PrefKey)), EGuiVisibility.Enabled);
				getSettingsUICtrl().setGuiVisibilities(guiVisibilities);
			}
			else {
				guiVisibilities.put(gkm.getGuiKeyByPrefName(LocalString.getStr(R.string.MessagingCateg_PrefKey)), EGuiVisibility.Hidden);
				guiVisibilities.put(gkm.getGuiKeyByPrefName(LocalString.getStr(R.string.GlobalIMPres_PrefKey)), EGuiVisibility.Hidden);
				guiVisibilities.put(gkm.getGuiKeyByPrefName(LocalString.getStr(R.string.GlobalSMS_PrefKey)), EGuiVisibility.Hidden);
				getSettingsUICtrl().setGuiVisibilities(guiVisibilities);
			}
		}
		else if (aItem == EBillingItem.BroadWorksFeature) {
			Log.d("MoreTab.onItemPurchaseStateChanged", "FeatureBroadWorks updated.");
			refreshListAdapter();
		}
	}

	@Override
	public void onBillingNotificationPending() {
		
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {	
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public void onSettingsChanged(Set<ESetting> settings) {
		// Other changes within the subscribed groups are ignored; for example, a set holding only
		// ColorSelection causes no refresh.
		if (settings.contains(ESetting.GuiVisibilities) 
				|| settings.contains(ESetting.ForwardCalls)) {
			refreshListAdapter();
		}
	}

	@Override
	public void onActiveRuleUpdated(boolean isFromTitleHash) {
		// The list is refreshed first. A title-hash update then refreshes every item except the
		// controller's current call management item, leaving that one as it is; any other update
		// refreshes them all.
		setupActiveRuleIndicator();
		if(isFromTitleHash) {
			mSettingsListAdapter.refreshAllExceptCurrent(getMainActivity().getUIController().getCallManagementUICBase().getUICtrlEvents().getCallManagementItem());
		}
		else {
			mSettingsListAdapter.refreshAll();
		}
	}

	@Override
	public void onRefreshWebview(CallManagementItem aCallManagementItem) {
			mSettingsListAdapter.refreshWebview(aCallManagementItem);
	}

	@Override
	public void onE911AddressUpdated() {
		// This callback only arrives when the E911 feature flag was set at construction.
		ICallManagementUICtrlActions _callManagementUICtrl =
				getMainActivity().getUIController().getCallManagementUICBase().getUICtrlEvents();
		// Either lookup may return null; in that case nothing is refreshed.
		if(_callManagementUICtrl != null) {
			CallManagementItem cmItem = _callManagementUICtrl.getItem("call_management_911");
			if(cmItem != null) {
				mSettingsListAdapter.refreshWebview(cmItem);
			}
		}
	}

	@Override
	public void onE911WebViewDisplayRequested() {

	}

	@Override
	public void onProvisioningError(ProvisioningError aProvisioningError) {
	}

	@Override
	public void showRegEventDialog() {
			
	}

	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState state) {
		// Only logout clears the adapter's web views; every other login state is ignored.
		if(EProvisioningLoginState.LoggedOut == state) {
			mSettingsListAdapter.clearWebViews();
		}
	}
	

	@Override
	public void onSsmUpdate(SsmUpdate aUpdate) {
		// Only updates with SSM id 0 refresh the list; an update with id 3, for example, is
		// dropped.
		if (aUpdate.getSsmId() == 0)
			refreshListAdapter();
	}

	/**
	 * Every remote sync callback refreshes the list, whatever the error code or message.
	 */
	@Override
	public void onSyncError(String errCode, String errMsg) {
		refreshListAdapter();
	}
	
	@Override
	public void onConnected() {
		refreshListAdapter();
	}
	
	@Override
	public void onDisconnected() {
		refreshListAdapter();
	}
	
	@Override
	public void onSyncAccountsDisabled() {
		refreshListAdapter();
	}
}
