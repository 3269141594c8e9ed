/*
 * Gives the number actions dialog code cached access to the dialog's action rows, number labels,
 * icons and dividers. Unlike the screen wrappers, the root is a Dialog, so each lookup goes
 * through Dialog.findViewById, which searches the dialog's window; the dialog must therefore have
 * its content set before the first getter call. Each getter tests its field for null, looks the
 * view up on the first call, casts it when a TextView or ImageView is needed, and returns the
 * stored reference afterwards.
 */
package com.lanvino.voip.ui.contacts.wrappers;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.voip.R;

/**
 * Holds the views of the number actions dialog (call, prefix call, video, SMS, transfer, account) and looks each one up at most once.
 */
public class NumberActionsItemWrapper {
	/**
	 * Dialog whose content all getters search; final, so every reference comes from this one
	 * dialog.
	 */
	private final Dialog mBase;
	/**
	 * Clickable rows, one per action, returned as plain View with no cast.
	 */
	private View mCaller;
	private View mPrefixCaller;
	private View mSmsSender;
	private View mTransfer;
	private View mVideoCaller;
	private View mAccountChooser;
	/**
	 * Account label, typed TextView so its text can be set.
	 */
	private TextView mAccount;
	private View mAccountChooserIcon;
	/**
	 * Number labels, one per action row, each a TextView.
	 */
	private TextView mCallNumber;
	private TextView mPrefixCallNumber;
	private TextView mSmsNumber;
	private TextView mVideoNumber;
	private TextView mTransferNumber;
	/**
	 * Icons of the call and video call entries, typed ImageView so their images can be changed.
	 */
	private ImageView mCallIcon;
	private ImageView mCallVideoIcon;
	/**
	 * One divider per action row, each kept apart so it can be shown or hidden on its own.
	 */
	private View mDividerCall;
	private View mDividerPrefixCall;
	private View mDividerSms;
	private View mDividerTransfer;
	private View mDividerVideo;

	public NumberActionsItemWrapper(Dialog aBase) {
		mBase = aBase;
	}

	public View getCaller() {
		if (mCaller == null) {
			mCaller = mBase.findViewById(R.id.buddy_vcard_accounts_llCall);
		}
		return mCaller;
	}

	public View getPrefixCaller() {
		if (mPrefixCaller == null) {
			mPrefixCaller = mBase.findViewById(R.id.buddy_vcard_accounts_llPrefixCall);
		}
		return mPrefixCaller;
	}

	public View getSmsSender() {
		if (mSmsSender == null) {
			mSmsSender = mBase.findViewById(R.id.buddy_vcard_accounts_llSms);
		}
		return mSmsSender;
	}

	public View getTransfer() {
		if (mTransfer == null) {
			mTransfer = mBase.findViewById(R.id.buddy_vcard_accounts_llTransfer);
		}
		return mTransfer;
	}

	public View getVideoCaller() {
		if (mVideoCaller == null) {
			mVideoCaller = mBase.findViewById(R.id.buddy_vcard_accounts_llVideoCall);
		}
		return mVideoCaller;
	}

	public View getAccountChooser() {
		if (mAccountChooser == null) {
			mAccountChooser = mBase.findViewById(R.id.buddy_vcard_accounts_rlAccounts);
		}
		return mAccountChooser;
	}

	public TextView getAccount() {
		if (mAccount == null) {
			mAccount = (TextView) mBase.findViewById(R.id.buddy_vcard_accounts_tvAccount);
		}
		return mAccount;
	}

	public View getAccountChooserIcon() {
		if (mAccountChooserIcon == null) {
			mAccountChooserIcon = mBase.findViewById(R.id.buddy_vcard_accounts_ivArrowIcon);
		}
		return mAccountChooserIcon;
	}

	public TextView getCallNumber() {
		if (mCallNumber == null) {
			mCallNumber = (TextView) mBase.findViewById(R.id.buddy_vcard_accounts_tvCallNumber);
		}
		return mCallNumber;
	}

	public TextView getPrefixCallNumber() {
		if (mPrefixCallNumber == null) {
			mPrefixCallNumber = (TextView) mBase.findViewById(R.id.buddy_vcard_accounts_tvPrefixCallNumber);
		}
		return mPrefixCallNumber;
	}

	public TextView getSmsNumber() {
		if (mSmsNumber == null) {
			mSmsNumber = (TextView) mBase.findViewById(R.id.buddy_vcard_accounts_tvSmsNumber);
		}
		return mSmsNumber;
	}

	public TextView getVideoNumber() {
		if (mVideoNumber == null) {
			mVideoNumber = (TextView) mBase.findViewById(R.id.buddy_vcard_accounts_tvVideoNumber);
		}
		return mVideoNumber;
	}

	public TextView getTransferNumber() {
		if (mTransferNumber == null) {
			mTransferNumber = (TextView) mBase.findViewById(R.id.buddy_vcard_accounts_tvTransferNumber);
		}
		return mTransferNumber;
	}

	public ImageView getCallIcon() {
		if (mCallIcon == null) {
			// These ids are searched in the dialog's window like the others, so the dialog layout
			// must contain them; a missing id yields null, and the getter searches again on the
			// next call.
			mCallIcon = (ImageView) mBase.findViewById(R.id.buddy_vcard_ivCallNumber);
		}
		return mCallIcon;
	}

	public ImageView getCallVideoIcon() {
		if (mCallVideoIcon == null) {
			mCallVideoIcon = (ImageView) mBase.findViewById(R.id.buddy_vcard_ivCallVideo);
		}
		return mCallVideoIcon;
	}

	public View getDividerCall() {
		if (mDividerCall == null) {
			mDividerCall = mBase.findViewById(R.id.buddy_vcard_dividerCall);
		}
		return mDividerCall;
	}

	public View getDividerPrefixCall() {
		if (mDividerPrefixCall == null) {
			mDividerPrefixCall = mBase.findViewById(R.id.buddy_vcard_dividerPrefixCall);
		}
		return mDividerPrefixCall;
	}

	public View getDividerSms() {
		if (mDividerSms == null) {
			mDividerSms = mBase.findViewById(R.id.buddy_vcard_dividerSms);
		}
		return mDividerSms;
	}

	public View getDividerTransfer() {
		if (mDividerTransfer == null) {
			mDividerTransfer = mBase.findViewById(R.id.buddy_vcard_dividerTransfer);
		}
		return mDividerTransfer;
	}

	public View getDividerVideo() {
		if (mDividerVideo == null) {
			mDividerVideo = mBase.findViewById(R.id.buddy_vcard_dividerVideo);
		}
		return mDividerVideo;
	}
}
