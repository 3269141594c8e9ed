package com.lanvino.common.controller.settings.itsp;

/**
 * Outcome of fetching the ITSP (provider) account templates.
 */
public enum EItspResult {
    Success,
    Failure,
    /**
     * No ITSP server address is set, so there is nothing to fetch.
     */
    NotConfigured
}
