package com.lanvino.common.controller.callhead;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;

/**
 * <p>
 * A class provided to load head images while not blocking UI thread.
 * </p><p>
 * Relies on {@link AsyncTask} for backgrounds-threading
 * </p>
 *
 */
public class CallHeadImageLoader extends AsyncTask<Void, Void, Void>{

	private static final String LOG_TAG = CallHeadImageLoader.class.getSimpleName();
	
	private ICallHeadCtrlActions mCallHeadC;
	private IContactsCtrlEvents mContactsC;
	private ISettingsCtrlActions mSettingsC;
	private Handler mHandler;
	
	/**
	 * Keep reference to the CallHeadData that we are getting 
	 * image for, we will be modifying it without breaking
	 * <b>hashCode</b> and <b>equals</b>.
	 */
	private CallHeadData mHead;
	
	/**
	 * Update info passed to the service before and after
	 * the image has been loaded.
	 */
	private CallHeadsUpdateInfo mWrapper;

	/**
	 * Assigns the head that will be updated, and the wrapper
	 * for the other heads so we can update top images
	 * 
	 * @param head - The head we updating image for
	 * @param wrapper - The wrapper for the other heads
	 * @param controller - The controller
	 * @param controllerHandler - Handler we will need to update the service
	 */
	public CallHeadImageLoader(CallHeadData head, CallHeadsUpdateInfo wrapper, IController controller, Handler controllerHandler) {
		mHead = head;
		mHandler = controllerHandler;
		mWrapper = wrapper;
		
		mCallHeadC = controller.getCallHeadCtrl().getEvents();
		mContactsC = controller.getContactsCtrl().getEvents();
		mSettingsC = controller.getSettingsCtrl().getEvents();
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Posting before the load shows the heads at once with the default image. onPostExecute
		// posts again once the image is set.
		updateService();
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Only need to get the contact image if we have permission to get the contacts
		if ( PermissionHandler.checkPermission(Utils.getContext(), "android.permission.READ_CONTACTS") ) {
			ContactFullInfo contact = getContact(mHead.getCallData());
			if ( contact == null ) {
				// An empty contact, not null, lets getImage still fall through to the call's own
				// photos.
				contact = new ContactFullInfo();	// Null checks
			}
			
			// Not enough memory to load picture for the call head
			Bitmap image = null;
			try { 
				image = getImage(contact, mHead.getCallData());
			} catch (OutOfMemoryError e) {
				Log.e(LOG_TAG, "Out of memory! ", e);
			}
			// Sets the image on the shared head, which the wrapper reaches the service through.
			// Without READ_CONTACTS the image is left as it was.
			mHead.setImage(image);
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);
		updateService();
	}
	
	private void updateService() {
		// Service updates always run on the handler passed in, never on the background thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (CallHeadService.get() != null) {
					CallHeadService.get().update(mCallHeadC, mWrapper);
				}
			}
		});
	}
	
	/**
	 * <p>
	 * Looks up the contact matching the remote party of the call,
	 * first by number only, then by number and remote domain.
	 * </p>
	 * 
	 * @param call - Call for which we are looking up the contact
	 * @return {@link ContactFullInfo} of the found contact or NULL
	 */
	private ContactFullInfo getContact(CallData call) {
		ContactFullInfo contact = null;
        int id = -1;

        // Get clean number and create contact
        String numberOnly = Utils.getPartBeforeAtSign(Validator.sanitizeNumber(call.getRemoteUri()));
        // The "sip:" scheme is stripped so the number matches stored contact numbers.
        if(numberOnly.startsWith("sip:"))
        	numberOnly = numberOnly.replaceFirst("sip:", "");
        
        id = mContactsC.getContactID(numberOnly);
        
        if (id == -1 ) id = mContactsC.getContactID(numberOnly + "@" + call.getRemoteDomain());
        
        if (id > -1) contact = new ContactFullInfo(mContactsC.getContactById(id));
        
        return contact;
	}
	
	/**
	 * <p>
	 * Retrieves the photo for the given contact. Also, if the contact doesn't have a photo
	 * then try to get it from the call.
	 * </p>
	 * 
	 * @param aContact - Contact for which we are retrieving the photo.
	 * @param aCall - Call for which we are retrieving the photo.
	 * @return {@link Bitmap} representing the image of the user or NULL
	 * @throws OutOfMemoryError if not enough memory is around to load the pciture
	 */
	private Bitmap getImage(ContactFullInfo aContact, CallData aCall) throws OutOfMemoryError {
		Bitmap res = null;
		if(aContact == null || aCall == null) {
			return res;
		}
		
		// With ContactImage off no photo is used and the service falls back to the default avatar.
		if(mSettingsC.getBool(ESetting.ContactImage)) {
			res = aContact.getLargePhoto();
			// Then check cached photo, then the contact photo.
			if ( res == null ) {
				res = aContact.getCachedPhoto();
				if ( res == null && aContact.getHasPhoto() ) {
					res = aContact.getPhoto();
				}
			}
			
			// Check the RemotePhoto of the call.
			if ( res == null && aCall.getRemotePhoto() != null ) {
				res = aCall.getRemotePhoto();
			}
			// Otherwise, check the local photo of the call.
			else if ( res == null && aCall.getPhoto() != null) {
				res = aCall.getPhoto();
			}
		}
		
		return res;
	}
}
