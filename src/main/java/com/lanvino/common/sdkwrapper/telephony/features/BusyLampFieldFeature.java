/*
 * Tracks one busy-lamp-field conversation on the given account. execute registers a listener that
 * is filtered by the feature handle. Each conversation event then finds or creates a CallData for
 * that conversation, tagged as Blf. A media change reports success with the call, and the end of
 * the conversation marks the call disconnected and also reports success. cancel ends the most
 * recent conversation seen, if there is one, and clean unregisters the listener that execute
 * created.
 */
package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.telephony.filter.BlfFeatureFilter;
import com.lanvino.common.sdkwrapper.telephony.listener.SipCallListener;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.util.AndroidLog;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.pb.Conversation;

public class BusyLampFieldFeature extends BaseTelephonyFeature
{

	private static final String LOG_TAG = BusyLampFieldFeature.class.getSimpleName();
	
	/**
	 * Created anew on each execute; clean removes this same instance from the call manager.
	 */
	private CallConversationHandler mHandler;
	/**
	 * Set by each handler event that goes through createCallData, so it holds the most recent
	 * conversation seen; cancel ends it only when it is non-null.
	 */
	private SipConversation mBlfConversation;
	
	private SipAccount mActiveSipAccount;
	
	/**
	 * Used both as the listener filter and as the first argument of any CallData this feature
	 * creates.
	 */
	private int mHandle;
	private String mRemoteLine;
	
	public BusyLampFieldFeature(CallManager callMgr, SipAccount activeSipAcc, String remoteLine, int handle)
	{
		super(callMgr, handle);
		AndroidLog.d(LOG_TAG, "BusyLampFieldFeature:konstruktor, handle: " + handle + "remote line: " + remoteLine);
		mHandle = handle;
		mRemoteLine = remoteLine;
		mActiveSipAccount = activeSipAcc;
	}

	@Override
	public void addListener(TelephonyFeatureListener l)
	{
		super.addListener(l);
	}

	@Override
	public boolean canExecute()
	{
		// Zero or negative handles make the feature unexecutable.
		return (mHandle > 0)? true : false;
	}

	@Override
	public void execute() throws Exception
	{
		AndroidLog.d(LOG_TAG, "execute, mHandle: " + mHandle);
		mHandler = new CallConversationHandler();

		callMgr.addConversationListener(mActiveSipAccount, mHandler,
				new BlfFeatureFilter(mHandle));
	}	
	
	@Override
	public void cancel() throws Exception {
		AndroidLog.d(LOG_TAG, "cancel()");
		// When no conversation was seen, no event is fired and only the listener is removed.
		if(mBlfConversation != null)
		{
			AndroidLog.d(LOG_TAG, "cancel() ending call!");
			mBlfConversation.end();
			fireSuccessEvent(null);
		}
		clean();
		super.cancel();
	}
	
	@Override
	void clean() 
	{
		AndroidLog.d(LOG_TAG, "clean, handle: " + mHandle);
		callMgr.removeConversationListener(mActiveSipAccount,
				mHandler);
	}

	private class CallConversationHandler extends SipCallListener 
	{
		/**
		 * Returns the call registered under the conversation's handle, creating and registering
		 * one if needed, and records the conversation for cancel as a side effect.
		 */
		private CallData createCallData(SipConversation session)
		{
			CallData call = null;
			mBlfConversation = session;
			// try to get already existing call data for this call
			call = callMgr.getCall(session.handle());

			if (call == null)
			{
				// No call is known for this conversation handle yet, so one is registered as
				// already confirmed with no previous state, using the SDK conversation handle as
				// its call id.
				call = new CallData(mHandle, mRemoteLine);
				call.setCallType(CallData.ECallType.Blf);
				call.setCallState(ICallStateObserver.ECallStates.STATE_CONFIRMED);
				call.setPrevCallState(ICallStateObserver.ECallStates.STATE_NULL);
				call.setDirection(1);
				call.setCallId(session.handle());
				
				call.setAccountNickname(SipStackManager.getInstance().getRegistrationManager().getAccount(mActiveSipAccount).getStr(EAccSetting.Nickname));
				callMgr.addCall(call, session);
			}
			else 
			{
				// An existing call is only retagged as Blf; its state is left as is.
				call.setCallType(CallData.ECallType.Blf);
			}
			return call;
		}
		
		@Override
		public void onConversationMediaChangedEvent(SipConversation conv,
				Conversation.ConversationEvents.ConversationMediaChangedEvent ev) {

			AndroidLog.d(LOG_TAG, "onConversationMediaChangedEvent, handle: " + mHandle);
			// Apart from the ended event, this is the only event that fires success; the other
			// events only keep the call data registered.
			CallData call = createCallData(conv);
			fireSuccessEvent(call);
		}

		@Override
		public void onNewConversationEvent(SipConversation conv,
				Conversation.ConversationEvents.NewConversationEvent ev) {
			AndroidLog.d(LOG_TAG, "onNewConversationEvent, handle: " + mHandle);
			createCallData(conv);
		}

		@Override
		public void onConversationStateChangedEvent(SipConversation conv,
				Conversation.ConversationEvents.ConversationStateChangedEvent ev) {
			AndroidLog.d(LOG_TAG, "onConversationStateChangedEvent, handle: " + mHandle);
			createCallData(conv);
		}

		@Override
		public void onConversationEndedEvent(SipConversation conv,
				Conversation.ConversationEvents.ConversationEndedEvent ev) {
			AndroidLog.d(LOG_TAG, "onConversationEndedEvent, handle: " + mHandle);
			// Does not go through createCallData: a call unknown so far is registered directly in
			// the disconnected state, and a known one is switched to disconnected.
			CallData call = callMgr.getCall(conv.handle());

			if (call == null) {
				call = new CallData(mHandle, mRemoteLine);
				call.setCallType(CallData.ECallType.Blf);
				call.setCallState(ICallStateObserver.ECallStates.STATE_DISCONNECTED);
				call.setCallId(conv.handle());
				call.setAccountNickname(SipStackManager.getInstance().getRegistrationManager().getAccount(mActiveSipAccount).getStr(EAccSetting.Nickname));
				callMgr.addCall(call, conv);
			}
			else {
				call.setCallState(ICallStateObserver.ECallStates.STATE_DISCONNECTED);
			}
			fireSuccessEvent(call);			
		}

		@Override
		public void onConversationMediaChangeRequestEvent(SipConversation conv,
				Conversation.ConversationEvents.ConversationMediaChangeRequestEvent ev) {
			AndroidLog.d(LOG_TAG, "onConversationMediaChangeRequestEvent, handle: " + mHandle);
			createCallData(conv);
		}

		@Override
		public void onConversationStateChangeRequestEvent(SipConversation conv,
				Conversation.ConversationEvents.ConversationStateChangeRequestEvent ev) {
			AndroidLog.d(LOG_TAG, "onConversationStateChangeRequestEvent, handle: " + mHandle);
			createCallData(conv);
		}
		
	}
}
