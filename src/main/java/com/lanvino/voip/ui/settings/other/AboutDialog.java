package com.lanvino.voip.ui.settings.other;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.customelements.internal.RemoteBitmapUtils;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.dialogs.CustomNotificDlg;
import com.lanvino.voip.ui.dialogs.NotificationDialog;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.Map;

public class AboutDialog {
	private static final String LOG_TAG = "AboutDialog";
	
	/**
	 * Owning activity; it supplies the UI controller chain for settings and dialogs, and it is the
	 * context for inflating the layout and starting link intents.
	 */
	private MainActivity mMainActivity;
	/**
	 * Stays null if the controller lookup in the constructor throws; isShowThisGui,
	 * isAboutAppendAppName and the key lookups all read it through getSettingsUICtrl().
	 */
	private ISettingsUiCtrlActions mSettingsUICtrl;
	private IGuiKey mAboutAppendAppNameGuiKey;
	private IGuiKey mAboutCopyRightsLicensorsGuiKey;
	private IGuiKey mAboutCounterPathCopyRightsGuiKey;
	private IGuiKey mAboutThirdPartyCreditsGuiKey;	
	
	/**
	 * Holds only the most recently shown dialog, so dismiss closes that one and no earlier
	 * instance.
	 */
	private CustomNotificDlg mCustomNotificationDialog;
	
	public AboutDialog(MainActivity mainActivity) {
		mMainActivity = mainActivity;
		// Reaches through activity, UI controller and settings base; any null link in that chain
		// ends up in the catch below.
		try{
			mSettingsUICtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();	
		} catch (Exception e) {
			Log.w(LOG_TAG, "Main activity or some controller is null - dialog cannot be shown");
		}

		// The GUI keys are resolved once, here, by name; showAboutDialog reuses them on every call
		// instead of looking them up again.
		mAboutAppendAppNameGuiKey = getSettingsUICtrl().getGuiKeyMap().getGuiKeyByName("AboutAppendAppName");
		mAboutCopyRightsLicensorsGuiKey = getSettingsUICtrl().getGuiKeyMap().getGuiKeyByName("AboutCopyRightsLicensors");
		mAboutCounterPathCopyRightsGuiKey = getSettingsUICtrl().getGuiKeyMap().getGuiKeyByName("AboutCounterPathCopyRights");
		mAboutThirdPartyCreditsGuiKey = getSettingsUICtrl().getGuiKeyMap().getGuiKeyByName("AboutThirdPartyCredits");
		mCoBrandingLogo = getSettingsUICtrl().getGuiKeyMap().getGuiKeyByName("CoBrandingLogo");
	}
	
	/**
	 * Fetches the settings controller again for each call rather than using the cached field; the
	 * visibility helpers still use the cached one.
	 */
	public void showAboutDialog(){
	    ISettingsUiCtrlActions settingsUICtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
	    
	    String title = LocalString.getStr(R.string.tAbout);
	    
	    // The title is replaced by the branded app-specific title only when that key's visibility
	    // is exactly Enabled.
	    if (isAboutAppendAppName()) {
	    	title = LocalString.getBrandedString(LocalString.getStr(R.string.tAboutApp));
	    }

		String versionInfo = LocalString.getStr(R.string.tVersion) + " " + Utils.getFullVersion();
		
		// With simple version info off, a build-type word and a build line are added. Example:
		// "Version 2.1" becomes "Version 2.1 Release" plus a newline, then "Built on" followed by
		// the date and "(SDK n)".
		if (!settingsUICtrl.getBool(ESetting.FeatureSimpleVersionInfo)) {
			versionInfo += ' ' + (Utils.isDebug() ?  LocalString.getStr(R.string.tDebug) : LocalString.getStr(R.string.tRelease)) + '\n';
			versionInfo += LocalString.getStr(R.string.tBuiltOn) + " " + Utils.getBuildDate() + " (SDK " + Utils.getBuildPlatform() + ")";
		}

		String copyright = LocalString.getStr(R.string.tCopyrightCredits) + "\n\n" +
				LocalString.getStr(R.string.tCopyright) + "\n" +
				Utils.getLongVendorName() + "\n" +
				LocalString.getStr(R.string.tLicensors) + "\n" +
				LocalString.getStr(R.string.tAllRights) + "\n\n";
		
		// Passed on as the flag that keeps the "powered by" image; it is set only by the
		// co-branding check below.
		boolean veryShortAbout = false;

		if (isShowThisGui(getCoBrandingLogo())) {
			copyright = LocalString.getStr(R.string.tCopyrightCredits) + "\n\n";
			veryShortAbout = true;
		}

		if (isShowThisGui(getAboutCounterPathCopyRightsGuiKey())) {
			copyright = LocalString.getStr(R.string.tCopyrightCredits) + "\n\n";
		}

		if (mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureGenband)) {
			copyright = LocalString.getStr(R.string.tCopyrightCredits) + "\n\n" +
					LocalString.getBrandedString(LocalString.getStr(R.string.tGenbandAboutCopyrightContent)) + "\n\n";
		}
		
