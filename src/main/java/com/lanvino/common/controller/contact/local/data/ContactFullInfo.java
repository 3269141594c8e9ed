package com.lanvino.common.controller.contact.local.data;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.common.controller.contact.local.ContactsController_new;
import com.lanvino.common.controller.contact.local.data.PhoneNumber.EPhoneNumberType;
import com.lanvino.common.controller.nabsync.NabSyncAccountUtil.ContactAccount;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This contact data object knows about native address book. Should have reference to internal DB and other controllers (like Presence)
 */
public class ContactFullInfo extends ContactData{
    
	public enum ContactFullInfoType{
		DEFAULT,
		GENBAND_FRIEND,
		GENBAND_DIRECTORY,
		LDAP
	}
    
    private final static String TAG = ContactFullInfo.class.getSimpleName(); 
    
    private String mRawKey;
    private boolean mBuddy;
    private String mDomain;
    private String mAccountId;
    private Presence mPresence;
    private String mNickName;
    private Context mContext;
    
    private ArrayList<PhoneNumber> mSoftphones;
    private ContactFullInfoType type = ContactFullInfoType.DEFAULT;
    
    /**
     * mId -1 marks an unsaved contact. The phone and softphone lists start empty, never null.
     */
    public ContactFullInfo() {
        mId = -1;
        mContext = Utils.getContext();
        mPresence = null;
        mAccountId = null;
        mSipAddress = null;
        mSoftphones = new ArrayList<PhoneNumber>();
        mPhones = new ArrayList<PhoneNumber>();
        mBuddy = false;
    }
    
    /**
     * Copies the given data, then overwrites extension, domain and account with the internal DB
     * values for the same id, and loads softphones from there too. A null argument leaves the
     * defaults.
     */
    public ContactFullInfo(ContactData data)
    {
        this();
        if (data != null)
        {
            mId = data.getId();
            this.setRawContactId(data.getRawContactId());
            mDisplayName = data.getDisplayName();
            mFirstName = data.getFirstName();
            mLastName = data.getLastName();
            mCompany = data.getCompany();
            setPhoto(data.getPhoto());
            mEmail = data.getEmail();
            mSipAddress = data.getSipAddress();
            mExtension = data.getExtension();
            mPhones = data.getPhones();
            // To make sure that those values are not empty - they are fetched from local db
            mExtension = ContactsDB.get().getExtensionForUser(mId);
            mDomain = ContactsDB.get().getDomainForUser(mId);
            mAccountId = ContactsDB.get().getAccountForUser(mId);
            // Fetch all softphones for this user from internal DB
            for (ContactDataPhoneNumberPair tSoftphone : ContactsDB.get().getAllSoftphonesForUser(mId)){
                mSoftphones.add(tSoftphone.phoneNumber);
            }
            setFavourite(data.getFavourite());
        }
        else
            Log.e(TAG, "aData is null");
    }
    
    public Presence getPresence() {
        return mPresence;
    }
    
    /**
     * Falls back to the presence account when none is set and caches it, so later calls keep that
     * value even if the presence changes.
     */
    public String getAccountId() {
        if (TextUtils.isEmpty(mAccountId) && mPresence != null){
            mAccountId = mPresence.getAccountId();
        }
        return mAccountId;
    }
    
    public ArrayList<PhoneNumber> getSoftphones(){
        return mSoftphones;
    }
    
    public int getSoftphonesCount(){
        return mSoftphones.size();
    }
    
    public void setAccount(String aAccountId){
        mAccountId = aAccountId;
    }
    
    public void setPresence(Presence aPresence) {
        mPresence = aPresence;
    }
    
    public void setDomain(String aDomain){
        mDomain = aDomain;
    }
    
    public String getDomain(){
        return mDomain;
    }
    
    public String getRawKey(){
        return mRawKey;
    }
    
    public void setRawKey(String aRawKey){
        mRawKey = aRawKey;
    }
    
