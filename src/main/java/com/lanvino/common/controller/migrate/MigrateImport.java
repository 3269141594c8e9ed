/*
 * Imports data from another installed app by running a request-and-reply exchange with that app's
 * service. sendRequest sends a discover request carrying a Messenger and a fresh session id.
 * Replies come back to MessengerHandler, which checks the state and the session id. Each accepted
 * reply writes its data locally and calls sendNextRequest, which sends the request for the next
 * block the caller asked for. Each pending request arms a 30-second timeout message. mImportState
 * is the shared state machine, and every change to it is reported to the observer.
 */
package com.lanvino.common.controller.migrate;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.commlog.db.CallLogDbMigrationHelper;
import com.lanvino.common.controller.contact.local.data.ContactDbMigrationHelper;
import com.lanvino.common.controller.im.db.ImDbMigrationHelper;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.types.SettingType;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;

import java.util.ArrayList;

public class MigrateImport {

    /**
     * Units of data that can be imported. The order of the array given to sendRequest is the order
     * in which the blocks are requested, and each value leads to exactly one request.
     */
    public enum EImportBlock {
        Settings,
        CallLog,
        Im,
        Contacts
    }

    /**
     * Each request goes through the states Sent, then ResponseReceived, then (except discover)
     * ResponseProcessed. The three states built with true end the flow.
     */
    public enum EMigrateImportState {
        DiscoverRequestSent(false),
        DiscoverResponseReceived(false),
        GetSettingsRequestSent(false),
        GetSettingsResponseReceived(false),
        GetSettingsResponseProcessed(false),
        GetCallLogsRequestSent(false),
        GetCallLogsResponseReceived(false),
        GetCallLogsResponseProcessed(false),
        GetImRequestSent(false),
        GetImResponseReceived(false),
        GetImResponseProcessed(false),
        GetContactsRequestSent(false),
        GetContactsResponseReceived(false),
        GetContactsResponseProcessed(false),
        RequestTimeout(true),
        RequestDenied(true),
        ImportSuccess(true);

        /**
         * Once a final state is reached, handleMessage drops every later message, including stray
         * timeouts.
         */
        private boolean mFinalState;

        private EMigrateImportState(boolean finalState) {
            mFinalState = finalState;
        }

        public boolean isFinalState() {
            return mFinalState;
        }
    }

    public static final String TAG = MigrateImport.class.getSimpleName();
    private Context mContext;

    /**
     * The no-argument Handler binds to the looper of the thread that creates this object. The
     * Messenger wrapping it is passed to the remote service so that its replies arrive on that
     * thread.
     */
    private Handler mHandler = new MessengerHandler();
    private Messenger mMessenger = new Messenger(mHandler);

    /**
     * Stays null until sendRequest runs, and handleMessage ignores all messages while it is null.
     */
    private EMigrateImportState mImportState;

    // request data members
    PendingIntent mPendingIntent;
    /**
     * Supplies the package name and service path for every intent, and the app name for the
     * call-recording and IM writes.
     */
    private IMigrateCtrlActions.EMigrateApp mImportApp;

    /**
     * A queue of blocks still to be requested. sendNextRequest takes entries from the front, and
     * the import finishes when the queue is empty.
     */
    private ArrayList<EImportBlock> mImportBlocks;
    private ISettings<ESetting> mSettings;
    private IMigrateImportStateObserver mObserver;

    /**
     * Set from the discover reply. Its sessionKey is read by every later request, so no block
     * request can be built before this reply is accepted.
     */
    private MigrateUtil.DiscoverResponse mDiscoverResponse;
    /**
     * Generated again on each sendRequest. Replies and timeouts whose session id differs from it
     * are discarded, which keeps messages from an earlier session from advancing the current one.
     */
    private String mImportSessionId;

    /**
     * Observer for import flow. Triggered after state change is done.
     */
    public interface IMigrateImportStateObserver {
        // called after new state is processed, when onImportStateChanged() is called, new state is already active
        void onImportStateChanged(EMigrateImportState state);
    }