		if (isShowThisGui(getAboutCopyRightsLicensorsGuiKey())) {
			copyright = LocalString.getStr(R.string.tCopyrightCredits) + "\n\n" +
					LocalString.getBrandedString(LocalString.getStr(R.string.tBrandedAboutCopyrightContent)) + "\n\n";
		}
		
		String thirdPartyCredits ="";

		// a codec counts as present unless its setting is both hidden and disabled
		Map<IGuiKey, EGuiVisibility> guiVisibilities = settingsUICtrl.getGuiVisibilities();
		IGuiKeyMap guiKeyMap = settingsUICtrl.getGuiKeyMap();
		
		//iLBC-wiFi
		IGuiKey guiKeyILBCWifi = guiKeyMap.getGuiKey(R.string.ILBC_Wifi_PrefKey);
		// A codec counts as absent only when its key is Hidden and its setting is off. A key
		// missing from the map gives null, which is not Hidden, so the codec counts as present.
		// Hidden but enabled, or visible but disabled, both count as present.
		boolean iLBCWifiSettingExists = !(guiVisibilities.get(guiKeyILBCWifi) == EGuiVisibility.Hidden && 
				!settingsUICtrl.getBool(ESetting.ILBCWifi));
		
		//iLBC-cell
		IGuiKey guiKeyILBCCell = guiKeyMap.getGuiKey(R.string.ILBC_PrefKey);
		boolean iLBCCellSettingExists = !(guiVisibilities.get(guiKeyILBCCell) == EGuiVisibility.Hidden && 
				!settingsUICtrl.getBool(ESetting.ILBCCell));
		
		//SILK_Wifi-NB Codec
		IGuiKey guiKeySILKNBWifi = guiKeyMap.getGuiKey(R.string.SILK_Wifi_PrefKey);
		boolean SILKWifiNBSettingExists = !(guiVisibilities.get(guiKeySILKNBWifi) == EGuiVisibility.Hidden && 
				!settingsUICtrl.getBool(ESetting.SILKNBWifi));
		
		//SILK_Wifi-WB Codec
		IGuiKey guiKeySILKWBWifi = guiKeyMap.getGuiKey(R.string.SILKWB_Wifi_PrefKey);
		boolean SILKWifiWBSettingExists = !(guiVisibilities.get(guiKeySILKWBWifi) == EGuiVisibility.Hidden && 
				!settingsUICtrl.getBool(ESetting.SILKWBWifi));
		
		//SILK_Wifi-HD Codec
		IGuiKey guiKeySILKHDWifi = guiKeyMap.getGuiKey(R.string.SILKHD_Wifi_PrefKey);
		boolean SILKWifiHDSettingExists = !(guiVisibilities.get(guiKeySILKHDWifi) == EGuiVisibility.Hidden && 
				!settingsUICtrl.getBool(ESetting.SILKHDWifi));

		//SILK_Cell-NB Codec
		IGuiKey guiKeySILKNBCell = guiKeyMap.getGuiKey(R.string.SILK_PrefKey);
		boolean SILKCellNBSettingExists = !(guiVisibilities.get(guiKeySILKNBCell) == EGuiVisibility.Hidden &&
				!settingsUICtrl.getBool(ESetting.SILKNBCell));
		
		//SILK_Cell-WB Codec
		IGuiKey guiKeySILKWBCell = guiKeyMap.getGuiKey(R.string.SILKWB_PrefKey);
		boolean SILKCellWBSettingExists = !(guiVisibilities.get(guiKeySILKWBCell) == EGuiVisibility.Hidden &&
				!settingsUICtrl.getBool(ESetting.SILKWBCell));
		
