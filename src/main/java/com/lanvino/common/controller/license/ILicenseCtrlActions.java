/*
 * Declares the single licensing query that callers of the license controller use.
 */
package com.lanvino.common.controller.license;

public interface ILicenseCtrlActions {
	boolean isLicensed();
}
