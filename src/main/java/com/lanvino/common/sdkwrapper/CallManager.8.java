package com.lanvino.common.sdkwrapper;
import android.os.Message;
import com.lanvino.common.controller.callmonitor.ActiveRichConversation;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.filter.SipCallEventFilter;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.sdkwrapper.telephony.listener.SipCallListener;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipAudio;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Audio;
import com.rendator.sdk.pb.Conversation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class CallManager implements IObservable<ICallManagerObserver>, IRegistrationManagerObserver, 
		SipAudioHandler, ISettingsObserver {

	private static final String LOG_TAG = CallManager.class.getSimpleName();

	private HashMap<SipAccount, SipCallListener> callListeners = new HashMap<SipAccount, SipCallListener>();

	private SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<ICallStateObserver>();


	private ISettingsCtrlActions settings;
	
	private enum RingbackStatus {
		NONE,
		STARTED,
		STOPPED
	};
	
	private RingbackStatus ringback = RingbackStatus.NONE;
	private int mCurMicrophoneLevel;
	private int mMaxMicrophoneLevel;
	private int mCurSpeakerLevel;
	private int mMaxSpeakerLevel;
	private ArrayList<CallData> mCalls;
	private ArrayList<SipConversation> mConversations;
	private CallData mLastCallData;
	private Conversation.ConversationStatistics currentConversationStats;
	private final RegistrationManager registrationManager;
	private final ManagerHandler managerHandler;

	private SyncObservableDelegate<ICallManagerObserver> callManagerObservers;
	
	/**
	 * Takes one or two call ids and only ever prints the first two; an empty array throws. For
	 * example, {3, 7} gives "[3, 7]" and {3} gives "[3]".
	 */
	public static String getCallRecLogStr(int[] aCallIds){
		String str = "";
		if(aCallIds.length == 2)
			str = ", " + aCallIds[1];
		return "[" + aCallIds[0] + str + "]";
	}
	
	/**
	 * Observers hear about the removal before the entry leaves mCalls and mConversations, so they
	 * can still find the call in those lists. The notification goes out even when no entry has
	 * this id.
	 */
	public void removeCall(int aCallId) {
		fireOnCallListChanged(aCallId, ICallManagerObserver.ECallListChangeType.Remove);
		
		for (int i=0; i<mCalls.size(); i++){
			CallData callData = mCalls.get(i);
			if (callData.getCallId() == aCallId) {
			    // Only calls that were answered replace mLastCallData, so an unanswered or failed
			    // call never overwrites the last real one.
			    if(callData.getCallAnswerTimestamp() > 0) {
			        mLastCallData = mCalls.get(i);
			    }
                // Only the first matching entry is removed; the break keeps the index loop from
                // skipping elements after a removal.
                mCalls.remove(i);
				break;
			}
		}
		for (int i=0; i<mConversations.size(); i++){
			SipConversation conv = mConversations.get(i);
			if (conv.handle() == aCallId) {
			    mConversations.remove(i);
				break;
			}
		}
	}
	private void fireOnCallListChanged(final int callId, final ICallManagerObserver.ECallListChangeType changeType) {
		notifyObserver(new INotificationAction<ICallManagerObserver>() {
			public void execute(ICallManagerObserver a_observer) {
				a_observer.onCallListChanged(callId, changeType);
			}
		});
	}	

	private void fireOnActiveRichConverastionChanged(final ActiveRichConversation arc) {
		notifyObserver(new INotificationAction<ICallManagerObserver>() {
			public void execute(ICallManagerObserver a_observer) {
				a_observer.onActiveRichConversationChanged(arc);
			}
		});
	}	
	
	private void fireOnMediaStatusUpdated(final int callId, final ICallManagerObserver.EMediaType mediaType) {
		notifyObserver(new INotificationAction<ICallManagerObserver>() {
			public void execute(ICallManagerObserver a_observer) {
				a_observer.onMediaStatusUpdated(callId, mediaType);
			}
		});
	}
	
	private void fireOnCallStatisticsUpdated(final int callId, final Conversation.ConversationStatistics stats) {
		notifyObserver(new INotificationAction<ICallManagerObserver>() {
			public void execute(ICallManagerObserver a_observer) {
				a_observer.onCallStatisticsUpdated(callId, stats);
			}
		});
	}
	
	@Override
	public void attachObserver(ICallManagerObserver a_observer)
	{
		callManagerObservers.attachObserver(a_observer);
	}


	@Override
	public void detachObserver(ICallManagerObserver a_observer)
	{
		callManagerObservers.detachObserver(a_observer);
	}

	@Override
	public void notifyObserver(
			INotificationAction<ICallManagerObserver> a_action)
	{
		callManagerObservers.notifyObserver(a_action);
	}
	
	/**
	 * The account must already have a listener in callListeners; there is no fallback for an
	 * unknown account.
	 */
	public void addConversationListener(SipAccount account, SipConversationHandler handler, SipCallEventFilter filter){		
		SipCallListener listener = callListeners.get(account);
		listener.addConversationListener(handler, filter);
		
	}
		
	public void removeConversationListener(SipAccount account, SipConversationHandler handler){		
		SipCallListener listener = callListeners.get(account);
		listener.removeConversationListener(handler);
		
	}
	

		
	@Override
	public void onVpnConnectionFailed(int errorCode, String message) {
		
	}
	
	@Override
	public void onAudioDeviceLevelChangeEvent(SipAudio audio, Audio.AudioEvents.AudioDeviceLevelChangeEvent event)
	{
		mCurMicrophoneLevel = event.getInputDeviceLevel();
		mCurSpeakerLevel = event.getOutputDeviceLevel();
		
		// The max levels are running peaks. Nothing here ever lowers them, so they only grow until
		// reset elsewhere.
		if (mCurMicrophoneLevel > mMaxMicrophoneLevel)
			mMaxMicrophoneLevel = mCurMicrophoneLevel;
		
		if (mCurSpeakerLevel > mMaxSpeakerLevel)
			mMaxSpeakerLevel = mCurSpeakerLevel;
	}
	
	public void applyEncryptionMode(SipAccount sipAccount, Conversation.MediaInfo mediaDescriptor) {
		final com.lanvino.common.controller.accounts.Account userAccount = registrationManager.getAccount(sipAccount);
		applyEncryptionMode(userAccount, mediaDescriptor);
	}

	public void applyEncryptionMode(final com.lanvino.common.controller.accounts.Account account, final Conversation.MediaInfo mediaDescriptor)
	{
		Conversation.MediaEncryptionOptions mode = new Conversation.MediaEncryptionOptions();

		EEncryptAudio type = account.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class);
		// Always, Optionally and BestEffort share the same encryption mode, and only Always also
		// makes secure media mandatory. Any other value, including values added later, falls back
		// to the default mode with secure media not required.
		switch (type)
		{
    	    case Always:
    	    case Optionally:
    	    case BestEffort:
    	    mode.setMediaEncryptionMode(2);
    	    mode.setSecureMediaRequired(type == EEncryptAudio.Always);
    	    break;
    
    	    default:
    	    mode.setMediaEncryptionMode(1);
    	    mode.setSecureMediaRequired(false);
    	    break;
		}
		mediaDescriptor.setMediaEncryptionOptions(mode);

	}

	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings)
	{
		boolean needsLoggingUpdate = false; 
		// Turning call forwarding off also forces MaxLogging off, so max logging can only stay on
		// while forwarding is enabled.
		if(changedSettings.contains(ESetting.ForwardCalls)) {
			boolean forwardCallsSetting = settings.getBool(ESetting.ForwardCalls);
			if (!forwardCallsSetting && settings.getBool(ESetting.MaxLogging)) {
				Log.d(LOG_TAG, "Call Forward disabled, updating logging levels");
				settings.set(ESetting.MaxLogging, false);
				needsLoggingUpdate = true; 
			}
		}
		if(changedSettings.contains(ESetting.VerboseLogging) || changedSettings.contains(ESetting.MaxLogging)) {
			Log.d(LOG_TAG, "Verbose/Max Logging levels changed");
			needsLoggingUpdate = true;
		}
		// The stack's logging levels are refreshed once, however many of the triggers above fired.
		if(needsLoggingUpdate) {
			SipStackManager.getInstance().updateLoggingLevels();
		}
		boolean updateCodecSettings = false;
		// One changed audio or video codec setting is enough; codecs are then reconfigured once
		// for the whole batch.
		for(ESetting s: changedSettings) {
			if(s.isInGroup(ESettingGroup.AudioCodecSettings) || s.isInGroup(ESettingGroup.VideoCodecSettings)) {
				updateCodecSettings = true;
				break;
			}
		}
		
		if(updateCodecSettings) {
			// Video codecs are included only when the app feature is available and the user has
			// video enabled.
			boolean isVideo = settings.checkAppFeature(ESetting.FeatureVideo) && settings.getBool(ESetting.VideoEnabled);
			configureCodecs(Utils.isWifiConnected(), isVideo);

		}
	}

	/**
	 * Listener for cancelling a call. On success the call is dropped; on failure it stays tracked
	 * and only a state change is reported.
	 */
	class CancelFeatureListenerImpl implements TelephonyFeatureListener
	{
		private SyncObservableDelegate<ICallStateObserver> observers;

		public CancelFeatureListenerImpl(SyncObservableDelegate<ICallStateObserver> observers)
		{
			this.observers = observers;
		}


		@Override
		public void executionSuccess(final TelephonyFeatureEvent event)
		{
			Log.i(LOG_TAG, "CancelFeature success");
			signalFeatureComplete();
			// update conversation states here (remove from list, etc.)
			CallData callData = event.getCall();
			// Video is marked inactive before the media update fires, so observers read the new
			// status.
			callData.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
			
			fireOnMediaStatusUpdated(callData.getCallId(), ICallManagerObserver.EMediaType.Video);
			
			observers.notifyObserver(new INotificationAction<ICallStateObserver>()
			{
				public void execute(ICallStateObserver obs)
				{
					obs.OnCallStateChange(event.getCall().getCallId());
				}
			});
			// Removal comes last so the state-change observers can still look the call up by id.
			removeCall(event.getCall().getCallId());
		}

		@Override
		public void executionFailure(final TelephonyFeatureEvent event)
		{
			Log.i(LOG_TAG, "CancelFeature failure");
			signalFeatureComplete();
			observers.notifyObserver(new INotificationAction<ICallStateObserver>()
			{
				public void execute(ICallStateObserver obs)
				{
					obs.OnCallStateChange(event.getCall().getCallId());
				}
			});

		}

		@Override
		public void executionProgress(TelephonyFeatureEvent event)
		{
		}
	}

	public class OutgoingCallFeatureListenerImpl implements TelephonyFeatureListener
	{
		private final SyncObservableDelegate<ICallStateObserver> observers;

		public OutgoingCallFeatureListenerImpl(SyncObservableDelegate<ICallStateObserver> observers)
		{
			this.observers = observers;
			// This resets the shared outer ringback status, so every new outgoing call starts from
			// NONE. It is not per-listener state.
			ringback = RingbackStatus.NONE;

		}

		@Override
		public void executionSuccess(final TelephonyFeatureEvent event)
		{
			Log.i(LOG_TAG, "Outgoing call success");
			signalFeatureComplete();
			// Success may arrive without a call; in that case nothing is sent or announced.
			if (event.getCall() != null)
			{
				Message msg  = managerHandler.obtainMessage(105, event.getCall().getCallId(), 0);
				managerHandler.sendMessage(msg);

				observers.notifyObserver(new INotificationAction<ICallStateObserver>()
				{
					public void execute(ICallStateObserver obs)
					{
						obs.OnCallStateChange(event.getCall().getCallId());
					}
				});
				fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Audio);
				fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Video);				
			}
		}

		@Override
		public void executionFailure(final TelephonyFeatureEvent event)
		{
			Log.i(LOG_TAG, "Outgoing call failure");
			signalFeatureComplete();
			Message msg  = managerHandler.obtainMessage(105, event.getCall().getCallId(), 0);
			managerHandler.sendMessage(msg);
			
			observers.notifyObserver(new INotificationAction<ICallStateObserver>()
			{
				public void execute(ICallStateObserver obs)
				{
					obs.OnCallStateChange(event.getCall().getCallId());
				}
			});
			removeCall(event.getCall().getCallId());
		}

		@Override
		public void executionProgress(final TelephonyFeatureEvent event)
		{
			Log.i(LOG_TAG, "OutListener executionProgress");
			observers.notifyObserver(new INotificationAction<ICallStateObserver>()
			{
				public void execute(ICallStateObserver obs)
				{
					obs.OnCallStateChange(event.getCall().getCallId());
				}
			});

			fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Audio);
			fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Video);

			// A SIP 200 response sends the same handler message as a completed call. A 180 sends
			// message 104 only while audio is not yet active, so ringing does not start again once
			// media is flowing.
			if (event.getStatusCode() == 200) {
				Message msg  = managerHandler.obtainMessage(105, event.getCall().getCallId(), 0);
				managerHandler.sendMessage(msg);
			} else if (event.getStatusCode() == 180 && event.getCall().getAudioMediaStatus() != ICallStateObserver.EMediaStatus.ACTIVE) {
				Message msg = managerHandler.obtainMessage(104, event.getCall().getCallId(), 0);
				managerHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Tracks the call that sent the transfer request (call) and the call that replaces it
	 * (event.getCall()). State changes are reported for both.
	 */
	public class IncomingTransferRequestFeatureListenerImpl implements TelephonyFeatureListener
	{
		private final SyncObservableDelegate<ICallStateObserver> observers;
		private boolean holdCall;
		CallData call;

		public IncomingTransferRequestFeatureListenerImpl(SyncObservableDelegate<ICallStateObserver> observers, CallData call, boolean holdCall)
		{
			this.observers = observers;
			this.holdCall = holdCall;
			this.call = call;
		}

		/**
		 * Can be called after construction. The flag is read only when execution succeeds, so
		 * setting it any time before then still takes effect.
		 */
		public void holdCallAfterConnected()
		{
			holdCall = true;
		}

		@Override
		public void executionSuccess(final TelephonyFeatureEvent event)
		{
			Log.i(LOG_TAG, "IncomingTransferRequest success");
			signalFeatureComplete();
			if (event.getCall() != null)
			{
				Message msg  = managerHandler.obtainMessage(105, event.getCall().getCallId(), 0);
				managerHandler.sendMessage(msg);
				// When the original call was held, the new call is held too, and notifications
				// wait until that hold completes or the call ends.
				if (holdCall)
				{
					Log.i(LOG_TAG, "IncomingTransferRequest success, original call was held, putting the replaced call on hold");
					CallFeatureListener listener = new CallFeatureListener()
					{
			            @Override
			            public void featureCompleted(CallFeatureEvent evt)
			            {
			            	Log.d(LOG_TAG, "Hold feature completed");
			    			observers.notifyObserver(new INotificationAction<ICallStateObserver>()
			    			{
			    				public void execute(ICallStateObserver obs)
			    				{
			    					obs.OnCallStateChange(call.getCallId());
			    					obs.OnCallStateChange(event.getCall().getCallId());
			    				}
			    			});
			    			
			    			fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Audio);
			    			fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Video);
			            }

			            @Override
			            public void callTerminated(CallFeatureEvent evt)
			            {
			            	Log.d(LOG_TAG, "Call being held terminated");
			    			observers.notifyObserver(new INotificationAction<ICallStateObserver>()
			    			{
			    				public void execute(ICallStateObserver obs)
			    				{
			    					obs.OnCallStateChange(call.getCallId());
			    					obs.OnCallStateChange(event.getCall().getCallId());
			    				}
			    			});
			            }
			        };
			        // The hold is requested only after the handler message is queued, so the
			        // notifications above run asynchronously in the listener.
			        CallManager.this.hold(event.getCall().getCallId(), listener);
				}
				else
				{
					observers.notifyObserver(new INotificationAction<ICallStateObserver>()
						{
							public void execute(ICallStateObserver obs)
							{
								obs.OnCallStateChange(event.getCall().getCallId());
								obs.OnCallStateChange(call.getCallId());
							}
						});
	
					fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Audio);
					fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Video);
				}
			}
		}

		@Override
		public void executionFailure(final TelephonyFeatureEvent event)
		{
			Log.i(LOG_TAG, "Transfer replaced call failure");
			// On failure neither call is removed here; observers are only told both states may
			// have changed.
			signalFeatureComplete();
			Message msg  = managerHandler.obtainMessage(105, event.getCall().getCallId(), 0);
			managerHandler.sendMessage(msg);
			observers.notifyObserver(new INotificationAction<ICallStateObserver>()
			{
				public void execute(ICallStateObserver obs)
				{
					obs.OnCallStateChange(call.getCallId());
					obs.OnCallStateChange(event.getCall().getCallId());
				}
			});
		}

		@Override
		public void executionProgress(final TelephonyFeatureEvent event)
		{
			observers.notifyObserver(new INotificationAction<ICallStateObserver>()
				{
					public void execute(ICallStateObserver obs)
					{
						obs.OnCallStateChange(event.getCall().getCallId());
					}
				});
		}
	}


	public enum LicenseState
	{
		ELicenseChecking,
		ELicenseValid,
		ELicenseInvalid,
		ElicenseError,
	}

	private class GlobalCallConversationHandler extends SipConversationHandler.SipConversationHandlerAdapter
	{
		@Override
		public void onConversationMediaChangedEvent(SipConversation conversation,
				Conversation.ConversationEvents.ConversationMediaChangedEvent msg) 
		{
			Log.d(LOG_TAG, "GlobalCallConversationHandler::onConversationMediaChangedEvent");
			// Media events for conversations without tracked call data are logged and ignored.
			CallData callData = getCall(conversation);
			if(null == callData){
				Log.e(LOG_TAG, "GlobalCallConversationHandler::onConversationMediaChangedEvent: absent call data at this conversation");
				return;
			}
			updateCodecInfo(callData, msg.getLocalMediaInfoList());
		}

		@Override
		public void onConversationStateChangedEvent(SipConversation conversation,
				Conversation.ConversationEvents.ConversationStateChangedEvent evt)
		{
			Log.d(LOG_TAG, "GlobalCallConversationHandler::onConversationStateChangedEvent");
			if (evt.getConversationState() == 1040) {
				Message msg  = managerHandler.obtainMessage(105, conversation.handle(), 0);
				managerHandler.sendMessage(msg);

			} else if (evt.getConversationState() == 1020)
			{
				// An untracked conversation gets a temporary early-state CallData only so its
				// audio status can be checked. It is not added to mCalls.
				CallData data = getCall(conversation);
				if (null == data) {
					data = new CallData(conversation.handle(), evt.getRemoteAddress(), evt.getRemoteDisplayName());
					data.setCallState(ICallStateObserver.ECallStates.STATE_EARLY);
				}

				if (data.getAudioMediaStatus() != ICallStateObserver.EMediaStatus.ACTIVE) {
					Message msg  = managerHandler.obtainMessage(104, data.getCallId(), 0);
					managerHandler.sendMessage(msg);
				}
			}

		}
		@Override
		public void onConversationEndedEvent(SipConversation conversation,
				Conversation.ConversationEvents.ConversationEndedEvent msg) {
			Log.d(LOG_TAG, "GlobalCallConversationHandler::onConversationEndedEvent");
			// There is one statistics slot for the manager, so ending any conversation clears it.
			currentConversationStats = null;
			Message message = managerHandler.obtainMessage(105, conversation.handle(), 0);
			managerHandler.sendMessage(message);
		}



		@Override
		public void onConversationStateChangeRequestEvent(
				SipConversation conversation,
				Conversation.ConversationEvents.ConversationStateChangeRequestEvent evt) {
			
		}
		@Override
		public void onConversationMediaChangeRequestEvent(
				SipConversation conversation,
				Conversation.ConversationEvents.ConversationMediaChangeRequestEvent evt) {
			
		}

		@Override
		public void onRedirectRequestEvent(SipConversation conversation,
				Conversation.ConversationEvents.RedirectRequestEvent evt) {
			
		}

		@Override
		public void onTransferRequestEvent(SipConversation conversation,
				Conversation.ConversationEvents.TransferRequestEvent evt) {
			
		}
	}

	private class DefaultCallConversationHandler extends SipConversationHandler.SipConversationHandlerAdapter
	{
		private com.lanvino.common.controller.accounts.Account account;

		DefaultCallConversationHandler(com.lanvino.common.controller.accounts.Account account)
		{
			this.account = account;
		}

	}

	
}
