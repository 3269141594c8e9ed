/*
 * Offers a single-choice dialog whose first row is "none", followed by one row per supplied phone
 * number, and reports the picked number to the callback as an extension string. The constructor
 * builds the adapter and the dialog once. show hands that dialog to the activity's dialog UI
 * controller, and the click handler closes it through the same controller before calling back,
 * mapping the "none" row to an empty string.
 */
package com.lanvino.voip.ui.contacts.helpers;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.contacts.base.interfaces.IIMPresenceExtensionChooseCallback;

import java.util.ArrayList;

// This class shows up a new dialog to have the action for 
// choose the extension when user selects the IM-Presence
public class ExtensionDialogChooser implements DialogInterface.OnClickListener
{
	private MainActivity mMainAct;
	private AlertDialog mAlertDialog;
	private IIMPresenceExtensionChooseCallback mCallback;
	private PhoneSimpleAdapter mAdapter;
	/**
	 * Marks the "none" row, which onClick turns into an empty extension. Number rows carry a
	 * different code, so only the first row matches.
	 */
	private final int EmptyExtension = -100; 
	
	public ExtensionDialogChooser(MainActivity aMainAct, ArrayList<PhoneNumber> aList,  IIMPresenceExtensionChooseCallback aCallback) 
	{
		mMainAct = aMainAct;
		mCallback = aCallback;
		
		createExtensionListAdapter(aList);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mMainAct);
		builder.setTitle(LocalString.getStr(R.string.ce_contact_chose_extension));
		builder.setIcon(R.drawable.icon);		
		// Position 0, the "none" row, starts checked, and row taps arrive in onClick with their
		// position.
		builder.setSingleChoiceItems(mAdapter, 0, ExtensionDialogChooser.this);
		builder.setCancelable(true);
		mAlertDialog = builder.create();
	}
	
	public void show() 
	{
		if (mAlertDialog!=null) 
		{
			mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().show(mAlertDialog);
		}
	}

	@Override
	public void onClick(DialogInterface aDialog, int aPosition) 
	{
		// Tapping a single-choice row does not close an AlertDialog by itself, so the dialog is
		// dismissed here before the callback runs.
		mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);
		PhoneSubType lSubType = mAdapter.getItem(aPosition);
		String lsExtension = lSubType.Name;
		if ( lSubType.Code == EmptyExtension)
		{
			lsExtension = "";
		}		
		mCallback.onIMPresenceChoosen(lsExtension);
	}
	
	private void createExtensionListAdapter(ArrayList<PhoneNumber> aList)
	{

		ArrayList<PhoneSubType> lPhoneSubType = new ArrayList<PhoneSubType>();
		PhoneSubType lSubType = new PhoneSubType();
		lSubType.Code = EmptyExtension;
		lSubType.Name = mMainAct.getResources().getString(R.string.ce_contact_extension_none); // none
		lPhoneSubType.add(lSubType);
		
		PhoneSubType tPhoneSubType;
		// aList must not be null. An empty list leaves only the "none" row, so any pick then
		// yields an empty string.
		for (PhoneNumber tPhone: aList)
		{
			tPhoneSubType = new PhoneSubType();
			tPhoneSubType.Code = -999;
			tPhoneSubType.Name = tPhone.getNumber();
			lPhoneSubType.add(tPhoneSubType);
		}
		
		mAdapter = new PhoneSimpleAdapter(mMainAct, android.R.layout.simple_list_item_1, lPhoneSubType);
	}
	
}
