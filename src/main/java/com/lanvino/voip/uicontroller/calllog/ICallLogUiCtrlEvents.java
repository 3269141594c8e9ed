/*
 * Declares what UI code may ask of the call-log UI controller: reading, deleting and marking
 * entries, matching them with several kinds of contacts, formatting numbers, keeping filter and
 * screen-position state, and the screen states of the call-log UI.
 */
package com.lanvino.voip.uicontroller.calllog;

import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

import java.util.ArrayList;
import java.util.List;

public interface ICallLogUiCtrlEvents extends IUICtrlEvents {
	
	/**
	 * CallLogUiCtrl starts in LIST_SCREEN; DEFAULT is not its initial state.
	 */
	enum ECallLogUIState implements IUIStateEnum {
		DEFAULT,
		LIST_SCREEN,
		DETAILS_SCREEN;
	}
	
	/**
	 * In CallLogUiCtrl this forwards to reloadCommLogData of the active source.
	 */
	void  			reloadCallLogData();
	
	/**
	 * Delete all calls from call log.
	 * Used to clear history
	 * 
	 */
	void 			deleteAllLog();
	/**
	 * Delete incoming or answered call logs
	 */
	void 			deleteIncomingCallsLog();
	/**
	 * Delete outgoing call logs
	 */
	void 			deleteOutgoingCallsLog();
	/**
	 * Delete missed call logs
	 */
	void 			deleteMissedCallsLog();
	/**
	 * Delete the given log together with its recording file name and call status.
	 */
	 void 			deleteLog(int pos, String recordingFileName, int callStatus);
	 
	/**
	 * Marks the given log as read
	 */
	 int	 		markRead(int pos);
	 /**
	  * Marks all logs as read
	  */
	 int	 		markAllRead();

	 
	 /**
	  * Looked up by id through the source's getCommLogItem.
	  */
	 CallLogDataObject 		getCallLogItem(int id);
	 int 					getListSize();
	 /**
	  * Like the other update calls, the int result comes unchanged from the comm-log source.
	  */
	 int					updateContactIdByPhoneNumber(String number, long contactID);
	 int					updateContactIdByPhoneNumberAndName(String number, String name, long contactID);
	 int 					updateCallLogNameByPhoneNumber(String number, String name);
	 
	 int					getMissedCallCount();
	 
	 void					refreshCallList();	

	 /**
	  * The implementation also notifies observers with the filter read back afterwards.
	  */
	 void					setCallLogFilterType(LocalCallLogController.ECallLogFilterType callLogFilterType);
	 
	 LocalCallLogController.ECallLogFilterType		getCallLogFilterType();
	 
	 /**
	  * The position lives in the comm-log source, so after a source switch the value read back is
	  * the new source's.
	  */
	 void 					setPositionForScreen(int id);
	 
	 int					getPositionForScreen();

	 /**
	  * As with the position, this object is held by the active source, not by the UI controller.
	  */
	 CallLogDataObject		getCallLogDataObject();

	void					setCallLogDataObject(CallLogDataObject callLogDataObj);

	int						updateNumberType(String numberType, int id);
	 
	int						updateNumberTypeByNumberAndName(String phoneNumberType, String number, String name);
	
	/**
	 * Each check method here pairs with the update method below it, and both reach the same active
	 * source.
	 */
	ArrayList<ContactIDPhoneNumberPair> checkGenericOnly(CallLogDataObject callLogItem);
	
	int 					updateGenericList(ArrayList<ContactIDPhoneNumberPair> contactIDPhoneNumberPairs, CallLogDataObject callLogDataObj);

	List<GenbandContactDataObject> checkGenbandOnly(CallLogDataObject callLogItem);

	int 					updateGenband(List<GenbandContactDataObject> genbandContactDataObject, CallLogDataObject callLogDataObj);

    String 		getNumberWithDomain(CallLogDataObject callLogDataObject);
    
    String 		getNumberWithoutDomain(CallLogDataObject callLogDataObject);
    
    String 		getSanitizedNumberWithDomain(CallLogDataObject callLogDataObject);
    
    String 		getSanitizedNumberWithoutDomain(CallLogDataObject callLogDataObject);
    
    ArrayList<XmppBuddy> checkXMPPBuddiesOnly(CallLogDataObject callLogItem);
    
    int 					updateXMPPBuddies(ArrayList<XmppBuddy> xmppBuddies, CallLogDataObject callLogDataObj);
    
    /**
     * True only when BroadWorks is enabled and BroadWorksEnterpriseCallLog is set, which is
     * exactly when the BroadWorks source is chosen.
     */
    boolean   isBroadworksCallLogEnabled();
    
    
	int updateContactNameById(String name, long contactID);
	
	/**
	 * Delegated to the active source; with no missed calls the result is whatever that source
	 * returns.
	 */
	CallLogDataObject getLastMissedCall();

	/**
	 * The implementation treats the first argument as an id.
	 */
	boolean 				deleteRecordingFile(int pos, String recordingFileName);
	
	/**
	 * Numbers are stored with a contact type in the active source; removeContactTypeForNumber
	 * clears one again.
	 */
	void 				addContactTypeForNumber(String number, ContactFullInfo.ContactFullInfoType contactFullInfoType);
	
	void 				removeContactTypeForNumber(String number);
}
