/*
 * Holds one directory entry: the name, id, first and last name and mobile are fixed when it is
 * built, the other fields are set later and default to "", and a photo can be borrowed from a
 * matching phone contact. loadPhotoBitmapOnDifferentThread starts a worker that tries the entry's
 * numbers in turn against the phone's contacts, and blocks the caller for up to two seconds.
 * getPhotoBitmap then returns whatever the worker stored, which can be set after that wait has
 * ended. Sorting compares names ignoring case, and getIndexLetter gives the letter the
 * alphabetical indexer files the entry under.
 */
package com.lanvino.common.controller.contact.ldap;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

/**
 * One entry found in the LDAP directory. The natural order is by name.
 */
public class LdapContactDataObject implements Comparable<LdapContactDataObject>, IndexedItem {

	private static final String LOG_TAG = "LdapContactDataObject";
	/**
	 * Bounds only the caller's wait in join; the worker is not stopped when the time runs out, so
	 * a photo it finds later still lands in mPhoto.
	 */
	private static final long PHOTO_LOAD_TIMEOUT_MS = 2000;

	private final String mName;
	private final int mId;
	private final String mFirstName;
	private final String mLastName;
	private final String mMobile;
	/**
	 * The optional fields start as "" rather than null, but the setters store exactly what they
	 * are given.
	 */
	private String mEmailAddress = "";
	private String mBusinessPhoneNumber = "";
	private String mHomePhoneNumber = "";
	private String mSoftphone = "";
	private String mJabber = "";
	private String mDepartment = "";
	private String mFax = "";
	private String mPager = "";
	private String mPrimaryContact = "";
	/**
	 * volatile because the loader thread writes it while callers on other threads read it.
	 */
	private volatile Bitmap mPhoto;

	/**
	 * The name may stay null, which compareTo allows for; the first name, last name and mobile are
	 * stored as "" instead of null.
	 */
	public LdapContactDataObject(String aName, int aId, String aFirstName, String aLastName, String aMobile) {
		mName = aName;
		mId = aId;
		mFirstName = aFirstName == null ? "" : aFirstName;
		mLastName = aLastName == null ? "" : aLastName;
		mMobile = aMobile == null ? "" : aMobile;
	}

	public String getName() {
		return mName;
	}

	public int getId() {
		return mId;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public String getMobile() {
		return mMobile;
	}

	public String getEmailAddress() {
		return mEmailAddress;
	}

	public void setEmailAddress(String aEmailAddress) {
		mEmailAddress = aEmailAddress;
	}

	public String getBusinessPhoneNumber() {
		return mBusinessPhoneNumber;
	}

	public void setBusinessPhoneNumber(String aBusinessPhoneNumber) {
		mBusinessPhoneNumber = aBusinessPhoneNumber;
	}

	public String getHomePhoneNumber() {
		return mHomePhoneNumber;
	}

	public void setHomePhoneNumber(String aHomePhoneNumber) {
		mHomePhoneNumber = aHomePhoneNumber;
	}

	public String getSoftphone() {
		return mSoftphone;
	}

	public void setSoftphone(String aSoftphone) {
		mSoftphone = aSoftphone;
	}

	public String getJabber() {
		return mJabber;
	}

	public void setJabber(String aJabber) {
		mJabber = aJabber;
	}

	public String getDepartment() {
		return mDepartment;
	}

	public void setDepartment(String aDepartment) {
		mDepartment = aDepartment;
	}

	public String getFax() {
		return mFax;
	}

	public String getPager() {
		return mPager;
	}

	/** The SIP address to reach the entry at first; empty when the directory gives none. */
	public String getPrimaryContact() {
		return mPrimaryContact;
	}

	public Bitmap getPhotoBitmap() {
		return mPhoto;
	}

	/**
	 * Looks, on a worker thread, for a photo of the phone contact that has one of the entry's
	 * numbers, and waits a short time for it.
	 */
	public void loadPhotoBitmapOnDifferentThread() {
		// A photo that is already held stops a second lookup from starting.
		if (mPhoto != null)
			return;
		// The numbers are taken when the call is made and tried in this order: mobile, business,
		// home, softphone. The first phone contact found with a photo wins, and setter changes
		// made after the call do not affect this run.
		final String[] numbers = { mMobile, mBusinessPhoneNumber, mHomePhoneNumber, mSoftphone };
		Thread loader = new Thread(new Runnable() {
			@Override
			public void run() {
				for (String number : numbers) {
					if (TextUtils.isEmpty(number))
						continue;
					ContactData contact = Controllers.get().contacts.getContactByNumber(number);
					if (contact != null && contact.getPhoto() != null) {
						mPhoto = contact.getPhoto();
						return;
					}
				}
			}
		}, "LdapPhotoLoader");
		loader.start();
		try {
			// Returns early when the worker ends before PHOTO_LOAD_TIMEOUT_MS has passed.
			loader.join(PHOTO_LOAD_TIMEOUT_MS);
		}
		catch (InterruptedException e) {
			Log.w(LOG_TAG, "photo load interrupted");
			// Puts the interrupt flag back so the caller's own code still sees the interrupt.
			Thread.currentThread().interrupt();
		}
	}

	/** The first letter of the last name (with that display order) or else of the first name or name. */
	@Override
	public char getIndexLetter() {
		// When mDisplayOrder is 2 and there is a last name, the last name is used, so "smith"
		// gives 'S'. Otherwise the first name is used, and when that is empty too, the name.
		String text = Utils.mDisplayOrder == 2 && !TextUtils.isEmpty(mLastName) ? mLastName
				: (!TextUtils.isEmpty(mFirstName) ? mFirstName : mName);
		char letter = TextUtils.isEmpty(text) ? ' ' : text.charAt(0);
		// Letters are upper-cased, and anything else comes back unchanged: "42nd" gives '4', and
		// an empty text gives ' '.
		return Character.isLetter(letter) ? Character.toUpperCase(letter) : letter;
	}

	@Override
	public int compareTo(LdapContactDataObject aOther) {
		// A null name compares as "", so entries without a name sort first; "bob" against "Alice"
		// gives a positive result because case is ignored.
		String name = mName == null ? "" : mName;
		String other = aOther.mName == null ? "" : aOther.mName;
		return name.compareToIgnoreCase(other);
	}
}
