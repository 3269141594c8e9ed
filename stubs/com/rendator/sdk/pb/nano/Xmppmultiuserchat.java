// Stand-in for the Rendator SDK (its native engine is not available): plain nano messages with public
// fields, exchanged in-process with the loopback engine (no wire format).
package com.rendator.sdk.pb.nano;

public interface Xmppmultiuserchat {
    class XmppMultiUserChatEvents {
        public static class MultiUserChatReadyEvent {
        }
        public static class MultiUserChatInvitationReceivedEvent {
            public String room = "";
            public String from = "";
            public String password = "";
        }
        public static class MultiUserChatNewMessageEvent {
            public String nickname = "";
            public String jid = "";
            public String text = "";
            public String messageId = "";
        }
        public static class ParticipantAddedEvent {
            public String jid = "";
            public String nickname = "";
        }
        public static class ParticipantRemovedEvent {
            public String jid = "";
            public String nickname = "";
        }
        public static class ParticipantChatStateEvent {
            public boolean composing;
        }
        public static class MultiUserChatErrorEvent {
            public String errorText = "";
        }
    }
}
