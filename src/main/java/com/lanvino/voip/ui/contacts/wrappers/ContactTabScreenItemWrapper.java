/*
 * Caches the four widgets of one contact picker row under the row's root view, so an adapter can
 * bind a recycled row without searching it again: each getter looks its view up on first use and
 * returns the stored reference afterwards.
 */
package com.lanvino.voip.ui.contacts.wrappers;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.voip.R;

/**
 * Holds the views of one row of the contact picker list and looks each one up at most once.
 */
public class ContactTabScreenItemWrapper {
	/**
	 * Root of one row; a wrapper serves only that row.
	 */
	private final View mBase;
	private TextView mContactFirstName;
	private TextView mContactLastName;
	private ImageView mContactImage;
	private ImageView mContactPresence;

	public ContactTabScreenItemWrapper(View aBase) {
		mBase = aBase;
	}

	public TextView getContactFirstName() {
		if (mContactFirstName == null) {
			mContactFirstName = (TextView) mBase.findViewById(R.id.contacts_list_item_tvFirstName);
		}
		return mContactFirstName;
	}

	public TextView getContactLastName() {
		if (mContactLastName == null) {
			mContactLastName = (TextView) mBase.findViewById(R.id.contacts_list_item_tvLastName);
		}
		return mContactLastName;
	}

	public ImageView getContactImage() {
		if (mContactImage == null) {
			// Photo and presence are cast to ImageView, so those ids must name image views in the
			// row layout.
			mContactImage = (ImageView) mBase.findViewById(R.id.contacts_list_item_ivPhoto);
		}
		return mContactImage;
	}

	public ImageView getContactPresence() {
		if (mContactPresence == null) {
			mContactPresence = (ImageView) mBase.findViewById(R.id.contacts_list_item_ivPresence);
		}
		return mContactPresence;
	}
}
