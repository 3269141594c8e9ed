/*
 * Mutable holder for one call log row: the entry id, the call status, a capability flag, the
 * caller's names, the number, the number type and a date string, with each display part paired
 * with a visibility flag. The fields are public and are also exposed through plain getters and
 * setters, so both paths read and write the same state. Nothing is validated or derived.
 */
package com.lanvino.common.uireusable.datatypes;

public class CallLogListItem {

    /**
     * A missed call is its own status here, separate from incoming and outgoing, rather than a
     * flag on an incoming call.
     */
    public enum CallStatus {INCOMING, OUTGOING, MISSED};

    /**
     * Identifier of the call log entry this row shows; it stays 0 until set.
     */
    public int mCallLogEntryId;
    /**
     * Null until setCallStatus or a direct assignment sets it, because the field has no initial
     * value.
     */
    public CallStatus mCallStatus;
    public boolean mRscCapable;
    public String mFirstName;
    /**
     * Each visibility flag defaults to false, so a part stays hidden until its setter or field is
     * set to true.
     */
    public boolean mFirstNameVisible;
    public String mLastName;
    public boolean mLastNameVisible;
    public String mNumber;
    public boolean mNumberVisible;
    public String mNumberType;
    public boolean mNumberTypeVisible;
    /**
     * Stored as already formatted text; this class does no date parsing or formatting.
     */
    public String mDate;
    public boolean mTypeIconVisible;
    public boolean mCallRecordIndicatorVisible;
    public boolean mCallButtonVisible;
    public boolean mTransferButtonVisible;

    public void setCallLogEntryId(final int callLogEntryId) {
        mCallLogEntryId = callLogEntryId;
    }
    public int getCallLogEntryId() {
        return mCallLogEntryId;
    }

    public void setCallStatus(CallStatus callStatus) {
        mCallStatus = callStatus;
    }
    public CallStatus getCallStatus() { return mCallStatus; }

    public void setRscCapable(boolean isRsc) {
        mRscCapable = isRsc;
    }
    public boolean isRscCapable() {
        return mRscCapable;
    }

    public void setFirstName(final String firstName) {
        mFirstName = firstName;
    }
    public String getFirstName() {
        return mFirstName;
    }
    public void setFirstNameVisible(final boolean visible) {
        mFirstNameVisible = visible;
    }
    public boolean isFirstNameVisible() {
        return mFirstNameVisible;
    }

    public void setLastName(final String lastName) {
        mLastName = lastName;
    }
    public String getLastName() {
        return mLastName;
    }
    public void setLastNameVisible(final boolean visible) {
        mLastNameVisible = visible;
    }
    public boolean isLastNameVisible() {
        return mLastNameVisible;
    }

    public void setNumber(final String number) {
        mNumber = number;
    }
    public String getNumber() {
        return mNumber;
    }
    public void setNumberVisible(final boolean visible) {
        mNumberVisible = visible;
    }
    public boolean isNumberVisible() {
        return mNumberVisible;
    }

    public void setNumberType(final String numberType) {
        mNumberType = numberType;
    }
    public String getNumberType() {
        return mNumberType;
    }
    public void setNumberTypeVisible(final boolean visible) {
        mNumberTypeVisible = visible;
    }
    public boolean isNumberTypeVisible() {
        return mNumberTypeVisible;
    }

    public void setDate(final String date) {
        mDate = date;
    }
    public String getDate() {
        return mDate;
    }

    public void setTypeIconVisible(final boolean visible) {
        mTypeIconVisible = visible;
    }
    public boolean isTypeIconVisible() {
        return mTypeIconVisible;
    }

    public void setCallRecordIndicatorVisible(final boolean visible) {
        mCallRecordIndicatorVisible = visible;
    }
    public boolean isCallRecordIndicatorVisible() {
        return mCallRecordIndicatorVisible;
    }

    public void setCallButtonVisible(final boolean visible) {
        mCallButtonVisible = visible;
    }
    public boolean isCallButtonVisible() {
        return mCallButtonVisible;
    }

    public void setTransferButtonVisible(final boolean visible) {
        mTransferButtonVisible = visible;
    }
    public boolean isTransferButtonVisible() {
        return mTransferButtonVisible;
    }

}
