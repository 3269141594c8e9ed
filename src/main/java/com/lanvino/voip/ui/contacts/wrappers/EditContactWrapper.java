/*
 * Gives the contact edit screen typed access to its input fields, image, buttons and SIP address
 * block under one root view. Each getter looks its view up with findViewById on the first call,
 * casts it where the caller needs an EditText, ImageView or TextView, and keeps it in a field for
 * later calls. Nothing is looked up in the constructor, so the wrapper can be made early, as long
 * as the root holds the inflated layout by the first getter call.
 */
package com.lanvino.voip.ui.contacts.wrappers;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.voip.R;

/**
 * Holds the views of the contact edit screen and looks each one up at most once.
 */
public class EditContactWrapper {
	/**
	 * Root that every getter searches; final, so the cache never mixes views from two layouts.
	 */
	private final View mBase;
	private View mAddPhoneButton;
	private EditText mCompany;
	private ImageView mContactImage;
	private EditText mEmail;
	private TextView mExtensionButton;
	private EditText mFirstName;
	private EditText mLastName;
	private EditText mSipAddress;
	private View mSipAddressContainer;

	public EditContactWrapper(View aBase) {
		mBase = aBase;
	}

	public View getAddPhoneButton() {
		if (mAddPhoneButton == null) {
			mAddPhoneButton = mBase.findViewById(R.id.contact_edit_phone_add);
		}
		return mAddPhoneButton;
	}

	public EditText getCompany() {
		if (mCompany == null) {
			mCompany = (EditText) mBase.findViewById(R.id.contact_edit_company);
		}
		return mCompany;
	}

	public ImageView getContactImage() {
		if (mContactImage == null) {
			mContactImage = (ImageView) mBase.findViewById(R.id.contact_edit_contact_image);
		}
		return mContactImage;
	}

	public EditText getEmail() {
		if (mEmail == null) {
			mEmail = (EditText) mBase.findViewById(R.id.contact_edit_email);
		}
		return mEmail;
	}

	public TextView getExtensionButton() {
		if (mExtensionButton == null) {
			// Kept as a TextView, so callers can set the extension button's text.
			mExtensionButton = (TextView) mBase.findViewById(R.id.contact_edit_presence_extension);
		}
		return mExtensionButton;
	}

	public EditText getFirstName() {
		if (mFirstName == null) {
			mFirstName = (EditText) mBase.findViewById(R.id.contact_edit_first_name);
		}
		return mFirstName;
	}

	public EditText getLastName() {
		if (mLastName == null) {
			mLastName = (EditText) mBase.findViewById(R.id.contact_edit_last_name);
		}
		return mLastName;
	}

	public EditText getSipAddress() {
		if (mSipAddress == null) {
			mSipAddress = (EditText) mBase.findViewById(R.id.contact_edit_sip_address);
		}
		return mSipAddress;
	}

	public View getSipAddressContainer() {
		if (mSipAddressContainer == null) {
			// The container is returned as a plain View, separate from the address field, so the
			// block around the address can be handled as a whole.
			mSipAddressContainer = mBase.findViewById(R.id.contact_edit_sip_address_container);
		}
		return mSipAddressContainer;
	}
}
