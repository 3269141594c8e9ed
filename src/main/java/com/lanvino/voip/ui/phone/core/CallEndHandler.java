/*
 * Builds and posts the status-bar message shown after a call ends, using the last call that the
 * phone UI controller reports. The SIP release code and call direction choose a title, and decide
 * whether the detailed SIP error text and the whole posting step are suppressed. The message body
 * then gathers the SIP error or a data-connection-lost line, the remote name and number, the
 * rounded call duration and the account name. At the end, a remote party matching the configured
 * grab-call URI gets a switch-call-failed notice instead. Otherwise the message is posted only
 * when the title is neither call ended nor call cancelled.
 */
package com.lanvino.voip.ui.phone.core;

import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.BriaSipError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

public class CallEndHandler {
	
    public static void sHandleCallEnd(MainActivity activity) {
    	
    	String LOG_TAG = CallEndHandler.class.getSimpleName();
        
        Log.i(LOG_TAG, "sHandleCallEnd() called.");

        // Post message to status bar
        IPhoneUIEvents phoneUICtrl = activity.getUIController().getPhoneUICBase().getUICtrlEvents();
        CallData call = phoneUICtrl.getLastCall();
        
        Integer	releaseCode = 0;
        String	releaseReason;
        String	statusMsg = new String("");
        String	statusTitle = LocalString.getStr(R.string.tPhoneTabCallEnded);
        String	sipErrMsg;
        boolean	suppressSipErrMsg = false;
        boolean	suppressLog= false;
        
        // With no last call, the phone UI is returned to idle with -1 and nothing is posted.
        if(call == null) {
        	Log.e(LOG_TAG, "Call list is empty");
        	phoneUICtrl.idle(-1);
        	return;
        }
        
        releaseCode = call.getStatusCode();
        releaseReason = call.getStatusText();
       
        Log.i(LOG_TAG, "releaseCode: " + releaseCode);
        
        // Set only when the data-connection-lost line is added; it then keeps the generic SIP
        // error text from being appended as well.
        boolean updateStatusMsg = false;
        
        // 410 Gone
        if(releaseCode == 410) {
        	statusTitle = LocalString.getStr(R.string.tPhoneTabTransferComplete);
        	suppressSipErrMsg = true;
        }
       	// 486 Busy Here on an inbound call (direction 1)
       	else if(releaseCode == 486
       			&& call.getDirection() == 1) {
       		// An inbound 486 that was not cancelled keeps the default call-ended title. Because
       		// this is an else-if chain, it never reaches the generic failure branch below, whereas
       		// an outbound 486 does.
       		if(call.getCallCancelled()) {
       			if(call.isSuppressLog())
           			suppressLog = true;
           		
           		statusTitle = LocalString.getStr(R.string.tPhoneTabCallCancelled);
    	        suppressSipErrMsg = true;
        	}
       	}
        
		// 487 Request terminated. This may indicate a Cancel on an outbound or inbound call. If Cancel, suppress err message.
		else if(releaseCode == 487) {

			//if inbound and cancelled, then this may be a call we missed
			if(call.getDirection() == 1) {
				if(call.isSuppressLog())
					suppressLog = true;
				// Inbound 487 becomes a missed call, a title that is posted at the end. Outbound
				// becomes cancelled, or call ended on Genband builds, and neither of those titles
				// is posted.
				statusTitle = LocalString.getStr(R.string.tPhoneTabMissedCall);
			}
			else { //outbound
				statusTitle = LocalString.getStr(R.string.tPhoneTabCallCancelled);
				if( Utils.isGenbandAny() )
				{
					statusTitle = LocalString.getStr(R.string.tPhoneTabCallEnded);
				}
			}

			// No detailed SIP err msg for cancelled calls.
			suppressSipErrMsg = true;
		}
       	//600 Busy Everywhere
       	else if (releaseCode == 600) {
       		// Only an inbound call with voicemail disposition gets a new title, Incoming plus the
       		// disposition text; other inbound 600s keep call ended. A direction other than 0 or 1
       		// changes nothing here.
       		if(call.getDirection() == 1) { // inbound
       			sipErrMsg = "";
       			if(call.isCallDispositionVM()) {
       				sipErrMsg = LocalString.getStr(R.string.tPhoneTabIncoming) + " " ;
       				statusTitle = sipErrMsg + LocalString.getStr(R.string.tPhoneTabCallDisposition);
       			}
                suppressSipErrMsg = true;
       		}
       		else if((call.getDirection() == 0)) { // outbound
				statusTitle = LocalString.getStr(R.string.tPhoneTabCallFailed);
       		}
       	}
       	//603 Decline
       	else if (releaseCode == 603) {
       		if(call.getDirection() == 1) { // inbound
       			sipErrMsg = LocalString.getStr(R.string.tPhoneTabIncoming) + " ";
                suppressSipErrMsg = true;
       		}
			// Every 603 is titled call failed whatever its direction; only inbound ones also
			// suppress the SIP text.
			statusTitle = LocalString.getStr(R.string.tPhoneTabCallFailed);
       	}
	    else if(releaseCode != 200) {
       		// Covers every remaining non-200 code, including 0 and an outbound 486.
       		boolean callRedirected = false;
       		
       		if(call.getDirection() == 1 && call.getCallRedirected())
	           	callRedirected = true;
       		else
       			callRedirected = false;
       		
       		// 302 Moved Temporarily on a redirected inbound call
       		if((releaseCode == 302) && (callRedirected == true))
       			return;
       		
       		else if(releaseCode != 0){
       			// A release code of 0 keeps the default call-ended title.
       			statusTitle = LocalString.getStr(R.string.tPhoneTabCallFailed);
       		}
       		
       		// With no reason text and a negative network check, a 503 would add "503 - " plus the
       		// data-connection-lost text, which then replaces the SIP error text.
       		if((releaseReason == null || releaseReason.equals(""))) { //no Reason present
       			if(SipStackManager.getInstance().getRegistrationManager() != null) {
	       			//if no network connectivity, display Data Connection Lost to user
	       			if(SipStackManager.getInstance().getRegistrationManager().checkNetworkConnectivity() < 0) {
	       				statusMsg += releaseCode + " - " + LocalString.getStr(R.string.sbDataConnectionLost) + "\n";
	       				updateStatusMsg = true;
	       			}
       			}
       		}
		}
	       
	    	//if branding enabled, always display SIP error messages
		boolean sipBranding = activity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureBrandedSipErrors);

