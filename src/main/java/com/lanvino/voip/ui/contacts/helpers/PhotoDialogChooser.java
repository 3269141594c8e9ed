/*
 * Shows a single-choice dialog built over the caller's PhotoChooseType list and, after closing the
 * dialog, passes the whole tapped entry (code and name) to the callback. show and onClick route
 * the dialog through the activity's dialog UI controller, while isShowing and dismiss call the
 * AlertDialog itself.
 */
package com.lanvino.voip.ui.contacts.helpers;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.contacts.base.interfaces.IContactPhotoOptionChooseCallback;

import java.util.ArrayList;

public class PhotoDialogChooser implements DialogInterface.OnClickListener
{
	private MainActivity mMainAct;
	private AlertDialog mAlertDialog;
	private IContactPhotoOptionChooseCallback mCallback;
	private PhotoChoseSimpleAdapter mAdapter;
	
	public PhotoDialogChooser(MainActivity aMainAct, ArrayList<PhotoChooseType> aList,  IContactPhotoOptionChooseCallback aCallback) 
	{
		mMainAct = aMainAct;
		mCallback = aCallback;
		
		createExtensionListAdapter(aList);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mMainAct);
		builder.setTitle(R.string.tSelectPhoto);
		builder.setIcon(R.drawable.icon);		
		// Row 0 starts checked, and each tap arrives in onClick with the row position.
		builder.setSingleChoiceItems(mAdapter, 0, PhotoDialogChooser.this);
		builder.setCancelable(true);
		mAlertDialog = builder.create();
	}
	
	public boolean isShowing() 
	{
		return mAlertDialog.isShowing();
	}
	
	public void dismiss() 
	{
		mAlertDialog.dismiss();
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
		// Tapping a single-choice row does not close the dialog on its own, so it is dismissed
		// here before the callback receives the entry.
		mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);
		PhotoChooseType lType = mAdapter.getItem(aPosition);
		mCallback.onContactPhotoOptionChoosen(lType);
	}
	
	private void createExtensionListAdapter(ArrayList<PhotoChooseType> aList)
	{
		mAdapter = new PhotoChoseSimpleAdapter(mMainAct, android.R.layout.simple_list_item_1, aList);
	}

}
