/*
 * Caches the widgets of one favourites row under the row's root view: each getter searches the row
 * on first use, casts to the needed widget type, and returns the stored reference afterwards. It
 * reads the same contacts_list_item ids as the contact picker row wrapper, plus a presence note
 * text.
 */
package com.lanvino.voip.ui.contacts.wrappers;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.voip.R;

/**
 * Holds the views of one row of the favourites list and looks each one up at most once.
 */
public class FavouriteItemWrapper {
	/**
	 * Root of one favourites row; one wrapper serves only that row.
	 */
	private final View mBase;
	private TextView mFavouriteFirstName;
	private TextView mFavouriteLastName;
	private ImageView mFavouriteImage;
	private ImageView mPresence;
	private TextView mPresenceNote;

	public FavouriteItemWrapper(View aBase) {
		mBase = aBase;
	}

	public TextView getFavouriteFirstName() {
		if (mFavouriteFirstName == null) {
			mFavouriteFirstName = (TextView) mBase.findViewById(R.id.contacts_list_item_tvFirstName);
		}
		return mFavouriteFirstName;
	}

	public TextView getFavouriteLastName() {
		if (mFavouriteLastName == null) {
			mFavouriteLastName = (TextView) mBase.findViewById(R.id.contacts_list_item_tvLastName);
		}
		return mFavouriteLastName;
	}

	public ImageView getFavouriteImage() {
		if (mFavouriteImage == null) {
			mFavouriteImage = (ImageView) mBase.findViewById(R.id.contacts_list_item_ivPhoto);
		}
		return mFavouriteImage;
	}

	public ImageView getPresence() {
		if (mPresence == null) {
			mPresence = (ImageView) mBase.findViewById(R.id.contacts_list_item_ivPresence);
		}
		return mPresence;
	}

	public TextView getPresenceNote() {
		if (mPresenceNote == null) {
			// The presence note is a TextView, so its text can be set, next to the presence image.
			mPresenceNote = (TextView) mBase.findViewById(R.id.contacts_list_item_tvPresenceNote);
		}
		return mPresenceNote;
	}
}
