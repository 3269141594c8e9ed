/*
 * Lists the outcomes a licence verification can report, from success through transport and trust
 * failures to the exceptions a licence server response can carry.
 */
package com.lanvino.common.controller.license;

/**
 * Outcomes of a licence verification; LicenseUiCtrl maps each to its message.
 */
public enum ELicenseVerificationError {
	eNone,
	eTimedout,
	eEmptyResponse,
	eInvalidSigner,
	eCannotLoadUrl,
	eBadServerCertificate,
	eInternalError,
	eResponseException,
	eResponseLicenseException,
	eResponseLicenseRequestException,
	eResponseLicenseNotFountException,
	eResponseLicenseExpiredException,
	eResponseLicenseRevokedException,
	eResponseLicenseConstraintException,
	eResponseLicenseCertificateException,
	eResponseLicenseNoneAvailableException,
	eResponseLicenseNoneForBrandException,
	eResponseLicenseBrandNotFoundException,
	eResponseLicenseIpBlacklistException,
	eResponseLicenseTemporaryBlacklistException,
	eResponseLicensePermanentBlacklistException,
	/**
	 * Kept as the last constant; inserting constants anywhere above it shifts the ordinal of every
	 * later one.
	 */
	eUnknownError
}
