/*
 * Names the call log table, its columns and the content URI built from them, so the database
 * helper, the row converter and the migration code all use one schema. The column constants are
 * package-private, so outside this package only the URI is reachable.
 */
package com.lanvino.common.controller.commlog.db;

import android.net.Uri;

/**
 * The call log table and its columns.
 */
public final class CallLogColumns {

	static final String AUTHORITY = "com.lanvino.voip.calllog";
	static final String TABLE = "calllog";

	static final String ID = "_id";
	static final String ACCOUNT = "account";
	static final String CONTACT_ID = "commlog_contact_id";
	static final String NAME = "name";
	static final String NUMBER_TYPE = "number_type";
	static final String REMOTE_NAME = "remote_name";
	static final String REMOTE_HOST = "remote_host";
	static final String NUMBER = "number";
	static final String ACTION = "action";
	static final String TRANSFER = "transfer";
	static final String CALL_STATUS = "callstat";
	static final String NEW_LOG = "newlog";
	static final String TIME = "dtime";
	static final String DURATION = "duration";
	static final String RECORDING_FILE = "recording_file";
	static final String FORWARDED_TO = "forwarded_to";
	static final String ACCOUNT_DOMAIN = "account_domain";
	static final String ACCOUNT_USERNAME = "account_username";
	static final String USER = "user";

	/** Newest call first: the order every list of the call log is read in. */
	static final String DEFAULT_SORT_ORDER = TIME + " DESC, " + ID + " DESC";

	/**
	 * The URI's last path segment is TABLE. CallLogDBHelper.table checks that segment before every
	 * query, insert, update and delete.
	 */
	private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

	/**
	 * Only static members, so no instances are made.
	 */
	private CallLogColumns() {
	}

	public static Uri getContentUri() {
		return CONTENT_URI;
	}
}
