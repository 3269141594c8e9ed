package com.lanvino.common.controller.phone;
import android.text.TextUtils;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.SoundManager;
import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.tapi.ITAPISessionObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import java.util.Iterator;
import java.util.List;

/**
 * Call controller state: the current call list, the swap-in-progress flag, saved audio output and
 * mute state, and a dial request waiting on microphone permission.
 */
public class PhoneController extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> 
                             implements IPhoneCtrlEvents, IPhoneCtrlCallStat, ICallStateObserver, ITAPISessionObserver,
                                        ILogObserver, ICallManagerObserver, ISettingsObserver,
                                        INetworkCtrlObserver, IVideoCtrlObserver
{
	private final String				LOG_TAG					= PhoneController.class.getSimpleName();
	private CallManager					mCallManager;
	private BriaError 					mBriaError;
	private boolean						mSwapCall;
	private int 						MAX_CALLS;
	private List<CallData>				mCalls;
	private ISettingsCtrlActions 		mSettings;
	private SoundManager 				mSoundManager;
	private IAccountsCtrlActions        mAccounts;
	private boolean                     mNativeCallInProgress;
	private boolean                     mConferenceSpeakerphoneState;
	
	private DialData                    mDialData;
	
	private boolean                     mPushedToVoIP;
	
	private EPhoneAudioOutput			mPhoneAudioOutput;
	private boolean						mInternalMicState;
	private EPhoneState					mPhoneState;
	
	private boolean						mVideoEnabled;
	private String						mSavedDialerNumber;
	
	@Override
	public EPhoneState getPhoneState() 
	{ 
		return mPhoneState;
	}
	
	@Override
	public void playDtmf(int aDigit) 
	{ 
		PlayDtmfLocally(aDigit, false);
	}
	
	@Override
	public boolean isConferenceCall()
	{
		// Needs 2 to MAX_CALLS calls, the eInCall state, and every call flagged as in conference.
		// An empty list or a single call is never a conference.
		if (mCalls.size() <= MAX_CALLS && mCalls.size() >= 2 && mPhoneState == EPhoneState.eInCall)
		{
			for (CallData call : mCalls)
			{
				if (!call.getInConference())
				{
					return false;
				}
			}

			return true;
		}
		
		return false;
	}
	
	@Override
	public void setSavedDialerNumber(String aNumber)
	{
		mSavedDialerNumber = aNumber;
	}
	
	@Override
	public String getSavedDialerNumber()
	{
		return mSavedDialerNumber;
	}
	
	@Override
	public void setMicrophoneMute(boolean aOnOff)
	{
		Log.d(LOG_TAG, "setMicrophoneMute(" + aOnOff + ")");
		SipStackManager.getInstance().getSoundManager().setMicrophoneMute(aOnOff);
	}
	
	private void saveInternalMicrofoneState(boolean aOnOff)
	{
		Log.d(LOG_TAG, "saveInternalMicrofoneState(" + aOnOff + ")");
		mInternalMicState = aOnOff;
	}
	
	private void restoreInternalMicrofoneState()
	{
		Log.d(LOG_TAG, "restoreInternalMicrofoneState(" + mInternalMicState + ")");
		// Re-applies the mute state saved by saveInternalMicrofoneState, which starts out false.
		setMicrophoneMute(mInternalMicState);
	}
	
	private void restoreInternalPhoneOutputState()
	{
		// Re-applies the last stored audio output route.
		setPhoneAudioOutput(mPhoneAudioOutput);
	}
	
	@Override
	public void setConferenceSpeakerState(boolean aOnOff)
	{
		Log.d(LOG_TAG, "setConferenceSpeakerState(" + aOnOff + ")");
		mConferenceSpeakerphoneState = aOnOff;
	}
	
	@Override
	public boolean getInConferenceSpeakerState()
	{
		Log.d(LOG_TAG, "getInConferenceSpeakerState(" + mConferenceSpeakerphoneState + ")");
		return mConferenceSpeakerphoneState;
	}
	
	@Override
	public boolean isMicrophoneMuted(){
		return SipStackManager.getInstance().getSoundManager().isMicrophoneMuted();
	}
	
	@Override
	public boolean isTurnOffRecordingPossible(int[] callIds){
		return mCallManager.isTurnOffRecordingPossible(callIds);
	}
	
	@Override
	public boolean isTurnOnRecordingPossible(){
		final int[] callIds = _getCallIdsForCallRecordingAction();
		if(callIds == null) return false;
		return mCallManager.isTurnOnRecordingPossible(callIds);
	}
	
	@Override
	public boolean isTurnOffRecordingPossible(){
		final int[] callIds = _getCallIdsForCallRecordingAction();
		if(callIds == null) return false;
		return mCallManager.isTurnOffRecordingPossible(callIds);
	}
	
	@Override
	public void turnOnCallRecording(int triggeredFrom)
	{
		// Reasons 3 and 4 are only passed back to the UI
		if(triggeredFrom == 3 || triggeredFrom == 4){
			fireEventBackToUI(triggeredFrom, null);
			return;
		}

		final int[] callIds = _getCallIdsForCallRecordingAction();
		
		if(callIds == null) Log.e(LOG_TAG, "callRec: turnOnCallRecording(): Unexpected case - invalid callIds");
		else if(mCallManager.isCallRecordingActive(callIds) && !mCallManager.isCallRecordingPaused(callIds)){
			Log.e(LOG_TAG, "callRec: Unexpected case - recording is already on");
		} else {
			// Only the call entries whose id is in callIds are marked as recorded.
			mCallManager.startOrResumeCallRecording(callIds, false);

			for (int cid : callIds) {
				Iterator<CallData> it = mCalls.iterator();
				while(it.hasNext()) {
					CallData call = it.next();
					if(call.getCallId() == cid) call.setCallRecorded(true);
				}
			}
			fireEventBackToUI(2, new Object[]{true});
		}
	}
	
	@Override
	public void turnOffCallRecording()
	{
		final int[] callIds = _getCallIdsForCallRecordingAction();
		if(callIds == null) Log.e(LOG_TAG, "callRec: turnOffCallRecording(): Unexpected case - invalid callIds");
		else if(mCallManager.isCallRecordingActive(callIds) && mCallManager.isCallRecordingPaused(callIds)){
			Log.e(LOG_TAG, "callRec: turnOffCallRecording() - callRec is already paused, callIds="  + CallManager.getCallRecLogStr(callIds));
		} else {
			// Recording is paused, not stopped. The recorded flag on each call is left as it is.
			mCallManager.pauseCallRecording(callIds, false);
			fireEventBackToUI(2, new Object[]{false});
		}
	}
	
	/**
	 * Picks the call ids a recording action applies to, or null when there is none. A conference
	 * gives both ids in ascending order, unless both legs are on local or remote hold. Otherwise
	 * it gives the single active call, only while in eInCall and not on either kind of hold.
	 */
	private int[] _getCallIdsForCallRecordingAction(){
		int[] rCallIds = null;
		if(isConferenceCall()){
			CallData call0 = mCalls.get(0), call1 = mCalls.get(1);
			boolean bCall0_onLocOrRemHold = false, bCall1_onLocOrRemHold;
			bCall0_onLocOrRemHold = call0.getOnHold() || call0.getRemoteHold()? true : false;
			bCall1_onLocOrRemHold = call1.getOnHold() || call1.getRemoteHold()? true : false;
			if(!bCall0_onLocOrRemHold || !bCall1_onLocOrRemHold) {
				// Lower id first. For example, calls 9 and 4 give {4, 9}.
				int callId0_forCallRecAction = call0.getCallId() < call1.getCallId() ? call0.getCallId() : call1.getCallId();
				rCallIds = new int[]{callId0_forCallRecAction, call0.getCallId() < call1.getCallId() ? call1.getCallId() : call0.getCallId()};
			}
		} else {
			CallData activeCall = getActiveCall();
			if(getPhoneState() == EPhoneState.eInCall && activeCall != null && !activeCall.getOnHold())
				if(!activeCall.getRemoteHold()) rCallIds = new int[]{activeCall.getCallId()};
		}
		return rCallIds;
	}
	
	@Override
	public int getCurrentMicrophoneLevelDb() {
	    return mCallManager.getCurrentMicrophoneLevelDb();
    }
	
	@Override
	public int getCurrentSpeakerLevelDb() {
	    return mCallManager.getCurrentSpeakerLevelDb();
    }
	
	@Override
	public int getMaxMicrophoneLevelDb() {
	    return mCallManager.getMaxMicrophoneLevelDb();
    }
	
	@Override
	public int getMaxSpeakerLevelDb() {
	    return mCallManager.getMaxSpeakerLevelDb();
    }
	
	
    @Override
	public String getVoiceMailNumber(String aNickname)
	{
		String lsReturnValue = null;
		Account lAccount = null;
		// The match ignores case and the first account that matches wins. Returns null if no
		// account matches. aNickname must be non-null.
		List<Account> lAccounts = mAccounts.getAccounts();
		for (int i = 0; i < lAccounts.size(); i++) 
		{
			if (aNickname.equalsIgnoreCase(lAccounts.get(i).getStr(EAccSetting.Nickname)))
			{
				lAccount = lAccounts.get(i);
				break;
			}
		}
		if (lAccount != null)
			lsReturnValue = lAccount.getStr(EAccSetting.VMNumber);
		
		return lsReturnValue;
	}

	@Override
	public String pushToVoIP(String nickname) {
		// Returns null on success, otherwise a message for the user.
		String rStr = null;
		boolean result = false;
		
		Account primAcc = getAccount(nickname);
		// The checks below only record a message and log it. Each one overwrites the message from
		// any earlier check.
		if(primAcc == null || primAcc.getAccountStatus() != EAccountStatus.Registered){
			rStr = "No registered account.";
			Log.w(LOG_TAG, rStr);
		}
		boolean isGrabCallEnabled = false;
		if(mSettings.genbandEnabled()){
			if(primAcc != null)
				isGrabCallEnabled = primAcc.getBool(EAccSetting.GenbandAccGrabCallEnabled);
		} else {
			isGrabCallEnabled = mSettings.getBool(ESetting.GrabCallEnabled);
		}
		if(primAcc == null || isGrabCallEnabled == false){
			rStr = "GrabCall feature is not enabled! Can not grab call.";
			Log.w(LOG_TAG, rStr);
		}
		if(mSettings.getBool(ESetting.GrabCallRequireNativeCall)){
			if(isNativeCallInProgress() == false){
				rStr = "No cell call is in progress. Can not make pushToVoIP action.";
				Log.w(LOG_TAG, rStr);
			}
		}
		if(isDataConnectionAvailable() == false){
			rStr = "No data connection. Can not make pushToVoIP action.";
			Log.w(LOG_TAG, rStr);
		}
		String grabber_code;
		if(primAcc == null){
			grabber_code = "";
		} else if (mSettings.genbandEnabled()) {
			grabber_code = primAcc.getStr(EAccSetting.GenbandAccGrabCallSipUri);
		} else {
			grabber_code = mSettings.getStr(ESetting.GrabCallSipUri);
		}

		// Only an empty grab code stops the grab. With a grab code, grabCall runs even if an
		// earlier check set a message.
		if(TextUtils.isEmpty(grabber_code) == false){
			mPushedToVoIP = true;
			result = grabCall(grabber_code, nickname);
		} else {
			rStr = "Invalid GrabCallSipUri! Can not make pushToVoIP action.";
			Log.e(LOG_TAG, rStr);
		}
		
		// Success discards any message from the checks. Failure with no message falls back to the
		// last error's description.
		if(result){
			rStr = null;
		} else {
			if(rStr == null){
				if(getLastError() != null)
					rStr = getLastError().getDescription();
				else
					rStr = "Cannot place call!";
			}
		}
		
		return rStr;
	}
	
	@Override
	public boolean isNativeCallInProgress()
	{
		return mNativeCallInProgress;
	}
	
	@Override 
	public void swap()
	{
		Log.d(LOG_TAG, "swap()");
		// Swapping needs exactly two calls. mSwapCall blocks a second swap until the hold/resume
		// callbacks below clear it.
		if(mCalls.size() != 2){
			Log.e(LOG_TAG, "Unable to swap, size " + mCalls.size());
		} else if (mSwapCall) {
            Log.e(LOG_TAG, "Previous Swap operation not yet completed");
        } else {
            CallData activeCall = null;
            CallData otherCall = null;
            try {
            	boolean activeCallInIncomingState = false;
            	boolean activeCallInOutgoingState = false;
	            
                // Sorts the calls by role. A held call becomes otherCall and a confirmed call
                // becomes activeCall. An incoming call (direction 1) or outgoing call (direction
                // 0) that is still ringing is only taken as active when no confirmed call was
                // found first.
                synchronized(mCalls) {
                    for (CallData tCallData: mCalls) {
                        if (tCallData.getCallState() == ECallStates.STATE_ON_HOLD){
                            otherCall = tCallData;                            
                        } else if (tCallData.getCallState() == ECallStates.STATE_CONFIRMED) {
                            activeCall = tCallData;
                        } else if ((tCallData.getCallState() == ECallStates.STATE_INCOMING || tCallData.getCallState() == ECallStates.STATE_EARLY)              
                        		    && tCallData.getDirection() == 1 
                        		    && activeCall == null) {
                            //Case:  Swapping between Call in Confirmed State and Incoming State 
                        	activeCall = tCallData;
                        	activeCallInIncomingState = true;
                        } else if ((tCallData.getCallState() == ECallStates.STATE_CALLING || tCallData.getCallState() == ECallStates.STATE_EARLY)
                        			&& tCallData.getDirection() == 0
                        			&& activeCall == null) {
                        	//If in outgoing state :
                        	activeCall = tCallData;
                        	activeCallInOutgoingState = true;
                        }
                    }
                }

                // If neither role was found, the calls are in states the swap does not handle.
                if (activeCall == null && otherCall == null) {
                    Log.e(LOG_TAG, "Swap failure: Need two calls to be in confirmed state to swap");                    
                } else {
                    
                    // This is the case where one of the calls in held
                	if (activeCall == null)
                    {
                        // Fills in whichever role is still empty with the other entry of the
                        // two-call list.
                        if(mCalls.get(0).getCallId() == otherCall.getCallId())
                            activeCall = mCalls.get(1);
                        else
                            activeCall = mCalls.get(0);
                    }
                	else // This is the case where none of the call is on hold.
                    {
                        if(mCalls.get(0).getCallId() == activeCall.getCallId())
                            otherCall = mCalls.get(1);
                        else
                            otherCall = mCalls.get(0);
                    }
                    // If the active call was force held, the two calls change roles
                	if(activeCall.getForcedHoldByVOIPCall())
                	{
                		CallData temp = otherCall;
                		otherCall = activeCall;
                		activeCall = temp;
                	}
                	else if(getRequestedCallId() != -1 && getRequestedCallId() != activeCall.getCallId() && getRequestedCallId() == otherCall.getCallId())
                    {
                		CallData temp = otherCall;
                		otherCall = activeCall;
                		activeCall = temp;
                    }

                    final CallData callToBeSwapped = otherCall;

                    if(activeCallInIncomingState){                    	
                    	Log.d(LOG_TAG, "Current active call is in incoming state, callid = " + activeCall.getCallId() );                    	
                    } else if(activeCallInOutgoingState) {
                    	Log.d(LOG_TAG, "Current active call is in outgoing state, callid = " + activeCall.getCallId() );
                    } else {
                    	Log.d(LOG_TAG, "Holding the active call, callid = " + activeCall.getCallId() );
                    }
                    final boolean incomingCall = activeCallInIncomingState;
                    final boolean outgoingCall = activeCallInOutgoingState;
                    
                	// Named for the call that will be active once the swap completes. It is stored
                	// as the requested call id.
                	final int currentActiveCallId = otherCall.getCallId();
                	final int activeCallId = activeCall.getCallId();
                    CallFeatureListener holdListener = new CallFeatureListener(){
                        @Override
                        public void featureCompleted(CallFeatureEvent event) {
                            // Status 400 from the hold aborts the swap and frees mSwapCall for a
                            // retry.
                            if(event != null && event.getStatusCode() == 400) {
                            	mSwapCall = false;
                                Log.e(LOG_TAG, "Cannot swap calls");
                            } else {
                                if(!incomingCall && !outgoingCall)
                                {
                                    Log.i(LOG_TAG, "Active call held, resuming held call");
                                }
                                
                                final CallFeatureListener resumeListener = new CallFeatureListener() {
                                    @Override
                                    public void featureCompleted(CallFeatureEvent event) {
                                    	mSwapCall = false;
                                        Log.d(LOG_TAG, "Swap completed");
                                        if (getRequestedCallId() != currentActiveCallId)
                                            setRequestedCallId(currentActiveCallId);
                                    }
                                    @Override
                                    public void callTerminated(CallFeatureEvent event) {
                                        Log.d(LOG_TAG, "Call being resumed during swap terminated");
                                    }
                                };
                                
                                // Only resume the other call if this controller force-held it for
                                // this active call. A call the user held is left on hold, and the
                                // swap just completes.
                                if(callToBeSwapped.getForcedHoldByVOIPCall() == true
                                    && callToBeSwapped.getForcedHoldByVOIPCallId() == activeCallId){
	                                callToBeSwapped.setForcedHoldByVOIPCall(false);
	                                callToBeSwapped.setForcedHoldByVOIPCallId(-1);
	                                mCallManager.resume(callToBeSwapped.getCallId(), resumeListener);
                                } else {
                                    Log.d(LOG_TAG, "Call to be resumed was actively held by the user");
                                    resumeListener.featureCompleted(null);
                                    // No resume callback will report the change, so the state
                                    // change is raised here.
                                    OnCallStateChange(callToBeSwapped.getCallId());
                                }
                            }                           
                        }
                        
                        @Override
                        public void callTerminated(CallFeatureEvent event) {
                            // If the call being held ends, the swap is dropped and the flag
                            // cleared so a later swap can run.
                            Log.d(LOG_TAG, "Call being held during swap terminated, cannot proceed with swap");
                            mSwapCall=false;
                        }                        
                    };
                    
                    // The forced-hold flag is only set when a live, unheld call is actually put on
                    // hold here. Ringing or already-held calls never get it.
                    boolean forceHoldCall = false;
                    
                    if(!(incomingCall || outgoingCall) && !activeCall.getOnHold())
                        forceHoldCall = true;
                    
                    // A ringing incoming call has nothing to hold, so the callback runs at once to
                    // move to the other call.
                    if(incomingCall){
                    	Log.d(LOG_TAG, "Skipping call hold on the incoming call");
                    	mSwapCall = true;
                        holdListener.featureCompleted(null);                   
                    } else if(outgoingCall){
                    	// An outgoing call that has not connected is cancelled and hung up rather
                    	// than held.
                    	activeCall.setCallCancelled(true);
                    	updateCallDataAsync(activeCall.getRemoteUser(), activeCall);
                    	Log.d(LOG_TAG, "Cancelling the outgoing call");
                    	mCallManager.hangupCall(activeCall.getCallId());
                    	mSwapCall = true;
                        holdListener.featureCompleted(null);
                    } else if(activeCall.getOnHold()){
                        Log.d(LOG_TAG, "Current call already on hold");
                        mSwapCall = true;
                        holdListener.featureCompleted(null);
                    } else if (mCallManager.hold(activeCall.getCallId(), holdListener)) {
                    	activeCall.setForcedHoldByVOIPCall(forceHoldCall);
                        activeCall.setForcedHoldByVOIPCallId(forceHoldCall ? otherCall.getCallId() : -1);
                    	mSwapCall = true;
                    }
                }       
            } catch (Exception e) {
                Log.e(LOG_TAG, "CallData error " + e);
            }
        }
    }

	@Override
	public boolean isSwapInProgress() {
		return mSwapCall;
	}

	@Override
	public void microphonePermissionResult(boolean granted){
		// Replays the dial request stored before asking for permission, then clears it so it
		// cannot be placed twice. A denial leaves it stored.
		if(granted) {
		    call(
                    mDialData.contact,
                    mDialData.nickname,
                    mDialData.contactDisplayName,
                    mDialData.offerVideo,
                    mDialData.forGrab,
                    mDialData.intercomCallType,
                    mDialData.callType,
                    mDialData.isPrefixCall,
                    mDialData.callingMode
            );
			mDialData = null;
		}
	}

	@Override
	public void incomingVoipCallAccepted(int callId)
	{	
	    Log.d(LOG_TAG, "incomingVoipCallAccepted()");
		// The saved audio output is applied before answering, so audio starts on the chosen route.
		mSoundManager.setAudioOutput(mPhoneAudioOutput);
		
		stopRingtone();
		
		CallData incomingCall = null;
		boolean videoCall = false;
		boolean alwaysOfferVideo = false;
		// Video needs the app feature, the global setting and the account's own video setting.
		// With no matching call or account, the call is answered as voice only.
		mVideoEnabled = mSettings.checkAppFeature(ESetting.FeatureVideo) && mSettings.getBool(ESetting.VideoEnabled);
		boolean toMute = false;

		synchronized (mCalls) {
			for (CallData tCallData : mCalls) {
				if (tCallData.getCallId() == callId) {
					incomingCall = tCallData;

					break;
				}
			}
		}
		
		if (incomingCall != null) {			
            Account account = mAccounts.getAccount(incomingCall.getAccountNickname());
			if (mVideoEnabled && account != null) {
				videoCall = account.getBool(EAccSetting.VideoEnabled);
				alwaysOfferVideo = account.getBool(EAccSetting.AlwaysOfferVideo);
			}
            // Intercom calls are answered with the microphone muted.
            if (incomingCall.getCallType() == CallData.ECallType.INTERCOM_1TO1 || incomingCall.getCallType() == CallData.ECallType.INTERCOM_1TOMANY) {
                Log.d(LOG_TAG, "Mute it");
                toMute = true;
            }

		}
		
		// If the id matches no call, answerCall is still made with the default flags.
		mCallManager.answerCall(callId, videoCall, alwaysOfferVideo, toMute);
		mSoundManager.requestAudioFocus();
        fireOnPowerManagerActivate();
	}


	@Override
	public void incomingVoipCallAccepted(int callId, int holdCallId) {
	    Log.d(LOG_TAG, "incomingVoipCallAccepted() with hold");
	    CallFeatureListener listener = new CallFeatureListener() {
            @Override
            public void featureCompleted(CallFeatureEvent event) {

        		mSoundManager.setAudioOutput(mPhoneAudioOutput);
        		
        		stopRingtone();
        		
        		CallData incomingCall = null;
        		boolean videoCall = false;
        		boolean alwaysOfferVideo = false;
                mVideoEnabled = mSettings.checkAppFeature(ESetting.FeatureVideo) && mSettings.getBool(ESetting.VideoEnabled);
                boolean toMute = false;

        		synchronized (mCalls) {
        			for (CallData tCallData : mCalls) {
        				if (tCallData.getCallId() == callId) {
        					incomingCall = tCallData;
    
        					break;
        				}
        			}
        		}
        		
        		if (incomingCall != null) {			
                    Account account = mAccounts.getAccount(incomingCall.getAccountNickname());
        			if (mVideoEnabled && account != null) {
        				videoCall = account.getBool(EAccSetting.VideoEnabled);
        				alwaysOfferVideo = account.getBool(EAccSetting.AlwaysOfferVideo);
        			}
                    if (incomingCall.getCallType() == CallData.ECallType.INTERCOM_1TO1 || incomingCall.getCallType() == CallData.ECallType.INTERCOM_1TOMANY) {
                        Log.d(LOG_TAG, "Mute it");
                        toMute = true;
                    }

        		}
        		
        		mCallManager.answerCall(callId, videoCall, alwaysOfferVideo, toMute);
        		mSoundManager.requestAudioFocus();
                fireOnPowerManagerActivate();
            }

            @Override
            public void callTerminated(CallFeatureEvent event) {
            }      	    
	    };
	    
	    
	    // -1 means there is no call to hold, so the call is answered at once.
	    if(holdCallId == -1) {
            listener.featureCompleted(null);
	    }
	    else if (!mCallManager.hold(holdCallId, listener)) {
	        Log.e(LOG_TAG, "Unable to hold call "+ holdCallId);
	        mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100, Utils.getResourceString("tErrorOnCall"));
	    }
	}

}
