/*
 * Opens favorites.db at version 1 through SQLiteOpenHelper, which runs onCreate to build the
 * Favorites table the first time the file is created; the caller's error handler is handed on to
 * SQLite.
 */
package com.lanvino.common.controller.contact.local.favorites;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database holding the Favorites table (the columns FavoriteDataItem maps).
 */
class FavoritesDatabase extends SQLiteOpenHelper {

	private static final String DB_NAME = "favorites.db";
	private static final int DB_VERSION = 1;

	FavoritesDatabase(Context aContext, DatabaseErrorHandler aErrorHandler) {
		super(aContext, DB_NAME, null, DB_VERSION, aErrorHandler);
	}

	@Override
	public void onCreate(SQLiteDatabase aDb) {
		// IF NOT EXISTS keeps a second run harmless; preferred_action is 0 when a row leaves it
		// out, and only name must be given.
		aDb.execSQL("CREATE TABLE IF NOT EXISTS Favorites ("
				+ "_id INTEGER PRIMARY KEY, "
				+ "name TEXT NOT NULL, "
				+ "preferred_address TEXT, "
				+ "preferred_action INTEGER NOT NULL DEFAULT 0, "
				+ "image_uri TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase aDb, int aOldVersion, int aNewVersion) {
		// Only version 1 exists.
	}
}
