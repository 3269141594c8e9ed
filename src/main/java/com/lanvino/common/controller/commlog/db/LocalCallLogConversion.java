/*
 * Builds CallLogDataObjects from call log cursor rows. Each column is read by name, so a cursor
 * with fewer columns than DesiredColumns still converts, and missing or null columns take
 * defaults. The positional overload moves the cursor first and returns null when it cannot; the
 * other overload reads whatever row the cursor is on.
 */
package com.lanvino.common.controller.commlog.db;

import android.database.Cursor;
import android.text.TextUtils;

import com.lanvino.common.controller.commlog.CallLogDataObject;

/**
 * Turns rows of the call log table into CallLogDataObjects.
 */
public class LocalCallLogConversion {

	/** The columns a call log list needs. */
	public static final String[] DesiredColumns = {
		CallLogColumns.ID,
		CallLogColumns.ACCOUNT,
		CallLogColumns.CONTACT_ID,
		CallLogColumns.NAME,
		CallLogColumns.NUMBER_TYPE,
		CallLogColumns.REMOTE_NAME,
		CallLogColumns.REMOTE_HOST,
		CallLogColumns.NUMBER,
		CallLogColumns.ACTION,
		CallLogColumns.TRANSFER,
		CallLogColumns.CALL_STATUS,
		CallLogColumns.NEW_LOG,
		CallLogColumns.TIME,
		CallLogColumns.DURATION,
		CallLogColumns.RECORDING_FILE,
		CallLogColumns.FORWARDED_TO,
		CallLogColumns.ACCOUNT_DOMAIN,
		CallLogColumns.ACCOUNT_USERNAME,
	};

	/**
	 * Only static methods, so no instances.
	 */
	private LocalCallLogConversion() {
	}

	/** The row at the position, or null when there is no cursor or no such row. */
	public static CallLogDataObject getDataObject(Cursor aCursor, int aPosition) {
		// moveToPosition returns false for a position out of range, such as position 5 in a
		// three-row cursor, so no row is read.
		if (aCursor == null || aCursor.isClosed() || !aCursor.moveToPosition(aPosition))
			return null;
		return getDataObject(aCursor);
	}

	/** The cursor's current row. */
	public static CallLogDataObject getDataObject(Cursor aCursor) {
		// The number is read once and used both as a field and for the final flag below.
		String number = getString(aCursor, CallLogColumns.NUMBER);
		String remoteName = getString(aCursor, CallLogColumns.REMOTE_NAME);
		// The id is passed twice, as an int and as its decimal string. The last argument is true
		// when the number is empty, which includes a null or missing column, or equals "anonymous"
		// in any case, so "Anonymous" counts too. DURATION is read as a long and cast to int.
		CallLogDataObject item = new CallLogDataObject(
				getInt(aCursor, CallLogColumns.ID, 0),
				String.valueOf(getInt(aCursor, CallLogColumns.ID, 0)),
				number,
				getString(aCursor, CallLogColumns.NAME),
				remoteName,
				getString(aCursor, CallLogColumns.REMOTE_HOST),
				getString(aCursor, CallLogColumns.NUMBER_TYPE),
				getInt(aCursor, CallLogColumns.CONTACT_ID, -1),
				getInt(aCursor, CallLogColumns.ACTION, 0),
				getInt(aCursor, CallLogColumns.CALL_STATUS, 0),
				getInt(aCursor, CallLogColumns.TRANSFER, 0),
				getLong(aCursor, CallLogColumns.TIME),
				(int) getLong(aCursor, CallLogColumns.DURATION),
				getString(aCursor, CallLogColumns.RECORDING_FILE),
				getString(aCursor, CallLogColumns.FORWARDED_TO),
				getString(aCursor, CallLogColumns.ACCOUNT_DOMAIN),
				getString(aCursor, CallLogColumns.ACCOUNT_USERNAME),
				TextUtils.isEmpty(number) || "anonymous".equalsIgnoreCase(number));
		// The constructor takes no account, so the account is set afterwards.
		item.setAccount(getString(aCursor, CallLogColumns.ACCOUNT));
		return item;
	}

	/**
	 * Null and missing columns both give "", never null, so callers need no null checks on
	 * strings.
	 */
	private static String getString(Cursor aCursor, String aColumn) {
		int index = aCursor.getColumnIndex(aColumn);
		return index < 0 || aCursor.isNull(index) ? "" : aCursor.getString(index);
	}

	/**
	 * getColumnIndex returns -1 for a column that is not in the projection, which takes the
	 * default like a null value.
	 */
	private static int getInt(Cursor aCursor, String aColumn, int aDefault) {
		int index = aCursor.getColumnIndex(aColumn);
		return index < 0 || aCursor.isNull(index) ? aDefault : aCursor.getInt(index);
	}

	/**
	 * TIME and DURATION both fall back to 0.
	 */
	private static long getLong(Cursor aCursor, String aColumn) {
		int index = aCursor.getColumnIndex(aColumn);
		return index < 0 || aCursor.isNull(index) ? 0 : aCursor.getLong(index);
	}
}
