package com.lanvino.voip.ui.phone.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanvino.voip.R;

import java.util.ArrayList;

/**
 * List adapter that shows CallStat rows using the call_statistics_item layout.
 */
class CallStatisticsAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<CallStat> _data;

	/**
	 * Creates an adapter with an empty list of call statistics
	 * 
	 * @param aContext
	 *            the context used to inflate the rows
	 */
	CallStatisticsAdapter(Context aContext) {
		mContext = aContext;
		_data = new ArrayList<CallStat>();
	}

	ArrayList<CallStat> getData() {
		return _data;
	}

	/**
	 * @param aData
	 *            the data to set
	 */
	void setData(ArrayList<CallStat> aData) {
		// Stores the given list itself, not a copy. A null list makes getCount() throw.
		_data = aData;
	}


	/**
	 * Returns the total number of elements in the data set held by the adapter
	 * 
	 * @return the total number of elements in the data set held by the adapter
	 */
	@Override
	public int getCount() {
		return _data.size();
	}

	/**
	 * Returns the data item associated with the specified position in the data set
	 * 
	 * @return the data item associated with the specified position in the data set
	 */
	@Override
	public CallStat getItem(int aPosition) {
		return _data.get(aPosition);
	}

	/**
	 * Return the row id associated with the specified position in the list
	 * 
	 * @return the row id associated with the specified position in the list
	 */
	@Override
	public long getItemId(int aPosition) {
		// Ids are positions, so they are not stable when the list changes.
		return aPosition;
	}

	/**
	 * Returns a row view for the data set
	 * 
	 * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int aPosition, View aView, ViewGroup aParent) {
		CallStatisticsItemWrapper lItem;
		View lRow = aView;

		// A new row is inflated and its wrapper is stored in the tag. A recycled row reuses the
		// wrapper from its tag.
		if (lRow == null) {
			final LayoutInflater lInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With a null parent, the layout params of the row's root view are not applied.
			lRow = lInflater.inflate(R.layout.call_statistics_item, null);
			lItem = new CallStatisticsItemWrapper(lRow, mContext);
			lRow.setTag(lItem);
		} else {
			lItem = (CallStatisticsItemWrapper) lRow.getTag();
		}

		lItem.setStatistics(_data.get(aPosition));

		return lRow;
	}

}
