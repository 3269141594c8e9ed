package com.lanvino.common.controller.callhead;

import java.util.Set;

public interface ICallHeadCtrlActions {
	
	/**
	 * Returned by getCallHeadState. INVALID means a null head, an ended call or no video
	 * controller.
	 */
	final static int
	INVALID = -1,
	IN_CALL = 0,
	ON_HOLD = 1,
	VIDEO = 2;
	
	int getNumberOfHeads();
	
	void showCallHeads();


	void hideCallHeads();

	Set<CallHeadData> getHeads();

	CallHeadData getHeadData(int headCode);

	/**
	 * Get the button state - INVALID / IN_CALL / ON_HOLD / VIDEO
	 * @return the state of the given head
	 */
	int getCallHeadState(CallHeadData head);

	/**
	 * Notifies controller of click
	 * @param head Callhead that was clicked
	 *
	 */
	void notifyCallHeadClick(CallHeadData head);
	
	void notifyOrientationChanged();

	void setShowingPermissionScreen(boolean showing);
	
	boolean isShowingPermissionScreen();
	
	
}
