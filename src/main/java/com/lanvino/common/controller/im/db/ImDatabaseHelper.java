/*
 * Keeps instant-messaging conversations, their messages and name/value metadata in one SQLite
 * database per owner, and maps rows to and from ImSession and InstantMessage objects. getInstance
 * caches one helper per owner in a static map. Before it first creates a helper, it moves that
 * owner's file out of device-protected storage. Messages point at conversations through
 * ConversationId. When remote sync applies to a session, deletes set a Deleted flag instead of
 * removing rows, and many reads add filters that hide unsynced messages. onUpgrade runs
 * table-level steps and then row rewrites, and the migration pair copies a whole database into a
 * parcel and back.
 */
package com.lanvino.common.controller.im.db;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.os.BuildCompat;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Pair;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.controller.remotesync.RemoteSyncUtil;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance is bound to one owner's file. SQLiteOpenHelper opens the connection lazily, on the
 * first getReadableDatabase or getWritableDatabase call, and onCreate or onUpgrade run at that
 * moment, not in the constructor.
 */
public class ImDatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Separates key:value pairs in the Message column of file-transfer rows, and parseFtParams
	 * splits on it. getFtParams writes a single pair, so a row it wrote contains no separator. The
	 * string has no regex metacharacters, so String.split treats it literally.
	 */
	private static final String PARAM_SEPARATOR = "#!#";

    /**
     * Version handed to SQLiteOpenHelper; raising it makes onUpgrade run on existing files. The
     * same number is written into migration parcels, and imports older than 5 get the version-5
     * row rewrite.
     */
    public static final int DATABASE_VERSION = 5;

    /**
     * SQL LIKE pattern whose trailing % matches any suffix, so it selects external ids that begin
     * with VAS-SMS-. The external-id queries at the end of the class use it.
     */
    private static final String sRogersExtId = "VAS-SMS-%";

	private static final String LOG_TAG = ImDatabaseHelper.class.getSimpleName();

	/**
	 * File name pattern. getDbName fills the placeholder with the owner, so owner u1 gives
	 * IM{u1}.db; a null or empty owner uses the pattern text unchanged as the file name.
	 */
	private static final String DATABASE_NAME = "IM{%s}.db";

	/**
	 * Serializes helper creation in getInstance, so two threads asking for the same owner do not
	 * both construct and cache one.
	 */
	private static final Object mLock = new Object();

	/**
	 * Cached helpers keyed by owner. HashMap accepts the null key that the no-owner overloads use,
	 * and entries leave only through destroyInstance.
	 */
	private static HashMap<String, ImDatabaseHelper> sInstances = new HashMap<>();

	/**
	 * Controller that supplies the Context, account lookups by id and nickname, and the live
	 * sessions that message lookups search before they read ImConversations.
	 */
	private IController mCtrl;
	/**
	 * Owner this helper was created for. switchStorage uses it to rebuild the same cache entry,
	 * and migrationWriteImDb logs it.
	 */
	private String mOwner  = null;

	/**
	 * Only records its arguments; the file name comes from the owner through getDbName, and no
	 * database is opened here.
	 */
	private ImDatabaseHelper(Context context, IController ctrl, String owner)
	{
		super(context, getDbName(owner), null, DATABASE_VERSION);
		mCtrl = ctrl;
		mOwner = owner;
	}
	
	private ImDatabaseHelper(Context context, IController ctrl)
	{
		this(context, ctrl, null);
	}

	/**
	 * Helper for the default, owner-less database, cached under the null key.
	 */
	public static ImDatabaseHelper getInstance(IController ctrl)
	{
		return getInstance(ctrl, null);
	}

	/**
	 * Double-checked lookup. The first map read avoids the lock once an instance exists, and the
	 * second read inside the lock stops two racing callers from both creating one. upgrade runs
	 * before the constructor, so a file left in device-protected storage is already moved when the
	 * helper first opens its path. Later calls for the same owner return the same object until
	 * destroyInstance removes it.
	 */
	public static ImDatabaseHelper getInstance(IController ctrl, String owner)
	{
		ImDatabaseHelper db = sInstances.get(owner);
		if (db == null)
		{
			synchronized (mLock)
			{
				db = sInstances.get(owner);
				if (db == null)
				{
					upgrade(ctrl, owner);
					db = new ImDatabaseHelper(ctrl.getContext(), ctrl, owner);
					sInstances.put(owner, db);
				}
			}
		}
		return db;
	}

	/**
	 * On Android N and later, moves this owner's database file from device-protected storage into
	 * the app's default storage when a file exists there. A failed move is only logged: the helper
	 * is still created and opens whatever exists at the default path. Below N nothing happens.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	private static void upgrade(IController ctrl, String owner)
	{
		// createDeviceProtectedStorageContext and moveDatabaseFrom exist only from API 24, so this
		// version check must stay ahead of both calls.
		if (BuildCompat.isAtLeastN())
		{
			String dbName = getDbName(owner);

			// move the database out of device protected storage
			Context deviceContext = ctrl.getContext().createDeviceProtectedStorageContext();
			File path = deviceContext.getDatabasePath(dbName);
			if (path != null && path.exists())
			{
				if (!ctrl.getContext().moveDatabaseFrom(deviceContext, dbName))
				{
					Log.w(LOG_TAG, "Failed to migrate database: " + dbName);
				}
			}
		}
	}

	/**
	 * Drops the cached helper for this owner and builds a fresh one, which reruns the storage move
	 * in upgrade. The fresh helper is not returned and this object is no longer the cached one, so
	 * callers must fetch it again through getInstance.
	 */
	public void switchStorage(boolean unlocked)
	{
		// drop the current instance
		destroyInstance(mOwner);
		// and create it again
		getInstance(mCtrl, mOwner);
	}

	/**
	 * Removes the cache entry of the default, owner-less helper.
	 */
	public static void destroyInstance()
	{
		destroyInstance(null);
	}

	/**
	 * Removes only the map entry for the owner; the next getInstance for that owner builds and
	 * caches a new helper.
	 */
	public static void destroyInstance(String owner)
	{
		ImDatabaseHelper db = sInstances.get(owner);
		if (db != null)
		{
			sInstances.remove(owner);
		}
	}

	/**
	 * TextUtils.isEmpty treats null and an empty string alike, so both give the pattern text
	 * unchanged; any other owner is formatted into it.
	 */
	private static String getDbName(String owner)
	{
		return TextUtils.isEmpty(owner) ? DATABASE_NAME : String.format(DATABASE_NAME, owner);
	}

	/**
	 * Runs once, when the file is first created, and builds all three tables through their own
	 * classes. A new database is therefore already at DATABASE_VERSION, and no onUpgrade step runs
	 * for it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		ImMetadataTable.onCreate(db);
		ImConversationsTable.onCreate(db);
		ImMessagesTable.onCreate(db);
	}
	/**
	 * The table classes run first so that the columns the row rewrites read and write already
	 * exist. The version checks are cumulative: from version 2 both rewrites run in order, from 3
	 * or 4 only the version-5 one, and from 5 neither.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.d(LOG_TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
		ImMetadataTable.onUpgrade(db, oldVersion, newVersion);
		ImConversationsTable.onUpgrade(db, oldVersion, newVersion);
		ImMessagesTable.onUpgrade(db, oldVersion, newVersion);

		if (oldVersion < 3)
			upgradeFromVer2ToVer3(db);
		if(oldVersion < 5)
		    upgradeFromVer4ToVer5(db);
	}

	/**
	 * Runs each statement on its own and logs and skips any that throws, so one failing statement,
	 * such as adding a column that already exists, does not stop the statements after it. mName
	 * only labels the log line.
	 */
	static void executeUpdateSqls(SQLiteDatabase db, String[] sqls, String logTag, String mName)
	{
		for (String sql : sqls)
		{
			try
			{
				db.execSQL(sql);
			}
			catch (Exception e)
			{
				Log.e(logTag, mName + " error while executing " + sql + ", exception: " + e.getMessage() + " skipping SQL");
			}
		}
	}

	/**
	 * Drops ImSyncTable and lowers the number in every AccountId of the form acc_N by one; other
	 * account ids stay as they are. All new ids are collected before any update, so the cursor is
	 * closed before rows change. Example: acc_3 becomes acc_2.
	 */
	private void upgradeFromVer2ToVer3(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS ImSyncTable");

		// account ids of the form acc_N are shifted down by one
		ArrayList<Pair<Long, String>> idAccPairList = new ArrayList<>();
		String[] columns = { "Id", "AccountId" };
		Cursor cur = db.query("ImConversations", columns, null, null, null, null, null);
		if(cur != null && cur.moveToFirst())
		{
			do
			{
				long id = cur.getLong(cur.getColumnIndex("Id"));
				String accountId = cur.getString(cur.getColumnIndex("AccountId"));
				// Only ids with the acc_ prefix are queued. getAccountId parses the text after the
				// prefix, so a suffix that is not an integer throws NumberFormatException out of
				// onUpgrade.
				if(accountId.startsWith("acc_"))
				{
					accountId = "acc_" + (getAccountId(accountId) - 1);
					idAccPairList.add(new Pair<Long, String>(id, accountId));
				}
			}
			while (cur.moveToNext());
		}
		closeCursor(cur);

		String whereClause = "Id = ?";
		// One whereArgs array and one ContentValues are reused for every row. Each pass overwrites
		// their only entry, so no value carries over between rows.
		String[] whereArgs = new String[1];

		ContentValues values = new ContentValues();
		for (Pair<Long, String> pair : idAccPairList)
		{
			values.put("AccountId", pair.second );
			whereArgs[0] = String.valueOf(pair.first);
			db.update("ImConversations", values, whereClause, whereArgs);
		}
	}

	/**
	 * Splits a sender prefix off stored group chat messages. In each conversation with a non-null
	 * MUCRoom, rows whose Incoming column is 0 and whose Message contains ': ' not at the end are
	 * rewritten: the text before the first ': ' goes to RemoteAddress and the rest stays in
	 * Message. Example: 'bob: see you: 5pm' becomes RemoteAddress 'bob' and Message 'see you:
	 * 5pm'. migrationWriteImDb also runs this after importing older data.
	 */
	private void upgradeFromVer4ToVer5(SQLiteDatabase db)
    {
        long start = System.currentTimeMillis();
        int noOfConv = 0;
        int noOfMsgs = 0;
        StringBuilder sbConvIds = new StringBuilder();
        // Records whether an id has been written yet. It places the comma separators and later
        // tells whether any group chat exists; conversations 4, 9 and 12 give the list (4, 9, 12).
        boolean hasGroupChatSessions = false;

       // move the "sender: " prefix of group chat messages into RemoteAddress
       //1. find all group chats
        String[] columns = { "Id" };
        String selection = "MUCRoom IS NOT NULL" ;
        Cursor cur = db.query("ImConversations", columns, selection, null, null, null, null);
        if(cur != null && cur.moveToFirst())
        {
            noOfConv = cur.getCount();
            sbConvIds.append("(");
            do
            {
                long id = cur.getLong(cur.getColumnIndex("Id"));
                if(hasGroupChatSessions)
                    sbConvIds.append(", ");
                sbConvIds.append(id);
                hasGroupChatSessions = true;
            }while (cur.moveToNext());
            sbConvIds.append(")");
        }
        closeCursor(cur);
        //2. find and update all messages in group chat sessions
        if(hasGroupChatSessions)
        {
            String[] columns1 = { "Id", "Message" };
            // The id list is put into the SQL text instead of being bound. It is built from values
            // read with getLong, so it holds only numbers, commas and parentheses.
            selection = "ConversationId IN " + sbConvIds.toString() + " AND Incoming = 0";
            cur = db.query("ImMessages", columns1, selection, null, null, null, null);
            if(cur != null && cur.moveToFirst())
            {
                noOfMsgs = cur.getCount();
                ContentValues values = new ContentValues();
                do
                {
                    long id = cur.getLong(cur.getColumnIndex("Id"));
                    String message = cur.getString(cur.getColumnIndex("Message"));
                    // The endsWith check leaves rows such as 'note: ' unchanged, so the split
                    // never leaves an empty Message.
                    if(message.contains(": ") && !message.endsWith(": "))
                    {
                        int index = message.indexOf(": ");
                        String remoteAddr = message.substring(0, index);
                        message = message.substring(index + 2);
                        // Cleared each time, so the update sets just Message and RemoteAddress on
                        // the row with this Id.
                        values.clear();
                        values.put("Message", message);
                        values.put("RemoteAddress", remoteAddr);
                        String whereClause = "Id = ?";
                        String[] whereArgs = { String.valueOf(id)};
                        db.update("ImMessages", values, whereClause, whereArgs);
                    }
                }while (cur.moveToNext());
            }
            closeCursor(cur);
        }
        Log.d(LOG_TAG, "upgradeFromVer4ToVer5 - noOfConv:" + noOfConv + " noOfMsgs:" + noOfMsgs + " time:" + (System.currentTimeMillis() - start) + "ms");
    }

	private void closeDB()
	{
		SQLiteDatabase db = getReadableDatabase();
		
		if(db != null && db.isOpen())
			db.close();
	}

	public String getOwner()
	{
		return mOwner;
	}

	/**
	 * True only when the remote sync feature is on, the session exists and is not a group chat,
	 * and its account is an XMPP account with RemoteSyncEnabled set. It decides between flag-only
	 * and real deletes and whether queries require a server id.
	 */
	private static boolean remoteSyncEnabled(ImSession session)
	{
		return RemoteSyncUtil.checkFeature() && session != null && ! session.isGroupChat() && session.getAccount() != null && session.getAccount().getType() == EAccountType.Xmpp && session.getAccount().getBool(EAccSetting.RemoteSyncEnabled);
	}

	/**
	 * Returns the conversation row id and stores it on the session. Null gives 0. A session not
	 * meant for the database takes its hashCode as id with no write, and one that already has a
	 * positive id only refreshes its last-message info. Otherwise an existing row with the same
	 * account, ImAddress and Type is reused, and revived if marked deleted. Only when no such row
	 * exists is one inserted, and its id is -1 if SQLite rejects the insert.
	 */
	public long createImConversation(ImSession imSession)
	{
		long id = 0;
		Log.d(LOG_TAG, "createImConversation " + getImSessionBasicInfo(imSession));
		if(imSession == null)
		{
			Log.e(LOG_TAG, "createImConversation - error, imConversation is null!");
		}
		else if(! imSession.shouldSaveInDb())
		{
			imSession.setId(imSession.hashCode());
			id = imSession.getId();
		}
		else if(imSession.getId() > 0)
		{
			imSession.updateLastMsgInfo();
			id = imSession.getId();
		}
		else
		{
			// Looking the row up first keeps one row per account, address and type, so a
			// conversation reopened after deletion gets its old id back instead of a duplicate
			// row.
			ImSession imSessionTmp = getImConversation(imSession.getAccountId(), imSession.getRemoteAddress(), imSession.getSessionType());
			if(imSessionTmp != null && imSessionTmp.getId() > 0)
			{
				imSession.setId(imSessionTmp.getId());
				if(imSessionTmp.isSessionDeleted())
				{
					imSession.setDeleted(false);
					updateImSessionDeletedStatus(imSession);
				}
				id = imSessionTmp.getId();
			}
			else
			{
				SQLiteDatabase db = getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("Type", imSession.getSessionType().ordinal());
				values.put("ImAddress", imSession.getRemoteAddress());
				values.put("DisplayName", imSession.getRemoteName());
				values.put("ContactId", imSession.getContactId());
				values.put("AccountId", imSession.getAccountId());
				long date;
				// ModTime orders the conversation list, so a session without a last message date
				// is stamped with the current time.
				if (imSession.getLastMessageDate() != null)
					date = imSession.getLastMessageDate().getTime();
				else
					date = new java.util.Date().getTime();
				values.put("ModTime", date);
				values.put("ExternalId", imSession.getExternalId());
				values.put("Deleted", imSession.isSessionDeleted() ? "1" : "0");
				
				// For group chats the room address replaces ImAddress, and MUCRoom holds the
				// participant list in the format getImConversationFromCursor parses back.
				if(!TextUtils.isEmpty(imSession.getMUCRoom()))
				{
					values.put("ImAddress", imSession.getMUCRoom());
					values.put("MUCRoom", imSession.getParticipantsForDBSave());
				}

				id = db.insert("ImConversations", null, values);
				imSession.setId(id);
			}
		}
		return id;
	}

	/**
	 * Writes the session's in-memory deleted flag to its conversation row and returns true when a
	 * row changed. Nothing is written when the session is null or has no positive id.
	 */
	private boolean updateImSessionDeletedStatus(ImSession imSession)
	{
		boolean result = false;
		Log.d(LOG_TAG, "updateImSessionDeletedStatus from DB " + getImSessionBasicInfo(imSession));
		if(! printImConversationError(imSession, "updateImConversationModTime"))
		{
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("Deleted", imSession.isSessionDeleted() ? "1" : "0");
			int updates = db.update("ImConversations", values, "Id= ?",
									new String[] { String.valueOf(imSession.getId()) });
			result = updates > 0;
		}
		return result;
	}

	/**
	 * Bulk-updates the conversation's undeleted messages created at or before
	 * highestClientCreatedTime. With areItemsDeleted the matching rows get Deleted 1, and
	 * checkSessionMsgs may then mark the whole conversation deleted. Without it, only unread
	 * incoming rows change: Read is set from areItemsRead and Deleted stays 0. Example: with time
	 * 1000, a row at Time 1000 is included and one at 1001 is not. Returns true when any row
	 * changed.
	 */
	public boolean updateImSessionDetails(ImSession session, boolean areItemsRead, boolean areItemsDeleted, long highestClientCreatedTime)
	{
		boolean result;
		if(session != null && session.getId() > 0)
		{
			SQLiteDatabase db = getWritableDatabase();
			String deleted = areItemsDeleted ? "1" : "0";
			String read = areItemsRead ? "1" : "0";
			ContentValues values = new ContentValues();
			values.put("Deleted", deleted);
			values.put("Read", read);
			// The trailing space in the base clause lets the extra AND conditions be appended
			// directly.
			String whereClause = "ConversationId = ?"
					+ " AND Time <= ?"
					+ " AND Deleted = 0 ";

			if(!areItemsDeleted)
			{
				whereClause += "AND Read = 0"
						+ " AND Incoming = " + EInstantMessageType.Incoming.ordinal();
			}

			String[] whereArgs = { String.valueOf(session.getId()), String.valueOf(highestClientCreatedTime) };
			int updates = db.update("ImMessages", values, whereClause, whereArgs);

			// Only a delete can empty the conversation, so the emptiness check runs just in that
			// case.
			if(updates > 0 && areItemsDeleted)
				checkSessionMsgs(session);

			result = updates > 0;
		}
		else
		{
			Log.e(LOG_TAG, "updateImSessionDetails error - session is null or no valid id");
			result = false;
		}
		return result;
	}

	// marks the session as deleted when it has no messages left
	private void checkSessionMsgs(ImSession session)
	{
		// A COUNT query always yields one row, so a conversation with no live messages, or one
		// already flagged deleted, reads as 0. With remote sync only rows carrying a SyncRev
		// count. On 0 the session is cleared in memory, but the conversation row gets Deleted only
		// when remote sync is off.
		SQLiteDatabase db = getWritableDatabase();
		String query = "SELECT COUNT(m.Id) FROM ImConversations c"
					   			+ " LEFT JOIN ImMessages m"
						   				+ " on m.ConversationId = c.Id"
							   + " WHERE c.Id = ?"
							   + " AND c.Deleted = 0"
							   + " AND m.Deleted = 0";
		boolean remoteSync = remoteSyncEnabled(session);
		if(remoteSync)
			query += " AND SyncRev IS NOT NULL";
		String[] selectionArgs = { String.valueOf(session.getId()) };

		Cursor cur = db.rawQuery(query, selectionArgs);
		if (cur != null && cur.moveToFirst())
		{
			int noOfMsgs = cur.getInt(0);
			if(noOfMsgs <= 0)
			{
				session.setDeleted(true);
				session.removeAllInstantMessages();
				session.updateLastMsgInfo();

				// With remote sync the row keeps Deleted 0 in the database and only the in-memory
				// session is marked.
				if(!remoteSync)
				{
					ContentValues values = new ContentValues();
					values.put("Deleted", session.isSessionDeleted() ? "1" : "0");
					String whereClause = "Id= ?";
					String[] whereArgs = { String.valueOf(session.getId()) };
					db.update("ImConversations", values, whereClause, whereArgs);
				}
			}
		}

		closeCursor(cur);
	}

	/**
	 * Stamps the conversation's ModTime with the current time. getAllImConversations sorts by
	 * ModTime descending, so this moves the conversation to the top of that list. Returns the rows
	 * changed, 0 for an unsaved or id-less session.
	 */
	public int updateImConversationModTime(ImSession imSession)
	{
		int count = 0;
		Log.d(LOG_TAG, "updateImConversationModTime from DB " + getImSessionBasicInfo(imSession));
		if (!printImConversationError(imSession, "updateImConversationModTime") && imSession.shouldSaveInDb())
		{
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("ModTime", System.currentTimeMillis());
			count = db.update("ImConversations", values, "Id= ?",
					new String[] { String.valueOf(imSession.getId()) });
		}
		return count;
	}
	
	/**
	 * Rewrites the MUCRoom column with the session's current participant list. Returns the rows
	 * changed, 0 when the session has no positive id or is not stored in the database.
	 */
	public int updateGroupChatConversationParticipants(ImSession imSession)
	{
		int count = 0;
		Log.d(LOG_TAG, "updateImSessionParticipants in DB " + imSession.getParticipantNames());
		if (!printImConversationError(imSession, "updateImSessionParticipants") && imSession.shouldSaveInDb())
		{
			SQLiteDatabase db = getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put("MUCRoom", imSession.getParticipantsForDBSave());
			count = db.update("ImConversations", values, "Id= ?",
							  new String[] { String.valueOf(imSession.getId()) });
		}
		
		return count;
	}
	
	/**
	 * Stores a new room address in ImAddress, the column that holds the room for group chats; the
	 * participant list in MUCRoom is left as it is. Returns the rows changed.
	 */
	public int updateGroupChatConversationMUCRoom(ImSession imSession, String mucRoom)
	{
		int count = 0;
		Log.d(LOG_TAG, "updateGroupChatConversationMUCRoom in DB " + getImSessionBasicInfo(imSession) + " new room:" + mucRoom);
		if (!printImConversationError(imSession, "updateGroupChatConversationMUCRoom") && imSession.shouldSaveInDb())
		{
			SQLiteDatabase db = getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put("ImAddress", mucRoom);
			
			count = db.update("ImConversations", values, "Id= ?",
							  new String[] { String.valueOf(imSession.getId()) });
		}
		return count;
	}

	/**
	 * Resolves the row id, clears the in-memory session and then removes the conversation. When
	 * the id is not positive, or the session is stored in the database, a row with the same
	 * account, address and type supplies the id; with no such row and no positive id the method
	 * stops with 0. Remote sync sessions get the flag-only delete and other sessions lose their
	 * rows, and the return value is that method's row count.
	 */
	public int deleteImConversation(ImSession imSession)
	{
		int count = 0;
		Log.d(LOG_TAG, "deleteImConversation " + getImSessionBasicInfo(imSession));
		if(imSession == null)
		{
			Log.e(LOG_TAG, "deleteImConversation - error, imConversation is null!");
		}
		else
		{
			long id = imSession.getId();
			if(id <= 0 || imSession.shouldSaveInDb())
			{
				ImSession imSessionTmp = getImConversation(imSession.getAccountId(), imSession.getRemoteAddress(), imSession.getSessionType());
				if(imSessionTmp != null)
					id = imSessionTmp.getId();
				if(id <= 0)
				{
					Log.e(LOG_TAG, "deleteImConversation - error, no such imConversation in DB acc=" + imSession.getAccountId() + " address=" + imSession.getRemoteAddress() + " type=" + imSession.getSessionType());
					return count;
				}
			}
			imSession.resetUnreadMessages();
			imSession.removeAllInstantMessages();
			imSession.setDeleted(true);
			count = remoteSyncEnabled(imSession) ? fakeDeleteImConversation(id) : realDeleteImConversation(id);
		}
		return count;
	}

	/**
	 * Marks deleted only the messages that already have a server id. In SQL a NULL ServerId fails
	 * the <> 0 test, so unsynced messages stay. The conversation is flagged only when no unsynced,
	 * undeleted message remains, and the result is the number of conversation rows flagged.
	 * Example: with 3 synced and 1 unsynced message, 1 live row is left and the method returns 0.
	 */
	private int fakeDeleteImConversation(long convId)
	{
		int count = 0;
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("Deleted", "1");
		String whereClause = "ConversationId = ? AND Deleted = 0 AND ServerId <> 0"; // delete only synced
		String[] whereArgs = { String.valueOf(convId) };
		db.update("ImMessages", values, whereClause, whereArgs);

		values.clear();
		boolean hasNonSyncedMsgs = false;
		String query = "SELECT COUNT(*) FROM ImMessages WHERE ConversationId = ? AND Deleted = 0"
					   + " AND ServerId IS NULL"; // non-synced msgs exist
		// whereArgs still holds just the conversation id, which fills the single placeholder of
		// this count query.
		Cursor cursor = db.rawQuery(query, whereArgs);
		if (cursor != null && cursor.moveToFirst())
		{
			hasNonSyncedMsgs = cursor.getInt(0) > 0;
		}
		closeCursor(cursor);

		if(!hasNonSyncedMsgs)
		{
			values.put("Deleted", "1"); // delete conversation when no more unsynced msgs to be synced
			count = db.update("ImConversations", values, "Id = ?", whereArgs);
		}
		return count;
	}

	/**
	 * Deletes the messages first and then the conversation, so no message keeps a ConversationId
	 * that no longer exists. Returns the number of conversation rows removed, 0 or 1.
	 */
	public int realDeleteImConversation(long convId)
	{
		SQLiteDatabase db = getWritableDatabase();
		db.delete("ImMessages", "ConversationId = ?", new String[] { String.valueOf(convId) });
		return db.delete("ImConversations", "Id = ?", new String[] { String.valueOf(convId) });
	}
	
	/**
	 * Conversations are stored with the account's Nickname setting as AccountId, so that value
	 * selects them, and an account without one is rejected with 0. Messages go first, through a
	 * subquery on those conversations, then the conversations, whose count is returned.
	 */
	public int deleteAccountConversations(Account account)
	{
		int count = 0;
		if(account != null && !TextUtils.isEmpty(account.getStr(EAccSetting.Nickname)))
		{
			SQLiteDatabase db = getWritableDatabase();
			String sql = "DELETE FROM ImMessages WHERE "
								+ "ConversationId IN (SELECT Id FROM ImConversations WHERE AccountId = ?)";
			String[] bindArgs = new String[]{ account.getStr(EAccSetting.Nickname) };
			db.execSQL(sql, bindArgs);
			String whereClause = "AccountId = ?";
			count = db.delete("ImConversations", whereClause, bindArgs);
		}
		else
		{
			Log.e(LOG_TAG, "deleteAccountConversations - error invalid account info");
		}
		return count;
	}

	/**
	 * Returns the first row matching account, address and session type as an ImSession, or null
	 * when no row matches or the accounts controller does not know the account.
	 */
	private ImSession getImConversation(String accountId, String address, ImSession.ESessionType type)
	{
		Log.d(LOG_TAG, "getImConversation " + getImSessionBasicInfo(accountId, address, type));
		SQLiteDatabase db = getReadableDatabase();
		String selection = "AccountId = ? AND "
				+ "ImAddress = ? AND "
				+ "Type = ? ";
		String[] selectionArgs = { accountId, address,
								   String.valueOf(type.ordinal()) };
		Cursor cur = db.query("ImConversations", null, selection, selectionArgs, null, null, null);
		
		ImSession imSession = getImConversationFromCursor(cur);
		closeCursor(cur);
		return imSession;
	}

	// condition that hides not yet synced messages of remote sync accounts; expects aliases c and m
	private String getSyncCondition()
	{
		// Returns an empty string when the feature is off or no XMPP account has
		// RemoteSyncEnabled. Otherwise sqlEscapeString quotes each account nickname and the
		// results are joined; for nicknames a and b' the result is AND (c.AccountId NOT IN
		// ('a','b''') OR m.ServerId <> 0 OR MUCRoom IS NOT NULL). Rows from other accounts, synced
		// messages and group chats all pass.
		String retStr = "";
		if (RemoteSyncUtil.checkFeature())
		{
			List<Account> syncAcc = mCtrl.getAccountsCtrl().getEvents().getAccounts(new IAccountsFilter()
			{
				@Override
				public boolean pass(@NonNull Account account)
				{
					return account.getType() == EAccountType.Xmpp && account.getBool(EAccSetting.RemoteSyncEnabled);
				}
			});
			if (!syncAcc.isEmpty())
			{
				String syncAccStr = "";
				for (Account acc : syncAcc)
				{
					syncAccStr += (DatabaseUtils.sqlEscapeString(String.valueOf(acc.getStr(EAccSetting.Nickname))) + ",");
				}
				// Drops the trailing comma the loop leaves and wraps the list in parentheses. The
				// list is never empty here because syncAcc was checked.
				syncAccStr = "(" + syncAccStr.substring(0, syncAccStr.length() - 1) + ")";
				retStr = " AND (c.AccountId NOT IN " + syncAccStr
						+ " OR m.ServerId <> 0"
						+ " OR MUCRoom IS NOT NULL" + ")";
			}
		}
		return retStr;
	}


	/**
	 * Builds the conversation list newest first in three passes over one readable database. The
	 * first pass reads undeleted conversations by ModTime and drops rows whose account cannot be
	 * found. The second reads unread incoming counts per conversation, and the third reads each
	 * conversation's latest message. The last two passes add the sync condition, so hidden
	 * messages are neither counted nor shown, and a conversation without unread rows gets no count
	 * from the second pass.
	 */
	public List<ImSession> getAllImConversations()
	{
		Log.d(LOG_TAG, "getAllImConversations start");
		Date start = new Date();
		List<ImSession> allConversations = new ArrayList<>();
		SQLiteDatabase db = getReadableDatabase();
		String selection = "Deleted = ?";
		String[] selectionArgs = { "0" };
		Cursor cur = db.query("ImConversations", null, selection, selectionArgs, null, null, "ModTime DESC");
		if (cur != null && cur.moveToFirst())
		{
			// One account cache serves all rows, so each found account is fetched once; an
			// AccountId with no account is looked up again on every row.
			HashMap<String, Account> accountsMap = new HashMap<>();
			do
			{
				// get every conversation
				ImSession imSession = getImConversationFromCursor(cur, accountsMap);
				if (imSession != null)
				{
					allConversations.add(imSession);
				}
			}
			while (cur.moveToNext());
		}
		closeCursor(cur);

		// Indexes the sessions by id so the grouped rows below can be matched back by binary
		// search. append still works when keys arrive out of order, as they do here in ModTime
		// order.
		LongSparseArray<ImSession> allConversationsArr = new LongSparseArray<>();
		for (ImSession imSession : allConversations)
		{
			allConversationsArr.append(imSession.getId(), imSession);
		}

		// get unread msgs info
		String sync = getSyncCondition();
		// Grouped by c.Id with COUNT(m.Id). The WHERE conditions on m drop conversations without a
		// matching message, so only conversations with at least one unread incoming message
		// appear.
		String sql =
				"SELECT COUNT(m.Id), c.Id"
						+ " FROM ImConversations c"
						+ " LEFT JOIN ImMessages m"
						+ " on m.ConversationId = c.Id"
						+ " WHERE c.Deleted = 0"
						+ " AND m.Read = 0"
						+ " AND m.Deleted = 0"
						+ " AND m.Incoming = " + EInstantMessageType.Incoming.ordinal()
						+ sync
						+ " GROUP BY c.Id";
		cur = db.rawQuery(sql, new String[0]);
		if (cur != null && cur.moveToFirst())
		{
			do
			{
				// The result column for c.Id is named Id, so getColumnIndex finds it.
				long sessionId = cur.getLong(cur.getColumnIndex("Id"));
				ImSession imSession = allConversationsArr.get(sessionId);
				if(imSession != null)
				{
					int noOfUnreadMsgs = cur.getInt(0);
					imSession.setNumberOfUnreadMessages(noOfUnreadMsgs);
				}
			}
			while (cur.moveToNext());
		}
		closeCursor(cur);

		// get latest msgs info
		sql = "SELECT m.*, MAX(Time) FROM ImMessages m"
				+ " LEFT JOIN ImConversations c"
				+ " on m.ConversationId = c.Id"
				+ " WHERE m.Deleted = 0"
				+ " AND c.Deleted = 0"
				+ sync
				+ " GROUP BY m.ConversationId";

		// SQLite fills the bare m.* columns of each group from the row that holds MAX(Time), so
		// each row is the newest undeleted message of its conversation, and getImMessageFromCursor
		// reads it like any message row.
		cur = db.rawQuery(sql, new String[0]);
		if (cur != null && cur.moveToFirst())
		{
			do
			{
				long sessionId = cur.getLong(cur.getColumnIndex("ConversationId"));
				ImSession imSession = allConversationsArr.get(sessionId);
				if(imSession != null)
				{
					InstantMessage instantMessage = getImMessageFromCursor(cur, imSession);
					imSession.addImToSession(instantMessage);
				}
			}
			while (cur.moveToNext());
		}
		closeCursor(cur);

		String time = String.valueOf(new Date().getTime() - start.getTime());
		Log.d(LOG_TAG, "getAllImConversations end; total conversations: " + allConversations.size() + " required time: " + time + "ms");
		return allConversations;
	}

	/**
	 * Passes null, so getImConversationFromCursor makes a fresh account cache for this single row.
	 */
	private ImSession getImConversationFromCursor(Cursor cur)
	{
		return getImConversationFromCursor(cur, null);
	}

	/**
	 * Reads one conversation by id, using the passed database as is or, when none is passed, the
	 * one getReadableDatabase supplies. Returns null for an id of 0 or less, a missing row or an
	 * unknown account.
	 */
	private ImSession getImSessionById(long convId, SQLiteDatabase db)
	{
		ImSession session = null;
		if(convId <= 0)
			Log.e(LOG_TAG, "getImSessionById error - invalid convId = " + convId);
		else
		{
			SQLiteDatabase database = db == null ? getReadableDatabase() : db;
			String selection = "Id = ?";
			String[] selectionArgs = { String.valueOf(convId) };
			Cursor cur = database.query("ImConversations", null, selection, selectionArgs, null, null, null);
			if(cur != null && cur.moveToFirst())
				session = getImConversationFromCursor(cur);
			closeCursor(cur);
		}
		return session;
	}

	/**
	 * Builds an ImSession from the cursor's current row. A cursor not yet moved is first moved to
	 * row 0, and an empty one gives null. Found accounts are cached in accountsMap; an unknown
	 * AccountId is logged, not cached, and gives null. Group chat rows also get their room and
	 * participants.
	 */
	private ImSession getImConversationFromCursor(Cursor cur, HashMap<String, Account> accountsMap)
	{
		ImSession imSession = null;
		if(cur == null)
		{
			Log.e(LOG_TAG, "getImConversationFromCursor - error, cursor is null");
		}
		else if(cur.getPosition() == -1 && !cur.moveToFirst())
		{
			// no rows
		}
		else
		{
			if(accountsMap == null)
			{
				accountsMap = new HashMap<>();
			}
			long id = cur.getLong(cur.getColumnIndex("Id"));
			int type = cur.getInt(cur.getColumnIndex("Type"));
			String imAddress = cur.getString(cur.getColumnIndex("ImAddress"));
			String displayName = cur.getString(cur.getColumnIndex("DisplayName"));
			int contactId = cur.getInt(cur.getColumnIndex("ContactId"));
			String accountId = cur.getString(cur.getColumnIndex("AccountId"));
			long modTime = cur.getLong(cur.getColumnIndex("ModTime"));
			String externalId = cur.getString(cur.getColumnIndex("ExternalId"));
			String participants = cur.getString(cur.getColumnIndex("MUCRoom"));
			long deleted = cur.getLong(cur.getColumnIndex("Deleted"));
			Account account;
			if(accountsMap.containsKey(accountId))
			{
				account = accountsMap.get(accountId);
			}
			else
			{
				account = mCtrl.getAccountsCtrl().getEvents().getAccount(accountId);
				if(account != null)
				{
					accountsMap.put(accountId, account);
				}
			}
			if(account == null)
			{
				Log.e(LOG_TAG, "getImConversationFromCursor - invalid Account " + accountId);
			}
			else
			{
				// The stored Type is used as an index into ESessionType values, so it must be an
				// ordinal as createImConversation writes it.
				imSession = new ImSession(account, imAddress, ImSession.ESessionType.values()[type]);
				imSession.setId(id);
				imSession.setRemoteName(displayName);
				imSession.setContactId(contactId);
				imSession.setLastMessageDate(new java.util.Date(modTime));
				imSession.setExternalId(externalId);
				imSession.setDeleted(deleted == 1);

				// participants: active users, then ",," and inactive users; each entry is "address|name" or "address"
				if ((participants != null) && (!participants.equals("")))
				{
					// Example: a@x|Ann, b@x,,c@x|Cy adds a@x named Ann and b@x with no name as
					// active, then c@x named Cy as inactive. The third argument to
					// addRemoveParticipant is true for the active list and false for the inactive
					// one, and the other arguments are the same in every call.
					int idx;
					String aPart;
					// A non-empty participant list marks a group chat, whose ImAddress column
					// holds the room address.
					imSession.setMUCRoom(imAddress);

					// Only the first ,, splits the lists, and its two characters are skipped;
					// without one, every entry is active.
					int inactiveSeperator = participants.indexOf(",,");
					String activeUsers = participants;
					String inactiveUsers = "";
					if (inactiveSeperator > -1)
					{
						activeUsers = participants.substring(0, inactiveSeperator);
						inactiveUsers = participants.substring(inactiveSeperator + 2); //skip the ',,'
					}

					String tempUsers = activeUsers;
					// Takes and trims the entry up to each comma. Blank entries, such as those
					// between doubled commas, are skipped, and the text after the last comma is
					// handled below.
					idx = tempUsers.indexOf(",");
					while (idx > -1)
					{
						aPart = tempUsers.substring(0,idx).trim();
						if (!aPart.equals(""))
						{
							// The first | separates the address from the display name; an entry
							// without one is added with a null name.
							int idx2 = aPart.indexOf("|");
							if (idx2>-1)
								imSession.addRemoveParticipant(aPart.substring(0,idx2), aPart.substring(idx2+1), true, false, true);
							else
								imSession.addRemoveParticipant(aPart, null, true, false, true);
						}
						tempUsers = tempUsers.substring(idx + 1).trim();
						idx = tempUsers.indexOf(",");
					}

					// the last piece
					tempUsers = tempUsers.trim();
					if (!tempUsers.equals(""))
					{
						idx = tempUsers.indexOf("|");
						if (idx>-1)
							imSession.addRemoveParticipant(tempUsers.substring(0,idx), tempUsers.substring(idx+1), true, false, true);
						else
							imSession.addRemoveParticipant(tempUsers, null, true, false, true);
					}

					// Same parsing as above for the inactive part, which is empty when no ,, was
					// found.
					tempUsers = inactiveUsers;
					idx = tempUsers.indexOf(",");
					while (idx > -1)
					{
						aPart = tempUsers.substring(0,idx).trim();
						if (!aPart.equals(""))
						{
							int idx2 = aPart.indexOf("|");
							if (idx2>-1)
								imSession.addRemoveParticipant(aPart.substring(0,idx2), aPart.substring(idx2+1), false, false, true);
							else
								imSession.addRemoveParticipant(aPart, null, false, false, true);
						}
						tempUsers = tempUsers.substring(idx + 1).trim();
						idx = tempUsers.indexOf(",");
					}

					// the last piece
					tempUsers = tempUsers.trim();
					if (!tempUsers.equals(""))
					{
						idx = tempUsers.indexOf("|");
						if (idx>-1)
							imSession.addRemoveParticipant(tempUsers.substring(0,idx), tempUsers.substring(idx+1), false, false, true);
						else
							imSession.addRemoveParticipant(tempUsers, null, false, false, true);
					}
				}

			}
		}
		return imSession;
	}

	/**
	 * Returns true, and logs under methodName, when the session is null or its id is 0 or less;
	 * callers continue only on false. The null test comes first, so later imSession calls that
	 * callers chain with && never see a null session.
	 */
	private boolean printImConversationError(ImSession imSession, String methodName)
	{
		boolean hasError = true;
		if(imSession == null)
		{
			Log.e(LOG_TAG, methodName + " - error, imConversation is null!");
		}
		else if(imSession.getId() <= 0)
		{
			Log.e(LOG_TAG, methodName + " - error, imConversation id is invalid! id=" + imSession.getId());
		}
		else
		{
			hasError = false;
		}
		return hasError;
	}

	/**
	 * Text for log lines only; a null session gives a fixed note instead of throwing.
	 */
	private String getImSessionBasicInfo(ImSession imSession)
	{
		return imSession == null ? "imSession is null" :
				"acc:" + imSession.getAccountId() + " addr:" + imSession.getRemoteAddress() + " type:" + imSession.getSessionType() + " chatroom:" + imSession.getMUCRoom();
	}

	private String getImSessionBasicInfo(String accountId, String address, ImSession.ESessionType type)
	{
		return "acc:" + accountId + " addr:" + address + " type:" + type;
	}

	/**
	 * Returns {highest, lowest} SyncRev among the conversation's messages with a positive
	 * revision, or null for a null or id-less session. The aggregate query always returns one row.
	 * When there is no such message both values are NULL, which the SQLite cursor reads as 0, so
	 * the result is {0, 0}. Example: revisions 5, 9 and 12 give {12, 5}.
	 */
	public long[] getHiAndLoRevisions(ImSession imSession)
	{
		long[] revisions;
		if(imSession == null || imSession.getId() <= 0)
		{
			Log.e(LOG_TAG, "getHiAndLoRevisions error - invalid or no session");
			revisions = null;
		}
		else
		{
			revisions = new long[]{ 0, 0 };
			SQLiteDatabase db = this.getReadableDatabase();
			String sql = "SELECT MAX(m.SyncRev) as syncMax, MIN(m.SyncRev) as syncMin"
							+ " FROM ImMessages m WHERE m.ConversationId = ?"
							+ " AND m.SyncRev > 0";

			String[] selectionArgs = { String.valueOf(imSession.getId()) };
			Cursor cur = db.rawQuery(sql, selectionArgs);
			if(cur != null && cur.moveToFirst())
			{
				revisions = new long[] {
										cur.getLong(cur.getColumnIndex("syncMax")),
										cur.getLong(cur.getColumnIndex("syncMin"))
				};
			}
			closeCursor(cur);
		}
		return revisions;
	}

	/**
	 * Re-reads a message by its row id and attaches it to the message's own session. Returns null
	 * for a null message, a missing session, an id of 0 or less, or no row.
	 */
	public InstantMessage getImById(InstantMessage im)
	{
		InstantMessage imById;
		if(im == null || im.getId() <= 0 || im.getImSession() == null)
		{
			Log.e(LOG_TAG, "getImById error - invalid param im");
			imById = null;
		}
		else
		{
			imById = getImById(im.getId(), im.getImSession());
		}
		return imById;
	}

	/**
	 * Finds a message by row id when no session is at hand. The session comes from the
	 * controller's live sessions or, failing that, from ImConversations.
	 */
	public InstantMessage getImById(long msgId)
	{
		return getImById(msgId, null);
	}

	/**
	 * Resolves the session in this order: the given session, then a live controller session with
	 * the row's ConversationId, then a session built from the database row. If none is found the
	 * message is not built and null is returned, as it is for an id of 0 or less or no matching
	 * row.
	 */
	private InstantMessage getImById(long msgId, ImSession session)
	{
		InstantMessage message;
		if(msgId <= 0)
		{
			message = null; //return null
		}
		else
		{
			SQLiteDatabase db = this.getReadableDatabase();
			String selection = "Id = ?";
			String[] selectionArgs = { String.valueOf(msgId) };
			Cursor cur = db.query("ImMessages", null, selection, selectionArgs, null, null, null);
			message = null; //return null
			if(cur.moveToFirst())
			{
				// look the session up among the controller's sessions
				if(session == null)
				{
					long convId = cur.getLong(cur.getColumnIndex("ConversationId"));
					Collection<ImSession> sessions = mCtrl.getImCtrl().getEvents().getAllSessions();
					for(ImSession sessionTmp : sessions)
					{
						if(sessionTmp.getId() == convId)
						{
							session = sessionTmp;
							break;
						}
					}
					// otherwise read it from the DB
					if(session == null)
					{
						session = getImSessionById(convId, db);
					}
				}
				if(session != null)
					message = getImMessageFromCursor(cur, session);
			}
			closeCursor(cur);
		}
		return message;
	}

	public InstantMessage getImByExtId(String extId)
	{
		return getImByExtId(extId, null);
	}

	/**
	 * Finds a message by ExternalId, logging and returning null for an empty id. The lookup uses
	 * ExternalId alone and takes the first row; the session argument only supplies the object
	 * attached to it, and without one the session is resolved as in getImById.
	 */
	public InstantMessage getImByExtId(String extId, ImSession session)
	{
		Log.d(LOG_TAG, "getImByExtId externalId: " + extId);
		InstantMessage message;
		if(TextUtils.isEmpty(extId))
		{
			Log.e(LOG_TAG, "getImByExtId - error, externalId is null");
			message = null;
		}
		else
		{
			SQLiteDatabase db = this.getReadableDatabase();
			String selection = "ExternalId = ?";
			String[] selectionArgs = { extId };
			Cursor cur = db.query("ImMessages", null, selection, selectionArgs, null, null, null);
			message = null; //return null
			if(cur.moveToFirst())
			{
				// look the session up among the controller's sessions
				if(session == null)
				{
					long convId = cur.getLong(cur.getColumnIndex("ConversationId"));
					Collection<ImSession> sessions = mCtrl.getImCtrl().getEvents().getAllSessions();
					for(ImSession sessionTmp : sessions)
					{
						if(sessionTmp.getId() == convId)
						{
							session = sessionTmp;
							break;
						}
					}
					// otherwise read it from the DB
					if(session == null)
					{
						session = getImSessionById(convId, db);
					}
				}
				if(session != null)
					message = getImMessageFromCursor(cur, session);
			}
			closeCursor(cur);
		}
		return message;
	}


	/**
	 * Always inserts; no external-id check runs, so the same ExternalId can be stored twice.
	 */
	public long createImMessage(InstantMessage instantMessage)
	{
		return insertOrUpdateIm(instantMessage, false, false);
	}

	/**
	 * Inserts unless a row with the same ExternalId exists in the message's conversation. In that
	 * case the stored id is set on the message and returned, and nothing is written.
	 */
	public long createImSkipIfExists(InstantMessage instantMessage)
	{
		return insertOrUpdateIm(instantMessage, true, false);
	}

	/**
	 * Insert-or-update keyed by ExternalId. With no stored copy the message is inserted. With one,
	 * it is rewritten only when ImpsUtils.imUpdateRequired reports a difference, and it takes the
	 * stored id if it has none. Returns the new id, the number of rows the update changed, or 0
	 * when nothing needed writing.
	 */
	public long createOrUpdateIm(InstantMessage im)
	{
		long msgId = 0;
		if (im == null)
			Log.e(LOG_TAG, "createOrUpdateIm - error, imMessage is null!");
		else {
			InstantMessage localIm = getImByExtId(im.getExternalId(), im.getImSession());

			if (localIm == null)
				msgId = createImMessage(im);
			else
			{
				if (ImpsUtils.imUpdateRequired(localIm, im))
				{
					if (im.getId() <= 0)
						im.setId(localIm.getId());
					msgId = updateIm(im);
				}
			}
		}
		return msgId;
	}

	/**
	 * Common insert path. Returns 0 for a null message, a session without a positive id, or a
	 * message already marked deleted, and returns the message's hashCode for sessions not kept in
	 * the database. With either flag set, a stored row with the same ExternalId is looked for
	 * first. getMsgIdByExtId returns -1 when none exists and 0 on bad input, so only a positive id
	 * counts as found. A found row is returned as is on skip and rewritten on update; otherwise a
	 * row is inserted and its id stored on the message.
	 */
	private long insertOrUpdateIm(InstantMessage instantMessage, boolean skipIfExists, boolean updateIfExists)
	{
		long msgId;
		if(instantMessage == null)
		{
			Log.e(LOG_TAG, "createImMessage - error, imMessage is null!");
			msgId = 0;
		}
		else if(instantMessage.getImSession() == null || instantMessage.getImSession().getId() <= 0)
		{
			Log.e(LOG_TAG, "createImMessage - error, imConversation is null or imConversation has no id!");
			msgId = 0;
		}
		else if(instantMessage.isDeleted())
		{
			Log.d(LOG_TAG, "createImMessage - got deleted im, no need to store it to DB");
			msgId = 0;
		}
		else if(!instantMessage.getImSession().shouldSaveInDb())
		{
			msgId = instantMessage.hashCode();
		}
		else
		{
			if(!TextUtils.isEmpty(instantMessage.getMessage()))
			{
				Log.d(LOG_TAG, "createImMessage type:" + instantMessage.getMessageType() + " extId:" + instantMessage.getExternalId() + " skip if exist:" + skipIfExists + " " + getImSessionBasicInfo(instantMessage.getImSession()));
			}

			boolean update = false;
			if(instantMessage.getImSession() != null && (skipIfExists || updateIfExists))
			{
				msgId = getMsgIdByExtId(instantMessage);
				if(msgId > 0)
				{
					// reuse the db id of the already stored message
					if(instantMessage.getId() <= 0)
						instantMessage.setId(msgId);

					if (skipIfExists)
					{
						Log.d(LOG_TAG, "createImMessage - message with extId " + instantMessage.getExternalId() + " for conversation: " + instantMessage.getImSession().getRemoteAddress() + " already exist. Skip insert/update");
						instantMessage.setId(msgId);
						return msgId;
					}
					update = true;
				}
			}
			// The update flag limits the columns to those that may change; an insert also writes
			// conversation, direction, text, creation time and file fields.
			ContentValues values = mapIm2ContentValues(instantMessage, update);
			if (!update)
			{
				SQLiteDatabase db = getWritableDatabase();
				// SQLiteDatabase.insert returns -1 on failure, and that -1 becomes both the
				// message id and the return value.
				long id = db.insert("ImMessages", null, values);
				instantMessage.setId(id);
			}
			else
			{
				updateIm(instantMessage.getId(), values);
			}
			msgId = instantMessage.getId();
		}
		return msgId;
	}

	/**
	 * Rewrites the changeable columns of an existing row from the message. Returns the rows
	 * changed, 0 for a null message or one without a positive id.
	 */
	public int updateIm(InstantMessage im)
	{
		return im != null && im.getId() > 0 ? updateIm(im.getId(), mapIm2ContentValues(im, true)) : 0;
	}

	/**
	 * Skips empty ContentValues because SQLiteDatabase.update rejects them with an exception; also
	 * returns 0 for an id of 0 or less.
	 */
	private int updateIm(long msgId, ContentValues values)
	{
		int count = 0;
		if(msgId > 0 && values != null && values.size() != 0)
		{
			SQLiteDatabase db = this.getWritableDatabase();
			String whereClause = "Id = ?";
			String[] whereArgs = { String.valueOf(msgId) };
			count = db.update("ImMessages", values, whereClause, whereArgs);
		}
		return count;
	}

	/**
	 * Maps a message to columns. Flags become 0 or 1, and Error holds the error ordinal, or 0 when
	 * there is none. RemoteAddress holds the domain-free address with any sender display name in
	 * front, separated by a space. Example: display name Ann Lee and an address that strips to bob
	 * are stored as Ann Lee bob, which getImMessageFromCursor splits at the last space.
	 * Conversation, direction, text, creation time and file fields are written only when update is
	 * false.
	 */
	private ContentValues mapIm2ContentValues(InstantMessage im, boolean update)
	{
		ContentValues values = new ContentValues();
		values.put("ExternalId", im.getExternalId());
		values.put("Read", im.isRead() ? 1 : 0);
		values.put("Pending", im.isPending() ? 1 : 0);
		values.put("Delivery", im.isDelivered() ? 1 : 0);
		values.put("Deleted", !im.isDeleted() ? 0 : 1);
		values.put("Error", im.getErrorType() != null ? im.getErrorType().ordinal() : 0);
		values.put("ModTime", im.getDateModified().getTime());
		// A NULL ServerId marks an unsynced message: fakeDeleteImConversation counts NULL
		// ServerIds, and the ServerId <> 0 filters exclude them.
		if(im.getXmppServerId() > 0) // put only when valid id, otherwise leave as null
			values.put("ServerId", im.getXmppServerId());

		values.put("XmppThreadId", im.getXmppThreadId());
		values.put("SyncRev", Long.valueOf(im.getXmppSyncRevision()));
		String combinedField = ImpsUtils.removeDomainFromAddress(im.getRemoteAddress());
		if(!TextUtils.isEmpty(im.getSenderDisplayName()))
			combinedField = (im.getSenderDisplayName().trim() + " " + combinedField).trim();
		values.put("RemoteAddress", combinedField);

		if(im.isFileTransfer() && im.getFileTransferState() != null)
		{
			int pos = im.getFileTransferState().ordinal();
			values.put("FileTransferState", pos);
		}

		if (!update)
		{
			values.put("ConversationId", im.getImSession().getId());
			values.put("Incoming", im.getMessageType().ordinal());
			values.put("Message", im.getMessage());
			values.put("Time", im.getDateCreated().getTime());
			// For file transfers the Message column holds the parameters from getFtParams instead
			// of the text, and getImMessageFromCursor hands them back to parseFtParams.
			if(im.isFileTransfer())
			{
				values.put("Message", getFtParams(im));
				values.put("FilePath", im.getFilePath());
				values.put("FileSize", Long.valueOf(im.getFileSize()));
			}
		}

		return values;
	}

	/**
	 * Encodes the transfer handle as handle:N, so handle 42 gives handle:42. Returns null for a
	 * null message or one that is not a file transfer.
	 */
	private String getFtParams(InstantMessage instantMessage)
	{
		String ftParams;
		if(instantMessage == null || !instantMessage.isFileTransfer())
		{
			Log.e(LOG_TAG, "getFtParams - message is null or is not FT");
			ftParams = null;
		}
		else
		{
			int handle = instantMessage.getFileTransferHandle();
			ftParams = "handle:" + handle;
		}
		return ftParams;
	}

	/**
	 * Reads parameters back from the Message column by splitting on PARAM_SEPARATOR and then on
	 * ':'. Only a handle whose value is all digits is applied: handle:42 sets handle 42, while
	 * handle:-3 fails isDigitsOnly and leaves the handle unchanged. Parts without ':' and other
	 * keys are ignored.
	 */
	private void parseFtParams(String textToParse, InstantMessage instantMessage)
	{
		if(TextUtils.isEmpty(textToParse) || instantMessage == null)
		{
			Log.e(LOG_TAG, "parseFtParams - textToParse is empty or instantMessage is null");
		}
		else
		{
			String[] textArr = textToParse.split(PARAM_SEPARATOR);
			for(String part : textArr)
			{
				if(part.contains(":"))
				{
					String[] partArr = part.split(":");
					if(TextUtils.equals(partArr[0],"handle") && TextUtils.isDigitsOnly(partArr[1]))
					{
						instantMessage.setFileTransferHandle(Integer.parseInt(partArr[1]));
					}
				}
			}
		}
	}

	/**
	 * Returns false for a null message or session, and true without touching the database for
	 * sessions not stored there. Otherwise remote sync sessions get the flag-only delete and other
	 * sessions lose the row, and the result says whether a row changed.
	 */
	public boolean deleteIm(InstantMessage instantMessage)
	{
		boolean result;
		if(instantMessage == null || instantMessage.getImSession() == null)
		{
			Log.e(LOG_TAG, "deleteIm error message or session is null");
			result = false;
		}
		else if(!instantMessage.getImSession().shouldSaveInDb())
		{
			result = true;
		}
		else
		{
			result = remoteSyncEnabled(instantMessage.getImSession()) ? fakeDeleteImMessage(instantMessage) : realDeleteIm(instantMessage);
		}
		return result;
	}

	/**
	 * Sets the in-memory flag before writing Deleted 1. The row must match both the message id and
	 * its conversation id, and the method returns true when a row changed.
	 */
	private boolean fakeDeleteImMessage(InstantMessage instantMessage)
	{
		instantMessage.setDeleted(true);
		SQLiteDatabase db = getWritableDatabase();
		String whereClause = "Id = ? AND ConversationId = ?";
		String[] whereArgs = { String.valueOf(instantMessage.getId()),
							   String.valueOf(instantMessage.getImSession().getId()) };

		ContentValues values = new ContentValues();
		values.put("Deleted", 1);
		int updated = db.update("ImMessages", values, whereClause, whereArgs);
		return updated > 0;
	}

	/**
	 * Removes the row only when it belongs to the session's conversation, so a message attached to
	 * another session's object deletes nothing.
	 */
	private boolean realDeleteIm(InstantMessage instantMessage)
	{
		SQLiteDatabase db = getWritableDatabase();
		String whereClause = "Id = ? AND ConversationId = ?";
		String[] whereArgs = { String.valueOf(instantMessage.getId()),
							   String.valueOf(instantMessage.getImSession().getId()) };
		int rows = db.delete("ImMessages", whereClause, whereArgs);
		return rows > 0;
	}

	/**
	 * Sets Read 1 on every unread incoming message of the conversation. Returns how many changed,
	 * 0 for an invalid or unsaved session.
	 */
	public int markConversationAsRead(ImSession imSession)
	{
		int count = 0;
		Log.d(LOG_TAG, "markConversationAsRead " + getImSessionBasicInfo(imSession));
		
		if (!printImConversationError(imSession, "updateReadForConversation") && imSession.shouldSaveInDb())
		{
			SQLiteDatabase db = getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put("Read", 1);
			
			String whereClause = "ConversationId= ? AND Read = ? AND Incoming = ?";
			String[] whereArgs = { String.valueOf(imSession.getId()), "0",String.valueOf(EInstantMessageType.Incoming.ordinal()) };
			
			count = db.update("ImMessages", values, whereClause, whereArgs);
		}
		return count;
	}
	
	/**
	 * Same as markConversationAsRead, but for outgoing messages, matched by the Outgoing ordinal
	 * in the Incoming column.
	 */
	public int markOutgoingMessagesAsRead(ImSession imSession)
	{
		int count = 0;
		Log.d(LOG_TAG, "markOutgoingMessagesAsRead " + getImSessionBasicInfo(imSession));
		
		if (!printImConversationError(imSession, "updateReadForConversationOutgoingMessages") && imSession.shouldSaveInDb())
		{
			SQLiteDatabase db = getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put("Read", 1);
			
			String whereClause = "ConversationId= ? AND Read = ? AND Incoming = ?";
			String[] whereArgs = { String.valueOf(imSession.getId()), "0",String.valueOf(EInstantMessageType.Outgoing.ordinal()) };
			
			count = db.update("ImMessages", values, whereClause, whereArgs);
		}
		return count;
	}

	/**
	 * Writes the message's read flag and a fresh ModTime. Returns 0 without writing for a null
	 * message, one without a positive id, or a session not kept in the database.
	 */
	public int updateImReadState(InstantMessage im)
	{
		int count = 0;
		if(im == null || im.getId() <= 0 || im.getImSession() == null || !im.getImSession().shouldSaveInDb())
		{
			// do nothing;
		}
		else
		{
			ContentValues values = new ContentValues();
			values.put("Read", im.isRead() ? 1 : 0);
			values.put("ModTime", System.currentTimeMillis());
			count = updateIm(im.getId(), values);
		}
		return count;
	}

	/**
	 * Writes the delivery flag and a fresh ModTime for a message with a positive id, and returns
	 * the rows changed.
	 */
	public int updateImDeliveryState(InstantMessage instantMessage)
	{
		int count = 0;
		if(instantMessage == null || instantMessage.getId() <= 0)
		{
			// do nothing;
		}
		else
		{
			ContentValues values = new ContentValues();
			values.put("Delivery", instantMessage.isDelivered() ? 1 : 0);
			values.put("ModTime", System.currentTimeMillis());
			count = updateIm(instantMessage.getId(), values);
		}
		return count;
	}
	/**
	 * Sets the delivery flag on every row with this ExternalId, in any conversation; Android binds
	 * the boolean as 1 or 0. Returns true when at least one row changed, false for an empty id.
	 */
	public boolean updateImDeliveryState(String extId, boolean state)
	{
		boolean updated = false;
		if(TextUtils.isEmpty(extId))
		{
			Log.e(LOG_TAG, "updateImDeliveryState error - extId is null or empty");
		}
		else
		{
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("Delivery", state);
			String whereClause = "ExternalId = ?";
			String[] whereArgs = { extId };
			updated = db.update("ImMessages", values, whereClause, whereArgs) > 0;
		}
		return updated;
	}

	/**
	 * Counts unread, undeleted incoming messages across all conversations. It reads only
	 * ImMessages, so neither the conversation Deleted flag nor the sync condition applies.
	 */
	private int getNoOfUnreadMessages()
	{
		SQLiteDatabase db = getReadableDatabase();
		String query= "SELECT COUNT(*) FROM ImMessages"
									+ " WHERE Read = 0"
									+ " AND Deleted = 0"
									+ " AND Incoming = " + EInstantMessageType.Incoming.ordinal();
		int retVal = 0;
		Cursor cur = db.rawQuery(query, null);
		if(cur != null && cur.moveToFirst())
		{
			retVal = cur.getInt(0);
		}
		closeCursor(cur);
		return retVal;
	}
	
	// Get all the unread messages
	public List<InstantMessage> getUnreadMessages()
	{
		// Selects unread incoming messages of undeleted conversations, oldest ModTime first, with
		// no sync condition.
		SQLiteDatabase db = getReadableDatabase();
		String query = "SELECT m.* FROM ImMessages"
					   + " m LEFT JOIN ImConversations"
					   + " c on c.Id = m.ConversationId"
					   +  " WHERE m.Read = 0"
					   +  " AND m.Deleted = 0"
					   +  " AND c.Deleted = 0"
					   +  " AND m.Incoming = " + EInstantMessageType.Incoming.ordinal()
					   +  " ORDER BY m.ModTime";
		Cursor cur = db.rawQuery(query, null);
		
		List<InstantMessage> messageList = new ArrayList<>();
		// Live sessions are fetched once and scanned for each row, so messages attach to the
		// session objects the controller already holds whenever it has them.
		Collection<ImSession> sessions = mCtrl.getImCtrl().getEvents().getAllSessions();
		
		if(cur != null && cur.moveToFirst())
		{
			do
			{
				int conversationId = cur.getInt(cur.getColumnIndex("ConversationId"));
				// look the session up among the controller's sessions
				ImSession imSession = null;
				
				for(ImSession session : sessions)
				{
					if(session.getId() == conversationId)
					{
						imSession = session;
						break;
					}
				}
				// otherwise read it from the DB
				if(imSession == null)
				{
					imSession = getImSessionById(conversationId, db);
					if(imSession == null)
					{
						long id = cur.getLong(cur.getColumnIndex("Id"));
						String message = cur.getString(cur.getColumnIndex("Message"));
						String extId = cur.getString(cur.getColumnIndex("ExternalId"));
						Log.e(LOG_TAG, "getUnreadMessages - unexpected case, imSession is null! id:" + conversationId);
						Log.e(LOG_TAG, "getUnreadMessages - IM info: id:" + id + "extId:" + extId + " message:" + message);
						// In a do-while, continue jumps to the moveToNext test, so this row is
						// skipped and the loop goes on.
						continue;
					}
				}
				InstantMessage instantMessage = getImMessageFromCursor(cur, imSession);
				messageList.add(instantMessage);
			}
			while (cur.moveToNext());
		}
		
		closeCursor(cur);
		return messageList;
	}
	
	// Get unread messages per session
	public HashMap<ImSession, List<InstantMessage>> getUnreadMessagesPerSession(boolean imEnabled, boolean smsEnabled)
	{
		// Returns each session that has unread incoming messages, limited to IM and/or SMS types
		// by the flags, and an empty map when both flags are off. The first query finds, for each
		// undeleted conversation, the time of its oldest unread incoming message. The second loads
		// every undeleted message from that time on, read or not and in either direction, oldest
		// first. Example: a read message at 100, an unread one at 200 and a reply at 300 give the
		// list 200, 300.
		Map<ImSession, List<InstantMessage>> retMap = new HashMap<>();
		SQLiteDatabase db = getReadableDatabase();
		// Indexes the live sessions by id so rows map to the objects the controller holds; only
		// sessions missing here are built from the database.
		Collection<ImSession> imSessions = mCtrl.getImCtrl().getEvents().getAllSessions();
		Map<Long, ImSession> imSessionsMap = new HashMap<>();
		for(ImSession imSession : imSessions)
		{
			imSessionsMap.put(imSession.getId(), imSession);
		}

		String sTypesCondition;
		if (smsEnabled && imEnabled)
			sTypesCondition = ESessionType.eSMS.ordinal() + "," + ESessionType.eIM.ordinal();
		else if (imEnabled)
			sTypesCondition = String.valueOf(ESessionType.eIM.ordinal());
		else if (smsEnabled)
			sTypesCondition = String.valueOf(ESessionType.eSMS.ordinal());
		else
			return (HashMap<ImSession, List<InstantMessage>>) retMap;

		// Wraps the ordinals into a filter, for example AND c.Type IN (x,y) when both flags are
		// on.
		if (!TextUtils.isEmpty(sTypesCondition))
			sTypesCondition = String.format(" AND c.Type IN (%s)", sTypesCondition);

		String syncCondition = getSyncCondition();
		// HAVING c.Deleted = 0 is checked after grouping and drops deleted conversations. The LEFT
		// JOIN acts as an inner join here because WHERE tests columns of m.
		String query = "SELECT c.Id, MIN(m.Time) minTime"
				            + " FROM ImConversations c"
						+ " LEFT JOIN ImMessages m"
						+ " ON c.Id = m.ConversationId"
						+ " WHERE m.Deleted = 0"
						+ " AND m.Read = 0"
						+ " AND m.Incoming = " + EInstantMessageType.Incoming.ordinal()
						+ sTypesCondition
				        + syncCondition
					+ " GROUP BY c.Id"
					+ " HAVING c.Deleted = 0";

		Cursor cursor = db.rawQuery(query, null);
		if(cursor != null && cursor.moveToFirst())
		{
			int noOfAccs = mCtrl.getAccountsCtrl().getEvents().getAccounts().size();

			do
			{
				long sessionId = cursor.getLong(cursor.getColumnIndex("Id"));
				ImSession imSession = imSessionsMap.get(sessionId);
				if(imSession == null)
				{
					Log.w(LOG_TAG, "getUnreadMessagesPerSession error - no session in local data, id:" + sessionId + ". No. of accounts:" + noOfAccs);
					// try to get session from DB
					imSession = getImSessionById(sessionId, db);
					if(imSession == null)
					{
						Log.e(LOG_TAG, "getUnreadMessagesPerSession error - could not get ImSession, id:" + sessionId + ". No. of accounts:" + noOfAccs);
						continue;
					}
				}

				// A session without a last message is refreshed from the database first; if it
				// still has none, it is left out of the map.
				if(imSession.getLastMessage() == null)
				{
					populateSessionData(imSession, true, true);
					if(imSession.getLastMessage() == null)
					{
						Log.e(LOG_TAG, "getUnreadMessagesPerSession unexpected case - no last msg info for ImSession, id:" + sessionId
									   + ". deleted:" + imSession.isSessionDeleted()
									   + " total msgs:" + imSession.getNumberOfTotalMessages() + " unread msgs:" + imSession.getNumberOfUnreadMessages());
						continue;
					}
				}

				List<InstantMessage> unreadMessages = new ArrayList<>();
				// The entry is added before its messages are read, so a session can appear with an
				// empty list when the second query finds nothing.
				retMap.put(imSession, unreadMessages);

				long minTime = cursor.getLong(cursor.getColumnIndex("minTime"));
				// RemoteSyncUtil.remoteSyncEnabled decides the server-id filter here, so unsynced
				// messages of synced sessions are not listed.
				String selection = "ConversationId = ? AND Time >= ? AND Deleted = 0"
						+ (RemoteSyncUtil.remoteSyncEnabled(imSession) ? " AND ServerId <> 0" : "");
				String[] selectionArgs = { String.valueOf(sessionId), String.valueOf(minTime) };

				Cursor cursorIm = db.query("ImMessages", null, selection, selectionArgs, null, null, "Time ASC");
				if(cursorIm != null && cursorIm.moveToFirst())
				{
					do
					{
						InstantMessage im = getImMessageFromCursor(cursorIm, imSession);
						unreadMessages.add(im);
					} while(cursorIm.moveToNext());
				}
				closeCursor(cursorIm);
			} while(cursor.moveToNext());
		}

		closeCursor(cursor);
		return (HashMap<ImSession, List<InstantMessage>>) retMap;
	}

	/**
	 * Counts unread, undeleted incoming messages of one session type; null counts all types
	 * without the conversation join. The sync condition is added only for eIM, and the
	 * conversation Deleted flag is not tested.
	 */
	public int getNoOfUnreadMessages(ESessionType type)
	{
		int noOfUnreadMessages;
		if(type == null)
		{
			noOfUnreadMessages = getNoOfUnreadMessages();
		}
		else
		{
			SQLiteDatabase db = getReadableDatabase();
			String syncCondition = type == ESessionType.eIM ? getSyncCondition() : "";
			String query = "SELECT COUNT(*) FROM ImMessages m "
								   + "LEFT JOIN ImConversations c on c.Id = m.ConversationId"
								   + " WHERE m.Read = 0"
								   + " AND m.Deleted = 0"
								   + " AND c.Type = " + String.valueOf(type.ordinal())
								   + " AND m.Incoming = " + EInstantMessageType.Incoming.ordinal()
						   		   + syncCondition;
			noOfUnreadMessages = 0;
			Cursor cur = db.rawQuery(query, null);
			if(cur != null && cur.moveToFirst())
			{
				noOfUnreadMessages = cur.getInt(0);
			}
			closeCursor(cur);
		}
		return noOfUnreadMessages;
	}

	/**
	 * Counts undeleted conversations that have at least one unread, undeleted incoming message
	 * passing the sync condition. Inside the subquery, the c alias in that condition refers to the
	 * outer conversation row.
	 */
	public int getNoOfUnreadSessions()
	{
		SQLiteDatabase db = getReadableDatabase();
		String query = "SELECT COUNT(*) FROM ImConversations c"
							   + " WHERE c.Deleted = 0"
							   + " AND c.Id IN (SELECT m.ConversationId FROM ImMessages m"
							   + " WHERE m.Read = 0"
							   + " AND m.Deleted = 0"
							   + " AND m.Incoming = " + EInstantMessageType.Incoming.ordinal()
						       + getSyncCondition()
							   + " GROUP BY m.ConversationId)";
		int retVal = 0;
		Cursor cur = db.rawQuery(query, null);
		if(cur != null && cur.moveToFirst())
		{
			retVal = cur.getInt(0);
		}
		closeCursor(cur);
		return retVal;
	}

	/**
	 * Same as the no-argument version but restricted to one session type, bound as a parameter.
	 * The sync condition is added only for eIM, and null falls back to all types.
	 */
	public int getNoOfUnreadSessions(ESessionType type)
	{
		int noOfUnreadSessions;
		if(type == null)
		{
			noOfUnreadSessions = getNoOfUnreadSessions();
		}
		else
		{
			SQLiteDatabase db = getReadableDatabase();
			String syncCondition = type == ESessionType.eIM ? getSyncCondition() : "";
			String query = "SELECT COUNT(*) FROM ImConversations c"
								   + " WHERE c.Type = ?"
								   + " AND c.Deleted = 0"
								   + " AND c.Id IN (SELECT m.ConversationId FROM ImMessages m"
								   + " WHERE m.Read = 0"
								   + " AND m.Deleted = 0"
								   + " AND m.Incoming = " + EInstantMessageType.Incoming.ordinal()
								   + syncCondition + " GROUP BY m.ConversationId)";
			String[] selectionArgs = { String.valueOf(type.ordinal()) };
			noOfUnreadSessions = 0;
			Cursor cur = db.rawQuery(query, selectionArgs);
			if(cur != null && cur.moveToFirst())
			{
				noOfUnreadSessions = cur.getInt(0);
			}
			closeCursor(cur);
		}
		return noOfUnreadSessions;
	}

	/**
	 * Counts unread, undeleted incoming messages of one undeleted conversation and stores the
	 * count on the session; with remote sync only messages with a non-zero ServerId count. Returns
	 * 0 for a null or id-less session and leaves the session unchanged.
	 */
	public int getNoOfUnreadMsgs(ImSession imSession)
	{
		int noOfUnreadMsgs;

		if (imSession == null || (imSession.getId() <= 0))
		{
			Log.e(LOG_TAG, "getNoOfUnreadMsgs error, imSession is null or invalid id");
			noOfUnreadMsgs = 0;
		}
		else
		{
			SQLiteDatabase db = getReadableDatabase();
			String syncCondition = remoteSyncEnabled(imSession) ? " AND m.ServerId <> 0" : "";
			String query = "SELECT COUNT(m.Id) FROM ImConversations c"
										 + " LEFT JOIN ImMessages m"
										 + " on m.ConversationId = c.Id"
										 + " WHERE c.Id= ?"
										 + " AND c.Deleted = 0"
										 + " AND m.Read = 0"
										 + " AND m.Deleted = 0"
										 + " AND m.Incoming = " + EInstantMessageType.Incoming.ordinal()
						   + syncCondition;

			String[] selectionArgs = { String.valueOf(imSession.getId()) };
			noOfUnreadMsgs = 0;
			Cursor cur = db.rawQuery(query, selectionArgs);
			if(cur != null && cur.moveToFirst())
			{
				noOfUnreadMsgs = cur.getInt(0);
			}
			closeCursor(cur);
			imSession.setNumberOfUnreadMessages(noOfUnreadMsgs);
		}
		return noOfUnreadMsgs;
	}

	/**
	 * Refreshes a session from the database. checkSessionMsgs runs first and may mark an empty
	 * conversation deleted; the session is then cleared and nothing else is read. Otherwise the
	 * flags choose whether to recount unread incoming messages and whether to load the newest
	 * message. With remote sync both reads require a non-zero ServerId.
	 */
	public void populateSessionData(ImSession imSession, boolean updateNoOfUnreadMsgs, boolean updateLastMsgData)
	{
		if (imSession == null || (imSession.getId() <= 0))
		{
			Log.e(LOG_TAG, "populateSessionData error, imSession is null or invalid id");
		}
		else
		{
			checkSessionMsgs(imSession);
			if(imSession.isSessionDeleted())
			{
				imSession.setNumberOfUnreadMessages(0);
				imSession.removeAllInstantMessages();
				imSession.setLastMessage(null);
			}
			else
			{
				SQLiteDatabase db = getReadableDatabase();
				String sync = remoteSyncEnabled(imSession) ? " AND ServerId <> 0" : "";
				if(updateNoOfUnreadMsgs)
				{
					String query = "SELECT COUNT(m.Id) FROM ImConversations c"
										   + " LEFT JOIN ImMessages m"
										   + " on m.ConversationId = c.Id"
										   + " WHERE c.Id = ?"
										   + " AND c.Deleted = 0"
										   + " AND m.Read = 0"
										   + " AND m.Deleted = 0"
										   + " AND m.Incoming = ?"
										   + sync;

					String[] selectionArgs = { String.valueOf(imSession.getId()), String.valueOf(EInstantMessageType.Incoming.ordinal()) };
					int noOfUnreadMsgs = 0;

					Cursor cur = db.rawQuery(query, selectionArgs);
					if(cur != null && cur.moveToFirst())
						noOfUnreadMsgs = cur.getInt(0);

					closeCursor(cur);
					imSession.setNumberOfUnreadMessages(noOfUnreadMsgs);
				}
				if(updateLastMsgData)
				{
					// The bare * columns come from the row with MAX(Time), so this yields the
					// newest message. With no row, the session is cleared and marked deleted in
					// memory only, and the conversation row is not changed here.
					String query = "SELECT *, MAX(Time) FROM ImMessages"
										   + " WHERE ConversationId = ?"
										   + " AND Deleted = 0"
										   + sync
										   + " GROUP BY ConversationId";
					String[] whereArgs = { String.valueOf(imSession.getId()) };
					Cursor cur = db.rawQuery(query, whereArgs);
					if(cur != null && cur.moveToFirst())
					{
						InstantMessage instantMessage = getImMessageFromCursor(cur, imSession);
						imSession.updateImInSession(instantMessage);
					}
					else
					{
						imSession.removeAllInstantMessages();
						imSession.updateLastMsgInfo();
						imSession.setDeleted(true);
					}
					closeCursor(cur);
				}
			}
		}
	}

	/**
	 * Replaces the session's message list with all its undeleted messages, oldest first, then
	 * recomputes last-message info and timestamps. Remote sync sessions load only messages with a
	 * non-zero ServerId. Nothing happens for a null or id-less session.
	 */
	public void getAllConversationMessages(ImSession imSession)
	{
		Log.d(LOG_TAG, "getAllConversationMessages " + getImSessionBasicInfo(imSession));
		if (!printImConversationError(imSession, "getNoOfUnreadMessages(imConversation)"))
		{
			ArrayList<InstantMessage> messageList = new ArrayList<InstantMessage>();
			SQLiteDatabase db = getReadableDatabase();

			String selection = "ConversationId = ? AND Deleted = ?"
									   + (remoteSyncEnabled(imSession) ? " AND ServerId <> 0" : "");
			String[] selectionArgs = { String.valueOf(imSession.getId()), "0" };

			Cursor cur = db.query("ImMessages", null, selection, selectionArgs, null, null, "Time ASC");
			if(cur != null && cur.moveToFirst())
			{
				do
				{
					InstantMessage instantMessage = getImMessageFromCursor(cur, imSession);
					messageList.add(instantMessage);
				}
				while (cur.moveToNext());
			}
			closeCursor(cur);
			imSession.setAllSessionMessages(messageList);
			imSession.updateLastMsgInfo();
			imSession.recreateTimestamps();
		}
	}

	/**
	 * Stores the transfer state ordinal, or -1 when the state is null, and getImMessageFromCursor
	 * reads -1 back as no state. Returns the rows changed, 0 for a null or id-less message.
	 */
	public int updateImMessageFtState(InstantMessage instantMessage)
	{
		int updated = 0;
		if(instantMessage == null || instantMessage.getId() <= 0)
		{
			// do nothing
		}
		else
		{
			int ftState = -1;
			if(instantMessage.getFileTransferState() != null)
				ftState = instantMessage.getFileTransferState().ordinal();

			ContentValues values = new ContentValues();
			values.put("FileTransferState", ftState);
			updated = updateIm(instantMessage.getId(), values);
		}
		return updated;
	}

	/**
	 * Builds an InstantMessage from the cursor's current row, moving an unpositioned cursor to the
	 * first row and returning null when it is empty. For incoming messages, the stored
	 * RemoteAddress is split back into display name and address, and the account's domain is
	 * added. File transfers also get their path, size, state and handle.
	 */
	private InstantMessage getImMessageFromCursor(Cursor cur, ImSession imSession)
	{
		InstantMessage instantMessage;
		if (cur == null)
		{
			Log.e(LOG_TAG, "getImMessageFromCursor - error, cursor is null");
			instantMessage = null;
		}
		else if (cur.getPosition() == -1 && !cur.moveToFirst())
		{
			// no rows
			instantMessage = null;
		}
		else
		{
			long id = cur.getLong(cur.getColumnIndex("Id"));
			int type = cur.getInt(cur.getColumnIndex("Incoming"));
			int read = cur.getInt(cur.getColumnIndex("Read"));
			long createdTime = cur.getLong(cur.getColumnIndex("Time"));
			String message = cur.getString(cur.getColumnIndex("Message"));
			String extId = cur.getString(cur.getColumnIndex("ExternalId"));
			int pending = cur.getInt(cur.getColumnIndex("Pending"));
			int delivered = cur.getInt(cur.getColumnIndex("Delivery"));
			int deleted = cur.getInt(cur.getColumnIndex("Deleted"));
			int errIndex = cur.getInt(cur.getColumnIndex("Error"));
			
			long   modTime = cur.getLong (cur.getColumnIndex("ModTime"));
			long   xmppServerId = cur.getLong(cur.getColumnIndex("ServerId"));
			String xmppThreadId = cur.getString(cur.getColumnIndex("XmppThreadId"));
			long   syncRev = cur.getLong(cur.getColumnIndex("SyncRev"));
			String remoteAddr = cur.getString(cur.getColumnIndex("RemoteAddress"));

			String filePath = cur.getString(cur.getColumnIndex("FilePath"));
			int fileSize = cur.getInt(cur.getColumnIndex("FileSize"));
			int ftState = cur.getInt(cur.getColumnIndex("FileTransferState"));
			Date createdDate = new Date(createdTime);
			Date modDate = new Date(modTime);
			
			// An Error value past the end of EImErrorType falls back to index 0; for example, a
			// stored 9 reads as the first type when EImErrorType has fewer than ten values.
			if(ImpsUtils.EImErrorType.values().length <= errIndex)
			{
				errIndex = 0;
			}
			// The Incoming column holds an EInstantMessageType ordinal, used directly as an index.
			instantMessage = new InstantMessage(imSession, InstantMessage.EInstantMessageType.values()[type], message, createdDate, modDate);
			instantMessage.setId(id);
			instantMessage.setRead(read == 1);
			instantMessage.setExternalId(extId);
			instantMessage.setPending(pending == 1);
			instantMessage.setDelivered(delivered == 1);
			instantMessage.setDeleted(deleted == 1);
			instantMessage.setErrorType(ImpsUtils.EImErrorType.values()[errIndex]);
			instantMessage.setXmppServerId(xmppServerId);
			instantMessage.setXmppThreadId(xmppThreadId);
			instantMessage.setXmppSyncRevision(syncRev);
			
			if(instantMessage.getMessageType() == InstantMessage.EInstantMessageType.Incoming)
			{
				String displayName = null;
				// Only group chat rows use the stored sender. One-to-one chats, and group rows
				// with no stored sender, take the session's remote address.
				if (!imSession.isGroupChat() || TextUtils.isEmpty(remoteAddr))
					remoteAddr = imSession.getRemoteAddress();
				if (!TextUtils.isEmpty(remoteAddr))
				{
					// stored as "display name address"
					int spaceIdx = remoteAddr.lastIndexOf(' ');
					// Splits at the last space, so Ann Lee bob gives display name Ann Lee and
					// address bob; an address without a space gets no display name.
					if (spaceIdx>-1)
					{
						displayName = remoteAddr.substring(0, spaceIdx).trim();
						remoteAddr = remoteAddr.substring(spaceIdx+1).trim();
					}
					
					// The domain is added back from the account's Domain setting, undoing
					// removeDomainFromAddress on save.
					instantMessage.setRemoteAddress(ImpsUtils.getAddressWithDomain(remoteAddr, imSession.getAccount().getStr(EAccSetting.Domain)));
					if (!TextUtils.isEmpty(displayName))
						instantMessage.setSenderDisplayName(displayName);
				}
			}
			
			if(instantMessage.isFileTransfer())
			{
				instantMessage.setFilePath(filePath);
				instantMessage.setFileSize(fileSize);
				// A stored -1 or NULL is read as no transfer state.
				instantMessage.setFileTransferState(ftState < 0 || cur.isNull(cur.getColumnIndex("FileTransferState")) ? null : InstantMessage.EFileTransferState.values()[ftState]);
				// For file transfers the Message column holds the encoded parameters, so the
				// handle is parsed from it.
				parseFtParams(message, instantMessage);
			}
		}
		return instantMessage;
	}

	/**
	 * Returns the row id of the message with the same ExternalId, 0 for bad input and -1 when no
	 * row matches. With a conversation id the search stays in that conversation; otherwise it
	 * spans every conversation of the session's account.
	 */
	private int getMsgIdByExtId(InstantMessage im)
	{
		int msgId;
		if(im == null || TextUtils.isEmpty(im.getExternalId()) || im.getImSession() == null || TextUtils.isEmpty(im.getImSession().getAccountId()))
		{
			Log.e(LOG_TAG, "getMsgIdByExtId - error, invalid params");
			msgId = 0;
		}
		else
		{
			SQLiteDatabase db = getReadableDatabase();
			Cursor cur;
			if(im.getImSession().getId() > 0)
			{
				String[] columns = { "Id" };
				String selection = "ExternalId = ? AND ConversationId = ?";
				String[] selectionArgs = { im.getExternalId(), String.valueOf(im.getImSession().getId()) };
				cur = db.query("ImMessages", columns, selection, selectionArgs, null, null, null);
			}
			else
			{
				// session has no id yet, look up by the account's conversations
				String sql = "SELECT Id FROM ImMessages" +
									" WHERE ExternalId = ?" +
									" AND ConversationId IN (SELECT c.Id FROM ImConversations c" +
																 " WHERE c.AccountId = ?" + ")";
				String[] selectionArgs = new String[] { im.getExternalId(), im.getImSession().getAccountId() };
				cur = db.rawQuery(sql, selectionArgs);
			}

			msgId = -1;
			if(cur != null && cur.moveToFirst())
				msgId = cur.getInt(cur.getColumnIndex("Id"));

			closeCursor(cur);
		}
		return msgId;
	}

	/**
	 * Sets a new ExternalId on a stored message and returns the rows changed. Returns 0 without
	 * writing for a null message, an id of 0 or less, or an empty external id.
	 */
	public int updateExternalId(String externalId, InstantMessage instantMessage)
	{
		int updated = 0;
		if(instantMessage == null || instantMessage.getId() <= 0 || TextUtils.isEmpty(externalId))
		{
			// do nothing
		}
		else
		{
			ContentValues values = new ContentValues();
			if(!TextUtils.isEmpty(externalId))
				values.put("ExternalId", externalId);
			else
				values.putNull("ExternalId");

			updated = updateIm(instantMessage.getId(), values);
		}
		return updated;
	}

	public int deleteNonExternalMessagesOlderThan(Date date, boolean keepFailedMessages)
	{
		// Removes only messages without an ExternalId created before date; a null date gives time
		// 0. keepFailedMessages true removes rows with Delivery 1, and false removes rows with
		// Delivery 0. The method returns 0 whatever was removed.
		Log.d(LOG_TAG, "deleteNonExternalMessagesOlderThan keepFailedMessages=" + keepFailedMessages);
		SQLiteDatabase db = getWritableDatabase();
		long time = 0;
		if(date != null)
			time = date.getTime();

		int includeFailedDelivery = keepFailedMessages ? 1 : 0;

		// ExternalId IS NULL matches only rows with no id at all; a row holding an empty string is
		// kept.
		String whereClause = "ExternalId IS NULL AND Time < ? AND Delivery = ?";
		String[] whereArgs = { String.valueOf(time), String.valueOf(includeFailedDelivery) };
		db.delete("ImMessages", whereClause, whereArgs);
		return 0;
	}

	// number after the "acc_" prefix
	private int getAccountId(String accountId)
	{
		// Example: acc_12 gives 12; a suffix that is not an integer throws NumberFormatException.
		return Integer.parseInt(accountId.substring(4));
	}

	/**
	 * Returns the Value of the first ImMetadata row with this Name, or null for an empty name or
	 * no row.
	 */
	public String getMetaData(String name)
	{
		String data = null;
		Log.d(LOG_TAG, "getMetaData for name: " + name);
		if(TextUtils.isEmpty(name))
		{
			Log.w(LOG_TAG, "getMetaData name is null");
		}
		else
		{
			SQLiteDatabase db = getReadableDatabase();
			String selection = "Name = ?";
			String[] selectionArgs = { String.valueOf(name) };
			Cursor cur = db.query("ImMetadata", null, selection, selectionArgs, null, null, null);

			data = getImMetadataFromCursor(cur);

			closeCursor(cur);
		}
		return data;
	}

	/**
	 * Updates first: an existing row gets the new Value, and when no row matched, one is inserted
	 * with the Name added. A null value is stored as an empty string. Returns true on an update or
	 * a successful insert, false for an empty name.
	 */
	public boolean updateImMetadata(String name, String value)
	{
		boolean success = false;
		Log.d(LOG_TAG, "updateImMetadata, name: " + name + " value: " + value);
		if(TextUtils.isEmpty(name))
		{
			Log.w(LOG_TAG, "updateImMetadata name is null");
		}
		else
		{
			SQLiteDatabase db = getWritableDatabase();
			String selection = "Name = ?";
			String[] selectionArgs = { String.valueOf(name) };
			ContentValues values = new ContentValues();
			values.put("Value", value == null ? "" : value);

			int updatedRows = db.update("ImMetadata", values, selection, selectionArgs);
			if(updatedRows > 0)
			{
				success = true;
			}
			else if(updatedRows == 0)
			{
				values.put("Name", name);
				success = db.insert("ImMetadata", null, values) != -1;
			}
		}
		return success;
	}

	/**
	 * Reads Value from the current row, first moving an unpositioned cursor to row 0; returns null
	 * for a null or empty cursor.
	 */
	private String getImMetadataFromCursor(Cursor cur)
	{
		String value = null;
		if (cur == null)
		{
			Log.e(LOG_TAG, "getImMetadataFromCursor - error, cursor is null");
		}
		else if (cur.getPosition() == -1 && !cur.moveToFirst())
		{
			// no rows
		}
		else
		{
			value = cur.getString(cur.getColumnIndex("Value"));
		}
		return value;
	}

	/**
	 * Null-safe and skips already-closed cursors, so every query can close its cursor here
	 * whatever state it is in.
	 */
	private void closeCursor(Cursor cursor)
	{
		if(cursor != null && !cursor.isClosed())
			cursor.close();
	}

	/**
	 * Returns one pair per conversation that has messages whose ExternalId matches the VAS-SMS-
	 * prefix. The first element is the conversation's ExternalId. The second is the ExternalId of
	 * its matching message with the highest Time, which SQLite takes from the MAX(m.Time) row of
	 * each group.
	 */
	public ArrayList<Pair<String, String>> getRogersExtIdsPairs()
	{
		Log.d(LOG_TAG, "getExtIdsPairs called");
		ArrayList<Pair<String, String>> retArr = new ArrayList<Pair<String, String>>();
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT m.ExternalId as msgExtId, c.ExternalId convExtId, MAX(m.Time)" +
				" FROM ImMessages m LEFT JOIN ImConversations c" +
				" on c.Id = m.ConversationId" +
				" WHERE m.ExternalId LIKE ?" +
				" GROUP BY c.Id";
		String[] selectionArgs = { sRogersExtId };
		Cursor cur = db.rawQuery(sql, selectionArgs);

		if(cur != null && cur.moveToFirst())
		{
			do
			{
				String conversationExtId = cur.getString(cur.getColumnIndex("convExtId"));
				String messageExtId = cur.getString(cur.getColumnIndex("msgExtId"));

				retArr.add(new Pair<String, String>(conversationExtId, messageExtId));
			}
			while(cur.moveToNext());
		}
		closeCursor(cur);
		return retArr;
	}

	/**
	 * Deletes the conversation's messages that have an ExternalId not matching the VAS-SMS-
	 * prefix, keeping messages with no ExternalId. Returns the number removed, 0 for a null or
	 * id-less session.
	 */
	public int deleteNonRogersExtMsgsFromConversation(ImSession imSession)
	{
		int count = 0;
		Log.d(LOG_TAG, "deleteNonRogersExtMsgsFromConversation");
		if(!printImConversationError(imSession, "deleteNonRogersExtMsgsFromConversation"))
		{
			SQLiteDatabase db = getWritableDatabase();
			String whereClause = "ExternalId IS NOT NULL AND ConversationId = ? AND ExternalId NOT LIKE ?";
			String[] whereArgs = { String.valueOf(imSession.getId()), sRogersExtId };
			count = db.delete("ImMessages", whereClause, whereArgs);
		}
		return count;
	}

	/**
	 * Returns the ExternalId of the conversation's matching message with the greatest Time, or
	 * null for an invalid session or no match.
	 */
	public String getRogersLastExtId(ImSession imSession)
	{
		String lastExtId = printImConversationError(imSession, "getLastExternalId(imConversation)") ? null : getRogersExtId(imSession, true);

		return lastExtId;
	}

	/**
	 * Returns the ExternalId of the conversation's matching message with the smallest Time, or
	 * null for an invalid session or no match.
	 */
	public String getRogersNewestExtId(ImSession imSession)
	{
		String lastExtId = printImConversationError(imSession, "getNewestExternalId(imConversation)") ? null : getRogersExtId(imSession, false);

		return lastExtId;
	}

	/**
	 * An aggregate without GROUP BY returns one row even when nothing matches; its ExternalId is
	 * then NULL, which comes back as null. When rows match, SQLite takes ExternalId from the row
	 * holding the MAX or MIN Time.
	 */
	private String getRogersExtId(ImSession imSession, boolean last)
	{
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT ExternalId, " + (last ? "MAX" : "MIN") + "(Time)" +
						" FROM ImMessages" +
						" WHERE ConversationId = ? " +
						" AND ExternalId LIKE ?";
		String[] selectionArgs = { String.valueOf(imSession.getId()), sRogersExtId };
		Cursor cur = db.rawQuery(sql, selectionArgs);
		String lastExtId = null;

		if(cur != null && cur.moveToFirst())
		{
			lastExtId = cur.getString(cur.getColumnIndex("ExternalId"));
		}
		closeCursor(cur);
		return lastExtId;
	}

	/**
	 * Copies the whole database into a parcel tagged with the current version: every conversation,
	 * deleted ones included, with its messages oldest first, and every metadata row. Row ids are
	 * not copied; each message is nested under its conversation instead, so the writer can assign
	 * new ids. ServerId and SyncRev are read as strings.
	 */
	ImDbMigrationHelper.ImDbParcel migrationReadImSessions()
	{
		Log.d(LOG_TAG, "migrationReadImSessions - start!");
		final long start = System.currentTimeMillis();
		final ImDbMigrationHelper.ImDbParcel dbParcel = new ImDbMigrationHelper.ImDbParcel();
		dbParcel.dbVersion = ImDbMigrationHelper.getDbVersionString(DATABASE_VERSION);

		SQLiteDatabase db = getReadableDatabase();
		String selectionIm = "ConversationId = ?";
		String[] selectionArgsIm = new String[1];
		String orderIm = "Time ASC";

		Cursor cur = db.query("ImConversations", null, null, null, null, null, null);
		if ( cur != null && cur.moveToFirst() )
		{
			do
			{
				final ImDbMigrationHelper.ImSessionParcel sessionParcel = new ImDbMigrationHelper.ImSessionParcel();
				dbParcel.sessionParcels.add(sessionParcel);

				sessionParcel.type = cur.getInt(cur.getColumnIndex("Type"));
				sessionParcel.imAddress = cur.getString(cur.getColumnIndex("ImAddress"));
				sessionParcel.displayName = cur.getString(cur.getColumnIndex("DisplayName"));
				sessionParcel.contactId = cur.getInt(cur.getColumnIndex("ContactId"));
				sessionParcel.accountId = cur.getString(cur.getColumnIndex("AccountId"));
				sessionParcel.modTime = cur.getLong(cur.getColumnIndex("ModTime"));
				sessionParcel.extId = cur.getString(cur.getColumnIndex("ExternalId"));
				sessionParcel.gcParticipants = cur.getString(cur.getColumnIndex("MUCRoom"));
				sessionParcel.deleted = cur.getLong(cur.getColumnIndex("Deleted")) == 1;

				// The conversation's own id selects its messages, and selectionArgsIm is reused
				// for every conversation.
				selectionArgsIm[0] = String.valueOf(cur.getLong(cur.getColumnIndex("Id")));
				Cursor curIm = db.query("ImMessages", null, selectionIm, selectionArgsIm, null, null, orderIm);
				if ( curIm != null && curIm.moveToFirst() )
				{
					do
					{
						final ImDbMigrationHelper.ImParcel imParcel = new ImDbMigrationHelper.ImParcel();
						sessionParcel.messages.add(imParcel);

						imParcel.type = curIm.getInt(curIm.getColumnIndex("Incoming"));
						imParcel.read = curIm.getInt(curIm.getColumnIndex("Read")) == 1;
						imParcel.time = curIm.getLong(curIm.getColumnIndex("Time"));
						imParcel.modTime = curIm.getLong(curIm.getColumnIndex("ModTime"));
						imParcel.message = curIm.getString(curIm.getColumnIndex("Message"));
						imParcel.extId = curIm.getString(curIm.getColumnIndex("ExternalId"));
						imParcel.pending = curIm.getInt(curIm.getColumnIndex("Pending")) == 1;
						imParcel.delivery = curIm.getInt(curIm.getColumnIndex("Delivery")) == 1;
						imParcel.deleted = curIm.getInt(curIm.getColumnIndex("Deleted")) == 1;
						imParcel.error = curIm.getInt(curIm.getColumnIndex("Error"));
						imParcel.xmppServerId = curIm.getString(curIm.getColumnIndex("ServerId"));
						imParcel.xmppThreadId = curIm.getString(curIm.getColumnIndex("XmppThreadId"));
						imParcel.syncRev = curIm.getString(curIm.getColumnIndex("SyncRev"));
						imParcel.remoteAddr = curIm.getString(curIm.getColumnIndex("RemoteAddress"));
					}
					while ( curIm.moveToNext() );
				}
				closeCursor(curIm);
			}
			while ( cur.moveToNext() );
		}
		closeCursor(cur);

		cur = db.query("ImMetadata", null, null, null, null, null, null);
		if ( cur != null && cur.moveToFirst() )
		{
			do
			{
				final ImDbMigrationHelper.ImMetadataParcel metaParcel = new ImDbMigrationHelper.ImMetadataParcel();
				dbParcel.metaParcels.add(metaParcel);

				metaParcel.name = cur.getString(cur.getColumnIndex("Name"));
				metaParcel.value = cur.getString(cur.getColumnIndex("Value"));
			}
			while ( cur.moveToNext() );
		}
		closeCursor(cur);
		Log.d(LOG_TAG, "migrationReadImSessions - end! time(ms): " + (System.currentTimeMillis() - start));
		return dbParcel;
	}

	/**
	 * Writes a parcel into this database and returns false only when the parcel or either list is
	 * null. Each conversation is inserted to get a new id, and its messages are inserted under
	 * that id. SMS conversations are skipped while SMS is off. For parcels from versions below 5,
	 * group chats whose participant string equals the no-participants resource text are also
	 * skipped. Metadata rows follow, then the version-5 sender split for older parcels.
	 */
	boolean migrationWriteImDb(final ImDbMigrationHelper.ImDbParcel dbParcels)
	{
		boolean success;
		if(dbParcels == null || dbParcels.sessionParcels == null || dbParcels.metaParcels == null)
		{
			Log.w(LOG_TAG, "migrationWriteImDb - invalid params, abort migration for user: " + mOwner);
			success = false;
		}
		else
		{
			Log.d(LOG_TAG, "migrationWriteImDb - start! No. of sessions for import: " + dbParcels.sessionParcels.size());
			final long start = System.currentTimeMillis();

			final SQLiteDatabase db = getWritableDatabase();
			// Turns the parcel's version string back into a number for the below-5 checks.
			final int importDbVersion = ImDbMigrationHelper.getDbVersionString(dbParcels.dbVersion);
			int msgCounter = 0;
			final boolean smsEnabled = ImpsUtils.isSmsEnabled();
			final String noParticipantsStr = Utils.getResourceString("tNoParticipants");
			for(ImDbMigrationHelper.ImSessionParcel sessionParcel : dbParcels.sessionParcels)
			{
				// skip SMS sessions when SMS is off and, for older versions, group chats without participants
				if((!smsEnabled && sessionParcel.type == ESessionType.eSMS.ordinal())
						|| (importDbVersion < 5 && noParticipantsStr.equals(sessionParcel.gcParticipants)))
					continue;
				ContentValues values = new ContentValues();

				values.put("Type", sessionParcel.type);
				values.put("ImAddress", sessionParcel.imAddress);
				values.put("DisplayName", sessionParcel.displayName);
				values.put("ContactId", sessionParcel.contactId);
				values.put("AccountId", sessionParcel.accountId);
				values.put("ModTime", sessionParcel.modTime);
				values.put("ExternalId", sessionParcel.extId);
				values.put("MUCRoom", sessionParcel.gcParticipants);
				values.put("Deleted", sessionParcel.deleted ? 1 : 0);

				long id = db.insert("ImConversations", null, values);
				// Counts messages for the closing log line only.
				msgCounter += sessionParcel.messages.size();

				if(sessionParcel.messages != null && !sessionParcel.messages.isEmpty())
				{
					for(ImDbMigrationHelper.ImParcel imParcel : sessionParcel.messages)
					{
						ContentValues valuesIm = new ContentValues();

						valuesIm.put("Incoming", imParcel.type);
						valuesIm.put("Read", imParcel.read ? 1 : 0);
						valuesIm.put("Time", imParcel.time);
						valuesIm.put("ModTime", imParcel.modTime);
						valuesIm.put("Message", imParcel.message);
						valuesIm.put("ExternalId", imParcel.extId);
						valuesIm.put("Pending", imParcel.pending ? 1 : 0);
						valuesIm.put("Delivery", imParcel.delivery ? 1 : 0);
						valuesIm.put("Deleted", imParcel.deleted ? 1 : 0);
						valuesIm.put("Error", imParcel.error);
						valuesIm.put("ServerId", imParcel.xmppServerId);
						valuesIm.put("XmppThreadId", imParcel.xmppThreadId);
						valuesIm.put("SyncRev", imParcel.syncRev);
						// Addresses are stored without a domain, as mapIm2ContentValues does, so
						// getImMessageFromCursor can add the account domain on read.
						valuesIm.put("RemoteAddress", ImpsUtils.removeDomainFromAddress(imParcel.remoteAddr));

						valuesIm.put("ConversationId", id);
						db.insert("ImMessages", null, valuesIm);
					}
				}
			}

			for(ImDbMigrationHelper.ImMetadataParcel metaParcel : dbParcels.metaParcels)
			{
				ContentValues valuesMeta = new ContentValues();

				valuesMeta.put("Name", metaParcel.name);
				valuesMeta.put("Value", metaParcel.value);
				db.insert("ImMetadata", null, valuesMeta);
			}

			// Runs the same sender split that onUpgrade applies when moving to version 5, over
			// every group chat row now in this database, since rows from an older parcel are
			// written unchanged.
			if(importDbVersion < 5)
				upgradeFromVer4ToVer5(db);

			Log.d(LOG_TAG, "migrationWriteImDb - end! time(ms): " + (System.currentTimeMillis() - start) + ", total msgs: " + msgCounter);
			success = true;
		}
		return success;
	}
}
