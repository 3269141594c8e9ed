/*
 * Registers each navigable screen as a constant that holds its AbstractScreen subclass, an
 * optional parent screen and the screen set it belongs to. The parent links form a tree for each
 * set: root screens pass null, and deeper screens name the constant they sit under. Following
 * getParent from CALL_STATS gives ADVANCED, then SETTINGS, then null. The framework reads these
 * values through the IScreenEnum methods, and ScreenBrandingImpl can substitute one of the custom
 * contact list constants for CONTACT_LIST.
 */
package com.lanvino.voip.ui.v2.screens.utils;

import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.IScreenSetEnum;
import com.lanvino.voip.ui.v2.accountselect.AccountSelectScreen;
import com.lanvino.voip.ui.v2.callstats.CallStatsScreen;
import com.lanvino.voip.ui.v2.dialer.DialerScreen;
import com.lanvino.voip.ui.v2.dialer.quickstart.QuickStartScreen;
import com.lanvino.voip.ui.v2.screens.AboutScreen;
import com.lanvino.voip.ui.v2.screens.AccountListScreen;
import com.lanvino.voip.ui.v2.screens.AccountTemplateListScreen;
import com.lanvino.voip.ui.v2.screens.BriaxContactsListScreen;
import com.lanvino.voip.ui.v2.screens.BuddyDisplayScreen;
import com.lanvino.voip.ui.v2.screens.CallLogDisplayScreen;
import com.lanvino.voip.ui.v2.screens.CallLogListScreen;
import com.lanvino.voip.ui.v2.screens.ContactDisplayScreen;
import com.lanvino.voip.ui.v2.screens.ContactEditScreen;
import com.lanvino.voip.ui.v2.screens.ContactsListScreen;
import com.lanvino.voip.ui.v2.screens.GenbandListScreen;
import com.lanvino.voip.ui.v2.screens.HelpDeskScreen;
import com.lanvino.voip.ui.v2.screens.ImConversationScreen;
import com.lanvino.voip.ui.v2.screens.ImSessionsListScreen;
import com.lanvino.voip.ui.v2.screens.ImSmsScreen;
import com.lanvino.voip.ui.v2.screens.ImStatusChangeScreen;
import com.lanvino.voip.ui.v2.screens.PhoneNumberActionsScreen;
import com.lanvino.voip.ui.v2.screens.XmppBuddyAddScreen;
import com.lanvino.voip.ui.v2.screens.coordinator.PhonePortraitCoordinatorScreen;
import com.lanvino.voip.ui.v2.sendlog.SendLogScreen;
import com.lanvino.voip.ui.v2.settings.SettingsScreen;
import com.lanvino.voip.ui.v2.settings.accountdetails.AccountDetailsScreen;
import com.lanvino.voip.ui.v2.settings.advanced.AdvancedSettingsScreen;
import com.lanvino.voip.ui.v2.settings.colorpicker.ColorPickerScreen;
import com.lanvino.voip.ui.v2.settings.preferences.PreferencesScreen;
import com.lanvino.voip.ui.v2.settings.premium.PremiumFeaturesScreen;
import com.lanvino.voip.ui.v2.settings.webview.SsmWebViewScreen;
import com.lanvino.voip.ui.v2.settings.webview.WebViewScreen;

public enum EScreenList implements IScreenEnum
{

	/**
	 * A root screen with no parent.
	 */
	PHONE_PORTRAIT_COORDINATOR(PhonePortraitCoordinatorScreen.class, null, null),
	
	//------------------ Keypad --------------------//
	DIALER(DialerScreen.class, null,EScreenSet.DIALER),
	
	//------------------ Contacts --------------------//
	CONTACT_LIST(ContactsListScreen.class, null,EScreenSet.CONTACTS),
	/**
	 * A parent must be declared earlier in the enum. Constants are initialised in order, and
	 * naming a later constant as a constructor argument is an illegal forward reference.
	 */
	CONTACT_DISPLAY(ContactDisplayScreen.class, CONTACT_LIST,EScreenSet.CONTACTS),
	CONTACT_EDIT_SCREEN(ContactEditScreen.class, CONTACT_LIST,EScreenSet.CONTACTS),
	BUDDY_DISPLAY(BuddyDisplayScreen.class, CONTACT_LIST,EScreenSet.CONTACTS),
	XMPP_BUDDY_ADD(XmppBuddyAddScreen.class, CONTACT_LIST,EScreenSet.CONTACTS),
	
	//------------------ CallLog --------------------//
	CALL_LOG_LIST(CallLogListScreen.class, null,EScreenSet.CALL_LOG),
	CALL_LOG_DISPLAY(CallLogDisplayScreen.class, CALL_LOG_LIST,EScreenSet.CALL_LOG),
	
