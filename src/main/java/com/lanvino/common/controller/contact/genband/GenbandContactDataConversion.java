/*
 * Converts contact records between the Genband data object and the app's other contact shapes:
 * ContactFullInfo, SIP and XMPP buddies, and Genbandsopi address book entries. All methods are
 * static and share no state beyond the log tag; most build a new target object and copy fields
 * across one at a time. The friend and directory converters both go through the private
 * getContactFullInfo and then set a type, which getDataObject(ContactFullInfo) reads back to
 * choose ePab or eGab. Buddy conversion picks an overload by runtime class, and the list converter
 * runs the single address book converter once per element.
 */
package com.lanvino.common.controller.contact.genband;

import android.graphics.Bitmap;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.Log;
import com.rendator.sdk.pb.Genbandsopi;

import java.util.ArrayList;
import java.util.List;

public class GenbandContactDataConversion {

	private static final String LOG_TAG = "GenbandCdConversion";
	
	/**
	 * Presence is copied only for buddies; a non-buddy friend keeps whatever presence a new
	 * ContactFullInfo starts with.
	 */
	public static ContactFullInfo getFriendsContactFullInfo(GenbandContactDataObject gcdo) {
		
		ContactFullInfo contactFullInfo = getContactFullInfo(gcdo);
		
		contactFullInfo.setType(ContactFullInfo.ContactFullInfoType.GENBAND_FRIEND);
		if(gcdo.isBuddy()) 
		{
			contactFullInfo.setPresence(gcdo.getPresence());
			contactFullInfo.setBuddyContact(true);
		}
		else
		{
			contactFullInfo.setBuddyContact(false);
		}
		return contactFullInfo;
	}
	
	public static ContactFullInfo getDirectoryContactFullInfo(GenbandContactDataObject genbandContactDataObject) {

		// A photo load is requested before conversion; getContactFullInfo then reads whatever
		// bitmap the object holds at that moment.
		genbandContactDataObject.loadPhotoBitmapOnDifferentThread(null);
		
		ContactFullInfo contactFullInfo = getContactFullInfo(genbandContactDataObject);
		
		contactFullInfo.setType(ContactFullInfo.ContactFullInfoType.GENBAND_DIRECTORY);
		
		return contactFullInfo; 
		
	}
	
	/**
	 * Shared core of both public ContactFullInfo converters; the caller sets the type afterwards.
	 */
	private static ContactFullInfo getContactFullInfo(GenbandContactDataObject gcdo) {
		ContactFullInfo cFullInfo = new ContactFullInfo();

		cFullInfo.setId(gcdo.getId());
		// The raw key and the nickname both come from the name.
		cFullInfo.setRawKey(gcdo.getName());

		// primary contact is kept as a softphone entry with sub type SOFTPHONE_CODE
		PhoneNumber lPhoneNumber = new PhoneNumber();
		lPhoneNumber.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
		lPhoneNumber.setSubType(PhoneNumber.SOFTPHONE_CODE);
		lPhoneNumber.setNumber(gcdo.getPrimaryContact());
		// The entry is added even when the primary contact is empty, so a round trip through
		// getDataObject(ContactFullInfo) can still find its SOFTPHONE_CODE entry.
		cFullInfo.getSoftphones().add(lPhoneNumber);
		
		
		String primaryContact = gcdo.getPrimaryContact();
		// Extension and domain are split out only for a non-empty primary contact; otherwise both
		// stay unset.
		if (!TextUtils.isEmpty(primaryContact)) {
			IImCtrlEvents.SplittedAddress loSplittedAddress = new IImCtrlEvents.SplittedAddress(primaryContact);
			cFullInfo.setExtension(loSplittedAddress.Address);
			cFullInfo.setDomain(loSplittedAddress.Domain);
		}

		cFullInfo.setNickname(gcdo.getName());
		cFullInfo.setAccount(gcdo.getAccountId());
		cFullInfo.setDisplayName(gcdo.getDisplayName());
		
		// Empty first or last names are skipped, leaving the ContactFullInfo defaults in place.
		if (!TextUtils.isEmpty(gcdo.getFirstName()))
			cFullInfo.setFirstName(gcdo.getFirstName());
		
		if (!TextUtils.isEmpty(gcdo.getLastName()))
			cFullInfo.setLastName(gcdo.getLastName());
		
		// Each non-empty number is stored under an Android Phone subtype, and
		// getDataObject(ContactFullInfo) switches on these same subtypes to map them back, so a
		// change to one mapping needs the same change there. Fax uses TYPE_FAX_HOME.
		if (!TextUtils.isEmpty(gcdo.getMobile()))
			cFullInfo.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber,
					Phone.TYPE_MOBILE,
					null, gcdo.getMobile(), false, null);
		
