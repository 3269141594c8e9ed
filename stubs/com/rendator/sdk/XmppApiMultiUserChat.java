// Stand-in for the Rendator SDK: the multi-user chat rooms of one XMPP account; events go to the handlers added here.
package com.rendator.sdk;

import com.rendator.sdk.handler.XmppMultiUserChatHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XmppApiMultiUserChat {

    private final XmppAccount mAccount;
    private final List<XmppMultiUserChatHandler> mHandlers = new CopyOnWriteArrayList<XmppMultiUserChatHandler>();

    private XmppApiMultiUserChat(XmppAccount account) {
        mAccount = account;
    }

    public static XmppApiMultiUserChat get(XmppAccount account) {
        synchronized (account.mModules) {
            XmppApiMultiUserChat api = (XmppApiMultiUserChat) account.mModules.get(XmppApiMultiUserChat.class);
            if (api == null) {
                api = new XmppApiMultiUserChat(account);
                account.mModules.put(XmppApiMultiUserChat.class, api);
            }
            return api;
        }
    }

    public XmppAccount getAccount() {
        return mAccount;
    }

    public List<XmppMultiUserChatHandler> getHandlers() {
        return mHandlers;
    }

    public void addHandler(XmppMultiUserChatHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeHandler(XmppMultiUserChatHandler handler) {
        mHandlers.remove(handler);
    }

    public XmppMultiUserChat create() {
        return muc(SipSdk.callInt("Xmpp", "newMuc", mAccount.handle().get()));
    }

    /** The room object with this handle (an invitation arrives on a new one). */
    synchronized XmppMultiUserChat muc(int handle) {
        final Object known = SipSdk.find(handle);
        if (known instanceof XmppMultiUserChat) {
            return (XmppMultiUserChat) known;
        }
        final XmppMultiUserChat muc = new XmppMultiUserChat(this, handle);
        SipSdk.register(handle, muc);
        return muc;
    }
}
