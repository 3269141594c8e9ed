/*
 * Converts one directory search result into a ContactFullInfo tagged as LDAP. It maps names, phone
 * numbers, softphone and IM addresses, email, photo and department. The public method asks the
 * object to load its photo, then the private builder copies every field, including whatever
 * getPhotoBitmap returns at that point.
 */
package com.lanvino.common.controller.contact.ldap;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.IImCtrlEvents;

public class LdapContactDataConversion {

	
    /**
     * A null argument throws NullPointerException at the first call.
     */
    public static ContactFullInfo getDirectoryContactFullInfo(LdapContactDataObject ldapContactDataObject)
    {
        ldapContactDataObject.loadPhotoBitmapOnDifferentThread();
        ContactFullInfo contactFullInfo = getContactFullInfo(ldapContactDataObject);
        contactFullInfo.setType(ContactFullInfo.ContactFullInfoType.LDAP);
        return contactFullInfo;
    }
    
    
    private static ContactFullInfo getContactFullInfo(LdapContactDataObject ldapContactDataObject){
    	ContactFullInfo contactFullInfo = new ContactFullInfo();

    	contactFullInfo.setId(ldapContactDataObject.getId());
        // The raw key is the contact name, the same value LdapContactController.getContact matches
        // against.
        contactFullInfo.setRawKey(ldapContactDataObject.getName());

	        // The primary contact is added as a softphone entry first, ahead of the separate
	        // softphone and Jabber entries. When primary and softphone are both set, both appear.
	        if ( !TextUtils.isEmpty( ldapContactDataObject.getPrimaryContact() ) ) {
	        	PhoneNumber lPhoneNumber = new PhoneNumber();
	                lPhoneNumber.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
	                lPhoneNumber.setSubType(PhoneNumber.SOFTPHONE_CODE);
	                lPhoneNumber.setNumber( ldapContactDataObject.getPrimaryContact() );
	                contactFullInfo.getSoftphones().add(lPhoneNumber);
	        }

	        // Fall back to the softphone address when there is no primary contact
	        String sipContact =  ldapContactDataObject.getPrimaryContact(); 
	        if (TextUtils.isEmpty(sipContact)) {
	        	sipContact = ldapContactDataObject.getSoftphone();
	        }
	        
	        // Extension and domain come from the Address and Domain fields of
	        // IImCtrlEvents.SplittedAddress built from that string. Both stay unset when neither
	        // the primary contact nor the softphone is present.
	        if ( !TextUtils.isEmpty( sipContact ) ){
	        	IImCtrlEvents.SplittedAddress loSplittedAddress = new IImCtrlEvents.SplittedAddress(sipContact);
        	 	contactFullInfo.setExtension( loSplittedAddress.Address );
        	 	contactFullInfo.setDomain( loSplittedAddress.Domain );
	        }

	        contactFullInfo.setNickname(ldapContactDataObject.getName());
	        // Example: first "Ann" with last "" trims to "Ann". Both empty trims to "", and the
	        // directory name is used instead.
	        String displayName = (ldapContactDataObject.getFirstName() + " " + ldapContactDataObject.getLastName()).trim();
	        if (displayName == null || displayName.equals(""))
	            displayName = ldapContactDataObject.getName();
	        contactFullInfo.setDisplayName(displayName);
	        // First and last name are set only when non-empty, so ContactFullInfo keeps its own
	        // values otherwise.
	        if ( !TextUtils.isEmpty(ldapContactDataObject.getFirstName()) )
	        	contactFullInfo.setFirstName(ldapContactDataObject.getFirstName());
	        if ( !TextUtils.isEmpty(ldapContactDataObject.getLastName()) )
	        	contactFullInfo.setLastName(ldapContactDataObject.getLastName());
	        // Each non-empty number is added with the matching Android ContactsContract Phone
	        // type; fax maps to TYPE_FAX_HOME.
	        if ( !TextUtils.isEmpty(ldapContactDataObject.getMobile()) )
	        	contactFullInfo.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber, Phone.TYPE_MOBILE, null, ldapContactDataObject.getMobile(), false, null);
	        if ( !TextUtils.isEmpty(ldapContactDataObject.getHomePhoneNumber()) )
	        	contactFullInfo.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber, Phone.TYPE_HOME, null, ldapContactDataObject.getHomePhoneNumber(), false, null);
	        if ( !TextUtils.isEmpty(ldapContactDataObject.getBusinessPhoneNumber()) )
	        	contactFullInfo.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber, Phone.TYPE_WORK, null, ldapContactDataObject.getBusinessPhoneNumber(), false, null);
	        if ( !TextUtils.isEmpty(ldapContactDataObject.getFax()) )
	        	contactFullInfo.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber, Phone.TYPE_FAX_HOME, null, ldapContactDataObject.getFax(), false, null);
	        if ( !TextUtils.isEmpty(ldapContactDataObject.getPager()) )
	        	contactFullInfo.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber, Phone.TYPE_PAGER, null, ldapContactDataObject.getPager(), false, null);
	        if ( !TextUtils.isEmpty(ldapContactDataObject.getSoftphone()) ) {
		            PhoneNumber lPhoneNumber = new PhoneNumber();
		                lPhoneNumber.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
		                lPhoneNumber.setSubType(PhoneNumber.SOFTPHONE_CODE);
		                lPhoneNumber.setNumber( ldapContactDataObject.getSoftphone() );
		                contactFullInfo.getSoftphones().add(lPhoneNumber);
	        }
	        // Jabber goes into the softphone list too, but with main type eImCustom, which sets it
	        // apart from the SIP entries.
	        if ( !TextUtils.isEmpty(ldapContactDataObject.getJabber()) ) {
	            PhoneNumber lPhoneNumber = new PhoneNumber();
	                lPhoneNumber.setMainType(PhoneNumber.EPhoneNumberType.eImCustom);
	                lPhoneNumber.setSubType(PhoneNumber.SOFTPHONE_CODE);
	                lPhoneNumber.setNumber( ldapContactDataObject.getJabber() );
	                contactFullInfo.getSoftphones().add(lPhoneNumber);
	        }
	        // Email, photo and company are copied without an emptiness check, and company takes
	        // the department value.
	        contactFullInfo.setEmail(ldapContactDataObject.getEmailAddress());
	        contactFullInfo.setPhoto(ldapContactDataObject.getPhotoBitmap() );
	        contactFullInfo.setCompany(ldapContactDataObject.getDepartment());
	        
	        return contactFullInfo;
    }
    
}
