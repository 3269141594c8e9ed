package com.lanvino.common.controller.commlog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.util.Log;

import java.util.ArrayList;

/**
 * Reads the call log out for another app to import, and writes a call log read from another app
 * in.
 */
public class CallLogDbMigrationHelper {

	private static final String LOG_TAG = CallLogDbMigrationHelper.class.getSimpleName();

	/** One call log row, column by column. */
	public static class CallLogParcel implements Parcelable {

		final ContentValues mValues;

		CallLogParcel(ContentValues aValues) {
			mValues = aValues;
		}

		protected CallLogParcel(Parcel aIn) {
			mValues = aIn.readParcelable(ContentValues.class.getClassLoader());
		}

		@Override
		public void writeToParcel(Parcel aDest, int aFlags) {
			aDest.writeParcelable(mValues, aFlags);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Creator<CallLogParcel> CREATOR = new Creator<CallLogParcel>() {
			@Override
			public CallLogParcel createFromParcel(Parcel aIn) {
				return new CallLogParcel(aIn);
			}

			@Override
			public CallLogParcel[] newArray(int aSize) {
				return new CallLogParcel[aSize];
			}
		};
	}

	/** Every row of the call log. */
	public static ArrayList<CallLogParcel> migrateCallLogRead() {
		ArrayList<CallLogParcel> result = new ArrayList<CallLogParcel>();
		CallLogDBHelper db = CallLogDBHelper.getInstance(Controllers.get().base);
		Cursor cursor = null;
		try {
			cursor = db.query(CallLogColumns.getContentUri(), null, null, null, null);
			while (cursor.moveToNext()) {
				ContentValues values = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, values);
				result.add(new CallLogParcel(values));
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "migrateCallLogRead", e);
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/** Writes the rows into the call log; a row with an id already there replaces it. */
	public static void migrateCallLogWrite(ArrayList<CallLogParcel> aCallLogs) {
		CallLogDBHelper db = CallLogDBHelper.getInstance(Controllers.get().base);
		int written = 0;
		for (CallLogParcel parcel : aCallLogs) {
			if (parcel.mValues != null && db.insertOrReplace(parcel.mValues) != -1)
				written++;
		}
		Log.d(LOG_TAG, "migrateCallLogWrite - " + written + " of " + aCallLogs.size() + " rows written");
	}
}
