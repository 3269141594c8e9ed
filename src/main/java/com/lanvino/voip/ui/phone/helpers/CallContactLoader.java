/*
 * Looks up the caller of a call on a background thread and reports to a listener in stages:
 * contact, then avatar, then a display name with a count of other contacts sharing the number.
 * doInBackground stores each result in a field and then publishes the matching CallContactListener
 * code. onProgressUpdate reads that field and calls the listener, so each field must be written
 * before its code is published. getContact tries local contacts, then the Genband directory when
 * enabled, and getImage walks a chain of photo sources. If the run ends with no contact,
 * onPostExecute reports contact-not-found.
 */
package com.lanvino.voip.ui.phone.helpers;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.genband.GenbandUtils;
import com.lanvino.voip.R;

import java.util.List;

public class CallContactLoader extends AsyncTask<Void, Integer, Void> {

	private static final String LOG_TAG = CallContactLoader.class.getSimpleName();

	/**
	 * These result fields are written in doInBackground and read in onProgressUpdate, which
	 * AsyncTask runs on the main thread after each publishProgress.
	 */
	private CallData mCallData;
	private CallContactListener mListener;
	private ContactFullInfo mContactData;
	private Bitmap mAvatar;
	private String mMarkedDisplayName;

	public static interface CallContactListener {
		public static final int GIVE_UP = 0;
		public static final int CONTACT = 1;
		public static final int FORMATTED_DISPLAY_NAME = 2;
		public static final int AVATAR = 3;
		public static final int CONTACT_NOT_FOUND = 5;
		
		void onGiveUp(CallData call);
		void onContactFound(CallData call, ContactFullInfo contact);
		void onContactNameUpdated(CallData call, String contactName);
		void onAvatarLoaded(CallData call, Bitmap avatar);
		void onContactNotFound(CallData call);
	}
	
	public CallContactLoader(CallData callData, CallContactListener listener) {
		mCallData = callData;
		mListener = listener;
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		onProgressUpdate(new Integer[]{0});
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// This also fires after an early return from doInBackground, for example when the phone is
		// idle, because no contact was stored.
		if(mContactData == null)
			onProgressUpdate(new Integer[]{5});
	}

	@Override
	protected Void doInBackground(Void... params) {
	    
	    // On this early return nothing is published; only onPostExecute's not-found code can still
	    // reach the listener.
	    if( mListener == null || isCancelled() || Controllers.get().phone.getPhoneState() == IPhoneCtrlEvents.EPhoneState.eIdle )
		return null;
		        	        
		mContactData = getContact(mCallData);
		// CONTACT is published even when getContact returned null, so onContactFound must accept a
		// null contact.
		publishProgress(new Integer[] {CallContactListener.CONTACT});
		
		if (!isCancelled()) {
			try {
				// An OutOfMemoryError while loading leaves mAvatar null, and AVATAR is still
				// published with that null.
				mAvatar = getImage(mContactData, mCallData);
			} catch (OutOfMemoryError e) {
				Log.e(LOG_TAG, "Out of memory! ", e);
			}
			if (!isCancelled()) {
				publishProgress(new Integer[] {CallContactListener.AVATAR});
				if (!isCancelled()) {
					// The count includes the caller's own contact, so 3 contacts sharing the
					// number gives 2 and a suffix " (+ 2 <tInCallExtraContacts>)". Zero or fewer
					// adds no suffix.
					int contactsWithCallsNumber = Controllers.get().contacts.getNumberOfContactsByPhoneNumber(mCallData.getRemoteUser()) - 1;					
					
					mMarkedDisplayName = mCallData.getCallDisplayString(Controllers.get().settings.getBool(ESetting.ShowUriDomain));					
					if( contactsWithCallsNumber > 0 ){
						String plus = Controllers.get().base.getContext().getResources().getString(R.string.tInCallExtraContacts); 
						mMarkedDisplayName += " (+ "+ contactsWithCallsNumber + " " + plus + ")";
					}
					
					publishProgress(new Integer[] {CallContactListener.FORMATTED_DISPLAY_NAME});
				}
			}
		}
		return null;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// Codes arriving after cancellation, or with no listener, are dropped.
		if (values == null || values.length == 0 || values[0] == null || mListener == null || isCancelled()) 
			return;
		switch (values[0]) {
		case CallContactListener.CONTACT:
			mListener.onContactFound(mCallData, mContactData);
			break;
		case CallContactListener.AVATAR:
			mListener.onAvatarLoaded(mCallData, mAvatar);
			break;
		case CallContactListener.FORMATTED_DISPLAY_NAME:
			mListener.onContactNameUpdated(mCallData, mMarkedDisplayName);
			break;
		case CallContactListener.CONTACT_NOT_FOUND:
			mListener.onContactNotFound(mCallData);
			break;			
		// Any code not listed above, including 0 (GIVE_UP), ends in onGiveUp.
		default:
			mListener.onGiveUp(mCallData);
			break;
		}
		
	}
	
