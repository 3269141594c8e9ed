/*
 * Runs a remote debugging session in which the device signs in to a help desk server over HTTP,
 * opens a WebSocket using the session cookie it gets back, and runs text commands the server
 * sends. start() launches authentication on a background thread, and a successful login hands the
 * JSESSIONID cookie to startWebSocket(). onConnect() sends an "init" request, and each incoming
 * message is matched to a registered command and run on its own thread. Status changes are
 * recorded in mCurrentConnectionStatus and pushed to observers on the main thread. While a console
 * is attached, phone, recording and network-quality events are streamed back as plain-text
 * responses.
 */
package com.lanvino.common.controller.remotedebug;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents.EPhoneState;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.remotedebug.command.AppCommand;
import com.lanvino.common.controller.remotedebug.command.CallCommand;
import com.lanvino.common.controller.remotedebug.command.ConfigCommand;
import com.lanvino.common.controller.remotedebug.command.InitCommand;
import com.lanvino.common.controller.remotedebug.command.LogCommand;
import com.lanvino.common.controller.remotedebug.command.PingCommand;
import com.lanvino.common.controller.remotedebug.command.RemoteDebugCommand;
import com.lanvino.common.controller.remotedebug.command.SnapshotCommand;
import com.lanvino.common.controller.remotedebug.command.SystemCommand;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.http.v2.CpcHttpConnection;
import com.codebutler.android_websockets.WebSocketClient;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Controller that owns the debug socket and its command list, and listens to the socket, the
 * phone, settings and provisioning login.
 */
public class RemoteDebugController extends RCtrlBase<IRemoteDebugCtrlObserver, IRemoteDebugCtrlActions> implements IRemoteDebugCtrlActions, WebSocketClient.Listener, IPhoneCtrlObserver, ISettingsObserver, IProvisioningCtrlObserver {
    /**
     * Disconnect reason that onDisconnect reports as DISCONNECTED_REMOTELY instead of
     * DISCONNECTED.
     */
    public static final String REMOTE_DISCONNECT = "remote_disconnect";
    private static final String TAG = RemoteDebugController.class.getSimpleName();
    private static final int SECOND = 1000;
    private static final String JSESSIONID_KEY = "JSESSIONID";
    private static final String INIT_COMMAND = "init";
    private Context mContext;
    private IController mController;
    private ISettingsCtrlActions mSettingsController;
    private Timer mConnectionTimer;
    private WebSocketClient mSocket;
    /**
     * Stops start() from launching a second authentication, and also acts as a cancel flag:
     * reset() clears it while a request is in flight, and httpAuthentication() then drops the
     * response.
     */
    private boolean mOngoingHttpAuthentication;
    private EHdaConnectionStatus mCurrentConnectionStatus = EHdaConnectionStatus.DISCONNECTED;
    /**
     * Checked in insertion order by getCommand(), so the order set up in initialize() decides
     * which command wins when more than one matches.
     */
    private final List<RemoteDebugCommand> mCommands = new ArrayList<RemoteDebugCommand>();
    private final NetworkObserver mNetworkObserver = new NetworkObserver();
    /**
     * Set by onConnect() and cleared by onDisconnect(), onError() and reset(); it says whether the
     * socket session is open.
     */
    private boolean mConnected;
    private boolean mPoorNetworkQualityShown;
    private boolean mConnectedToConsole;
    private String mLastReferenceId = "";
    /**
     * Per-call tracking state indexed by the call's position in the phone controller's call list;
     * reset() always refills it with two entries.
     */
    private final ArrayList<RemoteDebugCallData> mRemoteDebugCallDataList = new ArrayList<RemoteDebugCallData>();

    @Override
    public void onStartCtrl(IController ctrl, Context ctx) {
        // The settings observer is attached here, not in initialize(), so it stays attached across
        // every reset() and can re-enable the feature when FeatureRemoteDebug changes.
        this.mController = ctrl;
        this.mContext = ctx;
        this.mSettingsController = mController
                .getSettingsCtrl().getEvents();
        this.mSettingsController.attachObserver(this);
    }

