package com.lanvino.common.controller.phone;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.SoundManager;
import com.lanvino.common.tapi.ITAPISessionObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.device.Device;
import java.util.List;

public class PhoneController
        extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents>
        implements IPhoneCtrlEvents, IPhoneCtrlCallStat, ICallStateObserver, ITAPISessionObserver, ILogObserver, ICallManagerObserver, ISettingsObserver, INetworkCtrlObserver,IVideoCtrlObserver
{
    /**
     * Also used as the lock for list walks; a rejected call's removal replaces the list with a new
     * one.
     */
    private List<CallData> mCalls;
    private IController mController;
    private IAccountsCtrlActions mAccounts; // helper reference
    private ISettingsCtrlActions mSettings; // helper reference
    
    private CallManager mCallManager;

    private EPhoneState mPhoneState;
    // flag indicating if Android native Phone call currently in progress
    private boolean mNativeCallInProgress;
    /**
     * Read when the delayed force-hold runs, not only at the moment of confirm.
     */
    private boolean mNativeCallRinging;
    private boolean mRestoreDevice;  // true when all Bria calls is over, native call on hold
    private boolean mPushToCell;     // for the push call feature
	/**
	 * Runs the delayed force-hold of a Bria call during a native call.
	 */
	private Handler mNativeForceHoldHandler;
    
    // call stats
    private ActiveCallStats mCurrentCallStats;

    private Context mContext;
    
    private SoundManager mSoundManager;

    private boolean mWaitingNative;
    
    /**
     * Must be non-null: equals is called on it for each outbound attempt.
     */
    private String mPreviousDialledNum;
    /**
     * elapsedRealtime in ms of the last accepted outbound call.
     */
    private long mPreviousCallTime;

    // maximum number of concurrent calls
    private int MAX_CALLS;
    
    private final String LOG_TAG = PhoneController.class.getSimpleName();

    PowerManager.WakeLock incomingCallWakeLock;

    /**
     * Handles a call's state change. An outbound attempt places the call. An incoming call is
     * forwarded, rejected, disposed or rung. Other states send broadcasts, update stats, recording
     * and presence, and fire phone-state events. Returns early for ignored 302s, duplicate dials,
     * forwarded, rejected or disposed calls, and any event for a rejected call.
     */
    @Override
    public void OnCallStateChange(int callId)
    {
        CallData callData = mCallManager.getCall(callId);
        ECallStates aNewState = callData.getCallState();
        ECallStates lOldState = callData.getPrevCallState();
        Log.d(LOG_TAG, "OnCallStateChange: callId = " + callData.getCallId()+" newState = "+aNewState+" oldState = "+lOldState);
        Log.d(LOG_TAG, "OnCallStateChange: remoteUri = " + callData.getRemoteUri()+ " mWaitingNative=" + mWaitingNative + " mPushToCell="+mPushToCell);

        // With Genband off, every state change carrying SIP 302 is ignored. With Genband on, it is
        // ignored only when neither a native attempt nor push-to-cell is pending.
        if(callData.getStatusCode() == 302 && ( !mSettings.genbandEnabled() || (!mWaitingNative && !mPushToCell) ) )
        {
            Log.d(LOG_TAG, "Call has been forwarded, status code 302");
            return;
        }
                
        // Any state other than disconnected means the native attempt has progressed, so the wait
        // flag is cleared.
        if (mWaitingNative && aNewState != ECallStates.STATE_DISCONNECTED)
        {
            mWaitingNative = false; // To cover case when native attempt directly ends up in disconnected state
        }

        if(aNewState == ECallStates.STATE_ATTEMPT_OUTCALL) // outbound call
        {
        	// elapsedRealtime is monotonic, so changes to the wall clock cannot break the
        	// duplicate window.
        	final long lElapsedRealTime = SystemClock.elapsedRealtime();
            // Drops a repeat outbound attempt to the same URI within 3000 ms of the last accepted
            // one. Example: accepted at 10000 ms, a repeat at 12500 ms is skipped, one at 13000 ms
            // goes through. Skipped attempts do not move the window. mPreviousDialledNum must be
            // non-null here.
            if (mPreviousDialledNum.equals(callData.getRemoteUri()) && lElapsedRealTime - mPreviousCallTime < 3000L ) 
            {
                Log.d(LOG_TAG, "Skipping redundant Bria call " + callData.getRemoteUri());
                return;
            }
            mPreviousDialledNum = callData.getRemoteUri();
            mPreviousCallTime = lElapsedRealTime;
            call(callData.getRemoteUri(), "", "", false, false, CallData.ECallType.Generic, CallData.ECallType.Generic, false, 1);
        }
        else if (aNewState == ECallStates.STATE_INCOMING)
        {
            Log.d(LOG_TAG, "Incoming Call");
            // check if BroadWorks is enabled and it's enterprise permit call so user make sure that call is valid enterprise
            if(mSettings.isBroadworksEnabled() && !mSettings.getBool(ESetting.BroadWorksEnterpriseCallLog))
            {
                IBWServiceMgtCtrlActions bwSMgtCtrlA = (IBWServiceMgtCtrlActions) mController.getBWServiceMgtCtrl().getEvents();
                callData.setEnterpriseCall(bwSMgtCtrlA.isEnterpriseCallTimePeriod());
            }
            
            boolean fwdInvalidUri = false;
            // Forwarding is checked before busy, DND and network rules, so a valid forward target
            // sends every incoming call away, even while other calls are active.
            if ( mSettings.getBool(ESetting.ForwardCalls) && !TextUtils.isEmpty(mSettings.getStr(ESetting.ForwardToNumber)) )
            {
                String forwardTo = mSettings.getStr(ESetting.ForwardToNumber);
                forwardTo = applyDialPlan( forwardTo, mAccounts.getPrimaryAccount() ).trim();
                String accountDomainUri = callData.getRemoteDomain().trim();
                
                String callForward = null;
                if( forwardTo.contains("@") )
                {   // Handle case when calls forward to internal number as "sip:<userid>@<domain>" format
                    // Contains "@": a lone "@" or a trailing "@" has no domain and is rejected.
                    // Any other form is used as a full URI.
                    if(forwardTo.length() == 1 || forwardTo.endsWith("@"))
                    {
                        // invalid, a single char @, @ at the end
                        fwdInvalidUri = true;
                    }
                    else
                    {   // full uri
                        callForward = forwardTo;
                        if( !forwardTo.contains("sip") )
                            callForward = "sip:" + callForward;
                    }
                }
                else
                {   // Forward calls to other external number - additional work required
                    callForward = ("sip:" + forwardTo); 
                    callForward += ("@" + accountDomainUri);
                    if( accountDomainUri.endsWith(">") )
                        callForward = callForward.substring(0, callForward.length() - 1);
                }

                if( !fwdInvalidUri )
                {   // save & fwd ignoring busy state
                    callData.setForwardTo( callForward );
                    // The enum ordinal is what is passed down, so reordering ECallDispositionMode
                    // changes the mode sent for a call.
                    mCallManager.callDisposition(callData.getCallId(), ECallDispositionMode.callForward.ordinal(), callForward);
                    return;
                }
                else
                {   
                    Log.e(LOG_TAG, "Unable to setup Call-Forwarding, invalid call forward uri" );
                }
            }
            
            boolean rejectCall = false;
            boolean isDND = false;
            // -1 means hang up busy; a positive value is sent as the SIP response code.
            int rejectReason = -1;

            //incoming call,check if there is already call in progress(or held)
            if(mCalls.size() > MAX_CALLS)
            {
                Log.d(LOG_TAG, "Too many calls - Busy");
                rejectCall = true;
            }
            if( isAnyOtherCallInProgress(callData.getCallId()) )
            {
                Log.d(LOG_TAG, "decline incoming call");
                rejectCall = true;
            }
            if(mNativeCallInProgress)  
            {
                Log.d(LOG_TAG, "native call in progress");
                rejectCall = true;
            }

            // DND also sets isDND, which suppresses reading the Genband call disposition below.
            if(mSettings.checkAppFeature(ESetting.FeatureImps) && mSettings.getBool(ESetting.ImPresence) ) 
            {   // if presence status is DND, reject the call
                final IPresenceCtrlEvents presenceCtrl = (IPresenceCtrlEvents) mController.getPresenceCtrl().getEvents();
                Presence myPresence = presenceCtrl.getPresence();
                if( myPresence != null && myPresence.getStatus() == Presence.EPresenceStatus.eDoNotDisturb){
                    Log.d(LOG_TAG, "Presence status is set to DND");
                    rejectCall = true;
                    isDND = true;
                }
            }

            boolean generateCallLog = false;
            ECallDispositionMode callDispos = null;
            
            if (mSettings.genbandEnabled() )
            {
                Account primaryAcc = mAccounts.getPrimaryAccount();
                if( primaryAcc != null)
                {
                    if( primaryAcc.getBool(EAccSetting.GenbandAccCCCDEnable) )
                    {
                        // Under DND no disposition is read, so the call falls to the plain
                        // rejection path.
                        if (!isDND)
                        {
                            callDispos = (ECallDispositionMode) primaryAcc.getEnum(EAccSetting.CallDisposition, ECallDispositionMode.class);

                            Log.d(LOG_TAG, "OnCallStateChange: call disposition is " + callDispos.toString());
                        }
                    }
                    else
                    {
                        if(!primaryAcc.getBool(EAccSetting.GenbandAccPresentAllInCalls))
                        {
                            // Only modes 1 and 200 let the call be presented on cellular.
                            int callingMode = primaryAcc.getInt(EAccSetting.GenbandMobileDataCallingMode);

                            INetworkCtrlObserver.EConnType conType = ((INetworkCtrlEvents) (mController.getNetworkCtrl().getEvents())).getConnectionStatus();
                            if(conType == INetworkCtrlObserver.EConnType.CellLowSpeed || conType == INetworkCtrlObserver.EConnType.CellHighSpeed)
                            {
                                Log.d(LOG_TAG, "It's cell network");
                                // do not present call to the user when VoIP is not allowed or calling mode is neither 1 nor 200
                                if(!primaryAcc.getAllowVoipCallAcc() || !mSettings.getBool(ESetting.AllowVoipCalls) || (callingMode != 1 && callingMode != 200) )
                                {
                                    rejectCall = true;
                                    // SIP 408 is sent; for Genband, a disconnect with this code
                                    // also skips the usual call log below.
                                    rejectReason = 408;
                                    // A local call log is written only when VoIP is disallowed and
                                    // the mode is 200. A rejection caused by the mode alone leaves
                                    // no log entry.
                                    if((!primaryAcc.getAllowVoipCallAcc() || !mSettings.getBool(ESetting.AllowVoipCalls)) && callingMode==200 ) {
                                        generateCallLog = true;
                                    }
                                }
                            }
                            else
                            {
                                Log.d(LOG_TAG, "It's wifi network");
                                // On Wi-Fi the call is rejected only when the Wi-Fi mode setting
                                // is on and its mode is neither 1 nor 200. The log line below then
                                // shows the Wi-Fi mode.
                                if(primaryAcc.getBool(EAccSetting.GenbandAccEnableWifiCM))
                                {
                                    callingMode = primaryAcc.getInt(EAccSetting.GenbandAccWifiCallingMode);
                                    if(callingMode == 1 || callingMode==200 )
                                    {
                                    }
                                    else
                                    {
                                        rejectReason = 408;
                                        rejectCall = true;
                                    }
                                }
                            }
                            Log.d(LOG_TAG, "OnCallStateChange: CCCD disabled. Calling Mode is  " + callingMode);
                        }
                        else
                        {
                            INetworkCtrlObserver.EConnType conType = ((INetworkCtrlEvents) (mController.getNetworkCtrl().getEvents())).getConnectionStatus();
                            if(conType == INetworkCtrlObserver.EConnType.CellLowSpeed || conType == INetworkCtrlObserver.EConnType.CellHighSpeed)
                            {
                                Log.d(LOG_TAG, "It's cell network");
                                // When all incoming calls are presented, only disallowed VoIP on
                                // cellular rejects, and always with a call log.
                                if(!primaryAcc.getAllowVoipCallAcc() || !mSettings.getBool(ESetting.AllowVoipCalls) )   // do not present call to the user
                                {
                                   rejectReason = 408;
                                   rejectCall = true;
                                   generateCallLog = true;
                                }
                            }
                        }
                    }
                }
                
                else
                {
                    Log.e(LOG_TAG, "primaryAcc is null");
                }
                    
            }
            else
            {
                IConnectivityCtrlObserver.EDataConType connectionType = ((INetworkCtrlEvents)(mController.getNetworkCtrl().getEvents())).getConnectivityCtrl().getConnectionType();
                // Without Genband, cellular rejection checks the account named on this call rather
                // than the primary one. No reason is set, so the hangup is busy.
                if (connectionType == IConnectivityCtrlObserver.EDataConType.eCell && (!mAccounts.getAccount(callData.getAccountNickname()).getAllowVoipCallAcc() || !mSettings.getBool(ESetting.AllowVoipCalls)))
                {
                    rejectCall = true;
                }    
            }
                
            // With call waiting off, any second call is rejected.
            if(!mSettings.getBool(ESetting.FeatureCallWaiting) && mCalls.size()>1 )
            {
                rejectCall = true;
            }
            
            // Stats are created for every incoming call before any rejection, so the rejected-call
            // path below can match mCurrentCallStats by ID and collect analytics for it.
            if ( mCurrentCallStats == null ) 
            {
                mCurrentCallStats = new ActiveCallStats(callData.getCallId(), this);
            }
            //update call data here, since it can be used for call log
            updateCallDataAsync(callData.getRemoteUser(),callData);
            
            // A disposition outranks rejection. Busy, DND or network rejection only hangs up here
            // when no disposition was read; with one, the branch below decides.
            if(rejectCall && (callDispos == null))
            {
                Log.d(LOG_TAG, "rejecting call...");
                callData.setCallRejected(true);
                callData.setDirection(1);// 1 -> In coming call
                updateCallDataAsync(callData.getRemoteUser(), callData);
                // A coded (408) rejection writes the call log here, and only when generateCallLog
                // is set, then clears the call's write-log flag.
                if (rejectReason > 0)
                {
                    mCallManager.hangupCallByCode(callData.getCallId(), rejectReason);
                    if(generateCallLog)
                    {
                       writeCallLog(callData);
                    }

                    callData.setToWriteLog(false);
                }  
                else
                {
                    mCallManager.hangupCallBusy(callData.getCallId());
                }
                return;
            }

            if (callDispos != null)
            {
                // Ordinals 0 and 1 are disposed here: 0 is recorded as voicemail and 1 as
                // redirected. Higher ordinals are presented unless rejected.
                if(callDispos.ordinal() < 2)
                {
                    callData.setCallRedirected(callDispos.ordinal() == 1);
                    callData.setCallDispositionVM(callDispos.ordinal() == 0);
                    // If disposing fails, control falls through and the call is presented and rung
                    // normally, even when rejectCall was set above.
                    if(!disposeIncomingCall(callData.getCallId(), callDispos,false))
                    {
                        Log.e(LOG_TAG, "Failed to proceed " + callDispos.toString());
                    }
                    else
                    {
                        return;
                    }
                }
                else if (rejectCall)
                {
                    Log.d(LOG_TAG, "rejecting call because not to push ...");
                    callData.setCallRejected(true);
                    mCallManager.hangupCallBusy(callData.getCallId());
                    return;
                }
            }

            // Ringing is sent only once per call; marking the previous state INCOMING stops a
            // repeated INCOMING event from sending it again.
            if (callData.getPrevCallState() == ECallStates.STATE_NULL)
            {
                callData.setPrevCallState(ECallStates.STATE_INCOMING);
                mCallManager.sendRinging(callData.getCallId());
            }

            Log.d(LOG_TAG, "mCalls size = " + mCalls.size());
            if(isSpeakerphoneOn())
            {
                setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
                callData.setSpeakerphoneMode(true);
            }
            if(Utils.getDeviceModel().equals("MC40N0")) // enable screen light up when we got an incoming call
            {
                 // The wakelock is acquired at most once; a held lock is left as is.
                 if(incomingCallWakeLock != null) {
                    if(!incomingCallWakeLock.isHeld()) {
                         Log.d(LOG_TAG,"Acquiring incoming wakelock");
                         incomingCallWakeLock.acquire();
                    } else {
                        Log.d(LOG_TAG,"Incoming wakelock already held");
                    }
                 } else {
                     Log.d(LOG_TAG,"Incoming wakelock N/A");
                 }
                 
            }
            fireOnKeyguardDisable();
            resetPhoneState(EPhoneState.eIncomingVoipCall);
            // A one-to-one intercom call rings only when another call is already present.
            if ((callData.getCallType() != CallData.ECallType.INTERCOM_1TO1) || (mCalls.size() > 1))
            {
                playRingtone(callData.getRemoteUser());
            }    
            fireOnPowerManagerActivate();
            fireOnIncomingCallUiNeeded();
            mSoundManager.requestAudioFocus();
        }
        else 
        {
        	boolean lbCallWasRejected = false;
        	boolean lbFounded = false;
            try
            {
                // CALL_START is broadcast once per call, guarded by the started flag. CALL_END is
                // sent only if CALL_START went out, and it clears the flag, so the two always come
                // in pairs.
                if (!callData.isCallStartedEventSent() && (aNewState == ECallStates.STATE_CONFIRMED))
                {
                    callData.setCallStartedEventSent(true);
                    Intent ilIntent = new Intent();
                    ilIntent.setAction("cp.voip.callstatus.intent.action.CALL_START");
                    ilIntent.putExtra("CALLID", callData.getCallId());
                    ilIntent.putExtra("CLID", callData.getRemoteUri());
                    ilIntent.putExtra("DIRECTION", callData.getDirection());
                    Log.d(LOG_TAG, "OnCallStateChange: sending custom intent -> Call started");
                    mContext.sendBroadcast(ilIntent);
                    if (callData.isCallForwarded())
                    {
                        updateCallDataAsync(callData.getRemoteUser(), callData);//For Call Started
                    }
                }
                else if (aNewState == ECallStates.STATE_DISCONNECTED && callData.isCallStartedEventSent())
                {
                    callData.setCallStartedEventSent(false);
                    Intent lIntent = new Intent();
                    lIntent.setAction("cp.voip.callstatus.intent.action.CALL_END");
                    lIntent.putExtra("CALLID", callData.getCallId());
                    Log.d(LOG_TAG, "OnCallStateChange: sending custom intent -> Call ended");
                    mContext.sendBroadcast(lIntent);
                }
            
                lbCallWasRejected = callData.getCallRejected();
            	if(aNewState == ECallStates.STATE_CONFIRMED)
                {
                    // Runs only on the first confirm, so returning from hold neither resets the
                    // answer time nor replays pauses.
                    if(callData.getCallAnswerTimestamp() == 0) 
                    {
                        callData.setCallAnswerTimestamp(System.currentTimeMillis());
                        executePauses(callData.getCallId());
                    }

                    // whether a ringing native call also forces the hold
                    boolean nativeCallActive = !mSettings.getBool(ESetting.FeatureHldCallOnlyWhenNativeCncted);

                    // hold the newly established Bria call while a native call is in progress (or ringing)
                    if( ECallStates.STATE_CONFIRMED == aNewState && (nativeCallActive && mNativeCallRinging || mNativeCallInProgress) )
                    {
                        final CallData aCallData = callData;
                        final boolean forceWhileRinging = nativeCallActive;
        		        // The condition is checked again after 2000 ms, so a native call that
        		        // ended in the meantime leaves the Bria call untouched. The forced-hold
        		        // mark is set only when this runnable itself put the call on hold
        		        // successfully.
        		        mNativeForceHoldHandler.postDelayed(new Runnable() {
        		           @Override
        		           public void run() {
        		              // Wait and then hold it
        		               if( (forceWhileRinging && mNativeCallRinging) || mNativeCallInProgress) {
        		            	   Log.d(LOG_TAG, "Force holding newly established call due to native call in progress");
        		            	   boolean forceHeld = false;
        		            	   if(!aCallData.getOnHold())
        		            	   {
                                       forceHeld = hold(aCallData.getCallId(), false);
        		            	   }
        		            	   if( forceHeld )
        		            	   {
        		            	       for(CallData tCallData : mCalls)
        		            	       {
        		            	           if(tCallData.getCallId() == aCallData.getCallId()){
        		            	               tCallData.setForcedHoldByNativeCall(true);
        		            	           }
        		            	       }
        		            	   }
        		               } 
        		           }
        		        }, 2000);
        		        
                    }
                    if (mCurrentCallStats != null)
                    {
                        // Only one call's stats are kept. A confirm for a different call finishes
                        // and replaces the current stats.
                        if( mCurrentCallStats.getID() != callData.getCallId() )  // check also if different call recv'd while call in progress; not supported
                        {                                                        // (could replace, but we'll stick w/ existing cs)
                            mCurrentCallStats.finish();
                            mCurrentCallStats = null;
                        }
                    }
                    if ( mCurrentCallStats == null ) 
                    {
                        mCurrentCallStats = new ActiveCallStats(callData.getCallId(), this);
                    }

                    // Presence is switched to on-the-phone at most once per call (preCallPresence
                    // is still null), and only from available or connected with no custom note.
                    // The old presence is kept on the call and the controller.
                    if (mSettings.getBool(ESetting.FeatureManagePresenceByApp) && mSettings.getBool(ESetting.ImPresence) && 
                        ( callData.getPreCallPresence() == null ) && !mSettings.getBool(ESetting.FeaturePassivePresence) && 
                        mSettings.checkAppFeature(ESetting.FeatureImps)) 
                    {
                        IPresenceCtrlEvents presenceCtrl = (IPresenceCtrlEvents) mController.getPresenceCtrl().getEvents();
                        Presence presence = presenceCtrl.getPresence();
                        if( presence != null) 
                        {
                            if (presence.getStatus() == Presence.EPresenceStatus.eAvailable || presence.getStatus() == Presence.EPresenceStatus.eConnected ) 
                            {
                                if (TextUtils.isEmpty(presence.getRealPresenceNote())) 
                                { 
                                    callData.setPreCallPresence(presence);
                                    setPreCallPresence(presence);
                                    Presence newPres = new Presence(null, null);
                                    newPres.setStatus(Presence.EPresenceStatus.eOnThePhone);
                                    presenceCtrl.updatePresence(newPres, false);
                                }
                            }                                
                        }
                    }
                    
                    // auto record: start recording once per call
                    if (mSettings.getBool(ESetting.FeatureCallRecording) && mSettings.getBool(ESetting.AutoRecordOnOff) && 
                        !callData.isAutoRecordStarted() && mSettings.getBool(ESetting.CallRecordingEnabled) && 
                        !isCallGrabberEnabled(callData.getRemoteUser())
                        )
                    {
                        // The flag is set before recording starts, so a later confirm on the same
                        // call, such as after unhold, does not start it again.
                        callData.setAutoRecordStarted(true);
                        turnOnCallRecording(4);
                    }
                    releaseDtmdGenerator();
                } 
                else if (aNewState == ECallStates.STATE_DISCONNECTED)
                {
                    // Only the first disconnect time is kept.
                    if(callData.getCallDisconnectTimestamp() == 0)
                    {
                        callData.setCallDisconnectTimestamp(System.currentTimeMillis());
                    }
                    if (mCurrentCallStats != null) 
                    {
                        // The stats are finished but left in place; the rejected-call path below
                        // compares against their ID.
                        if ( mCurrentCallStats.getID() == callData.getCallId() )
                        {
                            mCurrentCallStats.finish();
                        }

                    }
                    if ( isAboutToCallPark() && mCalls.size() > 1 && mSettings.getInt(ESetting.CallParkMode) == 2 && !callData.isCallStartedEventSent() 
                    		             && callData.getStatusCode() > 200)
                    {
                        Log.d(LOG_TAG, "Call Park call failure, clearing the call park flag");
                        setAboutToCallPark(false);
                    }  

                    // In push-to-cell, a disconnect hands off to cellular instead of restoring the
                    // native call or re-enabling the keyguard.
                    if( !mPushToCell)
                    {
                        // call disconnected - if a Native call is on hold,we might need trigger auto restore
                        if ( mNativeCallInProgress && lOldState == ECallStates.STATE_ON_HOLD )
                        {
                            mRestoreDevice = true;
                        }

                        // The disconnecting call is still in mCalls here, so a size of 1 means it
                        // was the last one.
                        if(mCalls.size() == 1)
                        {
                            fireOnKeyguardEnable();
                        }
                    }
                    else
                    {   //call disconnected for push call scenario,fire manual handoff event
                        fireOnManualHandoff(true);
                    }
                }
                // Reached only when nothing above threw. Any exception in the try leaves lbFounded
                // false, so the call is then handled as unknown and marked duplicate below.
                lbFounded = true; //flag that this call data found in mCalls list
            }catch (Exception e){Log.e(LOG_TAG, "CallData error " + e);}
            
            // A call that could not be handled above, and is not disconnecting, is marked
            // duplicate and ends any pending native wait.
            if(lbFounded == false && aNewState != ECallStates.STATE_DISCONNECTED)
            {
                Log.e(LOG_TAG, "Unable to find callId " + callData.getCallId());
                callData.setDuplicate(true);

                // Conference case: a new call replacing an existing one is reported as calling;
                // take over the conference flag of the call being replaced.
                if (callData.getCallState() == ECallStates.STATE_CALLING)
                {
                    for(CallData mCallData : mCalls)
                    {
                        if( mCallData.isCallBeingReplaced() )
                        {
                            Log.d(LOG_TAG, "Call " + mCallData.getCallId() + " is being replaced by " + callData.getCallId() );
                            callData.setInConference(mCallData.getInConference());
                            break;
                        }
                    }
                }
                mWaitingNative = false;
            }

            if (lbCallWasRejected)
            {
                Log.d(LOG_TAG, "got message for rejected call " + aNewState + "callId " + callData.getCallId());
                if(aNewState == ECallStates.STATE_DISCONNECTED)
                {   // The incoming call has been rejected,no need to create CallData anymore 
                	// Iterates mCalls while removing from a copy, so the list is never changed
                	// during its own iteration. mCalls is replaced by a fresh copy only when
                	// something was actually removed.
                	synchronized (mCalls) 
                	{
                		List<CallData> tempList = shallowCloneList(mCalls);
                    	try
                    	{
                            // remove the incoming call
                            for(CallData callDataIt : mCalls)
                            {
                                if(callData.getCallId() == callDataIt.getCallId())
                                {
                                    // For Genband, a 408 rejection was logged, if at all, when it
                                    // was rejected, so no log is written here.
                                    if (!mSettings.genbandEnabled() || callData.getStatusCode() != 408)
                                    writeCallLog(callDataIt);   // if call rejected locally no need to write the call log for Genband. 
                                    if ( mCurrentCallStats != null && callId == mCurrentCallStats.getID() ) 
                                    {
                                        Log.d(LOG_TAG, "collectAnalyticsData for rejected call");
                                        collectAnalyticsData(callData);
                                        sendVqMonReport(callData);
                                        mCurrentCallStats = null;
                                    }
                                    removeCall(callDataIt.getCallId(), tempList);
                                    Log.d(LOG_TAG, "Removed rejected call, mCalls size ="+ mCalls.size());
                                }
                            }
                    	}
                    	catch(Exception e){Log.e(LOG_TAG, "CallData error " + e);}
                    	if(tempList.size() != mCalls.size())
                    	{
                    		mCalls = shallowCloneList(tempList);
                    	}
                	}
                // After a rejected call is removed, ringing continues for any other unanswered
                // incoming call; if there are several, the last in the list picks the ringtone.
                // Otherwise the ringtone stops.
                handleParkCallTermination(null);
                if(mCalls.size() == 0)
                    mSoundManager.releaseAudioFocus();
                //search for other incomming call
                    String ringtone = null;
                    synchronized (mCalls) 
                    {
                    for(CallData tCallData : mCalls)
                    {
                        switch (tCallData.getCallState()) 
                        {
                            case STATE_EARLY:
                            case STATE_INCOMING:
                                if(1 == tCallData.getDirection()
                                        && !tCallData.getAnswered())
                                    ringtone = tCallData.getRemoteUser();
                                break;
                        }
                    }
                    }
                if(ringtone != null)
                {
                    playRingtone(ringtone);
                }
                else 
                {
                    stopRingtone();
                }
            	}
                // Every event for a rejected call ends here and never reaches the phone-state
                // handling or the VQmon check below.
                return;
            }

            // Recording is paused while this call, and in a conference also the other call, is on
            // local or remote hold, and resumed otherwise.
            if ( mCalls.size() > 0 && mSettings.callRecordingEnabled() && mCallManager.isPartOfActiveCallRecording(callId) && ((aNewState == ECallStates.STATE_CONFIRMED) || (aNewState == ECallStates.STATE_ON_HOLD)) )
            {
                boolean bThisCallOnLocOrRemHold = false;
                bThisCallOnLocOrRemHold = (callData.getOnHold() || callData.getRemoteHold());

                if ( isConferenceCall() )
                {
                    CallData otherCallData;
                    // A conference is taken to be exactly the calls at index 0 and 1.
                    if ( mCalls.get(0).getCallId() == callData.getCallId() )
                        otherCallData = mCalls.get(1);
                    else
                        otherCallData = mCalls.get(0);
                    
                    boolean bOtherCallOnLocOrRemHold = false;
                    bOtherCallOnLocOrRemHold = (otherCallData.getOnHold() || otherCallData.getRemoteHold());
                    int callIds[] = new int[2];
                    callIds[0] = callId;
                    callIds[1] = otherCallData.getCallId();
                    if ( mCallManager.isCallRecordingActive(callIds) )
                    {
                        if ( bThisCallOnLocOrRemHold && bOtherCallOnLocOrRemHold )
                            mCallManager.pauseCallRecording(callIds, true); // both calls on hold, call resume when set back to conference
                        else
                            mCallManager.resumeCallRecording(callIds, true);
                    }
                }
                else
                {
                    int callIds[] = new int[1];
                    callIds[0] = callId;
                    if ( mCallManager.isCallRecordingActive(callIds) )
                    {
                        if ( bThisCallOnLocOrRemHold )
                            mCallManager.pauseCallRecording(callIds, true);
                        else
                            mCallManager.resumeCallRecording(callIds, true);
                    }
                }
            }

            //if multiple calls state, show calling state if one call is still waiting for response from server(even if other call is active)
            if(mCalls.size() > 1 && ( (aNewState == ECallStates.STATE_CONFIRMED) ||
               (aNewState == ECallStates.STATE_ON_HOLD)) )
            {
                synchronized (mCalls) {
                    try
                    {
                        for(CallData tCallData : mCalls)
                        {
                            ECallStates lState = tCallData.getCallState();
                            if( tCallData.getDirection() == 0 && ((lState == ECallStates.STATE_CALLING) || (lState == ECallStates.STATE_EARLY)) )
                            {
                                Log.d(LOG_TAG, "At least one pending outbound call with callid " + tCallData.getCallId() );
                                aNewState = ECallStates.STATE_CALLING;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e(LOG_TAG, "CallData error " + e);
                    }
                }
            }

            if (aNewState == ECallStates.STATE_CALLING)
            {
                mPhoneState = EPhoneState.eRinging;
                // A repeated CALLING state only refreshes the call data; a change fires a
                // phone-state event.
                if(lOldState != null && lOldState == aNewState)
                {
                    fireOnCallDataUpdated(callData);
                }
                else
                {
                    fireOnPhoneStateChanged(mPhoneState);
                }

                updateCallDataAsync(callData.getRemoteUser(),callData);
            }
            else if (aNewState == ECallStates.STATE_EARLY)
            {
                if(!TextUtils.isEmpty(callData.getCallInfo()) ) 
                {
                    synchronized (mCalls) {
                        for(CallData mCallData : mCalls)
                        {
                            // This is a substring match, so every call whose remote user appears
                            // in this URI gets the call info.
                            if(callData.getRemoteUri().contains(mCallData.getRemoteUser())) //there could be mulitple calls associated with remote user.
                                mCallData.setCallInfo(callData.getCallInfo());
                        }
                    }
                }
                if(callData.isCallForwarded())
                {
                    updateCallDataAsync(callData.getRemoteUser(),callData);//To Handle Call Forwarded Info in Early
                }
                fireOnPhoneStateChanged(mPhoneState);
                handleParkCallTermination(callData);
            }
            else if (aNewState == ECallStates.STATE_CONNECTING)
            {
            }
            else if (aNewState == ECallStates.STATE_CONFIRMED)
            {
                mPhoneState = EPhoneState.eInCall;
                fireOnPhoneStateChanged(mPhoneState);

                if(isAboutToCallPark() && mCalls.size() > 1)
                {
                    Log.d(LOG_TAG, "CallPark: call added. Initiate attended transfer");
                    
                    // The held call is passed first and the other call second; only the first two
                    // calls are considered.
                    transferReplace(mCalls.get(0).getOnHold() ? mCalls.get(0).getCallId(): mCalls.get(1).getCallId(), 
                                       mCalls.get(0).getOnHold() ? mCalls.get(1).getCallId(): mCalls.get(0).getCallId());
                }
                else
                {
                    setAboutToCallPark(false);
                }
                
				// WORKAROUND: resets audio device. reset audio state after state change
                if (Utils.getDevice().getModel() == Device.EModel.ModelsNeedSpeakerToggle && lOldState != aNewState)
                {
                    Log.d(LOG_TAG, "Perform a special operation");                
                    AudioManager aMgr = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

                    boolean bSpeakerOn;
                    
                    bSpeakerOn = !aMgr.isSpeakerphoneOn();
                    if (bSpeakerOn)
                    {
                        EPhoneAudioOutput previousState = getPhoneAudioOutput();
                        setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
                        setPhoneAudioOutput(previousState);
                    }
                    else
                    {
                        setPhoneAudioOutput(EPhoneAudioOutput.eHandsetEarpiece);
                        setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
                    }
                }

            }
            else if (aNewState == ECallStates.STATE_ON_HOLD)
            {
                mPhoneState = EPhoneState.eInCall;
                fireOnPhoneStateChanged(mPhoneState);
            }
            else if (aNewState == ECallStates.STATE_DISCONNECTED )
            {
                String ringtone = null;
                synchronized (mCalls) {
                for(CallData tCallData : mCalls)
                {
                    switch (tCallData.getCallState()) 
                    {
                        case STATE_EARLY:
                        case STATE_INCOMING:
                            if(1 == tCallData.getDirection()
                                    && !tCallData.getAnswered())
                                ringtone = tCallData.getRemoteUser();
                            break;
                    }
                }
                }
                if(ringtone != null)
                {
                    playRingtone(ringtone);
                }
                else 
                {
                    stopRingtone();
                }
                
                mPhoneState = EPhoneState.eCallEnded;

                setAutoRefreshCallStatistics( callId, false);
                //present quit screen
                copyLastCallData();
                CallData mCall = getLastCall();
                if( mCall != null )
                {
                    // An incoming call ending with SIP 486 that the user did not cancel is cleaned
                    // up quietly. With more than two calls, the phone state goes back to in-call.
                    if( mCall.getStatusCode() == 486 
                            && mCall.getDirection() == 1
                            && !mCall.getCallCancelled() ) // Do not busy out if call is closed through UI
                        {
                            //busy out
                            cleanupQuietly( mCall.getCallId() );
                            if( mCalls.size() > 2 )
                                resetPhoneState(EPhoneState.eInCall);
                        }
                    else if( !mCall.isHangupRequested() 
                            && (mCall.getDirection() == 0 )
                            && lOldState != ECallStates.STATE_CONFIRMED
                            )
                    {
                        // outgoing call failed before it was confirmed
                        mCallManager.startCallFailedRing(); 
                    }
                }
                fireOnPhoneStateChanged(mPhoneState);
                // idle runs after the ended state has been fired.
                idle(callData.getCallId());


                Log.d(LOG_TAG, "Got a BYE for the call associated with call park");
                handleParkCallTermination(null);
                
                // release the audio focus when no calls are left
                if(mCalls.size() == 0)
                {
                    mSoundManager.releaseAudioFocus();
                }
            }
        }
        if (mSettings.getBool(ESetting.FeatureProvisioning) &&
                mSettings.getBool(ESetting.FeatureVQmon) )
        {
            if(aNewState == ECallStates.STATE_CONFIRMED )
            {
                final int mAlertLqThreshold = mSettings.getInt(ESetting.VQmonAlertLqThreshold);
                final int mAlertCqThreshold = mSettings.getInt(ESetting.VQmonAlertCqThreshold); 
                final int mAlertDelayThreshold = mSettings.getInt(ESetting.VQmonAlertDelayThreshold); 
                final int mAlertBurstThreshold = mSettings.getInt(ESetting.VQmonAlertBurstThreshold); 
            }
        }
    }
}
