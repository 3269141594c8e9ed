// Stand-in for the Rendator SDK: hands XmppRoster events to the handlers registered for them.
package com.rendator.sdk;

import com.rendator.sdk.pb.Message;

final class XmppRosterDispatcher implements HandlerDispatcher.ModuleDispatcher {

    @Override
    public void dispatch(Message.Events events) {
        for (Message.Event e : events.events) {
            if (!"XmppRoster".equals(e.module)) {
                continue;
            }
            final Object account = SipSdk.find(e.owner);
            if (account instanceof XmppAccount) {
                final XmppApiRoster api = XmppApiRoster.get((XmppAccount) account);
                Dispatch.deliver(com.rendator.sdk.handler.XmppRosterHandler.class, api.getHandlers(), api.roster(), e.event);
            }
        }
    }
}
