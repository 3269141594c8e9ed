/*
 * Contract for favorites storage: a filterable list provider, lookup by id, add, update, and
 * removal by item or by id, with booleans reporting success, plus destroy to release resources.
 */
package com.lanvino.common.controller.contact.local.favorites;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;

public interface FavoritesApi
{

	@NonNull
	IFilterableDataProvider<FavoriteDataItem> getFavoritesProvider();

	@Nullable
	FavoriteDataItem getFavorite(int aId);

	boolean addFavorite(@NonNull FavoriteDataItem aFavorite);

	boolean updateFavorite(@NonNull FavoriteDataItem aFavorite);

	boolean removeFavorite(@NonNull FavoriteDataItem aFavorite);

	boolean removeFavorite(int aId);

	void destroy();
}