		// sipBranding overrides every suppression flag above, so with branded errors on even a 487
		// cancel gets SIP error text; a 200 never does.
		if(!updateStatusMsg && releaseCode != 200) {
			//if SIP err and it's not one we're suppressing, display SIP err msg
			if((!suppressSipErrMsg) || sipBranding) { 
				BriaSipError sipError = new BriaSipError(releaseCode, releaseReason);
				sipErrMsg = sipError.getUserMsg(sipBranding);
				// Messages still starting with the tSipErr_ prefix are dropped on Genband builds.
				if( !( sipErrMsg.startsWith("tSipErr_") && Utils.isGenbandAny() ) )
				{
					statusMsg += sipErrMsg + "\n";
				}
			}
		}

	    String remoteDispName = "";
	    
		// length() is called directly, so the call must supply a non-null display name and remote
		// user.
		if(call.getRemoteDisplayName().length() > 0) {
			remoteDispName = call.getRemoteDisplayName();
			statusMsg += "\n" + remoteDispName;
		}
		
		String remoteUser = "";
		if(call.getRemoteUser().length() > 0) {
			remoteUser = call.getRemoteUser();
			
			// Each branch separates the number with two spaces when a display name was added, and
			// with a newline otherwise. On Metaswitch builds only numeric users are reformatted.
			if(Utils.isMetaswitch()){
				if(Validator.isNumeric(remoteUser)) {
					String formattedDisplayName = Validator.getMetaswitchFormattedNumber(remoteUser);
					
					if(!remoteDispName.isEmpty()) {
						statusMsg += "  " + formattedDisplayName ;
					}
					else {
						statusMsg += "\n"+ formattedDisplayName;
					}
				}
				else {
					if(!remoteDispName.isEmpty()) {
						statusMsg += "  " + remoteUser;
					}
					else {
						statusMsg += "\n" + remoteUser;
					}
				}
			}
			else if(Utils.isPhytter()) {
				if(!remoteDispName.isEmpty()) {
					statusMsg += "  " + remoteUser;
				}
				else {
					statusMsg += "\n" + remoteUser;
				}
			}
			else if(!activity.isCallGrabber(remoteUser)) {
				String frmtNumber = activity.getUIController().getPhoneUICBase().getUICtrlEvents().getFormattedNumber(remoteUser, true);
				if(!remoteDispName.isEmpty()) {
					statusMsg += "  " + frmtNumber;
				}
				else {
					statusMsg += "\n" + frmtNumber;
				}
			}
		}

		//show the call duration beginning from when the call was connected.  
		//If call was never connected, for example the call was hung up early during ringing,
		//then just show 0 secs for the call duration.
		Log.d(LOG_TAG, "start "+ call.getCallStartTimestamp()+" answer "+ call.getCallAnswerTimestamp() +" disconnect "+ call.getCallDisconnectTimestamp());
		long timeToShow = 0;
		// Adding 500 before dividing rounds to the nearest second: answered at 1000 ms and
		// disconnected at 6700 ms gives (5700 + 500) / 1000 = 6. A call that was never answered
		// stays at 0.
		if (call.getCallAnswerTimestamp() > 0) { //round to nearest second from millisecs
			timeToShow = (call.getCallDisconnectTimestamp() - call.getCallAnswerTimestamp() + 500) / 1000;
		}

