package com.lanvino.common.uiframework.lists.recycler;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

/**
 * LinearLayoutManager whose smooth scrolling runs at a settable speed: the time in milliseconds
 * it takes to scroll one inch.
 */
public class ScrollLinearLayoutManager extends LinearLayoutManager {
	private static final float DEFAULT_SPEED = 25f;
	private final Context mContext;
	private float mMillisPerInch = DEFAULT_SPEED;

	public ScrollLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout);
		mContext = context;
	}

	/**
	 * @param millisPerInch time to scroll one inch; higher is slower
	 */
	public void setSpeed(float millisPerInch) {
		mMillisPerInch = millisPerInch > 0 ? millisPerInch : DEFAULT_SPEED;
	}

	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
		LinearSmoothScroller scroller = new LinearSmoothScroller(mContext) {
			@Override
			public PointF computeScrollVectorForPosition(int targetPosition) {
				return ScrollLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
			}

			@Override
			protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
				return mMillisPerInch / displayMetrics.densityDpi;
			}
		};
		scroller.setTargetPosition(position);
		startSmoothScroll(scroller);
	}
}
