/*
 * Picks the SIP account to use for IM and presence and reports the choice to an
 * IAccountSelectedObserver. show() keeps only SIP accounts that are enabled, have IM presence on
 * and have a non-empty domain. With no match it answers the observer at once with null, and with
 * one match it answers with that account, without any dialog. With several matches it shows a list
 * dialog through the dialog UI controller, and the dialog's rows and mAccounts share one order, so
 * a tapped row index maps straight to its account. dismiss() closes that dialog if it is still
 * showing.
 */
package com.lanvino.voip.ui.contacts.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.contacts.base.interfaces.IAccountSelectedObserver;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;

import java.util.ArrayList;
import java.util.List;

public class SelectAccountDialog {
	private Activity							mContext;
	private IAccountsUiCtrlActions mAccountsCtrl;
	private IDialogUiCtrlActions   mDialogCtrl;
	private IAccountSelectedObserver	        mObserver;
	/**
	 * Accounts that passed the filter in the last show() call; it is rebuilt on every call and
	 * read by index from the list click listener.
	 */
	private List<Account>						mAccounts;
	private AlertDialog mDialog;

	public SelectAccountDialog(MainActivity activity, IAccountSelectedObserver mAccountSelectedObserver) {
		mContext = activity;
		mAccountsCtrl = activity.getUIController().getAccountsUICBase().getUICtrlEvents();
		mDialogCtrl = activity.getUIController().getDialogUICBase().getUICtrlEvents();
		mObserver = mAccountSelectedObserver;
	}

	public void show() {
		List<Account> sipAccounts = mAccountsCtrl.getAccounts(EAccountType.Sip);
		mAccounts = new ArrayList<Account>();

		for (Account acc : sipAccounts) {		
			if (acc.getBool(EAccSetting.IsIMPresence) && !TextUtils.isEmpty(acc.getStr(EAccSetting.Domain)) && acc.isEnabled()) {
				mAccounts.add(acc);
			}
		}

		// With zero matches the observer gets null, so callers must treat a null account as none
		// being available.
		if (mAccounts.size() == 0) {
			if (mObserver != null) {
				mObserver.onAccountSelected(null);
			}
			return;
		} else if (mAccounts.size() == 1) {
			if (mObserver != null) {
				mObserver.onAccountSelected(mAccounts.get(0));
			}
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getResources().getString(R.string.tAccount));

		String[] choices = new String[mAccounts.size()];
		for (int i = 0; i < mAccounts.size(); i++) {
			String accName = mAccounts.get(i).getStr(EAccSetting.AccountName);

			// A blank account name falls back to user@domain; e.g. user "100" on domain "pbx" is
			// listed as "100@pbx".
			if (TextUtils.isEmpty(accName)) {
				accName = mAccounts.get(i).getStr(EAccSetting.UserName) + "@" + mAccounts.get(i).getStr(EAccSetting.Domain);
			}

			choices[i] = accName;
		}

		builder.setItems(choices, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (mObserver != null) {
					mObserver.onAccountSelected(mAccounts.get(item));
				}
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mObserver != null) {
					mObserver.onAccountSelectionCanceled();
				}
			}
		});

		mDialog = builder.create();
		// Taps outside the dialog do not cancel it, so the cancel listener runs only for other
		// cancels such as the back key.
		mDialog.setCanceledOnTouchOutside(false);
		mDialogCtrl.show(mDialog);
	}

	/**
	 * Does nothing when show() returned early without building a dialog, or when the dialog is no
	 * longer showing.
	 */
	public void dismiss() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialogCtrl.dismiss(mDialog);
		}
	}	
}
