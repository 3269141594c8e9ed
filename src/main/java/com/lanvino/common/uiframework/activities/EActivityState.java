package com.lanvino.common.uiframework.activities;

/**
 * Lifecycle state of the activity a UiManager serves. The order matters: a screen may pause, stop
 * or be destroyed only while the activity's state comes before the screen's target state
 * (see AbstractScreen.EScreenState#canTransitionTo).
 */
public enum EActivityState {
	CREATED, STARTED, RESUMED, PAUSED, STOPPED, DESTROYED, RESTARTED, NONE
}
