package com.lanvino.common.sdkwrapper;
import android.text.TextUtils;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.ERingbackToneType;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.features.ConferenceFeature;
import com.lanvino.common.sdkwrapper.telephony.features.ServerConferenceFeature;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.rendator.sdk.SipConference;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.pb.Account;
import com.rendator.sdk.pb.Conversation;
import com.rendator.sdk.pb.Video;
import java.util.ArrayList;
import java.util.Iterator;

public class CallManager implements IObservable<ICallManagerObserver>, IRegistrationManagerObserver, SipAudioHandler, ISettingsObserver {
	private static final String LOG_TAG = CallManager.class.getSimpleName();
	private static IController mController = null;

	private SyncObservableDelegate<ICallStateObserver> observers 	= new SyncObservableDelegate<ICallStateObserver>();	

	private enum RingbackStatus {
		NONE,STARTED,STOPPED
	};
		
	private RingbackStatus ringback					= RingbackStatus.NONE;

	private boolean mInConference					= false;
	private boolean mConferenceSettingUp			= false;
	private int maxCalls							= 2;
	private SipConference mConference;
	private ArrayList<CallData> mCalls;
	private int ringbackHandle;
	private int ringbackCallId;
	private final ManagerHandler managerHandler;
    private ISettingsCtrlActions settings;

    public void startRingback(int callId) {
		Log.d(LOG_TAG, "startRingback");	      
		if(RingbackStatus.STARTED == ringback) {
			Log.d(LOG_TAG, "startRingback: already ringing");
			return;
		}
		ERingbackToneType ringbackTone = (ERingbackToneType) settings.getEnum(ESetting.RingbackTone, ERingbackToneType.class);
		
		int tone;
		switch (ringbackTone)
		{
			case UK:
				tone = 37;
				break;
			case EU:
				tone = 38;
				break;
			default:
				tone = 36;
				break;
		}
		ringbackHandle = SipStackManager.getInstance().getSoundManager().playSound(Controllers.get().phone.getPhoneAudioOutput(), "tone:" + Integer.toString(tone), true);
		ringbackCallId=callId;
		Log.d(LOG_TAG, "startRingback: Ringback handle - "  + ringbackHandle + " for callId = " + callId);
		ringback = RingbackStatus.STARTED;        
	}
	
	public void stopRingback(int callId) {
		Log.d(LOG_TAG, "stopRingback");
		if (ringback != RingbackStatus.STARTED || ringbackCallId != callId){
			if (ringbackCallId != callId && ringbackCallId!=-1) {
				Log.d(LOG_TAG, "stopRingback: Incorrect callid");
			}
			else {
				Log.d(LOG_TAG, "stopRingback: Incorrect ringback status");
			}
		}
		else
		{
			if (ringbackHandle != -1){
				Log.d(LOG_TAG, "stopRingback: Stop sound handle - "  + ringbackHandle);
				SipStackManager.getInstance().getSoundManager().stopSound(ringbackHandle);
				ringback = RingbackStatus.STOPPED;
				ringbackHandle = -1;
				ringbackCallId=-1;
			}
			else {
				Log.d(LOG_TAG, "stopRingback: Invalid handle, current handle = " + ringbackHandle + " callid = " + ringbackCallId);
				Log.d(LOG_TAG, "stopRingback: Clearing the ringback callid");
				ringbackCallId=-1;
				ringback = RingbackStatus.STOPPED;
			}
		}
	}

