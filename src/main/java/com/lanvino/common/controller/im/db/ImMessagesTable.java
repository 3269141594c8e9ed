/*
 * Creates the ImMessages table with its two indexes for a new database, and on upgrade brings an
 * older table up to the same columns and indexes through ImDatabaseHelper.executeUpdateSqls. Both
 * index statements use IF NOT EXISTS, so running them again on a database that already has them
 * changes nothing.
 */
package com.lanvino.common.controller.im.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * The ImMessages table: one row per message, tied to its conversation by ConversationId.
 */
class ImMessagesTable {

	private static final String LOG_TAG = "ImMessagesTable";

	static void onCreate(SQLiteDatabase aDb) {
		// The Incoming, Read, Pending, Delivery, Deleted and Error columns are NOT NULL DEFAULT 0,
		// so an insert that leaves them out stores 0, never null.
		aDb.execSQL("CREATE TABLE IF NOT EXISTS ImMessages ("
				+ "Id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "ConversationId INTEGER NOT NULL, "
				+ "Incoming INTEGER NOT NULL DEFAULT 0, "
				+ "Message TEXT, "
				+ "Time INTEGER DEFAULT 0, "
				+ "ModTime INTEGER DEFAULT 0, "
				+ "ExternalId TEXT, "
				+ "Read INTEGER NOT NULL DEFAULT 0, "
				+ "Pending INTEGER NOT NULL DEFAULT 0, "
				+ "Delivery INTEGER NOT NULL DEFAULT 0, "
				+ "Deleted INTEGER NOT NULL DEFAULT 0, "
				+ "Error INTEGER NOT NULL DEFAULT 0, "
				+ "ServerId INTEGER, "
				+ "XmppThreadId TEXT, "
				+ "SyncRev INTEGER DEFAULT 0, "
				+ "RemoteAddress TEXT, "
				+ "FileTransferState INTEGER, "
				+ "FilePath TEXT, "
				+ "FileSize INTEGER)");
		// With ConversationId first and Time second, SQLite can fetch one conversation's rows and
		// return them in Time order straight from this index.
		aDb.execSQL("CREATE INDEX IF NOT EXISTS ImMessagesConversationIdx ON ImMessages (ConversationId, Time)");
		// Serves lookups of a message by the ExternalId that the remote side gave it.
		aDb.execSQL("CREATE INDEX IF NOT EXISTS ImMessagesExternalIdx ON ImMessages (ExternalId)");
	}

	/** Columns added after the first version are added to older databases; existing ones are skipped. */
	static void onUpgrade(SQLiteDatabase aDb, int aOldVersion, int aNewVersion) {
		// aOldVersion and aNewVersion are not consulted, so the whole list is tried on every
		// upgrade; the index statements come after the column additions.
		ImDatabaseHelper.executeUpdateSqls(aDb, new String[] {
			"ALTER TABLE ImMessages ADD COLUMN ServerId INTEGER",
			"ALTER TABLE ImMessages ADD COLUMN XmppThreadId TEXT",
			"ALTER TABLE ImMessages ADD COLUMN SyncRev INTEGER DEFAULT 0",
			"ALTER TABLE ImMessages ADD COLUMN RemoteAddress TEXT",
			"ALTER TABLE ImMessages ADD COLUMN FileTransferState INTEGER",
			"ALTER TABLE ImMessages ADD COLUMN FilePath TEXT",
			"ALTER TABLE ImMessages ADD COLUMN FileSize INTEGER",
			"CREATE INDEX IF NOT EXISTS ImMessagesConversationIdx ON ImMessages (ConversationId, Time)",
			"CREATE INDEX IF NOT EXISTS ImMessagesExternalIdx ON ImMessages (ExternalId)"
		}, LOG_TAG, "ImMessages");
	}
}