		if (!TextUtils.isEmpty(gcdo.getHomePhoneNumber()))
			cFullInfo.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber,
					Phone.TYPE_HOME,
					null, gcdo.getHomePhoneNumber(), false, null);
		
		if (!TextUtils.isEmpty(gcdo.getBusinessPhoneNumber()))
			cFullInfo.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber,
					Phone.TYPE_WORK,
					null, gcdo.getBusinessPhoneNumber(), false, null);

		if (!TextUtils.isEmpty(gcdo.getFax()))
			cFullInfo.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber,
					Phone.TYPE_FAX_HOME,
					null, gcdo.getFax(), false, null);

		if (!TextUtils.isEmpty(gcdo.getPager()))
			cFullInfo.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber,
					Phone.TYPE_PAGER, 
					null, gcdo.getPager(), false, null);
		
		cFullInfo.setEmail(gcdo.getEmailAddress());
		
		cFullInfo.setPhoto(gcdo.getPhotoBitmap(null));

		

		return cFullInfo;
	}
	
	public static GenbandContactDataObject getDataObject(ContactFullInfo contactFullInfo) {
		GenbandContactDataObject gcdo = new GenbandContactDataObject();
		
		// Any type other than friend or directory leaves the data object's type unset.
		if (contactFullInfo.getType() == ContactFullInfo.ContactFullInfoType.GENBAND_FRIEND)
			gcdo.setType(GenbandContactDataObject.ContactType.ePab);
		else  if (contactFullInfo.getType() == ContactFullInfo.ContactFullInfoType.GENBAND_DIRECTORY)
			gcdo.setType(GenbandContactDataObject.ContactType.eGab);
		
		// The id, display name and photo are not copied back into the data object.
		gcdo.setName(contactFullInfo.getNickname());
		gcdo.setAccountId(contactFullInfo.getAccountId());
		gcdo.setFirstName(contactFullInfo.getFirstName());
		gcdo.setLastName(contactFullInfo.getLastName());
		gcdo.setEmailAddress(contactFullInfo.getEmail());
		
		List<PhoneNumber> phoneNumbers = contactFullInfo.getPhones();
		// If several entries share a subtype, the last one wins; numbers with any other subtype
		// are dropped.
		for (PhoneNumber phoneNumber : phoneNumbers) {
			switch (phoneNumber.getSubType()) {
			case Phone.TYPE_HOME:
				gcdo.setHomePhoneNumber(phoneNumber.getNumber());
				break;
			case Phone.TYPE_MOBILE:
				gcdo.setMobile(phoneNumber.getNumber());
				break;
			case Phone.TYPE_WORK:
				gcdo.setBusinessPhoneNumber(phoneNumber.getNumber());
				break;
			case Phone.TYPE_FAX_HOME:
				gcdo.setFax(phoneNumber.getNumber());
				break;
			case Phone.TYPE_PAGER:
				gcdo.setPager(phoneNumber.getNumber());
				break;
			}
		}
		
		List<PhoneNumber> softphoneNumbers = contactFullInfo.getSoftphones();
		for (PhoneNumber phoneNumber : softphoneNumbers) {
			switch (phoneNumber.getSubType()) {
			// SOFTPHONE_CODE marks the primary contact entry written by getContactFullInfo; other softphone
			// subtypes are ignored.
			case PhoneNumber.SOFTPHONE_CODE:
				gcdo.setPrimaryContact(phoneNumber.getNumber());
				break;
			}
		}
		
		gcdo.setBuddy(contactFullInfo.isBuddyContact());
		gcdo.setPresence(contactFullInfo.getPresence());
		
		return gcdo;
	}
	
	public static GenbandContactDataObject getDataObject(Buddy buddy) {
		GenbandContactDataObject gcdo = new GenbandContactDataObject();
		// A null buddy, or a buddy that is neither SIP nor XMPP, yields an empty data object
		// rather than null.
		if (buddy == null) {
			return gcdo;
		}
		if (buddy instanceof SipBuddy)
			gcdo = getDataObject((SipBuddy) buddy);
		else if (buddy instanceof XmppBuddy) 
			gcdo = getDataObject((XmppBuddy) buddy);
		
		return gcdo;
	}
	
	public static GenbandContactDataObject getDataObject(SipBuddy sipBuddy) {
		GenbandContactDataObject gcdo = new GenbandContactDataObject();
		gcdo.setType(GenbandContactDataObject.ContactType.eSip);
		gcdo.setId(sipBuddy.getContactId());
		gcdo.setAccountId(sipBuddy.getAccount());
		gcdo.setBuddy(true);
		
		gcdo.setFirstName(sipBuddy.getFirstName());
		gcdo.setLastName(sipBuddy.getLastName());
		gcdo.setPrimaryContact(sipBuddy.getImAddress());
		
		Presence presence = sipBuddy.getPresence();
		// With no presence, a placeholder is built for the IM address on the buddy's account, with
		// eUnknown status and no subscription. An existing presence is marked as subscribed
		// instead. The object's subscribed flag follows the same choice.
		if (presence == null) {
			Account account = Controllers.get().accounts.getAccount(sipBuddy.getAccount());
				presence = new Presence(sipBuddy.getImAddress(), account);
				presence.setStatus(Presence.EPresenceStatus.eUnknown);
				presence.setSubscription(false);
				gcdo.setSubscribed(false);
		} else {
			presence.setSubscription(true);
			gcdo.setSubscribed(true);
		}
		
		gcdo.setPresence(presence);
		
		gcdo.setName(sipBuddy.getImAddress());
		
		// The photo is taken from the buddy's own presence, so the placeholder built above never
		// supplies an image.
		if (sipBuddy.getPresence() != null && sipBuddy.getPresence().getImage() != null)
			gcdo.setPhotoBitmap(sipBuddy.getPresence().getImage());
		
		return gcdo;
	}
	
	/**
	 * First and last names are not carried over. The photo is attached only when a presence exists
	 * to hold it.
	 */
	public static SipBuddy getSipBuddy(GenbandContactDataObject gcdo) {
		SipBuddy sipBuddy = new SipBuddy();
		sipBuddy.setContactId(gcdo.getId());
		sipBuddy.setAccount(gcdo.getAccountId());
		sipBuddy.setImAddress(gcdo.getPrimaryContact());
		sipBuddy.setDisplayName(gcdo.getDisplayName());
		
		sipBuddy.setPresence(gcdo.getPresence());
		
		if (gcdo.getPhotoBitmap(null) != null && sipBuddy.getPresence() != null)
			sipBuddy.getPresence().setImage(gcdo.getPhotoBitmap(null));
		
		return sipBuddy;
	}
	
	public static XmppBuddy getXmppBuddy(GenbandContactDataObject gcdo) {
		XmppBuddy xmppBuddy = new XmppBuddy();
		xmppBuddy.setAccount(gcdo.getAccountId());
		// This combined name is replaced below by the first name alone, so the last name never
		// reaches the display name.
		xmppBuddy.setDisplayName(gcdo.getFirstName() + " " + gcdo.getLastName());
		xmppBuddy.setImAddress(gcdo.getPrimaryContact());
		
		xmppBuddy.setPresence(gcdo.getPresence());
		
		xmppBuddy.setDisplayName(gcdo.getFirstName());
		
		// A vCard is created only when there is a photo; it reuses the primary contact as JID and
		// the first name as formatted name.
		if (gcdo.getPhotoBitmap(null) != null) {
			VCard vcard = new VCard();
			vcard.setJid(gcdo.getPrimaryContact());
			vcard.setAvatar(gcdo.getPhotoBitmap(null));
			vcard.setFormattedName(gcdo.getFirstName());
			xmppBuddy.setVCard(vcard);
		}
		
		return xmppBuddy;
	}
	

	/**
	 * Every XMPP buddy is treated as subscribed, whether or not it has a presence.
	 */
	public static GenbandContactDataObject getDataObject(XmppBuddy xmppBuddy) {
		GenbandContactDataObject gcdo = new GenbandContactDataObject();
		gcdo.setAccountId(xmppBuddy.getAccount());
		gcdo.setType(GenbandContactDataObject.ContactType.eXmpp);
		gcdo.setBuddy(true);
		
		gcdo.setFirstName(xmppBuddy.getFirstName());
		gcdo.setLastName(xmppBuddy.getLastName());
		gcdo.setPrimaryContact(xmppBuddy.getImAddress());
		
		gcdo.setPresence(xmppBuddy.getPresence());
		if (gcdo.getPresence() != null)
			gcdo.getPresence().setSubscription(true);
		
		gcdo.setSubscribed(true);
		
		gcdo.setName(xmppBuddy.getImAddress());
		
		Bitmap image = null;
		
		if (xmppBuddy.getPresence() != null)
			image = xmppBuddy.getPresence().getImage();
		
		// When a vCard exists, its avatar wins even if it is null. For example, a presence image
		// plus a vCard with no avatar leaves the image null, so no photo is set.
		if (xmppBuddy.getVCard() != null)
			image = xmppBuddy.getVCard().getAvatar();
			
		if (image != null)
			gcdo.setPhotoBitmap(image);
		
		return gcdo;
	}
	
	/**
	 * Returns null and logs an error for a null entry or an empty account id. Otherwise the flag
	 * chooses ePab or eGab, and subscription always starts false.
	 */
	public static GenbandContactDataObject getDataObject(Genbandsopi.AddressBookEntry aBookEntry, String accId, boolean isPab) {
		GenbandContactDataObject gcdo;
		boolean isError = (aBookEntry == null) || TextUtils.isEmpty(accId);
		if (isError) {
			Log.e(LOG_TAG, "getDataObject(AddressBookEntry) error, invalid params");
			gcdo = null;
		} else {
			gcdo = new GenbandContactDataObject();
			
			gcdo.setName(aBookEntry.getNickName());
			gcdo.setAccountId(accId);
			gcdo.setType(isPab ? GenbandContactDataObject.ContactType.ePab : GenbandContactDataObject.ContactType.eGab);
			gcdo.setBuddy(aBookEntry.getBuddy());
			gcdo.setFirstName(aBookEntry.getFirstName());
			gcdo.setLastName(aBookEntry.getLastName());
			gcdo.setPrimaryContact(aBookEntry.getPrimaryContact());
			gcdo.setEmailAddress(aBookEntry.getEmail());
			gcdo.setHomePhoneNumber(aBookEntry.getHome());
			gcdo.setBusinessPhoneNumber(aBookEntry.getBusiness());
			gcdo.setMobile(aBookEntry.getMobile());
			gcdo.setPager(aBookEntry.getPager());
			gcdo.setFax(aBookEntry.getFax());
			gcdo.setPhotoURL(aBookEntry.getPhotoURL());
			gcdo.setSubscribed(false);
			aBookEntry.getGroup();	// @note: not used
		}
		return gcdo;
	}

	/**
	 * Only the address book fields are written; the account id, contact type, presence and
	 * subscription have no place in the entry.
	 */
	public static Genbandsopi.AddressBookEntry getAddressBookEntry(@NonNull GenbandContactDataObject gco) {
		Genbandsopi.AddressBookEntry aBookEntry = new Genbandsopi.AddressBookEntry();
		
		aBookEntry.setFirstName(gco.getFirstName());
		aBookEntry.setLastName(gco.getLastName());
		aBookEntry.setNickName(gco.getName());
		aBookEntry.setBuddy(gco.isBuddy());
		aBookEntry.setPrimaryContact(gco.getPrimaryContact());
		aBookEntry.setEmail(gco.getEmailAddress());
		aBookEntry.setHome(gco.getHomePhoneNumber());
		aBookEntry.setBusiness(gco.getBusinessPhoneNumber());
		aBookEntry.setMobile(gco.getMobile());
		aBookEntry.setPager(gco.getPager());
		aBookEntry.setFax(gco.getFax());
		aBookEntry.setPhotoURL(gco.getPhotoURL());
		
		return aBookEntry;
	}

	public static ArrayList<GenbandContactDataObject> getDataObjectList(List<Genbandsopi.AddressBookEntry> aBookList, String accId, boolean isPab) {
		ArrayList<GenbandContactDataObject> gcdoList;
		// Bad parameters give an empty list instead of null. With a valid account id, each null
		// element in the input becomes a null element in the output, because the single-entry
		// converter returns null for it.
		boolean isError = (aBookList == null) || TextUtils.isEmpty(accId);
		if (isError) {
			Log.e(LOG_TAG, "getDataObject(List<AddressBookEntry>) error, invalid params");
			gcdoList = new ArrayList<>(0);
		} else {
			gcdoList = new ArrayList<>(aBookList.size());
			for (Genbandsopi.AddressBookEntry aBookEntry : aBookList) {
				GenbandContactDataObject gcdo = getDataObject(aBookEntry, accId, isPab);
				gcdoList.add(gcdo);
			}
		}
		return gcdoList;
	}
}
