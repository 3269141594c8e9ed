// Stand-in for the Rendator SDK: hands remote sync events to the handler of their session.
package com.rendator.sdk;

import com.rendator.sdk.pb.Message;

final class SipRemoteSyncDispatcher implements HandlerDispatcher.ModuleDispatcher {

    @Override
    public void dispatch(Message.Events events) {
        for (Message.Event e : events.events) {
            final Object session = SipSdk.find(e.handle);
            if ("SipRemoteSync".equals(e.module) && session instanceof SipRemoteSync) {
                Dispatch.deliver(com.rendator.sdk.handler.SipRemoteSyncHandler.class, ((SipRemoteSync) session).handlers(), session, e.event);
            }
        }
    }
}
