/*
 * Shows a list of canned messages as children of a given container, one inflated row per message,
 * and reports taps to a callback. Assigning data redraws at once: each position reuses the
 * existing child when present, or else inflates, colors and appends a new one, and then surplus
 * children are removed. The message text is stored as the row's tag, so a click hands that text to
 * the callback.
 */
package com.lanvino.voip.ui.im.canned;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.List;

public class ImCannedMessageListAdapter implements View.OnClickListener {
	
	public ImCannedMessageListAdapter(Context aContext, ViewGroup aContainer, ICannedIMChooseCallback aCallback) {
		mContainer = aContainer;
		mCallback = aCallback;
		mInflater = (LayoutInflater)aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = new ArrayList<CannedIM>();
	}
	
	private ICannedIMChooseCallback mCallback;
	private LayoutInflater mInflater;
	private ViewGroup mContainer;
	private List<CannedIM> mData = new ArrayList<CannedIM>();
	
	public void assignData(List<CannedIM> aData){
		mData = aData;
		redraw();
	}
	
	private void redraw() {
		// Stays -1 for an empty list, so the cleanup loop then removes every child.
		int liIndexPosition = -1;
		for (CannedIM tCannedIM : mData)
		{
			liIndexPosition = mData.indexOf(tCannedIM);
			if (mContainer.getChildAt(liIndexPosition) == null) {
				LinearLayout singleItemView = (LinearLayout) mInflater.inflate(R.layout.canned_im_item, null);
				CannedIMWrapper item = new CannedIMWrapper(singleItemView);
				updateItem(item, tCannedIM);
				ArrayList<ColoringData> mapping = new ArrayList<ColoringData>();
				mapping.add(new ColoringData(
						R.id.canned_im_item_tvCannedIM, 
						null, 
						ESetting.ColorSelection, 
						ColoringHelper.EColoringMode.Simple, 
						true));
				ColoringHelper.colorViews(singleItemView, mapping);
				mContainer.addView(singleItemView);
			}
			// Newly added rows are bound a second time here; reused rows are bound only here.
			CannedIMWrapper item = new CannedIMWrapper(mContainer.getChildAt(liIndexPosition));
			updateItem(item, tCannedIM);
		}
		// Removes children past the last message; for example, 3 messages and 5 children leaves
		// indices 0 to 2.
		while (mContainer.getChildAt(liIndexPosition + 1) != null) {
			mContainer.removeViewAt(liIndexPosition + 1);
		}
	}
	
	private void updateItem(CannedIMWrapper item, CannedIM tCannedIM) {
		item.getCannedIMtv().setText(tCannedIM.getMessage());
		item.getCannedIMtv().setTag(tCannedIM.getMessage());
		item.getCannedIMtv().setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		mCallback.onCannedIMChosen(v.getTag().toString());
	}

}
