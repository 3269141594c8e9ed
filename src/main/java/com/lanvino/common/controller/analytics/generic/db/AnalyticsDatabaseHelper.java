/*
 * Keeps analytics data in one SQLite database through a single shared helper: key-value misc data,
 * per user and account counters, and call rows. Every query and update method is synchronized on
 * the helper, directly or through a synchronized private method, so a read-modify-write such as
 * incMiscDataValue runs as one step. A null user name is stored and looked up as the empty string
 * throughout, and one column array both defines the calls table and drives insertCall.
 */
package com.lanvino.common.controller.analytics.generic.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanvino.common.controller.IController;
import com.lanvino.common.util.AndroidLog;

import java.util.ArrayList;

/**
 * SQLite store of the analytics data: misc counters and dates, per user account activity and the
 * calls not yet reported.
 */
public class AnalyticsDatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "AnalyticsDatabaseHelper";
	private static final String DB_NAME = "analytics.db";
	/**
	 * onUpgrade drops all three tables and recreates them, so raising this number wipes every
	 * stored counter and stored call.
	 */
	private static final int DB_VERSION = 1;

	private static final String TABLE_MISC = "misc_data";
	private static final String TABLE_ACCOUNTS = "accounts";
	private static final String TABLE_CALLS = "calls";

	/**
	 * These names are both the calls table's TEXT columns and the keys insertCall copies; onCreate
	 * runs only for a new database, so a column added here also needs DB_VERSION raised.
	 */
	private static final String[] CALL_COLUMNS = { "userName", "accountId", "callStart", "callDuration", "incoming",
			"callSuccessful", "failedDialedCallReason", "numDigitsDialed", "callTransfer", "localConference",
			"maxConferenceParticipants", "videoConference", "audioInCodec", "audioOutCodec", "mediaEncryption",
			"recordedCall", "bluetoothDevice", "videoOutDevice", "videoOutCodec", "videoInCodec", "videoOutWidth",
			"videoOutHeight", "videoOutLayout", "videoInWidth", "videoInHeight", "videoInLayout",
			"poorNetworkQualityIndicated", "oneWayAudio", "dataNetworkType", "networkIpChange", "vqmReport" };

	private static AnalyticsDatabaseHelper sInstance;

	/**
	 * The controller is consulted for its Context only the first time; later calls return the same
	 * helper.
	 */
	public static synchronized AnalyticsDatabaseHelper getInstance(IController controller) {
		if (sInstance == null) {
			sInstance = new AnalyticsDatabaseHelper(controller.getContext());
		}
		return sInstance;
	}

	public static synchronized void destroyInstance() {
		if (sInstance != null) {
			sInstance.close();
			sInstance = null;
		}
	}

	private AnalyticsDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_MISC + " (name TEXT PRIMARY KEY, value TEXT)");
		// UNIQUE(userName, accountId) is what lets insertUserAccountIfNotExist ignore a pair that
		// already exists; its counters start at 0.
		db.execSQL("CREATE TABLE " + TABLE_ACCOUNTS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, userName TEXT NOT NULL, "
				+ "accountId TEXT NOT NULL, incomingIMs INTEGER DEFAULT 0, outgoingIMs INTEGER DEFAULT 0, "
				+ "failedRegs INTEGER DEFAULT 0, UNIQUE(userName, accountId))");
		// Builds a table with an AUTOINCREMENT id followed by one TEXT column per CALL_COLUMNS
		// entry, in array order.
		StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE_CALLS + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (String column : CALL_COLUMNS) {
			sql.append(", ").append(column).append(" TEXT");
		}
		db.execSQL(sql.append(")").toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MISC);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACCOUNTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALLS);
		onCreate(db);
	}

	/**
	 * Maps null to the empty string, so rows written and queried with a null user name still match
	 * each other.
	 */
	private static String user(String userName) {
		return userName == null ? "" : userName;
	}

	/* ---------------- misc data ---------------- */

	public synchronized String getMiscDataValue(String name) {
		Cursor c = getReadableDatabase().query(TABLE_MISC, new String[] { "value" }, "name=?", new String[] { name }, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	public synchronized void setMiscDataValue(String name, String value) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("value", value);
		// CONFLICT_REPLACE on the name key overwrites an existing value instead of failing.
		getWritableDatabase().insertWithOnConflict(TABLE_MISC, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Adds one to a numeric misc value; a missing or non-numeric value counts as 0. */
	public synchronized void incMiscDataValue(String name) {
		long value = 0;
		String old = getMiscDataValue(name);
		if (old != null) {
			try {
				// For example "41" becomes 42 and " 7 " becomes 8 thanks to trim; "abc" is logged
				// and restarts the count at 1. Long.MAX_VALUE plus one wraps to Long.MIN_VALUE.
				value = Long.parseLong(old.trim());
			} catch (NumberFormatException e) {
				AndroidLog.w(TAG, "incMiscDataValue - not a number in " + name + ": " + old);
			}
		}
		setMiscDataValue(name, String.valueOf(value + 1));
	}

	/* ---------------- accounts ---------------- */

	public synchronized void insertUserAccountIfNotExist(String accountId, String userName) {
		// A null accountId stores, deletes or counts nothing here, in deleteUserAccount and in
		// incAccountValue; getAccountDO instead looks it up as an empty id.
		if (accountId == null) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("userName", user(userName));
		cv.put("accountId", accountId);
		getWritableDatabase().insertWithOnConflict(TABLE_ACCOUNTS, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public synchronized void deleteUserAccount(String accountId, String userName) {
		if (accountId == null) {
			return;
		}
		getWritableDatabase().delete(TABLE_ACCOUNTS, "userName=? AND accountId=?", new String[] { user(userName), accountId });
	}

	public synchronized ArrayList<String> getAllAccountsNicks4User(String userName) {
		ArrayList<String> nicks = new ArrayList<String>();
		// Ordered by id, that is, in the order the pairs were first inserted.
		Cursor c = getReadableDatabase().query(TABLE_ACCOUNTS, new String[] { "accountId" }, "userName=?", new String[] { user(userName) }, null, null, "id");
		try {
			while (c.moveToNext()) {
				nicks.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return nicks;
	}

	public synchronized AnalyticsDO getAccountDO(String accountId, String userName) {
		Cursor c = getReadableDatabase().query(TABLE_ACCOUNTS, null, "userName=? AND accountId=?", new String[] { user(userName), accountId == null ? "" : accountId }, null, null, null);
		try {
			// A missing pair yields an empty AnalyticsDO, whose getValue gives null for every
			// column.
			return c.moveToFirst() ? toDO(c) : new AnalyticsDO();
		} finally {
			c.close();
		}
	}

	/**
	 * These wrappers are not synchronized themselves; the lock is taken in incAccountValue.
	 */
	public void incAccountIncomingIMs(String accountId, String userName) {
		incAccountValue("incomingIMs", accountId, userName);
	}

	public void incAccountOutgoingIMs(String accountId, String userName) {
		incAccountValue("outgoingIMs", accountId, userName);
	}

	public void incAccountFailedRegs(String accountId, String userName) {
		incAccountValue("failedRegs", accountId, userName);
	}

	private synchronized void incAccountValue(String column, String accountId, String userName) {
		if (accountId == null) {
			return;
		}
		// Creating the row first gives the UPDATE a row to change, so a new pair's first increment
		// yields 1. The column name is concatenated into the SQL; only the three fixed names from
		// the wrappers are passed.
		insertUserAccountIfNotExist(accountId, userName);
		getWritableDatabase().execSQL("UPDATE " + TABLE_ACCOUNTS + " SET " + column + " = " + column + " + 1 WHERE userName=? AND accountId=?",
				new Object[] { user(userName), accountId });
	}

	/** Sets the activity counters of every account of the user back to 0. */
	public synchronized void resetUserAccData(String userName) {
		ContentValues cv = new ContentValues();
		cv.put("incomingIMs", 0);
		cv.put("outgoingIMs", 0);
		cv.put("failedRegs", 0);
		// Rows are kept; only the three counters are set to 0.
		getWritableDatabase().update(TABLE_ACCOUNTS, cv, "userName=?", new String[] { user(userName) });
	}

	/* ---------------- calls ---------------- */

	public synchronized long insertCall(AnalyticsDO callDO) {
		ContentValues cv = new ContentValues();
		for (String column : CALL_COLUMNS) {
			String value = callDO.getValue(column);
			// Null values are skipped and stay NULL in the row; keys of the DO outside
			// CALL_COLUMNS are never written.
			if (value != null) {
				cv.put(column, value);
			}
		}
		// Put again after the loop so that a missing user name is stored as the empty string,
		// which deleteAllUserCalls and getCallsBasic4User then find for a null user.
		cv.put("userName", user(callDO.getValue("userName")));
		return getWritableDatabase().insert(TABLE_CALLS, null, cv);
	}

	public synchronized void deleteAllUserCalls(String userName) {
		getWritableDatabase().delete(TABLE_CALLS, "userName=?", new String[] { user(userName) });
	}

	/**
	 * The user's calls, oldest first, with the columns that decide which parts of a call's report
	 * are written; limitCallsNo (when not null) keeps only the newest ones.
	 */
	public synchronized ArrayList<AnalyticsDO> getCallsBasic4User(String userName, Integer limitCallsNo) {
		ArrayList<AnalyticsDO> calls = new ArrayList<AnalyticsDO>();
		String[] columns = { "id", "accountId", "videoOutCodec", "videoInCodec", "vqmReport", "bluetoothDevice" };
		// Newest first so that the limit keeps the newest calls. For example, ids 1 to 5 with
		// limit 3 read 5, 4, 3, and adding each at index 0 turns that into 3, 4, 5.
		Cursor c = getReadableDatabase().query(TABLE_CALLS, columns, "userName=?", new String[] { user(userName) }, null, null, "id DESC",
				limitCallsNo == null ? null : String.valueOf(limitCallsNo));
		try {
			while (c.moveToNext()) {
				calls.add(0, toDO(c));
			}
		} finally {
			c.close();
		}
		return calls;
	}

	public synchronized AnalyticsDO getCallDO(String id) {
		// A null id is looked up as the empty string, matches no row and gives an empty
		// AnalyticsDO.
		Cursor c = getReadableDatabase().query(TABLE_CALLS, null, "id=?", new String[] { id == null ? "" : id }, null, null, null);
		try {
			return c.moveToFirst() ? toDO(c) : new AnalyticsDO();
		} finally {
			c.close();
		}
	}

	/* ---------------- generic ---------------- */

	/** First value of column in table for the given where part; "" when there is none. */
	public synchronized String getValueFromDB(String table, String columnName, String wherePart, String[] selectionArgs) {
		Cursor c = null;
		try {
			c = getReadableDatabase().query(table, new String[] { columnName }, wherePart, selectionArgs, null, null, null);
			// No row, a NULL value and any query error all give the empty string, so callers
			// cannot tell these cases apart.
			if (c.moveToFirst() && !c.isNull(0)) {
				return c.getString(0);
			}
			return "";
		} catch (Exception e) {
			AndroidLog.e(TAG, "getValueFromDB error: " + e.getMessage());
			return "";
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	private static AnalyticsDO toDO(Cursor c) {
		AnalyticsDO analyticsDO = new AnalyticsDO();
		for (int i = 0; i < c.getColumnCount(); i++) {
			// Keys are the cursor's column names in column order; NULL columns stay null in the
			// DO.
			analyticsDO.setValue(c.getColumnName(i), c.isNull(i) ? null : c.getString(i));
		}
		return analyticsDO;
	}
}
