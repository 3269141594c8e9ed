package com.lanvino.common.sdkwrapper;
import android.text.TextUtils;
import com.lanvino.common.controller.callmonitor.ActiveRichConversation;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation;
import java.util.ArrayList;
import java.util.HashMap;

public class CallManager implements IObservable<ICallManagerObserver> , IRegistrationManagerObserver,
    SipAudioHandler,
    ISettingsObserver
{

    
    private static final String LOG_TAG = CallManager.class.getSimpleName();
    private final RegistrationManager registrationManager;
    private SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<ICallStateObserver>();
    private ArrayList<CallData> mCalls;
    private ISettingsCtrlActions settings;
    /**
     * Reset to null whenever any conversation ends.
     */
    private Conversation.ConversationStatistics currentConversationStats;
    
    /**
     * These handles are compared with conversation handles in onNewConversationEvent to decide
     * each call's type.
     */
    private  int mScaCallHandle;
    private int mScaBridgeInHandle;
    private  int mScaJoinHandle;
    private  int mBlfCallHandle;
    private String mScaCallMonitorLine;
    private String mBlfDialogId;

    
    
    /**
     * Keyed by conversation handle. Entries are written on shared-appearance events and on SCA
     * state changes.
     */
    private HashMap<Integer , ActiveRichConversation> mARCMap = new HashMap<Integer, ActiveRichConversation>();
    
    /**
     * Maps SDK conversation events onto CallData and forwards them to call-state and media
     * observers.
     */
    private class DefaultCallConversationHandler extends SipConversationHandler.SipConversationHandlerAdapter
    {
        /**
         * This must be set before events arrive, because every CallData built here reads its
         * nickname without a null check.
         */
        private com.lanvino.common.controller.accounts.Account account;
        @Override
        public void onNewConversationEvent(final SipConversation conversation, final Conversation.ConversationEvents.NewConversationEvent evt)
        {
            Log.d(LOG_TAG, "DefaultCallConversationHandler::onNewConversationEvent, conversationType : " + evt.getConversationType());
            CallData callData = getCall(conversation);
            // With shared call appearance on and no known call, an Alert-Info header containing
            // "appearance" is tracked only as a rich conversation. No CallData is created, and the
            // return skips incoming-call handling.
            if (callData == null &&
                    settings.getBool(ESetting.FeatureSharedCallAppearance)==true)

            {
            	String alertInfoHeader = evt.getAlertInfoHeader();
            	if(!TextUtils.isEmpty(alertInfoHeader) && alertInfoHeader.contains("appearance") ){
					ActiveRichConversation activeRichConversation = new ActiveRichConversation(conversation, evt, evt.getLocalAddress());
					   
					mARCMap.put(conversation.handle(), activeRichConversation);
					fireOnActiveRichConverastionChanged(activeRichConversation);	
					return;
            	}
    	
            }
        
            // These SCA checks run whether or not getCall found data, and they are not exclusive.
            // Each matching handle builds and adds its own CallData, and the last match is kept in
            // callData.
            if (mScaCallHandle == conversation.handle()) {
            	callData = new CallData(conversation.handle(), evt.getRemoteAddress());
            	callData.setCallType(CallData.ECallType.Sca);
            	callData.setCallState(ICallStateObserver.ECallStates.STATE_EARLY);
            	callData.setPrevCallState(ICallStateObserver.ECallStates.STATE_NULL);
            	callData.setDirection(0);
            	callData.setCallId(conversation.handle());
            	callData.setAccountNickname(account.getStr(EAccSetting.Nickname));
            	// Line calls use the monitored line as box id, join calls use the remote address,
            	// and bridge-in calls set none.
            	callData.setCallMonitorBoxId(mScaCallMonitorLine);
                addCall(callData, conversation);

            }
            if (mScaJoinHandle == conversation.handle()) {
            	callData = new CallData(conversation.handle(), evt.getRemoteAddress());
            	callData.setCallType(CallData.ECallType.Sca);
            	callData.setCallState(ICallStateObserver.ECallStates.STATE_EARLY);
            	callData.setPrevCallState(ICallStateObserver.ECallStates.STATE_NULL);
            	callData.setDirection(0);
            	callData.setCallId(conversation.handle());
            	callData.setAccountNickname(account.getStr(EAccSetting.Nickname));
            	callData.setCallMonitorBoxId(evt.getRemoteAddress());
                addCall(callData, conversation);

            }
            if (mScaBridgeInHandle == conversation.handle()) {
            	callData = new CallData(conversation.handle(), evt.getRemoteAddress());
            	callData.setCallType(CallData.ECallType.Sca);
            	callData.setCallState(ICallStateObserver.ECallStates.STATE_EARLY);
            	callData.setPrevCallState(ICallStateObserver.ECallStates.STATE_NULL);
            	callData.setDirection(0);
            	callData.setCallId(conversation.handle());
            	callData.setAccountNickname(account.getStr(EAccSetting.Nickname));
                addCall(callData, conversation);

            }
            // A BLF call is built only if no earlier branch or lookup produced call data.
            if (callData == null && (mBlfCallHandle == conversation.handle())){
            	Log.d(LOG_TAG, "DefaultCallConversationHandler::onNewConversationEvent call data is NULL, creating new one");
            	Log.d(LOG_TAG, "DefaultCallConversationHandler::onNewConversationEvent, conversation.handle(): "+conversation.handle()+", evt.getRemoteAddress(): "+evt.getRemoteAddress());
            	callData = new CallData(conversation.handle(), evt.getRemoteAddress());
            	callData.setCallType(CallData.ECallType.Blf);
            	callData.setCallState(ICallStateObserver.ECallStates.STATE_EARLY);
            	callData.setPrevCallState(ICallStateObserver.ECallStates.STATE_NULL);
            	callData.setDirection(0);
            	callData.setCallId(conversation.handle());
            	callData.setAccountNickname(account.getStr(EAccSetting.Nickname));
            	callData.setCallMonitorBoxId(evt.getRemoteAddress());
            	callData.setDialogId(mBlfDialogId);
                addCall(callData, conversation);

            }

          // conversation types 1200 and 1230 are incoming calls
          if (evt.getConversationType() == 1200 ||
        		  evt.getConversationType() == 1230)
          {          
                CallManager.this.onIncomingCall(account, conversation, evt);

          }
          else if ( callData != null)
          {
              // This refreshes the nickname on existing calls found by getCall, which the blocks
              // above do not touch.
              callData.setAccountNickname(account.getStr(EAccSetting.Nickname));
          }
            
        }
        
        @Override
        public void onConversationMediaChangeRequestEvent(final SipConversation conversation, final Conversation.ConversationEvents.ConversationMediaChangeRequestEvent msg)
        {
			Log.d(LOG_TAG, "DefaultCallConversationHandler::onConversationMediaChangeRequestEvent");

            final CallData callData = getCall(conversation);

            if (callData == null)
            {
                Log.e(LOG_TAG, "onConversationMediaChangeRequestEvent: no call data available for conversation handle : " + conversation.handle());
                return;
            }
            
            // Video is enabled before accept() so the acceptance carries the current video choice.
            boolean videoEnabled = isVideoEnabled(conversation);
            
            conversation.setMediaEnabled(2, videoEnabled);
			boolean audioTypeFound = false;
            boolean videoTypeFound = false;
            conversation.accept();
            
            // media type 2 is video, 1 is audio
            for (Conversation.MediaInfo tuple : msg.getRemoteMediaInfoList())
            {
            	// Only the first tuple of each media type counts, and later duplicates are
            	// ignored.
            	if (!videoTypeFound && tuple.getMediaType() == 2)
                {
                    updateMediaStatus(callData, tuple.getMediaType(), tuple.getMediaDirection());

                    videoTypeFound = true;
                }
                else if (!audioTypeFound && tuple.getMediaType() == 1)
                {
                    ICallStateObserver.ECallStates state = callData.getCallState();
                    updateMediaStatus(callData, tuple.getMediaType(), tuple.getMediaDirection());
                    

                    // Directions 2 and 4 mean remote hold, and 1 and 3 clear it. Any other
                    // direction leaves the flag unchanged.
                    if (tuple.getMediaDirection() == 2 || tuple.getMediaDirection() == 4)
                    {
                        callData.setRemoteHold(true);
                    }
                    else if (tuple.getMediaDirection() == 3 || tuple.getMediaDirection() == 1)
                    {
                        callData.setRemoteHold(false);
                    }
                    // The call state is not changed here, but the current state is still recorded
                    // as the previous one.
                    callData.setPrevCallState(state);
                         
                    audioTypeFound = true;
                }
            }
            
            // A media type missing from the request demotes ACTIVE to INACTIVE. Any other status
            // is left as it is.
            if (!videoTypeFound && callData.getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE)
            {
                callData.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
            }
            
            if (!audioTypeFound)
            {
                if(callData.getAudioMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE)
                {
                    callData.setAudioMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
                }
            }
            
            // Both media types are reported even if only one changed, and this happens before the
            // state-change notification.
            fireOnMediaStatusUpdated(callData.getCallId(), ICallManagerObserver.EMediaType.Audio);
            fireOnMediaStatusUpdated(callData.getCallId(), ICallManagerObserver.EMediaType.Video);  
            observers.notifyObserver( new INotificationAction<ICallStateObserver>()
            {                
                @Override
                public void execute( ICallStateObserver observer)
                {                               
                
                    observer.OnCallStateChange(callData.getCallId());
                }
            });

            
        }
        
        @Override
        public void onConversationMediaChangedEvent(final SipConversation conversation, final Conversation.ConversationEvents.ConversationMediaChangedEvent msg)
        {
            Log.d(LOG_TAG, "DefaultCallConversationHandler::onConversationMediaChangedEvent"); 

            boolean audioTypeFound = false;
            boolean audioEcnrypted = false;
            boolean videoTypeFound = false;
            boolean videoEcnrypted = false;

            final CallData callData = getCall(conversation);

            if (callData == null)
            {
                Log.e(LOG_TAG, "onConversationMediaChangedEvent: no call data available for conversation handle : " + conversation.handle());
                return;
            }


            // Codec info is taken from the local list before the loop, which only looks at the
            // first tuple of each type.
            updateCodecInfo(callData, msg.getLocalMediaInfoList());
            
            
            // encryption mode 1 means no encryption
            for (Conversation.MediaInfo tuple : msg.getLocalMediaInfoList())
            {
                if (!videoTypeFound && tuple.getMediaType() == 2)
                {
                    updateMediaStatus(callData, tuple.getMediaType(), tuple.getMediaDirection());
                    videoTypeFound = true;
                    if(tuple.getMediaEncryptionOptions().getMediaEncryptionMode() != 1){
                    	videoEcnrypted = true;
                    }
                }
                else if (!audioTypeFound && tuple.getMediaType() == 1)
                {
                    ICallStateObserver.EMediaStatus prevStatus = callData.getAudioMediaStatus();
                    ICallStateObserver.ECallStates state = callData.getCallState();
                    updateMediaStatus(callData, tuple.getMediaType(), tuple.getMediaDirection());
                    

                    // Previously active audio plus a local hold marks the call held, but the
                    // direction check below runs afterwards and wins. With prevStatus ACTIVE,
                    // local hold true and direction 3, the call ends up STATE_CONFIRMED with
                    // onHold false.
                    if ( (prevStatus == ICallStateObserver.EMediaStatus.ACTIVE || prevStatus == ICallStateObserver.EMediaStatus.ACTIVE_HOLD) && msg.getLocalHold() == true)
                    {
                        callData.setCallState(ICallStateObserver.ECallStates.STATE_ON_HOLD);
                        callData.setOnHold(true);
                    }
                    
                    if (tuple.getMediaDirection() == 4 || tuple.getMediaDirection() == 2)
                    {
                        callData.setCallState(ICallStateObserver.ECallStates.STATE_ON_HOLD);
                        callData.setOnHold(true);

                    }
                    else if (tuple.getMediaDirection() == 1 || tuple.getMediaDirection() == 3)
                    {
                        callData.setCallState(ICallStateObserver.ECallStates.STATE_CONFIRMED);
                        callData.setOnHold(false);
                    }

                    callData.setPrevCallState(state);        
                    audioTypeFound = true;

                    if(tuple.getMediaEncryptionOptions().getMediaEncryptionMode() != 1){
                        audioEcnrypted = true;                	
                        Log.i(LOG_TAG, "onConversationMediaChangedEvent local ENCRYPTED ");
                    }
                }
            }  

            // The remote list can only clear the encryption flags set from the local list, never
            // set them. With local audio mode 2 and remote audio mode 1, audio is reported
            // unencrypted. Video is cleared only when the remote video direction is 1, while audio
            // is cleared whatever its direction.
            for (Conversation.MediaInfo remote_tuple : msg.getRemoteMediaInfoList()){
            	if (remote_tuple.getMediaType() == 2){
            		if(remote_tuple.getMediaDirection() == 1){
                            
                        if(remote_tuple.getMediaEncryptionOptions().getMediaEncryptionMode() == 1){
                        	videoEcnrypted = false;	
                        	Log.i(LOG_TAG, "remote video NONE ENCRYPTED ");
                        }else{
                        	Log.i(LOG_TAG, "remote video ENCRYPTED - comfirmed ");
                        }
            		}
            	}else if (remote_tuple.getMediaType() == 1){
	
            		if(remote_tuple.getMediaEncryptionOptions().getMediaEncryptionMode() == 1){
            			audioEcnrypted = false;
                    	Log.i(LOG_TAG, "remote audio NONE ENCRYPTED");
                    }else{
                    	Log.i(LOG_TAG, "remote audio ENCRYPTED - comfirmed");
                    }
            		
            	}
            }
            
            if (!videoTypeFound && callData.getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE)
            {
                callData.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
            }
            
            if (!audioTypeFound)
            {
                if (callData.getAudioMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE)
                {
                    callData.setAudioMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
                }
            }
            
            // Encryption flags are written only for types present locally, so an absent stream
            // keeps its last flag.
            if (audioTypeFound) 
            	callData.setIsAudioEncrypted(audioEcnrypted);   
            
            if (videoTypeFound) 
            	callData.setIsVideoEncrypted(videoEcnrypted);   
            
            
            // Remote hold is taken from the event and overrides any earlier value.
            callData.setRemoteHold(msg.getRemoteHold());
                        
            fireOnMediaStatusUpdated(callData.getCallId(), ICallManagerObserver.EMediaType.Audio);
            fireOnMediaStatusUpdated(callData.getCallId(), ICallManagerObserver.EMediaType.Video);
            
            observers.notifyObserver( new INotificationAction<ICallStateObserver>()
            {                
                @Override
                public void execute( ICallStateObserver observer)
                {   
                    observer.OnCallStateChange(callData.getCallId());
                }
                     
            });
            
        }
        
        @Override
        public void onConversationStateChangedEvent(final SipConversation conversation, final Conversation.ConversationEvents.ConversationStateChangedEvent msg)
        {

			Log.d(LOG_TAG, "DefaultCallConversationHandler::onConversationStateChangedEvent");

            
            observers.notifyObserver( new INotificationAction<ICallStateObserver>()
            {

                @Override
                public void execute( ICallStateObserver observer )
                {
                    // The lookup and all CallData updates happen inside execute, so they run only
                    // when observers are notified.
                    final CallData callData = getCall(conversation);

                    if (callData == null)
                    {
                        Log.e(LOG_TAG, "onConversationStateChangedEvent: no call data available for conversation handle : " + conversation.handle());
                        return;
                    }
                    
                    // For SCA calls on the monitored-line handle, a new rich conversation replaces
                    // any entry already mapped to this handle.
                    if (callData.getCallType() == CallData.ECallType.Sca){
                    	callData.setAlertInfoHeader(msg.getAlertInfoHeader());
                    	if (conversation.handle() == mScaCallHandle){
                    		ActiveRichConversation activeRichConversation = new ActiveRichConversation(conversation);
                    		activeRichConversation.setConversationStateChangedEvent(msg);   
                    		activeRichConversation.setMonitoredLineHandle(mScaCallMonitorLine);
                    		mARCMap.put(conversation.handle(), activeRichConversation);
                    		fireOnActiveRichConverastionChanged(activeRichConversation);               		
                    	}
                    }
                    
                    // These conversation states are recorded as SIP 200 and 180. Statistics are
                    // refreshed only on state 1040.
                    if (msg.getConversationState() == 1040)
                    {
                        callData.setStatusCode(200);
                        conversation.refreshConversationStatistics(true, true, true);
                    }
                    else if (msg.getConversationState() == 1020)
                    {
                        callData.setStatusCode(180);
                    }

                    
                    ICallStateObserver.ECallStates state = TypeMapping.mapCallState(msg.getConversationState());
                    // The previous state moves only on a real change. If execute runs once per
                    // observer, a repeat run cannot overwrite the previous state with the current
                    // one.
                    if(callData.getCallState() != state) 
                        callData.setPrevCallState(callData.getCallState());
                       
                    
                    callData.setCallState(state);
                    
                    
                    observer.OnCallStateChange(callData.getCallId());
                }
                
            });
        }

        @Override
        public void onConversationStateChangeRequestEvent(SipConversation conversation, final Conversation.ConversationEvents.ConversationStateChangeRequestEvent msg)
        {
			Log.d(LOG_TAG, "DefaultCallConversationHandler::onConversationStateChangeRequestEvent");
            SdkLog.logArgs(msg);
            boolean videoEnabled;
            final CallData callData = getCall(conversation);
            // Video needs both the app feature and the global setting, then the account's own
            // setting. Conference calls always decline it.
            videoEnabled = settings.checkAppFeature(ESetting.FeatureVideo) && settings.getBool(ESetting.VideoEnabled) ? true : false;

            if(videoEnabled && !callData.getInConference()){
                com.lanvino.common.controller.accounts.Account account = registrationManager.getAccount(conversation.getApi().getAccount());
                conversation.setMediaEnabled(2, account.getBool(EAccSetting.VideoEnabled));
            }else
                conversation.setMediaEnabled(2, false);
            
            conversation.accept();
        }
        
        @Override
        public void onConversationEndedEvent(final SipConversation conversation, final Conversation.ConversationEvents.ConversationEndedEvent msg)
        {
            Log.d(LOG_TAG, "DefaultCallConversationHandler::onConversationEndedEvent");

            final CallData callData = getCall(conversation);
            
            if (callData != null)
            {
                // Video is marked inactive and reported before observers learn the call ended.
                callData.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
                fireOnMediaStatusUpdated(callData.getCallId(), ICallManagerObserver.EMediaType.Video);
            }
            
            // Statistics are cleared on every ending, even when no call data matches the
            // conversation.
            currentConversationStats = null;
            
            observers.notifyObserver(new INotificationAction<ICallStateObserver>()
            {

                @Override
                public void execute( ICallStateObserver observer )
                {
                    CallData callData = getCall(conversation);
                    if (callData != null)
                    {                       
                        // The status code has a fixed priority: a nonzero SIP response code always
                        // wins, and only otherwise does the end reason pick one. For example, end
                        // reason 1110 on a call with direction 0 gives 487 whatever its state, and
                        // on a direction 1 call in STATE_INCOMING it gives 486.
                        if (msg.getSipResponseCode() != 0)
                        {
                            callData.setStatusCode(msg.getSipResponseCode());
                        }
                        else if (msg.getEndReason() == 1120)
                        {
                            if (callData.getCallState() != ICallStateObserver.ECallStates.STATE_INCOMING && callData.getCallState() != ICallStateObserver.ECallStates.STATE_EARLY)
                            {
                                callData.setStatusCode(200);
                            }
                            else
                            {
                                callData.setStatusCode(487);
                            }
                        }
                        else if (msg.getEndReason() == 1110)
                        {
                            if (callData.getDirection() == 1 && (callData.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING || callData.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY))
                            {
                                callData.setStatusCode(486);
                            }
                            else if (callData.getDirection() == 0)
                            {
                                callData.setStatusCode(487);
                            }
                            else
                            {
                                callData.setStatusCode(200);
                            }    
                        }
                        else if (msg.getEndReason() == 1150)
                        {
                            callData.setStatusCode(302);
                        }
                        
                        // This check is separate from the chain above, so log suppression can
                        // combine with any status code.
                        if(msg.getEndReason() == 1160){
                            callData.setSuppressLog(true);
                        }
                        
                        // This clears the replaced call's conference flag before the check below,
                        // so a call being replaced never resets the conference flag of the other
                        // calls.
                        if(callData.isCallBeingReplaced()){
                            callData.setInConference(false);
                            callData.setCallBeingReplaced(false);
                        }                                                  
                        
                        
                        // Ending a call that is in a conference clears the conference flag on
                        // every tracked call.
                        if(callData.getInConference())
                        {
                            for (CallData cdata : mCalls)
                            {
                                cdata.setInConference(false);
                            }                                
                        }
                        
                        callData.setStatusText(msg.getSignallingEndReason());
                        // The state before the disconnect is saved so observers can tell what the
                        // call was doing when it ended.
                        callData.setPrevCallState(callData.getCallState());
                        
                        callData.setCallState(ICallStateObserver.ECallStates.STATE_DISCONNECTED);
                        
                        if(msg.getCallQualityReport() != null){
                        	Log.i(LOG_TAG, "DefaultCallConversationHandler::onConversationEndedEvent has quality report");
                        	callData.getAnalyticsData().setVQmonReport(msg.getCallQualityReport());
                        }
                        
                        observer.OnCallStateChange(callData.getCallId());
                    }
                    // The call is removed after observers get the DISCONNECTED state, and removal
                    // is attempted even when no call data was found.
                    removeCall(conversation.handle());
                }
                
            });
            

        }

    }

}
