package com.lanvino.common.sdkwrapper;
import android.os.FileObserver;
import android.os.Message;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.callmonitor.ActiveRichConversation;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.sdkwrapper.telephony.features.ConferenceFeature;
import com.lanvino.common.sdkwrapper.telephony.features.DummyFeature;
import com.lanvino.common.sdkwrapper.telephony.features.OutgoingCallFeature;
import com.lanvino.common.sdkwrapper.telephony.features.ServerConferenceFeature;
import com.lanvino.common.sdkwrapper.telephony.features.SplitFeature;
import com.lanvino.common.sdkwrapper.telephony.features.TelephonyFeature;
import com.lanvino.common.sdkwrapper.telephony.listener.SipCallListener;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipAudio;
import com.rendator.sdk.SipConference;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.SipVideo;
import com.rendator.sdk.android.SipAudioAndroid;
import com.rendator.sdk.android.SipVideoAndroid;
import com.rendator.sdk.handler.SipAccountHandler;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Account;
import com.rendator.sdk.pb.Conversation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CallManager implements IObservable<ICallManagerObserver>, IRegistrationManagerObserver, SipAudioHandler, ISettingsObserver {	
	
	public static final int TX_PKG		= 0;
    public static final int TX_LOSS 	= 1;
    public static final int TX_REORDER 	= 2;
    public static final int TX_JITTER 	= 3;
    public static final int RX_PKG 		= 4;
    public static final int RX_LOSS 	= 5;
    public static final int RX_REORDER 	= 6;
    public static final int RX_JITTER	= 7;
    
    public enum LicenseState {
    	ELicenseChecking,
    	ELicenseValid,
    	ELicenseInvalid,
    	ElicenseError
    }
    
    private static final String LOG_TAG 	= CallManager.class.getSimpleName();
    private static final int dynamicPlTypeStart = 96;
    private static final int dynamicPlTypeEnd = 127;
    

    private static IController mController = null;
    
    private static final int MSG_DISPLAY_MESSAGE = 101;
    private static final int MSG_FEATURE_EXECUTE_MESSAGE = 102;
    private static final int MSG_FEATURE_TERMINATE_MESSAGE = 103;
    private static final int MSG_START_RING_BACK = 104;
    private static final int MSG_STOP_RING_BACK = 105;
    
    private ISettingsCtrlActions settings;
    private static final int FEATURE_TIMEOUT = 16;

	SipCallListener sdkCallListener;
    
    private SipAudio sipAudio;
    private SipVideo sipVideo;

    private SipConversation loopbackConversation;
    private SipAccount loopback_account;

    private SipConference mConference;
    private CallData mLastCallData;
    FileObserver mRecordFileObserver;

    /**
     * sipAudio is assigned only in start, so calling this before start throws a
     * NullPointerException.
     */
    public void destroy() {        
        SdkLog.logArgs();
        sipAudio.removeHandler(this);
		callListeners.clear();
		_stopCallRecordingAll();
    }

    CallRecordings mCallRecordings = new CallRecordings();

    /**
     * Holds at most 5 pending features. addToQueue uses offer, so a sixth feature is refused with
     * false, and nothing is logged, instead of blocking the caller.
     */
    BlockingQueue<TelephonyFeature> featureQueue = new LinkedBlockingQueue<TelephonyFeature>(5);    
    final Lock lock = new ReentrantLock();
    final Condition featureRunning = lock.newCondition();
    FeatureConsumer featureConsumer;
    private TelephonyFeature featureInProgress;
    private HashMap<SipAccount, SipCallListener> callListeners = new HashMap<SipAccount, SipCallListener>();      
	Timer featureMonitorTimer;
	FeatureMonitorTimerTask featureMonitorTimerTask;
    private SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<ICallStateObserver>();
    
    private Conversation.ConversationStatistics conversationStatistics = new Conversation.ConversationStatistics();
    private Conversation.ConversationStatistics currentConversationStats;
    
    private Conversation.JitterBufferStatistics jitterBufferStatistics = new Conversation.JitterBufferStatistics();
    
    
    private enum RingbackStatus {
		NONE,
		STARTED,
		STOPPED
	};
	private String mLastAudioStatus = "";
    private int ringbackHandle;
    private int ringbackCallId;
    private RingbackStatus ringback = RingbackStatus.NONE;
    private boolean mInConference = false;
    private boolean mConferenceSettingUp = false;
    
    private int maxCalls = 2;
    private HashMap<Integer, ActiveRichConversation> mARCMap = new HashMap<Integer, ActiveRichConversation>();
    private final String APPEARANCE_KEYWORD = "appearance";
    
    /**
     * SIP response status codes, used for rejects.
     */
    public static final int STATUS_CODE_OK		   			= 200;
    public static final int STATUS_CODE_MOVED_TEMPORARILY   = 302;
    public static final int STATUS_CODE_BAD_REQUEST         = 400;
    public static final int STATUS_CODE_REQUEST_TIMEOUT     = 408;
    public static final int STATUS_CODE_BUSY_HERE		    = 486;
    public static final int STATUS_CODE_REQUEST_TERMINATED  = 487;
    public static final int STATUS_CODE_RINGING             = 180;
    public static final int STATUS_CODE_BUSY_EVERYWHERE     = 600;
    public static final int STATUS_CODE_NOT_ACCEPTABLE_HERE = 488;    
    public static final int STATUS_CODE_UNSUPPORTED_MEDIA	= 415;
    
    public static final int AUDIOGAIN_MIN_LEVEL = 0;
    public static final int AUDIOGAIN_MAX_LEVEL = 10;
    private int mCurMicrophoneLevel = 0;
    private int mMaxMicrophoneLevel = 0;
    private int mCurSpeakerLevel = 0;
    private int mMaxSpeakerLevel = 0;

    private boolean mLoopbackAccountSdkLicenseChecked = false;
    private LicenseState mLoopbackAccountSdkLicenseState = LicenseState.ELicenseChecking; 

    // re-validates the SDK license whenever the loopback account changes status
    private SipAccountHandler loopbackAccHandler = new SipAccountHandler.SipAccountHandlerAdapter() {
        @Override
        public void onSipAccountStatusChangedEvent(SipAccount account, Account.AccountEvents.AccountStatusChangedEvent msg) {
            validateSdkLicenseForLoopbackAccount();
        }

        @Override
        public void onLicensingError(SipAccount account, Account.AccountEvents.LicensingErrorEvent msg) {
        }
    };

    /**
     * Only conversations whose type is 1200 are configured and accepted; any other new
     * conversation is left as it arrived.
     */
    private SipConversationHandler loopbackConvHandler = new SipConversationHandler.SipConversationHandlerAdapter() {
        @Override
        public void onNewConversationEvent(SipConversation conversation, Conversation.ConversationEvents.NewConversationEvent evt) {
            if (evt.getConversationType() == 1200) {
                SipConversation convo = conversation;
                convo.setMediaEnabled(1, true);
                convo.setMediaEnabled(2, false);
                Conversation.MediaInfo info = new Conversation.MediaInfo();
                info.setMediaDirection(1);
                info.setMediaType(1);
                convo.configureMedia(info);
                convo.accept();
            }
        }

        @Override
        public void onConversationEndedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationEndedEvent evt) {
            Log.i(LOG_TAG, "Loopback: onConversationEndedEvent handle = " + conversation.handle());
        }

        @Override
        public void onAudioDeviceLevelChange(SipConversation conversation, Conversation.ConversationEvents.ConversationAudioDeviceLevelChangeEvent levelEvent) {
            Log.i(LOG_TAG, "Loopback: onAudioDeviceLevelChange handle = " + conversation.handle());
            // The max fields start at 0 and are only ever raised here, so they keep the highest
            // level reported since the manager was created.
            mCurMicrophoneLevel = levelEvent.getInputDeviceLevel();
            mCurSpeakerLevel = levelEvent.getOutputDeviceLevel();
            // keep track of the peak levels seen so far
            if (mCurMicrophoneLevel > mMaxMicrophoneLevel) {
                mMaxMicrophoneLevel = mCurMicrophoneLevel;
            }
            if (mCurSpeakerLevel > mMaxSpeakerLevel) {
                mMaxSpeakerLevel = mCurSpeakerLevel;
            }
        }
    };

    private int mCurGainLevel = -1;
    private ArrayList<CallData> mCalls = new ArrayList<CallData>();
    private ArrayList<SipConversation> mConversations = new ArrayList<SipConversation>();
    private SyncObservableDelegate<ICallManagerObserver> callManagerObservers = new SyncObservableDelegate<ICallManagerObserver>();
    private final RegistrationManager registrationManager;
    private boolean stopped;
    
	public static final int INVALID_CALL_ID = -1;

    public static final int TWO_SECOND_DELAY = 2 * 1000;

	private static boolean gFeatureMusicOnHold = true;
	private static boolean gFeatureSendMusicOnHold = true;
	private static boolean gFeatureNativeCallInterruption = true;
    
	private final ManagerHandler managerHandler;

    /**
     * -1 in ringbackHandle and ringbackCallId means no ringback is active. The manager counts as
     * stopped until start runs.
     */
    CallManager(RegistrationManager registrationManager) {
        this.registrationManager = registrationManager;
        setMusicOnHoldResource();
        ringbackHandle = -1;
        ringbackCallId = -1;
        stopped = true;
        managerHandler = new ManagerHandler(this);
    }

    /**
     * stopped becomes false only after the consumer thread is running and all observers are
     * attached.
     */
    public void start() {
        settings = SipStackManager.getInstance().getSettingsCtrl();
        registrationManager.attachObserver(this);
        sipAudio = SipAudioAndroid.get(PhoneHolder.get());
        sipVideo = SipVideoAndroid.get(PhoneHolder.get());
        sipAudio.addHandler(this);
        featureConsumer = new FeatureConsumer();
        featureConsumer.start();
        settings.attachObserver(this, ESettingGroup.AudioCodecSettings, ESettingGroup.VideoCodecSettings,
                ESettingGroup.CallForwarding, ESettingGroup.LoggingSettings);
        stopped = false;
    }

    /**
     * Order matters. Observers are detached first so no new events arrive. Calls are hung up and
     * given 250 ms before destroy removes the audio handler and the listeners. Then the consumer
     * thread is ended and joined before the queue is cleared. An interrupt only cuts a wait short
     * and is logged. start must have run first, since settings and featureConsumer are set there.
     */
    public void stop() {
        registrationManager.detachObserver(this);
        settings.detachObserver(this);
        hangupAllCalls();
        // give the hangups a moment before tearing down
        try {
            Thread.sleep(250L);
        } catch (InterruptedException ie) {
            Log.w(LOG_TAG, "wait hangupAllCalls(): " + ie.getMessage());
        }
        destroy();
        featureConsumer.end();
        try {
            featureConsumer.join();
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, e.toString());
        }
        featureConsumer = null;
        featureQueue.clear();
        stopped = true;
        Log.i(LOG_TAG, "Stopped");
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setMaxCalls(int max) {
        maxCalls = max;
    }

    
    /**
     * Fires once after a feature starts. If that feature still has no response, termination is
     * sent to managerHandler rather than run on the timer thread. completed is set even when no
     * feature was in progress.
     */
    class FeatureMonitorTimerTask extends TimerTask {
        private boolean completed;        

        boolean isTaskCompleted() {
            return completed;
        }        

		@Override
		public void run() {
			Log.d(LOG_TAG, " FeatureMonitorTask triggered");

			if(featureInProgress != null) {
				if (featureInProgress.responseReceived()) {
					Log.d(LOG_TAG, "FeatureMonitorTask, response received, monitoring stopped"); 
				} else {
					Log.d(LOG_TAG, "FeatureMonitorTask, no response received, terminating the feature "+featureInProgress);					
					Message msg = managerHandler.obtainMessage(MSG_FEATURE_TERMINATE_MESSAGE, 0,0);
					managerHandler.sendMessage(msg);
				} 
			}
			Log.d(LOG_TAG, " FeatureMonitorTask exiting");
			completed = true;			
		}
    }
    
    private int mScaCallHandle; // sca call handle
	private String mScaCallMonitorLine;
	private int mScaBridgeInHandle;
	private int mScaJoinHandle;
	private int mBlfCallHandle;	// blf call handle
	private String mBlfDialogId;	// dialog used for blf call
    
    /**
     * Cancels the monitor timer and its task, clears featureInProgress and wakes one thread
     * waiting on featureRunning. All of this is done while holding the lock, which a ReentrantLock
     * condition requires for signal and which keeps the cleared state consistent for the woken
     * thread.
     */
    private void signalFeatureComplete() {
    	Log.d(LOG_TAG, "Feature "+featureInProgress+ " completed");
		lock.lock();
		try{
			if(featureMonitorTimerTask != null){
				featureMonitorTimerTask.cancel();            
				featureMonitorTimerTask = null;
			}
			if(featureMonitorTimer != null){
				featureMonitorTimer.cancel();
				featureMonitorTimer = null;
			}
			featureInProgress = null;
			
			featureRunning.signal();
		} finally {
			lock.unlock();
		}
    }
   
    FeatureMonitorTimerTask createFeatureMonitorTask() {
    	return new FeatureMonitorTimerTask();
    }
    
    /**
     * Adding a feature returns false when it would run the same feature twice. A feature is
     * blocked while one of the same class is in progress if that one is a conference, split or
     * server conference feature (whatever the call) or targets the same call id; a DummyFeature is
     * never blocked this way. It is also blocked when a queued feature of the same class is a
     * conference or split feature or targets the same call id. Classes are compared by name, so a
     * subclass counts as a different feature.
     */
    private boolean addToQueue(TelephonyFeature feature) {    	
    	// 1. check if we already executing the same type of feature for the same call
    	// Basically we should not execute the same feature on a given callId concurrently    	
    	if ((featureInProgress != null)&&
    			( (featureInProgress instanceof ConferenceFeature ) || 
    	    	  (featureInProgress instanceof SplitFeature)  ||
    	    	  (featureInProgress instanceof ServerConferenceFeature) ||    	    	  
    			(featureInProgress.getCallId() == feature.getCallId()) )&&
    			!(feature instanceof DummyFeature)&&
    			(featureInProgress.getClass().getName().equals(feature.getClass().getName()))  
    		)
    	{
    		            		
    		Log.e(LOG_TAG, "Feature type " + feature + " is currently being executed");
    		return false;
    	}
    	// 2. check if we already have the same type of feature for the same call
    	// Basically we should not queue the same feature concurrently
		for (TelephonyFeature featureInQueue : featureQueue) {
			if(featureInQueue.getClass().getName().equals(feature.getClass().getName()))
				if( ( featureInQueue instanceof ConferenceFeature ) || 
					( featureInQueue instanceof SplitFeature) ||
					( featureInProgress instanceof ServerConferenceFeature) 
					||( featureInQueue.getCallId() == feature.getCallId()) 
				   )
		{
				Log.e(LOG_TAG, "Feature type " + feature + " is already in the queue");
				return false;
			}
		}
		
		// all is fine, just add the feature to the queue
    	return featureQueue.offer(feature);
    }
    
    void fireDisplayMessage(final String message) {
        observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
            @Override
            public void execute(ICallStateObserver a_iCallStateObserver) {
                a_iCallStateObserver.displayMessage(message);
            }
        });
    }

    /**
     * Only the first Registered event for a SipAccount creates its listener; later ones reuse the
     * mapped listener. When the account disallows VoIP over mobile data and the current connection
     * is cellular, that account's calls are ended by nickname.
     */
    @Override
    public void onAccountStatusChanged (
            final com.lanvino.common.controller.accounts.Account account,
            final EAccountStatus a_eAccountStatus,
            int sdkStatus,
            int sipError,
            String sipErrorMessage) {
        
        SipAccount act = registrationManager.getSipAccount(account);
        
        if ((a_eAccountStatus == EAccountStatus.Registered || a_eAccountStatus == EAccountStatus.RegisteredOutboundOnly)
                && sdkStatus != 7
                && account.getLastSdkAccountStatus() != 7
                && act != null) {
            SipCallListener listener = callListeners.get(act);
            	
                if(listener == null){
                    listener = new SipCallListener();
                    SipConversationApi.get(act).addHandler(listener);
                    listener.addDefaultConversationListener(new DefaultCallConversationHandler(account));
                    listener.addGlobalConversationListener(new GlobalCallConversationHandler());
                    callListeners.put(act, listener);
                }
                
				boolean bAllow3gCallsAcc = account.getAllowVoipCallAcc(); //check to allow or disallow incoming and outgoing VOIP calls over mobile network data (only)
            	IConnectivityCtrlObserver.EDataConType eDataConType = ((INetworkCtrlEvents)mController.getNetworkCtrl().getEvents()).getConnectivityCtrl().getConnectionType();
            	
            	if( (!bAllow3gCallsAcc) &&
            		(eDataConType == IConnectivityCtrlObserver.EDataConType.eCell) ){
					Log.d(LOG_TAG, "Hanging up calls on account " + account.getStr(EAccSetting.Nickname)+ 
							" since voip calls are disabled on mobile data");
            		this.hangupCall(account.getStr(EAccSetting.Nickname));
            	}
        } else if (a_eAccountStatus == EAccountStatus.Unregistered || a_eAccountStatus == EAccountStatus.RegistrationFailed) {
        	boolean clearListener = true;
        	// When a-sync hangup happens like call quality going bad, then on de-registration event hangup event is not handled
        	// for calls handled by this account so checking to see if any call of this account exists or not. If not then clear
        	// the call listener but if exists then wait for hangup event to clear the listener
        	List<CallData> list = getCalls();
            if(!list.isEmpty()) {
            	for(CallData call : list){
            		if(call.getAccountNickname().equals(account.getStr(EAccSetting.Nickname))){
            			clearListener = false;
            			break;
            		}
            	}
            }
            if(clearListener){
            	clearCallListener(act);
            }
        } 
    }
    
    
    /**
     * Clearing first unregisters any earlier listener from the SDK, so two handlers for the same
     * account never receive the same events.
     */
    protected void addCallListener(SipAccount act, com.lanvino.common.controller.accounts.Account account){
        clearCallListener(act);
            
        SipCallListener listener = new SipCallListener();
        SipConversationApi.get(act).addHandler(listener);
        listener.addDefaultConversationListener(new DefaultCallConversationHandler(account));
        listener.addGlobalConversationListener(new GlobalCallConversationHandler());
        callListeners.put(act, listener);
    }
    
    /**
     * The in-progress feature is terminated when its call or this account cannot be found, or when
     * the call belongs to this account. An outgoing call feature is cancelled first unless a
     * cancel is already under way. Exceptions are only printed, so the handler is still removed.
     * If there is no listener for act, nothing happens, and no feature is touched.
     */
    private void clearCallListener(SipAccount act){
    	Log.i(LOG_TAG, "Clear Call Listener");
        SipCallListener listener = callListeners.get(act);
        
        if(listener != null){

        	// if the feature being processed is caused by account deregistration
        	// then terminate it
        	if(featureInProgress != null) {
				Log.d(LOG_TAG, "Currently executing feature " + featureInProgress.toString());
        		CallData call = getCall(featureInProgress.getCallId());
        		com.lanvino.common.controller.accounts.Account account = registrationManager.getAccount(act);
				if(call == null || account == null || call.getAccountNickname().equals(account.getStr(EAccSetting.Nickname))){
                 	try {
    					Log.d(LOG_TAG, "Terminating feature "+featureInProgress.toString());
    					if(featureInProgress instanceof OutgoingCallFeature){
                    		OutgoingCallFeature outgoingFeatureInProgress = (OutgoingCallFeature) featureInProgress;
                    		if(!outgoingFeatureInProgress.isCancelInProgress()) {
                    			outgoingFeatureInProgress.cancel();
                    		}
                    	}
						featureInProgress.terminate();
                    } catch (Exception e) {
						e.printStackTrace();
                    }
				}
            }
        	SipConversationApi.get(act).removeHandler(listener);
        	callListeners.remove(act);
            
            listener.removeDefaultConversationListener();
            listener.removeGlobalConversationListener();
        }
    }
    
    public void removeRemoteRenderingSurface() {
    	((IVideoCtrlEvents)mController.getVideoCtrl().getEvents()).destroyRemoteVideoSurface();
    }
       
       /**
        * Ends the conversation of every call in mCalls. The result is always true.
        */
       public boolean hangupAllCalls() {
           SdkLog.logArgs();
           for (CallData call : mCalls) {
			SipConversation conv = getConversation(call.getCallId());
			conv.end();
           }
           return true;
       }
       
    
       public void attachObserver(ICallStateObserver a_observer) {
           SdkLog.logArgs(a_observer);
           observers.attachObserver(a_observer);
       }
    
       public void attachLogObserver(ILogObserver a_observer) {
           SdkLog.logArgs(a_observer);
       }
    
       public void detachLogObserver(ILogObserver a_observer) {
           SdkLog.logArgs(a_observer);
       }

       public void detachObserver(ICallStateObserver a_observer) {
           SdkLog.logArgs(a_observer);
           observers.detachObserver(a_observer);
       }

       /**
        * Ordinals are compared with ECallDispositionMode, so reordering that enum changes the
        * outcome. sendVM rejects with 600, callForward and pushCell redirect to fullUri, and any
        * other ordinal does nothing. The result is always true.
        */
       public boolean callDisposition(int callId, int ordinal, String fullUri) {
           SdkLog.logArgs(callId, ordinal, fullUri);
           SipConversation conv = getConversation(callId);
           if (ordinal == ECallDispositionMode.sendVM.ordinal()) {
        	   conv.reject(CallManager.STATUS_CODE_BUSY_EVERYWHERE);
           } else if (ordinal == ECallDispositionMode.callForward.ordinal() || ordinal == ECallDispositionMode.pushCell.ordinal()) {
        	   conv.redirect(fullUri, "Redirection;cause=5;text=\"Forward immediate\"");
           }
           return true;
       }

       public void hangupCallBusy(int callId) {
           getConversation(callId).reject();
       }

       public void hangupCallByCode(int callId, int statusCode) {
           getConversation(callId).reject(statusCode);
       }
       
       /**
        * Matches calls by account nickname, so this ends every call on that account. A call with
        * no conversation is skipped.
        */
       public void hangupCall(String aCallNickname) {
    	   for (CallData call : mCalls) {
 			if(call.getAccountNickname().equals(aCallNickname)) {
 				SipConversation conversation = getConversation(call.getCallId());
 				if(conversation != null){
 					conversation.end();
 				}
 			}
    	   }
       }

}
