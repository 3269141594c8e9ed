/*
 * Draws each PhotoChooseType of a list as one row, showing its Name in black in the layout's
 * android.R.id.text1 TextView. The Code is never displayed.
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

public class PhotoChoseSimpleAdapter extends ArrayAdapter<PhotoChooseType> {

	private ArrayList<PhotoChooseType> mTypes;
	private Context mContext;
	private int mTextViewResourceId;
	
	public PhotoChoseSimpleAdapter(Context aContext, int aTextViewResourceId, ArrayList<PhotoChooseType> aTypes)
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
		// A fresh row is inflated on every call, and attachToRoot false uses aParent only for
		// layout parameters.
		View rowView = inflater.inflate(mTextViewResourceId, aParent, false);
		// mTypes is the list handed to the super constructor, so this position matches what
		// getItem returns in PhotoDialogChooser.onClick.
		PhotoChooseType lType = mTypes.get(aPosition);
		TextView lTextView = (TextView) rowView.findViewById(android.R.id.text1);
		lTextView.setText(lType.Name);
		lTextView.setTextColor(mContext.getResources().getColor(R.color.black));
		return rowView;
	}
}
