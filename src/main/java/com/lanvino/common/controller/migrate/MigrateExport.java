/*
 * Answers migration requests that another client sends by intent, replying through the Messenger
 * carried in that intent. A discover request opens a session: it stores the session id, derives a
 * session key from it, and returns the key with this app's revision and settings versions. Each
 * later request for settings, call log, IM, contacts or end of session must carry that same key,
 * or a denial reply is sent. The session id is echoed in every reply. Only one session is held at
 * a time, since each new discover overwrites the stored id and key.
 */
package com.lanvino.common.controller.migrate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.commlog.db.CallLogDbMigrationHelper;
import com.lanvino.common.controller.contact.local.data.ContactDbMigrationHelper;
import com.lanvino.common.controller.im.db.ImDbMigrationHelper;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;

public class MigrateExport {

    private static final String TAG = MigrateExport.class.getSimpleName();
    /**
     * Both are set by a discover request, and both must be non-empty before any later request is
     * served.
     */
    private String mExportSessionId;
    private String mExportSessionKey;
    private Context mContext;    
           
    public MigrateExport(Context context) {
    	mContext = context;
    }

    public void handleRequest(ISettings<ESetting> settings, Intent intent, IController controller) {
        String request = intent.getStringExtra("request");
        Messenger messenger = intent.getParcelableExtra("migrate_messenger");
        // Without a messenger there is no way to reply, so the request is only logged.
        if (messenger == null) {
            Log.e(TAG, "handleRequest - Messenger not sent in request: " + request);            
        } else if ("request_discover".equals(request)) {
            mExportSessionId = intent.getStringExtra("migrate_session_id");
            // An empty id still overwrites the stored one. This leaves any earlier session
            // unusable, because later requests require a non-empty id.
            if (TextUtils.isEmpty(mExportSessionId)) {
                Log.e(TAG, "handleRequest - Session ID not found");
            } else {
                mExportSessionKey = MigrateUtil.generateSessionKey(mExportSessionId);
                MigrateUtil.DiscoverResponse response = new MigrateUtil.DiscoverResponse();
                response.sessionKey = mExportSessionKey;
                response.appRevision = Utils.getRevision();
                response.settingsVersion = ESetting.getSettingsVersion();
                response.accountsVersion = EAccSetting.getAccSettingsVersion();
                sendDiscoverResponse(messenger, response);
            }
        } else if ("request_get_settngs".equals(request)) {
            String sessionKey = intent.getStringExtra("migrate_session_key");
            // Compares against the key from the last successful discover. A missing key extra
            // never matches, because the stored key is non-empty at this point.
            if (TextUtils.isEmpty(mExportSessionId) || TextUtils.isEmpty(mExportSessionKey) ||
                    !mExportSessionKey.equals(sessionKey)) {
                sendRequestDeniedResponse(messenger);
                return;
            }
            ArrayList<MigrateUtil.GetSettingsResponse> responses = new ArrayList<MigrateUtil.GetSettingsResponse>();
            String[] reqSettings = intent.getStringArrayExtra("migrate_settings");
            // An unknown setting name still gets an entry with null type and value, so the reply
            // holds one entry per requested name, in the same order. A request with no names gets
            // an empty list back.
            if (reqSettings != null) {
                for (String settingStr : reqSettings) {
                    ESetting setting = null;
                    try {
                        setting = ESetting.valueOf(settingStr);
                    } catch (IllegalArgumentException e) {
                        Log.w(TAG, "handleRequest - Setting not found: " + settingStr);
                    }
                    MigrateUtil.GetSettingsResponse response = new MigrateUtil.GetSettingsResponse();
                    response.setting = settingStr;
                    response.type = setting == null ? null : setting.getType().getTypeId();
                    response.value = setting == null ? null : settings.getSettingValue(setting).serialize();
                    responses.add(response);
                }
            }
            sendGetSettingsResponse(messenger, responses);
        } else if ("request_get_calllog".equals(request)){
        	String sessionKey = intent.getStringExtra("migrate_session_key");
            if (TextUtils.isEmpty(mExportSessionId) || TextUtils.isEmpty(mExportSessionKey) ||
                    !mExportSessionKey.equals(sessionKey)) {
                sendRequestDeniedResponse(messenger);
                return;
            }
            ArrayList<CallLogDbMigrationHelper.CallLogParcel> callLogs = CallLogDbMigrationHelper.migrateCallLogRead();
            sendGetCalllogResponse(messenger, callLogs);
        } else if ("request_get_im".equals(request)){
        	String sessionKey = intent.getStringExtra("migrate_session_key");
            if (TextUtils.isEmpty(mExportSessionId) || TextUtils.isEmpty(mExportSessionKey) ||
                    !mExportSessionKey.equals(sessionKey)) {
                sendRequestDeniedResponse(messenger);
                return;
            }
            ArrayList<ImDbMigrationHelper.ImDbParcel> imDbParcels = ImDbMigrationHelper.migrateImRead(mContext);
            sendGetImResponse(messenger, imDbParcels);
        } else if ("request_get_contacts".equals(request)){
        	String sessionKey = intent.getStringExtra("migrate_session_key");
            if (TextUtils.isEmpty(mExportSessionId) || TextUtils.isEmpty(mExportSessionKey) ||
                    !mExportSessionKey.equals(sessionKey)) {
                sendRequestDeniedResponse(messenger);
                return;
            }
            ContactDbMigrationHelper.ContactDbParcel contactsParcel = ContactDbMigrationHelper.migrateContactsRead();
            sendGetContactsResponse(messenger, contactsParcel);
        } else if ("request_end_session".equals(request)) {
            String sessionKey = intent.getStringExtra("migrate_session_key");
            if (TextUtils.isEmpty(mExportSessionId) || TextUtils.isEmpty(mExportSessionKey) ||
                    !mExportSessionKey.equals(sessionKey)) {
                sendRequestDeniedResponse(messenger);
                return;
            }
            // Disables this app's accounts but keeps the session id and key, so later keyed
            // requests are still answered.
            controller.getAccountsCtrl().getEvents().disableAllAccounts();
        } else {
            Log.e(TAG, "handleRequest - Invalid request: " + request);
        }
    }
    