		//SILK_Cell-HD Codec
		IGuiKey guiKeySILKHDCell = guiKeyMap.getGuiKey(R.string.SILKHD_PrefKey);
		boolean SILKCellHDSettingExists = !(guiVisibilities.get(guiKeySILKHDCell) == EGuiVisibility.Hidden &&
				!settingsUICtrl.getBool(ESetting.SILKHDCell));

		//VP8-codec
		IGuiKey guiKeyVP8Codec = guiKeyMap.getGuiKey(R.string.VP8_PrefKey);
		boolean vp8SettingExists = !(guiVisibilities.get(guiKeyVP8Codec) == EGuiVisibility.Hidden && 
				!settingsUICtrl.getBool(ESetting.VP8));
		
		//OPUS-FB WiFi
		IGuiKey guiKeyOpusFBWifi = guiKeyMap.getGuiKey(R.string.OPUSFB_Wifi_PrefKey);
		boolean opusFBWifiSettingExists = !(guiVisibilities.get(guiKeyOpusFBWifi) == EGuiVisibility.Hidden &&
				!settingsUICtrl.getBool(ESetting.OPUSFBWifi));
		
		//OPUS-FB cellular
		IGuiKey guiKeyOpusFBCell = guiKeyMap.getGuiKey(R.string.OPUSFB_PrefKey);
		boolean opusFBCellSettingExists = !(guiVisibilities.get(guiKeyOpusFBCell) == EGuiVisibility.Hidden &&
				!settingsUICtrl.getBool(ESetting.OPUSFBCell));
		
		//GSM Codec-WiFi
		IGuiKey guiKeyGSMWifi = guiKeyMap.getGuiKey(R.string.GSM_Wifi_PrefKey);
		boolean gsmSettingsExistsWifi = !(guiVisibilities.get(guiKeyGSMWifi) == EGuiVisibility.Hidden &&
				!settingsUICtrl.getBool(ESetting.GSMWifi));
		
		//GSM Codec-cellular
		IGuiKey guiKeyGSMCell = guiKeyMap.getGuiKey(R.string.GSM_PrefKey);
		boolean gsmSettingsExistsCell = !(guiVisibilities.get(guiKeyGSMCell) == EGuiVisibility.Hidden &&
				!settingsUICtrl.getBool(ESetting.GSMCell));

		// Header text: long app name, an optional "(type version)" line unless the licence type is
		// hidden, a blank line, then the version info built above.
		String about = Utils.getLongApplicationName() + '\n' + 
				(settingsUICtrl.getBool(ESetting.FeatureHideLicenseType) ? "" : "(" + LicenseUtil.getAppBaseLicenseType().getLicenseTypeString() + " version)\n") +
				'\n' + versionInfo;

		String aboutSections = copyright;
		
		if (isShowThisGui(getAboutThirdPartyCreditsGuiKey()))
		    aboutSections = LocalString.getStr(R.string.tThirdPartyCredits) + ":\n\n";

		//Feature tsm tunnel
		if(settingsUICtrl.getBool(ESetting.FeatureTsmTunnel)){
			String tsmtunnelVersion = "nnTSC130 (Build 275)";
			thirdPartyCredits = "libtsc\n" + 
					tsmtunnelVersion + '\n' +
					"Copyright (c) 2011-2013 Acme Packet, Inc.\n" +
					LocalString.getStr(R.string.tAllRights) + "\n\n";
		}
				
		// These library credits are added on every call, with no setting checked.
		thirdPartyCredits +=  "libyuv\n" + 
		"Copyright (c) 2011 The LibYuv Project Authors.\n" +
		LocalString.getStr(R.string.tAllRights) + '\n';

		thirdPartyCredits +=  "\nlibSRTP\n" + 
			    "Copyright (c) 2001-2006 Cisco Systems, Inc.\n" +
				LocalString.getStr(R.string.tAllRights) + "\n";
		
		thirdPartyCredits +=  "\nOpenSSL 1.0.1.s\n" + 
			    "Copyright (c) 1998-2015 The OpenSSL Project.\n" +
				LocalString.getStr(R.string.tAllRights) + "\n" +
				"Copyright (c) 1995-1998 Alex Sample (alex.sample@mail.example)\n" +
				LocalString.getStr(R.string.tAllRights) + "\n";
		
