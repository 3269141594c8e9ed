package org2.ksoap2;

/**
 * Stand-in for the renamed ksoap2 (not served): one HTTP header of a SOAP request.
 */
public class HeaderProperty
{
	private final String mKey;
	private final String mValue;

	public HeaderProperty(String key, String value) {
		mKey = key;
		mValue = value;
	}

	public String getKey() {
		return mKey;
	}

	public String getValue() {
		return mValue;
	}
}
