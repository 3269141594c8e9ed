/*
 * Turns the raw touches on the list into finger events for every added callback: down, up, cancel,
 * and the vertical distance moved between two move events. The last Y position is shared state
 * between the down and move events. Every event is passed on to ListView afterwards, so watching
 * never stops the list from scrolling.
 */
package com.lanvino.common.customelements.internal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView that reports the touches driving its scrolling to the added {@link ScrollCallback}s.
 */
public class ObservableListView extends ListView {
	/**
	 * Holds each callback at most once and never null, because addCallback filters both.
	 */
	private final List<ScrollCallback> mCallbacks = new ArrayList<ScrollCallback>();
	/**
	 * Y of the previous down or move event, the base that the next move is measured from.
	 */
	private float mLastY;

	public ObservableListView(Context context) {
		super(context);
	}

	public ObservableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void addCallback(ScrollCallback callback) {
		if (callback != null && !mCallbacks.contains(callback)) {
			mCallbacks.add(callback);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLastY = ev.getY();
				for (ScrollCallback callback : mCallbacks) {
					callback.onFingerDown();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// For example, a finger at y=100 that moves to y=130 gives dy=+30, and 130 becomes
				// the new base.
				float dy = ev.getY() - mLastY;
				mLastY = ev.getY();
				// A move with no vertical change is not reported, but the base is still updated
				// above.
				if (dy != 0) {
					for (ScrollCallback callback : mCallbacks) {
						callback.onScrollChanged(dy);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				for (ScrollCallback callback : mCallbacks) {
					callback.onFingerUp();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				for (ScrollCallback callback : mCallbacks) {
					callback.onCancel();
				}
				break;
			default:
				break;
		}
		// Returning the ListView's own result keeps scrolling and clicks working.
		return super.onTouchEvent(ev);
	}
}
