/*
 * Keeps mCalls in step with the calls CallManager reports and turns call-manager, native telephony
 * (TAPI), settings, network and video callbacks into call handling, audio routing and call logs.
 * Outgoing requests enter call(), which checks permission, emergency, account and network rules,
 * builds the URI into the shared lOutUri field and holds the active call before dialling.
 * OnCallStateChange screens and rings incoming calls and updates phone state. Disconnects flow to
 * idle(), which logs, reports, restores presence and audio and removes the call.
 * OnTAPICallStatusChanged holds VoIP calls during native calls and resumes those it held.
 */
package com.lanvino.common.controller.phone;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.widget.Toast;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.analytics.AnalyticsData;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.controller.callmonitor.ActiveRichConversation;
import com.lanvino.common.controller.callmonitor.ICallMonitorActions;
import com.lanvino.common.controller.commlog.CommLog;
import com.lanvino.common.controller.commlog.ICommLog.ECallStatus;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.local.LocalCallLogController.ECallLogFilterType;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.local.ContactsController_new;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EBatterySaverMode;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData.ECallType;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.SoundManager;
import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.suainterface.jni.NativeCrashHandler;
import com.lanvino.common.suainterface.jni.PhoneNumberData;
import com.lanvino.common.tapi.ITAPICallSession;
import com.lanvino.common.tapi.ITAPISessionObserver;
import com.lanvino.common.tapi.TAPICallSession;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.device.Device;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.click2call.Click2CallSopiClient;
import com.lanvino.common.util.genband.ssd.ImrnResponseDO;
import com.lanvino.common.util.genband.ssd.SingleStageDialingWamClient;
import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.http.v2.CpcHttpConnection;
import com.lanvino.common.util.phone.PhoneNumberUtils;
import com.rendator.sdk.pb.Conversation;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Central call controller: it keeps the list of live calls (mCalls), reacts to call-manager events
 * such as idle(), and carries out user actions like hangup, hold/resume, transfer, conference and
 * DTMF on the call manager.
 *
 * Call controller state: the current call list, the swap-in-progress flag, saved audio output and
 * mute state, and a dial request waiting on microphone permission.
 *
 * Phone controller. It observes call, TAPI session, settings, network and video events, and builds
 * call log entries and caller details from the call data.
 *
 * Tracks the calls reported by CallManager and keeps speaker routing, local DTMF feedback, number
 * display and per-call reporting in step with them.
 */
