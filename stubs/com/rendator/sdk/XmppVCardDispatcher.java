// Stand-in for the Rendator SDK: hands XmppVCard events to the handlers registered for them.
package com.rendator.sdk;

import com.rendator.sdk.pb.Message;

final class XmppVCardDispatcher implements HandlerDispatcher.ModuleDispatcher {

    @Override
    public void dispatch(Message.Events events) {
        for (Message.Event e : events.events) {
            if (!"XmppVCard".equals(e.module)) {
                continue;
            }
            final Object account = SipSdk.find(e.owner);
            if (account instanceof XmppAccount) {
                final XmppApiVCard api = XmppApiVCard.get((XmppAccount) account);
                Dispatch.deliver(com.rendator.sdk.handler.XmppVCardHandler.class, api.getHandlers(), api.getVCard(e.handle), e.event);
            }
        }
    }
}