	//------------------ IM --------------------//
	IM_LIST(ImSessionsListScreen.class, null,EScreenSet.IM),
	IM_CONVERSATION(ImConversationScreen.class, IM_LIST,EScreenSet.IM),
	IM_STATUS_CHANGE(ImStatusChangeScreen.class, IM_LIST,EScreenSet.IM),
	IM_SMS(ImSmsScreen.class, IM_LIST,EScreenSet.IM),
	
	//------------------ Settings --------------------//
	SETTINGS(SettingsScreen.class, null,EScreenSet.SETTINGS),
	ACCOUNT_LIST(AccountListScreen.class, SETTINGS,EScreenSet.SETTINGS),
	/**
	 * Settings screens nest three deep: ACCOUNT_TEMPLATES_LIST and ACCOUNT_DETAILS sit under
	 * ACCOUNT_LIST, which sits under the SETTINGS root.
	 */
	ACCOUNT_TEMPLATES_LIST(AccountTemplateListScreen.class, ACCOUNT_LIST,EScreenSet.SETTINGS),
	ACCOUNT_DETAILS(AccountDetailsScreen.class, ACCOUNT_LIST,EScreenSet.SETTINGS),
	PREFERENCES(PreferencesScreen.class, SETTINGS,EScreenSet.SETTINGS),
	ADVANCED(AdvancedSettingsScreen.class, SETTINGS,EScreenSet.SETTINGS),
	/**
	 * Hangs off ADVANCED rather than SETTINGS, so walking up from here gives CALL_STATS, ADVANCED,
	 * SETTINGS.
	 */
	CALL_STATS(CallStatsScreen.class, ADVANCED,EScreenSet.SETTINGS),
	/**
	 * Likewise nested one level deeper, under PREFERENCES.
	 */
	COLOR_PICKER(ColorPickerScreen.class, PREFERENCES,EScreenSet.SETTINGS),
	PREMIUM_FEATURES(PremiumFeaturesScreen.class, SETTINGS,EScreenSet.SETTINGS),
	HELP_DESK(HelpDeskScreen.class, SETTINGS,EScreenSet.SETTINGS),
	ABOUT_SCREEN(AboutScreen.class, SETTINGS,EScreenSet.SETTINGS),
	WEBVIEW(WebViewScreen.class, SETTINGS, EScreenSet.SETTINGS),
	SSM_WEBVIEW(SsmWebViewScreen.class, SETTINGS, EScreenSet.SETTINGS),
	
	//------------------ Custom --------------------//
	GENBAND_CONTACT_LIST(GenbandListScreen.class, null,EScreenSet.CONTACTS),
	/**
	 * ScreenBrandingImpl substitutes these two for CONTACT_LIST depending on settings. They have
	 * no parent, so each stands as a root of the CONTACTS set, alongside CONTACT_LIST.
	 */
	BRIAX_CONTACT_LIST(BriaxContactsListScreen.class, null,EScreenSet.CONTACTS),
	
	//------------------ General --------------------//
	SEND_LOG(SendLogScreen.class, null, EScreenSet.GENERAL),
	/**
	 * Screens in GENERAL have no parent, so each one stands on its own rather than under a set's
	 * root screen.
	 */
	ACCOUNT_SELECT(AccountSelectScreen.class, null, EScreenSet.GENERAL),
	PHONE_ACTION_SELECT(PhoneNumberActionsScreen.class, null, EScreenSet.GENERAL),
	QUICK_START(QuickStartScreen.class, null, EScreenSet.GENERAL);
	
	private Class<? extends AbstractScreen> mClass;
	/**
	 * Null for root screens. getParent returns it as is, so a caller walking up the tree stops on
	 * null.
	 */
	private EScreenList mParent;
	/**
	 * Several roots can share one set, as CONTACT_LIST, GENBAND_CONTACT_LIST and
	 * BRIAX_CONTACT_LIST all do in CONTACTS.
	 */
	private EScreenSet mScreenSet;

	private EScreenList(Class<? extends AbstractScreen> klass, EScreenList parent, EScreenSet set) {
		mClass = klass;
		mParent = parent;
		mScreenSet = set;
	}	
	
	@Override
	public Class<? extends AbstractScreen> getScreenClass() {
		return mClass;
	}

	@Override
	public IScreenEnum getParent() {
		return mParent;
	}
	
	@Override
	public String toString() {
		// For DIALER this yields "Screen name: DIALER | Class: DialerScreen".
		return "Screen name: " + name() + " | Class: " + mClass.getSimpleName();
	}

	@Override
	public @NonNull IScreenSetEnum getScreenSet() {
		return mScreenSet;
	}
}
