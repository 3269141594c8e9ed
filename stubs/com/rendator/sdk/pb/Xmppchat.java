// Stand-in for the Rendator SDK: read and builder views over the nano messages that the loopback
// engine exchanges. Each view shares the nano message it wraps.
package com.rendator.sdk.pb;

public interface Xmppchat {
    class XmppChatEvents {
        public static class NewChatEvent {
            private com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.NewChatEvent nano;
            public NewChatEvent() { nano = new com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.NewChatEvent(); }
            public NewChatEvent(com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.NewChatEvent nano) { this.nano = nano; }
            public com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.NewChatEvent getNano() { return nano; }
            public String getRemoteAddress() { return nano.remoteAddress; }
        }
        public static class NewMessageEvent {
            private com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.NewMessageEvent nano;
            public NewMessageEvent() { nano = new com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.NewMessageEvent(); }
            public NewMessageEvent(com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.NewMessageEvent nano) { this.nano = nano; }
            public com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.NewMessageEvent getNano() { return nano; }
            public String getFrom() { return nano.from; }
            public String getText() { return nano.text; }
            public String getMessageId() { return nano.messageId; }
        }
        public static class IsComposingMessageEvent {
            private com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.IsComposingMessageEvent nano;
            public IsComposingMessageEvent() { nano = new com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.IsComposingMessageEvent(); }
            public IsComposingMessageEvent(com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.IsComposingMessageEvent nano) { this.nano = nano; }
            public com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.IsComposingMessageEvent getNano() { return nano; }
            public boolean isComposing() { return nano.composing; }
        }
        public static class SendMessageSuccessEvent {
            private com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.SendMessageSuccessEvent nano;
            public SendMessageSuccessEvent() { nano = new com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.SendMessageSuccessEvent(); }
            public SendMessageSuccessEvent(com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.SendMessageSuccessEvent nano) { this.nano = nano; }
            public com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.SendMessageSuccessEvent getNano() { return nano; }
            public int getMessage() { return nano.message; }
            public String getMessageId() { return nano.messageId; }
        }
        public static class SendMessageFailureEvent {
            private com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.SendMessageFailureEvent nano;
            public SendMessageFailureEvent() { nano = new com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.SendMessageFailureEvent(); }
            public SendMessageFailureEvent(com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.SendMessageFailureEvent nano) { this.nano = nano; }
            public com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.SendMessageFailureEvent getNano() { return nano; }
            public int getMessage() { return nano.message; }
        }
        public static class MessageDisplayedEvent {
            private com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.MessageDisplayedEvent nano;
            public MessageDisplayedEvent() { nano = new com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.MessageDisplayedEvent(); }
            public MessageDisplayedEvent(com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.MessageDisplayedEvent nano) { this.nano = nano; }
            public com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.MessageDisplayedEvent getNano() { return nano; }
            public String getMessageId() { return nano.messageId; }
        }
        public static class ChatEndedEvent {
            private com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.ChatEndedEvent nano;
            public ChatEndedEvent() { nano = new com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.ChatEndedEvent(); }
            public ChatEndedEvent(com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.ChatEndedEvent nano) { this.nano = nano; }
            public com.rendator.sdk.pb.nano.Xmppchat.XmppChatEvents.ChatEndedEvent getNano() { return nano; }
        }
    }
}
