// Stand-in for the Rendator SDK: hands VCCS account events to the account handlers of the phone.
package com.rendator.sdk;

import com.rendator.sdk.pb.Message;

final class SipVccsAccountDispatcher implements HandlerDispatcher.ModuleDispatcher {

    @Override
    public void dispatch(Message.Events events) {
        for (Message.Event e : events.events) {
            final Object phone = SipSdk.find(e.owner);
            if ("SipVccsAccount".equals(e.module) && phone instanceof SipPhone) {
                final SipVccsAccountApi api = SipVccsAccountApi.get((SipPhone) phone);
                Dispatch.deliver(com.rendator.sdk.handler.SipVccsAccountHandler.class, api.handlers(), api, e.event);
            }
        }
    }
}
