/*
 * Holds a photo URL and bitmap pair for PabAvatarCache. The contact-based constructor copies the
 * contact's current URL and loaded bitmap at the time of the call, and leaves both null when the
 * contact is null.
 */
package com.lanvino.common.util.genband;

import android.graphics.Bitmap;

import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;

class PabAvatarInfo {
	private String mAvatarUrl;
	private Bitmap mAvatar;
	
	/**
	 * The bitmap stays null until setAvatar is called.
	 */
	public PabAvatarInfo(String avatarUrl) {
		this.mAvatarUrl = avatarUrl;
	}
	
	public PabAvatarInfo(GenbandContactDataObject gcdo) {
		if (gcdo != null) {
			this.mAvatarUrl = gcdo.getPhotoURL();
			this.mAvatar = gcdo.getLoadedPhotoBitmap();
		}
	}

	public String getAvatarUrl() {
		return mAvatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.mAvatarUrl = avatarUrl;
	}

	public Bitmap getAvatar() {
		return mAvatar;
	}

	public void setAvatar(Bitmap avatar) {
		this.mAvatar = avatar;
	}
}
