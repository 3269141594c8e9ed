package com.lanvino.common.controller.license.aml;

/**
 * Receives the outcome of the Android Market (Google Play) licence check.
 */
public interface IAmlLicenceObserver {

	void onAllow();

	void onDontAllow();
}
