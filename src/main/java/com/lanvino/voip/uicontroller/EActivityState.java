package com.lanvino.voip.uicontroller;

/**
 * Lifecycle state of an activity of the old UI, as reported to the UI controller.
 */
public enum EActivityState {
    Created,
    Started,
    Restarted,
    Running,
    Paused,
    Stopped,
    Destroyed
}
