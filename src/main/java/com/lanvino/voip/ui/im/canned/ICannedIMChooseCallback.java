package com.lanvino.voip.ui.im.canned;

/**
 * Told which canned message the user picked.
 */
public interface ICannedIMChooseCallback {
	void onCannedIMChosen(String message);
}
