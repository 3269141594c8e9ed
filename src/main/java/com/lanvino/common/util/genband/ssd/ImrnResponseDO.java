package com.lanvino.common.util.genband.ssd;

/**
 * Result of a single stage dialing request: the IMRN to dial (null when none was given), the
 * HTTP status and an error text.
 */
public class ImrnResponseDO
{
	private String mImrn;
	private int mHttpStatusCode;
	private String mErrorDescription;

	public String getImrn() {
		return mImrn;
	}

	public void setImrn(String imrn) {
		mImrn = imrn;
	}

	public int getHttpStatusCode() {
		return mHttpStatusCode;
	}

	public void setHttpStatusCode(int httpStatusCode) {
		mHttpStatusCode = httpStatusCode;
	}

	public String getErrorDescription() {
		return mErrorDescription;
	}

	public void setErrorDescription(String errorDescription) {
		mErrorDescription = errorDescription;
	}
}
