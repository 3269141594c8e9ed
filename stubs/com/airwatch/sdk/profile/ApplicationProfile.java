/*
 * Stand-in for the AirWatch SDK's application profile (com.airwatch.sdk.profile); the AirWatch
 * SDK is not served by a public registry. Plain holder of the profile's certificates.
 */
package com.airwatch.sdk.profile;

import com.airwatch.bizlib.model.CertificateDefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ApplicationProfile implements Serializable {

	private final ArrayList<CertificateDefinition> mCertificates;

	public ApplicationProfile(List<CertificateDefinition> certificates) {
		mCertificates = certificates == null ? new ArrayList<CertificateDefinition>() : new ArrayList<CertificateDefinition>(certificates);
	}

	public List<CertificateDefinition> getCertificates() {
		return mCertificates;
	}

	@Override
	public String toString() {
		return "ApplicationProfile" + mCertificates;
	}
}
