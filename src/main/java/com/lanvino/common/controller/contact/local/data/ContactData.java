/*
 * Holds one contact's detailed fields on top of ContactDataBase's id, raw id, display name, photo
 * and sort data: names, company, lookup URI, primary number, extension, SIP address, email, a
 * phone list and a favourite flag. Every constructor funnels through init, which clears the number
 * fields and creates a fresh empty phone list, so mPhones is non-null after construction. The
 * display-name methods pick the first non-empty source in a fixed priority order. Number lookups
 * match by exact string equality.
 */
package com.lanvino.common.controller.contact.local.data;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class ContactData extends ContactDataBase implements IContactData
{
	protected String mFirstName;
	protected String mLastName;
	protected String mCompany;
	protected Uri mLookupUri;
	protected String mPrimaryNumber;
	protected String mExtension;
	protected String mSipAddress;
	protected String mEmail;
	protected ArrayList<PhoneNumber> mPhones;
	protected boolean mFavourite = false;
	
	public ContactData()
	{
		// Id and raw id of -1 mean no device contact: ContactDataBase only looks up a raw id or
		// photo when the id is above zero.
		init(-1, -1, null, false);
	}
	
	public ContactData(int id, int aRawId, String name)
	{
		init(id, aRawId, name, false);
	}

	public ContactData(ContactDataBase baseData)
	{
		// Copies id, raw id, name and favourite only; photo, sort keys and groups start reset.
		// getRawContactId may query the controller if the base has no raw id but a positive id.
		init(baseData.getId(), baseData.getRawContactId(), baseData.getDisplayName(), baseData.getFavourite());
	}

	protected void init(int id, int aRawId, String name, boolean favourite)
	{
		// super.init resets id, raw id, name, photo, sort keys, groups and favourite; first and
		// last name, company and lookup URI are left untouched here.
		super.init(id, aRawId, name, favourite);
		mPrimaryNumber = null;
		mExtension = null;
		mSipAddress = null;
		mEmail = null;

		mPhones = new ArrayList<PhoneNumber>();
	}

	/**
	 * Copies only id, raw id and first name; every other field keeps this object's current value.
	 */
	public void clone(ContactData cd)
	{
		setId(cd.getId());
		setRawContactId(cd.getRawContactId());
		setFirstName("" + cd.getFirstName());
	}
	
	public String getFirstName()
	{
		return mFirstName;
	}

	public void setFirstName(String name)
	{
		mFirstName = name;
	}

	public void setCompany(String aCompany)
	{
		mCompany = aCompany;
	}

	public String getCompany()
	{
		return mCompany;
	}

	@Override
	public String getLastName()
	{
		return mLastName;
	}

	public Uri getLookupUri()
	{
		return mLookupUri;
	}

	public void setLookupUri(Uri uri)
	{
		mLookupUri = uri;
	}

	public void setLastName(String name)
	{
		mLastName = name;
	}
	
	@Override
	public boolean containsPrimaryNumber()
	{
		// True for any non-null value, even an empty string, unlike containsNonEmptyPrimaryNumber.
		return mPrimaryNumber != null;
	}
	
	@Override
	public boolean containsNonEmptyPrimaryNumber()
	{
		return PhoneNumber.isNonEmptyNumber(mPrimaryNumber);
	}

	@Override
	public String getPrimaryNumber()
	{
		return mPrimaryNumber;
	}

	public void setPrimaryNumber(String number)
	{
		mPrimaryNumber = number;
	}


	public boolean containsExtension()
	{
		// Uses TextUtils.isEmpty, so an empty string counts as no extension.
		return !TextUtils.isEmpty(mExtension);
	}

	public boolean containsNonEmptyExtension()
	{
		return PhoneNumber.isNonEmptyNumber(mExtension);
	}
		
	public String getExtension()
	{
		return mExtension;
	}

	public void setExtension(String extension)
	{
		mExtension = extension;
	}

	public void setSipAddress(String aSipAddress)
	{
		mSipAddress = aSipAddress;
	}
	
	public String getSipAddress()
	{
		return mSipAddress;
	}

	public void setEmail(String aEmail)
	{
		mEmail = aEmail;
	}

	public String getEmail()
	{
		return mEmail;
	}

	public ArrayList<PhoneNumber> getPhones()
	{
		return mPhones;
	}

	public int getPhoneCount()
	{
		return mPhones.size();
	}

	public final PhoneNumber getPhone(int index)
	{
		// An index outside 0..getPhoneCount()-1 throws IndexOutOfBoundsException from ArrayList.
		return mPhones.get(index);
	}

	public void clearPhones()
	{
		mPhones.clear();
	}

	public void addPhone(PhoneNumber phone)
	{
		mPhones.add(phone);
	}

	public void addPhone(PhoneNumber.EPhoneNumberType aType, int aSubType, String subtypeLabel, String number, boolean isExtension, Long dataId)
	{
		// The PhoneNumber constructor takes number and isExtension before subtypeLabel, so the
		// arguments are passed in a different order than this method receives them.
		mPhones.add(new PhoneNumber(aType, aSubType, number, isExtension, subtypeLabel, dataId));
	}
	
	protected int findNumber(String number)
	{
		// An empty string returns -1 without scanning. Otherwise the result is the index of the
		// first phone whose number equals it, e.g. phones "100","200" and "200" give 1.
		if (number.length() == 0)
		{
			return -1;
		}
		int i = 0;
		for (PhoneNumber pn : mPhones)
		{
			String num = pn.getNumber();
			if (number.equals(num))
				return i;
			i++;
		}
		return -1;
	}
	
	public boolean containsNumber(String number)
	{
		return findNumber(number) != -1;
	}


	@Override
	public boolean containsNonEmptyAnyNumber()
	{
		// Only the phone list is checked; the primary number and extension fields are not. An
		// empty list gives false.
		for(PhoneNumber pn : mPhones)
		{
			if (pn.containsNonEmptyNumber())
			{
				return true;
			}
		}
		
		return false;
	}
	
	
	@Override
	public boolean isValid()
	{
		// A contact with only a primary number or extension and no name or listed phones is not
		// valid.
		return containsNonEmptyDisplayName() || containsNonEmptyAnyNumber();
	}

	@Override
	public String getDisplayNameForUI()
	{
		// Priority is display name, primary number, extension, then the first listed phone; a null
		// result becomes "".
		String output = "";

		// 1. display name 
		if(containsNonEmptyDisplayName())
		{	
			output = mDisplayName;
		}
		// 2. primary
		else if(containsNonEmptyPrimaryNumber())
		{	
			output = mPrimaryNumber;
		}
		// 3. extension
		else if(containsNonEmptyExtension())
		{	
			output = mExtension;
		}
		// 4. one of other numbers
		else if(getPhoneCount() > 0)
		{	
			output = getPhone(0).getNumber();
		}

		if (output == null)
		{
			output = "";
		}

		// Strips one leading bar after trimming, e.g. " | 555 " becomes "555".
		if (output.trim().startsWith("|"))
		{
			output = output.trim().substring(1).trim();
		}

		return output;
	}

	public String getDisplayNameForAutocomplete()
	{
		// Unlike getDisplayNameForUI, company ranks second and email is used as a last resort
		// before "".
		return !TextUtils.isEmpty(mDisplayName) 		? mDisplayName 						// 1. there is display name
			: !TextUtils.isEmpty(mCompany) 				? mCompany							// 2. there is company name
			: PhoneNumber.isNonEmptyNumber(mPrimaryNumber)? mPrimaryNumber					// 3. there is primary number
			: PhoneNumber.isNonEmptyNumber(mExtension)	? mExtension						// 4. there is extension
			: mPhones.size() > 0						? mPhones.get(0).getNumber()		// 5. there is a phone number
			: !TextUtils.isEmpty(mEmail)				? mEmail							// 6. there is an email
			: "";
	}


	public int getDisplayNameForAutocompleteSource()
	{
		// Scores which branch of getDisplayNameForAutocomplete supplied the text: 40 name, 30
		// company, 20 any number, 10 email, 0 none. A contact with only company "Acme" scores 30.
		// A non-empty phone list counts even if its numbers are empty.
		return !TextUtils.isEmpty(mDisplayName) 											? 40		// 1. there is display name
				: !TextUtils.isEmpty(mCompany) 												? 30		// 2. there is company name
				: (PhoneNumber.isNonEmptyNumber(mPrimaryNumber) || PhoneNumber.isNonEmptyNumber(mExtension) || mPhones.size() > 0) ? 20		// 3, 4, 5. there is a number
				: !TextUtils.isEmpty(mEmail)																? 10		// 6. there is an email
				: 0;
	}

	public void update(ContactDataBase cdb)
	{
		// Skipping self-assignment; only id and display name are taken, while raw id, photo and
		// numbers stay as they were.
		if (this != cdb)
		{
			mId = cdb.mId;
			mDisplayName = cdb.mDisplayName;
		}
	}

	public PhoneNumber getPhoneNumberData(String number)
	{
		// Returns the first phone whose number equals the argument, or null when none matches.
		PhoneNumber matchingPhone = null;
		for (PhoneNumber phone : mPhones)
		{
			if (phone.getNumber().equals( number))
			{
				matchingPhone = phone;
				break;
			}
		}
		return matchingPhone;
	}
}
