/*
 * Keeps the call log in one SQLite database file and runs query, insert, update and delete on its
 * single table. One process-wide instance is created lazily from the controller's application
 * context. Each public operation first checks through table() that the URI names the call log
 * table, then calls SQLiteDatabase directly. Empty selection and where strings are passed on as
 * null, so they match every row.
 */
package com.lanvino.common.controller.commlog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.util.Log;

/**
 * The local call log database. Queries without a sort order give the newest call first.
 */
public class CallLogDBHelper extends SQLiteOpenHelper {

	private static final String LOG_TAG = "CallLogDBHelper";
	private static final String DB_NAME = "calllog.db";
	private static final int DB_VERSION = 1;

	/**
	 * Created once by getInstance and kept for the rest of the process.
	 */
	private static CallLogDBHelper sInstance;

	private CallLogDBHelper(Context aContext) {
		super(aContext, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Synchronized, so two threads calling at once still get one instance. Holding the application
	 * context keeps the singleton from referring to a shorter-lived context.
	 */
	public static synchronized CallLogDBHelper getInstance(IController aCtrl) {
		if (sInstance == null)
			sInstance = new CallLogDBHelper(aCtrl.getContext().getApplicationContext());
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase aDb) {
		// The CONTACT_ID default of -1 matches the -1 LocalCallLogConversion uses when that column
		// is null or missing. Other integer columns default to 0.
		aDb.execSQL("CREATE TABLE IF NOT EXISTS " + CallLogColumns.TABLE + " ("
				+ CallLogColumns.ID + " INTEGER PRIMARY KEY, "
				+ CallLogColumns.ACCOUNT + " TEXT, "
				+ CallLogColumns.CONTACT_ID + " INTEGER DEFAULT -1, "
				+ CallLogColumns.NAME + " TEXT, "
				+ CallLogColumns.NUMBER_TYPE + " TEXT, "
				+ CallLogColumns.REMOTE_NAME + " TEXT, "
				+ CallLogColumns.REMOTE_HOST + " TEXT, "
				+ CallLogColumns.NUMBER + " TEXT, "
				+ CallLogColumns.ACTION + " INTEGER DEFAULT 0, "
				+ CallLogColumns.TRANSFER + " INTEGER DEFAULT 0, "
				+ CallLogColumns.CALL_STATUS + " INTEGER DEFAULT 0, "
				+ CallLogColumns.NEW_LOG + " INTEGER DEFAULT 0, "
				+ CallLogColumns.TIME + " INTEGER DEFAULT 0, "
				+ CallLogColumns.DURATION + " INTEGER DEFAULT 0, "
				+ CallLogColumns.RECORDING_FILE + " TEXT, "
				+ CallLogColumns.FORWARDED_TO + " TEXT, "
				+ CallLogColumns.ACCOUNT_DOMAIN + " TEXT, "
				+ CallLogColumns.ACCOUNT_USERNAME + " TEXT, "
				+ CallLogColumns.USER + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase aDb, int aOldVersion, int aNewVersion) {
		// Only version 1 exists.
	}

	/**
	 * Only the last path segment is compared, not the authority. A URI ending in /calllog passes,
	 * and any other table name throws IllegalArgumentException.
	 */
	private static String table(Uri aUri) {
		String table = aUri.getLastPathSegment();
		if (!CallLogColumns.TABLE.equals(table))
			throw new IllegalArgumentException("Unknown call log uri: " + aUri);
		return table;
	}

	public Cursor query(Uri aUri, String[] aProjection, String aSelection, String[] aSelectionArgs, String aSortOrder) {
		// For example, query(uri, null, "", null, null) runs a select of all columns with no WHERE
		// clause, ordered by DEFAULT_SORT_ORDER.
		String order = TextUtils.isEmpty(aSortOrder) ? CallLogColumns.DEFAULT_SORT_ORDER : aSortOrder;
		return getReadableDatabase().query(table(aUri), aProjection, TextUtils.isEmpty(aSelection) ? null : aSelection,
				aSelectionArgs, null, null, order);
	}

	/** Returns the new row id, or -1 on failure. */
	public long insert(Uri aUri, ContentValues aValues) {
		// SQLiteDatabase.insert returns -1 on a failed insert instead of throwing, so the failure
		// is logged here and the -1 is passed on.
		long id = getWritableDatabase().insert(table(aUri), null, aValues);
		if (id == -1)
			Log.e(LOG_TAG, "insert failed: " + aValues);
		return id;
	}

	/** Inserts the row, replacing a row with the same id. */
	long insertOrReplace(ContentValues aValues) {
		// Skips table() and writes straight to TABLE. CONFLICT_REPLACE removes any row with the
		// same _id before inserting, so an imported row overwrites a local row with that id. Like
		// insert, it returns -1 on failure.
		return getWritableDatabase().insertWithOnConflict(CallLogColumns.TABLE, null, aValues, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Returns the count of rows changed. An empty aWhere changes every row.
	 */
	public int update(Uri aUri, ContentValues aValues, String aWhere, String[] aWhereArgs) {
		return getWritableDatabase().update(table(aUri), aValues, TextUtils.isEmpty(aWhere) ? null : aWhere, aWhereArgs);
	}

	/**
	 * An empty aWhere deletes every row and returns how many were removed.
	 */
	public int delete(Uri aUri, String aWhere, String[] aWhereArgs) {
		return getWritableDatabase().delete(table(aUri), TextUtils.isEmpty(aWhere) ? null : aWhere, aWhereArgs);
	}
}
