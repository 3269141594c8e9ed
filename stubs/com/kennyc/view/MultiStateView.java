// Stand-in for com.kennyc.view.MultiStateView (the MultiStateView library, not served on Maven
// Central): a frame that shows either its content (the children given in the layout) or the view
// of another state; the empty state has a centred text view and the loading state a progress bar
// unless views are set for them.
package com.kennyc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class MultiStateView extends FrameLayout {
    public static final int VIEW_STATE_CONTENT = 0;
    public static final int VIEW_STATE_ERROR = 1;
    public static final int VIEW_STATE_EMPTY = 2;
    public static final int VIEW_STATE_LOADING = 3;

    private final SparseArray<View> mStateViews = new SparseArray<View>();
    private int mViewState = VIEW_STATE_CONTENT;

    public MultiStateView(Context context) {
        this(context, null);
    }

    public MultiStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The view shown in the state; the empty and loading views are created on first use. */
    public View getView(int state) {
        View view = mStateViews.get(state);
        if (view == null && state == VIEW_STATE_EMPTY) {
            TextView empty = new TextView(getContext());
            empty.setGravity(Gravity.CENTER);
            setViewForState(empty, VIEW_STATE_EMPTY);
            view = empty;
        } else if (view == null && state == VIEW_STATE_LOADING) {
            FrameLayout loading = new FrameLayout(getContext());
            loading.addView(new ProgressBar(getContext()),
                    new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            setViewForState(loading, VIEW_STATE_LOADING);
            view = loading;
        }
        return view;
    }

    /** Uses the inflated layout for the state. */
    public void setViewForState(int layoutRes, int state) {
        setViewForState(LayoutInflater.from(getContext()).inflate(layoutRes, this, false), state);
    }

    /** Uses the view for the state (the content state takes the layout's children by default). */
    public void setViewForState(View view, int state) {
        View old = mStateViews.get(state);
        if (old != null) {
            removeView(old);
        }
        mStateViews.put(state, view);
        if (view.getParent() == null) {
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        updateVisibility();
    }

    public int getViewState() {
        return mViewState;
    }

    public void setViewState(int state) {
        if (state == VIEW_STATE_EMPTY || state == VIEW_STATE_LOADING) {
            getView(state);
        }
        mViewState = state;
        updateVisibility();
    }

    private boolean isStateView(View child) {
        for (int i = 0; i < mStateViews.size(); i++) {
            if (mStateViews.valueAt(i) == child && mStateViews.keyAt(i) != VIEW_STATE_CONTENT) {
                return true;
            }
        }
        return false;
    }

    private void updateVisibility() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean shown;
            if (isStateView(child)) {
                shown = mStateViews.get(mViewState) == child;
            } else {
                shown = mViewState == VIEW_STATE_CONTENT || mStateViews.get(mViewState) == null;
            }
            child.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        updateVisibility();
    }
}