	private ContactFullInfo getContact(CallData call) {
		// For "sip:1234@host" the part before "@" is "sip:1234", and stripping the prefix leaves
		// "1234".
		String partBeforeAt = Utils.getPartBeforeAtSign(Validator.sanitizeNumber(call.getRemoteUri()));
		if(partBeforeAt.startsWith("sip:")){
		    partBeforeAt = partBeforeAt.replaceFirst("sip:", "");
		}
		ContactFullInfo data = null;
		int contactID = Controllers.get().contacts.getContactID(partBeforeAt);
		// -1 means no match on the bare user part, so the lookup is retried with the remote domain
		// appended.
		if(contactID == -1){
		    contactID = Controllers.get().contacts.getContactID(partBeforeAt + "@" + call.getRemoteDomain());
		}
		if( contactID > -1 ){
			data = new ContactFullInfo(Controllers.get().contacts.getContactById(contactID));
		} else {
			if (Controllers.get().settings.genbandEnabled()) {
				IGenbandContactCtrlEvents gCtrl = Controllers.get().genbandContact;
				List<GenbandContactDataObject> gcLst = gCtrl.getContactByAddress(call.getRemoteUserWithDomain(), call.getAccountNickname());
				// The Genband query tries user with domain first and falls back to the bare user;
				// only the first match is used.
				if(gcLst == null || gcLst.isEmpty()){
				   gcLst = gCtrl.getContactByAddress(call.getRemoteUser(), call.getAccountNickname());
				}
				if( gcLst != null && !gcLst.isEmpty() ){			
					data = GenbandContactDataConversion.getFriendsContactFullInfo(gcLst.get(0));					
				}
			}
		}
		return data;
	}

	private static String getPhotoUrlFromCallInfo(String sCallInfo) {
		String sPhotoUrl = null;
		if (sCallInfo != null) {
			int indexLeftAngleBracket = sCallInfo.indexOf("<");
			int indexRightAngleBracket = sCallInfo.indexOf(">");
			// Only the first "<" and first ">" are used, so "a<xyz>b" yields "xyz"; a ">" before
			// the "<" yields null.
			if (indexLeftAngleBracket > -1 && indexRightAngleBracket > -1
					&& indexRightAngleBracket > indexLeftAngleBracket) {
				sPhotoUrl = sCallInfo.substring(indexLeftAngleBracket + 1, indexRightAngleBracket);
			}
			else {
			    Log.d(LOG_TAG, "Something went wrong with parsing Call-Info : " + sCallInfo);
			}
		}
		return sPhotoUrl;
	}
	
	private Bitmap getImage(ContactFullInfo contact, CallData call) throws OutOfMemoryError {
		Bitmap image = null;
		//Check image
		if (call != null) {
			// With the ContactImage setting off, no source is tried and null is returned.
			if (Controllers.get().settings.getBool(ESetting.ContactImage)) {
				//high-res image first
				if (contact != null) {
					image = contact.getLargePhoto();
					if (image == null) {
						//cached photo
						image = contact.getCachedPhoto();
						//low-res (very low) image
						if (image == null) {
							if (contact.getHasPhoto()) {
								image = contact.getPhoto();
							}
						}
					}
				}
				//remote contact picture from call
				if (image == null && call.getRemotePhoto() != null) {
				    image = call.getRemotePhoto();
				}
				else if (image == null && call.getPhoto() != null) {
				    image = call.getPhoto();
				}
				//image referenced by the Call-Info header
				else if (image == null && call.getCallInfo() != null && !call.getCallInfo().equals("")) {
					String photoURL = getPhotoUrlFromCallInfo(call.getCallInfo());
					if (photoURL != null && !photoURL.equals(""))
					    image = GenbandUtils.getBitmapFromURLv2(photoURL); 
				}
			}
		}
		return image;
	}
}
