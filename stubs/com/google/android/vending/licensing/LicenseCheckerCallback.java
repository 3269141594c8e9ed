/*
 * Stand-in for Google Play's License Verification Library (com.google.android.vending.licensing),
 * which is not served by Maven Central: the receiver of a licence check's answer.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

	/** reason: Policy.LICENSED. */
	void allow(int reason);

	/** reason: Policy.NOT_LICENSED or Policy.RETRY. */
	void dontAllow(int reason);

	void applicationError(int errorCode);
}
