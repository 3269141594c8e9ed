/*
 * Connects the lower image controller to UI observers. Preview, circle, URI and permission calls
 * are forwarded to the image controller actions cached in the constructor, and its
 * permission-granted callback is re-sent to this class's observers. respondToIntent runs a
 * two-step photo flow. A gallery or camera result starts a crop through the lower controller, and
 * the crop result is decoded here and handed to observers as a Bitmap. When no crop app exists,
 * the lower controller's smaller image is sent instead. The observer registration made in the
 * constructor is undone in onUiCtrlShutDown.
 */
package com.lanvino.voip.uicontroller.image;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.image.IImageCtrlActions;
import com.lanvino.common.controller.image.IImageCtrlObserver;
import com.lanvino.common.controller.image.ImageController;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageUICtrl extends SpecUICtrl<IImageUICtrlObserver, IImageUICtrlActions, IImageUICtrlActions.EImageUIState>
	implements IUIBaseType.ImageInterface, IImageUICtrlActions, IImageCtrlObserver
{
	private static final String LOG_TAG = "ImageUICtrl";
	
    private UIController mUIController;
	private IRealCtrlBase<IControllerObserver, IController> mCtrl;

	/**
	 * Action side of the lower image controller, cached once in the constructor; every forwarding
	 * method goes through it.
	 */
	private IImageCtrlActions mImageCtrl;



	/**
	 * Caches the lower controller's actions and registers this object as its observer, so
	 * onPhotoPermissionGranted arrives here until onUiCtrlShutDown detaches it.
	 */
	public ImageUICtrl(UIController aUIController, IRealCtrlBase<IControllerObserver, IController> aCtrl)
	{
		mUIController = aUIController;
		mCtrl = aCtrl;
		mImageCtrl = mCtrl.getEvents().getImageCtrl().getEvents();
		mCtrl.getEvents().getImageCtrl().getObservable().attachObserver(this);
			
	}
	@Override
	public IImageUICtrlActions getUICtrlEvents()
	{
		return this;
	}
	
	@Override
	public Object[] getParams() {
		return null;
	}
	
	@Override
	public void onUiCtrlShutDown()
	{
		mCtrl.getEvents().getImageCtrl().getObservable().detachObserver(this);
	}
	
	@Override
	public Bitmap getFTImagePreview(String aImgPath, int aWidth)
	{
		return mImageCtrl.getFTImagePreview(aImgPath, aWidth);
	}
	
	@Override
	public String getFTImagePreviewPath(String aImgPath, int aWidth)
	{
		return mImageCtrl.getFTImagePreviewPath(aImgPath, aWidth);
	}
	
	@Override
	public void respondToIntent(final MainActivity mainActivity, int requestCode, int resultCode, Intent data) {
		Log.d(LOG_TAG, "respondToIntent, requestCode=" + requestCode + " resultCode=" + resultCode);
		// Request codes not matched below are ignored; the data Intent is read only on the gallery
		// path with RESULT_OK.
		switch (requestCode) 
		{
			case ImageController.GET_CONTACT_PHOTO_GALLERY:
			{
				if (resultCode == Activity.RESULT_OK)
				{
					// A picked image from the gallery: its URI is stored before cropping so the crop call or
					// the fallback can read it.
					Uri uri = data.getData();
					mImageCtrl.setImageCaptureUri(uri);
					// Gallery picks pass the Intent's clip data to the crop call, while the camera
					// path passes null instead.
					ImageController.CropResult cropResult = mImageCtrl.callCropApplication(mainActivity, data.getClipData());
					// With no crop app, the smaller image is sent at once and resources are
					// released; other crop results release nothing here.
					if (cropResult == ImageController.CropResult.NoCropApp)
					{
						fireOnContactImageSelected(mImageCtrl.getSmallerImage());	
						mImageCtrl.clearResources();
					}else if (cropResult == ImageController.CropResult.NeedGphotosPermission)
					{
						// A result asking for the photos permission is not expected on this path
						// and stops with a RuntimeException.
						throw new RuntimeException("respondToIntent - unexpected case, need permission " + "com.google.android.apps.photos.permission.GOOGLE_PHOTOS");
					}
				}
				else
				{
					// A cancelled or failed pick releases whatever the lower controller holds.
					mImageCtrl.clearResources();
				}
				
				break;
			}
			
			case ImageController.GET_CONTACT_PHOTO_CAMERA:
			{
				if (resultCode == Activity.RESULT_OK)
				{
					// The camera result takes no URI from data and passes null clip data.
					ImageController.CropResult cropResult = mImageCtrl.callCropApplication(mainActivity, null);
					if (ImageController.CropResult.NoCropApp == cropResult)
					{
						fireOnContactImageSelected(mImageCtrl.getSmallerImage());	
						mImageCtrl.clearResources();
					}
				}
				else
				{
					mImageCtrl.clearResources();
				}
				break;
			}
			case ImageController.GET_CONTACT_PHOTO_CROP:
			{
				if (resultCode == Activity.RESULT_OK)
				{
					try 
					{
						// getCropImageCaptureUri(true) gives the cropped output; the same true
						// flag is passed to clearCropResources below.
						InputStream imstream = mUIController.getContext().getContentResolver().openInputStream(mImageCtrl.getCropImageCaptureUri(true));

						BitmapFactory.Options options = new BitmapFactory.Options();
						// decodeStream returns null for data it cannot decode, and then observers
						// are told nothing.
						final Bitmap photo = BitmapFactory.decodeStream(imstream, null, options);
						
						if (photo != null) 
						{
							// Observers are notified 700 ms later on the main thread, after the
							// clear calls below have run; the runnable keeps its own reference to
							// the decoded bitmap.
							Threading.executeOnMainThreadDelayed(new Runnable(){
								@Override
								public void run()
								{
									fireOnContactImageSelected(photo);
								}
							}, 700);
						}
						if (imstream != null)
							imstream.close();
					} catch (FileNotFoundException e) {
						// A missing crop output is only logged; no observer is told, and resources
						// are still cleared below.
						Log.e(LOG_TAG, "Unexpected case: image not found ");
					} catch (IOException e) {
						Log.e(LOG_TAG, "Could not close the cropped image: " + e.getMessage());
					}
				}
				// Runs for every crop result, success or failure, before the delayed notification
				// fires.
				mImageCtrl.clearCropResources(true);
				mImageCtrl.clearResources();
				break;
			}
		}
		
		
	}
	
	
	@Override
	public Bitmap cropToCircle(Bitmap bitmap)
	{
		return mImageCtrl.cropToCircle(bitmap);
	}
	@Override
	public Bitmap getTransparentCircle()
	{
		// The circle size is the list item height dimension, in pixels.
		float size = mUIController.getContext().getResources().getDimension(R.dimen.listItemHeight); 
		// The theme is null when the UI controller has no main activity, and it is passed on as
		// null.
		Resources.Theme theme = mUIController.getMainActivity() != null ? mUIController.getMainActivity().getTheme() : null;
		return mImageCtrl.getTransparentCircle(size, theme);	
	}
	
	@Override
	public Uri getImageCaptureUri()
	{
		return mImageCtrl.getImageCaptureUri();
	}
	
	@Override
	public void requestPhotoPermission(Activity activity, short method)
	{
		mImageCtrl.requestPhotoPermission(activity, method);
	}
	
	//IImageCtrlObserver
	@Override
	public void onPhotoPermissionGranted(final short method)
	{
		// Forwards the lower controller's permission callback with the method value unchanged.
		fireOnPhotoPermissionGranted(method);
	}
	
	/**
	 * Wraps the bitmap in a notification action that the base class's notifyObserver delivers to
	 * observers.
	 */
	private void fireOnContactImageSelected(final Bitmap photo) {
		notifyObserver(new INotificationAction<IImageUICtrlObserver>() {
			@Override
			public void execute(IImageUICtrlObserver aObserver) {
				aObserver.onContactImageSelected(photo);
			}
		});
	}
	
	private void fireOnPhotoPermissionGranted(final short method) {
		notifyObserver(new INotificationAction<IImageUICtrlObserver>() {
			@Override
			public void execute(IImageUICtrlObserver aObserver) {
				aObserver.onPhotoPermissionGranted(method);
			}
		});
	}
}
