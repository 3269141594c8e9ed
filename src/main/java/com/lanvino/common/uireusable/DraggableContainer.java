package com.lanvino.common.uireusable;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Draggable frame positioned through the margins of its FrameLayout.LayoutParams. Toward the
 * gravity edge the margins are positive, and for right or bottom gravity they are stored negated.
 */
public class DraggableContainer extends FrameLayout {

    private final static String TAG = DraggableContainer.class.getSimpleName();
    private static final long CLICK_TIME = 200;

    private long mStartTime = -1;
    private int mInitialX;
    private int mInitialY;
    private FrameLayout.LayoutParams mParams;
    private boolean mTouchEnabled = true;
    private boolean mLocked = false;
    private int mScreenHeight;
    private int mScreenWidth;
    private boolean screenSizeSet = false;

    private int mTopGravitySign = 1;
    private int mLeftGravitySign = 1;

    private int mMinXPos; // min/max x/y position of container depending on positioning bits
    private int mMaxXPos;
    private int mMinYPos;
    private int mMaxYPos;

    private PointF mRelativePosition = null;

    private int mLeftParentMargin = 0;
    private int mTopParentMargin = 0;
    private int mRightParentMargin = 0;
    private int mBottomParentMargin = 0;

    private int mPreviewHeight;
    private int mPreviewWidth;
    private boolean mRotateInPortrait = false;
    private State mState = State.DISABLED;

    public enum State {
        MAXIMIZED, PREVIEW, DISABLED
    }

    public DraggableContainer(Context context) {
        super(context);

        // defaults until the parent dimensions are set
        mScreenHeight = 100000000;
        mScreenWidth = 10000000;
    }

    public DraggableContainer(Context context, AttributeSet attrs) {
        super(context, attrs);

        // defaults until the parent dimensions are set
        mScreenHeight = 100000000;
        mScreenWidth = 10000000;
    }

