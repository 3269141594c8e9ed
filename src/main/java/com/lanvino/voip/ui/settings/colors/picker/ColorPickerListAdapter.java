/*
 * Adapts the color picker screen's visible colors to list rows. It holds its own list reference,
 * which refresh replaces from getVisibleColors, and a null list from the screen becomes an empty
 * one, so getCount is then zero.
 */
package com.lanvino.voip.ui.settings.colors.picker;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.customelements.colorpicker.BriaColor;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the color picker screen: each visible color's name and a swatch in its color.
 */
public class ColorPickerListAdapter extends BaseAdapter {
	private final ColorPickerScreen mScreen;
	private List<BriaColor> mColors = new ArrayList<BriaColor>();

	public ColorPickerListAdapter(ColorPickerScreen screen) {
		mScreen = screen;
		refresh();
	}

	/**
	 * Takes the screen's visible colors again.
	 */
	public void refresh() {
		List<BriaColor> colors = mScreen.getVisibleColors();
		mColors = colors != null ? colors : new ArrayList<BriaColor>();
	}

	@Override
	public int getCount() {
		return mColors.size();
	}

	@Override
	public BriaColor getItem(int position) {
		return mColors.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order and change when refresh
		// reorders the colors.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when given one, otherwise inflates the item layout with no
		// parent.
		View view = convertView != null ? convertView
				: View.inflate(mScreen.getMainActivity(), R.layout.color_picker_list_item, null);
		BriaColor color = mColors.get(position);
		TextView name = (TextView) view.findViewById(R.id.color_picker_list_item_name);
		ImageView swatch = (ImageView) view.findViewById(R.id.color_picker_list_item_color);
		if (name != null) {
			name.setText(color.getName());
		}
		if (swatch != null && swatch.getDrawable() != null) {
			// mutate gives this row its own drawable state, so tinting one swatch does not tint
			// other swatches sharing the resource; SRC_ATOP paints the full-alpha color over the
			// drawable's opaque pixels only.
			Drawable drawable = swatch.getDrawable().mutate();
			drawable.setColorFilter(color.getFullAlphaValue(), PorterDuff.Mode.SRC_ATOP);
			swatch.setImageDrawable(drawable);
		}
		return view;
	}
}
