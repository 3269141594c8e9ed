/*
 * Contract for a call log controller: read, delete and mark entries by position, link entries to
 * contacts and buddies, and format their numbers. Positions index the list as filtered by
 * setCallLogFilterType. A position taken before the filter changes may therefore point at another
 * entry afterwards.
 */
package com.lanvino.common.controller.commlog;

import com.lanvino.common.controller.commlog.local.LocalCallLogController.ECallLogFilterType;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * What a call log (the local one or the BroadWorks one) offers. Positions are in the list as
 * filtered by the current filter type, newest call first.
 */
public interface ICommLogCtrlEvents {

	CallLogDataObject getCommLogItem(int aPosition);

	/**
	 * Turns a row id, as given by CallLogDataObject.getId, into a position in the current filtered
	 * list.
	 */
	int getCommLogItemPositionByID(int aId);

	int getListSize();

	void deleteAllLog();

	/**
	 * Takes the recording file and the call status along with the position.
	 */
	void deleteLog(int aPosition, String aRecordingFile, int aCallStatus);

	void deleteIncomingCallsLog();

	void deleteOutgoingCallsLog();

	void deleteMissedCallsLog();

	boolean deleteRecordingFile(int aPosition, String aRecordingFile);

	int markRead(int aPosition);

	int markAllRead();

	int updateContactIdByPhoneNumber(String aPhoneNumber, long aContactId);

	int updateContactNameById(String aContactName, long aContactId);

	int updateContactIdByPhoneNumberAndName(String aContactName, String aNumber, long aContactId);

	int updateCallLogNameByPhoneNumber(String aContactName, String aPhoneNumber);

	int getMissedCallCount();

	int updateCommLog(String aNumber, ContactData aContactData);

	void addContactTypeForNumber(String aNumber, ContactFullInfo.ContactFullInfoType aContactType);

	void removeContactTypeForNumber(String aNumber);

	void createNewLog(ICommLog aCommLog);

	void reloadCommLogData();

	void setCallLogFilterType(ECallLogFilterType aFilterType);

	ECallLogFilterType getCallLogFilterType();

	void refreshCallList();

	int updateNumberType(String aNumberType, int aId);

	int updateNumberTypeByNumberAndName(String aNumberType, String aNumber, String aName);

	/**
	 * Each check method returns candidates for one call log item, in the list type that its paired
	 * update method takes for that same item.
	 */
	ArrayList<ContactIDPhoneNumberPair> checkGenericOnly(CallLogDataObject aCallLogItem);

	int updateGenericList(ArrayList<ContactIDPhoneNumberPair> aList, CallLogDataObject aCallLogItem);

	List<GenbandContactDataObject> checkGenbandOnly(CallLogDataObject aCallLogItem);

	int updateGenband(List<GenbandContactDataObject> aList, CallLogDataObject aCallLogItem);

	ArrayList<XmppBuddy> checkXMPPBuddiesOnly(CallLogDataObject aCallLogItem);

	int updateXMPPBuddies(ArrayList<XmppBuddy> aBuddies, CallLogDataObject aCallLogItem);

	/**
	 * A stored position and, further down, a stored item, each written and read back through its
	 * own pair of methods.
	 */
	void setPositionForScreen(int aPosition);

	int getPositionForScreen();

	CallLogDataObject getCommLogDataObject();

	void setCommLogDataObject(CallLogDataObject aCallLogItem);

	/**
	 * Four number forms for one item: with or without the domain, each either raw or sanitized.
	 */
	String getNumberWithDomain(CallLogDataObject aCallLogItem);

	String getNumberWithoutDomain(CallLogDataObject aCallLogItem);

	String getSanitizedNumberWithoutDomain(CallLogDataObject aCallLogItem);

	String getSanitizedNumberWithDomain(CallLogDataObject aCallLogItem);

	CallLogDataObject getLastMissedCall();

	CallLogDataObject getLastDialedItem();

	List<CallLogDataObject> getAllCallLogs();
}