    /**
     * Dispatches on msg.what: 1 is the discover reply, 2 settings, 3 call logs, 4 IM, 5 contacts,
     * 6 a denial, and 7 the local timeout. Each case accepts a message only in the matching
     * *RequestSent state, and otherwise logs it and leaves the state unchanged.
     */
    private class MessengerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (mImportState == null || mImportState.isFinalState()) {
                Log.e(TAG, "handleMessage - Can not handle message in sate: " + String.valueOf(mImportState));
                return;
            }
            Bundle data = msg.getData();
            // The class loader must be set before the first read from the Bundle. The Bundle
            // unparcels all its contents on first access, and it needs this loader to find the
            // Parcelable classes from the app.
            if (msg.what == 1) {
                data.setClassLoader(MigrateUtil.DiscoverResponse.class.getClassLoader());
            } else if (msg.what == 2) {
                data.setClassLoader(MigrateUtil.GetSettingsResponse.class.getClassLoader());
            } else if (msg.what == 3){
                data.setClassLoader(CallLogDbMigrationHelper.CallLogParcel.class.getClassLoader());
            } else if (msg.what == 4){
                data.setClassLoader(ImDbMigrationHelper.ImDbParcel.class.getClassLoader());
            } else if (msg.what == 5){
                data.setClassLoader(ContactDbMigrationHelper.ContactDbParcel.class.getClassLoader());
            }

            // Timeout messages carry the session id too (see setupTimeout), so they pass this
            // check only for the current session.
            String sessionId = data.getString("response_session_id");
            if (mImportSessionId == null || !mImportSessionId.equals(sessionId)) {
                Log.e(TAG, "handleMessage - Invalid response session ID");
                return;
            }

