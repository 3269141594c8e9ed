package com.lanvino.voip.ui.navigation.core;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import java.util.HashMap;

/**
 * One tab of a navigation control: its icon, notification text and icon, visibility and the
 * custom views of its button (view id to View visibility).
 */
public interface INavigationDescriptor {
	Drawable getIcon();

	Drawable getNotificationIcon();

	ViewGroup getTabLayout();

	String getNotification();

	HashMap<Integer, Integer> getCustomViews();

	boolean isVisible();
}