    private void sendDiscoverResponse(Messenger messenger, MigrateUtil.DiscoverResponse response) {
        Message msg = Message.obtain();
        // Reply codes in msg.what, by sender: 1 discover, 2 settings, 3 call log, 4 IM, 5
        // contacts, 6 denied.
        msg.what = 1;
        Bundle data = new Bundle(2);
        data.putString("response_session_id", mExportSessionId);
        data.putParcelable("response_data", response);
        msg.setData(data);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "sendDiscoverResponse - Exception while sending response: " + e);
            // If the discover reply cannot be delivered, the session is dropped and later keyed
            // requests are denied.
            mExportSessionId = null;
            mExportSessionKey = null;
        } finally {
            // Returns the message to the pool whether sending succeeded or failed; msg must not be
            // used after this.
            msg.recycle();
        }
    }
    
    private void sendRequestDeniedResponse(Messenger messenger) {
        Message msg = Message.obtain();
        msg.what = 6;
        Bundle data = new Bundle(1);
        // May echo a null session id, or one that differs from the requester's, when no valid
        // session exists.
        data.putString("response_session_id", mExportSessionId);
        msg.setData(data);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "handleRequest - Exception while sending response: " + e);
        } finally {
            msg.recycle();
        }
    }
    
    private void sendGetSettingsResponse(Messenger messenger, ArrayList<MigrateUtil.GetSettingsResponse> response) {
        Message msg = Message.obtain();
        msg.what = 2;
        Bundle data = new Bundle(2);
        data.putString("response_session_id", mExportSessionId);
        data.putParcelableArrayList("response_data", response);
        msg.setData(data);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "sendGetSettingsResponse - Exception while sending response: " + e);
        } finally {
            msg.recycle();
        }
    }
    
	private void sendGetImResponse(Messenger messenger,
			ArrayList<ImDbMigrationHelper.ImDbParcel> response) {
        Message msg = Message.obtain();
        msg.what = 4;
        Bundle data = new Bundle(2);
        data.putString("response_session_id", mExportSessionId);
        data.putParcelableArrayList("response_data", response);
        msg.setData(data);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "sendGetImResponse - Exception while sending response: " + e);
        } finally {
            msg.recycle();
        }
	}

	private void sendGetCalllogResponse(Messenger messenger,
			ArrayList<CallLogDbMigrationHelper.CallLogParcel> response) {
        Message msg = Message.obtain();
        msg.what = 3;
        Bundle data = new Bundle(2);
        data.putString("response_session_id", mExportSessionId);
        data.putParcelableArrayList("response_data", response);
        msg.setData(data);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "sendGetCalllogResponse - Exception while sending response: " + e);
        } finally {
            msg.recycle();
        }		
	}
	
	private void sendGetContactsResponse(Messenger messenger,
			ContactDbMigrationHelper.ContactDbParcel response) {
        Message msg = Message.obtain();
        msg.what = 5;
        Bundle data = new Bundle(2);
        data.putString("response_session_id", mExportSessionId);
        // The contacts reply carries a single parcel, while the settings, call log and IM replies
        // carry lists.
        data.putParcelable("response_data", response);
        msg.setData(data);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "sendGetContactsResponse - Exception while sending response: " + e);
        } finally {
            msg.recycle();
        }		
	}
	
}
