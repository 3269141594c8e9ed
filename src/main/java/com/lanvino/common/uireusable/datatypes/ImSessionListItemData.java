/*
 * Copies the state of an ImSession into public fields for a conversation list row, choosing
 * one-to-one or group data by isGroupChat. A one-to-one session gets a presence icon, the contact
 * photo and a split name. A group chat gets a room state icon and a participant list string
 * instead.
 */
package com.lanvino.common.uireusable.datatypes;

import android.graphics.Bitmap;

import com.lanvino.common.R;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.presence.Presence;

public class ImSessionListItemData {

    public String sessionKey;
    public long id;
    public ImSession.ESessionType type;
    public boolean isMultiUserChat;
    public boolean isGcActive;
    public int noOfUnreadMsgs;
    public String lastMessageText;
    public String lastMessageDate;
    public Bitmap avatar;
    public int statusResId;
    public String firstName;
    public String lastName;
    public String mucName;

    public ImSessionListItemData(ImSession imSession) {
        sessionKey = ImpsUtils.getImSessionKey(imSession);
        id = imSession.getId();
        type = imSession.getSessionType();
        isMultiUserChat = imSession.isGroupChat();
        isGcActive = imSession.getMUCRoomCreatedOnServer() && imSession.getMUCRoomActive();
        noOfUnreadMsgs = imSession.getNumberOfUnreadMessages();
        // Uses an empty string when the session has no last message.
        lastMessageText = imSession.getLastMessage() != null ? imSession.getLastMessage().getMessage() : "";
        lastMessageDate = imSession.getLastMessageDateString();

        // SMS sessions skip this block, so statusResId keeps its default of 0.
        if (type != ImSession.ESessionType.eSMS) {
            if (!isMultiUserChat) {
                // A missing presence falls back to the eUnknown status icon.
                statusResId = imSession.getPresence() != null ? imSession.getPresence().getStatus().getIconResourceId() : Presence.EPresenceStatus.eUnknown.getIconResourceId();
            } else {
                statusResId = imSession.getMUCRoomCreatedOnServer() && imSession.getMUCRoomActive() ? R.drawable.icon_group_available : R.drawable.icon_group_disabled;
            }
        }

        avatar = !isMultiUserChat ? imSession.getContactPhoto() : null;
        if (!isMultiUserChat) {
            String contactName = imSession.getNickname();
            // Splits at the first space, and the last name keeps that space: the nickname "Ann Lee
            // Ray" gives firstName "Ann" and lastName " Lee Ray". With no space, lastName stays
            // null.
            if(contactName.contains(" ")){
                firstName = contactName.substring(0, contactName.indexOf(" "));
                lastName =  contactName.substring(contactName.indexOf(" "));
            }else{
                firstName = contactName;
            }
        } else {
            mucName = imSession.getShortParticipantList();
        }

    }
}
