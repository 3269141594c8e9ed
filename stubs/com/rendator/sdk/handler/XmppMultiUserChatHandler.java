// Stand-in for the Rendator SDK: callbacks of the XmppMultiUserChat module; each receives the SDK object and the event.
package com.rendator.sdk.handler;

import com.rendator.sdk.XmppMultiUserChat;
import com.rendator.sdk.pb.Xmppmultiuserchat;

public interface XmppMultiUserChatHandler {
    public void onMultiUserChatReady(XmppMultiUserChat object, Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatReadyEvent event);
    public void onMultiUserChatInvitationReceived(XmppMultiUserChat object, Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent event);
    public void onMultiUserChatNewMessage(XmppMultiUserChat object, Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatNewMessageEvent event);
    public void onParticipantAdded(XmppMultiUserChat object, Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantAddedEvent event);
    public void onParticipantRemoved(XmppMultiUserChat object, Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantRemovedEvent event);
    public void onParticipantChatStateReceived(XmppMultiUserChat object, Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantChatStateEvent event);
    public void onMultiUserChatError(XmppMultiUserChat object, Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatErrorEvent event);
}
