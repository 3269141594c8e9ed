/*
 * Lays out a handle image beside a content image and slides both sideways by one offset, kept
 * between 0 (closed) and the content width (open). Touches on the handle drive the offset in
 * onTouchEvent. setOffset clamps the offset, requests a layout and reports the move, and onLayout
 * places both images from it. On release the panel animates to the end chosen by position and
 * fling speed, and finish records the open state and tells the listener only when it changed.
 */
package com.lanvino.voip.ui.custom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanvino.voip.R;

/**
 * Slider of the incoming call screen: a handle the user drags sideways, uncovering the content
 * behind it. Dragged all the way the panel opens (answer or decline). Position (app:position in
 * the layout: left 2, right 3) says from which side it opens: {@link #LEFT} panels are dragged
 * to the right, {@link #RIGHT} panels to the left. The listener hears the moves (x offset of the
 * content: from minus/plus the content width when closed to 0 when open), flings, opening and
 * closing.
 */
public class Panel extends ViewGroup {
	/**
	 * TOP and BOTTOM are never tested here: any position other than LEFT takes the RIGHT branches
	 * of layout, offset and touch handling.
	 */
	public static final int TOP = 0;
	public static final int BOTTOM = 1;
	public static final int LEFT = 2;
	public static final int RIGHT = 3;

	private static final long ANIMATION_MS = 200;
	/**
	 * A release opens the panel when the offset is at least this share of the content width: with
	 * a content width of 200 px the handle must reach 180 px unless a fling opens it.
	 */
	private static final float OPEN_FRACTION = 0.9f;

	/**
	 * Told how the panel is dragged and whether it opened or closed.
	 */
	public interface OnPanelListener {
		void onPanelOpened(Panel panel);

		void onPanelClosed(Panel panel);

		void onPanelMoved(Panel panel, float posX, float posY);

		void onPanelFling(Panel panel, float velocity);
	}

	private final ImageView mHandle;
	private final ImageView mContent;
	private final int mPosition;
	private final float mMinFlingVelocity;
	private OnPanelListener mListener;
	private boolean mCanFling = true;
	private boolean mOpen;
	/**
	 * Distance in pixels the handle has moved from its closed place, 0 to getContentWidth();
	 * onLayout places both images from it.
	 */
	private float mOffset;
	private boolean mDragging;
	private float mDownX;
	/**
	 * Offset at ACTION_DOWN; each move adds the finger's total x distance to this, not to the
	 * current offset.
	 */
	private float mDownOffset;
	private VelocityTracker mVelocityTracker;
	private ValueAnimator mAnimator;

