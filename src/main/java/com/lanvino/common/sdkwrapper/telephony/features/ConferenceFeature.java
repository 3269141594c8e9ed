/*
 * Joins all current calls into a conference one at a time. canExecute snapshots the calls and
 * requires at least two, each either on hold or confirmed. execute starts with the active call, or
 * with the first call that has a conversation, and then walks the rest. For each call,
 * addToConference resumes it from hold or disables its video and waits for a conversation event;
 * if nothing needs changing, it moves on. The handler advances when the current conversation's
 * media change settles or the conversation ends. It fires progress for each call and success or
 * failure at the end. currentPosition, cachedList and the current call and conversation form a
 * shared cursor, and canExecute must run first because it resets the position and records the
 * initial list.
 */
package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.telephony.filter.ConfFeatureFilter;
import com.lanvino.common.sdkwrapper.telephony.listener.SipCallListener;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.pb.Conversation;

import java.util.Iterator;
import java.util.List;

public class ConferenceFeature extends BaseTelephonyFeature {

	private final String LOG_TAG = ConferenceFeature.class.getSimpleName();
	private int currentPosition;
	private CallData currentCall;
	private SipConversation currentConversation;
	private CallConversationHandler handler;
	/**
	 * Calls still to walk; execute removes the active call from it so the cursor does not visit
	 * that call again.
	 */
	private List<CallData> cachedList;
	/**
	 * Snapshot taken in canExecute, used only when a joined call ends, to choose between failure
	 * and success and to reset in-conference flags.
	 */
	private List<CallData> initialList;
	private int initialSize;
	/**
	 * True when the current call was resumed from hold, false when only its video was disabled;
	 * the media handler stores it with setPreConfHold.
	 */
	private boolean resumeCall = false;

	public ConferenceFeature(CallManager callMgr) {
		super(callMgr, -1);
	}

