/*
 * Gives the buddy vCard screen code typed access to the views under one root view. Each getter
 * checks its field, searches the root with findViewById on the first call, casts the result to the
 * widget type, and returns the stored reference on later calls. The fields are the only state, and
 * they fill lazily in whatever order the getters are called. Nothing is looked up in the
 * constructor, so the root must hold its inflated layout when a getter is first called, not when
 * the wrapper is made.
 */
package com.lanvino.voip.ui.contacts.buddies;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.voip.R;

/**
 * Holds the views of the buddy vCard screen and looks each one up at most once.
 */
public class BuddyVCardWrapper {
	/**
	 * Root that every lookup searches; final, so the cached references always belong to this one
	 * view tree, and a new layout needs a new wrapper.
	 */
	private final View mBase;
	/**
	 * Each field stays null until its getter runs; a null field is what makes the getter search
	 * the root.
	 */
	private TextView mAccountName;
	private TextView mCompany;
	private ImageView mContactImage;
	private TextView mContactNameInfo;
	private EditText mDisplayName;
	private View mPhoneContainerNew;
	private ImageView mPredefinedProviderIcon;
	private ImageView mPresenceImage;
	private TextView mSendEmailButton;
	private View mSendEmailTitle;
	private TextView mSendIMButton;
	private TextView mUsername;
	private TextView mUsernameTitle;

	public BuddyVCardWrapper(View aBase) {
		mBase = aBase;
	}

	public TextView getAccountName() {
		if (mAccountName == null) {
			// The cast requires the layout to declare a TextView or subclass under this id; any
			// other widget type there throws ClassCastException on the first call.
			mAccountName = (TextView) mBase.findViewById(R.id.buddy_vcard_tvAccountName);
		}
		return mAccountName;
	}

	public TextView getCompany() {
		if (mCompany == null) {
			mCompany = (TextView) mBase.findViewById(R.id.buddy_vcard_tvCompany);
		}
		return mCompany;
	}

	public ImageView getContactImage() {
		if (mContactImage == null) {
			mContactImage = (ImageView) mBase.findViewById(R.id.buddy_vcard_ivContactImage);
		}
		return mContactImage;
	}

	public TextView getContactNameInfo() {
		if (mContactNameInfo == null) {
			mContactNameInfo = (TextView) mBase.findViewById(R.id.buddy_vcard_tvContactName);
		}
		return mContactNameInfo;
	}

	public EditText getDisplayName() {
		if (mDisplayName == null) {
			// Cast to EditText, so the view under this id must be an editable field; the other
			// text getters only need a TextView.
			mDisplayName = (EditText) mBase.findViewById(R.id.buddy_vcard_tvDisplayName);
		}
		return mDisplayName;
	}

	public View getPhoneContainerNew() {
		if (mPhoneContainerNew == null) {
			// Returned as a plain View without a cast, so any widget type under this id works;
			// getSendEmailTitle does the same.
			mPhoneContainerNew = mBase.findViewById(R.id.buddy_vcard_llPhoneContainer);
		}
		return mPhoneContainerNew;
	}

	public ImageView getPredefinedProviderIcon() {
		if (mPredefinedProviderIcon == null) {
			mPredefinedProviderIcon = (ImageView) mBase.findViewById(R.id.buddy_vcard_ivProviderIcon);
		}
		return mPredefinedProviderIcon;
	}

	public ImageView getPresenceImage() {
		if (mPresenceImage == null) {
			mPresenceImage = (ImageView) mBase.findViewById(R.id.buddy_vcard_ivPresence);
		}
		return mPresenceImage;
	}

	public TextView getSendEmailButton() {
		if (mSendEmailButton == null) {
			// Kept as a TextView rather than a plain View, so callers can set the button's text.
			mSendEmailButton = (TextView) mBase.findViewById(R.id.buddy_vcard_ibSendEmail);
		}
		return mSendEmailButton;
	}

	public View getSendEmailTitle() {
		if (mSendEmailTitle == null) {
			mSendEmailTitle = mBase.findViewById(R.id.buddy_vcard_tvSendEmail);
		}
		return mSendEmailTitle;
	}

	public TextView getSendIMButton() {
		if (mSendIMButton == null) {
			mSendIMButton = (TextView) mBase.findViewById(R.id.buddy_vcard_ibSendIM);
		}
		return mSendIMButton;
	}

	public TextView getUsername() {
		if (mUsername == null) {
			mUsername = (TextView) mBase.findViewById(R.id.buddy_vcard_tvUsername);
		}
		return mUsername;
	}

	public TextView getUsernameTitle() {
		if (mUsernameTitle == null) {
			mUsernameTitle = (TextView) mBase.findViewById(R.id.buddy_vcard_tvUsernameTitle);
		}
		return mUsernameTitle;
	}
}