            switch (msg.what) {
            case 1:
                if (mImportState != EMigrateImportState.DiscoverRequestSent) {
                    Log.e(TAG, "handleMessage - Discover response received in invalid state: " + String.valueOf(mImportState));
                    break;
                }

                MigrateUtil.DiscoverResponse response = data.getParcelable("response_data");
                if (response == null) {
                    Log.e(TAG, "handleMessage - Invalid discover response");
                    break;
                }

                // Removes the pending timeout for this request before moving on. Otherwise it
                // would fire later and move the flow to RequestTimeout.
                mHandler.removeMessages(7);
                setImportState(EMigrateImportState.DiscoverResponseReceived);
                mDiscoverResponse = response;
                sendNextRequest();
                break;

            case 2:
                if (mImportState != EMigrateImportState.GetSettingsRequestSent) {
                    Log.e(TAG, "handleMessage - Get settings response received in invalid state: " + String.valueOf(mImportState));
                    break;
                }
                ArrayList<MigrateUtil.GetSettingsResponse> settingsResponse = data.getParcelableArrayList("response_data");
                if (settingsResponse == null) {
                    Log.e(TAG, "handleMessage - Invalid get settings response");
                    break;
                }

                mHandler.removeMessages(7);
                setImportState(EMigrateImportState.GetSettingsResponseReceived);
                for (MigrateUtil.GetSettingsResponse gsr : settingsResponse) {
                    // A null type means the remote app does not have this setting, so it is
                    // skipped and the local value is left as it is.
                    if (gsr.type == null) {
                        Log.w(TAG, "handleMessage - setting do not exist in remote app: " + gsr.setting);
                        continue;
                    }
                    SettingType type = SettingType.getType(gsr.type);
                    SettingValue value = type.getInstance();
                    // A value that fails to deserialize is skipped, so a single bad entry does not
                    // stop the remaining settings from being imported.
                    try {
                        value.deserialize(gsr.value);
                    }
                    catch (Exception e) {
                        Log.w(TAG, "handleMessage - could not deserialize setting value for setting: " + gsr.setting);
                        Log.w(TAG, "handleMessage - exception: " + e);
                        continue;
                    }
                    ESetting setting = ESetting.valueOf(gsr.setting);
                    mSettings.set(setting, value);
                }
                // if there were any missing settings, set also their default value
                Controllers.get().settings.getSettingsUpgradeManager()
                        .addMissingAccSettingDefaultValuesFromBranding(mSettings, true);

                // The settings are applied synchronously, so the flow moves to Processed and
                // requests the next block within the same message.
                setImportState(EMigrateImportState.GetSettingsResponseProcessed);
                sendNextRequest();
                break;

            case 3:
                if (mImportState != EMigrateImportState.GetCallLogsRequestSent) {
                    Log.e(TAG, "handleMessage - Get call logs response received in invalid state: " + String.valueOf(mImportState));
                    break;
                }
                ArrayList<CallLogDbMigrationHelper.CallLogParcel> callLogResponse = data.getParcelableArrayList("response_data");

                if (callLogResponse == null) {
                    Log.e(TAG, "handleMessage - Invalid get call log response");
                    break;
                }

                mHandler.removeMessages(7);
                setImportState(EMigrateImportState.GetCallLogsResponseReceived);
                CallLogDbMigrationHelper.migrateCallLogWrite(callLogResponse);

                //Call recordings are in a background thread, transaction state should updated after this is done.
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // Runs on a background thread. Until onPostExecute runs, the state stays
                        // GetCallLogsResponseReceived and no timeout is pending, so no further
                        // request is sent and no timeout can end the flow.
                        return RecordingUtils.upgradeFromBria(mImportApp.getAppName());
                    }

                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        super.onPostExecute(aBoolean);
                        // onPostExecute runs on the main thread after the recording upgrade. The
                        // boolean result is not checked, so the flow continues whether or not the
                        // upgrade succeeded.
                        setImportState(EMigrateImportState.GetCallLogsResponseProcessed);
                        sendNextRequest();
                    }
                }.execute();

                break;

            case 4:
                if (mImportState != EMigrateImportState.GetImRequestSent) {
                    Log.e(TAG, "handleMessage - Get IM response received in invalid state: " + String.valueOf(mImportState));
                    break;
                }
                ArrayList<ImDbMigrationHelper.ImDbParcel> imResponse = data.getParcelableArrayList("response_data");

                if (imResponse == null) {
                    Log.e(TAG, "handleMessage - Invalid get IM response");
                    break;
                }

                mHandler.removeMessages(7);
                setImportState(EMigrateImportState.GetImResponseReceived);
                // Unlike the call-log case, the IM data is written synchronously before the state
                // moves on.
                ImDbMigrationHelper.migrateImWrite(imResponse, mImportApp);
                setImportState(EMigrateImportState.GetImResponseProcessed);
                sendNextRequest();

                break;

            case 5:
                if (mImportState != EMigrateImportState.GetContactsRequestSent) {
                    Log.e(TAG, "handleMessage - Get IM response received in invalid state: " + String.valueOf(mImportState));
                    break;
                }
                ContactDbMigrationHelper.ContactDbParcel contactResponse = data.getParcelable("response_data");

                if (contactResponse == null) {
                    Log.e(TAG, "handleMessage - Invalid get IM response");
                    break;
                }

                mHandler.removeMessages(7);
                setImportState(EMigrateImportState.GetContactsResponseReceived);
                // The contacts reply is a single parcel rather than a list, so it is read with
                // getParcelable.
                ContactDbMigrationHelper.migrateContactsWrite(contactResponse);
                setImportState(EMigrateImportState.GetContactsResponseProcessed);
                sendNextRequest();

                break;

            case 6:
                // A denial is accepted only while the settings request is pending. In any other
                // state it is logged and ignored.
                if (mImportState != EMigrateImportState.GetSettingsRequestSent) {
                    Log.e(TAG, "handleMessage - Denied response received in invalid state: " + String.valueOf(mImportState));
                    break;
                }

                mHandler.removeMessages(7);
                setImportState(EMigrateImportState.RequestDenied);
                break;

            case 7:
                // A timeout is acted on only while a request is pending. After a response arrives,
                // the timeout is removed before any later state is set.
                if (mImportState != EMigrateImportState.DiscoverRequestSent && mImportState != EMigrateImportState.GetSettingsRequestSent
                        && mImportState != EMigrateImportState.GetCallLogsRequestSent && mImportState != EMigrateImportState.GetContactsRequestSent
                        && mImportState != EMigrateImportState.GetImRequestSent) {
                    Log.e(TAG, "handleMessage - Timeout received in invalid state: " + String.valueOf(mImportState));
                    break;
                }
                Log.e(TAG, "handleMessage - Request timed out in state: " + String.valueOf(mImportState));

                // RequestTimeout is final, so later replies are dropped and no end-session request
                // is sent.
                setImportState(EMigrateImportState.RequestTimeout);
                break;

            default:
                Log.e(TAG, "handleMessage - Unknown message: " + msg.what);
                break;
            }
        }
    }

    public MigrateImport(Context context) {
        mContext = context;
    }

    /**
     * Starts a new session and overwrites any earlier session's app, settings target, observer,
     * block queue and session id. A null block array returns without sending anything or changing
     * any state.
     */
    public void sendRequest(IMigrateCtrlActions.EMigrateApp app, ISettings<ESetting> settings, IMigrateImportStateObserver observer, EImportBlock[] importBlocks) {
        if (importBlocks == null) {
            return;
        }

        // Copies the blocks into a list the class owns, so sendNextRequest can remove them without
        // changing the caller's array.
        mImportBlocks = new ArrayList<EImportBlock>(importBlocks.length);
        for (EImportBlock block : importBlocks) {
            mImportBlocks.add(block);
        }

        mImportApp = app;
        mSettings = settings;
        mObserver = observer;

        Intent intent = new Intent();
        intent.setComponent(new ComponentName(mImportApp.getPackageName(), mImportApp.getServicePath()));

        // This PendingIntent holds only the component. Each later send passes an intent whose
        // action and extras are filled in on top of it. Those extras are the request name, the
        // Messenger and the session id, and later the session key.
        mPendingIntent = PendingIntent.getService(mContext, 0, intent, 0);
        intent.setAction("migrate");
        intent.putExtra("request", "request_discover");
        intent.putExtra("migrate_messenger", mMessenger);
        mImportSessionId = MigrateUtil.generateSessionId();
        intent.putExtra("migrate_session_id", mImportSessionId);
        Log.d(TAG, "Sending request with: " + intent + ", extras: " + intent.getExtras());

        try {
            // If sending fails, the state is still set and the timeout is still armed, so the flow
            // ends in RequestTimeout after 30 seconds.
            mPendingIntent.send(mContext, 0, intent);
        }
        catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "sendRequest - exception while sending pending intent: " + e);
        }

        setImportState(EMigrateImportState.DiscoverRequestSent);
        setupTimeout();
    }

    /**
     * Posts a what=7 message that carries the current session id, delayed by 30000 ms.
     * handleMessage treats it as a timeout when no reply has removed it first.
     */
    private void setupTimeout() {
        Message msg = Message.obtain();
        msg.what = 7;
        Bundle data = new Bundle(1);
        data.putString("response_session_id", mImportSessionId);
        msg.setData(data);
        mHandler.sendMessageDelayed(msg, 30000);
    }

    /**
     * Sets the state before notifying the observer, so the observer always sees the new state as
     * current.
     */
    private void setImportState(EMigrateImportState state) {
        mImportState = state;
        if (mObserver != null) {
            mObserver.onImportStateChanged(mImportState);
        }
    }

    /**
     * Sends the request for the next queued block and then records its Sent state. For example,
     * blocks [Settings, Contacts] produce a settings request, then a contacts request, then an
     * end-session request with ImportSuccess.
     */
    private void sendNextRequest() {
        // With an empty queue, for example when sendRequest got an empty array, the session ends
        // right after the discover reply.
        if (mImportBlocks.size() == 0) {
            sendEndSessionRequest();
            setImportState(EMigrateImportState.ImportSuccess);
        }
        else {
            EImportBlock nextBlock = mImportBlocks.remove(0);
            switch (nextBlock) {
            case Settings:
                sendGetSettingsRequest();
                setImportState(EMigrateImportState.GetSettingsRequestSent);
                break;
            case CallLog:
                sendGetCallLogRequest();
                setImportState(EMigrateImportState.GetCallLogsRequestSent);
                break;
            case Im:
                sendGetImRequest();
                setImportState(EMigrateImportState.GetImRequestSent);
                break;
            case Contacts:
                sendGetContactsRequest();
                setImportState(EMigrateImportState.GetContactsRequestSent);
                break;
            }

            // Each block request gets its own timeout. No timeout is armed for the end-session
            // request, because no reply to it is handled.
            setupTimeout();
        }
    }

    /**
     * Sends the names of the settings listed in MigrateConst.USER_SETTINGS. The reply, handled by
     * case 2, returns a type and a serialized value for each name.
     */
    private void sendGetSettingsRequest() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(mImportApp.getPackageName(), mImportApp.getServicePath()));
        intent.setAction("migrate");
        intent.putExtra("request", "request_get_settngs");
        intent.putExtra("migrate_messenger", mMessenger);
        intent.putExtra("migrate_session_id", mImportSessionId);
        intent.putExtra("migrate_session_key", mDiscoverResponse.sessionKey);
        // Converts the enum constants to their names, because the intent carries a plain String
        // array to the other app.
        String[] settings = new String[MigrateConst.USER_SETTINGS.length];
        for (int i = 0; i < MigrateConst.USER_SETTINGS.length; i++) {
            settings[i] = MigrateConst.USER_SETTINGS[i].name();
        }
        intent.putExtra("migrate_settings", settings);

        try {
            mPendingIntent.send(mContext, 0, intent);
        }
        catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "sendGetSettingsRequest - exception while sending pending intent: " + e);
        }
    }

    /**
     * Asks for call-log records, which return as a list of CallLogParcel handled by case 3.
     */
    private void sendGetCallLogRequest() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(mImportApp.getPackageName(), mImportApp.getServicePath()));
        intent.setAction("migrate");
        intent.putExtra("request", "request_get_calllog");
        intent.putExtra("migrate_messenger", mMessenger);
        intent.putExtra("migrate_session_id", mImportSessionId);
        intent.putExtra("migrate_session_key", mDiscoverResponse.sessionKey);

        try {
            mPendingIntent.send(mContext, 0, intent);
        }
        catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "sendGetCallLogRequest - exception while sending pending intent: " + e);
        }
    }

    /**
     * Asks for IM data, which returns as a list of ImDbParcel handled by case 4.
     */
    private void sendGetImRequest() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(mImportApp.getPackageName(), mImportApp.getServicePath()));
        intent.setAction("migrate");
        intent.putExtra("request", "request_get_im");
        intent.putExtra("migrate_messenger", mMessenger);
        intent.putExtra("migrate_session_id", mImportSessionId);
        intent.putExtra("migrate_session_key", mDiscoverResponse.sessionKey);

        try {
            mPendingIntent.send(mContext, 0, intent);
        }
        catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "sendGetCallLogRequest - exception while sending pending intent: " + e);
        }
    }

    /**
     * Asks for contacts, which return as a single ContactDbParcel handled by case 5.
     */
    private void sendGetContactsRequest() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(mImportApp.getPackageName(), mImportApp.getServicePath()));
        intent.setAction("migrate");
        intent.putExtra("request", "request_get_contacts");
        intent.putExtra("migrate_messenger", mMessenger);
        intent.putExtra("migrate_session_id", mImportSessionId);
        intent.putExtra("migrate_session_key", mDiscoverResponse.sessionKey);

        try {
            mPendingIntent.send(mContext, 0, intent);
        }
        catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "sendGetCallLogRequest - exception while sending pending intent: " + e);
        }
    }

    /**
     * Tells the remote app that the session is over. It is sent just before ImportSuccess is set,
     * and no reply to it is expected.
     */
    private void sendEndSessionRequest() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(mImportApp.getPackageName(), mImportApp.getServicePath()));
        intent.setAction("migrate");
        intent.putExtra("request", "request_end_session");
        intent.putExtra("migrate_messenger", mMessenger);
        intent.putExtra("migrate_session_id", mImportSessionId);
        intent.putExtra("migrate_session_key", mDiscoverResponse.sessionKey);

        try {
            mPendingIntent.send(mContext, 0, intent);
        }
        catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "sendEndSessionRequest - exception while sending pending intent: " + e);
        }
    }
}
