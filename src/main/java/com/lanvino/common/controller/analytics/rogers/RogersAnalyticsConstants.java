/*
 * Fixed string arrays used as ready-made report arguments. Each two-element array pairs a distinct
 * event id with a description. Each three-element array starts with the shared page-view id,
 * followed by a page name and what happened on that page. The class is never instantiated; only
 * its static fields are read.
 */
package com.lanvino.common.controller.analytics.rogers;

/**
 * Report arguments for RogersAnalyticsController. An event report takes { event id, description },
 * a user activity report takes { event id, page name, activity description }.
 */
public final class RogersAnalyticsConstants {

	/**
	 * The private constructor keeps the class from being instantiated, since every member is
	 * static.
	 */
	private RogersAnalyticsConstants() {
	}

	/**
	 * Shared first element of every activity array, so all activities report under this one event
	 * id. It stays private because only the arrays below use it.
	 */
	private static final String PAGE_VIEW = "event1";

	/**
	 * Event arrays: index 0 is the event id and index 1 the description. The ids run from event2
	 * to event10, one per action, and none of them reuses the page-view id.
	 */
	public static final String[] VoiceCallAccessedEvent = { "event2", "Voice Call" };
	public static final String[] VideoCallAccessedEvent = { "event3", "Video Call" };
	public static final String[] DialpadOpenEvent = { "event4", "Dialpad Open" };
	public static final String[] SmsComposeOpenEvent = { "event5", "SMS Compose" };
	public static final String[] SmsSentEvent = { "event6", "SMS Sent" };
	/**
	 * Turning a setting on and turning it off are separate events with their own ids, not one
	 * event with a flag.
	 */
	public static final String[] SmsEnableSettingEvent = { "event7", "SMS Enabled" };
	public static final String[] SmsDisableSettingEvent = { "event8", "SMS Disabled" };
	public static final String[] VideoEnableSettingEvent = { "event9", "Video Enabled" };
	public static final String[] VideoDisableSettingEvent = { "event10", "Video Disabled" };

	/**
	 * Activity arrays: index 0 is always the page-view id, index 1 the page name and index 2 the
	 * action on that page.
	 */
	public static final String[] DialpadOpenActivity = { PAGE_VIEW, "Dialpad", "Dialpad Open" };
	public static final String[] ContactsTabOpenActivity = { PAGE_VIEW, "Contacts", "Contacts Tab Open" };
	public static final String[] CallLogsTabOpenActivity = { PAGE_VIEW, "Call Logs", "Call Logs Tab Open" };
	/**
	 * Each call log sub-tab has its own page name, and its tab-open and view-contact arrays differ
	 * only in the description. For example, "All Calls Tab Open" and "All Calls View Contact" both
	 * sit on "Call Logs - All".
	 */
	public static final String[] CallLogsAllTabOpenActivity = { PAGE_VIEW, "Call Logs - All", "All Calls Tab Open" };
	public static final String[] CallLogsAllTabOpenViewContactActivity = { PAGE_VIEW, "Call Logs - All", "All Calls View Contact" };
	public static final String[] CallLogsOutTabOpenActivity = { PAGE_VIEW, "Call Logs - Outgoing", "Outgoing Calls Tab Open" };
	public static final String[] CallLogsOutTabOpenViewContactActivity = { PAGE_VIEW, "Call Logs - Outgoing", "Outgoing Calls View Contact" };
	public static final String[] CallLogsInTabOpenActivity = { PAGE_VIEW, "Call Logs - Incoming", "Incoming Calls Tab Open" };
	public static final String[] CallLogsInTabOpenViewContactActivity = { PAGE_VIEW, "Call Logs - Incoming", "Incoming Calls View Contact" };
	public static final String[] CallLogsMissedTabOpenActivity = { PAGE_VIEW, "Call Logs - Missed", "Missed Calls Tab Open" };
	public static final String[] CallLogsMissedTabOpenViewContactActivity = { PAGE_VIEW, "Call Logs - Missed", "Missed Calls View Contact" };
	public static final String[] VoicemailTabOpenActivity = { PAGE_VIEW, "Voicemail", "Voicemail Tab Open" };
	public static final String[] CallMgmtRMRTabOpenActivity = { PAGE_VIEW, "Call Management - Ring My Devices", "Ring My Devices Tab Open" };
	/**
	 * The three selections below share the Ring My Devices page name with the tab-open entry and
	 * record which option was picked.
	 */
	public static final String[] CallMgmtRMRTabOpenDNDSelectedActivity = { PAGE_VIEW, "Call Management - Ring My Devices", "Do Not Disturb Selected" };
	public static final String[] CallMgmtRMRTabOpenForwardSelectedActivity = { PAGE_VIEW, "Call Management - Ring My Devices", "Forward Selected" };
	public static final String[] CallMgmtRMRTabOpenRingNumbersSelectedActivity = { PAGE_VIEW, "Call Management - Ring My Devices", "Ring Numbers Selected" };
	public static final String[] CallMgmtBlockedNumbersTabOpenActivity = { PAGE_VIEW, "Call Management - Blocked Numbers", "Blocked Numbers Tab Open" };
	public static final String[] CallMgmt911TabOpenActivity = { PAGE_VIEW, "Call Management - 911", "911 Address Tab Open" };
	/**
	 * Both Settings entries share the page name and differ only in their description.
	 */
	public static final String[] SettingsPreferenceSelectedActivity = { PAGE_VIEW, "Settings", "Preferences Selected" };
	public static final String[] SettingsHelpSelectedActivity = { PAGE_VIEW, "Settings", "Help Selected" };
}
