/*
 * Names provisioning outcomes: server, parsing, login and license failures, missing fields, no
 * network, data wipe and device registration results.
 */
package com.lanvino.common.controller.provisioning;

public enum EProvisioningError {
	ErrorContactingProvServer,
	UnableToRetreiveProvData,
	ErrorParsingProvResponse,
	Unauthorized,
	ProvLoginError,
	LicenseVerificationError,
	RequiredFieldMissing,
	SikpReLoginError,
	
	NoNetworkConnectivity,
	
	WipeData,
	DeviceRegistrationError,
	DeviceRegistrationOk,
}
