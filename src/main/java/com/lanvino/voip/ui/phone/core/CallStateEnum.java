package com.lanvino.voip.ui.phone.core;

/**
 * What the call statistics dialog is showing: nothing known yet, a call in progress, a call that
 * just ended, or no calls.
 */
public enum CallStateEnum {
    unknown,
    inCall,
    callEnded,
    noCalls
}
