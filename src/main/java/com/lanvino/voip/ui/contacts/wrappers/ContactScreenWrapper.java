/*
 * Caches the widgets of the contact details screen found under one root view, so the screen code
 * reaches each one through a getter instead of repeated findViewById calls. Each getter tests its
 * field for null, searches the root on the first call, casts when a concrete type is needed, and
 * returns the kept reference on later calls. Lookups run only when a getter is called, so the
 * root's layout must be inflated by then.
 */
package com.lanvino.voip.ui.contacts.wrappers;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.voip.R;

/**
 * Holds the views of the contact details screen and looks each one up at most once.
 */
public class ContactScreenWrapper {
	/**
	 * Root that all lookups search; final, so the cached references always come from this one
	 * tree.
	 */
	private final View mBase;
	/**
	 * Lazily filled references; null means the view has not been looked up yet.
	 */
	private View mAddAsFriendButton;
	private View mAddToNativeButton;
	private TextView mCompany;
	private ImageView mContactImage;
	private TextView mContactNameInfo;
	private View mPhoneContainer;
	private View mPhoneDivider;
	private ImageView mPresenceImage;
	private View mSendEMail;
	private TextView mSendEmailButton;
	private View mSendIM;
	private TextView mSendIMButton;

	public ContactScreenWrapper(View aBase) {
		mBase = aBase;
	}

	public View getAddAsFriendButton() {
		if (mAddAsFriendButton == null) {
			mAddAsFriendButton = mBase.findViewById(R.id.contacts_view_ibAddAsFriend);
		}
		return mAddAsFriendButton;
	}

	public View getAddToNativeButton() {
		if (mAddToNativeButton == null) {
			mAddToNativeButton = mBase.findViewById(R.id.contacts_view_ibAddToNative);
		}
		return mAddToNativeButton;
	}

	public TextView getCompany() {
		if (mCompany == null) {
			// Cast to TextView: the layout must declare a TextView or subclass under this id,
			// otherwise the first call throws ClassCastException.
			mCompany = (TextView) mBase.findViewById(R.id.contacts_view_tvCompany);
		}
		return mCompany;
	}

	public ImageView getContactImage() {
		if (mContactImage == null) {
			mContactImage = (ImageView) mBase.findViewById(R.id.contacts_view_ivContactImage);
		}
		return mContactImage;
	}

	public TextView getContactNameInfo() {
		if (mContactNameInfo == null) {
			mContactNameInfo = (TextView) mBase.findViewById(R.id.contacts_view_tvContactName);
		}
		return mContactNameInfo;
	}

	public View getPhoneContainer() {
		if (mPhoneContainer == null) {
			mPhoneContainer = mBase.findViewById(R.id.contacts_view_llPhoneContainer);
		}
		return mPhoneContainer;
	}

	public View getPhoneDivider() {
		if (mPhoneDivider == null) {
			mPhoneDivider = mBase.findViewById(R.id.contacts_view_phoneDivider);
		}
		return mPhoneDivider;
	}

	public ImageView getPresenceImage() {
		if (mPresenceImage == null) {
			mPresenceImage = (ImageView) mBase.findViewById(R.id.contacts_view_ivPresence);
		}
		return mPresenceImage;
	}

	public View getSendEMail() {
		if (mSendEMail == null) {
			// E-mail and IM each have two views: a container returned as a plain View, and a
			// button returned as a TextView so its text can be set.
			mSendEMail = mBase.findViewById(R.id.contacts_view_llSendMail);
		}
		return mSendEMail;
	}

	public TextView getSendEmailButton() {
		if (mSendEmailButton == null) {
			mSendEmailButton = (TextView) mBase.findViewById(R.id.contacts_view_ibSendMail);
		}
		return mSendEmailButton;
	}

	public View getSendIM() {
		if (mSendIM == null) {
			mSendIM = mBase.findViewById(R.id.contacts_view_llSendIM);
		}
		return mSendIM;
	}

	public TextView getSendIMButton() {
		if (mSendIMButton == null) {
			mSendIMButton = (TextView) mBase.findViewById(R.id.contacts_view_ibSendIM);
		}
		return mSendIMButton;
	}
}
