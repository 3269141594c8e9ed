// Stand-in for the Rendator SDK: hands XmppMultiUserChat events to the handlers registered for them.
package com.rendator.sdk;

import com.rendator.sdk.pb.Message;

final class XmppMultiUserChatDispatcher implements HandlerDispatcher.ModuleDispatcher {

    @Override
    public void dispatch(Message.Events events) {
        for (Message.Event e : events.events) {
            if (!"XmppMultiUserChat".equals(e.module)) {
                continue;
            }
            final Object account = SipSdk.find(e.owner);
            if (account instanceof XmppAccount) {
                final XmppApiMultiUserChat api = XmppApiMultiUserChat.get((XmppAccount) account);
                Dispatch.deliver(com.rendator.sdk.handler.XmppMultiUserChatHandler.class, api.getHandlers(), api.muc(e.handle), e.event);
            }
        }
    }
}
