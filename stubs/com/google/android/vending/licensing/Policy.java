/*
 * Stand-in for Google Play's License Verification Library (com.google.android.vending.licensing),
 * which is not served by Maven Central: the answers a licence check can give.
 */
package com.google.android.vending.licensing;

public final class Policy {

	/** The server says the user holds a licence. */
	public static final int LICENSED = 0x0100;
	/** The server says the user holds no licence. */
	public static final int NOT_LICENSED = 0x0231;
	/** No answer could be had (no network, server error); ask again later. */
	public static final int RETRY = 0x0123;

	private Policy() {
	}
}
