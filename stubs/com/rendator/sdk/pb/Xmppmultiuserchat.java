// Stand-in for the Rendator SDK: read and builder views over the nano messages that the loopback
// engine exchanges. Each view shares the nano message it wraps.
package com.rendator.sdk.pb;

public interface Xmppmultiuserchat {
    class XmppMultiUserChatEvents {
        public static class MultiUserChatReadyEvent {
            private com.rendator.sdk.pb.nano.Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatReadyEvent nano;
            public MultiUserChatReadyEvent(com.rendator.sdk.pb.nano.Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatReadyEvent nano) { this.nano = nano; }
        }
        public static class MultiUserChatInvitationReceivedEvent {
            private com.rendator.sdk.pb.nano.Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent nano;
            public MultiUserChatInvitationReceivedEvent(com.rendator.sdk.pb.nano.Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent nano) { this.nano = nano; }
            public String getRoom() { return nano.room; }
            public String getFrom() { return nano.from; }
            public String getPassword() { return nano.password; }
        }
        public static class MultiUserChatNewMessageEvent {
            private com.rendator.sdk.pb.nano.Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatNewMessageEvent nano;
            public MultiUserChatNewMessageEvent(com.rendator.sdk.pb.nano.Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatNewMessageEvent nano) { this.nano = nano; }
            public String getNickname() { return nano.nickname; }
            public String getJid() { return nano.jid; }
            public String getText() { return nano.text; }
            public String getMessageId() { return nano.messageId; }
        }
        public static class ParticipantAddedEvent {
            private com.rendator.sdk.pb.nano.Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantAddedEvent nano;
            public ParticipantAddedEvent(com.rendator.sdk.pb.nano.Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantAddedEvent nano) { this.nano = nano; }
            public String getJid() { return nano.jid; }
            public String getNickname() { return nano.nickname; }
        }
        public static class ParticipantRemovedEvent {
            private com.rendator.sdk.pb.nano.Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantRemovedEvent nano;
            public ParticipantRemovedEvent(com.rendator.sdk.pb.nano.Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantRemovedEvent nano) { this.nano = nano; }
            public String getJid() { return nano.jid; }
            public String getNickname() { return nano.nickname; }
        }
        public static class ParticipantChatStateEvent {
            private com.rendator.sdk.pb.nano.Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantChatStateEvent nano;
            public ParticipantChatStateEvent(com.rendator.sdk.pb.nano.Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantChatStateEvent nano) { this.nano = nano; }
            public boolean isComposing() { return nano.composing; }
        }
        public static class MultiUserChatErrorEvent {
            private com.rendator.sdk.pb.nano.Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatErrorEvent nano;
            public MultiUserChatErrorEvent(com.rendator.sdk.pb.nano.Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatErrorEvent nano) { this.nano = nano; }
            public String getErrorText() { return nano.errorText; }
        }
    }
}
