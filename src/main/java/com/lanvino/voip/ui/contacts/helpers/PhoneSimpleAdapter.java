/*
 * Draws each PhoneSubType of a list as one row, showing its Name in black in the layout's
 * android.R.id.text1 TextView.
 */
package com.lanvino.voip.ui.contacts.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanvino.voip.R;

import java.util.ArrayList;

public class PhoneSimpleAdapter extends ArrayAdapter<PhoneSubType> 
{
	private ArrayList<PhoneSubType> mTypes;
	private Context mContext;
	private int mTextViewResourceId;
	
	public PhoneSimpleAdapter(Context aContext, int aTextViewResourceId, ArrayList<PhoneSubType> aTypes)
	{
		super(aContext, aTextViewResourceId, aTypes);
		mTypes = aTypes;
		mContext = aContext;
		mTextViewResourceId = aTextViewResourceId;
	}
	
	@Override
	public View getView(int aPosition, View aConvertView, ViewGroup aParent) 
	{
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call, and attachToRoot false uses aParent only for layout
		// parameters. The layout must hold a TextView with id android.R.id.text1, as the
		// simple_list_item_1 passed by both choosers does.
		View rowView = inflater.inflate(mTextViewResourceId, aParent, false);
		PhoneSubType lType = mTypes.get(aPosition);
		TextView lTextView = (TextView) rowView.findViewById(android.R.id.text1);
		lTextView.setText(lType.Name);
		lTextView.setTextColor(mContext.getResources().getColor(R.color.black));
		return rowView;
	}
}
