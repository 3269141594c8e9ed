package com.lanvino.common.controller.phone;
import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.commlog.CommLog;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EBatterySaverMode;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.SoundManager;
import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.suainterface.jni.NativeCrashHandler;
import com.lanvino.common.tapi.ITAPISessionObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.device.Device;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class PhoneController extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents>
		implements IPhoneCtrlEvents, IPhoneCtrlCallStat,
		ICallStateObserver, ITAPISessionObserver,
		ILogObserver, ICallManagerObserver, ISettingsObserver,
		INetworkCtrlObserver, IVideoCtrlObserver
{
	private final String LOG_TAG = PhoneController.class.getSimpleName();
	
	private ISettingsCtrlActions mSettings;
	private IController mController;
	private IAccountsCtrlActions mAccounts;
	private CallManager mCallManager;
	private SoundManager mSoundManager;
	private List<CallData> mCalls;
	private boolean mPushToCell;
	private String mLastGoodDialledUri; //for defaulting call
	private int MAX_CALLS;
	private EPhoneAudioOutput mPhoneAudioOutput;
	private static String mCleanNumberToBeCalledWithNativeDialer;
	private List<String> mEmergencyNumberList;
	private boolean mNativeCallInProgress;
	
	private DialData mDialData; 

	private BriaError mBriaError;
	private Context mContext;
	private String mNumberForCallLog;
	private IPhoneCtrlEvents.EPhoneState mPhoneState;
	private String lNormalizedNumber;
	private String lOutUri;

	
	
	/**
	 * Returns true when the request was handled, even if nothing is dialled yet (deferred for a
	 * permission, handed to the native dialer, sent to BroadWorks, or waiting for a hold to
	 * finish). Returns false only after setting mBriaError. The SIP dial itself runs in the
	 * featureCompleted listener below.
	 */
	private boolean call(String aContact, String aNickname, String aContactDisplayName, boolean aOfferVideo, boolean aForGrab,
			CallData.ECallType aIntercomCallType, CallData.ECallType aCallType, boolean aIsPrefixCall, int aCallingMode)
	{
		Log.d(LOG_TAG, "call " + aContact + " using " + aNickname + (TextUtils.isEmpty(aContactDisplayName) ? "" : (" " + aContactDisplayName)));
		Log.d(LOG_TAG, "offerVideo " + aOfferVideo + " forGrab=" + aForGrab + " intercomCallType=" + aIntercomCallType + " callingMode=" + aCallingMode + " mPushToCell=" + mPushToCell);
		
		// microphone permission is requested from the UI on tablets
		boolean hasPermission = PermissionHandler.checkPermission(mContext, android.Manifest.permission.RECORD_AUDIO);
		// On tablets without microphone permission, the request is saved in mDialData and the
		// method reports success. No call is placed here.
		if ( !hasPermission && Utils.isTabletApp() ) {
			PermissionHandler.notify(android.Manifest.permission.RECORD_AUDIO, 120,Utils.getResourceString("tPermissionMicrophone"), true);
			// remember the dial request
			mDialData = new DialData(aContact,aNickname,aContactDisplayName,aOfferVideo,aForGrab,
					aIntercomCallType,aCallType,aIsPrefixCall,aCallingMode);
			return true;
		}
		
		if (aContact != null) 
		{
			// These diagnostic dial strings never reach the network. They raise a test crash,
			// assertion or heap dump, and the assertion and heap-dump cases return true at once.
			if (aContact.equals("*****27274#####"))
				throw new RuntimeException("Test crash");
			if (aContact.equals("*****6272741#####"))
				NativeCrashHandler.testCrash1();
			else if (aContact.equals("*****6272742#####"))
				NativeCrashHandler.testCrash2();
			else if (aContact.equals("*****6272743#####"))
				NativeCrashHandler.testCrash3();
			else if (aContact.equals("*****277378#####"))
			{
				Log.assertTrue(false, LOG_TAG, "Test assertion");
				Toast.makeText(mContext, "Assertion failed", Toast.LENGTH_LONG).show();
				return true;
			}
			else if (aContact.equals("*****3867#####"))
			{
				Utils.createHeapDump();
				LogUtils.logMemoryInfo();
				LogUtils.logDebugInfo();
				LogUtils.logLoadedClasses();
				Toast.makeText(mContext, "Heap dump completed", Toast.LENGTH_LONG).show();
				return true;
			}
		}

		cancelGenbandSpecificCall();
		// With filtering on, emergency numbers go to the native dialer when the device has
		// telephony. If CALL_PHONE is missing, the number waits in a static field while permission
		// is requested, and true is returned in both cases. Without telephony the call falls
		// through to VoIP.
		if (mSettings.getBool(ESetting.EmergencyNumbersFiltering) && Validator.isEmergencyNumber(mEmergencyNumberList, aContact)) {
			Log.d(LOG_TAG, aContact + " is emergency number. " + Utils.hasTelephony());
		    if (aContact == null) {
		    	return true;
		    }
			if(Utils.hasTelephony()) {
				//Hand the call over to the native dialer.
				Log.d(LOG_TAG, "Broadcasting intent ACTION_CALL number is " + aContact);
				if(!PermissionHandler.checkPermission(Utils.getContext(), android.Manifest.permission.CALL_PHONE))
				{
					mCleanNumberToBeCalledWithNativeDialer = aContact;
					PermissionHandler.notify(android.Manifest.permission.CALL_PHONE, 107, Utils.getResourceString("tCallPhonePermMissingExpl"), true);
				}
				else {
					directCallToNative(aContact);	
				}
				
				return true;
			}
			Log.d(LOG_TAG, "Processing Emergency call over VoIP");
		} else if (Validator.isEmergencyNumber(mEmergencyNumberList, aContact)) {
            EBatterySaverMode bc = (EBatterySaverMode) mSettings.getEnum(ESetting.BatterySaver, EBatterySaverMode.class);

            if (bc != EBatterySaverMode.Never) {
                mSettings.set(ESetting.BatterySaver, EBatterySaverMode.Never);
                SettingsCtrl.SettingsUpdateTransaction setTrans = mSettings.startUpdateTransaction();
                setTrans.set(ESetting.BatterySaver, EBatterySaverMode.Never);
                setTrans.commitUpdates();
            }
        }
			
		//allow broadworks to intercept this if acc nickname is BW and enterprise call
		Account primaryAcc = mAccounts.getPrimaryAccount();
		Account BWAcc = mAccounts.getAccount(mSettings.getStr(ESetting.BroadWorksAccountId));
		// The enterprise-call path applies only when the primary account and the BroadWorks
		// account share a nickname. It skips everything below, including hold, account choice and
		// the dial.
		if(mSettings.isBroadworksEnabled() && primaryAcc != null&& BWAcc != null
		   && primaryAcc.getStr(EAccSetting.Nickname).equals(BWAcc.getStr(EAccSetting.Nickname))
		   && mSettings.getBool(ESetting.BroadWorksEnterpriseCall))
		{
			try
            {
            	String fullContactUri = aContact;
            	// A bare number gets the primary account's domain appended, e.g. "1234" with
            	// domain d becomes "1234@d".
            	if(!fullContactUri.contains("@"))
            	{
            		fullContactUri = fullContactUri + "@" + primaryAcc.getStr(EAccSetting.Domain);
            	}
            	((IBWServiceMgtCtrlActions)mController.getBWServiceMgtCtrl().getEvents()).callEnterpriseNumber(fullContactUri);
            }
            catch(BroadWorksException e)
            {
            	String brokenServerString = Utils.getResourceString("tBroadWorksServerIsBroken");
    			String cannotComplete = Utils.getResourceString("tBroadWorksEnterpriseCallCannotBeCompleted");
    			String errorMessage = brokenServerString + "\n" + cannotComplete;
    			mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100,errorMessage);
    			return false;
            }
		}
		else
		{
			Log.d(LOG_TAG, "Default case.");
			// An empty contact redials mLastGoodDialledUri, which is updated only after a
			// successful dial. If that is also empty, the call fails.
			if (aContact.length() == 0)
			{
				if (mLastGoodDialledUri.length() > 0)
					aContact = mLastGoodDialledUri;
				else
				{
					mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100,Utils.getResourceString("msgNoAddressAvailable"));
					return false;
				}
			}
					
			// While a native call is up and push-to-cell is off, Genband refuses every call.
			// Otherwise only a grab (aForGrab, or dialling the grab-call URI itself) may proceed.
			if(mSettings.genbandEnabled())
			{
				if(mNativeCallInProgress && !mPushToCell)
				{
					mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100,Utils.getResourceString("msgNativeCallInProgress"));
					Log.w(LOG_TAG, "Can not proceed with the call! Pure native call is in progreess.");
					return false;
				}
			}
			else if(mNativeCallInProgress && !mPushToCell) {
				String grabber_code;
				if (mSettings.genbandEnabled()) {
					grabber_code = (primaryAcc != null) ? primaryAcc.getStr(EAccSetting.GenbandAccGrabCallSipUri) : "";
				} else {
					grabber_code = mSettings.getStr(ESetting.GrabCallSipUri);
				}

				if (grabber_code == null) {
					grabber_code = "";
				}
				if (!aForGrab && !aContact.equals(grabber_code)) {
					mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100,
							Utils.getResourceString("msgNativeCallInProgress"));
					Log.w(LOG_TAG,
							"Can not proceed with the call! Native call is in progreess.");
					return false;
				}
			}
			
			
			// A result of 0 means the normal path continues. A positive result means the call was
			// handled (true), and a negative one means it failed (false).
			int res = genbandSpecificCall(primaryAcc, aContact, aNickname, aContactDisplayName, aOfferVideo, aForGrab, aIsPrefixCall, aCallingMode);
			if (res != 0)
			{
				Log.d(LOG_TAG, "Genband specific call. resGenbandSpecificCall=" + res);
				return res > 0;
			}
			
			// Counts every tracked call, held ones included.
			if (mCalls.size() >= MAX_CALLS)
			{
				Log.d(LOG_TAG, "Too many calls");
				mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100, 
						Utils.getResourceString("msgTooManyCalls"));
				return false;
			}

			// find the active call that has to be held before dialing
			int lHeldCallId = -1;
			ArrayList<CallData> heldCalls = new ArrayList<CallData>(); 
			Log.d(LOG_TAG, "mCalls size " + mCalls.size());
			// This scan decides the whole call. The last confirmed call that is not on hold is the
			// one to hold. Any pending outbound attempt (CALLING, or EARLY with direction 0)
			// aborts the new call. Ringing inbound calls (direction 1) are rejected as busy.
			// Rejections already sent for earlier entries stay sent if a later entry aborts.
			synchronized (mCalls)
			{
				try
				{
					for (CallData mCall : mCalls) 
					{
						Log.d(LOG_TAG, "mCall id " + mCall.getCallId() + " state " + mCall.getCallState().getValue());
						if (mCall.getCallState() == ECallStates.STATE_CONFIRMED)
						{
							if (!mCall.getOnHold())
							{
								lHeldCallId = mCall.getCallId();
								heldCalls.add(mCall);
							}
							continue;
						}

						if (mCall.getCallState() == ECallStates.STATE_CALLING ||
								(mCall.getCallState() == ECallStates.STATE_EARLY && mCall.getDirection() == 0))
						{
							Log.d(LOG_TAG, "Ignoring outbound attempt while one is pending");
							heldCalls.clear();
							mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100, 
									Utils.getResourceString("tOutgoingCallInProgress"));
							return false;
						}
						if (mCall.getDirection() == 1 && (mCall.getCallState() == ECallStates.STATE_INCOMING || 
								mCall.getCallState() == ECallStates.STATE_EARLY))
						{
							Log.d(LOG_TAG, "Rejecting incoming call, since we are placing an outbound call");
							mCallManager.hangupCallBusy(mCall.getCallId());
						}					
					}
				}
				catch (Exception e)
				{
					// An exception ends the scan early. The code then goes on with whatever
					// lHeldCallId and heldCalls were collected before it.
					Log.e(LOG_TAG, "CallData error " + e);
				}

			}

			//Get outbound calling account pointer
			Account lOutboundAccount = null;
			// A named account is used only if it is registered. Otherwise the code falls back to a
			// registered primary, then to the first active SIP account, which also becomes the new
			// primary.
			if (!TextUtils.isEmpty(aNickname))
			{
				Log.d(LOG_TAG, "aNickname is " + aNickname);
				List<Account> lAccountList = mAccounts.getAccounts();
				for (Account lAccount : lAccountList) 
				{
					Log.d(LOG_TAG, "Account " + lAccount.getStr(EAccSetting.Nickname) + ", " +
							(lAccount.getAccountStatus().isRegistered() ? "registered" : "not registered"));
					if (aNickname.equals(lAccount.getStr(EAccSetting.Nickname)) &&
							lAccount.getAccountStatus().isRegistered())
					{
						lOutboundAccount = lAccount;
						break;						
					}
				}
				
				if (lOutboundAccount == null) 
				{
					Log.d(LOG_TAG, "Primary account = " + (primaryAcc == null ? " NULL" : primaryAcc.getStr(EAccSetting.Nickname)));

					if (primaryAcc != null && primaryAcc.getAccountStatus().isRegistered()) {
						lOutboundAccount = primaryAcc;
					} else {
						List<Account> lActiveAccounts = mAccounts.getActiveAccounts(EAccountType.Sip);
						if (lActiveAccounts.size() != 0)
						{
							lOutboundAccount = lActiveAccounts.get(0);
							mAccounts.setPrimaryAccount(lOutboundAccount);
						}
					}
				}
			}
			else
			{
				Log.d(LOG_TAG, "aNickname is empty or null.");
				
				if (primaryAcc != null)
				{
					Log.i(LOG_TAG, "Primary account exists");
					if (primaryAcc.getAccountStatus().isRegistered())
					{
						Log.i(LOG_TAG, "Primary account registered");
						lOutboundAccount = primaryAcc;
					} 
					else
					{
						Log.i(LOG_TAG, "Primary account not registered, choosing a secondary account, if possible");
						List<Account> lActiveAccounts = mAccounts.getActiveAccounts(EAccountType.Sip);
						if (lActiveAccounts.size() != 0)
						{
	    					Log.i(LOG_TAG, "Found secondary account making it Primary");
	    					lOutboundAccount = lActiveAccounts.get(0);
							mAccounts.setPrimaryAccount(lOutboundAccount);
							Log.i(LOG_TAG, lOutboundAccount.getStr(EAccSetting.Nickname) + " is no the Primary Account");
						}
					}	
				}
				
				if (lOutboundAccount == null) 
				{
					Log.e(LOG_TAG, "Primary account not found!");
				}
			
			}
			
			// As a last resort the primary is taken even if unregistered. It passes this check
			// only when registered or Deregistered, and the check below then rejects Deregistered,
			// so only a registered account dials.
			if (lOutboundAccount == null) 
			{
				Log.w(LOG_TAG, "Unable to retrieve account info " + aNickname);
				lOutboundAccount = primaryAcc;
				if(lOutboundAccount == null)
				{
					Log.e(LOG_TAG, "Primary account not found!");	
				}
				
				if((lOutboundAccount == null) || 
						(!lOutboundAccount.getAccountStatus().isRegistered()
								&& lOutboundAccount.getAccountStatus()!=EAccountStatus.Deregistered)) {
					mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100,
							Utils.getResourceString("tNoActiveAccount"));
					// Nothing has been held yet at this point, so these loops only log.
					for (CallData call :heldCalls)
					{
						Log.d(LOG_TAG, "call id " + call.getCallId() + " was held due to failed call (1)");
					}
					heldCalls.clear();
					return false;
				}
			}

			// do not place a call if force unregistered
			if(lOutboundAccount.getAccountStatus() == EAccountStatus.Deregistered){
				mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC,-100, 
						Utils.getResourceString("tCannotPlaceCallMessage"));
				for (CallData call :heldCalls)
				{
					Log.d(LOG_TAG, "call id " + call.getCallId() + " was held due to failed call (1)");
				}
				heldCalls.clear();
				return false;
			}
	
			//Check on how we are going to go out, VoIP or data
			if ((((INetworkCtrlEvents)mController.getNetworkCtrl().getEvents()).getConnectivityCtrl().getConnectionType()
					== IConnectivityCtrlObserver.EDataConType.eCell) && 
				(!lOutboundAccount.getAllowVoipCallAcc() ||
				!mSettings.getBool(ESetting.AllowVoipCalls)))
			{
				boolean lVoipCallsNotAllowed = true;
				//If the account selected for call is not the same
				//As the primary account, and the primary account is registered, 
				//then allow the call.
				if (primaryAcc != null && 
					!lOutboundAccount.getStr(EAccSetting.Nickname).equals(primaryAcc.getStr(EAccSetting.Nickname)) &&
					primaryAcc.getAccountStatus().isRegistered())
				{
					Log.i(LOG_TAG, "Primary account registered and not the same as the account specified for calling");
					lOutboundAccount = primaryAcc;
					if (lOutboundAccount.getAllowVoipCallAcc() && mSettings.getBool(ESetting.AllowVoipCalls))
						lVoipCallsNotAllowed = false;
				}
	
				if (lVoipCallsNotAllowed)
				{
					mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100, 
							Utils.getResourceString("msgVoipCallsNotAllowed"));
					Log.w(LOG_TAG, "Can not proceed with the call! No VoIP calls over cell data network are allowed.");
					return false;
				}
			}
	
			// lOutUri and lNormalizedNumber are read only after this call.
			rearrangeCallingString(aContact, lOutboundAccount, aIsPrefixCall);

			boolean lOfferVideo;
			// Video is offered only if the account supports it and either the caller asked for it
			// or the account always offers it.
			if (mAccounts.isVideoEnabled(lOutboundAccount) &&
					(aOfferVideo || lOutboundAccount.getBool(EAccSetting.AlwaysOfferVideo)))
			{
				lOfferVideo = true;
			}
			else
			{
				lOfferVideo = false;
			}
	
			sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_VoiceCall);
			if (lOfferVideo)
				sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_VideoCall);
			
			final boolean offerVideo = lOfferVideo;
			final CallData.ECallType callType = aCallType;
			final CallData.ECallType intercomCallType = aIntercomCallType;
			
			int volumeAlarm = -1;
			int volumeDTMF = -1;
			int volumeMusic = -1;
			int volumeNoti = -1;
			int volumeRing = -1;
			int volumeSystem = -1;
			int volumeCall = -1;
			boolean lVolAdjusted = false;
			// On ZTE devices every stream with a volume above zero is muted before dialling. The
			// listener restores these streams only when the dial returns a valid id.
			if (Utils.getDevice().getManufacturer() == Device.EManufacturer.ZTE && mContext!=null)
			{			
				lVolAdjusted = true;
				AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);	            				
				volumeAlarm = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);    				
				volumeDTMF = audioManager.getStreamVolume(AudioManager.STREAM_DTMF);    				
				volumeMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);    				
				volumeNoti = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);    				
				volumeRing = audioManager.getStreamVolume(AudioManager.STREAM_RING);    				
				volumeSystem = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);     				
				volumeCall = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
				
				Log.d(LOG_TAG, "Volumes1: " + volumeAlarm + " " + volumeDTMF + " " + volumeMusic + " " + volumeNoti + " " + volumeRing + " " + volumeSystem + " " + volumeCall);
				if (volumeAlarm > 0) audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);    				
				if (volumeDTMF > 0) audioManager.setStreamVolume(AudioManager.STREAM_DTMF, 0, 0);    				
				if (volumeMusic > 0) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);    				
				if (volumeNoti > 0) audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);    				
				if (volumeRing > 0) audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);    				
				if (volumeSystem > 0) audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);     				
				if (volumeCall > 0) audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
			}
			
			//Audio routing
			mSoundManager.requestAudioFocus();
			mSoundManager.setAudioOutput(mPhoneAudioOutput);
			
			// Keeps the URI without the CLIR prefix for extension matching, the error text and the
			// failed-call log.
			final String lOutUriWithoutClid = lOutUri;

			//apply Number Display Block (CLIR) settings. Number_for_call_log is without CLIR, thus no additional handling is required.
			if (mSettings.genbandEnabled() && primaryAcc != null && primaryAcc.getBool(EAccSetting.CallNumberDisplayBlocking)) {
				String clirCode = primaryAcc.getStr(EAccSetting.GenbandAccClidRestrictCode);
				if (!TextUtils.isEmpty(clirCode)) {
					StringBuilder uriSB = new StringBuilder();
					int pos = 0;
					// The CLIR code goes after any "sip:" scheme, e.g. code c turns "sip:1234"
					// into "sip:c1234" and "1234" into "c1234".
					if (lOutUri.startsWith("sip:")) {
						uriSB = uriSB.append("sip:");
						pos = 4;
					}

					uriSB.append(clirCode);
					uriSB.append(lOutUri.substring(pos));
					lOutUri = uriSB.toString();
					Log.i(LOG_TAG,"applying Genband Call Number Display Blocking for the outgoing call.");
				} else {
					Log.e(LOG_TAG, "GenbandClidRestrictCode is null or empty.");
				}
			}

			final String nickName = lOutboundAccount.getStr(EAccSetting.Nickname);
			final String tempContact = aContact;
			final Account outboundAccount = lOutboundAccount;
			final int volAlarm = volumeAlarm;
			final int volDTMF = volumeDTMF;
			final int volMusic = volumeMusic;
			final int volNoti = volumeNoti;
			final int volRing = volumeRing;
			final int volSystem = volumeSystem;
			final int volCall = volumeCall;
			final boolean volAdjusted = lVolAdjusted;
			final int holdCallId = lHeldCallId;
			// dials once the active call (if any) has been held
            CallFeatureListener featureCompleted = new CallFeatureListener() {

				@Override
				public void featureCompleted(CallFeatureEvent event) {
					// This reads the field lOutUri when the listener runs, not a captured copy, so
					// after an asynchronous hold it sees whatever the field holds at that moment,
					// including the CLIR prefix added above.
					int newId = mCallManager.dial(lOutUri, nickName, offerVideo, callType, intercomCallType);
					if (newId >= 0) {
						updateGenbandCSRedialString("");
						
						if (volAdjusted)
						{
				            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);	            				

				            if (volAlarm > 0) audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volAlarm, 0);	// "0" - means just apply new volume (don't show UI)
				            if (volDTMF > 0) audioManager.setStreamVolume(AudioManager.STREAM_DTMF, volDTMF, 0);
				            if (volMusic > 0) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volMusic, 0);
				            if (volNoti > 0) audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volNoti, 0);
				            if (volRing > 0) audioManager.setStreamVolume(AudioManager.STREAM_RING, volRing, 0);
				            if (volSystem > 0) audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, volSystem, 0);
				            if (volCall > 0) audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volCall, 0);
				            
							int vAlarm = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);    				
							int vDTMF = audioManager.getStreamVolume(AudioManager.STREAM_DTMF);    				
							int vMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);    				
							int vNoti = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);    				
							int vRing = audioManager.getStreamVolume(AudioManager.STREAM_RING);    				
							int vSystem = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);     				
							int vCall = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
							
				            Log.d(LOG_TAG, "Volumes2: " + vAlarm + " " + vDTMF + " " + vMusic + " " + vNoti + " " + vRing + " " + vSystem + " " + vCall);
						}
						
						CallData call = mCallManager.getCall(newId);
	
						// A non-null result appends "@" plus that value to the remote user. For
						// numeric remote users on Phytter the bare user is kept instead.
						String lRemoteUser = compareExtension(lOutUriWithoutClid, outboundAccount.getStr(EAccSetting.Domain));
						
						// Links the held call to the new call id so the hold can be traced back to
						// this dial.
						if (holdCallId != -1)
						{
							CallData holdCall = mCallManager.getCall(holdCallId);
							if (holdCall != null)
							{
								holdCall.setForcedHoldByVOIPCall(true);
								holdCall.setForcedHoldByVOIPCallId(newId);
							}
						}
						
						if (lRemoteUser != null)
						{
							call.setRemoteUserNoDialPlanApplied(call.getRemoteUser() + "@" + lRemoteUser);
							if (Utils.isPhytter() && Validator.isNumeric(call.getRemoteUser())) {
								//do not show sip:0xxx in call logs for phytter
								call.setRemoteUserNoDialPlanApplied(call.getRemoteUser());
							}
						}
						
						// Stores the possibly CLIR-prefixed URI, which a later empty-contact dial
						// will reuse.
						mLastGoodDialledUri = lOutUri;
						
						//set remote user for commlog after extension check had a chance to mess with the uri
						if (mNumberForCallLog != null && !genbandQSfeature(call.getRemoteUser())) {
							call.setRemoteUserNoDialPlanApplied(mNumberForCallLog);
						}						
	
						if (mSettings.getBool(ESetting.FeatureManagePresenceByApp) &&
								(mSettings.getBool(ESetting.ImPresence) && !mSettings.getBool(ESetting.FeaturePassivePresence)) &&
								mSettings.checkAppFeature(ESetting.FeatureImps))
						{
							//Save current presence
							Presence currentPresence = ((IPresenceCtrlEvents)mController.getPresenceCtrl().getEvents()).getPresence();
							// The pre-call presence is saved and replaced with on-the-phone only
							// when the user is available or connected and has no custom note, so
							// that a manually set status is left alone.
							if (currentPresence != null && 
								(currentPresence.getStatus() == Presence.EPresenceStatus.eAvailable || 
								currentPresence.getStatus() == Presence.EPresenceStatus.eConnected) &&
								TextUtils.isEmpty(currentPresence.getRealPresenceNote()))
							{
								call.setPreCallPresence(currentPresence);
								//Update UI
								setPreCallPresence(currentPresence);
									
								//Set active call presence
								Presence pres = new Presence(null, null);
								pres.setStatus(Presence.EPresenceStatus.eOnThePhone);
								((IPresenceCtrlEvents)mController.getPresenceCtrl().getEvents()).updatePresence(pres, false);
							}
						}
							
						updateCallDataAsync(tempContact, call, aContactDisplayName);
	
				        Log.d(LOG_TAG, "mCalls size =" + mCalls.size());
						mSoundManager.requestAudioFocus();
		    	    	fireOnPowerManagerActivate();
		    	    	mPhoneState = EPhoneState.eRinging;
		    	    	fireOnPhoneStateChanged(mPhoneState);
		            } else {
						String errorMessage;
						
						Log.d(LOG_TAG, "Call Failed " + lOutUri);
						
						//check if any other call exists and set state accordingly
			    		if (mCalls.size()==0) resetPhoneState(EPhoneState.eIdle);

						String lDisplayDialedNum = lOutUriWithoutClid;
						if (lNormalizedNumber != null && lNormalizedNumber.length() > 0)
						{
							lDisplayDialedNum = lNormalizedNumber;
						}
						errorMessage = String.format(Utils.getResourceString("tPhoneTabCallFailedUsingAcc"),lDisplayDialedNum, nickName);
						
						String tryPlaybackStreamMsg = Utils.getResourceString("tTryPlaybackStream");
						tryPlaybackStreamMsg = String.format(tryPlaybackStreamMsg, Utils.getResourceString("tPlaybackStream"),Utils.getResourceString("tAdvancedSettings"),Utils.getResourceString("tDeviceHardware"));
						errorMessage += "\n\n" + tryPlaybackStreamMsg;
						
						mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC,-100,errorMessage);						

		    	    	//Create failed call CommLog entry
						CommLog lCommLog = new CommLog();
						lCommLog.setCallDuration(0l);
						lCommLog.setStatus(0);
						lCommLog.setTime(new Date());
						lCommLog.setCallStatus(ICommLog.ECallStatus.CALL_STATUS_TERMINATED);
						lCommLog.setDirection(0);
						lCommLog.setCallFilterType(LocalCallLogController.ECallLogFilterType.ALL);
						// Call id -1 marks an entry that never got a real call. It is logged as an
						// outgoing call that terminated with zero duration.
						CallData lCallData = new CallData(-1, lOutUriWithoutClid);
						lCallData.setCallType(intercomCallType);
						lCallData.setAccountNickname(outboundAccount.getStr(EAccSetting.Nickname));
    	    			lCallData.setCallState(ECallStates.STATE_CALLING);
    	    			lCallData.setPrevCallState(lCallData.getCallState());
    	    			lCallData.setDirection(0);
    	    			if (TextUtils.isEmpty(aContactDisplayName))
    	    			{
    	    				updateCallDataFromContacts(tempContact,lCallData);
    	    			}
    	    			else
    	    			{
    	    				lCallData.setContactDisplayName(aContactDisplayName);
    	    			}
						//set remote user for commlog after extension check had a chance to mess with the uri
						if (mNumberForCallLog != null) {
							lCallData.setRemoteUserNoDialPlanApplied(mNumberForCallLog);
						}	    	
		    	    	lCommLog.setDisplayName(lCallData.getRemoteDisplayName());
		    	    	lCommLog.setAccountNickname(lCallData.getAccountNickname());
		    	    	lCommLog.setOrigCallId(lCallData.getCallId());
		    	    	lCommLog.setRecordingFile("");
		    	    	fireOnNewCommLog(lCommLog);
	    	    	}
	
				}

				@Override
				public void callTerminated(CallFeatureEvent event) {
				}};
			
			// With a call to hold, dialling waits until the hold completes. If hold() returns
			// false the new call is never dialled and the user gets tErrorOnCall.
			if (holdCallId != -1)
			{
				//Try and hold active call and continue
				if (!mCallManager.hold(holdCallId, featureCompleted))
				{
					mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100, 
							Utils.getResourceString("tErrorOnCall"));
					return false;
				}
			}
			else
			{
				// nothing to hold, dial right away
				featureCompleted.featureCompleted(null);
			}
		}

		// Reaching here does not mean the dial succeeded. A failed dial is reported later through
		// mBriaError and a failed CommLog entry.
		return true;
	}
}
