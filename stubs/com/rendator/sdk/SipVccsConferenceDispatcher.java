// Stand-in for the Rendator SDK: hands VCCS conference events to the handler of their VCCS account.
package com.rendator.sdk;

import com.rendator.sdk.pb.Message;

final class SipVccsConferenceDispatcher implements HandlerDispatcher.ModuleDispatcher {

    @Override
    public void dispatch(Message.Events events) {
        for (Message.Event e : events.events) {
            final Object phone = SipSdk.find(e.owner);
            if ("SipVccsConference".equals(e.module) && phone instanceof SipPhone) {
                final SipVccsConferenceApi api = SipVccsConferenceApi.get((SipPhone) phone);
                Dispatch.deliver(com.rendator.sdk.handler.SipVccsConferenceHandler.class, api.handlers(e.handle), api, e.event);
            }
        }
    }
}
