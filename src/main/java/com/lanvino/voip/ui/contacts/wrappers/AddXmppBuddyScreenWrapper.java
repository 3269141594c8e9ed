/*
 * Gives the add XMPP buddy screen lazy, cached access to its two input fields and two buttons
 * under one root view: each getter searches the root on its first call and reuses the stored
 * reference afterwards.
 */
package com.lanvino.voip.ui.contacts.wrappers;

import android.view.View;
import android.widget.EditText;

import com.lanvino.voip.R;

/**
 * Holds the views of the add XMPP buddy screen and looks each one up at most once.
 */
public class AddXmppBuddyScreenWrapper {
	/**
	 * Root searched by every getter; not final, but only the constructor sets it.
	 */
	private View mBaseView;
	private EditText mUsername;
	private EditText mDisplayName;
	private View mSaveButton;
	private View mCancelButton;

	public AddXmppBuddyScreenWrapper(View aBaseView) {
		mBaseView = aBaseView;
	}

	public EditText getUsername() {
		if (mUsername == null) {
			mUsername = (EditText) mBaseView.findViewById(R.id.add_xmpp_buddy_username_field);
		}
		return mUsername;
	}

	public EditText getDisplayName() {
		if (mDisplayName == null) {
			mDisplayName = (EditText) mBaseView.findViewById(R.id.add_xmpp_buddy_displayname_field);
		}
		return mDisplayName;
	}

	public View getSaveButton() {
		if (mSaveButton == null) {
			// Buttons are returned as plain View with no cast, so callers can attach click
			// listeners whatever the widget type.
			mSaveButton = mBaseView.findViewById(R.id.b_save_xmpp_buddy);
		}
		return mSaveButton;
	}

	public View getCancelButton() {
		if (mCancelButton == null) {
			mCancelButton = mBaseView.findViewById(R.id.b_cancel_add_to_xmpp_buddy_list);
		}
		return mCancelButton;
	}
}
