/*
 * Maps application analytics events to reports sent through one AppMeasurement instance, which the
 * constructor creates and configures. For each event, collectAnalyticsData picks a constant
 * argument array and hands it to the event sender (a link call), the user-activity sender (a
 * page-view track call), or both. Both senders write public fields on the shared instance before
 * sending, and neither clears the fields the other one set. Events without a case are only logged.
 */
package com.lanvino.common.controller.analytics.rogers;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.analytics.AnalyticsData;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.util.AndroidLog;
import com.omniture.AppMeasurement;

/**
 * Sends analytics reports through the AppMeasurement library.
 */
public class RogersAnalyticsController implements IAnalyticsCtrlActions {
	
    private String LOG_TAG = "RogersAnalyticsController";

    private IController mController;
    private AppMeasurement mAppMeasurement;
	
	public RogersAnalyticsController(IController controller) {
		mController = controller;
		// The context comes from the controller, so the controller must be able to supply one when
		// this object is built.
		mAppMeasurement = new AppMeasurement(mController.getContext());
		
        // Set tracking code
        mAppMeasurement.account = "ANALYTICS_ACCOUNT_ID";
        // Debug tracking is off and SSL is on; the account and tracking server are fixed at
        // construction.
        mAppMeasurement.debugTracking = false;
        mAppMeasurement.trackingServer = "analytics-tracking.example";
        mAppMeasurement.ssl = true;
	}

	/**
	 * Sends an event report to Analytics endpoint.
	 * @param args Arg1: event id
	 * 			   Arg2: event description
	 */
	public void sendEventAnalyticsReport(String[] args) {
		// This fires a link call, not a page view. linkTrackVars limits it to the events variable,
		// and linkTrackEvents names the same event as the events field so the event is counted. "o" is the
		// custom link type. args needs at least two entries.
		mAppMeasurement.linkTrackVars = "events";
		mAppMeasurement.events = args[0]; 
		mAppMeasurement.linkTrackEvents = args[0]; 
		// The link object passed is null, and args[1] is given as the link name.
		mAppMeasurement.trackLink(null, "o", args[1]);
	}	
	
	/**
	 * Sends user activity report to Analytics endpoint.
	 * @param args Arg1: event id
	 *             Arg2: user activity
	 *             Arg3: user activity description
	 */
	public void sendUserActivityAnalyticsReport(String[] args) {
		// args needs at least three entries: index 0 goes to events, 1 to pageName, and 2 to both
		// eVar3 and prop3.
		mAppMeasurement.events = args[0];
		mAppMeasurement.pageName = args[1];		
		// The concatenation yields "Tablet  - Android", with two spaces before the dash.
		mAppMeasurement.channel = "Tablet " + " - " + "Android";
		mAppMeasurement.eVar3 = args[2];
		mAppMeasurement.prop3 = args[2];
		// Sends a page-view call with every field set so far on the shared instance.
		mAppMeasurement.track();
	}
	
