// Stand-in for the Rendator SDK: hands conversation events to every SipConversationHandler of the
// conversation's account.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation.ConversationEvents;
import com.rendator.sdk.pb.Message;

final class SipConversationDispatcher implements HandlerDispatcher.ModuleDispatcher {

    @Override
    public void dispatch(Message.Events events) {
        for (Message.Event e : events.events) {
            if (!"SipConversation".equals(e.module) || !(SipSdk.find(e.owner) instanceof SipAccount)) {
                continue;
            }
            final SipConversationApi api = SipConversationApi.get((SipAccount) SipSdk.find(e.owner));
            final SipConversation c = api.getConversation(e.handle);
            final Object n = e.event;
            for (SipConversationHandler h : api.handlers()) {
                if (n instanceof com.rendator.sdk.pb.nano.Conversation.ConversationEvents.NewConversationEvent) {
                    h.onNewConversationEvent(c, new ConversationEvents.NewConversationEvent((com.rendator.sdk.pb.nano.Conversation.ConversationEvents.NewConversationEvent) n));
                } else if (n instanceof com.rendator.sdk.pb.nano.Conversation.ConversationEvents.ConversationStateChangedEvent) {
                    h.onConversationStateChangedEvent(c, new ConversationEvents.ConversationStateChangedEvent((com.rendator.sdk.pb.nano.Conversation.ConversationEvents.ConversationStateChangedEvent) n));
                } else if (n instanceof com.rendator.sdk.pb.nano.Conversation.ConversationEvents.ConversationEndedEvent) {
                    h.onConversationEndedEvent(c, new ConversationEvents.ConversationEndedEvent((com.rendator.sdk.pb.nano.Conversation.ConversationEvents.ConversationEndedEvent) n));
                } else if (n instanceof com.rendator.sdk.pb.nano.Conversation.ConversationEvents.ConversationMediaChangedEvent) {
                    h.onConversationMediaChangedEvent(c, new ConversationEvents.ConversationMediaChangedEvent((com.rendator.sdk.pb.nano.Conversation.ConversationEvents.ConversationMediaChangedEvent) n));
                } else if (n instanceof com.rendator.sdk.pb.nano.Conversation.ConversationEvents.ConversationMediaChangeRequestEvent) {
                    h.onConversationMediaChangeRequestEvent(c, new ConversationEvents.ConversationMediaChangeRequestEvent((com.rendator.sdk.pb.nano.Conversation.ConversationEvents.ConversationMediaChangeRequestEvent) n));
                } else if (n instanceof com.rendator.sdk.pb.nano.Conversation.ConversationEvents.ConversationStateChangeRequestEvent) {
                    h.onConversationStateChangeRequestEvent(c, new ConversationEvents.ConversationStateChangeRequestEvent((com.rendator.sdk.pb.nano.Conversation.ConversationEvents.ConversationStateChangeRequestEvent) n));
                } else if (n instanceof com.rendator.sdk.pb.nano.Conversation.ConversationEvents.ConversationStatisticsUpdatedEvent) {
                    h.onConversationStatisticsUpdatedEvent(c, new ConversationEvents.ConversationStatisticsUpdatedEvent((com.rendator.sdk.pb.nano.Conversation.ConversationEvents.ConversationStatisticsUpdatedEvent) n));
                } else if (n instanceof com.rendator.sdk.pb.nano.Conversation.ConversationEvents.ConversationAudioDeviceLevelChangeEvent) {
                    h.onAudioDeviceLevelChange(c, new ConversationEvents.ConversationAudioDeviceLevelChangeEvent((com.rendator.sdk.pb.nano.Conversation.ConversationEvents.ConversationAudioDeviceLevelChangeEvent) n));
                } else if (n instanceof com.rendator.sdk.pb.nano.Conversation.ConversationEvents.ConversationAdornmentEvent) {
                    h.onConversationAdornmentEvent(c, new ConversationEvents.ConversationAdornmentEvent((com.rendator.sdk.pb.nano.Conversation.ConversationEvents.ConversationAdornmentEvent) n));
                } else if (n instanceof com.rendator.sdk.pb.nano.Conversation.ConversationEvents.HangupRequestEvent) {
                    h.onHangupRequestEvent(c, new ConversationEvents.HangupRequestEvent((com.rendator.sdk.pb.nano.Conversation.ConversationEvents.HangupRequestEvent) n));
                } else if (n instanceof com.rendator.sdk.pb.nano.Conversation.ConversationEvents.RedirectRequestEvent) {
                    h.onRedirectRequestEvent(c, new ConversationEvents.RedirectRequestEvent((com.rendator.sdk.pb.nano.Conversation.ConversationEvents.RedirectRequestEvent) n));
                } else if (n instanceof com.rendator.sdk.pb.nano.Conversation.ConversationEvents.TransferRequestEvent) {
                    h.onTransferRequestEvent(c, new ConversationEvents.TransferRequestEvent((com.rendator.sdk.pb.nano.Conversation.ConversationEvents.TransferRequestEvent) n));
                } else if (n instanceof com.rendator.sdk.pb.nano.Conversation.ConversationEvents.TransferProgressEvent) {
                    h.onTransferProgressEvent(c, new ConversationEvents.TransferProgressEvent((com.rendator.sdk.pb.nano.Conversation.ConversationEvents.TransferProgressEvent) n));
                }
            }
        }
    }
}
