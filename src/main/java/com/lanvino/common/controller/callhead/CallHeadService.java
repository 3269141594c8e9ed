package com.lanvino.common.controller.callhead;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.lanvino.common.customelements.internal.views.CallHead;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * A service providing UI for {@link CallHead} 
 * that are used in multitasking feature.
 * </p>
 *
 */
public class CallHeadService extends Service {

	private static final String TAG = CallHeadService.class.getSimpleName();
	
	/**
	 * The size of the head in dp
	 */
	public static final int HEAD_SIZE = 72;
	
	private ICallHeadCtrlActions mCallHeadC;
	private WindowManager mWindowManager;
	private Set<CallHead> mHeadImages;
	
	
	/**
	 * Set in onCreate and cleared in onDestroy; get() returns null whenever the service is not
	 * running, so callers check it.
	 */
	private static CallHeadService mThis;
	
	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}
	
	public static CallHeadService get() {
		return mThis;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mThis = this;

		// Window manager provides us with a proper way to
		// work with UI on top of other activities not bound
		// to them
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		mHeadImages = new HashSet<CallHead>();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mThis = null;
		for ( CallHead headImage : new HashSet<CallHead>(mHeadImages) ) {
			removeViewWithoutCrashing(mHeadImages, mWindowManager, headImage);
		}
		mHeadImages.clear();
	}
	
	private Set<CallHead> createCallHeadImageSetFromCallHeads(Set<CallHeadData> callHeads) {
    	Set<CallHead> res = null;
    	
    	if ( callHeads == null ) {
    		res = new HashSet<CallHead>();
    	} else {
    		res = new HashSet<CallHead>();
        	for ( CallHeadData head : callHeads ) {
        		try {
        			res.add(new CallHead(this, head, mCallHeadC));
        		} catch (Exception e) {
        			Log.w(TAG, "Error while creating a CallHead ", e);
        		}
        	}
    	}

    	return res;
    }
	
	/**
	 * <p>
	 * Updates the call heads in the service. Retrieves the appropriate
	 * image from the {@link CallHeadData}.
	 * </p>
	 * 
	 * @param controller - The call head controller
	 * @param wrapper - Sets of new heads query
	 */
	public synchronized void update(ICallHeadCtrlActions controller, CallHeadsUpdateInfo wrapper) {
		Log.d(TAG, "update()");
		mCallHeadC = controller;
		
		final String imageName;
		// The fallback avatar resource differs between tablet and phone builds.
		if ( Utils.isTabletApp() ) {
			imageName = "contact_default_picture";
		} else {
			imageName = "default_avatar";
		}

		// Create CallHeadImage set from the data
		Set<CallHead> toAdd = createCallHeadImageSetFromCallHeads(wrapper.added);
		Set<CallHead> toDelete = createCallHeadImageSetFromCallHeads(wrapper.deleted);
		Set<CallHead> toUpdate = createCallHeadImageSetFromCallHeads(wrapper.same);
		boolean showHeads = wrapper.showHeads;

		// Each loader resends the same wrapper, so adds of heads already shown become updates and
		// deletes of heads not shown are dropped.
		removeMaliciousData(toAdd,toDelete, toUpdate);
		
		//Make sure the controller is set to all the heads.
		for ( CallHead headImage : mHeadImages ) {
			headImage.setController(mCallHeadC);
		}
		
		// Go through those heads that were deleted
		for ( CallHead headImage : toDelete ) {
			// Find reference
			// @TODO: Can be optimized/refactored
			CallHead imageRef = null;
			for ( CallHead trueImageRef : mHeadImages ) {
				// New CallHead objects are built on every call, so existing views are found by
				// hashCode rather than by reference.
				if ( headImage.hashCode() == trueImageRef.hashCode() ) {
					imageRef = trueImageRef;
					break;
				}
			}
			if ( imageRef == null ) {
				Log.e(TAG, "Did not find a head reference!");
				toAdd.add(headImage);
			} else {
				imageRef.setOnTouchListener(null);
				imageRef.setOnClickListener(null);
				imageRef.setHeadImage(null);
				imageRef.setVisibility(View.GONE);	// Make head invisible
				removeViewWithoutCrashing(mHeadImages, mWindowManager, imageRef);
			}
		}
		
		// Go through heads that are the same, need to update their images
		for ( CallHead headImage : toUpdate ) {
			// Find reference
			// @TODO: Can be optimized/refactored
			CallHead imageRef = null;
			for ( CallHead trueImageRef : mHeadImages ) {
				if ( headImage.hashCode() == trueImageRef.hashCode() ) {
					imageRef = trueImageRef;
					break;
				}
			}
			if ( imageRef == null ) {
				Log.e(TAG, "Did not find a head reference!");
				toAdd.add(headImage);
			} else {
				WindowManager.LayoutParams params = (WindowManager.LayoutParams) imageRef.getLayoutParams();
				
				// Positioned heads always have a nonzero x, e.g. 12 dp, so a zero x and y means
				// the view was never placed by this service.
				if ( params == null || (params.x == 0 && params.y == 0) ) {
					Log.e(TAG, "Something is wrong, params do not exist");
				} else {
					// Set head bitmap
					if ( imageRef.getHead().getImage() == null ) {
						Bitmap bitmap = Utils.getResourceBitmapDrawable(imageName).getBitmap();
						if ( bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0 ) {
							imageRef.setHeadImage(bitmap);
						}
					} else {
						imageRef.setHeadImage(imageRef.getHead().getImage());
					}
			
					imageRef.setVisibility(showHeads ? View.VISIBLE : View.GONE);

					// Set head transparency
					if (imageRef.getHead().getCallData().getOnHold() || imageRef.getHead().getCallData().getRemoteHold()) {
						// Calls on local or remote hold are drawn at 60% opacity.
						params.alpha = 0.6f;
					} else {
						params.alpha = 1.0f;
					}
					imageRef.setLayoutParams(params);
					imageRef.updateIcon();

					// Removing and re-adding the view makes the window manager apply the changed
					// params.
					removeViewWithoutCrashing(mHeadImages, mWindowManager, imageRef);
					addViewWithoutCrashing(mHeadImages, mWindowManager, imageRef, params);
				}
			}
		}
		
		// Go through those heads that were added
		for ( CallHead headImage : toAdd ) {
			Log.d(TAG, "Add head [" + headImage + "]");
			// Count is one-based. For density 2 the width is ceil(72 × 2) = 144 px, x = 24, y = 24
			// + 144 × count. The first head sits at y = 168.
			WindowManager.LayoutParams params = getLayoutParamsForImageView(mHeadImages.size()+1);
			Log.d(TAG, "Created head params [" + params.x + "," + params.y + "]. Size is " + params.width + "px");
			
			//Add listener for drag
			CallHeadTouchListener listener = new CallHeadTouchListener(mWindowManager, params);
			headImage.setOnTouchListener(listener);
			
			// Set head bitmap
			if ( headImage.getHead().getImage() == null ) {
				headImage.setHeadImage(Utils.getResourceBitmapDrawable(imageName).getBitmap());
			} else {
				headImage.setHeadImage(headImage.getHead().getImage());
			}
			headImage.setVisibility(showHeads ? View.VISIBLE : View.GONE);	// Make head visible/invisible
			
			// Set head transparency
			if (headImage.getHead().getCallData().getOnHold() || headImage.getHead().getCallData().getRemoteHold()) {
				params.alpha = 0.6f;
			} else {
				params.alpha = 1.0f;
			}
			headImage.setLayoutParams(params);
			addViewWithoutCrashing(mHeadImages, mWindowManager, headImage, params);
		}

    }
	
	private boolean addViewWithoutCrashing(Set<CallHead> heads, WindowManager manager, CallHead view, WindowManager.LayoutParams params) {
		boolean result;
		try {
			// Add view with the layout parameters
			manager.addView(view, params);
						
			//Add the view to the pool of created heads for further reference
			mHeadImages.add(view);
			result = true;
		} catch (Exception e) {
			Log.e(TAG, "Cannot add view " + view + " to the window manager", e);
			// On failure any partial attach is undone; the result then reports whether that
			// removal worked.
			result = removeViewWithoutCrashing(heads, manager, view);
		}
		return result;
	}

	private boolean removeViewWithoutCrashing(Set<CallHead> heads, WindowManager manager, CallHead view) {
		boolean result;
		try {
			manager.removeView(view);
			mHeadImages.remove(view);
			result = true;
		} catch (Exception e) {
			Log.e(TAG, "Cannot remove view " + view + " from the window manager", e);
			result = false;
		}
		return result;
	}

	private void removeMaliciousData(Set<CallHead> toAdd,
			Set<CallHead> toDelete, Set<CallHead> toUpdate) {
		
		Set<CallHead> removal = new HashSet<CallHead>();
		
		for (CallHead headImage : toAdd) {
			// Membership uses CallHead equals and hashCode, not identity.
			if(mHeadImages.contains(headImage)){
				removal.add(headImage);
				toUpdate.add(headImage);
			}
		}
		
		for (CallHead headImage : toDelete) {
			if(!mHeadImages.contains(headImage)){
				removal.add(headImage);
			}
		}
		
		for (CallHead headImage : removal) {
			toAdd.remove(headImage);
			toDelete.remove(headImage);
		}
		

		
	}

	/**
	 * <p>
	 * Gets parameters for the given view, placed at the top left
	 * of the screen, stacked below the previous heads. Padded a little bit.
	 * </p>
	 * 
	 * @return {@link WindowManager.LayoutParams}
	 */
	private WindowManager.LayoutParams getLayoutParamsForImageView(int count) {
		// Create parameters for the view.
				WindowManager.LayoutParams params = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,	//You may need FLAG_NOT_TOUCH_MODAL, FLAG_WATCH_OUTSIDE_TOUCH to prevent the screen from dimming (when in background) to the outside of the overlay.
				PixelFormat.TRANSLUCENT);
		// Anchor the head to the top start corner of the screen
		float density = getResources().getDisplayMetrics().density;
		params.gravity = Gravity.TOP | Gravity.START;
		params.width = (int) Math.ceil(HEAD_SIZE  * density);
		params.height = params.width;
		
		params.x = (int) ( 12 * density );
		// A count below 1 is treated as 1, so no head overlaps the top padding.
		params.y = (int) ( 12 * density + params.height * (count < 1 ? 1 : count) );
		
		return params;
	}

	/**
     * Trying to stop the service when the user has just
     * terminated the application. This should not be
     * that serious if some heads remain on the screen.
     */
    @SuppressLint("NewApi")
	public void killService() {
    	Log.d(TAG, "Stopping the service..");
    	// stopService from inside the service can return false; stopSelf is the fallback.
    	boolean stopped = stopService(new Intent(this, getClass()));
		if ( !stopped ) {
			stopSelf();
		}
		Log.d(TAG, "Service is" + (stopped ? "" : " not")  + " stopped.");
	}
}
