package com.lanvino.common.uiframework.screens;

import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Gives a UiManager the menu shown with every screen's own menu, and handles its items.
 */
public interface IDefaultMenuProvider {
	@MenuRes
	int getMenuId();

	/**
	 * May only remove or hide items of the menu.
	 */
	void updateMenuItems(@NonNull Menu menu, @Nullable String menuUpdateKey);

	boolean onMenuItemClick(MenuItem item);
}