		// Each codec block is added once if any of its Wi-Fi or cellular variants counts as
		// present; the SILK block needs only one of its six variants.
		if (iLBCWifiSettingExists || iLBCCellSettingExists){
			thirdPartyCredits +=  "\niLBC\n" + 
				    "Copyright (c) 1999-2005 Global IP Sound Inc.\n" +
				    LocalString.getStr(R.string.tAllRights) + "\n";
		}
		
		if (gsmSettingsExistsCell || gsmSettingsExistsWifi){
			thirdPartyCredits+=  "\nGSM Codec 06.10\n" + 
					"Copyright 1992, 1993, 1994 by Jane Roe and John Doe\n" +
					"Technische Universitaet Berlin\n";
		}
		
		if (SILKCellNBSettingExists || SILKCellWBSettingExists || SILKCellHDSettingExists || SILKWifiNBSettingExists || SILKWifiWBSettingExists || SILKWifiHDSettingExists){
			thirdPartyCredits+=  "\nSILK Codec 1.0.9\n" + 
					"Copyright (c) 2006-2011, Skype Limited.\n" +
				    LocalString.getStr(R.string.tAllRights) + "\n";
		}
		
		if (opusFBCellSettingExists || opusFBWifiSettingExists){
			thirdPartyCredits+=  "\nOpus Codec 1.0.1\n" + 
					"Copyright (c) 2010-2011, Xiph.org Foundation, Skype Limited.\n" +
				    LocalString.getStr(R.string.tAllRights) + "\n";
		}
		
		if (vp8SettingExists) {
			thirdPartyCredits+=  "\nVP8 Codec 1.1.0\n" + 
				"Copyright (c) 2010 The WebM project authors.\n" +
			  	LocalString.getStr(R.string.tAllRights) + "\n";
		}
		
		thirdPartyCredits+=  "\n" + LocalString.getStr(R.string.tAbout_WebSocket) + "\n";
		
		thirdPartyCredits+=  "\n" + LocalString.getStr(R.string.tAbout_WebRtc) + "\n";

		// The same block is added when either of these two keys is Enabled.
		if (isShowThisGui(getAboutCounterPathCopyRightsGuiKey()) || isShowThisGui(getCoBrandingLogo())) {
			thirdPartyCredits += "\n" + LocalString.getStr(R.string.tAboutCounterPathCopyRights) + "\n";
		}
		
		// Trimmed so that a value made only of whitespace becomes empty, and
		// showNotificationDialog then skips that link.
		String url1 = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getStr(ESetting.AboutUrl1).trim();
		String url2 = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getStr(ESetting.AboutUrl2).trim();
		
