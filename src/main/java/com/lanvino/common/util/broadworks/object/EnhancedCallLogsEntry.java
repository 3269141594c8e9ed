/*
 * Holds one enhanced call log record as thirty independent strings, each with a getter and a
 * setter. clone makes a separate copy and reset clears the object. Because the class never parses,
 * converts or cross-checks any value, every meaning and format check is left to whoever fills or
 * reads the entry.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * One enhanced call log entry; every field is kept as the text received.
 */
public class EnhancedCallLogsEntry implements Cloneable
{
	/**
	 * Every field starts as null and stays null until its setter is called, so a null from a
	 * getter means the value was never set or was cleared by reset. No setter checks or trims its
	 * argument, so an empty string is stored as given and is different from null.
	 */
	private String mCountryCode;
	private String mCallLogId;
	private String mSubscriberType;
	private String mDialedNumber;
	private String mCalledNumber;
	/**
	 * The five calling-party fields are independent strings. Nothing here keeps the number,
	 * source, name and indicator consistent with one another, so setting one never changes the
	 * rest.
	 */
	private String mCallingAssertedNumber;
	private String mCallingPresentationNumber;
	private String mCallingPresentationNumberSource;
	private String mCallingPresentationName;
	private String mCallingPresentationIndicator;
	/**
	 * The connected-party fields are likewise separate from the calling-party fields; an entry can
	 * hold values in either group, both or neither.
	 */
	private String mConnectedNumber;
	private String mConnectedName;
	private String mConnectedPresentationIndicator;
	/**
	 * The classification values (network type, category, basic call type) are plain text, not
	 * enums, so any value is accepted and comparisons must be done by the reader.
	 */
	private String mTypeOfNetwork;
	private String mCallCategory;
	private String mBasicCallType;
	private String mCallId;
	private String mCalledGroupId;
	private String mCallAuthorizationCode;
	/**
	 * The six service-invocation fields are kept apart from the main fields with similar names
	 * (dialed number, called number, group id, basic call type). Setting one never changes its
	 * counterpart, and each one must be read on its own.
	 */
	private String mServiceInvocationDisposition;
	private String mServiceInvocationDialedNumber;
	private String mServiceInvocationCalledNumber;
	private String mServiceInvocationCalledDirectoryName;
	private String mServiceInvocationCalledGroupId;
	private String mServiceInvocationBasicCallType;
	/**
	 * The five time values are plain strings, not parsed dates. Comparing or sorting by them
	 * compares text, so any ordering by time needs the values parsed into one format first.
	 */
	private String mStartTime;
	private String mAnswerTime;
	private String mReleaseTime;
	private String mDetachedTime;
	private String mTime;

	public String getCountryCode() {
		return mCountryCode;
	}

	public void setCountryCode(String countryCode) {
		mCountryCode = countryCode;
	}

	public String getCallLogId() {
		return mCallLogId;
	}

	public void setCallLogId(String callLogId) {
		mCallLogId = callLogId;
	}

	public String getSubscriberType() {
		return mSubscriberType;
	}

	public void setSubscriberType(String subscriberType) {
		mSubscriberType = subscriberType;
	}

	public String getDialedNumber() {
		return mDialedNumber;
	}

	public void setDialedNumber(String dialedNumber) {
		mDialedNumber = dialedNumber;
	}

	public String getCalledNumber() {
		return mCalledNumber;
	}

	public void setCalledNumber(String calledNumber) {
		mCalledNumber = calledNumber;
	}

	public String getCallingAssertedNumber() {
		return mCallingAssertedNumber;
	}

	public void setCallingAssertedNumber(String callingAssertedNumber) {
		mCallingAssertedNumber = callingAssertedNumber;
	}

	public String getCallingPresentationNumber() {
		return mCallingPresentationNumber;
	}

	public void setCallingPresentationNumber(String callingPresentationNumber) {
		mCallingPresentationNumber = callingPresentationNumber;
	}

	public String getCallingPresentationNumberSource() {
		return mCallingPresentationNumberSource;
	}

	public void setCallingPresentationNumberSource(String callingPresentationNumberSource) {
		mCallingPresentationNumberSource = callingPresentationNumberSource;
	}

	public String getCallingPresentationName() {
		return mCallingPresentationName;
	}

	public void setCallingPresentationName(String callingPresentationName) {
		mCallingPresentationName = callingPresentationName;
	}

	public String getCallingPresentationIndicator() {
		return mCallingPresentationIndicator;
	}

	public void setCallingPresentationIndicator(String callingPresentationIndicator) {
		mCallingPresentationIndicator = callingPresentationIndicator;
	}

	public String getConnectedNumber() {
		return mConnectedNumber;
	}

	public void setConnectedNumber(String connectedNumber) {
		mConnectedNumber = connectedNumber;
	}

	public String getConnectedName() {
		return mConnectedName;
	}

	public void setConnectedName(String connectedName) {
		mConnectedName = connectedName;
	}

	public String getConnectedPresentationIndicator() {
		return mConnectedPresentationIndicator;
	}

	public void setConnectedPresentationIndicator(String connectedPresentationIndicator) {
		mConnectedPresentationIndicator = connectedPresentationIndicator;
	}

