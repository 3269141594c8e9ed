package com.lanvino.common.uiframework.lists.recycler;

import android.view.View;

/**
 * Told when an item of a recycler list is long clicked.
 */
public interface OnRecyclerItemLongClickListener {
	void onItemLongClick(View item, int position);
}
