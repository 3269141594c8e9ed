package com.lanvino.common.controller.settings.branding;

/**
 * Kind of a GUI key: a group or a single preference, on the global or the account settings
 * screens, or some other branded element.
 */
public enum EGuiKeyType {
    GlobalGroupKey,
    GlobalPrefKey,
    AccountRelatedGroupKey,
    AccountRelatedPrefKey,
    Other
}
