package com.lanvino.voip.ui.contacts.wrappers;

import android.view.View;
import android.widget.TextView;

import com.lanvino.voip.R;

/**
 * Holds the views of one phone row of a buddy or contact card and looks each one up at most once.
 */
public class BuddyVCardItemWrapper {
	private final View mBase;
	private View mRowButton;
	private TextView mType;
	private TextView mNumber;
	private View mRCSCall;

	public BuddyVCardItemWrapper(View aBase) {
		mBase = aBase;
	}

	public View getRowButton() {
		if (mRowButton == null) {
			mRowButton = mBase.findViewById(R.id.buddy_vcard_item_llButton);
		}
		return mRowButton;
	}

	public TextView getType() {
		if (mType == null) {
			mType = (TextView) mBase.findViewById(R.id.buddy_vcard_item_type);
		}
		return mType;
	}

	public TextView getNumber() {
		if (mNumber == null) {
			mNumber = (TextView) mBase.findViewById(R.id.buddy_vcard_item_number);
		}
		return mNumber;
	}

	public View getRCSCall() {
		if (mRCSCall == null) {
			mRCSCall = mBase.findViewById(R.id.buddy_vcard_item_ivRcs);
		}
		return mRCSCall;
	}
}
