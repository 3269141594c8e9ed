// Stand-in for the Rendator SDK: hands XmppChat events to the handlers registered for them.
package com.rendator.sdk;

import com.rendator.sdk.pb.Message;

final class XmppChatDispatcher implements HandlerDispatcher.ModuleDispatcher {

    @Override
    public void dispatch(Message.Events events) {
        for (Message.Event e : events.events) {
            if (!"XmppChat".equals(e.module)) {
                continue;
            }
            final Object account = SipSdk.find(e.owner);
            if (account instanceof XmppAccount) {
                final XmppApiChat api = XmppApiChat.get((XmppAccount) account);
                Dispatch.deliver(com.rendator.sdk.handler.XmppChatHandler.class, api.getHandlers(), api.chat(e.handle), e.event);
            }
        }
    }
}