	/*
	 * Queues a conference feature that connects the media of all current calls
	 */
	public boolean connectCallMedia(final CallFeatureListener listener) {
		Log.i(LOG_TAG, "Initiating Conference");		
		
		ConferenceFeature lFeature = new ConferenceFeature(this);
		
		if (!lFeature.canExecute() || mCalls.size() < 2) return false;
		
		//Setup callbacks
		lFeature.addListener(new TelephonyFeatureListener() {				
			@Override
			public void executionSuccess(TelephonyFeatureEvent event) {
				Log.i(LOG_TAG, "Calls conferenced successfully");
				signalFeatureComplete();
				
				final ArrayList<CallData> copy = new ArrayList<CallData>();				
				copy.addAll(mCalls);
				observers.notifyObserver(new INotificationAction<ICallStateObserver>(){					
					@Override
					public void execute(ICallStateObserver obs) {
						for(CallData call : copy)
							obs.OnCallStateChange(call.getCallId());					
					}
				});
				listener.featureCompleted(null);

				for (CallData call : copy)
				{
					fireOnMediaStatusUpdated(call.getCallId(), ICallManagerObserver.EMediaType.Video);
				}
			}
			
			@Override
			public void executionFailure(TelephonyFeatureEvent event) {
				signalFeatureComplete();

				final ArrayList<CallData> copy = new ArrayList<CallData>();				
				copy.addAll(mCalls);
				observers.notifyObserver(new INotificationAction<ICallStateObserver>(){					
					@Override
					public void execute(ICallStateObserver obs) {
						for(CallData call : copy)
							obs.OnCallStateChange(call.getCallId());					
					}
				});
				listener.featureCompleted(null);

				for (CallData call : copy)
				{
					fireOnMediaStatusUpdated(call.getCallId(), ICallManagerObserver.EMediaType.Video);
				} 
			}
			
			@Override
			public void executionProgress(final TelephonyFeatureEvent event) {				
				observers.notifyObserver(new INotificationAction<ICallStateObserver>(){
					@Override
					public void execute(ICallStateObserver obs) {						
						obs.OnCallStateChange(event.getCall().getCallId());					
					}
				});
			}
		});
		
		return addToQueue(lFeature);
	}

	public boolean connectServerConference(final int callId, final int otherConfCallId, final CallFeatureListener listener, int confHandle) {		
		Log.i(LOG_TAG, "Conferencing calls " + callId + " " + otherConfCallId);
		
		mConferenceSettingUp = true;
		SipConversation conversation1 = getConversation(callId);
		SipConversation conversation2 = getConversation(otherConfCallId);
		
		ServerConferenceFeature lFeature;
				
		if(mInConference) {
			Log.d(LOG_TAG, "ServerConferenceFeature in progress, add call to existing conference");
			lFeature = new ServerConferenceFeature(this, mConference, conversation1, conversation2);
		}
		else if(-1==confHandle)
			lFeature = new ServerConferenceFeature(this, settings.getStr(ESetting.ServerConfURI), conversation1, conversation2);
		else
			lFeature = new ServerConferenceFeature(this, settings.getStr(ESetting.ServerConfURI), confHandle, conversation1, conversation2);
		mConference = lFeature.getConference();
		if (lFeature.canExecute()){
			mInConference = true;
		}
		else {
			mConferenceSettingUp = false;
			return false;
		}

		lFeature.addListener(new TelephonyFeatureListener() {				
			@Override
			public void executionSuccess(final TelephonyFeatureEvent event) {
				Log.i(LOG_TAG, "Calls " + callId + ", " + otherConfCallId + " conferenced successfully");
				signalFeatureComplete();
				
				observers.notifyObserver(new INotificationAction<ICallStateObserver>(){					
					@Override
					public void execute(ICallStateObserver obs) {
						obs.OnCallStateChange(event.getCall().getCallId());						
					}
				});
				listener.featureCompleted(null);
				mConferenceSettingUp = false;
			}
			
			@Override
			public void executionFailure(final TelephonyFeatureEvent event) {
				signalFeatureComplete();

				observers.notifyObserver(new INotificationAction<ICallStateObserver>(){					
					@Override
					public void execute(ICallStateObserver obs) {
						obs.OnCallStateChange(event.getCall().getCallId());						
					}
				});
				listener.featureCompleted(null);
				mConferenceSettingUp = false;
				mInConference = false;
			}
			
			@Override
			public void executionProgress(final TelephonyFeatureEvent event) {
				observers.notifyObserver(new INotificationAction<ICallStateObserver>(){
					@Override
					public void execute(ICallStateObserver obs) {
						obs.OnCallStateChange(event.getCall().getCallId());							
					}
				});
			}
		});
			
		return addToQueue(lFeature);
	}

	public boolean connectServerConference(int callId, int otherConfCallId, CallFeatureListener listener)
	{
		return connectServerConference(callId, otherConfCallId, listener, -1);
	}
	
	public CallData getActiveCall() {
		for(CallData call : mCalls)
			if(call.getAudioMediaStatus()==ICallStateObserver.EMediaStatus.ACTIVE)
				return call;

		return null;
	}
	
	private void onIncomingCall(final com.lanvino.common.controller.accounts.Account account, SipConversation conversation, Conversation.ConversationEvents.NewConversationEvent evt){
		CallData existingCall = getCall(conversation.handle());
		// Ignore duplicate incoming-call events for the same call
		if(existingCall != null) {
			Log.d(LOG_TAG, "onIncomingCall event is fired more than once for callId: " +  existingCall.getCallId());
			return;
		}

		stopAudioTest(ICallManager.AudioCaptureDevice.MIC);

		final EEncryptAudio type = (EEncryptAudio)account.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class);
		boolean forceRejection = false;
		boolean codecMismatch = false;
		boolean secureAudioTypeFound = false;
		boolean secureAudioObligatory = false;
		
