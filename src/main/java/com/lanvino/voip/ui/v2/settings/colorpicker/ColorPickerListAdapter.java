/*
 * Recycler adapter that shows each BriaColor from its data provider as one row, with the colour's
 * name and a tinted swatch. Rows inflate color_picker_list_item. Each ViewHolder looks up its two
 * views once, and onUpdateNeeded fills them for the item at the row's position.
 */
package com.lanvino.voip.ui.v2.settings.colorpicker;

import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.customelements.colorpicker.BriaColor;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.voip.R;

public class ColorPickerListAdapter extends AbstractRecyclerAdapter<BriaColor, ColorPickerListAdapter.ViewHolder>
{
	public ColorPickerListAdapter(RecyclerView recyclerView)
	{
		super(recyclerView, R.layout.color_picker_list_item);
	}

	@Override
	protected ViewHolder provideNewViewHolder(View inflatedView, int viewType)
	{
		return new ViewHolder(inflatedView);
	}

	@Override
	protected void onUpdateNeeded(ViewHolder holder, int position)
	{
		BriaColor item = mDataProvider.getItemAt(position);
		holder.name.setText(item.getName());
		// SRC_ATOP paints the colour only where the swatch drawable already has pixels, so the
		// swatch keeps its shape and takes the item's colour.
		holder.color.getDrawable().setColorFilter(item.getFullAlphaValue(), PorterDuff.Mode.SRC_ATOP);
	}

	/**
	 * No per-holder setup is needed, because all binding happens in onUpdateNeeded.
	 */
	@Override
	protected void onNewViewHolderReady(ViewHolder holder, int viewType)
	{

	}

	/**
	 * Caches the name text and swatch image so rebinding a row does not repeat the view lookups.
	 */
	static class ViewHolder extends AbstractViewHolder
	{
		public TextView name;
		public ImageView color;

		ViewHolder(final View itemView)
		{
			super(itemView);
			name = (TextView) itemView.findViewById(R.id.color_picker_list_item_name);
			color = (ImageView) itemView.findViewById(R.id.color_picker_list_item_color);
		}
	}
}
