package com.lanvino.common.controller.im.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * The ImMetadata table: name/value pairs about the IM database (for example "Migration").
 */
class ImMetadataTable {

	private static final String LOG_TAG = "ImMetadataTable";

	static void onCreate(SQLiteDatabase aDb) {
		aDb.execSQL("CREATE TABLE IF NOT EXISTS ImMetadata ("
				+ "Id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "Name TEXT NOT NULL UNIQUE, "
				+ "Value TEXT)");
	}

	static void onUpgrade(SQLiteDatabase aDb, int aOldVersion, int aNewVersion) {
		// The table is unchanged since version 1; it is made if an older database lacks it.
		ImDatabaseHelper.executeUpdateSqls(aDb, new String[] {
			"CREATE TABLE IF NOT EXISTS ImMetadata (Id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT NOT NULL UNIQUE, Value TEXT)"
		}, LOG_TAG, "ImMetadata");
	}
}
