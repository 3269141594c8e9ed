package com.lanvino.voip.ui.contacts.base.interfaces;

/**
 * Told which phone number type the user picked: a type code, or 0 with a custom label.
 */
public interface ITypeChooseCallback {
	void onSubTypeChoosen(int aSubType, String aCustomLabel);
}
