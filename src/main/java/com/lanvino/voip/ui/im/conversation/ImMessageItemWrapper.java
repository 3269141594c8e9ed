/*
 * Wraps one IM message item view together with its message type. Each getter finds its child view
 * by id on first use and caches it, so repeated calls return the same view without another lookup.
 * The getters cover the text body, the file name, size, preview, progress, status and action
 * button, the error symbol and the state label. The message type is fixed at construction and only
 * returned; no lookup depends on it.
 */
package com.lanvino.voip.ui.im.conversation;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.voip.R;

public class ImMessageItemWrapper{

    private ImageButton mFileActionButton;

    private TextView mMessageText;
    private TextView mFileNameText;
    private TextView mFileSize;
    private ImageView mMessageErrorSymbol;
    private ImageView mFilePreviewImage;
    private ProgressBar mFileProgress;
    private TextView mFileStatus;

    /**
     * Set by the caller at construction and never changed; the view lookups do not use it.
     */
    private InstantMessage.EInstantMessageType mMessageType;

    private TextView mMessageState;

    /**
     * Root of every lookup below; views not inside this hierarchy are never found.
     */
    private View mBaseView;

    /**
     * Nothing is looked up here; each child view is found on first access.
     */
    public ImMessageItemWrapper(View baseView, InstantMessage.EInstantMessageType messageType) {
        mBaseView = baseView;
        mMessageType = messageType;
    }

    /**
     * If the id is not present in the item's layout, findViewById returns null, so this getter
     * returns null and looks it up again on the next call.
     */
    public TextView getMessageText() {
        if (mMessageText == null) {
            mMessageText = (TextView) mBaseView.findViewById(R.id.im_message_item_tvMessageText);
        }
        return mMessageText;
    }

    public TextView getFileNameText() {
        if (mFileNameText == null) {
            mFileNameText = (TextView) mBaseView.findViewById(R.id.im_message_item_tvFileName);
        }
        return mFileNameText;
    }

    public TextView getFileSize() {
        if (mFileSize == null) {
            mFileSize = (TextView) mBaseView.findViewById(R.id.im_message_item_tvFileSize);
        }
        return mFileSize;
    }

    public ImageButton getFileActionButton() {
        if (mFileActionButton == null) {
            mFileActionButton = (ImageButton) mBaseView.findViewById(R.id.im_message_item_ibAction);
        }
        return mFileActionButton;
    }

    public ImageView getFilePreviewImage() {
        if (mFilePreviewImage == null) {
            mFilePreviewImage = (ImageView) mBaseView.findViewById(R.id.im_message_item_ivFilePreview);
        }
        return mFilePreviewImage;
    }

    public ProgressBar getFileProgress() {
        if (mFileProgress == null) {
            mFileProgress = (ProgressBar) mBaseView.findViewById(R.id.im_message_item_pbSendProgress);
        }
        return mFileProgress;
    }

    public TextView getFileStatus() {
        if (mFileStatus == null) {
            mFileStatus = (TextView) mBaseView.findViewById(R.id.im_message_item_tv_info);
        }
        return mFileStatus;
    }

    public ImageView getErrorSymbol() {
        if (mMessageErrorSymbol == null) {
            mMessageErrorSymbol = (ImageView) mBaseView.findViewById(R.id.im_message_item_ivMessageErrorSynbol);
        }
        return mMessageErrorSymbol;
    }

	public TextView getmMessageState() {
		if (mMessageState == null) {
			mMessageState = (TextView) mBaseView.findViewById(R.id.im_message_item_tvMessageState);
		}
		return mMessageState;
	}

	/**
	 * Returns the type given at construction, for callers that choose how to fill the item.
	 */
	public InstantMessage.EInstantMessageType getMessageType() {
		return mMessageType;
	}
}
