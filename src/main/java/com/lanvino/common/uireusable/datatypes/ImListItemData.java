/*
 * Copies the display fields of one InstantMessage into public fields once, when the object is
 * built, for a message list row. Later changes to the message or its session, such as selection,
 * are not reflected until a new instance is built.
 */
package com.lanvino.common.uireusable.datatypes;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.settings.branding.EAccountType;

public class ImListItemData {

    public long id;
    public String extId;
    public InstantMessage.EInstantMessageType msgType;
    public String dateStr;
    public String message;
    public String participantName;
    public String jid;
    public Bitmap avatar;
    public String displayName;
    public boolean isSip;
    public boolean error;
    public boolean selected;
    public String articleUrl;
    public String articleTitle;
    public String articleDetails;
    public String articlePhotoUrl;

    public ImListItemData(@NonNull InstantMessage imItem){

        // Only incoming messages get a jid. In a group chat it is the message's own remote
        // address, so it can differ per sender; otherwise it is the session's remote address. All
        // other types leave it null.
        if (imItem.getMessageType() == InstantMessage.EInstantMessageType.Incoming){
            if (imItem.getImSession().isGroupChat()){
                jid = imItem.getRemoteAddress();
            }else{
                jid = imItem.getImSession().getRemoteAddress();
            }
        }else{
            jid = null;
        }
        id = imItem.getId();
        extId = imItem.getExternalId();
        msgType = imItem.getMessageType();
        dateStr = imItem.getDeliveredDateString();
        message = imItem.getMessage();

        participantName = ImpsUtils.removeDomainFromAddress(jid);
        displayName = imItem.getSenderDisplayName();

        isSip = (imItem.getImSession().getAccount().getType() == EAccountType.Sip);
        // Timestamp rows show their delivered date string in place of message text.
        if(msgType != null && msgType == InstantMessage.EInstantMessageType.TimeStamp) {
            message = dateStr;
        }

        // The article fields stay null unless the message contains an article, and containsArticle
        // below also requires both the URL and the title to be non-empty.
        if (imItem.containsArticle()) {
            articleUrl = imItem.getArticleUrl();
            articleTitle = imItem.getArticleTitle();
            articleDetails = imItem.getArticleDetails();
            articlePhotoUrl = imItem.getArticlePhotoUrl();
        }

        // A null error type and eNoError both count as no error.
        error = (imItem.getErrorType() != null) && (imItem.getErrorType() != ImpsUtils.EImErrorType.eNoError);
        selected = imItem.getImSession().isSelected(imItem);
    }

    public boolean containsArticle() {
        return !TextUtils.isEmpty(articleUrl) && !TextUtils.isEmpty(articleTitle);
    }
}
