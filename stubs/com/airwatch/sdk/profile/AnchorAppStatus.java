/*
 * Stand-in for the AirWatch SDK's status of the anchor (Agent) app (com.airwatch.sdk.profile);
 * the AirWatch SDK is not served by a public registry. Plain holder of the enrolment state.
 */
package com.airwatch.sdk.profile;

import java.io.Serializable;

public class AnchorAppStatus implements Serializable {

	private final boolean mEnrolled;

	public AnchorAppStatus(boolean enrolled) {
		mEnrolled = enrolled;
	}

	@Override
	public String toString() {
		return "AnchorAppStatus[enrolled=" + mEnrolled + "]";
	}
}
