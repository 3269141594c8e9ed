/*
 * Lets the user pick a phone number type from a list dialog and, for the custom type, enter a
 * label in a second dialog. The result goes to ITypeChooseCallback.onSubTypeChoosen as a code plus
 * an optional label. The type list is built once in the constructor, but each showPhoneType call
 * creates a new list dialog, and each showNewCustomLabel call creates a new label dialog and
 * EditText. Every show and dismiss goes through the activity's dialog UI controller, and the click
 * and dismiss handlers act according to which of the two stored dialogs fired.
 */
package com.lanvino.voip.ui.contacts.helpers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.widget.EditText;

import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.contacts.base.interfaces.ITypeChooseCallback;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.ArrayList;

public class PhoneTypeDialogChooser implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener, DialogInterface.OnDismissListener
{
	private MainActivity mMainAct;
	private AlertDialog mAlertDialogPhoneType;
	private AlertDialog mAlertDialogNewCustomLabel;
	private ITypeChooseCallback mCallback;
	private PhoneSimpleAdapter mAdapter;
	private EditText mInputForTheCustomLabel;
	private IDialogUiCtrlActions mDialogUICtrl;
	
	public PhoneTypeDialogChooser(MainActivity aMainAct, ITypeChooseCallback aCallback) 
	{
		mMainAct = aMainAct;
		mCallback = aCallback;
		
		createSubTypeListAdapter();
		
		mDialogUICtrl = mMainAct.getUIController().getDialogUICBase().getUICtrlEvents();
	}
	
	public void show() 
	{
		showPhoneType();
	}
	