	@Override
	public boolean canExecute() {
		cachedList = callMgr.getCalls();
		initialList = callMgr.getCalls();
		initialSize = initialList.size();
		if (cachedList.size() >= 2) {
			for (CallData call : cachedList) {
				// A call in any other state, while not on hold, blocks the conference.
				if (call.getOnHold()
						|| call.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED) {
					continue;
				} else {
					return false;
				}
			}
			// The cursor is reset here, not in execute, so execute relies on canExecute having
			// run.
			currentPosition = 0;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void execute() throws Exception {
		Log.d(LOG_TAG, "execute()");
		cachedList = callMgr.getCalls();
		if (cachedList.size() >= 2) {
			currentCall = callMgr.getActiveCall();
			if (currentCall == null) {
				if (getCurrentCall() == null) {
					throw new Exception("Invalid call state for Conference");
				}
			} else {
				currentConversation = callMgr.getConversation(currentCall
						.getCallId());
				// The active call is handled first, outside the cursor, using the conversation
				// looked up just above.
				cachedList.remove(currentCall);
			}
			handler = new CallConversationHandler();

			// If the first call needed no change, the following calls with a conversation are tried
			// here until one needs a change.
			if (!addToConference()) {
				if (getCurrentCall() == null) {
					throw new Exception("Invalid call state for Conference");
				} else {
					addFollowingCalls();
				}
			}
		} else {
			throw new Exception("Not enough calls to initiate Conference");
		}
	}

	/**
	 * Skips calls that need no change and stops at the first one that is waiting for an event;
	 * success when no call is left.
	 */
	private void addFollowingCalls() {
		// addToConference runs on the call the cursor has already chosen, before the cursor moves,
		// so the caller must have set currentCall and currentConversation.
		do {
			if(addToConference()) {
				return;
			}
		} while (getCurrentCall() != null);
		Log.d(LOG_TAG, "Success");
		fireSuccessEvent(null);
	}

	/**
	 * @return <b>CallData</b> - returns the next call that has a conversation and increments the position of the list
	 * <b>null</b> if list ends
	 */
	private CallData getCurrentCall() {
		// Calls without a conversation are skipped by recursion: with the list [A without
		// conversation, B with one] and position 0, A moves the position to 1, then the recursion
		// returns B and leaves the position at 2. If the last remaining call has no conversation,
		// currentCall becomes null.
		if (currentPosition == cachedList.size()) {
			return null;
		} else {
			currentCall = cachedList.get(currentPosition);
			currentConversation = callMgr.getConversation(currentCall
					.getCallId());
			currentPosition++;

			if (currentConversation != null) {
				return currentCall;
			} else {
				if (currentPosition != cachedList.size()) {
					return getCurrentCall();
				} else {
					currentCall = null;
					return null;
				}
			}
		}
	}

	/**
	 * @return <b>true</b> If the call is being resumed or its video is being disabled<br>
	 *         <b>false</b> If the call needed no change
	 */
	private boolean addToConference() {
		currentCall.setInConference(true);
		// The listener is filtered on this conversation's handle, and it is removed again below
		// when nothing needs to change.
		callMgr.addConversationListener(currentConversation.getApi()
				.getAccount(), handler, new ConfFeatureFilter(
				currentConversation.handle()));
		// A held call is only resumed here; if it still has active video, the media changed
		// handler disables that video once the resume arrives.
		if (currentCall.getOnHold()) {
			Log.d(LOG_TAG, "Resuming call " + currentCall.getCallId());
			currentConversation.unhold();
			resumeCall = true;
			callMgr.advisePlayerOnHoldStop(currentConversation);
		} else {
			if (currentCall.getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE) {
				// media type 2 is video
				currentConversation.setMediaEnabled(
						2, false);
				currentConversation.sendMediaChangeRequest();
				resumeCall = false;
				Log.d(LOG_TAG, "Disabling video for call " + currentConversation.handle());
			} else {
				callMgr.removeConversationListener(currentConversation
						.getApi().getAccount(), handler);
				return false;
			}
		}
		return true;
	}

	// type: 1 audio, 2 video; direction 1 is send/receive, others are treated as inactive
	private void updateMediaStatus(CallData call, int type, int dir) {
		// Direction values outside 0 to 4, and media types other than 1 and 2, leave the status
		// unchanged.
		switch (dir) {
		case 0:
		case 2:
		case 3:
		case 4:
			if (type == 1) {
				call.setAudioMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
			} else if (type == 2) {
				call.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
			}
			break;
		case 1:
			if (type == 1) {
				call.setAudioMediaStatus(ICallStateObserver.EMediaStatus.ACTIVE);
			} else if (type == 2) {
				call.setVideoMediaStatus(ICallStateObserver.EMediaStatus.ACTIVE);
			}
			break;
		}
	}

	@Override
	void clean() {
		callMgr.removeConversationListener(currentConversation.getApi()
				.getAccount(), handler);
	}

	/**
	 * Call conversation handler for Conference feature
	 */

	private class CallConversationHandler extends SipCallListener {

		@Override
		public void onConversationMediaChangedEvent(SipConversation conv,
				Conversation.ConversationEvents.ConversationMediaChangedEvent event) {
			responseReceived = true;
			CallData call = callMgr.getCall(conv.handle());
			call.setPrevCallState(call.getCallState());

			// get codec info
			callMgr.updateCodecInfo(call, event.getLocalMediaInfoList());

			// get audio/video status
			boolean videoFlag = false;
			boolean audioFlag = false;
			// Only the first video entry and the first audio entry in the local media list are
			// applied; later entries of the same type are ignored.
			Iterator<Conversation.MediaInfo> iter = event.getLocalMediaInfoList().iterator();
			while (iter.hasNext()) {
				Conversation.MediaInfo tuple = iter.next();
				if (!videoFlag && tuple.getMediaType() == 2) {
					updateMediaStatus(call, tuple.getMediaType(),
							tuple.getMediaDirection());
					videoFlag = true;
				} else if (!audioFlag
						&& tuple.getMediaType() == 1) {
					updateMediaStatus(call, tuple.getMediaType(),
							tuple.getMediaDirection());
					audioFlag = true;
				}
			}
			// A call recorded as video-active that has no video entry in this event is set to
			// inactive.
			if (call.getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE
					&& !videoFlag) {
				call.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
			}
			call.setCallState(event.getLocalHold() ? ICallStateObserver.ECallStates.STATE_ON_HOLD : ICallStateObserver.ECallStates.STATE_CONFIRMED);
			call.setOnHold(event.getLocalHold());
			call.setRemoteHold(event.getRemoteHold());
			// Events for other conversations only refresh call state; only the conversation being
			// joined moves the sequence forward.
			if (currentConversation.handle() == conv.handle()) {
				call.setPreConfHold(resumeCall);
				// A call just resumed may still carry video, so another media change request is
				// sent, and the next media event for this conversation continues the sequence.
				if (call.getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE) {
					Log.d(LOG_TAG, "Disabling video for call " + call.getCallId());
					conv.setMediaEnabled(2, false);
					conv.sendMediaChangeRequest();
				} else {
					// The listener is removed before moving on; addToConference registers it again
					// with the next call's filter.
					clean();
					if (getCurrentCall() == null) {
						Log.d(LOG_TAG, "Success");
						fireSuccessEvent(call);
					} else {
						fireProgressEvent(call, 0);
						addFollowingCalls();
					}
				}
			}
		}

		@Override
		public void onConversationEndedEvent(SipConversation conv,
				Conversation.ConversationEvents.ConversationEndedEvent event) {
			responseReceived = true;
			CallData call = callMgr.getCall(conv.handle());
			if(call != null) {
				call.setCallState(ICallStateObserver.ECallStates.STATE_DISCONNECTED);
				call.setStatusCode(CallManager.STATUS_CODE_OK);
				call.setStatusText(event.getSignallingEndReason());
			}

			// Only the end of the conversation being joined advances the sequence; other ended
			// calls are just marked disconnected.
			if (currentConversation.handle() == conv.handle()) {
				clean();
				if (getCurrentCall() == null) {
					// With two initial calls, losing the one being joined resets every initial
					// call's in-conference flag and reports failure; with more initial calls,
					// success is fired instead.
					if (initialSize == 2) {
						Log.d(LOG_TAG, "Failure");

						for (CallData cd : initialList) {
							cd.setInConference(false);
						}
						fireFailureEvent(call, CallManager.STATUS_CODE_OK);
						return;
					} else {
						Log.d(LOG_TAG, "Success");
						fireSuccessEvent(call);
					}
				} else {
					fireProgressEvent(call, 0);
					addFollowingCalls();
				}
			}
		}

	}

}
