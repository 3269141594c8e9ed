/*
 * Maps a BroadWorks contact onto a ContactFullInfo: the names plus a space-joined display name,
 * the number as a mobile phone entry, and the user ID as a softphone entry. Empty fields are left
 * unset rather than stored as empty strings.
 */
package com.lanvino.common.controller.contact.bw;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;

/**
 * Converter from a broadworks contact data object to a full contact info object.
 *
 */
public class BWContactDataConversion {
	
	public static ContactFullInfo getContactFullInfo( BWContactDataObject contactDataObject ){
		ContactFullInfo contactFullInfo = new ContactFullInfo();
	
		// The display name is first name, a space, then last name, trimmed. A contact with only
		// "Ann" gives "Ann", and with both names empty the display name stays unset.
		StringBuilder displayName = new StringBuilder("");
		if( !TextUtils.isEmpty(contactDataObject.getFirstName()) ){
			contactFullInfo.setFirstName( contactDataObject.getFirstName() );
			displayName.append( contactDataObject.getFirstName() );
			displayName.append(" ");
		}
		if( !TextUtils.isEmpty(contactDataObject.getLastName()) ){
			contactFullInfo.setLastName( contactDataObject.getLastName() );
			displayName.append( contactDataObject.getLastName() );
		}
		if( displayName.length() > 0 ){
			contactFullInfo.setDisplayName( displayName.toString().trim() );
		}
		
		String number = contactDataObject.getNumber();
		if (!TextUtils.isEmpty(number))
		{
			contactFullInfo.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber, Phone.TYPE_MOBILE, null, number, false, null);
		}
		
		// The user ID goes into the softphones list, kept apart from the regular phone entries.
		String userid = contactDataObject.getUserID();
		if (!TextUtils.isEmpty(userid))
		{
			PhoneNumber lPhoneNumber = new PhoneNumber();
			lPhoneNumber.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
			// softphone sub type
			lPhoneNumber.setSubType( PhoneNumber.SOFTPHONE_CODE );
			lPhoneNumber.setNumber(userid);
			contactFullInfo.getSoftphones().add( lPhoneNumber );
		}
		
		return contactFullInfo;
	}
}
