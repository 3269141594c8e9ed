/*
 * Pairs an integer option code with the label shown for it in the photo-option list.
 */
package com.lanvino.voip.ui.contacts.helpers;

public class PhotoChooseType 
{
	public int Code;
	public String Name;
	
	public PhotoChooseType(int aCode, String aName)
	{
		Code = aCode;
		Name = aName;
	}
}
