// Stand-in for the Rendator SDK (its native engine is not available): plain nano messages with public
// fields, exchanged in-process with the loopback engine (no wire format).
package com.rendator.sdk.pb.nano;

public interface Xmppchat {
    class XmppChatEvents {
        public static class NewChatEvent {
            public String remoteAddress = "";
        }
        public static class NewMessageEvent {
            public String from = "";
            public String text = "";
            public String messageId = "";
        }
        public static class IsComposingMessageEvent {
            public boolean composing;
        }
        public static class SendMessageSuccessEvent {
            public int message;
            public String messageId = "";
        }
        public static class SendMessageFailureEvent {
            public int message;
        }
        public static class MessageDisplayedEvent {
            public String messageId = "";
        }
        public static class ChatEndedEvent {
        }
    }
}
