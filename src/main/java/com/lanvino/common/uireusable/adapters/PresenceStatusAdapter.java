/*
 * Lists presence statuses, each with a colored icon and its text, and shows a selection mark on
 * the active status. setActiveStatus stores the choice and refreshes every row. Rows compare
 * statuses by getId.
 */
package com.lanvino.common.uireusable.adapters;

import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.util.Utils;

public class PresenceStatusAdapter extends AbstractRecyclerAdapter<EPresenceStatus, PresenceStatusAdapter.ViewHolder> {
	
	/**
	 * Null means no row shows the selection mark.
	 */
	private EPresenceStatus mActiveStatus;
	
	public PresenceStatusAdapter(RecyclerView container) {
		super(container, R.layout.presence_status_item);
	}

	@Override
	protected ViewHolder provideNewViewHolder(View inflatedView, int viewType) {
		return new ViewHolder(inflatedView);
	}
	
	/**
	 * Nothing is applied once per holder; all styling depends on the bound status.
	 */
	@Override
	protected void onNewViewHolderReady(ViewHolder holder, int viewType) {
	}
	
	public void setActiveStatus(EPresenceStatus status){
		mActiveStatus = status;
		notifyDataChanged();
	}
	
	public EPresenceStatus getActiveStatus(){
		return mActiveStatus;
	}

	@Override
	protected void onUpdateNeeded(ViewHolder viewHolder, int position) {
		final EPresenceStatus item = mDataProvider.getItemAt(position);
		if(item != null) {
			// The icon and color resources are chosen per status, and the SRC_ATOP filter recolors
			// the icon's pixels.
			viewHolder.itemStatus.setImageDrawable(mContext.get().getResources().getDrawable(Utils.getIconResourceForPresenceStatus(item)));
			final int color = mContext.get().getResources().getColor(Utils.getColorForPresenceStatus(item));
			viewHolder.itemStatus.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			// The selection mark is shown only when an active status is set and its id equals this
			// item's id.
			viewHolder.itemSelected.setVisibility((mActiveStatus != null && mActiveStatus.getId() == item.getId()) ? View.VISIBLE : View.GONE);
			viewHolder.itemText.setText(item.getString());
		}
	}
	
	protected static class ViewHolder extends AbstractViewHolder {
		
		public TextView itemText;
		public ImageView itemStatus;
		public ImageView itemSelected;
		
		public ViewHolder(View itemView) {
			super(itemView);
			itemText = (TextView) itemView.findViewById(R.id.presence_status_item_name);
			itemStatus = (ImageView) itemView.findViewById(R.id.presence_status_item_status);
			itemSelected = (ImageView) itemView.findViewById(R.id.presence_status_item_selected);
		}
	}

}