		String currCallTime;
    	// For example, 125 s gives 2 min 5 s, while 3725 s gives 1 h, (3725 / 60) % 60 = 2 min and
    	// 5 s.
    	if(timeToShow < 60 * 60) { //less than 1 hour
    		currCallTime = LocalString.getStr(R.string.minutesAndSeconds, timeToShow/60 , timeToShow % 60);
    	} else {
    		currCallTime = LocalString.getStr(R.string.hoursMinutesAndSeconds, timeToShow/(60 * 60), (timeToShow / 60) % 60, timeToShow % 60);
    	}
    	
	    // Puts the duration on its own line; an empty statusMsg gets no leading newline.
	    if(!statusMsg.isEmpty() && !statusMsg.endsWith("\n"))
	    	statusMsg += "\n";
	    statusMsg += LocalString.getStr(R.string.tPhoneTabDuration) + " " + currCallTime;
		
	    // Stays null when the call has no account nickname or the lookup fails. Then no account
	    // line is added, and with Genband enabled grab call counts as off.
	    Account call_acc = null;
	    
		if(!TextUtils.isEmpty(call.getAccountNickname()))
		{
			call_acc = activity.getUIController().getAccountsUICBase().getUICtrlEvents().getAccount(call.getAccountNickname());	
			if(call_acc != null)
			{
				String acc_nickname = LocalString.getStr(R.string.tAccount);
				statusMsg += "\n" + acc_nickname + ": " + call_acc.getStr(EAccSetting.AccountName);
			}
		}

	    boolean Grab_Call_On = false;
	    boolean GrabCallFailedToastMessageOverride = false;
		// A suppressed log skips the whole posting step, so nothing reaches the status bar for
		// that call.
		if(!suppressLog) {
			ISettingsUiCtrlActions settingsCtrl = activity.getUIController().getSettingsUICBase().getUICtrlEvents();
			if(settingsCtrl.genbandEnabled()){
				// With Genband enabled, grab call counts as on only for a registered account whose
				// own setting enables it; otherwise the global setting decides.
				if(call_acc != null && call_acc.getAccountStatus().equals(EAccountStatus.Registered)){
					Grab_Call_On = call_acc.getBool(EAccSetting.GenbandAccGrabCallEnabled);
				}
			} else {
				Grab_Call_On = settingsCtrl.getBool(ESetting.GrabCallEnabled);
			}
			
			GrabCallFailedToastMessageOverride = settingsCtrl.getBool(ESetting.GrabCallFailedToastMessageOverride);
			Boolean MatchedCallGrabValue = false ; 
			
			String GrabCallURI = "";
			// The match is tried only when the override setting is on, grab call is on and the
			// release code is 400 or higher, e.g. 487 or 603 but not 302.
			if(GrabCallFailedToastMessageOverride){
				if(Grab_Call_On && releaseCode >= 400){
					if(settingsCtrl.genbandEnabled() && call_acc != null){
						GrabCallURI = call_acc.getStr(EAccSetting.GenbandAccGrabCallSipUri);
					} else {
						GrabCallURI = settingsCtrl.getStr(ESetting.GrabCallSipUri);
					}
					
					// Either the trimmed display name or the formatted remote number may equal the
					// grab-call URI, compared ignoring case.
					if(remoteDispName.length() > 0 && remoteDispName.trim().equalsIgnoreCase(GrabCallURI)){
						MatchedCallGrabValue = true;
					} else if(call.getRemoteUser().length() > 0 && activity.getUIController().getPhoneUICBase().getUICtrlEvents().getFormattedNumber(call.getRemoteUser(), true).equalsIgnoreCase(GrabCallURI)){
						MatchedCallGrabValue = true;
					}
				}
			}
			
			if(MatchedCallGrabValue){
				String CallFailedMessage = LocalString.getStr(R.string.tPhoneTabSwitchCallFailed);
		    	// This notice replaces the normal title and message entirely.
		    	activity.getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewStatusMsg(CallFailedMessage, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
				
		    	// sOn is read first so the second call can put the speakerphone back to the state
		    	// it had before the first.
		    	boolean sOn = SipStackManager.getInstance().getSoundMgr().isSpeakerphoneOn();
		    	
		    	// Toggle the speakerphone state, then restore it
				SipStackManager.getInstance().getSoundMgr().changeSpkPhState(false, !sOn);
				SipStackManager.getInstance().getSoundMgr().changeSpkPhState(false, sOn);
				
			} else if(!statusTitle.equals(LocalString.getStr(R.string.tPhoneTabCallEnded)) && !statusTitle.equals(LocalString.getStr(R.string.tPhoneTabCallCancelled))) {
				// Plain call-ended and call-cancelled titles post nothing here, so a normal 200
				// hangup leaves the status bar untouched.
				activity.getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewStatusMsg(statusTitle + "\n" + statusMsg, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
			}
		}
	}
}
