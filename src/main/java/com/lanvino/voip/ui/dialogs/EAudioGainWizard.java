package com.lanvino.voip.ui.dialogs;

/**
 * Step of the audio gain wizard: before or after the gain was set.
 */
public enum EAudioGainWizard {
    BEFORE_SETTING,
    AFTER_SETTING
}
