package com.lanvino.common.uireusable;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.lanvino.common.util.Log;

/**
 * LinearLayoutManager that survives the "inconsistency detected" crash RecyclerView throws when a
 * data provider changes its items without the adapter being told in time: the layout pass is
 * logged and skipped, and the next notify lays the list out again.
 */
public class PatchedLinearLayoutManager extends LinearLayoutManager {
    private static final String TAG = PatchedLinearLayoutManager.class.getSimpleName();

    public PatchedLinearLayoutManager(Context context) {
        super(context);
    }

    public PatchedLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "onLayoutChildren - inconsistent adapter data", e);
        }
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