public class PhoneController extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> implements IPhoneCtrlEvents, IPhoneCtrlCallStat, ICallStateObserver,
        ITAPISessionObserver, ILogObserver, ICallManagerObserver, ISettingsObserver, INetworkCtrlObserver, IVideoCtrlObserver {

    private final String LOG_TAG = PhoneController.class.getSimpleName();

    private Context mContext;
    private IController mController;
    private IAccountsCtrlActions mAccounts; // helper reference
    private IContactsCtrlEvents mContactsCtrl;
    private Vibrator mVibrator = null;
    /**
     * Worker thread that drives the vibration pattern; stopRingtone interrupts it, and the thread
     * itself cancels the vibrator and clears mIsVibrating on exit.
     */
    private Thread mVibratorThread = null;
    /**
     * Same value as the literal 5 that processCallQualityAction uses as the run of consecutive
     * quality-proven calls needed before fireOnGoodQualityProven is sent.
     */
    public static final int GOOD_CALLS_THRESHOLD = 5;
    private static final long MIN_DURATION = 3L;
    public static final String SIP_COLON_PREFIX = "sip:";
    public static final String TEL_COLON_PREFIX = "tel:";
    /**
     * Number waiting to be handed to the native dialer once CALL_PHONE is granted; call() and
     * dialNative set it, and the no-argument directCallToNativeDialer and dialNative() read it
     * back. dialNative clears it to "" after it dials.
     */
    private static String mCleanNumberToBeCalledWithNativeDialer = null;

    // maximum number of concurrent calls
    private int MAX_CALLS;
    /**
     * Read once in onStartCtrl; when false, processNoAudio still flags one-way audio for analytics
     * but never creates, removes or offers an audio-fix adapter.
     */
    private boolean audioFixFeature;
    /**
     * Set only through setBluetoothConnected; isBluetoothConnected, setDefaultAudioOutput,
     * toggleSpeakerphone and the ringer thread all trust this flag rather than querying the
     * system.
     */
    private boolean mBluetoothConnected;
    /**
     * Dial request parked by call() when RECORD_AUDIO is missing on a tablet;
     * microphonePermissionResult(true) replays it with the same arguments and then clears it.
     */
    private DialData mDialData;
    private CallManager mCallManager;
    private SoundManager mSoundManager;
    private BriaError mBriaError;
    private ISettingsCtrlActions mSettings; // helper reference
    private ITAPICallSession mTapiCallSession;
    private PhoneNumberUtils mPhoneNumberUtilsInstance;
    // flag indicating if Android native Phone call currently in progress
    private boolean mNativeCallInProgress;
    /**
     * True from a TAPI Ringing status until the native call goes off hook or idle; the delayed
     * forced-hold runnable in OnCallStateChange re-reads it after its 2000 ms wait.
     */
    private boolean mNativeCallRinging;

    /**
     * Snapshot of the first disconnected entry in mCalls, taken by copyLastCallData just before
     * idle() removes that call, so getLastCall can still describe the call that ended.
     */
    CallData mCDLastCall;
    private boolean mFeaturePhoneNumberFormatting;
    /**
     * Mute state saved when a native call forces VoIP calls on hold; restoreInternalMicrofoneState
     * reapplies it once the native call ends.
     */
    private boolean mInternalMicState;
    /**
     * Last poor/good state sent to observers; fireNetworkLowQuality compares against it so
     * repeated reports of the same state produce one notification.
     */
    private boolean mLowNetworkQualityFired;
    private IPhoneCtrlEvents.EPhoneState mPhoneState;
    /**
     * elapsedRealtime of the last STATE_ATTEMPT_OUTCALL that was dialled; together with
     * mPreviousDialledNum it drops a repeat request for the same URI arriving within 3000 ms.
     */
    private long mPreviousCallTime;
    /**
     * Thread that re-enables the main activity alias 60 s after it was disabled for a native dial;
     * startTimerForPriDialer replaces it and an off-hook native status interrupts it.
     */
    private Thread mStartTimerForPriDialerThread = null;
    /**
     * pushToCell flag given to the last dialNative(number, flag); the no-argument dialNative()
     * reuses it when the number is retried after CALL_PHONE permission arrives.
     */
    private boolean mTemporaryPushToCell;
    private boolean mVideoEnabled;

    /**
     * Static copy of the controller handed to onStartCtrl, for code that has no instance of this
     * class.
     */
    public static IController zController;
    /**
     * Relative volume (0..50) the current DTMF ToneGenerator was created with, -1 before any tone;
     * playToneRelativeVolume rebuilds the generator whenever getRelativeToneVolume returns a
     * different value.
     */
    private static int mCurVol = -1;
    /**
     * Matches the 200 ms duration passed to startTone in playToneRelativeVolume; the mic-unmute
     * timer in PlayDtmfLocally waits 220 ms so the tone ends first.
     */
    private static final int DTMF_TONE_PLAY_LENGTH = 200;

    private final int SECOND = 1000;
    /**
     * Upper bound of the scale that getRelativeToneVolume maps the music stream volume onto; that
     * method uses the literal 50.
     */
    private final int MAX_PLAY_DTMF_VOLUME = 50;

    /**
     * Ringtone currently in use; playRingtone stops and replaces it on each call, and the ringer
     * thread stops it and sets it to null when it exits.
     */
    private Ringtone mRingtone = null;
    private Thread mRingerThread = null;
    /**
     * Created lazily at the maximum ToneGenerator volume on the voice-call stream and reused for
     * every call-waiting tone; stopRingtone and stopCallWaitingTone only stop it.
     */
    private ToneGenerator mToneGeneratorCallWaiting = null;
    private ToneGenerator mToneGeneratorDtmf = null;
    /**
     * Handle returned by SoundManager.playSound for the Bluetooth ring sound, -1 when none plays;
     * playRingtone and stopRingtone stop the old handle before reuse.
     */
    private int mBluetoothRingtoneHandle = -1;

    /**
     * Thread that unmutes the microphone 220 ms after a locally played DTMF tone; PlayDtmfLocally
     * interrupts and replaces it on the next key.
     */
    private Thread mStartTimerForDtmfThread = null;
    /**
     * Iterating this list needs a synchronized(mCalls) block, as Collections.synchronizedList
     * requires. cleanupQuietly and the rejected-call path replace the field with a new list, so a
     * lock held on an earlier reference no longer guards the current list.
     */
    private List<CallData> mCalls = Collections.synchronizedList(new ArrayList<CallData>());
    private String mPreviousDialledNum = "";
    /**
     * Handler bound to the thread that creates the controller; it carries the 2000 ms forced-hold
     * runnables, and onDestroyCtrl removes every pending one before the TAPI session is released.
     */
    private Handler mNativeForceHoldHandler = new Handler();
    /**
     * Call id the UI wants in front; swap uses it to choose which call becomes active and sets it
     * to the resumed call once the swap completes.
     */
    private int mRequestedCallId;
    /**
     * True from the moment swap starts holding or cancelling until its resume listener or a failed
     * hold resets it; while true a second swap request is refused.
     */
    private boolean mSwapCall;
    private boolean mRestoreDevice;  // true when all Bria calls is over, native call on hold

    /**
     * Previous native status, seeded in onStartCtrl; OnTAPICallStatusChanged compares it with the
     * new status to decide which transitions change mNativeCallInProgress.
     */
    private ITAPICallSession.ECallStatus prevCallStatus = ITAPICallSession.ECallStatus.EStatusIdle;

    private boolean mIsAboutToTransfer = false;
    private boolean mIsAboutToAddCall = false;
    /**
     * Set by the UI before dialling the park target; when a second call confirms,
     * OnCallStateChange runs an attended transfer, and fireOnPhoneStateChanged(eIdle) clears it.
     */
    private boolean mIsAboutToCallPark = false;
    /**
     * Last URI handed to a successful dial; call() dials it again when it receives an empty
     * contact, which gives a plain redial.
     */
    private String mLastGoodDialledUri = "";
    /**
     * Number recorded for the call log, without dial-plan changes but with the pause suffix;
     * rearrangeCallingString writes it and copies the old value into mPrevNumberForCallLog first.
     */
    private String mNumberForCallLog = "";
    /**
     * Value of mNumberForCallLog before the latest dial; writeCallLog restores it when a call is
     * marked not to be logged, so the redial number is not taken from that call.
     */
    private String mPrevNumberForCallLog = "";
    /**
     * Refreshed by onSettingsChanged; when false, getPhoneNumber and getFormattedNumber drop
     * everything from the '@' sign on.
     */
    private boolean mShowUriDomain;
    /**
     * Output of the last rearrangeCallingString or rearrangeCallingStringForCircuitSwitch; the
     * dial-failure message in call() shows it instead of the URI when non-empty.
     */
    private String lNormalizedNumber = "";
    /**
     * URI built by the last rearrange step and read by call() and placeSsdCall right after it; the
     * dial listener reads the field when the hold completes, and a CLIR prefix may already have
     * been inserted into it.
     */
    private String lOutUri = "";
    /**
     * Adapter for the no-audio attempt now in progress; processNoAudio sets it, and tryToFixAudio
     * and revertFixAudio clear it.
     */
    private IPhoneAudioAutoFixAdapter noAudioController;
    /**
     * Call ids whose no-audio check is skipped; -1 marks a free slot. hangup(callId, true) fills
     * one, idle frees it, and processNoAudio returns early for ids found here.
     */
    private int[] audioFixIgnoreCallIds;

    /**
     * Count of consecutive ended calls whose stats proved good quality; a bad call resets it to 0
     * and reaching 5 fires the good-quality event.
     */
    private int mLastCallsNumberWithQualityProven = 0;
    private boolean mWiredHeadset = false;
    /**
     * Set by pushToVoIP before the grab call and cleared when the phone state becomes eCallEnded
     * or callGrabber runs.
     */
    private boolean mPushedToVoIP = false;
    /**
     * True while a VoIP call has been moved to a native cell call. It is set when the awaited
     * native call goes off hook or a native incoming call arrives while waiting, and cleared when
     * native status returns to idle or on OnPhoneReady.
     */
    private boolean mPushToCell = false;
    /**
     * Set by dialNative when pushing to cell and by a successful disposition with ordinal 1;
     * OnCallStateChange clears it on any state except DISCONNECTED.
     */
    private boolean mWaitingNative = false;
    /**
     * Open for 20 s after transfer(..., pushToCell=true); a native incoming call during that
     * window is taken as the pushed call.
     */
    private boolean mWaitingNativeIncoming = false;
    private Thread waitNativeThread = null;
    /**
     * Read once at start; later edits to EmergencyNumbers are not seen by call().
     */
    private List<String> mEmergencyNumberList = null;
    /**
     * Requested audio route; applied when dialling, answering, resuming and after native calls,
     * and updated by setPhoneAudioOutput and setPhoneAudioOutputVariable.
     */
    private EPhoneAudioOutput mPhoneAudioOutput = EPhoneAudioOutput.eHandsetEarpiece;
    /**
     * Presence saved before the first call switched the user to on-the-phone; idle restores it
     * when the last call ends and then clears it.
     */
    private Presence preCallsPresence = null;
    /**
     * Calling-mode code (2, 100 or 101) of the last special call placed by genbandSpecificCall, -1
     * otherwise; a 10 s timer resets it, and isIncomingVoIPAvailable accepts incoming VoIP on cell
     * while it is 101.
     */
    private int mGenbandSpecificCall = -1;
    private Timer mGenbandSpecificCallTimer = null;
    /**
     * DTMF groups parsed by arrangePauses from the commas in the dialled string; executePauses
     * sends them once the outgoing call is answered.
     */
    private ArrayList<DialingPauseBean> dialingPauseBeans = null;
    /**
     * Everything from the first comma of the dialled string, appended to the call-log number so
     * the log keeps the pauses.
     */
    private String pausesString = "";
    private boolean mConferenceSpeakerphoneState = false;
    /**
     * Last CALL_QUALITY value; fireCallStatEvent notifies observers only when a new value differs
     * from it.
     */
    private int mCallQuality = 0;
    /**
     * Last connection type seen by onDataConnected; a Wi-Fi to cell switch or the reverse during
     * calls marks each call's analytics data.
     */
    private INetworkCtrlObserver.EConnType mLastGoodConnType = INetworkCtrlObserver.EConnType.Initial;
    /**
     * One adapter per account and network kind; processNoAudio searches it before creating one,
     * and removeAudioFixCtrlForAccount drops entries.
     */
    private ArrayList<IPhoneAudioAutoFixAdapter> audioFixCtrls = new ArrayList<IPhoneAudioAutoFixAdapter>();
    /**
     * True between onReadyCtrl and onDestroyCtrl; hangupAll does nothing outside that window.
     */
    private boolean mReady = false;
    /**
     * Created only for the single device model checked by name in onStartCtrl; acquired on
     * incoming calls and released when the call list empties or on destroy.
     */
    PowerManager.WakeLock incomingCallWakeLock = null;
    /**
     * True from the start of the vibrate thread until it exits; playRingtone checks it so a second
     * vibrate thread is not started.
     */
    private boolean mIsVibrating = false;
    /**
     * Call ids with statistics auto-refresh turned on; absent ids read as false, and a disconnect
     * removes the id.
     */
    private SparseBooleanArray mAutoRefreshCallStatisticsMap = new SparseBooleanArray();
    
    // call stats
    private ActiveCallStats mCurrentCallStats;
    /**
     * Dialer text kept for the UI across screens; the controller only stores and returns it.
     */
    private String mSavedDialerNumber = null;


    /**
     * All setup waits for onStartCtrl, which receives the controller and context.
     */
    public PhoneController() {
        // Empty constructor
    }

    /**
     * Extras keys and actions for the broadcasts sent by OnCallStateChange, which passes the same
     * text as literals: CALL_START carries CALLID, CLID and DIRECTION when a call first confirms,
     * and CALL_END carries CALLID on disconnect.
     */
    public static final String CUSTOM_INTENT_CALLID = "CALLID";
    public static final String CUSTOM_INTENT_CALL_START = "cp.voip.callstatus.intent.action.CALL_START";
    public static final String CUSTOM_INTENT_CALL_END = "cp.voip.callstatus.intent.action.CALL_END";
    public static final String CUSTOM_INTENT_DIRECTION = "DIRECTION";
    public static final String CUSTOM_INTENT_CLID = "CLID";


    /**
     * Wires the controller to settings, accounts, contacts, the call manager, TAPI session,
     * network and video controllers and caches the settings read once at start. It must run before
     * any call method, since mCallManager, mSettings and mTapiCallSession are null until then.
     */
    @Override
    public void onStartCtrl(IController ctrl, Context context) {
        Log.d(LOG_TAG, "PhoneController::Constructor");
        mContext = context;
        mController = ctrl;
        zController = ctrl;

        mSettings = ctrl.getSettingsCtrl().getEvents();
        ctrl.getSettingsCtrl().getEvents().attachObserver(this, ESettingGroup.OtherSettings);

        // Emergency list and the other settings cached below are read only here; onSettingsChanged
        // refreshes only ShowUriDomain.
        mEmergencyNumberList = mSettings.getList(ESetting.EmergencyNumbers, String.class);

        mAccounts = ctrl.getAccountsCtrl().getEvents();

        mContactsCtrl = ctrl.getContactsCtrl().getEvents();

        mPhoneState = IPhoneCtrlEvents.EPhoneState.eIdle;

        // MAX_CALLS is both the local limit checked by call() and isConferenceCall and the limit
        // given to the call manager.
        MAX_CALLS = mSettings.getInt(ESetting.MaxCallsAllowed);
        Log.d(LOG_TAG, "Max allowed calls = " + MAX_CALLS);
        // Free slots hold -1; hangup(callId, true) fills the first free one and idle clears it,
        // both scanning indices 0 to MAX_CALLS-1.
        audioFixIgnoreCallIds = new int[MAX_CALLS + 1];
        for (int i = 0; i < MAX_CALLS; i++) audioFixIgnoreCallIds[i] = -1;

        // The controller registers as call-state, call-manager and log observer; onDestroyCtrl
        // detaches all three before destroying the call manager.
        mCallManager = SipStackManager.getInstance().getCallManager();
        mCallManager.attachObserver((ICallStateObserver) this);
        mCallManager.attachObserver((ICallManagerObserver) this);
        mCallManager.attachLogObserver(this);
        mCallManager.setMaxCalls(MAX_CALLS);
        // The TAPI session receives FeatureHldCallOnlyWhenNativeCncted, the same flag that decides
        // whether a ringing native call counts as in progress.
        mTapiCallSession = new TAPICallSession(mContext, mSettings.getBool(ESetting.FeatureHldCallOnlyWhenNativeCncted));
        mTapiCallSession.getObservable().attachObserver(this);
        // Listen for network status change
        mController.getNetworkCtrl().getObservable().attachObserver(this);
        // Use a Phone Number formatting utility
        mPhoneNumberUtilsInstance = PhoneNumberUtils.getInstance();
        mSoundManager = SipStackManager.getInstance().getSoundManager();
        // Seeds the native-call flags from the current TAPI status so a native call already active
        // at start blocks VoIP dialling at once.
        mNativeCallInProgress = (mTapiCallSession.GetCallStatus() != ITAPICallSession.ECallStatus.EStatusIdle);
        mNativeCallRinging = (mTapiCallSession.GetCallStatus() == ITAPICallSession.ECallStatus.EStatusRinging);
        prevCallStatus = mTapiCallSession.GetCallStatus();
        audioFixFeature = mSettings.getBool(ESetting.AudioFixFeature);
        noAudioController = null;
        mShowUriDomain = mSettings.getBool(ESetting.ShowUriDomain);
        mFeaturePhoneNumberFormatting = mSettings.getBool(ESetting.FeaturePhoneNumberFormatting);

        mController.getVideoCtrl().getObservable().attachObserver(this);

        // Only the one device model named here gets a wake lock that brightens the screen;
        // OnCallStateChange acquires it for incoming calls and idle or onDestroyCtrl release it.
        if (Utils.getDeviceModel().equals("MC40N0")) {
            PowerManager loPowerManager =  (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (incomingCallWakeLock == null)
                incomingCallWakeLock = loPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, this.getClass().getName());
        }
    }

    /**
     * Video availability is read here and again when answering; mReady lets hangupAll reach the
     * call manager.
     */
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
        // Shutdown order matters: logs are written while mCalls is intact, pending force-hold
        // runnables are cancelled before mTapiCallSession becomes null, and every observer is
        // detached before the call manager is destroyed and nulled.
        Log.d(LOG_TAG, "shutdown()");
        mReady = false;
        // At most the first two calls get a log entry, stamped with the current time as disconnect
        // time so their duration runs to shutdown.
        if (mCalls.size() > 0) {
            // create a call log for the first call.
            mCalls.get(0).setCallDisconnectTimestamp(new Date().getTime());
            CommLog cl = generateCallLog(mCalls.get(0));
            mController.getLocalCommLogCtrl().getEvents().createNewLog(cl);

            // create a call log for the second call.
            if (mCalls.size() > 1) {
                mCalls.get(1).setCallDisconnectTimestamp(new Date().getTime());
                cl = generateCallLog(mCalls.get(1));
                mController.getLocalCommLogCtrl().getEvents().createNewLog(cl);
            }
        }
        if (mCurrentCallStats != null) {
            mCurrentCallStats.finish();
            mCurrentCallStats = null;
        }
        // A forced-hold runnable firing after this point would call hold on the nulled call
        // manager, so all pending ones are dropped first.
        mNativeForceHoldHandler.removeCallbacksAndMessages(null);
        mTapiCallSession.unsubscribe();
        mTapiCallSession.getObservable().detachObserver(this);
        mTapiCallSession = null;
        mController.getVideoCtrl().getObservable().detachObserver(this);
        mCallManager.detachObserver((ICallManagerObserver) this);
        mCallManager.detachObserver((ICallStateObserver) this);
        mCallManager.detachLogObserver(this);
        mCallManager.destroy();
        mCallManager = null;
        mController.getSettingsCtrl().getEvents().detachObserver(this);
        mController.getNetworkCtrl().getObservable().detachObserver(this);
        // Released only if held, matching the acquire done for incoming calls on this device
        // model.
        if (Utils.getDeviceModel().equals("MC40N0") && ( incomingCallWakeLock != null) && (incomingCallWakeLock.isHeld())) {
            incomingCallWakeLock.release();
            incomingCallWakeLock = null;
        }
    }

    /**
     * The controller itself implements IPhoneCtrlEvents, so callers get this instance.
     */
    @Override
    public IPhoneCtrlEvents getEvents() {
        return this;
    }

    /**
     * Returns true when some call other than aCallId is still setting up (CALLING, CONNECTING,
     * INCOMING or EARLY). Example: call 3 arrives while call 1 is CALLING, so the result is true
     * and the new call is rejected busy. An incoming one-to-one intercom call always gets false;
     * an exception during the scan is logged and the result found so far is returned.
     */
    private boolean isAnyOtherCallInProgress(int aCallId) {
        boolean isAnyCallInProgress = false;

        // The call manager's record is used here, so the intercom check works even before the call
        // appears in mCalls.
        CallData cd = mCallManager.getCall(aCallId);
        // an incoming one-to-one intercom call is not checked against other calls
        if (cd!=null && cd.getCallType() == CallData.ECallType.INTERCOM_1TO1 && cd.getDirection() == 1)
            return isAnyCallInProgress;

        try {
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
     * For timed call park, hangs up the remaining call once it has active audio and tells the user
     * the park worked. It acts only when exactly one call is left and the park flag is set; it
     * clears the flag itself.
     */
    private void handleParkCallTermination(CallData aCallData) {
        Log.d(LOG_TAG, "handleParkCallTermination");
        // Value 2 of the CallParkMode setting is the mode that always parks with a timer.
        int callParkModeAlwaysTimed = 2;
        int callparkMode = mSettings.getInt(ESetting.CallParkMode);
        CallData cd = aCallData != null ? aCallData : getActiveCall();

        // With no argument the active call is used; OnCallStateChange calls this after removals,
        // so the size test sees the remaining calls.
        if (mCalls.size() == 1 && isAboutToCallPark() && callparkMode == callParkModeAlwaysTimed
                && cd.getAudioMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE) {
            Log.d(LOG_TAG, "Hanging up the parked call");
            hangup(cd.getCallId());
            setAboutToCallPark(false);
            displayMessage(Utils.getResourceString("tCallParkSuccessful"));
        }
    }

    /**
     * Entry point for every call-state change from the stack. Outgoing attempts are passed to
     * call(), incoming calls are screened and rung, and other states update timestamps, recording,
     * presence, phone state and ringing. Disconnects end in idle(), and a rejected call is cleaned
     * up and returns early.
     */
    @Override
    public void OnCallStateChange(int callId)
    {
        // State values come from the call manager's CallData; the previous state lets same-state
        // repeats be told apart from transitions.
        CallData callData = mCallManager.getCall(callId);
        ECallStates aNewState = callData.getCallState();
        ECallStates lOldState = callData.getPrevCallState();
        Log.d(LOG_TAG, "OnCallStateChange: callId = " + callData.getCallId()+" newState = "+aNewState+" oldState = "+lOldState);
        Log.d(LOG_TAG, "OnCallStateChange: remoteUri = " + callData.getRemoteUri()+ " mWaitingNative=" + mWaitingNative + " mPushToCell="+mPushToCell);

        // A 302 redirect is ignored unless genbandEnabled() is on and the app is waiting for or
        // already in a native push-to-cell call.
        if(callData.getStatusCode() == 302 && ( !mSettings.genbandEnabled() || (!mWaitingNative && !mPushToCell) ) )
        {
            Log.d(LOG_TAG, "Call has been forwarded, status code 302");
            return;
        }
                
        if (mWaitingNative && aNewState != ECallStates.STATE_DISCONNECTED)
        {
            mWaitingNative = false; // To cover case when native attempt directly ends up in disconnected state
        }

        // The stack asks the app to place a call to this URI, for example from an external
        // request; it goes through the normal call() path with calling mode 1, the plain VoIP case
        // in genbandSpecificCall.
        if(aNewState == ECallStates.STATE_ATTEMPT_OUTCALL) // outbound call
        {
        	final long lElapsedRealTime = SystemClock.elapsedRealtime();
            // Repeat guard: the same URI within 3000 ms of elapsed realtime is dropped. Example:
            // two requests for sip:100@d 1.2 s apart, and only the first dials. Elapsed realtime
            // is unaffected by wall-clock changes.
            if (mPreviousDialledNum.equals(callData.getRemoteUri()) && lElapsedRealTime - mPreviousCallTime < 3000L ) 
            {
                Log.d(LOG_TAG, "Skipping redundant Bria call " + callData.getRemoteUri());
                return;
            }
            mPreviousDialledNum = callData.getRemoteUri();
            mPreviousCallTime = lElapsedRealTime;
            call(callData.getRemoteUri(), "", "", false, false, CallData.ECallType.Generic, CallData.ECallType.Generic, false, 1);
        }
        else if (aNewState == ECallStates.STATE_INCOMING)
        {
            Log.d(LOG_TAG, "Incoming Call");
            // check if BroadWorks is enabled and it's enterprise permit call so user make sure that call is valid enterprise
            if(mSettings.isBroadworksEnabled() && !mSettings.getBool(ESetting.BroadWorksEnterpriseCallLog))
            {
                IBWServiceMgtCtrlActions bwSMgtCtrlA = mController.getBWServiceMgtCtrl().getEvents();
                callData.setEnterpriseCall(bwSMgtCtrlA.isEnterpriseCallTimePeriod());
            }
            
            boolean fwdInvalidUri = false;
            // Forwarding applies only when ForwardCalls is on and a target is set; the call is
            // then forwarded without ringing, ignoring the busy state.
            if ( mSettings.getBool(ESetting.ForwardCalls) && !TextUtils.isEmpty(mSettings.getStr(ESetting.ForwardToNumber)) )
            {
                String forwardTo = mSettings.getStr(ESetting.ForwardToNumber);
                // The dial plan of the primary account is applied to the forward target, so it
                // follows the same rewrite rules as a dialled number.
                forwardTo = applyDialPlan( forwardTo, mAccounts.getPrimaryAccount() ).trim();
                String accountDomainUri = callData.getRemoteDomain().trim();
                
                String callForward = null;
                if( forwardTo.contains("@") )
                {   // Handle case when calls forward to internal number as "sip:<userid>@<domain>" format
                    if(forwardTo.length() == 1 || forwardTo.endsWith("@"))
                    {
                        // invalid, a single char @, @ at the end
                        fwdInvalidUri = true;
                    }
                    else
                    {   // full uri
                        callForward = forwardTo;
                        // Any target containing "sip" anywhere is kept as typed; "200@host"
                        // becomes "sip:200@host".
                        if( !forwardTo.contains("sip") )
                            callForward = "sip:" + callForward;
                    }
                }
                else
                {   // Forward calls to other external number - additional work required
                    callForward = ("sip:" + forwardTo); 
                    callForward += ("@" + accountDomainUri);
                    if( accountDomainUri.endsWith(">") )
                        callForward = callForward.substring(0, callForward.length() - 1);
                }

                if( !fwdInvalidUri )
                {   // save & fwd ignoring busy state
                    callData.setForwardTo( callForward );
                    // The call manager performs the forward by disposition; the early return skips
                    // ringing, stats and the UI for this call.
                    mCallManager.callDisposition(callData.getCallId(), ECallDispositionMode.callForward.ordinal(), callForward);
                    return;
                }
                else
                {   
                    Log.e(LOG_TAG, "Unable to setup Call-Forwarding, invalid call forward uri" );
                }
            }
            
            // Each check below can set rejectCall on its own; rejectReason stays -1, meaning a
            // busy rejection, unless a calling-mode rule picks 408.
            boolean rejectCall = false;
            boolean isDND = false;
            int rejectReason = -1;

            //incoming call,check if there is already call in progress(or held)
            if(mCalls.size() > MAX_CALLS)
            {
                Log.d(LOG_TAG, "Too many calls - Busy");
                rejectCall = true;
            }
            // Another call still ringing or dialling means the new call is turned away.
            if( isAnyOtherCallInProgress(callData.getCallId()) )
            {
                Log.d(LOG_TAG, "decline incoming call");
                rejectCall = true;
            }
            // Any native call in progress rejects incoming VoIP calls here.
            if(mNativeCallInProgress)  
            {
                Log.d(LOG_TAG, "native call in progress");
                rejectCall = true;
            }

            // Do Not Disturb presence rejects the call and also stops a disposition from being
            // chosen below.
            if(mSettings.checkAppFeature(ESetting.FeatureImps) && mSettings.getBool(ESetting.ImPresence) ) 
            {   // if presence status is DND, reject the call
                final IPresenceCtrlEvents presenceCtrl = mController.getPresenceCtrl().getEvents();
                Presence myPresence = presenceCtrl.getPresence();
                if( myPresence != null && myPresence.getStatus() == Presence.EPresenceStatus.eDoNotDisturb){
                    Log.d(LOG_TAG, "Presence status is set to DND");
                    rejectCall = true;
                    isDND = true;
                }
            }

            boolean generateCallLog = false;
            ECallDispositionMode callDispos = null;
            
            // With genbandEnabled(), account settings decide between a disposition (CCCD enabled)
            // and calling-mode rules by network type; a null primary account only logs.
            if (mSettings.genbandEnabled() )
            {
                Account primaryAcc = mAccounts.getPrimaryAccount();
                if( primaryAcc != null)
                {
                    // With CCCD enabled the account's CallDisposition mode is applied, unless DND
                    // already rejected the call.
                    if( primaryAcc.getBool(EAccSetting.GenbandAccCCCDEnable) )
                    {
                        if (!isDND)
                        {
                            callDispos = (ECallDispositionMode) primaryAcc.getEnum(EAccSetting.CallDisposition, ECallDispositionMode.class);

                            Log.d(LOG_TAG, "OnCallStateChange: call disposition is " + callDispos.toString());
                        }
                    }
                    else
                    {
                        if(!primaryAcc.getBool(EAccSetting.GenbandAccPresentAllInCalls))
                        {
                            // Calling modes 1 and 200 allow the call to be presented; any other
                            // mode on cell data rejects it with 408.
                            int callingMode = primaryAcc.getInt(EAccSetting.GenbandMobileDataCallingMode);

                            INetworkCtrlObserver.EConnType conType = mController.getNetworkCtrl().getEvents().getConnectionStatus();
                            if(conType == INetworkCtrlObserver.EConnType.CellLowSpeed || conType == INetworkCtrlObserver.EConnType.CellHighSpeed)
                            {
                                Log.d(LOG_TAG, "It's cell network");
                                // do not present call to the user when VoIP is not allowed or calling mode is neither 1 nor 200
                                if(!primaryAcc.getAllowVoipCallAcc() || !mSettings.getBool(ESetting.AllowVoipCalls) || (callingMode != 1 && callingMode != 200) )
                                {
                                    rejectCall = true;
                                    rejectReason = 408;
                                    // With calling mode 200 and VoIP not allowed, the rejected
                                    // call is still logged right away, since the later log is
                                    // turned off for 408 rejections.
                                    if((!primaryAcc.getAllowVoipCallAcc() || !mSettings.getBool(ESetting.AllowVoipCalls)) && callingMode==200 ) {
                                        generateCallLog = true;
                                    }
                                }
                            }
                            else
                            {
                                Log.d(LOG_TAG, "It's wifi network");
                                // On Wi-Fi, calling-mode rules apply only when Wi-Fi calling mode
                                // is enabled for the account; the empty branch accepts modes 1 and
                                // 200.
                                if(primaryAcc.getBool(EAccSetting.GenbandAccEnableWifiCM))
                                {
                                    callingMode = primaryAcc.getInt(EAccSetting.GenbandAccWifiCallingMode);
                                    if(callingMode == 1 || callingMode==200 )
                                    {
                                    }
                                    else
                                    {
                                        rejectReason = 408;
                                        rejectCall = true;
                                    }
                                }
                            }
                            Log.d(LOG_TAG, "OnCallStateChange: CCCD disabled. Calling Mode is  " + callingMode);
                        }
                        else
                        {
                            // When the account presents all incoming calls, only the
                            // VoIP-over-cell permissions are checked, and a rejection is logged
                            // immediately.
                            INetworkCtrlObserver.EConnType conType = mController.getNetworkCtrl().getEvents().getConnectionStatus();
                            if(conType == INetworkCtrlObserver.EConnType.CellLowSpeed || conType == INetworkCtrlObserver.EConnType.CellHighSpeed)
                            {
                                Log.d(LOG_TAG, "It's cell network");
                                if(!primaryAcc.getAllowVoipCallAcc() || !mSettings.getBool(ESetting.AllowVoipCalls) )   // do not present call to the user
                                {
                                   rejectReason = 408;
                                   rejectCall = true;
                                   generateCallLog = true;
                                }
                            }
                        }
                    }
                }
                
                else
                {
                    Log.e(LOG_TAG, "primaryAcc is null");
                }
                    
            }
            else
            {
                // Without genbandEnabled(), calls on cell data are rejected when the receiving
                // account or the global setting forbids VoIP over cell.
                IConnectivityCtrlObserver.EDataConType connectionType = mController.getNetworkCtrl().getEvents().getConnectivityCtrl().getConnectionType();
                if (connectionType == IConnectivityCtrlObserver.EDataConType.eCell && (!mAccounts.getAccount(callData.getAccountNickname()).getAllowVoipCallAcc() || !mSettings.getBool(ESetting.AllowVoipCalls)))
                {
                    rejectCall = true;
                }    
            }
                
            // With call waiting off, a second call is rejected.
            if(!mSettings.getBool(ESetting.FeatureCallWaiting) && mCalls.size()>1 )
            {
                rejectCall = true;
            }
            
            // Stats tracking starts with the first incoming call; a different call confirming
            // later replaces it.
            if ( mCurrentCallStats == null ) 
            {
                mCurrentCallStats = new ActiveCallStats(callData.getCallId(), this);
            }
            //update call data here, since it can be used for call log
            updateCallDataAsync(callData.getRemoteUser(),callData);
            
            // Rejection wins only when no disposition was chosen. The call is marked rejected and
            // incoming so the log and the UI skip it. A positive reason hangs up with that code
            // and turns off the later log; otherwise a busy response is sent.
            if(rejectCall && (callDispos == null))
            {
                Log.d(LOG_TAG, "rejecting call...");
                callData.setCallRejected(true);
                callData.setDirection(1);// 1 -> In coming call
                updateCallDataAsync(callData.getRemoteUser(), callData);
                if (rejectReason > 0)
                {
                    mCallManager.hangupCallByCode(callData.getCallId(), rejectReason);
                    if(generateCallLog)
                    {
                       writeCallLog(callData);
                    }

                    // With toWriteLog false, the log from the disconnect path becomes a no-op that
                    // only restores mNumberForCallLog.
                    callData.setToWriteLog(false);
                }  
                else
                {
                    mCallManager.hangupCallBusy(callData.getCallId());
                }
                return;
            }

            // Dispositions with ordinal 0 or 1 are carried out now, and the call is marked
            // voicemail (0) or redirected (1) for the log. If the call manager refuses, the call
            // falls through and rings normally. Higher ordinals only matter when the call was to
            // be rejected.
            if (callDispos != null)
            {
                if(callDispos.ordinal() < 2)
                {
                    callData.setCallRedirected(callDispos.ordinal() == 1);
                    callData.setCallDispositionVM(callDispos.ordinal() == 0);
                    if(!disposeIncomingCall(callData.getCallId(), callDispos,false))
                    {
                        Log.e(LOG_TAG, "Failed to proceed " + callDispos.toString());
                    }
                    else
                    {
                        return;
                    }
                }
                else if (rejectCall)
                {
                    Log.d(LOG_TAG, "rejecting call because not to push ...");
                    callData.setCallRejected(true);
                    mCallManager.hangupCallBusy(callData.getCallId());
                    return;
                }
            }

            // Ringing is sent once: the previous state is moved off STATE_NULL so a repeated
            // INCOMING event does not send it again.
            if (callData.getPrevCallState() == ECallStates.STATE_NULL)
            {
                callData.setPrevCallState(ECallStates.STATE_INCOMING);
                mCallManager.sendRinging(callData.getCallId());
            }

            Log.d(LOG_TAG, "mCalls size = " + mCalls.size());
            // If the speaker is already on, it stays the route for this call and is remembered on
            // the call for later switching.
            if(isSpeakerphoneOn())
            {
                setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
                callData.setSpeakerphoneMode(true);
            }
            if(Utils.getDeviceModel().equals("MC40N0")) // enable screen light up when we got an incoming call
            {
                 if(incomingCallWakeLock != null) {
                    if(!incomingCallWakeLock.isHeld()) {
                         Log.d(LOG_TAG,"Acquiring incoming wakelock");
                         incomingCallWakeLock.acquire();
                    } else {
                        Log.d(LOG_TAG,"Incoming wakelock already held");
                    }
                 } else {
                     Log.d(LOG_TAG,"Incoming wakelock N/A");
                 }
                 
            }
            // Order of UI events: unlock the keyguard, switch phone state, ring, wake the screen,
            // then ask for the incoming-call UI and take audio focus.
            fireOnKeyguardDisable();
            resetPhoneState(EPhoneState.eIncomingVoipCall);
            // A lone one-to-one intercom call does not ring; the same intercom call arriving while
            // another call exists does.
            if ((callData.getCallType() != CallData.ECallType.INTERCOM_1TO1) || (mCalls.size() > 1))
            {
                playRingtone(callData.getRemoteUser());
            }    
            fireOnPowerManagerActivate();
            fireOnIncomingCallUiNeeded();
            mSoundManager.requestAudioFocus();
        }
        else 
        {
        	// lbFound becomes true only if the block below finishes without an exception; it
        	// decides whether the call is then treated as unknown.
        	boolean lbCallWasRejected = false;
        	boolean lbFound = false;
            try
            {
                // CALL_START is broadcast once per confirmed call; the flag is reset on
                // disconnect, so CALL_END is sent only for calls that announced a start.
                if (!callData.isCallStartedEventSent() && (aNewState == ECallStates.STATE_CONFIRMED))
                {
                    callData.setCallStartedEventSent(true);
                    Intent ilIntent = new Intent();
                    ilIntent.setAction("cp.voip.callstatus.intent.action.CALL_START");
                    ilIntent.putExtra("CALLID", callData.getCallId());
                    ilIntent.putExtra("CLID", callData.getRemoteUri());
                    ilIntent.putExtra("DIRECTION", callData.getDirection());
                    Log.d(LOG_TAG, "OnCallStateChange: sending custom intent -> Call started");
                    mContext.sendBroadcast(ilIntent);
                    // Forwarded calls get a fresh contact lookup once started, since the answering
                    // party may differ from the one dialled.
                    if (callData.isCallForwarded())
                    {
                        updateCallDataAsync(callData.getRemoteUser(), callData);//For Call Started
                    }
                }
                else if (aNewState == ECallStates.STATE_DISCONNECTED && callData.isCallStartedEventSent())
                {
                    callData.setCallStartedEventSent(false);
                    Intent lIntent = new Intent();
                    lIntent.setAction("cp.voip.callstatus.intent.action.CALL_END");
                    lIntent.putExtra("CALLID", callData.getCallId());
                    Log.d(LOG_TAG, "OnCallStateChange: sending custom intent -> Call ended");
                    mContext.sendBroadcast(lIntent);
                }
            
                lbCallWasRejected = callData.getCallRejected();
            	// The answer time is set only once, so a later CONFIRMED after a resume keeps the
            	// original time. Outgoing calls then start sending the pause digits.
            	if(aNewState == ECallStates.STATE_CONFIRMED)
                {
                    if(callData.getCallAnswerTimestamp() == 0) 
                    {
                        callData.setCallAnswerTimestamp(System.currentTimeMillis());
                        if (callData.getDirection() == 0)
                            executePauses(callData.getCallId());
                    }

                    // whether a ringing native call also forces the hold
                    boolean nativeCallActive = !mSettings.getBool(ESetting.FeatureHldCallOnlyWhenNativeCncted);

                    // hold the newly established Bria call while a native call is in progress (or ringing)
                    if( ECallStates.STATE_CONFIRMED == aNewState && (nativeCallActive && mNativeCallRinging || mNativeCallInProgress) )
                    {
                        final CallData aCallData = callData;
                        final boolean forceWhileRinging = nativeCallActive;
        		        // After 2000 ms the native status is checked again on the handler's
        		        // thread. Only a call not already held is held, and then flagged as held
        		        // by the native call, so OnTAPICallStatusChanged resumes it when the
        		        // native call ends.
        		        mNativeForceHoldHandler.postDelayed(new Runnable() {
        		           @Override
        		           public void run() {
        		              // Wait and then hold it
        		               if( (forceWhileRinging && mNativeCallRinging) || mNativeCallInProgress) {
        		            	   Log.d(LOG_TAG, "Force holding newly established call due to native call in progress");
        		            	   boolean forceHeld = false;
        		            	   if(!aCallData.getOnHold())
        		            	   {
                                       forceHeld = hold(aCallData.getCallId(), false);
        		            	   }
        		            	   if( forceHeld )
        		            	   {
        		            	       for(CallData tCallData : mCalls)
        		            	       {
        		            	           if(tCallData.getCallId() == aCallData.getCallId()){
        		            	               tCallData.setForcedHoldByNativeCall(true);
        		            	           }
        		            	       }
        		            	   }
        		               } 
        		           }
        		        }, 2000);
        		        
                    }
                    if (mCurrentCallStats != null)
                    {
                        if( mCurrentCallStats.getID() != callData.getCallId() )  // check also if different call recv'd while call in progress; not supported
                        {                                                        // (could replace, but we'll stick w/ existing cs)
                            mCurrentCallStats.finish();
                            mCurrentCallStats = null;
                        }
                    }
                    // The stats object follows the confirmed call; an unrelated call's stats were
                    // finished just above.
                    if ( mCurrentCallStats == null ) 
                    {
                        mCurrentCallStats = new ActiveCallStats(callData.getCallId(), this);
                    }

                    // Presence moves to on-the-phone only from Available or Connected with no
                    // custom note, saving the old presence on the call and for idle() to restore.
                    if (mSettings.getBool(ESetting.FeatureManagePresenceByApp) && mSettings.getBool(ESetting.ImPresence) && 
                        ( callData.getPreCallPresence() == null ) && !mSettings.getBool(ESetting.FeaturePassivePresence) && 
                        mSettings.checkAppFeature(ESetting.FeatureImps)) 
                    {
                        IPresenceCtrlEvents presenceCtrl = mController.getPresenceCtrl().getEvents();
                        Presence presence = presenceCtrl.getPresence();
                        if( presence != null) 
                        {
                            if (presence.getStatus() == Presence.EPresenceStatus.eAvailable || presence.getStatus() == Presence.EPresenceStatus.eConnected ) 
                            {
                                if (TextUtils.isEmpty(presence.getRealPresenceNote())) 
                                { 
                                    callData.setPreCallPresence(presence);
                                    setPreCallPresence(presence);
                                    Presence newPres = new Presence(null, null);
                                    newPres.setStatus(Presence.EPresenceStatus.eOnThePhone);
                                    presenceCtrl.updatePresence(newPres, false);
                                }
                            }                                
                        }
                    }
                    
                    // auto record: start recording once per call
                    if (mSettings.getBool(ESetting.FeatureCallRecording) && mSettings.getBool(ESetting.AutoRecordOnOff) && 
                        !callData.isAutoRecordStarted() && mSettings.getBool(ESetting.CallRecordingEnabled) && 
                        !isCallGrabberEnabled(callData.getRemoteUser())
                        )
                    {
                        // The flag is set before recording starts, so later CONFIRMED events on
                        // the same call, such as after a resume, do not restart it.
                        callData.setAutoRecordStarted(true);
                        turnOnCallRecording(GlobalConstants.CALL_RECORDING_FROM_AUTO);
                    }
                    // The DTMF generator is released so the next tone builds a new one, and
                    // playToneRelativeVolume then chooses the voice-call stream because calls
                    // exist.
                    releaseDtmdGenerator();
                } 
                else if (aNewState == ECallStates.STATE_DISCONNECTED)
                {
                    // The first disconnect time wins; onDestroyCtrl may have stamped one already.
                    if(callData.getCallDisconnectTimestamp() == 0)
                    {
                        callData.setCallDisconnectTimestamp(System.currentTimeMillis());
                    }
                    if (mCurrentCallStats != null) 
                    {
                        if ( mCurrentCallStats.getID() == callData.getCallId() )
                        {
                            mCurrentCallStats.finish();
                        }

                    }
                    // A park attempt that fails before the park call starts, with a final status
                    // above 200, clears the park flag so the remaining call is not hung up later.
                    if ( isAboutToCallPark() && mCalls.size() > 1 && mSettings.getInt(ESetting.CallParkMode) == 2 && !callData.isCallStartedEventSent() 
                    		             && callData.getStatusCode() > 200)
                    {
                        Log.d(LOG_TAG, "Call Park call failure, clearing the call park flag");
                        setAboutToCallPark(false);
                    }  

                    // Without push-to-cell, a held call ending during a native call flags the
                    // audio route for restoration after the native call. With push-to-cell the UI
                    // is told that a manual handoff happened.
                    if( !mPushToCell)
                    {
                        // call disconnected - if a Native call is on hold,we might need trigger auto restore
                        if ( mNativeCallInProgress && lOldState == ECallStates.STATE_ON_HOLD )
                        {
                            mRestoreDevice = true;
                        }

                        // The keyguard comes back only when the disconnecting call is the last one
                        // in the list.
                        if(mCalls.size() == 1)
                        {
                            fireOnKeyguardEnable();
                        }
                    }
                    else
                    {   //call disconnected for push call scenario,fire manual handoff event
                        fireOnManualHandoff(true);
                    }
                }
                // Reached only when nothing above threw. Any exception in the try leaves lbFound
                // false, so the call is then handled as unknown and marked duplicate below.
                lbFound = true; //flag that this call data found in mCalls list
            }catch (Exception e){Log.e(LOG_TAG, "CallData error " + e);}
            
            if(lbFound == false && aNewState != ECallStates.STATE_DISCONNECTED)
            {
                Log.e(LOG_TAG, "Unable to find callId " + callData.getCallId());
                // Marking the call duplicate keeps idle() from writing a log entry for it.
                callData.setDuplicate(true);

                // Conference case: a new call replacing an existing one is reported as calling;
                // take over the conference flag of the call being replaced.
                if (callData.getCallState() == ECallStates.STATE_CALLING)
                {
                    for(CallData mCallData : mCalls)
                    {
                        if( mCallData.isCallBeingReplaced() )
                        {
                            Log.d(LOG_TAG, "Call " + mCallData.getCallId() + " is being replaced by " + callData.getCallId() );
                            callData.setInConference(mCallData.getInConference());
                            break;
                        }
                    }
                }
                mWaitingNative = false;
            }

            // Any event for a call rejected locally stops here. On the disconnect, the log (when
            // needed) and the final reports are written and the call is removed. Then the next
            // ringing incoming call, if any, gets the ringtone.
            if (lbCallWasRejected)
            {
                Log.d(LOG_TAG, "got message for rejected call " + aNewState + "callId " + callData.getCallId());
                if(aNewState == ECallStates.STATE_DISCONNECTED)
                {   // The incoming call has been rejected,no need to create CallData anymore 
                	synchronized (mCalls) 
                	{
                		// Removal works on a copy while the original is iterated, so the for-each
                		// loop does not throw ConcurrentModificationException; the copy replaces
                		// mCalls afterwards if it shrank.
                		List<CallData> tempList = shallowCloneList(mCalls);
                    	try
                    	{
                            // remove the incoming call
                            for(CallData callDataIt : mCalls)
                            {
                                if(callData.getCallId() == callDataIt.getCallId())
                                {
                                    // With genbandEnabled(), a 408 status means the call was
                                    // refused locally, and its log was already written in the
                                    // incoming branch when wanted.
                                    if (!mSettings.genbandEnabled() || callData.getStatusCode() != 408)
                                    writeCallLog(callDataIt);   // if call rejected locally no need to write the call log for Genband. 
                                    // Reports and analytics go out only when this call owns the
                                    // stats object, which is then dropped.
                                    if ( mCurrentCallStats != null && callId == mCurrentCallStats.getID() ) 
                                    {
                                        Log.d(LOG_TAG, "collectAnalyticsData for rejected call");
                                        collectAnalyticsData(callData);
                                        sendVqMonReport(callData);
                                        mCurrentCallStats = null;
                                    }
                                    removeCall(callDataIt.getCallId(), tempList);
                                    Log.d(LOG_TAG, "Removed rejected call, mCalls size ="+ mCalls.size());
                                }
                            }
                    	}
                    	catch(Exception e){Log.e(LOG_TAG, "CallData error " + e);}
                    	if(tempList.size() != mCalls.size())
                    	{
                    		mCalls = shallowCloneList(tempList);
                    	}
                	}
                // Runs after the removal, so the single-call park rule sees the list without the
                // rejected call.
                handleParkCallTermination(null);
                if(mCalls.size() == 0)
                    mSoundManager.releaseAudioFocus();
                //search for other incomming call
                    String ringtone = null;
                    // The last unanswered incoming call found keeps ringing; with none, the
                    // ringtone stops.
                    synchronized (mCalls) 
                    {
                    for(CallData tCallData : mCalls)
                    {
                        switch (tCallData.getCallState()) 
                        {
                            case STATE_EARLY:
                            case STATE_INCOMING:
                                if(1 == tCallData.getDirection()
                                        && !tCallData.getAnswered())
                                    ringtone = tCallData.getRemoteUser();
                                break;
                        }
                    }
                    }
                if(ringtone != null)
                {
                    playRingtone(ringtone);
                }
                else 
                {
                    stopRingtone();
                }
            	}
                // Returns for every state of a rejected call, not only the disconnect, so no
                // phone-state change is sent for it.
                return;
            }

            // Recording follows hold state: paused while this call (or both calls of a conference)
            // is held locally or remotely, resumed otherwise.
            if ( mCalls.size() > 0 && mSettings.callRecordingEnabled() && mCallManager.isPartOfActiveCallRecording(callId) && ((aNewState == ECallStates.STATE_CONFIRMED) || (aNewState == ECallStates.STATE_ON_HOLD)) )
            {
                boolean bThisCallOnLocOrRemHold = false;
                bThisCallOnLocOrRemHold = (callData.getOnHold() || callData.getRemoteHold());

                // In a conference the other call is the list entry whose id differs, so the list
                // must hold exactly two calls here.
                if ( isConferenceCall() )
                {
                    CallData otherCallData;
                    if ( mCalls.get(0).getCallId() == callData.getCallId() )
                        otherCallData = mCalls.get(1);
                    else
                        otherCallData = mCalls.get(0);
                    
                    boolean bOtherCallOnLocOrRemHold = false;
                    bOtherCallOnLocOrRemHold = (otherCallData.getOnHold() || otherCallData.getRemoteHold());
                    int callIds[] = new int[2];
                    callIds[0] = callId;
                    callIds[1] = otherCallData.getCallId();
                    if ( mCallManager.isCallRecordingActive(callIds) )
                    {
                        if ( bThisCallOnLocOrRemHold && bOtherCallOnLocOrRemHold )
                            mCallManager.pauseCallRecording(callIds, true); // both calls on hold, call resume when set back to conference
                        else
                            mCallManager.resumeCallRecording(callIds, true);
                    }
                }
                else
                {
                    int callIds[] = new int[1];
                    callIds[0] = callId;
                    if ( mCallManager.isCallRecordingActive(callIds) )
                    {
                        if ( bThisCallOnLocOrRemHold )
                            mCallManager.pauseCallRecording(callIds, true);
                        else
                            mCallManager.resumeCallRecording(callIds, true);
                    }
                }
            }

            //if multiple calls state, show calling state if one call is still waiting for response from server(even if other call is active)
            if(mCalls.size() > 1 && ( (aNewState == ECallStates.STATE_CONFIRMED) ||
               (aNewState == ECallStates.STATE_ON_HOLD)) )
            {
                // A pending outgoing call (CALLING or outbound EARLY) overrides the reported
                // state. Example: call A confirms while outgoing call B is EARLY, so the event is
                // handled as CALLING and the phone state becomes eRinging.
                synchronized (mCalls) {
                    try
                    {
                        for(CallData tCallData : mCalls)
                        {
                            ECallStates lState = tCallData.getCallState();
                            if( tCallData.getDirection() == 0 && ((lState == ECallStates.STATE_CALLING) || (lState == ECallStates.STATE_EARLY)) )
                            {
                                Log.d(LOG_TAG, "At least one pending outbound call with callid " + tCallData.getCallId() );
                                aNewState = ECallStates.STATE_CALLING;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e(LOG_TAG, "CallData error " + e);
                    }
                }
            }

            // A repeated CALLING only refreshes the call data; a new CALLING changes the phone
            // state. Both start a contact lookup.
            if (aNewState == ECallStates.STATE_CALLING)
            {
                mPhoneState = EPhoneState.eRinging;
                if(lOldState != null && lOldState == aNewState)
                {
                    fireOnCallDataUpdated(callData);
                }
                else
                {
                    fireOnPhoneStateChanged(mPhoneState);
                }

                updateCallDataAsync(callData.getRemoteUser(),callData);
            }
            else if (aNewState == ECallStates.STATE_EARLY)
            {
                // Call info from an early response is copied to every call whose remote user
                // appears in this call's URI.
                if(!TextUtils.isEmpty(callData.getCallInfo()) ) 
                {
                    synchronized (mCalls) {
                        for(CallData mCallData : mCalls)
                        {
                            if(callData.getRemoteUri().contains(mCallData.getRemoteUser())) //there could be mulitple calls associated with remote user.
                                mCallData.setCallInfo(callData.getCallInfo());
                        }
                    }
                }
                // Forwarded calls refresh contact details in EARLY too, so the UI shows the
                // forwarding target.
                if(callData.isCallForwarded())
                {
                    updateCallDataAsync(callData.getRemoteUser(),callData);//To Handle Call Forwarded Info in Early
                }
                fireOnPhoneStateChanged(mPhoneState);
                // Lets timed park hang up the remaining call once its media is active.
                handleParkCallTermination(callData);
            }
            else if (aNewState == ECallStates.STATE_CONNECTING)
            {
            }
            else if (aNewState == ECallStates.STATE_CONFIRMED)
            {
                mPhoneState = EPhoneState.eInCall;
                fireOnPhoneStateChanged(mPhoneState);

                // While parking with two calls, the newly confirmed park call replaces the held
                // call by attended transfer; otherwise a stale park flag is cleared.
                if(isAboutToCallPark() && mCalls.size() > 1)
                {
                    Log.d(LOG_TAG, "CallPark: call added. Initiate attended transfer");
                    
                    // The held call is passed first. Example: index 0 is held id 5 and index 1 is
                    // id 8, so transferReplace(5, 8).
                    transferReplace(mCalls.get(0).getOnHold() ? mCalls.get(0).getCallId(): mCalls.get(1).getCallId(), 
                                       mCalls.get(0).getOnHold() ? mCalls.get(1).getCallId(): mCalls.get(0).getCallId());
                }
                else
                {
                    setAboutToCallPark(false);
                }
                
				// WORKAROUND: resets audio device. reset audio state after state change
                if (Utils.getDevice().getModel() == Device.EModel.ModelsNeedSpeakerToggle && lOldState != aNewState)
                {
                    Log.d(LOG_TAG, "Perform a special operation");                
                    AudioManager aMgr = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

                    boolean bSpeakerOn;
                    
                    // On the listed device models the route is flipped and set back, so the
                    // speaker state is applied again after a state change. With speaker off it
                    // goes speaker then the previous route; with speaker on it goes earpiece then
                    // speaker.
                    bSpeakerOn = !aMgr.isSpeakerphoneOn();
                    if (bSpeakerOn)
                    {
                        EPhoneAudioOutput previousState = getPhoneAudioOutput();
                        setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
                        setPhoneAudioOutput(previousState);
                    }
                    else
                    {
                        setPhoneAudioOutput(EPhoneAudioOutput.eHandsetEarpiece);
                        setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
                    }
                }

            }
            else if (aNewState == ECallStates.STATE_ON_HOLD)
            {
                mPhoneState = EPhoneState.eInCall;
                fireOnPhoneStateChanged(mPhoneState);
            }
            else if (aNewState == ECallStates.STATE_DISCONNECTED )
            {
                // Another call still ringing inbound keeps the ringtone; otherwise ringing stops
                // before the end-of-call handling.
                String ringtone = null;
                synchronized (mCalls) {
                for(CallData tCallData : mCalls)
                {
                    switch (tCallData.getCallState()) 
                    {
                        case STATE_EARLY:
                        case STATE_INCOMING:
                            if(1 == tCallData.getDirection()
                                    && !tCallData.getAnswered())
                                ringtone = tCallData.getRemoteUser();
                            break;
                    }
                }
                }
                if(ringtone != null)
                {
                    playRingtone(ringtone);
                }
                else 
                {
                    stopRingtone();
                }
                
                mPhoneState = EPhoneState.eCallEnded;

                // Auto-refresh of statistics is dropped for the ended call.
                setAutoRefreshCallStatistics( callId, false);
                //present quit screen
                copyLastCallData();
                // getLastCall now returns the disconnected call captured just above, before idle()
                // removes it.
                CallData mCall = getLastCall();
                if( mCall != null )
                {
                    // A busy (486) incoming call that the user did not cancel is logged and
                    // removed quietly, so idle() then finds nothing left to remove for it.
                    if( mCall.getStatusCode() == 486 
                            && mCall.getDirection() == 1
                            && !mCall.getCallCancelled() ) // Do not busy out if call is closed through UI
                        {
                            //busy out
                            cleanupQuietly( mCall.getCallId() );
                            // With more than two calls still present after the removal, the state
                            // goes back to in-call.
                            if( mCalls.size() > 2 )
                                resetPhoneState(EPhoneState.eInCall);
                        }
                    else if( !mCall.isHangupRequested() 
                            && (mCall.getDirection() == 0 )
                            && lOldState != ECallStates.STATE_CONFIRMED
                            )
                    {
                        // outgoing call failed before it was confirmed
                        mCallManager.startCallFailedRing(); 
                    }
                }
                fireOnPhoneStateChanged(mPhoneState);
                // idle() writes the log, reports statistics, restores presence and audio, and
                // removes the call.
                idle(callData.getCallId());


                Log.d(LOG_TAG, "Got a BYE for the call associated with call park");
                // Runs after the removal, so a single parked call left behind can be hung up.
                handleParkCallTermination(null);
                
                // release the audio focus when no calls are left
                if(mCalls.size() == 0)
                {
                    mSoundManager.releaseAudioFocus();
                }
            }
        }
        if (mSettings.getBool(ESetting.FeatureProvisioning) &&
                mSettings.getBool(ESetting.FeatureVQmon) )
        {
            if(aNewState == ECallStates.STATE_CONFIRMED )
            {
                final int mAlertLqThreshold = mSettings.getInt(ESetting.VQmonAlertLqThreshold);
                final int mAlertCqThreshold = mSettings.getInt(ESetting.VQmonAlertCqThreshold); 
                final int mAlertDelayThreshold = mSettings.getInt(ESetting.VQmonAlertDelayThreshold); 
                final int mAlertBurstThreshold = mSettings.getInt(ESetting.VQmonAlertBurstThreshold); 
            }
        }
    }

    /**
     * Posts a call-quality report on an AsyncTask. The URL is VQmonFeedbackPostUrl plus user and
     * hashed device id. Exactly two requests are made: the first without credentials, then one
     * with an authorization header built from the first response. Observers get the outcome on the
     * main thread.
     */
    private void asyncPostToServer(final String report) {

        // Pair.first is success and Pair.second the exception, if any; every exception is caught
        // and reported this way.
        AsyncTask<String, Void, Pair<Boolean, Exception>> srvPoster = new AsyncTask<String, Void, Pair<Boolean, Exception>>() {

            @Override
            protected Pair<Boolean, Exception> doInBackground(String... params) {
                CpcHttpConnection connection = null;

                try {
                    String postUrl = mSettings.getStr(ESetting.VQmonFeedbackPostUrl);
                    String username = mSettings.getStr(ESetting.VQmonFeedbackUsername);
                    String password = mSettings.getStr(ESetting.VQmonFeedbackPassword);
                    HashMap<String, String> paramsMap = new HashMap<String, String>(2);
                    paramsMap.put("user", mSettings.getStr(ESetting.ProvisioningUsername));
                    paramsMap.put("device", Utils.getHashedDeviceId());
                    String query = HttpBasicUtility.getQuery(paramsMap);

                    // Example: a post URL and query user=a&device=h give "<url>?user=a&device=h";
                    // the query text comes from HttpBasicUtility.getQuery.
                    URL url = new URL(postUrl + "?" + query);

                    boolean authorization = true;
                    String authorizationRequest = "";
                    // Loop trace: pass 1 connects and flips authorization to false, then builds
                    // the header. Pass 2 connects with the header and breaks. So the loop always
                    // ends after two connections.
                    while (true) {
                        // reinit the connection
                        if (connection != null) {
                            // Each pass opens a new connection, so the earlier one is closed
                            // first.
                            connection.disconnect();
                        }
                        connection = Factories.getHttpClientFactory().newHttpConnection(url);
                        connection.setRequestMethod("POST");
                        if (!TextUtils.isEmpty(authorizationRequest)) {
                            connection.setRequestProperty("authorization", authorizationRequest);
                        }

                        // The body is written on both passes, since the request is rebuilt each
                        // time.
                        if (params != null && params.length > 0) {
                            Log.d("VQmon-final", "Adding report to POST request");
                            connection.setDoOutput(true);
                            OutputStream outputStream = connection.getOutputStream();
                            HttpBasicUtility.writeToOutputStream(outputStream, params[0]);
                        }
                        connection.connect();

                        if (!authorization) {
                            break;
                        } else {
                            authorization = false;
                        }

                        authorizationRequest = HttpBasicUtility.getAuthorizationRequest(connection,
                                username,
                                password);
                    }

                    Log.d("VQmon-final", "POST: response code is " + connection.getResponseCode());
                    return new Pair<>(true, null);
                } catch (MalformedURLException e) {
                    Log.e(LOG_TAG, "Error posting VQmon: ", e);
                    return new Pair<>(false, e);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Error posting VQmon: ", e);
                    return new Pair<>(false, e);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error posting VQmon: ", e);
                    return new Pair<>(false, e);
                } finally {
                    // Closes whichever connection is left, on success or failure.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

            @Override
            protected void onPostExecute(Pair<Boolean, Exception> result) {
                super.onPostExecute(result);

                // Runs on the main thread as AsyncTask promises, so observers are notified there.
                fireOnVQmonServerPostFinished(result.first, result.second);
            }
        };

        srvPoster.execute(report);
    }

    /**
     * Stores the transfer result on the call; a 404 also forces the call UI back on screen.
     */
    @Override
    public void OnTransferStatus(int callId, int aStatusCode) {

        CallData callData = getCall(callId);
        if (callData != null) {
            callData.setTransferStatus(aStatusCode);
        } else {
            Log.e(LOG_TAG, "unexpected: callData == null");
        }

        if (aStatusCode == 404) {
            fireOnForceCallUi();
        }
    }

    @Override
    public void displayMessage(String aMessage) {
        fireOnDisplayMessage(aMessage);
    }

    /**
     * Plain call of the given type, with no video, no grab, no prefix and calling mode -1 (chosen
     * by network in genbandSpecificCall).
     */
    @Override
    public boolean call(String contact, String nickname, String contactDisplayName, ECallType callType) {

        return call(contact, nickname, contactDisplayName, false,
                false, // Is Grab Call
                ECallType.Generic, // Used for Initiating Android Intercom
                callType, // call type
                false,// Is prefix call
                -1);
    }

    /**
     * Same as call() with Generic types; callingMode -1 lets genbandSpecificCall pick the mode
     * from the network type.
     */
    @Override
    public boolean call7Params(String contact, String nickname, String contactDisplayName, boolean offerVideo, boolean isGrabCall,
            boolean isPrefixCall, int callingMode) {
        return call(contact,
                nickname,
                contactDisplayName,
                offerVideo,
                isGrabCall,
                ECallType.Generic,
                ECallType.Generic,
                isPrefixCall,
                callingMode);
    }

    /**
     * aType is passed as the intercom type, while the call type stays Generic.
     */
    @Override
    public boolean callIntercom(String aContact, String aNickname, ECallType aType) {
        return call(aContact, aNickname, null, false, false, aType, false);
    }

    /**
     * A grab call may proceed while a native call is in progress, where other calls are refused
     * without genbandEnabled().
     */
    @Override
    public boolean grabCall(String aContact, String aNickname) {
        return call(aContact, aNickname, null, false, true, ECallType.Generic, false);
    }

    /**
     * Video is only requested; call() offers it only if the account has video enabled.
     */
    @Override
    public boolean callVideo(String aContact, String aNickname) {
        return call(aContact, aNickname, null, true, false, ECallType.Generic, false);
    }

    @Override
    public boolean callVideo(String aContact, String aNickname, String aContactDisplayName) {
        return call(aContact, aNickname, aContactDisplayName, true, false, ECallType.Generic, false);
    }

    /**
     * The prefix call sets isPrefixCall, so rearrangeCallingString puts CustomPrefixCallingNumber
     * in front of the number.
     */
    @Override
    public boolean prefixCall(String aContact, String aNickname, String aContactDisplayName) {
        return call(aContact, aNickname, aContactDisplayName, false, false, ECallType.Generic, true);
    }

    /**
     * Restarts the 60 s timer that returns the main activity alias to its default state after a
     * native dial disabled it. A running timer is interrupted and waited on briefly first. An
     * interrupted timer leaves the alias untouched, which OnTAPICallStatusChanged then restores
     * when the native call goes off hook.
     */
    @Override
    public void startTimerForPriDialer() {
        Log.d(LOG_TAG, "startTimerForPriDialer");

        if (mStartTimerForPriDialerThread != null && mStartTimerForPriDialerThread.isAlive()) {
            Log.d(LOG_TAG, "startTimerForPriDialer clear previous one");

            try {
                mStartTimerForPriDialerThread.interrupt();
                mStartTimerForPriDialerThread.join(3); //just single tick
                Log.d(LOG_TAG, "timer thread joined");
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, e.toString());
            }

            mStartTimerForPriDialerThread = null;
        }

        // Any exception, including the interrupt during sleep, ends the thread without changing
        // the alias.
        Runnable runnable = new Runnable() {
            public void run() {
                Log.d(LOG_TAG, "startTimerForPriDialer started");
                try {
                    Thread.sleep(60 * 1000);
                    Log.d(LOG_TAG, "startTimerForPriDialer after 1 minute. resume it");

                    // restore the main activity alias to its default enabled state
                    PackageManager pm = mContext.getPackageManager();
                    // Tablet builds use a different alias class name.
                    String clsName = "com.lanvino.voip.ui.MainActAlias";
                    if (Utils.isTabletApp()) {
                        clsName = "com.cpc.tablet.ui.MainActAlias";
                    }
                    pm.setComponentEnabledSetting(new ComponentName(Utils.getPackageName(),
                            clsName), PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                            PackageManager.DONT_KILL_APP);

                } catch (Exception e) {
                    Log.d(LOG_TAG, "startTimerForPriDialer interrupted");
                }
            }
        };

        mStartTimerForPriDialerThread = new Thread(runnable, "PriDialerThread");
        mStartTimerForPriDialerThread.start();
    }

    /**
     * Splits the dialled string at commas into the number and DTMF groups, sets pausesString to
     * everything from the first comma, and returns the number. Example: "5551234,,12#,9" returns
     * "5551234", with groups ("12#", 2 s) and ("9", 1 s) and pausesString ",,12#,9".
     */
    private String arrangePauses(String callingString) {
        int indexOfFirstPause = callingString.indexOf(",");

        if (indexOfFirstPause < 0) {
            pausesString = "";
        } else {
            pausesString = callingString.substring(indexOfFirstPause);
        }

        dialingPauseBeans = new ArrayList<>();
        String[] callingStringParts = callingString.split(",");
        int timeCounter = 1;
        for (int i = 1; i < callingStringParts.length; i++) {

            // Each empty piece comes from an extra comma and adds one second to the wait before
            // the next group.
            if (TextUtils.isEmpty(callingStringParts[i])) {
                // if there are more than 1 coma, we must increase the pause time
                timeCounter++;
                continue;
            }

            DialingPauseBean dialingPauseBean = new DialingPauseBean();
            dialingPauseBean.setTime(timeCounter);
            dialingPauseBean.setDtmfDigits(callingStringParts[i]);
            dialingPauseBeans.add(dialingPauseBean);

            timeCounter = 1;
        }

        // String.split drops trailing empty pieces, so "," yields an empty array; the whole input
        // is then returned.
        return (callingStringParts != null && callingStringParts.length != 0) ? callingStringParts[0]
                : callingString;
    }

    /**
     * Sends the pause groups on a background thread, sleeping each group's time in seconds first.
     * Example: groups ("12#", 2) and ("9", 1) send "12#" after 2 s and "9" 1 s later. An interrupt
     * only logs and moves on to the next group.
     */
    private void executePauses(final int callId) {
        if (dialingPauseBeans != null && dialingPauseBeans.size() > 0) {
            Runnable runnable = new Runnable() {
                public void run() {
                    for (DialingPauseBean dialingPauseBean : dialingPauseBeans) {
                        try {
                            Thread.sleep(dialingPauseBean.getTime() * 1000);
                            sendDtmf(callId, dialingPauseBean.getDtmfDigits());

                        } catch (InterruptedException e) {
                            Log.w(LOG_TAG, e.getMessage());
                        }
                    }
                }
            };

            new Thread(runnable, "PausesBeanThread").start();
        }
    }

    /**
     * True when the address (or the active call's remote user when null) is the grabber URI, the
     * meet-me URI, the meet-me URI followed by "QS", or the grabber CS number of a registered
     * primary account under genbandEnabled(). Example: meet-me URI "7000" matches "7000" and
     * "7000QS". rearrangeCallingString uses it to keep such numbers out of the call-log number.
     */
    @Override
    public boolean genbandQSfeature(String remoteAddress) {
        boolean result = false;
        if (remoteAddress == null) {
            CallData activeCall = getActiveCall();
            if (activeCall == null) {
                return result;
            }
            remoteAddress = activeCall.getRemoteUser();
        }

        // Without genbandEnabled() or a registered primary account the result is always false.
        if (mSettings.genbandEnabled()) {
            Account gnbAcc = mAccounts.getPrimaryAccount();
            if (gnbAcc != null && gnbAcc.isRegistered()) {
                boolean callGrabberEnb = gnbAcc.getBool(EAccSetting.GenbandAccEnableCallGrabber);
                boolean meetMeEnb = gnbAcc.getBool(EAccSetting.GenbandAccEnableMeetMeConference);
                boolean grabCallEnb = gnbAcc.getBool(EAccSetting.GenbandAccGrabCallEnabled);
                if (callGrabberEnb) {
                    String lGrabberUri = gnbAcc.getStr(EAccSetting.GenbandAccGrabCallSipUri);
                    if (lGrabberUri != null && lGrabberUri.equals(remoteAddress)) {
                        Log.d(LOG_TAG, "Genband Call Grabber call will not be logged!");
                        return true;
                    }
                }
                if (meetMeEnb) {
                    String lMmcSipUri = gnbAcc.getStr(EAccSetting.GenbandAccMeetMeConferenceSipUri);
                    if (lMmcSipUri != null) {
                        if (lMmcSipUri.equals(remoteAddress)) {
                            Log.d(LOG_TAG, "Genband Meet Me Conference call will not be logged!");
                            return true;
                        }
                        // Only the exact suffix "QS" counts; "7000QS1" does not match.
                        int lenMMC = lMmcSipUri.length();
                        int lenRA = remoteAddress.length();
                        if (lenRA > lenMMC && remoteAddress.startsWith(lMmcSipUri) && remoteAddress.substring(
                                lenMMC).equals("QS")) {
                            return true;
                        }

                    }
                }

                if (grabCallEnb) {
                    String csNumber = gnbAcc.getStr(EAccSetting.GenbandAccGrabberCSNumber);
                    if (csNumber != null && csNumber.equals(remoteAddress)) {
                        Log.d(LOG_TAG, "Not logging Genband's Push to VoIP call!!");
                        result = true;
                    }
                }
            } else {
                Log.w(LOG_TAG, "Primary account is null or not registered!");
            }
        }

        return result;
    }

    /**
     * Same test as genbandQSfeature minus the meet-me cases: grabber URI or grabber CS number.
     * generateCallLog uses it to skip logging, and auto-record skips such calls.
     */
    @Override
    public boolean isCallGrabberEnabled(String remoteAddress) {
        boolean result = false;
        if (remoteAddress == null) {
            CallData activeCall = getActiveCall();
            if (activeCall == null) {
                return result;
            }
            remoteAddress = activeCall.getRemoteUser();
        }

        if (mSettings.genbandEnabled()) {
            Account gnbAcc = mAccounts.getPrimaryAccount();
            if (gnbAcc != null && gnbAcc.isRegistered()) {
                boolean callGrabberEnb = gnbAcc.getBool(EAccSetting.GenbandAccEnableCallGrabber);
                boolean grabCallEnb = gnbAcc.getBool(EAccSetting.GenbandAccGrabCallEnabled);
                if (callGrabberEnb) {
                    String lGrabberUri = gnbAcc.getStr(EAccSetting.GenbandAccGrabCallSipUri);
                    if (lGrabberUri != null && lGrabberUri.equals(remoteAddress)) {
                        Log.d(LOG_TAG, "Remote address matches Call Grabber uri.");
                        return true;
                    }
                }
                if (grabCallEnb) {
                    String csNumber = gnbAcc.getStr(EAccSetting.GenbandAccGrabberCSNumber);
                    if (csNumber != null && csNumber.equals(remoteAddress)) {
                        Log.d(LOG_TAG, "Remote address matches Push to VoIP number.");
                        result = true;
                    }
                }
            } else {
                Log.w(LOG_TAG, "Primary account is null or not registered!");
            }
        }

        return result;
    }

    /**
     * Applies the calling mode under genbandEnabled(). Returns 0 to continue with a normal VoIP
     * dial, 1 when the request was handled elsewhere (call() then reports success), and -1 on
     * failure with mBriaError set. Modes: 0 none, 1 VoIP, 2 native cell call, 100 single-stage
     * dialing, 101 click-to-call, 200 UI choice.
     */
    private int genbandSpecificCall(Account primaryAccount, String aContact, String aNickname,
            String aContactDisplayName, boolean offerVideo, boolean isGrabCall,
            boolean isPrefixCall, int callingMode) {

        // A null account records an error at once. With genbandEnabled() it ends in -1 below;
        // otherwise the method still returns 0.
        if (primaryAccount == null) {
            mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100,
                    Utils.getResourceString("tNoActiveAccount"));
        }

        // Android Genband requirements
        if (mSettings.genbandEnabled()) {
            // On Wi-Fi, an account without Wi-Fi calling mode skips mode handling and dials VoIP.
            EConnType conType = mController.getNetworkCtrl().getEvents().getConnectionStatus();
            if (conType != EConnType.CellLowSpeed && conType != EConnType.CellHighSpeed) {
                // this is Wifi
                Log.d(LOG_TAG,"This is wifi.");
                if (primaryAccount != null && !primaryAccount.getBool(EAccSetting.GenbandAccEnableWifiCM)) {
                    // calling mode is not enabled, but this is wifi. simply bypass
                    Log.d(LOG_TAG,"wifi calling mode not enabled");
                    return 0;
                }
            }


            // Every mode below needs a registered primary account.
            if (primaryAccount == null ||
                    (!primaryAccount.getAccountStatus().isRegistered())) {
                Log.w(LOG_TAG, Utils.getResourceString("tThereIsNoActiveAccount"));
                mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100,
                        Utils.getResourceString("tThereIsNoActiveAccount"));
                return -1;
            }

            // -1 means choose the account's cell-data or Wi-Fi calling mode from the current
            // connection.
            if (callingMode == -1) {
                if (conType == EConnType.CellLowSpeed || conType == EConnType.CellHighSpeed) {
                    callingMode = primaryAccount.getInt(EAccSetting.GenbandMobileDataCallingMode);
                } else {
                    callingMode = primaryAccount.getInt(EAccSetting.GenbandAccWifiCallingMode);
                }
            }
            switch (callingMode) {
                // Mode 0 forbids calling on this network: a toast explains it and 1 is returned,
                // so call() reports the request as handled.
                case 0:
                    String preMsg = Utils.getResourceString("tPhoneTabCallFailed") + " ";
                    String msg = preMsg + "(" + Utils.getResourceString("tMobileDataCallingMode") +
                            " - " + Utils.getResourceString("tNone") + ")";
                    Toast.makeText(mContext,msg,Toast.LENGTH_LONG).show();
                    return 1;
                // Mode 1 falls through with mGenbandSpecificCall unchanged, so the method ends
                // with 0 and a VoIP dial.
                case 1: // return and use regular call
                    break;
                case 2:
                    // The native dial itself happens inside placeCsCall; failure to parse the
                    // number returns -1.
                    if (!placeCsCall(aContact)) {
                        mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100,
                                Utils.getResourceString("tCircuitSwitchCallFailed"));
                        return -1;
                    }
                    mGenbandSpecificCall = 2;
                    break;
                case 100:
                    // Single-stage dialing runs on a worker thread; a successful start clears the
                    // stored CS redial string.
                    if (primaryAccount.getBool(EAccSetting.GenbandAccEnableSingleStageDialing)) {
                        if (!placeSsdCall(aContact)) {
                            return -1;
                        }
                        updateGenbandCSRedialString("");
                        mGenbandSpecificCall = 100;
                    } else {
                        mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100,
                                Utils.getResourceString("tNoWlanInternetAccess"));
                        return -1;
                    }
                    break;
                case 101:
                    // Click-to-call sends the full meet-me URI for a meet-me address, and the
                    // plain contact otherwise.
                    if (primaryAccount.getBool(EAccSetting.GenbandAccEnableClickToCall)) {
                        boolean isMeetMeConference = isGenbandMeetMeConference(aContact);
                        if (!placeClick2Call(
                                isMeetMeConference ? makeMeetMeURI(primaryAccount) : aContact)) {
                            return -1;
                        }
                        updateGenbandCSRedialString("");
                        mGenbandSpecificCall = 101;
                    } else {
                        mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100,
                                Utils.getResourceString("tNoWlanInternetAccess"));
                        return -1;
                    }
                    break;
                // Hands the call back to the UI as a GENBAND_REQUEST_DIALOG event. The receiver depends on the order of
                // this array.
                case 200:
                    Object[] objs = new Object[]{aContact, aNickname, aContactDisplayName, offerVideo, isGrabCall, isPrefixCall};
                    fireEventBackToUI(GlobalConstants.GENBAND_REQUEST_DIALOG, objs);
                    return 1;
                default:
                    Log.w(LOG_TAG, Utils.getResourceString("tMobileDataClientUnknown"));
                    mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100,
                            Utils.getResourceString("tMobileDataClientUnknown"));
                    return -1;
            }

            // If one of the Genband calling modes was engaged, set timers to cancel that call
            if (mGenbandSpecificCall > 0) {
                if (mGenbandSpecificCallTimer != null) {
                    Log.w(LOG_TAG, "mGenbandSpecificCall already created!");
                } else {
                    // Once the 10 s timer fires, mGenbandSpecificCall goes back to -1, which ends
                    // the window in which isIncomingVoIPAvailable accepts the click-to-call leg.
                    // An existing timer is kept, not rescheduled.
                    mGenbandSpecificCallTimer = new Timer();
                    mGenbandSpecificCallTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            cancelGenbandSpecificCall();
                        }
                    },
                            10 * 1000);
                }
                return 1;
            }
        }
        // Reached without genbandEnabled(), or when Wi-Fi mode handling was skipped.
        return 0;
    }

    /**
     * Builds the meet-me conference address without a "sip:" prefix. Example: URI "7000", domain
     * "d", access code "123" and chair PIN "9" give "7000@d;accesscode=123;chairpin=9". An empty
     * PIN leaves a bare ";chairpin", and an empty URI gives "".
     */
    private String makeMeetMeURI(Account primaryAccount) {
        String result = "";
        if (primaryAccount != null) {
            String lMmcChairPin = primaryAccount.getStr(EAccSetting.ChairpersonPIN);
            String lMmcAccCode = primaryAccount.getStr(EAccSetting.GenbandAccMeetMeAccessCode);
            String lMeetMeeConfSipUri = primaryAccount.getStr(
                    EAccSetting.GenbandAccMeetMeConferenceSipUri);
            String lDomain = primaryAccount.getStr(EAccSetting.Domain);
            if (lMeetMeeConfSipUri != null && lMeetMeeConfSipUri.length() > 0) {
                result += lMeetMeeConfSipUri;
                result += "@";
                result += lDomain;
                if (!TextUtils.isEmpty(lMmcAccCode)) {
                    Log.d(LOG_TAG, "Meet Me Conference, appended access code " + lMmcAccCode);
                    result += ";accesscode=" + lMmcAccCode;
                    result += ";chairpin";
                    if (!TextUtils.isEmpty(lMmcChairPin)) {
                        Log.d(LOG_TAG,
                                "Meet Me Conference, appended chair person PIN " + lMmcChairPin);
                        result += "=" + lMmcChairPin;
                    }
                }
            }
        } else {
            Log.w(LOG_TAG, "primary account is null");
        }
        return result;
    }

    /**
     * Clears the special-call code and cancels its timer; call() and idle() run it so a new call
     * starts clean.
     */
    private void cancelGenbandSpecificCall() {
        if (mGenbandSpecificCall > 0) {
            mGenbandSpecificCall = -1;
        }

        if (mGenbandSpecificCallTimer != null) {
            mGenbandSpecificCallTimer.cancel();
            mGenbandSpecificCallTimer.purge();
            mGenbandSpecificCallTimer = null;
        }
    }

    /**
     * Stores a number for the native dialer, to be dialled after CALL_PHONE permission is granted.
     */
    public static void setNumberToBeCalledWithNativeDialer(String number) {
        mCleanNumberToBeCalledWithNativeDialer = number;
    }

    /**
     * Dials the number stored by setNumberToBeCalledWithNativeDialer or by call()'s emergency
     * path.
     */
    public static void directCallToNativeDialer(Context context) {
        directCallToNativeDialer(context, mCleanNumberToBeCalledWithNativeDialer);
    }

    /**
     * Strips ASCII letters after lowercasing and keeps every other character. Example:
     * "1-800-FLOWERS" becomes "1-800-". The call is placed with ACTION_CALL and
     * FLAG_ACTIVITY_NEW_TASK, which is needed when the context is not an Activity.
     */
    public static void directCallToNativeDialer(Context context, String toBeDialed) {

        String equivalentCharsToRemove = ""; // the number with all letters stripped

        String toBeDialedLower = toBeDialed.toLowerCase(Locale.getDefault());
        for (int i = 0; i < toBeDialedLower.length(); i++) {
            if (toBeDialedLower.charAt(i) >= 'a' && toBeDialedLower.charAt(i) <= 'z') {
                // ignore these
            } else {
                equivalentCharsToRemove += toBeDialedLower.charAt(i);
            }
        }

        Intent in = new Intent(Intent.ACTION_CALL);
        in.setData(Uri.parse("tel:" + equivalentCharsToRemove));
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(in);
    }

    /**
     * Shortcut with Generic call type and calling mode -1.
     */
    private boolean call(String aContact, String aNickname, String aContactDisplayName,
            boolean offerVideo, boolean isGrabCall,
            ECallType aAndroidIntercomType, boolean isPrefixCall) {
        return call(aContact, aNickname, aContactDisplayName, offerVideo, isGrabCall,
                aAndroidIntercomType, ECallType.Generic, isPrefixCall, -1);
    }

	
	
	/**
	 * Returns true when the request was accepted: dialled, deferred for permission, handed to the
	 * native dialer or a special mode, or intercepted for enterprise calling. Otherwise it returns
	 * false with mBriaError set. The SIP dial itself happens in the hold listener, after any
	 * active call is held.
	 */
	private boolean call(String aContact, String aNickname, String aContactDisplayName, boolean aOfferVideo, boolean aForGrab,
			CallData.ECallType aIntercomCallType, CallData.ECallType aCallType, boolean aIsPrefixCall, int aCallingMode)
	{
		Log.d(LOG_TAG, "call " + aContact + " using " + aNickname + (TextUtils.isEmpty(aContactDisplayName) ? "" : (" " + aContactDisplayName)));
		Log.d(LOG_TAG, "offerVideo " + aOfferVideo + " forGrab=" + aForGrab + " intercomCallType=" + aIntercomCallType + " callingMode=" + aCallingMode + " mPushToCell=" + mPushToCell);
		
		// microphone permission is requested from the UI on tablets
		boolean hasPermission = PermissionHandler.checkPermission(mContext, android.Manifest.permission.RECORD_AUDIO);
		// Only tablets check RECORD_AUDIO here; the request is saved and true is returned while
		// the UI asks the user.
		if ( !hasPermission && Utils.isTabletApp() ) {
			PermissionHandler.notify(android.Manifest.permission.RECORD_AUDIO, GlobalConstants.CP_PERMISSION_OUT_MIC,Utils.getResourceString("tPermissionMicrophone"), true);
			// remember the dial request
			mDialData = new DialData(aContact,aNickname,aContactDisplayName,aOfferVideo,aForGrab,
					aIntercomCallType,aCallType,aIsPrefixCall,aCallingMode);
			return true;
		}
		
		// A fixed set of diagnostic contact strings, compared verbatim, triggers a test crash, a
		// native crash, an assertion or a heap dump instead of dialling.
		if (aContact != null) 
		{
			if (aContact.equals("*****27274#####"))
				throw new RuntimeException("Test crash");
			if (aContact.equals("*****6272741#####"))
				NativeCrashHandler.testCrash1();
			else if (aContact.equals("*****6272742#####"))
				NativeCrashHandler.testCrash2();
			else if (aContact.equals("*****6272743#####"))
				NativeCrashHandler.testCrash3();
			else if (aContact.equals("*****277378#####"))
			{
				Log.assertTrue(false, LOG_TAG, "Test assertion");
				Toast.makeText(mContext, "Assertion failed", Toast.LENGTH_LONG).show();
				return true;
			}
			else if (aContact.equals("*****3867#####"))
			{
				Utils.createHeapDump();
				LogUtils.logMemoryInfo();
				LogUtils.logDebugInfo();
				LogUtils.logLoadedClasses();
				Toast.makeText(mContext, "Heap dump completed", Toast.LENGTH_LONG).show();
				return true;
			}
		}

		// A new call cancels the pending special-call timer and its code.
		cancelGenbandSpecificCall();
		// With filtering on, emergency numbers go to the native dialer when the device has
		// telephony. CALL_PHONE is asked for first if missing, and the number is kept for the
		// retry. Without telephony the call continues over VoIP.
		if (mSettings.getBool(ESetting.EmergencyNumbersFiltering) && Validator.isEmergencyNumber(mEmergencyNumberList, aContact)) {
			Log.d(LOG_TAG, aContact + " is emergency number. " + Utils.hasTelephony());
		    if (aContact == null) {
		    	return true;
		    }
			if(Utils.hasTelephony()) {
				//Hand the call over to the native dialer.
				Log.d(LOG_TAG, "Broadcasting intent ACTION_CALL number is " + aContact);
				if(!PermissionHandler.checkPermission(Utils.getContext(), android.Manifest.permission.CALL_PHONE))
				{
					mCleanNumberToBeCalledWithNativeDialer = aContact;
					PermissionHandler.notify(android.Manifest.permission.CALL_PHONE, GlobalConstants.CP_PERMISSION_CALL_PHONE_DIRECT, Utils.getResourceString("tCallPhonePermMissingExpl"), true);
				}
				else {
					directCallToNative(aContact);	
				}
				
				return true;
			}
			Log.d(LOG_TAG, "Processing Emergency call over VoIP");
		} else if (Validator.isEmergencyNumber(mEmergencyNumberList, aContact)) {
            EBatterySaverMode bc = (EBatterySaverMode) mSettings.getEnum(ESetting.BatterySaver, EBatterySaverMode.class);

            if (bc != EBatterySaverMode.Never) {
                mSettings.set(ESetting.BatterySaver, EBatterySaverMode.Never);
                SettingsCtrl.SettingsUpdateTransaction setTrans = mSettings.startUpdateTransaction();
                setTrans.set(ESetting.BatterySaver, EBatterySaverMode.Never);
                setTrans.commitUpdates();
            }
        }
			
		//allow broadworks to intercept this if acc nickname is BW and enterprise call
		Account primaryAcc = mAccounts.getPrimaryAccount();
		Account BWAcc = mAccounts.getAccount(mSettings.getStr(ESetting.BroadWorksAccountId));
		// When isBroadworksEnabled(), the primary account is the one named by BroadWorksAccountId
		// and enterprise calling is on, the call is passed to the service controller and no SIP
		// dial happens here.
		if(mSettings.isBroadworksEnabled() && primaryAcc != null&& BWAcc != null
		   && primaryAcc.getStr(EAccSetting.Nickname).equals(BWAcc.getStr(EAccSetting.Nickname))
		   && mSettings.getBool(ESetting.BroadWorksEnterpriseCall))
		{
			try
            {
            	// A bare number gets "@" plus the primary account domain before it is passed on.
            	String fullContactUri = aContact;
            	if(!fullContactUri.contains("@"))
            	{
            		fullContactUri = fullContactUri + "@" + primaryAcc.getStr(EAccSetting.Domain);
            	}
            	mController.getBWServiceMgtCtrl().getEvents().callEnterpriseNumber(fullContactUri);
            }
            catch(BroadWorksException e)
            {
            	// A service failure becomes a two-line error message and the call fails.
            	String brokenServerString = Utils.getResourceString("tBroadWorksServerIsBroken");
    			String cannotComplete = Utils.getResourceString("tBroadWorksEnterpriseCallCannotBeCompleted");
    			String errorMessage = brokenServerString + "\n" + cannotComplete;
    			mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100,errorMessage);
    			return false;
            }
		}
		else
		{
			Log.d(LOG_TAG, "Default case.");
			// An empty contact redials mLastGoodDialledUri; with nothing dialled before, the call
			// fails.
			if (aContact.length() == 0)
			{
				if (mLastGoodDialledUri.length() > 0)
					aContact = mLastGoodDialledUri;
				else
				{
					mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100,Utils.getResourceString("msgNoAddressAvailable"));
					return false;
				}
			}
					
			// Under genbandEnabled(), any native call blocks VoIP dialling unless the call was
			// pushed to cell.
			if(mSettings.genbandEnabled())
			{
				if(mNativeCallInProgress && !mPushToCell)
				{
					mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100,Utils.getResourceString("msgNativeCallInProgress"));
					Log.w(LOG_TAG, "Can not proceed with the call! Pure native call is in progreess.");
					return false;
				}
			}
			else if(mNativeCallInProgress && !mPushToCell) {
				// Without genbandEnabled(), only a grab call or a call to the grab code itself may
				// proceed during a native call.
				String grabber_code;
				if (mSettings.genbandEnabled()) {
					grabber_code = (primaryAcc != null) ? primaryAcc.getStr(EAccSetting.GenbandAccGrabCallSipUri) : "";
				} else {
					grabber_code = mSettings.getStr(ESetting.GrabCallSipUri);
				}

				if (grabber_code == null) {
					grabber_code = "";
				}
				if (!aForGrab && !aContact.equals(grabber_code)) {
					mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100,
							Utils.getResourceString("msgNativeCallInProgress"));
					Log.w(LOG_TAG,
							"Can not proceed with the call! Native call is in progreess.");
					return false;
				}
			}
			
			
			// Nonzero means the calling mode handled or refused the call, and call() ends with its
			// result.
			int res = genbandSpecificCall(primaryAcc, aContact, aNickname, aContactDisplayName, aOfferVideo, aForGrab, aIsPrefixCall, aCallingMode);
			if (res != 0)
			{
				Log.d(LOG_TAG, "Genband specific call. resGenbandSpecificCall=" + res);
				return res > 0;
			}
			
			// Checked against the list before any held or rejected call leaves it, so the limit
			// counts ringing calls too.
			if (mCalls.size() >= MAX_CALLS)
			{
				Log.d(LOG_TAG, "Too many calls");
				mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100, 
						Utils.getResourceString("msgTooManyCalls"));
				return false;
			}

			// find the active call that has to be held before dialing
			int lHeldCallId = -1;
			ArrayList<CallData> heldCalls = new ArrayList<CallData>(); 
			Log.d(LOG_TAG, "mCalls size " + mCalls.size());
			// Scans existing calls: remembers the last confirmed call not on hold, for holding
			// before the dial. A pending outgoing call makes this dial fail, and ringing incoming
			// calls are rejected busy.
			synchronized (mCalls)
			{
				try
				{
					for (CallData mCall : mCalls) 
					{
						Log.d(LOG_TAG, "mCall id " + mCall.getCallId() + " state " + mCall.getCallState().getValue());
						// A confirmed call already on hold needs no hold and is skipped.
						if (mCall.getCallState() == ECallStates.STATE_CONFIRMED)
						{
							if (!mCall.getOnHold())
							{
								lHeldCallId = mCall.getCallId();
								heldCalls.add(mCall);
							}
							continue;
						}

						// Only one outgoing attempt at a time; the new request fails with a
						// message.
						if (mCall.getCallState() == ECallStates.STATE_CALLING ||
								(mCall.getCallState() == ECallStates.STATE_EARLY && mCall.getDirection() == 0))
						{
							Log.d(LOG_TAG, "Ignoring outbound attempt while one is pending");
							heldCalls.clear();
							mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100, 
									Utils.getResourceString("tOutgoingCallInProgress"));
							return false;
						}
						// Placing a call rejects incoming calls still ringing; calls rejected
						// before a later failure stay rejected.
						if (mCall.getDirection() == 1 && (mCall.getCallState() == ECallStates.STATE_INCOMING || 
								mCall.getCallState() == ECallStates.STATE_EARLY))
						{
							Log.d(LOG_TAG, "Rejecting incoming call, since we are placing an outbound call");
							mCallManager.hangupCallBusy(mCall.getCallId());
						}					
					}
				}
				catch (Exception e)
				{
					Log.e(LOG_TAG, "CallData error " + e);
				}

			}

			//Get outbound calling account pointer
			Account lOutboundAccount = null;
			// Account choice: the named account if registered, else a registered primary, else the
			// first active SIP account, which is then made primary.
			if (!TextUtils.isEmpty(aNickname))
			{
				Log.d(LOG_TAG, "aNickname is " + aNickname);
				List<Account> lAccountList = mAccounts.getAccounts();
				for (Account lAccount : lAccountList) 
				{
					Log.d(LOG_TAG, "Account " + lAccount.getStr(EAccSetting.Nickname) + ", " +
							(lAccount.getAccountStatus().isRegistered() ? "registered" : "not registered"));
					if (aNickname.equals(lAccount.getStr(EAccSetting.Nickname)) &&
							lAccount.getAccountStatus().isRegistered())
					{
						lOutboundAccount = lAccount;
						break;						
					}
				}
				
				// A named but unusable account falls back the same way as an unnamed one.
				if (lOutboundAccount == null) 
				{
					Log.d(LOG_TAG, "Primary account = " + (primaryAcc == null ? " NULL" : primaryAcc.getStr(EAccSetting.Nickname)));

					if (primaryAcc != null && primaryAcc.getAccountStatus().isRegistered()) {
						lOutboundAccount = primaryAcc;
					} else {
						List<Account> lActiveAccounts = mAccounts.getActiveAccounts(EAccountType.Sip);
						if (lActiveAccounts.size() != 0)
						{
							lOutboundAccount = lActiveAccounts.get(0);
							mAccounts.setPrimaryAccount(lOutboundAccount);
						}
					}
				}
			}
			else
			{
				Log.d(LOG_TAG, "aNickname is empty or null.");
				
				// Without a nickname, the primary account is used if registered; otherwise the
				// first active SIP account becomes primary.
				if (primaryAcc != null)
				{
					Log.i(LOG_TAG, "Primary account exists");
					if (primaryAcc.getAccountStatus().isRegistered())
					{
						Log.i(LOG_TAG, "Primary account registered");
						lOutboundAccount = primaryAcc;
					} 
					else
					{
						Log.i(LOG_TAG, "Primary account not registered, choosing a secondary account, if possible");
						List<Account> lActiveAccounts = mAccounts.getActiveAccounts(EAccountType.Sip);
						if (lActiveAccounts.size() != 0)
						{
	    					Log.i(LOG_TAG, "Found secondary account making it Primary");
	    					lOutboundAccount = lActiveAccounts.get(0);
							mAccounts.setPrimaryAccount(lOutboundAccount);
							Log.i(LOG_TAG, lOutboundAccount.getStr(EAccSetting.Nickname) + " is no the Primary Account");
						}
					}	
				}
				
				if (lOutboundAccount == null) 
				{
					Log.e(LOG_TAG, "Primary account not found!");
				}
			
			}
			
			// Last fallback to the primary account; an unregistered account fails here unless its
			// status is Deregistered, which the next check refuses with its own message.
			if (lOutboundAccount == null) 
			{
				Log.w(LOG_TAG, "Unable to retrieve account info " + aNickname);
				lOutboundAccount = primaryAcc;
				if(lOutboundAccount == null)
				{
					Log.e(LOG_TAG, "Primary account not found!");	
				}
				
				if((lOutboundAccount == null) || 
						(!lOutboundAccount.getAccountStatus().isRegistered()
								&& lOutboundAccount.getAccountStatus()!=EAccountStatus.Deregistered)) {
					mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100,
							Utils.getResourceString("tNoActiveAccount"));
					for (CallData call :heldCalls)
					{
						Log.d(LOG_TAG, "call id " + call.getCallId() + " was held due to failed call (1)");
					}
					heldCalls.clear();
					return false;
				}
			}

			// do not place a call if force unregistered
			if(lOutboundAccount.getAccountStatus() == EAccountStatus.Deregistered){
				// A force-deregistered account never places calls; the held-call list is only
				// logged and cleared, since nothing was held yet.
				mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC,-100, 
						Utils.getResourceString("tCannotPlaceCallMessage"));
				for (CallData call :heldCalls)
				{
					Log.d(LOG_TAG, "call id " + call.getCallId() + " was held due to failed call (1)");
				}
				heldCalls.clear();
				return false;
			}
	
			//Check on how we are going to go out, VoIP or data
			if ((mController.getNetworkCtrl().getEvents().getConnectivityCtrl().getConnectionType()
					== IConnectivityCtrlObserver.EDataConType.eCell) && 
				(!lOutboundAccount.getAllowVoipCallAcc() ||
				!mSettings.getBool(ESetting.AllowVoipCalls)))
			{
				// On cell data, an account that forbids VoIP is swapped for a different registered
				// primary account when that one allows it; otherwise the call fails.
				boolean lVoipCallsNotAllowed = true;
				//If the account selected for call is not the same
				//As the primary account, and the primary account is registered, 
				//then allow the call.
				if (primaryAcc != null && 
					!lOutboundAccount.getStr(EAccSetting.Nickname).equals(primaryAcc.getStr(EAccSetting.Nickname)) &&
					primaryAcc.getAccountStatus().isRegistered())
				{
					// The primary account then becomes the outbound account even if it also
					// forbids VoIP; lVoipCallsNotAllowed stays true in that case.
					Log.i(LOG_TAG, "Primary account registered and not the same as the account specified for calling");
					lOutboundAccount = primaryAcc;
					if (lOutboundAccount.getAllowVoipCallAcc() && mSettings.getBool(ESetting.AllowVoipCalls))
						lVoipCallsNotAllowed = false;
				}
	
				if (lVoipCallsNotAllowed)
				{
					mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100, 
							Utils.getResourceString("msgVoipCallsNotAllowed"));
					Log.w(LOG_TAG, "Can not proceed with the call! No VoIP calls over cell data network are allowed.");
					return false;
				}
			}
	
			// Fills lOutUri, lNormalizedNumber, mNumberForCallLog and the pause groups used after
			// answer.
			rearrangeCallingString(aContact, lOutboundAccount, aIsPrefixCall);

			boolean lOfferVideo;
			// Video is offered only when the account has video and either the caller asked or the
			// account always offers video.
			if (mAccounts.isVideoEnabled(lOutboundAccount) &&
					(aOfferVideo || lOutboundAccount.getBool(EAccSetting.AlwaysOfferVideo)))
			{
				lOfferVideo = true;
			}
			else
			{
				lOfferVideo = false;
			}
	
			// The voice event is counted for every dial attempt; video adds a second event.
			sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_VoiceCall);
			if (lOfferVideo)
				sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_VideoCall);
			
			// Final copies for the listener, which may run later on another thread.
			final boolean offerVideo = lOfferVideo;
			final CallData.ECallType callType = aCallType;
			final CallData.ECallType intercomCallType = aIntercomCallType;
			
			// -1 marks a stream volume that was not captured; restoreStreamVolumes skips values of
			// 0 or below.
			int volumeAlarm = -1;
			int volumeDTMF = -1;
			int volumeMusic = -1;
			int volumeNoti = -1;
			int volumeRing = -1;
			int volumeSystem = -1;
			int volumeCall = -1;
			boolean lVolAdjusted = false;
			// On ZTE devices every stream with a volume above zero is muted before dialling. The
			// streams are restored after the dial attempt, or when holding the active call fails.
			if (Utils.getDevice().getManufacturer() == Device.EManufacturer.ZTE && mContext!=null)
			{			
				// On the manufacturer checked here, each stream above zero is zeroed and its
				// volume saved for restoreStreamVolumes.
				lVolAdjusted = true;
				AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);	            				
				volumeAlarm = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);    				
				volumeDTMF = audioManager.getStreamVolume(AudioManager.STREAM_DTMF);    				
				volumeMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);    				
				volumeNoti = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);    				
				volumeRing = audioManager.getStreamVolume(AudioManager.STREAM_RING);    				
				volumeSystem = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);     				
				volumeCall = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
				
				Log.d(LOG_TAG, "Volumes1: " + volumeAlarm + " " + volumeDTMF + " " + volumeMusic + " " + volumeNoti + " " + volumeRing + " " + volumeSystem + " " + volumeCall);
				if (volumeAlarm > 0) audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);    				
				if (volumeDTMF > 0) audioManager.setStreamVolume(AudioManager.STREAM_DTMF, 0, 0);    				
				if (volumeMusic > 0) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);    				
				if (volumeNoti > 0) audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);    				
				if (volumeRing > 0) audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);    				
				if (volumeSystem > 0) audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);     				
				if (volumeCall > 0) audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
			}
			
			//Audio routing
			mSoundManager.requestAudioFocus();
			// The chosen route is applied before dialling, so the call starts on it.
			mSoundManager.setAudioOutput(mPhoneAudioOutput);
			
			// Copy without the CLIR prefix, used for display, the failure log and domain
			// comparison.
			final String lOutUriWithoutClid = lOutUri;

			//apply Number Display Block (CLIR) settings. Number_for_call_log is without CLIR, thus no additional handling is required.
			if (mSettings.genbandEnabled() && primaryAcc != null && primaryAcc.getBool(EAccSetting.CallNumberDisplayBlocking)) {
				// The restriction code goes right after "sip:". Example: "sip:5551234@d" with code
				// "77" becomes "sip:775551234@d".
				String clirCode = primaryAcc.getStr(EAccSetting.GenbandAccClidRestrictCode);
				if (!TextUtils.isEmpty(clirCode)) {
					StringBuilder uriSB = new StringBuilder();
					int pos = 0;
					if (lOutUri.startsWith("sip:")) {
						uriSB = uriSB.append("sip:");
						pos = 4;
					}

					uriSB.append(clirCode);
					uriSB.append(lOutUri.substring(pos));
					lOutUri = uriSB.toString();
					Log.i(LOG_TAG,"applying Genband Call Number Display Blocking for the outgoing call.");
				} else {
					Log.e(LOG_TAG, "GenbandClidRestrictCode is null or empty.");
				}
			}

			// Values the listener needs are captured now, since it may run after the hold
			// completes.
			final String nickName = lOutboundAccount.getStr(EAccSetting.Nickname);
			final String tempContact = aContact;
			final Account outboundAccount = lOutboundAccount;
			final int volAlarm = volumeAlarm;
			final int volDTMF = volumeDTMF;
			final int volMusic = volumeMusic;
			final int volNoti = volumeNoti;
			final int volRing = volumeRing;
			final int volSystem = volumeSystem;
			final int volCall = volumeCall;
			final boolean volAdjusted = lVolAdjusted;
			final int holdCallId = lHeldCallId;
			// dials once the active call (if any) has been held
            CallFeatureListener featureCompleted = new CallFeatureListener() {

				@Override
				public void featureCompleted(CallFeatureEvent event) {
					// Runs once the active call is held, or at once when none needed holding; it
					// reads the lOutUri field at that moment. A negative id means the dial failed.
					int newId = mCallManager.dial(lOutUri, nickName, offerVideo, callType, intercomCallType);
					if (newId >= 0) {
						updateGenbandCSRedialString("");
						
						// Volumes are put back only after the dial has started; the read-back is
						// logged for checking.
						if (volAdjusted)
						{
				            restoreStreamVolumes(volAlarm, volDTMF, volMusic, volNoti, volRing, volSystem, volCall);
				            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
				            
							int vAlarm = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);    				
							int vDTMF = audioManager.getStreamVolume(AudioManager.STREAM_DTMF);    				
							int vMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);    				
							int vNoti = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);    				
							int vRing = audioManager.getStreamVolume(AudioManager.STREAM_RING);    				
							int vSystem = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);     				
							int vCall = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
							
				            Log.d(LOG_TAG, "Volumes2: " + vAlarm + " " + vDTMF + " " + vMusic + " " + vNoti + " " + vRing + " " + vSystem + " " + vCall);
						}
						
						CallData call = mCallManager.getCall(newId);
	
						// Returns the remote domain only when it differs from the account domain;
						// the displayed remote user then includes that domain.
						String lRemoteUser = compareExtension(lOutUriWithoutClid, outboundAccount.getStr(EAccSetting.Domain));
						
						// The held call records which new call caused the hold, so idle() and swap
						// can resume it when that call ends.
						if (holdCallId != -1)
						{
							CallData holdCall = mCallManager.getCall(holdCallId);
							if (holdCall != null)
							{
								holdCall.setForcedHoldByVOIPCall(true);
								holdCall.setForcedHoldByVOIPCallId(newId);
							}
						}
						
						if (lRemoteUser != null)
						{
							call.setRemoteUserNoDialPlanApplied(call.getRemoteUser() + "@" + lRemoteUser);
							// On that branded build, numeric users drop the domain from the
							// displayed number.
							if (Utils.isPhytter() && Validator.isNumeric(call.getRemoteUser())) {
								//do not show sip:0xxx in call logs for phytter
								call.setRemoteUserNoDialPlanApplied(call.getRemoteUser());
							}
						}
						
						// Remembered for redial with an empty contact.
						mLastGoodDialledUri = lOutUri;
						
						//set remote user for commlog after extension check had a chance to mess with the uri
						if (mNumberForCallLog != null && !genbandQSfeature(call.getRemoteUser())) {
							call.setRemoteUserNoDialPlanApplied(mNumberForCallLog);
						}						
	
						// Same presence rule as on answer: only Available or Connected with no
						// note moves to on-the-phone, saving the old presence.
						if (mSettings.getBool(ESetting.FeatureManagePresenceByApp) &&
								(mSettings.getBool(ESetting.ImPresence) && !mSettings.getBool(ESetting.FeaturePassivePresence)) &&
								mSettings.checkAppFeature(ESetting.FeatureImps))
						{
							//Save current presence
							Presence currentPresence = mController.getPresenceCtrl().getEvents().getPresence();
							if (currentPresence != null && 
								(currentPresence.getStatus() == Presence.EPresenceStatus.eAvailable || 
								currentPresence.getStatus() == Presence.EPresenceStatus.eConnected) &&
								TextUtils.isEmpty(currentPresence.getRealPresenceNote()))
							{
								call.setPreCallPresence(currentPresence);
								//Update UI
								setPreCallPresence(currentPresence);
									
								//Set active call presence
								Presence pres = new Presence(null, null);
								pres.setStatus(Presence.EPresenceStatus.eOnThePhone);
								mController.getPresenceCtrl().getEvents().updatePresence(pres, false);
							}
						}
							
						// Contact details are fetched in the background; a display name given by
						// the caller is applied first.
						updateCallDataAsync(tempContact, call, aContactDisplayName);
	
				        Log.d(LOG_TAG, "mCalls size =" + mCalls.size());
						mSoundManager.requestAudioFocus();
		    	    	fireOnPowerManagerActivate();
		    	    	// Outgoing calls show as ringing until they confirm.
		    	    	mPhoneState = EPhoneState.eRinging;
		    	    	fireOnPhoneStateChanged(mPhoneState);
		            } else {
						// Failure path: volumes restored, phone idle if no calls remain, an error
						// built from the dialled number and account, and a zero-duration log entry
						// with call id -1 sent to observers.
						String errorMessage;
						if (volAdjusted) restoreStreamVolumes(volAlarm, volDTMF, volMusic, volNoti, volRing, volSystem, volCall);
						
						Log.d(LOG_TAG, "Call Failed " + lOutUri);
						
						//check if any other call exists and set state accordingly
			    		if (mCalls.size()==0) resetPhoneState(EPhoneState.eIdle);

						// The dial-plan result, when present, is what the user sees in the error
						// text.
						String lDisplayDialedNum = lOutUriWithoutClid;
						if (lNormalizedNumber != null && lNormalizedNumber.length() > 0)
						{
							lDisplayDialedNum = lNormalizedNumber;
						}
						errorMessage = String.format(Utils.getResourceString("tPhoneTabCallFailedUsingAcc"),lDisplayDialedNum, nickName);
						
						// The error adds a hint naming the playback-stream setting screens.
						String tryPlaybackStreamMsg = Utils.getResourceString("tTryPlaybackStream");
						tryPlaybackStreamMsg = String.format(tryPlaybackStreamMsg, Utils.getResourceString("tPlaybackStream"),Utils.getResourceString("tAdvancedSettings"),Utils.getResourceString("tDeviceHardware"));
						errorMessage += "\n\n" + tryPlaybackStreamMsg;
						
						mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC,-100,errorMessage);						

		    	    	//Create failed call CommLog entry
						CommLog lCommLog = new CommLog();
						lCommLog.setCallDuration(0l);
						lCommLog.setStatus(0);
						lCommLog.setTime(new Date());
						lCommLog.setCallStatus(ICommLog.ECallStatus.CALL_STATUS_TERMINATED);
						lCommLog.setDirection(0);
						lCommLog.setCallFilterType(LocalCallLogController.ECallLogFilterType.ALL);
						// Temporary CallData for the failed attempt, used only for the contact
						// name and account in the log entry.
						CallData lCallData = new CallData(-1, lOutUriWithoutClid);
						lCallData.setCallType(intercomCallType);
						lCallData.setAccountNickname(outboundAccount.getStr(EAccSetting.Nickname));
    	    			lCallData.setCallState(ECallStates.STATE_CALLING);
    	    			lCallData.setPrevCallState(lCallData.getCallState());
    	    			lCallData.setDirection(0);
    	    			// Without a supplied name, a synchronous contact lookup fills the display
    	    			// name.
    	    			if (TextUtils.isEmpty(aContactDisplayName))
    	    			{
    	    				updateCallDataFromContacts(tempContact,lCallData);
    	    			}
    	    			else
    	    			{
    	    				lCallData.setContactDisplayName(aContactDisplayName);
    	    			}
						//set remote user for commlog after extension check had a chance to mess with the uri
						if (mNumberForCallLog != null) {
							lCallData.setRemoteUserNoDialPlanApplied(mNumberForCallLog);
						}	    	
		    	    	lCommLog.setDisplayName(lCallData.getRemoteDisplayName());
		    	    	lCommLog.setAccountNickname(lCallData.getAccountNickname());
		    	    	lCommLog.setOrigCallId(lCallData.getCallId());
		    	    	lCommLog.setRecordingFile("");
		    	    	fireOnNewCommLog(lCommLog);
	    	    	}
	
				}

				@Override
				public void callTerminated(CallFeatureEvent event) {
				}};
			
			// The active call is held first and the dial runs from the listener; if the hold
			// request is refused, volumes are restored and the call fails.
			if (holdCallId != -1)
			{
				//Try and hold active call and continue
				if (!mCallManager.hold(holdCallId, featureCompleted))
				{
					if (volAdjusted) restoreStreamVolumes(volAlarm, volDTMF, volMusic, volNoti, volRing, volSystem, volCall);
					mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100, 
							Utils.getResourceString("tErrorOnCall"));
					return false;
				}
			}
			else
			{
				// nothing to hold, dial right away
				featureCompleted.featureCompleted(null);
			}
		}

		// Also reached for enterprise calls passed to the service controller.
		return true;
	}

	/**
	 * Puts back only volumes captured above zero, matching the streams that were zeroed; the flag
	 * 0 applies them without showing volume UI.
	 */
	private void restoreStreamVolumes(int alarm, int dtmf, int music, int noti, int ring, int system, int call) {
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// "0" - means just apply new volume (don't show UI)
		if (alarm > 0) audioManager.setStreamVolume(AudioManager.STREAM_ALARM, alarm, 0);
		if (dtmf > 0) audioManager.setStreamVolume(AudioManager.STREAM_DTMF, dtmf, 0);
		if (music > 0) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, music, 0);
		if (noti > 0) audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, noti, 0);
		if (ring > 0) audioManager.setStreamVolume(AudioManager.STREAM_RING, ring, 0);
		if (system > 0) audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, system, 0);
		if (call > 0) audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, call, 0);
	}

	private boolean rearrangeCallingStringForCircuitSwitch(String aContact, Account lOutboundAccount) {
		boolean rc = false;
		lNormalizedNumber = "";
		lOutUri = "";
		// Pauses are parsed even for this path, so mNumberForCallLog keeps them.
		String aContactWithoutPauses = arrangePauses(aContact);

		if(aContactWithoutPauses.contains("@")) {
			String[] contactSplited = aContactWithoutPauses.split("@");
			if(contactSplited.length <= 0 || contactSplited[0] == null || contactSplited[0].length() <= 0) {
				return rc;
			} else {
				aContactWithoutPauses = contactSplited[0];
			}
		}

		//Are we dialling with number or some alphanumeric string
		if (Validator.isNumeric(aContactWithoutPauses)) {
			// Only digits are kept, so separators such as spaces do not reach the dial plan.
			String lDialledNumber = "";
			for (int i = 0; i < aContactWithoutPauses.length(); i++) {
				Character cChar = aContactWithoutPauses.charAt(i);
				if (Character.isDigit(cChar))
					lDialledNumber += aContactWithoutPauses.charAt(i);
			}
			mPrevNumberForCallLog = mNumberForCallLog;
			mNumberForCallLog = lDialledNumber + pausesString;
			lNormalizedNumber = applyDialPlan(lDialledNumber, lOutboundAccount);
			lOutUri += lNormalizedNumber;
			rc = true;
		}
		return rc;
	}
	
	/**
	 * Turns the dialled string into lOutUri. A user@host string keeps its host, with the dial plan
	 * applied to a numeric user. A name with letters is used as typed. A number is cleaned, run
	 * through the dial plan and given the account domain. Meet-me addresses become the full
	 * conference URI.
	 */
	private void rearrangeCallingString(String aContact, Account lOutboundAccount,  boolean isPrefixCall) {
		lNormalizedNumber = "";
		lOutUri = "";
		String mCustomPrefixNum = "";
		// The custom prefix goes right after "sip:" in every branch except meet-me.
		if (isPrefixCall)
		{
			mCustomPrefixNum = mSettings.getStr(ESetting.CustomPrefixCallingNumber);
		}
		// From here on the pause groups are set; pausesString is appended to the log number.
		String contactWithoutPauses = arrangePauses(aContact);
		
		// Needs an '@' that is not the first character; "@host" is treated as a plain string.
		if (contactWithoutPauses.contains("@") && contactWithoutPauses.indexOf("@") > 0) {
			Log.d(LOG_TAG, "Calling URI " + contactWithoutPauses);
			if (contactWithoutPauses.startsWith("sip:")) // let's be forgiving
			{
				// Example: "sip:100@d" with prefix "9" gives "sip:9100@d", and the dial plan is
				// not applied in this branch.
				lOutUri = contactWithoutPauses.substring(0, 4) + mCustomPrefixNum + contactWithoutPauses.substring(4, contactWithoutPauses.length());
			} else {
				// The whole string is used when it cannot be split; tmpNumber and tmpDomain then
				// stay empty and the URI is rebuilt from them if the user part had no letters.
				lOutUri = "sip:" + contactWithoutPauses;
				StringTokenizer tok = new StringTokenizer(contactWithoutPauses,"@");
				String tmpNumber = "";
				String tmpDomain = "";
				try {
					tmpNumber = tok.nextToken();
					tmpDomain = tok.nextToken();
				} catch (Exception e) {
					Log.e(LOG_TAG, "Error parsing dialed number \"" + contactWithoutPauses + "\" " + e);
				}
				
				// Example: "100@d", with no dial-plan match and TelUri off, gives "sip:100@d";
				// TelUri on adds ";user=phone".
				if (!Validator.containsCharacters(tmpNumber)) {
					lNormalizedNumber = applyDialPlan(tmpNumber, lOutboundAccount);
					
					lOutUri = "sip:";
					lOutUri += mCustomPrefixNum;
					lOutUri += lNormalizedNumber;
					lOutUri += "@";
					lOutUri += tmpDomain;
					if (Boolean.valueOf(lOutboundAccount.getBool(EAccSetting.TelUri)))
						lOutUri += ";user=phone";
				} else {
					lOutUri = "sip:" + mCustomPrefixNum + contactWithoutPauses;
				}
			}
			// The log keeps the string as dialled, without pauses.
			mPrevNumberForCallLog = mNumberForCallLog;
			mNumberForCallLog = contactWithoutPauses;
		} else {
			// A name with letters is dialled unchanged; quick-start and meet-me addresses do not
			// replace the call-log number.
			if (Validator.containsCharacters(contactWithoutPauses)) {
				lNormalizedNumber = contactWithoutPauses;
				if(!genbandQSfeature(lNormalizedNumber))
				{
					mPrevNumberForCallLog = mNumberForCallLog;
					mNumberForCallLog = lNormalizedNumber + pausesString;
				}
			} else {
				String lDialledNumber = "";
				for (int i = 0; i < contactWithoutPauses.length(); i++) {
					Character cChar = contactWithoutPauses.charAt(i);
					// Keeps digits and the characters listed; anything else, such as '-', is
					// dropped. Example: "555-1234" becomes "5551234".
					if (Character.isDigit(cChar) || "_+*#.,@()pw /$:".indexOf(cChar) > -1)
						lDialledNumber += contactWithoutPauses.charAt(i);
				}
				if(!genbandQSfeature(lDialledNumber))
				{
					mPrevNumberForCallLog = mNumberForCallLog;
					mNumberForCallLog = lDialledNumber + pausesString;
				}
				// The dial plan sees the cleaned number, while the log keeps it before the dial
				// plan.
				lNormalizedNumber = applyDialPlan(lDialledNumber, lOutboundAccount);
			}
			// TelUri adds ";user=phone" for the plain number branch.
			String lDomain = lOutboundAccount.getStr(EAccSetting.Domain);
			Boolean lUseTelUri = lOutboundAccount.getBool(EAccSetting.TelUri);
			Log.d(LOG_TAG, "Using domain " + lDomain);
			
			// Example: "7000QS" with meet-me URI "7000", domain "d", access code "123" and empty
			// PIN gives "<sip:7000@d;accesscode=123;chairpin=>". Without an access code the result
			// is "sip:7000@d". A null primary account leaves just "sip:".
			if (isGenbandMeetMeConference(lNormalizedNumber)) 
			{
				lOutUri = "sip:";
				
				Account primaryAcc = mAccounts.getPrimaryAccount();
				if (primaryAcc != null) {
					String lMmcChairPin = primaryAcc.getStr(EAccSetting.ChairpersonPIN);
					String lMmcAccCode = primaryAcc.getStr(EAccSetting.GenbandAccMeetMeAccessCode);
					String lMeetMeeConfSipUri = primaryAcc.getStr(EAccSetting.GenbandAccMeetMeConferenceSipUri);
					if (lMeetMeeConfSipUri != null && lMeetMeeConfSipUri.length() > 0) 
					{
						lOutUri += lMeetMeeConfSipUri;
						lOutUri += "@";
						lOutUri += lDomain;
						if (!TextUtils.isEmpty(lMmcAccCode))
						{
							Log.d(LOG_TAG, "Meet Me Conference, appended access code");
							lOutUri = "<" + lOutUri;
							lOutUri += ";accesscode=" + lMmcAccCode;
							lOutUri += ";chairpin=";
							if (!TextUtils.isEmpty(lMmcChairPin)) {
								Log.d(LOG_TAG, "Meet Me Conference, appended chair person PIN");
								lOutUri += lMmcChairPin;
							}
							lOutUri += ">";
						}
					}
				} else {
					Log.w(LOG_TAG, "primary account is null");
				}
			} else {
				lOutUri = "sip:";
				lOutUri += mCustomPrefixNum;
				lOutUri += lNormalizedNumber;
				lOutUri += "@";
				lOutUri += lDomain;
				if (lUseTelUri)
					lOutUri += ";user=phone";
			}
		}
	}

	/**
	 * Stores the number a native-mode call can be redialled with; a successful VoIP or service
	 * dial clears it to "".
	 */
	private void updateGenbandCSRedialString(String redialString) {
		mSettings.set(ESetting.GenbandCSRedialString, redialString);
	}

	/**
	 * Native cell call for calling mode 2: the number, pauses included, is stored as the redial
	 * string and passed to dialNative without the push-to-cell flag.
	 */
	private boolean placeCsCall(String destinationAddress) {
		boolean rc = false;
		Account genbandAccount = mAccounts.getPrimaryAccount();
		if (rearrangeCallingStringForCircuitSwitch(destinationAddress, genbandAccount))
		{
			updateGenbandCSRedialString(mNumberForCallLog);
			dialNative(mNumberForCallLog, false);
			rc = true;
		}
		return rc;
	}

	/**
	 * Single-stage dialing for mode 100. A worker thread asks SingleStageDialingWamClient for a
	 * routing number, then the main thread dials it natively or shows the HTTP status on failure.
	 * Returns true as soon as the thread starts, and false without a registered primary account.
	 */
	private boolean placeSsdCall(final String destinationAddress) {
		boolean rc = false;
		final Account genbandAccount = mAccounts.getPrimaryAccount();
		if(genbandAccount != null && genbandAccount.getAccountStatus().equals(EAccountStatus.Registered))
		{
			final String httpUserAgent = LocalString.getBrandedString(mSettings.getStr(ESetting.HttpUserAgent));
			final boolean ignoreWamCertVerify = genbandAccount.getBool(EAccSetting.GenbandAccIgnoreWamCertVerify);

			rearrangeCallingString(destinationAddress, genbandAccount, false);
			// A SIP URI is passed as is; anything else gets "tel:" in front.
			final String sourceAddress = lOutUri.startsWith("sip:") ? lOutUri : "tel:" + lOutUri;
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					final ImrnResponseDO imrnResponseDO = new ImrnResponseDO();
					try {
						SingleStageDialingWamClient.placeCall(genbandAccount.getStr(EAccSetting.UserName)+"@"+genbandAccount.getStr(EAccSetting.Domain), 
									genbandAccount.getStr(EAccSetting.Password), 
									genbandAccount.getStr(EAccSetting.GenbandAccWamUrl), 
									genbandAccount.getStr(EAccSetting.GenbandAccImrnRealm), 
									genbandAccount.getStr(EAccSetting.GenbandMobileDn), 
									sourceAddress, 
									httpUserAgent,
									ignoreWamCertVerify,
									imrnResponseDO);
					} catch (GenbandException e) {
						imrnResponseDO.setErrorDescription(e.getMessage());
					}
					
					// UI work, including dialNative and the toast path, is moved to the main
					// thread.
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							if(imrnResponseDO.getImrn() != null)
							{
								// Only a "tel:" answer is stripped and dialled: "tel:5551234"
								// dials "5551234". Any other form dials an empty string.
								String s = imrnResponseDO.getImrn().startsWith("tel:") ? imrnResponseDO.getImrn().substring("tel:".length()) : "";
								dialNative(s, false);
							} else {
								displayMessage(Utils.getResourceString("tCannotPlaceTheCall") + " (" + imrnResponseDO.getHttpStatusCode() + ")");
							}
						}
					});
				}
			};
	        Thread thread = new Thread(runnable, "PlaceSsdCallThread");
	        thread.start();
	        rc = true;
		} else {
			Log.e(LOG_TAG, "No registered Genbad Account!");
		}
        
		return rc;
	}
	
	/**
	 * Click-to-call for mode 101: Click2CallSopiClient asks the server to connect the mobile
	 * number with the destination. It needs a registered primary account and a mobile DN;
	 * otherwise mBriaError is set and false returned. Errors from the worker are shown on the main
	 * thread.
	 */
	private boolean placeClick2Call(final String destinationAddress) {
		boolean rc = false;
		final Account genbandAccount = mAccounts.getPrimaryAccount();
		if(genbandAccount != null && genbandAccount.getAccountStatus().equals(EAccountStatus.Registered))
		{
			final String httpUserAgent = LocalString.getBrandedString(mSettings.getStr(ESetting.HttpUserAgent));
			final boolean ignoreSopiCertVerify = genbandAccount.getBool(EAccSetting.GenbandAccIgnoreSopiCertVerify);
			
			String mobileDn = genbandAccount.getStr(EAccSetting.GenbandMobileDn);
			// The mobile DN is the number the server rings first, so the call is refused without
			// it.
			if(TextUtils.isEmpty(mobileDn))
			{
				mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100, Utils.getResourceString("tClick2CallErrorMobileDnNumberFieldIsRequred"));
			} else {			
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						try {
							Click2CallSopiClient.placeCall(genbandAccount.getStr(EAccSetting.UserName)+"@"+genbandAccount.getStr(EAccSetting.Domain), 
									genbandAccount.getStr(EAccSetting.Password), 
									genbandAccount.getStr(EAccSetting.GenbandAccSopiServer), 
									genbandAccount.getStr(EAccSetting.GenbandMobileDn), 
									destinationAddress, 
									httpUserAgent,
									ignoreSopiCertVerify);
						} catch (GenbandException e) {
							String errStr = e.getMessage();
							if(!TextUtils.isEmpty(errStr))
							{
								// The user@host part of the error text is removed up to the next
								// space. Example: "failed for user@host now" becomes "failed for
								// user now".
								int idxAt = errStr.indexOf("@");
								if(idxAt > -1)
								{
									int nextSpaceIdx = errStr.indexOf(" ", idxAt);
									if(nextSpaceIdx > -1)
									{
										errStr = errStr.substring(0, idxAt) + errStr.substring(nextSpaceIdx);
									} else {
										errStr = errStr.substring(0, idxAt);
									}
								}
								final String errorMessage = errStr;
								
								Threading.executeOnMainThread(new Runnable() {
									@Override
									public void run() {
										displayMessage(errorMessage);
									}
								});
							}
						}
					}
				};
		        Thread thread = new Thread(runnable, "PlaceCallThread");
		        thread.start();
		        rc = true;
			}
		} else {
			mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100, Utils.getResourceString("tNoActiveAccount"));
			Log.e(LOG_TAG, "No registered Genbad Account!");
		}
		
		return rc;
	}
	
	@Override
	public boolean isAboutToTransfer() {
		return mIsAboutToTransfer;
	}

	@Override
	public void setAboutToTransfer(boolean transfer) {
		mIsAboutToTransfer = transfer;
	}
	
	/**
	 * The park flag is set by the UI before dialling the park target and read by
	 * OnCallStateChange.
	 */
	@Override
	public boolean isAboutToCallPark() {
		return mIsAboutToCallPark;
	}

	@Override
	public void setAboutToCallPark(boolean park) {
		mIsAboutToCallPark = park;	
	}

	@Override
	public boolean isAboutToAddCall() {
		return mIsAboutToAddCall;
	}
	
	@Override
	public void setAboutToAddCall(boolean addCall) {	
		mIsAboutToAddCall = addCall;	
	}

	/**
	 * Public hold without a follow-up action; the listener inside only logs.
	 */
	@Override
	public boolean hold(int callId) {
		return hold(callId, false);
	}
	
	/**
	 * Picks the redial number. The monitored shared-line number wins when both call-monitor
	 * features are on and a line is selected. Next comes the last dialled item of the server-side
	 * log. After that, mNumberForCallLog is used, filled from the local log only when empty. An
	 * anonymous last local item clears it, so nothing is offered.
	 */
	@Override
	public String getLastCalled() {
		String lastCalledNumber = "";
		ICallMonitorActions callMonitor = mController.getCallMonitorCtrl().getEvents();
		
		boolean featureCallMonitor = mSettings.getBool(ESetting.FeatureCallMonitor);
		boolean featureSca = mSettings.getBool(ESetting.FeatureSharedCallAppearance);
		
		if (featureCallMonitor  && featureSca &&
				!TextUtils.isEmpty(callMonitor.getSelectedScaMonitoredLine()) &&
				callMonitor.getLastDialedNumber() != null) {
			lastCalledNumber = callMonitor.getLastDialedNumber();
		} else {
			ICommLogCtrlEvents broadWorksLogs = mController.getBroadWorksCommLogCtrl().getEvents();
			if(mSettings.isBroadworksEnabled() && broadWorksLogs.getListSize() > 0 && broadWorksLogs.getLastDialedItem() != null) {
				lastCalledNumber = broadWorksLogs.getLastDialedItem().getNumber();
			}
			if(lastCalledNumber.length() <= 0) {
				ICommLogCtrlEvents localLogs = mController.getLocalCommLogCtrl().getEvents();
				// An anonymous last dialed item is not offered for redial
				if (localLogs.getLastDialedItem() == null || localLogs.getLastDialedItem().isAnonymous()) {
					mNumberForCallLog = "";
				} else {
					// A number dialled during this session takes priority over the local log's
					// last item.
					if  (TextUtils.isEmpty(mNumberForCallLog) )
						mNumberForCallLog = localLogs.getLastDialedItem().getNumber();
				}
				lastCalledNumber = mNumberForCallLog;
			}
		}
		return lastCalledNumber;
	}
	
	/**
	 * Dials the voicemail number of the account whose nickname matches, ignoring case. Returns
	 * null on success, or an error text: no such account, no voicemail number set, or the dial
	 * error.
	 */
	@Override
	public String callVoiceMail(String aNickname) {
		String rc = null;
		
		Account lAccount = null;
		List <Account> lAccounts = mAccounts.getAccounts();
		for (int i = 0; i < lAccounts.size(); i++){
			if (aNickname.equalsIgnoreCase(lAccounts.get(i).getStr(EAccSetting.Nickname))){
				lAccount = lAccounts.get(i);
				break;
			}
		}

		if (lAccount == null) {
			Log.w(LOG_TAG, "Can't find account " + aNickname);
			rc = Utils.getResourceString("tNoActiveAccount");
		} 
		else {
			String aVoiceMailNumber = lAccount.getStr(EAccSetting.VMNumber);
			if (TextUtils.isEmpty(aVoiceMailNumber)) {
				rc = String.format(Utils.getResourceString("tEnterThe"), Utils.getResourceString("tVMNumber"));
			} else if (!call(aVoiceMailNumber, aNickname, "", CallData.ECallType.Generic)) {
				rc = getLastError().getDescription();
			}
		}
		return rc;
	}
	
	/**
	 * Not cleared on success, so it is meaningful only right after a method reported failure.
	 */
	@Override
	public BriaError getLastError() {
		return mBriaError;
	}

    /**
     * Final handling of a call that left the call manager. It reports quality, writes the log,
     * restores presence, collects analytics and removes the call. The phone state is then set from
     * the calls left, or audio, mute, power and wake lock are reset when none remain.
     */
    @Override
    public void idle(int callId) {
        Log.d(LOG_TAG, "Idle(" + callId + ")");
        cancelGenbandSpecificCall();
        // Quality tracking for the rating prompt runs only in debug builds or when the license
        // type is eAndroidMarket.
        if (null != mCurrentCallStats && callId == mCurrentCallStats.getID()
                && (ClientConfig.get().isDebugMode() || LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eAndroidMarket)) {
            processCallQualityAction();
        }
        boolean removeCall = false;
        boolean incomingCallEndedBeforeAnswered = false;
        // Negative ids skip the per-call work but still reset the phone state.
        if (callId >= 0) {
            synchronized (mCalls) {
                for (CallData tCallData : mCalls) {
                    if (callId == tCallData.getCallId()) {
                        CallData lCallData = tCallData;
                        // The final quality report is sent before the log, and only for the call
                        // that owns the stats object.
                        if (null != mCurrentCallStats && callId == mCurrentCallStats.getID()) {
                            sendVqMonReport(lCallData);
                        }
                        // Duplicates never get a log entry.
                        if (!lCallData.getDuplicate())
                            writeCallLog(lCallData);
                        // The no-audio check needs the stats object, which is dropped below.
                        if (null != mCurrentCallStats && mCurrentCallStats.getID() == lCallData.getCallId()) {
                            processNoAudio(lCallData);
                        }
                        // Frees this call's slot in the ignore list.
                        for (int i = 0; i < MAX_CALLS; i++) {
                            if (audioFixIgnoreCallIds[i] == callId) {
                                audioFixIgnoreCallIds[i] = -1;
                                break;
                            }
                        }

                        // restore the presence the user had before the call
                        if (mSettings.getBool(ESetting.FeatureManagePresenceByApp)
                                && mSettings.getBool(ESetting.ImPresence) && mCalls.size() == 1
                                && !mSettings.getBool(ESetting.FeaturePassivePresence)
                                && mSettings.checkAppFeature(ESetting.FeatureImps)) {
                            // Restores presence only when this is the last call and the current
                            // presence is still on-the-phone with no note, so a presence the user
                            // changed during the call is kept. The saved preCallsPresence is
                            // cleared after use.
                            Presence presence = mController.getPresenceCtrl().getEvents().getPresence();
                            if (null != presence && presence.getStatus() == Presence.EPresenceStatus.eOnThePhone && TextUtils.isEmpty(presence.getRealPresenceNote())) {
                                Presence oldPres = lCallData.getPreCallPresence();
                                if (null != oldPres && oldPres.getStatus() != Presence.EPresenceStatus.eOnThePhone
                                        && mCalls.size() > 1) {
                                    mController.getPresenceCtrl().getEvents().updatePresence(oldPres, false);
                                } else if (null != preCallsPresence && mCalls.size() == 1) {
                                    mController.getPresenceCtrl().getEvents().updatePresence(preCallsPresence, false);
                                    preCallsPresence = null;
                                }
                            }
                        }

                        // Removal waits until the loop ends, since removing inside the for-each
                        // would throw.
                        removeCall = true;
                        if (lCallData.getDirection() == 1 && lCallData.getCallAnswerTimestamp() < 1) {
                            incomingCallEndedBeforeAnswered = true;
                        }
                        collectAnalyticsData(lCallData);
                        // The call manager's statistics for this call are logged for diagnosis.
                        String callStats = mCallManager.getCallStatistics(callId);
                        if (callStats != null && !TextUtils.isEmpty(callStats.trim())) {
                            Log.i(LOG_TAG, "Call statistic for callId = " + callId + ":\n" + callStats);
                        } else {
                            Log.i(LOG_TAG, "Call statistic for callId is null/empty");
                        }
                    }
                }
            }
        }

        // remove the call
        if (removeCall) {
            // Goes through removeCall so the call manager drops the call too.
            removeCall(callId, null);
            Log.d(LOG_TAG, "Removed call, mCalls size =" + mCalls.size());
        }
        // The stats object is dropped only for its own call.
        if (null != mCurrentCallStats && callId == mCurrentCallStats.getID()) {
            Log.d(LOG_TAG, "Active call disconnected");
            mCurrentCallStats = null;
        }
        // Calls remain: a pending incoming call sets eIncomingVoipCall and a pending outgoing one
        // eRinging; otherwise eInCall. A call held because this call was dialled is resumed.
        // Example: A held when B was dialled (held by id B); B ends, so A is resumed unless a
        // native call is active.
        if (mCalls.size() > 0) {
            boolean phoneStateSet = false;
            synchronized (mCalls) {
                for (CallData tCallData : mCalls) {
                    if (tCallData.getCallState() == ECallStates.STATE_INCOMING
                            || ECallStates.STATE_EARLY == tCallData.getCallState()
                            || ECallStates.STATE_CALLING == tCallData.getCallState()) {
                        if (tCallData.getDirection() == 1) {
                            Log.d(LOG_TAG, "There was an incoming call before this call was hung up");
                            resetPhoneState(EPhoneState.eIncomingVoipCall);
                            phoneStateSet = true;
                        } else {
                            Log.d(LOG_TAG, "There was an outgoing call before this call was hung up");
                            resetPhoneState(EPhoneState.eRinging);
                            phoneStateSet = true;
                        }
                    }
                    if (tCallData.getOnHold() && !isNativeCallInProgress()) {
                        // resume only a call that was put on hold by the call that just ended
                        Log.d(LOG_TAG, "Resume call because active call was hung up");
                        // mCurrentCallStats was dropped above when it belonged to the ended call,
                        // so this test usually passes.
                        if (tCallData.getForcedHoldByVOIPCall() && tCallData.getForcedHoldByVOIPCallId() == callId
                                && (null == mCurrentCallStats || mCurrentCallStats.getID() == tCallData.getCallId())) {
                            Log.d(LOG_TAG, "Resume call upon active call hang up because it was held by active call");
                            tCallData.setForcedHoldByVOIPCall(false);
                            tCallData.setForcedHoldByVOIPCallId(-1);
                            resume(tCallData.getCallId());
                        }
                    }
                }
            }
            if (!phoneStateSet) {
                resetPhoneState(EPhoneState.eInCall);    // switch phone state to "in call"
            }
        } else {
            // Last call gone: the default route is restored unless a native call will restore it.
            // Then idle state, battery saver check, unmute, power manager off and wake lock
            // release follow.
            if (!mRestoreDevice) {
                setDefaultAudioOutput();
            }
            resetPhoneState(EPhoneState.eIdle); // switch phone state to "idle"
            mController.getAccountsCtrl().getEvents().updateBatterySaverStatus();
            setMicrophoneMute(false);
            fireOnPowerManagerDeactivate();
            if (Utils.getDeviceModel().equals("MC40N0")) {
                if (incomingCallWakeLock != null) {
                    if (incomingCallWakeLock.isHeld()) {
                        Log.d(LOG_TAG, "Releasing incoming wakelock");
                        incomingCallWakeLock.release();
                    } else {
                        Log.d(LOG_TAG, "Incoming wakelock already released");
                    }
                } else {
                    Log.d(LOG_TAG, "Incoming wakelock N/A");
                }
            }
        }
        // The DTMF generator is released after every call end, so the next tone picks its stream
        // again.
        releaseDtmdGenerator();
    }

    /**
     * Keeps the first disconnected call of a snapshot in mCDLastCall; with none, it stays null and
     * an error is logged.
     */
    private void copyLastCallData() {
        ArrayList<CallData> calls = getCallListCopy();
        mCDLastCall = null; // clear
        if (calls.size() != 0) {
            for (int i = 0; i < calls.size(); i++) {
                if (calls.get(i).getCallState() == ECallStates.STATE_DISCONNECTED) {
                    mCDLastCall = calls.get(i);
                    return;
                }
            }
            Log.e(LOG_TAG, "Unable to find call");
        } else {
            Log.e(LOG_TAG, "Call list is empty");
        }
    }

    /**
     * Valid after copyLastCallData ran for a disconnect; null otherwise.
     */
    @Override
    public CallData getLastCall() {
        return mCDLastCall;
    }

    /**
     * New list holding the same CallData objects, so callers can iterate without locking mCalls.
     */
    @Override
    @NonNull
    public ArrayList<CallData> getCallListCopy() {
        ArrayList<CallData> copy = new ArrayList<>();
        copy.addAll(mCalls);
        return copy;
    }

    @Override
    public int getCallCount() {
        return mCalls.size();
    }

    /**
     * Exact, case-sensitive nickname match; calls without a nickname are never returned.
     */
    @Override
    public ArrayList<CallData> getCallsForAccount(String nickname) {
        ArrayList<CallData> result = new ArrayList<>();
        for (CallData cdata : mCalls) {
            String accNickname = cdata.getAccountNickname();
            if (!TextUtils.isEmpty(accNickname) && accNickname.equals(nickname))
                result.add(cdata);
        }
        return result;
    }

    /**
     * Returns the first call with the id, or null with a warning.
     */
    @Override
    public CallData getCall(int callId) {
        for (CallData data : mCalls)
            if (data.getCallId() == callId)
                return data;
        Log.w(LOG_TAG, "getCall - Could not find call for callId: " + callId);
        return null;
    }


    /**
     * Writes the log and removes the call without idle's other steps: no presence, analytics,
     * reports or phone-state change. Removal uses a copy, which replaces mCalls if it shrank.
     */
    @Override
    public void cleanupQuietly(int callId) {
        Log.d(LOG_TAG, "cleanupQuietly " + callId);
        synchronized (mCalls) {
            List<CallData> tempList = shallowCloneList(mCalls);
            try {
                for (CallData tCallData : mCalls) {
                    if (callId == tCallData.getCallId()) {
                        CallData lCallData = tCallData;
                        writeCallLog(lCallData);

                        // remove the call
                        removeCall(callId, tempList);
                        Log.d(LOG_TAG, "Removed call quietly, mCalls size =" + mCalls.size());
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "CallData error " + e);
            }
            if (tempList.size() != mCalls.size())
                mCalls = shallowCloneList(tempList);
        }
    }

    /**
     * The state is stored at once and observers are notified on the main thread; the runnable
     * reads mPhoneState when it runs, so a later reset before then is what gets reported.
     */
    @Override
    public void resetPhoneState(EPhoneState aNewState) {
        mPhoneState = aNewState;
        Threading.executeOnMainThreadWithRemoveCallbacks(new Runnable() {
            @Override
            public void run() {
                fireOnPhoneStateChanged(mPhoneState);
            }
        });
    }

    /**
     * Local conference: each call's recording is paused separately, then the call manager bridges
     * the calls' media.
     */
    @Override
    public void conference() {
        Log.d(LOG_TAG, "conference");
        for (CallData call : mCalls) {
            int[] arrCallIds = new int[]{call.getCallId()};
            if (mCallManager.isCallRecordingActive(arrCallIds)) {
                mCallManager.pauseCallRecording(arrCallIds, false);
            }
        }

        CallFeatureListener conferenceListener = new CallFeatureListener() {
            @Override
            public void featureCompleted(CallFeatureEvent event) {
                Log.i(LOG_TAG, "Conference DONE");
            }

            @Override
            public void callTerminated(CallFeatureEvent event) {

            }
        };
        mCallManager.connectCallMedia(conferenceListener);
    }

    /**
     * Server-side conference of two calls; a second request while one is being set up is ignored,
     * and a refusal shows a toast.
     */
    @Override
    public void serverConference(final int callId1, final int callId2) {
        if (mCallManager.getConferenceSettingUp()) {
            Log.d(LOG_TAG, "Conference currently being set up. Do not start again");
        } else {
            Log.d(LOG_TAG, "server conference(" + callId1 + ", " + callId2 + ")");

            int[] arrCallIds1 = new int[]{callId1};
            if (mCallManager.isCallRecordingActive(arrCallIds1)) {
                mCallManager.pauseCallRecording(arrCallIds1, false);
            }
            int[] arrCallIds2 = new int[]{callId2};
            if (mCallManager.isCallRecordingActive(arrCallIds2)) {
                mCallManager.pauseCallRecording(arrCallIds2, false);
            }

            CallFeatureListener conferenceListener = new CallFeatureListener() {
                @Override
                public void featureCompleted(CallFeatureEvent event) {
                    Log.i(LOG_TAG, "Conference DONE");
                }

                @Override
                public void callTerminated(CallFeatureEvent event) {

                }
            };
            if (!mCallManager.connectServerConference(callId1, callId2, conferenceListener))
                Toast.makeText(mContext, Utils.getResourceString("tConferenceNotPossible"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finishes this call's stats and asks the call manager to hang up; the list is not changed
     * here, since removal happens when the disconnect arrives. Always returns true.
     */
    @Override
    public boolean hangup(int callId) {
        Log.d(LOG_TAG, "hangup() " + callId);
        if (null != mCurrentCallStats && mCurrentCallStats.getID() == callId) {
            mCurrentCallStats.finish();
        }
        mCallManager.hangupCall(callId);
        //When user hangs up a call, and flag FeatureAutoRsmHldCallAfter2ndEnd is set to true, as a result, resume the other of the two calls.
        boolean autoResume = mSettings.getBool(ESetting.FeatureAutoRsmHldCallAfter2ndEnd);
        // With auto-resume on and two calls listed, index 0 is resumed if it is held, otherwise
        // index 1.
        if (autoResume && mCalls.size() == 2) {
            if (mCalls.get(0).getOnHold()) {
                resume(mCalls.get(0).getCallId());
            } else {
                resume(mCalls.get(1).getCallId());
            }
        }
        return true;
    }

    /**
     * Records the call in the first free ignore slot before hanging up, so its no-audio check is
     * skipped; with every slot in use nothing is recorded.
     */
    @Override
    public boolean hangup(int callId, boolean ignoreCallStatsFeedback) {
        if (ignoreCallStatsFeedback) {
            for (int i = 0; i < MAX_CALLS; i++) {
                if (audioFixIgnoreCallIds[i] == -1) {
                    audioFixIgnoreCallIds[i] = callId;
                    break;
                }
            }
        }
        return hangup(callId);
    }

    /**
     * Does nothing before onReadyCtrl or after onDestroyCtrl; always returns true.
     */
    @Override
    public boolean hangupAll() {
        Log.d(LOG_TAG, "hangupAll()");
        if (mReady) {
            mCallManager.hangupAllCalls();
        }
        return true;
    }

    /**
     * Resume is refused with no calls or during a native call. On a 200 result the requested audio
     * route is applied again.
     */
    @Override
    public boolean resume(final int callId)
    {
        Log.d(LOG_TAG, "resume() " + callId);
        if (mCalls.isEmpty()) {
            Log.e(LOG_TAG, "resume() call array is empty id: " + callId);
            return false;
        }

        // Do not proceed if pure native call is present
        if (mNativeCallInProgress) {
            Log.w(LOG_TAG, "Can not proceed with the call! Pure native call is in progreess.");
            return false;
        }

        final CallFeatureListener listener = new CallFeatureListener() {
            @Override
            public void featureCompleted(CallFeatureEvent event) {
                if (null != event && event.getStatusCode() == 200) {
                    Log.i(LOG_TAG, "Callid " + callId + " resumed");
                    mSoundManager.setAudioOutput(mPhoneAudioOutput);
                } else
                    Log.d(LOG_TAG, "Unable to resume callId " + callId);
            }

            @Override
            public void callTerminated(CallFeatureEvent event) {

            }
        };

        return mCallManager.resume(callId, listener);
    }

    /**
     * Blind transfer to a number or URI. The account is the named one (last match) or the primary.
     * The target URI is built as in rearrangeCallingString, the call is held if needed and then
     * transferred. A non-200 result resumes it. With pushToCell, a 20 s window awaits the native
     * incoming call.
     */
    @Override
    public void transfer(final int callId, final String calleeInfo, String nickname, final boolean pushToCell) {
        Account lOutboundAccount = null;
        //see if we're told which account to use
        if (TextUtils.isEmpty(nickname)) {
            lOutboundAccount = mAccounts.getPrimaryAccount();
            if (lOutboundAccount == null) {
                Log.e(LOG_TAG, "Primary account not found!");
            }
        } else {
            //based on what was passed in, find the Account
            List<Account> lAccountList = mAccounts.getAccounts();
            // The loop does not stop, so with two accounts of the same nickname the last one wins.
            for (Iterator<Account> i = lAccountList.iterator(); i.hasNext(); ) {
                Account lAccount = i.next();
                if (nickname.equals(lAccount.getStr(EAccSetting.Nickname))) {
                    lOutboundAccount = lAccount;
                }
            }
        }

        //if that all failed, use the primary
        if (lOutboundAccount == null) {
            Log.w(LOG_TAG, "Unable to retrieve account info " + nickname);
            lOutboundAccount = mAccounts.getPrimaryAccount();
            if (lOutboundAccount == null) {
                Log.e(LOG_TAG, "Primary account not found!");
                mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100, Utils.getResourceString("tNoActiveAccount"));
                return;
            }
        }

        String lOutUri;
        String lNormalizedNumber;
        // A URI is used as given, with "sip:" added when missing.
        if (calleeInfo.contains("@")) {
            //If an '@' sign is present then the user has a URI
            Log.d(LOG_TAG, "Transferring to URI " + calleeInfo);
            if (calleeInfo.startsWith("sip:")) {
                lOutUri = calleeInfo;
            } else {
                lOutUri = "sip:" + calleeInfo;
            }
        } else {
            if (TextUtils.isEmpty(calleeInfo)) {
                Log.e(LOG_TAG, "Transfer Error");
                return;
            }
            Character lChar = calleeInfo.charAt(0);
            // A target starting with a letter is sent as typed; otherwise Validator.cleanSipUri
            // cleans it and the dial plan applies. Example: "100", domain "d", TelUri off gives
            // "sip:100@d".
            if (Character.isLetter(lChar)) {
                //If first char is a letter, use whole field
                lNormalizedNumber = calleeInfo;
            } else {
                //If first char is not a letter, clean up the sip address
                String lDialledNumber = Validator.cleanSipUri(calleeInfo);
                //Perform a dial plan transform if necessary.
                lNormalizedNumber = applyDialPlan(lDialledNumber, lOutboundAccount);
            }

            String lDomain = lOutboundAccount.getStr(EAccSetting.Domain);
            Boolean lbUseTelUri = lOutboundAccount.getBool(EAccSetting.TelUri);

            lOutUri = "sip:";
            lOutUri += lNormalizedNumber;
            lOutUri += "@";
            lOutUri += lDomain;
            if (lbUseTelUri) {
                lOutUri += ";user=phone";
            }
        }
        final String transferUri = lOutUri;
        Log.d(LOG_TAG, "Transfer uri : " + transferUri);
        // Second step, after the hold: starts the transfer and handles its result.
        final CallFeatureListener listener = new CallFeatureListener() {
            @Override
            public void featureCompleted(CallFeatureEvent event) {
                CallFeatureListener transferListener = new CallFeatureListener() {
                    @Override
                    public void featureCompleted(CallFeatureEvent event) {
                        Log.i(LOG_TAG, "Callid " + callId + ", blind transfer completed");
                        CallData call = getCall(callId);
                        if (null != call) {
                            call.setBlindTransferInited(false);
                        }
                        // A null event counts as success; only a non-200 status resumes the call
                        // and resets its transfer status.
                        if (null != event && event.getStatusCode() != 200) {
                            Log.i(LOG_TAG, "Blind transfer failed, resume the held call " + callId);
                            resume(callId);
                            if (null != call) {
                                call.setTransferStatus(0);
                            }
                        }
                    }

                    @Override
                    public void callTerminated(CallFeatureEvent event) {

                    }
                };
                if (!mCallManager.transferCall(callId, transferUri, transferListener))
                    Log.d(LOG_TAG, "Transfer Failed " + transferUri);
            }

            @Override
            public void callTerminated(CallFeatureEvent event) {
                Log.d(LOG_TAG, "Transfer Failed " + transferUri + " call was hung up");
            }
        };
        // The flag stays set until the transfer listener runs.
        CallData call = getCall(callId);
        if (null != call) {
            call.setBlindTransferInited(true);
        }
        // A call already on hold goes straight to the transfer step.
        if (null != call && !call.getOnHold()) {
            mCallManager.hold(callId, listener);
        } else {
            listener.featureCompleted(null);
        }

        // While the window is open, OnNativeIncomingCall treats a native incoming call as the
        // pushed call; a new window interrupts the older thread.
        if (pushToCell) {
            //wait a while for the incoming native call notification to come in
            mWaitingNativeIncoming = true;
            if (waitNativeThread != null) {
                waitNativeThread.interrupt();
            }
            waitNativeThread = null;
            waitNativeThread = new Thread("WaitNativeThread") {
                @Override
                public void run() {
                    try {
                        Thread.sleep(20000);
                    } catch (Exception e) {

                    }
                    mWaitingNativeIncoming = false;
                }
            };
            waitNativeThread.start();
        }
    }//on transfer

    /**
     * Attended transfer; in the park flow the held call is callId1 and the newly confirmed call
     * callId2.
     */
    @Override
    public void transferReplace(final int callId1, final int callId2) {
        CallFeatureListener transferListener = new CallFeatureListener() {
            @Override
            public void featureCompleted(CallFeatureEvent event) {
                Log.i(LOG_TAG, "Callid " + callId1 + ", " + callId2 + ", attended transfer completed");
            }

            @Override
            public void callTerminated(CallFeatureEvent event) {

            }
        };
        mCallManager.transferWithReplaces(callId1, callId2, transferListener);
    }

    /**
     * Splits a conference back into separate calls, splitting and pausing a conference recording
     * first.
     */
    @Override
    public void splitConference() {
        Log.d(LOG_TAG, "splitConference");

        int[] callIds = new int[mCalls.size()];
        for (int i = 0; i < mCalls.size(); i++) {
            callIds[i] = mCalls.get(i).getCallId();
        }
        if (mCallManager.isCallRecordingActive(callIds)) {
            mCallManager.splitAndPauseConferenceCallRecording(callIds);
        }

        CallFeatureListener splitListener = new CallFeatureListener() {
            @Override
            public void featureCompleted(CallFeatureEvent event) {
                Log.i(LOG_TAG, "Split completed");
            }

            @Override
            public void callTerminated(CallFeatureEvent event) {

            }
        };
        mCallManager.splitConference(splitListener);
    }

    /**
     * DTMF method comes from the account of the matching call (RFC when unknown). The tone is
     * always played locally with the mic muted briefly, so the local tone is not sent as audio.
     */
    @Override
    public void sendDtmf(int callId, String aDigits) {
        Account acc = null;
        EDtmfType dtmfType = EDtmfType.RFC;

        // now we have to find dtmf-type according to the account
        for (CallData call : mCalls) {
            if (call.getCallId() == callId) {
                String nickname = call.getAccountNickname();

                if (!TextUtils.isEmpty(nickname)) {
                    acc = mAccounts.getAccount(nickname);
                }
            }
        }

        // A missing DtmfType setting keeps RFC.
        if (acc != null) {
            if (acc.getEnum(EAccSetting.DtmfType, EDtmfType.class) != null) {
                dtmfType = acc.getEnum(EAccSetting.DtmfType, EDtmfType.class);
            } else {
                Log.e(LOG_TAG, "acc.getEnum is null");
            }
        }

        PlayDtmfLocally(Utils.ConvertDtmfToInt(aDigits), true); // this is done always (even with RFC dtmf method)
        Log.d(LOG_TAG, "sendDtmf() " + dtmfType.name());
        mCallManager.sendDtmf(callId, aDigits, dtmfType);
    }
	
	@Override
	public EPhoneState getPhoneState() 
	{ 
		return mPhoneState;
	}
	
	@Override
	public void playDtmf(int aDigit) 
	{ 
		PlayDtmfLocally(aDigit, false);
	}
	
	/**
	 * True only with 2 to MAX_CALLS calls while in eInCall and every call in conference. Example:
	 * two conferenced calls in eRinging give false.
	 */
	@Override
	public boolean isConferenceCall()
	{
		if (mCalls.size() <= MAX_CALLS && mCalls.size() >= 2 && mPhoneState == EPhoneState.eInCall)
		{
			for (CallData call : mCalls)
			{
				if (!call.getInConference())
				{
					return false;
				}
			}

			return true;
		}
		
		return false;
	}
	
	@Override
	public void setSavedDialerNumber(String aNumber)
	{
		mSavedDialerNumber = aNumber;
	}
	
	@Override
	public String getSavedDialerNumber()
	{
		return mSavedDialerNumber;
	}
	
	/**
	 * Goes through SoundManager, which notifies back through onMicrophoneMuteChanged.
	 */
	@Override
	public void setMicrophoneMute(boolean aOnOff)
	{
		Log.d(LOG_TAG, "setMicrophoneMute(" + aOnOff + ")");
		SipStackManager.getInstance().getSoundManager().setMicrophoneMute(aOnOff);
	}
	
	/**
	 * Saved before a native call forces a hold, restored after it ends.
	 */
	private void saveInternalMicrofoneState(boolean aOnOff)
	{
		Log.d(LOG_TAG, "saveInternalMicrofoneState(" + aOnOff + ")");
		mInternalMicState = aOnOff;
	}
	
	private void restoreInternalMicrofoneState()
	{
		Log.d(LOG_TAG, "restoreInternalMicrofoneState(" + mInternalMicState + ")");
		setMicrophoneMute(mInternalMicState);
	}
	
	/**
	 * Applies mPhoneAudioOutput again, including the active call's speaker flag.
	 */
	private void restoreInternalPhoneOutputState()
	{
		setPhoneAudioOutput(mPhoneAudioOutput);
	}
	
	/**
	 * Stored for the UI only; no audio change happens here.
	 */
	@Override
	public void setConferenceSpeakerState(boolean aOnOff)
	{
		Log.d(LOG_TAG, "setConferenceSpeakerState(" + aOnOff + ")");
		mConferenceSpeakerphoneState = aOnOff;
	}
	
	@Override
	public boolean getInConferenceSpeakerState()
	{
		Log.d(LOG_TAG, "getInConferenceSpeakerState(" + mConferenceSpeakerphoneState + ")");
		return mConferenceSpeakerphoneState;
	}
	
	@Override
	public boolean isMicrophoneMuted(){
		return SipStackManager.getInstance().getSoundManager().isMicrophoneMuted();
	}
	
	@Override
	public boolean isTurnOffRecordingPossible(int[] callIds){
		return mCallManager.isTurnOffRecordingPossible(callIds);
	}
	
	/**
	 * Both checks use the ids chosen by _getCallIdsForCallRecordingAction and give false when that
	 * returns null.
	 */
	@Override
	public boolean isTurnOnRecordingPossible(){
		final int[] callIds = _getCallIdsForCallRecordingAction();
		if(callIds == null) return false;
		return mCallManager.isTurnOnRecordingPossible(callIds);
	}
	
	@Override
	public boolean isTurnOffRecordingPossible(){
		final int[] callIds = _getCallIdsForCallRecordingAction();
		if(callIds == null) return false;
		return mCallManager.isTurnOffRecordingPossible(callIds);
	}
	
	/**
	 * Command and auto triggers are only passed to the UI, which comes back with another trigger
	 * to record. Other triggers start or resume recording unless it already runs unpaused, and
	 * mark the calls recorded.
	 */
	@Override
	public void turnOnCallRecording(int triggeredFrom)
	{
		// Recording asked for by a call command or started automatically is only passed back to the UI
		if(triggeredFrom == GlobalConstants.CALL_RECORDING_FROM_CALL_COMMAND || triggeredFrom == GlobalConstants.CALL_RECORDING_FROM_AUTO){
			fireEventBackToUI(triggeredFrom, null);
			return;
		}

		final int[] callIds = _getCallIdsForCallRecordingAction();
		
		if(callIds == null) Log.e(LOG_TAG, "callRec: turnOnCallRecording(): Unexpected case - invalid callIds");
		else if(mCallManager.isCallRecordingActive(callIds) && !mCallManager.isCallRecordingPaused(callIds)){
			Log.e(LOG_TAG, "callRec: Unexpected case - recording is already on");
		} else {
			mCallManager.startOrResumeCallRecording(callIds, false);

			// Marks each matching call recorded so the UI and the log can show it.
			for (int cid : callIds) {
				Iterator<CallData> it = mCalls.iterator();
				while(it.hasNext()) {
					CallData call = it.next();
					if(call.getCallId() == cid) call.setCallRecorded(true);
				}
			}
			fireEventBackToUI(GlobalConstants.CALL_RECORDING_STATE_CHANGED, new Object[]{true});
		}
	}
	
	/**
	 * Pauses recording unless it is already paused, then tells the UI recording is off.
	 */
	@Override
	public void turnOffCallRecording()
	{
		final int[] callIds = _getCallIdsForCallRecordingAction();
		if(callIds == null) Log.e(LOG_TAG, "callRec: turnOffCallRecording(): Unexpected case - invalid callIds");
		else if(mCallManager.isCallRecordingActive(callIds) && mCallManager.isCallRecordingPaused(callIds)){
			Log.e(LOG_TAG, "callRec: turnOffCallRecording() - callRec is already paused, callIds="  + CallManager.getCallRecLogStr(callIds));
		} else {
			mCallManager.pauseCallRecording(callIds, false);
			fireEventBackToUI(GlobalConstants.CALL_RECORDING_STATE_CHANGED, new Object[]{false});
		}
	}
	
	/**
	 * Conference: both ids in ascending order unless both calls are held locally or remotely.
	 * Example: ids 7 and 4 give {4, 7}. Single call: the active call's id only while in eInCall
	 * and held neither locally nor remotely. Otherwise null.
	 */
	private int[] _getCallIdsForCallRecordingAction(){
		int[] rCallIds = null;
		if(isConferenceCall()){
			CallData call0 = mCalls.get(0), call1 = mCalls.get(1);
			boolean bCall0_onLocOrRemHold = false, bCall1_onLocOrRemHold;
			bCall0_onLocOrRemHold = call0.getOnHold() || call0.getRemoteHold()? true : false;
			bCall1_onLocOrRemHold = call1.getOnHold() || call1.getRemoteHold()? true : false;
			if(!bCall0_onLocOrRemHold || !bCall1_onLocOrRemHold) {
				int callId0_forCallRecAction = call0.getCallId() < call1.getCallId() ? call0.getCallId() : call1.getCallId();
				rCallIds = new int[]{callId0_forCallRecAction, call0.getCallId() < call1.getCallId() ? call1.getCallId() : call0.getCallId()};
			}
		} else {
			CallData activeCall = getActiveCall();
			if(getPhoneState() == EPhoneState.eInCall && activeCall != null && !activeCall.getOnHold())
				if(!activeCall.getRemoteHold()) rCallIds = new int[]{activeCall.getCallId()};
		}
		return rCallIds;
	}
	
	@Override
	public int getCurrentMicrophoneLevelDb() {
	    return mCallManager.getCurrentMicrophoneLevelDb();
    }
	
	@Override
	public int getCurrentSpeakerLevelDb() {
	    return mCallManager.getCurrentSpeakerLevelDb();
    }
	
	@Override
	public int getMaxMicrophoneLevelDb() {
	    return mCallManager.getMaxMicrophoneLevelDb();
    }
	
	@Override
	public int getMaxSpeakerLevelDb() {
	    return mCallManager.getMaxSpeakerLevelDb();
    }
	
	
    /**
     * Case-insensitive nickname match; null when no account matches.
     */
    @Override
	public String getVoiceMailNumber(String aNickname)
	{
		String lsReturnValue = null;
		Account lAccount = null;
		List<Account> lAccounts = mAccounts.getAccounts();
		for (int i = 0; i < lAccounts.size(); i++) 
		{
			if (aNickname.equalsIgnoreCase(lAccounts.get(i).getStr(EAccSetting.Nickname)))
			{
				lAccount = lAccounts.get(i);
				break;
			}
		}
		if (lAccount != null)
			lsReturnValue = lAccount.getStr(EAccSetting.VMNumber);
		
		return lsReturnValue;
	}

	/**
	 * Tries a grab call to the grabber code. Returns null on success, else a message. The checks
	 * before only record a message and do not stop the flow. The grab call is still tried whenever
	 * a grabber code exists, and the recorded message is returned only if that try fails.
	 */
	@Override
	public String pushToVoIP(String nickname) {
		String rStr = null;
		boolean result = false;
		
		Account primAcc = getAccount(nickname);
		if(primAcc == null || primAcc.getAccountStatus() != EAccountStatus.Registered){
			rStr = "No registered account.";
			Log.w(LOG_TAG, rStr);
		}
		boolean isGrabCallEnabled = false;
		if(mSettings.genbandEnabled()){
			if(primAcc != null)
				isGrabCallEnabled = primAcc.getBool(EAccSetting.GenbandAccGrabCallEnabled);
		} else {
			isGrabCallEnabled = mSettings.getBool(ESetting.GrabCallEnabled);
		}
		if(primAcc == null || isGrabCallEnabled == false){
			rStr = "GrabCall feature is not enabled! Can not grab call.";
			Log.w(LOG_TAG, rStr);
		}
		if(mSettings.getBool(ESetting.GrabCallRequireNativeCall)){
			if(isNativeCallInProgress() == false){
				rStr = "No cell call is in progress. Can not make pushToVoIP action.";
				Log.w(LOG_TAG, rStr);
			}
		}
		if(isDataConnectionAvailable() == false){
			rStr = "No data connection. Can not make pushToVoIP action.";
			Log.w(LOG_TAG, rStr);
		}
		// With genbandEnabled() the account's grab URI is used, otherwise the global
		// GrabCallSipUri.
		String grabber_code;
		if(primAcc == null){
			grabber_code = "";
		} else if (mSettings.genbandEnabled()) {
			grabber_code = primAcc.getStr(EAccSetting.GenbandAccGrabCallSipUri);
		} else {
			grabber_code = mSettings.getStr(ESetting.GrabCallSipUri);
		}

		if(TextUtils.isEmpty(grabber_code) == false){
			mPushedToVoIP = true;
			result = grabCall(grabber_code, nickname);
		} else {
			rStr = "Invalid GrabCallSipUri! Can not make pushToVoIP action.";
			Log.e(LOG_TAG, rStr);
		}
		
		// When no check recorded a reason, the last call error or a generic text is returned.
		if(result){
			rStr = null;
		} else {
			if(rStr == null){
				if(getLastError() != null)
					rStr = getLastError().getDescription();
				else
					rStr = "Cannot place call!";
			}
		}
		
		return rStr;
	}
	
	@Override
	public boolean isNativeCallInProgress()
	{
		return mNativeCallInProgress;
	}
	
	/**
	 * Swaps the active and held call of a two-call list. The active call is held, cancelled
	 * (pending outgoing) or skipped (ringing incoming), then the other call resumes if the active
	 * call had held it. mSwapCall blocks overlapping swaps until the listeners finish.
	 */
	@Override 
	public void swap()
	{
		Log.d(LOG_TAG, "swap()");
		if(mCalls.size() != 2){
			Log.e(LOG_TAG, "Unable to swap, size " + mCalls.size());
		} else if (mSwapCall) {
            Log.e(LOG_TAG, "Previous Swap operation not yet completed");
        } else {
            CallData activeCall = null;
            CallData otherCall = null;
            try {
            	boolean activeCallInIncomingState = false;
            	boolean activeCallInOutgoingState = false;
	            
                // Classifies the calls: held goes to otherCall, confirmed to activeCall. A ringing
                // incoming or pending outgoing call becomes active when no confirmed call was
                // found first.
                synchronized(mCalls) {
                    for (CallData tCallData: mCalls) {
                        if (tCallData.getCallState() == ECallStates.STATE_ON_HOLD){
                            otherCall = tCallData;                            
                        } else if (tCallData.getCallState() == ECallStates.STATE_CONFIRMED) {
                            activeCall = tCallData;
                        } else if ((tCallData.getCallState() == ECallStates.STATE_INCOMING || tCallData.getCallState() == ECallStates.STATE_EARLY)              
                        		    && tCallData.getDirection() == 1 
                        		    && activeCall == null) {
                            //Case:  Swapping between Call in Confirmed State and Incoming State 
                        	activeCall = tCallData;
                        	activeCallInIncomingState = true;
                        } else if ((tCallData.getCallState() == ECallStates.STATE_CALLING || tCallData.getCallState() == ECallStates.STATE_EARLY)
                        			&& tCallData.getDirection() == 0
                        			&& activeCall == null) {
                        	//If in outgoing state :
                        	activeCall = tCallData;
                        	activeCallInOutgoingState = true;
                        }
                    }
                }

                if (activeCall == null && otherCall == null) {
                    Log.e(LOG_TAG, "Swap failure: Need two calls to be in confirmed state to swap");                    
                } else {
                    
                    // This is the case where one of the calls in held
                	if (activeCall == null)
                    {
                        // When only a held call was found, the other list entry becomes the active
                        // one; when only an active call was found, the other entry becomes the one
                        // to swap in.
                        if(mCalls.get(0).getCallId() == otherCall.getCallId())
                            activeCall = mCalls.get(1);
                        else
                            activeCall = mCalls.get(0);
                    }
                	else // This is the case where none of the call is on hold.
                    {
                        if(mCalls.get(0).getCallId() == activeCall.getCallId())
                            otherCall = mCalls.get(1);
                        else
                            otherCall = mCalls.get(0);
                    }
                    // If the active call was force held, the two calls change roles
                	if(activeCall.getForcedHoldByVOIPCall())
                	{
                		// A force-held active call trades roles, so the call that held it is held
                		// instead.
                		CallData temp = otherCall;
                		otherCall = activeCall;
                		activeCall = temp;
                	}
                	else if(getRequestedCallId() != -1 && getRequestedCallId() != activeCall.getCallId() && getRequestedCallId() == otherCall.getCallId())
                    {
                		// The UI's requested call is brought forward: if it is the other call, the
                		// roles trade.
                		CallData temp = otherCall;
                		otherCall = activeCall;
                		activeCall = temp;
                    }

                    final CallData callToBeSwapped = otherCall;

                    if(activeCallInIncomingState){                    	
                    	Log.d(LOG_TAG, "Current active call is in incoming state, callid = " + activeCall.getCallId() );                    	
                    } else if(activeCallInOutgoingState) {
                    	Log.d(LOG_TAG, "Current active call is in outgoing state, callid = " + activeCall.getCallId() );
                    } else {
                    	Log.d(LOG_TAG, "Holding the active call, callid = " + activeCall.getCallId() );
                    }
                    final boolean incomingCall = activeCallInIncomingState;
                    final boolean outgoingCall = activeCallInOutgoingState;
                    
                	// Held for the resume listener, which records it as the requested call once
                	// the swap completes.
                	final int currentActiveCallId = otherCall.getCallId();
                	final int activeCallId = activeCall.getCallId();
                    CallFeatureListener holdListener = new CallFeatureListener(){
                        @Override
                        public void featureCompleted(CallFeatureEvent event) {
                            // A 400 from the hold aborts the swap; any other result, including
                            // null, goes on to the resume step.
                            if(event != null && event.getStatusCode() == 400) {
                            	mSwapCall = false;
                                Log.e(LOG_TAG, "Cannot swap calls");
                            } else {
                                if(!incomingCall && !outgoingCall)
                                {
                                    Log.i(LOG_TAG, "Active call held, resuming held call");
                                }
                                
                                final CallFeatureListener resumeListener = new CallFeatureListener() {
                                    @Override
                                    public void featureCompleted(CallFeatureEvent event) {
                                    	mSwapCall = false;
                                        Log.d(LOG_TAG, "Swap completed");
                                        if (getRequestedCallId() != currentActiveCallId)
                                            setRequestedCallId(currentActiveCallId);
                                    }
                                    @Override
                                    public void callTerminated(CallFeatureEvent event) {
                                        Log.d(LOG_TAG, "Call being resumed during swap terminated");
                                    }
                                };
                                
                                // Only a call held because of the active call is resumed by the
                                // call manager; a call the user held is left held and its state is
                                // re-sent through OnCallStateChange.
                                if(callToBeSwapped.getForcedHoldByVOIPCall() == true
                                    && callToBeSwapped.getForcedHoldByVOIPCallId() == activeCallId){
	                                callToBeSwapped.setForcedHoldByVOIPCall(false);
	                                callToBeSwapped.setForcedHoldByVOIPCallId(-1);
	                                mCallManager.resume(callToBeSwapped.getCallId(), resumeListener);
                                } else {
                                    Log.d(LOG_TAG, "Call to be resumed was actively held by the user");
                                    resumeListener.featureCompleted(null);
                                    OnCallStateChange(callToBeSwapped.getCallId());
                                }
                            }                           
                        }
                        
                        @Override
                        public void callTerminated(CallFeatureEvent event) {
                            Log.d(LOG_TAG, "Call being held during swap terminated, cannot proceed with swap");
                            mSwapCall=false;
                        }                        
                    };
                    
                    // The active call is marked as held by the other call only for a normal hold,
                    // so a later end of the other call resumes it.
                    boolean forceHoldCall = false;
                    
                    if(!(incomingCall || outgoingCall) && !activeCall.getOnHold())
                        forceHoldCall = true;
                    
                    // A ringing incoming call is not held; the swap goes straight to the resume
                    // step.
                    if(incomingCall){
                    	Log.d(LOG_TAG, "Skipping call hold on the incoming call");
                    	mSwapCall = true;
                        holdListener.featureCompleted(null);                   
                    } else if(outgoingCall){
                    	// A pending outgoing call is cancelled and hung up, so the held call can
                    	// come back.
                    	activeCall.setCallCancelled(true);
                    	updateCallDataAsync(activeCall.getRemoteUser(), activeCall);
                    	Log.d(LOG_TAG, "Cancelling the outgoing call");
                    	mCallManager.hangupCall(activeCall.getCallId());
                    	mSwapCall = true;
                        holdListener.featureCompleted(null);
                    } else if(activeCall.getOnHold()){
                        // An already held active call skips the hold request.
                        Log.d(LOG_TAG, "Current call already on hold");
                        mSwapCall = true;
                        holdListener.featureCompleted(null);
                    } else if (mCallManager.hold(activeCall.getCallId(), holdListener)) {
                    	// Set after the hold request is accepted; mSwapCall stays false if the
                    	// call manager refuses.
                    	activeCall.setForcedHoldByVOIPCall(forceHoldCall);
                        activeCall.setForcedHoldByVOIPCallId(forceHoldCall ? otherCall.getCallId() : -1);
                    	mSwapCall = true;
                    }
                }       
            } catch (Exception e) {
                Log.e(LOG_TAG, "CallData error " + e);
            }
        }
    }

	@Override
	public boolean isSwapInProgress() {
		return mSwapCall;
	}

	/**
	 * Replays the dial saved when the microphone permission was missing; a denial leaves the saved
	 * request untouched.
	 */
	@Override
	public void microphonePermissionResult(boolean granted){
		if(granted) {
		    call(
                    mDialData.contact,
                    mDialData.nickname,
                    mDialData.contactDisplayName,
                    mDialData.offerVideo,
                    mDialData.forGrab,
                    mDialData.intercomCallType,
                    mDialData.callType,
                    mDialData.isPrefixCall,
                    mDialData.callingMode
            );
			mDialData = null;
		}
	}

	/**
	 * Answers an incoming call: route applied, ringing stopped, video flags taken from the call's
	 * account when video is enabled, and intercom calls answered muted.
	 */
	@Override
	public void incomingVoipCallAccepted(int callId)
	{	
	    Log.d(LOG_TAG, "incomingVoipCallAccepted()");
		mSoundManager.setAudioOutput(mPhoneAudioOutput);
		
		stopRingtone();
		
		CallData incomingCall = null;
		boolean videoCall = false;
		boolean alwaysOfferVideo = false;
		// Video needs both the app feature and the VideoEnabled setting; the account's own
		// settings then decide.
		mVideoEnabled = mSettings.checkAppFeature(ESetting.FeatureVideo) && mSettings.getBool(ESetting.VideoEnabled);
		boolean toMute = false;

		synchronized (mCalls) {
			for (CallData tCallData : mCalls) {
				if (tCallData.getCallId() == callId) {
					incomingCall = tCallData;

					break;
				}
			}
		}
		
		if (incomingCall != null) {			
            Account account = mAccounts.getAccount(incomingCall.getAccountNickname());
			if (mVideoEnabled && account != null) {
				videoCall = account.getBool(EAccSetting.VideoEnabled);
				alwaysOfferVideo = account.getBool(EAccSetting.AlwaysOfferVideo);
			}
            if (incomingCall.getCallType() == CallData.ECallType.INTERCOM_1TO1 || incomingCall.getCallType() == CallData.ECallType.INTERCOM_1TOMANY) {
                Log.d(LOG_TAG, "Mute it");
                toMute = true;
            }

		}
		
		mCallManager.answerCall(callId, videoCall, alwaysOfferVideo, toMute);
		mSoundManager.requestAudioFocus();
        fireOnPowerManagerActivate();
	}


	/**
	 * Answers after holding holdCallId; -1 answers at once. A refused hold only sets an error and
	 * the call keeps ringing.
	 */
	@Override
	public void incomingVoipCallAccepted(int callId, int holdCallId) {
	    Log.d(LOG_TAG, "incomingVoipCallAccepted() with hold");
	    CallFeatureListener listener = new CallFeatureListener() {
            @Override
            public void featureCompleted(CallFeatureEvent event) {

        		mSoundManager.setAudioOutput(mPhoneAudioOutput);
        		
        		stopRingtone();
        		
        		CallData incomingCall = null;
        		boolean videoCall = false;
        		boolean alwaysOfferVideo = false;
                mVideoEnabled = mSettings.checkAppFeature(ESetting.FeatureVideo) && mSettings.getBool(ESetting.VideoEnabled);
                boolean toMute = false;

        		synchronized (mCalls) {
        			for (CallData tCallData : mCalls) {
        				if (tCallData.getCallId() == callId) {
        					incomingCall = tCallData;
    
        					break;
        				}
        			}
        		}
        		
        		if (incomingCall != null) {			
                    Account account = mAccounts.getAccount(incomingCall.getAccountNickname());
        			if (mVideoEnabled && account != null) {
        				videoCall = account.getBool(EAccSetting.VideoEnabled);
        				alwaysOfferVideo = account.getBool(EAccSetting.AlwaysOfferVideo);
        			}
                    if (incomingCall.getCallType() == CallData.ECallType.INTERCOM_1TO1 || incomingCall.getCallType() == CallData.ECallType.INTERCOM_1TOMANY) {
                        Log.d(LOG_TAG, "Mute it");
                        toMute = true;
                    }

        		}
        		
        		mCallManager.answerCall(callId, videoCall, alwaysOfferVideo, toMute);
        		mSoundManager.requestAudioFocus();
                fireOnPowerManagerActivate();
            }

            @Override
            public void callTerminated(CallFeatureEvent event) {
            }      	    
	    };
	    
	    
	    if(holdCallId == -1) {
            listener.featureCompleted(null);
	    }
	    else if (!mCallManager.hold(holdCallId, listener)) {
	        Log.e(LOG_TAG, "Unable to hold call "+ holdCallId);
	        mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100, Utils.getResourceString("tErrorOnCall"));
	    }
	}

    /**
     * Stops ringing and rejects the call with busy.
     */
    @Override
    public void incomingVoipCallDeclined(int callId) {
        Log.d(LOG_TAG, "incomingVoipCallDeclined()");
        stopRingtone();
        mCallManager.hangupCallBusy(callId);
    }

    /**
     * When SoundManager and the stored flag disagree, the flag set by setWiredHeadsetConnected
     * wins.
     */
    @Override
    public boolean isWiredHeadsetOn() {
        boolean isWiredHeadsetOn = mSoundManager.isWiredHeadsetOn();
        if (isWiredHeadsetOn != mWiredHeadset) {
            Log.d(LOG_TAG, "isWiredHeadsetOn() is different than mWiredHeadset");
            isWiredHeadsetOn = mWiredHeadset;
        }
        return isWiredHeadsetOn;
    }

    @Override
    public void setWiredHeadsetConnected(boolean plugged) {
        mWiredHeadset = plugged;
        Log.e(LOG_TAG, "mWiredHeadset2: " + mWiredHeadset);
        fireOnWiredHeadsetStateChanged(mWiredHeadset);
    }

    @Override
    public boolean getWiredHeadsetIsPlugged() {
        return mWiredHeadset;
    }

    @Override
    public EPhoneAudioOutput getPhoneAudioOutput() {
        return mPhoneAudioOutput;
    }

    /**
     * The active call remembers whether it uses the speaker, so switching calls can restore it;
     * then the route is applied.
     */
    @Override
    public void setPhoneAudioOutput(EPhoneAudioOutput phoneAudioOutput) {
        if (getActiveCall() != null) getActiveCall().setSpeakerphoneMode(phoneAudioOutput == EPhoneAudioOutput.eSpeakerPhone);
        mPhoneAudioOutput = phoneAudioOutput;
        mSoundManager.setAudioOutput(mPhoneAudioOutput);
    }

    /**
     * Stores the route without applying it, for callers that already set the audio path.
     */
    @Override
    public void setPhoneAudioOutputVariable(EPhoneAudioOutput phoneAudioOutput) {
        mPhoneAudioOutput = phoneAudioOutput;
    }

    /**
     * Route priority when calls end: Bluetooth, wired headset, speaker on tablets, earpiece
     * otherwise.
     */
    private void setDefaultAudioOutput() {
        if(isBluetoothConnected()) {
            setPhoneAudioOutput(EPhoneAudioOutput.eBluetooth);
        } else if (isWiredHeadsetOn()) {
            setPhoneAudioOutput(EPhoneAudioOutput.eWiredHeadset);
        } else if (Utils.isTabletApp()) {
            setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
        } else {
            setPhoneAudioOutput(EPhoneAudioOutput.eHandsetEarpiece);
        }
    }

    @Override
    public void setBluetoothConnected(boolean plugged) {
        mBluetoothConnected = plugged;
        fireOnBluetoohStateChanged(plugged);
    }

    @Override
    public boolean isBluetoothConnected() {
        return mBluetoothConnected;
    }

    /**
     * Retries the number stored when CALL_PHONE was missing, with the same push-to-cell flag.
     */
    @Override
    public void dialNative() {
        if (!TextUtils.isEmpty(mCleanNumberToBeCalledWithNativeDialer))
            dialNative(mCleanNumberToBeCalledWithNativeDialer, mTemporaryPushToCell);
    }

    /**
     * Places a native call through the TAPI session. The number and flag are stored first so a
     * permission grant can retry. Devices without telephony skip the check. The alias is disabled
     * for 60 s, mWaitingNative follows pushToCell and the stored number is cleared after dialling.
     */
    @Override
    public void dialNative(String number, boolean pushToCell) {

        mCleanNumberToBeCalledWithNativeDialer = number;
        mTemporaryPushToCell = pushToCell;

        if ((!Utils.hasTelephony() || PermissionHandler.checkPermission(Utils.getContext(), "android.permission.CALL_PHONE"))) {
            try {
                PackageManager pm = mContext.getPackageManager();
                // disable the main activity alias while the native call is placed
                String clsName = "com.lanvino.voip.ui.MainActAlias";
                if (Utils.isTabletApp()) {
                    clsName = "com.cpc.tablet.ui.MainActAlias";
                }
                ComponentName componentName = new ComponentName(Utils.getPackageName(), clsName);
                pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
                startTimerForPriDialer();
            } catch (Exception e) {
                Log.d(LOG_TAG,"pm failed (3) - " + e);
            }

            // When pushing to cell, OnTAPICallStatusChanged sets mPushToCell once this native call
            // goes off hook.
            mWaitingNative = pushToCell;
            mTapiCallSession.DialCall(number);
            displayMessage("");
            mCleanNumberToBeCalledWithNativeDialer = "";
        } else {
            PermissionHandler.notify("android.permission.CALL_PHONE",
                    GlobalConstants.CP_PERMISSION_CALL_PHONE, Utils.getResourceString("tCallPhonePermMissingExpl"), true);
        }
    }

    @Override
    public boolean isPushedToCell() {
        return mPushToCell;
    }

    /**
     * Applies a disposition to an incoming call through the call manager, redirecting to
     * "sip:mymobile@" plus the primary account domain. With addCall the call is marked incoming
     * and flagged by ordinal. Success with ordinal 1 starts waiting for the native call. Without a
     * primary account the result is false.
     */
    @Override
    public boolean disposeIncomingCall(int callId, ECallDispositionMode dispositionMode,
                                       boolean addCall) {
        boolean callDisposition = false;
        CallData incomingCall = null;
        if (addCall) {
            synchronized (mCalls) {
                for (CallData tCallData : mCalls) {
                    if (tCallData.getCallId() == callId) {
                        incomingCall = tCallData;
                        break;
                    }
                }
            }
            if (incomingCall != null) {
                incomingCall.setDirection(1);
                incomingCall.setCallRedirected(dispositionMode.ordinal() == 1);
                incomingCall.setCallDispositionVM(dispositionMode.ordinal() == 0);
            }
        }
        Account primaryAcc = mAccounts.getPrimaryAccount();
        if (primaryAcc != null) {
            String redirectUri = "sip:mymobile@" + primaryAcc.getStr(EAccSetting.Domain);

            Log.d(LOG_TAG, "performing call disposition with following parameters: call_id = "
                    + callId + ", mode: " + dispositionMode.toString() + "/n address: " + redirectUri);

            callDisposition = mCallManager.callDisposition(callId, dispositionMode.ordinal(),
                    redirectUri);
            if (callDisposition && dispositionMode.ordinal() == 1) {
                mWaitingNative = true;
            }
        }
        return callDisposition;
    }

    /**
     * Wi-Fi always allows calls. On cell data, a calling mode above 0 with 3G allowed permits
     * calls when VoIP is allowed or call grabber is enabled. Example: cell, mode 2, 3G allowed,
     * VoIP off, grabber on gives true. Anything else gives false.
     */
    @Override
    public boolean isCallModeAvailable() {
        INetworkCtrlObserver.EConnType con_type = getConnectionStatus();
        if (con_type != null) {
            Log.d(LOG_TAG, "Connection type is " + con_type.toString());
            if (con_type.equals(INetworkCtrlObserver.EConnType.Wifi)) {
                return true;
            }
            if (con_type.equals(INetworkCtrlObserver.EConnType.CellHighSpeed)
                    || con_type.equals(INetworkCtrlObserver.EConnType.CellLowSpeed)) {
                boolean allow3G = false;
                boolean allowVoIP = false;
                int callingMode = -1;
                boolean callGrabber = false;
                Account primAcc = mAccounts.getPrimaryAccount();
                if (primAcc != null) {
                    allow3G = primAcc.getAllow3gCallAcc();
                    allowVoIP = primAcc.getAllowVoipCallAcc();
                    callingMode = primAcc.getInt(EAccSetting.GenbandMobileDataCallingMode);
                    callGrabber = primAcc.getBool(EAccSetting.GenbandAccEnableCallGrabber);
                    Log.d(LOG_TAG, "Primary account " + primAcc.getStr(EAccSetting.AccountName));
                } else {
                    Log.w(LOG_TAG, "Primary Account is null");
                }
                Log.d(LOG_TAG, "3G data  is " + ((allow3G) ? "allowed" : "not allowed") + "!");
                Log.d(LOG_TAG, "Cell Data VoIP calls are " + ((allowVoIP) ? "allowed" : "not allowed") + "!");
                Log.d(LOG_TAG, "callingMode = " + callingMode + ", endCallGrabber=" + ((callGrabber) ? "true" : "false"));
                if (callingMode > 0 && allow3G) {
                    return allowVoIP || callGrabber;
                }
            } else {
                Log.w(LOG_TAG, "No valid data connection!");
            }
        } else {
            Log.e(LOG_TAG, "con_type is null!");
        }
        return false;
    }

    /**
     * Dials the account's grabber CS number natively; refused during a native call or without a
     * registered primary account.
     */
    private boolean dialCSNumber(boolean pushToCell) {
        boolean result = false;
        if (isNativeCallInProgress()) {
            Log.w(LOG_TAG, "Native call is in progress. Can not complete dialCSNumber.");
        } else {
            Account primAcc = mAccounts.getPrimaryAccount();
            if (primAcc != null && primAcc.getAccountStatus().equals(EAccountStatus.Registered)) {
                String ccsNumber = primAcc.getStr(EAccSetting.GenbandAccGrabberCSNumber);
                Log.i(LOG_TAG, "Calling circuit switched cell number " + ccsNumber);
                dialNative(ccsNumber, pushToCell);
                result = true;
            } else {
                Log.w(LOG_TAG, "Can not complete dialCSNumber. No valid primary account!");
            }
        }
        return result;
    }

    /**
     * Returns null on success or an error text. With voip and data, the grabber URI is called over
     * VoIP; otherwise the CS number is dialled natively, which needs cell service.
     */
    @Override
    public String callGrabber(String nick, boolean voip) {
        boolean result;
        mPushedToVoIP = false;
        Account primAcc = mAccounts.getAccount(nick);
        if (voip && isDataConnectionAvailable() && (primAcc != null)) {
            String grabber_code = primAcc.getStr(EAccSetting.GenbandAccGrabCallSipUri);
            //call grabber
            result = call7Params(grabber_code,
                    nick,
                    Utils.getResourceString("tCallGrabberItem"),
                    false,//offer video
                    false,//for grab
                    false,
                    -1);
        } else {
            if (!isCellServiceAvailable()) {
                String scSign = "Failed to establish callGrabber call!";
                Log.e(LOG_TAG, scSign);
                return scSign;
            }
            // call end call grabber phone number
            result = dialCSNumber(false);
        }
        if(!result) {
            if(getLastError() != null) {
                return getLastError().getDescription();
            } else {
                return "can not place call!";
            }
        } else {
            return null;
        }
    }

    /**
     * True for Wi-Fi or either cell speed.
     */
    @Override
    public boolean isDataConnectionAvailable() {
        INetworkCtrlObserver.EConnType con_type = getConnectionStatus();
        return (con_type != null && con_type.equals(INetworkCtrlObserver.EConnType.Wifi)
                | con_type.equals(INetworkCtrlObserver.EConnType.CellHighSpeed)
                | con_type.equals(INetworkCtrlObserver.EConnType.CellLowSpeed));
    }

    @Override
    public String pushToVoip(String nickname) {
        return pushToVoIP(nickname);
    }

    /**
     * Code of the special call placed in the last 10 s, or -1.
     */
    @Override
    public int getGenbandSpecificCallCode() {
        return mGenbandSpecificCall;
    }

    /**
     * Reacts to native call status. Off hook restores the main alias and stops the waiting tone,
     * and native ringing silences the VoIP ringtone. Only Idle to OffHook, Ringing to OffHook and
     * OffHook to Idle go on to update mNativeCallInProgress. VoIP calls are then held or resumed
     * when that flag changes.
     */
    @Override
    public void OnTAPICallStatusChanged(ITAPICallSession aCall) {
        ITAPICallSession.ECallStatus lCallStatus = aCall.GetCallStatus();

        Log.d(LOG_TAG, "NativePhone state changed1 - now="
                + lCallStatus.toString() + " prev=" + prevCallStatus + " "
                + getWiredHeadsetIsPlugged() + " - " + mCalls.size());

        // Off hook ends the 60 s alias timer early and restores the alias right away.
        if (lCallStatus == ITAPICallSession.ECallStatus.EStatusOffHook) {
            mNativeCallRinging = false;
            if (mStartTimerForPriDialerThread != null && mStartTimerForPriDialerThread.isAlive()) {
                Log.d(LOG_TAG,"Interrupting timer thread");
                try {
                mStartTimerForPriDialerThread.interrupt();
                mStartTimerForPriDialerThread.join(3);
                Log.d(LOG_TAG,"timer thread joined");
                } catch (InterruptedException e) {
                    Log.e(LOG_TAG, e.toString());
                }
            }
            try {
                PackageManager pm = mContext.getPackageManager();
                // return the main activity alias to its default state
                String clsName = "com.lanvino.voip.ui.MainActAlias";
                if (Utils.isTabletApp()) {
                    clsName = "com.cpc.tablet.ui.MainActAlias";
                }
                ComponentName componentName = new ComponentName(Utils.getPackageName(),
                        clsName);
                pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                        PackageManager.DONT_KILL_APP);
            } catch (Exception e) {
                Log.d(LOG_TAG,"pm failed (2) - " + e);
            }
            stopCallWaitingTone();
        }

        // Finds a pending incoming VoIP call; its presence stops the waiting tone from playing and
        // lets the VoIP ringtone return when native goes idle.
        boolean stopTone = false;
        CallData incomingCallData = null;
        synchronized (mCalls) {
            try {
                for (CallData tCallData : mCalls) {
                    ECallStates lState = tCallData.getCallState();
                    if ((lState == ECallStates.STATE_CALLING
                            || lState == ECallStates.STATE_CONNECTING
                            || lState == ECallStates.STATE_INCOMING
                            || lState == ECallStates.STATE_EARLY)
                            && tCallData.getDirection() == 1) {
                        incomingCallData = tCallData;
                        stopTone = true;
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG,"CallData error " + e);
            }
        }
        // Native ringing during VoIP calls mutes the native ringtone for a wired headset, and a
        // pending VoIP ring stops so the two do not ring together.
        if (lCallStatus == ITAPICallSession.ECallStatus.EStatusRinging) {
            mNativeCallRinging = true;
            if (mCalls.size() > 0) {
                mSoundManager.muteNativeRingtoneForWiredHeadset();
            }
            if(incomingCallData != null) {
                Log.d(LOG_TAG, "Stopping ringtone and call waiting tone for incoming voip call");
                stopRingtone();
            }
        } else if (lCallStatus == ITAPICallSession.ECallStatus.EStatusIdle) {
            // Native back to idle with an incoming VoIP call still pending brings back its UI and
            // ringtone.
            mNativeCallRinging = false;
            if(incomingCallData != null) {
                fireOnIncomingCallUiNeeded();
                Log.d(LOG_TAG, "Starting ringtone for incoming voip call");
                playRingtone(incomingCallData.getRemoteUser());
            }
        }
        // The waiting tone plays while native rings, VoIP calls exist and no incoming VoIP call is
        // pending.
        stopCallWaitingTone();
        if (lCallStatus == ITAPICallSession.ECallStatus.EStatusRinging
                && mCalls.isEmpty() == false
                && !stopTone) {
            playCallWaitingTone();
        }

        // Transition table: from Idle, Ringing or Idle returns early. From Ringing, Ringing or
        // Idle returns early after unmuting the native ringtone. From any other status, Ringing or
        // a repeat returns. Only the three transitions listed for this method continue.
        if (prevCallStatus == ITAPICallSession.ECallStatus.EStatusIdle) {
            if (lCallStatus == ITAPICallSession.ECallStatus.EStatusRinging) {
                Log.d(LOG_TAG, "NativePhone state changed1.1");
                prevCallStatus = lCallStatus;
                return;
            } else if (lCallStatus == ITAPICallSession.ECallStatus.EStatusIdle) {
                Log.d(LOG_TAG, "NativePhone state changed1.2");
                prevCallStatus = lCallStatus;
                return;
            }
            Log.d(LOG_TAG, "NativePhone state changed1.3");
        } else if (prevCallStatus == ITAPICallSession.ECallStatus.EStatusRinging) {
            if (lCallStatus == ITAPICallSession.ECallStatus.EStatusRinging) {
                Log.d(LOG_TAG, "NativePhone state changed1.4");
                mSoundManager.unmuteNativeRingtone();
                prevCallStatus = lCallStatus;
                return;
            } else if (lCallStatus == ITAPICallSession.ECallStatus.EStatusIdle) {
                // A native call ended while ringing: with a wired headset the default route comes
                // back at once.
                Log.d(LOG_TAG, "NativePhone state changed1.5");
                mSoundManager.unmuteNativeRingtone();
                prevCallStatus = lCallStatus;
                if (getWiredHeadsetIsPlugged()
                        || mSoundManager.isWiredHeadsetOn()) {
                    Log.d(LOG_TAG, "NativePhone state: (terminate native call) restore audio after native call and wiredheadset on");
                    setDefaultAudioOutput();
                }
                return;
            }
            Log.d(LOG_TAG, "NativePhone state changed1.6");
            if (getWiredHeadsetIsPlugged()
                    || mSoundManager.isWiredHeadsetOn()) {
                Log.d(LOG_TAG, "NativePhone state: (normal case)  restore after native call and wiredheadset on");
                mSoundManager.unmuteNativeRingtone();
                setDefaultAudioOutput();
            }

        } else if (lCallStatus == ITAPICallSession.ECallStatus.EStatusRinging) {
            Log.d(LOG_TAG, "NativePhone state changed1.7");
            prevCallStatus = lCallStatus;
            return;
        } else if (lCallStatus == ITAPICallSession.ECallStatus.EStatusIdle) {
            Log.d(LOG_TAG, "NativePhone state changed1.8");
        } else {
            Log.d(LOG_TAG, "NativePhone state changed1.9");
            prevCallStatus = lCallStatus;
            return;
        }
        // prevCallStatus is updated before the in-progress logic so any later return sees the new
        // value.
        prevCallStatus = lCallStatus;

        boolean lbOldValueInProgress = mNativeCallInProgress;
        // With FeatureHldCallOnlyWhenNativeCncted only an off-hook native call counts; otherwise
        // any status except idle does.
        if (mSettings.getBool(ESetting.FeatureHldCallOnlyWhenNativeCncted)) {
            mNativeCallInProgress = (lCallStatus == ITAPICallSession.ECallStatus.EStatusOffHook);
        } else {
            mNativeCallInProgress = (lCallStatus != ITAPICallSession.ECallStatus.EStatusIdle);
        }

        if (mNativeCallInProgress) {
            Log.d(LOG_TAG, "NativePhone state changed3 - " + lCallStatus.toString());
            // The native call awaited for push-to-cell has connected, so the VoIP side is now in
            // push-to-cell mode.
            if (mWaitingNative && lCallStatus == ITAPICallSession.ECallStatus.EStatusOffHook) {
                mWaitingNative = false;
                mPushToCell = true;
            }

            // Pending VoIP calls are dropped during a native call: incoming ones get busy,
            // outgoing ones are cancelled, and the phone goes idle.
            for (CallData tCallData : mCalls) {
                if (tCallData.getCallState() == ECallStates.STATE_INCOMING
                        || ECallStates.STATE_EARLY == tCallData.getCallState()
                        || ECallStates.STATE_CALLING == tCallData.getCallState()) {
                    if(tCallData.getDirection() == 1) {
                        // AllowIncomingCallDuringNativeCall keeps incoming VoIP calls ringing
                        // during a native call.
                        if(mSettings.getBool(ESetting.AllowIncomingCallDuringNativeCall)) continue;
                        tCallData.setCallRejected(true);
                        mCallManager.hangupCallBusy(tCallData.getCallId());
                        Log.d(LOG_TAG, "Incoming native call answered, declining incoming voip call");
                    } else {
                        tCallData.setCallCancelled(true);
                        mCallManager.hangupCall(tCallData.getCallId());
                        Log.d(LOG_TAG, "Incoming native call answered, cancelling outgoing voip call");
                    }
                    stopRingtone();
                    
                    resetPhoneState(EPhoneState.eIdle);
                    
                }
            }
        } else {
            // Native call over: ringtone unmuted, waiting tone stopped, and the saved route
            // applied again if a held VoIP call ended meanwhile and no calls remain.
            mSoundManager.unmuteNativeRingtone();
            stopCallWaitingTone();
            if (mRestoreDevice) {
                Log.d(LOG_TAG, "Restoring Audio after the native call");
                if (mCalls.size() == 0) {
                    setPhoneAudioOutput(mPhoneAudioOutput);
                }
                mRestoreDevice = false;
            }
        }
        // Acts only when the in-progress flag actually changed; with push-to-cell, going idle just
        // ends that mode.
        if (lbOldValueInProgress != mNativeCallInProgress) {
            if (mPushToCell) {
                if (lCallStatus == ITAPICallSession.ECallStatus.EStatusIdle) {
                    mPushToCell = false;
                }
            } else if (!mCalls.isEmpty()) {
                if (mNativeCallInProgress) {
                    for (CallData tCallData : mCalls) {
                        // hold call
                        if (tCallData.getOnHold() == false && tCallData.getCallState() == ECallStates.STATE_CONFIRMED) {
                            // Confirmed calls are held and flagged as held by the native call, and
                            // the mute state is saved for restoring later.
                            Log.d(LOG_TAG, "Incoming native call answered, holding active voip call");
                            if(mSoundManager != null) saveInternalMicrofoneState(isMicrophoneMuted());
                            hold(tCallData.getCallId(), false);
                            // this call was forced hold for Native call (other than regular user hold intention); Advise this in the CallData thus we can Unhold that call later
                            tCallData.setForcedHoldByNativeCall(true);
                        } else {
                            if (tCallData.getOnHold()) {
                                Log.d(LOG_TAG, "Call already in held state");
                                if(mSoundManager != null) saveInternalMicrofoneState(isMicrophoneMuted());
                            } else {
                                Log.e(LOG_TAG, "Incoming native call answered, cannot hold voip call, not in confirmed state");
                            }
                        }
                    }
                } else {
                    Log.d(LOG_TAG, "Native call ended. Do something for VOIP calls, if any");
                    for (CallData tCallData : mCalls) {
                        Log.d(LOG_TAG, "VOIP call " + tCallData.getCallId());
                        // Calls held because of the native call are resumed with mic and route
                        // restored; calls the user held keep their hold but get the audio state
                        // back.
                        if (tCallData.getForcedHoldByNativeCall()) {
                            // resume call
                            tCallData.setForcedHoldByNativeCall(false);
                            if(mSoundManager != null) {
                                restoreInternalMicrofoneState();
                                restoreInternalPhoneOutputState();
                            }
                            resume(tCallData.getCallId());
                        } else if (tCallData.getOnHold()) {
                            // on hold: only restore the saved audio state
                            if(mSoundManager != null) {
                                restoreInternalMicrofoneState();
                                restoreInternalPhoneOutputState();
                            }
                        } else {
                            // ACtive situation
                            Log.d(LOG_TAG, "VOIP call not onhold: " + tCallData.getCallId());
                            //Added sleep, to ensure native call will not be closed before voip call obtains audio device
                            try {
                                Thread.sleep(200);
                            } catch (Exception e) {
                            }
                            Log.d(LOG_TAG, "Make sure voip call obtains audio device");

                            mSoundManager.setDevice();
                            Log.d(LOG_TAG, "done");
                        }
                    }
                }
            }
        }
    }

    /**
     * A native incoming call that arrives inside the 20 s push window, or while waiting, marks the
     * VoIP side as pushed to cell.
     */
    @Override
    public void OnNativeIncomingCall(ITAPICallSession aIncomingCall) {
        Log.d(LOG_TAG, "OnNativeIncomingCall(" + aIncomingCall.GetRemotePartyAddress() + ")");

        if (mWaitingNativeIncoming) {
            mWaitingNative = true;
        }
        mWaitingNativeIncoming = false;
        if (mWaitingNative) {
            mPushToCell = true;
            mWaitingNative = false;
        }
    }

    @Override
    public void OnExternallyDialedNumber(String aTargetAddress) {
        Log.d(LOG_TAG, "OnExternallyDialedNumber(" + aTargetAddress + ")");
    }

    /**
     * Leaves push-to-cell mode and applies the speaker route again if it was the selected output.
     */
    @Override
    public void OnPhoneReady() {
        Log.d(LOG_TAG, "OnPhoneReady()");
        if (mPushToCell) {
            mPushToCell = false;
        }

        if (getPhoneAudioOutput() == EPhoneAudioOutput.eSpeakerPhone) {
            Log.i(LOG_TAG, "arrange speaker phone to audio output state after call");
            restoreInternalPhoneOutputState();
        }
    }

    /**
     * Only notifies observers; the call-state handling happens in OnTAPICallStatusChanged.
     */
    @Override
    public void OnNativeCallTerminated(ITAPICallSession aCall) {
        Log.d(LOG_TAG, "OnNativeCallTerminated(" + aCall.GetRemotePartyAddress() + ")");
        fireOnNativeCallTerminated();
    }

    /**
     * Whether an incoming VoIP call may be presented. Wi-Fi allows it unless the account's Wi-Fi
     * calling mode forbids it under genbandEnabled(). Cell data needs the global, 3G and VoIP
     * permissions, then calling-mode rules. A missing account or nickname gives true, an unknown
     * connection type true, a null type false.
     */
    @Override
    public boolean isIncomingVoIPAvailable(String nickname) {
        Log.i(LOG_TAG, "isIncomingVoIPAvailable - "+ nickname);
        boolean retValue = false;

        INetworkCtrlObserver.EConnType con_type = getConnectionStatus();

        if (con_type!=null) {
            if(con_type.equals(INetworkCtrlObserver.EConnType.Wifi)) {
                retValue = true; // WiFi is assumed to support VoIP
                Log.d(LOG_TAG,"Incoming VoIP allowed - con_type is WiFi");
                if (mSettings.genbandEnabled()){ // genband specific check
                    IAccountsCtrlActions accCtrl = mController.getAccountsCtrl().getEvents();
                    if (accCtrl != null && !TextUtils.isEmpty(nickname)) {
                        final Account account = accCtrl.getAccount(nickname);
                        if(account != null && account.getBool(EAccSetting.GenbandAccEnableWifiCM)) {
                            int callingMode = account.getInt(EAccSetting.GenbandAccWifiCallingMode);
                            // With CCCD enabled, modes 1 and 200 present the call; other modes
                            // hide the answer button.
                            if(account.getBool(EAccSetting.GenbandAccCCCDEnable)) {
                                if (callingMode == 1 || callingMode == 200){
                                    retValue = true;
                                } else {
                                    retValue = false;
                                    Log.d(LOG_TAG,"Incoming VoIP allowed - but shouldn't present Answer button");
                                }
                            } else {
                                // Without CCCD, a mode other than 1 or 200 hides the answer button
                                // unless the account presents all calls.
                                boolean prsAllInCall = account.getBool(EAccSetting.GenbandAccPresentAllInCalls);
                                if(!prsAllInCall && callingMode != 1 && callingMode != 200) {
                                    retValue = false;
                                    Log.d(LOG_TAG,"Incoming VoIP allowed - but shouldn't present Answer button");
                                }
                            }
                        }
                    }
                }
            } else if (con_type.equals(INetworkCtrlObserver.EConnType.CellHighSpeed)||con_type.equals(INetworkCtrlObserver.EConnType.CellLowSpeed)) {
                boolean isVoipOverCellDataEnabledForAllAccounts = mSettings.getBool(ESetting.AllowVoipCalls);
                if (isVoipOverCellDataEnabledForAllAccounts) {
                    IAccountsCtrlActions accCtrl = mController.getAccountsCtrl().getEvents();
                    if (accCtrl != null) {
                        if (!TextUtils.isEmpty(nickname)) {
                            final Account account = accCtrl.getAccount(nickname);
                            if (account!=null) {
                                boolean isCellUsageAllowedForAccount = account.getAllow3gCallAcc();
                                if (isCellUsageAllowedForAccount) {
                                    boolean isVoipOverCellDataEnabledForAccount = account.getAllowVoipCallAcc();
                                    if (isVoipOverCellDataEnabledForAccount) {
                                        // genband specific check
                                        if (mSettings.genbandEnabled()){
                                            // Example: cell, all permissions on, CCCD off,
                                            // present-all off, mode 2, but mGenbandSpecificCall
                                            // 101 within its 10 s window, gives true so the
                                            // click-to-call leg can be answered.
                                            int callingMode = account.getInt(EAccSetting.GenbandMobileDataCallingMode);
                                            if(account.getBool(EAccSetting.GenbandAccCCCDEnable)) {
                                                if (callingMode == 1 || callingMode == 200) {
                                                    retValue = true;
                                                } else {
                                                    retValue = false;
                                                    Log.d(LOG_TAG,"Incoming VoIP allowed - but shouldn't present Answer button");
                                                }
                                            } else {
                                                boolean prsAllInCall = account.getBool(EAccSetting.GenbandAccPresentAllInCalls);
                                                if (prsAllInCall || callingMode == 1 || callingMode == 200) {
                                                    retValue = true;
                                                    Log.d(LOG_TAG,"Incoming VoIP allowed - callingMode is VoIP");
                                                } else if (getGenbandSpecificCallCode() == 101) { // to allow Genband Click to Call functionality
                                                    retValue = true;
                                                    Log.i(LOG_TAG,"Incoming VoIP allowed - Genband Click to Call");
                                                } else {
                                                    retValue = false;
                                                    Log.i(LOG_TAG,"VoIP calls not allowed: Genband calling mode is not set to allow VoIP calls!");
                                                }

                                            }
                                        } else {
                                            retValue = true; // allow normally (non-genband)
                                        }
                                    } else {
                                        Log.i(LOG_TAG,"VoIP calls over Cell Data network are disabled for this account");
                                    }
                                } else {
                                    Log.i(LOG_TAG,"VoIP calls not allowed: Using Cell Data network is not allowed for this account");
                                }
                            } else {
                                // An unknown account, empty nickname or missing accounts
                                // controller all allow the call, despite the log text.
                                Log.e(LOG_TAG,"VoIP calls not allowed: Cannot find account for nickname: "+nickname);
                                retValue = true;
                            }
                        } else {
                            Log.e(LOG_TAG,"VoIP calls not allowed: Invalid parameter aNicname");
                            retValue = true;
                        }
                    } else {
                        Log.e(LOG_TAG,"VoIP calls not allowed: Failed to get reference to AccountsCtrl");
                        retValue = true;
                    }
                } else {
                    Log.i(LOG_TAG,"VoIP calls over Cell Data network are disabled for all accounts");
                }

            } else {
                // If we cannot determine connection type, we assume  VoIP setting is enabled to allow incoming calls
                Log.i(LOG_TAG,"Incoming VoIP allowed, since connection type is not determined!");
                // Any connection type other than Wi-Fi or cell lands here and allows the call.
                Log.i(LOG_TAG,"Invalid connection type: "+con_type.getName());
                retValue = true;
            }
        } else {
            Log.i(LOG_TAG,"VoIP calls not allowed: con_type is null ");
        }
        return retValue;
    }

    /**
     * Redirect to the mobile through disposeIncomingCall, marking the call; a toast reports a
     * failure.
     */
    @Override
    public void dispositionPushToMobile(int callId) {
        final boolean isDone = disposeIncomingCall(callId, ECallDispositionMode.pushCell, true);
        if (!isDone) {
            Log.e(LOG_TAG, "Failed to proceed Push to Mobile");
            int resId = Utils.getResourceStringId("tFailedPushToMobile");
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(mContext, resId, duration);
            toast.show();
        }
    }

    /**
     * Sends the call to voicemail through disposeIncomingCall; a toast reports a failure.
     */
    @Override
    public void dispositionSendToVoicemail(int callId) {
        final boolean isDone =  disposeIncomingCall(callId, ECallDispositionMode.sendVM, true);
        if (!isDone) {
            Log.e(LOG_TAG, "Failed to proceed Send to Voicemail");
            int resId = Utils.getResourceStringId("tFailedSendToVoicemail");
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(mContext, resId, duration);
            toast.show();
        }
    }

    /**
     * Null when no network controller exists, which callers treat as no connection.
     */
    private EConnType getConnectionStatus() {
        EConnType conStatus = null;
        final IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> aNetworkCtrl = mController.getNetworkCtrl(); 
        if(aNetworkCtrl!=null) {
            conStatus = aNetworkCtrl.getEvents().getConnectionStatus();
        } else {
            Log.e(LOG_TAG, "NetworkController not available!");
        }
        return conStatus;
    }

    // if possible sets names, numbers and photo to {@link CallData} object
    private void updateCallDataFromContacts(String phoneNumber, CallData cd) {
        updateCallDataFromContacts(phoneNumber, cd, null);
    }

    /**
     * Runs on the AsyncTask thread. The local contact is found by user part (with name when
     * given), then by user@domain. Without a local match, genbandEnabled() searches that contact
     * store, and otherwise the given name is used. An IM buddy, a local contact, that contact
     * store or the voicemail label then fills name, photo and contact method.
     */
    private void updateCallDataFromContacts(String phoneNumber, CallData cd, String toName) {
        if (phoneNumber == null) {
            phoneNumber = "";
        }
        if (toName == null) {
            toName = "";
        }
        Log.d(LOG_TAG, "updateCallDataFromContacts called");
        ContactFullInfo lContact = null;
        GenbandContactDataObject lgContact = null;
        String lOriginPhoneNumber = null;
        String myPhoneNumber = null;
        myPhoneNumber = phoneNumber;
        lOriginPhoneNumber = phoneNumber;
        // Example: "100@d" searches "100" then "100@d"; a bare "100" searches "100" then "100@"
        // plus the call's remote domain.
        if (phoneNumber.contains("@")) {
            int pos = phoneNumber.indexOf("@");
            myPhoneNumber = phoneNumber.substring(0, pos);
        } else {
            lOriginPhoneNumber = phoneNumber + "@"
                    + cd.getRemoteDomain();
        }
        // When the name is known, look the contact up by name and number,
        // since several contacts may share the same number
        ContactData lContactData = null;
        // A name narrows the search, since several contacts may share a number.
        if(!TextUtils.isEmpty(toName)) {
            lContactData = mContactsCtrl.getContactByNumberAndName(myPhoneNumber, toName);
        }
        else {
            lContactData = mContactsCtrl.getContactByNumber(myPhoneNumber);
        }
        // Fall back to the number including the domain
        if(lContactData == null) {
            if(!TextUtils.isEmpty(toName)) {
                lContactData = mContactsCtrl.getContactByNumberAndName(lOriginPhoneNumber, toName);
            }
            else {
                lContactData = mContactsCtrl.getContactByNumber(lOriginPhoneNumber);        
            }
        }
        if (lContactData != null) {
            lContact = new ContactFullInfo(lContactData);
        } else {
            // This contact store is searched by full address first, then by the user part, and the
            // first hit is used.
            if (mSettings.genbandEnabled()) {
                IGenbandContactCtrlEvents genbandContactCtrlEvents = mController
                        .getGenbandContactCtrl().getEvents();
                List<GenbandContactDataObject> gContacts = genbandContactCtrlEvents
                        .getContactByAddressAndPhone(lOriginPhoneNumber, cd.getAccountNickname());
                if (gContacts == null || gContacts.isEmpty()) {
                    gContacts = genbandContactCtrlEvents.getContactByAddressAndPhone(myPhoneNumber,
                            cd.getAccountNickname());
                }
                if (gContacts != null && !gContacts.isEmpty()) {
                    lgContact = gContacts.get(0);
                }
            } else {
                // Without genbandEnabled(), the given name is used only when the call has no
                // display name yet.
                if (TextUtils.isEmpty(cd.getContactDisplayName()) && !TextUtils.isEmpty(toName)) {
                    cd.setContactDisplayName(toName);
                }
            }
        }

        // The buddy is looked up by the raw string, domain included.
        IBuddyCtrlEvents iBuddyCtrlEvents = mController.getBuddyCtrl().getEvents();
        XmppBuddy buddy = iBuddyCtrlEvents.getXmppBuddyByPhoneNumber(phoneNumber);
        if (lContact != null) {
            boolean methodFound = false;
            //search phones for matching number
            if (lContact.getPhones() != null && !lContact.getPhones().isEmpty()) {
                for (PhoneNumber pn : lContact.getPhones()) {
                    //remove spaces from the phone number format
                    phoneNumber = phoneNumber.replaceAll("\\s", "");
                    // Spaces are removed from the dialled string only; the stored contact numbers
                    // are compared as they are.
                    if (phoneNumber.equals(pn.getNumber())) {
                        cd.setContactMethod(pn.getSubTypeString());
                        methodFound = true;
                        break;
                    }
                }
            }
            // search softphones for matching number when no phone matched
            if (!methodFound && lContact.getSoftphones() != null && !lContact.getSoftphones().isEmpty()) {
                // Soft-phone numbers are searched only when no regular phone number matched.
                for (PhoneNumber pn : lContact.getSoftphones()) {
                  //remove spaces from the phone number format
                    phoneNumber = phoneNumber.replaceAll("\\s", "");
                    if (phoneNumber.equals(pn.getNumber())) {
                        cd.setContactMethod(pn.getSubTypeString());
                        break;
                    }
                }
            }
        }
        // A buddy's name and presence image take priority over the address book; its vCard avatar
        // is used only when presence gave no image.
        if (buddy != null) {
            cd.setContactDisplayName(buddy.getDisplayName());
            if (buddy.getPresence() != null) {
                cd.setPhoto(buddy.getPresence().getImage());
            }
            if (buddy.getVCard() != null && buddy.getVCard().getPhoneList() != null) {
                for (VCard.PhoneNumberType pnt : buddy.getVCard().getPhoneList()) {
                    //remove spaces from the phone number format
                    phoneNumber = phoneNumber.replaceAll("\\s", "");
                    if (phoneNumber.equals(pnt.number)) {
                        if (pnt.phoneType != null) {
                            cd.setContactMethod(pnt.phoneType.toString());
                        }
                    }
                }
                if (cd.getPhoto() == null) {
                    cd.setPhoto(buddy.getVCard().getAvatar());
                }
            }
        // search android contact
        }else if (lContactData != null) {
            // A local contact gives name and large photo; the photo id "dummy" marks that a photo
            // is present.
            cd.setContactDisplayName(lContactData.getDisplayName());
            Bitmap personPhoto = ContactsController_new.loadLargePictureForContactId(lContactData.getId());
            if (personPhoto != null) {
                cd.setPhoto(personPhoto);
                // handleCallDataUpdated copies the photo only when the photo id is non-null.
                cd.setRemotePhotoId("dummy");
            }
        // use full contact info when genband is enabled
        }else if (lContact != null && mSettings.genbandEnabled()) { 
            cd.setContactDisplayName(lContact.getDisplayName());
            cd.setPhoto(lContact.getPhoto());
            cd.setRemotePhotoId("dummy");
        // search GB contact
        } else if(lgContact != null) { 
            // A contact from the genbandEnabled() store gives name and photo when no local or
            // buddy match was found.
            cd.setContactDisplayName(lgContact.getDisplayName());
            Bitmap personPhoto = lgContact.getPhotoBitmap(null);
            if (personPhoto != null) {
                cd.setPhoto(personPhoto);
                cd.setRemotePhotoId("dummy");
            }
        }
        else {
        	// With no contact, the account's voicemail number is shown with the localized
        	// voicemail label and no photo.
        	String lsVoicemail = getVoiceMailNumber(cd.getAccountNickname());
        	if(!TextUtils.isEmpty(phoneNumber) && phoneNumber.equals(lsVoicemail)) {
        		lsVoicemail = Utils.getResourceString("tVoiceMail");
        		cd.setContactDisplayName(lsVoicemail);
        		cd.setRemotePhotoId(null);
        	}
        }
    }

    /**
     * True only for the meet-me URI followed by "QS", with the meet-me feature on a registered
     * primary account under genbandEnabled(). Example: URI "7000" matches "7000QS" but not "7000".
     */
    private boolean isGenbandMeetMeConference(String remoteAddress) {
        boolean isConf = false;
        if (remoteAddress == null) {
            Log.d(LOG_TAG, " isGenbandMeetMeConference, input parameter remoteAddress is null!");
            return isConf;
        }

        if (!mSettings.genbandEnabled()) {
            return isConf;
        }

        boolean meetMeConfEnb = false;
        String meetMeConfSipUri = null;

        Account gnbAcc = mAccounts.getPrimaryAccount();
        if (gnbAcc != null && gnbAcc.isRegistered()) {
            meetMeConfEnb = gnbAcc.getBool(EAccSetting.GenbandAccEnableMeetMeConference);
        } else {
            Log.w(LOG_TAG, "Primary account is null or not registered!");
        }
        if (!meetMeConfEnb) {
            return isConf;
        }

        if (gnbAcc != null) {
            meetMeConfSipUri = gnbAcc.getStr(EAccSetting.GenbandAccMeetMeConferenceSipUri);
        }

        if (meetMeConfSipUri != null) {
            int lenMMC = meetMeConfSipUri.length();
            int lenRA = remoteAddress.length();
            if (lenRA > lenMMC && remoteAddress.startsWith(meetMeConfSipUri)) {
                String tail = remoteAddress.substring(lenMMC);
                if (tail.equals("QS")) {
                    isConf = true;
                }
            }
        }

        return isConf;
    }

    /**
     * Builds a CommLog for a finished call, or null for missing data, suppressed logs, grabber
     * calls and server conferences. It derives duration, status, display number, contact id,
     * account and filter type.
     */
    private CommLog generateCallLog(CallData aCallData) {
        CommLog lCommLog = null;
        if (aCallData == null) {
        	Log.e(LOG_TAG, "No CallLog data");
        } else if (aCallData.isSuppressLog()) {
        	Log.d(LOG_TAG, "Call Log suppressed");
        } else if (isCallGrabberEnabled(aCallData.getRemoteUser())){
            Log.d(LOG_TAG, "Genband QuickStart menu feature won't be logged!");
        } else if (aCallData.getInServerConference()) {
            Log.d(LOG_TAG, "Conference call won't be logged");
        } else {
        	lCommLog = new CommLog();
        	long liDuration = 0;
        	// Whole seconds from answer to disconnect, 0 when never answered. Example: answered at
        	// 1,000,000 ms and disconnected at 1,065,500 ms gives 65.
        	if (aCallData.getCallAnswerTimestamp() > 0 && aCallData.getCallDisconnectTimestamp() > aCallData.getCallAnswerTimestamp()) {
        		liDuration = (aCallData.getCallDisconnectTimestamp() - aCallData.getCallAnswerTimestamp()) / 1000; 
        	}
        	lCommLog.setCallDuration(liDuration);

        	int liCallDirection = aCallData.getDirection();
        	lCommLog.setEnterpriseCall(aCallData.isEnterpriseCall());
        	int liStatusCode = aCallData.getStatusCode();
        	// Status starts as answered; incoming calls with zero duration that were not
        	// redirected become missed.
        	ECallStatus loCallStatus = ECallStatus.CALL_STATUS_ANSWERED;

            if ( liDuration == 0 && liCallDirection == 1 && !aCallData.getCallRedirected() ) {
                loCallStatus = ECallStatus.CALL_STATUS_MISSED;
            }

	        //set call status according to status code
	        switch (liStatusCode) {
	        // A 487 with no talk time is missed for incoming calls and cancelled for outgoing.
	        // Example: unanswered incoming 487 gives missed.
	        case 487: {
                if (liDuration <= 0) {
                    if (liCallDirection == 1) {
                        loCallStatus = ECallStatus.CALL_STATUS_MISSED;
                    } else {
                        loCallStatus = ECallStatus.CALL_STATUS_CANCELLED;
                    }
                }
	        	break;
	        }
	        // A 302 with no talk time counts as missed.
	        case 302: {
	            if (liDuration <= 0) {
                    loCallStatus = ECallStatus.CALL_STATUS_MISSED;
                }
	            break;
	        }
	        // A busy incoming call the user cancelled is logged as cancelled rather than missed.
	        case 486: {
	            if ( liCallDirection == 1 && aCallData.getCallCancelled() ) {
	              loCallStatus = ECallStatus.CALL_STATUS_CANCELLED;
	            }
	            break;
              }
	        default:
	            Log.d(LOG_TAG, "writeCallLog():statusCode = " + liStatusCode);
	            break;
	        }
            // if no answer and duration is 0 and status is not CANCELLED mark as missed
            if ( liDuration <= 0 && liCallDirection == 1
                    && (loCallStatus != ECallStatus.CALL_STATUS_CANCELLED )
                    && !aCallData.getCallRedirected() ) {
                // Unanswered, not redirected incoming calls end up missed unless already
                // cancelled.
                loCallStatus = ECallStatus.CALL_STATUS_MISSED;
            }
            // if missed calls are suppressed, log them as CANCELLED
            if (ECallStatus.CALL_STATUS_MISSED == loCallStatus && aCallData.isSuppressMissedCall()) {
                // Calls marked to suppress missed status are logged as cancelled instead, so no
                // missed-call event follows.
                loCallStatus = ECallStatus.CALL_STATUS_CANCELLED;
            }

	        lCommLog.setCallStatus(loCallStatus);
        	lCommLog.setDirection(liCallDirection);
        	if(liCallDirection == 1) {
        	    // With genbandEnabled() and ShowUriDomain, the user with domain is always shown.
        	    if (mSettings.genbandEnabled() && mSettings.getBool(ESetting.ShowUriDomain)) {
        	        // Domain need to add for showing in missed call UI
        	        lCommLog.setRemoteExtension(aCallData.getRemoteUserWithDomain());
        	    } else if(aCallData.getRemoteUri().contains("@") ) {
        			// Other domain number from same account need to be formatted as local_num@other_domain_name
        			StringTokenizer tok = new StringTokenizer(aCallData.getRemoteUri(),"@");				
        			tok.nextToken();// pass user name and @
        			String lRemoteDomain = tok.nextToken();
        			
        			// A trailing '>' from an angle-bracket URI is dropped before comparing
        			// domains.
        			if(lRemoteDomain.endsWith(">")) {
        				lRemoteDomain = lRemoteDomain.substring(0 , lRemoteDomain.length()-1);
        			}
    				Account lAccount = mAccounts.getPrimaryAccount();
    				if(lAccount == null || lAccount.getStr(EAccSetting.Domain).compareTo(lRemoteDomain) == 0) {
    					lCommLog.setRemoteExtension(aCallData.getRemoteUser());
    				}
    				else {
    					// On that branded build only the user part is shown.
    					if (!Utils.isPhytter())
    						lCommLog.setRemoteExtension(aCallData.getRemoteUser()+"@"+lRemoteDomain);
    					else
    						//Phytter, special case only user is sufficient
    						lCommLog.setRemoteExtension(aCallData.getRemoteUser());
    				}
    			}
    			else {

    				lCommLog.setRemoteExtension(aCallData.getRemoteUser());
    			}
        	} else {
        	    if (mSettings.genbandEnabled() && mSettings.getBool(ESetting.ShowUriDomain)) {
        	        // Domain need to add for showing in missed call UI
        	        lCommLog.setRemoteExtension(aCallData.getRemoteUserWithDomain());
        	    } else {
        	        // Outgoing calls show the number as dialled, before the dial plan.
        	        lCommLog.setRemoteExtension(aCallData.getRemoteUserNoDialPlanApplied());
        	    }
        	}

        	lCommLog.setDisplayName(aCallData.getRemoteDisplayName());
            // Contact id by remote user and name; -1 when no contact matches.
            ContactData lContactData = mContactsCtrl.getContactByNumberAndName(aCallData.getRemoteUser(), aCallData.getRemoteDisplayName());
        	if(lContactData == null) {
        	    lCommLog.setContactID(-1L);
        	} else {
                lCommLog.setContactID(lContactData.getId());
        	}
        	lCommLog.setStatus(0);
        	// The log time is the call start, not the answer or the disconnect.
        	lCommLog.setTime(new Date(aCallData.getCallStartTimestamp()));
        	lCommLog.setAccountNickname(aCallData.getAccountNickname());
        	lCommLog.setOrigCallId(aCallData.getCallId());
        	lCommLog.setRecordingFile("");
        	lCommLog.setRemoteName(aCallData.getRemoteSipDisplayName());
        	// An empty string is stored when the call was not forwarded.
        	if(!TextUtils.isEmpty(aCallData.getForwardTo())) {
        		lCommLog.setForwardTo(aCallData.getForwardTo());
        	}
        	else {
        		lCommLog.setForwardTo("");
        	}

            // Account domain and user name go into the log; an unknown nickname leaves them empty.
            final Account account = mAccounts.getAccount(aCallData.getAccountNickname());
            if (account != null) {
                lCommLog.setAccountDomain(account.getStr(EAccSetting.Domain));
                lCommLog.setAccountUsername(account.getStr(EAccSetting.UserName));
            } else {
                Log.e(LOG_TAG, "cannot find account with the nickname: " + aCallData.getAccountNickname());
                lCommLog.setAccountDomain("");
                lCommLog.setAccountUsername("");
            }

        	ICommLog  iCommLog = lCommLog;
        	// Incoming missed calls go to the missed filter; all other entries go to ALL.
        	LocalCallLogController.ECallLogFilterType filterType = getMappedCallLogFilterType(iCommLog);
            lCommLog.setCallFilterType(filterType);
            lCommLog.setRemoteDomain(aCallData.getRemoteDomain());
        }
    	return lCommLog;
    }

    /**
     * One dial-plan rule: pattern to match, prefix to remove and prefix to add.
     */
    private class NumberPrefix
    {
        public String mStrMatchNumber;
        public String mStrRemovePrefix;
        public String mStrAddPrefix;
    }
    
    /**
     * Update call log info 
     */
    private void writeCallLog(CallData aCallData)
    {
        // Logs the log-number state so a restore can be traced.
        Log.d(LOG_TAG, "writeCallLog() - " + aCallData.getToWriteLog() + " " + mPrevNumberForCallLog + " " + mNumberForCallLog);
        // A call marked not to log rolls mNumberForCallLog back to its value before that call was
        // dialled.
        if (!aCallData.getToWriteLog())
            mNumberForCallLog = mPrevNumberForCallLog;
        else
        {
            CommLog log = generateCallLog(aCallData);
            if(log != null)
            {
                fireOnNewCommLog(log);

                if(log.getCallStatus() == ICommLog.ECallStatus.CALL_STATUS_MISSED)
                    fireOnMissedCall();
            }
        }
    }
    
    /**
     * Only incoming missed calls map to MISSED; outgoing, answered, cancelled and unknown
     * directions all map to ALL.
     */
    private LocalCallLogController.ECallLogFilterType getMappedCallLogFilterType(ICommLog iCommLog)
    {
        ECallLogFilterType callLogFilter;
        
        if (iCommLog.getDirection() == 0)
        {
            callLogFilter = ECallLogFilterType.ALL;
        }
        else if (iCommLog.getDirection() == 1)
        {
            switch (iCommLog.getCallStatus())
            {
                case CALL_STATUS_ANSWERED:
                {
                    callLogFilter = ECallLogFilterType.ALL;
                    break;
                }
                
                case CALL_STATUS_CANCELLED:
                {
                    callLogFilter = ECallLogFilterType.ALL;
                    break;
                }
                
                case CALL_STATUS_MISSED:
                {
                    callLogFilter = ECallLogFilterType.MISSED;
                    break;
                }
                
                default:
                {
                    callLogFilter = ECallLogFilterType.ALL;
                    break;
                }
                
            }
        }
        else
        {
            callLogFilter = ECallLogFilterType.ALL;
        }
        
        return callLogFilter;
    }
    
    /**
     * Function to put specified call on hold
     * 
     * @param callId - The call ID
     * @param aUseOldStyle - Not used
     * @return the result of the call manager's hold request
     */
    private boolean hold(int callId,                    // The call ID
                         boolean aUseOldStyle)          // Not used
    {
        Log.d(LOG_TAG, "hold(" + callId + ")");
        // The listener only logs, so callers needing follow-up work pass their own listener to
        // mCallManager.hold.
        CallFeatureListener cl = new CallFeatureListener()
        {
            @Override
            public void featureCompleted(CallFeatureEvent aEvent)
            {
                Log.d(LOG_TAG, "Hold feature completed");
            }

            @Override
            public void callTerminated(CallFeatureEvent aEvent)
            {
                Log.d(LOG_TAG, "Call being held terminated");
            }
        };

        return mCallManager.hold(callId, cl);
    }

    /**
     * Function to add dial plan settings
     */
    private void addDialPlan ( List<NumberPrefix> aPlans, Account aAccount, EAccSetting aSettingDialPlan )
    {
       // Rules are added only when Match is non-empty; Remove and Add may be null or empty.
       Map<EDialPlanElem, String> dp = aAccount.getMapEmptyIfNull(aSettingDialPlan, EDialPlanElem.class, String.class);
       if(!TextUtils.isEmpty(dp.get(EDialPlanElem.Match)))
       {
          NumberPrefix np = new NumberPrefix();
          np.mStrMatchNumber = dp.get(EDialPlanElem.Match);
          np.mStrRemovePrefix = dp.get(EDialPlanElem.Remove);
          np.mStrAddPrefix = dp.get(EDialPlanElem.Add);
          aPlans.add(np);
       }

    }

    /**
     * Function to apply the dial plan settings
     */
    private String applyDialPlan(String dialledNum, Account aAccount)
    {
       // Without an account the number is returned unchanged.
       if (aAccount == null)
          return dialledNum;

      String replacements = new String();
      List<NumberPrefix> rules = new ArrayList<NumberPrefix>();

      // Rules are tried in order DialPlan1 to DialPlan8; the first full match wins and the rest
      // are skipped.
      addDialPlan(rules, aAccount, EAccSetting.DialPlan1);
      addDialPlan(rules, aAccount, EAccSetting.DialPlan2);
      addDialPlan(rules, aAccount, EAccSetting.DialPlan3);
      addDialPlan(rules, aAccount, EAccSetting.DialPlan4);
      addDialPlan(rules, aAccount, EAccSetting.DialPlan5);
      addDialPlan(rules, aAccount, EAccSetting.DialPlan6);
      addDialPlan(rules, aAccount, EAccSetting.DialPlan7);
      addDialPlan(rules, aAccount, EAccSetting.DialPlan8);

      Iterator<NumberPrefix> itr = rules.iterator();
      while(itr.hasNext())
      {
         NumberPrefix currentRule = itr.next();
         String rule = currentRule.mStrMatchNumber;
         Log.d(LOG_TAG,"dialledNum " + dialledNum + " rule " + rule );
         // An empty or null regex skips the rule.
         String regex = ruleToRegEx(rule, replacements);
         Log.d(LOG_TAG,"regex " + regex);

         if(!TextUtils.isEmpty(regex))
         {
             Pattern p;
             Matcher m;
             boolean result = false;

             // An invalid pattern is logged and treated as no match.
             try
             {
                 p = Pattern.compile(regex);
                 m = p.matcher(dialledNum);
                 result = m.matches();
             }
             catch(Throwable e)
             {
                 Log.e(LOG_TAG, "Regular expression error" + " " + e);
             }

             // Example: match "9xxxxxxx", remove "9", add "" turns "95551234" into "5551234".
             if(result)
             {
                 Log.d(LOG_TAG,"matched " + dialledNum);
                 String retString = dialledNum;
                 String remove = currentRule.mStrRemovePrefix;
                 if((remove != null) && (remove.length() > 0))
                 {
                     if(remove.contains("x"))
                     {
                         // if remove contains any x, the dialled number should firstly be matched 
                         // against this regular expression
                         if(retString.length() >= remove.length())
                         {
                           // match string with remove expression 
                           String tmp = retString;
                           // Only the first remove.length() characters are tested against the
                           // remove pattern, and the same count is cut when it matches.
                           tmp = tmp.substring(0, remove.length());
                           String replacements2 = new String();
                           String regex2 = ruleToRegEx(remove, replacements2);
                           Log.d(LOG_TAG, "Remove regex " + regex2);
                           p = Pattern.compile(regex2);
                           m = p.matcher(tmp);
                           if(m.matches())
                           {
                              retString = retString.substring(remove.length());
                           }
                         }
                     }
                     else
                     {
                       // Without 'x', Remove is a literal prefix, cut only when the number starts
                       // with it.
                       if(retString.startsWith(remove))
                       {
                         retString = retString.substring(remove.length());
                       }
                     }

                 }

                 // The Add prefix goes in front of whatever is left.
                 String lPrefix = currentRule.mStrAddPrefix;
                 if(!TextUtils.isEmpty(lPrefix))
                 {
                     retString = lPrefix + retString;
                 }
                 Log.d(LOG_TAG, "Applied dialplan " + retString);
                 dialledNum = retString;
                 break;
             }
         }
      }
      return dialledNum;
    }


    /*
    * Function to compare the domain part of the remote URI with the outbound domain.
    * Return value:       the domain part of the remote URI if it differs from the outbound domain.
    *                     null if the domains are the same or the URI has no domain part.
     */
    private String compareExtension(String aRemoteUri, String aOutboundDomain)
    {
        if ((aRemoteUri.contains("@")))
        {
            StringTokenizer lToken = new StringTokenizer(aRemoteUri, "@");
            lToken.nextToken();                             /**< Skip the user part **/
            String lRemoteDomain = null;

            if (lToken.hasMoreTokens())
            {
               lRemoteDomain = lToken.nextToken();
            }
            if ((lRemoteDomain != null) &&                                  /**< May be lToken.hasMoreTokens() returned false , so lRemoteDomain contains null **/
                (lRemoteDomain.compareTo(aOutboundDomain) != 0))
            {
                return lRemoteDomain;
            }
        }

        return null;
    }    


    /**
     * Dial-plan rule converter
     * takes in a dial-plan rule and converts it into
     * a Java regular expression
     *
     * @param  aRule         String, rule to convert into regular expression
     * @param  aReplacements String, not used
     * @return               String, converted regular expression, null on conversion error
     */
    private String ruleToRegEx ( String aRule, String aReplacements )
    {
        // Conversion table: digits are copied, '*', '#' and '+' are escaped, 'x' becomes a class
        // of one digit or special, and '.' becomes '*'. '[...]' is copied with specials escaped.
        // '<' closes the first group and ':' up to '>' opens a new one. Other characters are
        // dropped.
        String lRegex = new String();
        String lCharsetNumbers = new String( "0123456789" );
        String lCharsetSpecial = new String( "*#+" );

        // An empty rule gives "" rather than null; applyDialPlan skips both.
        if ( aRule == null || aRule.length() == 0 ) return lRegex;

        // Indicates current rule is valid
        boolean lbValid = true,
                lbReplaceOperator = false;  // set once '<' has been found

        // Start regular expression as sub-expression to catch '.' matches
        lRegex = "^(";

        // Example: "1xx" gives "^(1[0-9\#\*\+][0-9\#\*\+])\z", which matches "123" and "1#5" but
        // not "12".
        for ( int i=0; i < aRule.length(); i++ )
        {
            char lChar = aRule.charAt( i );
            CharSequence lCharString = Character.toString( lChar );

            // Do we have a character set?
            if ( lChar == '[' )
            {
                // The rule is invalid until the closing ']' is found; a missing ']' makes the
                // result null.
                lbValid=false;

                // Look for end of character set
                for ( ; i < aRule.length(); i++ )
                {
                    char lCharNext = aRule.charAt( i );
                    CharSequence lCharSequenceNext = Character.toString( lCharNext );

                    if ( lCharsetSpecial.contains( lCharSequenceNext ) )
                    {
                        lRegex += "\\" + lCharSequenceNext;
                    }
                    else
                    {
                        lRegex += lCharSequenceNext;
                    }

                    if ( lCharSequenceNext.equals( "]" ) )
                    {
                        lbValid=true;
                        break;
                    }
                }

                if ( !lbValid ) break;
            }

            // Misc. Character found?
            else if ( lCharsetNumbers.contains( lCharString )  )
            {
                lRegex += lCharString;
            }

            else if ( lCharsetSpecial.contains( lCharString ) )
            {
                lRegex += "\\" + lCharString;
            }

            else if ( lCharString.equals("x") )
            {
                lRegex += "[0-9\\#\\*\\+]";
            }

            else if ( lCharString.equals(".") )
            {
                lRegex += "*";
            }

            else if ( lCharString.equals("<") )
            {
                // A second '<' before ':' makes the whole rule invalid.
                if ( lbReplaceOperator )
                {
                    lbValid = false;
                    break;
                }
                else
                {
                    lbReplaceOperator = true;

                    // Close capture group
                    lRegex += ")";
                }
            }

            else if ( lCharString.equals(":") )
            {
                // ':' needs an open '<' and a closing '>', with only digits and specials between;
                // anything else makes the rule invalid.
                if ( !lbReplaceOperator )
                {
                    lbValid = false;
                    break;
                }

                // Make sure we find pairing '>' symbol before valid
                lbValid = false;

                // Since lChar is on top of :, look for next pairing
                String lReplaceString = new String();

                for ( i++ ; i < aRule.length(); i++ )
                {
                    char lNextChar = aRule.charAt( i );
                    CharSequence lCharSequence = Character.toString( lNextChar );

                    // Closing '>' found
                    if ( lCharSequence.equals(">") )
                    {
                        lbValid = true;
                        break;
                    }

                    // Just a number? Add to replace list
                    else if ( lCharsetNumbers.contains( lCharSequence ) )
                    {
                        lReplaceString += lCharSequence;
                    }

                    else if ( lCharsetSpecial.contains( lCharSequence ) )
                    {
                        lReplaceString += "\\" + lCharSequence;
                    }

                    else break;
                }

                if ( !lbValid ) break;

                // Example: "<9:>x" gives "^()9([0-9\#\*\+])\z", keeping the parentheses balanced.
                lRegex += "(";
                lbReplaceOperator = false;
            }
        }

        // Close out capture of .'s
        lRegex += ")\\z";

        // Any invalid construct returns null.
        if( !lbValid ) lRegex = null;
        return lRegex;
    }

    /**
     * Counts consecutive quality-proven calls; a call without proof resets the count, and the
     * fifth in a row resets it and fires the good-quality event. Example: four good calls then one
     * bad gives 0. Skipped once this app version has been rated.
     */
    private void processCallQualityAction()
    {
        if (isThisVersionRated())
        {
            Log.d(LOG_TAG, "Current version of the application is already rated!");
            return;
        }

        Log.d(LOG_TAG, "Current number of quality proven calls is: "+mLastCallsNumberWithQualityProven);
        if (!mCurrentCallStats.isGoodQualityProven())
        {
            mLastCallsNumberWithQualityProven = 0;
            Log.d(LOG_TAG, "Quality not proven for the latest call!");
        }
        else
        {
            ++mLastCallsNumberWithQualityProven;
            Log.d(LOG_TAG, "The last call whose ID is: "+mCurrentCallStats.getID()+" is quality proven!");
        }
        
        if (mLastCallsNumberWithQualityProven >= 5)
        {
            mLastCallsNumberWithQualityProven = 0;
            fireOnGoodQualityProven();
        }
    }

    /**
     * True when the call was connected about 3 s or more (rounded to the nearest second) and no
     * received audio processing ever started. Example: 2600 ms gives (2600+500)/1000 = 3, which
     * counts; 2400 ms gives 2, which does not.
     */
    private boolean seemsNoAudioReceived(CallData callData)
    {
        boolean              noRtpReceived = false;

        Log.i(LOG_TAG,"seemsNoAudioReceived");

        // we will only consider as potential for no-audio if it has been connected atleast 3 seconds.
        if ( callData.getCallAnswerTimestamp() > 0 && ((callData.getCallDisconnectTimestamp() - callData.getCallAnswerTimestamp() + 500) / 1000) >= 3)
        {
           Log.i(LOG_TAG, "mActiveCall.mRxProcessingStarted = " + mCurrentCallStats.isAudioProcessingStarted());
           if (!mCurrentCallStats.isAudioProcessingStarted())
              noRtpReceived = true;
        }
        return noRtpReceived;
    }
    /**
     * After a call ends, checks for one-way audio. Healthy calls drop any adapter for that account
     * and network. Suspect calls are flagged for analytics, and when audio fix is on and the call
     * ended while confirmed and not held, the UI is offered a fix once per account per Wi-Fi or
     * cell.
     */
    private void processNoAudio(CallData callData)
    {
        Log.i(LOG_TAG, "processNoAudio");

        boolean callIsAlreadyIgnored = false;
        for (int i=0; i < MAX_CALLS; ++i)
            if (audioFixIgnoreCallIds[i] == callData.getCallId())
            {
                callIsAlreadyIgnored = true;
                break;
            }

        // Unanswered calls and calls hung up with the ignore flag are never checked.
        if (callData.getCallAnswerTimestamp() == 0 || callIsAlreadyIgnored)
            return;

        final INetworkCtrlObserver.EConnType ntkType = mController.getNetworkCtrl().getEvents().getConnectionStatus();
        Account account = mAccounts.getAccount(callData.getAccountNickname());
        if (!seemsNoAudioReceived(callData))
        {
            // Remove any audio fix controller for the given network and account
            if (audioFixFeature)
                removeAudioFixCtrlForAccount(account, ntkType);
            return;
        }

        // Analytics records one-way audio even when no fix is offered.
        if (mSettings.getBool(ESetting.FeatureAnalytics))
            callData.getAnalyticsData().setOneWayAudio(true);

        if (audioFixFeature)
        {
            // TBD - Should we check for capability of the other party from where we have not received audio
            if ((callData.getPrevCallState() == ECallStates.STATE_CONFIRMED) && (!callData.getOnHold()) && (!callData.getRemoteHold()))
            {
                // Each account shows the fix UI at most once for Wi-Fi and once for cell data;
                // doNotFixAudio sets these flags.
                if (ntkType == INetworkCtrlObserver.EConnType.Wifi)
                {
                    Boolean wifiUiPresented = account.getBool(EAccSetting.AudioFixUIPresentedWifi);
                    if (wifiUiPresented != null && wifiUiPresented == true)
                    {
                        Log.i(LOG_TAG, "Audio fix UI for Wifi already presented");
                        return;
                    }
                }
                else if (ntkType != INetworkCtrlObserver.EConnType.None)
                {
                    Boolean cellUiPresented = account.getBool(EAccSetting.AudioFixUIPresentedCell);
                    if (cellUiPresented != null && cellUiPresented == true)
                    {
                        Log.i(LOG_TAG, "Audio fix UI for Cell already presented");
                        return;
                    }
                }

                IPhoneAudioAutoFixAdapter audioFixCtrl = null;
                // No network means no adapter and no UI.
                if (ntkType != EConnType.None)
                {
                	// Replace connection type "Cell" with any cellular connection speed designation
                    final EConnType ntkTypeRpl = ntkType == EConnType.Wifi ? ntkType : EConnType.CellHighSpeed;
                    // See whether there is an audio fix controller for the given account and connection speed
                    for (Iterator<IPhoneAudioAutoFixAdapter> Iter = audioFixCtrls.iterator(); Iter.hasNext(); )
                    {
                        // Matches by account id and network kind, where any cell speed counts as
                        // CellHighSpeed.
                        IPhoneAudioAutoFixAdapter Ctrl = Iter.next();
                        if (account.getId() == Ctrl.getAccount().getId() && ntkTypeRpl == Ctrl.getNetworkType())
                        {
                            // Found a reference
                            audioFixCtrl = Ctrl;
                            break;
                        }
                    }
                    // When the current attempt belongs to the same account, nothing new is
                    // started.
                    if (audioFixCtrl != null && audioFixCtrl.getNetworkType() == ntkTypeRpl)
                    {
                        // There is an audio fix controller already for this particular account, connection and network speed
                        if (noAudioController != null)
                        {
                            String nickName1 = audioFixCtrl.getAccount().getStr(EAccSetting.Nickname);
                            String nickName2 = noAudioController.getAccount().getStr(EAccSetting.Nickname);
                            if (TextUtils.equals(nickName1, nickName2))
                            {
                                Log.i(LOG_TAG, "No audio fix for account nickname - " + noAudioController.getAccount().getStr(EAccSetting.Nickname) + " is already in progress");
                                return;
                            }
                        }
                    }
                    else
                    {
                        // Create an audio fix controller for the given account and connection speed
                        audioFixCtrl = createPhoneAudioFixAdapter(account, ntkTypeRpl);
                        // Put the audio fix controller to list
                        audioFixCtrls.add(audioFixCtrl);
                    }
                    // Set the pointer to current audio fix controller
                    noAudioController = audioFixCtrl;
                    // The UI is told which call and network kind to offer a fix for.
                    if (noAudioController != null)
                    {
                        Log.i(LOG_TAG, "No audio fix for account nickname - " + noAudioController.getAccount().getStr(EAccSetting.Nickname) + " initiated");
                        fireOnNoAudioFix(callData, ntkTypeRpl);
                    }
                }
            }
        }
    }

    /**
     * Function to remove the audio fix controller for the given account and network type
     * 
     * @param account - The account object
     * @param ntkType - Enum value specifying type of network connectivity
     */
    private void removeAudioFixCtrlForAccount(Account account, final INetworkCtrlObserver.EConnType ntkType)
    {
        // See whether there is an audio fix controller for the given account and connection speed
        for (Iterator<IPhoneAudioAutoFixAdapter> Iter = audioFixCtrls.iterator(); Iter.hasNext(); )
        {
            // Only the first match by account id and exact network type is removed.
            IPhoneAudioAutoFixAdapter cntl = Iter.next();
            if (account.getId() == cntl.getAccount().getId() && ntkType == cntl.getNetworkType())
            {
                // Found a reference
                Iter.remove();
                break;
            }
        }
    }

    /**
     * Function to create audio fix controller adapter
     * 
     * @param account - The account object
     * @param ntkType - Enum value specifying type of network connectivity
     * 
     * @return The phone audio auto fix adapter
     */
    private IPhoneAudioAutoFixAdapter createPhoneAudioFixAdapter(Account account, EConnType ntkType)
    {
        // The adapter gets the account, network kind and settings access it needs to try other
        // setups.
        return new PhoneAudioAutoFixAdapter(account, ntkType, mAccounts, mSettings);
    }

    /**
     * Plays the call-waiting tone over the voice-call stream; failures are only logged.
     */
    private void playCallWaitingTone()
    {
      try
      {
          if (mToneGeneratorCallWaiting == null)
          {
              // stream 0 is the voice call stream
              mToneGeneratorCallWaiting = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
          }

          mToneGeneratorCallWaiting.startTone(ToneGenerator.TONE_SUP_CALL_WAITING);
          Log.d(LOG_TAG, "playCallWaitingTone: started");
      }
      catch (Exception e)
      {
          Log.e(LOG_TAG, "playCallWaitingTone: Unable to start tone generator " + e.toString());
      }
    }

    /**
     * Stops the tone if the generator exists; the generator itself is kept.
     */
    private void stopCallWaitingTone()
    {
        try
        {
            if (mToneGeneratorCallWaiting != null)
                mToneGeneratorCallWaiting.stopTone();
        }
        catch (Exception e)
        {
           Log.e(LOG_TAG, "stopCallWaitingTone: Unable to stop tone generator " + e.toString());
        }
    }

   /**
    * Records that the user declined the fix for this network kind, so it is not offered again,
    * then reverts any change in progress.
    */
   @Override
   public void doNotFixAudio(INetworkCtrlObserver.EConnType ntkType, String nickName)
   {
       Account account = mAccounts.getAccount(nickName);
       if (account != null)
       {
           if (ntkType == INetworkCtrlObserver.EConnType.Wifi)
               account.set(EAccSetting.AudioFixUIPresentedWifi, Boolean.valueOf(true));
           else if (ntkType != INetworkCtrlObserver.EConnType.None)
               account.set(EAccSetting.AudioFixUIPresentedCell, Boolean.valueOf(true));
       }
       else
           Log.e(LOG_TAG, "Unable to retrieve account info for " + nickName);
       revertFixAudio();
   }

   /**
    * Asks the current adapter to try its next setup. Returns false when there is none or every
    * setup was tried, in which case the adapter is also removed. The current adapter is cleared in
    * both cases.
    */
   @Override
   public boolean tryToFixAudio(CallData callData, INetworkCtrlObserver.EConnType ntkType)
   {
       Log.d(LOG_TAG, "trytofixaudio called");
       
       boolean res = true;
       if (noAudioController == null)
           res = false;
       else
       {
           if (noAudioController.tryFixAudio() == false)
           {
               Log.d(LOG_TAG, "Tried all combinations");
               removeAudioFixCtrlForAccount(noAudioController.getAccount(), noAudioController.getNetworkType());
               res = false;
           }
           noAudioController = null;
           return res;
       }
       return res;
   }

   /**
    * Puts the account settings back, removes the adapter and clears the current one.
    */
   @Override
   public void revertFixAudio()
   {
       if (noAudioController != null)
       {
           // Revert to original settings
           noAudioController.revertToOriginal();
           // Remove the current reference and account combination from the audio fix controller list
           removeAudioFixCtrlForAccount(noAudioController.getAccount(), noAudioController.getNetworkType());
           noAudioController = null;
       }
   }

    /**
     * Cell speeds collapse to CellHighSpeed the same way processNoAudio stores them; with no
     * network nothing is removed.
     */
    @Override
    public void removeAudioFixForAccount(Account account)
    {
        final INetworkCtrlObserver.EConnType ntkType = mController.getNetworkCtrl().getEvents().getConnectionStatus();
        if (ntkType == INetworkCtrlObserver.EConnType.None)
        {
            Log.e(LOG_TAG, "No network available currently, ignoring request to remove audio fix changes for account " + account.getStr(EAccSetting.Nickname));
            return;
        }
    	// Replace connection type "Cell" with any cellular connection speed designation
        final EConnType ntkTypeRpl = ntkType == EConnType.Wifi ? ntkType : EConnType.CellHighSpeed;
        removeAudioFixCtrlForAccount(account, ntkTypeRpl);
    }

   /**
    * Get the current calculated quality status
    *
    * @return \<int\> The call quality
    */
    @Override
    public int getCallQuality()
    {
        // Last value set by a CALL_QUALITY stat event, 0 before any.
        return mCallQuality;
    }

    /**
     * Indicator flag of the poor quality network of the current call.
     *
     * @return \<boolean\> \c true if network quality is poor
     *                     \c false otherwise
     */
    @Override
    public boolean getPoorNetworkIndicatorFlag()
    {
        // Reflects the last state sent by fireNetworkLowQuality.
        return mLowNetworkQualityFired;
    }

    /**
     * Indicator flag of available cellular circuit switch service
     *
     * @return \<boolean\> \c true if cellular circuit switch service is available
     *                     \c false otherwise
     */
    @Override
    public boolean isCellServiceAvailable()
    {
        // False when no network controller exists.
        boolean isServiceReady = false;

        IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> networkCtrl = mController.getNetworkCtrl();
        if (networkCtrl != null) {
            isServiceReady = networkCtrl.getEvents().isCellServiceReady();
        } else
            Log.e(LOG_TAG, "NetworkController not available!");

        return isServiceReady;
    }

    /**
   * Function to complete pending call on other device on a cell number
   * @param nickname account nickname
   * @return true if a hand-off number is configured and the hand-off was started
   */
   @Override
   public boolean pushToCellHandOff(String nickname)
   {
      // Hands the current call to a cell number: method "0" blind-transfers the active call with
      // the push-to-cell window, and any other method dials the number natively as a push. False
      // when the account or number is missing.
      boolean handoff = false;
      Account primAcc = Controllers.get().accounts.getAccount(nickname);
      if(primAcc != null)
      {
         String handOffMethod = primAcc.getHandOffMethod();
         String handOffNumber = primAcc.getHandOffNumber();

         if ((handOffNumber != null) && !handOffNumber.equals("") )
         {
            handoff = true;
            if (handOffMethod.equals("0"))      // 0 - VoIP transfer of the active call
            {
               transfer(getActiveCall().getCallId(), handOffNumber, nickname, true);
            }
            else                                // otherwise - circuit switched cellular call
            {
               Log.i(LOG_TAG,"Calling circuit switched cell number " + handOffNumber);
               dialNative(handOffNumber, true);
            }
         }
      }

      return handoff;
   }

	/**
	 * True in eInCall, eIncomingVoipCall or eRinging, which includes outgoing calls that are
	 * ringing.
	 */
	@Override
	public boolean isIncomingCallInProgress() {
		return mPhoneState.ordinal() == EPhoneState.eInCall.ordinal() ||
			   mPhoneState.ordinal() == EPhoneState.eIncomingVoipCall.ordinal() ||
			   mPhoneState.ordinal() == EPhoneState.eRinging.ordinal();
	}

    /**
     * Scales the music stream volume to 0..50. Example: 7 of 15 gives 350/15 = 23.
     */
    private int getRelativeToneVolume() {
        AudioManager am =
            mSoundManager.getAudioManager();

        int cur_volume =
        	am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max_vol =
        	am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return (cur_volume * 50) / max_vol;
    }

    /**
     * Synchronized so key presses from different threads share one generator. A generator is
     * rebuilt only when the relative volume changed, using the voice-call stream during calls and
     * the ring stream otherwise, with a 100 ms pause after release. The tone plays for 200 ms.
     */
    private synchronized void playToneRelativeVolume(int aTone) {
    	boolean incall = false;

		// Same volume: the previous tone is stopped and the generator reused.
		if(mToneGeneratorDtmf != null && mCurVol == getRelativeToneVolume())
		{
	      	try {
	    		if(mToneGeneratorDtmf != null)
	    			mToneGeneratorDtmf.stopTone();
			} catch (Exception e) {
				Log.e(LOG_TAG, "playToneRelativeVolume: Unable to stop tone generator " + e.toString());
			}
		}
		else
		{
			try {
				releaseDtmdGenerator();
				System.gc();
				Thread.sleep(100);
				mCurVol = getRelativeToneVolume();

				// The stream is chosen when the generator is built, so idle() and call
				// confirmation release it to force a new choice.
				incall = (getCallCount() > 0 ? true : false);
				Log.i(LOG_TAG, "playToneRelativeVolume: create tone generator for call = " + incall);
				mToneGeneratorDtmf =
						new ToneGenerator(incall ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_RING,
								mCurVol);
			} catch (Exception e) {
				Log.e(LOG_TAG, "playToneRelativeVolume: Unable to release tone generator " + e.toString());
			}
		}

	    //Play tone for specified duration
      	try {
    		if(mToneGeneratorDtmf != null)
    			mToneGeneratorDtmf.startTone(aTone, 200);
      	} catch (Exception e) {
      		Log.e(LOG_TAG, "playToneRelativeVolume: Unable to start tone generator " + e.toString());
      	}
    }

    /**
     * Starts incoming-call alerts: vibration when allowed, the call-waiting tone when more than
     * one call is active, otherwise the contact or default ringtone. A ringer thread keeps the
     * ringtone playing until interrupted.
     */
    private void playRingtone(String aExtension) {
        // Vibration needs the setting, fewer than two calls, no vibration already running and a
        // ringer mode that is not silent.
        boolean vibrate = mSettings.getBool(ESetting.Vibrate)&&
                (mCalls.size() < 2)&&
                !mIsVibrating && (mSoundManager.getAudioManager().getRingerMode() != AudioManager.RINGER_MODE_SILENT);

        if (Utils.getDeviceModel().equals("MC40N0")) {
            // On MC40N0 also honour the system "vibrate when ringing" setting
            int systemSetting = Settings.System.getInt(mContext.getContentResolver(), "vibrate_when_ringing", 0);
            // On that device model the system "vibrate when ringing" setting must also be 1.
            vibrate &= (systemSetting == 1);
        }
        Log.d(LOG_TAG, "playRingtone, vibrateEnabled: " + vibrate);

    	if(vibrate)
    		vibrate();

		// Disconnected calls still in the list do not count toward call waiting.
		int callActiveCount = 0;
		synchronized(mCalls) {
			for(CallData tCallData : mCalls) {
				if(ECallStates.STATE_DISCONNECTED != tCallData.getCallState()) {
					callActiveCount++;
				}
			}
		}

		// With a call already active the caller hears the waiting tone instead of a ringtone.
		if(callActiveCount > 1) {
			try {
				if(mToneGeneratorCallWaiting == null)
					mToneGeneratorCallWaiting =
						new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
				mToneGeneratorCallWaiting.startTone(
						ToneGenerator.TONE_SUP_CALL_WAITING);
				Log.d(LOG_TAG, "playRingtone: Call waiting tone started");
			} catch (Exception e) {
				Log.e(LOG_TAG, "playRingtone: Unable to start tone generator " + e.toString());
			}
		}
		else
		{
			stopCallWaitingTone();

			if (mSettings.getBool(ESetting.PlayRingtone)) {
				// The previous ringer thread is interrupted and joined, and the old ringtone
				// stopped, before a new one is picked.
				if (mRingerThread != null) {
					try {
						mRingerThread.interrupt();
						mRingerThread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mRingerThread = null;
				}
				if (mRingtone != null) {
					if (mRingtone.isPlaying())
						mRingtone.stop();
					mRingtone = null;
				}


				// A per-contact ringtone wins; the Ringtone setting is the fallback.
				String lRingtoneUri = mContactsCtrl.getRingTone(aExtension);

				if (lRingtoneUri != null) {
					mRingtone = RingtoneManager.getRingtone(mContext,
							Uri.parse(lRingtoneUri));
				} else {
					Log.d(LOG_TAG,
							"showUI() called, using default ringtone no ringtone found for user = "
									+ aExtension);
				}

				String lRingtoneUriStr = mSettings.getStr(ESetting.Ringtone);
				Log.d(LOG_TAG, "playRingtone: lRingtoneUriStr = " + lRingtoneUriStr);
				if (mRingtone == null
						&& !TextUtils.isEmpty(lRingtoneUriStr))
					mRingtone = RingtoneManager.getRingtone(mContext,
							Uri.parse(lRingtoneUriStr));

				try
				{					
					// Without any ringtone the method returns before the ringer thread starts.
					if (mRingtone != null) {
						if (!mRingtone.isPlaying()) {
							Log.d(LOG_TAG, "Ringtone not playing yet, will be started for streamtype " +
									mRingtone.getStreamType() + ", current audiomanager device mode = " +
									mSoundManager.getAudioManager().getMode());

							// Bluetooth ringing applies when enabled and routed, except on the two
							// device models excluded by name.
							if(mSettings.getBool(ESetting.UseBluetooth) &&
									isBluetoothConnected() &&
									getPhoneAudioOutput() == EPhoneAudioOutput.eBluetooth &&
									!(Utils.getDeviceModel().equals("MC40N0") || Utils.getDeviceModel().equals("A450TL"))) {
								// Put the ringtone on stream type 6 (Bluetooth SCO) and play the ring tone over Bluetooth
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									AudioAttributes audioAttributes = new AudioAttributes.Builder()
											.setLegacyStreamType(6)
											.build();

									mRingtone.setAudioAttributes(audioAttributes);
								} else {
									mRingtone.setStreamType(6);
								}

								if(mBluetoothRingtoneHandle != -1)
									mSoundManager.stopSound(mBluetoothRingtoneHandle);

								// SoundManager also plays a sound on the Bluetooth output; its
								// handle is kept so stopRingtone or the next ring can stop it.
								mBluetoothRingtoneHandle = mSoundManager.playSound(EPhoneAudioOutput.eBluetooth, "tone:23", true);
							} else if (Utils.getDevice().getManufacturer() == Device.EManufacturer.ZTE) {
								Log.d(LOG_TAG, "Special case: ZTE" + mRingtone.getStreamType());
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									AudioAttributes audioAttributes = new AudioAttributes.Builder()
											.setLegacyStreamType(AudioManager.STREAM_SYSTEM)
											.build();

									mRingtone.setAudioAttributes(audioAttributes);
								} else {
									mRingtone.setStreamType(AudioManager.STREAM_SYSTEM);
								}
							} else {
								Log.d(LOG_TAG, "Ringtone is already playing, current audiomanager device mode = " +
												mSoundManager.getAudioManager().getMode());
								// Only this branch starts playback at once; the other branches
								// leave it to the ringer thread.
								mRingtone.play();
							}
						}
					} else {
						Log.d(LOG_TAG, "Default ringtone is null !");
						return;
					}
				} catch(Exception e) {
					Log.e(LOG_TAG, "ringer error " + e);
				}

				mRingerThread = new Thread("RingerThread") {
					public void run() {
						try {
							int bti = 0;
							// wait() needs the thread's own monitor, hence the synchronized block
							// around the loop.
							synchronized (this) {
								boolean modeReset = false;
								while (!isInterrupted()) {
									wait(500);
									// The audio mode is set back to normal once per ring, so the
									// ringtone is heard on the ring path.
									if (!modeReset && mSoundManager.getAudioManager().getMode() != AudioManager.MODE_NORMAL) {
										mSoundManager.getAudioManager().setMode(AudioManager.MODE_NORMAL);
										modeReset = true;
										Log.d(LOG_TAG, "Reset AudioManager mode = " + mSoundManager.getAudioManager().getMode());
									}

									// For the first 5 ticks (about 2.5 s) on Bluetooth the
									// ringtone is not started, letting the Bluetooth sound play
									// alone.
									if (bti < 5)
										if ((isBluetoothConnected()) && getPhoneAudioOutput() == EPhoneAudioOutput.eBluetooth) {
											bti++;
											continue;
										}

									// A stopped ringtone is restarted every 500 ms, so short
									// sounds repeat until the thread is interrupted.
									if (!mRingtone.isPlaying()) {
										mRingtone.play();
									}
								}
							}
						} catch (InterruptedException e) {
							Log.d(LOG_TAG, "ringer thread interrupted");
						}
						catch(Exception e) {
							Log.e(LOG_TAG, "ringer error " + e);
						}
						finally {
							// The ringtone is stopped on every exit, including the interrupt from
							// stopRingtone.
							if(mRingtone != null)
								mRingtone.stop();
						}

						mRingtone = null;
					}
				};
				mRingerThread.start();
			}
		}
	}

    private void vibrate() {
    	
    	// A missing vibrator service only logs; mIsVibrating stays false.
    	mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    	
    	if (mVibrator != null) {
    		// Each cycle waits 500 ms, requests a 500 ms buzz and waits again, so the first buzz
    		// starts half a second after ringing begins.
    		mVibratorThread = new Thread("VibrateThread") {
	    		public void run() {
	    			synchronized (this) {
	    				try {
		    				while (!isInterrupted()) {
		    					// Vibrate in patterns of 500 ms (on) and 500 ms (off)
		    					wait(500);
		    					mVibrator.vibrate(500);
		    					wait(500);
		    				}
	    				} catch (InterruptedException e) {
	    					Log.d(LOG_TAG, "vibrate() thread interruped, stop vibrating");
	    				} catch(Exception e) {
	    					Log.e(LOG_TAG, "vibrate() called, error: unable to vibrate !");
	    				}
	    				
	    				// Cancels any buzz still running and frees the reference before clearing
	    				// mIsVibrating.
	    				if (mVibrator != null) { 
	    					mVibrator.cancel();
	    					mVibrator = null;
	    				}

	    				mIsVibrating = false;
	    			}
	    		}
    		};
        	mIsVibrating = true;
    		mVibratorThread.start();
    	} else {
    		Log.e(LOG_TAG, "vibrate() called, error: Unable to obtain vibrator !");
    	}
    }

    @Override
    public boolean isVibrating()
    {
    	return mIsVibrating;
    }
    
    /**
     * Interrupts the ringer and vibrator threads without waiting; the ringer thread's finally
     * block stops the ringtone shortly after. The Bluetooth sound and waiting tone are stopped
     * directly.
     */
    private void stopRingtone() {
    	Log.d(LOG_TAG, "stopRingtone()");
		if (mRingerThread != null) {
			mRingerThread.interrupt();
			mRingerThread = null;
		}
    	if (mVibratorThread != null) {
    		mVibratorThread.interrupt();
    		mVibratorThread = null;
    	}
    	
        if(mBluetoothRingtoneHandle != -1) {
        	mSoundManager.stopSound(mBluetoothRingtoneHandle);
        	mBluetoothRingtoneHandle = -1;
        }
		
    	try {
			if(mToneGeneratorCallWaiting != null)
				mToneGeneratorCallWaiting.stopTone();
		} catch (Exception e) {
			Log.e(LOG_TAG, "stopRingtone: Unable to stop tone generator " + e.toString());
		}
    }
	private void setPreCallPresence(Presence oldPres)
	{
		// A presence already set to on-the-phone by an earlier call is not saved, so idle() never
		// restores to it.
		if(oldPres != null && oldPres.getStatus() != Presence.EPresenceStatus.eOnThePhone)
			preCallsPresence = oldPres;
		else
			preCallsPresence = null;
	}
	
	/**
	 * Each fire helper wraps one observer callback in an INotificationAction passed to
	 * notifyObserver.
	 */
	private void fireOnDisplayMessage(final String aMessage)
	{
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>(){
			public void execute(IPhoneCtrlObserver aObserver)
			{
				aObserver.OnDisplayMessage(aMessage);
			}
		});
	}

	/**
	 * Going idle clears the transfer and park flags, and a call end clears mPushedToVoIP, before
	 * observers hear the new state.
	 */
	private void fireOnPhoneStateChanged(final EPhoneState state)
	{
        // Reset calls data internal flags
        if (state == EPhoneState.eIdle) {
            mIsAboutToTransfer = false;
            mIsAboutToCallPark = false;
        }
        if (state == EPhoneState.eCallEnded) {
            mPushedToVoIP = false;
        }
        Log.i(LOG_TAG, "fireOnPhoneStateChanged - New phone state: " + state.name());
		
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>(){
			public void execute(IPhoneCtrlObserver observer)
			{
				observer.onPhoneStateChanged(state);
			}
		});
	}
	
    /**
     * Sends the event both as a coordinated event, with the params stored under the type's decimal
     * string, and directly to observers.
     */
    private void fireEventBackToUI(final int type, final Object[] params) {
        Log.i(LOG_TAG, "fireBackToUI type: " + type);

		Bundle bundle = new Bundle();
		bundle.putNonParcelable(String.valueOf(type), params);
		sendCoordinatedEvent(type, bundle);

    	notifyObserver(new INotificationAction<IPhoneCtrlObserver>(){
    		public void execute(IPhoneCtrlObserver aObserver) {
				aObserver.OnUIEventCallback(type, params);
			}
    	});
    }
    
	private void firePktLossInfo(final int aLossRatio)
	{
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>(){
			public void execute(IPhoneCtrlObserver aObserver)
			{
				aObserver.OnPktLossInfo(aLossRatio);
			}
		});
	}

	/**
	 * This method is for notifying UI about low network. One special requirement, the event is fired
	 * only when state high/poor network quality changes. I.e. if 2 times in a row poor network is fired,
	 * second one won't be bradcasted.
	 *
	 * @param poor - is the network in poor state right now
	 */
	private void fireNetworkLowQuality(final boolean poor) {
		if(!mLowNetworkQualityFired && poor) {
			reallyFireNetworkLowQuality(true);
			mLowNetworkQualityFired = true;
		} else if (mLowNetworkQualityFired && !poor) {
			reallyFireNetworkLowQuality(false);
			mLowNetworkQualityFired = false;
		}
	}
	
	private void reallyFireNetworkLowQuality(final boolean poor)  {
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			public void execute(IPhoneCtrlObserver aObserver) {
				aObserver.onPoorNetworkQuality(poor);
			}});
	}
	
	private void fireOnCallQualityChanged(final int quality)
	{
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>()
		{
			public void execute(IPhoneCtrlObserver observer)
			{
				observer.onCallQualityChanged(quality);
			}
		});
	}

    private void fireOnNewCommLog(final ICommLog aCommLog){
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>(){
            public void execute(IPhoneCtrlObserver aObserver){
                aObserver.OnNewCommLog(aCommLog);
            }});
    }

	private void fireOnMissedCall()
	{
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>()
		{
			public void execute(IPhoneCtrlObserver aObserver)
			{
				aObserver.OnMissedCall();
			}
		});
	}
	
    private void fireOnGoodQualityProven() {
    	Log.i(LOG_TAG, "fireOnGoodQualityProven");
    	
    	notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
    		public void execute(IPhoneCtrlObserver aObserver) {
				aObserver.OnGoodQualityProven();
			}
    	});
    }
    
    private void fireOnNoAudioFix(final CallData callData, final EConnType ntkType)
	{
    	Log.i(LOG_TAG, "fireOnoAudioFix");
		
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>()
		{
			public void execute(IPhoneCtrlObserver aObserver)
			{
				aObserver.onNoAudioFix(callData, ntkType);
			}
		});
	}

    private void fireOnPowerManagerActivate() {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnPowerManagerActivate();
            }
        });
    }

    private void fireOnPowerManagerDeactivate() {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnPowerManagerDeactivate();
            }
        });
    }

    private void fireOnKeyguardEnable() {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnKeyguardEnable();
            }
        });
    }

    private void fireOnKeyguardDisable() {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnKeyguardDisable();
            }
        });
    }

    private void fireOnIncomingCallUiNeeded() {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver observer) {
                observer.onIncomingCallUiNeeded();
            }
        });
    }

    private void fireOnManualHandoff(final boolean cellMode) {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnManualHandoff(cellMode);
            }
        });
    }

    private void fireOnWiredHeadsetStateChanged(final boolean newState) {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnWiredHeadsetStateChanged(newState);
            }
        });
    }

    private void fireOnBluetoohStateChanged(final boolean newState) {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnBluetoothStateChanged(newState);
            }
        });
    }

    private void fireOnCallDataUpdated(final CallData callData) {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnCallDataUpdated(callData);
            }
        });
    }

    private void fireOnNativeCallTerminated() {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnNativeCallTerminated();
            }
        });
    }

    private void fireOnVQmonServerPostFinished(final boolean success, final Exception exceptionIfAny) {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>(){
            public void execute(IPhoneCtrlObserver observer){
                observer.OnVQmonServerPostFinished(success, exceptionIfAny);
            }
        });
    }
    
    private void fireOnMicrophoneMuteChanged() {
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>(){
			public void execute(IPhoneCtrlObserver observer){
				observer.onMicrophoneMuteChanged();
			}
		});
    }
    
    private void fireOnForceCallUi() {
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>(){
			public void execute(IPhoneCtrlObserver observer){
				observer.onForceCallUi();
			}
		});
    }

    /**
     * Runs updateCallDataFromContacts on a background thread for the CallData passed in, then
     * merges the result into mCalls on the main thread through handleCallDataUpdated.
     */
    private class PhoneAsyncTask extends AsyncTask<Object, Void, CallData> {

		@Override
		protected CallData doInBackground(Object... params) {
			// Arguments must be passed in this order and with these types: CallData, phone number,
			// contact name. A wrong type fails the cast on the background thread.
			// The parameter order must match the execute call in updateCallDataAsync: call data,
			// phone number, contact name.
			CallData callData = (CallData)params[0];
			String phoneNumber = (String)params[1];
			String contactName = (String)params[2];
			
			// Contact and buddy lookups happen here, off the main thread.
			updateCallDataFromContacts(phoneNumber, callData, contactName);			
			return callData;
		}

        @Override
        protected void onPostExecute(final CallData result) {
            // handleCallDataUpdated is posted through Threading.executeOnMainThread.
            Threading.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    handleCallDataUpdated(result);
                }
            });
        }
    }

    /**
     * Keeps the speaker state consistent with video, outside conferences. Pausing video saves the
     * speaker state into the video data. Returning from hold with video on restores it. Otherwise
     * each call's remembered speaker mode applies, auto-speaker moves video calls from the
     * earpiece to the speaker, and stopping that video undoes it.
     */
    @Override
    public void onVideoStateChanged(VideoData.EVideoState aState, VideoData aVideoData) {
        if (!isConferenceCall()) {
            // Reset first; it is set again only in the auto-speaker video branch.
            mSoundManager.setIsVideoCall(false);
            CallData callData = getCall(aVideoData.getCallId());
            boolean isVideoStartedOrInited = (callData != null && mController.getVideoCtrl() != null) && (aState == VideoData.EVideoState.Started || aState == VideoData.EVideoState.Inited);

            boolean isCallDataOnHoldPrevState = false;
            if (callData != null) {
                isCallDataOnHoldPrevState = callData.getPrevCallState() == ECallStates.STATE_ON_HOLD;
            }

            boolean isVideoPausedNow = aState == VideoData.EVideoState.Paused;

            if (isVideoPausedNow) {
                aVideoData.setSpeakerPhone(isSpeakerphoneOn());
            }

            // A call coming off hold with video started or initialised gets the speaker back if
            // the video had it.
            if (isCallDataOnHoldPrevState && isVideoStartedOrInited) {
                boolean isSpeakerPhoneOnVideo = aVideoData.isSpeakerPhone();
                if (isSpeakerPhoneOnVideo) {
                    setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
                }
            } else {
                if (getCallCount() > 0 && callData != null) {
                    /*
                     * For each call, remember its active speaker/speakerphone
                     * mode so it can be restored when switching calls
                     */
                    if (callData.getSpeakerphoneMode()) {
                        // A call that used the speaker gets it again when its video state changes.
                        setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
                    } else {
                        Account account = mAccounts.getAccount(callData.getAccountNickname());
                        boolean isAutoSpeakerOn = account != null
                                && account.getBool(EAccSetting.AutoSpeakerOn);
                        if (isAutoSpeakerOn && isVideoStartedOrInited) {
                            mSoundManager.setIsVideoCall(true);
                            boolean isSpeakerPhoneOnVideo = aVideoData.isSpeakerPhone();
                            // Only an earpiece route is moved to the speaker, and the call is
                            // marked so the speaker can be undone when the video stops.
                            if (isSpeakerPhoneOnVideo && mPhoneAudioOutput == EPhoneAudioOutput.eHandsetEarpiece) {
                                callData.setVideoForcingSpeakerphone(true);
                                setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
                            }
                        }
                    }
                    // The call records the route now in use for later switches.
                    callData.setSpeakerphoneMode(isSpeakerphoneOn());
                }

                // Undone only for the active call whose video forced the speaker, and only if the
                // video still reports the speaker.
                if (aState == VideoData.EVideoState.Stopped && getActiveCall() != null) {
                    if (getActiveCall().getCallId() == aVideoData.getCallId() && callData != null
                            && callData.getVideoForcingSpeakerphone() && aVideoData.isSpeakerPhone()) {
                        // We turned on speakerphone for the video (see above).
                        // Since now the video has stopped, set speakerphone back to default state (off).
                        callData.setVideoForcingSpeakerphone(false);
                        setPhoneAudioOutput(EPhoneAudioOutput.eHandsetEarpiece);
                    }
                }
            }
        }
    }

    @Override
    public void onCaptureDevicesListUpdated() {
    }

    @Override
    public void onDeviceOrientationChanged(VideoData.EOrientation aOrientation) {
    }
    
    /**
     * Marks matching calls so generateCallLog returns null for them; both the id and the direction
     * must match.
     */
    @Override
    public void OnLogChange(int callId, int direction) {
        synchronized (mCalls) {
            try{
            	for(CallData tCallData: mCalls){
            		if(tCallData.getCallId() == callId && direction == tCallData.getDirection()) {
            			Log.d(LOG_TAG, "Suppress call log for callid = " + callId);
            			tCallData.setSuppressLog(true);
            		}
            	}
            }catch (Exception ex){
            	Log.e(LOG_TAG, "CallData error " + ex);
            }
            
        }
    }
    
    /**
     * Compares the full version with the version stored when the user rated the app.
     */
    @Override
    public boolean isThisVersionRated() {
        String lVersion = Utils.getFullVersion();
        String lRatedVersion = mSettings.getStr(ESetting.AppVersionRated);
        return lVersion.equals(lRatedVersion);
    }
    
    @Override
    public boolean showingPacketLossInfo() {
        return mSettings.getBool(ESetting.ShowPacketLoss);
    }

    /**
     * Fetches the final call-quality report when provisioning is on and either the quality feature
     * or analytics is on. The report is posted to the server only when analytics is off. Returns
     * the report, or null when disabled or unavailable.
     */
    private String sendVqMonReport(CallData aCallData) {

        String ret = null;

        boolean isProvisioningOn = mSettings.getBool(ESetting.FeatureProvisioning);
        boolean isVQmonOn = mSettings.getBool(ESetting.FeatureVQmon);
        boolean isAnalyticsOn = mSettings.getBool(ESetting.FeatureAnalytics);
                
        if( isProvisioningOn && (isVQmonOn || isAnalyticsOn) ) {
            ret = mCallManager.getVQmonFinalReport(aCallData);
            if (ret == null) { 
                Log.e(LOG_TAG, "sendVqMonReport: null report for callId " + aCallData.getCallId()); 
            } else if (ret.trim().isEmpty()) {
                Log.e(LOG_TAG, "sendVqMonReport: empty report for callId " + aCallData.getCallId());
            } else {
                if (isVQmonOn && !isAnalyticsOn){
                    Log.d(LOG_TAG, "sendVqMonReport: " + ret);
                    Log.printlnSimplified(4, LOG_TAG, ret);
                    asyncPostToServer(ret);
                }
            }
        }
        else {
          Log.d(LOG_TAG, "VQmon not sending. Reason:");
          Log.d(LOG_TAG, "Provisioning: " + isProvisioningOn);
          Log.d(LOG_TAG, "VQmon: " + isVQmonOn);
          Log.d(LOG_TAG, "Analytics: " + isAnalyticsOn);
        }
        
        return ret;
    }

    /**
     * Null in a conference. A single call is returned unless disconnected, even when on hold. With
     * several calls, the first one not held locally or remotely, not about to be held and not
     * disconnected is returned.
     */
    @Override
    public @Nullable CallData getActiveCall() {

        if (mCalls == null) {
            return null;
        }

        if (isConferenceCall()) {
            return null;
        }
        if (mCalls.size() == 1) {
            return mCalls.get(0).getCallState() != ECallStates.STATE_DISCONNECTED ? mCalls.get(0) : null;
        }
        for (CallData callData : mCalls) {
            if (callData != null)
            {
                if (!callData.getOnHold() && !callData.isAboutToBeHeld() && !callData.getRemoteHold()) {
                    if (callData.getCallState() != ECallStates.STATE_DISCONNECTED) {
                        return callData;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns a call in CALLING (any direction) or an outbound call in EARLY, since && binds
     * tighter than || here; null in a conference.
     */
    @Override
    public @Nullable CallData getOutgoingCall() {
        if (mCalls == null) {
            return null;
        }
        if (isConferenceCall()) {
            return null;
        }
        if (mCalls.size() == 1) {
            CallData c = mCalls.get(0);
            if (c.getCallState() == ECallStates.STATE_CALLING //
                    || c.getCallState() == ECallStates.STATE_EARLY && c.getDirection() == 0) {
                return c;
            }
        }
        for (CallData callData : mCalls) {
            if (callData != null && (callData.getCallState() == ECallStates.STATE_CALLING
                    || callData.getCallState() == ECallStates.STATE_EARLY
                    && callData.getDirection() == 0)) {
                                return callData;
            }
        }
        return null;
    }

    /**
     * Returns a call in INCOMING or an inbound call in EARLY; null in a conference.
     */
    @Override
    public @Nullable CallData getIncomingCall() {
        if (mCalls == null) {
            return null;
        }
        if (isConferenceCall()) {
            return null;
        }
        if (mCalls.size() == 1) {
            CallData c = mCalls.get(0);
            if (c.getCallState() == ECallStates.STATE_INCOMING //
                    || c.getCallState() == ECallStates.STATE_EARLY && c.getDirection() == 1) {
                return c;
            }
        }
        for (CallData callData : mCalls) {
            if (callData != null && (callData.getCallState() == ECallStates.STATE_INCOMING
                    || callData.getCallState() == ECallStates.STATE_EARLY
                    && callData.getDirection() == 1)) {
                return callData;
            }
        }
        return null;
    }

    @Override
    public boolean hasActiveCall() {
        CallData callData = getActiveCall();
        return callData != null;
    }

    /**
     * Calls held locally, held remotely or about to be held, excluding the active call; an empty
     * list when none.
     */
    @Override
    public @NonNull
    List<CallData> getHeldCalls() {
        if (mCalls == null) {
            return new ArrayList<CallData>();
        }

        List<CallData> heldCalls = new ArrayList<CallData>();
        CallData callData = null;
        CallData currentCall = getActiveCall();
        for (CallData tCallData : mCalls) {
            callData = tCallData;
            if (callData != null) {
                if ((callData.getRemoteHold() || callData.getOnHold() || callData.isAboutToBeHeld())
                        && (currentCall == null || callData.getCallId() != currentCall.getCallId())) {
                    heldCalls.add(callData);
                }
            }
        }
        if (heldCalls.size() == 0) {
            heldCalls = new ArrayList<CallData>();
        }
        return heldCalls;
    }

    /**
     * Every call flagged as in conference; an empty list when none.
     */
    @Override
    public @NonNull
    List<CallData> getCallsInConference() {
        if (mCalls == null) {
            return new ArrayList<CallData>();
        }
        List<CallData> heldCalls = new ArrayList<CallData>();
        for (CallData callData : mCalls) {
            if (callData != null) {
                if (callData.getInConference()) {
                    heldCalls.add(callData);
                }
            }
        }
        if (heldCalls.size() == 0) {
            heldCalls = new ArrayList<CallData>();
        }
        return heldCalls;
    }

    @Override
    public void setRequestedCallId(int aCallId)
    {
    	mRequestedCallId = aCallId;
    }
    
    @Override
    public int getRequestedCallId()
    {
    	return mRequestedCallId;
    }

    private void sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents eventName) {
        boolean isAnalyticsEnabled = mSettings.getBool(ESetting.FeatureAnalytics);
        if (isAnalyticsEnabled) {
            IAnalyticsCtrlActions ananlyticsController = mController.getAnalyticsCtrl().getEvents();
            ananlyticsController.collectAnalyticsData(eventName);
        }
    }

    /**
     * With analytics on, sends a call-end event carrying the call, its video data and the current
     * conversation statistics.
     */
    private void collectAnalyticsData(CallData callData) {
        boolean isAnalyticsEnabled = mSettings.getBool(ESetting.FeatureAnalytics);
        if (isAnalyticsEnabled) {
            AnalyticsData aData = new AnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_CallEnd);

            VideoData videoData = mController.getVideoCtrl().getEvents().getVideoData(callData.getCallId());
            Conversation.ConversationStatistics convStats = mCallManager.getConversationStatistics();

            aData.setParam("callData", callData);
            aData.setParam("videoData", videoData);
            aData.setParam("conversationStatistics", convStats);
            
            IAnalyticsCtrlActions ananlyticsController = mController.getAnalyticsCtrl().getEvents();
            ananlyticsController.collectAnalyticsData(aData);
        }
    }

    /*
     *  Async update of the CallData with photo, and name fetched from the address book
     */
    private void updateCallDataAsync(String phoneNumber, CallData aCallData) {
        updateCallDataAsync(phoneNumber, aCallData, null);
    }

    /**
     * Clears the contact method and photo id, applies a given name at once, then starts the
     * background lookup. The argument order matches what PhoneAsyncTask reads.
     */
    private void updateCallDataAsync(String phoneNumber, CallData callData, String contactName) {

        Log.d(LOG_TAG, "updateCallDataAsync called");
        callData.setContactMethod("");
        {
            if (!TextUtils.isEmpty(contactName)) {
                callData.setContactDisplayName(contactName);
            }
            callData.setRemotePhotoId(null);
        }
        new PhoneAsyncTask().execute(callData, phoneNumber, contactName);
    }

    /**
     * Finds the listed call by remote URI (the first match when two calls share a URI) and copies
     * method, name and photo id, plus the photo when an id exists. Rejected calls are not
     * announced; a call that ended during the lookup is just logged.
     */
    private void handleCallDataUpdated(CallData result) {
        if(mCalls.size()==0){
            Log.d(LOG_TAG,"unexpected case there should be an active task");
            return;
        }
        CallData callData = null;
        for (int j = 0; j < mCalls.size(); j++) {
            if(mCalls.get(j).getRemoteUri().equals(result.getRemoteUri())) {
                callData = mCalls.get(j);
                callData.setContactMethod(result.getContactMethod());
                callData.setContactDisplayName(result.getContactDisplayName());
                callData.setRemotePhotoId(result.getRemotePhotoId());
                if(result.getRemotePhotoId() != null){
                    callData.setPhoto(result.getPhoto());
                }
                break;
            }
        }
        if(callData != null){
            if(callData.getCallRejected()){
                Log.d(LOG_TAG,"Call rejected, skipping fireOnCallDataUpdated");
                return;
            }
            Log.d(LOG_TAG,"fireOnCallDataUpdated called");
            fireOnCallDataUpdated(callData);
        } else {
            Log.d(LOG_TAG,"Unexpected case could not find callData in list of calls, call must have ended during update");
        }
    }

    /**
     * Add appends the call manager's CallData for the new id; every other change type is handled
     * as an ended call through idle().
     */
    @Override
    public void onCallListChanged(int aCallId, ECallListChangeType aType) {
        if(aType == ECallListChangeType.Add) {
            CallData callData = mCallManager.getCall(aCallId);
            mCalls.add(callData);
        }
        else {
            idle(aCallId);
        }
    }
    
    @Override
    public void onMediaStatusUpdated(int aCallId, EMediaType aMediaType) {
        
    }

    /**
     * Drops the first call with the id from aTempList, or from mCalls when null, and from the call
     * manager.
     */
    private void removeCall(int aCallId, List<CallData> aTempList) {
        if (aTempList == null) {
            aTempList = mCalls;
        }
        synchronized (aTempList) {
            for (int i = 0; i < aTempList.size(); i++) {
                if (aTempList.get(i).getCallId() == aCallId) {
                    // The controller is detached as ICallManagerObserver while the call manager
                    // drops the call, so no call-manager callback reaches it during that step.
                    mCallManager.detachObserver((ICallManagerObserver) this);
                    mCallManager.removeCall(aCallId);
                    mCallManager.attachObserver((ICallManagerObserver) this);
                    aTempList.remove(i);
                    return;
                }
            }
        }
    }
    
    /**
     * Drops the domain when ShowUriDomain is off, then asks the shared formatter, locking it so
     * calls from several threads do not overlap.
     */
    @Override
    public PhoneNumberData getPhoneNumber(String aPhoneNum) {
    	if(!this.mShowUriDomain)
    	{
    		if(aPhoneNum != null && aPhoneNum.indexOf("@") > -1)
    			aPhoneNum = Utils.getPartBeforeAtSign(aPhoneNum);    		
    	}
    	
        synchronized (mPhoneNumberUtilsInstance) {
            return mPhoneNumberUtilsInstance.getPhoneNumber(aPhoneNum);
        }
    }

    /**
     * Null stays null. The domain is dropped when hidden, and formatting applies only with the
     * formatting feature or forceFormat. Example: "5551234@d" with the domain hidden and
     * formatting off returns "5551234".
     */
    @Override
    public String getFormattedNumber(String aPhoneNum, boolean forceFormat) {        
    	if( null == aPhoneNum )
    		return aPhoneNum;
    	
        synchronized( mPhoneNumberUtilsInstance ) {
        	if(!this.mShowUriDomain && aPhoneNum.contains( "@" ))
        	{
        		aPhoneNum = Utils.getPartBeforeAtSign(aPhoneNum);
        	}
        	
            if( !mFeaturePhoneNumberFormatting && !forceFormat ) {
                return aPhoneNum;
            }
            
            return mPhoneNumberUtilsInstance.getFormattedNumber( aPhoneNum );
        }
    }

    /**
     * Only ShowUriDomain is refreshed; other settings cached at start keep their first values.
     */
    @Override
    public void onSettingsChanged(Set<ESetting> aChangedSettings) {
        mShowUriDomain = mSettings.getBool(ESetting.ShowUriDomain);
    }

    /**
     * Incoming DTMF is played locally with the brief mic mute used for sent digits.
     */
    @Override
    public void OnIncomingDtmf(int callid, int dtmf) {

        Log.i(LOG_TAG, "OnIncomingDtmf: " + dtmf);

        PlayDtmfLocally(dtmf, true);
    }
    
    @Override
    public void onRecordFileDeleted() {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            @Override
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.onRecordFileDeleted();
            } 
        });
    }

    /**
     * Stops and releases the DTMF generator so the next tone builds a new one.
     */
    private void releaseDtmdGenerator() {
        if (mToneGeneratorDtmf != null) {
            mToneGeneratorDtmf.stopTone();
            mToneGeneratorDtmf.release();
            mToneGeneratorDtmf = null;
        }
    }

    /**
     * Plays a DTMF tone locally; -1 means no digit and is ignored. With forceMuteMic, a live
     * microphone is muted during the tone and unmuted 220 ms later, and a pending unmute timer is
     * replaced. Example: mic live, key pressed: muted, 200 ms tone, unmuted at about 220 ms.
     */
    public void PlayDtmfLocally(int dtmf, final boolean forceMuteMic) {

    	Log.d(LOG_TAG, "start PlayDtmfWithMicMute");

    	if(dtmf == -1)
    		return;

    	boolean isMicMuted = isMicrophoneMuted();

    	// Mic muted and the last unmute timer finished means the user muted it, so the tone plays
    	// without touching the mic.
    	if(isMicMuted && mStartTimerForDtmfThread != null && !mStartTimerForDtmfThread.isAlive()) {
    		playToneRelativeVolume(dtmf);
    	} else {
    		final boolean isMicMutedOnStart = isMicMuted;

    		if(mStartTimerForDtmfThread != null && mStartTimerForDtmfThread.isAlive()){
    			
                Log.d(LOG_TAG, "mStartTimerForDtmfThread clear previous one");
                
                try{
                    mStartTimerForDtmfThread.interrupt();
                    mStartTimerForDtmfThread.join(3);
                    Log.d(LOG_TAG, "timer thread joined");
                }
                catch(InterruptedException ignore){
                    Log.e(LOG_TAG, ignore.toString());
                }
                
                mStartTimerForDtmfThread = null;
            }
    		
    		if(!isMicMuted && forceMuteMic)
    			setMicrophoneMute(true);

    		playToneRelativeVolume(dtmf);

    		if(forceMuteMic){
    			Runnable mStartTimerForDtmf = new Runnable(){
    				public void run() {

    					Log.d(LOG_TAG, "PlayDtmfWithMicMute started");

    					try {
    						Thread.sleep(220);
    					}
    					catch(Exception e){
    						Log.d(LOG_TAG, "PlayDtmfWithMicMute interrupted");
    					}
    					finally{
    						// Unmutes only when the mic was live at the start of this press, so a
    						// user mute is kept.
    						if(!isMicMutedOnStart){
    							Log.d(LOG_TAG, "PlayDtmfWithMicMute after 220 ms unmute microphone");
    							setMicrophoneMute(false);
    						}
    					}
    				}
    			};

    			mStartTimerForDtmfThread = new Thread(mStartTimerForDtmf, "DtmfThread");
    			mStartTimerForDtmfThread.start();
    		}
    	}
    }
    
    @Override
	public boolean isNativeCallRinging() {
    	return false;
	}

    /**
     * Requests a callback from a server on a background thread. Placeholders in CallBackUrl are
     * replaced by the service id, local number, user id, password and the given number, and the
     * response is read and logged. Example: a template with %callbackremotenumber% and number
     * 5551234 gets 5551234 in its place.
     */
    @Override
    public void callBack(final String number) {

        Runnable callBack = new Runnable() {
            @Override
            public void run() {
                String callBackUrl = mSettings.getStr(ESetting.CallBackUrl);
                String callBackServiceId = mSettings.getStr(ESetting.CallBackServiceId);
                String callBackLocalNumber = mSettings.getStr(ESetting.CallBackLocalNumber);
                String callBackUserId = mSettings.getStr(ESetting.CallBackUserId);
                String callBackPassword = mSettings.getStr(ESetting.CallBackPassword);

                if (callBackUrl.contains("%callbackserviceid%")) {
                    callBackUrl = callBackUrl.replace("%callbackserviceid%", callBackServiceId);
                }

                if (callBackUrl.contains("%callbacklocalnumber%")) {
                    callBackUrl = callBackUrl.replace("%callbacklocalnumber%", callBackLocalNumber);
                }

                if (callBackUrl.contains("%callbackuserid%")) {
                    callBackUrl = callBackUrl.replace("%callbackuserid%", callBackUserId);
                }

                if (callBackUrl.contains("%callbackpassword%")) {
                    callBackUrl = callBackUrl.replace("%callbackpassword%", callBackPassword);
                }

                if (callBackUrl.contains("%callbackremotenumber%")) {
                    callBackUrl = callBackUrl.replace("%callbackremotenumber%", number);
                }

                // The password must not end up in the log
                String loggedUrl = TextUtils.isEmpty(callBackPassword)
                        ? callBackUrl : callBackUrl.replace(callBackPassword, "****");
                Log.d(LOG_TAG, "callBackUrl: " + loggedUrl);

                // The connection comes from the factory used elsewhere in the app and is always
                // closed in finally.
                CpcHttpConnection urlConnection = null;
                try {
                    URL url = new URL(callBackUrl);
                    urlConnection = Factories.getHttpClientFactory().newHttpConnection(url);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);
                    urlConnection.connect();
                    InputStream is = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is),1024);
                    String line = "";
                    String out = "";                 
                    // The whole response is joined into one string for the log; only IOException
                    // is caught.
                    while ((line = reader.readLine()) != null){
                        out += line;
                    }
                    Log.d(LOG_TAG, "response: " + out);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        };

        Thread callbackThread = new Thread(callBack, "CallBackThread");
        callbackThread.start();
    }
	
	/**
	 * Hardware volume keys then adjust the stream the call uses, when the app context is an
	 * Activity.
	 */
	@Override
	public void onAudioStreamChanged(int audioStream) {
		Log.v(LOG_TAG, "Setting volume control for stream " + audioStream);
		Context mMainActivity = Utils.getContext();
		if (mMainActivity instanceof Activity) {
			((Activity) mMainActivity).setVolumeControlStream(audioStream);
		}		
	}
	
	@Override
	public void onMicrophoneMuteChanged() {
		fireOnMicrophoneMuteChanged();
	}
	
	/**
	 * Turning the speaker off goes to Bluetooth, then wired headset, then earpiece; the return
	 * value is the new speaker state.
	 */
	@Override
	public boolean toggleSpeakerphone() {
		boolean speakerOn;
		if(EPhoneAudioOutput.eSpeakerPhone == mPhoneAudioOutput) {
			
			if(isBluetoothConnected()) {
				setPhoneAudioOutput(EPhoneAudioOutput.eBluetooth);
			} else if(isWiredHeadsetOn()) {
				setPhoneAudioOutput(EPhoneAudioOutput.eWiredHeadset);
			} else {
				setPhoneAudioOutput(EPhoneAudioOutput.eHandsetEarpiece);
			}
			
			speakerOn = false;
		} else {
			setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
			speakerOn = true;
		}
		return speakerOn;
	}
	
	@Override
	public boolean isSpeakerphoneOn() {
		return mSoundManager.isSpeakerphoneOn();
	}
	
	@Override
	public boolean hasEarpiece() {
		return mSoundManager.hasEarpiece();
	}
	
	@Override
	public void onNativeDialedNumber(String dialedNumber) {
		Log.w(LOG_TAG, "NOT dialing native "+dialedNumber+". Not working anyway...");
	}
	
	/**
	 * Dispatches call statistics: packet loss always, network quality only on change, call quality
	 * only when it differs from the stored value.
	 */
	@Override
	public void fireCallStatEvent(ECallStatEvent type, boolean poor, int lossRatio, int callId, int quality) {
		switch (type) {
		case PACKET_LOSS:
			firePktLossInfo(lossRatio);
			break;
		case NETWORK_ISSUE:
			fireNetworkLowQuality(poor);
			break;
		case CALL_QUALITY:
			if (mCallQuality != quality) {
				mCallQuality = quality;
				fireOnCallQualityChanged(mCallQuality);
			}
			break;
		default:
			break;
		}
		
		
	}

	// Unused Call State callbacks
	@Override public void onCallStatisticsUpdated(int callId, Conversation.ConversationStatistics statistics) {}
	@Override public void onActiveRichConversationChanged(ActiveRichConversation arc) {}
	/**
	 * New synchronized list with the same CallData objects, filled while holding the original's
	 * lock.
	 */
	private static List<CallData> shallowCloneList(List<CallData> oriList){
		List<CallData> newList = Collections.synchronizedList(new ArrayList<CallData>());
		synchronized (oriList) {
			Iterator<CallData> iterator = oriList.iterator();
			while(iterator.hasNext()){ 
				newList.add(iterator.next());
			}
			return newList;
		}	
	}

	/**
	 * Silences all incoming-call alerts.
	 */
	@Override
	public void muteRingtone() {
		stopRingtone();
	}
	
	/**
	 * During calls, a switch between Wi-Fi and cell data marks every call's analytics data; the
	 * new type is always stored.
	 */
	@Override
	public void onDataConnected(EConnType connType) {
		if (!mCalls.isEmpty()){ // if we are in a call
			if (connType.isCell() && mLastGoodConnType.isWiFi() || connType.isWiFi() && mLastGoodConnType.isCell()) {
				// then we are switching between Wifi<->Cell connections
				for (CallData cd : mCalls) {
					cd.getAnalyticsData().setNetworkAddressChanged(true);
				}
			}
		}
		mLastGoodConnType = connType;		
	}
	
	@Override public void onDataDisconnected() {}
	@Override public void onConnectionLost(String connName) {}
	
	
	@Override
	public boolean isAutoRefreshCallStatistics(int callId) {
		// SparseBooleanArray returns false for ids never set.
		return mAutoRefreshCallStatisticsMap.get(callId);
	}
	@Override
	public void setAutoRefreshCallStatistics(int callId, boolean autoRefresh) {
		// -1 is ignored; turning auto-refresh off removes the id.
		if (callId != -1) {
			if (autoRefresh) {
				mAutoRefreshCallStatisticsMap.put(callId, autoRefresh); // add elem
			} else {
				mAutoRefreshCallStatisticsMap.delete(callId); // remove elem
			}
		}
	}
	
	/**
	 * Places a native call directly. The main alias is disabled with the 60 s timer to restore it,
	 * the dialer intent is started, and battery saver is forced to Never in both the live and
	 * saved settings.
	 */
	public void directCallToNative(String number){
		Log.d(LOG_TAG, "Broadcasting intent ACTION_CALL number is " + number);
		
		// Disable MainActAlias here temporarily
		try{
			PackageManager pm = mContext.getPackageManager();
			String clsName = "com.lanvino.voip.ui.MainActAlias";
			
			if (Utils.isTabletApp()) {
				clsName = "com.cpc.tablet.ui.MainActAlias";
			} 
			
			ComponentName compName = new ComponentName(Utils.getPackageName(), clsName);
			pm.setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			startTimerForPriDialer();
		}catch(Exception e){
			Log.d(LOG_TAG, "pm failed (1) - " + e);
		}
		
		directCallToNativeDialer(mContext, number);
		
		EBatterySaverMode batterySaverMode = (EBatterySaverMode) mSettings.getEnum(ESetting.BatterySaver, EBatterySaverMode.class); 
		
		if(batterySaverMode != EBatterySaverMode.Never){
			mSettings.set(ESetting.BatterySaver, EBatterySaverMode.Never);
			
			// Remember Setting.
			SettingsCtrl.SettingsUpdateTransaction settingsUpdateTransaction = mSettings.startUpdateTransaction();
			settingsUpdateTransaction.set(ESetting.BatterySaver, EBatterySaverMode.Never);
			settingsUpdateTransaction.commitUpdates();
		}
	}
	
	/**
	 * Wi-Fi allows calls. Cell data needs both 3G and VoIP allowed on the primary account. A null
	 * or other connection type gives false.
	 */
	@Override
	public boolean isVoIPOutgoingCallAvailable() {
		boolean available = true;
		EConnType con_type = getConnectionStatus();
		
		if (con_type != null) {
			Log.d(LOG_TAG, "Connection type is " + con_type.toString());
			if (con_type.equals(EConnType.Wifi)) {
				return available;
			} else if (con_type.equals(EConnType.CellHighSpeed) || con_type.equals(EConnType.CellLowSpeed)) {
				boolean allow3G = false, allowVoIP = false;
				IAccountsCtrlActions accCtrl = mController.getAccountsCtrl().getEvents();
				Account primAcc = accCtrl.getPrimaryAccount();
				
				if (primAcc != null) {
					allow3G = primAcc.getAllow3gCallAcc();
					allowVoIP = primAcc.getAllowVoipCallAcc();
					Log.d(LOG_TAG, "Primary account "+primAcc.getStr(EAccSetting.AccountName));
				}
				else {
					Log.w(LOG_TAG, "Primary Account is null");
				}
				
				if (allow3G && allowVoIP) {
					return available;
				} else {
					return false;
				}
			}
			
		} else {
			Log.e(LOG_TAG, "con_type is null.");
		}

		return available = false;		
	}

	/**
	 * Uses the same Wi-Fi, calling-mode, 3G, VoIP and call-grabber rules as isCallModeAvailable().
	 */
	@Override
	public boolean isAnyOutgoingCallPermitted() {
		boolean anyCall = true;
		return isCallModeAvailable(anyCall);
	}

	/**
	 * Wi-Fi allows calls. On cell data a calling mode above 0 with 3G allowed permits calls when
	 * VoIP or call grabber is on. Everything else gives false.
	 */
	private boolean isCallModeAvailable(boolean anyCall) {
		boolean available = true;
		EConnType con_type = getConnectionStatus();
		if (con_type != null) {
			Log.d(LOG_TAG, "Connection type is " + con_type.toString());
			if (con_type.equals(EConnType.Wifi)) {
				return available;
			} else if (con_type.equals(EConnType.CellHighSpeed) || con_type.equals(EConnType.CellLowSpeed)) {
				boolean allow3G = false, allowVoIP = false;
				boolean enbCallGraber = false;
				int callingMode = -1;
				IAccountsCtrlActions accCtrl = mController.getAccountsCtrl().getEvents();
				Account primAcc = accCtrl.getPrimaryAccount();

				if (primAcc != null) {
					allow3G = primAcc.getAllow3gCallAcc();
					allowVoIP = primAcc.getAllowVoipCallAcc();
					callingMode = primAcc.getInt(EAccSetting.GenbandMobileDataCallingMode);
                    enbCallGraber = primAcc.getBool(EAccSetting.GenbandAccEnableCallGrabber);
					Log.d(LOG_TAG, "Primary account " + primAcc.getStr(EAccSetting.AccountName));
				} else {
					Log.w(LOG_TAG, "Primary Account is null");
				}
				Log.d(LOG_TAG, "3G data  is "+(allow3G ? "allowed" : "not allowed")+"!");
				Log.d(LOG_TAG, "Cell Data VoIP calls are "+(allowVoIP ? "allowed" : "not allowed")+"!");
				Log.d(LOG_TAG, "callingMode = "+callingMode+", enbCallGraber="+(enbCallGraber ? "true":"false"));
				if (callingMode > 0 && allow3G) {
					return allowVoIP || enbCallGraber;
				}
			} else {
				Log.w(LOG_TAG, "No valid data connection!");
			}
		} else {
			Log.e(LOG_TAG, "con_type is null!");
		}

		return available = false;
	}

	/**
	 * Null with an error log when accounts are unavailable or the nickname is empty.
	 */
	private Account getAccount(String aNickname) {
		Account account = null;
		if (mAccounts == null) {
			Log.e(LOG_TAG, "mAccountCtrl is null.");
		} else if (aNickname == null || aNickname.length() <= 0) {
			Log.e(LOG_TAG, "Invalid parameter value: aNickname is null or empty.");
		} else {
			account = mAccounts.getAccount(aNickname);
		}
		return account;
	}

	/**
	 * Dials the CS number natively with the push flag when the account is registered and
	 * PushToCell is enabled.
	 */
	@Override
	public boolean pushToCell(String aNickname) {
		final Account primAcc = getAccount(aNickname);
		if (primAcc != null && primAcc.getAccountStatus().equals(EAccountStatus.Registered)) {
			if (primAcc.getBool(EAccSetting.GenbandAccEnablePushToCell)) {
				return dialCSNumber(true);
			} else {
				Log.d(LOG_TAG, "Can not make pushToCell action. PushToCell feature is not enabled for the account: " + aNickname);
			}
		} else {
			Log.d(LOG_TAG, "No valid primary account. Can not make pushToCell action.");
		}
		return false;
	}

	/**
	 * Calls the primary account's hand-off number as a PullCall when one is set; always returns
	 * true, whatever the dial result.
	 */
	@Override
	public boolean pullCall(String aNickname) {
		IAccountsCtrlActions accCtrl = mController.getAccountsCtrl().getEvents();
		Account primAcc = accCtrl.getPrimaryAccount();

		if (primAcc != null) {
			final String handOffNumber = primAcc.getHandOffNumber();
			if (handOffNumber != null && (!handOffNumber.equals(""))) {
				pullCall(primAcc.getHandOffNumber(), aNickname); // place URI call
			}
		}
		return true;
	}

	private boolean pullCall(String aContact, String aNickname) {
		return call(aContact, aNickname, "", CallData.ECallType.PullCall);
	}

	/**
	 * Calls the meet-me URI followed by "QS", which rearrangeCallingString expands into the full
	 * conference URI. Returns null on success, or an error text.
	 */
	@Override
	public String meetMeConference(String aNickname) {
		String errorText = null;
		boolean result = false;
		final Account primAcc = getAccount(aNickname);
		if (primAcc != null && primAcc.getAccountStatus().equals(EAccountStatus.Registered)) {
			String meetmeUri = primAcc.getStr(EAccSetting.GenbandAccMeetMeConferenceSipUri);
			result = call7Params(meetmeUri+"QS", aNickname, null, false, false, false, -1);
		} else {
			Log.d(LOG_TAG, "Can not use  meet-me-conference while account is not registered!");
		}
		return !result ? (getLastError() != null ? getLastError().getDescription() : "can not place call!") : errorText;
	}
}
