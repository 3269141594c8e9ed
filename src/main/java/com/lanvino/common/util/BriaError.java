package com.lanvino.common.util;

/**
 * An error reported to the user: its kind, a numeric code and the text to show.
 */
public class BriaError
{
	public enum EErrorType
	{
		EERROR_GENERIC
	}

	private final EErrorType mType;
	private final int mCode;
	private final String mDescription;

	public BriaError(EErrorType type, int code, String description) {
		mType = type;
		mCode = code;
		mDescription = description;
	}

	public String getDescription() {
		return mDescription;
	}

	/** The numeric code; for HTTP failures the response status. */
	public int getStatus() {
		return mCode;
	}

	@Override
	public String toString() {
		return mType + " " + mCode + ": " + mDescription;
	}
}
