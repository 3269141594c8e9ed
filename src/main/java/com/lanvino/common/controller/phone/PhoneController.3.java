package com.lanvino.common.controller.phone;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallData.ECallType;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.tapi.ITAPISessionObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.http.v2.CpcHttpConnection;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PhoneController extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> implements IPhoneCtrlEvents,
        IPhoneCtrlCallStat, ICallStateObserver, ITAPISessionObserver, ILogObserver, ICallManagerObserver, ISettingsObserver,
        INetworkCtrlObserver, IVideoCtrlObserver {
    private ArrayList<DialingPauseBean> dialingPauseBeans;
    /**
     * Everything from the first comma of the last dial string passed to arrangePauses, or "" when
     * it had none.
     */
    private String pausesString;
    private final String LOG_TAG = PhoneController.class.getSimpleName();
    private Context mContext;
    private IAccountsCtrlActions mAccounts;
    private ISettingsCtrlActions mSettings;
    private BriaError mBriaError;
    /**
     * Static and shared by all instances. It must be set before the one-argument
     * directCallToNativeDialer is used.
     */
    private static String mCleanNumberToBeCalledWithNativeDialer = null;
    /**
     * Holds the engaged Genband mode (2, 100 or 101), and -1 once the cancel timer has run.
     */
    private int mGenbandSpecificCall;
    private Timer mGenbandSpecificCallTimer;
    private Thread mStartTimerForPriDialerThread = null;
    private IController mController;

    private void asyncPostToServer(final String report) {

        AsyncTask<String, Void, Pair<Boolean, Exception>> srvPoster = new AsyncTask<String, Void, Pair<Boolean, Exception>>() {

            @Override
            protected Pair<Boolean, Exception> doInBackground(String... params) {
                CpcHttpConnection connection = null;

                try {
                    String postUrl = mSettings.getStr(ESetting.VQmonFeedbackPostUrl);
                    String username = mSettings.getStr(ESetting.VQmonFeedbackUsername);
                    String password = mSettings.getStr(ESetting.VQmonFeedbackPassword);
                    // Sized for the two query parameters.
                    HashMap<String, String> paramsMap = new HashMap<String, String>(2);
                    paramsMap.put("user", mSettings.getStr(ESetting.ProvisioningUsername));
                    paramsMap.put("device", Utils.getHashedDeviceId());
                    String query = HttpBasicUtility.getQuery(paramsMap);

                    URL url = new URL(postUrl + "?" + query);

                    boolean authorization = true;
                    String authorizationRequest = "";
                    // This loop always runs exactly twice. The first request goes out without an
                    // authorization header and is used only to build one from its response. The
                    // second request repeats the same POST with that header and then breaks. The
                    // report body is written again on each pass because every pass opens a new
                    // connection.
                    while (true) {
                        // reinit the connection
                        if (connection != null) {
                            connection.disconnect();
                        }
                        connection = Factories.getHttpClientFactory().newHttpConnection(url);
                        connection.setRequestMethod("POST");
                        if (!TextUtils.isEmpty(authorizationRequest)) {
                            connection.setRequestProperty("authorization", authorizationRequest);
                        }

                        // The report goes in the POST body. execute always passes one argument,
                        // though it may be null.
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
                    // True means only that no exception was thrown. The HTTP status of the second
                    // request is logged, not checked.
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
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

            @Override
            protected void onPostExecute(Pair<Boolean, Exception> result) {
                super.onPostExecute(result);

                fireOnVQmonServerPostFinished(result.first, result.second);
            }
        };

        srvPoster.execute(report);
    }

    /**
     * A 404 still forces the call UI even when the call id is unknown.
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
     * callingMode -1 lets genbandSpecificCall pick the mode from the connection type.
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

    @Override
    public boolean callIntercom(String aContact, String aNickname, ECallType aType) {
        return call(aContact, aNickname, null, false, false, aType, false);
    }

    @Override
    public boolean grabCall(String aContact, String aNickname) {
        return call(aContact, aNickname, null, false, true, ECallType.Generic, false);
    }

    @Override
    public boolean callVideo(String aContact, String aNickname) {
        return call(aContact, aNickname, null, true, false, ECallType.Generic, false);
    }

    @Override
    public boolean callVideo(String aContact, String aNickname, String aContactDisplayName) {
        return call(aContact, aNickname, aContactDisplayName, true, false, ECallType.Generic, false);
    }

    @Override
    public boolean prefixCall(String aContact, String aNickname, String aContactDisplayName) {
        return call(aContact, aNickname, aContactDisplayName, false, false, ECallType.Generic, true);
    }

    /**
     * Replaces any pending timer thread. Join waits only 3 ms, so the old thread may still be
     * finishing when the new one starts.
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

        Runnable runnable = new Runnable() {
            public void run() {
                Log.d(LOG_TAG, "startTimerForPriDialer started");
                try {
                    // An interrupt during this sleep lands in the catch below, so the alias is
                    // left unchanged.
                    Thread.sleep(60 * 1000);
                    Log.d(LOG_TAG, "startTimerForPriDialer after 1 minute. resume it");

                    // restore the main activity alias to its default enabled state
                    PackageManager pm = mContext.getPackageManager();
                    // The tablet app registers its alias under a different class name.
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
     * Splits a dial string at commas into the number to call and the DTMF groups to send after it.
     * Each comma is one second of pause, and consecutive commas add up. For "123,,45,6",
     * pausesString becomes ",,45,6", the groups are (2 s, "45") and (1 s, "6"), and "123" is
     * returned. String.split drops trailing empty parts, so trailing commas add no pause.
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

        // For "," split returns an empty array, so fall back to the input. For ",45" the result is
        // "" with one group (1 s, "45").
        return (callingStringParts != null && callingStringParts.length != 0) ? callingStringParts[0]
                : callingString;
    }

    /**
     * Sends the groups in order on a new thread. Each wait is counted from the previous send. The
     * loop keeps iterating the list it started with, because arrangePauses assigns a new list
     * rather than changing the old one.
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
     * True for the call grabber URI, the Meet Me URI, that URI followed by "QS", or the
     * push-to-VoIP number. False when Genband is off or the primary account is missing or
     * unregistered. A null address means the active call's remote user, and with no active call
     * the result is false.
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
                        int lenMMC = lMmcSipUri.length();
                        int lenRA = remoteAddress.length();
                        // E.g. URI "mm" with address "mmQS" matches. "mmQSX" does not.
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
     * Same checks as genbandQSfeature without the Meet Me cases.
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
     * Return codes: 0 means Genband did not take the call and a regular call should proceed. 1
     * means the call was handled or intentionally not placed. -1 means failure, usually with
     * mBriaError set.
     */
    private int genbandSpecificCall(Account primaryAccount, String aContact, String aNickname,
            String aContactDisplayName, boolean offerVideo, boolean isGrabCall,
            boolean isPrefixCall, int callingMode) {

        if (primaryAccount == null) {
            mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100,
                    Utils.getResourceString("tNoActiveAccount"));
        }

        // Android Genband requirements
        if (mSettings.genbandEnabled()) {
            EConnType conType = ((INetworkCtrlEvents)mController.getNetworkCtrl().getEvents()).getConnectionStatus();
            // Any status other than the two cellular types is treated as Wi-Fi.
            if (conType != EConnType.CellLowSpeed && conType != EConnType.CellHighSpeed) {
                // this is Wifi
                Log.d(LOG_TAG,"This is wifi.");
                // With Wi-Fi calling mode disabled, this returns 0 before the registration check,
                // so a regular call goes ahead.
                if (primaryAccount != null && !primaryAccount.getBool(EAccSetting.GenbandAccEnableWifiCM)) {
                    // calling mode is not enabled, but this is wifi. simply bypass
                    Log.d(LOG_TAG,"wifi calling mode not enabled");
                    return 0;
                }
            }


            if (primaryAccount == null ||
                    (!primaryAccount.getAccountStatus().isRegistered())) {
                Log.w(LOG_TAG, Utils.getResourceString("tThereIsNoActiveAccount"));
                mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100,
                        Utils.getResourceString("tThereIsNoActiveAccount"));
                return -1;
            }

            // -1 means the caller chose no mode. The mode is then read from the account, using the
            // mobile-data or the Wi-Fi setting to match the connection.
            if (callingMode == -1) {
                if (conType == EConnType.CellLowSpeed || conType == EConnType.CellHighSpeed) {
                    callingMode = primaryAccount.getInt(EAccSetting.GenbandMobileDataCallingMode);
                } else {
                    callingMode = primaryAccount.getInt(EAccSetting.GenbandAccWifiCallingMode);
                }
            }
            switch (callingMode) {
                // No call is placed. Returning 1 stops the regular call too, and only a toast is
                // shown. Toast.makeText needs a thread with a Looper.
                case 0:
                    String preMsg = Utils.getResourceString("tPhoneTabCallFailed") + " ";
                    String msg = preMsg + "(" + Utils.getResourceString("tMobileDataCallingMode") +
                            " - " + Utils.getResourceString("tNone") + ")";
                    Toast.makeText(mContext,msg,Toast.LENGTH_LONG).show();
                    return 1;
                // mGenbandSpecificCall is not touched here, so the timer check below decides the
                // result.
                case 1: // return and use regular call
                    break;
                case 2:
                    if (!placeCsCall(aContact)) {
                        mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100,
                                Utils.getResourceString("tCircuitSwitchCallFailed"));
                        return -1;
                    }
                    mGenbandSpecificCall = 2;
                    break;
                case 100:
                    if (primaryAccount.getBool(EAccSetting.GenbandAccEnableSingleStageDialing)) {
                        // A failure here returns -1 without setting mBriaError.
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
                // Hands the call back to the UI as event 1. The receiver depends on the order of
                // this array.
                case 200:
                    Object[] objs = new Object[]{aContact, aNickname, aContactDisplayName, offerVideo, isGrabCall, isPrefixCall};
                    fireEventBackToUI(1, objs);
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
        return 0;
    }

    /**
     * Builds the Meet Me target, e.g. "conf@dom;accesscode=123;chairpin=9". Without an access
     * code, neither parameter is added. Without a PIN, ";chairpin" is added with no value. Returns
     * "" when the account is null or the conference URI is empty.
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
     * Runs on the Timer's thread when scheduled. The marker becomes -1 only if a mode was engaged.
     * The timer is nulled so the next Genband call can create a new one.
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

    public static void setmNumberToBeCalledWithNativeDialer(String number) {
        mCleanNumberToBeCalledWithNativeDialer = number;
    }

    public static void directCallToNativeDialer(Context context) {
        directCallToNativeDialer(context, mCleanNumberToBeCalledWithNativeDialer);
    }

    /**
     * toBeDialed must be non-null. Letters a–z are stripped after lowercasing, while digits,
     * spaces and symbols stay. For example, "+1-800-ABC" dials "+1-800-".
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
        // The context may not be an Activity, and starting an activity from a non-Activity context
        // needs a new task. ACTION_CALL also needs the CALL_PHONE permission.
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(in);
    }

    private boolean call(String aContact, String aNickname, String aContactDisplayName,
            boolean offerVideo, boolean isGrabCall,
            ECallType aAndroidIntercomType, boolean isPrefixCall) {
        return call(aContact, aNickname, aContactDisplayName, offerVideo, isGrabCall,
                aAndroidIntercomType, ECallType.Generic, isPrefixCall, -1);
    }

}
