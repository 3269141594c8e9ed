/*
 * Builds and drives the settings menu list. synchronizeViewWithData rebuilds an ordered list of
 * item types from feature flags, GUI visibility config, license type and controller state. getView
 * renders one row per entry, and onItemClick maps the clicked type to a screen, activity, web
 * view, dialog or sign-out. mItems is the shared state behind count, position lookup, rendering
 * and click handling, so the list stays empty until synchronizeViewWithData has run. When the
 * call-management or E911 features are on at construction, the adapter also registers as an
 * observer and forwards their callbacks to the web view controller to refresh call-management
 * pages.
 */
package com.lanvino.voip.ui.settings.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.billing.BillingUtils;
import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.mdm.gd.appkinetics.AppKineticsHandler;
import com.lanvino.common.mdm.gd.exceptions.NoGoodServiceAppFoundException;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.helpers.WebViewActivity;
import com.lanvino.voip.ui.settings.bw.ServiceMgtActivity;
import com.lanvino.voip.ui.settings.other.AboutDialog;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlActions;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlObserver;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.webview.IWebViewUICtrlEvents;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class SettingsListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,ICallManagementUICtrlObserver, IE911AddressManagementUICtrlObserver
{
	
	private static final String TAG = SettingsListAdapter.class.getSimpleName();
	/**
	 * Display order of the rows; index i here is list position i. Each pass of
	 * synchronizeViewWithData clears it and adds each enum constant at most once, so a type never
	 * appears twice.
	 */
	private ArrayList<ESettingsListItemType> mItems = new ArrayList<ESettingsListItemType>();
	private MainActivity mMainActivity;
	private SettingsScreen mSettingsScreen;
	 /**
	  * Web view controller captured once in the constructor; every call-management web view open,
	  * refresh and clear goes through it.
	  */
	 private IWebViewUICtrlEvents mWebViewUICtrl;
	
	private AboutDialog mAboutDialog;
	
	/**
	 * Holds the most recent browser-handler or not-found dialog from the Help item in Good
	 * Dynamics builds, so dismissAllDialogs can close it; each new Help click overwrites the
	 * reference.
	 */
	private Dialog mGoodAppKineticsDialog;

	public SettingsListAdapter(MainActivity acx, SettingsScreen fragment)
	{
		mMainActivity = acx;
		mSettingsScreen = fragment;
		mWebViewUICtrl = mMainActivity.getUIController().getWebViewUICBase().getUICtrlEvents();
		// Observer registration depends on the flag values at construction time only; a flag
		// turned on later does not attach this adapter.
		if(mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureRogersCallManagement))
    	    mMainActivity.getUIController().getCallManagementUICBase().getObservable().attachObserver(this);
		if(mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureRogersE911Address))
    	    mMainActivity.getUIController().getE911AddressManagementUICBase().getObservable().attachObserver(this);
	}

	/**
	 * The order of the add calls below is the on-screen order. ABOUT is added unconditionally, so
	 * after this runs the list always has at least one row. The adapter does not notify the list
	 * itself, so callers must refresh the view after calling this.
	 */
	public void synchronizeViewWithData() {
		ISettingsUiCtrlActions settingsController = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		
		// A GUI key with no entry in this map yields null, which is not Hidden, so items whose key
		// is missing are shown.
		Map<IGuiKey, EGuiVisibility> s = ClientConfig.get().getGuiVisibilities();
		IGuiKeyMap map = ClientConfig.get().getGuiKeyMap();
		
		// Clearing first lets the method be called repeatedly without rows accumulating.
		mItems.clear();
		// The web tab needs both the flag and a URL; TextUtils.isEmpty also treats a null URL as
		// empty.
		if (settingsController.getBool(ESetting.FeatureShowWebTab) && !TextUtils.isEmpty(settingsController.getStr(ESetting.WebUrl)))
			mItems.add(ESettingsListItemType.EXTRA_ITEM);
		if (s.get(map.getGuiKey(R.string.Accounts_GuiKey)) != EGuiVisibility.Hidden)
			mItems.add(ESettingsListItemType.ACCOUNTS); 

		if (s.get(map.getGuiKey(R.string.UserPrefsScreen_PrefKey)) != EGuiVisibility.Hidden)
			mItems.add(ESettingsListItemType.PREFS);
		
		if (s.get(map.getGuiKey(R.string.AdvancedSettingsGlobalScreen_PrefKey)) != EGuiVisibility.Hidden)
			mItems.add(ESettingsListItemType.ADVANCED);
		
        if (settingsController.broadWorksEnabled()) {
            mItems.add(ESettingsListItemType.BROADWORKS);
        }
        
        
		EBaseLicenseType blt = LicenseUtil.getAppBaseLicenseType();
		
		// eTrial adds nothing. eFree and eAndroidMarket add the in-app purchase row only when
		// billing is available and its GUI key is not Hidden. Any other license type matches no
		// case and adds nothing.
		switch(blt) {
			case eTrial:
				//show everything. no need for in/app
				Log.d("Free/Trial mode. No need for licensing options");
				break;
			case eFree:
			case eAndroidMarket:
				if (BillingUtils.isBillingAvailable() &&
					s.get(map.getGuiKey(R.string.PremiumFeatures_GuiKey)) != EGuiVisibility.Hidden)
					mItems.add(ESettingsListItemType.IN_APP); 
				break;
		}
		// Show Do not disturb,Ring my Number,Forward My Calls.
		if(settingsController.getBool(ESetting.FeatureRogersCallManagement)){
			mItems.add(ESettingsListItemType.DND);
			mItems.add(ESettingsListItemType.FWD);
			mItems.add(ESettingsListItemType.RMN);
			mItems.add(ESettingsListItemType.BLOCKED);
		}
		
	if(settingsController.getBool(ESetting.FeatureRogersE911Address)){
			mItems.add(ESettingsListItemType.E911);
	}
		
		// HELP needs all three: the hide flag off, the GUI key not Hidden, and FeatureWebHelp on.
		if (!settingsController.getBool(ESetting.FeatureHideHelpScreen) && s.get(map.getGuiKey(R.string.Help_GuiKey)) != EGuiVisibility.Hidden)
		{
			if (settingsController.getBool(ESetting.FeatureWebHelp))
				mItems.add(ESettingsListItemType.HELP);
		}
		
		if(settingsController.remoteDebugEnabled()){
			mItems.add(ESettingsListItemType.HELP_DESK);
		}
		
		mItems.add(ESettingsListItemType.ABOUT);

		if (settingsController.getBool(ESetting.FeatureSocialMediaShare))
			mItems.add(ESettingsListItemType.SHARE);
		
		if (settingsController.getBool(ESetting.ShowLogOutOnSettingsAndSystemMenu))
			mItems.add(ESettingsListItemType.SIGN_OUT);
		
		// Announcements need both simplified service messages enabled and an announcement
		// currently available.
		if (Controllers.get().settings.areSimplifiedServiceMessagesEnabled() && Controllers.get().ssm.isAnnouncementAvailable()) {
			mItems.add(ESettingsListItemType.ANNOUNCMENTS);
		} 

		// The developer row appears only when both Utils checks are true.
		boolean isEng = (Utils.isEclipse() && Utils.isEclipseBuild());
		if (isEng)
			mItems.add(ESettingsListItemType.DEVELOPER);
		else
			mItems.remove(ESettingsListItemType.DEVELOPER);
		
	}
	
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	/**
	 * Returns the position boxed as an object, not the item type; use getItemType to get the type.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public ESettingsListItemType getItemType(int position)
	{
		return mItems.get(position);
	}

	/**
	 * Linear scan that returns the first matching index, or -1 when the type is not currently
	 * listed. Since types are unique in mItems, the first match is the only one.
	 */
	public int getPositionOfItemType(ESettingsListItemType itemType)
	{
		for (int i = 0; i < mItems.size(); i++)
		{
			if (mItems.get(i) == itemType)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * convertView is ignored, so every call inflates a new row.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LinearLayout returnView = (LinearLayout) View.inflate(mMainActivity, R.layout.settings_screen_list_item, null);
		ESettingsListItemType itemType = mItems.get(position);
		
		
		// isDivider is a constant false, so the divider part is always GONE and the content part
		// always VISIBLE.
		boolean isDivider = false; //the divider row is never shown
		returnView.findViewById(R.id.settings_list_item_divider).setVisibility(isDivider ? View.VISIBLE : View.GONE);
		returnView.findViewById(R.id.settings_list_item_content).setVisibility(isDivider ? View.GONE : View.VISIBLE);

		ImageView iconView = (ImageView) returnView.findViewById(R.id.settings_list_item_icon);
		TextView badgeView = (TextView) returnView.findViewById(R.id.settings_list_item_badge);
		FrameLayout iconBadgeLayoutView = (FrameLayout) returnView.findViewById(R.id.settings_list_item_icon_layout);
		// With icons disabled, the icon, badge and their frame are hidden. setupBadge still runs
		// afterwards and can set the badge view back to VISIBLE for ACCOUNTS, PREFS or
		// ANNOUNCMENTS.
		if (mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ShowIconsInSettings)) { 
			iconView.setImageResource(itemType.getIconId());
		} else {
			iconView.setVisibility(View.GONE);
			badgeView.setVisibility(View.GONE);
			iconBadgeLayoutView.setVisibility(View.GONE);
		}
		setupBadge(returnView, itemType);

		TextView nameView = (TextView) returnView.findViewById(R.id.settings_list_item_name);
		// The About label is either the plain text or a branded string that includes the app name,
		// as chosen by the settings screen.
		if (itemType.name().contentEquals(ESettingsListItemType.ABOUT.name())) {
			if(!mSettingsScreen.isAboutAppendAppName()) {
				nameView.setText(LocalString.getStr(R.string.tAbout));
			} else {
				nameView.setText(LocalString.getBrandedString(LocalString.getStr(R.string.tAboutApp)));
			}
		}

		else if(mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureShowWebTab)){
			// When the web tab feature is on, its row takes its label from the WebName setting
			// instead of the enum text.
			if(itemType.name().contentEquals(ESettingsListItemType.EXTRA_ITEM.name())){
				nameView.setText(mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getStr(ESetting.WebName));
			} else {
				nameView.setText(itemType.getText());
			}
		}
		else{
			nameView.setText(itemType.getText());
		}
        
		// Only the DND, FWD and RMN rows make this icon visible; every other row leaves it as
		// inflated.
		ImageView activeRuleIcon = (ImageView ) returnView.findViewById(R.id.settings_list_item_rule_icon);
		
            // Check and display if any rule was selected Active for Do Not Disturb, 				
			// Forward My Calls or Ring My Numbers
			if (mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureRogersCallManagement)){
				ICallManagementUICtrlActions callManagement = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
		    	if(itemType.name().contentEquals(ESettingsListItemType.DND.name()) || 
		    			itemType.name().contentEquals(ESettingsListItemType.FWD.name()) || 
		    			itemType.name().contentEquals(ESettingsListItemType.RMN.name())){
		    	
		    		activeRuleIcon.setVisibility(View.VISIBLE);
		    		// The inactive icon is the default. It switches to active only when the
		    		// controller reports some active rule and this row's own item is active. For
		    		// example, if forwarding is active but do-not-disturb is not, the FWD row
		    		// shows the active icon while DND stays inactive.
		    		activeRuleIcon.setImageResource(R.drawable.icon_rmr_inactive);
		    		if (callManagement.hasActiveRule()) {
		    			if(itemType.name().contentEquals(ESettingsListItemType.DND.name())){		    			
		    				// These key strings are the same ones onItemClick uses to open each
		    				// item's web view.
		    				CallManagementItem managementItem = callManagement.getItem("call_management_DoNotDisturb");
		    				if (managementItem.isActive()) {
		    					activeRuleIcon.setImageResource(R.drawable.icon_rmr_active);
		    				}
		    			}else if(itemType.name().contentEquals(ESettingsListItemType.FWD.name())){
		    				CallManagementItem managementItem = callManagement.getItem("call_management_CallForwarding");
		    				if (managementItem.isActive()) {
		    					activeRuleIcon.setImageResource(R.drawable.icon_rmr_active);
		    				}
		    				
		    			}else if(itemType.name().contentEquals(ESettingsListItemType.RMN.name())){
		    				CallManagementItem managementItem = callManagement.getItem("call_management_RingMyNumbers");
		    				if (managementItem.isActive()) {
		    					activeRuleIcon.setImageResource(R.drawable.icon_rmr_active);
		    				}
		    				
		    			}
		    		    }
		    		}
		}
			
		// Fonts are applied last so they reach every text view configured above.
		Utils.applyFontsToAllChildViews(returnView, true);
		return returnView;
	}

	/**
	 * Only ACCOUNTS, PREFS and ANNOUNCMENTS set the badge; for any other type it stays as
	 * inflated.
	 */
	private void setupBadge(LinearLayout returnView, ESettingsListItemType itemType ) {

		TextView badge = (TextView) returnView.findViewById(R.id.settings_list_item_badge);
		if (itemType == ESettingsListItemType.ACCOUNTS) {
			
			boolean hasRemoteSync;
			boolean isRemoteSyncWorking;
			boolean allDisabled;
			
			hasRemoteSync = Controllers.get().settings.getBool(ESetting.FeatureRemoteSync);
			isRemoteSyncWorking = Controllers.get().remoteSync.isLoggedIn();
			allDisabled = !Controllers.get().remoteSync.checkSyncAccounts(false);
			
			// The sync indicator shows when remote sync is enabled, remote sync is not logged in,
			// and checkSyncAccounts(false) returned true. Otherwise the badge's drawables are
			// removed and it is hidden.
			if (hasRemoteSync && !isRemoteSyncWorking && !allDisabled)
			{
				Drawable icon = ContextCompat.getDrawable(mMainActivity, R.drawable.tab_im_sync_indicator);
				// setCompoundDrawables uses the drawable's own bounds, so they are set here to a
				// 20 dp square converted to pixels. The null check skips this when the resource
				// lookup returns no drawable.
				int bounds = (int) Utils.convertDpsToPixels(20);
				if(icon != null)
					icon.setBounds(0, 0, bounds, bounds);
				badge.setCompoundDrawables(null, null, icon, null);
				badge.setVisibility(View.VISIBLE);
			}
			else
			{
				badge.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				badge.setVisibility(View.GONE);
			}
		}
		else if (itemType == ESettingsListItemType.PREFS) {
			// The short forward-calls text shows only when forwarding is on and the target number
			// is non-empty.
			if ( Controllers.get().settings.getBool(ESetting.ForwardCalls) &&
				!Controllers.get().settings.getStr(ESetting.ForwardToNumber).isEmpty()) {
				badge.setText(R.string.tForwardCallsShort);
				badge.setVisibility(View.VISIBLE);
			}
			else {
				badge.setText("");
				badge.setVisibility(View.GONE);
			}

		}
		else if (itemType == ESettingsListItemType.ANNOUNCMENTS) {
			// An unread announcement shows "!"; once read, the text is cleared and the badge
			// hidden.
			if (!Controllers.get().ssm.isAnnouncementRead()) {
				badge.setText("!");
				badge.setVisibility(View.VISIBLE);
			} else {
				badge.setText("");
				badge.setVisibility(View.GONE);
			}

		}

	}

	/**
	 * Every row is clickable.
	 */
	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	/**
	 * The clicked position indexes mItems directly, so the list must not have changed since the
	 * view was last drawn.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		ESettingsListItemType eClickedItem = mItems.get(position);
		switch(eClickedItem){
				
		case ACCOUNTS:
			Log.d("SettingsScreen", "onItemClick() Accounts");
			mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen,EScreen.AccountListScreen );
			break;
		case BLOCKED:
			Log.d("SettingsScreen", "onItemClick() block numbers webview");
			
				// Each call-management row follows the same three steps: look up the item by key,
				// store it as the controller's current item, then open its web view.
				// onActiveRuleUpdated later reads that current item back.
				ICallManagementUICtrlActions callManagement = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
				CallManagementItem cmItem = callManagement.getItem("call_management_BlockNumbers");
				callManagement.setCallManagementItem(cmItem);
				showWebScreen(cmItem);
			break;
			
		case DND:
			Log.d("SettingsScreen", "onItemClick() Do Not Disturb webview");
				ICallManagementUICtrlActions dndcallManagement = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
				CallManagementItem cmdndItem = dndcallManagement.getItem("call_management_DoNotDisturb");
				dndcallManagement.setCallManagementItem(cmdndItem);
				showWebScreen(cmdndItem);
				break;
			
		case FWD:
			Log.d("SettingsScreen", "onItemClick() Forward My Calls webview");
				ICallManagementUICtrlActions fwdcallManagement = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
				CallManagementItem cmfwdItem = fwdcallManagement.getItem("call_management_CallForwarding");
				fwdcallManagement.setCallManagementItem(cmfwdItem);
				showWebScreen(cmfwdItem);
				break;
		
		case RMN:
			Log.d("SettingsScreen", "onItemClick() Ring My Numbers webview");
				ICallManagementUICtrlActions rmncallManagement = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
				CallManagementItem cmrmnItem = rmncallManagement.getItem("call_management_RingMyNumbers");
				rmncallManagement.setCallManagementItem(cmrmnItem);
				showWebScreen(cmrmnItem);
				break;
				
                // E911 uses the call-management controller and the "call_management_911" key, the
                // same key onE911AddressUpdated refreshes.
                case E911:
                	Log.d("SettingsScreen", "onItemClick() e911 webview");
    				ICallManagementUICtrlActions e911callManagement = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
    				CallManagementItem cme911Item = e911callManagement.getItem("call_management_911");
    				e911callManagement.setCallManagementItem(cme911Item);
    				showWebScreen(cme911Item);
    				break;
		
		case ADVANCED:
			Log.d("SettingsScreen", "onItemClick() Advanced Settings");
			mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen,EScreen.AdvancedSettingsScreen );
			break;
		case PREFS:
			Log.d("SettingsScreen", "onItemClick() Preferences");
			mSettingsScreen.sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessPreferenceSettings);
			mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen,EScreen.PreferencesScreen);
			break;
					
		case HELP_DESK:
			Log.d("SettingsScreen", "onItemClick() remote debug");
			mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.HdaScreen);
			// return here has the same effect as break, because nothing follows the switch.
			return;
				
		case ABOUT:
			Log.d("SettingsScreen", "onItemClick() About");
			mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AboutScreen);
			break;
		case HELP:
			mSettingsScreen.sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessHelpSettings);

			Log.d("SettingsScreen", "onItemClick() Help");
			ISettingsUiCtrlActions settings = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
			String webHelpUrl = settings.getStr(ESetting.HelpServerUrl);
			boolean isFeatureWebHelp = settings.getBool(ESetting.FeatureWebHelp);
			// When the feature is off or the URL is empty, the click does nothing beyond the
			// analytics report and log line.
			if(isFeatureWebHelp && !TextUtils.isEmpty(webHelpUrl))
			{
				Locale curLocale = mMainActivity.getResources().getConfiguration().locale;
				String langCode = curLocale.getLanguage();
				// The placeholder becomes the UI locale's language code. For example,
				// "help/${langCode}/index" with a French locale becomes "help/fr/index", and the
				// result is then branded.
				String helpUrl = webHelpUrl.replace("${langCode}", langCode);
				helpUrl = LocalString.getBrandedString(helpUrl);
				Log.d("SettingsScreen", "Opening URL '" + helpUrl + "' in web browser");
				// Good Dynamics builds open the URL through an AppKinetics dialog. When no service
				// app is found, a not-found error dialog is shown instead, and either dialog is
				// kept for dismissAllDialogs.
				if(Utils.isGoodDynamicsBuild()) {
					try {
						mGoodAppKineticsDialog = AppKineticsHandler.createDialogForBrowserHandler(mMainActivity, helpUrl);
						
						mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(mGoodAppKineticsDialog);
						
					} catch (NoGoodServiceAppFoundException e) {
						mGoodAppKineticsDialog = AppKineticsHandler.createNotFoundErrorDialog(mMainActivity);
						mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(mGoodAppKineticsDialog);
					}
				} else {
					// Other builds open the URL with a chooser for any app that handles
					// ACTION_VIEW.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					mMainActivity.startActivity(Intent.createChooser(intent, LocalString.getStr(R.string.tIntentAppChooserTitle)));
				}
			}
			break;
		case SHARE:
			Log.d("SettingsScreen", "onItemClick() SocialMediaShare");
			mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen,EScreen.ShareScreen);
			break;
		case EXTRA_ITEM:
			ISettingsUiCtrlActions settingsController = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
			String extraItemUrl = settingsController.getStr(ESetting.WebUrl);
			// String.replace swaps every literal "loginusername" in the URL. For example,
			// "a?u=loginusername" with provisioning username "bob" becomes "a?u=bob".
			extraItemUrl = extraItemUrl.replace("loginusername",settingsController.getStr(ESetting.ProvisioningUsername));
			// The URL reaches WebViewActivity through the "webview_url" extra.
			Intent intent = new Intent(mMainActivity, WebViewActivity.getIntentClass());
			Bundle bun = new Bundle();
			bun.putString("webview_url", extraItemUrl);
			intent.putExtras(bun);
			mMainActivity.startActivity(intent);
			break;
		case IN_APP:
			Log.d("SettingsScreen", "onItemClick() UpgradeToPremiumInApp");
			mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen,EScreen.InAppBillingPremiumFeaturesMoreScreen);
			break;
		case BROADWORKS: 
			Log.d("SettingsScreen", "onItemClick() BroadWorks");
			CustomToast.makeCustText(mMainActivity, R.string.tBroadWorksSettingsLoad, Toast.LENGTH_SHORT).show();
			// This reuses the intent variable declared in the EXTRA_ITEM case, since both cases
			// share the switch's scope; the toast is shown before the activity starts.
			intent = new Intent(mMainActivity, ServiceMgtActivity.class);
			mMainActivity.startActivity(intent);
			break;
		case DEVELOPER: 
			Log.d(SettingsListAdapter.class.getSimpleName(), "onItemClick() - eDeveloperOptions");
			mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen,EScreen.DeveloperScreen);
			break;
		case SIGN_OUT:
			Log.d("SettingsScreen", "onItemClick() Sign Out");
			// While any call is active, the user must confirm in a warning dialog: the positive
			// button signs out and the negative button only dismisses. With no calls, sign-out
			// runs at once.
			if (mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().getCallCount() > 0)
			{
				AlertDialog logoutDialog = new AlertDialog.Builder(mMainActivity)
										   .setCancelable(true)
										   .setPositiveButton(R.string.tLogoutButton, new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													signOut();
												}
											})
									.setNegativeButton(R.string.tCancel, new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
											
										}
									}).
									setMessage(R.string.tLogoutWarningMessage)
									.setTitle(R.string.tWarning)
									.create();
				
				mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(logoutDialog, true);
			}
			else
			{
				signOut();
			}
			break;

		case ANNOUNCMENTS: {
			Log.d(TAG,"Entering Announcements tab.");
			String link = Controllers.get().ssm.getCurrentAnnouncementLink();
			// The screen key pairs the web view screen id with the current announcement link, so
			// the details container shows that link.
			ScreenStateStorage.ScreenKey screenKey = new ScreenStateStorage.ScreenKey(EScreen.WebViewScreen.getScreenID(), link);
			mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenKey);
			break;
		}

		// Any type without a case here is only logged.
		default:
			Log.e("Error", "Unexpected enum value");
		}
	}
	
	/**
	 * FeatureProvisioningOnce forces FeatureProvisioning on first, so the check below passes. When
	 * clearing is enabled, the stored password is emptied and committed before logOut runs. With
	 * provisioning off, signing out does nothing.
	 */
	private void signOut()
	{
		ISettingsUiCtrlActions settingsUiController = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		if (settingsUiController.getBool(ESetting.FeatureProvisioningOnce))
		{
			settingsUiController.set(ESetting.FeatureProvisioning, true);
		}
		
		if (settingsUiController.getBool(ESetting.FeatureProvisioning)){
			if (settingsUiController.getBool(ESetting.FeatureClearPasswordOnProvLogout)) {
				SettingsCtrl.SettingsUpdateTransaction transaction = settingsUiController.startUpdateTransaction();
				transaction.set(ESetting.ProvisioningPassword, "");
				transaction.commitUpdates();
			}
		    mMainActivity.getUIController().getProvisioningUICBase().getUICtrlEvents().logOut();
		}
	}
	
	private void showWebScreen(CallManagementItem cmItem)
	{
		mWebViewUICtrl.showWebView(mMainActivity, cmItem);
	}
	
	/**
	 * This method and the three that follow are thin forwards to the web view controller; the
	 * observer callbacks below call them.
	 */
	public void refreshWebview(CallManagementItem aCallManagementItem){
		mWebViewUICtrl.refreshCallManagementWebView(aCallManagementItem);
	}
	public void refreshAllExceptCurrent(CallManagementItem currentItem){
		mWebViewUICtrl.refreshAllCallManagementWebViewsExceptCurrent(currentItem);
	}
	public void refreshAll(){
		mWebViewUICtrl.refreshAllCallManagementWebViews();
	}
	public void clearWebViews(){
		mWebViewUICtrl.clearWebViews(mMainActivity);
	}
	
	/**
	 * Each dialog may never have been created, so both are null-checked before dismissing.
	 */
	public void dismissAllDialogs()
	{
		if(mAboutDialog != null) {
			mAboutDialog.dismiss();
		}
		if(mGoodAppKineticsDialog != null)
		{
			mGoodAppKineticsDialog.dismiss();
		}

	}

    /**
     * When the update comes from the title hash, every call-management web view except the current
     * item (the one last stored by a click) is refreshed; otherwise all of them are.
     */
    @Override
    public void onActiveRuleUpdated(boolean isFromTitleHash) {
    	if(isFromTitleHash)
    		refreshAllExceptCurrent(mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents().getCallManagementItem());
    	else
    		refreshAll();
    }

    @Override
    public void onRefreshWebview(CallManagementItem aCallManagementItem) {
    	refreshWebview(aCallManagementItem);
    }

	/**
	 * Both the controller and the 911 item are null-checked, so a missing item skips the refresh
	 * instead of failing.
	 */
	@Override
	public void onE911AddressUpdated() {
		ICallManagementUICtrlActions _callManagementUICtrl = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
		if (_callManagementUICtrl != null) {
			CallManagementItem cmItem = _callManagementUICtrl.getItem("call_management_911");
			if( cmItem != null) {
				refreshWebview(cmItem);
			}
		}
	}

	/**
	 * This callback is intentionally left empty; the adapter takes no action on it.
	 */
	@Override
	public void onE911WebViewDisplayRequested() {
	}
}
