/*
 * Backs the conversation list by turning each InstantMessage in mData into a row whose layout
 * depends on its type: incoming, outgoing, either kind of file transfer, or a timestamp. File rows
 * show name, size, progress and a status label and action button driven by the transfer state.
 * Text rows show the message, in red when an outgoing message carries an error. The adapter is
 * also the click and context-menu listener for its rows: views carry their InstantMessage or list
 * position in their tag, and onClick reads it back to open, cancel, accept or resend.
 * onCreateContextMenu stores the long-pressed message, which onMenuItemClick then copies or
 * deletes, so the two must run in that order.
 */
package com.lanvino.voip.ui.im.conversation;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.InstantMessage.EFileTransferState;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.LinkifyUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance listens for every row it builds, and onClick tells the taps apart by view id.
 */
public class ImMessageListAdapter extends BaseAdapter implements OnCreateContextMenuListener, OnMenuItemClickListener, OnClickListener {

	private static final String LOG_TAG = "ImMessageListAdapter";

	/**
	 * Item ids for the context menu; onMenuItemClick switches on them, so they must stay distinct.
	 */
	private static final int MENU_ITEM_COPY = 1;
	private static final int MENU_ITEM_DELETE = 2;
	/**
	 * Owned list of messages; assignData refills it from the caller's list, so later changes to
	 * that list are not seen until the next assignData.
	 */
	private List<InstantMessage> mData = new ArrayList<InstantMessage>();
	private Context mContext;
	private IImUICtrlEvents mUIController;
	private ISettingsUiCtrlActions mSettingsUIController;
	private IImageUICtrlActions mImageController;
	/**
	 * Set by onCreateContextMenu and read by onMenuItemClick; it stays null until a context menu
	 * has been built.
	 */
	private InstantMessage mSelectedMessage;
	/**
	 * Read once in the constructor; when false, getView neither shows nor hides the error symbol
	 * on failed outgoing messages.
	 */
	private boolean mResendMessages;
	
	
	/**
	 * Takes the IM, settings and image controllers from the activity's UI controller; the activity
	 * also serves as the context for inflating rows, reading resources and starting activities.
	 */
	public ImMessageListAdapter(MainActivity aMainActivity){
		mContext = aMainActivity;
		mUIController = aMainActivity.getUIController().getImUICBase().getUICtrlEvents();
		mSettingsUIController = aMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		mImageController = aMainActivity.getUIController().getImageUICBase().getUICtrlEvents();
		mData = new ArrayList<InstantMessage>();		
		mResendMessages = mSettingsUIController.getBool(ESetting.FeatureResendFailedMessages);
	}
	
	
	
	
	/**
	 * Clears and refills mData, then notifies the list so visible rows are rebuilt; an empty list
	 * empties the view, and a null list makes addAll throw after the clear has already emptied
	 * mData.
	 */
	public void assignData(List<InstantMessage> aData)
	{
		
		mData.clear();
		mData.addAll(aData);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() 
	{
		return mData.size();
	}

	@Override
	public Object getItem(int aPosition) 
	{
		return mData.get(aPosition);
	}

	/**
	 * The position is the id, so ids shift when messages are inserted or removed.
	 */
	@Override
	public long getItemId(int aPosition) 
	{
		return aPosition;
	}
	
	@SuppressLint("InflateParams")
    @Override
	public View getView(int aPosition, View aView, ViewGroup parent) {
		View lRow = aView;
		CharSequence lMessage = null;
		
		InstantMessage message = mData.get(aPosition);			
		ImMessageItemWrapper lItem = null;
		// A recycled row is reused only when the message type it was built for matches this
		// message's type; otherwise a new row is inflated, because each type has its own layout
		// and holder. The tag holds the ImMessageItemWrapper set when the row was created.
		if(lRow != null && ((ImMessageItemWrapper) lRow.getTag()).getMessageType() == message.getMessageType()) {
			
			//re-use existing view
			lItem = (ImMessageItemWrapper) lRow.getTag();
			
		} else {
			
			//create view
        	LayoutInflater lInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	
        	// Picks the layout by message type; any type not listed, such as TimeStamp, falls
        	// through to the timestamp layout.
        	if (message.getMessageType() == EInstantMessageType.Incoming) {
        		lRow = lInflater.inflate(R.layout.im_message_item_left, null);
        	} else if (message.getMessageType() == EInstantMessageType.Outgoing) {
				lRow = lInflater.inflate(R.layout.im_message_item_right, null);
    		} else if (message.getMessageType() == EInstantMessageType.OutgoingFileTransfer) {
				lRow = lInflater.inflate(R.layout.im_message_item_sendfile_right, null);
    		} else if (message.getMessageType() == EInstantMessageType.IncomingFileTransfer) {
				lRow = lInflater.inflate(R.layout.im_message_item_sendfile_left, null);
    		}else {
				lRow = lInflater.inflate(R.layout.im_message_item_timestamp, null);
    		}
              
			// The holder keeps the type, and the reuse check above compares against it.
			lItem = new ImMessageItemWrapper(lRow, message.getMessageType());
			lRow.setTag(lItem);
		}
		
        
        if (message.getMessageType() == EInstantMessageType.TimeStamp) {

        	// Timestamp rows show a long date with a short time in the default locale.
        	DateFormat lDateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT); 
			lMessage = lDateFormat.format(message.getDateCreated());
			
		} else if (message.isFileTransfer()){
			
			lItem.getFileNameText().setText(message.getFileName());
			lItem.getFileStatus().setTextColor(mContext.getResources().getColor(R.color.primary_dark));
			lItem.getFileStatus().setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
			lItem.getFileSize().setText(message.getFileSizeText());		
			lItem.getFileProgress().setProgress(message.getFileProgress());
			
			//in case we have to reuse view
			lItem.getFileProgress().setVisibility(View.INVISIBLE);
			lItem.getFileActionButton().setVisibility(View.GONE);			
			// The tag lets onClick find which message the button belongs to.
			lItem.getFileActionButton().setTag(message);
			lItem.getFileActionButton().setBackgroundResource(R.drawable.transparent_button_states);
			
			//pending-To be send
			if (message.getFileTransferState() == EFileTransferState.Pending){

				// Pending transfers show a clickable action button; only outgoing ones get the
				// cancel icon here.
				lItem.getFileActionButton().setVisibility(View.VISIBLE);
				lItem.getFileActionButton().setOnClickListener(this);
				lItem.getFileStatus().setText(R.string.tPending);
				if (message.getMessageType() == EInstantMessageType.OutgoingFileTransfer){
					lItem.getFileActionButton().setImageResource(R.drawable.ic_cancel);					
				}

			//Waiting to accept
			} else if (message.getFileTransferState() == EFileTransferState.WaitingToAccept){

				// Outgoing transfers get a cancel button. Incoming ones turn the status text into
				// a clickable Download label whose tag carries the message, so onClick can accept
				// it.
				lItem.getFileActionButton().setVisibility(View.VISIBLE);
				lItem.getFileActionButton().setOnClickListener(this);
				if (message.getMessageType() == EInstantMessageType.OutgoingFileTransfer){
			        lItem.getFileActionButton().setImageResource(R.drawable.ic_cancel);
    				lItem.getFileStatus().setText(R.string.tWaitingToAccept);
				} else if (message.getMessageType() == EInstantMessageType.IncomingFileTransfer){
			        lItem.getFileStatus().setText(R.string.tDownload);
			        lItem.getFileStatus().setTextColor(mContext.getResources().getColor(R.color.dialButtonNormalColor));
			        lItem.getFileStatus().setBackgroundResource(R.drawable.transparent_button_states);
			        lItem.getFileStatus().setOnClickListener(this);
					lItem.getFileStatus().setTag(message);
				}

			//In progress 
			} else if (message.getFileTransferState() == EFileTransferState.InProgress){
				
				// The progress bar shows only in this state, and only the sender gets a cancel
				// button while the transfer runs.
				lItem.getFileProgress().setVisibility(View.VISIBLE);
				
				if (message.getMessageType() == EInstantMessageType.OutgoingFileTransfer){
					lItem.getFileActionButton().setVisibility(View.VISIBLE);
					lItem.getFileActionButton().setImageResource(R.drawable.ic_cancel);
					lItem.getFileActionButton().setOnClickListener(this);
			        lItem.getFileStatus().setText(R.string.tSending);
				} else if (message.getMessageType() == EInstantMessageType.IncomingFileTransfer){
			        lItem.getFileStatus().setText(R.string.tReceiving);
				}

			//Delivered correctly  
			} else if (message.getFileTransferState() == EFileTransferState.Completed){

				// Completed incoming transfers read Delivered, outgoing ones read Sent.
				if (message.getMessageType() == EInstantMessageType.OutgoingFileTransfer){
			        lItem.getFileStatus().setText(R.string.tSent);
				} else {
					lItem.getFileStatus().setText(R.string.tDelivered);				
				}
				
				
			} else if (message.getFileTransferState() == EFileTransferState.Canceled){
				// Canceled transfers show the error color; outgoing ones also show a non-clickable
				// not-delivered icon in the action button.
				lItem.getFileStatus().setText(R.string.tNotDelivered);
				lItem.getFileStatus().setTextColor(mContext.getResources().getColor(R.color.DefColorErrorText));
				if (message.getMessageType() == EInstantMessageType.OutgoingFileTransfer){

					lItem.getFileActionButton().setVisibility(View.VISIBLE);
					lItem.getFileActionButton().setImageResource(R.drawable.ic_not_delivered);
					lItem.getFileActionButton().setBackgroundResource(R.color.transparent);
				}
			}
			
			// A preview is tried for any outgoing picture, and for incoming pictures only once
			// they are complete. The image controller is asked for a preview at size 150. A null
			// result falls back to a generic send or download icon, and any exception falls back
			// to the app icon.
			if(message.isFileTransferPicture() && (message.getMessageType() == EInstantMessageType.OutgoingFileTransfer || message.getFileTransferState() == EFileTransferState.Completed)){	
				
				try {
					Bitmap bitmap = mImageController.getFTImagePreview(message.getFilePath(), 150);
					if(bitmap == null){
						int drawableResource = R.drawable.ic_send_file;
						if (message.getMessageType() == EInstantMessageType.IncomingFileTransfer) {
							drawableResource = R.drawable.ic_download_file;
						} 
						bitmap = BitmapFactory.decodeResource(mContext.getResources(),drawableResource);
					} 
					lItem.getFilePreviewImage().setImageBitmap(bitmap);
					
					lItem.getFilePreviewImage().setOnClickListener(this);
					lItem.getFilePreviewImage().setTag(message);			
				} catch (Exception e) {
					lItem.getFilePreviewImage().setImageResource(R.drawable.icon);
				}		
				
			} else {
				// Non-picture files, and incoming pictures not yet complete, get a static icon and
				// no click handler or tag, which clears any left on a reused row.
				int drawableResource = R.drawable.icon_send_file;
				if (message.getMessageType() == EInstantMessageType.IncomingFileTransfer) {
					drawableResource = R.drawable.icon_accept_file;
				} 
				lItem.getFilePreviewImage().setImageResource(drawableResource);
				lItem.getFilePreviewImage().setOnClickListener(null);
				lItem.getFilePreviewImage().setTag(null);
			}

			
		} else {
        
            lMessage = message.getMessage();

			if (message.getMessageType() == EInstantMessageType.Outgoing) {			
				boolean loError = false;
				
					// A message counts as failed when it has an error type other than eNoError; a
					// null error type counts as no error.
					if(message.getErrorType() != null && message.getErrorType() != ImpsUtils.EImErrorType.eNoError){
						loError = true;
					}
					
					// The delivery-state view is hidden on every outgoing text row.
					lItem.getmMessageState().setVisibility(View.GONE); 
					
					if(mResendMessages){					
						if(loError){
							lItem.getErrorSymbol().setVisibility(View.VISIBLE);
							lItem.getErrorSymbol().setOnClickListener(this);
							// The tag holds the position, not the message; onClick reads the
							// message back with getItem at that position.
							lItem.getErrorSymbol().setTag(aPosition);
						} else {
							lItem.getErrorSymbol().setVisibility(View.GONE);						
						}
					}
					
					// White text normally, red when the message failed.
					int loTextColor = mContext.getResources().getColor(R.color.white);
					if(loError){
						loTextColor = mContext.getResources().getColor(R.color.red);
					}
					lItem.getMessageText().setTextColor(loTextColor);
        }
		
		}
        
        
        // File rows have no message text view content to fill, so text and links are set only for
        // other rows.
        if (!message.isFileTransfer()){
		lItem.getMessageText().setText(lMessage);
		
		// Links are made clickable only for message types LinkifyUtils allows.
		if(LinkifyUtils.isLinksSupportedFor(message.getMessageType())){
			LinkifyUtils.addLinks(lItem.getMessageText());
		}
	}
        
		Utils.applyFontsToAllChildViews((ViewGroup) lRow, true);
		
		//Set row width - it's needed to align message to left or right side
		AbsListView.LayoutParams params = (AbsListView.LayoutParams) lRow.getLayoutParams();
		
		// Rows inflated without a parent have no layout params, so fresh AbsListView params are
		// created; reused rows already have them and only their width is reset.
		if(params==null){
			AbsListView.LayoutParams nparams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lRow.setLayoutParams(nparams);
		}
		else
			lRow.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		Utils.applyFontsToAllChildViews((ViewGroup) lRow, false);
		
		return lRow;
	}
	
	
	@Override
	public int getViewTypeCount() 
	{
		// Three recycling buckets, matching the three values getItemViewType returns.
		return 3;
	}
	
	
	@Override
	public int getItemViewType(int position) 
	{
		// Incoming maps to 0 and Outgoing to 1; file transfers and timestamps share bucket 2.
		EInstantMessageType msgType = mData.get(position).getMessageType();
		int retVal;
		switch(msgType) {
		case Incoming:
			retVal = 0;
			break;
		case Outgoing:
			retVal = 1;
			break;
		default: retVal = 2;
		} 
		return retVal;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfoIn) {
		Log.d(LOG_TAG, "onCreateContextMenu");
		
		AdapterContextMenuInfo menuInfo;
		// Menu info of another kind is logged and no menu is built.
		try {
			 menuInfo = (AdapterContextMenuInfo) menuInfoIn;
		} catch (ClassCastException e) {
			Log.e(LOG_TAG, "bad menuInfoIn", e);
			return;
		}
		
		
		try {
			// The menu position counts the list's header views, so their number is subtracted to
			// index mData. If v is not a ListView, the cast fails and the raw position is used.
			// Example: with one header, a long-press at position 3 selects mData.get(2).
			mSelectedMessage = mData.get(menuInfo.position - ((ListView)v).getHeaderViewsCount());
		} catch (Exception e) {
			Log.w(LOG_TAG, "Not a ListView", e);
			mSelectedMessage = mData.get(menuInfo.position);
		}

		// Timestamp rows get no menu.
		if(mSelectedMessage.getMessageType() == EInstantMessageType.TimeStamp)
			return;
		
		// Copy is offered only when the message has text.
		if(!TextUtils.isEmpty(mSelectedMessage.getMessage()))
			menu.add(0, MENU_ITEM_COPY, 0, R.string.tMessageCopy).setOnMenuItemClickListener(this);
		ClientConfig lClientConfig = ClientConfig.get();
		// Delete appears only when the branding visibility for DeleteMessageMenuItem is Enabled; a
		// missing or other value hides it.
		EGuiVisibility lGuiVisibility = lClientConfig.getGuiVisibility(lClientConfig.getGuiKeyMap().getGuiKeyByName("DeleteMessageMenuItem"));
		if (lGuiVisibility != null && lGuiVisibility == EGuiVisibility.Enabled){
			menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete).setOnMenuItemClickListener(this);
		}
	}





	@Override
	public boolean onMenuItemClick(MenuItem item) {
		Log.d(LOG_TAG, "onContextItemSelected! Item id is: " + item.getItemId());
		
		
		switch (item.getItemId()) {
		case MENU_ITEM_COPY:
			// Under an enforced data-leakage policy in that build, the copy is skipped, but the
			// click is still reported as handled.
			if (Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced()) {
				return true;
			}
			String message;
			message = mSelectedMessage.getMessage();
			ClipboardManager lClipboard = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
			// In a room chat, the text up to the first colon, plus the character after it, is
			// dropped before copying. Example: "x: hi" has the colon at 1, and 3 < 5, so
			// substring(3) gives "hi". A leading colon, or nothing after the colon and the next
			// character, leaves the text unchanged.
			if(mSelectedMessage.getImSession() != null && mSelectedMessage.getImSession().getMUCRoom() != null) {
				int i = message.indexOf(":");
				if(i > 0 && i+2 < message.length()){
					message = message.substring(i+2, message.length());
				}
			}
		
			lClipboard.setText(message);
			return true;
			
			
		case MENU_ITEM_DELETE:
			// The controller reports whether the delete succeeded, and a toast tells the user
			// either way.
			if(mUIController.deleteInstantMessage(mSelectedMessage)) {
				CustomToast.makeCustText(mContext, R.string.tMessageDeleted, Toast.LENGTH_LONG).show();
			} else {
				CustomToast.makeCustText(mContext, R.string.tMessageNotDeleted, Toast.LENGTH_LONG).show();
			}

			return true;
	
		}
		// An unknown id returns false, so the click is not consumed.
		Log.w(LOG_TAG, "onContextItemSelected! Wrong!");
		return false;
	}


    @Override
    public void onClick(View v)  {
            // Preview taps open the file when the transfer is complete or outgoing, which matches
            // when getView sets this listener.
            if(v.getId() == R.id.im_message_item_ivFilePreview){
    				if (v.getTag() != null && v.getTag() instanceof InstantMessage){
    					
    					InstantMessage im =(InstantMessage) v.getTag();
    					if (im.getFileTransferState() == EFileTransferState.Completed ||
    					    im.getMessageType() == EInstantMessageType.OutgoingFileTransfer){
    						openFile(im.getFilePath());
    					}
    			    }
            } else if(v.getId() == R.id.im_message_item_ibAction || v.getId() == R.id.im_message_item_tv_info){
				if (v.getTag() != null && v.getTag() instanceof InstantMessage){
				InstantMessage im =(InstantMessage) v.getTag();
				if (im.getMessageType() == EInstantMessageType.OutgoingFileTransfer && im.getFileTransferState() != EFileTransferState.Completed) {
					mUIController.cancelFileTransfer(im);
				} else if (im.getMessageType() == EInstantMessageType.IncomingFileTransfer && im.getFileTransferState() == EFileTransferState.WaitingToAccept){
					mUIController.acceptFileTransfer(im);
				}
				}
            } else if (v.getId() == R.id.im_message_item_ivMessageErrorSynbol ) {
            	// The error is cleared first so the redraw shows normal text without the symbol;
            	// then the controller is asked to resend.
            	int position = (Integer) v.getTag();
            	InstantMessage Message = (InstantMessage) getItem(position);
            	Message.setErrorType(ImpsUtils.EImErrorType.eNoError);
            	v.setVisibility(View.GONE);
            	this.notifyDataSetChanged();
            	mUIController.resendFailedMessage(Message);
            }
    	} 
    
    
    /**
     * Opens the file in whichever app handles its MIME type, after checking that it exists, is a
     * regular file and is readable. A missing handler or an unreadable file shows an error toast
     * instead.
     */
    private void openFile(String filePath){   	    	
    	
    	File file = Factories.getIOFactory().newFile(filePath);
    	if (file.exists() && file.isFile() && file.canRead()) {
    		String mimeType = getFileMimeType(filePath);
    		Intent newIntent = new Intent(Intent.ACTION_VIEW);
    		newIntent.setDataAndType(Uri.fromFile(file), mimeType);
    		newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		try {
    			mContext.startActivity(newIntent);
    		} catch (ActivityNotFoundException ex) {
    			CustomToast.makeCustText(mContext,"Error", Toast.LENGTH_LONG).show();
    		}
     	}
    	else {
    		CustomToast.makeCustText(mContext,"Error, can't read file or file is invalid.", Toast.LENGTH_LONG).show();
    	}
    }
    
    
    /**
     * Derives the MIME type from the extension. It drops any query after '?', takes the text from
     * the last dot, cuts it at '%' or '/', lowercases it and drops the dot. Example:
     * "/a/b.JPG?x=1" becomes ".JPG" and then "jpg"; "/a.b/c" gives ".b/c", which is cut to "b".
     * Returns null when there is no dot or MimeTypeMap does not know the extension.
     */
    private String getFileMimeType(String fileUrl) {

    	String finalUrl = new String(fileUrl);
    	
    	if (finalUrl.contains("?")){
    		finalUrl = finalUrl.substring(0, finalUrl.indexOf("?"));
    	}

        if (finalUrl.lastIndexOf(".") != -1) {
        	String ext = finalUrl.substring(finalUrl.lastIndexOf("."));
        	
        	if (ext.contains("%")) {
        		ext = ext.substring(0, ext.indexOf("%"));
        	}
        	if (ext.contains("/")) {
        		ext = ext.substring(0, ext.indexOf("/"));
        	}
        	
        	MimeTypeMap myMime = MimeTypeMap.getSingleton();
        	String mimeType = myMime.getMimeTypeFromExtension(ext.toLowerCase().substring(1));
        	
        	return mimeType;
        }
        return null;
    }
}
