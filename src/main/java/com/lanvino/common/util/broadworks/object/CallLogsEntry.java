/*
 * Holds one basic call log record as five strings with getters and setters, plus clone to make an
 * independent copy and reset to set every field back to null.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * One basic call log entry.
 */
public class CallLogsEntry implements Cloneable
{
	private String mCountryCode;
	private String mPhoneNumber;
	private String mName;
	private String mTime;
	private String mCallLogId;

	public String getCountryCode() {
		return mCountryCode;
	}

	public void setCountryCode(String countryCode) {
		mCountryCode = countryCode;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getTime() {
		return mTime;
	}

	public void setTime(String time) {
		mTime = time;
	}

	public String getCallLogId() {
		return mCallLogId;
	}

	public void setCallLogId(String callLogId) {
		mCallLogId = callLogId;
	}

	@Override
	public CallLogsEntry clone() {
		try {
			// super.clone copies the five String references, and Strings cannot change, so this
			// shallow copy is fully independent of the original.
			CallLogsEntry copy = (CallLogsEntry) super.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			// Cannot be reached while the class implements Cloneable; it turns the checked
			// exception into an error so clone declares none.
			throw new AssertionError(e);
		}
	}

	/** Clears every field. */
	public void reset() {
		mCountryCode = null;
		mPhoneNumber = null;
		mName = null;
		mTime = null;
		mCallLogId = null;
	}
}
