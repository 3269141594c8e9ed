/*
 * Builds each row of a crop application chooser as a plain TextView showing the option's title,
 * with its icon as a left compound drawable. Padding and icon size are scaled by density once, in
 * the constructor.
 */
package com.lanvino.common.uireusable.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanvino.common.util.CropOption;

import java.util.List;

/**
 * Rows of the "choose crop application" dialog: each application's icon and name.
 */
public class ImageCropOptionAdapter extends ArrayAdapter<CropOption> {
    private final int mPadding;
    private final int mIconSize;

    public ImageCropOptionAdapter(Context context, List<CropOption> options) {
        // Resource id 0, because getView creates its views itself instead of inflating a layout.
        super(context, 0, options);
        float density = context.getResources().getDisplayMetrics().density;
        mPadding = (int) (12 * density);
        mIconSize = (int) (40 * density);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it is a TextView; otherwise a new one is created.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
        CropOption option = getItem(position);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(mPadding, mPadding, mPadding, mPadding);
        view.setCompoundDrawablePadding(mPadding);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        if (option != null) {
            view.setText(option.title);
            if (option.icon != null) {
                // setCompoundDrawables draws with the drawable's own bounds, so they are set here;
                // at density 2 the icon is 80 px square.
                option.icon.setBounds(0, 0, mIconSize, mIconSize);
            }
            // Called even when the icon is null, so a reused row does not keep the previous
            // option's icon.
            view.setCompoundDrawables(option.icon, null, null, null);
        }
        return view;
    }
}
