/*
 * Places one outgoing SIP call and follows it until it connects, fails or ends. setSipAccount must
 * run first: it creates the conversation and registers a CallData record with the call manager
 * under the conversation handle. Only after that can execute configure audio and video media, dial
 * the destination and report progress. A private listener, filtered to that one handle, receives
 * the SDK's events, updates the shared CallData and turns them into success, failure or progress
 * events, and clean detaches it again. cancel, clean and the listener share the inherited
 * responseReceived flag and cancelInProgress to decide whether the conversation still has to be
 * ended and which status code a cancelled call reports.
 */
package com.lanvino.common.sdkwrapper.telephony.features;

import android.text.TextUtils;

import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.telephony.filter.OutgoingCallFilter;
import com.lanvino.common.sdkwrapper.telephony.listener.SipCallListener;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.pb.Conversation;

/**
 * The callId passed to the base constructor is -1 until setSipAccount replaces it with the
 * conversation handle.
 */
public class OutgoingCallFeature extends BaseTelephonyFeature{

    private final String LOG_TAG = "OutgoingCallFeature";
    private SipAccount sipAccount;
    private SipConversation conversation;
    private String destinationUri;
    protected CallData callData;
    private String nickName;
    private CallConversationHandler handler;
    /**
     * Set once a redirect event has arrived; after that, the early and connected handlers keep the
     * redirect target instead of the remote address and name carried by state events.
     */
    private boolean isRedirected;
    /**
     * Stays Generic unless a subclass changes it before setSipAccount copies it into the CallData;
     * the specialCallType argument is not stored here.
     */
    protected CallData.ECallType callType = CallData.ECallType.Generic;

    /**
     * Only BestEffort passes true to setBestEffortMediaEncryption in execute; any other value,
     * including null, passes false.
     */
    EEncryptAudio type;
    private boolean offerVideo;
    /**
     * Guards cancel so the conversation is ended at most once, and lets the ended handler tell a
     * local cancel from any other end.
     */
    private boolean cancelInProgress;

    /**
     * Leaves destination, nickname, encryption type and video flag at their defaults (null, null,
     * null, false).
     */
    public OutgoingCallFeature(CallManager callMgr) {
        super(callMgr, -1);
    }
    
    public OutgoingCallFeature(CallManager callMgr, String nickName, String destinationUri, EEncryptAudio type, boolean offerVideo) {
        super(callMgr, -1);
        this.destinationUri = destinationUri;
        this.nickName = nickName;        
        this.type = type;
        this.offerVideo = offerVideo;
        
        cancelInProgress = false;
        isRedirected = false; 
    }
    