		aboutSections += thirdPartyCredits;
    	showNotificationDialog(title, about, aboutSections, url1, url2, NotificationDialog.ETextType.eSimpleHtml, veryShortAbout);
	}

	/**
	* Shows notification dialog "About". It enriches normal notification with title and 2 links.
	*
	* @param title - dialog title
	* @param message1 - first message
	* @param message2 - second message (can contain license info)
	* @param aboutUrl1 - first link URL
	* @param aboutUrl2 - second link URL
	* @param eTextType - text type of the messages
	* @param veryShortAbout - whether the "powered by" image stays visible
	*/
	public void showNotificationDialog(String title, String message1, String message2,final String aboutUrl1, final String aboutUrl2, NotificationDialog.ETextType eTextType, boolean veryShortAbout) 
	{
		// Copied into a final local so the anonymous click listeners below can start intents from
		// it.
		final Activity activity = mMainActivity;

		// get the view
		View layout = View.inflate(getMainActivity(), R.layout.about_dlg, null);

		// about logo
		ImageView logoAbout = (ImageView) layout.findViewById(R.id.about_dialog_logo);
		// Fills the logo from runtime branding, with the bundled company logo as the fallback
		// resource.
		RemoteBitmapUtils.insertRuntimeBranded(logoAbout, ESetting.RuntimeBrandingAboutLogo, R.drawable.company_logo);
		
		// Generic text 1
		TextView tvText1 = (TextView) layout.findViewById(R.id.tvText1_aboutDlg);
		tvText1.setText(message1);

		// Generic text 2
		TextView tvText2 = (TextView) layout.findViewById(R.id.tvText2_aboutDlg);
		tvText2.setText(message2);

		// about link1
		if (!TextUtils.isEmpty(aboutUrl1)) {
			TextView tvLink1 = (TextView) layout.findViewById(R.id.tvAboutUrl1Link);	
			if (!TextUtils.isEmpty(mMainActivity.getString(R.string.tAboutUrl1Label))) {
				tvLink1.setText(Html.fromHtml("<html><a href=" + "\"" + "\">" + mMainActivity.getString(R.string.tAboutUrl1Label)));
			} else {
				tvLink1.setText(aboutUrl1);
				tvLink1.setAutoLinkMask(Linkify.WEB_URLS);
			}
			tvLink1.setVisibility(View.VISIBLE);
			// Clicks open the raw URL in a viewing activity whatever text is displayed; NEW_TASK
			// and REORDER_TO_FRONT are added to the intent before it is started.
			tvLink1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(aboutUrl1));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					activity.startActivity(intent);
				}

			});
		}

		// about link2
		if (!TextUtils.isEmpty(aboutUrl2)) {
			TextView tvLink2 = (TextView) layout.findViewById(R.id.tvAboutUrl2Link);
			if (!TextUtils.isEmpty(mMainActivity.getString(R.string.tAboutUrl2Label))) {
				tvLink2.setText(Html.fromHtml("<html><a href=" + "\"" + "\">" + mMainActivity.getString(R.string.tAboutUrl2Label)));
			} else {
				tvLink2.setText(aboutUrl2);
				tvLink2.setAutoLinkMask(Linkify.WEB_URLS);
			}
			tvLink2.setVisibility(View.VISIBLE);
			tvLink2.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(aboutUrl2));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					activity.startActivity(intent);
				}
			});
		}

		// Powered By image
		if (!veryShortAbout) {
			ImageView ivPoweredBy = (ImageView) layout.findViewById(R.id.ivPoweredBy_aboutDlg);
			ivPoweredBy.setVisibility(View.GONE);
		}

		// A new dialog is created on each call and replaces the stored reference before it is
		// shown through the dialog controller.
		mCustomNotificationDialog = new CustomNotificDlg(getMainActivity());
		mCustomNotificationDialog.setContentView(layout);
		mCustomNotificationDialog.setTitle(title);

		getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mCustomNotificationDialog);
	}
	
	/**
	 * Returns true only when the visibility is exactly Enabled; null, Hidden or any other value
	 * gives false.
	 */
	public Boolean isAboutAppendAppName(){
		EGuiVisibility guiVis = getSettingsUICtrl().getGuiVisibility(getAboutAppendAppNameGuiKey());
		if(guiVis != null && guiVis == EGuiVisibility.Enabled){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Shared visibility test used by showAboutDialog: a key counts as shown only when its
	 * visibility is Enabled.
	 */
	public Boolean isShowThisGui(IGuiKey guiKey){
		EGuiVisibility guiVis = getSettingsUICtrl().getGuiVisibility(guiKey);
		if(guiVis != null && guiVis == EGuiVisibility.Enabled){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Does nothing if no dialog has been shown yet; otherwise asks the dialog controller to
	 * dismiss the last one created.
	 */
	public void dismiss(){
		if (mCustomNotificationDialog != null){
			getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mCustomNotificationDialog);
		}
	}

	public MainActivity getMainActivity(){
		return mMainActivity;
	}
	
	public ISettingsUiCtrlActions getSettingsUICtrl(){
		return mSettingsUICtrl;
	}
	
	public IGuiKey getAboutAppendAppNameGuiKey(){
		return mAboutAppendAppNameGuiKey;
	}

	public IGuiKey getAboutCopyRightsLicensorsGuiKey() {
		return mAboutCopyRightsLicensorsGuiKey;
	}
	
	public IGuiKey getAboutCounterPathCopyRightsGuiKey() {
		return mAboutCounterPathCopyRightsGuiKey;
	}

	public IGuiKey getAboutThirdPartyCreditsGuiKey() {
		return mAboutThirdPartyCreditsGuiKey;
	}
	
	private IGuiKey mCoBrandingLogo;
	public IGuiKey getCoBrandingLogo(){
		return mCoBrandingLogo;
	}
}
