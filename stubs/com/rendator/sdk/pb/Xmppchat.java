// Stand-in for the Rendator SDK: read and builder views over the nano messages that the loopback
// engine exchanges. Each view shares the nano message it wraps.
package com.rendator.sdk.pb;

public interface Xmppchat {
    class XmppChatEvents {
        public static class NewChatEvent {
            private com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.NewChatEvent nano;
            public NewChatEvent(com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.NewChatEvent nano) { this.nano = nano; }
            public String getRemoteAddress() { return nano.remoteAddress; }
        }
        public static class NewMessageEvent {
            private com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.NewMessageEvent nano;
            public NewMessageEvent(com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.NewMessageEvent nano) { this.nano = nano; }
            public String getFrom() { return nano.from; }
            public String getText() { return nano.text; }
            public String getMessageId() { return nano.messageId; }
        }
        public static class IsComposingMessageEvent {
            private com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.IsComposingMessageEvent nano;
            public IsComposingMessageEvent(com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.IsComposingMessageEvent nano) { this.nano = nano; }
            public boolean isComposing() { return nano.composing; }
        }
        public static class SendMessageSuccessEvent {
            private com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.SendMessageSuccessEvent nano;
            public SendMessageSuccessEvent(com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.SendMessageSuccessEvent nano) { this.nano = nano; }
            public int getMessage() { return nano.message; }
            public String getMessageId() { return nano.messageId; }
        }
        public static class SendMessageFailureEvent {
            private com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.SendMessageFailureEvent nano;
            public SendMessageFailureEvent(com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.SendMessageFailureEvent nano) { this.nano = nano; }
            public int getMessage() { return nano.message; }
        }
        public static class MessageDisplayedEvent {
            private com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.MessageDisplayedEvent nano;
            public MessageDisplayedEvent(com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.MessageDisplayedEvent nano) { this.nano = nano; }
            public String getMessageId() { return nano.messageId; }
        }
        public static class ChatEndedEvent {
            private com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.ChatEndedEvent nano;
            public ChatEndedEvent(com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.ChatEndedEvent nano) { this.nano = nano; }
        }
    }
}
