package com.lanvino.common.controller.im.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * The ImConversations table: one row per IM or SMS session. For a group chat ImAddress holds the
 * room and MUCRoom the participants.
 */
class ImConversationsTable {

	private static final String LOG_TAG = "ImConversationsTable";

	static void onCreate(SQLiteDatabase aDb) {
		aDb.execSQL("CREATE TABLE IF NOT EXISTS ImConversations ("
				+ "Id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "Type INTEGER NOT NULL DEFAULT 0, "
				+ "ImAddress TEXT, "
				+ "DisplayName TEXT, "
				+ "ContactId INTEGER DEFAULT -1, "
				+ "AccountId TEXT, "
				+ "ModTime INTEGER DEFAULT 0, "
				+ "ExternalId TEXT, "
				+ "Deleted INTEGER NOT NULL DEFAULT 0, "
				+ "MUCRoom TEXT)");
		aDb.execSQL("CREATE INDEX IF NOT EXISTS ImConversationsAccountIdx ON ImConversations (AccountId, ImAddress, Type)");
	}

	/** Columns added after the first version are added to older databases; existing ones are skipped. */
	static void onUpgrade(SQLiteDatabase aDb, int aOldVersion, int aNewVersion) {
		ImDatabaseHelper.executeUpdateSqls(aDb, new String[] {
			"ALTER TABLE ImConversations ADD COLUMN ExternalId TEXT",
			"ALTER TABLE ImConversations ADD COLUMN Deleted INTEGER NOT NULL DEFAULT 0",
			"ALTER TABLE ImConversations ADD COLUMN MUCRoom TEXT",
			"CREATE INDEX IF NOT EXISTS ImConversationsAccountIdx ON ImConversations (AccountId, ImAddress, Type)"
		}, LOG_TAG, "ImConversations");
	}
}
