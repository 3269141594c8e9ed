package com.lanvino.voip.ui.base;

/**
 * The tab a screen belongs to. Each group keeps its own back stack and remembers the last screen
 * shown in it.
 */
public enum EScreenGroup {
    Phone,
    Contact,
    CallLog,
    Im,
    Settings
}
