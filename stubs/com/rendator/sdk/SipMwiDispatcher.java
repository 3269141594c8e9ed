// Stand-in for the Rendator SDK: hands message waiting events to the handlers registered for them.
package com.rendator.sdk;

import com.rendator.sdk.pb.Message;

final class SipMwiDispatcher implements HandlerDispatcher.ModuleDispatcher {

    @Override
    public void dispatch(Message.Events events) {
        for (Message.Event e : events.events) {
            final Object owner = SipSdk.find(e.owner);
            if (!"SipMwi".equals(e.module) || !(owner instanceof SipAccount)) {
                continue;
            }
            final SipMwiApi api = SipMwiApi.get((SipAccount) owner);
            Dispatch.deliver(com.rendator.sdk.handler.SipMwiHandler.class, api.handlers(), api, e.event);
        }
    }
}
