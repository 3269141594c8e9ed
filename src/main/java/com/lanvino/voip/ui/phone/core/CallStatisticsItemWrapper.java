/*
 * Wraps one inflated call-statistics row. It finds the title, value container, value text, value
 * image and divider children on first request and caches them in fields, so later calls skip the
 * lookup. setStatistics copies a CallStat's title, value and image into those views and styles the
 * row by the stat's nesting level.
 */
package com.lanvino.voip.ui.phone.core;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.voip.R;

class CallStatisticsItemWrapper {
    private View mBaseView;
    private Context mContext;
    private TextView mTitle;
    private LinearLayout mValue;
    private TextView mValueText;
    private ImageView mValueImage;
    private View mDividerTop;
    private View mDividerBottom;
    private View mDividerMiddle;

    CallStatisticsItemWrapper(View baseView,
                              Context context) {
        mBaseView = baseView;
        mContext = context;

    }


    /**
     * Requires the wrapped view to be a LinearLayout; any other type fails this cast.
     */
    LinearLayout getRootItem() {
        return (LinearLayout)mBaseView;
    }


    TextView getTitle() {
        // Each getter searches the view tree until a lookup succeeds; a null result is not cached
        // and is searched again on the next call.
        if (mTitle == null) {
            mTitle = (TextView) mBaseView.findViewById(R.id.call_statistics_title);
        }
        return mTitle;
    }

    LinearLayout getValue() {
        if (mValue == null) {

            mValue = (LinearLayout) mBaseView.findViewById(R.id.call_statistics_value);
        }
        return mValue;
    }

    TextView getValueText() {
        if (mValueText == null) {

            mValueText = (TextView) mBaseView.findViewById(R.id.call_statistics_value_text);
        }
        return mValueText;
    }

    ImageView getValueImage() {
        if (mValueImage == null) {

            mValueImage = (ImageView) mBaseView.findViewById(R.id.call_statistics_value_image);
        }
        return mValueImage;
    }

    View getDividerTop() {
        if (mDividerTop == null) {
            mDividerTop = mBaseView.findViewById(R.id.call_statistics_divider_top);
        }
        return mDividerTop;
    }

    View getDividerBottom() {
        if (mDividerBottom == null) {
            mDividerBottom = mBaseView.findViewById(R.id.call_statistics_divider_bottom);
        }
        return mDividerBottom;
    }

    View getDividerMiddle() {
        if (mDividerMiddle == null) {
            mDividerMiddle = mBaseView.findViewById(R.id.call_statistics_divider_middle);
        }
        return mDividerMiddle;
    }


    void setStatistics(CallStat stat) {
        getTitle().setText(stat.getTitle());

        // Both value views are hidden first and then shown by case: text and image when both
        // exist, only the one that exists otherwise, and neither when the stat has no value and no
        // image.
        getValueImage().setVisibility(View.GONE);
        getValueText().setVisibility(View.GONE);

        if (stat.getValue() != null && stat.getImage() != null) {

            getValueImage().setImageDrawable(stat.getImage());
            getValueText().setText(stat.getValue());

            getValueImage().setVisibility(View.VISIBLE);
            getValueText().setVisibility(View.VISIBLE);
        } else if (stat.getValue() != null) {
            getValueText().setText(stat.getValue());
            getValueText().setVisibility(View.VISIBLE);
        } else if (stat.getImage() != null) {
            getValueImage().setImageDrawable(stat.getImage());
            getValueImage().setVisibility(View.VISIBLE);
        }

        int level = stat.getLevel();

        // Every property that the level branches change is first reset to the nested-row style
        // (white, right-aligned 14 dip title, middle divider, no top or bottom divider), so giving
        // the same row a new stat leaves nothing behind from an earlier level.
        getTitle().setTextColor (mContext.getResources().getColor(R.color.white));
        getTitle().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        getDividerMiddle().setVisibility(View.VISIBLE);
        getValue().setVisibility(View.VISIBLE);
        getDividerTop().setVisibility(View.GONE);
        getDividerBottom().setVisibility(View.GONE);
        getTitle().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        getValueText().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        // Level 0 is styled as a section header: left-aligned 16 dip text, a top divider, no
        // middle divider, and the value area hidden when the stat has both text and an image; a
        // stat with children also gets a bottom divider and an upper-case title.
        if (level == 0) {
            getTitle().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            getValueText().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

            getTitle().setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            getDividerMiddle().setVisibility(View.GONE);
            if (stat.getValue() != null && stat.getImage() != null) {
                getValue().setVisibility(View.GONE);
            }
            getDividerTop().setVisibility(View.VISIBLE);
            if (stat.haveChildren()) {
                getDividerBottom().setVisibility(View.VISIBLE);
                getTitle().setText(stat.getTitle().toUpperCase());
            }
        } else if (level == 1) {
            // Level 1 keeps the default style and upper-cases its title only when it has children;
            // level 2 and any deeper level keep the default style.
            getTitle().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            getValueText().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

            if (stat.haveChildren()) {
                getTitle().setText(stat.getTitle().toUpperCase());
            }
        } else if (level == 2) {
            getTitle().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            getValueText().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }
    }

}
