package com.lanvino.common.controller.migrate;

/**
 * The user's answer to the offer to import settings and data from another installed client.
 */
public enum EImportDecision {
	UNDECIDED,
	IMPORTED,
	NOT_IMPORTED
}
