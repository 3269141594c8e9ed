package com.lanvino.common.controller.phone;

import android.content.Context;
import android.media.Ringtone;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.SparseBooleanArray;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.commlog.CommLog;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.SoundManager;
import com.lanvino.common.tapi.ITAPICallSession;
import com.lanvino.common.tapi.ITAPISessionObserver;
import com.lanvino.common.tapi.TAPICallSession;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.phone.PhoneNumberUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;

public class PhoneController extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> implements IPhoneCtrlEvents, IPhoneCtrlCallStat, ICallStateObserver,
        ITAPISessionObserver, ILogObserver, ICallManagerObserver, ISettingsObserver, INetworkCtrlObserver, IVideoCtrlObserver {

    private final String LOG_TAG = PhoneController.class.getSimpleName();

    private Context mContext;
    private IController mController;
    private IAccountsCtrlActions mAccounts;
    private IContactsCtrlEvents mContactsCtrl;
    private Vibrator mVibrator = null;
    private Thread mVibratorThread = null;
    public static final int GOOD_CALLS_THRESHOLD = 5;
    private static final long MIN_DURATION = 3L;
    public static final String SIP_COLON_PREFIX = "sip:";
    public static final String TEL_COLON_PREFIX = "tel:";
    private static String mCleanNumberToBeCalledWithNativeDialer;

    private int MAX_CALLS;
    private boolean audioFixFeature;
    private boolean mBluetoothConnected;
    private DialData mDialData;
    private CallManager mCallManager;
    private SoundManager mSoundManager;
    private BriaError mBriaError;
    private ISettingsCtrlActions mSettings;
    private ITAPICallSession mTapiCallSession;
    private PhoneNumberUtils mPhoneNumberUtilsInstance;
    private boolean mNativeCallInProgress;
    private boolean mNativeCallRinging;
    CallData mCDLastCall;
    private boolean mFeaturePhoneNumberFormatting;
    private boolean mInternalMicState;
    private boolean mLowNetworkQualityFired;
    private IPhoneCtrlEvents.EPhoneState mPhoneState;
    private long mPreviousCallTime;
    private Thread mStartTimerForPriDialerThread;
    private boolean mTemporaryPushToCell;
    private boolean mVideoEnabled;

    /**
     * Static copy of the controller, set in onStartCtrl so it can be reached without an instance.
     */
    public static IController zController;
    private static int mCurVol = -1;
    private static final int DTMF_TONE_PLAY_LENGTH = 200;

    private final int SECOND = 1000;
    private final int MAX_PLAY_DTMF_VOLUME = 50;

    private Ringtone mRingtone = null;
    private Thread mRingerThread = null;
    private ToneGenerator mToneGeneratorCallWaiting = null;
    private ToneGenerator mToneGeneratorDtmf = null;
    private int mBluetoothRingtoneHandle = -1;

    private Thread mStartTimerForDtmfThread = null;
    /**
     * Synchronized list: single calls are locked, but any iteration over it must hold the list's
     * own lock, as isAnyOtherCallInProgress does.
     */
    private List<CallData> mCalls = Collections.synchronizedList(new ArrayList<CallData>());
    private String mPreviousDialledNum = "";
    /**
     * Bound to the looper of the thread that constructs the controller. Pending callbacks are all
     * dropped in onDestroyCtrl.
     */
    private Handler mNativeForceHoldHandler = new Handler();
    private int mRequestedCallId;
    private boolean mSwapCall;

    private boolean mRestoreDevice;

    private ITAPICallSession.ECallStatus prevCallStatus = ITAPICallSession.ECallStatus.EStatusIdle;

    private boolean mIsAboutToTransfer = false;
    private boolean mIsAboutToAddCall = false;
    private boolean mIsAboutToCallPark = false;
    private String mLastGoodDialledUri = "";
    private String mNumberForCallLog = "";
    private String mPrevNumberForCallLog = "";
    private boolean mShowUriDomain;
    private String lNormalizedNumber = "";
    private String lOutUri = "";
    private IPhoneAudioAutoFixAdapter noAudioController;
    private int[] audioFixIgnoreCallIds;

    private int mLastCallsNumberWithQualityProven = 0;
    private boolean mWiredHeadset = false;
    private boolean mPushedToVoIP = false;
    private boolean mPushToCell = false;
    private boolean mWaitingNative = false;
    private boolean mWaitingNativeIncoming = false;
    private Thread waitNativeThread = null;
    private List<String> mEmergencyNumberList = null;
    private EPhoneAudioOutput mPhoneAudioOutput = EPhoneAudioOutput.eHandsetEarpiece;
    private Presence preCallsPresence = null;
    private int mGenbandSpecificCall = -1;
    private Timer mGenbandSpecificCallTimer = null;
    private ArrayList<DialingPauseBean> dialingPauseBeans = null;
    private String pausesString = "";
    private boolean mConferenceSpeakerphoneState = false;
    private int mCallQuality = 0;
    private INetworkCtrlObserver.EConnType mLastGoodConnType = INetworkCtrlObserver.EConnType.Initial;
    private ArrayList<IPhoneAudioAutoFixAdapter> audioFixCtrls = new ArrayList<IPhoneAudioAutoFixAdapter>();
    private boolean mReady = false;
    PowerManager.WakeLock incomingCallWakeLock = null;
    private boolean mIsVibrating = false;
    private SparseBooleanArray mAutoRefreshCallStatisticsMap = new SparseBooleanArray();

    private ActiveCallStats mCurrentCallStats;
    private String mSavedDialerNumber = null;


    public PhoneController() {
        // Empty constructor
    }

    public static final String CUSTOM_INTENT_CALLID = "CALLID";
    public static final String CUSTOM_INTENT_CALL_START = "cp.voip.callstatus.intent.action.CALL_START";
    public static final String CUSTOM_INTENT_CALL_END = "cp.voip.callstatus.intent.action.CALL_END";
    public static final String CUSTOM_INTENT_DIRECTION = "DIRECTION";
    public static final String CUSTOM_INTENT_CLID = "CLID";


    @Override
    public void onStartCtrl(IController ctrl, Context context) {
        Log.d(LOG_TAG, "PhoneController::Constructor");
        mContext = context;
        mController = ctrl;
        zController = ctrl;

        mSettings = (ISettingsCtrlActions) ctrl.getSettingsCtrl().getEvents();
        ((ISettingsCtrlActions) ctrl.getSettingsCtrl().getEvents()).attachObserver(this, ESettingGroup.OtherSettings);

        mEmergencyNumberList = mSettings.getList(ESetting.EmergencyNumbers, String.class);

        mAccounts = (IAccountsCtrlActions) ctrl.getAccountsCtrl().getEvents();

        mContactsCtrl = (IContactsCtrlEvents) ctrl.getContactsCtrl().getEvents();

        mPhoneState = IPhoneCtrlEvents.EPhoneState.eIdle;

        // MAX_CALLS must be read before the ignore-id array is sized and before the call manager's
        // limit is set below.
        MAX_CALLS = mSettings.getInt(ESetting.MaxCallsAllowed);
        Log.d(LOG_TAG, "Max allowed calls = " + MAX_CALLS);
        // Sized one slot larger than MAX_CALLS. For example, a limit of 2 gives 3 slots.
        audioFixIgnoreCallIds = new int[MAX_CALLS + 1];
        for (int i = 0; i < MAX_CALLS; i++) audioFixIgnoreCallIds[i] = -1;

        mCallManager = SipStackManager.getInstance().getCallManager();
        mCallManager.attachObserver((ICallStateObserver) this);
        mCallManager.attachObserver((ICallManagerObserver) this);
        mCallManager.attachLogObserver(this);
        mCallManager.setMaxCalls(MAX_CALLS);
        // The native session decides whether holding a call waits for the native call to connect.
        mTapiCallSession = new TAPICallSession(mContext, mSettings.getBool(ESetting.FeatureHldCallOnlyWhenNativeCncted));
        mTapiCallSession.getObservable().attachObserver(this);
        // Listen for network status change
        mController.getNetworkCtrl().getObservable().attachObserver(this);
        // Use a Phone Number formatting utility
        mPhoneNumberUtilsInstance = PhoneNumberUtils.getInstance();
        mSoundManager = SipStackManager.getInstance().getSoundManager();
        // Snapshot of the native call state at startup. Anything other than idle counts as a
        // native call in progress, and ringing is tracked on its own.
        mNativeCallInProgress = (mTapiCallSession.GetCallStatus() != ITAPICallSession.ECallStatus.EStatusIdle);
        mNativeCallRinging = (mTapiCallSession.GetCallStatus() == ITAPICallSession.ECallStatus.EStatusRinging);
        // Seeds the previous status so the first native status change is compared with the real
        // starting state, not the idle default.
        prevCallStatus = mTapiCallSession.GetCallStatus();
        audioFixFeature = mSettings.getBool(ESetting.AudioFixFeature);
        noAudioController = null;
        mShowUriDomain = mSettings.getBool(ESetting.ShowUriDomain);
        mFeaturePhoneNumberFormatting = mSettings.getBool(ESetting.FeaturePhoneNumberFormatting);

        mController.getVideoCtrl().getObservable().attachObserver(this);

        // The wake lock is created only on devices reporting this model, and only once.
        if (Utils.getDeviceModel().equals("MC40N0")) {
            PowerManager loPowerManager =  (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (incomingCallWakeLock == null)
                incomingCallWakeLock = loPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, this.getClass().getName());
        }
    }

    @Override
    public void onReadyCtrl() {
        mVideoEnabled = mSettings.checkAppFeature(ESetting.FeatureVideo);
        mReady = true;
    }

    /**
     * destructor
     */
    @Override
    public void onDestroyCtrl() {
        Log.d(LOG_TAG, "shutdown()");
        // Cleared first so work that checks readiness stops before teardown begins.
        mReady = false;
        // Logs are written for at most the first two tracked calls. Any further calls get no log
        // entry here.
        if (mCalls.size() > 0) {
            // create a call log for the first call.
            mCalls.get(0).setCallDisconnectTimestamp(new Date().getTime());
            CommLog cl = generateCallLog(mCalls.get(0));
            ((ICommLogCtrlEvents) mController.getLocalCommLogCtrl().getEvents()).createNewLog(cl);

            // create a call log for the second call.
            if (mCalls.size() > 1) {
                mCalls.get(1).setCallDisconnectTimestamp(new Date().getTime());
                cl = generateCallLog(mCalls.get(1));
                ((ICommLogCtrlEvents) mController.getLocalCommLogCtrl().getEvents()).createNewLog(cl);
            }
        }
        if (mCurrentCallStats != null) {
            mCurrentCallStats.finish();
            mCurrentCallStats = null;
        }
        // Pending forced-hold callbacks are removed so none run against a torn-down session.
        mNativeForceHoldHandler.removeCallbacksAndMessages(null);
        // Observers are detached before the session and call manager are nulled, so no callback
        // reaches a null field.
        mTapiCallSession.unsubscribe();
        mTapiCallSession.getObservable().detachObserver(this);
        mTapiCallSession = null;
        mController.getVideoCtrl().getObservable().detachObserver(this);
        mCallManager.detachObserver((ICallManagerObserver) this);
        mCallManager.detachObserver((ICallStateObserver) this);
        mCallManager.detachLogObserver(this);
        mCallManager.destroy();
        mCallManager = null;
        ((ISettingsCtrlActions) mController.getSettingsCtrl().getEvents()).detachObserver(this);
        mController.getNetworkCtrl().getObservable().detachObserver(this);
        // The lock is released only if it is held. If it was never acquired, the reference is
        // kept.
        if (Utils.getDeviceModel().equals("MC40N0") && ( incomingCallWakeLock != null) && (incomingCallWakeLock.isHeld())) {
            incomingCallWakeLock.release();
            incomingCallWakeLock = null;
        }
    }

    @Override
    public IPhoneCtrlEvents getEvents() {
        return this;
    }

    /**
     * Reports whether a call other than aCallId is still being set up: calling, connecting,
     * incoming or early. Connected or held calls do not count.
     */
    private boolean isAnyOtherCallInProgress(int aCallId) {
        boolean isAnyCallInProgress = false;

        CallData cd = mCallManager.getCall(aCallId);
        // an incoming one-to-one intercom call is not checked against other calls
        if (cd!=null && cd.getCallType() == CallData.ECallType.INTERCOM_1TO1 && cd.getDirection() == 1)
            return isAnyCallInProgress;

        try {
            // Iterating a synchronized list needs its monitor; without it, a concurrent add or
            // remove can throw during the loop.
            synchronized (mCalls) {
                for (CallData tCallData : mCalls) {
                    ICallStateObserver.ECallStates lState = tCallData.getCallState();
                    if (aCallId != tCallData.getCallId() && (lState == ICallStateObserver.ECallStates.STATE_CALLING || lState == ICallStateObserver.ECallStates.STATE_CONNECTING ||
                            lState == ICallStateObserver.ECallStates.STATE_INCOMING || lState == ICallStateObserver.ECallStates.STATE_EARLY)) {
                        Log.d(LOG_TAG, "CallId " + tCallData.getCallId() + " in progess state");
                        isAnyCallInProgress = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "CallData error " + e);
        }

        return isAnyCallInProgress;
    }

    /**
     * Hangs up a call that was just parked. It acts only when exactly one call exists, a park is
     * pending, the park mode is "always timed", and the call's audio is active. Otherwise it does
     * nothing.
     */
    private void handleParkCallTermination(CallData aCallData) {
        Log.d(LOG_TAG, "handleParkCallTermination");
        // Value of the CallParkMode setting meaning "always timed".
        int callParkModeAlwaysTimed = 2;
        int callparkMode = mSettings.getInt(ESetting.CallParkMode);
        // With no call given, it falls back to the active call.
        CallData cd = aCallData != null ? aCallData : getActiveCall();

        if (mCalls.size() == 1 && isAboutToCallPark() && callparkMode == callParkModeAlwaysTimed
                && cd.getAudioMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE) {
            Log.d(LOG_TAG, "Hanging up the parked call");
            hangup(cd.getCallId());
            // The pending-park flag is cleared right after the hangup, so a later termination does
            // not hang up again.
            setAboutToCallPark(false);
            displayMessage(Utils.getResourceString("tCallParkSuccessful"));
        }
    }

}