	public String getTypeOfNetwork() {
		return mTypeOfNetwork;
	}

	public void setTypeOfNetwork(String typeOfNetwork) {
		mTypeOfNetwork = typeOfNetwork;
	}

	public String getCallCategory() {
		return mCallCategory;
	}

	public void setCallCategory(String callCategory) {
		mCallCategory = callCategory;
	}

	public String getBasicCallType() {
		return mBasicCallType;
	}

	public void setBasicCallType(String basicCallType) {
		mBasicCallType = basicCallType;
	}

	public String getCallId() {
		return mCallId;
	}

	public void setCallId(String callId) {
		mCallId = callId;
	}

	public String getCalledGroupId() {
		return mCalledGroupId;
	}

	public void setCalledGroupId(String calledGroupId) {
		mCalledGroupId = calledGroupId;
	}

	public String getCallAuthorizationCode() {
		return mCallAuthorizationCode;
	}

	public void setCallAuthorizationCode(String callAuthorizationCode) {
		mCallAuthorizationCode = callAuthorizationCode;
	}

	public String getServiceInvocationDisposition() {
		return mServiceInvocationDisposition;
	}

	public void setServiceInvocationDisposition(String serviceInvocationDisposition) {
		mServiceInvocationDisposition = serviceInvocationDisposition;
	}

	public String getServiceInvocationDialedNumber() {
		return mServiceInvocationDialedNumber;
	}

	public void setServiceInvocationDialedNumber(String serviceInvocationDialedNumber) {
		mServiceInvocationDialedNumber = serviceInvocationDialedNumber;
	}

	public String getServiceInvocationCalledNumber() {
		return mServiceInvocationCalledNumber;
	}

	public void setServiceInvocationCalledNumber(String serviceInvocationCalledNumber) {
		mServiceInvocationCalledNumber = serviceInvocationCalledNumber;
	}

	public String getServiceInvocationCalledDirectoryName() {
		return mServiceInvocationCalledDirectoryName;
	}

	public void setServiceInvocationCalledDirectoryName(String serviceInvocationCalledDirectoryName) {
		mServiceInvocationCalledDirectoryName = serviceInvocationCalledDirectoryName;
	}

	public String getServiceInvocationCalledGroupId() {
		return mServiceInvocationCalledGroupId;
	}

	public void setServiceInvocationCalledGroupId(String serviceInvocationCalledGroupId) {
		mServiceInvocationCalledGroupId = serviceInvocationCalledGroupId;
	}

	public String getServiceInvocationBasicCallType() {
		return mServiceInvocationBasicCallType;
	}

	public void setServiceInvocationBasicCallType(String serviceInvocationBasicCallType) {
		mServiceInvocationBasicCallType = serviceInvocationBasicCallType;
	}

	public String getStartTime() {
		return mStartTime;
	}

	public void setStartTime(String startTime) {
		mStartTime = startTime;
	}

	public String getAnswerTime() {
		return mAnswerTime;
	}

	public void setAnswerTime(String answerTime) {
		mAnswerTime = answerTime;
	}

	public String getReleaseTime() {
		return mReleaseTime;
	}

	public void setReleaseTime(String releaseTime) {
		mReleaseTime = releaseTime;
	}

	public String getDetachedTime() {
		return mDetachedTime;
	}

	public void setDetachedTime(String detachedTime) {
		mDetachedTime = detachedTime;
	}

	public String getTime() {
		return mTime;
	}

	public void setTime(String time) {
		mTime = time;
	}

	@Override
	public EnhancedCallLogsEntry clone() {
		try {
			// super.clone copies all thirty String references. String cannot change, so the copy
			// shares no state that either side can alter, and this shallow copy works as a full
			// copy.
			EnhancedCallLogsEntry copy = (EnhancedCallLogsEntry) super.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			// Cannot happen while the class implements Cloneable; wrapping the exception in
			// AssertionError keeps clone free of a checked exception.
			throw new AssertionError(e);
		}
	}

	/** Clears every field. */
	public void reset() {
		// Any field added to the class must also be cleared here, or it will survive a reset. A
		// clone taken before reset keeps its values, because reset only reassigns this object's
		// own fields.
		mCountryCode = null;
		mCallLogId = null;
		mSubscriberType = null;
		mDialedNumber = null;
		mCalledNumber = null;
		mCallingAssertedNumber = null;
		mCallingPresentationNumber = null;
		mCallingPresentationNumberSource = null;
		mCallingPresentationName = null;
		mCallingPresentationIndicator = null;
		mConnectedNumber = null;
		mConnectedName = null;
		mConnectedPresentationIndicator = null;
		mTypeOfNetwork = null;
		mCallCategory = null;
		mBasicCallType = null;
		mCallId = null;
		mCalledGroupId = null;
		mCallAuthorizationCode = null;
		mServiceInvocationDisposition = null;
		mServiceInvocationDialedNumber = null;
		mServiceInvocationCalledNumber = null;
		mServiceInvocationCalledDirectoryName = null;
		mServiceInvocationCalledGroupId = null;
		mServiceInvocationBasicCallType = null;
		mStartTime = null;
		mAnswerTime = null;
		mReleaseTime = null;
		mDetachedTime = null;
		mTime = null;
	}
}
