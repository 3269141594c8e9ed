/*
 * Puts one call on hold and turns the SDK's answer into CallData updates and listener events.
 * execute clears responseReceived, registers a handler filtered to this call and then calls hold;
 * the first media-changed or ended event unregisters that handler. A media change that shows a
 * local hold updates the call, starts hold playback through the call manager and reports success.
 * Any other media change, or the call ending, reports failure. applyMediaChange is also called by
 * ResumeFeature, ServerConferenceFeature and SplitFeature, so any change to it affects all four.
 */
package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.telephony.filter.ConversationHandleFilter;
import com.lanvino.common.sdkwrapper.telephony.listener.SipCallListener;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.pb.Conversation;

/**
 * Puts one call on hold and succeeds when the SDK reports the local hold; music on hold is started
 * for the held conversation.
 */
public class HoldFeature extends BaseTelephonyFeature {

	private static final String LOG_TAG = HoldFeature.class.getSimpleName();

	private final SipConversation mConversation;
	private CallConversationHandler mHandler;

	public HoldFeature(CallManager callMgr, SipConversation conversation) {
		super(callMgr, conversation.handle());
		mConversation = conversation;
	}

	@Override
	public boolean canExecute() {
		CallData call = callMgr.getCall(callId);
		// Refuses a call that is missing, already held locally or disconnected, so no second hold
		// is sent for a call that is already held.
		return call != null && !call.getOnHold()
				&& call.getCallState() != ICallStateObserver.ECallStates.STATE_DISCONNECTED;
	}

	@Override
	public void execute() throws Exception {
		Log.d(LOG_TAG, "execute(), holding " + callId);
		// responseReceived() reports false from here until the handler sees an SDK event.
		responseReceived = false;
		mHandler = new CallConversationHandler();
		callMgr.addConversationListener(mConversation.getApi().getAccount(), mHandler, new ConversationHandleFilter(callId));
		mConversation.hold();
	}

	@Override
	void clean() {
		if (mHandler != null) {
			callMgr.removeConversationListener(mConversation.getApi().getAccount(), mHandler);
		}
	}

	/**
	 * Copies the hold flags and media state of a media change into the call.
	 */
	static void applyMediaChange(CallData call, Conversation.ConversationEvents.ConversationMediaChangedEvent event) {
		// A hold on either side makes both media statuses inactive. Example: local hold false,
		// remote hold true, and one entry with direction 1 and type 1. Audio is found, but held is
		// true, so audio becomes INACTIVE. The call state still becomes STATE_CONFIRMED, because
		// only the local hold flag selects STATE_ON_HOLD.
		boolean held = event.getLocalHold() || event.getRemoteHold();
		boolean audio = false;
		boolean video = false;
		for (Conversation.MediaInfo info : event.getLocalMediaInfoList()) {
			// Only entries with direction 1 count. Type 1 sets the audio flag and type 2 the video
			// flag; any other type sets neither.
			if (info.getMediaDirection() == 1) {
				audio |= info.getMediaType() == 1;
				video |= info.getMediaType() == 2;
			}
		}
		call.setOnHold(event.getLocalHold());
		call.setRemoteHold(event.getRemoteHold());
		call.setAudioMediaStatus(audio && !held ? ICallStateObserver.EMediaStatus.ACTIVE : ICallStateObserver.EMediaStatus.INACTIVE);
		call.setVideoMediaStatus(video && !held ? ICallStateObserver.EMediaStatus.ACTIVE : ICallStateObserver.EMediaStatus.INACTIVE);
		// The previous state is saved on every media change, even when the new state equals the
		// old one.
		call.setPrevCallState(call.getCallState());
		call.setCallState(event.getLocalHold() ? ICallStateObserver.ECallStates.STATE_ON_HOLD : ICallStateObserver.ECallStates.STATE_CONFIRMED);
	}

	private class CallConversationHandler extends SipCallListener {

		@Override
		public void onConversationMediaChangedEvent(SipConversation conv, Conversation.ConversationEvents.ConversationMediaChangedEvent event) {
			responseReceived = true;
			// The call is looked up and clean runs before any listener is told, so later events
			// for this call no longer reach this handler.
			CallData call = callMgr.getCall(conv.handle());
			clean();
			if (call == null) {
				fireFailureEvent(null, 481);
				return;
			}
			applyMediaChange(call, event);
			// A media change without a local hold counts as a refused hold. It is reported as
			// STATUS_CODE_BAD_REQUEST, and the call has already been updated from the event.
			if (event.getLocalHold()) {
				callMgr.advisePlayerOnHoldStart(conv);
				fireSuccessEvent(call);
			} else {
				fireFailureEvent(call, CallManager.STATUS_CODE_BAD_REQUEST);
			}
		}

		@Override
		public void onConversationEndedEvent(SipConversation conv, Conversation.ConversationEvents.ConversationEndedEvent event) {
			responseReceived = true;
			clean();
			CallData call = callMgr.getCall(conv.handle());
			// Failure is fired even when the call is gone: the event then carries a null call and
			// the end event's SIP code.
			if (call != null) {
				call.setCallState(ICallStateObserver.ECallStates.STATE_DISCONNECTED);
				call.setStatusCode(event.getSipResponseCode());
				call.setStatusText(event.getSignallingEndReason());
			}
			fireFailureEvent(call, event.getSipResponseCode());
		}
	}
}
