package com.lanvino.common.customelements.internal.views;

/**
 * Told by an {@link ObservableListView} about the user's finger: down, up, cancelled, and how far
 * (pixels, positive downwards) it moved since the last move.
 */
public interface ScrollCallback {
	void onFingerDown();

	void onFingerUp();

	void onCancel();

	void onScrollChanged(float aDY);
}
