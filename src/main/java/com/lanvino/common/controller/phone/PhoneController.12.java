package com.lanvino.common.controller.phone;

import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.analytics.AnalyticsData;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.SoundManager;
import com.lanvino.common.suainterface.jni.PhoneNumberData;
import com.lanvino.common.tapi.ITAPISessionObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.http.v2.CpcHttpConnection;
import com.lanvino.common.util.phone.PhoneNumberUtils;
import com.rendator.sdk.pb.Conversation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Tracks the calls reported by CallManager and keeps speaker routing, local DTMF feedback, number
 * display and per-call reporting in step with them.
 */
public class PhoneController
    extends RCtrlBase< IPhoneCtrlObserver, IPhoneCtrlEvents >
    implements
    IPhoneCtrlEvents,
    IPhoneCtrlCallStat,
    ICallStateObserver,
    ITAPISessionObserver,
    ILogObserver,
    ICallManagerObserver,
    ISettingsObserver,
    INetworkCtrlObserver,
    IVideoCtrlObserver
{
    private final String                        LOG_TAG = PhoneController.class.getSimpleName();

    private IAccountsCtrlActions                mAccounts;
    private IController                         mController;
    private ISettingsCtrlActions                mSettings;
    private boolean								mShowUriDomain;
    private boolean                             mFeaturePhoneNumberFormatting;
    private PhoneNumberUtils                    mPhoneNumberUtilsInstance;

    private CallManager                         mCallManager;
    private SoundManager                        mSoundManager;

    /**
     * Shared call list, also used as a lock.
     */
    private List<CallData>                      mCalls;
    private int 								mRequestedCallId;
    private EPhoneAudioOutput                   mPhoneAudioOutput;
    
    private ToneGenerator                       mToneGeneratorDtmf;
    /**
     * Timer that unmutes the microphone after local DTMF feedback. A finished thread is kept so
     * the next digit can check it.
     */
    private Thread                              mStartTimerForDtmfThread;

    private class PhoneAsyncTask extends AsyncTask<Object, Void, CallData> {

        @Override
        protected CallData doInBackground(Object... params) {
            // The parameter order must match the execute call in updateCallDataAsync: call data,
            // phone number, contact name.
            final CallData callData = (CallData) params[0];
            final String phoneNumber = (String) params[1];
            final String contactName = (String) params[2];
            updateCallDataFromContacts(phoneNumber, callData, contactName);
            return callData;
        }

        @Override
        protected void onPostExecute(final CallData result) {
            // The update of the shared call list and the observer notification run on the main
            // thread.
            Threading.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    handleCallDataUpdated(result);
                }
            });
        }
    }

    @Override
    public void onVideoStateChanged(VideoData.EVideoState aState, VideoData aVideoData) {
        // Conference calls are ignored. The video-call flag is reset on every event and set again
        // only on the auto-speaker path.
        if (!isConferenceCall()) {
            mSoundManager.setIsVideoCall(false);
            CallData callData = getCall(aVideoData.getCallId());
            boolean isVideoStartedOrInited = (callData != null && mController.getVideoCtrl() != null) && (aState == VideoData.EVideoState.Started || aState == VideoData.EVideoState.Inited);

            boolean isCallDataOnHoldPrevState = false;
            if (callData != null) {
                isCallDataOnHoldPrevState = callData.getPrevCallState() == ECallStates.STATE_ON_HOLD;
            }

            boolean isVideoPausedNow = aState == VideoData.EVideoState.Paused;

            if (isVideoPausedNow) {
                aVideoData.setSpeakerPhone(isSpeakerphoneOn());
            }

            // Resuming from hold with video running restores the speaker state saved in the video
            // data when it was paused.
            if (isCallDataOnHoldPrevState && isVideoStartedOrInited) {
                boolean isSpeakerPhoneOnVideo = aVideoData.isSpeakerPhone();
                if (isSpeakerPhoneOnVideo) {
                    setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
                }
            } else {
                if (getCallCount() > 0 && callData != null) {
                    /*
                     * For each call, remember its active speaker/speakerphone
                     * mode so it can be restored when switching calls
                     */
                    if (callData.getSpeakerphoneMode()) {
                        setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
                    } else {
                        Account account = mAccounts.getAccount(callData.getAccountNickname());
                        boolean isAutoSpeakerOn = account != null
                                && account.getBool(EAccSetting.AutoSpeakerOn);
                        if (isAutoSpeakerOn && isVideoStartedOrInited) {
                            mSoundManager.setIsVideoCall(true);
                            boolean isSpeakerPhoneOnVideo = aVideoData.isSpeakerPhone();
                            // Auto speaker forces the speakerphone for video only when audio is on
                            // the earpiece. The call is flagged so that the Stopped branch below
                            // undoes only a switch made here.
                            if (isSpeakerPhoneOnVideo && mPhoneAudioOutput == EPhoneAudioOutput.eHandsetEarpiece) {
                                callData.setVideoForcingSpeakerphone(true);
                                setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
                            }
                        }
                    }
                    // Records the resulting output per call so it can be restored when switching
                    // calls.
                    callData.setSpeakerphoneMode(isSpeakerphoneOn());
                }

                // The earpiece is restored only for the active call's own video, and only when
                // this controller forced the speakerphone and the video still reports
                // speakerphone.
                if (aState == VideoData.EVideoState.Stopped && getActiveCall() != null) {
                    if (getActiveCall().getCallId() == aVideoData.getCallId() && callData != null
                            && callData.getVideoForcingSpeakerphone() && aVideoData.isSpeakerPhone()) {
                        // We turned on speakerphone for the video (see above).
                        // Since now the video has stopped, set speakerphone back to default state (off).
                        callData.setVideoForcingSpeakerphone(false);
                        setPhoneAudioOutput(EPhoneAudioOutput.eHandsetEarpiece);
                    }
                }
            }
        }
    }

    @Override
    public void onCaptureDevicesListUpdated() {
    }

    @Override
    public void onDeviceOrientationChanged(VideoData.EOrientation aOrientation) {
    }
    
    @Override
    public void OnLogChange(int callId, int direction) {
        // mCalls is also the lock used by removeCall. Every call that matches both id and
        // direction is flagged, and errors are only logged.
        synchronized (mCalls) {
            try{
            	for(CallData tCallData: mCalls){
            		if(tCallData.getCallId() == callId && direction == tCallData.getDirection()) {
            			Log.d(LOG_TAG, "Suppress call log for callid = " + callId);
            			tCallData.setSuppressLog(true);
            		}
            	}
            }catch (Exception ex){
            	Log.e(LOG_TAG, "CallData error " + ex);
            }
            
        }
    }
    
    @Override
    public boolean isThisVersionRated() {
        String lVersion = Utils.getFullVersion();
        String lRatedVersion = mSettings.getStr(ESetting.AppVersionRated);
        return lVersion.equals(lRatedVersion);
    }
    
    @Override
    public boolean showingPacketLossInfo() {
        return mSettings.getBool(ESetting.ShowPacketLoss);
    }

    private String sendVqMonReport(CallData aCallData) {

        String ret = null;

        boolean isProvisioningOn = mSettings.getBool(ESetting.FeatureProvisioning);
        boolean isVQmonOn = mSettings.getBool(ESetting.FeatureVQmon);
        boolean isAnalyticsOn = mSettings.getBool(ESetting.FeatureAnalytics);
                
        // A report is fetched only with provisioning on and VQmon or analytics on. It is posted
        // here only when VQmon is on and analytics is off; otherwise it is just returned. Null or
        // blank reports are logged and returned unchanged.
        if( isProvisioningOn && (isVQmonOn || isAnalyticsOn) ) {
            ret = mCallManager.getVQmonFinalReport(aCallData);
            if (ret == null) { 
                Log.e(LOG_TAG, "sendVqMonReport: null report for callId " + aCallData.getCallId()); 
            } else if (ret.trim().isEmpty()) {
                Log.e(LOG_TAG, "sendVqMonReport: empty report for callId " + aCallData.getCallId());
            } else {
                if (isVQmonOn && !isAnalyticsOn){
                    Log.d(LOG_TAG, "sendVqMonReport: " + ret);
                    Log.printlnSimplified(4, LOG_TAG, ret);
                    asyncPostToServer(ret);
                }
            }
        }
        else {
          Log.d(LOG_TAG, "VQmon not sending. Reason:");
          Log.d(LOG_TAG, "Provisioning: " + isProvisioningOn);
          Log.d(LOG_TAG, "VQmon: " + isVQmonOn);
          Log.d(LOG_TAG, "Analytics: " + isAnalyticsOn);
        }
        
        return ret;
    }

    @Override
    public @Nullable CallData getActiveCall() {

        if (mCalls == null) {
            return null;
        }

        if (isConferenceCall()) {
            return null;
        }
        // A single call counts as active even when held; only a disconnected call is excluded.
        // With several calls, the first one that is not locally held, about to be held, remote
        // held or disconnected wins. A conference always gives null.
        if (mCalls.size() == 1) {
            return mCalls.get(0).getCallState() != ECallStates.STATE_DISCONNECTED ? mCalls.get(0) : null;
        }
        for (CallData callData : mCalls) {
            if (callData != null)
            {
                if (!callData.getOnHold() && !callData.isAboutToBeHeld() && !callData.getRemoteHold()) {
                    if (callData.getCallState() != ECallStates.STATE_DISCONNECTED) {
                        return callData;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public @Nullable CallData getOutgoingCall() {
        if (mCalls == null) {
            return null;
        }
        if (isConferenceCall()) {
            return null;
        }
        if (mCalls.size() == 1) {
            CallData c = mCalls.get(0);
            // && binds tighter than ||, so CALLING matches in either direction while EARLY matches
            // only with direction 0. For example, an EARLY call with direction 1 is not returned
            // here.
            if (c.getCallState() == ECallStates.STATE_CALLING //
                    || c.getCallState() == ECallStates.STATE_EARLY && c.getDirection() == 0) {
                return c;
            }
        }
        for (CallData callData : mCalls) {
            if (callData != null && (callData.getCallState() == ECallStates.STATE_CALLING
                    || callData.getCallState() == ECallStates.STATE_EARLY
                    && callData.getDirection() == 0)) {
                                return callData;
            }
        }
        return null;
    }

    @Override
    public @Nullable CallData getIncomingCall() {
        if (mCalls == null) {
            return null;
        }
        if (isConferenceCall()) {
            return null;
        }
        if (mCalls.size() == 1) {
            CallData c = mCalls.get(0);
            // CALLING's counterpart: INCOMING matches in either direction, EARLY only with
            // direction 1.
            if (c.getCallState() == ECallStates.STATE_INCOMING //
                    || c.getCallState() == ECallStates.STATE_EARLY && c.getDirection() == 1) {
                return c;
            }
        }
        for (CallData callData : mCalls) {
            if (callData != null && (callData.getCallState() == ECallStates.STATE_INCOMING
                    || callData.getCallState() == ECallStates.STATE_EARLY
                    && callData.getDirection() == 1)) {
                return callData;
            }
        }
        return null;
    }

    @Override
    public boolean hasActiveCall() {
        CallData callData = getActiveCall();
        return callData != null;
    }

    @Override
    public @NonNull
    List<CallData> getHeldCalls() {
        if (mCalls == null) {
            return new ArrayList<CallData>();
        }

        List<CallData> heldCalls = new ArrayList<CallData>();
        CallData callData = null;
        CallData currentCall = getActiveCall();
        for (CallData tCallData : mCalls) {
            callData = tCallData;
            if (callData != null) {
                // The active call is excluded even when it reports a hold flag. The result is a
                // new list and is never null.
                if ((callData.getRemoteHold() || callData.getOnHold() || callData.isAboutToBeHeld())
                        && (currentCall == null || callData.getCallId() != currentCall.getCallId())) {
                    heldCalls.add(callData);
                }
            }
        }
        if (heldCalls.size() == 0) {
            heldCalls = new ArrayList<CallData>();
        }
        return heldCalls;
    }

    @Override
    public @NonNull
    List<CallData> getCallsInConference() {
        if (mCalls == null) {
            return new ArrayList<CallData>();
        }
        List<CallData> heldCalls = new ArrayList<CallData>();
        for (CallData callData : mCalls) {
            if (callData != null) {
                if (callData.getInConference()) {
                    heldCalls.add(callData);
                }
            }
        }
        if (heldCalls.size() == 0) {
            heldCalls = new ArrayList<CallData>();
        }
        return heldCalls;
    }

    @Override
    public void setRequestedCallId(int aCallId)
    {
    	mRequestedCallId = aCallId;
    }
    
    @Override
    public int getRequestedCallId()
    {
    	return mRequestedCallId;
    }

    private void sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents eventName) {
        boolean isAnalyticsEnabled = mSettings.getBool(ESetting.FeatureAnalytics);
        // Nothing is sent while the analytics feature is off.
        if (isAnalyticsEnabled) {
            IAnalyticsCtrlActions ananlyticsController = (IAnalyticsCtrlActions) mController.getAnalyticsCtrl().getEvents();
            ananlyticsController.collectAnalyticsData(eventName);
        }
    }

    private void collectAnalyticsData(CallData callData) {
        boolean isAnalyticsEnabled = mSettings.getBool(ESetting.FeatureAnalytics);
        if (isAnalyticsEnabled) {
            // The end-of-call event carries the call, its video data and the conversation
            // statistics under fixed keys.
            AnalyticsData aData = new AnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_CallEnd);

            VideoData videoData = ((IVideoCtrlEvents) mController.getVideoCtrl().getEvents()).getVideoData(callData.getCallId());
            Conversation.ConversationStatistics convStats = mCallManager.getConversationStatistics();

            aData.setParam("callData", callData);
            aData.setParam("videoData", videoData);
            aData.setParam("conversationStatistics", convStats);
            
            IAnalyticsCtrlActions ananlyticsController = (IAnalyticsCtrlActions) mController.getAnalyticsCtrl().getEvents();
            ananlyticsController.collectAnalyticsData(aData);
        }
    }

    /*
     *  Async update of the CallData with photo, and name fetched from the address book
     */
    private void updateCallDataAsync(String phoneNumber, CallData aCallData) {
        updateCallDataAsync(phoneNumber, aCallData, null);
    }

    private void updateCallDataAsync(String phoneNumber, CallData callData, String contactName) {

        Log.d(LOG_TAG, "updateCallDataAsync called");
        // Contact method and photo id are cleared before the lookup. The display name is replaced
        // only by a non-empty contactName.
        callData.setContactMethod("");
        {
            if (!TextUtils.isEmpty(contactName)) {
                callData.setContactDisplayName(contactName);
            }
            callData.setRemotePhotoId(null);
        }
        new PhoneAsyncTask().execute(callData, phoneNumber, contactName);
    }

    private void handleCallDataUpdated(CallData result) {
        if(mCalls.size()==0){
            Log.d(LOG_TAG,"unexpected case there should be an active task");
            return;
        }
        CallData callData = null;
        for (int j = 0; j < mCalls.size(); j++) {
            // Calls are matched by remote URI, not call id, and only the first match is updated.
            // If the call ended during the lookup, nothing is found and nothing is fired.
            if(mCalls.get(j).getRemoteUri().equals(result.getRemoteUri())) {
                callData = mCalls.get(j);
                callData.setContactMethod(result.getContactMethod());
                callData.setContactDisplayName(result.getContactDisplayName());
                callData.setRemotePhotoId(result.getRemotePhotoId());
                // A previously stored photo is overwritten only when the lookup produced a photo
                // id.
                if(result.getRemotePhotoId() != null){
                    callData.setPhoto(result.getPhoto());
                }
                break;
            }
        }
        if(callData != null){
            // Rejected calls are updated but observers are not notified.
            if(callData.getCallRejected()){
                Log.d(LOG_TAG,"Call rejected, skipping fireOnCallDataUpdated");
                return;
            }
            Log.d(LOG_TAG,"fireOnCallDataUpdated called");
            fireOnCallDataUpdated(callData);
        } else {
            Log.d(LOG_TAG,"Unexpected case could not find callData in list of calls, call must have ended during update");
        }
    }

    @Override
    public void onCallListChanged(int aCallId, ECallListChangeType aType) {
        // Every change type other than Add is handled as a removal through idle.
        if(aType == ECallListChangeType.Add) {
            CallData callData = mCallManager.getCall(aCallId);
            mCalls.add(callData);
        }
        else {
            idle(aCallId);
        }
    }
    
    @Override
    public void onMediaStatusUpdated(int aCallId, EMediaType aMediaType) {
        
    }

    /**
     * Removes only the first entry whose call id matches and stops there. A null list falls back
     * to mCalls, and the lock is taken on whichever list is used.
     */
    private void removeCall(int aCallId, List<CallData> aTempList) {
        if (aTempList == null) {
            aTempList = mCalls;
        }
        synchronized (aTempList) {
            for (int i = 0; i < aTempList.size(); i++) {
                if (aTempList.get(i).getCallId() == aCallId) {
                    // The observer is detached around the CallManager removal so this controller
                    // gets no CallManager callbacks during it, and is reattached straight after;
                    // keep the three calls together and in this order.
                    mCallManager.detachObserver(this);
                    mCallManager.removeCall(aCallId);
                    mCallManager.attachObserver(this);
                    aTempList.remove(i);
                    return;
                }
            }
        }
    }
    
    @Override
    public PhoneNumberData getPhoneNumber(String aPhoneNum) {
    	// When domains are hidden, "1234@host" becomes the part before the at sign. Access to the
    	// shared number utility is serialized on it.
    	if(!this.mShowUriDomain)
    	{
    		if(aPhoneNum != null && aPhoneNum.indexOf("@") > -1)
    			aPhoneNum = Utils.getPartBeforeAtSign(aPhoneNum);    		
    	}
    	
        synchronized (mPhoneNumberUtilsInstance) {
            return mPhoneNumberUtilsInstance.getPhoneNumber(aPhoneNum);
        }
    }

    @Override
    public String getFormattedNumber(String aPhoneNum, boolean forceFormat) {        
    	// A null number is returned as null.
    	if( null == aPhoneNum )
    		return aPhoneNum;
    	
        synchronized( mPhoneNumberUtilsInstance ) {
        	// The domain is stripped before the formatting check, so an unformatted result still
        	// loses it. forceFormat overrides the formatting feature setting.
        	if(!this.mShowUriDomain && aPhoneNum.contains( "@" ))
        	{
        		aPhoneNum = Utils.getPartBeforeAtSign(aPhoneNum);
        	}
        	
            if( !mFeaturePhoneNumberFormatting && !forceFormat ) {
                return aPhoneNum;
            }
            
            return mPhoneNumberUtilsInstance.getFormattedNumber( aPhoneNum );
        }
    }

    @Override
    public void onSettingsChanged(Set<ESetting> aChangedSettings) {
        // Only ShowUriDomain is reread, whichever settings changed.
        mShowUriDomain = mSettings.getBool(ESetting.ShowUriDomain);
    }

    @Override
    public void OnIncomingDtmf(int callid, int dtmf) {

        Log.i(LOG_TAG, "OnIncomingDtmf: " + dtmf);

        PlayDtmfLocally(dtmf, true);
    }
    
    @Override
    public void onRecordFileDeleted() {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            @Override
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.onRecordFileDeleted();
            } 
        });
    }

    private void releaseDtmdGenerator() {
        // The tone is stopped before release. The field is cleared so a second call does nothing.
        if (mToneGeneratorDtmf != null) {
            mToneGeneratorDtmf.stopTone();
            mToneGeneratorDtmf.release();
            mToneGeneratorDtmf = null;
        }
    }

    public void PlayDtmfLocally(int dtmf, final boolean forceMuteMic) {

    	Log.d(LOG_TAG, "start PlayDtmfWithMicMute");

    	// -1 means there is no tone to play.
    	if(dtmf == -1)
    		return;

    	boolean isMicMuted = isMicrophoneMuted();

    	// If the microphone is already muted and the last unmute timer has finished, the tone is
    	// just played and the mute state is left as it is.
    	if(isMicMuted && mStartTimerForDtmfThread != null && !mStartTimerForDtmfThread.isAlive()) {
    		playToneRelativeVolume(dtmf);
    	} else {
    		final boolean isMicMutedOnStart = isMicMuted;

    		// A timer still running from an earlier digit is interrupted. Its finally block may
    		// unmute the microphone before the new mute below is applied. join waits at most 3 ms.
    		if(mStartTimerForDtmfThread != null && mStartTimerForDtmfThread.isAlive()){
    			
                Log.d(LOG_TAG, "mStartTimerForDtmfThread clear previous one");
                
                try{
                    mStartTimerForDtmfThread.interrupt();
                    mStartTimerForDtmfThread.join(3);
                    Log.d(LOG_TAG, "timer thread joined");
                }
                catch(InterruptedException ignore){
                    Log.e(LOG_TAG, ignore.toString());
                }
                
                mStartTimerForDtmfThread = null;
            }
    		
    		if(!isMicMuted && forceMuteMic)
    			setMicrophoneMute(true);

    		playToneRelativeVolume(dtmf);

    		// The microphone stays muted for about 220 ms after the tone starts. It is unmuted
    		// afterwards only if it was not muted when this call began, so a mute set by the user
    		// is kept.
    		if(forceMuteMic){
    			Runnable mStartTimerForDtmf = new Runnable(){
    				public void run() {

    					Log.d(LOG_TAG, "PlayDtmfWithMicMute started");

    					try {
    						Thread.sleep(220);
    					}
    					catch(Exception e){
    						Log.d(LOG_TAG, "PlayDtmfWithMicMute interrupted");
    					}
    					finally{
    						if(!isMicMutedOnStart){
    							Log.d(LOG_TAG, "PlayDtmfWithMicMute after 220 ms unmute microphone");
    							setMicrophoneMute(false);
    						}
    					}
    				}
    			};

    			mStartTimerForDtmfThread = new Thread(mStartTimerForDtmf, "DtmfThread");
    			mStartTimerForDtmfThread.start();
    		}
    	}
    }
    
    @Override
	public boolean isNativeCallRinging() {
    	return false;
	}

    @Override
    public void callBack(final String number) {

        Runnable callBack = new Runnable() {
            @Override
            public void run() {
                String callBackUrl = mSettings.getStr(ESetting.CallBackUrl);
                String callBackServiceId = mSettings.getStr(ESetting.CallBackServiceId);
                String callBackLocalNumber = mSettings.getStr(ESetting.CallBackLocalNumber);
                String callBackUserId = mSettings.getStr(ESetting.CallBackUserId);
                String callBackPassword = mSettings.getStr(ESetting.CallBackPassword);

                // Each placeholder is replaced only if present. For example,
                // "?to=%callbackremotenumber%" with number 5551234 becomes "?to=5551234".
                if (callBackUrl.contains("%callbackserviceid%")) {
                    callBackUrl = callBackUrl.replace("%callbackserviceid%", callBackServiceId);
                }

                if (callBackUrl.contains("%callbacklocalnumber%")) {
                    callBackUrl = callBackUrl.replace("%callbacklocalnumber%", callBackLocalNumber);
                }

                if (callBackUrl.contains("%callbackuserid%")) {
                    callBackUrl = callBackUrl.replace("%callbackuserid%", callBackUserId);
                }

                if (callBackUrl.contains("%callbackpassword%")) {
                    callBackUrl = callBackUrl.replace("%callbackpassword%", callBackPassword);
                }

                if (callBackUrl.contains("%callbackremotenumber%")) {
                    callBackUrl = callBackUrl.replace("%callbackremotenumber%", number);
                }

                // The password must not end up in the log
                String loggedUrl = TextUtils.isEmpty(callBackPassword)
                        ? callBackUrl : callBackUrl.replace(callBackPassword, "****");
                Log.d(LOG_TAG, "callBackUrl: " + loggedUrl);

                CpcHttpConnection urlConnection = null;
                try {
                    URL url = new URL(callBackUrl);
                    urlConnection = Factories.getHttpClientFactory().newHttpConnection(url);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);
                    urlConnection.connect();
                    // The response body is read only so it can be logged. An IOException is
                    // printed and not passed on, and the connection is always closed.
                    InputStream is = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is),1024);
                    String line = "";
                    String out = "";                 
                    while ((line = reader.readLine()) != null){
                        out += line;
                    }
                    Log.d(LOG_TAG, "response: " + out);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        };

        // The HTTP request runs on its own thread because Android does not allow network access on
        // the main thread.
        Thread callbackThread = new Thread(callBack, "CallBackThread");
        callbackThread.start();
    }
}
