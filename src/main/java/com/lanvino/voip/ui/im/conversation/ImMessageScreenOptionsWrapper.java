/*
 * Looks up the views of the message-screen options dialog by id on first request and caches them,
 * so later calls return the same view without searching again. The dialog must have its content
 * set before any getter is called; a view that is not found is returned as null and searched for
 * again on the next call.
 */
package com.lanvino.voip.ui.im.conversation;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.voip.R;

public class ImMessageScreenOptionsWrapper {

	/**
	 * Every getter searches this dialog's view hierarchy.
	 */
	private Dialog mBaseDialog;
	
	//UI
	private RelativeLayout mTitleLayout;
	private TextView mTitle;
	
	private LinearLayout mCannedMsgLayout;
	private ImageView mCannedMsgIcon;

	
	private View mCallDivider;

	private LinearLayout mContactInfoLayout;
	private ImageView mContactInfoIcon;
	private View mContactInfoDivider;

	private LinearLayout mFileShareLayout;
	private View mFileShareDivider;
	
	
	
	public ImMessageScreenOptionsWrapper(Dialog aBaseDialog){
		mBaseDialog = aBaseDialog;
	}

	
	/**
	 * Each getter casts the findViewById result to the expected widget type, which throws
	 * ClassCastException if the layout has another widget type under that id.
	 */
	public RelativeLayout getTitleLayout(){
		if(mTitleLayout == null){
			mTitleLayout = (RelativeLayout) mBaseDialog.findViewById(R.id.im_msgscr_opt_layoutTitle);
		}
		return mTitleLayout;
	}
	
	public TextView getTitleText(){
		if(mTitle == null){
			mTitle = (TextView) mBaseDialog.findViewById(R.id.im_msgscr_opt_textTitle);
		}
		return mTitle;
	}
	
	public LinearLayout getCannedMsgLayout(){
		if(mCannedMsgLayout == null){
			mCannedMsgLayout = (LinearLayout) mBaseDialog.findViewById(R.id.im_msgscr_opt_layoutCannedMsg);
		}
		return mCannedMsgLayout;
	}
	
	public ImageView getCannedMsgImage(){
		if(mCannedMsgIcon == null){
			mCannedMsgIcon = (ImageView) mBaseDialog.findViewById(R.id.im_msgscr_opt_iconCannedMsg);
		}
		return mCannedMsgIcon;
	}
	
	
	/**
	 * Dividers are returned as plain View, so no cast can fail here.
	 */
	public View getCallDivider(){
		if(mCallDivider == null){
			mCallDivider = mBaseDialog.findViewById(R.id.im_msgscr_opt_dividerCall);
		}
		return mCallDivider;
	}
	
	public LinearLayout getContactInfoLayout(){
		if(mContactInfoLayout == null){
			mContactInfoLayout = (LinearLayout) mBaseDialog.findViewById(R.id.im_msgscr_opt_layoutContactInfo);
		}
		return mContactInfoLayout;
	}
	
	public ImageView getContactInfoIcon(){
		if(mContactInfoIcon == null){
			mContactInfoIcon = (ImageView) mBaseDialog.findViewById(R.id.im_msgscr_opt_iconContactInfo);
		}
		return mContactInfoIcon;
	}
	
	public View getContactInfoDivider(){
		if(mContactInfoDivider == null){
			mContactInfoDivider = mBaseDialog.findViewById(R.id.im_msgscr_opt_dividerContactInfo);
		}
		return mContactInfoDivider;
	}

	public LinearLayout getFileShareLayout(){
		if(mFileShareLayout == null){
			mFileShareLayout = (LinearLayout) mBaseDialog.findViewById(R.id.im_msgscr_opt_layoutFileShare);
		}
		return mFileShareLayout;
	}
	
	public View getFileShareDivider(){
		if(mFileShareDivider == null){
			mFileShareDivider = mBaseDialog.findViewById(R.id.im_msgscr_opt_dividerFileShare);
		}
		return mFileShareDivider;
	}
	
	
	
}