    public DraggableContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // defaults until the parent dimensions are set
        mScreenHeight = 100000000;
        mScreenWidth = 10000000;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DraggableContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // defaults until the parent dimensions are set
        mScreenHeight = 100000000;
        mScreenWidth = 10000000;
    }

    public void enableTouchEvent(boolean touchEnabled) {
        mTouchEnabled = touchEnabled;
    }

    public boolean isTouchable() {
        return mTouchEnabled;
    }

    public void lock() {
        mLocked = true;
    }

    public void unlock() {
        mLocked = false;
    }

    /**
     * Sets parent dimensions
     * @param w Parent width
     * @param h Parent height
     */
    public void setParentDimensions(int w, int h) {
        if(w > 0 && h > 0) {
            mScreenWidth = w;
            mScreenHeight = h;
            screenSizeSet = true;
        }
    }

    /**
     * Sets parent dimensions
     */
    private void setParentDimensions() {
        // The parent must be a ViewGroup. Zero sizes, as before the first layout, are ignored by
        // the overload.
        int w = ((ViewGroup)getParent()).getWidth();
        int h = ((ViewGroup)getParent()).getHeight();
        setParentDimensions(w, h);
    }

    /**
     * Returns views relative position in percent (0 - 1) based on its absolute position
     * and parents absolute size
     */
    public PointF getRelativePosition() {
        mParams = (FrameLayout.LayoutParams)this.getLayoutParams();
        PointF pos = new PointF();

        if(screenSizeSet) {
            // Multiplying by the margin's sign yields the absolute fraction. Example: leftMargin
            // -300, width 1200 gives -0.25 * -1 = 0.25.
            pos.x = (float) mParams.leftMargin/mScreenWidth * Math.signum(mParams.leftMargin);
            pos.y = (float) mParams.topMargin/mScreenHeight * Math.signum(mParams.topMargin);
        }
        else {
            // (-1, -1) means the parent size was never set.
            pos.set(-1, -1);
        }

        return pos;
    }

    /**
     * Sets views position based on relative position. If the parent size isn't available,
     * the position is only saved and not set for the view
     * @param pos Relative position in percent (0 - 1)
     * @return True if view absolute position has been set, false otherwise.
     */
    public boolean setRelativePosition(PointF pos) {
        boolean setPos = false;
        // The gravity signs must be current before the fraction is turned into a signed margin.
        readViewGravity();

        if(pos.x < 0 || pos.y < 0) {
            setParentDimensions();
        }

        if(!screenSizeSet) {
            setParentDimensions();
        }

        // Only strictly positive fractions are applied. A zero or unresolved position is kept and
        // retried from onSizeChanged. Example: x 0.25, width 1200, right gravity gives newX -300.
        if (pos.x > 0 && pos.y > 0 && screenSizeSet) {
            int newX = (int)(pos.x * mScreenWidth) * mLeftGravitySign;
            int newY = (int)(pos.y * mScreenHeight) * mTopGravitySign;

            // Only the minimum clamp applies here, using the bounds from the last ACTION_DOWN.
            setPosition(newX, newY, false);
            setPos = true;
        } else {
            mRelativePosition = pos;
        }

        return setPos;
    }

    public void setState(State state) {
        mState = state;
    }

    public State getState() {
        return mState;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(mRelativePosition != null) {
            // The pending position is cleared only once it has been applied.
            if(setRelativePosition(mRelativePosition)) mRelativePosition = null;
        }
    }

    /**
     * The magnitude is capped by |b| and the sign comes from a alone. Example: a -500, b 300 gives
     * -300, and a = 0 gives 0.
     */
    public int getAbsMinWithSameSign(int a, int b) {
        int val = Math.min(Math.abs(a), Math.abs(b));
        return Integer.signum(a) * val;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTouchEnabled && !mLocked) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    mParams = (FrameLayout.LayoutParams) this.getLayoutParams();
                    // The timer starts only at the first down of a gesture and is reset by up,
                    // cancel or pointer-up.
                    if(mStartTime == -1) mStartTime = System.currentTimeMillis();
                    // The bounds use the gravity signs and parent size read for this event.
                    readViewGravity();
                    // The finger-to-margin offset, in raw screen coordinates, is unaffected by the
                    // view moving under the finger. MOVE adds it back so the grab point stays
                    // fixed.
                    mInitialX = mParams.leftMargin - (int) event.getRawX();
                    mInitialY = mParams.topMargin - (int) event.getRawY();
                    setParentDimensions(); // get area in which to move the view
                    calculateScreenSize();
                    break;
                }

                case MotionEvent.ACTION_POINTER_DOWN:
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_UP: {
                    // Any press shorter than CLICK_TIME counts as a click, however far it was
                    // dragged.
                    if(mStartTime != -1 && (System.currentTimeMillis() - mStartTime) < CLICK_TIME)
                        performClick();

                    mStartTime = -1;
                    break;
                }

                case MotionEvent.ACTION_MOVE:
                    setPosition((int)event.getRawX() + mInitialX, (int)event.getRawY() + mInitialY, true);
                    break;
            }
        }

        // Every event is consumed, even while disabled or locked, so touches never reach views
        // behind.
        return true;
    }

    /**
     * Sets the margin that view can't overlap over parent borders
     * @param left Margin from left
     * @param top Margin from top
     * @param right Margin from right
     * @param bottom Margin from bottom
     */
    public void setParentMargins(int left, int top, int right, int bottom) {
        mLeftParentMargin = left;
        mTopParentMargin = top;
        mRightParentMargin = right;
        mBottomParentMargin = bottom;
    }

    @SuppressLint("RtlHardcoded")
    public void readViewGravity() {
        mParams = (FrameLayout.LayoutParams)this.getLayoutParams();
        // gravity bottom => negative sign, else positioned from the top
        mTopGravitySign = (mParams.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? -1 : 1;
        // gravity right => negative sign, else positioned from the left
        mLeftGravitySign = (mParams.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? -1 : 1;
    }

    /**
     * Calculates minimum and maximum x and y value of view so that the view stays in parent
     */
    private void calculateScreenSize() {
        // Limits are measured from the gravity edge, so for right gravity the right parent margin
        // is the minimum. Example: parent 1000, view 200, margins left 10 right 20, left gravity
        // gives min 10, max 780.
        mMinXPos = mLeftGravitySign > 0 ?
                mLeftParentMargin : mRightParentMargin;
        mMaxXPos = mScreenWidth - this.getWidth()
                - (mLeftGravitySign > 0 ? mRightParentMargin : mLeftParentMargin);
        mMinYPos = mTopGravitySign > 0 ?
                mTopParentMargin : mBottomParentMargin;
        mMaxYPos = mScreenHeight - this.getHeight()
                - (mTopGravitySign > 0 ? mBottomParentMargin : mTopParentMargin);
    }

    private void setPosition(int xPos, int yPos, boolean checkPosition) {
        // Multiplying by the sign lets one comparison serve both gravities. Example: right
        // gravity, xPos -5, min 20 gives -20.
        if(mLeftGravitySign * xPos < mMinXPos) xPos = mLeftGravitySign * mMinXPos;
        if(mTopGravitySign * yPos < mMinYPos) yPos = mTopGravitySign * mMinYPos;

        mParams.leftMargin = checkPosition ? getAbsMinWithSameSign(xPos, mMaxXPos) : xPos;
        mParams.topMargin = checkPosition ?  getAbsMinWithSameSign(yPos, mMaxYPos) : yPos;

        mParams.bottomMargin = -mParams.topMargin; // trick so that the view doesn't go outside of
        mParams.rightMargin = -mParams.leftMargin; // parent view when device is rotated
        this.requestLayout();
    }

    public void setPreviewParams(int w, int h, boolean rotate) {
        mPreviewHeight = h;
        mPreviewWidth = w;
        mRotateInPortrait = rotate;
    }

    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    public boolean doRotateInPortrait() {
        return mRotateInPortrait;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // Children get touches only when touch is disabled and the view is unlocked.
        return mTouchEnabled || mLocked;
    }

}
