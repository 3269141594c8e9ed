/*
 * Gives lazy access to four views of the IM conversation layout under one base view: each getter
 * runs findViewById only while its cached field is null and then returns the cached view.
 */
package com.lanvino.voip.ui.im.conversation;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.voip.R;

public class ImConversationScreenWrapper{

    private ImageView mTypingImage;
    private EditText mMessageText;
    private TextView mCounter;
    private ImageView mVoiceInput;
    private View mBaseView;


    public ImConversationScreenWrapper(View baseView){
        mBaseView = baseView;
    }

    public ImageView getTypingImage()
    {
        if(mTypingImage == null)
            mTypingImage = (ImageView) mBaseView.findViewById(R.id.im_message_screen_ivTyping);

        return mTypingImage;
    }

    public EditText getMessageText()
    {
        // The copy-paste block is applied on every call while the restriction is active, not only
        // on the first lookup, so a restriction switched on later still takes effect.
        if(mMessageText == null)
            mMessageText = (EditText) mBaseView.findViewById(R.id.im_message_screen_etMessageText);
        if (MdmUtils.isCopyPasteRestricted())
            MdmUtils.blockCopyPasteOnEditText(mMessageText);
        return mMessageText;
    }

    public TextView getCounter()
    {
        if(mCounter == null)
            mCounter = (TextView) mBaseView.findViewById(R.id.im_message_screen_tvCounter);

        return mCounter;
    }

    public ImageView getVoiceInput()
    {
        if(mVoiceInput == null)
            mVoiceInput = (ImageView) mBaseView.findViewById(R.id.im_message_screen_ivMessageTextVoice);

        return mVoiceInput;
    }
}
