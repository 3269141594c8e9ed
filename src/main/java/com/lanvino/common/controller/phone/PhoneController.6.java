package com.lanvino.common.controller.phone;
import android.content.Context;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.SoundManager;
import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.tapi.ITAPISessionObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Central call controller: it keeps the list of live calls (mCalls), reacts to call-manager events
 * such as idle(), and carries out user actions like hangup, hold/resume, transfer, conference and
 * DTMF on the call manager.
 */
public class PhoneController extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents>
        implements IPhoneCtrlEvents, IPhoneCtrlCallStat, ICallStateObserver, ITAPISessionObserver,
        ILogObserver, ICallManagerObserver, ISettingsObserver, INetworkCtrlObserver, IVideoCtrlObserver {

    private final String LOG_TAG = PhoneController.class.getSimpleName();

    private int MAX_CALLS;
    /**
     * Holds one slot per call. A free slot is -1 and a used slot holds a call id. The loops run
     * 0..MAX_CALLS-1, so the array length must be at least MAX_CALLS.
     */
    private int[] audioFixIgnoreCallIds;

    private IController mController;

    private EPhoneState mPhoneState;

    private boolean mRestoreDevice;

    private SoundManager mSoundManager;

    private Context mContext;

    private CallManager mCallManager;

    private ISettingsCtrlActions mSettings;
    private IAccountsCtrlActions mAccounts;

    private List<CallData> mCalls;
    private boolean mNativeCallInProgress;

    private String lNormalizedNumber;

    private boolean mWaitingNativeIncoming;
    private Thread waitNativeThread;

    private EPhoneAudioOutput mPhoneAudioOutput;

    private BriaError mBriaError;

    private Presence preCallsPresence;
    private boolean mReady;

    /**
     * Set only by copyLastCallData(). It stays null when no disconnected call was found.
     */
    CallData mCDLastCall;

    private ActiveCallStats mCurrentCallStats;
    PowerManager.WakeLock incomingCallWakeLock;

    /**
     * Called when a call ends. It finishes stats and logging for that call, drops it from mCalls,
     * then sets the phone state from the calls that remain.
     */
    @Override
    public void idle(int callId) {
        Log.d(LOG_TAG, "Idle(" + callId + ")");
        cancelGenbandSpecificCall();
        // Call quality feedback only runs for the active call, and only in debug builds or with
        // the eAndroidMarket base license.
        if (null != mCurrentCallStats && callId == mCurrentCallStats.getID()
                && (ClientConfig.get().isDebugMode() || LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eAndroidMarket)) {
            processCallQualityAction();
        }
        boolean removeCall = false;
        boolean incomingCallEndedBeforeAnswered = false;
        if (callId >= 0) {
            synchronized (mCalls) {
                for (CallData tCallData : mCalls) {
                    if (callId == tCallData.getCallId()) {
                        CallData lCallData = tCallData;
                        if (null != mCurrentCallStats && callId == mCurrentCallStats.getID()) {
                            sendVqMonReport(lCallData);
                        }
                        // Duplicate call entries are not logged, so one call does not create two
                        // history entries.
                        if (!lCallData.getDuplicate())
                            writeCallLog(lCallData);
                        if (null != mCurrentCallStats && mCurrentCallStats.getID() == lCallData.getCallId()) {
                            processNoAudio(lCallData);
                        }
                        // Frees the slot that hangup(callId, true) may have taken for this call,
                        // so a later call can reuse it.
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
                            Presence presence = ((IPresenceCtrlEvents) mController.getPresenceCtrl().getEvents()).getPresence();
                            // The saved presence comes back only if the status is still "on the
                            // phone" with no real note. A status the user changed during the call
                            // is kept.
                            if (null != presence && presence.getStatus() == Presence.EPresenceStatus.eOnThePhone && TextUtils.isEmpty(presence.getRealPresenceNote())) {
                                Presence oldPres = lCallData.getPreCallPresence();
                                if (null != oldPres && oldPres.getStatus() != Presence.EPresenceStatus.eOnThePhone
                                        && mCalls.size() > 1) {
                                    ((IPresenceCtrlEvents) mController.getPresenceCtrl().getEvents()).updatePresence(oldPres, false);
                                } else if (null != preCallsPresence && mCalls.size() == 1) {
                                    ((IPresenceCtrlEvents) mController.getPresenceCtrl().getEvents()).updatePresence(preCallsPresence, false);
                                    // Cleared so the saved pre-call presence is applied once only.
                                    preCallsPresence = null;
                                }
                            }
                        }

                        removeCall = true;
                        // Direction 1 is incoming (see the state checks below). An answer
                        // timestamp below 1 means the call was never answered.
                        if (lCallData.getDirection() == 1 && lCallData.getCallAnswerTimestamp() < 1) {
                            incomingCallEndedBeforeAnswered = true;
                        }
                        collectAnalyticsData(lCallData);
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
            // Removal happens here, after the loop over mCalls has ended. Removing inside the
            // for-each would throw ConcurrentModificationException.
            removeCall(callId, null);
            Log.d(LOG_TAG, "Removed call, mCalls size =" + mCalls.size());
        }
        // Cleared after removal so the checks above could still find the active call's stats.
        if (null != mCurrentCallStats && callId == mCurrentCallStats.getID()) {
            Log.d(LOG_TAG, "Active call disconnected");
            mCurrentCallStats = null;
        }
        if (mCalls.size() > 0) {
            boolean phoneStateSet = false;
            synchronized (mCalls) {
                for (CallData tCallData : mCalls) {
                    // If another call is still ringing, early or dialing, the state follows that
                    // call instead of "in call". When more than one matches, the last one in the
                    // list wins.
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
                        // Only a call that the ended call force-held is resumed. It is also
                        // skipped while a different call is the active one.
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
            // No calls left. The audio output goes back to default unless mRestoreDevice is set.
            if (!mRestoreDevice) {
                setDefaultAudioOutput();
            }
            resetPhoneState(EPhoneState.eIdle); // switch phone state to "idle"
            ((IAccountsCtrlActions)mController.getAccountsCtrl().getEvents()).updateBatterySaverStatus();
            // Unmuted here so the next call does not start muted.
            setMicrophoneMute(false);
            fireOnPowerManagerDeactivate();
            // The incoming-call wake lock is released here only on this device model.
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
        // Runs on every idle event, even when callId was not found or was negative.
        releaseDtmdGenerator();
    }

    /**
     * Picks the first call in STATE_DISCONNECTED from a snapshot. If none is found, mCDLastCall is
     * left null.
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

    @Override
    public CallData getLastCall() {
        return mCDLastCall;
    }

    @Override
    @NonNull
    public ArrayList<CallData> getCallListCopy() {
        // Never null. The list is new, but its elements are the live CallData objects, so changing
        // them affects the real calls.
        ArrayList<CallData> copy = new ArrayList<>();
        copy.addAll(mCalls);
        return copy;
    }

    @Override
    public int getCallCount() {
        return mCalls.size();
    }

    @Override
    public ArrayList<CallData> getCallsForAccount(String nickname) {
        // Calls with an empty account nickname never match. A null nickname returns an empty list.
        ArrayList<CallData> result = new ArrayList<>();
        for (CallData cdata : mCalls) {
            String accNickname = cdata.getAccountNickname();
            if (!TextUtils.isEmpty(accNickname) && accNickname.equals(nickname))
                result.add(cdata);
        }
        return result;
    }

    @Override
    public CallData getCall(int callId) {
        for (CallData data : mCalls)
            if (data.getCallId() == callId)
                return data;
        // Not found returns null, so callers must check the result.
        Log.w(LOG_TAG, "getCall - Could not find call for callId: " + callId);
        return null;
    }


    /**
     * Removes a call without the phone state, presence, audio or wake-lock handling that idle()
     * does.
     */
    @Override
    public void cleanupQuietly(int callId) {
        Log.d(LOG_TAG, "cleanupQuietly " + callId);
        synchronized (mCalls) {
            // Removal goes to this clone so the for-each over mCalls is not disturbed. mCalls is
            // replaced only if something was removed.
            List<CallData> tempList = shallowCloneList(mCalls);
            try {
                for (CallData tCallData : mCalls) {
                    if (callId == tCallData.getCallId()) {
                        CallData lCallData = tCallData;
                        // Unlike idle(), this logs the call even if it is marked duplicate.
                        writeCallLog(lCallData);

                        // remove the call
                        removeCall(callId, tempList);
                        Log.d(LOG_TAG, "Removed call quietly, mCalls size =" + mCalls.size());
                    }
                }
            } catch (Exception e) {
                // Any error is logged and swallowed, so the list swap below still runs.
                Log.e(LOG_TAG, "CallData error " + e);
            }
            if (tempList.size() != mCalls.size())
                mCalls = shallowCloneList(tempList);
        }
    }

    @Override
    public void resetPhoneState(EPhoneState aNewState) {
        // The field is set right away on the caller's thread. The posted runnable reads
        // mPhoneState when it runs, so it reports the latest state, not necessarily aNewState.
        mPhoneState = aNewState;
        Threading.executeOnMainThreadWithRemoveCallbacks(new Runnable() {
            @Override
            public void run() {
                fireOnPhoneStateChanged(mPhoneState);
            }
        });
    }

    @Override
    public void conference() {
        Log.d(LOG_TAG, "conference");
        // Recording on each call is paused before the media is merged.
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

    @Override
    public void serverConference(final int callId1, final int callId2) {
        // Guards against a second setup while one is still in progress.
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
            // A false return from the call manager is the only failure the user is told about.
            // Later failures only reach the listener, which just logs.
            if (!mCallManager.connectServerConference(callId1, callId2, conferenceListener))
                Toast.makeText(mContext, Utils.getResourceString("tConferenceNotPossible"), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean hangup(int callId) {
        Log.d(LOG_TAG, "hangup() " + callId);
        // Stats are finished before the hangup request is sent.
        if (null != mCurrentCallStats && mCurrentCallStats.getID() == callId) {
            mCurrentCallStats.finish();
        }
        mCallManager.hangupCall(callId);
        //When user hangs up a call, and flag FeatureAutoRsmHldCallAfter2ndEnd is set to true, as a result, resume the other of the two calls.
        boolean autoResume = mSettings.getBool(ESetting.FeatureAutoRsmHldCallAfter2ndEnd);
        // The call being hung up is still in mCalls, since it leaves only in idle(), so a count of
        // 2 means one other call. If neither call is on hold, index 1 is resumed.
        if (autoResume && mCalls.size() == 2) {
            if (mCalls.get(0).getOnHold()) {
                resume(mCalls.get(0).getCallId());
            } else {
                resume(mCalls.get(1).getCallId());
            }
        }
        // Always true, whatever the call manager does.
        return true;
    }

    @Override
    public boolean hangup(int callId, boolean ignoreCallStatsFeedback) {
        if (ignoreCallStatsFeedback) {
            // If all MAX_CALLS slots are taken, the id is not recorded and the hangup still goes
            // ahead.
            for (int i = 0; i < MAX_CALLS; i++) {
                if (audioFixIgnoreCallIds[i] == -1) {
                    audioFixIgnoreCallIds[i] = callId;
                    break;
                }
            }
        }
        return hangup(callId);
    }

    @Override
    public boolean hangupAll() {
        Log.d(LOG_TAG, "hangupAll()");
        // Does nothing before the controller is ready, yet still returns true.
        if (mReady) {
            mCallManager.hangupAllCalls();
        }
        return true;
    }

    @Override
    public boolean resume(final int callId)
    {
        Log.d(LOG_TAG, "resume() " + callId);
        // Refuses when there are no calls or a native call is in progress. The return value
        // reports the request, not whether the resume succeeded.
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
                    // Only a 200 result reapplies the chosen audio output. A null event counts as
                    // failure.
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
     * Blind transfer: the call is put on hold first (unless already held), then transferred to a
     * URI built from calleeInfo. calleeInfo must not be null.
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
            // If several accounts share the nickname, the last match wins.
            for (Iterator<Account> i = lAccountList.iterator(); i.hasNext(); ) {
                Account lAccount = i.next();
                if (nickname.equals(lAccount.getStr(EAccSetting.Nickname))) {
                    lOutboundAccount = lAccount;
                }
            }
        }

        //if that all failed, use the primary
        if (lOutboundAccount == null) {
            // An unknown nickname falls back to the primary account. With no primary account, the
            // error goes to mBriaError and nothing is transferred.
            Log.w(LOG_TAG, "Unable to retrieve account info " + nickname);
            lOutboundAccount = mAccounts.getPrimaryAccount();
            if (lOutboundAccount == null) {
                Log.e(LOG_TAG, "Primary account not found!");
                mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100, Utils.getResourceString("tNoActiveAccount"));
                return;
            }
        }

        String lOutUri;
        // This local hides the field of the same name, so the field is not updated here.
        String lNormalizedNumber;
        // Input with '@' is used as a URI, with "sip:" added if it is missing, and skips the dial
        // plan.
        if (calleeInfo.contains("@")) {
            //If an '@' sign is present then the user has a URI
            Log.d(LOG_TAG, "Transferring to URI " + calleeInfo);
            if (calleeInfo.startsWith("sip:")) {
                lOutUri = calleeInfo;
            } else {
                lOutUri = "sip:" + calleeInfo;
            }
        } else {
            // An empty string has no '@' and lands here. The check also protects charAt(0) below.
            if (TextUtils.isEmpty(calleeInfo)) {
                Log.e(LOG_TAG, "Transfer Error");
                return;
            }
            Character lChar = calleeInfo.charAt(0);
            // Input starting with a letter is used as is. Otherwise it is cleaned and run through
            // the account's dial plan.
            if (Character.isLetter(lChar)) {
                //If first char is a letter, use whole field
                lNormalizedNumber = calleeInfo;
            } else {
                //If first char is not a letter, clean up the sip address
                String lDialledNumber = Validator.cleanSipUri(calleeInfo);
                //Perform a dial plan transform if necessary.
                lNormalizedNumber = applyDialPlan(lDialledNumber, lOutboundAccount);
            }

            // Example: if the dial plan leaves 5551234 unchanged, domain d with TelUri on gives
            // "sip:5551234@d;user=phone".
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
                        // A non-200 result resumes the held call and resets the transfer status. A
                        // null event does neither.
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
        // The flag is set before the hold, and the transfer listener clears it when the transfer
        // completes.
        CallData call = getCall(callId);
        if (null != call) {
            call.setBlindTransferInited(true);
        }
        // A call already on hold, or not found, skips the hold and goes straight to the transfer
        // step with a null event.
        if (null != call && !call.getOnHold()) {
            mCallManager.hold(callId, listener);
        } else {
            listener.featureCompleted(null);
        }

        if (pushToCell) {
            //wait a while for the incoming native call notification to come in
            mWaitingNativeIncoming = true;
            // The previous waiting thread is interrupted so only the latest timer stays running.
            if (waitNativeThread != null) {
                waitNativeThread.interrupt();
            }
            waitNativeThread = null;
            waitNativeThread = new Thread("WaitNativeThread") {
                @Override
                public void run() {
                    try {
                        // The wait is 20000 ms, so the flag stays set for about 20 s.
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
     * Attended transfer: callId1 is transferred so that it replaces callId2. The listener only
     * logs.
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

    @Override
    public void splitConference() {
        Log.d(LOG_TAG, "splitConference");

        // Takes every call in mCalls, not just conference members, for the recording check.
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

    @Override
    public void sendDtmf(int callId, String aDigits) {
        Account acc = null;
        // RFC is used when the call, its account or the account's DTMF type cannot be found. If
        // several calls share the id, the last one decides.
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
}
