// Stand-in for the Rendator SDK: hands watcher info events to the handlers registered for them.
package com.rendator.sdk;

import com.rendator.sdk.pb.Message;

final class SipWatcherInfoDispatcher implements HandlerDispatcher.ModuleDispatcher {

    @Override
    public void dispatch(Message.Events events) {
        for (Message.Event e : events.events) {
            final Object owner = SipSdk.find(e.owner);
            if (!"SipWatcherInfo".equals(e.module) || !(owner instanceof SipAccount)) {
                continue;
            }
            final SipWatcherInfoApi api = SipWatcherInfoApi.get((SipAccount) owner);
            Dispatch.deliver(com.rendator.sdk.handler.SipWatcherInfoSubscriptionHandler.class, api.handlers(), api.getWatcherInfo(e.handle), e.event);
        }
    }
}
