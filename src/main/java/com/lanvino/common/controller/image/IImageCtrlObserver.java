package com.lanvino.common.controller.image;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Told when the permission needed to take or pick a photo was granted.
 */
public interface IImageCtrlObserver extends IRealCtrlObserver {

	/** @param aMethod the way the photo is to be got (camera or gallery) */
	void onPhotoPermissionGranted(short aMethod);
}
