/*
 * Persists an ordered list of remote line handles in a SQLite table, with one database file per
 * alliance id. The data is mirrored in memory as a list in display order and a map from handle to
 * stored position. A static map caches one helper per alliance id, and construction loads every
 * row ordered by position. addRemoteLine appends at the end. updateRemoteLine reorders the list
 * and renumbers every row from its list index. deleteRemoteLine removes a handle from memory and
 * the table without renumbering the others, so stored positions can have gaps.
 */
package com.lanvino.common.controller.callmonitor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class CallMonitorFavoritesDBHelper extends SQLiteOpenHelper implements ICallMonitorFavoritesDBHelper {

    private static final String LOG_TAG = CallMonitorFavoritesDBHelper.class.getSimpleName();
    // Database Version
    private static final int DATABASE_VERSION = 1;
    // Database Name
    private static final String DATABASE_NAME = "callmonitor_favorites.db";
    // Database Name for a non-empty alliance id
    private static final String DATABASE_NAME_FORMAT = "callmonitor_favorites_%s.db";
    public static final String COLUMN_ID = "id";
    // table name
    private static final String TABLE_NAME = "cm_fav";
    private static final String REMOTE_LINE_HANDLE = "remote_line_handle";
    private static final String POSITION = "position";
    /**
     * Keyed by the alliance id exactly as passed; the one-argument getInstance uses the empty
     * string as its key.
     */
    private static HashMap<String, CallMonitorFavoritesDBHelper> sInstances = 
            new HashMap<String, CallMonitorFavoritesDBHelper>();
    
    // map<REMOTE_LINE_HANDLE, POSITION>
    private HashMap<String, Integer> mRemoteLines = new HashMap<String, Integer>();
    /**
     * Display order of the handles; updateDB() writes each handle's index here as its stored
     * position.
     */
    private ArrayList<String> mRemoteLinesList = new ArrayList<String>();

    private IController mCtrl;

    private CallMonitorFavoritesDBHelper(Context context, IController theCtrl, String allianceId) {
        super(context, getDbName(allianceId), null, DATABASE_VERSION);
        this.mCtrl = theCtrl;
        // Loading here opens the database during construction, so SQLiteOpenHelper creates the
        // file and runs onCreate on first use.
        getAllRemoteLines();
    }

    private CallMonitorFavoritesDBHelper(Context context, IController theCtrl) {
        this(context, theCtrl, null);
    }

    public static CallMonitorFavoritesDBHelper getInstance(IController theCtrl) {
        return getInstance(theCtrl, "");
    }

    public static CallMonitorFavoritesDBHelper getInstance(IController theCtrl, String allianceId) {
        // A helper is created once per distinct alliance id and then reused, so a later caller
        // with another IController receives the helper bound to the first controller.
        CallMonitorFavoritesDBHelper db = sInstances.get(allianceId);
        if (db == null) {
            db = new CallMonitorFavoritesDBHelper(theCtrl.getContext(), theCtrl, allianceId);
            sInstances.put(allianceId, db);
        }
        return db;
    }

    public static void destroyInstance() {
        destroyInstance(null);
    }

    public static void destroyInstance(String allianceId) {
        CallMonitorFavoritesDBHelper db = sInstances.get(allianceId);
        if (db != null) {
            db.closeDB();
            sInstances.remove(allianceId);

        }
    }

    private void closeDB() {
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    private static String getDbName(String allianceId) {
        // For example, "42" gives callmonitor_favorites_42.db, while null or "" gives
        // callmonitor_favorites.db.
        return TextUtils.isEmpty(allianceId) ? DATABASE_NAME : String.format(DATABASE_NAME_FORMAT,
                allianceId);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS cm_fav (" + COLUMN_ID
                        + " INTEGER PRIMARY KEY AUTOINCREMENT, " + REMOTE_LINE_HANDLE + " TEXT, "
                        + POSITION + " INTEGER );";
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 1) {
            db.execSQL("DROP TABLE IF EXIST cm_fav");
            onCreate(db);
        }
    }

    @Override
    public int getRemoteLinesCount() {
        return mRemoteLines.size();
    }

    // Deleting single remote line
    @Override
    public int deleteRemoteLine(String remoteLineHandle) {
        if (TextUtils.isEmpty(remoteLineHandle)) {
            Log.e(LOG_TAG,
                    "Cannnot update DB with parameters remoteLineHandle: " + remoteLineHandle);
            return -1;
        }

        // Memory is updated before the database, and the remaining rows keep their old positions.
        // For example, deleting b from a=0, b=1, c=2 leaves a=0, c=2.
        mRemoteLines.remove(remoteLineHandle);
        mRemoteLinesList.remove(remoteLineHandle);

        SQLiteDatabase db = this.getWritableDatabase();


        String where = REMOTE_LINE_HANDLE + " = ? ";

        String[] whereArgs = new String[] {String.valueOf(remoteLineHandle)};

        // Returns the number of rows removed, which is 0 when the handle was not stored.
        int r = db.delete(TABLE_NAME, where, whereArgs);
        // Every write closes the connection; the next getWritableDatabase() call reopens it.
        db.close();
        return r;
    }

    // Adding new remote line
    @Override
    public void addRemoteLine(String remoteLineHandle) {

        // This must run before the list grows, because addRemoteLineToDB stores the current list
        // size. For example, adding to [a, b] writes position 2 to both the table and the map.
        addRemoteLineToDB(remoteLineHandle);

        mRemoteLines.put(remoteLineHandle, mRemoteLinesList.size());

        mRemoteLinesList.add(remoteLineHandle);
    }

    // Getting ALL
    @Override
    public HashMap<String, Integer> getAllRemoteLines() {

        // clear the map
        this.mRemoteLines = new HashMap<String, Integer>();
        this.mRemoteLinesList = new ArrayList<String>();

        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " ORDER BY " + POSITION;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                String remoteLine = cursor.getString(cursor.getColumnIndex(REMOTE_LINE_HANDLE));
                int position = cursor.getInt(cursor.getColumnIndex(POSITION));

                // A handle stored in several rows enters the list once. The map keeps the position
                // of the last such row, which is the highest one since rows arrive ordered by
                // position.
                if (!mRemoteLinesList.contains(remoteLine)) {
                    mRemoteLinesList.add(remoteLine);
                }
                mRemoteLines.put(remoteLine, position);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return mRemoteLines;
    }
    

    
    @Override
    public int getPosition(String remoteLineHandle) { 
        
        // Reads only the cached map, never the database.
        return mRemoteLines.get(remoteLineHandle);
    }

    @Override
    public int updateRemoteLine(String remoteLineHandle, int position) {

        if (TextUtils.isEmpty(remoteLineHandle) || position < 0) {
            Log.e(LOG_TAG,
                    "Cannnot update DB with parameters remoteLineHandle: " + remoteLineHandle
                            + ", position: " + position);
            return -1;
        }
        
        // Moves an existing handle or inserts a new one, shifting later entries. updateDB() then
        // renumbers every row from its list index, e.g. inserting x at 1 into [a, b] stores a=0, x=1, b=2.
        boolean isNew = !mRemoteLinesList.remove(remoteLineHandle);
        // An existing handle is clamped to the list size measured after its removal. For example,
        // moving a to position 10 in [a, b, c] yields [b, c, a].
        mRemoteLinesList.add(isNew ? position : Math.min(position, mRemoteLinesList.size()),
                remoteLineHandle);
        if (isNew) {
            // The insert first stores the new list size, for example 3 for x in [a, x, b].
            // updateDB() then overwrites that with the list index, 1.
            addRemoteLineToDB(remoteLineHandle);
        }
        updateDB();

        // Returns 0 whenever the arguments pass validation.
        return 0;

    }

    private void addRemoteLineToDB(String remoteLine) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(REMOTE_LINE_HANDLE, remoteLine);
        // When called from updateRemoteLine, this position is provisional until updateDB()
        // renumbers the rows.
        values.put(POSITION, mRemoteLinesList.size());

        // Inserting Row
        db.insertOrThrow(TABLE_NAME, null, values);
        db.close(); // Closing database connection
    }

    private void updateDB() {
        SQLiteDatabase db = this.getWritableDatabase();
        // One ContentValues object is reused, and each put replaces the previous POSITION value.
        final ContentValues values = new ContentValues();
        for (int i = 0; i < mRemoteLinesList.size(); i++) {
            String remoteLineHandle = mRemoteLinesList.get(i);
            String where =  REMOTE_LINE_HANDLE + " = ?";
            values.put(POSITION, i);
            db.update(TABLE_NAME, values, where, new String[] {remoteLineHandle});
            // The map is refreshed from the same index as the table, so the two agree once the
            // loop finishes.
            mRemoteLines.put(remoteLineHandle, i);
        }
        db.close();
    }

    private void clearTable(SQLiteDatabase db) {
        String deleteRecords = "DELETE FROM cm_fav";
        db.execSQL(deleteRecords);
    }
}