	public Panel(Context context) {
		this(context, null);
	}

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The layout's app:position (RIGHT when not given), and app:handle and app:content, the
		// drawables the panel starts with.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Panel);
		mPosition = a.getInt(R.styleable.Panel_position, RIGHT);
		int handle = a.getResourceId(R.styleable.Panel_handle, 0);
		int content = a.getResourceId(R.styleable.Panel_content, 0);
		a.recycle();
		// 1000 dp per second in pixels: at density 2 a fling must exceed 2000 px/s toward the open
		// side.
		mMinFlingVelocity = 1000 * context.getResources().getDisplayMetrics().density;
		mContent = new ImageView(context);
		mContent.setScaleType(ImageView.ScaleType.FIT_XY);
		mHandle = new ImageView(context);
		addView(mContent);
		addView(mHandle);
		if (handle != 0) {
			setHandle(handle);
		}
		if (content != 0) {
			setContent(content);
		}
	}

	public void setOnPanelListener(OnPanelListener listener) {
		mListener = listener;
	}

	public void setCanFling(boolean canFling) {
		mCanFling = canFling;
	}

	public int getPosition() {
		return mPosition;
	}

	public void setHandle(int drawableId) {
		mHandle.setImageResource(drawableId);
	}

	public void setContent(int drawableId) {
		mContent.setImageResource(drawableId);
	}

	/**
	 * Width the handle travels; the content is as wide.
	 */
	public int getContentWidth() {
		// Zero before the first layout, since getWidth() is 0 then, so every offset clamps to 0
		// until the panel has a width.
		return Math.max(0, getWidth() - mHandle.getMeasuredWidth());
	}

	public boolean isOpen() {
		return mOpen;
	}

	/**
	 * Opens or closes the panel, with or without animation; the listener hears of a change.
	 */
	public void setOpen(boolean open, boolean animate) {
		float target = open ? getContentWidth() : 0;
		// Without a width the panel jumps instead: any running animation is cancelled so it can't
		// overwrite the offset, and the move is not reported.
		if (animate && getWidth() > 0) {
			animateTo(target, open);
		} else {
			if (mAnimator != null) {
				mAnimator.cancel();
			}
			setOffset(target, false);
			finish(open);
		}
	}

	private void animateTo(float target, final boolean open) {
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		mAnimator = ValueAnimator.ofFloat(mOffset, target);
		mAnimator.setDuration(ANIMATION_MS);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOffset((Float) animation.getAnimatedValue(), true);
				// finish runs only when the animation reaches its end; a cancelled animation (a
				// new drag or setOpen) never reports opened or closed.
				if (animation.getAnimatedFraction() >= 1f) {
					finish(open);
				}
			}
		});
		mAnimator.start();
	}

	private void finish(boolean open) {
		// mOpen changes only here, so during a drag isOpen() still gives the state before it.
		boolean changed = mOpen != open;
		mOpen = open;
		if (changed && mListener != null) {
			if (open) {
				mListener.onPanelOpened(this);
			} else {
				mListener.onPanelClosed(this);
			}
		}
	}

	private void setOffset(float offset, boolean notify) {
		mOffset = Math.max(0, Math.min(getContentWidth(), offset));
		requestLayout();
		if (notify && mListener != null) {
			// Reports the content's x against its open place: with content width 200 and offset 50
			// a LEFT panel gives -150, a RIGHT panel 150; both reach 0 when open.
			float posX = mPosition == LEFT ? mOffset - getContentWidth() : getContentWidth() - mOffset;
			mListener.onPanelMoved(this, posX, 0);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mHandle.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// Asks for three handle widths: with a 60 px handle and an AT_MOST spec of 400 px the
		// panel takes 180 px, leaving 120 px of content.
		int width = resolveSize(mHandle.getMeasuredWidth() * 3, widthMeasureSpec);
		int height = resolveSize(mHandle.getMeasuredHeight(), heightMeasureSpec);
		int contentWidth = Math.max(0, width - mHandle.getMeasuredWidth());
		mContent.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int height = b - t;
		int handleWidth = mHandle.getMeasuredWidth();
		int contentWidth = getContentWidth();
		int offset = (int) mOffset;
		int handleTop = (height - mHandle.getMeasuredHeight()) / 2;
		if (mPosition == LEFT) {
			mHandle.layout(offset, handleTop, offset + handleWidth, handleTop + mHandle.getMeasuredHeight());
			// LEFT: the content ends where the handle begins, so at offset 0 it lies wholly off
			// the left edge and at full offset it covers 0 to the content width.
			mContent.layout(offset - contentWidth, 0, offset, height);
		} else {
			// RIGHT: the handle starts at the right end and moves left by the offset, with the
			// content trailing to its right, beyond the panel until opened.
			int handleLeft = contentWidth - offset;
			mHandle.layout(handleLeft, handleTop, handleLeft + handleWidth, handleTop + mHandle.getMeasuredHeight());
			mContent.layout(handleLeft + handleWidth, 0, handleLeft + handleWidth + contentWidth, height);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Only touches within the handle's x range start a drag (its y range isn't
				// checked); returning false here leaves the rest of the gesture to other views.
				if (event.getX() < mHandle.getLeft() || event.getX() > mHandle.getRight()) {
					return false;
				}
				if (mAnimator != null) {
					mAnimator.cancel();
				}
				mDragging = true;
				mDownX = event.getX();
				mDownOffset = mOffset;
				mVelocityTracker = VelocityTracker.obtain();
				mVelocityTracker.addMovement(event);
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			case MotionEvent.ACTION_MOVE:
				if (mDragging) {
					mVelocityTracker.addMovement(event);
					float dx = event.getX() - mDownX;
					// A LEFT panel opens to the right, so rightward finger movement adds to the
					// offset; a RIGHT panel subtracts it.
					setOffset(mDownOffset + (mPosition == LEFT ? dx : -dx), true);
					return true;
				}
				return false;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!mDragging) {
					return false;
				}
				mDragging = false;
				mVelocityTracker.addMovement(event);
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocity = mVelocityTracker.getXVelocity();
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				float towardsOpen = mPosition == LEFT ? velocity : -velocity;
				boolean open = mOffset >= getContentWidth() * OPEN_FRACTION;
				// A fling opens a panel short of the 90% mark only on ACTION_UP with flinging
				// allowed; for example offset 100 of 200 released at 1500 px/s toward open at
				// density 1 opens, while the same on ACTION_CANCEL snaps back to 0.
				if (!open && mCanFling && towardsOpen > mMinFlingVelocity
						&& event.getActionMasked() == MotionEvent.ACTION_UP) {
					if (mListener != null) {
						mListener.onPanelFling(this, velocity);
					}
					open = true;
				}
				animateTo(open ? getContentWidth() : 0, open);
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}
}