	@Override
	public void collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents event) {
		// A null event sends nothing; each case passes a constant array from the constants class
		// to one or both senders.
		if (event != null) {
			switch(event) {
		    	case EAnalyticsEvent_VoiceCall:
		    		sendEventAnalyticsReport(RogersAnalyticsConstants.VoiceCallAccessedEvent);
		    		break;
		    	case EAnalyticsEvent_VideoCall:
		    		sendEventAnalyticsReport(RogersAnalyticsConstants.VideoCallAccessedEvent);
		    		break;
		    	// Dialpad opening is the only case that sends both a link call and a page-view
		    	// call, in that order.
		    	case EAnalyticsEvent_DialpadOpen:
		    		sendEventAnalyticsReport(RogersAnalyticsConstants.DialpadOpenEvent);
		    		sendUserActivityAnalyticsReport(RogersAnalyticsConstants.DialpadOpenActivity);
		    		break;
		    	case EAnalyticsEvent_ComposeSMS:
		    		sendEventAnalyticsReport(RogersAnalyticsConstants.SmsComposeOpenEvent);
		    		break;
		    	case EAnalyticsEvent_SendSMS:
		    		sendEventAnalyticsReport(RogersAnalyticsConstants.SmsSentEvent);
		    		break;
		    	// Screen and tab openings, including settings pages, go through the user-activity
		    	// sender, while calls, SMS and setting toggles go through the event sender.
		    	case EAnalyticsEvent_AccessContacts:
		    		sendUserActivityAnalyticsReport(RogersAnalyticsConstants.ContactsTabOpenActivity);
		    		break;
		    	case EAnalyticsEvent_AccessCallHistory:
		    		sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallLogsTabOpenActivity);
		    		break;
		    	case EAnalyticsEvent_AccessCallHistory_All:
		    		sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallLogsAllTabOpenActivity);
		    		break;
		    	case EAnalyticsEvent_AccessCallHistory_All_ViewContact:
		    		sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallLogsAllTabOpenViewContactActivity);
		    		break;
		    	case EAnalyticsEvent_AccessCallHistory_Out:
		    		sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallLogsOutTabOpenActivity);
		    		break;
		    	case EAnalyticsEvent_AccessCallHistory_Out_ViewContact:
		    		sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallLogsOutTabOpenViewContactActivity);
		    		break;
		    	case EAnalyticsEvent_AccessCallHistory_In:
		    		sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallLogsInTabOpenActivity);
		    		break;
		    	case EAnalyticsEvent_AccessCallHistory_In_ViewContact:
		    		sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallLogsInTabOpenViewContactActivity);
		    		break;
		    	case EAnalyticsEvent_AccessCallHistory_Missed:
		    		sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallLogsMissedTabOpenActivity);
		    		break;
		    	case EAnalyticsEvent_AccessCallHistory_Missed_ViewContact:
		    		sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallLogsMissedTabOpenViewContactActivity);
		    		break;
		    	case EAnalyticsEvent_AccessVoicemail:
		    		sendUserActivityAnalyticsReport(RogersAnalyticsConstants.VoicemailTabOpenActivity);
		    		break;
		    	case EAnalyticsEvent_AccessCallMgmt_RMR:
		    		sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallMgmtRMRTabOpenActivity);
		    		break;
		    	case EAnalyticsEvent_AccessCallMgmt_RMR_DND:
		    		sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallMgmtRMRTabOpenDNDSelectedActivity);
		    		break;
		    	case EAnalyticsEvent_AccessCallMgmt_RMR_Forward:
		    		sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallMgmtRMRTabOpenForwardSelectedActivity);
		    		break;
		    	case EAnalyticsEvent_AccessCallMgmt_RMR_Ring:
		    		sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallMgmtRMRTabOpenRingNumbersSelectedActivity);
		    		break;
		    	case EAnalyticsEvent_AccessCallMgmt_Blocked:
		    		sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallMgmtBlockedNumbersTabOpenActivity);
		    		break;
		    	case EAnalyticsEvent_AccessCallMgmt_911:
		    		sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallMgmt911TabOpenActivity);
		    		break;
		    	case EAnalyticsEvent_AccessPreferenceSettings:
		    		sendUserActivityAnalyticsReport(RogersAnalyticsConstants.SettingsPreferenceSelectedActivity);
		    		break;
		    	case EAnalyticsEvent_AccessHelpSettings:
		    		sendUserActivityAnalyticsReport(RogersAnalyticsConstants.SettingsHelpSelectedActivity);
		    		break;
		    	case EAnalyticsEvent_EnableSetting_SMS:
		    		sendEventAnalyticsReport(RogersAnalyticsConstants.SmsEnableSettingEvent);
		    		break;
		    	case EAnalyticsEvent_DisableSetting_SMS:
		    		sendEventAnalyticsReport(RogersAnalyticsConstants.SmsDisableSettingEvent);
		    		break;
		    	case EAnalyticsEvent_EnableSetting_Video:
		    		sendEventAnalyticsReport(RogersAnalyticsConstants.VideoEnableSettingEvent);
		    		break;
		    	case EAnalyticsEvent_DisableSetting_Video:
		    		sendEventAnalyticsReport(RogersAnalyticsConstants.VideoDisableSettingEvent);
		    		break;
		    	default:
		    		// Unmapped events produce a debug log line and no report.
		    		AndroidLog.d(LOG_TAG, "Analytics event not implemented: " + event.toString());
		    		break;
			}
		}
	}
	
	@Override
	public void collectAnalyticsData(AnalyticsData data) {
		// Null data is ignored, and a null event inside the data is ignored by the overload.
		if (data != null) {
			collectAnalyticsData(data.getAnalyticsEvent());
		}
	}
	
	@Override
	public void destroyCtrl() {
		// Not used.
	}
}
