package com.lanvino.common.uiframework.lists.recycler;

import android.database.Cursor;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;

/**
 * Recycler adapter whose items are the rows of a cursor. Subclasses bind a holder to the cursor
 * moved to the row in {@link #onUpdateNeeded(AbstractRecyclerAdapter.AbstractViewHolder, Cursor)}.
 */
public abstract class AbstractCursorRecyclerAdapter<DataType, VH extends AbstractRecyclerAdapter.AbstractViewHolder>
		extends AbstractRecyclerAdapter<DataType, VH> {
	@Nullable
	private Cursor mCursor;

	public AbstractCursorRecyclerAdapter(RecyclerView recyclerView, int layoutId) {
		super(recyclerView, layoutId);
	}

	protected abstract void onUpdateNeeded(VH holder, Cursor data);

	/**
	 * Uses the cursor as the item source; the previous cursor is closed when it is another one.
	 *
	 * @param notify whether to tell the list that the data changed
	 */
	public void setCursor(@Nullable Cursor cursor, boolean notify) {
		if (mCursor != null && mCursor != cursor && !mCursor.isClosed()) {
			mCursor.close();
		}
		mCursor = cursor;
		if (notify) {
			notifyDataSetChanged();
		}
	}

	@Nullable
	public Cursor getCursor() {
		return mCursor;
	}

	@Override
	protected final void onUpdateNeeded(VH holder, int position) {
		if (mCursor != null && !mCursor.isClosed() && mCursor.moveToPosition(position)) {
			onUpdateNeeded(holder, mCursor);
		}
	}

	@Override
	public int getItemCount() {
		return mCursor == null || mCursor.isClosed() ? 0 : mCursor.getCount();
	}
}
