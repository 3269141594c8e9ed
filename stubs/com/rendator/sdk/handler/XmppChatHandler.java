// Stand-in for the Rendator SDK: callbacks of the XmppChat module; each receives the SDK object and the event.
package com.rendator.sdk.handler;

import com.rendator.sdk.XmppChat;
import com.rendator.sdk.pb.Xmppchat;

public interface XmppChatHandler {
    public void onNewChat(XmppChat object, Xmppchat.XmppChatEvents.NewChatEvent event);
    public void onNewMessage(XmppChat object, Xmppchat.XmppChatEvents.NewMessageEvent event);
    public void onIsComposingMessage(XmppChat object, Xmppchat.XmppChatEvents.IsComposingMessageEvent event);
    public void onSendMessageSuccess(XmppChat object, Xmppchat.XmppChatEvents.SendMessageSuccessEvent event);
    public void onSendMessageFailure(XmppChat object, Xmppchat.XmppChatEvents.SendMessageFailureEvent event);
    public void onMessageDisplayed(XmppChat object, Xmppchat.XmppChatEvents.MessageDisplayedEvent event);
    public void onChatEnded(XmppChat object, Xmppchat.XmppChatEvents.ChatEndedEvent event);
}
