/*
 * Holds the text of one canned message, empty until set.
 */
package com.lanvino.voip.ui.im.canned;

public class CannedIM {
	private String mMessage = "";

	public String getMessage() {
		return mMessage;
	}
	
	public void setMessage(String aMessage){
		mMessage = aMessage;
	}
}