    /**
     * Must run before execute, cancel or clean, since each of them dereferences conversation or
     * sipAccount. Calling it again creates a new conversation and a new CallData, and adds that
     * second call to the manager as well.
     */
    public void setSipAccount(SipAccount sipAccount, CallData.ECallType specialCallType){
        this.sipAccount = sipAccount;
        
        SipConversationApi convApi = SipConversationApi.get(sipAccount);
        
        conversation = convApi.newConversation(); 
        callId = conversation.handle();// we need handler so it's defined in super class as BaseTelephonyFeature
        
        // The CallData is keyed by the same handle, so callMgr.getCall(conversation.handle()) in
        // execute and in the listener finds this record.
        callData = new CallData(conversation.handle(), destinationUri);
        // 0: outgoing
        callData.setDirection(0);
        
        // Pull calls are not written to the call log; every other type keeps the default.
        if (specialCallType == CallData.ECallType.PullCall) {
        	callData.setToWriteLog(false);
        }
        
        callData.setCallType(callType);
        callData.setAccountNickname(nickName);
        // Both states start at STATE_NULL, so a call cancelled before execute moves it on is
        // treated as unanswered by the ended handler.
        callData.setCallState(ICallStateObserver.ECallStates.STATE_NULL);
        callData.setPrevCallState(ICallStateObserver.ECallStates.STATE_NULL);
        callData.setVideoLocalInited(offerVideo);
        
        // The call is registered here, before execute, so getCall already finds it when execute
        // and the first events look it up.
        callMgr.addCall(callData, conversation);
    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public void execute() throws Exception  {
        Log.d(LOG_TAG, "execute()");
        
        handler = new CallConversationHandler();
        // The listener is attached before start so that events raised by starting the call reach
        // it; the filter limits it to this conversation's handle.
        callMgr.addConversationListener(sipAccount, handler, new OutgoingCallFilter(conversation.handle()));

        // audio media: direction 1 (send/receive), type 1 (audio)
        Conversation.MediaInfo audioMediaTuple = new Conversation.MediaInfo();
        audioMediaTuple.setMediaDirection(1);
        audioMediaTuple.setMediaType(1);
        // Encryption is applied per media tuple, so audio and video each pass through the call
        // manager before configureMedia.
        callMgr.applyEncryptionMode(sipAccount, audioMediaTuple);
        
        // BEST_EFFORT by default, make encryption required if set to be ON
        conversation.setBestEffortMediaEncryption(type == EEncryptAudio.BestEffort);
        
        conversation.configureMedia(audioMediaTuple);
        
        // video media: direction 1 (send/receive), type 2 (video)
        Conversation.MediaInfo videoMediaInfo = new Conversation.MediaInfo();
        videoMediaInfo.setMediaDirection(1);
        videoMediaInfo.setMediaType(2);
        callMgr.applyEncryptionMode(sipAccount, videoMediaInfo);
        // The video tuple is configured even when video is not offered; setMediaEnabled below only
        // switches it on or off.
        conversation.configureMedia(videoMediaInfo);
        
        // video is offered only if requested
        conversation.setMediaEnabled(2, offerVideo);
        
        conversation.addParticipant(destinationUri);

        conversation.start();
        
        Log.d(LOG_TAG, "execute(), starting call " + conversation.handle());
        CallData call = callMgr.getCall(conversation.handle());
        // The previous state is saved before moving to STATE_CALLING, so observers see the
        // transition from STATE_NULL.
        call.setPrevCallState(call.getCallState());
        call.setCallState(ICallStateObserver.ECallStates.STATE_CALLING);
        // Progress code 100 is reported as soon as the call is started, before any event from the
        // far end.
        fireProgressEvent(call, 100);
    }
    
    @Override
    public void cancel() throws Exception {
        Log.d(LOG_TAG, "cancel()");
        
        // The flag is never reset, so a second cancel does nothing.
        if(!cancelInProgress){
            Log.d(LOG_TAG, "cancel() ending call!");
            cancelInProgress = true;
            // Clearing responseReceived marks that the end request awaits an answer; the ended
            // event sets it back to true before calling clean, so clean does not end the
            // conversation a second time.
            responseReceived = false;
            conversation.end();
        }
    }

    /**
     * Throws NullPointerException if called before setSipAccount, unlike getCallId, which returns
     * -1.
     */
    public int getNewCallId(){
        return conversation.handle();
    }

    @Override
    void clean() {
        callMgr.removeConversationListener(sipAccount, handler);
        conversation.getApi().removeHandler(handler);
        
        if(!responseReceived()){
            conversation.end();
        }
    }

    /**
     * Every handler except the redirect and adornment handlers sets responseReceived, so any
     * state, media, hangup or end event counts as a response.
     */
    private class CallConversationHandler extends SipCallListener
    {
        
        @Override
        public void onRedirectRequestEvent(SipConversation conversation,
                Conversation.ConversationEvents.RedirectRequestEvent evt) {
            CallData call = callMgr.getCall(conversation.handle());
            // isRedirected and the forwarded flag are set even when the target address is empty;
            // only a non-empty target rewrites the URI and names. A display name is only replaced
            // when one was already set, and a set contact display name is cleared to an empty
            // string.
            if(call != null){
                call.setCallForwarded(true);
                isRedirected = true;
                String uri = evt.getTargetAddress(); // the redirect target url
                if (!TextUtils.isEmpty(uri)) {
                    call.setRemoteUri(uri);
                    call.setRemoteUserNoDialPlanAppliedForForward(uri);
                    String name = call.getRemoteUser();
                    if (call.getRemoteDisplayName() != null) {
                        call.setRemoteDisplayName(name);
                    }
                    if (call.getContactDisplayName() != null) {
                        call.setContactDisplayName("");
                    }
                    
                }
            }
        }

        @Override
        public void onConversationStateChangedEvent(SipConversation conversation,
                Conversation.ConversationEvents.ConversationStateChangedEvent event) {
            // Any state change counts as a response, including states other than the ones handled
            // below, which are otherwise ignored.
            responseReceived = true;
            
            // 1040: connected
            if(event.getConversationState() == 1040)
            {
                CallData call = callMgr.getCall(conversation.handle());
                call.setPrevCallState(call.getCallState());
                call.setCallState(ICallStateObserver.ECallStates.STATE_CONFIRMED);
                call.setCallInfo( event.getAlertInfoHeader());
                conversation.refreshConversationStatistics();
                
                // if call is redirected, we shouldn't get remote name from conversation event
                if(!isRedirected){
                    if(!TextUtils.isEmpty(event.getRemoteAddress()))
                    {
                        call.setRemoteUri(event.getRemoteAddress());
                    }
                    
                    if(!TextUtils.isEmpty(event.getRemoteDisplayName()))
                    {
                        call.setRemoteDisplayName(event.getRemoteDisplayName());
                        Log.d(LOG_TAG, "Updating Remote name to " + call.getRemoteDisplayName());
                    }
                }
                // clean runs before fireSuccessEvent, so the listener is already detached when
                // success is reported, and later media, hangup or end events for this call are no
                // longer handled here.
                clean();
                Log.d(LOG_TAG, "Success");
                fireSuccessEvent(call);
            }
            // 1050 / 1020: early states
            else if(event.getConversationState() == 1050 ||
                event.getConversationState() == 1020)
            {
                // Unlike the connected branch, this one keeps the listener attached and only
                // reports ringing progress, so the same call can still move to connected or ended.
                CallData call = callMgr.getCall(conversation.handle());
                call.setPrevCallState(call.getCallState());
                call.setCallState(ICallStateObserver.ECallStates.STATE_EARLY);
                call.setCallInfo( event.getAlertInfoHeader());

                if(!isRedirected){
                    if(!TextUtils.isEmpty(event.getRemoteAddress()))
                    {
                        call.setRemoteUri(event.getRemoteAddress());
                    }
                    
                    if(!TextUtils.isEmpty(event.getRemoteDisplayName()))
                    {
                        call.setRemoteDisplayName(event.getRemoteDisplayName());
                        Log.d(LOG_TAG, "Updating Remote name to " + call.getRemoteDisplayName());
                    }
                }
                fireProgressEvent(call, CallManager.STATUS_CODE_RINGING);
            }
        }

        @Override
        public void onConversationStateChangeRequestEvent(SipConversation conversation,
                Conversation.ConversationEvents.ConversationStateChangeRequestEvent event) {
            responseReceived = true;
            
        }

        @Override
        public void onConversationEndedEvent(SipConversation conversation,
                Conversation.ConversationEvents.ConversationEndedEvent event) {
            Log.d(LOG_TAG, "onConversationEndedEvent conv = " + conversation.handle() + " response code = " + event.getSipResponseCode());
            responseReceived = true;
            // Example: a user cancels while ringing, so cancelInProgress is true, the SDK reports
            // code 0 and the state is STATE_EARLY, and the status becomes
            // STATUS_CODE_REQUEST_TERMINATED. If the state had been STATE_CONFIRMED, the raw 0
            // would be kept.
            CallData call = callMgr.getCall(conversation.handle());
            
            // a call cancelled before being answered and ended with code 0 is reported as 487
            if(cancelInProgress && event.getSipResponseCode() == 0 && ( call.getCallState() == ICallStateObserver.ECallStates.STATE_NULL 
            	|| call.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY || call.getCallState() == ICallStateObserver.ECallStates.STATE_CALLING))
            	 call.setStatusCode(CallManager.STATUS_CODE_REQUEST_TERMINATED);
            else
            	 call.setStatusCode(event.getSipResponseCode());
            
            call.setCallState(ICallStateObserver.ECallStates.STATE_DISCONNECTED);
            call.setStatusText(event.getSignallingEndReason());
            clean();
            
            // 1110: user initiated hangup
            if(event.getEndReason() == 1110){
                Log.d(LOG_TAG, "Success");
                fireSuccessEvent(call);
            }
            else
            {
                Log.d(LOG_TAG, "Failure");
                fireFailureEvent(call, event.getSipResponseCode());
            }
        }
        
        @Override public void onHangupRequestEvent(SipConversation conv, Conversation.ConversationEvents.HangupRequestEvent event) {
            responseReceived = true;
            Log.e(LOG_TAG, "Failure");
            // The event's content is not read: failure is always reported with
            // STATUS_CODE_BAD_REQUEST, and the call state is left unchanged.
            CallData call = callMgr.getCall(conv.handle());
            clean();
            fireFailureEvent(call, CallManager.STATUS_CODE_BAD_REQUEST);
        }

        @Override
        public void onConversationMediaChangedEvent(SipConversation conv,
                Conversation.ConversationEvents.ConversationMediaChangedEvent event) {
            responseReceived = true;
            CallData call = callMgr.getCall(conv.handle());
            
            // the SDK sends both local and remote a/v lists
            // media type 1: audio, 2: video; direction 1: send/receive; encryption mode 1: none
            boolean fHasVideo = false;
            boolean fIsAudioEncrypted = false;
            boolean fIsVideoEncrypted = false;
            boolean fHasAudio = false;
            // Once a send/receive tuple of a type has been found, later tuples of that type are
            // skipped; a video tuple in another direction does not set fHasVideo, so a later video
            // tuple is still examined.
            for(Conversation.MediaInfo tuple : event.getLocalMediaInfoList())
            {
                if(!fHasVideo && tuple.getMediaType() == 2)
                {
                	if(tuple.getMediaDirection()==1 ) {
                        fHasVideo = true;
                        if ( tuple.getMediaEncryptionOptions().getMediaEncryptionMode() !=  1 ) {
                        	fIsVideoEncrypted = true;
                        }
                	}
                }
                else if(!fHasAudio && tuple.getMediaType() == 1  && 
                		tuple.getMediaDirection() == 1)
                {
                    fHasAudio = true;
                    if ( tuple.getMediaEncryptionOptions().getMediaEncryptionMode() != 1 )	{
                    	fIsAudioEncrypted = true;
                    	Log.i(LOG_TAG, "onConversationMediaChangedEvent  local ENCRYPTED ");
                    }
                }
            }
            
            // The remote list can only clear encryption flags. An unencrypted remote tuple makes
            // that type count as unencrypted, while an encrypted one changes nothing. For example,
            // local audio encrypted plus remote audio with mode 1 gives fIsAudioEncrypted false.
            // Remote audio is checked in any direction, remote video only when send/receive.
            for(Conversation.MediaInfo remoteTuple : event.getRemoteMediaInfoList())
            {
        		if(remoteTuple.getMediaType() == 2)
        		{
        			if( remoteTuple.getMediaDirection()==1 ){
        				
        				if ( remoteTuple.getMediaEncryptionOptions().getMediaEncryptionMode() != 1 ) {
        			        Log.i(LOG_TAG, "Remote video encrypted - confirmed ");
        				}
        				else  {
        					fIsVideoEncrypted = false;
        					Log.i(LOG_TAG, "Remote video not encrypted");
        				}
        					
        			}     		
        		}
        		else if(remoteTuple.getMediaType() == 1)
        		{
        			if ( remoteTuple.getMediaEncryptionOptions().getMediaEncryptionMode() !=  1 ) {
        			        Log.i(LOG_TAG, "Remote audio encrypted - confirmed ");
        			}
        			else {
        				fIsAudioEncrypted = false;
        				Log.i(LOG_TAG, "Remote audio not encrypted");
        			}
        		}
            }
            
            // Hold on either side marks both media inactive, whatever the lists contained.
            if(!event.getLocalHold() && !event.getRemoteHold())
            {
                call.setAudioMediaStatus(fHasAudio ? ICallStateObserver.EMediaStatus.ACTIVE :ICallStateObserver.EMediaStatus.INACTIVE);
                call.setVideoMediaStatus(fHasVideo ? ICallStateObserver.EMediaStatus.ACTIVE :ICallStateObserver.EMediaStatus.INACTIVE);
            }
            else
            {
                call.setAudioMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
                call.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
            }
            
            call.setOnHold(event.getLocalHold());
            call.setRemoteHold(event.getRemoteHold());
            
            
            // need to distinguish remote a/v encrypted or not
            if ( fHasAudio )
            	call.setIsAudioEncrypted(fIsAudioEncrypted);
            if ( fHasVideo )
            	call.setIsVideoEncrypted(fIsVideoEncrypted);
            
            Log.d(LOG_TAG, "Media updated");
            // The progress code follows the audio status just set: STATUS_CODE_OK when active,
            // otherwise 183, for example while on hold.
            if(call.getAudioMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE)
                fireProgressEvent(call, CallManager.STATUS_CODE_OK);
            else
                fireProgressEvent(call, 183);
        }

    	@Override
		public void onConversationAdornmentEvent(SipConversation conversation,
				Conversation.ConversationEvents.ConversationAdornmentEvent evt) {
			// stop the ringback once the ACK is seen
			if ( "ACK".equals(evt.getMethod()) ) {
				// Only the ACK method triggers anything; calling equals on the literal means a
				// null method is simply ignored.
				callMgr.stopRingback(conversation.handle());		
			}
	
		}
    }

	public boolean isCancelInProgress() {
		return cancelInProgress;
	}
	
    @Override
    public int getCallId(){
    	// Reads the handle live from the conversation rather than from the inherited callId, and
    	// returns -1 before setSipAccount has created one.
    	int callId = -1;
    	
		if ( conversation != null){
			callId = conversation.handle();
		}
		return callId;
	}
}
