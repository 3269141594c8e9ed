package com.lanvino.common.controller.contact.local.data;

import java.util.ArrayList;

/**
 * Read-side view of a contact's names, company and numbers. The contains methods below are meant
 * to be called only when a valid primary name exists.
 */
public interface IContactData extends IBaseContactData
{
	/**
	 * Calls only if valid primary name exists
	 * 
	 * @return True if exists at least any phone number
	 */
	public boolean containsNonEmptyAnyNumber();

	/**
	 * Calls only if valid primary name exists
	 * 
	 * @return True if exists at least any phone number
	 */
	public boolean containsNonEmptyPrimaryNumber();	

	/**
	 * @return True if exists at least any phone number
	 */
	public boolean containsPrimaryNumber();
	
	/**
	 * Get current display name composed already in corresponding order
	 */
	public String getDisplayNameForUI();

	/**
	 * @return The company name
	 */
	public String getCompany();
	/**
	 * @return The first name
	 */
	public String getFirstName();
	/**
	 * @return The last name
	 */
	public String getLastName();


	/**
	 * @return Null only if phone does not exist with that index
	 */
	public PhoneNumber getPhone(int index);

	/**
	 * Number of entries reachable through getPhone.
	 */
	public int getPhoneCount();

	/**
	 * Check both phones AND sip addresses whether they contain requested number
	 * @param number Phone number
	 * @return PhoneNumber data or null if nothing belongs to that number
	 */
	public PhoneNumber getPhoneNumberData(String number);

	public ArrayList<PhoneNumber> getPhones();
	
	public boolean isValid();
	
	/** 
     * Note: to work faster, does not check whether specific numbers are non-empty.
     * @return
     */
    public String getPrimaryNumber();
}