		for (Conversation.MediaInfo tuple : evt.getRemoteMediaInfoList()) {
			
			if (tuple.getMediaType() == 1) {
				
				if (tuple.getMediaDirection() == 1) {
					
					if (tuple.getMediaEncryptionOptions().getMediaEncryptionMode() == 2)
						secureAudioTypeFound = true;
					
					// Check if secure media is required for the call. 
					if (tuple.getMediaEncryptionOptions().getSecureMediaRequired())
						secureAudioObligatory = true;
				}
			}
				
		}
		
		// Call waiting feature
		if(!settings.getBool(ESetting.FeatureCallWaiting) &&
		   mCalls.size() >= 1 &&
		   evt.getConversationType() == 1200) {
			Log.d(LOG_TAG, "We are already in a call, and the CallWaiting feature is disabled. Rejecting call.");
			conversation.reject(486);
			return;
		}

		// Reject the call when codecs do not match
		if(evt.getIsCodecsMismatched() || evt.getisAudioCodecsMismatched()) {
			Log.d(LOG_TAG, "Rejecting call because of codec mismatch");
			forceRejection = true;
			codecMismatch = true;				
		}
		
		if (!forceRejection) { 
			if (type == EEncryptAudio.Always) {
				if (!secureAudioTypeFound && !evt.getRemoteMediaInfoList().isEmpty())
				forceRejection = true;
			} else if (type == EEncryptAudio.Never) {
				if(secureAudioObligatory)
				    forceRejection = true;
			}
		}
		
		if(forceRejection) {
			if(codecMismatch){
				conversation.reject(488);
			}else{
				conversation.reject(415);
			}
			return;
		}

		final CallData lCall = new CallData(conversation.handle(), evt.getRemoteAddress(), evt.getRemoteDisplayName());
		if (settings.getBool(ESetting.FeatureIntercom) &&
		    settings.getBool(ESetting.OneToOneIntercomEnabled) &&
		    evt.getAutoAnswer())
			lCall.setCallType(CallData.ECallType.INTERCOM_1TO1);
		else if (evt.getAutoAnswer())
			lCall.setCallType(CallData.ECallType.AutoAnswer);

		lCall.setCallState(ICallStateObserver.ECallStates.STATE_INCOMING);
		lCall.setPrevCallState(ICallStateObserver.ECallStates.STATE_NULL);
		lCall.setAccountNickname(account.getStr(EAccSetting.Nickname));
		lCall.setDirection(1);
		lCall.setCallInfo(evt.getAlertInfoHeader());
		lCall.setSecureMediaAvailable(secureAudioTypeFound);
		lCall.setRemoteMediaInfo(evt.getRemoteMediaInfoList());
		lCall.setRemoteDisplayName(evt.getRemoteDisplayName());
		
		if (lCall.getCallType() == CallData.ECallType.INTERCOM_1TO1)
		{
			if (!mCalls.isEmpty())
			{
				for (int i = 0; i < mCalls.size(); i++)
				{
					if (mCalls.get(i).getDirection() == 0)
					{
						ICallStateObserver.ECallStates lState = mCalls.get(i).getCallState();
						if (ICallStateObserver.ECallStates.STATE_CALLING == lState || 
								ICallStateObserver.ECallStates.STATE_CONNECTING == lState ||
								ICallStateObserver.ECallStates.STATE_INCOMING == lState ||
								ICallStateObserver.ECallStates.STATE_EARLY == lState)
						{
							hangupCall(mCalls.get(i).getCallId());
						}
					}
				}
			}
		}
		else 
		{
			if (!mCalls.isEmpty())
			{
				CallData callBeingReplaced = null;
				for (int i = 0; i < mCalls.size(); i++) {
					if (mCalls.get(i).isCallBeingReplaced()){
						callBeingReplaced = mCalls.get(i);
					}
				}
				for (int i = 0; i < mCalls.size(); i++)
				{
					ICallStateObserver.ECallStates lState = mCalls.get(i).getCallState();
					if ((ICallStateObserver.ECallStates.STATE_CALLING == lState || 
							  ICallStateObserver.ECallStates.STATE_CONNECTING == lState ||
							  ICallStateObserver.ECallStates.STATE_INCOMING == lState ||
							  ICallStateObserver.ECallStates.STATE_EARLY == lState)
							&& callBeingReplaced == null)
					{
						Log.d(LOG_TAG, "Reject call because another call is establishing");
						// Keep the rejected call in the list so that it is reported as rejected
						lCall.setCallRejected(true);
						addCall(lCall, conversation);
						conversation.reject(486);
						return;
					}
				}
			}
		}
		
