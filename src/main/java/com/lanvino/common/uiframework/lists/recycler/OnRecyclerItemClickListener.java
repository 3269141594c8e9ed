package com.lanvino.common.uiframework.lists.recycler;

import android.view.View;

/**
 * Told when an item of a recycler list is clicked.
 */
public interface OnRecyclerItemClickListener {
	void onItemClick(View item, int position);
}
