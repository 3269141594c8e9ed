/*
 * Persists setting strings per user in SharedPreferences and buffers writes in a pending map until
 * flush. Reads check the pending map first and fall back to the current user's file.
 * readSettingValue and writeSettingValue turn SettingValue objects into these raw strings and
 * back. Before the device is unlocked on Android N and later, files come from device-protected
 * storage. Pending writes and the current user are only touched inside synchronized methods.
 */
package com.lanvino.common.controller.settings.persister;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.os.BuildCompat;
import android.support.v4.os.UserManagerCompat;
import android.text.TextUtils;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps settings in a SharedPreferences file: the base name for the empty user (the global file)
 * and base name + "_" + user for a named user. Each setting is stored as a string under
 * "Group_Name"; settings of compound types are stored as a JSON array of their serialized strings.
 * Writes are kept in memory (and seen by reads) until flush commits them.
 */
public class SharedPreferencesSettingsPersister implements ISettingsPersister {

    private static final String LOG_TAG = "SPSettingsPersister";

    private final String mName;
    private String mUser;
    /**
     * Maps each key to its stored string; a null value marks a removal that flush applies.
     */
    private final HashMap<String, String> mPending = new HashMap<String, String>();

    public SharedPreferencesSettingsPersister(String name, String user) {
        mName = name;
        mUser = user == null ? "" : user;
    }

    private String fileName(String user) {
        if (TextUtils.isEmpty(user))
            return mName;
        // Example with base name settings: user a b/c maps to settings_a_b_c. Any character
        // outside letters, digits, dot, underscore, at sign and hyphen becomes an underscore, so
        // users a b and a_b share a file.
        return mName + "_" + user.replaceAll("[^A-Za-z0-9._@-]", "_");
    }

    private SharedPreferences prefs(String user) {
        Context context = Utils.getContext();
        // Before the user unlocks, the settings are in device-protected storage (BriaBootReceiver moves them there).
        if (BuildCompat.isAtLeastN() && !UserManagerCompat.isUserUnlocked(context))
            context = context.createDeviceProtectedStorageContext();
        return Factories.getIOFactory().getSharedPreferences(context, fileName(user), Context.MODE_PRIVATE);
    }

    private static String key(ESetting setting) {
        // Joins the group name and setting name with an underscore; a setting in group G named N
        // is stored under G_N.
        return setting.getGroup().name() + "_" + setting.getName();
    }

    @Override
    public synchronized String getUser() {
        return mUser;
    }

    @Override
    public synchronized void setUser(String user) {
        // Flushing first commits the previous user's pending writes to that user's file before
        // mUser changes.
        flush();
        mUser = user == null ? "" : user;
    }

    @Override
    public synchronized boolean userExists(String user) {
        // Uncommitted writes for the current user's file count as existing data.
        if (fileName(user).equals(fileName(mUser)) && !mPending.isEmpty())
            return true;
        return !prefs(user).getAll().isEmpty();
    }

    @Override
    public synchronized boolean isPersisted(ESetting setting) {
        String key = key(setting);
        // A pending null means a removal not yet committed, so the setting reads as unpersisted.
        if (mPending.containsKey(key))
            return mPending.get(key) != null;
        return prefs(mUser).contains(key);
    }

    @Override
    public synchronized ArrayList<String> readRaw(ESetting setting) {
        ArrayList<String> result = new ArrayList<String>();
        String key = key(setting);
        String stored;
        if (mPending.containsKey(key)) {
            stored = mPending.get(key);
        } else {
            try {
                stored = prefs(mUser).getString(key, null);
            } catch (ClassCastException e) {
                // written by an older version as a non-string value
                Object o = prefs(mUser).getAll().get(key);
                // Non-string values are turned into their string form.
                stored = o == null ? null : o.toString();
            }
        }
        if (stored == null)
            return result;
        if (setting.getType().isSingleValued()) {
            result.add(stored);
        } else {
            try {
                JSONArray arr = new JSONArray(stored);
                // JSON nulls come back as Java nulls; if the text is not a JSON array, the error
                // is logged and the list is empty.
                for (int i = 0; i < arr.length(); i++)
                    result.add(arr.isNull(i) ? null : arr.getString(i));
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Invalid stored value of " + key);
            }
        }
        return result;
    }

    @Override
    public synchronized void writeRaw(ESetting setting, String[] values) {
        String stored;
        if (setting.getType().isSingleValued()) {
            // An empty array stores null, which flush turns into a removal.
            stored = values.length > 0 ? values[0] : null;
        } else {
            JSONArray arr = new JSONArray();
            for (String s : values)
                arr.put(s == null ? JSONObject.NULL : s);
            stored = arr.toString();
        }
        mPending.put(key(setting), stored);
    }

    @Override
    public SettingValue readSettingValue(ESetting setting) {
        SettingValue value = setting.getType().getInstance();
        if (isPersisted(setting)) {
            ArrayList<String> raw = readRaw(setting);
            value.deserialize(raw.toArray(new String[raw.size()]));
        } else if (setting.getHardcodedDefaultValue() != null || !setting.getType().isSingleValued()) {
            value.assign(setting.getHardcodedDefaultValue());
        }
        return value;
    }

    @Override
    public void writeSettingValue(ESetting setting, SettingValue value) {
        writeRaw(setting, value.serialize());
    }

    @Override
    public synchronized void flush() {
        if (mPending.isEmpty())
            return;
        SharedPreferences.Editor editor = prefs(mUser).edit();
        for (Map.Entry<String, String> entry : mPending.entrySet()) {
            if (entry.getValue() == null)
                editor.remove(entry.getKey());
            else
                editor.putString(entry.getKey(), entry.getValue());
        }
        // commit writes synchronously; on failure only a log line results, and the pending map is
        // still cleared.
        if (!editor.commit())
            Log.e(LOG_TAG, "Failed to store settings of user '" + mUser + "'");
        mPending.clear();
    }
}