		if (evt.getRemoteAddress().equalsIgnoreCase("sip:loopback@127.0.0.1")){
			Conversation.MediaInfo mediaDescriptor = new Conversation.MediaInfo();
			mediaDescriptor.setMediaDirection(3);
			mediaDescriptor.setMediaType(1);
			conversation.configureMedia(mediaDescriptor);
			conversation.accept();
		} else {
			addCall(lCall, conversation);

			// Block VoIP calls when 'Disable VoIP Calls' setting is enabled in account settings
			boolean bAllow3gCallsAcc = account.getAllowVoipCallAcc();
			IConnectivityCtrlObserver.EDataConType eDataConType = ((INetworkCtrlEvents)mController.getNetworkCtrl().getEvents()).getConnectivityCtrl().getConnectionType();

			// We only want to apply the 'max-calls' rule to voip calls
			if(evt.getConversationType() == 1200) {
				if(mCalls.size() > maxCalls) {
					if(!settings.getBool(ESetting.ForwardCalls) ||
					   TextUtils.isEmpty(settings.getStr(ESetting.ForwardToNumber))) {
						Log.d(LOG_TAG, "Max calls reached, rejecting call");
						lCall.setCallRejected(true);
						conversation.reject(486);
						return;
					}
				}
				else if (!bAllow3gCallsAcc && eDataConType == IConnectivityCtrlObserver.EDataConType.eCell){
					Log.d(LOG_TAG, "Voip call received on mobile data when 'Disable VoIP Calls' is enabled in account settings, rejecting call");
					lCall.setCallRejected(true);
					conversation.reject(486);
					return;
				}
			}

			final IPhoneCtrlEvents phoneController = (IPhoneCtrlEvents)mController.getPhoneCtrl().getEvents();
			if (settings.getBool(ESetting.FeatureAutoAnswer) && autoAnswerPossible(phoneController, evt)) {
				Log.d(LOG_TAG, "Feature auto-answer is on. Answering automatically");
				managerHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						phoneController.incomingVoipCallAccepted(lCall.getCallId());
					}
				}, 2000);
			}

			if (evt.getConversationType() == 1230)
			{
				CallData replacementCallData = getCall(evt.getConversationToReplace());
				replacementCallData.setCallBeingReplaced(true);

				lCall.setCallState(ICallStateObserver.ECallStates.STATE_CONFIRMED);
				lCall.setDirection(replacementCallData.getDirection());
				Log.i(LOG_TAG, "Call " + evt.getConversationToReplace() + " with " + replacementCallData.getRemoteUri() + " is being replaced by call " + conversation.handle() + " with " + evt.getRemoteAddress());
				
				Log.i(LOG_TAG, "Answering replacement call " + conversation.handle() + " with 200/OK");
				Conversation.MediaInfo mediaDescriptor = new Conversation.MediaInfo();
				mediaDescriptor.setMediaDirection(1);
				mediaDescriptor.setMediaType(1);
				applyEncryptionMode(account, mediaDescriptor);
				conversation.setBestEffortMediaEncryption(type == EEncryptAudio.BestEffort);
				conversation.configureMedia(mediaDescriptor);
				conversation.accept();
			}
			else
			{
				observers.notifyObserver(new INotificationAction<ICallStateObserver>(){					
					@Override
					public void execute(ICallStateObserver obs) {
						obs.OnCallStateChange(lCall.getCallId());						
					}
				});
			}
		}
	}

	public void sendRinging(int callId) {
		SipConversation conv = getConversation(callId);
		if (conv!=null)
			conv.sendRingingResponse();
	}

	private boolean autoAnswerPossible(IPhoneCtrlEvents phoneController, Conversation.ConversationEvents.NewConversationEvent event)
	{
		Presence myPresence = ((IPresenceCtrlEvents)mController.getPresenceCtrl().getEvents()).getPresence();
		return (myPresence == null || myPresence.getStatus()!=Presence.EPresenceStatus.eDoNotDisturb) &&
				!(mCalls.size() > 1) &&
               !phoneController.isNativeCallInProgress() &&
               !settings.getBool(ESetting.ForwardCalls) &&
               event.getConversationType() != 1230;
	}
}
