// Stand-in for the Rendator SDK: hands instant message events to the handlers registered for them.
package com.rendator.sdk;

import com.rendator.sdk.pb.Message;

final class SipInstantMessageDispatcher implements HandlerDispatcher.ModuleDispatcher {

    @Override
    public void dispatch(Message.Events events) {
        for (Message.Event e : events.events) {
            final Object owner = SipSdk.find(e.owner);
            if (!"SipInstantMessage".equals(e.module) || !(owner instanceof SipAccount)) {
                continue;
            }
            final SipInstantMessageApi api = SipInstantMessageApi.get((SipAccount) owner);
            Dispatch.deliver(com.rendator.sdk.handler.SipInstantMessageHandler.class, api.handlers(), api.message(e.handle), e.event);
        }
    }
}