    public String getNickname() {
        return mNickName;
    }
    
    public void setNickname(String aNickName) {
        mNickName = aNickName;
    }

    public ContactFullInfoType getType() {
        return type;
    }

    public void setType(ContactFullInfoType type) {
        this.type = type;
    }

    /***
     * Marker that says that this contact is buddy (has some buddy phone number), like for example eSoftphone
     * @param aBuddy
     */
    public void setBuddyContact(boolean aBuddy){
        mBuddy = aBuddy;
    }
    
    /**
     * Is this contact a buddy - has some buddy phone number, like for example eSoftphone.
     * @return
     */
    public boolean isBuddyContact(){
        return mBuddy;
    }
    
    /***
     * This method will return user's extension with domain (if extension is set) - ex. example@example.com
     * @return
     */
    public String getExtensionWithDomain(){
        String lsReturnString = mExtension;
        if (!TextUtils.isEmpty(mExtension) && !TextUtils.isEmpty(mDomain)){
            lsReturnString = String.format("%s@%s", mExtension, mDomain);
        }
        return lsReturnString;
    }
    
    /**
     * Replaces both lists. Only ePhoneNumber entries with a non-empty number are kept, and subtype
     * -999 routes an entry to softphones instead of phones. A null list throws
     * NullPointerException.
     */
    public void setPhones(ArrayList<PhoneNumber> aPhones){
        mPhones.clear();
        mSoftphones.clear();
        for (PhoneNumber tPhone : aPhones){
            if (tPhone.getMainType() == EPhoneNumberType.ePhoneNumber){
                if(!TextUtils.isEmpty(tPhone.getNumber())){
                    // Softphones are marked with a special subtype
                    if (tPhone.getSubType() == PhoneNumber.SOFTPHONE_CODE){
                        mSoftphones.add(tPhone); 
                    } else {
                        mPhones.add(tPhone);
                    }
                }
            }
        }
    }

	/**
	 * This method will save this user to system contacts and belonging phones and soft-phones to internal db.
	 * @return
	 */	
	public boolean saveContactData(ContactFullInfo contact){
		boolean result;
		// An id of 0 or below, including the constructor's -1, means the contact is not yet in
		// system contacts, so it is inserted. Otherwise the existing contact is updated. The check
		// uses this object's id, not the argument's.
		if (mId > 0)
			result = updateContactData(contact);
		else
			result = newContactData(contact);

		return result;
	}
	
	/**
	 * This will save/add favourite flag to the internal db
	 * @param aContact
	 */
	public void saveFavorite(ContactFullInfo aContact){
	     updateFavourite(aContact);
	}
	
	  public void saveFavourites(HashMap<Integer, Boolean> aFavourites){
	     updateFavourites(aFavourites);
	  }

