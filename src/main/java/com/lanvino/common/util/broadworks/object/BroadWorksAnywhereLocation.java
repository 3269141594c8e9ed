/*
 * Holds one BroadWorks Anywhere location: its phone number, description, outbound alternate
 * number, four switches and the activation criteria. Every field is read and written through plain
 * getters and setters, with no checks, so nulls and empty strings are stored as given. clone gives
 * a copy whose CriteriaActivation is a separate object, so a copy can be edited without changing
 * the original's criteria.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * One BroadWorks Anywhere location with its settings.
 */
public class BroadWorksAnywhereLocation implements Cloneable
{
	private String mPhoneNumber;
	private String mDescription;
	private boolean mActive;
	private String mOutboundAlternateNumber;
	private boolean mBroadworksCallControl;
	private boolean mUseDiversionInhibitor;
	private boolean mAnswerConfirmationRequired;
	private CriteriaActivation mCriteriaActivation;

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	public String getOutboundAlternateNumber() {
		return mOutboundAlternateNumber;
	}

	public void setOutboundAlternateNumber(String outboundAlternateNumber) {
		mOutboundAlternateNumber = outboundAlternateNumber;
	}

	public boolean isBroadworksCallControl() {
		return mBroadworksCallControl;
	}

	public void setBroadworksCallControl(boolean broadworksCallControl) {
		mBroadworksCallControl = broadworksCallControl;
	}

	public boolean isUseDiversionInhibitor() {
		return mUseDiversionInhibitor;
	}

	public void setUseDiversionInhibitor(boolean useDiversionInhibitor) {
		mUseDiversionInhibitor = useDiversionInhibitor;
	}

	public boolean isAnswerConfirmationRequired() {
		return mAnswerConfirmationRequired;
	}

	public void setAnswerConfirmationRequired(boolean answerConfirmationRequired) {
		mAnswerConfirmationRequired = answerConfirmationRequired;
	}

	public CriteriaActivation getCriteriaActivation() {
		return mCriteriaActivation;
	}

	public void setCriteriaActivation(CriteriaActivation criteriaActivation) {
		mCriteriaActivation = criteriaActivation;
	}

	@Override
	public BroadWorksAnywhereLocation clone() {
		try {
			// super.clone copies the booleans and shares the Strings, which is sound since Strings
			// cannot change; the CriteriaActivation is then replaced by its own clone, and a null
			// one stays null.
			BroadWorksAnywhereLocation copy = (BroadWorksAnywhereLocation) super.clone();
			if (mCriteriaActivation != null)
				copy.mCriteriaActivation = mCriteriaActivation.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			// Cannot happen because the class implements Cloneable; AssertionError keeps clone
			// free of a checked exception.
			throw new AssertionError(e);
		}
	}
}
