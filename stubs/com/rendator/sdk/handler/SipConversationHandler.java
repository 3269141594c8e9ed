// Stand-in for the Rendator SDK: callbacks of the SipConversation module; each receives the SDK object and the event.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipConversation;
import com.rendator.sdk.pb.Conversation;

public interface SipConversationHandler {
    public void onAudioDeviceLevelChange(SipConversation object, Conversation.ConversationEvents.ConversationAudioDeviceLevelChangeEvent event);
    public void onConversationAdornmentEvent(SipConversation object, Conversation.ConversationEvents.ConversationAdornmentEvent event);
    public void onConversationEndedEvent(SipConversation object, Conversation.ConversationEvents.ConversationEndedEvent event);
    public void onConversationMediaChangeRequestEvent(SipConversation object, Conversation.ConversationEvents.ConversationMediaChangeRequestEvent event);
    public void onConversationMediaChangedEvent(SipConversation object, Conversation.ConversationEvents.ConversationMediaChangedEvent event);
    public void onConversationStateChangeRequestEvent(SipConversation object, Conversation.ConversationEvents.ConversationStateChangeRequestEvent event);
    public void onConversationStateChangedEvent(SipConversation object, Conversation.ConversationEvents.ConversationStateChangedEvent event);
    public void onConversationStatisticsUpdatedEvent(SipConversation object, Conversation.ConversationEvents.ConversationStatisticsUpdatedEvent event);
    public void onHangupRequestEvent(SipConversation object, Conversation.ConversationEvents.HangupRequestEvent event);
    public void onNewConversationEvent(SipConversation object, Conversation.ConversationEvents.NewConversationEvent event);
    public void onRedirectRequestEvent(SipConversation object, Conversation.ConversationEvents.RedirectRequestEvent event);
    public void onTransferProgressEvent(SipConversation object, Conversation.ConversationEvents.TransferProgressEvent event);
    public void onTransferRequestEvent(SipConversation object, Conversation.ConversationEvents.TransferRequestEvent event);

    /** Gives every callback an empty body, so a subclass overrides only the events it needs. */
    public static class SipConversationHandlerAdapter implements SipConversationHandler {
        public void onAudioDeviceLevelChange(SipConversation object, Conversation.ConversationEvents.ConversationAudioDeviceLevelChangeEvent event) {}
        public void onConversationAdornmentEvent(SipConversation object, Conversation.ConversationEvents.ConversationAdornmentEvent event) {}
        public void onConversationEndedEvent(SipConversation object, Conversation.ConversationEvents.ConversationEndedEvent event) {}
        public void onConversationMediaChangeRequestEvent(SipConversation object, Conversation.ConversationEvents.ConversationMediaChangeRequestEvent event) {}
        public void onConversationMediaChangedEvent(SipConversation object, Conversation.ConversationEvents.ConversationMediaChangedEvent event) {}
        public void onConversationStateChangeRequestEvent(SipConversation object, Conversation.ConversationEvents.ConversationStateChangeRequestEvent event) {}
        public void onConversationStateChangedEvent(SipConversation object, Conversation.ConversationEvents.ConversationStateChangedEvent event) {}
        public void onConversationStatisticsUpdatedEvent(SipConversation object, Conversation.ConversationEvents.ConversationStatisticsUpdatedEvent event) {}
        public void onHangupRequestEvent(SipConversation object, Conversation.ConversationEvents.HangupRequestEvent event) {}
        public void onNewConversationEvent(SipConversation object, Conversation.ConversationEvents.NewConversationEvent event) {}
        public void onRedirectRequestEvent(SipConversation object, Conversation.ConversationEvents.RedirectRequestEvent event) {}
        public void onTransferProgressEvent(SipConversation object, Conversation.ConversationEvents.TransferProgressEvent event) {}
        public void onTransferRequestEvent(SipConversation object, Conversation.ConversationEvents.TransferRequestEvent event) {}
    }
}
