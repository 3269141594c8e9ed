/*
 * Polls an HTTP endpoint for service messages, works out which one is newest, and tells observers
 * whether an unread announcement and its link are available. onStartCtrl must run first, because
 * it creates the Handler and loads the URL, interval and last read ID that the other methods use.
 * scheduleCheck posts an SsmRunnable that calls performCheck, stamps mLastCheckTime and reposts
 * itself every interval. performCheck runs queryServer on an AsyncTask background thread and
 * passes the parsed list to resolveCurrentMessageId on the UI thread. The last read ID is kept in
 * settings, sent with each request and compared with the newest ID returned.
 */
package com.lanvino.common.controller.ssm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.lanvino.common.ApplicationState;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.http.v2.CpcHttpConnection;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * This class is responsible for retrieving SSM (Simplified Service Messages)
 * announcements from an HTTP server. It also tracks whether the current
 * message has been read and persists the last read message ID.
 */
public class SsmController extends RCtrlBase<ISsmControllerObserver, ISsmController>
    implements ISsmController, ISettingsObserver, ApplicationState.Listener, INetworkCtrlObserver {

    /**
     * Connect and read timeout for queryServer, in milliseconds.
     */
    private final static int THIRTY_SECONDS = 30000;
    private static final String TAG = SsmController.class.getSimpleName();
    /**
     * Tag for the verbose logs, which are written only in debug mode.
     */
    private static final String SSM_DEBUG = TAG + "-DEBUG";

    /**
     * Starts true so that nothing counts as unread before the first check.
     */
    private boolean mAnnouncementRead = true;
    private boolean mAnnouncementAvailable;
    private String mCurrentAnnouncementLink;
    /**
     * Seeded from the persisted last read ID, so calling setAnnouncementRead(true) before any
     * check writes the same value back.
     */
    private int mCurrentAnnouncementId;
    private String mSsmQueryServerUrl;
    /**
     * In seconds: scheduleCheck compares it with differences of the second-based timer and
     * multiplies it by 1000 for Handler delays.
     */
    private int mSsmCheckInterval;

    /**
     * Used only by onSettingsChanged to detect a change; scheduleCheck asks the settings
     * controller whether the feature is enabled.
     */
    private boolean mEnabled;
    private Handler mHandler;
    private SsmRunnable mSsmRunnable;
    private AsyncTask<Void, Void, List<SsmMessage>> mCheckerAsyncTask;
    /**
     * Set by queryServer on the background thread, then read and cleared by doInBackground, so it
     * describes only the latest request.
     */
    private boolean mHttpRequestError;
    /**
     * While true, the next scheduled check is posted at once instead of waiting for the rest of
     * the interval.
     */
    private boolean mFirstRun = true;
    /**
     * Marks a check that scheduleCheck skipped for lack of a usable connection; onDataConnected
     * consumes it.
     */
    private boolean mQueued;

    /** Timer value, in seconds, at the time of the last check */
    protected int mLastCheckTime;

    @Override
    public ISsmController getEvents() {
        return this;
    }

    @Override
    public void onStartCtrl(IController aAssistedCtrl, Context aContext) {

        // The Handler binds to the looper of the thread that calls onStartCtrl, and every
        // SsmRunnable runs there.
        mHandler = new Handler();

        // Register SSM settings observer
        Controllers.get().settings.attachObserver(this, ESettingGroup.SsmSettings);

        // Load SSM settings
        mEnabled = Controllers.get().settings.getBool(ESetting.SsmEnabled);
        mSsmQueryServerUrl = Controllers.get().settings.getStr(ESetting.SsmQueryServerUrl);
        mSsmCheckInterval = Controllers.get().settings.getInt(ESetting.SsmCheckInterval);
        mCurrentAnnouncementId = Controllers.get().settings.getInt(ESetting.LastSsmMessageId);

        if (ClientConfig.get().isDebugMode()) {
            Log.d(SSM_DEBUG, String.valueOf(mEnabled));
            Log.d(SSM_DEBUG, String.valueOf(mSsmQueryServerUrl));
            Log.d(SSM_DEBUG, String.valueOf(mSsmCheckInterval));
        }

        // Start listening to network events
        Observables.get().network.attachObserver(this);
    }

    @Override
    public void onReadyCtrl() {
        // Scheduling is wired up only for the tablet app; otherwise no listener is added and no
        // check starts from here.
        if (Utils.isInitialized() && Utils.isTabletApp()) {
            if (ApplicationState.get().isForeground()) {
                scheduleCheck();
            }
            ApplicationState.get().addListener(this);
        }
    }

    @Override
    public void onDestroyCtrl() {
        Observables.get().network.detachObserver(this);
        if (Utils.isInitialized() && Utils.isTabletApp()) {
            ApplicationState.get().removeListener(this);
        }
        Log.d(TAG, "Destroying controller. Removing runnables from handler.");
        mHandler.removeCallbacks(mSsmRunnable);
    }

    @Override
    public void scheduleCheck() {
        // First and foremost, if SSM is not enabled there's no point in running it :)
        if (Controllers.get().settings.areSimplifiedServiceMessagesEnabled()) {

            Log.d(TAG, "SSM is enabled. Running SSM check.");
            if (ClientConfig.get().isDebugMode()) {
                Log.d(SSM_DEBUG, "Current check interval is " + mSsmCheckInterval);
            }

            // A check is deferred when there is no connection or when the link is cellular and
            // Allow3gCall is off. Example: cellular with Allow3gCall false gives bloc_cell true,
            // so the check is queued and nothing is posted.
            boolean bkgDataOff = !Controllers.get().network.getConnectionStatus().isConnected();
            boolean ConnisCell = Controllers.get().network.getConnectionStatus().isCell();
            boolean cellDataOff = !Controllers.get().settings.getBool(ESetting.Allow3gCall);
            boolean bloc_cell = ConnisCell && cellDataOff;
            if (bkgDataOff || bloc_cell) {
                mQueued = true;
                return;
            }

            if (mFirstRun) {
                // The first check runs immediately and starts the elapsed-time clock; SsmRunnable
                // stamps the clock again when it runs.
                mSsmRunnable = new SsmRunnable(this, mHandler, mSsmCheckInterval);
                mHandler.post(mSsmRunnable);
                mFirstRun = false;
                mLastCheckTime = (int) Math.floor(Utils.getTimer());
            } else {
                // Example: interval 3600, last check at 1000, now 4000, so elapsed is 3000 and the
                // runnable is delayed (3600 - 3000) * 1000 = 600000 ms. An elapsed time of 3600 or
                // more posts it at once.
                int currentTime = (int) Math.floor(Utils.getTimer());
                int elapsedTime = currentTime - mLastCheckTime;
                if (ClientConfig.get().isDebugMode()) {
                    Log.d(SSM_DEBUG, String.format(Locale.getDefault(), "SSM check interval: %d, elapsed time since last check: %d", mSsmCheckInterval, elapsedTime));
                }

                // A fresh runnable captures the current mSsmCheckInterval, which it then uses for
                // every repost.
                mSsmRunnable = new SsmRunnable(this, mHandler, mSsmCheckInterval);
                if (elapsedTime >= mSsmCheckInterval) {
                    mHandler.post(mSsmRunnable);
                } else {
                    mHandler.postDelayed(mSsmRunnable, (mSsmCheckInterval - elapsedTime) * 1000L);
                }
            }
        }
    }

    @Override
    public void cancelAllOperations() {
        // Guards against a call before onStartCtrl has created the Handler.
        if (mHandler != null) {
            mHandler.removeCallbacks(mSsmRunnable);
        }
        if (mCheckerAsyncTask != null) {
            // Cancelling an AsyncTask stops onPostExecute from running, so the result of that
            // fetch is never applied.
            mCheckerAsyncTask.cancel(true);
        }
    }

    @Override
    public boolean isAnnouncementAvailable() {
        return mAnnouncementAvailable;
    }

    @Override
    public boolean isAnnouncementRead() {
        // True whenever there is no announcement, so a message reads as unread only when it is
        // available and its flag is false.
        return !isAnnouncementAvailable() || mAnnouncementRead;
    }

    @Override
    public void setAnnouncementRead(boolean read) {
        // Marking a message read persists its ID, so the next resolveCurrentMessageId sees the
        // same ID and does not flag it again. Marking it unread leaves settings untouched.
        // Observers are notified in both cases.
        mAnnouncementRead = read;
        if (read) {
            Log.d(TAG, "Current SSM message has been read. Setting last read ID to " + mCurrentAnnouncementId + ".");
            Controllers.get().settings.set(ESetting.LastSsmMessageId, mCurrentAnnouncementId);
        }
        fireSsmMessageRead();
    }

    @Override
    public String getCurrentAnnouncementLink() {
        return mCurrentAnnouncementLink;
    }

    /**
     * Each call replaces mCheckerAsyncTask, so cancelAllOperations can reach only the latest task.
     */
    private void performCheck() {

        // Asynchronously fetch the SSM messages from the server
        mCheckerAsyncTask = new AsyncTask<Void, Void, List<SsmMessage>>() {

            @Override
            protected List<SsmMessage> doInBackground(Void... params) {
                // Set the thread name
                Thread.currentThread().setName("SSM Checker Task");

                // Fetch the messages from server
                String rawMessages = queryServer();
                // Stays null on the error path; onPostExecute turns that into an empty list, which
                // hides the announcement.
                List<SsmMessage> ssmMessages = null;
                if (!mHttpRequestError) {
                    if (ClientConfig.get().isDebugMode()) {
                        Log.d(SSM_DEBUG, "Raw server response: " + rawMessages);
                    }
                    // Parse the messages
                    Log.d(TAG, "Parsing JSON data received from server.");
                    ssmMessages = SsmUtils.parseJson(rawMessages);
                } else {
                    Log.d(TAG, "Error stream received:\n" + rawMessages);
                    // Cleared here so the next request starts without an error flag.
                    mHttpRequestError = false;
                }
                return ssmMessages;
            }

            @Override
            protected void onPostExecute(List<SsmMessage> ssmMessages) {
                super.onPostExecute(ssmMessages);
                if (ssmMessages == null) {
                    ssmMessages = new ArrayList<>();
                }
                if (ClientConfig.get().isDebugMode()) {
                    Log.d(SSM_DEBUG, "SSM server response: " + ssmMessages);
                }
                // Resolve the latest message from the server
                resolveCurrentMessageId(ssmMessages);
            }
        };
        mCheckerAsyncTask.execute();
    }

    private String queryServer() {
        Log.d(TAG, "Querying SSM server for messages.");

        CpcHttpConnection conn = null;

        try {
            // Prepare all request parameters and request URL
            String params = "?platform=%s&last_read_id=%s&locale=%s&build_stamp=%s&uuid=%s&sip_hash=%s";
            String platform = "android";
            // Taken from settings rather than mCurrentAnnouncementId, so the server gets the last
            // ID the user actually read.
            String lastReadId = String.valueOf(Controllers.get().settings.getInt(ESetting.LastSsmMessageId));
            Log.d(TAG, "Current message ID is " + lastReadId);
            String locale = getCurrentLocale();
            String buildStamp = Utils.getRevision();
            String uuid = getUuid();
            String sipHash = getSipHash();
            params = String.format(params,
                    URLEncoder.encode(platform, "UTF-8"),
                    URLEncoder.encode(lastReadId, "UTF-8"),
                    URLEncoder.encode(locale, "UTF-8"),
                    URLEncoder.encode(buildStamp, "UTF-8"),
                    URLEncoder.encode(uuid, "UTF-8"),
                    URLEncoder.encode(sipHash, "UTF-8"));

            // Create the URL object
            String requestUrl = mSsmQueryServerUrl + params;
            // A MalformedURLException from this line is handled by the general catch below.
            URL url = new URL(requestUrl);

            if (ClientConfig.get().isDebugMode()) {
                Log.d(SSM_DEBUG, "Sending request with URL string: " + requestUrl + ", URL object is: " + url);
            }

            // Send request to server
            conn = Factories.getHttpClientFactory().newHttpConnection(url);

            conn.setConnectTimeout(THIRTY_SECONDS);
            conn.setReadTimeout(THIRTY_SECONDS);

            // Receive response
            int responseCode = conn.getResponseCode();

            InputStream stream;
            // A non-200 body is read from the error stream and flagged, so doInBackground logs it
            // instead of parsing it.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "Received status OK from server");
                stream = new BufferedInputStream(conn.getInputStream());
            } else {
                Log.d(TAG, "Status received is not OK. Received " + responseCode);
                mHttpRequestError = true;
                stream = new BufferedInputStream(conn.getErrorStream());
            }

            // Convert response to string
            return SsmUtils.convertStreamToString(stream);

        } catch (Exception e) {

            Log.e(TAG, "Exception occurred while fetching response from SSM server.", e);
            // If it's an exception, consider it an error
            mHttpRequestError = true;
            // Because the error flag is set, this text is only logged, never parsed.
            return "Exception while communicating with the server. " +
                    "Look for exception above this line in the log.";

        } finally {

            if (conn != null) {
                // Runs on every path, after the return value has been fully read into a string.
                conn.disconnect();
            }
        }

    }

    private void resolveCurrentMessageId(List<SsmMessage> messageList) {
        Log.d(TAG, "Updating current message status.");

        // Example: persisted ID 5 and newest ID 7 give mCurrentAnnouncementId 7 and an unread
        // flag. A newest ID of 5 leaves the read flag as it was.
        if (!messageList.isEmpty()) {
            // Get the message with the highest id
            SsmMessage currentMessage = SsmUtils.findMessageWithHighestId(messageList);

            // Retrieve last known message id
            int lastKnownMessageId = Controllers.get().settings.getInt(ESetting.LastSsmMessageId);

            // Check if there actually is a new SSM message
            if (lastKnownMessageId != currentMessage.getMessageId()) {
                Log.d(TAG, "Current SSM message ID differs from the last one. Setting new SSM message ID internally.");
                mCurrentAnnouncementId = currentMessage.getMessageId();
                setAnnouncementRead(false);
            } else {
                Log.d(TAG, "Current SSM message ID is the same as the latest one from the server.");
            }

            // Finally, set the link for the current announcement
            try {
                // Retrieve the base URL to prepend to the message content URL
                String baseUrl = Controllers.get().settings.getStr(ESetting.SsmBaseServerUrl);
                String contentUrl = currentMessage.getContentUrl();
                // The content path is forced to start with "/" and then resolved as "./path"
                // against the base URL, so it lands under the base's directory. Example: content
                // "msgs/7.html" with base path "/app/" gives "/app/msgs/7.html", but base path
                // "/app" gives "/msgs/7.html".
                if (!contentUrl.startsWith("/")) {
                    contentUrl = "/" + contentUrl;
                }
                mCurrentAnnouncementLink = new URL(new URL(baseUrl), "." + contentUrl).toString();
                // The announcement counts as available only once its link has resolved.
                mAnnouncementAvailable = true;
                if (ClientConfig.get().isDebugMode()) {
                    Log.d(SSM_DEBUG, "Current message announcement link is " + mCurrentAnnouncementLink);
                }
            } catch (MalformedURLException e) {
                Log.e(TAG, "Parsing of URL failed. No SSM link available", e);
                // A bad URL hides the announcement, but the new ID and the unread flag set above
                // stay.
                mAnnouncementAvailable = false;
                mCurrentAnnouncementLink = "";
            }
        } else {
            Log.d(TAG, "No messages retrieved from the server. Hiding announcements.");
            mAnnouncementAvailable = false;
            mCurrentAnnouncementLink = "";
            // The read state is not persisted here, so an unread message found earlier is
            // reported again by the next successful check.
            mAnnouncementRead = true;
        }

        // Observers are notified after every completed check, including one that returns no
        // messages.
        fireSsmUpdate();
    }

    private void fireSsmUpdate() {
        Log.d(TAG, "Firing a new SSM update event.");
        notifyObserver(new INotificationAction<ISsmControllerObserver>() {
            @Override
            public void execute(ISsmControllerObserver observer) {
                // Both fire methods send an identical SsmUpdate(0), so the event itself does not
                // say which change happened; the state is read from this controller's getters.
                observer.onSsmUpdate(new SsmUpdate(0));
            }
        });
    }

    private void fireSsmMessageRead() {
        Log.d(TAG, "Firing an SSM message read event.");
        notifyObserver(new INotificationAction<ISsmControllerObserver>() {
            @Override
            public void execute(ISsmControllerObserver observer) {
                observer.onSsmUpdate(new SsmUpdate(0));
            }
        });
    }

    @Override
    public void onSettingsChanged(Set<ESetting> aChangedSettings) {
        Log.d(TAG, "SSM settings have been changed");
        boolean newEnabled = Controllers.get().settings.getBool(ESetting.SsmEnabled);
        String newUrl = Controllers.get().settings.getStr(ESetting.SsmQueryServerUrl);
        int newInterval = Controllers.get().settings.getInt(ESetting.SsmCheckInterval);
        if (ClientConfig.get().isDebugMode()) {
            Log.d(SSM_DEBUG, String.valueOf(newEnabled));
            Log.d(SSM_DEBUG, String.valueOf(newUrl));
            Log.d(SSM_DEBUG, String.valueOf(newInterval));
        }

        // Applies the new settings and restarts the scheduler checker timer
        if (newEnabled == mEnabled && newUrl.equals(mSsmQueryServerUrl) && newInterval == mSsmCheckInterval) {
            Log.d(TAG, "No changes in new settings. Not doing anything.");
        } else {
            Log.d(TAG, "Settings differ from old ones. Applying changes and restarting the timer.");

            mEnabled = newEnabled;
            mSsmQueryServerUrl = newUrl;
            mSsmCheckInterval = newInterval;

            // Restart the timer
            mHandler.removeCallbacks(mSsmRunnable);
            scheduleCheck();
        }
    }

    private String getCurrentLocale() {
        try {
            // Any failure, including a missing context, falls back to a fixed locale.
            return Utils.getContext().getResources().getConfiguration().locale.toString();
        } catch (Exception e) {
            Log.e(TAG, "An error has occurred while retrieving the current localed. Defaulting to en_US.");
            return "en_US";
        }
    }

    private String getSipHash() {
        try {
            List<Account> accounts = Controllers.get().accounts.getAccounts();
            Account activeSipAccount = null;
            // The first SIP account in the list is used; the hash input is "sip_" + user name +
            // "@" + domain + "_hash".
            for (Account acc : accounts) {
                if (acc.getType() == EAccountType.Sip) {
                    activeSipAccount = acc;
                    break;
                }
            }

            if (activeSipAccount == null) {
                Log.d(TAG, "No accounts are available. Using default SIP hash.");
                // Fixed fallback value, used both when no SIP account exists and in the catch
                // below.
                return "4c539a5743455f5dac62ae0b983ca174";
            }

            String userName = activeSipAccount.getStr(EAccSetting.UserName);
            String domain = activeSipAccount.getStr(EAccSetting.Domain);
            String concat = "sip_" + userName + "@" + domain + "_hash";
            return md5Hash(concat);
        } catch (Exception e) {
            Log.w(TAG, "An error has occurred while retrieving the SIP hash. Using default.", e);
            return "4c539a5743455f5dac62ae0b983ca174";
        }
    }

    private String getUuid() {
        String devId = Utils.getDeviceId();
        if (devId == null) {
            // A missing device ID is hashed as an empty string, so the uuid parameter is always
            // present.
            devId = "";
        }
        return Utils.sha1hash(devId);
    }

    private String md5Hash(String message) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] array = md.digest(message.getBytes());
        StringBuilder sb = new StringBuilder();
        for (byte anArray : array) {
            // Each byte becomes two lowercase hex digits; OR-ing with 0x100 forces three digits
            // before the first is dropped. Example: 0x0A becomes 0x10A, "10a", then "0a". A
            // 16-byte digest gives 32 characters.
            sb.append(Integer.toHexString((anArray & 0xFF) | 0x100).substring(1, 3));
        }
        return sb.toString();
    }

    private void resetElapsedTime() {
        // The clock reading is truncated to whole seconds, matching how scheduleCheck measures
        // elapsed time.
        mLastCheckTime = (int) Math.floor(Utils.getTimer());
    }

    @Override
    public void onBecameForeground() {
        // Returning to the foreground restarts scheduling; the elapsed-time logic avoids checking
        // again before the interval has passed.
        if (Utils.isInitialized() && Utils.isTabletApp()) {
            scheduleCheck();
        }
    }

    @Override
    public void onBecameBackground() {
        if (Utils.isInitialized() && Utils.isTabletApp()) {
            // Stops both the pending runnable and any fetch that is still running.
            cancelAllOperations();
        }
    }

    @Override
    public void onDataConnected(EConnType aType) {
        boolean cellDataOff = !Controllers.get().settings.getBool(ESetting.Allow3gCall);
        boolean isCell = aType.isCell();
        boolean bOk = !(isCell && cellDataOff);
        // A check runs only when one was skipped earlier and the new link is allowed; resetting
        // mFirstRun makes it post at once.
        if (mQueued && bOk) {
            mFirstRun = true;
            mQueued = false;
            scheduleCheck();
        }
    }

    @Override
    public void onDataDisconnected() {
    }

    @Override
    public void onConnectionLost(String connType) {
    }

    /**
     * Holds weak references so that a posted runnable keeps neither the controller nor the Handler
     * alive; once either is collected, polling stops.
     */
    private static class SsmRunnable implements Runnable {
        private int mInterval;
        private WeakReference<Handler> mRunnableHandler;
        private WeakReference<SsmController> mSsmControllerWeakReference;

        SsmRunnable(SsmController ssmController, Handler handler, int interval) {
            mSsmControllerWeakReference = new WeakReference<>(ssmController);
            mRunnableHandler = new WeakReference<>(handler);
            mInterval = interval;
        }

        @Override
        public void run() {
            if (mSsmControllerWeakReference.get() != null && mRunnableHandler.get() != null) {
                mSsmControllerWeakReference.get().performCheck();
                // Stamped when the check starts, not when it ends, so the elapsed time is measured
                // from the start of the request.
                mSsmControllerWeakReference.get().resetElapsedTime();
                // Reposting itself keeps polling at the interval captured when the runnable was
                // built, until removeCallbacks is called or a reference is cleared.
                mRunnableHandler.get().postDelayed(this, mInterval * 1000L);
            }
        }
    }

}
