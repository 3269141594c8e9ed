/*
 * Base activity for the in-call screens. It observes the phone, accounts, video and settings
 * observables, plus Good Dynamics in Good Dynamics builds, and rebuilds one snapshot in
 * loadPhoneData on each call-data, video or phone-state event. The snapshot holds the phone state,
 * the call lists, the active, incoming and other call, the conference, video and voicemail flags
 * and the contact. The snapshot is read through getters and formatted by getCallState and
 * getCallTime. onPhoneDataLoaded is posted to the activity's Handler so subclasses react only
 * after the snapshot is complete. Lifecycle callbacks manage keyguard and screen-on flags, the
 * volume control stream and a microphone permission request, and permission results are routed to
 * phone, video, recording and contact logic.
 */
package com.lanvino.voip.ui.call;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.debug.hv.ViewServer;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.callhead.CallHeadData;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.gooddynamics.IGoodControllerObserver;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents.EPhoneState;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.controller.video.VideoData.EVideoState;
import com.lanvino.common.mdm.gd.GoodLibraryWrapper;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.observers.IPermissionObserver;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.phone.helpers.CallContactLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractCallActivity extends AppCompatActivity implements
        IPhoneCtrlObserver,
        IAccountsCtrlObserver,
        IVideoCtrlObserver,
        IPermissionCallback,
        IPermissionObserver,
        ISettingsObserver,
        IGoodControllerObserver
{

    /**
     * Display state a panel button can be in; values are stored per view in mButtonStates, which
     * this class only exposes and never fills itself.
     */
    public enum EPanelButtonState
    {
        GONE, // hide and keep associated gone.
        INVISIBLE, // hide and keep associated space.
        VISIBLE,
        DISABLED,
    }

    /**
     * Screen indices passed to onCallScreenChanged and onCallScreenCreated; any value other than
     * CALL_SCREEN is logged as the video screen.
     */
    public static final int CALL_SCREEN = 0;
    public static final int VIDEO_SCREEN = 1;

    private final String                 TAG                  = AbstractCallActivity.class.getSimpleName();
    /**
     * Volume stream that was in use before the voice-call stream was forced; -1 means nothing is
     * saved, so the first save wins and a restore happens once per save.
     */
    protected int                        mSavedVolumeStreamControl  = -1;

    // Other fields
    protected IPhoneCtrlEvents.EPhoneState mPhoneState;
    /**
     * Call the screen treats as current; chosen in loadPhoneData and replaced by mIncomingCall
     * whenever one exists.
     */
    protected CallData                   mActiveCall;
    protected CallData                   mIncomingCall;
    /**
     * First call in mCalls whose id differs from mActiveCall, or null when there is no active call
     * or no other call.
     */
    private CallData                   mOtherCall;
    private ContactFullInfo mActiveContact;
    /**
     * Snapshots replaced on every loadPhoneData run; they stay null until the first load in
     * onStart.
     */
    private List<CallData> mCalls, mHeldCalls, mCallsInConference;

    /**
     * Derived flags recomputed in loadPhoneData; mIsVoiceMail can only become true for a
     * non-conference, non-video active call.
     */
    private boolean mIsVoiceMail, mIsVideo, mIsConference;

    /**
     * Contact lookup for the active call; an older one is cancelled before a new one is started.
     */
    private CallContactLoader mAsyncUpdater;
    /**
     * Created in onCreate and used to post onPhoneDataLoaded, so loadPhoneData relies on onCreate
     * having run first.
     */
    private Handler mHandler;
    /**
     * Keyed by view instance; getButtonStates returns this same map, so every caller shares and
     * mutates one object.
     */
    private Map<View, EPanelButtonState> mButtonStates = new HashMap<>();
    PowerManager.WakeLock incomingCallWakeLock = null;

    /**
     * If the controllers or observables are already torn down the activity finishes and returns
     * before any observer is attached. Otherwise it resolves the requested call from the intent,
     * then subscribes to the observables whose events drive loadPhoneData.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "Creating activity... " + this);
        super.onCreate(savedInstanceState);

        if(Controllers.isDestroyed() || Observables.isDestroyed() ){
            Log.e(TAG, "Cannot continue onCreate(), no controllers available");
            finish();
            return;
        }

        GoodLibraryWrapper.startGdFragment(this);

        mHandler = new Handler();

        // The requested call id must be set before any event triggers loadPhoneData, which reads
        // it to choose among held calls.
        checkCallHeadId(getIntent());
        logActivityOrigin(getIntent(), "onCreate");

        // Each attach has a matching detach in onDestroy; the Good Dynamics observer is attached
        // only when isGoodDynamicsBuild is true, and onDestroy applies the same check.
        Observables.get().phone.attachObserver(this);
        Observables.get().accounts.attachObserver(this);
        Observables.get().video.attachObserver(this);
        Observables.get().settings.attachObserver(this);
        if(Utils.isGoodDynamicsBuild()){
            Observables.get().goodDynamics.attachObserver(this);
        }

        Log.d(TAG, "Created activity!");

        // Registered with ViewServer here and removed again in onDestroy.
        ViewServer.get(this).addWindow(this);
    }

    /**
     * A new intent may name a different call head, so the requested call id is reset from its
     * extra and the whole snapshot is reloaded to pick the matching active call.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        logActivityOrigin(intent, "onNewIntent");
        checkCallHeadId(intent);
        loadPhoneData();
    }

    /**
     * Prepares a visible call screen: status bar tint, permission observer, phone snapshot, volume
     * stream, microphone permission, lock-screen flags and keep-screen-on. onStop undoes the
     * observer, the screen-on flag, the contact lookup and the volume stream.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Same guard as onCreate, since onStart can run again after the controllers have been
        // destroyed.
        if(Controllers.isDestroyed() || Observables.isDestroyed() ){
            Log.e(TAG, "Cannot continue onStart(), no controllers available");
            finish();
            return;
        }

        // setStatusBarColor exists only from API 21; the status bar gets a darkened version of the
        // configured nav bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            int color = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorNavBar));
            int darkColor = Coloring.get().darkenColor(color);
            getWindow().setStatusBarColor(darkColor);
        }
        PermissionHandler.attachObserver(this);

        loadPhoneData();
        updateVolumeControlStream();

        if (!PermissionHandler.checkPermission(this, Manifest.permission.RECORD_AUDIO))
        {
            // The microphone stays muted while the permission is missing;
            // onRequestPermissionsResult unmutes it only when the CP_PERMISSION_CALL_MICROPHONE
            // request is granted.
            Controllers.get().phone.setMicrophoneMute(true);
            // 113: microphone permission request
            PermissionHandler.requestPermission(this,
                    Manifest.permission.RECORD_AUDIO, GlobalConstants.CP_PERMISSION_CALL_MICROPHONE,
                    LocalString.getStr(R.string.tPermissionMicrophone),
                    this);
        }

        // unlock screen for any incoming alert call
        if(getPhoneState() == EPhoneState.eIncomingVoipCall || getPhoneState() == EPhoneState.eRinging) {
            // Incoming and ringing states need the screen shown over the keyguard; lockScreen
            // clears these flags again when the phone goes idle.
            Log.d(TAG, "continueOnStart: phoneState = "+getPhoneState()+" - unlockScreen");
            unlockScreen();
        }

        // Keeps the display on while the call screen is started; cleared in onStop.
        keepScreenOn(true);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (ClientConfig.get().isDebugMode())
        {
            Log.d(TAG, "Resuming activity...");
        }

        ViewServer.get(this).setFocusedWindow(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (ClientConfig.get().isDebugMode())
        {
            Log.d(TAG, "Pausing activity...");
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        keepScreenOn(false);
        PermissionHandler.detachObserver(this);

        // cleanup contact update async task
        if (mAsyncUpdater != null)
        {
            if (!mAsyncUpdater.isCancelled())
            {
                mAsyncUpdater.cancel(true);
                mAsyncUpdater = null;
            }
        }

        // Returns to the stream saved when the call switched to STREAM_VOICE_CALL; does nothing if
        // nothing was saved.
        restoreVolumeControlStream();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Detaching is skipped when the observables are already destroyed, matching the guard used
        // in onCreate and onStart.
        if (!Observables.isDestroyed())
        {
            Observables.get().phone.detachObserver(this);
            Observables.get().accounts.detachObserver(this);
            Observables.get().video.detachObserver(this);
            Observables.get().settings.detachObserver(this);
            if(Utils.isGoodDynamicsBuild()){
                Observables.get().goodDynamics.detachObserver(this);
            }
        }

        ViewServer.get(this).removeWindow(this);
    }

    /**
     * Reflects the last loadPhoneData snapshot, not the live controller; loadPhoneData forces
     * eIncomingVoipCall whenever an incoming call exists.
     */
    public EPhoneState getPhoneState()
    {
        return mPhoneState;
    }

    /**
     * May be the incoming call, a requested held call, or the first conference leg, depending on
     * how loadPhoneData resolved it.
     */
    public CallData getActiveCall()
    {
        return mActiveCall;
    }

    public CallData getIncomingCall()
    {
        return mIncomingCall;
    }

    public CallData getOtherCall()
    {
        return mOtherCall;
    }

    /**
     * Cleared in loadPhoneData for conferences and whenever a non-conference active call exists;
     * kept when there is no active call.
     */
    public ContactFullInfo getActiveContact()
    {
        return mActiveContact;
    }

    /**
     * Public setter, so the stored contact may come from outside this class.
     */
    public void setActiveContact(ContactFullInfo activeContact)
    {
        mActiveContact = activeContact;
    }

    public boolean isVoiceMail()
    {
        return mIsVoiceMail;
    }

    public boolean isVideo()
    {
        return mIsVideo;
    }

    public boolean isConference()
    {
        return mIsConference;
    }

    /**
     * Returns the list reference last fetched from the phone controller; each reload replaces it
     * rather than updating it.
     */
    public List<CallData> getCalls()
    {
        return mCalls;
    }

    public List<CallData> getCallsInConference()
    {
        return mCallsInConference;
    }

    public List<CallData> getHeldCalls()
    {
        return mHeldCalls;
    }

    public Map<View, EPanelButtonState> getButtonStates()
    {
        return mButtonStates;
    }

    /**
     * Debug mode only: logs the CALL_ACTIVITY_ORIGIN extra, or Unknown when it is absent, and the
     * intent action, to trace what launched or re-targeted the activity.
     */
    private void logActivityOrigin(Intent intent, String aMethodName)
    {
        if (ClientConfig.get().isDebugMode())
        {
            String warnText = intent.getStringExtra("CALL_ACTIVITY_ORIGIN");
            if (warnText == null)
            {
                warnText = "Unknown";
            }
            String action = intent.getAction();
            Log.i(TAG + "_loading", aMethodName + "(): Loading phone data. Activity origin is " + warnText + ", action is " + action);
        }
    }

    /**
     * Maps the intent's HASH_CODE extra to a call head and makes that head's call the phone
     * controller's requested call. With no extras the code is -1, and Bundle.getInt yields 0 for a
     * missing key. When no head matches, the requested id is reset to -1, which loadPhoneData
     * treats as no request.
     */
    private void checkCallHeadId(Intent intent)
    {
        Bundle extras = intent.getExtras();
        int hashCode = extras == null ? -1 : extras.getInt("HASH_CODE");
        CallHeadData callHead = Controllers.get().callHead.getHeadData(hashCode);

        if (callHead != null)
        {
            Controllers.get().phone.setRequestedCallId(callHead.getCallData().getCallId());
        }
        else
        {
            Controllers.get().phone.setRequestedCallId(-1);
            Log.d(TAG, "No call head code! [" + hashCode + "]");
        }

    }

    /**
     * Rebuilds the whole snapshot from the phone and video controllers and then posts
     * onPhoneDataLoaded. Order matters: the active call must be settled before the conference
     * fallback, the incoming override, mOtherCall, the video flag, the contact lookup and the
     * voicemail flag, since each reads mActiveCall.
     */
    private void loadPhoneData()
    {
        // get phone state
        mPhoneState = Controllers.get().phone.getPhoneState();

        // An idle or ended phone has no call to request, so a leftover id from a call head is
        // dropped.
        if (getPhoneState() == IPhoneCtrlEvents.EPhoneState.eIdle || getPhoneState() == IPhoneCtrlEvents.EPhoneState.eCallEnded)
        {
            Controllers.get().phone.setRequestedCallId(-1);
        }

        // get calls
        mCalls = Controllers.get().phone.getCallListCopy();
        mHeldCalls = Controllers.get().phone.getHeldCalls();
        mCallsInConference = Controllers.get().phone.getCallsInConference();

        // get active call
        CallData oldActiveCall = mActiveCall;

        // Selection runs only when the controller reports no active call and more than one call is
        // held. A requested id wins first. Otherwise, during a swap where every call is held, the
        // first STATE_CONFIRMED call is picked. With no previous active call, the last listed call
        // is used. Otherwise the previous value stays. Example: three held calls and requested id
        // 7 give the call with id 7; id -1 and no previous call give mCalls.get(2).
        if (Controllers.get().phone.getActiveCall() == null && mHeldCalls.size() > 1)
        {
            int callId = Controllers.get().phone.getRequestedCallId();

            if (callId != -1)
            {
                for (CallData call : mCalls)
                {
                    if (call.getCallId() == callId)
                    {
                        mActiveCall = call;
                        break;
                    }
                }
            }
            else if (oldActiveCall != null)
            {
                if (Controllers.get().phone.isSwapInProgress() && mHeldCalls.size() == mCalls.size())
                {
                    for (CallData call : mCalls)
                    {
                        if (call.getCallState() == ECallStates.STATE_CONFIRMED)
                        {
                            mActiveCall = call;
                            break;
                        }
                    }
                }
            }
            else
            {
                mActiveCall = mCalls.get(mCalls.size() - 1);
            }
        }
        else
        {
            // Also reached with no active call and at most one held call, in which case
            // mActiveCall becomes null.
            mActiveCall = Controllers.get().phone.getActiveCall();
        }

        // is it conference
        mIsConference = Controllers.get().phone.isConferenceCall();
        // In a conference with no active call the first conference leg is used instead, so the
        // getters still have a call to show.
        if (mIsConference && mActiveCall == null && mCallsInConference.size() > 0)
        {
            mActiveCall = mCallsInConference.get(0);
        }

        // get incoming call
        mIncomingCall = Controllers.get().phone.getIncomingCall();

        // A pending incoming call overrides any selection and the phone state, so getCallState
        // shows the incoming text.
        if (mIncomingCall != null)
        {
            mActiveCall = mIncomingCall;
            mPhoneState = IPhoneCtrlEvents.EPhoneState.eIncomingVoipCall;
        }

        mOtherCall = null;
        // With calls of ids 3 and 5 and active id 5, mOtherCall becomes call 3; with a single call
        // it stays null.
        if (mActiveCall != null)
        {
            for (CallData call : mCalls)
            {
                if (mActiveCall.getCallId() != call.getCallId())
                {
                    mOtherCall = call;
                    break;
                }
            }
        }

        // update video button
        int callId = mActiveCall == null ? -1 : mActiveCall.getCallId();
        // Video data is looked up by the active call's id; with no active call the id is -1 and
        // both videoData and state stay null.
        VideoData videoData = callId == -1 ? null : Controllers.get().video.getVideoData(callId);

        EVideoState state = (null == videoData) ? null : Controllers.get().video.getVideoData(callId).getState();
        final boolean isVideoState = videoData != null;
        final boolean isCallActive = mActiveCall != null;
        // Video counts as on when an active call's video is Started, or when it is Inited; since
        // state is null without video data, Inited also implies data for the active call.
        mIsVideo = (isCallActive && isVideoState && state == EVideoState.Started) || state == EVideoState.Inited;

        // get active contact
        if (!mIsConference)
        {
            // The old contact is cleared only when there is an active call to look up; the fresh
            // lookup starts only if contacts may be read.
            if (mActiveCall != null)
            {
                mActiveContact = null;
            }
            if(PermissionHandler.checkPermission(this, Manifest.permission.READ_CONTACTS))
            {
                updateContactData();
            }
        }
        else
        {
            mActiveContact = null;
        }

        // is it voice mail
        mIsVoiceMail = false;
        // Voicemail is read from the call only outside conferences and video; otherwise the flag
        // stays false.
        if (!mIsConference && mActiveCall != null && !mIsVideo)
        {
            mIsVoiceMail = mActiveCall.isVoiceMail();
        }

        // Posted rather than called directly, so the callback runs on the Handler's thread after
        // the current event handling returns.
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                onPhoneDataLoaded();
            }
        });

    }

    /**
     * Needs both an active call and a listener from the subclass; otherwise nothing happens and
     * any running lookup keeps going. A running lookup is cancelled before the new one replaces
     * it.
     */
    private void updateContactData()
    {
        CallContactLoader.CallContactListener observer = getScreenContactUpdateListener();
        if (mActiveCall != null && observer != null)
        {
            if (mAsyncUpdater != null)
            {
                if (!mAsyncUpdater.isCancelled()) mAsyncUpdater.cancel(true);
            }

            mAsyncUpdater = new CallContactLoader(mActiveCall, observer);
            mAsyncUpdater.execute();
        }
    }


    /**
     * Builds the status text from the snapshot. It is empty when no state is loaded, uses the
     * conference variants in a conference and the video label for video, and otherwise depends on
     * the phone state. In eInCall, local hold takes precedence over remote hold, and only then is
     * the call state consulted.
     */
    protected String getCallState()
    {
        String result = "";

        if (getPhoneState() == null)
        {
            result = getString(R.string.tEmptyString);
        }
        else if (mIsConference)
        {
            // Reads the first two entries of mCalls: either one held locally gives On hold;
            // neither held locally but both held remotely gives the other-party text; otherwise
            // Conference.
            if (!mCalls.get(0).getOnHold() && !mCalls.get(1).getOnHold())
            {
                if (mCalls.get(0).getRemoteHold() && mCalls.get(1).getRemoteHold())
                {
                    result = getString(R.string.tOnHoldbyOtherParty);
                }
                else
                {
                    result = getString(R.string.tConference);
                }
            }
            else
            {
                result = getString(R.string.tOnHold);
            }
        }
        else if (mIsVideo)
        {
            result = getString(R.string.tVideoNumber);
        }
        else
        {
            switch (getPhoneState())
            {
                case eCallEnded:
                    result = getString(R.string.tPhoneTabCallEnded);
                    break;
                case eIdle:
                    result = getString(R.string.tPhoneTabCallEnded);
                    break;
                case eIncomingVoipCall:
                    result = getString(R.string.tIncomingCallFrom);
                    break;
                case eInCall:
                {
                    if (mActiveCall != null)
                    {
                        int stringId;
                        if (mActiveCall.getOnHold())
                        {
                            stringId = R.string.tOnHold;
                        }
                        else if (mActiveCall.getRemoteHold())
                        {
                            stringId = R.string.tOnHoldbyOtherParty;
                        }
                        else
                        // call state is valid for active call only
                        {
                            switch (mActiveCall.getCallState())
                            {
                                // Unlisted states such as STATE_CONFIRMED fall to the in-call
                                // text; early, null and reset states show an empty string.
                                case STATE_ON_HOLD:
                                    stringId = R.string.tOnHold;
                                    break;
                                case STATE_CALLING:
                                case STATE_ATTEMPT_OUTCALL:
                                    stringId = R.string.tOutgoingCallGenband;
                                    break;
                                case STATE_CONNECTING:
                                    stringId = R.string.tConnecting;
                                    break;
                                case STATE_DISCONNECTED:
                                    stringId = R.string.tPhoneTabCallEnded;
                                    break;
                                case STATE_INCOMING:
                                    stringId = R.string.tIncomingCallFrom;
                                    break;
                                case STATE_EARLY:
                                case STATE_NULL:
                                case STATE_RESET:
                                    stringId = R.string.tEmptyString;
                                    break;
                                default:
                                    stringId = R.string.tInCall;
                                    break;
                            }
                        }

                        result = getString(stringId);
                    }
                    else
                    {
                        result = getString(R.string.tEmptyString);
                    }
                }
                break;
                case eRinging:
                    // Ringing uses the same outgoing text as the calling states.
                    result = getString(R.string.tOutgoingCallGenband);
                    break;
                default:
                    result = getString(R.string.tEmptyString);
                    break;
            }
        }

        return result;
    }

    /**
     * Returns the elapsed call time as mm:ss or hh:mm:ss, or an empty string when there is nothing
     * to time. Call timers are treated as SystemClock.uptimeMillis start stamps and subtracted
     * from the current uptime.
     */
    protected String getCallTime()
    {
        long ms = 0;
        String result = "";

        // With at least two conference legs, the larger timer value of the first two is used; a
        // conference with fewer legs falls back to the active call.
        if (mIsConference && mCallsInConference.size() > 1)
        {
            if (mCallsInConference.get(0).getCallTimer() > mCallsInConference.get(1).getCallTimer())
            {
                ms = mCallsInConference.get(0).getCallTimer();
            }
            else
            {
                ms = mCallsInConference.get(1).getCallTimer();
            }
        }
        else if (mActiveCall != null)
        {
            // States before connection or after disconnect show no time; confirmed, held and any
            // unlisted state use the active call's timer.
            switch (mActiveCall.getCallState())
            {
                case STATE_DISCONNECTED:
                case STATE_CONNECTING:
                case STATE_CALLING:
                case STATE_ATTEMPT_OUTCALL:
                case STATE_INCOMING:
                case STATE_EARLY:
                case STATE_RESET:
                case STATE_NULL:
                    return result;
                case STATE_CONFIRMED:
                case STATE_ON_HOLD:
                default:
                    ms = mActiveCall.getCallTimer();
                    break;

            }
        }
        else
        {
            return result;
        }

        long timeElapsed = SystemClock.uptimeMillis();
        // elapsed milliseconds since the call timer started
        ms = timeElapsed - ms;
        // Adding 500 before integer division rounds half up: 1499 ms gives 1 s, 1500 ms gives 2 s.
        ms = (ms + 500) / 1000; // round to nearest second

        return getTimeString(ms);
    }

    /**
     * Any call data change triggers a full reload rather than patching the single call.
     */
    @Override
    public void OnCallDataUpdated(final CallData aCallData)
    {
        Log.d(TAG, "Call data is updated for call: " + (aCallData == null ? "NULL" : aCallData.getRemoteUri()));
        loadPhoneData();
    }

    /**
     * Left empty here, like the other empty observer callbacks below; subclasses may override the
     * ones they need.
     */
    @Override
    public void OnMissedCall()
    {
    }

    @Override
    public void OnUIEventCallback(int aActionId, Object[] aObject)
    {
    }

    @Override
    public void OnNewCommLog(ICommLog aCommLog)
    {
    }

    @Override
    public void OnVQmonAlert(int aClientErrorFlags, int aClientWarningFlags, int aCodeSelected, String aEmailTo)
    {
    }

    @Override
    public void onAccountStatusChanged(Account account)
    {
    }

    @Override
    public void onPrimaryAccountChanged(Account primaryAccount)
    {
    }

    @Override
    public void onAccountsChanged(AccountsChangeInfo accountsChangeInfo)
    {
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail aVoiceMail)
    {
    }

    @Override
    public void onVpnConnectionFailed(int errCode, String msg)
    {
    }

    /**
     * Invoked after the microphone permission is granted and the microphone unmuted; empty in this
     * class.
     */
    @Override
    public void onMicrophoneMuteChanged()
    {
    }

    @Override
    public void onForceCallUi()
    {
    }

    @Override
    public void OnPktLossInfo(int aLossRatio)
    {
    }

    @Override
    public void OnNativeCallTerminated()
    {
    }

    @Override
    public void onRecordFileDeleted()
    {
    }

    /**
     * A stopped video that was rejected shows a toast; every video state change then reloads the
     * snapshot, which recomputes mIsVideo.
     */
    @Override
    public void onVideoStateChanged(EVideoState aState, VideoData aVideoData)
    {
        if (aState == EVideoState.Stopped)
        {
            if (aVideoData.getVideoRejected())
            {
                CustomToast.makeCustText(this, getString(R.string.tVideoNotAvailable), Toast.LENGTH_LONG).show();
            }
        }

        loadPhoneData();
    }

    @Override
    public void OnDisplayMessage(String aMessage)
    {
    }

    /**
     * Reloads, then adjusts the volume stream from the controller's state. When the snapshot state
     * is idle, the keyguard flags are cleared and the activity finishes. Because the snapshot is
     * forced to eIncomingVoipCall while an incoming call exists, an idle report with an incoming
     * call does not close the screen.
     */
    @Override
    public void onPhoneStateChanged(final EPhoneState aState)
    {
        Log.e(TAG, "Phone state change to: " + aState.name());

        loadPhoneData();

        updateVolumeControlStream();
        if(getPhoneState() == EPhoneState.eIdle)
        {
            Log.d(TAG, "onPhoneStateChanged: phoneState = "+getPhoneState()+" - lockScreen");
            lockScreen();
            finish();
        }
    }

    @Override
    public void OnVQmonServerPostFinished(boolean aSuccess, Exception aEx)
    {
    }

    /**
     * Lets the window show over the keyguard, turn the display on and dismiss a non-secure
     * keyguard; lockScreen reverses all three flags.
     */
    private void unlockScreen()
    {
        Log.d(TAG, "unlockScreen()");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    /**
     * Clears exactly the three flags unlockScreen adds; protected, so subclasses may call it too.
     */
    protected void lockScreen(){
        Log.d(TAG, "lockScreen()");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    /**
     * Toggles FLAG_KEEP_SCREEN_ON; set in onStart and cleared in onStop.
     */
    private void keepScreenOn(boolean on)
    {
        if (on)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

    }

    @Override
    public void OnPowerManagerActivate()
    {
    }

    @Override
    public void OnPowerManagerDeactivate()
    {
    }

    @Override
    public void OnKeyguardEnable()
    {
    }

    @Override
    public void OnKeyguardDisable()
    {
    }

    @Override
    public void onIncomingCallUiNeeded()
    {
    }

    @Override
    public void OnManualHandoff(boolean aIsLteData)
    {
    }

    @Override
    public void OnGoodQualityProven()
    {
    }

    @Override
    public void OnWiredHeadsetStateChanged(boolean isEnabled)
    {
    }

    @Override
    public void OnBluetoothStateChanged(boolean isEnabled)
    {
    }

    @Override
    public void onNoAudioFix(CallData aCallData, EConnType aCurrentConnType)
    {
    }

    /**
     * Subclasses return the listener that receives contact lookups for the active call; returning
     * null skips the lookup.
     */
    protected abstract CallContactLoader.CallContactListener getScreenContactUpdateListener();

    /**
     * Only logs; any screen value other than CALL_SCREEN is reported as VIDEO, and the user flag
     * is not read here.
     */
    public void onCallScreenChanged(int screen, boolean user)
    {
        Log.d(TAG, "Swipe screen changed to: " + (screen == CALL_SCREEN ? "CALL" : "VIDEO"));
    }

    public void onCallScreenCreated(int screen)
    {
        Log.d(TAG, "Swipe screen created: " + (screen == CALL_SCREEN ? "CALL" : "VIDEO"));
    }

    /**
     * Runs on the Handler after each loadPhoneData; this base version only logs the snapshot, and
     * subclasses can override it to refresh their views from the getters.
     */
    protected void onPhoneDataLoaded()
    {
        Log.d(TAG, "========== Phone Data Loaded START ==========");

        // active
        if (mIsConference)
        {
            Log.d(TAG, "Phone is in conference");
            if(mCallsInConference != null)
            {
                Log.d(TAG, "Conference calls: " + mCallsInConference.size());
            }
            else
            {
                Log.w(TAG, "Conference calls do not exist!");
            }
        }
        else if(getActiveCall() == null)
        {
            Log.d(TAG, "Phone has no active calls");
        }
        else if (mIncomingCall != null)
        {
            // An incoming call is also the active call at this point, so the active call's URI is
            // the caller's.
            Log.d(TAG, "Phone has an incoming call from: " + getActiveCall().getRemoteUri());
        }
        else
        {
            Log.d(TAG, "Phone is active with call: " + getActiveCall().getRemoteUri());
            Log.d(TAG, "Active call is in state: " + getCallState());
        }

        // other
        if(getOtherCall() == null)
        {
            Log.d(TAG, "Phone does not have the other call");
        }
        else
        {
            Log.d(TAG, "Phone has the other call: " + getOtherCall().getRemoteUri());
        }

        // state
        Log.d(TAG, "Phone is in state: " + getPhoneState().name());

        // locally held calls
        Log.d(TAG, "Phone has " + (mHeldCalls == null ? 0 : mHeldCalls.size()) + " locally held calls.");

        Log.d(TAG, "========== Phone Data Loaded END ==========");
    }

    /**
     * Saves the current stream only the first time, so repeated in-call updates don't overwrite
     * the original with STREAM_VOICE_CALL.
     */
    private void setVolumeControlStreamForVoiceCall()
    {
        if (-1 == mSavedVolumeStreamControl)
        {
            mSavedVolumeStreamControl = getVolumeControlStream();
        }
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    /**
     * Restores and resets the value to -1 so the next call saves the stream again.
     */
    private void restoreVolumeControlStream()
    {
        if (-1 != mSavedVolumeStreamControl)
        {
            setVolumeControlStream(mSavedVolumeStreamControl);
            mSavedVolumeStreamControl = -1;
        }
    }

    /**
     * Reads the controller directly, not the snapshot. In call, it forces voice-call volume, and
     * with no calls it restores the saved stream. Any other state, such as ringing with calls
     * present, leaves the stream as it is.
     */
    private void updateVolumeControlStream()
    {
        if (EPhoneState.eInCall == Controllers.get().phone.getPhoneState())
        {
            setVolumeControlStreamForVoiceCall();
        }
        else if (0 == Controllers.get().phone.getCallCount())
        {
            restoreVolumeControlStream();
        }
    }

    @Override
    public void onPoorNetworkQuality(boolean aState)
    {

    }

    /**
     * Formats whole seconds: under 3600 as mm:ss, otherwise as hh:mm:ss, each field zero-padded to
     * two digits. Example: 125 gives 02:05 and 3725 gives 01:02:05; hours above 99 print with more
     * digits.
     */
    @NonNull
    private String getTimeString(long aCallTimerMs)
    {
        StringBuilder result = new StringBuilder();
        if (aCallTimerMs < 60 * 60)
        {
            result.append(aCallTimerMs / 60 < 10 ? "0" + aCallTimerMs / 60 : aCallTimerMs / 60);
            result.append(":");
            result.append(aCallTimerMs % 60 < 10 ? "0" + aCallTimerMs % 60 : aCallTimerMs % 60);
        }
        else
        {
            result.append(aCallTimerMs / 3600 < 10 ? "0" + aCallTimerMs / 3600 : aCallTimerMs / 3600);
            result.append(":");
            result.append((aCallTimerMs / 60) % 60 < 10 ? "0" + (aCallTimerMs / 60) % 60 : (aCallTimerMs / 60) % 60);
            result.append(":");
            result.append(aCallTimerMs % 60 < 10 ? "0" + aCallTimerMs % 60 : aCallTimerMs % 60);
        }
        return result.toString();
    }

    /**
     * Routes results by request code, and an empty grant array, as when the request is
     * interrupted, is ignored. Camera results go to PhoneHolder and the video controller, and a
     * microphone grant unmutes and notifies. Recording starts only when every permission in the
     * request is granted, and a contacts grant restarts the lookup.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(grantResults.length == 0){
            // do nothing
        }else{
            switch (requestCode){
                case GlobalConstants.CP_PERMISSION_CAMERA: // camera
                    PhoneHolder.get().onRequestPermissionsResult(requestCode, permissions, grantResults);
                    // Only the first result is checked for the camera request.
                    Controllers.get().video.cameraPermissionResult(grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    break;

                case GlobalConstants.CP_PERMISSION_CALL_MICROPHONE: // microphone
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        Controllers.get().phone.setMicrophoneMute(false);
                        onMicrophoneMuteChanged();
                    }
                    break;

                case GlobalConstants.CP_PERMISSION_RECORD_AUDIO_FROM_OTHER: // start call recording
                case GlobalConstants.CP_PERMISSION_RECORD_AUDIO_CALL_COMMAND: // start call recording from remote debug
                    // rcStr is the text sent back to a remote debug request; it becomes the
                    // failure text if any permission was denied.
                    String rcStr = "Call recording started.\n";
                    boolean hasfull = true;
                    for(int grant : grantResults){
                        if(grant != PackageManager.PERMISSION_GRANTED){
                            hasfull = false;
                            break;
                        }
                    }

                    if(hasfull)
                    {
                        Controllers.get().phone.turnOnCallRecording(GlobalConstants.CALL_RECORDING_WITH_PERMISSION);
                        // Collaboration is told about recording only when it reports itself
                        // available.
                        if(Controllers.get().collaboration.isAvailable()){
                            Controllers.get().collaboration.setRecordingCall(true);
                        }
                    }
                    else
                    {
                        CustomToast t = CustomToast.makeCustText(AbstractCallActivity.this, R.string.tAudioRecordPermissionMissingText, Toast.LENGTH_LONG);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();
                        rcStr = "Call recording failed - no permission.\n";
                    }

                    // Send response to debug request
                    if(requestCode == GlobalConstants.CP_PERMISSION_RECORD_AUDIO_CALL_COMMAND)
                    {
                        // Only the remote-debug request code sends a response; a failed send is
                        // caught so the permission handling still completes.
                        try
                        {
                            Controllers.get().remoteDebug.sendResponse(rcStr);
                        }
                        catch (RemoteDebugException e)
                        {
                            // nothing to do in case of failed send
                        }
                    }

                    break;

                case GlobalConstants.CP_PERMISSION_CALL_CONTACT: // contacts
                    // A contacts grant restarts the lookup that loadPhoneData skipped while
                    // READ_CONTACTS was missing.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        updateContactData();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only the camera request is handled: declining the explanation dialog reports the camera
     * permission as denied to the video controller, and other codes are ignored.
     */
    @Override
    public void onExplanationDialogResult(int requestCode, boolean postOk)
    {
        switch (requestCode)
        {
            case GlobalConstants.CP_PERMISSION_CAMERA: // camera
                if (!postOk)
                {
                    Controllers.get().video.cameraPermissionResult(false);
                }
                break;
        }
    }

    /**
     * Either requests the permission with this activity as callback, or, when requestPermission is
     * false, shows the missing-permission alert instead.
     */
    @Override
    public void onPermissionRequest(String permission, int requestCode, String description, boolean requestPermission)
    {
        if (requestPermission)
        {
            PermissionHandler.requestPermission(this,
                    permission, requestCode,
                    description,
                    this);
        }
        else
        {
            PermissionHandler.showMissingPermissionAlert(this, permission, description);
        }
    }

}
