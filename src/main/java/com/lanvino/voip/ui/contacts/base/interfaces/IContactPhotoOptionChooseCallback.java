package com.lanvino.voip.ui.contacts.base.interfaces;

import com.lanvino.voip.ui.contacts.helpers.PhotoChooseType;

/**
 * Told which contact photo option (take, pick, remove...) the user picked.
 */
public interface IContactPhotoOptionChooseCallback {
	void onContactPhotoOptionChoosen(PhotoChooseType aOption);
}
