// Stand-in for the Rendator SDK: hands SOPI events to the SOPI handlers of the phone.
package com.rendator.sdk;

import com.rendator.sdk.pb.Message;

final class SipGenbandSopiDispatcher implements HandlerDispatcher.ModuleDispatcher {

    @Override
    public void dispatch(Message.Events events) {
        for (Message.Event e : events.events) {
            final Object phone = SipSdk.find(e.owner);
            if ("SipGenbandSopi".equals(e.module) && phone instanceof SipPhone) {
                final SipGenbandSopiApi api = SipGenbandSopiApi.get((SipPhone) phone);
                Dispatch.deliver(com.rendator.sdk.handler.SipGenbandSopiHandler.class, api.getHandlers(), api, e.event);
            }
        }
    }
}
