/*
 * Declares the image operations the UI layer can call, implemented by ImageUICtrl: file-transfer
 * previews, circle cropping, handling gallery, camera and crop results, and requesting photo
 * permission.
 */
package com.lanvino.voip.uicontroller.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.voip.ui.MainActivity;

public interface IImageUICtrlActions extends IUICtrlEvents {

	Bitmap getFTImagePreview(String aImgPath, int aWidth);
	String getFTImagePreviewPath(String aImgPath, int aWidth);
	
	Bitmap cropToCircle(Bitmap bitmap);
	Bitmap getTransparentCircle();
	
	
	Uri getImageCaptureUri();

	void respondToIntent(MainActivity mainActivity, int requestCode, int resultCode, Intent data);
	void requestPhotoPermission(Activity act, short method);
	
	
	public enum EImageUIState implements IUIStateEnum{}
	

}
