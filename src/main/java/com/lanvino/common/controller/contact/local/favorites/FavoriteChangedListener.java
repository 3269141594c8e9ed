/*
 * Single-method callback interface that is handed one int id per notification.
 */
package com.lanvino.common.controller.contact.local.favorites;

public interface FavoriteChangedListener
{
	void onFavoriteChanged(int aId);
}
