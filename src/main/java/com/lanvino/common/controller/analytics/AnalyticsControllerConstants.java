/*
 * Names the events the application hands to collectAnalyticsData: app and account events, call
 * events, messaging, screen access and setting toggles.
 */
package com.lanvino.common.controller.analytics;

public class AnalyticsControllerConstants {

	/**
	 * Events the application reports to the analytics controller.
	 */
	public enum EAnalyticsEvents {
		EAnalyticsEvent_Application_Crash,
		EAnalyticsEvent_ProvisionAttempt_Successful,
		EAnalyticsEvent_ProvisionAttempt_Failed,
		EAnalyticsEvent_AccountRegistation_Failed,
		/**
		 * CallEnd goes with the AnalyticsData a call builds for its call end report.
		 */
		EAnalyticsEvent_CallEnd,
		EAnalyticsEvent_NewIM,
		EAnalyticsEvent_VoiceCall,
		EAnalyticsEvent_VideoCall,
		EAnalyticsEvent_DialpadOpen,
		EAnalyticsEvent_ComposeSMS,
		EAnalyticsEvent_SendSMS,
		EAnalyticsEvent_AccessContacts,
		EAnalyticsEvent_AccessCallHistory,
		/**
		 * Call history access has a plain event, one event per tab (_All, _Out, _In, _Missed) and
		 * a _ViewContact event for each tab.
		 */
		EAnalyticsEvent_AccessCallHistory_All,
		EAnalyticsEvent_AccessCallHistory_All_ViewContact,
		EAnalyticsEvent_AccessCallHistory_Out,
		EAnalyticsEvent_AccessCallHistory_Out_ViewContact,
		EAnalyticsEvent_AccessCallHistory_In,
		EAnalyticsEvent_AccessCallHistory_In_ViewContact,
		EAnalyticsEvent_AccessCallHistory_Missed,
		EAnalyticsEvent_AccessCallHistory_Missed_ViewContact,
		EAnalyticsEvent_AccessVoicemail,
		EAnalyticsEvent_AccessCallMgmt_RMR,
		EAnalyticsEvent_AccessCallMgmt_RMR_DND,
		EAnalyticsEvent_AccessCallMgmt_RMR_Forward,
		EAnalyticsEvent_AccessCallMgmt_RMR_Ring,
		EAnalyticsEvent_AccessCallMgmt_Blocked,
		EAnalyticsEvent_AccessCallMgmt_911,
		EAnalyticsEvent_AccessPreferenceSettings,
		EAnalyticsEvent_AccessHelpSettings,
		/**
		 * Setting changes come as Enable and Disable pairs, one pair for SMS and one for video.
		 */
		EAnalyticsEvent_EnableSetting_SMS,
		EAnalyticsEvent_DisableSetting_SMS,
		EAnalyticsEvent_EnableSetting_Video,
		EAnalyticsEvent_DisableSetting_Video
	}
}