	public void showPhoneType()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mMainAct);
		builder.setTitle(LocalString.getStr(R.string.ce_contact_chose_subtype));
		builder.setIcon(R.drawable.icon);
		// Row 0 starts checked: Softphone when that setting is on, Home otherwise. The callback
		// gets the row's code rather than its position, so this shift does not change results.
		builder.setSingleChoiceItems(mAdapter, 0, PhoneTypeDialogChooser.this);
		builder.setCancelable(true);
		mAlertDialogPhoneType = builder.create();
		// Only the type list gets the key listener; the label dialog is closed through its
		// buttons.
		mAlertDialogPhoneType.setOnKeyListener(PhoneTypeDialogChooser.this);
		mAlertDialogPhoneType.setInverseBackgroundForced(true);
		mAlertDialogPhoneType.setOnDismissListener(PhoneTypeDialogChooser.this);

		mDialogUICtrl.show(mAlertDialogPhoneType, "PhoneTypeDialogChooser.mAlertDialogPhoneType");
	}
	
	public void showNewCustomLabel()
	{
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mMainAct);
		
		alertBuilder.setTitle(mMainAct.getString(R.string.tCustomLabelTitle));
			
		mInputForTheCustomLabel = new EditText(mMainAct);
		alertBuilder.setView(mInputForTheCustomLabel);
		alertBuilder.setPositiveButton(mMainAct.getString(R.string.tOk), this);
		alertBuilder.setNegativeButton(mMainAct.getString(R.string.tCancel), this);
				
		mAlertDialogNewCustomLabel = alertBuilder.create();
		// The dialog is not cancelable, so Back and outside touches leave it open. The user closes
		// it with OK or Cancel, and both reach onClick and the callback.
		mAlertDialogNewCustomLabel.setCancelable(false);
		mAlertDialogNewCustomLabel.setOnDismissListener(this);
		mDialogUICtrl.show(mAlertDialogNewCustomLabel, "PhoneTypeDialogChooser.mAlertDialogNewCustomLabel");
		// Keeps the soft keyboard open for the label field while this dialog's window is shown.
		mAlertDialogNewCustomLabel.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	public AlertDialog getAlertDialogPhoneType()
	{
		return mAlertDialogPhoneType;
	}
	
	public AlertDialog getAlertDialogNewCustomLabel()
	{
		return mAlertDialogNewCustomLabel;
	}
	
	/**
	 * mInputForTheCustomLabel is null until showNewCustomLabel has run, and each later run
	 * replaces it. When copy and paste are restricted, the block is applied again on every call,
	 * before the field is returned.
	 */
	public EditText getCustomLabelEditText()
	{
		if(MdmUtils.isCopyPasteRestricted()) {
			MdmUtils.blockCopyPasteOnEditText(mInputForTheCustomLabel);
		}
		return mInputForTheCustomLabel;
	}

	@Override
	public void onClick(DialogInterface aDialog, int aPosition) 
	{
		if (aDialog == mAlertDialogPhoneType) 
		{
			PhoneSubType lSubType = mAdapter.getItem(aPosition);
			// Phone.TYPE_CUSTOM is 0. That row opens the label dialog instead of calling back, and
			// the list dialog is closed afterwards in every case.
			if (lSubType.Code == Phone.TYPE_CUSTOM)
			{
				showNewCustomLabel();
			}
			else
			{
				mCallback.onSubTypeChoosen(lSubType.Code, null);
			}
			mDialogUICtrl.dismiss(mAlertDialogPhoneType);
		}
		else if (aDialog == mAlertDialogNewCustomLabel) 
		{
			String customLabelValue = null;
			switch(aPosition) 
			{
				case DialogInterface.BUTTON_POSITIVE:
					// Only OK reads the text; Cancel leaves the label null. Both report code 0, so
					// the caller sees (0, text) for OK, (0, "") for OK on an empty field, and (0,
					// null) for Cancel.
					customLabelValue = mInputForTheCustomLabel.getText().toString();
					break;
			}

			mCallback.onSubTypeChoosen(0, customLabelValue);
			mDialogUICtrl.dismiss(mAlertDialogNewCustomLabel);
		}
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Any Back key event on the list dialog closes it through the controller and is consumed.
		// Other keys return false and get default handling.
		boolean retValue = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				mDialogUICtrl.dismiss(mAlertDialogPhoneType);
				retValue = true;
				break;

			default:
				break;
		}
		return retValue;
	}

	/**
	 * Closes whichever of the two dialogs have been created. On a chooser that was never shown,
	 * both fields are null and nothing happens.
	 */
	public void dismiss()
	{
		if(mAlertDialogPhoneType != null) {
			mDialogUICtrl.dismiss(mAlertDialogPhoneType);
		}
		if(mAlertDialogNewCustomLabel != null) {
			mDialogUICtrl.dismiss(mAlertDialogNewCustomLabel);
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) 
	{
		// Every close of either dialog, whatever caused it, is also passed to the controller's
		// dismiss. This includes an outside touch on the cancelable list.
		if(dialog.equals(mAlertDialogPhoneType)) 
		{
			mDialogUICtrl.dismiss(mAlertDialogPhoneType);
		}
		else if(dialog.equals(mAlertDialogNewCustomLabel)) 
		{
			mDialogUICtrl.dismiss(mAlertDialogNewCustomLabel);
		}
	}

	private void createSubTypeListAdapter()
	{
        ArrayList<PhoneSubType> lPhoneSubType = new ArrayList<PhoneSubType>();

		// The optional Softphone row comes first, ahead of the fixed Android contact types.
		boolean haveSoftphone = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.HaveSoftphoneType);
		if (haveSoftphone) 
		{
			PhoneSubType lSubType = new PhoneSubType();
			lSubType.Code = PhoneNumber.SOFTPHONE_CODE;
			lSubType.Name = LocalString.getStr(R.string.tPhoneTypeSoftphone);
			lPhoneSubType.add(lSubType);
		}
        
		PhoneSubType lSubType = new PhoneSubType();
        lSubType.Code = Phone.TYPE_HOME;
        lSubType.Name = LocalString.getStr(R.string.tPhoneTypeHome);
        lPhoneSubType.add(lSubType);

		lSubType = new PhoneSubType();
        lSubType.Code = Phone.TYPE_WORK;
        lSubType.Name = LocalString.getStr(R.string.tPhoneTypeWork);
        lPhoneSubType.add(lSubType);
        
        lSubType = new PhoneSubType();
        lSubType.Code = Phone.TYPE_MOBILE;
        lSubType.Name = LocalString.getStr(R.string.tPhoneTypeMobile);
        lPhoneSubType.add(lSubType);

        lSubType = new PhoneSubType();
        lSubType.Code = Phone.TYPE_FAX_HOME;
        lSubType.Name = LocalString.getStr(R.string.tHomeFax);
        lPhoneSubType.add(lSubType);

        lSubType = new PhoneSubType();
        lSubType.Code = Phone.TYPE_FAX_WORK;
        lSubType.Name = LocalString.getStr(R.string.tWorkFax);
        lPhoneSubType.add(lSubType);

        lSubType = new PhoneSubType();
        lSubType.Code = Phone.TYPE_PAGER;
        lSubType.Name = LocalString.getStr(R.string.tPager);
        lPhoneSubType.add(lSubType);
        
        lSubType = new PhoneSubType();
        lSubType.Code = Phone.TYPE_MAIN;
        lSubType.Name = LocalString.getStr(R.string.tPhoneTypeMain);
        lPhoneSubType.add(lSubType);
        
        lSubType = new PhoneSubType();
        lSubType.Code = Phone.TYPE_OTHER;
        lSubType.Name = LocalString.getStr(R.string.tPhoneTypeOther);
        lPhoneSubType.add(lSubType);
		
		// code 0 opens the custom label dialog
		lSubType = new PhoneSubType();
        lSubType.Code = Phone.TYPE_CUSTOM;
        lSubType.Name = LocalString.getStr(R.string.tPhoneTypeCustom);
        lPhoneSubType.add(lSubType);
		
		// Upper-cases every label using the default locale. tmp is the same object as the list
		// entry, so the name is changed in place.
		for(int i = 0; i < lPhoneSubType.size(); i++) {
			PhoneSubType tmp = lPhoneSubType.get(i);
			tmp.Name = lPhoneSubType.get(i).Name.toUpperCase();
			lPhoneSubType.set(i, tmp);
		}
		mAdapter = new PhoneSimpleAdapter(mMainAct, android.R.layout.simple_list_item_1, lPhoneSubType);
	}
}