    @Override
    public void onReadyCtrl() {
        initialize();
    }

    @Override
    public void onDestroyCtrl() {
        // Detaches every observer that this controller may have attached, whether or not the
        // feature was enabled.
        this.mSettingsController.detachObserver(this);
        this.mController.getNetworkCtrl().getObservable()
                .detachObserver(mNetworkObserver);
        this.mController.getPhoneCtrl().getObservable().detachObserver(this);
        this.mController.getProvisioningCtrl().getObservable().detachObserver(this);
    }

    private void initialize() {
        Log.d(TAG, "initialize");
        // Resetting first lets initialize() run again after settings or login changes without
        // leaving an old socket, old commands or duplicate observers behind.
        reset();
        if (mSettingsController.getBool(ESetting.FeatureRemoteDebug)) {
            mController.getNetworkCtrl().getObservable()
                    .attachObserver(mNetworkObserver);
            mController.getPhoneCtrl().getObservable().attachObserver(this);
            mController.getProvisioningCtrl().getObservable().attachObserver(this);
            // Every command gets this controller so it can send responses and change the
            // connection status; the registration order below is the match priority.
            mCommands.add(new InitCommand(mController, mContext, this));
            mCommands.add(new PingCommand(mController, mContext, this));
            mCommands.add(new SnapshotCommand(mController, mContext, this));
            mCommands.add(new SystemCommand(mController, mContext, this));
            mCommands.add(new CallCommand(mController, mContext, this));
            mCommands.add(new AppCommand(mController, mContext, this));
            mCommands.add(new LogCommand(mController, mContext, this));
            mCommands.add(new ConfigCommand(mController, mContext, this));
        }
    }

    private void reset() {
        // Observers are detached before anything else so a disabled feature receives no more
        // phone, network or provisioning callbacks.
        mController.getNetworkCtrl().getObservable().detachObserver(mNetworkObserver);
        mController.getPhoneCtrl().getObservable().detachObserver(this);
        mController.getProvisioningCtrl().getObservable().detachObserver(this);
        disconnect();
        mCommands.clear();
        // Going through statusChanged() clears the console flag and tells observers that the
        // session is disconnected.
        statusChanged(new RemoteDebugStatusMessage("", false), EHdaConnectionStatus.DISCONNECTED);
        mOngoingHttpAuthentication = false;
        mConnected = false;
        mPoorNetworkQualityShown = false;
        mConnectedToConsole = false;
        mLastReferenceId = "";
        mRemoteDebugCallDataList.clear();
        // Two fresh call slots, one for each call index that onPhoneStateChanged() may look up.
        mRemoteDebugCallDataList.add(new RemoteDebugCallData());
        mRemoteDebugCallDataList.add(new RemoteDebugCallData());
    }


    /**
     * Builds and serializes a message and writes it to the current socket; any failure, including
     * a socket that was never opened, comes back as a RemoteDebugException carrying the original
     * message text.
     */
    public synchronized void sendMessage(RemoteDebugMessage.Type type, String content, RemoteDebugMessage.Source source, String refId, String user, String key) throws RemoteDebugException {
        RemoteDebugMessage messageToSend = new RemoteDebugMessage(type, content, source, refId, user, key);
        try {
            mSocket.send2(messageToSend.serialize());
        } catch (Exception e) {
            throw new RemoteDebugException(e.getMessage());
        }
    }

    @Override
    public void sendResponse(String content) throws RemoteDebugException {
        sendMessage(RemoteDebugMessage.Type.RESPONSE, content, RemoteDebugMessage.Source.MOBILE_CLIENT, null, null, null);
    }

    /**
     * Same as sendMessage() but sends through the socket's send() and does nothing when no socket
     * exists; all event-driven replies go through here.
     */
    public synchronized void sendMessageNewThread(RemoteDebugMessage.Type type, String content, RemoteDebugMessage.Source source, String refId, String user, String key) throws RemoteDebugException {
        RemoteDebugMessage messageToSend = new RemoteDebugMessage(type, content, source, refId, user, key);
        try {
            if (mSocket != null) {
                mSocket.send(messageToSend.serialize());
            }
        } catch (Exception e) {
            throw new RemoteDebugException(e.getMessage());
        }
    }

