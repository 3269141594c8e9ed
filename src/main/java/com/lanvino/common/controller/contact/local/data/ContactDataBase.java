/*
 * Holds the fields shared by every contact record: contact id, raw contact id, display name, photo
 * bitmap and its flags, sort keys, group ids and favourite flag. Some fields are filled lazily
 * from ContactsController_new. An id of zero or less means no device contact, so raw id and photo
 * lookups run only when mId is positive. getPhoto loads synchronously and keeps the result.
 * getPhotoAsync queues the load on AsyncPhotoLoader. getCachedPhoto and getLargePhoto read the
 * controller's cache or a larger picture.
 */
package com.lanvino.common.controller.contact.local.data;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lanvino.common.controller.contact.local.ContactsController_new;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ContactDataBase implements IBaseContactData
{
	protected int mId;
	private int mRawContactId;
	protected String mDisplayName;
	private Bitmap mPhoto;
	/**
	 * Starts true so getPhotoAsync tries a load; AsyncPhotoLoader sets it false when the load
	 * returns no bitmap, and init does not reset it.
	 */
	protected boolean mHasPhoto = true;
	protected boolean mPhotoChanged = false;
	protected boolean mHasPhoneticName = false;
	protected String mSortKeyPrimary;
	protected String mSortKeyAlternative;
	protected List<Integer> mGroups;
	protected boolean mFavourite = false;
	
	protected void init(int id, int aRawId, String name, boolean favourite)
	{
		mId = id;
		mRawContactId = aRawId;
		mDisplayName = name;
		mPhoto = null;
		mSortKeyAlternative = null;
		mSortKeyPrimary = null;
		mGroups = new ArrayList<Integer>();
		mFavourite = favourite;
	}

	public int getId()
	{
		return mId;
	}

	public int getRawContactId()
	{
		// A raw id of zero or less is looked up once from a positive contact id and then kept,
		// e.g. mId 12 with mRawContactId 0 triggers the lookup.
		if (mRawContactId <= 0 && mId > 0)
		{
			mRawContactId = ContactsController_new.getRawContactIdFromContactId(mId);
		}
		
		return mRawContactId;
	}

	public void setId(int id)
	{
		mId = id;
	}

	public void setRawContactId(int aRawId)
	{
		mRawContactId = aRawId;
	}

	@Override
	public boolean containsNonEmptyDisplayName()
	{
		return !TextUtils.isEmpty(mDisplayName);
	}

	public String getDisplayName()
	{
		return mDisplayName;
	}

	public void setDisplayName(String name)
	{
		mDisplayName = name;
	}

	public boolean getHasPhoto()
	{
		return mHasPhoto;
	}

	public void setHasPhoto(boolean flag)
	{
		mHasPhoto = flag;
	}

	public Bitmap getPhoto()
	{
		// A null result is not remembered, so a contact without a photo is queried again on each
		// call.
		if (mPhoto == null && mId > 0)
		{
			mPhoto = ContactsController_new.loadSmallPictureForContactId(mId);
		}
		return mPhoto;
	}

	public void getPhotoAsync(ImageView iv)
	{
		// The tag is set first so AsyncPhotoLoader and its posted Runnable can skip a view whose
		// tag has since changed to another contact; when mHasPhoto is false the view's image is
		// left as it was.
		iv.setTag(mId);

		if (getHasPhoto())
		{
			if (mPhoto != null)
			{
				iv.setImageBitmap(mPhoto);
			}
			else if (mId > 0)
			{
				AsyncPhotoLoader.queueWork(new WeakReference<ImageView>(iv), new WeakReference<ContactDataBase>(this));
			}
		}
	}

	public Bitmap getCachedPhoto()
	{
		if (mId > 0)
		{
			// Overwrites mPhoto with whatever the cache returns, including null.
			mPhoto = ContactsController_new.getCachedPhoto(mId);
		}
		return mPhoto;
	}

	public Bitmap getLargePhoto()
	{
		Bitmap hiResPhoto = null;

		if (mId > 0)
		{
			hiResPhoto = ContactsController_new.loadLargePictureForContactId(mId);
		}
		// Falls back to the small photo when the id is not positive or no large picture is
		// returned.
		if (hiResPhoto == null)
		{
			hiResPhoto = getPhoto();
		}

		return hiResPhoto;
	}

	public void setPhoto(Bitmap aPhoto)
	{
		mPhoto = aPhoto;
	}

	public Uri getPhotoURI()
	{
		return Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mId), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	}

	public static Uri getPhotoURI(int aId)
	{
		return Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, aId), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	}

	public boolean isPhotoChanged()
	{
		return mPhotoChanged;
	}

	public void setPhotoChanged(boolean aPhotoChanged)
	{
		mPhotoChanged = aPhotoChanged;
	}

	public String getSortKeyPrimary()
	{
		return mSortKeyPrimary;
	}

	public void setSortKeyPrimary(String key)
	{
		mSortKeyPrimary = key;
	}

	public String getSortKeyAlternative()
	{
		return mSortKeyAlternative;
	}

	public void setSortKeyAlternative(String key)
	{
		mSortKeyAlternative = key;
	}

	public boolean getHasPhoneticName()
	{
		return mHasPhoneticName;
	}

	public void setHasPhoneticName(boolean flag)
	{
		mHasPhoneticName = flag;
	}

	public List<Integer> getGroups()
	{
		return mGroups;
	}

	public void setGroups(List<Integer> groups)
	{
		// Stores the caller's list itself, so later changes to it show through getGroups.
		this.mGroups = groups;
	}

	public boolean getFavourite()
	{
		return mFavourite;
	}

	public void setFavourite(boolean favourite)
	{
		mFavourite = favourite;
	}
}
