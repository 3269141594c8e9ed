/*
 * Stores, filters and edits the app's local call log: it inserts a row for each finished call,
 * deletes rows by category, tracks unread missed calls and links rows to local contacts, directory
 * entries, friend-directory contacts or XMPP buddies. Screens read rows by position from one
 * shared filtered cursor, which refreshCallList rebuilds under mLockCallLogCursor whenever data,
 * the filter or the provisioning user changes. Every observer notification is posted to the main
 * thread. onStartCtrl must run first to bind the database helper and attach to the account,
 * contact, migration and provisioning controllers, and onDestroyCtrl closes the cursor and
 * detaches. Voicemail numbers per account are cached and used to label matching rows.
 */
package com.lanvino.common.controller.commlog.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.commlog.db.CallLogColumns;
import com.lanvino.common.controller.commlog.db.CallLogDBHelper;
import com.lanvino.common.controller.commlog.db.LocalCallLogConversion;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo.ContactFullInfoType;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.migrate.IMigrateCtrlObserver;
import com.lanvino.common.controller.migrate.MigrateImport;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own events API, since getEvents returns this, and observes four other controllers.
 * All database work goes through mCallLogDBHelper against CallLogColumns.getContentUri().
 */
public class LocalCallLogController
	extends RCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents>
	implements ICommLogCtrlEvents, IAccountsCtrlObserver,
	IContactsCtrlObserver, IProvisioningCtrlObserver, IMigrateCtrlObserver
{
	private static final String LOG_TAG = LocalCallLogController.class.getSimpleName();
	

	/**
	 * Provisioning username seen at the last LoggedIn event; the next login compares against it to
	 * decide whether the per-user list must be rebuilt.
	 */
	private String mOwner = null;
	
	private IController mController;
	private CallLogDBHelper mCallLogDBHelper;
	/**
	 * Set by setPositionForScreen and returned unchanged by getPositionForScreen; nothing else in
	 * this class reads it.
	 */
	private int mPosition;
	/**
	 * Holds whatever object setCommLogDataObject was given, for getCommLogDataObject; this class
	 * never fills it itself.
	 */
	private CallLogDataObject mCallLogItem;
	private IContactsCtrlEvents mContactsCtrl;
	/**
	 * Cursor over the currently filtered rows that getCommLogItem and getCommLogItemPositionByID
	 * read by position. Only refreshCallList and onDestroyCtrl replace or close it, and
	 * refreshCallList and the readers do so while holding mLockCallLogCursor.
	 */
	private Cursor mFilteredCursor;
	/**
	 * Row count of mFilteredCursor at the last refresh; it stays 0 until refreshCallList first
	 * runs and keeps its old value when a refresh produces no cursor.
	 */
	private int mFilterSize = 0;
	private final Object mLockCallLogCursor = new Object();
	/**
	 * Current list filter; it starts as ALL in onStartCtrl, and setCallLogFilterType changes it
	 * and refreshes at once.
	 */
	private ECallLogFilterType mCallLogFilterType;
	/**
	 * Read once at start. When true, list queries, the last-dialed query and inserts are scoped by
	 * the user column to the provisioning username, and the provisioning observer is attached here
	 * and detached in onDestroyCtrl.
	 */
	private boolean mFeatureProvisioning;
	private CallManager mCallManager;

	// key = account nickname, value = voice mail number
	private HashMap<String, String> mVoiceMailNumbersPerAccount;
	
	//key is phone number, that was previously examined individually
	private HashMap<String, ContactFullInfoType> mContactTypeForNumber;
	

	/**
	 * Must run before any other method, because it binds the controller, DB helper and call
	 * manager and creates both maps, which later code dereferences without null checks. The
	 * provisioning flag is read here only once, so the attach here and the detach in onDestroyCtrl
	 * stay paired.
	 */
	@Override
	public void onStartCtrl(IController aController, Context appContext) {
		mController = aController;
		mContactsCtrl = mController.getContactsCtrl().getEvents();

		mCallLogDBHelper = CallLogDBHelper.getInstance(mController);
		mCallManager = SipStackManager.getInstance().getCallManager();

		mVoiceMailNumbersPerAccount = new HashMap<String, String>();
		
		mFeatureProvisioning = mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureProvisioning);
		
		mContactTypeForNumber = new HashMap<String, ContactFullInfoType>();
	
		// From here on this instance receives account, contact and migration callbacks;
		// onDestroyCtrl detaches the same three.
		mController.getAccountsCtrl().getObservable().attachObserver(this);
		mController.getContactsCtrl().getObservable().attachObserver(this);
		mController.getMigrateCtrl().getObservable().attachObserver(this);
		
        if(mFeatureProvisioning) {
			mController.getProvisioningCtrl().getObservable().attachObserver(this);
		}
		mCallLogFilterType = ECallLogFilterType.ALL;
	}
	
	/**
	 * Fills the voicemail cache once the other controllers are ready; later changes arrive through
	 * onAccountVMNumberChanged and onAccountsChanged.
	 */
	@Override
	public void onReadyCtrl() {
		getAllVoiceMailNumbers();
	}
	
	@Override
	public void onDestroyCtrl() {
		Log.d(LOG_TAG, "shutdown()");
		// Closes the shared list cursor so it is not left open after shutdown; this close does not
		// take mLockCallLogCursor.
		if(mFilteredCursor != null && !mFilteredCursor.isClosed()) {
		    mFilteredCursor.close();
	    }
		mController.getContactsCtrl().getObservable().detachObserver(this);
		mController.getAccountsCtrl().getObservable().detachObserver(this);
		mController.getMigrateCtrl().getObservable().detachObserver(this);
			
		if(mFeatureProvisioning) {
			mController.getProvisioningCtrl().getObservable().detachObserver(this);
		}
	}

	@Override
	public ICommLogCtrlEvents getEvents() {
		return this;
	}

	/**
	 * Posts to the main thread, so each observer's onLogListUpdated runs there whichever thread
	 * changed the data.
	 */
	void fireOnLogListUpdated() {
		Threading.executeOnMainThread(new Runnable() {
			@Override
			public void run() {
				notifyObserver(new INotificationAction<ICommLogCtrlObserver>() {
					@Override
					public void execute(ICommLogCtrlObserver aObserver) {
						aObserver.onLogListUpdated();
					}
				});
			}
		});
	}
	
	/**
	 * The count is captured as computed by the caller at call time; observers do not get a fresh
	 * value when the runnable runs.
	 */
	void fireOnMissedCallListUpdated(final int missedCallCount) {
		Threading.executeOnMainThread(new Runnable() {
			@Override
			public void run() {
				notifyObserver(new INotificationAction<ICommLogCtrlObserver>() {
					@Override
					public void execute(ICommLogCtrlObserver aObserver) {
						aObserver.onMissedCallListUpdated(missedCallCount);
					}
				});
			}
		});
	}

	/**
	 * Sent at the end of every refreshCallList, after the lock is released, so observers can
	 * re-read getListSize and items from the new cursor.
	 */
	void fireOnCallLogCursorRefreshed() {
	    Threading.executeOnMainThread(new Runnable() {
	        @Override
	        public void run() {
	            notifyObserver(new INotificationAction<ICommLogCtrlObserver>() {
	                @Override
	                public void execute(ICommLogCtrlObserver aObserver) {
	                    aObserver.onCallLogCursorRefreshed();
	                }
	            });
	        }
	    });

	}

	/**
	 * Reads all _id values, deletes the rows one by one, then rebuilds the cursor and notifies
	 * list and missed-count observers, but only if at least one row existed. Exceptions are logged
	 * and swallowed, and the cursor is closed in finally in every case.
	 */
	@Override
	public void deleteAllLog() {
		Log.d(LOG_TAG, "Delete all from call log");
		Cursor c = null;
		try {
			c = mCallLogDBHelper.query(CallLogColumns.getContentUri(), new String[]{"_id"}, null, null, null);
			if (c==null) return;
			if (c.moveToFirst()) {
				do {
					int id = c.getInt(c.getColumnIndex("_id"));
					mCallLogDBHelper.delete(CallLogColumns.getContentUri(), "_id="+id, null);
				}while(c.moveToNext());
				refreshCallList();
				fireOnLogListUpdated();
				fireOnMissedCallListUpdated(getMissedCallCount());
			}
			else Log.d(LOG_TAG, "Call log is empty");
		} 
		catch (Exception e) {
			Log.d(LOG_TAG, "Exception while deleting all call logs: "+e.toString());
		}
		finally {
			if(c != null) {
				c.close();
			}
		}

		// This runs after the try block, so with recording enabled all recordings are removed even
		// when the table was already empty or the delete loop threw.
		if (mController.getSettingsCtrl().getEvents().callRecordingEnabled()) //[CallRec]
		{
			RecordingUtils.deleteAllRecordings();
		}
	}
	
	@Override
	public void deleteLog(int position, String recFileName, int callStatus) {
		Log.d(LOG_TAG, "OnDelete position: " + position);

		mCallLogDBHelper.delete(CallLogColumns.getContentUri(), "_id="+position, null);
		
		refreshCallList();
		
		fireOnLogListUpdated();

		// Deleted call was "missed call", therefore notify observers.
		if (callStatus == 2) {
			fireOnMissedCallListUpdated(getMissedCallCount());
		}

		if (mController.getSettingsCtrl().getEvents().callRecordingEnabled()) //[CallRec]
		{
			RecordingUtils.deleteFile(recFileName);
		}
	}

	/**
	 * Selects rows with callstat 0, which addOneLogToDB stores for received calls that are neither
	 * missed nor enterprise calls. For each row the recording file is deleted first when recording
	 * is on, and then the row. No missed-count event is sent, since these rows are never inserted
	 * with newlog 1.
	 */
	@Override
	public void deleteIncomingCallsLog() {
		Log.d(LOG_TAG, "Delete incoming calls log");
		Cursor cursor = null;
		
		try {
			cursor = mCallLogDBHelper.query(CallLogColumns.getContentUri(),
					new String[] { "_id", "recording_file" }, "callstat=0", null, null);
			if (cursor == null) {
				return;
			}

			// Read once before the loop, so every row in this pass uses the same setting.
			boolean isCallRecordingEnabled = mController
					.getSettingsCtrl().getEvents().callRecordingEnabled();
			if (cursor.moveToFirst()) {

				do {
					int id = cursor.getInt(cursor
							.getColumnIndex("_id"));

					if (isCallRecordingEnabled) { // [CallRec]
						String recFileName = cursor
								.getString(cursor
										.getColumnIndex("recording_file"));
						RecordingUtils.deleteFile(recFileName);
					}

					mCallLogDBHelper.delete(CallLogColumns.getContentUri(),
							"_id=" + id, null);

				} while (cursor.moveToNext());

				refreshCallList();
				fireOnLogListUpdated();

			} else {
				Log.d(LOG_TAG, "Call log is empty");
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "Exception while deleting incomming call logs: " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Same pattern as deleteIncomingCallsLog, but for callstat 1, which addOneLogToDB assigns to
	 * dialed calls and to enterprise calls.
	 */
	@Override
	public void deleteOutgoingCallsLog() {
		Log.d(LOG_TAG, "Delete outgoing calls log");

		Cursor cursor = null;

		try {

			cursor = mCallLogDBHelper.query(CallLogColumns.getContentUri(),
					new String[] { "_id", "recording_file" },
					"callstat=1", null, null);

			if (cursor == null) return;
			boolean isCallRecordingEnabled = mController
					.getSettingsCtrl().getEvents().callRecordingEnabled();
			
			if (cursor.moveToFirst()) {
				do {
					int id = cursor.getInt(cursor
							.getColumnIndex("_id"));
					if (isCallRecordingEnabled) { // [CallRec]
						String recFileName = cursor
								.getString(cursor
										.getColumnIndex("recording_file"));
						RecordingUtils.deleteFile(recFileName);
					}
					mCallLogDBHelper.delete(CallLogColumns.getContentUri(),
							"_id=" + id, null);
				} while (cursor.moveToNext());
				
				refreshCallList();
				fireOnLogListUpdated();
				
			} else {
				Log.d(LOG_TAG, "Call log is empty");
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "Exception while deleting outgoing call logs: "
					+ e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Same pattern for callstat 2. Missed rows are the only rows inserted with newlog 1, so after
	 * deleting them the missed count is recomputed and resent.
	 */
	@Override
	public void deleteMissedCallsLog() {
		Log.d(LOG_TAG, "Delete missed calls log");
		Cursor cursor = null;
		
		try {
			cursor = mCallLogDBHelper.query(CallLogColumns.getContentUri(),
					new String[] { "_id", "recording_file" },
					"callstat=2", null, null);

			if (cursor == null) return;
			
			boolean isCallRecordingEnabled = mController
					.getSettingsCtrl().getEvents().callRecordingEnabled();

			if (cursor.moveToFirst()) {
				do {
					int id = cursor.getInt(cursor
							.getColumnIndex("_id"));
					if (isCallRecordingEnabled) { // [CallRec]
						String recFileName = cursor
								.getString(cursor
										.getColumnIndex("recording_file"));
						RecordingUtils.deleteFile(recFileName);
					}
					mCallLogDBHelper.delete(CallLogColumns.getContentUri(),
							"_id=" + id, null);

				} while (cursor.moveToNext());

				
				refreshCallList();
				
				fireOnLogListUpdated();
				
				fireOnMissedCallListUpdated(getMissedCallCount());

			} else {
				Log.d(LOG_TAG, "Call log is empty");
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "Exception while deleting missed call logs: "
					+ e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * The recording_file column of the row is cleared even when deleting the file fails, and the
	 * return value reports only the file deletion. position is the row _id here too.
	 */
	@Override
	public boolean deleteRecordingFile(int position, String recordingFile) { //[CallRec] 
		boolean success = RecordingUtils.deleteFile(recordingFile);
		
		ContentValues contentValue = new ContentValues();
		contentValue.put("recording_file", "");
		mCallLogDBHelper.update(CallLogColumns.getContentUri(), contentValue, "_id="+position, null);
		fireOnLogListUpdated();
		
		return success;
	}

	/**
	 * Clears newlog for one row by _id and returns the number of rows changed, which is 0 for an
	 * unknown id. No observer is notified, so the missed-count badge is not updated by this call.
	 */
	@Override
	public int markRead(int position) {
		ContentValues contentValue = new ContentValues();
		contentValue.put("newlog", 0);

		int rowNum = mCallLogDBHelper.update(CallLogColumns.getContentUri(), contentValue, "_id="+position, null);

		return rowNum;
	}

	@Override
	public int markAllRead() {
		ContentValues contentValue = new ContentValues();
		contentValue.put("newlog", 0);

		// Only rows still flagged are touched, so the return value counts the unread rows; for
		// example, three unread missed calls give 3.
		int rowNum = mCallLogDBHelper.update(CallLogColumns.getContentUri(), contentValue, "newlog=1", null);

		fireOnLogListUpdated();
		// After this update no row has newlog 1, so the count is known to be 0 without a query.
		fireOnMissedCallListUpdated(0);
				
		return rowNum;
	}

	@Override
	public CallLogDataObject getCommLogItem(int position) {

		CallLogDataObject dataObject;
		// The conversion reads mFilteredCursor by position under the lock, so a concurrent
		// refreshCallList cannot close the cursor in the middle of the read.
		synchronized (mLockCallLogCursor) {
		    dataObject = LocalCallLogConversion.getDataObject(mFilteredCursor, position);
		}
		if (dataObject == null) {
            dataObject = null;
		} else {
		    // The account nickname is not stored on the row; it is resolved at read time by
		    // matching the row's account domain and username against the SIP accounts.
		    final String domain = dataObject.getAccountDomain();
		    final String userName = dataObject.getAccountUsername();
		    IAccountsCtrlActions accountsCtrl = mController.getAccountsCtrl().getEvents();
		    List<Account> result = accountsCtrl.getAccounts(new IAccountsFilter() {
                @Override
                public boolean pass(@NonNull Account account) {
                    return TextUtils.equals(domain, account.getStr(EAccSetting.Domain))
                            && TextUtils.equals(userName, account.getStr(EAccSetting.UserName))
                            && account.getType() == EAccountType.Sip;
                }
            });
		    // Fallback chain: the nickname of the first matching SIP account, otherwise the
		    // primary account's nickname, otherwise null when there is no primary account either.
		    String primaryAccName = (result.isEmpty() && accountsCtrl.getPrimaryAccount() != null) ?
		            accountsCtrl.getPrimaryAccount().getStr(EAccSetting.Nickname) : null;
		    dataObject.setAccount(!result.isEmpty() ? result.get(0).getStr(EAccSetting.Nickname) : primaryAccName);
		}
		
		return dataObject;
	}
	
	@Override
	public int getCommLogItemPositionByID(int id) {

		// Scans the shared cursor from the first row and compares _id, returning the matching
		// cursor position, or -1 when nothing matches or no cursor exists yet. The cursor is left
		// on the match or past the end; other readers address rows by position.
		int position = -1;
		synchronized (mLockCallLogCursor) {
			if(mFilteredCursor != null) {
				mFilteredCursor.moveToFirst();
				while( !(mFilteredCursor.isAfterLast()) ) {
					if(mFilteredCursor.getInt(mFilteredCursor.getColumnIndex("_id")) == id) {
						position = mFilteredCursor.getPosition();
						break;
					}
					
					mFilteredCursor.moveToNext();
				}
			}
		}
		return position;
	}
	
	/**
	 * Returns the first row with callstat 2 in whatever order the helper's query yields, since no
	 * sort order is passed. Returns null when there are no missed rows or the query throws.
	 */
	@Override
	public CallLogDataObject getLastMissedCall() {

		Cursor cursor = null;
		
		String whereArg = "callstat=2";
		
		try {
			cursor = mCallLogDBHelper.query(CallLogColumns.getContentUri(), null, whereArg, null, null);
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage());
		}
		CallLogDataObject dataObject = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				dataObject = LocalCallLogConversion.getDataObject(cursor);
				cursor.close();			
			} 
		}
		return dataObject;
	}
	
	@Override
	public CallLogDataObject getLastDialedItem() {

		Cursor cursor = null;
		
		String whereArg = "callstat=1";
		
		// With provisioning on, the condition is narrowed to rows of the current user or rows
		// without a user, for example "( user = 'u1' OR user IS NULL OR user = '' ) AND
		// (callstat=1)". String.valueOf turns a missing username into the text null before it is
		// quoted.
		if(mFeatureProvisioning) {
			whereArg = "( user = " + DatabaseUtils.sqlEscapeString(String.valueOf(mController.getSettingsCtrl().getEvents().getStr(ESetting.ProvisioningUsername)))+
							" OR user IS NULL OR user = '' ) AND ("+whereArg+")";
		}
		
		try {
			cursor = mCallLogDBHelper.query(CallLogColumns.getContentUri(), null, whereArg, null, null);
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage());
		}
		CallLogDataObject dataObject = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				dataObject = LocalCallLogConversion.getDataObject(cursor);
				cursor.close();			
			} 
		}
		return dataObject;
	}

	/**
	 * Reads mFilterSize without the lock; the value reflects the last refreshCallList.
	 */
	@Override
	public int getListSize() {
		return mFilterSize;
	}
	
	@Override
	public int updateContactIdByPhoneNumber(String phoneNumber, long id) {

		// Sets commlog_contact_id on every row whose number equals the cleaned string. For
		// example, O'Ne"il becomes O'Ne'il and then ONeil. A null number is written into the
		// clause as the text null. Errors are logged and 0 is returned.
		int updated = 0;
		ContentValues contentValues = new ContentValues(1);
		contentValues.put("commlog_contact_id", id);
		String tmpStr = phoneNumber;
		if(tmpStr != null) {
		    tmpStr = tmpStr.replace('"', '\'').replaceAll("'", ""); //remove ' and " not to crash SQL database
		}
		try {
			updated = mCallLogDBHelper.update(CallLogColumns.getContentUri(), contentValues, "number='" + tmpStr + "'", null);
		} catch (Exception e) {
			Log.w(LOG_TAG, "Exception while updating call info: ", e);
		}

		return updated;
	}
	
	@Override
	public int updateContactNameById(String contactName, long id) {

		// An id above -1 writes the name to rows linked to that contact. An id of -1 means no
		// contact was found: those rows get an empty name and voicemail labels are reapplied
		// without a UI refresh. Any id below -1 changes nothing and returns 0.
		int updated = 0;
		ContentValues contentValues = new ContentValues(1);
		contentValues.put("name", contactName);
		try {
			if(id > -1) {
				updated = mCallLogDBHelper.update( CallLogColumns.getContentUri(), contentValues,
						("commlog_contact_id='"+id+"'"), null);
			}
			else if(id == -1) { // if contact name is received when contact is not found in contact list
				ContentValues contentValues2 = new ContentValues(1);
				contentValues2.put("name", "");

				updated = mCallLogDBHelper.update( CallLogColumns.getContentUri(), contentValues2,
						("commlog_contact_id='"+id+"'"), null);

				// Rows just cleared to an empty name become candidates for the voicemail label in
				// the second step of updateVoiceMailLogsNames.
				updateVoiceMailLogsNames(false, false);
			}
		} catch (Exception ex) {
			Log.w(LOG_TAG, "Exception while updating call info: ", ex);
		}

		return updated;
	}
	
	@Override
	public int updateContactIdByPhoneNumberAndName(String contactName, String number, long id) {
		Log.i(LOG_TAG, "updateContactIdByPhoneNumberAndName name: " + contactName
				+ ", number: " + number + ", id: " + id);

		// Links rows that match both number and stored name to id. Both strings lose their quotes
		// in the same way, so a name that contained quotes only matches a stored name that lacks
		// them.
		int updated = 0;
		ContentValues contentValues = new ContentValues(1);
		contentValues.put("commlog_contact_id", id);

		String tmpNumber = number;
		if (tmpNumber != null) {
			tmpNumber = tmpNumber.replace('"', '\'').replaceAll("'", ""); // remove ' and " not to crash SQL database
		}

		String tmpContactName = contactName;
		if (tmpContactName != null) {
			tmpContactName = tmpContactName.replace('"', '\'').replaceAll("'", ""); // remove ' and " not to crash SQL database
		}

		try {
			updated = mCallLogDBHelper.update(
							CallLogColumns.getContentUri(),	contentValues,
							("number='" + tmpNumber 	+ "' AND name='" + tmpContactName + "'"),
							null);
		} catch (Exception ex) {
			Log.w(LOG_TAG, "Exception while updating call info: ", ex);
		}

		return updated;
	}

	@Override
	public int updateCallLogNameByPhoneNumber(String contactName, String phoneNumber) {

		// Renames every row whose number matches after the same quote removal, and returns how
		// many rows changed.
		int updated = 0;
		ContentValues contentValues = new ContentValues(1);
		contentValues.put("name", contactName);

		String tmpNumber = phoneNumber;
		if (tmpNumber != null) {
			tmpNumber = tmpNumber.replace('"', '\'').replaceAll("'", ""); // remove ' and " not to crash SQL database
		}

		try {
			updated = mCallLogDBHelper
					.update(CallLogColumns.getContentUri(),
							contentValues,
							("number='" + tmpNumber + "'"),
							null);
		} catch (Exception ex) {
			Log.w(LOG_TAG, "Exception while updating call info: ", ex);
		}

		return updated;
	}
	
	@Override
	public int updateNumberType(String numberType, int id) {

		// Sets number_type on every row linked to the contact id, whatever number the row holds.
		int updated = 0;
		ContentValues contentValues = new ContentValues(1);
		contentValues.put("number_type", numberType);

		try {
			updated = mCallLogDBHelper.update(
							CallLogColumns.getContentUri(),	contentValues,
							("commlog_contact_id='" + id + "'"), null);
		} catch (Exception e) {
			Log.w(LOG_TAG, "Exception while updating calllog info: ", e);
		}

		return updated;
	}

	@Override
	public int updateNumberTypeByNumberAndName(String numberType, String number, String name) {
		
		// Here both values go through sqlEscapeString, so quotes are kept and escaped rather than
		// removed. A null number or name is matched as the text null.
		int updated = 0;
		ContentValues contentValues = new ContentValues(1);
		contentValues.put("number_type", numberType);

		try {
			updated = mCallLogDBHelper.update(	
							CallLogColumns.getContentUri(),	contentValues,
							("number=" + DatabaseUtils.sqlEscapeString(String.valueOf(number))
									+ " AND name=" + DatabaseUtils.sqlEscapeString(String.valueOf(name))), 
							null);
		} catch (Exception e) {
			Log.w(LOG_TAG, "Exception while updating calllog info: ", e);
		}

		return updated;
	}
	
	/**
	 * Narrowest type update: the contact id and the exact number must both match, so a contact
	 * with several numbers can get a different type on each number's rows.
	 */
	private int updateNumberTypeByContactIDAndNumber(String numberType, int id, String number){
		
		int updated = 0;
		ContentValues contentValues = new ContentValues(1);
		contentValues.put("number_type", numberType);

		try {
			updated = mCallLogDBHelper.update(
					CallLogColumns.getContentUri(), contentValues,
					("commlog_contact_id='" + id + "' AND number=" + DatabaseUtils.sqlEscapeString(String.valueOf(number))),
					null);
		} catch (Exception e) {
			Log.w(LOG_TAG, "Exception while updating calllog info: ", e);
		}

		return updated;	
	}

	@Override
	public int getMissedCallCount() {
		Cursor cursor = null;
		int count = 0;
		try {
			// Reads only the newlog column of all rows and sums it. Inserts set newlog to 1 only
			// for missed calls, and markRead and markAllRead reset it, so the sum is the unread
			// missed count; for example, rows with 1, 0 and 1 give 2. A failed query is logged and
			// yields 0.
			cursor = mCallLogDBHelper.query(CallLogColumns.getContentUri(), new String[]{"newlog"}, null, null, null);
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage());
		}
		if (cursor != null) {
			if(!cursor.isClosed() && cursor.moveToFirst()) {
				do {
					int newlog = cursor.getInt(cursor.getColumnIndex("newlog"));
					count += newlog;
				} while (cursor.moveToNext());
			}
			
			cursor.close();
		}

		return count;
	}

	@Override
	public int updateCommLog(String number, ContactData cd) {

		// Renames rows for the number to the contact's display name and returns the rows changed.
		// Only the three listed SQLite exceptions are caught; any other exception reaches the
		// caller.
		ContentValues contentValues = new ContentValues(1);
		contentValues.put("name",cd.getDisplayName());
		int cnt = 0;

		String tmpNumber = number;
		if(tmpNumber != null) {
			tmpNumber = tmpNumber.replace('"', '\'').replaceAll("'",""); //remove ' and " not to crash SQL database
		}
		String whereStr = "number='" + tmpNumber + "'";

		// When the URI domain is not shown, also match the part of the number before '@'
		if (!(mController.getSettingsCtrl()
				.getEvents().getBool(ESetting.ShowUriDomain)) && tmpNumber != null && tmpNumber.contains("@")) {
			// For example, 100@host gives "number='100@host' OR number='100'", so rows stored
			// without the domain are renamed too.
			whereStr = whereStr + " OR number='" + Utils.getPartBeforeAtSign(tmpNumber) + "'";
		}

		try {
			cnt = mCallLogDBHelper.update(CallLogColumns.getContentUri(), contentValues, whereStr, null);
		}
		catch (SQLiteDiskIOException e) {
			Log.w(LOG_TAG, "Exception while updating call info", e);
		} catch (SQLiteFullException e) {
			Log.w(LOG_TAG, "Exception while updating call info", e);
		} catch (SQLiteDatabaseCorruptException e) {
			Log.w(LOG_TAG, "Exception while updating call info", e);
		}

		return cnt;
	}

	@Override
	public void createNewLog(ICommLog clItem) {
		
		// Items that fail validateCallLog are dropped without any event.
		if(clItem.validateCallLog()) {
			// The new _id is the largest existing _id plus one; ids 3, 7 and 5 give 8, and an
			// empty table gives 1. It is set on the item before the recording step because the
			// recording file name is derived from it.
			Cursor cur = mCallLogDBHelper.query(CallLogColumns.getContentUri(), new String[]{"_id"}, null, null, null);
			int maxId=0;
			int idColumn = cur.getColumnIndex("_id");
			while(cur.moveToNext())
			{
			            int id=cur.getInt(idColumn);
			            if(id>maxId)
			            {
			                    maxId = id;
			            }
			}
			int newId = maxId+1;
			clItem.setId(newId);
			cur.close();

			// A recording is attached only when this call was part of an active recording and
			// stopping it succeeds. The temporary file is then renamed to the name derived from
			// the new id, and the item's recording file is set only if the rename worked.
			if (mController.getSettingsCtrl().getEvents().callRecordingEnabled()) {
				int callId = clItem.getOrigCallId();
				boolean bCallRecDestroyed = false;

				if (mCallManager.isPartOfActiveCallRecording(callId)) {
					bCallRecDestroyed = mCallManager.stopCallRecording(callId);
				}
				if (bCallRecDestroyed) {
					String recFileName = RecordingUtils.getFileNameFromCallLogId(newId);
					if (RecordingUtils.renameTempFile(callId, recFileName)) {
						clItem.setRecordingFile(recFileName);
					}
				}
			}

			// addOneLogToDB must run after setId and setRecordingFile, since it copies both values
			// into the row.
			ContentValues cv = new ContentValues();
			addOneLogToDB(clItem, cv);
			mCallLogDBHelper.insert(CallLogColumns.getContentUri(), cv);

			// The missed-count event is sent after the insert, so the recomputed count already
			// includes the new row.
			if (clItem.getCallStatus() == ICommLog.ECallStatus.CALL_STATUS_MISSED) {
				// New call was added and it was "missed call", therefore notify observers.
				fireOnMissedCallListUpdated(getMissedCallCount());
			}

			// Every insert ends with a refresh, but no fireOnLogListUpdated is sent here;
			// observers learn of the new row through onCallLogCursorRefreshed.
			refreshCallList();
		}
	}

	@Override
	public void setCallLogFilterType(ECallLogFilterType callLogFilterType) {
		mCallLogFilterType = callLogFilterType;
		refreshCallList();
	}

	@Override
	public ECallLogFilterType getCallLogFilterType() {
		return mCallLogFilterType;
	}
	
	@Override
	public void refreshCallList()  {
		// All access to mFilteredCursor in this method happens inside the lock; the refreshed
		// event is fired only after the lock is left.
		synchronized (mLockCallLogCursor) {
			if(mFilteredCursor != null && !mFilteredCursor.isClosed()) {
				mFilteredCursor.close();
			}
			
			// The selection is built from two parts. Provisioning off with ALL gives "" (all
			// rows). Provisioning off with MISSED gives "callstat=2". Provisioning on with MISSED
			// gives "( user = 'u1' OR user IS NULL OR user = '' ) AND callstat=2".
			String cs = "";
			
			if(mFeatureProvisioning) {
				cs = "( user = " + DatabaseUtils.sqlEscapeString(String.valueOf(mController.getSettingsCtrl().getEvents().getStr(ESetting.ProvisioningUsername)))+
						" OR user IS NULL OR user = '' )";
			}
			
			if(mFeatureProvisioning && mCallLogFilterType != ECallLogFilterType.ALL) cs += " AND ";
			
			if(mCallLogFilterType != ECallLogFilterType.ALL) {
				if (mCallLogFilterType == ECallLogFilterType.MISSED)
					cs += "callstat=2";
				else
					cs = null;
			}
	
			// On the first call mFilteredCursor is still null, so this narrowed projection is
			// skipped. Later calls first try LocalCallLogConversion.DesiredColumns, and any
			// exception falls through to the all-columns query below.
			if(mFilteredCursor != null) {
				try  {
					mFilteredCursor = mCallLogDBHelper.query(CallLogColumns.getContentUri(), 
							LocalCallLogConversion.DesiredColumns, cs, null, null);
				} catch (Exception e) { 
					if (mFilteredCursor != null) {
						mFilteredCursor.close();
					}
					mFilteredCursor = null;
				}
			}
			
			if(mFilteredCursor == null) {
				mFilteredCursor = mCallLogDBHelper.query(CallLogColumns.getContentUri(), null, cs, null, null);

			}
			
			// The count is taken once here, so getListSize never has to touch the cursor. A
			// RuntimeException is reported through Log.fail and leaves the previous size in place.
			if(mFilteredCursor != null && !mFilteredCursor.isClosed()) {
				try {
					mFilterSize = mFilteredCursor.getCount();
				}
				catch (RuntimeException ex)
				{
					Log.fail(LOG_TAG, "RuntimeException: " + ex);
				}
			}
		}
			
		fireOnCallLogCursorRefreshed();
	}

	/**
	 * Fills cv with one row for clItem. It resolves the contact id, name and number type, splits
	 * the remote extension into number and host, maps direction and status to callstat and newlog,
	 * and adds the provisioning user when that feature is on. clItem's remote extension and time
	 * must not be null.
	 */
	private void addOneLogToDB(ICommLog clItem, ContentValues cv) {

		cv.put("account", clItem.getAccountNickname());

		// A type stored earlier by addContactTypeForNumber is looked up first under the raw
		// extension and then under its numeric-only form.
		ContactFullInfoType contactType = getContactTypeForNumber(clItem.getRemoteExtension());
		
		if(contactType == null)
			contactType = getContactTypeForNumber(Validator.getNumericPhoneNumber(clItem.getRemoteExtension()));
		
		int cid = (int) clItem.getContactID();
			
		// Directory hits get the fixed CALL_LOG_LDAP_CONTACT id. The cache entry under the raw
		// extension is consumed, so a later call from the same number is resolved afresh.
		if(contactType != null && (contactType == ContactFullInfoType.LDAP || contactType == ContactFullInfoType.GENBAND_DIRECTORY)) {
			
			removeContactTypeForNumber(clItem.getRemoteExtension());
			cid = GlobalConstants.CALL_LOG_LDAP_CONTACT;
			
		}
		else if (cid < 1) {
		    // A positive contact id already on the item is kept; otherwise the local contacts
		    // controller looks one up by extension.
		    cid = mController.getContactsCtrl().getEvents().getContactID(clItem.getRemoteExtension());
		}

		cv.put("commlog_contact_id", cid);

		// Local contacts supply the name and number type. An id of -1 (not found) and directory
		// rows fall through to the other sources below.
		if (cid != -1 && cid != GlobalConstants.CALL_LOG_LDAP_CONTACT ) {
			cv.put("name", mController.getContactsCtrl().getEvents().getContactNameById(cid));
			String numberType = mContactsCtrl.getPhoneTypeForNumber(clItem.getRemoteExtension(), cid);
			cv.put("number_type", numberType);
		}
		else {
			// With genbandEnabled on, friend-directory contacts are searched. Otherwise an XMPP
			// buddy is tried, and failing that the item's own display name is used.
			if (mController.getSettingsCtrl().getEvents().genbandEnabled()) {
				IGenbandContactCtrlEvents genbandCtrl = mController.getGenbandContactCtrl().getEvents();

				String account = clItem.getAccountNickname();
				String numberWithoutDomain = clItem.getRemoteExtension();
				
                //get the sanitized number without domain
				String cleanNumber = Validator.sanitizeNumber(numberWithoutDomain);
				// For example, a sanitized "100@host" gives numberWithoutDomain "100", and
				// cleanNumber keeps "@host" only when ShowUriDomain is set. If sanitizing returns
				// null, numberWithoutDomain stays the raw extension.
				if (cleanNumber != null) {
					int liRemoveFrom = cleanNumber.indexOf("@");
					if (liRemoveFrom > 0) { // if position of '@' is 0, then domain should be kept
						numberWithoutDomain = cleanNumber.subSequence(0, liRemoveFrom).toString();
						cleanNumber = (mController.getSettingsCtrl().getEvents().
								getBool(ESetting.ShowUriDomain)) ? cleanNumber : numberWithoutDomain;
					}
				}
				String numberWithDomain = numberWithoutDomain;
				// When the item's account is known, that account's domain is appended; otherwise
				// numberWithDomain stays without a domain and the case is logged.
				if (mController != null && mController.getAccountsCtrl() != null
						&& mController.getAccountsCtrl().getEvents() != null
						&& mController.getAccountsCtrl().getEvents().getAccount(account) != null) {
					numberWithDomain = numberWithoutDomain + "@"
							+ mController.getAccountsCtrl().getEvents()
									.getAccount(account).getStr(EAccSetting.Domain);
				} else {
					Log.i(LOG_TAG, "Unexpected case");
				}
				
				
				// Several number forms are tried in turn, and the first non-empty result is kept;
				// only its first friend is used below.
				List<GenbandContactDataObject> friends = genbandCtrl.getContactByAddressAndPhone(numberWithoutDomain, account);

				// GENBAND full SIP address
				if (friends.size() == 0)
					friends = genbandCtrl.getContactByAddressAndPhone(cleanNumber, account);

				// number with the account domain
				if (friends.size() == 0)
					friends = genbandCtrl.getContactByAddressAndPhone(numberWithDomain, account);
				
                // number without domain
                if (friends.size() == 0)
                    friends = genbandCtrl.getContactByAddressAndPhone(numberWithoutDomain, account);

				// A match overwrites commlog_contact_id with the fixed friend id and takes the
				// name and type from that friend; without a match the item's own display name is
				// stored.
				if (friends.size() != 0) {
					if (friends.get(0) != null) {
						cv.put("commlog_contact_id", GlobalConstants.CALL_LOG_GENBAND_FRIEND_ID);
							cv.put("name", friends.get(0).getDisplayName());
							String numberType = genbandCtrl.getPhoneTypeForGenbandFriend(cleanNumber, friends.get(0));
							cv.put("number_type", numberType);
					}
					else {
						cv.put("name", clItem.getDisplayName());
					}
				} else {
					cv.put("name", clItem.getDisplayName());
				}
			} else if (mController.getBuddyCtrl().getEvents().getXmppBuddyByPhoneNumber(clItem.getRemoteExtension()) != null) {
				XmppBuddy xmppBuddy = mController.getBuddyCtrl().getEvents()
						.getXmppBuddyByPhoneNumber(clItem.getRemoteExtension());
				cv.put("name", xmppBuddy.getDisplayName());
				cv.put("commlog_contact_id", GlobalConstants.CALL_LOG_XMPP_BUDDY_ID);
				// The number type comes from the first vCard phone whose sanitized form equals the
				// sanitized extension; with no match number_type is left unset.
				if(xmppBuddy.getVCard() != null) {
					String sanitizedNumber = Validator.getSanitizedPhoneNumber(clItem.getRemoteExtension());
					ArrayList<VCard.PhoneNumberType> phoneList = xmppBuddy.getVCard().getPhoneList();
					for(VCard.PhoneNumberType phoneNumberType : phoneList) {
						String sanitizedBuddyNumber = Validator.getSanitizedPhoneNumber(phoneNumberType.number);
						if(sanitizedNumber.equals(sanitizedBuddyNumber)) {
							cv.put("number_type", phoneNumberType.phoneType.name());
							break;
						}
					}
				}
			} else {
				cv.put("name", clItem.getDisplayName());
			}
		}
		cv.put("remote_name", clItem.getRemoteName());
		String number = clItem.getRemoteExtension();

		// The stored number drops the domain: "100@host" becomes number "100" with domain "host",
		// while "@host" has '@' at index 0 and is stored whole with no domain.
		String domain = "";
		if(number.contains("@")) {
			int at = number.indexOf("@");
			if(at > 0) {
				domain = number.substring(at + 1);
				number = number.substring(0, at);
			}
		}
		
		// The item's own remote domain wins; the domain cut from the number is used only when the
		// item has none.
		if(TextUtils.isEmpty(clItem.getRemoteDomain()) && !TextUtils.isEmpty(domain)) {
			cv.put("remote_host", domain);
		}
		else {
			cv.put("remote_host", clItem.getRemoteDomain());
		}
		
		
		cv.put("number", number);		
		cv.put("action", 3);

		cv.put("transfer", 4);
		cv.put("_id", clItem.getId());
		
		int calStatus;
		// Direction 0 gives 1 even when the status is missed. Otherwise a missed status gives 2,
		// and other calls give 1 for enterprise calls and 0 for the rest. The delete-by-category
		// methods select on these values.
		if(clItem.getDirection() == 0) {
			calStatus = 1;
		} else if(clItem.getCallStatus().equals(ICommLog.ECallStatus.CALL_STATUS_MISSED)) {
			calStatus = 2;
		} else {
		    if (clItem.isEnterpriseCall()) {
		        calStatus = 1;
		    } else {
		        calStatus = 0;
		    }
		}
		cv.put("callstat", calStatus);	

		
		// newlog marks unread missed calls: only callstat 2 starts at 1, and getMissedCallCount
		// sums this column.
		if(calStatus == 2) {
			cv.put("newlog", 1);
		}
		else {
			cv.put("newlog", 0);
		}
		
		Date date = clItem.getTime();
		// dtime holds epoch milliseconds from Date.getTime.
		cv.put("dtime", date.getTime());
		long duration = clItem.getCallDuration();
		cv.put("duration", duration);
		
		cv.put("recording_file", clItem.getRecordingFile()); //[CallRec]
		cv.put("forwarded_to", clItem.getForwardTo());
		
		cv.put("account_domain", clItem.getAccountDomain());
		cv.put("account_username", clItem.getAccountUsername());

		// Tags the row with the provisioning user, so the user clause in refreshCallList shows it
		// only to that user; rows without a user stay visible to every user.
		if(mFeatureProvisioning){
			String user = mController.getSettingsCtrl().getEvents().getStr(ESetting.ProvisioningUsername);
			cv.put("user", user);
		}
	}
	
	@Override
	public void reloadCommLogData() {}
	
	@Override
	public void onContactListChanged() {}
	
	@Override
	public void onContactsWithPhoneCollected(int count) {}
	
	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {
		// Rebuilds the voicemail cache. Only when some account's number really changed are old
		// labels removed and new ones applied, with a refresh if any row changed.
		if(getAllVoiceMailNumbers()) {
			updateVoiceMailLogsNames(true, true);
		}
	}
	
	@Override
	public void onAccountsChanged(AccountsChangeInfo changes) {
		// Any account change goes through the same path, so adding or removing an account with a
		// voicemail number relabels the rows.
		if(getAllVoiceMailNumbers()) {
			updateVoiceMailLogsNames(true, true);
		}
	}
	
	@Override
	public void onAccountStatusChanged(Account accountInfo) {}
	
	@Override
	public void onPrimaryAccountChanged(Account primaryAccountInfo) {}
	
	@Override
	public void onVpnConnectionFailed(int errorCode, String description) {}
	
	/**
	 * Builds a nickname-to-number map from SIP accounts with a non-empty VMNumber, replaces the
	 * cache when the map differs, and returns whether it did. An account without a voicemail
	 * number drops out, so removing the last one empties the map and returns true.
	 */
	private boolean getAllVoiceMailNumbers() {
		
		boolean changed = false;
		HashMap<String, String> newMap = new HashMap<String, String>();
		
		List<Account> sipAccounts = mController.getAccountsCtrl().getEvents().getAccounts(EAccountType.Sip);
		
		for (Account acc : sipAccounts) {
			if (!TextUtils.isEmpty(acc.getStr(EAccSetting.VMNumber))) {
				String voiceMailNumber = acc.getStr(EAccSetting.VMNumber);
				newMap.put(acc.getStr(EAccSetting.Nickname), voiceMailNumber);
			}
		}
		
		if (!compareMaps(newMap, mVoiceMailNumbersPerAccount)) {
		    mVoiceMailNumbersPerAccount = newMap;
			changed = true;
		}

		return changed;
	}
	
	/**
	 * Builds a clause fragment that starts with " AND " and is appended to another condition, or
	 * returns "" when no account has a voicemail number. The map {Work=123} traces to " AND
	 * ((number=='123' AND account=='Work'))"; with more entries the OR order follows HashMap
	 * iteration.
	 */
	private String getVoiceMailQueryString() {
		// An empty cache is reloaded once in case it was never filled.
		if (mVoiceMailNumbersPerAccount.isEmpty()) {
			getAllVoiceMailNumbers();
		}
		
		String voiceMailQuery = "";
		if (!mVoiceMailNumbersPerAccount.isEmpty()) {
			voiceMailQuery +="" +" AND (";
			for (String  accNick: mVoiceMailNumbersPerAccount.keySet()) {
                String tmpNumber = mVoiceMailNumbersPerAccount.get(accNick);
                if (tmpNumber != null) {
                    tmpNumber = tmpNumber.replace('"', '\'').replaceAll("'", ""); // remove ' and " not to crash SQL database
                }
                String tmpNick = accNick;
                if (tmpNick != null) {
                    tmpNick = tmpNick.replace('"', '\'').replaceAll("'", ""); // remove ' and " not to crash SQL database
                }
			    voiceMailQuery += "(number=='"+tmpNumber +"' AND "
			            + "account=='"+ tmpNick +"') OR ";
			}
			// Cuts the trailing " OR " that the loop leaves before the parenthesis is closed.
			voiceMailQuery = voiceMailQuery.substring(0, voiceMailQuery.lastIndexOf(" OR "));
			voiceMailQuery += ")";
		}
	
		return voiceMailQuery;
	}


	/**
	 * Only rows with a negative commlog_contact_id, that is rows not linked to a local contact,
	 * are relabelled. removeCurrentVMNames clears old labels first, and callRefreshUI allows a
	 * refresh when rows changed.
	 */
	private void updateVoiceMailLogsNames(boolean removeCurrentVMNames, boolean callRefreshUI) {
		if(mVoiceMailNumbersPerAccount.isEmpty()) {
			getAllVoiceMailNumbers();
		}
	
		int updates = 0;
		ContentValues contentValue = new ContentValues();
		
		// The first step clears names equal to the localized voicemail label, so numbers that are
		// no longer voicemail numbers lose it; the label loses its quotes like the other values.
		if(removeCurrentVMNames) {
		    String voiceMailLabel = Utils.getResourceString("tVoiceMail");
            if (voiceMailLabel != null) {
                voiceMailLabel = voiceMailLabel.replace('"', '\'').replaceAll("'", ""); // remove ' and " not to crash SQL database
            }
			contentValue.put("name", "");
			updates += mCallLogDBHelper.update(CallLogColumns.getContentUri(), contentValue, 
					"commlog_contact_id<0 AND name='" + voiceMailLabel + "'", null);
		}
		
		// The second step writes the label only into rows with an empty name, so real names are
		// never overwritten; contentValue is reused and its name entry is replaced.
		String vmQuery = getVoiceMailQueryString();
		if(!TextUtils.isEmpty(vmQuery)) {
			contentValue.put("name", Utils.getResourceString("tVoiceMail"));		
			updates += mCallLogDBHelper.update(CallLogColumns.getContentUri(), contentValue,
					"commlog_contact_id<0 AND name=''"+vmQuery, null);
		}
		
		if(callRefreshUI && updates != 0) {
			refreshCallList();
			fireOnLogListUpdated();
		}
	}
	
	// HELPER METHODS
	
	private static <K, V> boolean compareMaps(Map<K, V> map1, Map<K, V> map2) {
	    // True only when the sizes match and every key of either map is present in both with equal
	    // values, nulls counting as equal. For example, {a=1} against {a=2} is false, and two
	    // empty maps are true.
	    if (map1.size() == map2.size()) {
	        HashSet<K> allKeys = new HashSet<K>();
	        allKeys.addAll(map1.keySet());
	        allKeys.addAll(map2.keySet());
	        for (K key : allKeys) {
	            if (!(map1.containsKey(key) == map2.containsKey(key) && equal(map1
	                    .get(key), map2.get(key)))) {
	                return false;
	            }
	        }
	        return true;
	    } else {
	        return false;
	    }
	}
	
	private static boolean equal(Object o1, Object o2) {
	    // Null-aware equality: two nulls are equal, and a null against a non-null is not.
	    return o1 == o2 || o1 != null && o1.equals(o2);
	}

	@Override
	public void onContactDeleted() {}

	@Override
	public void onPhoneNumberListUpdated() {
		// A phone-number change only triggers a list notification; stored names are not rewritten
		// here.
		fireOnLogListUpdated();
	}

	@Override
	public ArrayList<ContactIDPhoneNumberPair> checkGenericOnly(CallLogDataObject callLogDataObject) {
		// Returns the local contact id/number pairs for the first number form that has any hit:
		// raw without domain, with domain, sanitized without domain, then sanitized with domain.
		// An empty list means no form matched.
		ArrayList<ContactIDPhoneNumberPair> contactList = mContactsCtrl
				.getListOfIdsByPhoneNumber(getNumberWithoutDomain(callLogDataObject));

		if (contactList.size() == 0) {
			contactList = mContactsCtrl.getListOfIdsByPhoneNumber(getNumberWithDomain(callLogDataObject));
		}

		if (contactList.size() == 0) {
			contactList = mContactsCtrl.getListOfIdsByPhoneNumber(getSanitizedNumberWithoutDomain(callLogDataObject));
		}
		if (contactList.size() == 0) {
			contactList = mContactsCtrl.getListOfIdsByPhoneNumber(getSanitizedNumberWithDomain(callLogDataObject));
		}
		return contactList;
	}

	@Override
	public List<GenbandContactDataObject> checkGenbandOnly(CallLogDataObject callLogDataObject) {
		// Returns an empty list when the setting is off, no account can be resolved, or friends
		// are not loaded yet.
		List<GenbandContactDataObject> friends = new ArrayList<GenbandContactDataObject>();

		if (mController
				.getSettingsCtrl().getEvents().genbandEnabled()) {

			String account = callLogDataObject.getAccount();
			// A row whose account could not be resolved falls back to the primary account's
			// nickname.
			if (TextUtils.isEmpty(account)) {
				Log.d(LOG_TAG, "There is a problem with getting the account from the CommLogItem. Use Primary Account");
				if (mController
						.getAccountsCtrl().getEvents().getPrimaryAccount() != null) {
					account = mController.getAccountsCtrl().getEvents()
							.getPrimaryAccount().getStr(EAccSetting.Nickname);
				}
			}
			if (TextUtils.isEmpty(account)) {
				return friends;
			}

			IGenbandContactCtrlEvents genbandCtrl = mController
					.getGenbandContactCtrl().getEvents();

			if (!genbandCtrl.areFriendsLoaded()) {
				Log.d(LOG_TAG, "Genband Contacts not loaded yet do not update");
				return friends;
			}

			// Tries sanitized with domain first, then sanitized without, raw without and raw with;
			// the first non-empty result is returned.
			friends = genbandCtrl.getContactByAddressAndPhone(getSanitizedNumberWithDomain(callLogDataObject), account);

			if (friends.size() == 0)
				friends = genbandCtrl.getContactByAddressAndPhone(getSanitizedNumberWithoutDomain(callLogDataObject), account);

			if (friends.size() == 0)
				friends = genbandCtrl.getContactByAddressAndPhone(getNumberWithoutDomain(callLogDataObject), account);

			if (friends.size() == 0)
				friends = genbandCtrl.getContactByAddressAndPhone(getNumberWithDomain(callLogDataObject), account);

			if (friends.size() > 0)
				return friends;
		}

		return friends;
	}

	@Override
	public ArrayList<XmppBuddy> checkXMPPBuddiesOnly(
			CallLogDataObject callLogDataObject) {

		IBuddyCtrlEvents buddiesCtrl = mController
				.getBuddyCtrl().getEvents();

		// The stored number as-is is tried before the four derived forms.
		ArrayList<XmppBuddy> xmppBuddies = buddiesCtrl.getXmppBuddiesByPhoneNumber(callLogDataObject.getNumber());

		if (xmppBuddies.size() == 0) {
			xmppBuddies = buddiesCtrl.getXmppBuddiesByPhoneNumber(getNumberWithoutDomain(callLogDataObject));
		}

		if (xmppBuddies.size() == 0) {
			xmppBuddies = buddiesCtrl.getXmppBuddiesByPhoneNumber(getNumberWithDomain(callLogDataObject));
		}

		if (xmppBuddies.size() == 0) {
			xmppBuddies = buddiesCtrl.getXmppBuddiesByPhoneNumber(getSanitizedNumberWithoutDomain(callLogDataObject));
		}

		if (xmppBuddies.size() == 0) {
			xmppBuddies = buddiesCtrl.getXmppBuddiesByPhoneNumber(getSanitizedNumberWithDomain(callLogDataObject));
		}
		return xmppBuddies;
	}

	@Override
	public String getNumberWithDomain(CallLogDataObject commLogItem) {
		// Appends a domain only when the number has none: the remote host if set, otherwise the
		// account domain. For example, "100" with an empty remote host and account domain acct
		// gives "100@acct". A null number throws.
		String numberWithDomain = commLogItem.getNumber();
		if (!numberWithDomain.contains("@")) {
			if (!TextUtils.isEmpty(commLogItem.getRemoteHost())) {
				numberWithDomain += "@" + commLogItem.getRemoteHost();
			} else {
				numberWithDomain += "@" + commLogItem.getAccountDomain();
			}
		}
		return numberWithDomain;
	}

	@Override
	public String getNumberWithoutDomain(CallLogDataObject commLogItem) {
		// Cuts at the first '@' unless it is the first character: "100@host" gives "100", while
		// "@host" and null are returned unchanged.
		String number = commLogItem.getNumber();
		String numberWithoutDomain = number;
		if (number != null) {
			int liRemoveFrom = number.indexOf("@");
			if (liRemoveFrom > 0) {
				numberWithoutDomain = number.subSequence(0, liRemoveFrom).toString();
			}
		}
		return numberWithoutDomain;
	}

	@Override
	public String getSanitizedNumberWithoutDomain(CallLogDataObject commLogItem) {
		// Same cut as getNumberWithoutDomain, then sanitizeNumber, which needs a non-null number.
		String number = commLogItem.getNumber();
		String cleanNumberWithoutDomain = number;
		if (number != null) {
		    int liRemoveFrom = number.indexOf("@");
		    if (liRemoveFrom > 0) {
		        cleanNumberWithoutDomain = number.subSequence(0, liRemoveFrom).toString();
		    }
		}
		return sanitizeNumber(cleanNumberWithoutDomain);
	}

	@Override
	public String getSanitizedNumberWithDomain(CallLogDataObject commLogItem) {
		// Always appends a domain after cutting any existing one. For example, "+1 23-4@host"
		// becomes "1234@" plus the remote host or, if that is empty, the account domain.
		String number = commLogItem.getNumber();
		if (number != null) {
		    int liRemoveFrom = number.indexOf("@");
		    if (liRemoveFrom > 0) {
		        number = number.subSequence(0, liRemoveFrom).toString();
		    }
		}
		String cleanNumberWithDomain = TextUtils.isEmpty(commLogItem.getRemoteHost())
		        ? sanitizeNumber(number)+ "@" + commLogItem.getAccountDomain() :
		        sanitizeNumber(number) + "@" + commLogItem.getRemoteHost();
		return cleanNumberWithDomain;
	}

	@Override
	public int updateGenericList(	ArrayList<ContactIDPhoneNumberPair> contactIDPhoneNumberPairs,
			CallLogDataObject callLogDataObject) {
		// Picks the pair whose id equals the row's contact id, the last one if several match. If
		// it is found and the contact loads, rows of that contact are renamed and typed. Otherwise
		// rows with this number are linked to the first pair's id and then named and typed, so the
		// list must not be empty on that path.
		int update = 0;
		ContactIDPhoneNumberPair relatedContact = null;
		for (ContactIDPhoneNumberPair iter : contactIDPhoneNumberPairs) {
			if (iter.id == callLogDataObject.getContactId()) {
				relatedContact = iter;
			}
		}
		ContactData contactData = null;
		if (relatedContact != null) {
			contactData = mContactsCtrl.getContactById(relatedContact.id);
			if (contactData != null) {
				ContactFullInfo contact = new ContactFullInfo(contactData);
				update = updateContactNameById(contact.getDisplayName(), relatedContact.id);
				update += updatePhoneType(contact, callLogDataObject);
			}
		}
		if (relatedContact == null || contactData == null) {
			update = updateContactIdByPhoneNumber(callLogDataObject.getNumber(), contactIDPhoneNumberPairs.get(0).id);
			contactData = mContactsCtrl.getContactById(contactIDPhoneNumberPairs.get(0).id);
			if (contactData != null) {
				ContactFullInfo contact = new ContactFullInfo(contactData);
				update += updateContactNameById(contact.getDisplayName(), contactIDPhoneNumberPairs.get(0).id);
				update += updatePhoneType(contact, callLogDataObject);
			}
		}
		return update;
	}
	
	private int updatePhoneType(ContactFullInfo contact, CallLogDataObject callLogDataObject){
		// Looks up the contact's phone entry by raw number, without domain, with domain, then
		// sanitized without domain. The subtype string found is written only to rows with this
		// contact id and the raw number.
		int update = 0;
		
		PhoneNumber phoneNumberData = contact.getPhoneNumberData(callLogDataObject.getNumber());
		if (phoneNumberData == null) {
			phoneNumberData = contact.getPhoneNumberData(getNumberWithoutDomain(callLogDataObject));
		}
		if (phoneNumberData == null) {
			phoneNumberData = contact.getPhoneNumberData(getNumberWithDomain(callLogDataObject));
		}
		if (phoneNumberData == null) {
			phoneNumberData = contact.getPhoneNumberData(getSanitizedNumberWithoutDomain(callLogDataObject));
		}
		if (phoneNumberData == null) {
			phoneNumberData = contact.getPhoneNumberData(getSanitizedNumberWithoutDomain(callLogDataObject));
		}
		if (phoneNumberData!=null){
			update= updateNumberTypeByContactIDAndNumber(phoneNumberData.getSubTypeString(), contact.getId(), callLogDataObject.getNumber());
		}
		
		return update;
	}

	@Override
	public int updateGenband(List<GenbandContactDataObject> friends, CallLogDataObject callLogDataObject) {
		// Acts only when the first friend's id is -1 or lower; otherwise it returns 0. The two
		// candidate forms sit in a HashSet, so identical forms collapse into one and their
		// iteration order is unspecified.
		int update = 0;
		HashSet<String> numberFormatList = new HashSet<String>(); 
		numberFormatList.add(getSanitizedNumberWithDomain(callLogDataObject));
		numberFormatList.add(getNumberWithDomain(callLogDataObject));
		if (friends.get(0).getId() <= -1) {

			// For an unlinked row, the first form whose rename hits any row also gets the fixed
			// friend id and its type, and then the loop stops.
			if (callLogDataObject.getContactId() == -1) {
				for (String correctNumber : numberFormatList) { // Update the name, then the Contact ID and Type of the first matching address
					update = updateCallLogNameByPhoneNumber(friends.get(0).getDisplayName(), correctNumber);
					if (update > 0) {
						update = updateContactIdByPhoneNumber(correctNumber, GlobalConstants.CALL_LOG_GENBAND_FRIEND_ID);
						updatePhoneTypeForGenbandFriend(friends.get(0), correctNumber);
						break;
					}
				}

			} else {
				// For a row that is already linked, every form is processed, and update keeps only
				// the id count of the last form.
				for (String correctNumber : numberFormatList) { // Update Contact ID, Name and Type for the matching addresses
					update = updateContactIdByPhoneNumberAndName(friends.get(0).getDisplayName(), correctNumber, GlobalConstants.CALL_LOG_GENBAND_FRIEND_ID);
					updateCallLogNameByPhoneNumber(friends.get(0).getDisplayName(), correctNumber);
					updatePhoneTypeForGenbandFriend(friends.get(0), correctNumber);
				}
			}
			Log.d(LOG_TAG, "update: " + update);
		}
		return update;
	}

	@Override
	public int updateXMPPBuddies(ArrayList<XmppBuddy> xmppBuddies, CallLogDataObject callLogDataObject) {
		// Applies the first buddy's name, the fixed buddy id and its vCard type. It tries the raw
		// number, then sanitized with domain, sanitized without, raw without and raw with, and
		// stops once a form changes any row.
		int update = updateCallLogNameByPhoneNumber(xmppBuddies.get(0).getDisplayName(), callLogDataObject.getNumber());
		update += updateContactIdByPhoneNumberAndName(xmppBuddies.get(0).getDisplayName(),
				callLogDataObject.getNumber(), GlobalConstants.CALL_LOG_XMPP_BUDDY_ID);
		update += updatePhoneTypeForXMPPFriend(xmppBuddies.get(0), callLogDataObject.getNumber());
		if (update == 0) {
			update = updateCallLogNameByPhoneNumber(xmppBuddies.get(0).getDisplayName(),
					getSanitizedNumberWithDomain(callLogDataObject));
			update += updateContactIdByPhoneNumberAndName(xmppBuddies.get(0).getDisplayName(),
					getSanitizedNumberWithDomain(callLogDataObject), GlobalConstants.CALL_LOG_XMPP_BUDDY_ID);
			update += updatePhoneTypeForXMPPFriend(xmppBuddies.get(0),
					getSanitizedNumberWithDomain(callLogDataObject));
		}
		if (update == 0) {
			update = updateCallLogNameByPhoneNumber(xmppBuddies.get(0).getDisplayName(),
					getSanitizedNumberWithoutDomain(callLogDataObject));
			update += updateContactIdByPhoneNumberAndName(xmppBuddies.get(0).getDisplayName(),
					getSanitizedNumberWithoutDomain(callLogDataObject), GlobalConstants.CALL_LOG_XMPP_BUDDY_ID);
			update += updatePhoneTypeForXMPPFriend(xmppBuddies.get(0),
					getSanitizedNumberWithoutDomain(callLogDataObject));
		}

		if (update == 0) {
			update = updateCallLogNameByPhoneNumber(xmppBuddies.get(0).getDisplayName(),
					getNumberWithoutDomain(callLogDataObject));
			update += updateContactIdByPhoneNumberAndName(xmppBuddies.get(0).getDisplayName(),
					getNumberWithoutDomain(callLogDataObject), GlobalConstants.CALL_LOG_XMPP_BUDDY_ID);
			update += updatePhoneTypeForXMPPFriend(xmppBuddies.get(0),
					getNumberWithoutDomain(callLogDataObject));
		}

		if (update == 0) {
			update = updateCallLogNameByPhoneNumber(xmppBuddies.get(0).getDisplayName(),
					getNumberWithDomain(callLogDataObject));
			update += updateContactIdByPhoneNumberAndName(xmppBuddies.get(0).getDisplayName(),
					getNumberWithDomain(callLogDataObject), GlobalConstants.CALL_LOG_XMPP_BUDDY_ID);
			update += updatePhoneTypeForXMPPFriend(xmppBuddies.get(0),
					getNumberWithDomain(callLogDataObject));
		}
		Log.d(LOG_TAG, "update: " + update);
		return update;
	}

	/**
	 * Writes the type of the first vCard phone whose sanitized number equals the sanitized
	 * argument, to rows matching the unsanitized number and the buddy's name. Returns 0 when there
	 * is no vCard or no phone matches.
	 */
	private int updatePhoneTypeForXMPPFriend(XmppBuddy xmppBuddy, String number) {
		int update = 0;
		if (xmppBuddy.getVCard() != null) {
			String sanitizedNumber = Validator.getSanitizedPhoneNumber(number);
			ArrayList<VCard.PhoneNumberType> phoneList = xmppBuddy.getVCard().getPhoneList();
			for (VCard.PhoneNumberType phoneNumberType : phoneList) {
				String sanitizedBuddyNumber = Validator.getSanitizedPhoneNumber(phoneNumberType.number);
				if (sanitizedNumber.equals(sanitizedBuddyNumber)) {
					update = updateNumberTypeByNumberAndName(phoneNumberType.phoneType.name(), number,
							xmppBuddy.getDisplayName());
					break;
				}
			}
		}
		return update;
	}

	/**
	 * Asks the friend controller for the friend's type of this number and writes it to rows
	 * matching the number and the friend's name; nothing happens unless genbandEnabled is set.
	 */
	private int updatePhoneTypeForGenbandFriend(GenbandContactDataObject friend, String number) {

		int update = 0;
		if (mController.getSettingsCtrl().getEvents().genbandEnabled()) {
			IGenbandContactCtrlEvents genbandCtrl = mController
					.getGenbandContactCtrl().getEvents();
			String phoneTypeForNumber = genbandCtrl.getPhoneTypeForGenbandFriend(number, friend);
			if (updateNumberTypeByNumberAndName(phoneTypeForNumber, number, friend.getDisplayName()) == 0) { // retry with the number without domain
				updateNumberTypeByNumberAndName(phoneTypeForNumber, ImpsUtils.removeDomainFromAddress(number),
						friend.getDisplayName());
			}
		}
		return update;
	}

	/**
	 * Drops every '+', space and '-' character, so "+1 23-4" gives "1234"; input without those
	 * characters is returned as is. A null input throws.
	 */
	private String sanitizeNumber(String input) {
		String res = "";
		if (input.contains("+") || input.contains(" ") || input.contains("-")) {
			for (int i = 0; i < input.length(); i++) {
				if ((input.substring(i, i + 1).compareTo("+") != 0)
						&& (input.substring(i, i + 1).compareTo(" ") != 0)
						&& (input.substring(i, i + 1).compareTo("-") != 0)) {
					res = res.concat(input.substring(i, i + 1));
				}
			}
		} else {
			res = input;
		}
		return res;
	}
	
	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState newLoginState) {
		
		
		// Only LoggedIn matters here: the list is rebuilt when the provisioning username differs
		// from the one seen at the previous login, including the first login, when mOwner is null.
		if (newLoginState == EProvisioningLoginState.LoggedIn) {

			String oldOwner = mOwner != null ? new String(mOwner) : null;
			mOwner = mController.getSettingsCtrl().getEvents().getStr(ESetting.ProvisioningUsername);
			if(!TextUtils.equals(oldOwner, mOwner)) {
				refreshCallList();
			}
		}
	}

	@Override
	public void onProvisioningError(ProvisioningError error) {
		
	}
	
	@Override
	public void setPositionForScreen(int position) {
		mPosition = position;
	}

	@Override
	public int getPositionForScreen() {
		return mPosition;
	}

	@Override
	public CallLogDataObject getCommLogDataObject() {
		return mCallLogItem;
	}

	@Override
	public void setCommLogDataObject(CallLogDataObject mCallLogItem) {
		this.mCallLogItem = mCallLogItem;
	}
	
	@Override
	public void addContactTypeForNumber(String number, ContactFullInfoType contactType) {
		// Records a directory type for a number, so the next addOneLogToDB for that number stores
		// the fixed directory contact id; that call removes the entry again.
		mContactTypeForNumber.put(number, contactType);
	}

	@Override
	public void removeContactTypeForNumber(String number) {
		mContactTypeForNumber.remove(number);
	}

    @Override
    public List<CallLogDataObject> getAllCallLogs() {
        // Reads every row visible to the current provisioning user, or all rows when provisioning
        // is off, into objects and closes the cursor; returns an empty list when nothing matches.
        // It holds the cursor lock although it uses its own cursor.
        synchronized (mLockCallLogCursor) {
            String cs = "";
            if(mFeatureProvisioning) {
                cs = "( user = " + DatabaseUtils.sqlEscapeString(String.valueOf(mController.getSettingsCtrl().getEvents().getStr(ESetting.ProvisioningUsername)))+
                        " OR user IS NULL OR user = '' )";
            }
            Cursor cursor = mCallLogDBHelper.query(CallLogColumns.getContentUri(), null, cs, null, null);
            List<CallLogDataObject> all = new ArrayList<CallLogDataObject>();
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    all.add(LocalCallLogConversion.getDataObject(cursor));
                } while(cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            return all;
        }
    }

	private ContactFullInfoType getContactTypeForNumber(String number){
		// Returns null for unknown numbers; a stored null value cannot be told apart from a
		// missing key.
		if(mContactTypeForNumber.containsKey(number)){
			return mContactTypeForNumber.get(number);
		}
		else{
			return null;
		}
	}

    @Override
    public void onImportStateChanged(MigrateImport.EMigrateImportState state) {
        // A successful import sends only a list notification; the cursor is not refreshed here.
        if (state == MigrateImport.EMigrateImportState.ImportSuccess) {
            fireOnLogListUpdated();
        }
    }

	/**
	 * ALL adds no status condition, and MISSED limits refreshCallList to rows with callstat 2.
	 */
	public enum ECallLogFilterType {
		ALL,
		MISSED
	}
	
}
