package com.lanvino.common.customelements.internal.views.indexer;

/**
 * Told where the finger is while it drags along an {@link IndexLettersView}: the fraction (0 to 1)
 * of the view's height.
 */
public interface DragListener {
	void onFingerDrag(float height);
}
