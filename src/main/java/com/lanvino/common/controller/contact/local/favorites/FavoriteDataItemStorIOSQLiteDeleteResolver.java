/*
 * Tells StorIO how to delete a FavoriteDataItem by targeting the Favorites row whose _id equals
 * the item's id.
 */
package com.lanvino.common.controller.contact.local.favorites;

import android.support.annotation.NonNull;

import com.pushtorefresh.storio.sqlite.operations.delete.DefaultDeleteResolver;
import com.pushtorefresh.storio.sqlite.queries.DeleteQuery;

public class FavoriteDataItemStorIOSQLiteDeleteResolver extends DefaultDeleteResolver<FavoriteDataItem>
{
	@NonNull
	@Override
	public DeleteQuery mapToDeleteQuery(@NonNull FavoriteDataItem aObject)
	{
		// Only id is used, so a copy whose other fields are stale still deletes the row; if no row
		// has that id, zero rows are deleted.
		return DeleteQuery.builder()
		                  .table("Favorites")
		                  .where("_id = ?")
		                  .whereArgs(aObject.id)
		                  .build();
	}
}
