/*
 * Drives SIP calls on top of the SDK and turns SDK conversation events into CallData changes and
 * observer notifications. It keeps two parallel lists, one of CallData and one of SipConversation,
 * matched by conversation handle. Call operations such as dial, hold, resume, transfer, conference
 * and hangup are wrapped as TelephonyFeature objects in a bounded queue. A FeatureConsumer thread
 * takes one at a time and posts it to ManagerHandler, which executes it under a timeout watchdog;
 * the thread then waits until signalFeatureComplete clears featureInProgress. start() must run
 * before any call operation, since it loads the settings and audio objects they use.
 */
package com.lanvino.common.sdkwrapper;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.support.v4.os.BuildCompat;
import android.support.v4.os.UserManagerCompat;
import android.text.TextUtils;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.callmonitor.ActiveRichConversation;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.ENativeCallInterruption;
import com.lanvino.common.controller.settings.branding.ERingbackToneType;
import com.lanvino.common.controller.settings.branding.EVideoQualityLevel;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.features.CancelFeature;
import com.lanvino.common.sdkwrapper.telephony.features.ConferenceFeature;
import com.lanvino.common.sdkwrapper.telephony.features.DummyFeature;
import com.lanvino.common.sdkwrapper.telephony.features.HoldFeature;
import com.lanvino.common.sdkwrapper.telephony.features.IncomingTransferRequestFeature;
import com.lanvino.common.sdkwrapper.telephony.features.OutgoingCallFeature;
import com.lanvino.common.sdkwrapper.telephony.features.OutgoingIntercomCallFeature;
import com.lanvino.common.sdkwrapper.telephony.features.ResumeFeature;
import com.lanvino.common.sdkwrapper.telephony.features.ServerConferenceFeature;
import com.lanvino.common.sdkwrapper.telephony.features.SplitFeature;
import com.lanvino.common.sdkwrapper.telephony.features.TelephonyFeature;
import com.lanvino.common.sdkwrapper.telephony.features.TransferFeature;
import com.lanvino.common.sdkwrapper.telephony.filter.SipCallEventFilter;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.sdkwrapper.telephony.listener.SipCallListener;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Stopwatch;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.device.Device;
import com.rendator.sdk.CpLicensing;
import com.rendator.sdk.CpLicensingApi;
import com.rendator.sdk.CpRecording;
import com.rendator.sdk.CpRecordingApi;
import com.rendator.sdk.MediaManager;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipAccountApi;
import com.rendator.sdk.SipAudio;
import com.rendator.sdk.SipConference;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.SipVideo;
import com.rendator.sdk.android.SipAudioAndroid;
import com.rendator.sdk.android.SipVideoAndroid;
import com.rendator.sdk.handler.CpLicensingHandler;
import com.rendator.sdk.handler.SipAccountHandler;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Account;
import com.rendator.sdk.pb.Audio;
import com.rendator.sdk.pb.Conversation;
import com.rendator.sdk.pb.Licensing;
import com.rendator.sdk.pb.Video;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Wraps SDK call operations (dial, hold, resume and codec setup). It also keeps handles for BLF,
 * SCA and active rich conversations.
 *
 * Wraps call and conversation bookkeeping for the SDK, the loopback audio test, and video and
 * media changes on calls. Call IDs are expected to equal SIP conversation handles, and lookups by
 * either rely on this.
 */
public class CallManager implements IObservable<ICallManagerObserver>, IRegistrationManagerObserver, SipAudioHandler, ISettingsObserver {	
	
	/**
	 * Fixed positions 0 to 7: the first four are the TX figures and the last four the RX figures,
	 * each group in the order packets, loss, reorder, jitter.
	 */
	public static final int TX_PKG		= 0;
    public static final int TX_LOSS 	= 1;
    public static final int TX_REORDER 	= 2;
    public static final int TX_JITTER 	= 3;
    public static final int RX_PKG 		= 4;
    public static final int RX_LOSS 	= 5;
    public static final int RX_REORDER 	= 6;
    public static final int RX_JITTER	= 7;
    
    /**
     * Result of the license check started by validateSdkLicenseForLoopbackAccount. It stays
     * ELicenseChecking until a licensing callback, or the early exit for a null account entry,
     * replaces it; getLoopbackAccountSdkLicenseState only reads it.
     */
    public enum LicenseState {
    	ELicenseChecking,
    	ELicenseValid,
    	ELicenseInvalid,
    	ElicenseError
    }
    
    private static final String LOG_TAG 	= CallManager.class.getSimpleName();
    /**
     * Inclusive range of payload types that a configured override may use.
     * allowPayloadTypeOverride refuses any value outside it, so a setting of 95 or 128 leaves the
     * SDK's own payload type in place.
     */
    private static final int dynamicPlTypeStart = 96;
    private static final int dynamicPlTypeEnd = 127;

    /**
     * Shared by every instance and set only through setController. The network, phone, presence,
     * settings and video controllers are all reached through it, so it must be set before calls
     * are handled or an incoming call is processed.
     */
    private static IController mController = null;
    
    /**
     * Message codes for ManagerHandler.handleMessage. Each is posted from a callback, timer or
     * consumer thread so that the matching work runs on the handler's thread instead.
     */
    private static final int MSG_DISPLAY_MESSAGE = 101;
    private static final int MSG_FEATURE_EXECUTE_MESSAGE = 102;
    private static final int MSG_FEATURE_TERMINATE_MESSAGE = 103;
    private static final int MSG_START_RING_BACK = 104;
    private static final int MSG_STOP_RING_BACK = 105;
    
    /**
     * Null until start() runs. Nearly every call path reads it, so no call operation, codec setup
     * or incoming call can be handled by a manager that was never started.
     */
    private ISettingsCtrlActions settings;
    private static final int FEATURE_TIMEOUT = 16;

	SipCallListener sdkCallListener;
    
    private SipAudio sipAudio;
    private SipVideo sipVideo;

    /**
     * Non-null only while the loopback audio test runs. stopAudioTest ends it and sets it back to
     * null, and startAudioTest stops any earlier test before it creates a new one.
     */
    private SipConversation loopbackConversation;
    /**
     * Created once, on the first audio test, and then kept for later tests; each test enables it
     * and stopAudioTest disables it again.
     */
    private SipAccount loopback_account;

    /**
     * Conference object of the most recent server conference feature. hangupCall and the transfer
     * listeners compare its handle with a call id to reset mInConference, and a later
     * connectServerConference joins it while mInConference is set.
     */
    private SipConference mConference;

    private CallData mLastCallData; // Keep last dataset, if call is deleted and statistics are requested after

    /**
     * Watches the temp file of the most recently started recording. stopCallRecording stops this
     * watch first, whatever call it is called for.
     */
    FileObserver mRecordFileObserver;

    /**
     * Undoes start(): it detaches the audio handler, forgets the per-account call listeners and
     * destroys every call recorder. It uses sipAudio, so it may only run after start(); stop()
     * calls it after hanging up.
     */
    public void destroy() {        
        SdkLog.logArgs();
        sipAudio.removeHandler(this);
		callListeners.clear();
		_stopCallRecordingAll();
    }

    /**
     * Descriptors of the active call recordings, each tying one or two call ids to an SDK
     * recording handle and to its paused and auto-resume flags.
     */
    CallRecordings mCallRecordings = new CallRecordings(); // list of call recordings

    /**
     * Holds at most five waiting features. Once full, offer() returns false and addToQueue reports
     * the feature as refused instead of blocking the caller.
     */
    BlockingQueue<TelephonyFeature> featureQueue = new LinkedBlockingQueue<TelephonyFeature>(5);    
    /**
     * The lock guards the consumer's wait on featureInProgress. FeatureConsumer awaits
     * featureRunning while a feature runs; signalFeatureComplete and FeatureConsumer.end signal
     * it.
     */
    final Lock lock = new ReentrantLock();         
    final Condition featureRunning = lock.newCondition();
    FeatureConsumer featureConsumer;
    /**
     * The feature currently owned by the queue. FeatureConsumer sets it from take(), and only
     * signalFeatureComplete clears it, so each feature listener must call that on success and on
     * failure, or the consumer keeps waiting and no queued feature runs.
     */
    private TelephonyFeature featureInProgress;
    /**
     * One SipCallListener per SDK account, created when the account registers and removed by
     * clearCallListener. addConversationListener and removeConversationListener expect an entry
     * for their account.
     */
    private HashMap<SipAccount, SipCallListener> callListeners = new HashMap<SipAccount, SipCallListener>();      
	/**
	 * Timeout watchdog for featureInProgress. ManagerHandler creates the timer and task after each
	 * execute(), signalFeatureComplete cancels and nulls both, and hangupCall may restart them for
	 * a cancelled outgoing call.
	 */
	Timer featureMonitorTimer;
	FeatureMonitorTimerTask featureMonitorTimerTask;
    /**
     * Observers of per-call state, transfer status, display messages and recording-file deletion.
     * ICallManagerObserver listeners are kept separately in callManagerObservers.
     */
    private SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<ICallStateObserver>();

    /**
     * One statistics object for the whole manager, replaced by every statistics update from any
     * conversation, so getCallStatistics reports whichever conversation updated last.
     */
    private Conversation.ConversationStatistics conversationStatistics = new Conversation.ConversationStatistics();
    /**
     * The previous statistics update, kept so the next update can inherit its video data.
     * Conversation-ended events set it to null, so a new call starts without history.
     */
    private Conversation.ConversationStatistics currentConversationStats;
    
    /**
     * Jitter-buffer figures taken from the same update as conversationStatistics;
     * getCallStatistics reads the first audio channel for the JB length line.
     */
    private Conversation.JitterBufferStatistics jitterBufferStatistics = new Conversation.JitterBufferStatistics();
    
    
    /**
     * Ringback life cycle. Each new OutgoingCallFeatureListenerImpl resets it to NONE,
     * startRingback sets STARTED and stopRingback sets STOPPED.
     */
    private enum RingbackStatus {
		NONE,
		STARTED,
		STOPPED
	};
	/**
	 * Audio pipeline line of the statistics text, saved while the call is live so the same line
	 * can head the statistics after the call has ended and the settings may have changed.
	 */
	private String mLastAudioStatus = "";
    /**
     * Sound handle of the playing ringback, -1 when none; stopRingback uses it to stop the sound
     * and then resets it.
     */
    private int ringbackHandle;
    /**
     * Call whose ringback is playing, -1 when none; stopRingback ignores requests for any other
     * call id.
     */
    private int ringbackCallId;
    private RingbackStatus ringback = RingbackStatus.NONE;
    /**
     * mInConference is set once a server conference feature can execute and cleared on its
     * failure, or when the conference call is hung up or transferred. mConferenceSettingUp is true
     * from the start of connectServerConference until its feature succeeds, fails or cannot
     * execute.
     */
    private boolean mInConference = false;
    private boolean mConferenceSettingUp = false;
    
    /**
     * Limit checked after the new call is already in mCalls, so with the default 2 a call that
     * arrives while two calls exist makes 3 and is rejected. setMaxCalls changes it.
     */
    private int maxCalls = 2;

    
    
    /**
     * Active rich conversations keyed by conversation handle. Entries come from
     * FeatureSharedCallAppearance new-conversation events and from state changes of the
     * mScaCallHandle conversation.
     */
    private HashMap<Integer , ActiveRichConversation> mARCMap = new HashMap<Integer, ActiveRichConversation>();
    private final String APPEARANCE_KEYWORD = "appearance";
    
    /**
     * SIP response codes used to reject calls and to fill CallData status codes; 180 and 200 also
     * steer ringback in the outgoing-call listener.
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
    /**
     * Latest and peak device levels, fed by both level events. The peaks only ever grow, since
     * nothing in this class lowers them.
     */
    private int mCurMicrophoneLevel = 0;
    private int mMaxMicrophoneLevel = 0;
    private int mCurSpeakerLevel = 0;
    private int mMaxSpeakerLevel = 0;

    /**
     * Once true, validateSdkLicenseForLoopbackAccount returns at once, so the license is checked
     * at most once per manager unless the account loop exits early.
     */
    private boolean mLoopbackAccountSdkLicenseChecked = false;
    private LicenseState mLoopbackAccountSdkLicenseState = LicenseState.ELicenseChecking; 

    // re-validates the SDK license whenever the loopback account changes status
    private SipAccountHandler loopbackAccHandler = new SipAccountHandler.SipAccountHandlerAdapter() {
        @Override
        public void onSipAccountStatusChangedEvent(SipAccount account, Account.AccountEvents.AccountStatusChangedEvent msg) {
            // Fires on every status change of the loopback account; after the first full run the
            // check returns immediately.
            validateSdkLicenseForLoopbackAccount();
        }

        @Override
        public void onLicensingError(SipAccount account, Account.AccountEvents.LicensingErrorEvent msg) {
        }
    };

    /**
     * Answers any new loopback-account conversation of type 1200 with audio enabled, video
     * disabled and media direction 1, without user action. Conversations of other types are left
     * unanswered.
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
            // Same peak tracking as onAudioDeviceLevelChangeEvent, fed during the loopback test so
            // the level getters reflect the test call.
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

    /**
     * -1 means the mic gain has not been read yet. getCurrentTxLevel reads it once from the sound
     * manager, and setTxLevel keeps it current afterwards.
     */
    private int mCurGainLevel = -1;
    /**
     * mCalls and mConversations are parallel lists. addCall appends to both, removeCall drops the
     * matching entry from both, and lookups match CallData.getCallId() against
     * SipConversation.handle().
     */
    private ArrayList<CallData> mCalls = new ArrayList<CallData>();
    private ArrayList<SipConversation> mConversations = new ArrayList<SipConversation>();
    /**
     * ICallManagerObserver listeners for call list, media status, statistics and rich-conversation
     * changes; the IObservable methods near the end of the class use it.
     */
    private SyncObservableDelegate<ICallManagerObserver> callManagerObservers = new SyncObservableDelegate<ICallManagerObserver>();

	// for SDK calls
	private final RegistrationManager registrationManager;
    /**
     * True before start() and again after stop() finishes.
     */
    private boolean stopped;
    
	/**
	 * Value that means no call; dial returns the same -1 literal on failure.
	 */
	public static final int INVALID_CALL_ID = -1;

    public static final int TWO_SECOND_DELAY = 2 * 1000;

	/**
	 * Static switches checked before hold-sound work: gFeatureMusicOnHold gates the asset copying
	 * done in the constructor, and the other two gate advisePlayerOnHoldStart and
	 * advisePlayerOnHoldStop.
	 */
	private static boolean gFeatureMusicOnHold = true;

    // play MoH
    private static boolean gFeatureSendMusicOnHold = true;

    // native call interruption
    private static boolean gFeatureNativeCallInterruption = true;
    
	/**
	 * Created in the constructor with Handler's default constructor, so it posts to the Looper of
	 * the thread that builds the CallManager. All MSG_ codes, the auto-answer delay and ringback
	 * changes run on that thread.
	 */
	private final ManagerHandler managerHandler;

