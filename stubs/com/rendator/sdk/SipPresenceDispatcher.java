// Stand-in for the Rendator SDK: hands SIP presence events to the handlers registered for them.
package com.rendator.sdk;

import com.rendator.sdk.pb.Message;

final class SipPresenceDispatcher implements HandlerDispatcher.ModuleDispatcher {

    @Override
    public void dispatch(Message.Events events) {
        for (Message.Event e : events.events) {
            final Object owner = SipSdk.find(e.owner);
            if (!(owner instanceof SipAccount)) {
                continue;
            }
            final SipPresenceApi api = SipPresenceApi.get((SipAccount) owner);
            if ("SipPresence".equals(e.module)) {
                Dispatch.deliver(com.rendator.sdk.handler.SipPresenceSubscriptionHandler.class, api.subscriptionHandlers(), api.subscription(e.handle), e.event);
            } else if ("SipPresencePublication".equals(e.module) && SipSdk.find(e.handle) instanceof SipPresencePublication) {
                Dispatch.deliver(com.rendator.sdk.handler.SipPresencePublicationHandler.class, api.publicationHandlers(), SipSdk.find(e.handle), e.event);
            }
        }
    }
}
