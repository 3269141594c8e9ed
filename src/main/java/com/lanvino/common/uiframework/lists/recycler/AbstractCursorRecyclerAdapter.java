package com.lanvino.common.uiframework.lists.recycler;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;

/**
 * Recycler adapter whose items are the rows of a cursor. Subclasses bind a holder to the cursor
 * moved to the row in {@link #onUpdateNeeded(AbstractRecyclerAdapter.AbstractViewHolder, Cursor)}, and
 * hear of changes to the cursor's content in {@link #onContentChanged()}.
 */
public abstract class AbstractCursorRecyclerAdapter<DataType, VH extends AbstractRecyclerAdapter.AbstractViewHolder>
		extends AbstractRecyclerAdapter<DataType, VH> {
	@Nullable
	private Cursor mCursor;
	private final ContentObserver mContentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
		@Override
		public void onChange(boolean selfChange) {
			onContentChanged();
		}
	};

	public AbstractCursorRecyclerAdapter(RecyclerView recyclerView, int layoutId) {
		super(recyclerView, layoutId);
	}

	protected abstract void onUpdateNeeded(VH holder, Cursor data);

	/**
	 * The data behind the cursor changed (the cursor itself is not requeried).
	 */
	protected abstract void onContentChanged();

	/**
	 * Uses the cursor as the item source; the previous cursor is closed when it is another one.
	 *
	 * @param notify whether to tell the list that the data changed
	 */
	public void setCursor(@Nullable Cursor cursor, boolean notify) {
		if (mCursor != null && mCursor != cursor) {
			mCursor.unregisterContentObserver(mContentObserver);
			if (!mCursor.isClosed()) {
				mCursor.close();
			}
		}
		if (cursor != null && cursor != mCursor) {
			cursor.registerContentObserver(mContentObserver);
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
