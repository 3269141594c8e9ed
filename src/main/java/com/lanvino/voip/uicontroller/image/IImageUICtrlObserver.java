package com.lanvino.voip.uicontroller.image;

import android.graphics.Bitmap;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Told when a contact photo was picked, or the permission to get one was granted.
 */
public interface IImageUICtrlObserver extends IUICtrlObserver {

	void onContactImageSelected(Bitmap aPhoto);

	void onPhotoPermissionGranted(short aMethod);
}
