/*
 * Lets the screens read the BroadWorks directory list by position and size and set the search
 * string that filters it.
 */
package com.lanvino.voip.uicontroller.contact.bw;

import com.lanvino.common.controller.contact.bw.BWContactDataObject;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * What the BroadWorks directory screens can ask for.
 */
public interface IBWContactUICtrlEvents extends IUICtrlEvents {

	/**
	 * A single state, so this controller reports no state changes.
	 */
	enum EBWContactUIState implements IUIStateEnum {
		eDefault
	}

	BWContactDataObject getContactItem(int aPosition);

	int getListSize();

	void setSearchString(String aSearchString);
}