    /**
     * The RegistrationManager supplies SDK accounts and their app accounts. Construction copies
     * the hold sound assets into app storage at once, sets both ringback sentinels to -1 and
     * leaves the manager stopped until start().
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
     * Order matters: settings and the audio and video objects are loaded before the settings
     * observer is attached, because onSettingsChanged reconfigures codecs through settings,
     * sipAudio and sipVideo. The consumer thread starts before stopped is cleared.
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
     * Teardown order: observers are detached first so no new account or setting events arrive,
     * every conversation is ended, and after a 250 ms pause destroy() releases listeners and
     * recorders. Only then is the consumer thread told to end and joined, and leftover queued
     * features are dropped.
     */
    public void stop() {
        registrationManager.detachObserver(this);
        settings.detachObserver(this);
        hangupAllCalls();
        // give the hangups a moment before tearing down
        try {
            // The sleep only delays; it does not wait for the ended events of the hung-up calls.
            Thread.sleep(250L);
        } catch (InterruptedException ie) {
            Log.w(LOG_TAG, "wait hangupAllCalls(): " + ie.getMessage());
        }
        destroy();
        // end() wakes the consumer and, if needed, queues a DummyFeature so take() returns; join()
        // then waits for run() to exit.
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

    /**
     * Takes effect for the next incoming call of type 1200.
     */
    public void setMaxCalls(int max) {
        maxCalls = max;
    }

    
    /**
     * Timer task for the watchdog. It runs once on the Timer's thread and, if the running feature
     * still has no response, posts MSG_FEATURE_TERMINATE_MESSAGE so terminate() runs on the
     * handler's thread. completed is set at the end of every run, response or not.
     */
    class FeatureMonitorTimerTask extends TimerTask {
        private boolean completed;        

        /**
         * hangupCall uses this to see whether the watchdog has already fired and must be
         * rescheduled.
         */
        boolean isTaskCompleted() {
            return completed;
        }

        @Override
        public void run()
        {
            Log.d(LOG_TAG, " FeatureMonitorTask triggered");
            
            // The feature may already have been cleared by signalFeatureComplete between
            // scheduling and now; then nothing is terminated.
            if(featureInProgress != null)
            {
                boolean response = featureInProgress.responseReceived();
                if(response)
                {
                    Log.d(LOG_TAG, "FeatureMonitorTask, response received, monitoring stopped");
                }
                else
                {
                    Log.d(LOG_TAG, "FeatureMonitorTask, no response received, terminating the feature "+featureInProgress);

                    Message msg = managerHandler.obtainMessage(MSG_FEATURE_TERMINATE_MESSAGE, 0, 0);
                    managerHandler.sendMessage(msg);
                }

            }
            Log.d(LOG_TAG, " FeatureMonitorTask exiting");
            completed = true;

        }
    }
    
    private  int mScaCallHandle;
	private String mScaCallMonitorLine;
	private int mScaBridgeInHandle;
	private int mScaJoinHandle;
	private int mBlfCallHandle;	// blf call handle
	private String mBlfDialogId;	// dialog used for blf call
    
    /**
     * Releases the queue after a feature ends: under the lock it cancels the watchdog task and
     * timer, clears featureInProgress and signals the consumer. Calling it with no feature running
     * only repeats the clearing, and the signal wakes nobody.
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
   
    /**
     * A fresh task is needed for each schedule, because java.util.Timer refuses a TimerTask that
     * was already scheduled or cancelled.
     */
    FeatureMonitorTimerTask createFeatureMonitorTask() {
    	return new FeatureMonitorTimerTask();
    }
    
    /**
     * Adding a feature returns false when it would run the same feature twice. A feature is
     * blocked while one of the same class is in progress if that one is a conference, split or
     * server conference feature (whatever the call) or targets the same call id; a DummyFeature is
     * never blocked this way. It is also blocked when a queued feature of the same class is a
     * conference, split or server conference feature or targets the same call id. Classes are
     * compared by name, so a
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
    		            		
    		// Example: while a HoldFeature for call 7 runs, another HoldFeature for call 7 is
    		// refused here but one for call 8 passes; a second ConferenceFeature is refused
    		// whatever its call id.
    		Log.e(LOG_TAG, "Feature type " + feature + " is currently being executed");
    		return false;
    	}
    	// 2. check if we already have the same type of feature for the same call
    	// Basically we should not queue the same feature concurrently
		for (TelephonyFeature featureInQueue : featureQueue) {
			// Unlike the in-progress check above, this loop has no DummyFeature exception, and it
			// compares against every queued feature. Example: two queued CancelFeatures for call 3
			// cannot coexist, while CancelFeatures for calls 3 and 4 can.
			if(featureInQueue.getClass().getName().equals(feature.getClass().getName()))
				if( ( featureInQueue instanceof ConferenceFeature ) || 
					( featureInQueue instanceof SplitFeature) ||
					( featureInQueue instanceof ServerConferenceFeature) 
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
    
    /**
     * Runs on the handler's thread through MSG_DISPLAY_MESSAGE; the text may be null when the
     * message carried no bundle.
     */
    void fireDisplayMessage(final String message) {
        observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
            @Override
            public void execute(ICallStateObserver a_iCallStateObserver) {
                a_iCallStateObserver.displayMessage(message);
            }
        });
    }

    @Override
    public void onAccountStatusChanged (
            final com.lanvino.common.controller.accounts.Account account,
            final EAccountStatus a_eAccountStatus,
            int sdkStatus,
            int sipError,
            String sipErrorMessage) {
        
        // The SDK account may be unknown. The registered branch then does nothing, and the
        // unregistered branch passes null on to clearCallListener, which finds no listener for it.
        SipAccount act = registrationManager.getSipAccount(account);
        
        if ((a_eAccountStatus == EAccountStatus.Registered || a_eAccountStatus == EAccountStatus.RegisteredOutboundOnly)
                && sdkStatus != 7
                && account.getLastSdkAccountStatus() != 7
                && act != null) {
            // Reuses an existing listener, so repeated registration events do not add a second
            // handler to the SDK. An SDK status of 7, now or at the previous event, skips this
            // whole branch.
            SipCallListener listener = callListeners.get(act);
            	
                if(listener == null){
                    listener = new SipCallListener();
                    SipConversationApi.get(act).addHandler(listener);
                    listener.addDefaultConversationListener(new DefaultCallConversationHandler(account));
                    listener.addGlobalConversationListener(new GlobalCallConversationHandler());
                    callListeners.put(act, listener);
                }
                
				boolean bAllow3gCallsAcc = account.getAllowVoipCallAcc(); //check to allow or disallow incoming and outgoing VOIP calls over mobile network data (only)
            	// On cellular data with VoIP disallowed for this account, every call of the
            	// account is ended through hangupCall(String), which ends conversations directly
            	// instead of queueing CancelFeatures.
            	IConnectivityCtrlObserver.EDataConType eDataConType = mController.getNetworkCtrl().getEvents().getConnectivityCtrl().getConnectionType();
            	
            	if( (!bAllow3gCallsAcc) &&
            		(eDataConType == IConnectivityCtrlObserver.EDataConType.eCell) ){
					Log.d(LOG_TAG, "Hanging up calls on account " + account.getStr(EAccSetting.Nickname)+ 
							" since voip calls are disabled on mobile data");
            		this.hangupCall(account.getStr(EAccSetting.Nickname));
            	}
        } else if (a_eAccountStatus == EAccountStatus.Unregistered || a_eAccountStatus == EAccountStatus.RegistrationFailed) {
        	// Example: account A unregisters while a call on A is still listed; clearListener
        	// becomes false and the listener stays registered. Only a later Unregistered or
        	// RegistrationFailed event with no call of A left, or addCallListener, removes it.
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
     * Always replaces: any existing listener for the account is removed first, which may also
     * terminate a running feature of that account. A fresh listener with default and global
     * handlers is then installed and recorded.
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
     * Removes the account's listener from the SDK and from callListeners. If a feature is running
     * for a call of this account, or its call or account cannot be found, that feature is
     * terminated first; an outgoing call is also cancelled unless a cancel is already under way.
     * Any exception there is printed and removal goes on.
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
    	mController.getVideoCtrl().getEvents().destroyRemoteVideoSurface();
    }
       
       /**
        * Ends every listed conversation directly, bypassing the feature queue, and always returns
        * true. The calls leave mCalls later, when their ended events are handled.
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
        * ordinal is an ECallDispositionMode ordinal: sendVM rejects with 600, callForward and
        * pushCell redirect to fullUri with a fixed reason text, and any other value does nothing.
        * The result is always true.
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

       /**
        * Rejects with the SDK's default code, not with an explicit 486 as the call-waiting and
        * max-calls paths do.
        */
       public void hangupCallBusy(int callId) {
           getConversation(callId).reject();
       }

       public void hangupCallByCode(int callId, int statusCode) {
           getConversation(callId).reject(statusCode);
       }
       
       /**
        * Ends, without the feature queue, every call whose account nickname equals aCallNickname;
        * calls without a conversation are skipped.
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

    /**
     * Starts looping ringback for callId unless one is already playing, whatever call it belongs
     * to. The tone id follows the RingbackTone setting: UK plays tone:37, EU tone:38 and any other
     * value tone:36, on the phone's current audio output.
     */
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
	
	/**
	 * Stops only the ringback of callId while it is STARTED. Example: ringback started for call 4;
	 * stopRingback(5) logs an incorrect call id and leaves the tone playing, while stopRingback(4)
	 * stops it and resets handle and call id to -1. With handle -1 the status and call id are
	 * reset without stopping a sound.
	 */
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
		
		// Both checks happen before any listener is attached: fewer than two calls, or a feature
		// that cannot execute, returns false without queueing.
		ConferenceFeature lFeature = new ConferenceFeature(this);
		
		if (!lFeature.canExecute() || mCalls.size() < 2) return false;
		
		//Setup callbacks
		lFeature.addListener(new TelephonyFeatureListener() {				
			@Override
			public void executionSuccess(TelephonyFeatureEvent event) {
				Log.i(LOG_TAG, "Calls conferenced successfully");
				signalFeatureComplete();
				
				// Success and failure do the same: release the queue, tell state observers about
				// every call, complete the caller's listener with null, then raise a video media
				// update per call. The copy of mCalls is taken once, so the notification and the
				// media loop walk the same calls.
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

	/**
	 * Joins callId and otherConfCallId in a server conference and returns whether the feature was
	 * queued. The caller's listener gets null on both outcomes; success clears only
	 * mConferenceSettingUp, failure also clears mInConference.
	 */
	public boolean connectServerConference(final int callId, final int otherConfCallId, final CallFeatureListener listener, int confHandle) {		
		Log.i(LOG_TAG, "Conferencing calls " + callId + " " + otherConfCallId);
		
		mConferenceSettingUp = true;
		SipConversation conversation1 = getConversation(callId);
		SipConversation conversation2 = getConversation(otherConfCallId);
		
		ServerConferenceFeature lFeature;
				
		// Three ways to build the feature: join the existing mConference while mInConference is
		// set, otherwise create a conference at the ServerConfURI setting, passing confHandle when
		// it is not -1.
		if(mInConference) {
			Log.d(LOG_TAG, "ServerConferenceFeature in progress, add call to existing conference");
			lFeature = new ServerConferenceFeature(this, mConference, conversation1, conversation2);
		}
		else if(-1==confHandle)
			lFeature = new ServerConferenceFeature(this, settings.getStr(ESetting.ServerConfURI), conversation1, conversation2);
		else
			lFeature = new ServerConferenceFeature(this, settings.getStr(ESetting.ServerConfURI), confHandle, conversation1, conversation2);
		// mConference takes the feature's conference even when canExecute then refuses it.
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

	/**
	 * Same as the four-argument form with confHandle -1, so a new conference is created unless one
	 * is already active.
	 */
	public boolean connectServerConference(int callId, int otherConfCallId, CallFeatureListener listener)
	{
		return connectServerConference(callId, otherConfCallId, listener, -1);
	}
	
	/**
	 * First call in list order whose audio media status is ACTIVE, or null when none is.
	 */
	public CallData getActiveCall() {
		for(CallData call : mCalls)
			if(call.getAudioMediaStatus()==ICallStateObserver.EMediaStatus.ACTIVE)
				return call;

		return null;
	}
	
	/**
	 * Handles new conversations of types 1200 and 1230 from DefaultCallConversationHandler. It
	 * applies, in order, duplicate, call-waiting, codec and encryption checks, then
	 * setup-collision and max-calls rules, and finally auto-answer or replacement before telling
	 * observers.
	 */
	private void onIncomingCall(final com.lanvino.common.controller.accounts.Account account, SipConversation conversation, Conversation.ConversationEvents.NewConversationEvent evt){
		// A second event for a handle already in mCalls, including an Sca or Blf call added just
		// before by the caller, is ignored.
		CallData existingCall = getCall(conversation.handle());
		// Ignore duplicate incoming-call events for the same call
		if(existingCall != null) {
			Log.d(LOG_TAG, "onIncomingCall event is fired more than once for callId: " +  existingCall.getCallId());
			return;
		}

		// Any running loopback test is ended before the incoming call is considered.
		stopAudioTest(ICallManager.AudioCaptureDevice.MIC);

		final EEncryptAudio type = (EEncryptAudio)account.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class);
		boolean forceRejection = false;
		boolean codecMismatch = false;
		boolean secureAudioTypeFound = false;
		boolean secureAudioObligatory = false;
		
		// Only audio entries with media direction 1 count: encryption mode 2 marks secure audio as
		// offered, and a secure-media-required flag makes it obligatory.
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
			// This rule applies to type 1200 only, and to any existing call, held or not.
			Log.d(LOG_TAG, "We are already in a call, and the CallWaiting feature is disabled. Rejecting call.");
			conversation.reject(STATUS_CODE_BUSY_HERE);
			return;
		}

		// Reject the call when codecs do not match
		if(evt.getIsCodecsMismatched() || evt.getisAudioCodecsMismatched()) {
			// Codec mismatch wins over the encryption checks below and leads to a 488 rejection.
			Log.d(LOG_TAG, "Rejecting call because of codec mismatch");
			forceRejection = true;
			codecMismatch = true;				
		}
		
		// Encryption policy: Always rejects unless secure audio was offered, but accepts an empty
		// remote media list; Never rejects only when the remote side requires secure media; other
		// settings accept. Example: Always with one plain audio entry rejects with 415.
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
				conversation.reject(STATUS_CODE_NOT_ACCEPTABLE_HERE);
			}else{
				conversation.reject(STATUS_CODE_UNSUPPORTED_MEDIA);
			}
			return;
		}

		// Intercom 1-to-1 needs the intercom feature, one-to-one intercom and the auto-answer flag
		// together; auto-answer alone gives AutoAnswer, and otherwise the default call type stays.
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
		// Direction 1 marks an incoming call; the Sca and Blf calls built elsewhere in this class
		// use 0.
		lCall.setDirection(1);
		lCall.setCallInfo(evt.getAlertInfoHeader());
		lCall.setSecureMediaAvailable(secureAudioTypeFound);
		lCall.setRemoteMediaInfo(evt.getRemoteMediaInfoList());
		lCall.setRemoteDisplayName(evt.getRemoteDisplayName());
		
		// An intercom call ends every outgoing call (direction 0) that is still calling,
		// connecting, incoming or early, through hangupCall(int), and then goes on to be added
		// itself.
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
				// If any listed call is marked as being replaced, another call still setting up
				// does not block this one.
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
						conversation.reject(STATUS_CODE_BUSY_HERE);
						return;
					}
				}
			}
		}
		
		// The loopback address is answered at once with audio direction 3 and never enters mCalls.
		if (evt.getRemoteAddress().equalsIgnoreCase("sip:loopback@127.0.0.1")){
			Conversation.MediaInfo mediaDescriptor = new Conversation.MediaInfo();
			mediaDescriptor.setMediaDirection(3);
			mediaDescriptor.setMediaType(1);
			conversation.configureMedia(mediaDescriptor);
			conversation.accept();
		} else {
			// The call is listed before the max-calls and mobile-data checks, so mCalls.size()
			// already counts it; a call rejected below stays listed, flagged as rejected.
			addCall(lCall, conversation);

			// Block VoIP calls when 'Disable VoIP Calls' setting is enabled in account settings
			boolean bAllow3gCallsAcc = account.getAllowVoipCallAcc();
			IConnectivityCtrlObserver.EDataConType eDataConType = mController.getNetworkCtrl().getEvents().getConnectivityCtrl().getConnectionType();

			// We only want to apply the 'max-calls' rule to voip calls
			if(evt.getConversationType() == 1200) {
				if(mCalls.size() > maxCalls) {
					// Over the limit, the call is kept only when ForwardCalls is on and a
					// ForwardToNumber is set; otherwise it is rejected with 486. The mobile-data
					// check runs only when the limit is not exceeded.
					if(!settings.getBool(ESetting.ForwardCalls) ||
					   TextUtils.isEmpty(settings.getStr(ESetting.ForwardToNumber))) {
						Log.d(LOG_TAG, "Max calls reached, rejecting call");
						lCall.setCallRejected(true);
						conversation.reject(STATUS_CODE_BUSY_HERE);
						return;
					}
				}
				else if (!bAllow3gCallsAcc && eDataConType == IConnectivityCtrlObserver.EDataConType.eCell){
					Log.d(LOG_TAG, "Voip call received on mobile data when 'Disable VoIP Calls' is enabled in account settings, rejecting call");
					lCall.setCallRejected(true);
					conversation.reject(STATUS_CODE_BUSY_HERE);
					return;
				}
			}

			// Auto-answer is posted to the handler with a 2000 ms delay and then accepted through
			// the phone controller, not by accepting the conversation here.
			final IPhoneCtrlEvents phoneController = mController.getPhoneCtrl().getEvents();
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
				// Type 1230 replaces an existing call: that call is flagged as being replaced, and
				// this one starts CONFIRMED with the old call's direction and is answered at once
				// with audio encryption taken from the account. Observers are told about the new
				// call only in the else branch.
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
		// Auto-answer needs all of: presence not do-not-disturb (or no presence), no other call
		// (the new call is already in mCalls, so size 1 passes and 2 fails), no native call,
		// forwarding off and a type other than 1230.
		Presence myPresence = mController.getPresenceCtrl().getEvents().getPresence();
		return (myPresence == null || myPresence.getStatus()!=Presence.EPresenceStatus.eDoNotDisturb) &&
				!(mCalls.size() > 1) &&
               !phoneController.isNativeCallInProgress() &&
               !settings.getBool(ESetting.ForwardCalls) &&
               event.getConversationType() != 1230;
	}

	/**
	 * Returns the new call's id, which is its conversation handle, or -1. It refuses to dial while
	 * any feature runs, a stricter rule than addToQueue. The id is returned once the feature is
	 * queued, before the call is started on the handler's thread.
	 */
	public int dial(final String lOutUri, String username, boolean doOfferVideo, CallData.ECallType callType, CallData.ECallType macroCallType) {
		Log.d(LOG_TAG, "dial " + lOutUri + " using acc : " + username + " video : " + doOfferVideo);
		if(featureInProgress != null) {
			Log.e(LOG_TAG, "There is a feature in progress "+featureInProgress);
			return -1;
		}
		
		SipAccount account = registrationManager.getSipAccount(username);
		if(account == null) {
			return -1;
		}

		// Codecs are reconfigured for the current network and the dialling account before every
		// outgoing call, since the enabled set depends on both.
		configureCodecs(Utils.isWifiConnected(), registrationManager.getAccount(account));
		// encryption setting of the account for the outgoing call
		com.lanvino.common.controller.accounts.Account userAccount = registrationManager.getAccount(account);
        final EEncryptAudio type = (EEncryptAudio) userAccount.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class);

		OutgoingCallFeature call = null;
		// An explicit intercom macro type is trusted; otherwise isIntercomNumber classifies the
		// URI and its result replaces macroCallType.
		if(macroCallType == CallData.ECallType.INTERCOM_1TO1 || macroCallType == CallData.ECallType.INTERCOM_1TOMANY) {
			// We know absolutely that current call is intercom call: just make an instance
            call = new OutgoingIntercomCallFeature(this, username, lOutUri, type, false, macroCallType);
		} else { // It's undefined whether current call is intercom or regular: ask special checker
			macroCallType = OutgoingIntercomCallFeature.isIntercomNumber(settings, lOutUri);
            if (macroCallType == CallData.ECallType.INTERCOM_1TO1 || macroCallType == CallData.ECallType.INTERCOM_1TOMANY) {
                call = new OutgoingIntercomCallFeature(this, username, lOutUri, type, false, macroCallType);
            } else {
                call = new OutgoingCallFeature(this, username, lOutUri, type, doOfferVideo);
            }
        }

		// canExecute is checked now and again on the handler's thread when the feature comes off
		// the queue.
		if(call.canExecute()) {
            Log.i(LOG_TAG, "Outgoing call feature is " + call);
			call.addListener(new OutgoingCallFeatureListenerImpl(observers));
			call.setSipAccount(account, callType);
            int newHandle = call.getNewCallId();

			try {
				// Only a queued feature returns the handle; a full queue or a duplicate falls
				// through to -1.
				if(addToQueue(call)) {
                    return newHandle;
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Unable to dial, "+e.toString());
			}
		}  else {
            Log.e(LOG_TAG, "Cannot make a call, feature in progress = "+featureInProgress );
        }
		return -1;
	}

	/**
	 * Queues a HoldFeature for callId and returns whether it was queued; an unknown call returns
	 * false. The caller's listener hears success only when the event's call matches callId, but
	 * always hears failure, as a 400 event.
	 */
	public boolean hold(final int callId, final CallFeatureListener listener) {
		Log.i(LOG_TAG, "Holding call "+callId);
		boolean added = false;
		SipConversation conv = getConversation(callId);
		if(conv != null) {
			// The hold player is prepared before the feature exists, so the change is applied even
			// when the feature is then refused.
			advisePlayerOnHoldPrepStart();

	        HoldFeature holdFeature = new HoldFeature(this, conv);
			if(!holdFeature.canExecute()) {
				Log.e(LOG_TAG, "Cannot execute hold on callid "+callId);
			} else {
				holdFeature.addListener(new TelephonyFeatureListener() {
					final int holdCallId = callId;
					
					@Override
					public void executionSuccess(final TelephonyFeatureEvent event) {
						signalFeatureComplete();
						if(event.getCall().getCallId() == holdCallId) {
							Log.i(LOG_TAG, "Callid "+holdCallId+ " held successfully");
							listener.featureCompleted(null);
						}
						fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Audio);
						fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Video);

						observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
							@Override
							public void execute(ICallStateObserver obs) {
								obs.OnCallStateChange(event.getCall().getCallId());
							}
						});
					}
					
					@Override
					public void executionProgress(TelephonyFeatureEvent event) {
						
					}
					
					@Override
					public void executionFailure(TelephonyFeatureEvent event) {
						signalFeatureComplete();
						CallFeatureEvent callEvent = new CallFeatureEvent(this);
						callEvent.setStatusCode(STATUS_CODE_BAD_REQUEST);
						listener.featureCompleted(callEvent);
					}
				});
				added = addToQueue(holdFeature);
			}
		}
		return added;
	}
	
	/**
	 * Queues a ResumeFeature and returns whether it was queued. The caller's listener gets a 200
	 * event on success and a 400 event on failure, except status 599, which holds the event's call
	 * first and then runs the same resume again.
	 */
	public boolean resume(final int callId, final CallFeatureListener listener) {
		Log.i(LOG_TAG, "Resuming call "+callId);
		boolean added = false;
		SipConversation conv = getConversation(callId);
		if(conv != null) {
			CallData call = getCall(callId);
			// The hold player is restored only when the far end has not put the call on hold.
			if (!call.getRemoteHold()) {
				restoreStateOfPlayerOnHold();
			}

			final ResumeFeature resumeFeature = new ResumeFeature(this, conv);
			if(!resumeFeature.canExecute()) {
				Log.e(LOG_TAG, "Cannot resume the call");
			} else {
				resumeFeature.addListener(new TelephonyFeatureListener() {
					
					@Override
					public void executionSuccess(final TelephonyFeatureEvent event) {
						Log.i(LOG_TAG, "Callid "+callId+ " resumed successfully");
						signalFeatureComplete();
						CallFeatureEvent callEvent = new CallFeatureEvent(this);
						callEvent.setStatusCode(STATUS_CODE_OK);
						listener.featureCompleted(callEvent);
						if (event.getCall() != null) {
							observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
								@Override
								public void execute(ICallStateObserver obs) {
									obs.OnCallStateChange(event.getCall().getCallId());
								}
							});
						}
						fireOnMediaStatusUpdated(callId, ICallManagerObserver.EMediaType.Audio);
						fireOnMediaStatusUpdated(callId, ICallManagerObserver.EMediaType.Video);
					}
					
					@Override
					public void executionProgress(TelephonyFeatureEvent event) {
						
					}
					
					@Override
					public void executionFailure(TelephonyFeatureEvent event) {
						signalFeatureComplete();
						Log.d(LOG_TAG, "Resume failed");
						if(event != null && event.getStatusCode() == 599) {
							// hold the call of the event first, then retry the resume
							final CallData call = event.getCall();
							if(call != null) {
								Log.d(LOG_TAG, "Resume failed for call "+callId);
								// The retry calls resumeFeature.execute() directly from the hold
								// listener, outside the queue and without a new watchdog, once the
								// hold completes or that call ends.
								CallFeatureListener listener = new CallFeatureListener()
								{
									@Override
									public void featureCompleted(CallFeatureEvent evt) {
										Log.d(LOG_TAG, "Hold feature completed, resume call now");
										try {
											resumeFeature.execute();
										} catch (Exception e) {
											Log.e(LOG_TAG, e.toString());
										}
									}

									@Override
									public void callTerminated(CallFeatureEvent evt) {
										Log.d(LOG_TAG, "Call being held terminated, resume call now");
										try {
											resumeFeature.execute();
										} catch (Exception e) {
											Log.e(LOG_TAG, e.toString());
										}
									}
								};
								hold(call.getCallId(), listener);		
							}
						} else {
							Log.d(LOG_TAG, "Resume failed, fire failure");
							CallFeatureEvent callEvent = new CallFeatureEvent(this);
							callEvent.setStatusCode(STATUS_CODE_BAD_REQUEST);
							listener.featureCompleted(callEvent);
						}
					}
				});
				added = addToQueue(resumeFeature);
			}
		}
		return added;
	}
	
	/* 
	 * Get the priority for a specified codec 
	 * Returns a default of 100 (normal priority)
	 */
	int getCodecPriority(ECodecType codec, boolean cell, boolean isAudio)
	{
		// Cell audio reads CodecPrioritiesCell, Wi-Fi audio CodecPrioritiesWifi, and video uses
		// VideoCodecPriorities on either network. Example: G722 mapped to 120 in the chosen map
		// gives 120; a missing map or entry gives 100.
		ESetting eSetting = null;
		if(cell) {
			eSetting = isAudio?ESetting.CodecPrioritiesCell:ESetting.VideoCodecPriorities;
		} else {
			eSetting = isAudio?ESetting.CodecPrioritiesWifi:ESetting.VideoCodecPriorities;
		}
		Map<ECodecType, Integer> codecPriorities = settings.getMap(eSetting, ECodecType.class, Integer.class);
		int priority=100;
		if (null != codecPriorities) {
			Integer iPri=codecPriorities.get(codec);
			if (null!= iPri) {
				priority = iPri;
			}
		}
		return priority;
	}
	
	/**
	 * Video counts as enabled only when the app video feature, the app VideoEnabled setting and
	 * the account's VideoEnabled setting are all on.
	 */
	private void configureCodecs(boolean wifi, final com.lanvino.common.controller.accounts.Account brandAccount) {
		// video disabled at app level or explicitly disabled at account level
		configureCodecs(wifi, 
				settings.checkAppFeature(ESetting.FeatureVideo) && settings.getBool(ESetting.VideoEnabled) && brandAccount.getBool(EAccSetting.VideoEnabled));
	}

	/**
	 * Both callbacks run when the sound and video managers deliver their codec lists, possibly
	 * after this method returns. Each codec gets an enabled state, a priority and a payload type;
	 * codecs the mapping does not know are disabled and keep the SDK's payload type.
	 */
	private void configureCodecs(boolean wifi, final boolean videoEnabled) 
	{
		final Map<ECodecType, Integer> plTypes = settings.getMap(ESetting.CodecPayloadType, ECodecType.class, Integer.class);

		SipStackManager.getInstance().getSoundManager().getCodecs(new SoundManager.AudioCodecCallback() {

			@Override
			public void onCodecsLoaded(List<Audio.AudioCodecInfo> audioCodecInfo) {
				boolean atleastOneAudioCodecSelected = false;
				// SDK default payload types by codec, so allowPayloadTypeOverride can detect a
				// clash with another codec.
				Map<ECodecType, Integer> sdkPlTypes = new EnumMap<ECodecType, Integer>(ECodecType.class);

				for (Audio.AudioCodecInfo codec : audioCodecInfo) {
					ECodecType codecType = TypeMapping.mapCodecType(codec);
					if (codecType != null)
						sdkPlTypes.put(codecType, codec.getPayloadType());
				}

				for(Audio.AudioCodecInfo audioCodec : audioCodecInfo)
				{
					boolean enabled = false;
					ECodecType codecType = TypeMapping.mapCodecType(audioCodec);
					// On CPUs that are not very fast, OPUSFB, SILKHD and SILKWB stay off whatever
					// the settings say, and they do not count towards
					// atleastOneAudioCodecSelected.
					final boolean disableForSlowCpu = !Utils.isVeryFastCPU() && (codecType == ECodecType.OPUSFB || codecType == ECodecType.SILKHD 
							|| codecType == ECodecType.SILKWB);	
					int plType = audioCodec.getPayloadType();
					if(codecType != null) {
						ESetting eSetting = null;
						if(wifi) {
							// Each codec has a Wi-Fi and a cell setting; the current network picks
							// which one enables it.
							eSetting = codecType.getWifiSetting();
						} else {
							eSetting = codecType.getCellSetting();
						}
						enabled = !disableForSlowCpu && settings.getBool(eSetting);
						if(!atleastOneAudioCodecSelected && enabled) {
							atleastOneAudioCodecSelected = true;
						}
						// The configured payload type replaces the SDK's only when it lies in 96
						// to 127 and no other codec already uses it by default.
						if (allowPayloadTypeOverride(codecType, plTypes, sdkPlTypes)) {
							plType = plTypes.get(codecType);
						}
					}
					sipAudio.setCodecEnabled(audioCodec.getId(), enabled);
					sipAudio.setCodecPriority(audioCodec.getId(), getCodecPriority(codecType, !wifi, true));
					sipAudio.setCodecPayloadType(audioCodec.getId(), plType);
				}
		// If not a single audio codec is selected, atleast the default (G711u) must be enabled
				if(!atleastOneAudioCodecSelected) {
					// The fallback enables the first codec whose setting maps back to G711u, with
					// its normal priority, and returns; its payload type was already set in the
					// loop above.
					for(Audio.AudioCodecInfo audioCodec : audioCodecInfo) {
                        ECodecType codecType = TypeMapping.mapCodecType(audioCodec);
						if(codecType != null) {
                            ESetting eSetting = null;
                            if (wifi) {
                                eSetting = codecType.getWifiSetting();
                            } else {
                                eSetting = codecType.getCellSetting();
                            }
                            ECodecType defaultCodecType = ECodecType.getCodecType(eSetting);
							if(defaultCodecType == ECodecType.G711u) {
								Log.d(LOG_TAG, "Adding PCMU as the default codec, since no other codec is selected");
								sipAudio.setCodecEnabled(audioCodec.getId(), true);
								sipAudio.setCodecPriority(audioCodec.getId(), getCodecPriority(codecType, !wifi, true));
								return;
							}
						}
					}
				}
			}
		});

		// Video mirrors the audio pass without a fallback codec. A null quality level counts as
		// Automatic, and hardware acceleration follows the UseHardwareDecoding and
		// UseHardwareEncoding settings for every codec.
		SipStackManager.getInstance().getVideoManager().getCodecs(new VideoManager.VideoCodecCallback() {
			@Override
			public void onCodecsLoaded(List<Video.VideoCodecInfo> videoCodecInfo) {
				Map<ECodecType, Integer> sdkPlTypes = new EnumMap<ECodecType, Integer>(ECodecType.class);
				for (Video.VideoCodecInfo codec : videoCodecInfo) {
					ECodecType codecType = TypeMapping.mapCodecType(codec);
					if (codecType != null)
						sdkPlTypes.put(codecType, codec.getPayloadType());
				}
				EVideoQualityLevel videoQualityLevel = ( EVideoQualityLevel) settings.getEnum( ESetting.VideoQualityLevel, EVideoQualityLevel.class);
				if (videoQualityLevel == null) {
					videoQualityLevel = EVideoQualityLevel.Automatic;
				}

				for(Video.VideoCodecInfo videoCodec : videoCodecInfo)
				{
					boolean enabled = false;
					ECodecType codecType = TypeMapping.mapCodecType(videoCodec);
					int plType = videoCodec.getPayloadType();
					if(codecType != null) {
						ESetting eSetting = null;
						if(wifi) {
							eSetting = codecType.getWifiSetting();
						} else {
							eSetting = codecType.getCellSetting();
						}
						enabled = settings.getBool(eSetting);
						if (allowPayloadTypeOverride(codecType, plTypes, sdkPlTypes)) {
							plType = plTypes.get(codecType);
						}
					}
					// VP8 is disabled on the Samsung Galaxy Tab 4 8.0
					if (codecType == ECodecType.VP8) {
						if (Utils.getDevice().getModel() == Device.EModel.SamsungGalaxyTab4_80) {
							enabled = false;
						}
					}
					// A false videoEnabled switches every video codec off together, whatever its
					// own setting.
					sipVideo.setCodecEnabled(videoCodec.getId(), enabled && videoEnabled);
					sipVideo.setCodecPriority(videoCodec.getId(), getCodecPriority(codecType, !wifi, false));
					sipVideo.setCodecPayloadType(videoCodec.getId(), plType);
					sipVideo.setPreferredResolution(videoCodec.getId(), videoQualityLevel.getIntValue());
					sipVideo.SetCodecDecodingHardwareAccelerationEnabled(videoCodec.getId(), settings.getBool(ESetting.UseHardwareDecoding));
					sipVideo.SetCodecEncodingHardwareAccelerationEnabled(videoCodec.getId(), settings.getBool(ESetting.UseHardwareEncoding));
				}
			}
		});
	}

	/**
	 * Uses the account that owns the conversation together with the current network type.
	 */
	public void configureCodecs(SipConversation conv) {
		com.lanvino.common.controller.accounts.Account userAccount = registrationManager.getAccount(conv.getApi().getAccount());
		configureCodecs(Utils.isWifiConnected(), userAccount);
	}

	/**
	 * Get payload type of required codec and check if we can apply this override at SDK
	 * @param codec - ECodecType of required coded
	 * @param plTypes - payload types for all codecs that are wanted (from settings menu)
	 * @param sdkPlTypes - payload types used by SDK for all codecs by default
	 * @return true if can                                  			
	 */
	private static boolean allowPayloadTypeOverride(ECodecType codec, Map<ECodecType, Integer> plTypes, Map<ECodecType, Integer> sdkPlTypes) {
		// Example: a configured 101 for G722 is allowed if no other SDK codec uses 101 by default;
		// if another codec's SDK default is 101, or the value is 90, the override is refused.
		Integer plType = plTypes.get(codec);
		if (plType == null || plType < dynamicPlTypeStart || plType > dynamicPlTypeEnd) {
			return false;
		}

		for (Map.Entry<ECodecType, Integer> item : sdkPlTypes.entrySet()) {
			// Both used for different codecs
			if (codec != item.getKey() && item.getValue() == plType) {
				return false;
			}
		}

		return true;
	}

	public boolean isVideoEnabled(SipConversation conversation)
	{
		// Besides answering, this reconfigures the conversation's audio and video encryption
		// through SetEncryptionMode whenever the app-level checks pass, so calling it changes the
		// media setup.
		if (conversation == null) {
			Log.e(LOG_TAG, "isVideoEnabled: no conversation");
			return false;
		}

		CallData call = getCall(conversation);
		if (call == null) {
			Log.e(LOG_TAG, "isVideoEnabled: absent call data at this conversation");
			return false;
		}

		// video disabled at app level or explicitly disabled at account level or not applicable in a conference
		boolean videoAllowed = settings.checkAppFeature(ESetting.FeatureVideo) && settings.getBool(ESetting.VideoEnabled) && !call.getInConference();
		if(!videoAllowed)
			return false;

		com.lanvino.common.controller.accounts.Account userAccount = registrationManager.getAccount(conversation.getApi().getAccount());
		SetEncryptionMode(conversation);
		videoAllowed = userAccount.getBool( EAccSetting.VideoEnabled);

		return videoAllowed;
	}

	/** update the audio (type 1) / video (type 2) media status on a media direction change: direction 1 is active, 0, 2, 3 and 4 are inactive */
	private void updateMediaStatus(final CallData call, int mediaType, int mediaDirection) {
		// Direction values other than 0 to 4 and media types other than 1 and 2 leave the call
		// unchanged; active audio also clears remote hold and marks the call CONFIRMED.
		switch (mediaDirection) {
			case 0:
			case 2:
			case 3:
			case 4:
				if (mediaType == 1)
					call.setAudioMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
				else if (mediaType == 2)
					call.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
				break;
			case 1:
				if (mediaType == 1) {
					call.setAudioMediaStatus(ICallStateObserver.EMediaStatus.ACTIVE);
					call.setRemoteHold(false);
          call.setCallState(ICallStateObserver.ECallStates.STATE_CONFIRMED);
                }
				else if (mediaType == 2)
					call.setVideoMediaStatus(ICallStateObserver.EMediaStatus.ACTIVE);
				break;
		}
	}
	// Setters and getters for the non-Bria call variables
	public void setBlfCallHandle(int callHandle) {
		// These handles are matched against new conversations in
		// DefaultCallConversationHandler.onNewConversationEvent, which then lists the conversation
		// as an Sca or Blf call.
		mBlfCallHandle = callHandle;
	}
	public void setBlfDialogId(String callDialogId) {
		mBlfDialogId = callDialogId;
	}
	public void setScaCallHandle(int handle) {
		mScaCallHandle = handle;
	}
	public void setScaJoinHandle(int handle) {
		mScaJoinHandle = handle;
	}
	public void setScaCallMonitorLine(String scaHandle) {
		mScaCallMonitorLine = scaHandle;
	}
	public void setScaBridgeInHandle(int handle) {
		mScaBridgeInHandle = handle;
	}
    
    // Methods to access the active rich conversations map
    public HashMap<Integer, ActiveRichConversation> getARCMap() {
        // Returns the live map, not a copy; callers' changes affect the map used by the
        // conversation handlers.
        return mARCMap;
    }

    public ActiveRichConversation getActiveRichConversation(int callhandle) {
        return mARCMap.get(callhandle);
    }

    public void removeActiveRichConversation(int callhandle) {
        mARCMap.remove(callhandle);
    }

    /**
     * Builds the call's codec label from the first video and first audio entry that pass the
     * filter, joined with " + " in list order, and records both codecs in the analytics data.
     * Example: audio PCMU at 8000 Hz then video VP8 gives "G711u + VP8". Video is never labelled
     * for a conference call.
     */
    public void updateCodecInfo(final CallData cdata, List<Conversation.MediaInfo> activeMedia) {
        boolean audioTypeFound = false;
        boolean videoTypeFound = false;
        StringBuilder builder = new StringBuilder();
        boolean invalidCodec = false;
        for (Conversation.MediaInfo tuple : activeMedia) {
            // skip media that is not active, unless the call is on hold; in a conference, such video is always skipped
            if (tuple.getMediaDirection() != 1
                    && (cdata.getInConference() && tuple.getMediaType() == 2
                    || !cdata.getRemoteHold() && !cdata.getOnHold())) {
                // Example: a held call keeps its audio entry with direction 2, so the label still
                // shows its codec.
                continue;
            }

            // video codec
            if (!videoTypeFound && tuple.getMediaType() == 2
                    && !cdata.getInConference()) {
                if (builder.length() > 0) builder.append(" + ");
                builder.append(tuple.getVideoCodec().getPlname());
                cdata.getAnalyticsData().setVideoCodec(tuple.getVideoCodec().getPlname() + "/" + tuple.getVideoCodec().getMaxFramerate());
                videoTypeFound = true;
                // audio codec
            } else if (!audioTypeFound && tuple.getMediaType() == 1) {
                if (builder.length() > 0) builder.append(" + ");
                builder.append(getAudioCodecName(tuple.getAudioCodec()));
                cdata.getAnalyticsData().setAudioCodec(tuple.getAudioCodec().getPlname() + "/" + tuple.getAudioCodec().getPlfreq());
                audioTypeFound = true;
                // An audio entry with no codec name stops the scan and leaves the previous label
                // in place, so a partial label is not stored.
                if (tuple.getAudioCodec() == null || tuple.getAudioCodec().getPlname().isEmpty()) {
                    invalidCodec = true;
                    break;
                }
            }
        }

        if (!invalidCodec) {
            cdata.setMediaCodec(builder.toString());
        }
    }

	/**
	 * Maps payload name and clock rate to a display name. Examples: PCMA at 8000 gives G711a, SILK
	 * at 24000 gives SILK-SWB, opus at 48000 in any case gives Opus, but opus at 16000 falls
	 * through to "opus16000"; a null codec or empty name gives "No codec".
	 */
	private String getAudioCodecName(Conversation.AudioCodec auCodec) {
		String codecName = "No codec";
		if (auCodec != null && !auCodec.getPlname().isEmpty()) {
			String payloadName = auCodec.getPlname();
			int payloadFreq = auCodec.getPlfreq();
			if (payloadName.equals("PCMU") && payloadFreq == 8000) {
				codecName = "G711u";
			}
			else if (payloadName.equals("PCMA") && payloadFreq == 8000){
				codecName = "G711a";
			}
			else if (payloadName.equals("SILK")){
				if (payloadFreq == 8000){
					codecName = "SILK-NB";
				}
				else if (payloadFreq == 16000) {
					codecName = "SILK-WB";
				}
				else if (payloadFreq == 24000) {
					codecName = "SILK-SWB";
				}
				else{
					codecName = payloadName + payloadFreq;
				}
			}
			else if (payloadName.equals("G722") && payloadFreq == 16000) {
				codecName = "G722";
			}
			else if (payloadName.equals("iLBC") && payloadFreq == 8000) {
				codecName = "iLBC";
			}
			else if (payloadName.equals("G729") && payloadFreq == 8000) {
				codecName = "G729";
			}
			else if (payloadName.equals("GSM") && payloadFreq == 8000) {
				codecName = "GSM";
			}
			else if (payloadName.equals("AMR-WB") && payloadFreq == 16000) {
				codecName = "AMR-WB";
			}
			else if (payloadName.equalsIgnoreCase("opus") && payloadFreq == 48000) {
				codecName = "Opus";
			}
			else if (payloadName.equals("ILBC") && payloadFreq == 8000) {
				codecName = "iLBC";
			}
			else if (payloadName.equalsIgnoreCase("speex")) {
				if (payloadFreq == 8000){
					codecName = "Speex-NB";
				}
				else if (payloadFreq == 16000){
					codecName = "Speex-WB";
				}
				else{
					codecName = payloadName + payloadFreq;
				}
			}
			else{
				codecName = payloadName + payloadFreq;
			}
		}
		return codecName;
	}
	

	/**
	 * When the running feature belongs to this call and is an outgoing call, transfer, incoming
	 * transfer or server conference, that feature is cancelled instead and true is returned.
	 * Otherwise a CancelFeature is queued, and the result says whether it was queued; an unknown
	 * call returns false.
	 */
	public boolean hangupCall(int aCallId) {

		Log.d(LOG_TAG, "hangupCall callid " + aCallId);
		if (featureInProgress != null) {
			Log.d(LOG_TAG, "Currently executing feature " + featureInProgress + " with callid = " + featureInProgress.getCallId());
			if (featureInProgress instanceof OutgoingCallFeature) {
				OutgoingCallFeature outgoingFeatureInProgress = (OutgoingCallFeature)featureInProgress;
				if (outgoingFeatureInProgress.getCallId() == aCallId) {

					if (!outgoingFeatureInProgress.isCancelInProgress()){
						try { 
							// Restart the monitor if it has already finished
							if (featureMonitorTimerTask != null && featureMonitorTimerTask.isTaskCompleted() == true) {
								// The new watchdog waits 6000 ms, shorter than the 16000 ms used
								// at execution, so a cancel that gets no response is terminated
								// sooner.
								featureMonitorTimer = new Timer();
								featureMonitorTimerTask = createFeatureMonitorTask();
								featureMonitorTimer.schedule(featureMonitorTimerTask, 6000L);
								Log.d(LOG_TAG, "Restarting the monitor task");
							}					
							outgoingFeatureInProgress.cancel();
						}
						catch (Exception e) {
							Log.e(LOG_TAG, e.toString());
							return false;
						}
					}

					// The cancel has been requested for the running outgoing call
					return true;
				}
			} else if (featureInProgress instanceof TransferFeature) {
				TransferFeature transferFeatureInProgress = (TransferFeature)featureInProgress;
				if (transferFeatureInProgress.getCallId() == aCallId) {
					try {
						transferFeatureInProgress.cancel();
						return true;
					} catch (Exception e) {
						Log.e(LOG_TAG, e.toString());
						return false;
					}
				}
			} else if (featureInProgress instanceof IncomingTransferRequestFeature) {
				IncomingTransferRequestFeature incomingTransferRequestFeatureInProgress = (IncomingTransferRequestFeature)featureInProgress;
				// An incoming transfer is also cancelled when the call being hung up is the one it
				// replaces.
				if ((incomingTransferRequestFeatureInProgress.getCallId() == aCallId) || (incomingTransferRequestFeatureInProgress.getCallBeingReplacedId() == aCallId)) {
					try {
						incomingTransferRequestFeatureInProgress.cancel();
						return true;
					} catch (Exception e) {
						Log.e(LOG_TAG, e.toString());
						return false;
					}
				}				
			} else if (featureInProgress instanceof ServerConferenceFeature) {
				ServerConferenceFeature transferFeatureInProgress = (ServerConferenceFeature)featureInProgress;
				if (transferFeatureInProgress.getCallId() == aCallId) {
					try {
						transferFeatureInProgress.cancel();
						return true;
					} catch (Exception e) {
						Log.e(LOG_TAG, e.toString());
						return false;
					}
				}				
			}
		}
		
		// If the call is the conference then reset mInConference
		if (mConference != null && aCallId == mConference.handle())  {
			mInConference = false;
		}
		SipConversation conv = getConversation(aCallId);
		TelephonyFeature aFeature = null;

		if (conv == null) {
			Log.d(LOG_TAG, "Unable to find the call to hangup");
		}
		else {
			aFeature = new CancelFeature(this, conv);
			if (aFeature.canExecute()){
				aFeature.addListener(new CancelFeatureListenerImpl(observers));
				return addToQueue(aFeature);
			}
		}
		
		return false;

	}


	/**
	 * Queues a TransferFeature to lOutUri and returns whether it was queued. The caller's listener
	 * gets a 200 event on success and 400 on failure; both outcomes also post a display message
	 * and clear mInConference if the transferred call was the conference.
	 */
	public boolean transferCall(final int aCallId, String lOutUri, final CallFeatureListener listener) {

		Log.d(LOG_TAG, "Transfer callid " + aCallId + " to uri " + lOutUri);

		SipConversation conv = getConversation(aCallId);
		TelephonyFeature aFeature = null;

		if (conv == null) {
			Log.d(LOG_TAG, "Unable to find call to transfer");
		}
		else {
			aFeature = new TransferFeature(this, conv, lOutUri);
			if (aFeature.canExecute()){
				aFeature.addListener(new TelephonyFeatureListener() {

					@Override
					public void executionSuccess(final TelephonyFeatureEvent event) {

						Log.i(LOG_TAG, "Transferred Successfully");
						
						signalFeatureComplete();

						observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
							@Override
							public void execute(ICallStateObserver obs) {
								obs.OnTransferStatus(event.getCall().getCallId(), event.getStatusCode());
								obs.OnCallStateChange(event.getCall().getCallId());
							}
						});


						CallFeatureEvent evt = new CallFeatureEvent(this);
						evt.setStatusCode(STATUS_CODE_OK); // Indicate success
						listener.featureCompleted(evt);


						// If the call is the conference then reset mInConference
						if (mConference != null && event.getCall().getCallId() == mConference.handle())  {
							mInConference = false;
						}
						
						// The message joins two resource strings with a newline; the failure text
						// also appends the SIP status code.
						String message = Utils.getResourceString("tPhoneTabTransferComplete");
						message += "\n";
						message += Utils.getResourceString("tPhoneTabCallSuccess");
						Bundle bdl = new Bundle();
						bdl.putString("message", message);
						
						// Every transfer outcome is posted as MSG_DISPLAY_MESSAGE, with the user
						// text under the "message" key.
						Message msg = managerHandler.obtainMessage(MSG_DISPLAY_MESSAGE, 0, 0);
						msg.setData(bdl);
						managerHandler.sendMessage(msg);
					}

					@Override
					public void executionFailure(final TelephonyFeatureEvent event) {
						Log.i(LOG_TAG, "Transfer failed");
						
						signalFeatureComplete();

						String message = Utils.getResourceString("tPhoneTabTransferComplete");
						message += "\n";
						message += Utils.getResourceString("tPhoneTabCallFailed");
						message += " "+event.getStatusCode();
						Bundle bdl = new Bundle();
						bdl.putString("message", message);
						
						Message msg = managerHandler.obtainMessage(MSG_DISPLAY_MESSAGE, 0, 0);
						msg.setData(bdl);	
						managerHandler.sendMessage(msg);

						observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
							@Override
							public void execute(ICallStateObserver obs) {
								obs.OnTransferStatus(event.getCall().getCallId(), event.getStatusCode());
								obs.OnCallStateChange(event.getCall().getCallId());
							}
						});


						// If the call is the conference then reset mInConference
						if (mConference != null && event.getCall().getCallId() == mConference.handle())  {
							mInConference = false;
						}
						
						CallFeatureEvent evt = new CallFeatureEvent(this);
						evt.setStatusCode(STATUS_CODE_BAD_REQUEST); // Indicate failure
						listener.featureCompleted(evt);
					}

					@Override
					public void executionProgress(final TelephonyFeatureEvent event) {
						Log.i(LOG_TAG, "Transfer in progress " + event.getStatusCode());

						observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
							@Override
							public void execute(ICallStateObserver obs) {
								obs.OnTransferStatus(event.getCall().getCallId(), event.getStatusCode());
							}
						});

					}
				});
				return addToQueue(aFeature);
			}
		}
		
		return false;

	}


	/**
	 * Transfers call 1 to call 2 with TransferFeature's two-conversation form. The result of
	 * addToQueue is dropped, so a refused feature gives no callback. The caller's listener gets
	 * null on both outcomes, and the failure text differs between tablet and phone builds.
	 */
	public void transferWithReplaces(final int aCallId1, final int aCallId2, final CallFeatureListener listener) {

		Log.d(LOG_TAG, "Transfer callid " + aCallId1 + " to callid " + aCallId2);

		SipConversation conv1 = getConversation(aCallId1);
		SipConversation conv2 = getConversation(aCallId2);
		TelephonyFeature aFeature = null;

		if (conv1 == null || conv2 == null) {
			Log.d(LOG_TAG, "Unable to find two calls to transfer");
		}
		else {
			aFeature = new TransferFeature(this, conv1, conv2);
			if (aFeature.canExecute()){

				aFeature.addListener(new TelephonyFeatureListener() {

					@Override
					public void executionSuccess(TelephonyFeatureEvent event) {

						Log.i(LOG_TAG, "Transferred Successfully");

						signalFeatureComplete();
						

						observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
							@Override
							public void execute(ICallStateObserver obs) {
								obs.OnCallStateChange(aCallId2);
								obs.OnCallStateChange(aCallId1);
							}
						});


						listener.featureCompleted(null);

						
						
						String message = Utils.getResourceString("tPhoneTabTransferComplete");
						message += "\n";
						message += Utils.getResourceString("tPhoneTabCallSuccess");
						Bundle bdl = new Bundle();
						bdl.putString("message", message);
						
						Message msg = managerHandler.obtainMessage(MSG_DISPLAY_MESSAGE, 0, 0);
						msg.setData(bdl);	
						managerHandler.sendMessage(msg);
					}

					@Override
					public void executionFailure(final TelephonyFeatureEvent event) {
						Log.i(LOG_TAG, "Transfer failed");
						
						signalFeatureComplete();

						
						String message = Utils.getResourceString("tPhoneTabTransferComplete");
						message += "\n";
						
						if(Utils.isTabletApp()) {
						message += Utils.getResourceString("tPhoneTransferNotPossible");
						}else {
						message += Utils.getResourceString("tPhoneTabTransferNotPossible");
						}
						
						message += " "+event.getStatusCode();
						Bundle bdl = new Bundle();
						bdl.putString("message", message);
						
						Message msg = managerHandler.obtainMessage(MSG_DISPLAY_MESSAGE, 0, 0);
						msg.setData(bdl);	
						managerHandler.sendMessage(msg);

						listener.featureCompleted(null);
						
						observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
							@Override
							public void execute(ICallStateObserver obs) {
								obs.OnTransferStatus(event.getCall().getCallId(), event.getStatusCode());
								obs.OnCallStateChange(aCallId1);
								obs.OnCallStateChange(aCallId2);

							}
						});
					}

					@Override
					public void executionProgress(final TelephonyFeatureEvent event) {
						Log.i(LOG_TAG, "Transfer in progress " + event.getStatusCode());
						observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
							@Override
							public void execute(ICallStateObserver obs) {
								obs.OnTransferStatus(event.getCall().getCallId(), event.getStatusCode());
							}
						});
					}

				});
				addToQueue(aFeature);
			}
		}
	}


	/**
	 * Needs at least two calls. On failure only the queue is released, so the caller's listener is
	 * not called; on success every listed call is reported, reading mCalls at notification time.
	 */
	public void splitConference(final CallFeatureListener listener) {

		if (mCalls.size() < 2) {
			Log.d(LOG_TAG, "Need atleast two calls to split");
		}
		else {
			final SplitFeature aFeature = new SplitFeature(this);
			if (aFeature.canExecute()){
				aFeature.addListener(new TelephonyFeatureListener() {
					@Override
					public void executionSuccess(TelephonyFeatureEvent event) {

						Log.i(LOG_TAG, "Calls split successfully");
						
						signalFeatureComplete();

						observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
							@Override
							public void execute(ICallStateObserver obs) {
								for (CallData call: mCalls ) {
									obs.OnCallStateChange(call.getCallId());
								}
							}
						});


						listener.featureCompleted(null);

					}

					@Override
					public void executionFailure(TelephonyFeatureEvent event) {
						signalFeatureComplete();
					}

					@Override
					public void executionProgress(final TelephonyFeatureEvent event) {
						observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
							@Override
							public void execute(ICallStateObserver obs) {
								obs.OnCallStateChange(event.getCall().getCallId());
							}
						});
					}

				});
				addToQueue(aFeature);
			}
		}
	}


	/**
	 * Plays the given digits as DTMF tones on the call; other characters are skipped.
	 */

	public void sendDtmf(int aCallId, String aDigits, EDtmfType dtmfType) {

		Log.d(LOG_TAG, "SendDtmf for callid " + aCallId + " DTMF string = " + aDigits + " DTMF type = " + dtmfType.toString());

		SipConversation conv = getConversation(aCallId);

		if (conv != null) {
			// Example: "12#a" sends tones 1, 2 and 11; "a" is skipped.
			for (char digit : aDigits.toCharArray()) {
				int toneId = -1;

				if ('0' <= digit && digit <= '9') {
					toneId = digit - '0';
				}
				else if (digit == '*') {
					toneId = 10;
				}
				else if (digit == '#') {
					toneId = 11;
				}
				else {
					continue;
				}

				Log.d(LOG_TAG, "sendDtmf digit = " + toneId);
				conv.startDtmfTone(toneId, false);
			}
		}

	}
	
	/**
	 * Example: with a German locale it tries interrupt_de.wav and, if that asset is missing,
	 * copies interrupt_en.wav; both land as interrupt.wav beside hold.wav.
	 */
	private void setMusicOnHoldResource() {
		if (!gFeatureMusicOnHold) {
			Log.i(LOG_TAG, "MusicOnHoldResource feature disabled");
			return;
		}
		Stopwatch sw = new Stopwatch();
		
		CopyMoHFile("hold.wav", "hold.wav");
		String lang_code = Locale.getDefault().getLanguage(); // these codes like en,de,ar,ru
		if (!CopyMoHFile("interrupt_" + lang_code + ".wav", "interrupt.wav")) {
			if (CopyMoHFile("interrupt_en.wav", "interrupt.wav"))
				Log.i(LOG_TAG, "MusicOnHoldResource absent language = " + lang_code + ", en will be used as default");
			
		}
		
		sw.stop("setMusicOnHoldResource");
	}

	/**
	 * Copies one asset into the app files directory under dest_filename and returns false if
	 * opening or copying fails.
	 */
	boolean CopyMoHFile(String src_filename, String dest_filename) {
		Log.i(LOG_TAG, "setMusicOnHoldResource " + src_filename);
		AssetManager assets = Utils.getResources().getAssets();

		try {
			InputStream in = assets.open(src_filename);
			final File outFile;
			boolean unlocked = UserManagerCompat.isUserUnlocked(Controllers.get().base.getContext());
			// Before the user unlocks, only device protected storage is available
			if( BuildCompat.isAtLeastN() && !unlocked ) {
				Context deviceContext = Controllers.get().base.getContext().createDeviceProtectedStorageContext();
				outFile = Factories.getIOFactory().newFile(deviceContext.getFilesDir().getAbsolutePath()+File.separator+ dest_filename);
				} else {
					outFile = Factories.getIOFactory().newFile(Controllers.get().base.getContext().getFilesDir().getAbsolutePath()+File.separator+ dest_filename);
				}
			OutputStream out = Factories.getIOFactory().newFileOutputStream(outFile);
			copyFile(in, out);
			in.close();
			out.flush();
			out.close();
			return true;
		} catch(IOException e) {
			Log.e("tag", "Failed to copy asset file: " + e);
			return false;
		}       

	}
	/**
	 * Copies in 1 KB chunks until read() returns -1; closing the streams is left to the caller.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
			out.write(buffer, 0, read);
		}
	}




	private boolean isNativeInterruption() {
		return mController.getPhoneCtrl().getEvents().isNativeCallInProgress();
	}

	
	/**
	 * Turns the media manager's MoH on if PlayMusicOnHold is set or native-call interruption is
	 * anything but Silence, and off otherwise; hold() calls it before each hold.
	 */
	public void advisePlayerOnHoldPrepStart() {
		
		boolean useMoH = mController.getSettingsCtrl().getEvents().getBool( ESetting.PlayMusicOnHold);
		boolean nativeCallInterruption = mController.getSettingsCtrl().getEvents().getEnum(ESetting.NativeCallInterruption, ENativeCallInterruption.class) != ENativeCallInterruption.Silence;
		
		
		if (useMoH || nativeCallInterruption) {		
			MediaManager.get(PhoneHolder.get()).setMoHEnabled(true);
		} else {
			MediaManager.get(PhoneHolder.get()).setMoHEnabled(false);
		}
	}


	/**
	 * Only turns MoH off, and only when PlayMusicOnHold is set; resume() calls it unless the far
	 * end holds the call.
	 */
	private void restoreStateOfPlayerOnHold() {
		
		boolean useMoH = mController.getSettingsCtrl().getEvents().getBool( ESetting.PlayMusicOnHold);
		if (useMoH) {
			 MediaManager.get(PhoneHolder.get()).setMoHEnabled(false);
		}					
	}

    /**
     * Chooses what the held party hears. With a native call in progress the NativeCallInterruption
     * setting picks silence, the announcement file or a tone sequence. Otherwise PlayMusicOnHold
     * plays the hold file, unless a blind transfer has started, in which case silence is played as
     * with MoH off.
     */
    public void advisePlayerOnHoldStart(SipConversation aConversation) {
        Log.i(LOG_TAG, "advisePlayerOnHoldStart ");
        if (gFeatureNativeCallInterruption || gFeatureSendMusicOnHold) {

            boolean nativeInterruption = isNativeInterruption();
            ENativeCallInterruption nativeCallHandling = (ENativeCallInterruption) settings.getEnum(ESetting.NativeCallInterruption, ENativeCallInterruption.class);
            boolean useMoH = settings.getBool(ESetting.PlayMusicOnHold);

            if (gFeatureNativeCallInterruption && nativeInterruption) {
                // Native call in progress interruption
                switch (nativeCallHandling) {
                case Silence:
                    Log.i(LOG_TAG, "advisePlayerOnHoldStart: --> native interruption, play silence");
                    aConversation.playSound("silence:", false);
                    break;
                case Announcement:
                    Log.i(LOG_TAG, "advisePlayerOnHoldStart: --> native interruption, play Announcement");
                    String anno_tone = "anno=" + Utils.getMoHFilePath(true) + ",length=4200;";
                    aConversation.playSound("seq:silence=1000;" + anno_tone + "silence=5000;" + anno_tone + "silence=30000;", true);
                    break;
                case Tones:
                    Log.i(LOG_TAG, "advisePlayerOnHoldStart: --> native interruption, play Tones");
                    aConversation.playSound("seq:silence=1000;tone=850,850,200;silence=200;tone=850,850,200;silence=200;", true);
                    break;
                default:
                    Log.w(LOG_TAG, "advisePlayerOnHoldStart: --> native interruption, invalid NativeCallInterruption setting");
                    break;
                }

            } else {
                // Non native interruption
                CallData cd = getCall(aConversation);
                if (useMoH && !cd.isBlindTransferInited()) {
                    Log.i(LOG_TAG, "advisePlayerOnHoldStart: --> moh on, play file on hold");
                    aConversation.playSound("file:" + Utils.getMoHFilePath(false), true);
                }
                else {
                    if (!cd.isBlindTransferInited())
                        Log.i(LOG_TAG, "advisePlayerOnHoldStart: --> moh off, play silence");
                    else
                        Log.i(LOG_TAG, "advisePlayerOnHoldStart: --> started blind transfer, play silence");
                    aConversation.playSound("silence:", false);
                }
            }
        }
    }

    /**
     * Stops whatever advisePlayerOnHoldStart started on the conversation.
     */
    public void advisePlayerOnHoldStop(SipConversation aConversation) {
        Log.i(LOG_TAG, "advisePlayerOnHoldStop ");
        if (gFeatureNativeCallInterruption || gFeatureSendMusicOnHold) {
            Log.i(LOG_TAG, "advisePlayerOnHoldStop: --> stop playing file");
            aConversation.stopPlaySound();
        }
    }

    /**
     * Returns true only when storage is available and the recording folder could be created.
     */
    private boolean initializeCallRecordingStorage() {
        boolean result = false;
        if (RecordingUtils.isStorageAvailable()) {
            result = RecordingUtils.createRecordingFolder();
        }
        else {
            Log.e(LOG_TAG, "External storage is not available, call recording is disabled");
        }
        return result;
    }

    /**
     * Called after a recording starts, resumes or gains a stream; an unknown id, such as -1 for an
     * empty second slot, is only logged.
     */
    private void playRecordingStartedTone(int aCallId) {
        SipConversation conversation = getConversation(aCallId);
        if (conversation == null) {
            Log.d(LOG_TAG, "playRecordingStartedTone : unable to find conversation for call ID = " + aCallId);
        }
        else {
            Log.d(LOG_TAG, "playRecordingStartedTone");
            // Tone - Beep
            conversation.playSound("seq:tone=1400,0,500;", false);
        }
    }

    public boolean isPartOfActiveCallRecording(int aCallId) {
        return mCallRecordings.isPartOfActiveCallRecording(aCallId);
    }

    public boolean isCallRecordingActive(int[] aCallIds) {
        return mCallRecordings.isCallRecordingActive(aCallIds);
    }

    public boolean isCallRecordingPaused(int[] aCallIds) {
        return mCallRecordings.isCallRecordingPaused(aCallIds);
    }

    // Starts a new call recording for the given call(s), or resumes an existing paused one
    public void startOrResumeCallRecording(int[] aCallIds, boolean abResumedAutomatically) {
        // A first id of -1 is refused before any lookup, so no recording or tone follows.
        if (aCallIds[0] == -1) {
            Log.e(LOG_TAG, "callRec: startOrResumeCallRecording() #1 unexpected case: aCallIds[0] is invalid");
            return;
        }
        CallRecordingDescr callRecDescr = mCallRecordings.getCallRecDescr(aCallIds);
        boolean bRecordingStarted = false;
        String tempFilePath = "";

        if (aCallIds.length > 1 && aCallIds[1] != -1) { // we have inconference call if we have two call ids!
            if (callRecDescr == null) {
                // if aCallIds[0] is part of other call recording which has just one audio stream in it (original call), then this call rec descr is returned.
                CpRecordingApi recApi = CpRecordingApi.get(PhoneHolder.get());
                int[] callIdsOfTheSingleCallRec = new int[] {aCallIds[0]};
                CallRecordingDescr singleAudioStreamCallRecDescr = mCallRecordings.getCallRecDescr(callIdsOfTheSingleCallRec);
                // Example: {4, 7} with a single recording already running for 4 adds call 7's
                // audio to it, turns the descriptor into {4, 7}, and then hands it to the resume
                // step below.
                if (singleAudioStreamCallRecDescr != null) {
                    // We do not have to remove audio stream from current call recording, we just have to add it to correct recording, and update descriptor
                    CpRecording rec = recApi.getRecording(singleAudioStreamCallRecDescr.getCallRecordingHandle());
                    rec.recorderAddConversation(aCallIds[1]);
                    singleAudioStreamCallRecDescr.setCallId2(aCallIds[1]);
                    callRecDescr = singleAudioStreamCallRecDescr; // pass it further
                    Log.d(LOG_TAG, "callRec: startOrResumeCallRecording(): new audio stream added to existing call recording, aCallId=" + aCallIds[1] + " new callRecDescr=" + callRecDescr.dumpCallIds());
                    playRecordingStartedTone(aCallIds[1]);
                }
                else {
                    // In InConference case, to start the recording, we have to do TWO recorderAddConversation() calls -
                    //  for both calls (aCallIds[0] and aCallIds[1]), so both audio streams are recorded from the beginning.

                    if (!initializeCallRecordingStorage()) {
                        Log.d(LOG_TAG, "callRec: #1 call recording storage could not be initalized, command for start call recording ignored");
                        RecordingUtils.showErrorOfStartingRecord(Utils.getContext());
                        return;
                    }
                    tempFilePath = RecordingUtils.getTempFileAbsolutePath(aCallIds[0]);
                    // Create and start recording immediately. Its handle is added to mCallRecordings.
                    CpRecording rec = recApi.newRecording(tempFilePath);
                    rec.recorderAddConversation(aCallIds[0]); // #1
                    rec.recorderAddConversation(aCallIds[1]); // #2
                    rec.recorderStart();
                    // add newly created call rec description to the array
                    mCallRecordings.put(aCallIds, rec.handle());
                    bRecordingStarted = true;
                    Log.d(LOG_TAG, "callRec: startOrResumeCallRecording(): new double (InConference) call recording created and started, callIds=" + getCallRecLogStr(aCallIds));
                    playRecordingStartedTone(aCallIds[0]);
                    playRecordingStartedTone(aCallIds[1]);
                }
            }
        }
        else { // one audio stream in recording
            if (callRecDescr == null) { // recording not yet started -> start it now!
                if (!initializeCallRecordingStorage()) {
                    Log.d(LOG_TAG, "callRec: #2 call recording storage could not be initalized, command for start call recording ignored");
                    RecordingUtils.showErrorOfStartingRecord(Utils.getContext());
                    return;
                }
                tempFilePath = RecordingUtils.getTempFileAbsolutePath(aCallIds[0]);
                // Create and start recording immediately. Its handle is added to mCallRecordings.
                CpRecordingApi recApi = CpRecordingApi.get(PhoneHolder.get());
                CpRecording rec = recApi.newRecording(tempFilePath);
                rec.recorderAddConversation(aCallIds[0]); // #1
                rec.recorderStart();
                // add newly created call rec description to the array
                int[] arrCallIds = {aCallIds[0]};
                mCallRecordings.put(arrCallIds, rec.handle());
                bRecordingStarted = true;
                Log.d(LOG_TAG, "callRec: startOrResumeCallRecording(): new single call recording created and started, callIds=" + getCallRecLogStr(aCallIds));
                playRecordingStartedTone(aCallIds[0]);
            }
        }

        // A new recording gets a file-deletion watch on its temp file; an existing or merged
        // descriptor goes to _resumeCallRecording instead.
        if (bRecordingStarted) {
            startObserveRecordFileDeletion(tempFilePath, aCallIds);
        }
        else if (callRecDescr == null) {
            // this should never happen
            Log.e(LOG_TAG, "callRec: startOrResumeCallRecording(): call recording is not started and there is no call recording to resume: aCallIds=" + getCallRecLogStr(aCallIds));
        }
        else {
            _resumeCallRecording(callRecDescr, abResumedAutomatically);
        }
    }

    /**
     * Resumes only a paused recording whose pause kind matches abResumedAutomatically. Example: a
     * manual pause followed by an automatic resume is ignored without a log; an automatic pause
     * resumed by hand is logged as unexpected and also ignored.
     */
    private void _resumeCallRecording(CallRecordingDescr callRecDescr, boolean abResumedAutomatically) {
        // IT is also used in case when one conversation is switched to InConference call
        if (!callRecDescr.isCallRecordingPaused()) {
            // should never happen
            Log.e(LOG_TAG, "callRec: _resumeCallRecording2(): Unexpected case - recording is already resumed; callIds=" + callRecDescr.dumpCallIds());
        }
        else {
            // the resume is ignored unless the way of resuming (automatic or not) matches the way the recording was paused
            boolean bAutoResumeIsPossible = callRecDescr.isAutomaticResumePossible();
            if (bAutoResumeIsPossible != abResumedAutomatically) {
                if (bAutoResumeIsPossible) {
                    // should never happen
                    Log.e(LOG_TAG, "callRec: unexpected case: call recording is automatically paused, and resumed not-automatically: bAutoResumeIsPossible=" + bAutoResumeIsPossible + " abResumedAutomatically=" + abResumedAutomatically);
                }
            }
            else {
                CpRecordingApi recApi = CpRecordingApi.get(PhoneHolder.get());
                CpRecording rec = recApi.getRecording(callRecDescr.getCallRecordingHandle());
                rec.recorderStart();
                callRecDescr.setCallRecordingPaused(false, false);
                Log.d(LOG_TAG, "callRec: _resumeCallRecording(): callRecording resumed, callIds=" + callRecDescr.dumpCallIds() + " resumedAutomatically=" + abResumedAutomatically);
                // Tones go to both ids; an empty second slot of -1 is just logged by
                // playRecordingStartedTone.
                playRecordingStartedTone(callRecDescr.getCallId1());
                playRecordingStartedTone(callRecDescr.getCallId2());
            }
        }
    }

    public void resumeCallRecording(int[] aCallIds, boolean abResumedAutomatically) {
        CallRecordingDescr callRecDescr = mCallRecordings.getCallRecDescr(aCallIds);
        if (callRecDescr == null) {
            // should never happen
            Log.e(LOG_TAG, "callRec: called resumeCallRecording() when recording is not active: callIds=" + getCallRecLogStr(aCallIds));
        }
        else {
            _resumeCallRecording(callRecDescr, abResumedAutomatically);
        }
    }

    /**
     * Turning on is possible when no recording exists or it is paused; turning off only when one
     * runs unpaused.
     */
    public boolean isTurnOnRecordingPossible(int[] aCallId) {
        CallRecordingDescr callRecDescr = mCallRecordings.getCallRecDescr(aCallId);
        return (callRecDescr == null || callRecDescr.isCallRecordingPaused());
    }

    public boolean isTurnOffRecordingPossible(int[] aCallId) {
        CallRecordingDescr callRecDescr = mCallRecordings.getCallRecDescr(aCallId);
        return (callRecDescr != null && !callRecDescr.isCallRecordingPaused());
    }

    // abPausedSoAutomaticResumeIsPossible is true when the recording is paused so that it may later be resumed automatically.
    public void pauseCallRecording(int[] aCallIds, boolean abPausedSoAutomaticResumeIsPossible) {
        // Pausing an already paused recording only matters when a manual pause follows an
        // automatic one: the auto-resume flag drops to false, so a later automatic resume is
        // ignored. Otherwise the recorder pauses and remembers whether automatic resume is
        // allowed.
        CallRecordingDescr callRecDescr = mCallRecordings.getCallRecDescr(aCallIds);
        if (callRecDescr == null) {
            // should never happen
            Log.e(LOG_TAG, "callRec: called pauseCallRecording() when recording is not active: aCallIds=" + getCallRecLogStr(aCallIds));
        }
        else if (callRecDescr.isCallRecordingPaused()) {
            if (!abPausedSoAutomaticResumeIsPossible && callRecDescr.isAutomaticResumePossible()) {
                callRecDescr.setCallRecordingPaused(true, false);
                Log.d(LOG_TAG, "callRec: existing callRecording is already paused, only its 'autoResume' flag is changed to 'false'; callIds=" + callRecDescr.dumpCallIds());
            }
            else {
                Log.d(LOG_TAG, "callRec: called pauseCallRecording() for call(s) whose callRecording is already paused. This call is ignored. callIds=" + callRecDescr.dumpCallIds());
            }
        }
        else {
            CpRecordingApi recApi = CpRecordingApi.get(PhoneHolder.get());
            CpRecording rec = recApi.getRecording(callRecDescr.getCallRecordingHandle());
            rec.recorderPause();
            callRecDescr.setCallRecordingPaused(true, abPausedSoAutomaticResumeIsPossible);
            Log.d(LOG_TAG, "callRec: pauseCallRecording(): callRecording paused; callIds=" + getCallRecLogStr(aCallIds) + " autoResume=" + abPausedSoAutomaticResumeIsPossible);
        }
    }

    // Stops recording of the given call; returns true if a recorder was destroyed
    public boolean stopCallRecording(int aCallId) {
        // The file watch is stopped first, whatever recording it belongs to.
        stopObserveRecordFileDeletion();

        boolean bRecorderDestroyed = false;

        // first check for call recordings with two audio streams
        CallRecordingDescr doubleCallRecDescr = mCallRecordings.getCallRecDescrWithTwoAudioStreams(aCallId);
        if (doubleCallRecDescr != null) {
            // Example: recording {4, 7}; stopping 7 removes its stream and pauses the recording
            // with id2 reset to -1, returning false unless a single recording for 7 also exists;
            // stopping 4 destroys the recorder.
            if (doubleCallRecDescr.getCallId1() == aCallId) {
                // this call is the call that was started the call recording.
                //  -> end this call --> end the whole call recording
                CpRecordingApi recApi = CpRecordingApi.get(PhoneHolder.get());
                CpRecording rec = recApi.getRecording(doubleCallRecDescr.getCallRecordingHandle());
                rec.recorderDestroy();
                mCallRecordings.remove(doubleCallRecDescr);
                bRecorderDestroyed = true;
                Log.d(LOG_TAG, "callRec: stopCallRecording(): aCallId=" + aCallId + "; double callRecording destroyed; callIds=" + doubleCallRecDescr.dumpCallIds() );
            }
            else {
                // remove one audio stream from the conference-call
                CpRecordingApi recApi = CpRecordingApi.get(PhoneHolder.get());
                CpRecording rec = recApi.getRecording(doubleCallRecDescr.getCallRecordingHandle());
                rec.recorderRemoveConversation(aCallId);
                doubleCallRecDescr.setCallId2(-1);
                // and immediately pause the recording; it will not be resumed automatically
                rec.recorderPause();
                doubleCallRecDescr.setCallRecordingPaused(true, false);
                bRecorderDestroyed = false;
                Log.d(LOG_TAG, "callRec: stopCallRecording(): aCallId=" + aCallId + "; audio stream for specified call is removed from double call recording, and recording is paused so auto resume is NOT possible");
            }
        }

        // A single-stream recording for the id is destroyed as well, even after the double case
        // above ran.
        int[] callIdsWithSingleCall = new int[] {aCallId};
        CallRecordingDescr singleCallRecDescr = mCallRecordings.getCallRecDescr(callIdsWithSingleCall);
        if (singleCallRecDescr != null) {
            // destroy recording and remove from call recordings in any case
            CpRecordingApi recApi = CpRecordingApi.get(PhoneHolder.get());
            CpRecording rec = recApi.getRecording(singleCallRecDescr.getCallRecordingHandle());
            rec.recorderDestroy();
            mCallRecordings.remove(singleCallRecDescr);
            bRecorderDestroyed = true;
            Log.d(LOG_TAG, "callRec: stopCallRecording(): single callRecording destroyed; aCallId=" + aCallId );
        }

        if (doubleCallRecDescr == null && singleCallRecDescr == null) {
            // call recording is not active for specified callId - only logged, not propagated further
            Log.e(LOG_TAG, "callRec: called stopCallRecording() for callId whose call recording is not active: callId=" + aCallId);
            bRecorderDestroyed = false;
        }

        return bRecorderDestroyed;
    }

    // Removes the second call's audio stream from a conference call recording and pauses the recording
    public void splitAndPauseConferenceCallRecording(int[] aCallIds) {
        // The recording keeps only its first call's stream and stays paused with automatic resume
        // off; unknown ids are only logged.
        CallRecordingDescr doubleCallRecDescr = mCallRecordings.getCallRecDescr(aCallIds);
        if (doubleCallRecDescr == null) {
            Log.e(LOG_TAG, "callRec: splitConferenceCallRecording(): call recording is not active for specified aCallIds=" + getCallRecLogStr(aCallIds) );
        }
        else {
            CpRecordingApi recApi = CpRecordingApi.get(PhoneHolder.get());
            CpRecording rec = recApi.getRecording(doubleCallRecDescr.getCallRecordingHandle());
            // remove call-id2 audio stream from the conference-call
            rec.recorderRemoveConversation(doubleCallRecDescr.getCallId2());
            doubleCallRecDescr.setCallId2(-1);
            // and immediately pause the recording; it will not be resumed automatically
            rec.recorderPause();
            doubleCallRecDescr.setCallRecordingPaused(true, false);
        }
    }


    // Destroys all existing call recorders and removes their descriptors
    private void _stopCallRecordingAll() {
        // Destroys each recorder by index and only then clears the descriptors, so the loop walks
        // a stable list.
        Log.d(LOG_TAG, "callRec: stopCallRecordingAll() called: callRecordings cnt=" + mCallRecordings.size());
        CpRecordingApi recApi = CpRecordingApi.get(PhoneHolder.get());

        for (int i = 0; i < mCallRecordings.size(); i++) {
            CallRecordingDescr callRecDescr = mCallRecordings.getAtIndex(i);
            CpRecording rec = recApi.getRecording(callRecDescr.getCallRecordingHandle());
            rec.recorderDestroy();
        }
        mCallRecordings.removeAllCallRecDescr();
    }

    /**
     * Watches the temp file; if it disappears, the recording of every given call is stopped and
     * observers hear onRecordFileDeleted. A file that does not exist yet gets no watch.
     */
    private void startObserveRecordFileDeletion(String filePath, int[] callIds) {
        Log.d(LOG_TAG, "startObserveRecordFileDeletion: filePath " + filePath);
        final File file = new File(filePath);
        if (!file.exists()) {
            // File not exists -- event will never occur, do nothing
            Log.w(LOG_TAG, "startObserveRecordFileDeletion: file do not exists, do nothing");
            return;
        }

        // Handler's default constructor binds to the calling thread's Looper, so deletion handling
        // runs back on the thread that started recording.
        final Handler handler = new Handler();

        mRecordFileObserver = new FileObserver(filePath, FileObserver.ALL_EVENTS) {
            @Override
            public void onEvent(int msg, String path) {
                // Masking keeps only event bits and a zero result is ignored. Each event re-checks
                // existence, so any event that follows deletion triggers the stop.
                msg = msg & FileObserver.ALL_EVENTS;
                if (msg == 0) return;
                if (!file.exists()) {
                    Log.d("RecordFileDeletionObserver", String.format("file [%s] deleted!!! last event 0x%08X", filePath, msg));
                    stopWatching();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleRecordFileDeleted(callIds);
                        }
                    });
                }
            }
        };
        mRecordFileObserver.startWatching();

    }

    private void stopObserveRecordFileDeletion() {
        Log.d(LOG_TAG, "stopObserveRecordFileDeletion");
        if (mRecordFileObserver != null) {
            mRecordFileObserver.stopWatching();
            mRecordFileObserver = null;
        }
    }

    /**
     * Stops recording for each id in turn, then notifies observers once.
     */
    private void handleRecordFileDeleted(int[] callIds) {
        Log.d(LOG_TAG,"handleRecordFileDeleted: stop recording");
        for (int callId: callIds) {
            stopCallRecording(callId);
        }
        fireRecordFileDeleted();
    }

    void fireRecordFileDeleted()
    {
        observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
            @Override
            public void execute(ICallStateObserver aObserver) {
                aObserver.onRecordFileDeleted();
            }
        });
    }

    /**
     * Levels come from the most recent audio level event, whether from a call or the loopback
     * test.
     */
    public int getCurrentMicrophoneLevelDb() {
        return mCurMicrophoneLevel;
    }

    public int getCurrentSpeakerLevelDb() {
        return mCurSpeakerLevel;
    }

    public int getMaxMicrophoneLevelDb() {
        return mMaxMicrophoneLevel;
    }

    public int getMaxSpeakerLevelDb() {
        return mMaxSpeakerLevel;
    }

    /**
     * Answers an incoming call. The CallData held by the phone controller is marked answered,
     * codecs are set for the network and account, and media is configured with or without
     * encryption before accept(). Video is enabled as videoCall asks only when the offer has video
     * or aAlwaysOfferVideo is set; toMute mutes the microphone first.
     */
    public void answerCall(int aCallId, boolean videoCall, boolean aAlwaysOfferVideo, boolean toMute)
    {
        SdkLog.logArgs(aCallId, videoCall, aAlwaysOfferVideo);

        IPhoneCtrlEvents phoneController = mController.getPhoneCtrl().getEvents();


        if (phoneController != null)
        {
            CallData cd = phoneController.getCall(aCallId);
            if (cd != null)
            {
                cd.setAnswered();
            }
        }



        boolean incomingCallHasVideo = false;
        boolean isRemoteSecureCall = false;

        SipConversation conv = getConversation(aCallId);
        CallData cd = getCall(conv);

        com.lanvino.common.controller.accounts.Account userAccount = registrationManager.getAccount(conv.getApi().getAccount());

        boolean onWifi = Utils.isWifiConnected();

        configureCodecs(onWifi, userAccount);

        if (cd.getRemoteMediaInfo() != null)
        {
            // isRemoteSecureCall is overwritten by each entry, so the last entry decides. Example:
            // [audio mode 2, video mode 1] ends false.
            for(Conversation.MediaInfo tuple:cd.getRemoteMediaInfo())
            {
                // media type 2 = video, direction 1 = receive only
                if (tuple.getMediaType() == 2 &&
                        tuple.getMediaDirection() == 1)
                {
                    incomingCallHasVideo = true;
                }
                // encryption mode 1 = no encryption
                if (tuple.getMediaEncryptionOptions().getMediaEncryptionMode() == 1)
                {
                    isRemoteSecureCall = false;
                }
                else
                {
                    isRemoteSecureCall = true;
                }
            }
        }

        EEncryptAudio type = userAccount.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class);

        boolean shouldEncryptMedia;
        // Always, Optionally and BestEffort all request encryption; BestEffort also sets the
        // conversation's best-effort flag below.
        if (type == EEncryptAudio.Always || type == EEncryptAudio.Optionally || type == EEncryptAudio.BestEffort)
        {
            shouldEncryptMedia = true;
        }
        else
        {
            shouldEncryptMedia = false;
        }

        //setting configuration for secure call
        if (shouldEncryptMedia && (isRemoteSecureCall || cd.getRemoteMediaInfo() == null || cd.getRemoteMediaInfo().size() == 0))
        {

            // Encrypted audio is offered when the last remote entry is encrypted or no remote
            // media was recorded; secure media is required only for Always.
            Conversation.MediaInfo info = new Conversation.MediaInfo();
            Conversation.MediaEncryptionOptions mode = new Conversation.MediaEncryptionOptions();
            mode.setMediaEncryptionMode(2);
            mode.setSecureMediaRequired(type == EEncryptAudio.Always);
            info.setMediaEncryptionOptions(mode);
            info.setMediaDirection(1);
            info.setMediaType(1);

            if (type == EEncryptAudio.BestEffort)
            {
                conv.setBestEffortMediaEncryption(true);
            }
            else
            {
                conv.setBestEffortMediaEncryption(false);
            }

            conv.configureMedia(info);

        }
        else
        {

            // Every other case, including an encrypting account facing a plain offer, answers with
            // mode 1 and no requirement.
            Conversation.MediaInfo info = new Conversation.MediaInfo();
            Conversation.MediaEncryptionOptions mode = new Conversation.MediaEncryptionOptions();
            mode.setMediaEncryptionMode(1);
            mode.setSecureMediaRequired(false);
            info.setMediaEncryptionOptions(mode);
            info.setMediaDirection(1);
            info.setMediaType(1);

            conv.setBestEffortMediaEncryption(false);
            conv.configureMedia(info);
        }

        if (incomingCallHasVideo || aAlwaysOfferVideo)
        {
            conv.setMediaEnabled(2, videoCall);
        }

        if (toMute) SipStackManager.getInstance().getSoundManager().setMicrophoneMute(true);
        conv.accept();
        // The state becomes CONNECTING at once; later SDK state events move it on.
        cd.setCallState(ICallStateObserver.ECallStates.STATE_CONNECTING);
    }

    /**
     * Static, so one controller serves every CallManager.
     */
    public static void setController(Controller controller)
    {
        mController = controller;
    }

    /**
     * Formats counts for the statistics text. Examples: 999 gives 999, 12345 gives 12.3K, 2500000
     * gives 2.50M; the fraction digits are truncated, not rounded.
     */
    private String getGoodNumber(long val)
    {
        return val < 1000 ? String.format("%d", val) : val < 1000000 ? String.format("%d.%dK", val / 1000, val % 1000 / 100) : String.format("%d.%02dM", val / 1000000, val % 1000000 / 10000);
    }

    private String getStr(String resId)
    {
        return Utils.getResourceString(resId);
    }


    /****************************************************************************************
     * Call statistics
     ***************************************************************************************/

    /*
     * Get call statistics as String
     */

    public String getCallStatistics(int mCallID)
    {
        // Builds the statistics text for a live call, or for the last answered call once it has
        // ended (mLastCallData). The figures come from the shared conversationStatistics, the last
        // update from any conversation, and the text stays empty until a channel exists and the
        // call has an answer time.
        String s = "";
        CallData cd;
        SipConversation conv = getConversation(mCallID);

        if (conv != null)
            cd = getCall(conv);
        else
            cd = mLastCallData;

        // Are there any statistics?
        if (cd != null && (conversationStatistics.getAudioChannelsCount() >= 1 || conversationStatistics.getVideoChannelsCount() >= 1) && cd.getCallAnswerTimestamp() != 0)
        {
            StringBuilder callStatsBuilder = new StringBuilder(400);

            // Duration is held as a GMT calendar so it formats as hours, minutes and seconds. A
            // live call measures to now, an ended one to its disconnect time.
            final Calendar duration = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));

            boolean enableMOSscores = false;

            if (conv != null)
                duration.setTimeInMillis(System.currentTimeMillis() - cd.getCallAnswerTimestamp());
            else
                duration.setTimeInMillis(mLastCallData.getCallDisconnectTimestamp() - mLastCallData.getCallAnswerTimestamp());

            // The audio pipeline line is rebuilt while the call is live and cached for use after
            // it ends.
            if (conv != null)
            {
                callStatsBuilder = callStatsBuilder.append(getStr("tCSAudio")).append("\t")
                        .append(settings.getBool(ESetting.ForceAudioTrackApi)?"AudioTrack ":"OpenSLES ")
                        .append((settings.getBool(ESetting.EchoCancellation) ? (SoundManager.isAcousticEchoCancelerAvailable() && !settings.getBool(ESetting.ForceSoftwareAEC)?"+ HW AEC":"+ SW AEC"):"") +
                                            (settings.getBool(ESetting.NoiseReduction) ? (SoundManager.isNoiseSuppressorAvailable() && !settings.getBool(ESetting.ForceSoftwareNS)?" + HW NS":" + SW NS"):""));

                mLastAudioStatus = callStatsBuilder.toString();
            }
            else {
                callStatsBuilder.append(mLastAudioStatus);
            }

            enableMOSscores = settings.getBool(ESetting.FeatureVQmon);

            // Time is needed for counting throughput figures
            long timeDurationSecs = duration.getTimeInMillis() / 1000;

            if (conversationStatistics.getAudioChannelsCount() > 0)
            {
                Conversation.ConversationStatistics.AudioStatistics audioStats = conversationStatistics.getAudioChannels(0);

                Conversation.ConversationStatistics.RemoteAudioStatistics remoteAudioStats = null;

                if (conversationStatistics.getRemoteAudioChannelsCount() > 0)
                {
                    remoteAudioStats = conversationStatistics.getRemoteAudioChannels(0);
                }

                Conversation.JitterBufferStatistics.AudioJitterBufferStatistics audioJBStats = null;

                if (jitterBufferStatistics.getAudioChannelsCount() > 0)
                {
                    audioJBStats = jitterBufferStatistics.getAudioChannels(0);
                }

                // Totals add 40 bytes per packet to the payload bytes. Example: 160000 bytes in
                // 1000 packets is 200000 B; over 20 s that is 200000*8/20 = 80000 bps, shown as
                // 80.0K.
                int audioRx = audioStats.getStreamDataCounters().getBytesReceived() + audioStats.getStreamDataCounters().getPacketsReceived() * 40;
                int audioTx = audioStats.getStreamDataCounters().getBytesSent() + audioStats.getStreamDataCounters().getPacketsSent() * 40;
                long audioInTO = 0;
                long audioOutTO = 0;
                if (timeDurationSecs > 0)
                {
                    audioInTO = (audioRx * 8) / timeDurationSecs;
                }
                if (timeDurationSecs > 0)
                {
                    audioOutTO = (audioTx * 8) / timeDurationSecs;
                }

                Conversation.ConversationStatistics.XRVoipMetrics localMetrics = audioStats.getXRvoipMetrics();
                Conversation.ConversationStatistics.XRVoipMetrics remoteMetrics = null;

                if (remoteAudioStats != null)
                    remoteMetrics = remoteAudioStats.getXRvoipMetrics();

                // MOS values of 0 or 127 count as not available; others are tenths, so 41 shows as
                // 4.10. The R factor is shown next to both local MOS lines.
                final String mosLQLStr = localMetrics != null && localMetrics.getMOSLQ() != 127 && localMetrics.getMOSLQ() != 0 ? String.format("%.2f", localMetrics.getMOSLQ() / 10.0) : "(na)";
                final String mosCQLStr = localMetrics != null && localMetrics.getMOSCQ() != 127 && localMetrics.getMOSCQ() != 0 ? String.format("%.2f", localMetrics.getMOSCQ() / 10.0) : "(na)";
                final String mosLQRStr = remoteMetrics != null && remoteMetrics.getMOSLQ() != 127 && remoteMetrics.getMOSLQ() != 0 ? String.format("%.2f", remoteMetrics.getMOSLQ() / 10.0) : "(na)";
                final String mosCQRStr = remoteMetrics != null && remoteMetrics.getMOSCQ() != 127 && remoteMetrics.getMOSCQ() != 0 ? String.format("%.2f", remoteMetrics.getMOSCQ() / 10.0) : "(na)";
                final String mosRFactStr = localMetrics != null && localMetrics.getRfactor() != 127 && localMetrics.getRfactor() != 0 ? String.format("%d", localMetrics.getRfactor()) : "(na)";

                // Received loss is lost/(received+lost): 10 lost against 990 received gives 1.0%.
                // Sent loss uses the remote side's lost count over packets sent, and both sent
                // lines need remote statistics.
                callStatsBuilder.append("\n")
                        .append(String.format(getStr("tCSRemotePeer") + "\tsip:%s\n", cd.getRemoteUserWithDomain()))
                        .append(String.format(getStr("tCSCallTime") + "\t%1$tHh:%1$tMm:%1$tSs\n", duration))
                        .append(getStr("tCSAudio").toUpperCase()).append("\n")
                        .append(String.format("  " + getStr("tCSCodec") + "\t%s @%dkHz\n", getAudioCodecName(audioStats.getEncoder()),
                                audioStats.getEncoder().getPlfreq()/1000)).append(
                                remoteAudioStats != null ? String.format("  " + getStr("tCSPeerIP") + "\t%s:%d\n", remoteAudioStats.getEndpoint().getIpAddress(), remoteAudioStats.getEndpoint().getPort()):"")
                        .append(String.format("  " + getStr("tCSEncryption") + "\t%s\n", cd.getIsAudioEncrypted() ? getStr("tCSYes") : getStr("tCSNo")))
                        .append("  ").append(getStr("tCSDataReceived")).append("\n")
                        .append(String.format("    " + getStr("tCSPackets") + "\t%s\n", getGoodNumber(audioStats.getStreamDataCounters().getPacketsReceived())))
                        .append(String.format("    " + getStr("tCSTotalSize") + "\t%sB\n", getGoodNumber(audioRx)))
                        .append(String.format("    " + getStr("tCSThroughput") + "\t%sbps\n", getGoodNumber(audioInTO)))
                        .append(String.format("    " + getStr("tCSLost") + "\t%d" + "( %3.1f%%)\n", audioStats.getStreamStatistics().getCumulativeLost(),
                                audioStats.getStreamStatistics().getCumulativeLost() > 0 ? (audioStats.getStreamStatistics().getCumulativeLost() * 100.0) / ((float) audioStats.getStreamDataCounters().getPacketsReceived() + audioStats.getStreamStatistics().getCumulativeLost()) : 0.0))
                        .append(String.format("    " + getStr("tCSDiscarded") + "\t%d (%3.1f%%)\n", audioStats.getDiscardedPackets(),
                                audioStats.getDiscardedPackets() > 0 ? (audioStats.getDiscardedPackets() * 100.0) / ((float) audioStats.getStreamDataCounters().getPacketsReceived() + audioStats.getStreamStatistics().getCumulativeLost()) : 0.0))
                        .append(audioStats.getDecoder().getPlfreq() != 0 ? String.format("    " + getStr("tCSJitter") + "\t%.1fms\n", audioStats.getStreamStatistics().getJitterSamples() / audioStats.getDecoder().getPlfreq() * 1000.0f) : "")
                        .append("  ").append(getStr("tCSDataSent")).append("\n")
                        .append(String.format("    " + getStr("tCSPackets") + "\t%s\n", getGoodNumber(audioStats.getStreamDataCounters().getPacketsSent())))
                        .append(String.format("    " + getStr("tCSTotalSize") + "\t%sB\n", getGoodNumber(audioTx)))
                        .append(String.format("    " + getStr("tCSThroughput") + "\t%sbps\n", getGoodNumber(audioOutTO)))
                        .append((remoteAudioStats != null) ? String.format("    " + getStr("tCSLost") + "\t%d" + "( %3.1f%%)\n", remoteAudioStats.getStreamStatistics().getCumulativeLost(),
                                audioStats.getStreamDataCounters().getPacketsSent() > 0 ? (remoteAudioStats.getStreamStatistics().getCumulativeLost() * 100.0) / (float) audioStats.getStreamDataCounters().getPacketsSent() : 0.0) : "")
                        .append(audioStats.getEncoder().getPlfreq() != 0 && remoteAudioStats != null ? String.format("    " + getStr("tCSJitter") + "\t%.1fms\n", remoteAudioStats.getStreamStatistics().getJitterSamples() / audioStats.getEncoder().getPlfreq() * 1000.0) : "");
                // The MOS lines and JB length appear only when FeatureVQmon is on.
                if (enableMOSscores)
                {
                    callStatsBuilder.append("  ").append(getStr("tCSExtendedStats")).append("\n")
                            .append(String.format("    MOS LQ L\t%s R:%s\n", mosLQLStr, mosRFactStr))
                            .append(String.format("    MOS CQ L\t%s R:%s\n", mosCQLStr, mosRFactStr))
                            .append(String.format("    MOS LQ R\t%s\n", mosLQRStr))
                            .append(String.format("    MOS CQ R\t%s\n", mosCQRStr))
                            .append(audioJBStats != null ? String.format("    JB Length\t%dms\n", audioJBStats.getCurrentBufferSizeMs()) : "");
                }
                callStatsBuilder.append(String.format("  " + getStr("tCSRoundTrip") + "\t%dms\n", audioStats.getStreamStatistics().getRttMs()));
            }

            // Video lines appear whenever the statistics hold a video channel.
            if (((conv != null && isVideoEnabled(conv)) && conversationStatistics.getVideoChannelsCount() > 0)
            || (conversationStatistics.getVideoChannelsCount() > 0))

            {

                Conversation.ConversationStatistics.VideoStatistics videoStats = conversationStatistics.getVideoChannels(0);

                Conversation.ConversationStatistics.RemoteVideoStatistics remoteVideoStats = null;

                if (conversationStatistics.getRemoteVideoChannelsCount() > 0)
                {
                    remoteVideoStats = conversationStatistics.getRemoteVideoChannels(0);
                }

                // Same 40-bytes-per-packet rule as audio. Decoder lines need a decoded picture
                // size and encoder lines an encoded one; video jitter divides samples by 90.
                int videoRx = videoStats.getStreamDataCounters().getBytesReceived() + videoStats.getStreamDataCounters().getPacketsReceived() * 40;
                int videoTx = videoStats.getStreamDataCounters().getBytesSent() + videoStats.getStreamDataCounters().getPacketsSent() * 40;

                    callStatsBuilder.append(" \n").append(getStr("tCSVideo")).append("\n")
                            .append(String.format("  "+getStr("tCSCodec")+"\t%s\n", !TextUtils.isEmpty(videoStats.getDecoder().getPlname()) ? videoStats.getDecoder().getPlname() : videoStats.getEncoder().getPlname())).append(
                                    remoteVideoStats != null ? String.format("  "+getStr("tCSPeerIP")+"\t%s:%d\n",remoteVideoStats.getEndpoint().getIpAddress(), remoteVideoStats.getEndpoint().getPort()):"")
                            .append(String.format("  " + getStr("tCSEncryption") + "\t%s\n", cd.getIsVideoEncrypted() ? "YES" : "NO"));

                if (videoStats.getDecoder().getWidth() > 0 && videoStats.getDecoder().getHeight() > 0)
                {
                    callStatsBuilder.append(String.format("  " + getStr("tCSDecoder") + "\t%s\n", videoStats.getDecoder().getHadwareAccelerated() ? "hardware" : "software"))
                            .append("  ").append(getStr("tCSDataReceived")).append("\n")
                            .append(String.format("    " + getStr("tCSPackets") + "\t%s\n", getGoodNumber(videoStats.getStreamDataCounters().getPacketsReceived())))
                            .append(String.format("    " + getStr("tCSTotalSize") + "\t%sB\n", getGoodNumber(videoRx)))
                            .append(String.format("    " + getStr("tCSLost") + "\t%d (%3.1f%%)\n", videoStats.getStreamStatistics().getCumulativeLost(),
                                    videoStats.getStreamStatistics().getCumulativeLost() > 0 ? (videoStats.getStreamStatistics().getCumulativeLost() * 100.0) / ((float) videoStats.getStreamDataCounters().getPacketsReceived() + videoStats.getStreamStatistics().getCumulativeLost()) : 0.0))
                            .append(videoStats.getDecoder().getMaxFramerate() != 0 ? String.format("    " + getStr("tCSJitter") + "\t%.1fms\n", videoStats.getStreamStatistics().getJitterSamples() / 90.0) : "")
                            .append(String.format("    " + getStr("tCSImageSize") + "\t%dx%d\n", videoStats.getDecoder().getWidth(), videoStats.getDecoder().getHeight()))
                            .append(String.format("    " + getStr("tCSFramesPerSecond") + "\t%.2f\n", (float) videoStats.getDecoder().getMaxFramerate()));
                }

                if (videoStats.getEncoder().getWidth() > 0 && videoStats.getEncoder().getHeight() > 0)
                {
                    callStatsBuilder.append(String.format("  " + getStr("tCSEncoder") + "\t%s\n", videoStats.getEncoder().getHadwareAccelerated() ? "hardware" : "software"))
                            .append("  ").append(getStr("tCSDataSent")).append("\n")
                            .append(String.format("    " + getStr("tCSPackets") + "\t%s\n", getGoodNumber(videoStats.getStreamDataCounters().getPacketsSent())))
                            .append(String.format("    " + getStr("tCSTotalSize") + "\t%sB\n", getGoodNumber(videoTx)))
                            .append((remoteVideoStats != null) ? String.format("    " + getStr("tCSLost") + "\t%d (%3.1f%%)\n", remoteVideoStats.getStreamStatistics().getCumulativeLost(),
                                    videoStats.getStreamDataCounters().getPacketsSent() > 0 ? (remoteVideoStats.getStreamStatistics().getCumulativeLost() * 100.0) / (float) videoStats.getStreamDataCounters().getPacketsSent() : 0.0) : "")
                            .append(videoStats.getDecoder().getMaxFramerate() != 0 && remoteVideoStats != null ? String.format("    " + getStr("tCSJitter") + "\t%.1fms\n", remoteVideoStats.getStreamStatistics().getJitterSamples() / 90.0) : "")
                            .append(String.format("    " + getStr("tCSImageSize") + "\t%dx%d\n", videoStats.getEncoder().getWidth(), videoStats.getEncoder().getHeight()))
                            .append(String.format("    " + getStr("tCSFramesPerSecond") + "\t%.2f\n", (float) videoStats.getEncoder().getMaxFramerate()));
                }

                callStatsBuilder.append(String.format("  " +getStr("tCSRoundTrip") + "\t%dms\n", videoStats.getStreamStatistics().getRttMs()));
            }

            // A live call asks the SDK for fresh statistics; they arrive later through
            // onConversationStatisticsUpdatedEvent, so each call shows the previous snapshot.
            if (conv != null)
                conv.refreshConversationStatistics(true, true, true);

            s = callStatsBuilder.toString();
        }

        return s;
    }

    public Conversation.ConversationStatistics getConversationStatistics() {
        return conversationStatistics;
    }

    /**
     * Retrieve call statistics for a single call from the SDK
     */
    public boolean updateCallStatistics(int callId) {
        // Requests fresh statistics only when the conversation is in state 1040 and returns false
        // otherwise; results arrive later through the statistics event.
        boolean result = true;
        SipConversation conv = getConversation(callId);
        if (null != conv && conv.getState().getConversationState() == 1040) {
            conv.refreshConversationStatistics(true, true, true);
        } else {
            result = false;
        }
        return result;
    }

    public LicenseState getLoopbackAccountSdkLicenseState() {
        return mLoopbackAccountSdkLicenseState;

    }

    /**
     * Runs the SDK license validation once. The flag is set right after the request is sent,
     * before any result arrives, and the callbacks then set the state. If the account list holds a
     * null entry the state becomes ELicenseInvalid and the method returns before setting the flag,
     * so the next loopback status change tries again.
     */
    private void validateSdkLicenseForLoopbackAccount() {

        if (mLoopbackAccountSdkLicenseChecked)
            return;
        Log.d(LOG_TAG, "validateSdkLicense");
        final CpLicensingApi mLicensingApi = CpLicensingApi.get(PhoneHolder.get());
        CpLicensing licensing = mLicensingApi.CreateLicensing();

        mLicensingApi.addHandler(new CpLicensingHandler() {

            @Override
            public void onValidateLicensesSuccess(CpLicensing cpLicensing, Licensing.LicensingEvents.ValidateLicensesSuccessEvent validateLicensesSuccessEvent) {
                Log.d(LOG_TAG, "validateSdkLicenseForLoopbackAccount succeseful!");
                mLoopbackAccountSdkLicenseState = LicenseState.ELicenseValid;
                mLoopbackAccountSdkLicenseChecked = true;
            }

            @Override
            public void onValidateLicensesFailure(CpLicensing cpLicensing, Licensing.LicensingEvents.ValidateLicensesFailureEvent validateLicensesFailureEvent) {
                Log.d(LOG_TAG, "validateSdkLicenseForLoopbackAccount failure!");
                mLoopbackAccountSdkLicenseState = LicenseState.ELicenseInvalid;
                mLoopbackAccountSdkLicenseChecked = true;
            }

            @Override
            public void onError(CpLicensing cpLicensing, Licensing.LicensingEvents.ErrorEvent errorEvent) {
                Log.d(LOG_TAG, "validateSdkLicenseForLoopbackAccount error!");
                mLoopbackAccountSdkLicenseState = LicenseState.ElicenseError;
                mLoopbackAccountSdkLicenseChecked = true;

            }
        });

        Licensing.LicensingApi.LicensingClientSettings lcSettings = new Licensing.LicensingApi.LicensingClientSettings();
        lcSettings.setClientVersion(Utils.getFullVersion());
        lcSettings.setLicenseUrl(settings.getStr(ESetting.CpLicenseServerUrl));
        lcSettings.addLicenseKeys(settings.getStr(ESetting.LtsProductionKey));

        // Each account is reported with its primary flag, enabled state, upper-case type and a
        // sip: user@domain address.
        for (com.lanvino.common.controller.accounts.Account acc : SipStackManager.getInstance().getAccountsCtrl().getAccounts()) {
            if (acc == null) {
                Log.d(LOG_TAG, "validateSdkLicenseForLoopbackAccount: There are no active account");
                mLoopbackAccountSdkLicenseState = LicenseState.ELicenseInvalid;
                return;
            }

            Licensing.LicensingApi.AccountInfo accInfo = new Licensing.LicensingApi.AccountInfo();
            accInfo.setDefaultAccount(SipStackManager.getInstance().getAccountsCtrl().isPrimaryAccount(acc));
            accInfo.setEnabled(acc.isEnabled());
            accInfo.setType(acc.getType().toString().toUpperCase(Locale.CANADA));
            accInfo.setUser("sip:" + acc.getStr(EAccSetting.UserName) + "@" + acc.getStr(EAccSetting.Domain));

            lcSettings.addAccounts(accInfo);
        }

        // License documents go in an LtsCache folder under the files directory; a failed mkdirs is
        // only logged.
        File file = Factories.getIOFactory().newFile(Utils.getContext().getFilesDir(), "LtsCache");
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.e(LOG_TAG, "Unable to create directory: " + file.getAbsolutePath());
            }
        }
        lcSettings.setLicenseDocumentLocation(file.getAbsolutePath());
        lcSettings.setBrand(settings.getStr(ESetting.BaseLicenseBrand));
        String user = settings.getStr(ESetting.ProvisioningUsername);
        // An empty or null provisioning user is sent as the empty string.
        if (TextUtils.isEmpty(user)) {
            user = "";
        }
        lcSettings.setUser(user);
        lcSettings.setOsVersion("Android " + Utils.getDevice().getFirmwareVersion() + " (API Level " + Utils.getApiLevel() + ")");

        licensing.ApplySettings(lcSettings);
        licensing.ValidateLicenses();
        mLoopbackAccountSdkLicenseChecked = true;
    }

    /**
     * Ends the loopback call and disables its account; low-latency playout is switched back on
     * unless ForceAudioTrackApi is set. With no test running it does nothing.
     */
    public void stopAudioTest(ICallManager.AudioCaptureDevice mActiveAudio) {
        SdkLog.logArgs(mActiveAudio);
        if (null != loopbackConversation) {
            loopbackConversation.end();
            loopbackConversation = null;
            loopback_account.disable();
            // Only restore low latency mode if we're not forced to use normal one
            if (!settings.getBool(ESetting.ForceAudioTrackApi))
                SipAudioAndroid.get(PhoneHolder.get()).setLowLatencyPlayoutEnabled(true);
        }
    }

    /**
     * Prepares codecs for the loopback test: every codec is disabled with its SDK payload type and
     * Wi-Fi priority, then only the first whose Wi-Fi setting maps to G711u is enabled.
     */
    private void SetCodecToTest() {
        settings.getMap(ESetting.CodecPayloadType, ECodecType.class, Integer.class);
        SipStackManager.getInstance().getSoundManager().getCodecs(new SoundManager.AudioCodecCallback() {
            @Override
            public void onCodecsLoaded(List<Audio.AudioCodecInfo> result) {
                // create a map of PL types for codecs
                Map<ECodecType, Integer> sdkPlTypes = new EnumMap<>(ECodecType.class);
                for (Audio.AudioCodecInfo codec : result) {
                    ECodecType type = TypeMapping.mapCodecType(codec);
                    if (type != null)
                        sdkPlTypes.put(type, codec.getPayloadType());
                }

                for (Audio.AudioCodecInfo codec : result) {
                    ECodecType type = TypeMapping.mapCodecType(codec);
                    int plType = codec.getPayloadType();

                    sipAudio.setCodecEnabled(codec.getId(), false);
                    sipAudio.setCodecPriority(codec.getId(), getCodecPriority(type, false, true));
                    sipAudio.setCodecPayloadType(codec.getId(), plType);
                }

                // enable PCMU as the default codec for the test
                for (Audio.AudioCodecInfo codec : result) {
                    ECodecType type = TypeMapping.mapCodecType(codec);
                    if (type == null)
                        continue;

                    ESetting setting = type.getWifiSetting();
                    if (ECodecType.getCodecType(setting) == ECodecType.G711u) {
                        Log.d(LOG_TAG, "Adding PCMU as the default codec, since no other codec is selected");
                        sipAudio.setCodecEnabled(codec.getId(), true);
                        sipAudio.setCodecPriority(codec.getId(), getCodecPriority(type, false, true));
                        break;
                    }
                }
            }
        });
    }

    /**
     * Runs a loopback audio call: any earlier test is stopped, low-latency playout is turned off
     * unless ForceAudioTrackApi is set, the loopback account is created on first use and enabled,
     * and codecs are prepared. After a one-second sleep on the calling thread, a new audio-only
     * conversation is started.
     */
    public void startAudioTest(ICallManager.AudioCaptureDevice mActiveAudio) {
        Log.d(LOG_TAG, "startAudioTest, audio capture device : " + mActiveAudio.toString());

        if (loopbackConversation != null)
            stopAudioTest(mActiveAudio);

        // Check if we want to force old audio track API
        if (!settings.getBool(ESetting.ForceAudioTrackApi))
            SipAudioAndroid.get(PhoneHolder.get()).setLowLatencyPlayoutEnabled(false);


        if (loopback_account == null) {
            // The loopback account uses no registrar, SIP ports 5060 to 5061 and no keep-alive.
            Account.AccountSettings accountSettings = new Account.AccountSettings();

            accountSettings.setUsername("loopback");
            accountSettings.setDomain("127.0.0.1");
            accountSettings.setUseRegistrar(false);
            accountSettings.setMinSipPort(5060);
            accountSettings.setMaxSipPort(5061);
            accountSettings.setIpVersion(0);
            accountSettings.setUseOutbound(false);
            accountSettings.setSipTransportType(2);
            accountSettings.setUdpKeepAliveTime(0);

            loopback_account = SipAccountApi.get(PhoneHolder.get()).newAccount(accountSettings);
            loopback_account.addHandler(loopbackAccHandler);

            SipConversationApi loopbackConvApi = SipConversationApi.get(loopback_account);

            Conversation.ConversationSettings conversationSettings = new Conversation.ConversationSettings();

            loopbackConvApi.setDefaultSettings(conversationSettings);
            loopbackConvApi.addHandler(loopbackConvHandler);
        }

        loopback_account.enable();

        SetCodecToTest();

        try {
            Thread.sleep(1000);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }

        SipConversationApi loopbackConvApi = SipConversationApi.get(loopback_account);
        loopbackConversation = loopbackConvApi.newConversation();
        // The target port is 5061 from Android N on and 5060 before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            loopbackConversation.addParticipant("sip:loopback@127.0.0.1:5061");
        else
            loopbackConversation.addParticipant("sip:loopback@127.0.0.1:5060");
        loopbackConversation.setMediaEnabled(1 /* audio */, true);
        loopbackConversation.setMediaEnabled(2 /* video */, false);

        Conversation.MediaInfo mediaInfo = new Conversation.MediaInfo();
        mediaInfo.setMediaDirection(1 /* send rcv  */);
        mediaInfo.setMediaType(1 /* audio */);
        loopbackConversation.configureMedia(mediaInfo);
        loopbackConversation.start();

        // The saved or current microphone gain is applied again for the test call.
        setTxLevel(getCurrentTxLevel());
    }


    /**
     * Reads the gain from the sound manager only the first time, then returns the cached value.
     */
    public int getCurrentTxLevel() {
        if ( mCurGainLevel==-1 )
            mCurGainLevel = SipStackManager.getInstance().getSoundManager().getMicGainLevel();
        return mCurGainLevel;
    }

    public void setTxLevel(int progress) {
        SipStackManager.getInstance().getSoundManager().setMicGainLevel(progress);
        mCurGainLevel = progress;
    }

    public void setRxLevel(int progress) {
        SdkLog.logArgs(progress);
        SipStackManager.getInstance().getSoundManager().setSpeakerGainLevel(progress);
    }

    @Override
    public void onAudioDeviceListUpdatedEvent(SipAudio sipAudio, Audio.AudioEvents.AudioDeviceListUpdatedEvent msg)
    {
        // Only logs; the list is printed only when more than one device is present.
        List<Audio.AudioDeviceInfo> devicesList = msg.getDeviceInfoList();
        if (devicesList.isEmpty())
        {
            Log.i(LOG_TAG, "No audio devices available");
        } else {
            if (devicesList.size() > 1) {
                Log.i(LOG_TAG, "Audio device info: " + devicesList);
            }
        }
    }

    @Override
    public void onPlaySoundCompleteEvent(SipAudio sipAudio, Audio.AudioEvents.PlaySoundCompleteEvent msg)
    {

    }

    @Override
    public void onPlaySoundFailureEvent(SipAudio sipAudio, Audio.AudioEvents.PlaySoundFailureEvent msg)
    {

    }

    @Override
    public void onAudioCodecListUpdatedEvent(SipAudio sipAudio, Audio.AudioEvents.AudioCodecListUpdatedEvent msg) {
        List<Audio.AudioCodecInfo> codecList = msg.getCodecInfoList();
        if (codecList.isEmpty()) {
            Log.i(LOG_TAG, "No codec available");
        } else {
            if (codecList.size() > 1) {
                for (Audio.AudioCodecInfo codecInfo : codecList) {
                    Log.i(LOG_TAG, "Codec : " + codecInfo.getCodecName());
                }
            }
        }
    }

    @Override
    public void onAudioDeviceVolumeEvent(SipAudio sipAudio, Audio.AudioEvents.AudioDeviceVolumeEvent msg)
    {

    }

    public void startCallFailedRing() {
    }

    public void stopCallFailedRing() {
        // Nothing for now
    }

    /**
     * Adds a media stream to a call and asks the far end to renegotiate. Any active SDK account is
     * enough to proceed, and the work is skipped when the call's video is already active, whatever
     * mediaType is; the result is true whenever an active account exists.
     */
    public boolean addMedia(int callId, int mediaType) {
        boolean result = false;
        SipAccount sipAccount = SipStackManager.getInstance().getRegistrationManager().getActiveSipAccount();
        if (sipAccount != null) {
            SipConversation conv = getConversation(callId);
            CallData callData = getCall(callId);
            if (callData.getVideoMediaStatus() != ICallStateObserver.EMediaStatus.ACTIVE) {
                com.lanvino.common.controller.accounts.Account acc = registrationManager.getAccount(conv.getApi().getAccount());
                EEncryptAudio encrType = acc.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class);
                switch (encrType) {
                    case Always:
                    case Optionally:
                    case BestEffort: {
                        Conversation.MediaInfo mediaInfo = new Conversation.MediaInfo();

                        Conversation.MediaEncryptionOptions mediaEncryptionOpts = new Conversation.MediaEncryptionOptions();
                        // With an encrypting account, video is offered with mode 1 and audio with
                        // mode 2; secure media is required only for audio under Always. Example:
                        // mediaType 2 with Always gives mode 1, not required.
                        if (mediaType == 2 /* video*/) {
                            mediaEncryptionOpts.setMediaEncryptionMode(1);
                        } else {
                            mediaEncryptionOpts.setMediaEncryptionMode(2);
                        }
                        mediaEncryptionOpts.setSecureMediaRequired(EEncryptAudio.Always.equals(encrType) && mediaType != 2 /* video*/);
                        mediaInfo.setMediaEncryptionOptions(mediaEncryptionOpts);

                        mediaInfo.setMediaDirection(1);
                        mediaInfo.setMediaType(mediaType);
                        conv.setBestEffortMediaEncryption(EEncryptAudio.BestEffort.equals(encrType));
                        conv.configureMedia(mediaInfo);
                    }
                    break;
                    default: {
                        Conversation.MediaInfo mediaInfo = new Conversation.MediaInfo();

                        Conversation.MediaEncryptionOptions mediaEncryptionOpts = new Conversation.MediaEncryptionOptions();
                        mediaEncryptionOpts.setMediaEncryptionMode(1);
                        mediaEncryptionOpts.setSecureMediaRequired(false);
                        mediaInfo.setMediaEncryptionOptions(mediaEncryptionOpts);

                        mediaInfo.setMediaDirection(1);
                        mediaInfo.setMediaType(mediaType);
                        conv.setBestEffortMediaEncryption(false);
                        conv.configureMedia(mediaInfo);
                        break;
                    }
                }

                conv.setMediaEnabled(mediaType, true);
                conv.sendMediaChangeRequest();
            }
            result = true;
        }
        return result;
    }

    /**
     * Removes a media stream only while the call's video is active, whatever mediaType is; the
     * result is true whenever an active account exists.
     */
    public boolean removeMedia(int callId, int mediaType) {
        boolean result = false;
        SipAccount sipAccount = SipStackManager.getInstance().getRegistrationManager().getActiveSipAccount();
        if (sipAccount != null) {
            SipConversation conv = getConversation(callId);
            CallData callData = getCall(callId);
            if (callData.getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE) {
                conv.setMediaEnabled(mediaType, false);
                conv.sendMediaChangeRequest();
            }
            result = true;
        }
        return result;
    }

    /**
     * Sets direction 1 and the account's encryption on both audio and video media; only the audio
     * step sets the best-effort flag.
     */
    private void SetEncryptionMode(SipConversation conv) {
        com.lanvino.common.controller.accounts.Account acc = registrationManager.getAccount(conv.getApi().getAccount());
        EEncryptAudio encrType = acc.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class);

        Conversation.MediaInfo audioMediaInfo = new Conversation.MediaInfo();
        audioMediaInfo.setMediaDirection(1);
        audioMediaInfo.setMediaType(1 /* audio */);
        applyEncryptionMode(acc, audioMediaInfo);
        conv.setBestEffortMediaEncryption(EEncryptAudio.BestEffort.equals(encrType));
        conv.configureMedia(audioMediaInfo);

        Conversation.MediaInfo videoMediaInfo = new Conversation.MediaInfo();
        videoMediaInfo.setMediaDirection(1 /* send rcv  */);
        videoMediaInfo.setMediaType(2 /* video */);
        applyEncryptionMode(acc, videoMediaInfo);
        conv.configureMedia(videoMediaInfo);
    }





    /**
     * Reads the report of a call that must still be listed in mCalls.
     */
    public String getVQmonFinalReport(int callId)
    {
        final String vqMonReport = getCall(callId).getAnalyticsData().getVQmonReport();
        Log.d(LOG_TAG, "VQmon: "+vqMonReport);
        return vqMonReport;
    }

    /**
     * Null-safe form; returns null for a null call.
     */
    public String getVQmonFinalReport(CallData callData)
    {
        String vqMonReport=null;
        if(callData!=null) {
            vqMonReport = callData.getAnalyticsData().getVQmonReport();
            Log.d(LOG_TAG, "VQmon: " + vqMonReport);
        }
        return vqMonReport;
    }

    /**
     * Report of the last answered call that has ended, or empty when none.
     */
    public String getVoiceQualityMonitorReport() {
        if (mLastCallData == null) {
            return "";
        }
        else {
            return mLastCallData.getAnalyticsData().getVQmonReport();
        }
    }

    /**
     * Conference related videos ---------------------------------------------------------------
     */


    public void startConfVideoStream(int callId, SipConversation ofConference, SipConversation ofVideoReceiver) {
    	
        // Marks the call's video data as initialised and sending before checking the conversation,
        // then, if video is not yet active, applies encryption and requests video. Codecs are not
        // reconfigured here, unlike startVideoStream.
        IVideoCtrlEvents event = mController.getVideoCtrl().getEvents();
        VideoData vdata = event.getVideoData(callId);
        vdata.setState(VideoData.EVideoState.Inited);
        vdata.setSendLocalVideo(true);
        
    	SipConversation conv = getConversation(callId);
    	if (null != conv ) {
    		CallData callData = getCall(callId);
            if ( callData.getVideoMediaStatus() != ICallStateObserver.EMediaStatus.ACTIVE) {
                SetEncryptionMode(conv);

                conv.setMediaEnabled(2 /* video*/, true);
                conv.sendMediaChangeRequest();
            }
        }
    }



    /**
     * Reconfigures codecs and encryption, then enables video and sends a media change request, all
     * only while video is not active.
     */
    public void startVideoStream(int callId) {
        SipConversation conv = getConversation(callId);
        if (null != conv) {
            CallData callData = getCall(callId);
            if (callData.getVideoMediaStatus() != ICallStateObserver.EMediaStatus.ACTIVE) {
                configureCodecs(conv);
                SetEncryptionMode(conv);
                conv.setMediaEnabled(2 /* video*/, true);
                conv.sendMediaChangeRequest();
            }
        }
    }

    /**
     * Disables video and renegotiates only while video is active.
     */
    public void stopVideoStream(int callId) {
        SipConversation conv = getConversation(callId);
        if (null != conv) {
            CallData callData = getCall(callId);
            if (callData.getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE) {
                conv.setMediaEnabled(2 /* video*/, false);
                conv.sendMediaChangeRequest();
            }
        }
    }


    
    public TelephonyFeature getFeatureInProgress() {
    	return featureInProgress;
    }

    public boolean getConferenceSettingUp() {
        return mConferenceSettingUp;
    }

    /**
     * Linear search by call id; null when absent.
     */
    public CallData getCall(int callId) {
        for (CallData data : mCalls) {
            if (data.getCallId() == callId) {
                return data;
            }
        }

        return null;
    }
    
    public List<CallData> getCalls() {
        // return a shallow copy of the list
        return new ArrayList<CallData>(mCalls);
    }


    /**
     * Linear search by handle; logs a warning and returns null when absent.
     */
    public SipConversation getConversation(int callId) {
        for (SipConversation cv : mConversations)
            if (cv.handle() == callId)
                return cv;

        Log.w(LOG_TAG, "getConversation - Could not find conversation for callId: " + callId);
        return null;
    }

    private CallData getCall(SipConversation conversation) {
        for (CallData data : mCalls) {
            if (data.getCallId() == conversation.handle()) {
                return data;
            }
        }

        Log.w(LOG_TAG, "getCall - Could not find call for conversation with handle: " + (null == conversation ? "NULL" : conversation.handle()));
        return null;
    }

    /**
     * Appends to both lists even when the ids differ, with only a warning; lookups by one id then
     * miss the other entry.
     */
    public void addCall(CallData call, SipConversation conversation) {
        mCalls.add(call);
        mConversations.add(conversation);
        if(call.getCallId() != conversation.handle()){
        	Log.w(LOG_TAG, "addCall - call ID is not equal to conversation HANDLE!");
        }
        fireOnCallListChanged(call.getCallId(), ICallManagerObserver.ECallListChangeType.Add);
    }
	
	/**
	 * Example: {4, 7} gives "[4, 7]" and {4} gives "[4]".
	 */
	public static String getCallRecLogStr(int[] aCallIds){
		String str = "";
		if(aCallIds.length == 2)
			str = ", " + aCallIds[1];
		return "[" + aCallIds[0] + str + "]";
	}
	
	/**
	 * Observers hear Remove before the call leaves the lists, so they can still look it up. A call
	 * with an answer time is kept as mLastCallData for later statistics and reports.
	 */
	public void removeCall(int aCallId) {
		fireOnCallListChanged(aCallId, ICallManagerObserver.ECallListChangeType.Remove);
		
		for (int i=0; i<mCalls.size(); i++){
			CallData callData = mCalls.get(i);
			if (callData.getCallId() == aCallId) {
			    if(callData.getCallAnswerTimestamp() > 0) {
			        mLastCallData = mCalls.get(i);
			    }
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
	/**
	 * These fire helpers notify ICallManagerObserver listeners only, not ICallStateObserver ones.
	 */
	private void fireOnCallListChanged(final int callId, final ICallManagerObserver.ECallListChangeType changeType) {
		notifyObserver(new INotificationAction<ICallManagerObserver>() {
			public void execute(ICallManagerObserver a_observer) {
				a_observer.onCallListChanged(callId, changeType);
			}
		});
	}	

	private void fireOnActiveRichConversationChanged(final ActiveRichConversation arc) {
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
	 * Expects a listener for the account, which exists only after the account registered or
	 * addCallListener ran.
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
	
	/**
	 * Same peak logic as the loopback conversation handler.
	 */
	@Override
	public void onAudioDeviceLevelChangeEvent(SipAudio audio, Audio.AudioEvents.AudioDeviceLevelChangeEvent event)
	{
		mCurMicrophoneLevel = event.getInputDeviceLevel();
		mCurSpeakerLevel = event.getOutputDeviceLevel();
		
		if (mCurMicrophoneLevel > mMaxMicrophoneLevel)
			mMaxMicrophoneLevel = mCurMicrophoneLevel;
		
		if (mCurSpeakerLevel > mMaxSpeakerLevel)
			mMaxSpeakerLevel = mCurSpeakerLevel;
	}
	
	/**
	 * Looks up the app account for the SDK account and applies its encryption setting.
	 */
	public void applyEncryptionMode(SipAccount sipAccount, Conversation.MediaInfo mediaDescriptor) {
		final com.lanvino.common.controller.accounts.Account userAccount = registrationManager.getAccount(sipAccount);
		applyEncryptionMode(userAccount, mediaDescriptor);
	}

	/**
	 * Always, Optionally and BestEffort give mode 2, with secure media required only for Always;
	 * any other value gives mode 1 and no requirement. Example: Optionally gives mode 2, not
	 * required.
	 */
	public void applyEncryptionMode(final com.lanvino.common.controller.accounts.Account account, final Conversation.MediaInfo mediaDescriptor)
	{
		Conversation.MediaEncryptionOptions mode = new Conversation.MediaEncryptionOptions();

		EEncryptAudio type = account.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class);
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
		// Turning ForwardCalls off also turns MaxLogging off if it was on; logging levels are
		// updated once for that or for a verbose or max logging change.
		boolean needsLoggingUpdate = false; 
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
		if(needsLoggingUpdate) {
			SipStackManager.getInstance().updateLoggingLevels();
		}
		boolean updateCodecSettings = false;
		// Any change in an audio or video codec group reconfigures all codecs. The video flag here
		// ignores the per-account VideoEnabled setting that dial and answer add.
		for(ESetting s: changedSettings) {
			if(s.isInGroup(ESettingGroup.AudioCodecSettings) || s.isInGroup(ESettingGroup.VideoCodecSettings)) {
				updateCodecSettings = true;
				break;
			}
		}
		
		if(updateCodecSettings) {
			boolean isVideo = settings.checkAppFeature(ESetting.FeatureVideo) && settings.getBool(ESetting.VideoEnabled);
			configureCodecs(Utils.isWifiConnected(), isVideo);

		}
	}

	/**
	 * Outcome of a queued CancelFeature. Success marks video inactive, reports the call and
	 * removes it from the lists; failure only reports the call, which stays listed.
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
			callData.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
			
			fireOnMediaStatusUpdated(callData.getCallId(), ICallManagerObserver.EMediaType.Video);
			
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

	/**
	 * Outcome of an outgoing call feature. Creating it resets ringback to NONE without stopping
	 * any sound. Success stops ringback on the handler's thread; failure stops ringback and
	 * removes the call.
	 */
	public class OutgoingCallFeatureListenerImpl implements TelephonyFeatureListener
	{
		private final SyncObservableDelegate<ICallStateObserver> observers;

		public OutgoingCallFeatureListenerImpl(SyncObservableDelegate<ICallStateObserver> observers)
		{
			this.observers = observers;
			ringback = RingbackStatus.NONE;

		}

		@Override
		public void executionSuccess(final TelephonyFeatureEvent event)
		{
			Log.i(LOG_TAG, "Outgoing call success");
			signalFeatureComplete();
			if (event.getCall() != null)
			{
				Message msg  = managerHandler.obtainMessage(MSG_STOP_RING_BACK, event.getCall().getCallId(), 0);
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
			Message msg  = managerHandler.obtainMessage(MSG_STOP_RING_BACK, event.getCall().getCallId(), 0);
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
			// MSG_START_RING_BACK only while audio is not yet active, so ringing does not start
			// again once media is flowing.
			if (event.getStatusCode() == STATUS_CODE_OK) {
				Message msg  = managerHandler.obtainMessage(MSG_STOP_RING_BACK, event.getCall().getCallId(), 0);
				managerHandler.sendMessage(msg);
			} else if (event.getStatusCode() == STATUS_CODE_RINGING && event.getCall().getAudioMediaStatus() != ICallStateObserver.EMediaStatus.ACTIVE) {
				Message msg = managerHandler.obtainMessage(MSG_START_RING_BACK, event.getCall().getCallId(), 0);
				managerHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Outcome of an incoming transfer request. holdCall starts as the original call's hold state
	 * and holdCallAfterConnected can set it; on success the new call is then held through hold()
	 * before observers hear of both calls.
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
				Message msg  = managerHandler.obtainMessage(MSG_STOP_RING_BACK, event.getCall().getCallId(), 0);
				managerHandler.sendMessage(msg);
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
			signalFeatureComplete();
			Message msg  = managerHandler.obtainMessage(MSG_STOP_RING_BACK, event.getCall().getCallId(), 0);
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

	/**
	 * Registered on every account's listener next to DefaultCallConversationHandler; it refreshes
	 * codec labels and drives ringback from conversation state changes.
	 */
	private class GlobalCallConversationHandler extends SipConversationHandler.SipConversationHandlerAdapter
	{
		@Override
		public void onConversationMediaChangedEvent(SipConversation conversation,
				Conversation.ConversationEvents.ConversationMediaChangedEvent msg) 
		{
			Log.d(LOG_TAG, "GlobalCallConversationHandler::onConversationMediaChangedEvent");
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
			// State 1040 stops ringback for this conversation; 1020 starts it unless audio is
			// already active.
			if (evt.getConversationState() == 1040) {
				Message msg  = managerHandler.obtainMessage(MSG_STOP_RING_BACK, conversation.handle(), 0);
				managerHandler.sendMessage(msg);

			} else if (evt.getConversationState() == 1020)
			{
				// For state 1020 with no listed call, a temporary CallData only supplies the id
				// for ringback and is not added to mCalls.
				CallData data = getCall(conversation);
				if (null == data) {
					data = new CallData(conversation.handle(), evt.getRemoteAddress(), evt.getRemoteDisplayName());
					data.setCallState(ICallStateObserver.ECallStates.STATE_EARLY);
				}

				if (data.getAudioMediaStatus() != ICallStateObserver.EMediaStatus.ACTIVE) {
					Message msg  = managerHandler.obtainMessage(MSG_START_RING_BACK, data.getCallId(), 0);
					managerHandler.sendMessage(msg);
				}
			}

		}
		@Override
		public void onConversationEndedEvent(SipConversation conversation,
				Conversation.ConversationEvents.ConversationEndedEvent msg) {
			Log.d(LOG_TAG, "GlobalCallConversationHandler::onConversationEndedEvent");
			// Clearing the history stops the next call from inheriting this call's video
			// statistics.
			currentConversationStats = null;
			Message message = managerHandler.obtainMessage(MSG_STOP_RING_BACK, conversation.handle(), 0);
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

	/**
	 * Per-account handler holding the app account, so new calls, transfers and nicknames use that
	 * account's settings.
	 */
	private class DefaultCallConversationHandler extends SipConversationHandler.SipConversationHandlerAdapter
	{
        private com.lanvino.common.controller.accounts.Account account;

		DefaultCallConversationHandler(com.lanvino.common.controller.accounts.Account account)
		{
			this.account = account;
		}
        @Override
        public void onNewConversationEvent(final SipConversation conversation, final Conversation.ConversationEvents.NewConversationEvent evt)
        {
            Log.d(LOG_TAG, "DefaultCallConversationHandler::onNewConversationEvent, conversationType : " + evt.getConversationType());
            // With FeatureSharedCallAppearance on, an unknown conversation whose alert info header
            // contains "appearance" is kept only as an active rich conversation and goes no
            // further.
            CallData callData = getCall(conversation);
            if (callData == null &&
                    settings.getBool(ESetting.FeatureSharedCallAppearance)==true)

            {
            	String alertInfoHeader = evt.getAlertInfoHeader();
            	if(!TextUtils.isEmpty(alertInfoHeader) && alertInfoHeader.contains("appearance") ){
					ActiveRichConversation activeRichConversation = new ActiveRichConversation(conversation, evt, evt.getLocalAddress());
					   
					mARCMap.put(conversation.handle(), activeRichConversation);
					fireOnActiveRichConversationChanged(activeRichConversation);	
					return;
            	}
    	
            }
        
            // Conversations whose handle matches a stored Sca or Blf handle are listed at once as
            // Sca or Blf calls in state EARLY with direction 0; Blf is built only when no CallData
            // exists yet.
            if (mScaCallHandle == conversation.handle()) {
            	callData = new CallData(conversation.handle(), evt.getRemoteAddress());
            	callData.setCallType(CallData.ECallType.Sca);
            	callData.setCallState(ICallStateObserver.ECallStates.STATE_EARLY);
            	callData.setPrevCallState(ICallStateObserver.ECallStates.STATE_NULL);
            	callData.setDirection(0);
            	callData.setCallId(conversation.handle());
            	callData.setAccountNickname(account.getStr(EAccSetting.Nickname));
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
                // For types 1200 and 1230, onIncomingCall ignores any call just added above
                // through its duplicate check.
                CallManager.this.onIncomingCall(account, conversation, evt);

          }
          else if ( callData != null)
          {
              callData.setAccountNickname(account.getStr(EAccSetting.Nickname));
          }
            
        }
        
        @Override
        public void onConversationMediaChangeRequestEvent(final SipConversation conversation, final Conversation.ConversationEvents.ConversationMediaChangeRequestEvent msg)
        {
			Log.d(LOG_TAG, "DefaultCallConversationHandler::onConversationMediaChangeRequestEvent");

            // Answers a remote media change: video follows isVideoEnabled, which also reapplies
            // encryption, the request is accepted, then statuses are updated from the remote
            // media. Remote audio direction 2 or 4 marks remote hold, 3 or 1 clears it.
            final CallData callData = getCall(conversation);

            if (callData == null)
            {
                Log.e(LOG_TAG, "onConversationMediaChangeRequestEvent: no call data available for conversation handle : " + conversation.handle());
                return;
            }
            
            boolean videoEnabled = isVideoEnabled(conversation);
            
            conversation.setMediaEnabled(2, videoEnabled);
			boolean audioTypeFound = false;
            boolean videoTypeFound = false;
            conversation.accept();
            
            // media type 2 is video, 1 is audio
            for (Conversation.MediaInfo tuple : msg.getRemoteMediaInfoList())
            {
            	if (!videoTypeFound && tuple.getMediaType() == 2)
                {
                    updateMediaStatus(callData, tuple.getMediaType(), tuple.getMediaDirection());

                    videoTypeFound = true;
                }
                else if (!audioTypeFound && tuple.getMediaType() == 1)
                {
                    ICallStateObserver.ECallStates state = callData.getCallState();
                    updateMediaStatus(callData, tuple.getMediaType(), tuple.getMediaDirection());
                    

                    if (tuple.getMediaDirection() == 2 || tuple.getMediaDirection() == 4)
                    {
                        callData.setRemoteHold(true);
                    }
                    else if (tuple.getMediaDirection() == 3 || tuple.getMediaDirection() == 1)
                    {
                        callData.setRemoteHold(false);
                    }
                    callData.setPrevCallState(state);
                         
                    audioTypeFound = true;
                }
            }
            
            // A stream missing from the offer is marked INACTIVE if it was ACTIVE.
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
            boolean audioEncrypted = false;
            boolean videoTypeFound = false;
            boolean videoEncrypted = false;

            // Applies a completed media change from the local media list. Audio with direction 2
            // or 4, or formerly ACTIVE or ACTIVE_HOLD audio now flagged as local hold, sets
            // ON_HOLD; direction 1 or 3 then sets CONFIRMED and clears hold, even after the
            // local-hold rule.
            final CallData callData = getCall(conversation);

            if (callData == null)
            {
                Log.e(LOG_TAG, "onConversationMediaChangedEvent: no call data available for conversation handle : " + conversation.handle());
                return;
            }


            updateCodecInfo(callData, msg.getLocalMediaInfoList());
            
            
            // encryption mode 1 means no encryption
            for (Conversation.MediaInfo tuple : msg.getLocalMediaInfoList())
            {
                if (!videoTypeFound && tuple.getMediaType() == 2)
                {
                    updateMediaStatus(callData, tuple.getMediaType(), tuple.getMediaDirection());
                    videoTypeFound = true;
                    if(tuple.getMediaEncryptionOptions().getMediaEncryptionMode() != 1){
                    	videoEncrypted = true;
                    }
                }
                else if (!audioTypeFound && tuple.getMediaType() == 1)
                {
                    ICallStateObserver.EMediaStatus prevStatus = callData.getAudioMediaStatus();
                    ICallStateObserver.ECallStates state = callData.getCallState();
                    updateMediaStatus(callData, tuple.getMediaType(), tuple.getMediaDirection());
                    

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
                        audioEncrypted = true;                	
                        Log.i(LOG_TAG, "onConversationMediaChangedEvent local ENCRYPTED ");
                    }
                }
            }  

            // Remote entries can only clear encryption: any remote audio entry with mode 1, or
            // remote video with direction 1 and mode 1, marks that stream unencrypted. Example:
            // local audio mode 2 with remote audio mode 1 records audio as not encrypted.
            for (Conversation.MediaInfo remote_tuple : msg.getRemoteMediaInfoList()){
            	if (remote_tuple.getMediaType() == 2){
            		if(remote_tuple.getMediaDirection() == 1){
                            
                        if(remote_tuple.getMediaEncryptionOptions().getMediaEncryptionMode() == 1){
                        	videoEncrypted = false;	
                        	Log.i(LOG_TAG, "remote video NONE ENCRYPTED ");
                        }else{
                        	Log.i(LOG_TAG, "remote video ENCRYPTED - comfirmed ");
                        }
            		}
            	}else if (remote_tuple.getMediaType() == 1){
	
            		if(remote_tuple.getMediaEncryptionOptions().getMediaEncryptionMode() == 1){
            			audioEncrypted = false;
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
            
            if (audioTypeFound) 
            	callData.setIsAudioEncrypted(audioEncrypted);   
            
            if (videoTypeFound) 
            	callData.setIsVideoEncrypted(videoEncrypted);   
            
            
            // Remote hold is taken from the message here, overwriting what the media-direction
            // logic set.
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

            
            // All updates happen inside the notification action: the Sca rich-conversation refresh
            // for the stored Sca handle, status code 200 with a statistics refresh for state 1040
            // and 180 for 1020, then the mapped state, with the previous state updated only when
            // it changes.
            observers.notifyObserver( new INotificationAction<ICallStateObserver>()
            {

                @Override
                public void execute( ICallStateObserver observer )
                {
                    final CallData callData = getCall(conversation);

                    if (callData == null)
                    {
                        Log.e(LOG_TAG, "onConversationStateChangedEvent: no call data available for conversation handle : " + conversation.handle());
                        return;
                    }
                    
                    if (callData.getCallType() == CallData.ECallType.Sca){
                    	callData.setAlertInfoHeader(msg.getAlertInfoHeader());
                    	if (conversation.handle() == mScaCallHandle){
                    		ActiveRichConversation activeRichConversation = new ActiveRichConversation(conversation);
                    		activeRichConversation.setConversationStateChangedEvent(msg);   
                    		activeRichConversation.setMonitoredLineHandle(mScaCallMonitorLine);
                    		mARCMap.put(conversation.handle(), activeRichConversation);
                    		fireOnActiveRichConversationChanged(activeRichConversation);               		
                    	}
                    }
                    
                    if (msg.getConversationState() == 1040)
                    {
                        callData.setStatusCode(STATUS_CODE_OK);
                        conversation.refreshConversationStatistics(true, true, true);
                    }
                    else if (msg.getConversationState() == 1020)
                    {
                        callData.setStatusCode(STATUS_CODE_RINGING);
                    }

                    
                    ICallStateObserver.ECallStates state = TypeMapping.mapCallState(msg.getConversationState());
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
            // Accepts a state change request with video enabled only when app video is on, the
            // call is not in a conference and the account allows video.
            final CallData callData = getCall(conversation);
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

            // Marks video inactive at once, then inside the notification derives a status code,
            // disconnects the call and removes it from the lists.
            final CallData callData = getCall(conversation);
            
            if (callData != null)
            {
                callData.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
                fireOnMediaStatusUpdated(callData.getCallId(), ICallManagerObserver.EMediaType.Video);
            }
            
            currentConversationStats = null;
            
            observers.notifyObserver(new INotificationAction<ICallStateObserver>()
            {

                @Override
                public void execute( ICallStateObserver observer )
                {
                    CallData callData = getCall(conversation);
                    if (callData != null)
                    {                       
                        // A non-zero SIP response code wins. Otherwise end reason 1120 gives 200
                        // unless the call was still incoming or early (487); 1110 gives 486 for an
                        // incoming call still incoming or early, 487 for an outgoing call, else
                        // 200; 1150 gives 302. Example: an outgoing call ended with reason 1110
                        // and response 0 gets 487.
                        if (msg.getSipResponseCode() != 0)
                        {
                            callData.setStatusCode(msg.getSipResponseCode());
                        }
                        else if (msg.getEndReason() == 1120)
                        {
                            if (callData.getCallState() != ICallStateObserver.ECallStates.STATE_INCOMING && callData.getCallState() != ICallStateObserver.ECallStates.STATE_EARLY)
                            {
                                callData.setStatusCode(STATUS_CODE_OK);
                            }
                            else
                            {
                                callData.setStatusCode(STATUS_CODE_REQUEST_TERMINATED);
                            }
                        }
                        else if (msg.getEndReason() == 1110)
                        {
                            if (callData.getDirection() == 1 && (callData.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING || callData.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY))
                            {
                                callData.setStatusCode(STATUS_CODE_BUSY_HERE);
                            }
                            else if (callData.getDirection() == 0)
                            {
                                callData.setStatusCode(STATUS_CODE_REQUEST_TERMINATED);
                            }
                            else
                            {
                                callData.setStatusCode(STATUS_CODE_OK);
                            }    
                        }
                        else if (msg.getEndReason() == 1150)
                        {
                            callData.setStatusCode(STATUS_CODE_MOVED_TEMPORARILY);
                        }
                        
                        if(msg.getEndReason() == 1160){
                            callData.setSuppressLog(true);
                        }
                        
                        if(callData.isCallBeingReplaced()){
                            callData.setInConference(false);
                            callData.setCallBeingReplaced(false);
                        }                                                  
                        
                        
                        // A call that ends while in a conference takes every listed call out of
                        // the conference.
                        if(callData.getInConference())
                        {
                            for (CallData cdata : mCalls)
                            {
                                cdata.setInConference(false);
                            }                                
                        }
                        
                        callData.setStatusText(msg.getSignallingEndReason());
                        callData.setPrevCallState(callData.getCallState());
                        
                        callData.setCallState(ICallStateObserver.ECallStates.STATE_DISCONNECTED);
                        
                        if(msg.getCallQualityReport() != null){
                        	Log.i(LOG_TAG, "DefaultCallConversationHandler::onConversationEndedEvent has quality report");
                        	callData.getAnalyticsData().setVQmonReport(msg.getCallQualityReport());
                        }
                        
                        observer.OnCallStateChange(callData.getCallId());
                    }
                    // Removal runs even when no CallData was found.
                    removeCall(conversation.handle());
                }
                
            });
            

        }

        @Override
        public void onTransferRequestEvent(SipConversation conversation, Conversation.ConversationEvents.TransferRequestEvent event)
        {
            // Handles a transfer request: a CallData for the target conversation is listed, and an
            // IncomingTransferRequestFeature for the original call is queued. With only one call
            // listed before the target is added, it counts as a blind transfer.
            CallData call = getCall(conversation);

            if(null == call)
                Log.e(LOG_TAG, "onTransferRequestEvent: no call data available for conversation handle : "+conversation.handle());
            else {
                SipConversation transferConversation = SipConversationApi.get(conversation.getApi().getAccount()).getConversation(event.getTransferTargetConversation());

                EEncryptAudio type = (EEncryptAudio) account.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class);
                CallData callData = new CallData(event.getTransferTargetConversation(), event.getTransferTargetAddress(), event.getTransferTargetDisplayName());
                callData.setAccountNickname(account.getStr(EAccSetting.Nickname));
                if (event.getTransferTargetDisplayName() != null) {
                    callData.setContactDisplayName(event.getTransferTargetDisplayName());
                }

                boolean blindTransfer = false;
                if(getCalls().size() == 1){
                    blindTransfer = true;
                }
                addCall(callData, transferConversation);

                Log.i(LOG_TAG, "onTransferRequestEvent: Call "+call.getCallId()+" being replaced by call "+callData.getCallId());

                IncomingTransferRequestFeature feature = new IncomingTransferRequestFeature(
                									CallManager.this,
                									call.getCallId(),
                									transferConversation,
                                                    type,
                                                    callData);
                feature.setBlindTransfer(blindTransfer);
                if(!feature.canExecute())
                {
                    Log.e(LOG_TAG, "Cannot transfer, feature in progress = "+getFeatureInProgress());
                } else {
                    // The listener holds the new call after connecting if the original call is on
                    // hold at this moment.
                    feature.addListener(new IncomingTransferRequestFeatureListenerImpl(observers, call, call.getOnHold()));
                    try {
                        addToQueue(feature);
                    } catch (Exception ex) {
                        Log.e(LOG_TAG, "Unable to transfer, " + ex.toString());
                    }
                }
            }
        }

		@Override
        public void onTransferProgressEvent(SipConversation conversation, final Conversation.ConversationEvents.TransferProgressEvent evt) {
        	// Ignored for Sca calls. Progress type 1320 hangs up the original call; 1330 and 1340
        	// show a failure message with the SIP code.
        	CallData callData = getCall(conversation.handle());
        	if (callData.getCallType() != CallData.ECallType.Sca){
                observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
                    public void execute(ICallStateObserver a_observer) {
                		a_observer.OnTransferStatus(conversation.handle(), evt.getSipResponseCode());
                    }
                });
                if(evt.getProgressEventType() == 1320 ){
                    hangupCall(conversation.handle());
                }
                else if(evt.getProgressEventType() == 1340 ||
                        evt.getProgressEventType() == 1330 ) {
                    String message = Utils.getResourceString("tPhoneTabTransferComplete");
                    message += "\n";
                    message += Utils.getResourceString("tPhoneTabCallFailed");
                    message += " " + evt.getSipResponseCode();

                    Bundle bdl = new Bundle();
                    bdl.putString("message", message);
                    // The text goes through MSG_DISPLAY_MESSAGE so fireDisplayMessage runs on the
                    // handler thread.
                    Message msg = managerHandler.obtainMessage(MSG_DISPLAY_MESSAGE, 0, 0);
                    msg.setData(bdl);
                    managerHandler.sendMessage(msg);
                }
        	}

       }

        @Override
        public void onConversationStatisticsUpdatedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationStatisticsUpdatedEvent evt) {
            if(currentConversationStats != null) {
                // keep the previous video statistics when the update lacks them or their decoder size
                if(currentConversationStats.getVideoChannelsCount() > 0) {
                    if (evt.getConversationStatistics().getVideoChannelsCount() == 0) {
                        for (Conversation.ConversationStatistics.VideoStatistics videoStats : currentConversationStats.getVideoChannelsList()) {
                            evt.getConversationStatistics().addVideoChannels(videoStats);
                        }
                    } else {
                        Conversation.ConversationStatistics.VideoStatistics videoCh0 = evt.getConversationStatistics().getVideoChannels(0);
                        if (videoCh0.getDecoder().getWidth() == 0 || videoCh0.getDecoder().getHeight() == 0) {
                            videoCh0.getDecoder().setWidth(currentConversationStats.getVideoChannels(0).getDecoder().getWidth());
                            videoCh0.getDecoder().setHeight(currentConversationStats.getVideoChannels(0).getDecoder().getHeight());
                        }
                    }
                }
            }
            // Both the history and the shared statistics take the new, possibly patched, object.
            // Example: previous decoder 640x480, new update 0x0; the new one keeps 640x480.
            currentConversationStats = conversationStatistics = evt.getConversationStatistics();
            jitterBufferStatistics = evt.getJitterBufferStatistics();
            fireOnCallStatisticsUpdated(conversation.handle(), evt.getConversationStatistics());
        }
	}


    /**
     * Holds the manager weakly so a queued message does not keep it alive; every case runs on this
     * handler's Looper.
     */
    static class ManagerHandler extends Handler {

        private final WeakReference<CallManager> manager;

        public ManagerHandler(CallManager callManager) {
        	this.manager = new WeakReference<CallManager>(callManager); 
        }

        @Override
        public void handleMessage(Message msg)
        {
            CallManager callManager = manager.get();
            switch(msg.what)
            {
                // The bundle's "message" string, or null when no bundle was attached, goes to
                // fireDisplayMessage.
                case MSG_DISPLAY_MESSAGE: // show message
                    Bundle bdl = msg.getData();
                    String message = null;
                    if(bdl != null)
                    {
                        message = bdl.getString("message");
                    }
                    callManager.fireDisplayMessage(message);
                    break;
                case MSG_FEATURE_EXECUTE_MESSAGE: // execute feature from the queue
                    try
                    {
                        // canExecute is checked again here because the call state may have changed
                        // while the feature waited; a refused feature releases the queue at once.
                        if(callManager.featureInProgress.canExecute())
                        {
                            Log.d(CallManager.LOG_TAG, "Executing feature "+callManager.featureInProgress+" from the queue");

                            callManager.featureInProgress.execute();

                            // Start new timer
                            callManager.featureMonitorTimer = new Timer();
                            callManager.featureMonitorTimerTask = callManager.createFeatureMonitorTask();
                            // Watchdog: after 16000 ms the monitor task checks responseReceived
                            // and, if it is false, posts MSG_FEATURE_TERMINATE_MESSAGE to terminate
                            // the feature.
                            callManager.featureMonitorTimer.schedule(callManager.featureMonitorTimerTask, 16000);

                        }
                        else{
                            Log.d(CallManager.LOG_TAG, "Cannot execute feature "+ callManager.featureInProgress +" from the queue");
                            callManager.signalFeatureComplete();
                        }
                    }
                    catch (java.lang.IllegalStateException ex)
                    {
                        Log.d(CallManager.LOG_TAG, "Timer cancelled");
                    }
                    catch (Exception ex)
                    {
                        Log.e(CallManager.LOG_TAG, "handleMessage Feature execute exception - "+ex.toString());
                        callManager.signalFeatureComplete();
                    }
                    break;
                case MSG_FEATURE_TERMINATE_MESSAGE: // terminate feature in progress
                    try{
                        // Terminates the running feature that the watchdog found without a
                        // response; failures are only logged.
                        if(callManager.featureInProgress != null)
                            callManager.featureInProgress.terminate();
                    }
                    catch(Exception ex)
                    {
                        Log.e(CallManager.LOG_TAG, "handleMessage MSG_FEATURE_TERMINATE_MESSAGE - "+ ex.toString());
                        ex.printStackTrace();
                    }
                    break;
                // arg1 carries the call id for both ringback codes.
                case MSG_START_RING_BACK: // start ringback
                {                   
                    callManager.startRingback(msg.arg1);
                    break;
                }   
                case MSG_STOP_RING_BACK: // stop ringback
                {                   
                     callManager.stopRingback(msg.arg1);
                     break;
                }
                default:
                    Log.e(LOG_TAG, "Unknown message type");
            }
        }
    }


	/**
	 * Consumer thread: waits while a feature runs, then blocks on take() and hands the feature to
	 * the handler, one at a time.
	 */
	class FeatureConsumer extends Thread
	{
        boolean             stop        = false;

        FeatureConsumer()
        {
             super("FeatureConsumer");
        }
		
        /**
         * Stops the loop: sets stop, wakes the consumer if it waits with no feature, queues a
         * DummyFeature when the queue is empty so take() can return, and interrupts the thread.
         */
        public void end()
        {
            Log.i(LOG_TAG, "end");
            stop = true;

            try
            {
                lock.lock();
                if(featureInProgress == null)
                    featureRunning.signal();
            }
            finally{
                lock.unlock();
            }
            // Add a dummy feature so the queue isnt empty
            // and take can return
            if(featureQueue.isEmpty())
            {
                // The dummy's success listener releases the queue like any real feature.
                TelephonyFeature feature = new DummyFeature(CallManager.this);
				feature.addListener(new TelephonyFeatureListener(){
				    
                    @Override
                    public void executionSuccess(TelephonyFeatureEvent event)
                    {
                        signalFeatureComplete();
                    }
                            
                    @Override
                    public void executionFailure(TelephonyFeatureEvent event)
                    {
                                
                    }
                            
                    @Override
                    public void executionProgress(TelephonyFeatureEvent event)
                    {
                                
                    }
                });
				addToQueue(feature);
            }
            interrupt();
        }

        @Override
        public void run()
		{
            Log.i(LOG_TAG, "FeatureConsumer thread started");
            while(!stop)
            {
                // unlocked tells the finally block whether the lock is still held. Condition.await
                // reacquires the lock even when it throws InterruptedException, so an interrupt
                // there leaves unlocked false and the finally block releases the lock.
                boolean unlocked = false; // protect against case when interrupt
                                        // happens before waiting
                try
                {
                    lock.lock();
                    if(featureInProgress != null)
                    {
                        // block until we have been signalled
                        featureRunning.await();
                    }
                    unlocked = true; // the most important part to protect ;-)
                    lock.unlock();

                    // A stop seen after waking leaves the loop before taking another feature.
                    if(stop)
                        break;

                    // Blocks until a feature is queued; featureInProgress is set here, outside the
                    // lock.
                    featureInProgress = featureQueue.take();

                    // The feature is only claimed on this thread; MSG_FEATURE_EXECUTE_MESSAGE makes
                    // the handler thread execute it.
                    Message msg = managerHandler.obtainMessage(MSG_FEATURE_EXECUTE_MESSAGE, 0, 0);
                    managerHandler.sendMessage(msg);                    
                }
                catch (InterruptedException ex)
                {
                    Log.e(LOG_TAG, ex.toString());
                }
                finally
                {
                    if (!unlocked)
                    {
                        lock.unlock();
                    }
                }
            }
            Log.i(LOG_TAG, "FeatureConsumer thread stopped");
		}
	}
}
