/*
 * Names the groups that EScreenList assigns screens to, each with a display name and a position
 * taken from its declaration order.
 */
package com.lanvino.voip.ui.v2.screens.utils;

import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.screens.IScreenSetEnum;

public enum EScreenSet implements IScreenSetEnum {
	
	DIALER("Dialer"),
	CONTACTS("Contacts"),
	CALL_LOG("CallLog"),
	IM("IM"),
    SETTINGS("Settings"),
	GENERAL("General");
	
	private String mName;
	
	private EScreenSet(String name) {
		mName = name;
	}

	@Override @NonNull
	public String getName() {
		return mName;
	}
	
	@Override
	public int getOrdinal() {
		// Delegates to ordinal(), so reordering the constants changes the value of every set after
		// the moved one.
		return ordinal();
	}
}
