package org2.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the renamed ksoap2 (not served): a SOAP element with named properties (text
 * values or nested SoapObjects).
 */
public class SoapObject
{
	private final String mNamespace;
	private final String mName;
	private final List<String> mNames = new ArrayList<String>();
	private final List<Object> mValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		mNamespace = namespace;
		mName = name;
	}

	public String getNamespace() {
		return mNamespace;
	}

	public String getName() {
		return mName;
	}

	public SoapObject addProperty(String name, Object value) {
		mNames.add(name);
		mValues.add(value);
		return this;
	}

	/** The first property of that name, null when there is none. */
	public Object getProperty(String name) {
		int i = mNames.indexOf(name);
		return i < 0 ? null : mValues.get(i);
	}

	public Object getProperty(int index) {
		return mValues.get(index);
	}

	public String getPropertyName(int index) {
		return mNames.get(index);
	}

	public int getPropertyCount() {
		return mValues.size();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(mName).append('{');
		for (int i = 0; i < mNames.size(); i++)
			sb.append(mNames.get(i)).append('=').append(mValues.get(i)).append("; ");
		return sb.append('}').toString();
	}
}
