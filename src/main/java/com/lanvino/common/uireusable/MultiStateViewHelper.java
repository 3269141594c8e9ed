/*
 * Wraps the views of a multi-state list layout: the constructor has AnnotationParser fill the
 * @Inject fields from a root view, and it stops with an exception unless all four were found.
 * Callers then reach the views through non-null getters and switch the MultiStateView between its
 * empty and content states as data arrives.
 */
package com.lanvino.common.uireusable;

import android.app.Dialog;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.indexer.IndexLettersView;
import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.uiframework.annotations.Inject;
import com.kennyc.view.MultiStateView;

public class MultiStateViewHelper {
    @Inject(col = false, name = "template_multi_state_view")
    private MultiStateView mMultiStateView;

    @Inject(col = false, name = "template_multi_state_recycler_view")
    private RecyclerView mRecyclerView;

    @Inject(back = ESetting.ColorBrandTint, inv = true, name = "template_multi_state_index_letters_view", tag = 8)
    private IndexLettersView mIndexLettersView;

    @Inject(fore = ESetting.ColorBrandTint, name = "template_multi_state_progress_bar")
    private ProgressBar mProgressBar;

    public MultiStateViewHelper(@NonNull Dialog dialog) {
        // A dialog is reduced to its android.R.id.content root, so the lookup covers the dialog's
        // whole layout.
        this(dialog.findViewById(android.R.id.content));
    }

    public MultiStateViewHelper(@NonNull View view) {
        // The views are parsed twice, first with false and then with true, and the null check
        // below runs only after both passes.
        AnnotationParser.parseViews(this, view, false);
        AnnotationParser.parseViews(this, view, true);
        if (mMultiStateView == null || mIndexLettersView == null || mRecyclerView == null || mProgressBar == null ) throw new RuntimeException("If you are using this class, you have " +
                "to use the template_multi_state_recycler_view layout. If you are using a different layout, you cannot use this class.");
    }

    @NonNull
    public ProgressBar getLoadingView() {
        return mProgressBar;
    }

    @NonNull
    public TextView getNoDataView() {
        // The MultiStateView's empty-state view is cast to TextView, so a layout whose empty view
        // is another type fails here with ClassCastException.
        return (TextView)mMultiStateView.getView(MultiStateView.VIEW_STATE_EMPTY);
    }

    @NonNull
    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    @NonNull
    public IndexLettersView getIndexLettersView() {
        return mIndexLettersView;
    }

    @NonNull
    public MultiStateView getMultiStateView() {
        return mMultiStateView;
    }

    /**
     * Only the empty and content states are set here; any loading state has to be set elsewhere
     * through getMultiStateView().
     */
    public void setStateForNewData(boolean isEmpty) {
        if (isEmpty) {
            getMultiStateView().setViewState(MultiStateView.VIEW_STATE_EMPTY);
        } else {
            getMultiStateView().setViewState(MultiStateView.VIEW_STATE_CONTENT);
        }
    }

    public void hideIndexLetters() {
        getIndexLettersView().setVisibility(View.GONE);
    }
}
