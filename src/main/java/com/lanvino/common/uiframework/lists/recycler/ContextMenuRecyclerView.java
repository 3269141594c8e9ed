package com.lanvino.common.uiframework.lists.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

/**
 * RecyclerView that opens a context menu for an item, with the item's adapter position and id in
 * the {@link RecyclerContextMenuInfo}.
 */
public class ContextMenuRecyclerView extends RecyclerView {
	private RecyclerContextMenuInfo mContextMenuInfo;

	public ContextMenuRecyclerView(Context context) {
		super(context);
	}

	public ContextMenuRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContextMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
		return mContextMenuInfo;
	}

	@Override
	public boolean showContextMenuForChild(View originalView) {
		final int position = getChildAdapterPosition(originalView);
		if (position != NO_POSITION) {
			final long id = getAdapter() != null ? getAdapter().getItemId(position) : NO_ID;
			mContextMenuInfo = new RecyclerContextMenuInfo(position, id);
			return super.showContextMenuForChild(originalView);
		}
		return false;
	}

	/**
	 * Opens the context menu of the item at the adapter position, if it is laid out.
	 */
	public boolean openContextMenu(int position) {
		RecyclerView.ViewHolder holder = findViewHolderForAdapterPosition(position);
		return holder != null && showContextMenuForChild(holder.itemView);
	}

	public static class RecyclerContextMenuInfo implements ContextMenu.ContextMenuInfo {
		public final int position;
		public final long id;

		public RecyclerContextMenuInfo(int position, long id) {
			this.position = position;
			this.id = id;
		}
	}
}
