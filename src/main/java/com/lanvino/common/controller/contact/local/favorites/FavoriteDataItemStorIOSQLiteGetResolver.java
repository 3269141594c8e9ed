/*
 * Rebuilds a FavoriteDataItem from the current row of a Favorites cursor, looking up each column
 * by name.
 */
package com.lanvino.common.controller.contact.local.favorites;

import android.database.Cursor;
import android.support.annotation.NonNull;

import com.pushtorefresh.storio.sqlite.operations.get.DefaultGetResolver;

public class FavoriteDataItemStorIOSQLiteGetResolver extends DefaultGetResolver<FavoriteDataItem>
{
	@NonNull
	@Override
	public FavoriteDataItem mapFromCursor(@NonNull Cursor aCursor)
	{
		// Every field is overwritten, so the "Unknown" name default is replaced by the cursor
		// value. The query that produced the cursor must include all five columns, because each
		// index is resolved by name.
		FavoriteDataItem object = new FavoriteDataItem();
		object.preferredAddress = aCursor.getString(aCursor.getColumnIndex("preferred_address"));
		object.imageUri = aCursor.getString(aCursor.getColumnIndex("image_uri"));
		object.preferredAction = aCursor.getInt(aCursor.getColumnIndex("preferred_action"));
		object.name = aCursor.getString(aCursor.getColumnIndex("name"));
		object.id = aCursor.getInt(aCursor.getColumnIndex("_id"));
		return object;
	}
}
