/*
 * Fixed set of settings menu entries, each pairing a label string resource with an icon drawable.
 * Several entries share the same icon, such as more_about, so an icon id does not identify an
 * entry. Labels are resolved on each call rather than stored as text.
 */
package com.lanvino.voip.ui.settings.core;

import com.lanvino.common.util.LocalString;
import com.lanvino.voip.R;

public enum ESettingsListItemType {
	ACCOUNTS(R.string.tAccounts, R.drawable.more_accounts),
	PREFS(R.string.tPreferences, R.drawable.more_preferences),
	ADVANCED(R.string.tAdvancedSettings, R.drawable.more_settings),
	HELP(R.string.tHelp, R.drawable.more_help),
	ABOUT(R.string.tAboutApp, R.drawable.more_about),
	SHARE(R.string.tSocialMediaShareTitle, R.drawable.more_share),
	EXTRA_ITEM(R.string.tExtraSettingsItemOne, R.drawable.more_about),
	HELP_DESK(R.string.tSupportService, R.drawable.more_helpdesk),
	SIGN_OUT(R.string.tLogoutButton, R.drawable.more_signout),
	IN_APP(R.string.tPremiumFeatures, R.drawable.more_premium_features),	
	DEVELOPER(R.string.tDeveloperOptions, R.drawable.ic_developer_mode),
	DND(R.string.call_management_DoNotDisturb, R.drawable.icon_rmr_dnd_normal),
	FWD(R.string.call_management_CallForwarding, R.drawable.icon_rmr_forward_normal),
	RMN(R.string.call_management_RingMyNumbers, R.drawable.icon_rmr_ringnumbers_normal),
	BLOCKED(R.string.call_management_BlockNumbers, R.drawable.more_about),
	E911(R.string.call_management_911, R.drawable.more_e911),
	BROADWORKS(R.string.tBroadWorks, R.drawable.more_broadband),
	/**
	 * The constant name is spelled as it stands; renaming it changes what name() returns and what
	 * valueOf accepts.
	 */
	ANNOUNCMENTS(R.string.tAnnouncements, R.drawable.ic_announcements);
	
	private int mStringId;
	private int mIconId;
	
	private ESettingsListItemType(int stringId, int iconId) {
		mStringId = stringId;
		mIconId = iconId;
	}
	
	public String getText() {
		// Looks up the string by id on every call, then passes it through getBrandedString. Use
		// getStringId when the raw resource id is needed instead.
		return LocalString.getBrandedString(LocalString.getStr(mStringId));
	}
	
	public int getStringId() {
		return mStringId;
	}

	public int getIconId() {
		return mIconId;
	}	
}