	/**
	 * This just converts bitmap(photo) to byte array so it is accepted from the System
	 * @param bmp
	 * @return
	 */
	private byte[] getByteArray(Bitmap bmp) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 is ignored by the compressor.
		bmp.compress(CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	/**
	 * This will add a new user to system contacts
	 * @param contact
	 * @return
	 */
	private boolean newContactData(ContactFullInfo contact) {
		boolean result = true;
		// Perform INSERT
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// The raw contact insert must stay first in the batch: every data row below links to it
		// through a back-reference to index 0, which resolves to the new raw contact's id when the
		// batch is applied.
		int rawContactInsertIndex = operations.size();
		String accountType = null;
		String accountName = null;
		// With no contact account, type and name are inserted as null.
		ContactAccount contactAccount = ContactsController_new.getContactAccount();
		if( contactAccount != null ) {
			accountName = contactAccount.name;
			accountType = contactAccount.type;
			Log.d( TAG, "Contact will be added to account: " + accountName + ", type: " + accountType );
		}
		operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, accountType)
				.withValue(RawContacts.ACCOUNT_NAME, accountName)
				.withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED).build());
		operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, contact.getDisplayName())
				.withValue(StructuredName.FAMILY_NAME, contact.getLastName())
				.withValue(StructuredName.GIVEN_NAME, contact.getFirstName())
				.build());
		//Add company
	    if(!TextUtils.isEmpty(contact.getCompany())){
	      operations.add(ContentProviderOperation.newInsert(
	              ContactsContract.Data.CONTENT_URI)
	              .withValueBackReference(
	                      ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,
	                      rawContactInsertIndex)
	              .withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
	              .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.getCompany())
	              .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
	              .build());
      } 
		
		if (contact.isPhotoChanged() && contact.getPhoto() != null){
			operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Photo.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
					.withValue(Photo.PHOTO, getByteArray(contact.getPhoto()))
					.build());
		}
		
		if (!TextUtils.isEmpty(contact.getEmail())) {
			operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Email.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
					.withValue(Email.DATA, contact.getEmail()) 
					.withValue(Email.TYPE, Email.TYPE_HOME)
					.build());
		}
		
		// Save this as sip address data field - not separate phone number
		if (!TextUtils.isEmpty(contact.getSipAddress())) {
			// The SIP address is stored under a custom MIME type taken from the enum name, with
			// the value in Phone.NUMBER. The update path selects rows by the same MIME type, so
			// renaming the enum constant would orphan existing rows.
			operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(Data.MIMETYPE, EPhoneNumberType.eSipAddress.toString())
					.withValue(CommonDataKinds.Phone.NUMBER, contact.getSipAddress())
					.build());
		}
		
		for (PhoneNumber phone : contact.getPhones()) {
			// Ordinary phone number
			if (phone.getMainType() == EPhoneNumberType.ePhoneNumber){
				// Phone number of type OTHER
				if (phone.getSubType() == 0){
					operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
							.withValueBackReference( CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
							.withValue(Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
							.withValue(CommonDataKinds.Phone.NUMBER, phone.getNumber())
							.withValue(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_CUSTOM)
							.withValue(CommonDataKinds.Phone.LABEL, phone.getSubtypeLabel())
							.build());
				}
				// Any other subtype
				else {
					operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
							.withValueBackReference( CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex )
							.withValue(Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
							.withValue(CommonDataKinds.Phone.NUMBER, phone.getNumber())
							.withValue(CommonDataKinds.Phone.TYPE, phone.getSubType())
							.build());
				}
			}
		}

		Uri newContactUri = null;
		try {
			// execute
			ContentProviderResult[] results = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
			// The first result belongs to the raw contact insert. Its uri is a raw contact uri,
			// which is turned into the aggregate contact id.
			if (results != null && results.length > 0 && results[0] != null){
				//Get ID of new contact
				newContactUri = results[0].uri; 
				int newId = ContactsController_new.getContactIdFromRawContactId(mContext, newContactUri);
				if ( newId > 0 ){
					mId = newId;
					contact.setId(newId);
				}
				else {
					Log.e(TAG, "Invalid ID from Uri: " + newContactUri);
				}
				// Save all softphones
				saveSoftphones(contact);
				// Save extension
				saveExtension(contact);
			    Log.d(TAG, "URI added contact:" + newContactUri);
			}
			else
				Log.e(TAG, "Contact not added.");
		} catch (RemoteException e) {
			Log.e(TAG, "Error (1) adding contact.");
		} catch (OperationApplicationException e) {
			Log.e(TAG, "Error (2) adding contact.");
		}
		Log.d(TAG, "Contact added to system contacts.");
		// Success is judged only by having a new uri. Both caught exceptions leave it null, so
		// they report false.
		if (newContactUri == null){
			Log.e(TAG, "Error creating contact");
			result = false;
		}
		
		return result;
	}

	/**
	 * This will do all updates of CONTACT data in SystemContacts db
	 * @param contact
	 * @return
	 */
	private boolean updateContactData(ContactFullInfo contact){
		// Existing rows are matched by aggregate CONTACT_ID (mId), but new rows are inserted under
		// getRawContactId(). Both must be set and refer to the same contact before this runs.
		boolean lbReturnValue = false;
		Uri loUri = ContactsContract.Data.CONTENT_URI;
		ArrayList<ContentProviderOperation> loOperations = new ArrayList<ContentProviderOperation>();

		String lsWhere = null;
		String lsParams[] = null;
		
		// ==== Display name ==== //
		lsWhere = String.format("(%s = ?) and (%s = ?)", ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE);
		lsParams = new String[]{String.valueOf(mId), StructuredName.CONTENT_ITEM_TYPE};
		
		loOperations.add(
				ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
							.withSelection(lsWhere, lsParams)
							.withValue(StructuredName.DISPLAY_NAME, contact.getDisplayName())
							.withValue(StructuredName.FAMILY_NAME, contact.getLastName())
							.withValue(StructuredName.GIVEN_NAME, contact.getFirstName())
							.build());

		// ==== Name done ==== //		    

		// ==== Organization ==== //
		String lsOrganization = contact.getCompany();
		
		// Whether to insert, update or delete is decided from this object's own company, taken as
		// the stored value, against the new value from the argument. So this object must still
		// hold the values as they were before the edit.
		if (TextUtils.isEmpty(mCompany))
		{
			// Just add this organization
			if (!TextUtils.isEmpty(lsOrganization))
			{
				//Add new organization
				loOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				        .withValue(ContactsContract.Data.RAW_CONTACT_ID, getRawContactId())
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, lsOrganization)
						.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, "")
						.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
						.build());
			}
		}
		else {
			// Update or delete organization
			lsWhere = String.format("(%s = ?) and (%s = ?) and (%s = ?)", ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.TYPE);
			// Only the TYPE_WORK organization row is updated or deleted, which matches the type
			// this class always inserts.
			lsParams = new String[]{String.valueOf(mId), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.CommonDataKinds.Organization.TYPE_WORK)};
			
			if (TextUtils.isEmpty(lsOrganization))
			{
				// Delete existing organization
				loOperations.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
						.withSelection(lsWhere, lsParams).build());
			}
			else {
				// Update existing organization
				loOperations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
						.withSelection(lsWhere, lsParams)
						.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, lsOrganization)
						.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
						.build());
			}
		}
		
		// ==== Organization done ==== //
		
		// ==== Email ==== //
		String lsEmail = contact.getEmail();
		if (TextUtils.isEmpty(mEmail))
		{
			// Just add this email
			if (!TextUtils.isEmpty(lsEmail))
			{
				//Add new email
				loOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValue(ContactsContract.Data.RAW_CONTACT_ID, getRawContactId())
						.withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
						.withValue(Email.DATA, lsEmail)
						.withValue(Email.TYPE, CommonDataKinds.Email.TYPE_HOME)
						.build());
			}
		}
		else {
			// Update or delete current email
			lsWhere = String.format("(%s = ?) and (%s = ?) and (%s = ?)", ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE, Email.TYPE);
			// Only the TYPE_HOME email row is matched, which matches the type this class always
			// inserts.
			lsParams = new String[]{String.valueOf(mId), Email.CONTENT_ITEM_TYPE, String.valueOf(Email.TYPE_HOME)};
			
			if (TextUtils.isEmpty(lsEmail))
			{
				// Delete existing email
				loOperations.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
						.withSelection(lsWhere, lsParams).build());
			}
			else 
			{
				loOperations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
					.withSelection(lsWhere, lsParams)
					.withValue(Email.DATA, lsEmail)
					.withValue(Email.TYPE, CommonDataKinds.Email.TYPE_HOME)
					.build());
			}
		}
		
		// ==== Email done ==== //
		
		// ==== SIP Address ==== //
		
		String lsSipAddress = contact.getSipAddress();
		if (TextUtils.isEmpty(mSipAddress)){
			if (!TextUtils.isEmpty(lsSipAddress)){
				// Add new sip address
				loOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValue(ContactsContract.Data.RAW_CONTACT_ID, getRawContactId())
						.withValue(ContactsContract.Data.MIMETYPE, EPhoneNumberType.eSipAddress.toString())
						.withValue(Phone.NUMBER, lsSipAddress)
						.build());
			}
		}
		else {
			// Update or delete sip address
			lsWhere = String.format("(%s = ?) and (%s = ?)", ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE );
			lsParams = new String[]{String.valueOf(mId), EPhoneNumberType.eSipAddress.toString()};
			
			if (TextUtils.isEmpty(lsSipAddress))
			{
				// Delete existing sip address
				loOperations.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
						.withSelection(lsWhere, lsParams).build());
			}
			else 
			{
				loOperations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
					.withSelection(lsWhere, lsParams)
					.withValue(Phone.NUMBER, lsSipAddress)
					.build());
			}
		}
		
		// ==== SIP Address done ==== //
		
		// ==== Phone numbers ==== //
		
		// Get all phone numbers for this contact id
		lsWhere = String.format("(%s = ?) and (%s = ?)", ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE );
		lsParams = new String[]{String.valueOf(mId), CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
		// Projection for phone number rows
		String[] loColumns = new String[]{BaseColumns._ID};
		Cursor loPhones = mContext.getContentResolver().query(loUri, loColumns, lsWhere, lsParams, null);
		int liIdColumn = loPhones.getColumnIndex(BaseColumns._ID);
		
		lsWhere = String.format("%s = ?", BaseColumns._ID);
		// These deletes are queued ahead of the inserts below, and the batch applies operations in
		// order. Only rows that existed when the query ran are removed, never the new ones.
		while (loPhones.moveToNext()){
			// First delete all current phone numbers - so we won't have any duplicate numbers
			lsParams = new String[]{String.valueOf(loPhones.getInt(liIdColumn))};
			loOperations.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
					.withSelection(lsWhere, lsParams).build());
		}
		loPhones.close();
		// Now just insert all phone numbers from contact
		for (PhoneNumber tPhoneNumber : contact.getPhones()){
			if (tPhoneNumber.getMainType() == EPhoneNumberType.ePhoneNumber){
				// Be sure that this phone number is not empty
				if (!TextUtils.isEmpty(tPhoneNumber.getNumber())){
					if (tPhoneNumber.getSubType() == 0){
						loOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
								.withValue(ContactsContract.Data.RAW_CONTACT_ID, getRawContactId())
								.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
								.withValue(Phone.NUMBER, tPhoneNumber.getNumber())
								.withValue(Phone.TYPE, Phone.TYPE_CUSTOM)
								.withValue(Phone.LABEL, tPhoneNumber.getSubtypeLabel())
								.build());
					}
					else {
						loOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
								.withValue(ContactsContract.Data.RAW_CONTACT_ID, getRawContactId())
								.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
								.withValue(Phone.NUMBER, tPhoneNumber.getNumber())
								.withValue(Phone.TYPE, tPhoneNumber.getSubType())
								.build());
					}
				}
			}
		}
		
		// ==== Phones number done ==== //
		
		// ==== Image ==== //
		
		if (contact.isPhotoChanged()) {
			Bitmap image;
			if (contact.getHasPhoto()){
				image = contact.getPhoto();
			} else {
				image = null;
			}
			// Delete current image
			lsWhere = String.format("(%s = ?) and (%s = ?)", ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE);
			lsParams = new String[]{ String.valueOf(mId), Photo.CONTENT_ITEM_TYPE };
			loOperations.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
					.withSelection(lsWhere, lsParams).build());

			// Insert new image only if one is set as parameter.
			if ( image != null ){
				loOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValue(ContactsContract.Data.RAW_CONTACT_ID, getRawContactId())
					.withValue(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
					.withValue(Photo.PHOTO, getByteArray(image))
					.build());
			}
		} 
		
		// ==== Image done ==== //
		
		try {
			// Softphones and extension are written to the internal DB only if the system batch
			// succeeded. Any of the caught exceptions skips them and returns false.
			mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, loOperations);
			
			// Update all softphones for this user in local db
			saveSoftphones(contact);
			
			// Update extension for this user
			saveExtension(contact);
			
			lbReturnValue = true;
			Log.d(TAG, "Contact updated");
		} catch (RemoteException e) {
			Log.e(TAG, "Error (1) adding contact.");
		} catch (OperationApplicationException e) {
			Log.e(TAG, "Error (2) adding contact.");
		}
		catch (SQLException e){
			Log.e(TAG, "", e);
		}

		// Logged on every path, including failures.
		Log.d(TAG, "Contact added to system contacts.");
		
		return lbReturnValue;
	}
	
	/**
	   * This will call DB method to update favorite
	   * @param aContact
	   */
	  private void updateFavourite(ContactFullInfo aContact) {
	    // Replaces the favourite flag for this object's id with the argument's flag by deleting
	    // and then inserting.
	    ContactsDB.get().deleteFavouriteForUser(mId);
	    ContactsDB.get().insertFavourite(mId, aContact.getFavourite());
	  }
	  /**
	   * This will call DB method to update favorites
	   * @param allFavourites
	   */
	  private void updateFavourites(HashMap<Integer, Boolean> allFavourites) 
	  {
	    // Keys are contact ids. Each entry's flag is replaced by deleting and then inserting.
	    for (int id:allFavourites.keySet()){
	      ContactsDB.get().deleteFavouriteForUser(id);
	      ContactsDB.get().insertFavourite(id, allFavourites.get(id));
	    }
	  }

	/**
	 * This should be called after the contact is saved.
	 * It will call DB method in order to save all soft-phones.
	 * @param aContact
	 */
	private void saveSoftphones(ContactFullInfo aContact) {
		// Delete ALL softphones of this user so our data is completely in sync with UI data
		ContactsDB.get().deleteAllSoftphonesForUser(mId);
		
		for (PhoneNumber tSoftphone : aContact.getSoftphones())
			if (!TextUtils.isEmpty(tSoftphone.getNumber())){
				ContactsDB.get().insertSoftphone(mId, tSoftphone.getNumber());
			}
	}
	
	/**
	 * This should be called after the contact is saved to save extension, domain & account
	 * @param aContact
	 */
	private void saveExtension(ContactFullInfo aContact){
		// An empty extension deletes the stored row, and with it the domain and account saved by
		// the insert below.
		if (TextUtils.isEmpty(aContact.getExtension())){
			ContactsDB.get().deleteExtension(mId);
		} else {
			ContactsDB.get().insertExtension(mId, aContact.getExtension(), aContact.getDomain(), aContact.getAccountId());
		}
	}
	
	/*
	 * Should check both softphones and phones numbers
	 * @see ContactData#getPhoneNumberData(java.lang.String)
	 */
	@Override
    public PhoneNumber getPhoneNumberData(String number) {
		// Lookup order: the base class's phones, then softphones by exact string equality, then
		// the SIP address. A SIP match returns a new PhoneNumber with subtype -888 that is not
		// stored in any list.
		PhoneNumber phone = super.getPhoneNumberData(number);
		// Try phones again and compare against softphone numbers
		if (phone == null){
			for (PhoneNumber softPhone : mSoftphones){
				if (softPhone.getNumber().equals(number)){
					return softPhone;
				}
			}
			// Try to find match on SIP address
			if (number.equals ( mSipAddress ))
			{
				phone = new PhoneNumber();
				phone.setMainType(EPhoneNumberType.eSipAddress);
				phone.setSubType(PhoneNumber.SIP_ADDRESS_CODE);
				phone.setNumber(number);
			}
		}
		
		return phone;
	}
    
    
}
