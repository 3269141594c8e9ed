package com.lanvino.voip.ui.settings.preferences.core;

/**
 * Told when the button of a button preference is clicked, with the preference's key.
 */
public interface IButtonPreferenceListener {
	void onButtonPreferenceClick(String aKey);
}
