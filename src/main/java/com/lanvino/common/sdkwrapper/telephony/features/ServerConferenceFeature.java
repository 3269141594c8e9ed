/*
 * Adds one or two calls to an SDK conference and reports when every joined call that was on hold
 * is active again. The three constructors differ only in how the SipConference is obtained: passed
 * in, created on the first call's account, or looked up by handle. A null first call gives a null
 * conference, and canExecute then returns false. execute flags each call as in a server
 * conference, registers one shared handler for each held call and adds every conversation to the
 * conference. mFinished lets finish report only once, and a failure clears the conference flags
 * again.
 */
package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.telephony.filter.ConfFeatureFilter;
import com.lanvino.common.sdkwrapper.telephony.listener.SipCallListener;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipConference;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.pb.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins two calls (or one more call) into an SDK conference. A held call is resumed by the
 * conference; success once every joined call is active again, failure when one of them ends first.
 */
public class ServerConferenceFeature extends BaseTelephonyFeature {

	private static final String LOG_TAG = ServerConferenceFeature.class.getSimpleName();

	private final SipConference mConference;
	private final SipConversation mConversation1;
	private final SipConversation mConversation2;
	/**
	 * Held conversations still waiting for a media change without a local hold. The handler and
	 * clean remove entries, and success fires when the list becomes empty.
	 */
	private final List<SipConversation> mPending = new ArrayList<SipConversation>();
	private CallConversationHandler mHandler;
	/**
	 * cancel, an end event and the last media change can all reach finish; this flag limits them
	 * to one listener event.
	 */
	private boolean mFinished = false;

	/**
	 * Adds the calls to a conference that already exists.
	 */
	public ServerConferenceFeature(CallManager callMgr, SipConference conference, SipConversation conversation1, SipConversation conversation2) {
		super(callMgr, conversation1 != null ? conversation1.handle() : -1);
		mConference = conference;
		mConversation1 = conversation1;
		mConversation2 = conversation2;
	}

	/**
	 * Creates a new conference on the account of the first call.
	 */
	public ServerConferenceFeature(CallManager callMgr, String conferenceUri, SipConversation conversation1, SipConversation conversation2) {
		this(callMgr, newConference(conversation1), conversation1, conversation2);
		Log.d(LOG_TAG, "new conference, server URI: " + conferenceUri);
	}

	/**
	 * Adds the calls to the conference the server already knows by this handle.
	 */
	public ServerConferenceFeature(CallManager callMgr, String conferenceUri, int conferenceHandle, SipConversation conversation1, SipConversation conversation2) {
		this(callMgr, conversation1 == null ? null : conversation1.getApi().getConference(conferenceHandle), conversation1, conversation2);
		Log.d(LOG_TAG, "conference " + conferenceHandle + ", server URI: " + conferenceUri);
	}

	private static SipConference newConference(SipConversation conversation) {
		return conversation == null ? null : SipConversationApi.get(conversation.getApi().getAccount()).newConference();
	}

	public SipConference getConference() {
		return mConference;
	}

	@Override
	public boolean canExecute() {
		// The second conversation is optional. When it is given, its call must be known to the
		// call manager, as the first one's must be.
		return mConference != null && mConversation1 != null && callMgr.getCall(mConversation1.handle()) != null
				&& (mConversation2 == null || callMgr.getCall(mConversation2.handle()) != null);
	}

	@Override
	public void execute() throws Exception {
		mHandler = new CallConversationHandler();
		List<SipConversation> conversations = new ArrayList<SipConversation>();
		conversations.add(mConversation1);
		if (mConversation2 != null) {
			conversations.add(mConversation2);
		}
		// Calls are flagged and listeners registered before any conversation joins, so a media
		// change caused by joining is caught.
		for (SipConversation conv : conversations) {
			CallData call = callMgr.getCall(conv.handle());
			call.setInConference(true);
			call.setInServerConference(true);
			// Only held calls are waited for; a call that is not held is taken as already active.
			if (call.getOnHold()) {
				mPending.add(conv);
				callMgr.addConversationListener(conv.getApi().getAccount(), mHandler, new ConfFeatureFilter(conv.handle()));
			}
		}
		for (SipConversation conv : conversations) {
			Log.d(LOG_TAG, "adding " + conv.handle() + " to conference " + mConference.handle());
			mConference.addConversation(conv);
		}
		// With no held call there is nothing to wait for, so success fires at once with the first
		// call's data.
		if (mPending.isEmpty()) {
			responseReceived = true;
			finish(true, callMgr.getCall(mConversation1.handle()), CallManager.STATUS_CODE_OK);
		}
	}

	@Override
	public void cancel() throws Exception {
		clean();
		// callId is the first conversation's handle, so failure carries the first call. finish
		// also clears the conference flags of both calls.
		finish(false, callMgr.getCall(callId), CallManager.STATUS_CODE_REQUEST_TERMINATED);
	}

	@Override
	void clean() {
		if (mHandler == null) {
			return;
		}
		// A copy is walked because mPending is cleared right after. The shared handler is removed
		// once for each pending conversation.
		for (SipConversation conv : new ArrayList<SipConversation>(mPending)) {
			callMgr.removeConversationListener(conv.getApi().getAccount(), mHandler);
		}
		mPending.clear();
	}

	private void finish(boolean success, CallData call, int statusCode) {
		if (mFinished) {
			return;
		}
		mFinished = true;
		if (success) {
			fireSuccessEvent(call);
		} else {
			// On failure both calls lose their conference flags, whether or not they were held.
			for (SipConversation conv : new SipConversation[] { mConversation1, mConversation2 }) {
				CallData c = conv == null ? null : callMgr.getCall(conv.handle());
				if (c != null) {
					c.setInConference(false);
					c.setInServerConference(false);
				}
			}
			fireFailureEvent(call, statusCode);
		}
	}

	private class CallConversationHandler extends SipCallListener {

		@Override
		public void onConversationMediaChangedEvent(SipConversation conv, Conversation.ConversationEvents.ConversationMediaChangedEvent event) {
			responseReceived = true;
			CallData call = callMgr.getCall(conv.handle());
			if (call != null) {
				// Progress fires for every media change of a tracked call, including one that
				// still shows a local hold.
				HoldFeature.applyMediaChange(call, event);
				fireProgressEvent(call, CallManager.STATUS_CODE_OK);
			}
			// Example: two calls are held. The first change without a local hold leaves one call
			// pending. The second empties mPending and fires success with the second call's data.
			if (!event.getLocalHold()) {
				mPending.remove(conv);
				callMgr.removeConversationListener(conv.getApi().getAccount(), mHandler);
				if (mPending.isEmpty()) {
					finish(true, call, CallManager.STATUS_CODE_OK);
				}
			}
		}

		@Override
		public void onConversationEndedEvent(SipConversation conv, Conversation.ConversationEvents.ConversationEndedEvent event) {
			responseReceived = true;
			clean();
			// If any pending call ends, the whole feature fails with that call's end SIP code, and
			// both calls lose their conference flags.
			finish(false, callMgr.getCall(conv.handle()), event.getSipResponseCode());
		}
	}
}
