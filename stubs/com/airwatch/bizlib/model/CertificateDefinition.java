/*
 * Stand-in for the AirWatch SDK's certificate entry of an application profile
 * (com.airwatch.bizlib.model.CertificateDefinition); the AirWatch SDK is not served by a public
 * registry. Plain holder of a certificate's name and data.
 */
package com.airwatch.bizlib.model;

import java.io.Serializable;

public class CertificateDefinition implements Serializable {

	private final String mName;
	private final byte[] mData;

	public CertificateDefinition(String name, byte[] data) {
		mName = name;
		mData = data;
	}

	@Override
	public String toString() {
		return "CertificateDefinition[" + mName + ", " + (mData == null ? 0 : mData.length) + " bytes]";
	}
}
