/*
 * Tells StorIO how to write a FavoriteDataItem. StorIO's default put checks for a row matching the
 * update query's where clause, updates that row if it exists and inserts otherwise. The result
 * records which of the two happened.
 */
package com.lanvino.common.controller.contact.local.favorites;

import android.content.ContentValues;
import android.support.annotation.NonNull;

import com.pushtorefresh.storio.sqlite.operations.put.DefaultPutResolver;
import com.pushtorefresh.storio.sqlite.queries.InsertQuery;
import com.pushtorefresh.storio.sqlite.queries.UpdateQuery;

public class FavoriteDataItemStorIOSQLitePutResolver extends DefaultPutResolver<FavoriteDataItem>
{
	@NonNull
	@Override
	public InsertQuery mapToInsertQuery(@NonNull FavoriteDataItem aObject)
	{
		// Insert needs only the table name; the row content, including the caller's _id, comes
		// from mapToContentValues.
		return InsertQuery.builder()
		                  .table("Favorites")
		                  .build();
	}

	@NonNull
	@Override
	public UpdateQuery mapToUpdateQuery(@NonNull FavoriteDataItem aObject)
	{
		// This where clause also decides between update and insert, so an item whose id is already
		// stored is always updated, never inserted again.
		return UpdateQuery.builder()
		                  .table("Favorites")
		                  .where("_id = ?")
		                  .whereArgs(aObject.id)
		                  .build();
	}

	@NonNull
	@Override
	public ContentValues mapToContentValues(@NonNull FavoriteDataItem aObject)
	{
		// Capacity 5 matches the five columns. _id is included so inserts keep the caller's id,
		// and an update rewrites _id with the same value. A null address or image URI is stored as
		// SQL NULL.
		ContentValues contentValues = new ContentValues(5);
		contentValues.put("preferred_address", aObject.preferredAddress);
		contentValues.put("image_uri", aObject.imageUri);
		contentValues.put("preferred_action", aObject.preferredAction);
		contentValues.put("name", aObject.name);
		contentValues.put("_id", aObject.id);
		return contentValues;
	}
}
