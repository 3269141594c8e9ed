package com.lanvino.voip.ui.contacts.wrappers;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.voip.R;

/**
 * Holds the views of one phone number row of the contact editor and looks each one up at most once.
 */
public class EditContactNumberItemWrapper {
	private final View mBase;
	private EditText mNumber;
	private View mDeleteButton;
	private TextView mPhoneType;

	public EditContactNumberItemWrapper(View aBase) {
		mBase = aBase;
	}

	public EditText getNumber() {
		if (mNumber == null) {
			mNumber = (EditText) mBase.findViewById(R.id.contacts_edit_item_etNumber);
		}
		return mNumber;
	}

	public View getDeleteButton() {
		if (mDeleteButton == null) {
			mDeleteButton = mBase.findViewById(R.id.contacts_edit_item_ibDelete);
		}
		return mDeleteButton;
	}

	public TextView getPhoneType() {
		if (mPhoneType == null) {
			mPhoneType = (TextView) mBase.findViewById(R.id.contacts_edit_item_bPhoneType);
		}
		return mPhoneType;
	}
}
