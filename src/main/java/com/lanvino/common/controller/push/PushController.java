/*
 * Registers the device's SIP accounts with a push server so they can be taken offline while the
 * app is in the background and enabled again later. A one-shot timer, started when the controller
 * starts and whenever the phone goes idle, calls activatePush. For each push-enabled account with
 * no calls, registerToPushServer builds a JSON body carrying the GCM token and posts it from an
 * AsyncTask with retries. On success the account is disabled if the app is still in the background
 * or shutting down; otherwise the push accounts are enabled again. A shutdown path counts accounts
 * down in mNumOfAccounts and notifies observers once every account has been handled, while the
 * static registerWithGCM reaches the running instance through mInstance to obtain and store the
 * GCM token on its own thread.
 */
package com.lanvino.common.controller.push;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.ApplicationState;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.connectivity.IConnectivityEvents;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.provisioning.ProvisioningUtils;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Base64;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.http.v2.CpcHttpConnection;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.iid.InstanceID;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own action interface and observes the phone, provisioning and connectivity
 * controllers, so its fields are read and written from the timer thread, AsyncTask callbacks and
 * the GCM thread.
 */
public class PushController extends RCtrlBase<IPushCtrlObserver, IPushCtrlActions>
        implements IPushCtrlActions,
        IPhoneCtrlObserver,
        IProvisioningCtrlObserver,
        IConnectivityCtrlObserver {

    private static final String LOG_TAG = PushController.class.getSimpleName();
    /**
     * Request code handed to the Play Services error dialog so the calling activity can match the
     * dialog's result.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Scope passed together with the project id to InstanceID.getToken.
     */
    private static final String PUSH_SCOPE = "GCM";
    /**
     * Five posts per account give four waits between them, because no sleep follows the last
     * attempt.
     */
    private static final int MAX_ATTEMPTS = 5;
    /**
     * With the jitter from RANDOM the first wait is 2000 to 2999 ms and then doubles, for example
     * 2400, 4800, 9600 and 19200 ms.
     */
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random RANDOM = new Random();

    /**
     * Set in onStartCtrl so the static registerWithGCM can reach the running controller; while it
     * is null that method returns without doing anything.
     */
    private static PushController mInstance = null;

    private IController mController;
    private ISettingsCtrlActions mSettingsCtrl;
    private IAccountsCtrlActions mAccountsCtrl;
    private IProvisioningCtrlActions mProvisioningCtrl;
    /**
     * Thread running the GCM token loop, kept so onDataConnected can interrupt its backoff sleep.
     */
    Thread mRegisterGCMThread = null;

    /**
     * Daemon timer scheduled for a single run; startPushTimer cancels any pending one before
     * creating the next.
     */
    private java.util.Timer mPushTimer;
    private List<Account> mSipAccounts;
    /**
     * Token sent to the push server, loaded from settings at start and replaced by
     * saveGcmRegistrationId; when it is null or empty, doRegistration fails without posting.
     */
    private String gcmRegistrationId;
    private int gcmRegisteredVersion;
    /**
     * Copied into every registration body as applicationId.
     */
    private String mApiKey = "";
    /**
     * Starts true, so a timer that fires before any setIsBackground call still registers.
     */
    private boolean mIsBackground = true;
    /**
     * Set by prepareAppShutdown and cleared by enableAccounts or registerToPushServer(false);
     * while set, successful registrations disable their account and finished tasks count down
     * toward the shutdown notification.
     */
    private boolean mDoShutdown = false;
    /**
     * Successful registrations minus unregistrations, never decremented below zero and reset to
     * zero when shutdown begins.
     */
    private int mNumOfRegisteredAccounts;
    /**
     * Accounts still waiting for a result during shutdown; each account handled by
     * registerToPushServer decrements it once, either right away when it has calls or in
     * onPostExecute.
     */
    private int mNumOfAccounts;
    /**
     * Together with requestType, this records an enableAccounts request made before provisioning
     * was logged in; onProvisioningLoginStateChanged replays it and disableAccount drops it.
     */
    private boolean needToEnableAccounts = false;
    private String requestType = null;


    // - IController methods - - - - - - - - - - - - - - - - - - - - -

    @Override
    public void onStartCtrl(IController aCtrlr, Context aContext) {
        Log.i(LOG_TAG, "PushController.onStartCtrl");

        // Publishes this instance for registerWithGCM; before this line runs, that method returns
        // early.
        mInstance = this;

        mController = aCtrlr;
        mSettingsCtrl = aCtrlr.getSettingsCtrl().getEvents();
        mAccountsCtrl = aCtrlr.getAccountsCtrl().getEvents();
        mProvisioningCtrl = aCtrlr.getProvisioningCtrl().getEvents();
        // The token and API key are read before the timer can fire, since doRegistration and
        // buildJsonRegistrationObject use these fields.
        gcmRegistrationId = mSettingsCtrl.getStr(ESetting.GcmRegistrationId);
        mSipAccounts = new ArrayList<Account>();
        mApiKey = mSettingsCtrl.getStr(ESetting.PushGcmApiKey);

        if (mSettingsCtrl.getBool(ESetting.FeaturePush)) {
            // First activation 10 seconds after start; activatePush decides at that point whether
            // to register.
            startPushTimer(10000);
        }

        // Observers are attached last, once all fields the callbacks read have been set.
        mController.getPhoneCtrl().getObservable().attachObserver(this);
        mController.getProvisioningCtrl().getObservable().attachObserver(this);
        mController.getNetworkCtrl().getEvents().getConnectivityCtrl()
                .getObservable().attachObserver(this);
    }

    @Override
    public void onReadyCtrl() { }

    @Override
    public void onDestroyCtrl() {
        // Detaches the same three observers attached in onStartCtrl.
        mController.getPhoneCtrl().getObservable().detachObserver(this);
        mController.getProvisioningCtrl().getObservable().detachObserver(this);
        mController.getNetworkCtrl().getEvents().getConnectivityCtrl().getObservable().detachObserver(this);
    }

    @Override
    public IPushCtrlActions getEvents() {
        // The controller is its own action interface.
        return this;
    }

    /**
     * Runs from PushTimerTask on the timer thread. Registration goes ahead unless shutdown is in
     * progress, and only when either ApplicationState or mIsBackground reports background; both
     * must report foreground for it to be skipped.
     */
    private void activatePush() {

        if (mDoShutdown) {
            Log.d(LOG_TAG, "App is in shutdown mode");
        } else if (ApplicationState.get().isBackground() || mIsBackground) {
            registerToPushServer(true); // for now we will pass TRUE
        } else {
            Log.d(LOG_TAG, "Not activating push since the app is not in the background");
        }
    }

    /**
     * Each account gets its own AsyncTask and the method does not wait for them, so results arrive
     * in any order. Clearing mDoShutdown on an unregister keeps later results from disabling
     * accounts or firing the shutdown notification.
     */
    @Override
    public void registerToPushServer(boolean register) {

        if (!register) {
            mDoShutdown = false;
        }

        Log.d(LOG_TAG, "RegisterToPushServer called - " + register);

        // The list is fetched again on every call and replaces mSipAccounts.
        mSipAccounts = mAccountsCtrl.getEnabledPushAccounts(EAccountType.Sip);


        if (mSipAccounts != null && !mSipAccounts.isEmpty()) {
            for (Account account : mSipAccounts) {


                // Check if there are on-going calls on this account
                List<CallData> calls = (mController.getPhoneCtrl().getEvents().getCallsForAccount(account.getStr(EAccSetting.Nickname)));


                // A null call list takes the else branch like an account with calls; only a
                // non-null empty list is registered.
                if (calls != null && calls.isEmpty()) {

                    String jsonBody = buildJsonRegistrationObject(account.getStr(EAccSetting.UserName), register);
                    String username = account.getStr(EAccSetting.UserName);
                    String password = account.getStr(EAccSetting.Password);
                    // Basic credentials are the Base64 of "user:password", for example "user:pw"
                    // becomes "dXNlcjpwdw==".
                    String authorization_str = Base64.encodeBytes((username + ":" + password).getBytes());

                    // The nickname is used only for logging and, on success, for disableAccount.
                    doRegistration(account.getStr(EAccSetting.Nickname), authorization_str, jsonBody, register);

                } else {
                    Log.d(LOG_TAG, "There are active calls on account: " + account.getStr(EAccSetting.Nickname));
                    // No task starts for this account, so it is counted down here instead.
                    if (mDoShutdown && --mNumOfAccounts == 0) {
                        fireOnPushInitiatedShutdown();
                    }
                }
            }
        } else {
            Log.d(LOG_TAG, "There are no Push enabled accounts.");
        }
    }

    /**
     * doInBackground runs the posts on a worker thread and onPostExecute handles the outcome on
     * the main thread. The worker returns true on the first HTTP 200 and false when the token is
     * missing, when all five attempts fail or when the wait is interrupted.
     */
    private void doRegistration(final String nickname, final String authorization,
                                final String jsonBody, final boolean register) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // With no token, no post is attempted, but onPostExecute still runs, so the
                // shutdown count still drops for this account.
                if (gcmRegistrationId == null || gcmRegistrationId.isEmpty()) {
                    Log.i(LOG_TAG, "Register to backend failed, regId is NULL.");
                    return false;
                }

                Log.d(LOG_TAG, "Push " + (register ? "registering" : "un-registering")
                        + " device (regId = " + gcmRegistrationId + ")");

                // The server URL is read once per task, so a settings change takes effect on the
                // next task.
                final String serverUrl = mSettingsCtrl.getStr(ESetting.PushServerUrl);
                long backoff = BACKOFF_MILLI_SECONDS + RANDOM.nextInt(1000); // add jitter
                // As the server might be down, we will retry it a couple times.
                for (int i = 1; i <= MAX_ATTEMPTS; i++) {
                    Log.d(LOG_TAG, "Attempt #" + i + " to register account: " + nickname);
                    try {
                        post(serverUrl, authorization, jsonBody);
                        return true;
                    } catch (Exception e) {
                        // Here we are simplifying and retrying on any error; in a real
                        // application, it should retry only on unrecoverable errors
                        // (like HTTP error code 503).
                        Log.i(LOG_TAG, "Failed to register account: " + nickname
                                + " , on attempt " + i + "/" + MAX_ATTEMPTS, e);
                        // Breaking here skips the fifth sleep; the loop then falls through to
                        // return false.
                        if (i == MAX_ATTEMPTS) {
                            break;
                        }
                        try {
                            Thread.sleep(backoff);
                        } catch (InterruptedException e1) {
                            // Interrupted - exit.
                            Thread.currentThread().interrupt();
                            // An interrupt gives up the remaining attempts and keeps the thread's
                            // interrupt flag set.
                            return false;
                        }
                        backoff *= 2;
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // The background flag is read when the result arrives, not when the task started,
                // so a move to the foreground in between leaves the account enabled.
                boolean isBackground = getIsBackground();
                if (result) {
                    Log.i(LOG_TAG, "Registered to push server: " + register + ",  account: " + nickname);
                    // One setting for all accounts, holding the direction of the most recent
                    // successful request.
                    mSettingsCtrl.set(ESetting.PushRegistered, register);

                    if (register) {
                        mNumOfRegisteredAccounts++;

                        if (isBackground || mDoShutdown) {
                            if (isBackground)
                                Log.i(LOG_TAG, "App still in background, disabling account");
                            else
                                Log.i(LOG_TAG, "App not in background anymore but being shutdown, disabling account");
                            // Marks the account as push-parked and disables it, so only the push
                            // server will wake it.
                            disableAccount(nickname);
                        } else {
                            Log.i(LOG_TAG, "App not in background anymore, leaving the account in enabled state");
                            // Don't need to do anything here as the account is active here
                        }

                    } else { // register == false
                        // Never decremented below zero.
                        if (mNumOfRegisteredAccounts > 0)
                            mNumOfRegisteredAccounts--;
                    }
                } else {
                    Log.e(LOG_TAG, "Registration to push server failed.");
                }

                // Enable the accounts only if we are currently active (not background)
                if (!isBackground && !mDoShutdown)
                    enableAccounts(null);

                // A result in the foreground with no shutdown enables every push-parked account,
                // not only this one. The counter drops for every finished task, successful or not,
                // so the notification fires after the last account's result.
                mNumOfAccounts--;
                if (mDoShutdown && mNumOfAccounts == 0) {
                    fireOnPushInitiatedShutdown();
                }
            }
        }.execute(null, null, null);

    }

    /**
     * Every failure, including a status other than 200, comes out as an Exception wrapping the
     * cause, so the retry loop treats all errors alike; the connection is disconnected on every
     * path.
     */
    private void post(String pEndPoint, String authorization, String aJsonObject) throws Exception {

        CpcHttpConnection lConn = null;

        try {
            Log.d(LOG_TAG, "Sending push request to: " + pEndPoint);
            URL lUrl = new URL(pEndPoint);
            lConn = Factories.getHttpClientFactory().newHttpConnection(lUrl);

            lConn.setCustomCpcCertValidation(true);
            // Redirects are not followed, so a 3xx status fails the status check below and counts
            // as a failed attempt.
            lConn.setInstanceFollowRedirects(false);
            lConn.setRequestMethod("POST");
            lConn.setRequestProperty("Authorization", "Basic " + authorization);
            lConn.setDoOutput(true);
            lConn.setRequestProperty("Content-Type", "application/json");
            if (aJsonObject != null && aJsonObject.length() > 0) {
                // The body carries the API key, so only its length is logged
                Log.d(LOG_TAG, "Adding body to server registration request, length: " + aJsonObject.length());
                // Fixed-length streaming is set only for a non-empty body; the length is the byte
                // count in the default charset, the same bytes written below.
                lConn.setFixedLengthStreamingMode(aJsonObject.getBytes().length);
            }
            //send the POST out
            OutputStream out = new BufferedOutputStream(lConn.getOutputStream());
            // A null body is sent as "{}".
            out.write(aJsonObject == null ? "{}".getBytes() : aJsonObject.getBytes());
            out.flush();
            out.close();


            // handle the response
            int status = lConn.getResponseCode();
            // Only exactly 200 succeeds; 201 or 204 would also be treated as failures and retried.
            if (status != HttpURLConnection.HTTP_OK) {
                Log.i(LOG_TAG, "Registration to push server failed. Response code: " + status);
                Log.i(LOG_TAG, "Registration to push server failed: " + lConn.getResponseMessage());
                throw new Exception();
            }

        } catch (Exception e) {
            // The wrapping also covers the Exception thrown just above for a bad status.
            throw new Exception(e);
        } finally {
            if (lConn != null) {
                Log.d(LOG_TAG, "Push request - Closing connection.");
                lConn.disconnect();
            }
        }
    }

    /**
     * Produces
     * {"pushRequest":{"type":"gcm","applicationId":key,"token":regId,"sipUser":user,"sip.instance":"<urn:uuid:id>","subscribe":true
     * or false}}, with key order left to JSONObject. On JSONException, the keys added before the
     * failure stay in place and the partial envelope is still returned.
     */
    private String buildJsonRegistrationObject(String aUserName, boolean isSubscribe) {

        String instanceId = PhoneHolder.get().getInstanceId();
        // The phone's instance id is wrapped in angle brackets with a urn:uuid prefix.
        String sipInstance = "<urn:uuid:" + instanceId + ">";
        JSONObject envelope = new JSONObject();
        try {
            JSONObject jo = new JSONObject();
            envelope.put("pushRequest", jo);

            jo.put("type", "gcm");
            jo.put("applicationId", mApiKey);
            jo.put("token", gcmRegistrationId);
            jo.put("sipUser", aUserName);
            jo.put("sip.instance", sipInstance);
            jo.put("subscribe", isSubscribe);


        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error parsing JSON request: " + e.getMessage());
        }

        return envelope.toString();
    }

    /**
     * True only when both UseTsm and FeatureTsmTunnel are on.
     */
    private boolean isTscfOn() {

        boolean lIsTscfOn = false;

        boolean useTsm = mSettingsCtrl.getBool(ESetting.UseTsm);
        lIsTscfOn = mSettingsCtrl.getBool(ESetting.FeatureTsmTunnel) && useTsm;
        return lIsTscfOn;
    }

    /**
     * Any pending activation is cancelled first, so repeated calls push the run further out
     * instead of stacking runs. The daemon timer runs PushTimerTask once after pollTime
     * milliseconds and does not repeat.
     */
    @Override
    public void startPushTimer(int pollTime) {

        if (mDoShutdown) {
            Log.d(LOG_TAG, "Won't Start Push Timer we are in shutdown");
        }

        cancelPushTimer();
        mPushTimer = new Timer(true);
        mPushTimer.schedule(new PushTimerTask(), pollTime);
        Log.i(LOG_TAG, "Starting push timer with delay " + pollTime);
    }

    @Override
    public void cancelPushTimer() {

        // Safe to call when no timer exists; the field is nulled so the next start creates a fresh
        // Timer, since a cancelled one cannot be scheduled again.
        if (mPushTimer != null) {
            mPushTimer.cancel();
            mPushTimer = null;
            Log.i(LOG_TAG, "Canceling push timer.");
        }
    }

    @Override
    public boolean checkPlayServices(@NonNull Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                try {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Failed to show Play Services error resolution dialog: ", e);
                }
            } else {
                Log.i(LOG_TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }


    @Override
    public void enableAccounts(String pRequestType) {

        mDoShutdown = false;
        // Enabling is deferred when provisioning is enabled and its login state is anything other
        // than LoggedIn.
        boolean proceed = true;

        // Check with provisioning if login has occurred but not yet successful
        if (mSettingsCtrl.getBool(ESetting.FeatureProvisioning) && mProvisioningCtrl.getLoginState() != EProvisioningLoginState.LoggedIn) {
            Log.d(LOG_TAG, "enableAccounts, prov login not in valid state");
            proceed = false;
        }

        if (proceed) {
            // These are the accounts disableAccount marked with an active push state.
            mSipAccounts = mAccountsCtrl.getAccountsWithActivePush(EAccountType.Sip);


            if (mSipAccounts != null) {

                for (Account account : mSipAccounts) {

                    // The account is looked up again by nickname before it is changed.
                    Account mAccount = mAccountsCtrl.getAccount(account.getStr(EAccSetting.Nickname));

                    // Check if the call is an invite
                    if (pRequestType != null && pRequestType.equals("Call")) {
                        // A "Call" request skips accounts that do not allow incoming calls; any
                        // other value, including null, enables every account in the list.
                        if (!mAccount.getBool(EAccSetting.AllowIncomingCalls))
                            continue;
                    }
                    // Enabling comes before clearing the push state, so the account leaves the
                    // active-push list only after it is back on.
                    mAccountsCtrl.enableAccount(mAccount);

                    // Always clear out the push state
                    mAccountsCtrl.updateAccountPushState(mAccount, false);

                    Log.d(LOG_TAG, "Enabling account: " + account.getStr(EAccSetting.Nickname));
                }
            } else {
                Log.d(LOG_TAG, "No accounts with active push available");

            }

            Log.d(LOG_TAG, "Accounts are enabled.");
        } else {
            // provisioning not in valid state, remember to enable accounts after prov success
            needToEnableAccounts = true;
            // Only the latest request type is kept; a later deferral overwrites an earlier one.
            requestType = pRequestType;
        }
    }

    /**
     * The push state is marked before the account is disabled, so enableAccounts can later find it
     * among the accounts with active push. An unknown nickname skips straight to clearing the
     * deferred enable.
     */
    @Override
    public void disableAccount(String pNickName) {
        Account mAccount = mAccountsCtrl.getAccount(pNickName);

        if (mAccount != null) {
            Log.d(LOG_TAG, "Disabling account: " + mAccount.getStr(EAccSetting.Nickname));

            // Update push enabled state even before you disable the account
            mAccountsCtrl.updateAccountPushState(mAccount, true);

            mAccountsCtrl.disableAccount(mAccount, false);
        }

        boolean lAnyHasRegReq = false;
        List<Account> lAccounts = mAccountsCtrl.getActiveAccounts(EAccountType.Sip);
        for (Account act : lAccounts) {
            if (act.getBool(EAccSetting.UsePushNotifications)) {
                lAnyHasRegReq = true;
                break;
            }
        }

        // Dropping the deferred request means a later provisioning login will not re-enable
        // accounts that were just parked.
        needToEnableAccounts = false;
        requestType = null;

        Log.d(LOG_TAG, "Accounts are disabled.");
    }

    @Override
    public boolean getIsBackground() {
        return mIsBackground;
    }

    @Override
    public void setIsBackground(boolean isBackground) {
        Log.d(LOG_TAG, "setIsBackground: " + isBackground);
        mIsBackground = isBackground;

    }

    @Override
    public void prepareAppShutdown() {
        Log.d(LOG_TAG, "prepareAppShutdown");

        // First make sure we have account to shutdown
        mNumOfAccounts = mAccountsCtrl.getEnabledPushAccounts(EAccountType.Sip).size();
        if (mNumOfAccounts > 0) {
            // Reset before the tasks start, because their onPostExecute increments it.
            mNumOfRegisteredAccounts = 0;
            // Needed for async call
            mDoShutdown = true;
            registerToPushServer(true);
        } else {
            fireOnPushInitiatedShutdown();
        }
    }

    private void fireOnPushInitiatedShutdown() {
        // Each attached IPushCtrlObserver receives onPushInitiatedShutdown through the base
        // class's notifyObserver.
        notifyObserver(new INotificationAction<IPushCtrlObserver>() {
            @Override
            public void execute(IPushCtrlObserver aObserver) {
                aObserver.onPushInitiatedShutdown();
            }
        });
    }

    /**
     * Runs on the Timer's thread, not the main thread.
     */
    private class PushTimerTask extends TimerTask {

        @Override
        public void run() {
            activatePush();
        }
    }

    // IPhoneCtrlObserver methods - - - - - - - - - - - - - - - - - - - -

    @Override
    public void OnDisplayMessage(String aMessage) {
        //not implemented
    }

    @Override
    public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState aNewState) {
        // The timer restarts only when the push feature is on and the phone becomes idle; the
        // 3-second delay replaces any pending run.
        if (mSettingsCtrl.getBool(ESetting.FeaturePush) && aNewState.equals(IPhoneCtrlEvents.EPhoneState.eIdle)) {
            Log.d(LOG_TAG, "Phone state changed to idle, starting the push timer.");
            startPushTimer(3000);
        }

    }

    //---------------------------------------------------------
    @Override
    public void OnUIEventCallback(int eventType, Object[] params) {
        //not implemented
    }

    //---------------------------------------------------------
    @Override
    public void OnPktLossInfo(int lost_perc) {
        //not implemented
    }

    //---------------------------------------------------------
    @Override
    public void OnNewCommLog(ICommLog log) {
        //not implemented
    }

    //---------------------------------------------------------
    @Override
    public void OnMissedCall() {
        //not implemented
    }

    //---------------------------------------------------------
    @Override
    public void OnGoodQualityProven() {
        //not implemented
    }

    //---------------------------------------------------------
    @Override
    public void onNoAudioFix(CallData call, INetworkCtrlObserver.EConnType type) {
        //not implemented
    }

    //---------------------------------------------------------
    @Override
    public void OnPowerManagerActivate() {
        //not implemented
    }

    //---------------------------------------------------------
    @Override
    public void OnPowerManagerDeactivate() {
        //not implemented
    }

    //---------------------------------------------------------
    @Override
    public void OnKeyguardEnable() {
        //not implemented
    }

    //---------------------------------------------------------
    @Override
    public void OnKeyguardDisable() {
        //not implemented
    }

    //---------------------------------------------------------
    @Override
    public void onIncomingCallUiNeeded() {
        //not implemented
    }

    //---------------------------------------------------------
    @Override
    public void OnManualHandoff(boolean goOnCellMode) {
        //not implemented
    }

    @Override
    public void OnWiredHeadsetStateChanged(boolean state) { //not implemented
    }

    @Override
    public void OnBluetoothStateChanged(boolean state) { //not implemented
    }

    @Override
    public void onPoorNetworkQuality(boolean poor) { //not implemented
    }

    @Override
    public void onCallQualityChanged(int callQuality) { //not implemented
    }

    @Override
    public void OnCallDataUpdated(CallData call) { //not implemented
    }

    @Override
    public void OnNativeCallTerminated() { //not implemented
    }

    @Override
    public void OnVQmonAlert(int alert, int bitmap, int streamType, String params) {
        //not implemented
    }

    @Override
    public void OnVQmonServerPostFinished(boolean error, Exception exception) {
        //not implemented
    }

    @Override
    public void onMicrophoneMuteChanged() {
        //not implemented
    }

    @Override
    public void onForceCallUi() {
        //not implemented
    }

    @Override
    public void onRecordFileDeleted() {
        //not implemented
    }
    //------------------------------------------------------------

    @Override
    public void onProvisioningLoginStateChanged(EProvisioningLoginState state) {
        // Replays the deferred enableAccounts with its saved request type, then clears both fields
        // so the replay happens once per deferral.
        if (needToEnableAccounts && state == EProvisioningLoginState.LoggedIn) {
            Log.d(LOG_TAG, "Provisioning login state is now logged in, enabling accounts");

            enableAccounts(requestType);
            requestType = null;
            needToEnableAccounts = false;
        }
    }

    @Override
    public void onProvisioningError(ProvisioningError error) {
        // not implemented
    }

    // - Utilities- - - - - - - - - - - - - - - - - - - - - - - - - - -

    /**
     * GCM Section
     */

    public static void registerWithGCM() {

        // Works only through mInstance and returns early until onStartCtrl has run, or when Play
        // Services reports anything but SUCCESS, which is 0.
        Log.d(LOG_TAG, "registerWithGCM - " + (mInstance == null));
        if (mInstance == null || (GooglePlayServicesUtil.isGooglePlayServicesAvailable(Utils.getContext()) != 0))
            return;

        if (Controllers.get().settings.getBool(ESetting.FeaturePush)) {

            if (Controllers.get().settings.getBool(ESetting.FeatureDeviceRegistration)) {
                String username = Controllers.get().settings.getStr(ESetting.ProvisioningUsername);

                if (TextUtils.isEmpty(username)) {
                    // With device registration on and no provisioning username, the hashed device
                    // id is stored as the username in one settings transaction.
                    username = Utils.getHashedDeviceId();
                    SettingsCtrl.SettingsUpdateTransaction uBatch = Controllers.get().settings.startUpdateTransaction();
                    uBatch.set(ESetting.ProvisioningUsername, username);
                    uBatch.commitUpdates();
                }
            }

            // An empty result means either that no token is stored or that it was saved under a
            // different app version; both cases fetch a new token.
            String regId = mInstance.getGcmRegistrationId();
            if (TextUtils.isEmpty(regId)) {
                mInstance.registerGcmInBackground();

            } else {
                Log.d(LOG_TAG, "GCM registration ID: " + regId);

                if (Controllers.get().settings.getBool(ESetting.FeatureDeviceRegistration)) {
                    // A token without a provisioning password starts a provisioning REGISTER
                    // request; if a password exists, nothing more is done.
                    String password = Controllers.get().settings.getStr(ESetting.ProvisioningPassword);

                    if (TextUtils.isEmpty(password)) {
                        // We have token. Just credential is empty. Start provisioning.
                        Controllers.get().provisioning.triggerProvisioningRequest(ProvisioningUtils.EProvType.REGISTER);
                    }
                }
            }
        }
    }

    /**
     * Returns the stored token only when it was saved under the current versionCode; otherwise it
     * returns "" so the caller fetches a new one.
     */
    private String getGcmRegistrationId() {
        int currentVersion;
        try {
            PackageInfo packageInfo = Utils.getContext().getPackageManager()
                    .getPackageInfo(Utils.getContext().getPackageName(), 0);
            currentVersion = packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }

        String registrationId = mSettingsCtrl.getStr(ESetting.GcmRegistrationId);

        if (registrationId.isEmpty()) {
            return "";
        }

        int registeredVersion = mSettingsCtrl.getInt(ESetting.GcmAppVersion);
        // For example, a token saved at versionCode 41 is rejected once the app runs as 42, so it
        // is fetched again.
        if (registeredVersion != currentVersion) {
            Log.i(LOG_TAG, "App version changed.");
            return "";
        }

        return registrationId;
    }

    /**
     * Updates the in-memory token read by doRegistration and the registration body, and persists
     * it with the current versionCode so getGcmRegistrationId accepts it until the next upgrade.
     */
    private void saveGcmRegistrationId(String regId) {

        int versionCode;
        try {
            PackageInfo packageInfo = Utils.getContext().getPackageManager()
                    .getPackageInfo(Utils.getContext().getPackageName(), 0);
            versionCode = packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }

        Log.i(LOG_TAG, "Saving GCM registration ID: regId: " + regId +
                " ,versionCode: " + versionCode);
        gcmRegistrationId = regId;
        gcmRegisteredVersion = versionCode;
        mSettingsCtrl.set(ESetting.GcmRegistrationId, gcmRegistrationId);
        mSettingsCtrl.set(ESetting.GcmAppVersion, gcmRegisteredVersion);
    }

    /**
     * Each call starts a new thread running up to 25 token attempts with the same doubling backoff
     * as doRegistration.
     */
    private void registerGcmInBackground() {

        Runnable gcmRegRunnable = new Runnable() {

            @Override
            public void run() {
                String regId = "";
                long backoff = BACKOFF_MILLI_SECONDS + RANDOM.nextInt(1000); // add jitter
                final int ALMOST_INFINITE = 25;     //Let android decide when to stop so set this close to infinite
                String authorizedEntity;
                // Retry obtaining the GCM token a number of times.
                for (int i = 1; i <= ALMOST_INFINITE; i++) {
                    Log.d(LOG_TAG, "Attempt #" + i + " to register to GCM");
                    try {
                        authorizedEntity = Controllers.get().settings.getStr(ESetting.PushGcmProjectId);
                        // getToken does blocking network I/O, which is why this loop runs on its
                        // own thread; the project id is re-read on every attempt.
                        regId = InstanceID.getInstance(Utils.getContext()).getToken(authorizedEntity, PUSH_SCOPE);
                        // An empty token without an exception is not a failure: the loop goes
                        // straight to the next attempt with no sleep.
                        if (!TextUtils.isEmpty(regId)) {
                            saveGcmRegistrationId(regId);
                            Log.d(LOG_TAG, "GCM registration ID: just obtained " + regId);

                            if (Controllers.get().settings.getBool(ESetting.FeatureDeviceRegistration)) {

                                // Start registration on provisioning side
                                Controllers.get().provisioning.triggerProvisioningRequest(ProvisioningUtils.EProvType.REGISTER);
                            }
                            // The thread ends after the first token is saved and, if device
                            // registration is on, provisioning has been triggered.
                            return;
                        }
                    } catch (IOException e) {
                        // Here we are simplifying and retrying on any error; in a real
                        // application, it should retry only on unrecoverable errors
                        // (like HTTP error code 503).
                        Log.e(LOG_TAG, "Failed to register to GCM on attempt " + i, e);
                        if (i >= ALMOST_INFINITE) {
                            break;
                        }
                        try {
                            Thread.sleep(backoff);
                        } catch (InterruptedException e1) {
                            // Interrupted (e.g. data connection came back) - retry right away.
                            Thread.currentThread().interrupt();
                        }
                        // Doubled only after a failed attempt that is not the last.
                        backoff *= 2;
                    }
                }
            }
        };

        // The field is replaced with the new thread so onDataConnected interrupts the most recent
        // one.
        mRegisterGCMThread = new Thread(gcmRegRunnable);
        mRegisterGCMThread.start();
    }


    /**
     * Interrupting ends the GCM thread's current backoff sleep so the next token request is tried
     * without waiting; interrupting a finished thread has no effect.
     */
    @Override
    public void onDataConnected(IConnectivityCtrlObserver.EDataConType aEType, boolean aResumed) {

        if (null != mRegisterGCMThread)
            mRegisterGCMThread.interrupt();
    }

    /**
     * Same interrupt as the other onDataConnected overload, ignoring the cell type.
     */
    @Override
    public void onDataConnected(IConnectivityCtrlObserver.EDataConType aEType, IConnectivityEvents.ECellType aCellType, boolean aResumed) {

        if (null != mRegisterGCMThread)
            mRegisterGCMThread.interrupt();

    }

    //---------------------
    @Override
    public void onDataDisconnected_() { // not implemented
    }

    @Override
    public void onDataSuspended(boolean aSuspended) { // not implemented
    }

    @Override
    public void onCellModeChanged(boolean aEnabled) { // not implemented
    }

    @Override
    public void onCellTypeChanged(IConnectivityEvents.ECellType aECellType) { // not implemented
    }

    @Override
    public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState aEServiceState) { // not implemented
    }
}
