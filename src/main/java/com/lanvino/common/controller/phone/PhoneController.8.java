package com.lanvino.common.controller.phone;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.SoundManager;
import com.lanvino.common.tapi.ITAPICallSession;
import com.lanvino.common.tapi.ITAPICallSession.ECallStatus;
import com.lanvino.common.tapi.ITAPISessionObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import java.util.List;

public class PhoneController extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> implements IPhoneCtrlEvents,
        IPhoneCtrlCallStat, ICallStateObserver, ITAPISessionObserver, ILogObserver,
        ICallManagerObserver, ISettingsObserver, INetworkCtrlObserver, IVideoCtrlObserver {

    private final String LOG_TAG = PhoneController.class.getSimpleName();

    private ISettingsCtrlActions mSettings;
    private IAccountsCtrlActions mAccounts;
    private CallManager mCallManager;
    private ITAPICallSession mTapiCallSession;
    private Context mContext;
    private SoundManager mSoundManager;
    private ITAPICallSession.ECallStatus prevCallStatus;
    private boolean mPushToCell;
    private boolean mPushedToVoIP;
    private boolean mWaitingNative;
    private boolean mWaitingNativeIncoming;
    private boolean mRestoreDevice;
    private Thread mStartTimerForPriDialerThread;
    private boolean mWiredHeadset;
    private boolean mBluetoothConnected;
    private boolean mNativeCallRinging;
    private boolean mNativeCallInProgress;
    private boolean mTemporaryPushToCell;
    /**
     * Static, so a pending number is shared by all instances of this class.
     */
    private static String mCleanNumberToBeCalledWithNativeDialer;
    private int mGenbandSpecificCall;
    private EPhoneAudioOutput mPhoneAudioOutput;
    private List<CallData> mCalls;

    @Override
    public void incomingVoipCallDeclined(int callId) {
        Log.d(LOG_TAG, "incomingVoipCallDeclined()");
        stopRingtone();
        mCallManager.hangupCallBusy(callId);
    }

    @Override
    public boolean isWiredHeadsetOn() {
        // When the sound manager and the last value given to setWiredHeadsetConnected disagree,
        // the stored value wins. The result therefore always equals mWiredHeadset, and the sound
        // manager only triggers the log line.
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

    @Override
    public void setPhoneAudioOutput(EPhoneAudioOutput phoneAudioOutput) {
        // The speakerphone mode of the active call is set before the output is stored and routed.
        if (getActiveCall() != null) getActiveCall().setSpeakerphoneMode(phoneAudioOutput == EPhoneAudioOutput.eSpeakerPhone);
        mPhoneAudioOutput = phoneAudioOutput;
        mSoundManager.setAudioOutput(mPhoneAudioOutput);
    }

    @Override
    public void setPhoneAudioOutputVariable(EPhoneAudioOutput phoneAudioOutput) {
        // Stores the value only; neither the active call nor audio routing changes.
        mPhoneAudioOutput = phoneAudioOutput;
    }

    /**
     * Priority order is Bluetooth, then wired headset, then speaker on tablets, then the earpiece.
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

    @Override
    public void dialNative() {
        // Null or empty means no native dial is pending.
        if (!TextUtils.isEmpty(mCleanNumberToBeCalledWithNativeDialer))
            dialNative(mCleanNumberToBeCalledWithNativeDialer, mTemporaryPushToCell);
    }

    @Override
    public void dialNative(String number, boolean pushToCell) {

        // The number is stored before the permission check, so a refused dial can be retried later
        // through dialNative() with the same push-to-cell choice.
        mCleanNumberToBeCalledWithNativeDialer = number;
        mTemporaryPushToCell = pushToCell;

        // On devices without telephony the permission check is skipped.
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

            // mWaitingNative is set only for a push to cell. The next native off-hook in
            // OnTAPICallStatusChanged, or the next OnNativeIncomingCall, turns it into
            // mPushToCell.
            mWaitingNative = pushToCell;
            mTapiCallSession.DialCall(number);
            displayMessage("");
            // Cleared only after a dial is attempted, so dialNative() cannot place the same call
            // twice.
            mCleanNumberToBeCalledWithNativeDialer = "";
        } else {
            // Without the permission the stored number is kept for a later dialNative().
            PermissionHandler.notify("android.permission.CALL_PHONE",
                    106, Utils.getResourceString("tCallPhonePermMissingExpl"), true);
        }
    }

    @Override
    public boolean isPushedToCell() {
        return mPushToCell;
    }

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
                // Direction 1 is the value this class treats as an incoming call. Ordinal 1 marks
                // a redirect and ordinal 0 marks voicemail, so reordering ECallDispositionMode
                // changes both flags and the mode sent to callDisposition.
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
            // A successful redirect sends the call to the native side, so the next native off-hook
            // or incoming call is treated as push to cell.
            if (callDisposition && dispositionMode.ordinal() == 1) {
                mWaitingNative = true;
            }
        }
        // False when there is no primary account or the disposition call fails; the call data
        // flags above are already set either way.
        return callDisposition;
    }

    @Override
    public boolean isCallModeAvailable() {
        // Wi-Fi always allows calls. On cellular the primary account needs a calling mode above 0,
        // 3G allowed, and either VoIP or the call grabber enabled. For example, mode 2, 3G on,
        // VoIP off and grabber on gives true. With no primary account the defaults give false.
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

    private boolean dialCSNumber(boolean pushToCell) {
        boolean result = false;
        if (isNativeCallInProgress()) {
            Log.w(LOG_TAG, "Native call is in progress. Can not complete dialCSNumber.");
        } else {
            Account primAcc = mAccounts.getPrimaryAccount();
            // A circuit-switched call needs no native call in progress and a registered primary
            // account.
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

    @Override
    public String callGrabber(String nick, boolean voip) {
        boolean result;
        mPushedToVoIP = false;
        Account primAcc = mAccounts.getAccount(nick);
        // Returns null on success, otherwise an error text.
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
            // When VoIP cannot be used, the fallback cellular number is dialed only if cell
            // service is available.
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

    @Override
    public boolean isDataConnectionAvailable() {
        INetworkCtrlObserver.EConnType con_type = getConnectionStatus();
        // Because | binds tighter than &&, the null check guards all three comparisons. The result
        // is true only for Wi-Fi or either cellular type.
        return (con_type != null && con_type.equals(INetworkCtrlObserver.EConnType.Wifi)
                | con_type.equals(INetworkCtrlObserver.EConnType.CellHighSpeed)
                | con_type.equals(INetworkCtrlObserver.EConnType.CellLowSpeed));
    }

    @Override
    public String pushToVoip(String nickname) {
        return pushToVoIP(nickname);
    }

    @Override
    public int getGenbandSpecificCallCode() {
        return mGenbandSpecificCall;
    }

    @Override
    public void OnTAPICallStatusChanged(ITAPICallSession aCall) {
        ECallStatus lCallStatus = aCall.GetCallStatus();

        Log.d(LOG_TAG, "NativePhone state changed1 - now="
                + lCallStatus.toString() + " prev=" + prevCallStatus + " "
                + getWiredHeadsetIsPlugged() + " - " + mCalls.size());

        if (lCallStatus == ECallStatus.EStatusOffHook) {
            mNativeCallRinging = false;
            if (mStartTimerForPriDialerThread != null && mStartTimerForPriDialerThread.isAlive()) {
                Log.d(LOG_TAG,"Interrupting timer thread");
                try {
                mStartTimerForPriDialerThread.interrupt();
                // Waits at most 3 ms. The caught exception means this thread was interrupted, not
                // the timer thread.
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

        // Finds the first incoming VoIP call still being set up. Its presence decides whether the
        // VoIP ringtone stops or restarts and whether the call waiting tone plays.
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
        if (lCallStatus == ECallStatus.EStatusRinging) {
            mNativeCallRinging = true;
            // The native ringtone is muted only when VoIP calls exist.
            if (mCalls.size() > 0) {
                mSoundManager.muteNativeRingtoneForWiredHeadset();
            }
            if(incomingCallData != null) {
                Log.d(LOG_TAG, "Stopping ringtone and call waiting tone for incoming voip call");
                stopRingtone();
            }
        } else if (lCallStatus == ECallStatus.EStatusIdle) {
            mNativeCallRinging = false;
            if(incomingCallData != null) {
                fireOnIncomingCallUiNeeded();
                Log.d(LOG_TAG, "Starting ringtone for incoming voip call");
                playRingtone(incomingCallData.getRemoteUser());
            }
        }
        // The waiting tone is always stopped first. It is replayed only while the native phone
        // rings with VoIP calls present and no incoming VoIP call is still ringing.
        stopCallWaitingTone();
        if (lCallStatus == ECallStatus.EStatusRinging
                && mCalls.isEmpty() == false
                && !stopTone) {
            playCallWaitingTone();
        }

        // Only three transitions reach the in-progress logic below: Idle to a non-idle,
        // non-ringing state, Ringing to a non-idle, non-ringing state, and any other previous
        // state (including the first event, when prevCallStatus is null) to Idle. Every other
        // transition records the new status and returns. So a native call that rings and goes back
        // to idle never holds or resumes VoIP calls.
        if (prevCallStatus == ECallStatus.EStatusIdle) {
            if (lCallStatus == ECallStatus.EStatusRinging) {
                Log.d(LOG_TAG, "NativePhone state changed1.1");
                prevCallStatus = lCallStatus;
                return;
            } else if (lCallStatus == ECallStatus.EStatusIdle) {
                Log.d(LOG_TAG, "NativePhone state changed1.2");
                prevCallStatus = lCallStatus;
                return;
            }
            Log.d(LOG_TAG, "NativePhone state changed1.3");
        } else if (prevCallStatus == ECallStatus.EStatusRinging) {
            if (lCallStatus == ECallStatus.EStatusRinging) {
                Log.d(LOG_TAG, "NativePhone state changed1.4");
                mSoundManager.unmuteNativeRingtone();
                prevCallStatus = lCallStatus;
                return;
            } else if (lCallStatus == ECallStatus.EStatusIdle) {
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

        } else if (lCallStatus == ECallStatus.EStatusRinging) {
            Log.d(LOG_TAG, "NativePhone state changed1.7");
            prevCallStatus = lCallStatus;
            return;
        } else if (lCallStatus == ECallStatus.EStatusIdle) {
            Log.d(LOG_TAG, "NativePhone state changed1.8");
        } else {
            Log.d(LOG_TAG, "NativePhone state changed1.9");
            prevCallStatus = lCallStatus;
            return;
        }
        prevCallStatus = lCallStatus;

        boolean lbOldValueInProgress = mNativeCallInProgress;
        // With FeatureHldCallOnlyWhenNativeCncted, only an answered native call counts as in
        // progress. Otherwise any non-idle status counts, including ringing.
        if (mSettings.getBool(ESetting.FeatureHldCallOnlyWhenNativeCncted)) {
            mNativeCallInProgress = (lCallStatus == ECallStatus.EStatusOffHook);
        } else {
            mNativeCallInProgress = (lCallStatus != ECallStatus.EStatusIdle);
        }

        if (mNativeCallInProgress) {
            Log.d(LOG_TAG, "NativePhone state changed3 - " + lCallStatus.toString());
            if (mWaitingNative && lCallStatus == ECallStatus.EStatusOffHook) {
                mWaitingNative = false;
                mPushToCell = true;
            }

            // VoIP calls still setting up are ended. Incoming ones get a busy reply unless
            // AllowIncomingCallDuringNativeCall is set, and outgoing ones are cancelled. Phone
            // state resets once per ended call.
            for (CallData tCallData : mCalls) {
                if (tCallData.getCallState() == ECallStates.STATE_INCOMING
                        || ECallStates.STATE_EARLY == tCallData.getCallState()
                        || ECallStates.STATE_CALLING == tCallData.getCallState()) {
                    if(tCallData.getDirection() == 1) {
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
            mSoundManager.unmuteNativeRingtone();
            stopCallWaitingTone();
            if (mRestoreDevice) {
                Log.d(LOG_TAG, "Restoring Audio after the native call");
                // The stored output is re-applied only when no VoIP call remains. The restore flag
                // clears either way.
                if (mCalls.size() == 0) {
                    setPhoneAudioOutput(mPhoneAudioOutput);
                }
                mRestoreDevice = false;
            }
        }
        // Holding or resuming runs only when the in-progress flag actually flips. While pushed to
        // cell, VoIP calls are left untouched, and the push-to-cell flag is cleared only when the
        // native call returns to idle.
        if (lbOldValueInProgress != mNativeCallInProgress) {
            if (mPushToCell) {
                if (lCallStatus == ECallStatus.EStatusIdle) {
                    mPushToCell = false;
                }
            } else if (!mCalls.isEmpty()) {
                if (mNativeCallInProgress) {
                    for (CallData tCallData : mCalls) {
                        // hold call
                        if (tCallData.getOnHold() == false && tCallData.getCallState() == ECallStates.STATE_CONFIRMED) {
                            Log.d(LOG_TAG, "Incoming native call answered, holding active voip call");
                            // The microphone mute state is saved before holding so it can be
                            // restored when the native call ends.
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
                                // This blocks the status callback thread for 200 ms for each
                                // active, not-held VoIP call.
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

    @Override
    public void OnNativeIncomingCall(ITAPICallSession aIncomingCall) {
        Log.d(LOG_TAG, "OnNativeIncomingCall(" + aIncomingCall.GetRemotePartyAddress() + ")");

        // A pending native incoming marker is promoted to mWaitingNative and consumed at once, so
        // either flag marks push to cell. Both flags end up false.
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

}
