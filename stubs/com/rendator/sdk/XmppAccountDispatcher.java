// Stand-in for the Rendator SDK: hands XmppAccount events to the handlers registered for them.
package com.rendator.sdk;

import com.rendator.sdk.pb.Message;

final class XmppAccountDispatcher implements HandlerDispatcher.ModuleDispatcher {

    @Override
    public void dispatch(Message.Events events) {
        for (Message.Event e : events.events) {
            if (!"XmppAccount".equals(e.module)) {
                continue;
            }
            final Object account = SipSdk.find(e.handle);
            if (account instanceof XmppAccount) {
                Dispatch.deliver(com.rendator.sdk.handler.XmppAccountHandler.class, ((XmppAccount) account).getHandlers(), account, e.event);
            }
        }
    }
}
