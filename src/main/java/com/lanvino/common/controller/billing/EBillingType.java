package com.lanvino.common.controller.billing;

/**
 * In-app billing store of the build.
 */
public enum EBillingType {
	None,
	Google,
	Amazon
}