    @Override
    public void sendResponseNewThread(String content) throws RemoteDebugException {
        sendMessageNewThread(RemoteDebugMessage.Type.RESPONSE, content, RemoteDebugMessage.Source.MOBILE_CLIENT, null, null, null);
    }

    @Override
    public void sendError(String content) throws RemoteDebugException {
        sendMessage(RemoteDebugMessage.Type.ERROR, content, RemoteDebugMessage.Source.MOBILE_CLIENT, null, null, null);
    }

    @Override
    public void sendPing() throws RemoteDebugException {
        // A ping reply goes out as a RESPONSE message with the content "ping".
        sendResponse("ping");
    }

    @Override
    public synchronized void start() {
        Log.d(TAG, "start");
        if (!mOngoingHttpAuthentication) {
            mCurrentConnectionStatus = EHdaConnectionStatus.CONNECTING;
            mOngoingHttpAuthentication = true;
            Thread httpAuthenticationThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    httpAuthentication();
                }
            }, "httpAuthenticationThread");
            httpAuthenticationThread.start();
        }

    }

    @Override
    public synchronized void disconnect() {
        Log.d(TAG, "disconnect");
        stopWebSocket();
        purgeConnectionTimer();
    }

    @Override
    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Posts the user, SPID and Android device ID as an ISO-8859-1 form query to the configured
     * auth URL with the configured credentials. A 200 response with a JSESSIONID cookie opens the
     * WebSocket; a 200 response without the cookie, a 401 or any other code reports UNAUTHORIZED,
     * and an exception reports ERROR.
     */
    private void httpAuthentication() {
        CpcHttpConnection connection = null;
        try {
            Log.d(TAG, "Attempting HTTP authentication");
            String remoteDebugAuthUrl = mSettingsController.getStr(ESetting.RemoteDebugAuthUrl);
            String remoteDebugAuthUser = mSettingsController.getStr(ESetting.RemoteDebugAuthUser);
            String remoteDebugAuthPassword = mSettingsController.getStr(ESetting.RemoteDebugAuthPassword);
            // The setting is in seconds, for example 30 becomes 30000 ms for the request timeout.
            int authTimeout = mSettingsController.getInt(ESetting.RemoteDebugAuthTimeout) * SECOND;
            String userAgent = LocalString.getBrandedString(mSettingsController.getStr(ESetting.HttpUserAgent));

            String query;
            HashMap<String, String> paramsMap = new HashMap<String, String>(3);
            paramsMap.put("user", mSettingsController.getStr(ESetting.ProvisioningUsername));
            paramsMap.put("spid", mSettingsController.getStr(ESetting.ProvisioningSPID));
            paramsMap.put("device", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));

            query = HttpBasicUtility.getQuery(paramsMap, "ISO-8859-1");

            URL url = new URL(remoteDebugAuthUrl);
            connection = Factories.getHttpClientFactory().newHttpConnection(url);
            connection = HttpBasicUtility.handleHttpAuthentication(connection, remoteDebugAuthUser,
                    remoteDebugAuthPassword, "POST", authTimeout, userAgent, false, true, query);

            int responseCode = connection.getResponseCode();

            // If reset() cleared the flag while the request was running, the result is ignored so
            // that a disabled feature does not reconnect.
            if (!mOngoingHttpAuthentication) {
                Log.d(TAG, "HTTP authentication was canceled");
                return;
            }

            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    String jsessionId = "";
                    // The first cookie named JSESSIONID is taken, and its value becomes the
                    // session identifier for the socket handshake.
                    for (CpcHttpConnection.CpcCookie cookie : connection.getCookies()) {
                        if (cookie.getName().equals(JSESSIONID_KEY)) {
                            jsessionId = cookie.getValue();
                            break;
                        }
                    }
                    if (!TextUtils.isEmpty(jsessionId)) {
                        startWebSocket(jsessionId);
                    } else {
                        Log.w(TAG, "JSESSIONID not found.");
                        fireOnStatusChanged(new RemoteDebugStatusMessage(Utils.getResourceString("tRemoteDebugUnauthorized"), false), EHdaConnectionStatus.UNAUTHORIZED);
                    }
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    Log.i(TAG, "Received response code Unauthorized");
                    fireOnStatusChanged(new RemoteDebugStatusMessage(Utils.getResourceString("tRemoteDebugUnauthorized"), false), EHdaConnectionStatus.UNAUTHORIZED);
                    break;
                default:
                    Log.i(TAG, "Received response code " + responseCode);
                    // Any other status is shown to the user as its code plus reason phrase, for
                    // example "403 Forbidden", still under UNAUTHORIZED.
                    fireOnStatusChanged(new RemoteDebugStatusMessage(responseCode + " " + connection.getResponseMessage(), false), EHdaConnectionStatus.UNAUTHORIZED);
            }
        } catch (Exception e) {
            Log.e(TAG, "An error has occurred during Help Desk Assistant HTTP authentication. "
                    + Utils.getFormattedStackTraceString(e), e);
            fireOnStatusChanged(new RemoteDebugStatusMessage(e.getMessage(), false), EHdaConnectionStatus.ERROR);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Cleared after the finally block, so a new start() is accepted only after this attempt
        // has fully finished.
        mOngoingHttpAuthentication = false;
    }

    private void startWebSocket(String jsessionId) {
        Log.d(TAG, "Starting Web Socket");
        // Drops any earlier socket and connection timer so only one socket is ever live.
        disconnect();
        String remoteDebugUrl = mSettingsController.getStr(ESetting.RemoteDebugUrl);

        HashMap<String, String> extraHeaders = new HashMap<String, String>(1);
        // Authenticates the socket handshake by sending the HTTP session as a header of the form
        // "JSESSIONID=<value>".
        extraHeaders.put("Cookie", JSESSIONID_KEY + "=" + jsessionId);
        mSocket = new WebSocketClient(URI.create(remoteDebugUrl), this, extraHeaders);
        mSocket.connect();
    }

    private void stopWebSocket() {
        Log.d(TAG, "Stop Web Socket");
        if (mSocket != null) {
            mSocket.disconnect();
            mSocket = null;
        }
    }

    /**
     * Returns the first registered command whose check() accepts the message, or null when the
     * content is null or empty or nothing matches. The same command instance serves every matching
     * message.
     */
    private RemoteDebugCommand getCommand(RemoteDebugMessage messageReceived) {
        if (!TextUtils.isEmpty(messageReceived.getContent())) {
            for (RemoteDebugCommand command : mCommands) {
                if (command.check(messageReceived)) {
                    Log.d(TAG, "Received command: " + messageReceived.getContent());
                    return command;
                }
            }
        }
        return null;
    }

    @Override
    public void startConnectionTimer(int connectionTimeout) {
        mConnectionTimer = new Timer();
        mConnectionTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        stopWebSocket();
                        fireOnStatusChanged(new RemoteDebugStatusMessage(Utils.getResourceString("tRemoteDebugDisconnected"), false), EHdaConnectionStatus.DISCONNECTED);
                    }
                }, connectionTimeout * SECOND);
    }

    private void purgeConnectionTimer() {
        if (mConnectionTimer != null) {
            mConnectionTimer.cancel();
            mConnectionTimer.purge();
            mConnectionTimer = null;
        }
    }

    @Override
    public void statusChanged(RemoteDebugStatusMessage remoteDebugStatusMessage, EHdaConnectionStatus status) {
        switch (status) {
            case CONNECTED_TO_CONSOLE:
                setConnectedToConsole(true);
                break;
            default:
                if (status != EHdaConnectionStatus.UNDEFINED) {
                    setConnectedToConsole(false);
                }
                break;
        }
        fireOnStatusChanged(remoteDebugStatusMessage, status);
    }

    private void fireOnStatusChanged(final RemoteDebugStatusMessage remoteDebugStatusMessage, final EHdaConnectionStatus status) {
        // The current status is recorded at once on the calling thread, so
        // getCurrentConnectionStatus() reflects it before observers on the main thread are
        // notified.
        mCurrentConnectionStatus = status;
        Threading.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                notifyObserver(new INotificationAction<IRemoteDebugCtrlObserver>() {
                    @Override
                    public void execute(IRemoteDebugCtrlObserver observer) {
                        observer.onStatusChanged(remoteDebugStatusMessage, status);
                    }
                });
            }
        });
    }

    @Override
    public void appExit() {
        fireOnAppExit();
    }

    private void fireOnAppExit() {
        Threading.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                notifyObserver(new INotificationAction<IRemoteDebugCtrlObserver>() {
                    @Override
                    public void execute(IRemoteDebugCtrlObserver observer) {
                        observer.onAppExit();
                    }
                });
            }
        });
    }

    @Override
    public void logSettingsToLog() {
        fireOnLogSettingsToLog();
    }

    /**
     * Unlike the status and app-exit notifications, this notifies observers directly on the
     * calling thread.
     */
    private void fireOnLogSettingsToLog() {
        notifyObserver(new INotificationAction<IRemoteDebugCtrlObserver>() {
            @Override
            public void execute(IRemoteDebugCtrlObserver observer) {
                observer.onLogSettingsToLog();
            }
        });
    }

    @Override
    public IRemoteDebugCtrlActions getEvents() {
        return this;
    }

    @Override
    public void onConnect() {
        Log.d(TAG, "Connected!");
        mConnected = true;
        mPoorNetworkQualityShown = false;
        try {
            String provisioningUsername = mSettingsController.getStr(ESetting.ProvisioningUsername);
            sendMessage(RemoteDebugMessage.Type.REQUEST, INIT_COMMAND, RemoteDebugMessage.Source.MOBILE_CLIENT, null, provisioningUsername, null);
        } catch (Exception e) {
            Log.wtf(TAG, "", e);
        }
    }

    @Override
    public void onMessage(final String message) {

        Thread commandThread;
        try {
            final RemoteDebugMessage messageReceived = RemoteDebugMessage.deserialize(message);
            RemoteDebugCommand command = getCommand(messageReceived);

            if (command != null) {
                commandThread = new Thread(command);
            } else {
                commandThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendResponse("No such command: " + messageReceived.getContent() + "\n");
                        } catch (RemoteDebugException e) {
                            Log.w(TAG, "", e);
                        }
                    }
                }, "commandThread");
                Log.w(TAG, String.format("Unrecognized message received %s", message));
            }
        } catch (final RemoteDebugException e) {
            commandThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendError(e.getMessage());
                    } catch (RemoteDebugException ex) {
                        Log.w(TAG, "", ex);
                    }
                }
            });
            Log.w(TAG, "", e);
        }
        // The name set here replaces any name given when the thread was created.
        commandThread.setName("RmtDebugThread");
        commandThread.start();
    }

    @Override
    public void onMessage(byte[] data) {
        // Binary frames are only logged, as the hex form of a signed BigInteger, so a first byte
        // of 0x80 or more prints with a leading minus sign.
        Log.d(TAG, String.format("Got binary message! %s", new BigInteger(data).toString(16)));
    }

    @Override
    public void onDisconnect(int code, String reason) {
        Log.d(TAG, String.format("Disconnected! Code: %d Reason: %s", code, reason));
        // A reference ID belongs to one session, so it is cleared on every disconnect.
        setLastReferenceId("");
        // Observers hear about the disconnect only once, the first time after an open session;
        // later disconnect callbacks only log.
        if (mConnected) {
            mConnected = false;
            EHdaConnectionStatus status = EHdaConnectionStatus.DISCONNECTED;
            if (REMOTE_DISCONNECT.equals(reason)) {
                status = EHdaConnectionStatus.DISCONNECTED_REMOTELY;
            }
            statusChanged(new RemoteDebugStatusMessage(Utils.getResourceString("tRemoteDebugDisconnected"), false), status);
        }
        mPoorNetworkQualityShown = false;
    }

    @Override
    public void onError(Exception exception) {
        Log.w(TAG, "", exception);
        // The error is reported before teardown, so observers get the exception text, and the
        // later disconnect() adds no extra status event.
        fireOnStatusChanged(new RemoteDebugStatusMessage(exception.getMessage(), false), EHdaConnectionStatus.ERROR);
        disconnect();
        mConnected = false;
        mPoorNetworkQualityShown = false;
    }

    @Override
    public void onSendLogSuccess(String refCode) {
        try {
            sendResponseNewThread("Log received with refId: " + refCode);
        } catch (RemoteDebugException e) {
            Log.w(TAG, "", e);
        }
    }

    @Override
    public void onSendLogFailed() {
        onSendLogFailed(null);
    }

    @Override
    public void onSendLogFailed(String message) {
        // A null or empty failure message is replaced by the localized generic failure text.
        String s = TextUtils.isEmpty(message) ? Utils.getResourceString("msgSendingLogFailure") : message;
        try {
            sendResponseNewThread(s);
        } catch (RemoteDebugException e) {
            Log.w(TAG, "", e);
        }
    }

    @Override
    public void onSendLogCanceled() {
        Log.d(TAG, "Send log cancelled");
        try {
            sendResponseNewThread(Utils.getResourceString("msgSendingLogCancelled"));
        } catch (RemoteDebugException e) {
            Log.w(TAG, "", e);
        }
    }

    @Override
    public void onSendLogArchiveCreated() {

    }

    @Override
    public void onSendLogArchiveCreationFailed() {

    }

    @Override
    public void OnDisplayMessage(String aMessage) { }

    @Override
    public void onPhoneStateChanged(EPhoneState newPhoneState) {
        // Call progress is streamed only while the session is open and a console is attached.
        if (isConnected() && isConnectedToConsole()) {
            String output = null;

            IPhoneCtrlEvents phoneEvents = 
                    mController.getPhoneCtrl().getEvents();
            ArrayList<CallData> callList = phoneEvents.getCallListCopy();

            // Each call at index i updates the tracking slot at the same index. If several calls
            // produce a status, the last one wins, so at most one response is sent per phone state
            // change. For example, call 0 giving "Call started" and call 1 giving nothing sends
            // "Call started".
            for (int i = 0; i < callList.size(); i++) {
                RemoteDebugCallData remoteDebugCallData = mRemoteDebugCallDataList.get(i);
                remoteDebugCallData.update(callList.get(i), newPhoneState);
                String status = remoteDebugCallData.getStatus();
                if (!TextUtils.isEmpty(status)) {
                    output = status;
                }
            }
            if (output != null) {
                try {
                    sendResponseNewThread(output);
                } catch (RemoteDebugException e) {
                    Log.w(TAG, "", e);
                }
            }
        }
    }

    @Override
    public void OnUIEventCallback(int type, Object[] params) {
        // event type 2 reports the call recording state
        if (isConnected() && isConnectedToConsole()
                && type == 2) {
            boolean recordingOn = false;
            // Null params report "recording stopped"; otherwise the first element is read as the
            // Boolean recording flag.
            if (params != null && (Boolean) params[0]) {
                recordingOn = true;
            }
            try {
                sendResponseNewThread(recordingOn ? "\nrecording in progress" : "\nrecording stopped");
            } catch (RemoteDebugException e) {
                Log.w(TAG, "", e);
            }
        }
    }

    @Override
    public void OnPktLossInfo(int aLossRatio) { }

    @Override
    public void OnNewCommLog(ICommLog aCommLog) { }

    @Override
    public void OnMissedCall() { }

    @Override
    public void OnGoodQualityProven() { }

    @Override
    public void onNoAudioFix(CallData callData,
                             INetworkCtrlObserver.EConnType ntkType) { }

    @Override
    public void OnPowerManagerActivate() { }

    @Override
    public void OnPowerManagerDeactivate() { }

    @Override
    public void OnKeyguardEnable() { }

    @Override
    public void OnKeyguardDisable() { }

    @Override
    public void onIncomingCallUiNeeded() { }

    @Override
    public void OnManualHandoff(boolean cellMode) { }

    @Override
    public void OnWiredHeadsetStateChanged(boolean newState) { }

    @Override
    public void OnBluetoothStateChanged(boolean newState) { }

    @Override
    public void onPoorNetworkQuality(boolean poor) {
        if (isConnected() && isConnectedToConsole()) {
            try {
                if (!mPoorNetworkQualityShown && poor) {
                    sendResponse("poor-network-quality true");
                    mPoorNetworkQualityShown = true;
                } else if (mPoorNetworkQualityShown && !poor) {
                    sendResponse("poor-network-quality false");
                    mPoorNetworkQualityShown = false;
                }
            } catch (RemoteDebugException e) {
                Log.w(TAG, "", e);
            }
        }
    }

    @Override
    public void onCallQualityChanged(int quality) { }

    @Override
    public void OnCallDataUpdated(CallData callData) { }

    @Override
    public void OnNativeCallTerminated() { }

    @Override
    public void OnVQmonAlert(int type, int state, int value, String report) { }

    @Override
    public void OnVQmonServerPostFinished(boolean done, Exception e) { }

    @Override
    public void onMicrophoneMuteChanged() { }

    @Override
    public void onForceCallUi() { }

    @Override
    public void onRecordFileDeleted() { }

    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings) {
        // Toggling the feature rebuilds everything through initialize(): it always disconnects,
        // and it reattaches observers and commands only if the feature is now enabled.
        if (changedSettings.contains(ESetting.FeatureRemoteDebug)) {
            initialize();
        }
    }

    public boolean isConnectedToConsole() {
        return mConnectedToConsole;
    }

    @Override
    public void setConnectedToConsole(boolean connectedToConsole) {
        this.mConnectedToConsole = connectedToConsole;
    }

    @Override
    public EHdaConnectionStatus getCurrentConnectionStatus() {
        return mCurrentConnectionStatus;
    }

    @Override
    public void setLastReferenceId(String referenceId) {
        mLastReferenceId = referenceId;
    }

    @Override
    public String getLastReferenceId() {
        return mLastReferenceId;
    }

    @Override
    public void onProvisioningLoginStateChanged(EProvisioningLoginState loginState) {
        // Logging in or out resets the session, since the auth query carries the provisioning user
        // and SPID.
        if (loginState == EProvisioningLoginState.LoggedIn || loginState == EProvisioningLoginState.LoggedOut) {
            initialize();
        }
    }

    @Override
    public void onProvisioningError(ProvisioningError error) { }

    /**
     * Keeps the last phone state seen for one call and computes, from the latest update, which
     * single human-readable status line that update warrants, if any.
     */
    private static class RemoteDebugCallData {
        private boolean mPhoneStateChanged;
        private boolean mCallStateChanged;
        private boolean mOnLocalHold;
        private boolean mOnRemoteHold;
        private boolean mIsVideo;
        private boolean mIsLocalHoldSwitched;
        private boolean mIsRemoteHoldSwitched;
        private EPhoneState mPrevPhoneState;
        private EPhoneState mNewPhoneState;
        private ECallStates mPrevCallState;
        private ECallStates mNewCallState;

        public void update(CallData call, EPhoneState newPhoneState) {
            if (call != null) {
                // The phone state is shifted from the previous update, while both call states come
                // from the CallData itself. On the first update the previous phone state is null,
                // so it counts as changed.
                mPrevPhoneState = mNewPhoneState;
                mNewPhoneState = newPhoneState;

                mPrevCallState = call.getPrevCallState();
                mNewCallState = call.getCallState();

                mIsVideo = call.isVideoLocalInited();

                // A local hold switch is a direct move between CONFIRMED and ON_HOLD in either
                // direction.
                mIsLocalHoldSwitched = (mPrevCallState == ECallStates.STATE_CONFIRMED && mNewCallState == ECallStates.STATE_ON_HOLD)
                        || (mPrevCallState == ECallStates.STATE_ON_HOLD && mNewCallState == ECallStates.STATE_CONFIRMED);

                // This must be computed before mOnRemoteHold is overwritten on the next line,
                // since it compares the stored value against the new one.
                mIsRemoteHoldSwitched = mOnRemoteHold != call.getRemoteHold();

                mOnRemoteHold = call.getRemoteHold();
                mOnLocalHold = mNewCallState == ECallStates.STATE_ON_HOLD;

                mCallStateChanged = mPrevCallState != mNewCallState;

                // A null call leaves every field as it was, so getStatus() then repeats the
                // previous answer.
                mPhoneStateChanged = mPrevPhoneState == mNewPhoneState ? false : true;
            }
        }

        /**
         * Checked in priority order: DISCONNECTED gives "Call Finished", CONFIRMED or ON_HOLD give
         * hold or start messages, an incoming VoIP phone state with EARLY or INCOMING gives
         * "Incoming call", and CALLING gives "Call status Dialing". Any other case returns null.
         */
        public String getStatus() {
            String status = null;
            if (mNewCallState == ECallStates.STATE_DISCONNECTED) {
                status = "Call Finished\n";
            } else if (mNewCallState == ECallStates.STATE_CONFIRMED || mNewCallState == ECallStates.STATE_ON_HOLD) {
                // A call-state change wins over a remote-hold change. For example, CONFIRMED to
                // ON_HOLD gives "on local hold", and ON_HOLD to CONFIRMED gives "Call taken off
                // hold".
                if (mCallStateChanged) {
                    if (mIsLocalHoldSwitched) {
                        if (mOnLocalHold) {
                            status = "on local hold\n";
                        } else {
                            status = "Call taken off hold\n";
                        }
                    } else if (mPhoneStateChanged) {
                        if (mIsVideo) {
                            status = "Video call started\n";
                        } else {
                            status = "Call started\n";
                        }
                    }

                } else if (mIsRemoteHoldSwitched) {
                    if (mOnRemoteHold) {
                        status = "on remote hold\n";
                    } else {
                        status = "Call taken off hold\n";
                    }
                }
            } else if (mNewPhoneState == IPhoneCtrlEvents.EPhoneState.eIncomingVoipCall && (mNewCallState == ECallStates.STATE_EARLY
                    || mNewCallState == ECallStates.STATE_INCOMING)) {
                // Requires both the call state and the phone state to have changed, so a repeated
                // update for the same ringing call stays silent.
                if (mCallStateChanged && mPhoneStateChanged) {
                    status = "Incoming call\n";
                }
            } else if (mNewCallState == ECallStates.STATE_CALLING) {
                status = "Call status Dialing\n";
            }
            return status;
        }
    }

    /**
     * Watches data connectivity for the controller; only a loss of data connection affects the
     * session.
     */
    private class NetworkObserver implements INetworkCtrlObserver {

        @Override
        public void onDataConnected(EConnType connType) {
            Log.d(TAG, "Network [" + connType.getName() + "]  connected");
        }

        @Override
        public void onDataDisconnected() {
            Log.d(TAG, "Network disconnected");
            // Reports DISCONNECTED, which also clears the console flag, even if no session was
            // open. The socket is closed only when a session is marked connected.
            RemoteDebugController.this.statusChanged(new RemoteDebugStatusMessage("", false), EHdaConnectionStatus.DISCONNECTED);
            if (RemoteDebugController.this.isConnected()) {
                RemoteDebugController.this.disconnect();
            }
        }

        @Override
        public void onConnectionLost(String connType) {
            Log.d(TAG, "Network [" + connType + "] connection lost");

        }
    }
}
