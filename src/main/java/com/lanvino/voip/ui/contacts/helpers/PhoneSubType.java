package com.lanvino.voip.ui.contacts.helpers;

/**
 * Pairs a phone number type code with the label that PhoneSimpleAdapter shows.
 */
public class PhoneSubType 
{
	public int Code;
	public String Name;
}
