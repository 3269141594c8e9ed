// Stand-in for the Rendator SDK: the one-to-one chats of one XMPP account; events go to the handlers added here.
package com.rendator.sdk;

import com.rendator.sdk.handler.XmppChatHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XmppApiChat {

    private final XmppAccount mAccount;
    private final List<XmppChatHandler> mHandlers = new CopyOnWriteArrayList<XmppChatHandler>();

    private XmppApiChat(XmppAccount account) {
        mAccount = account;
    }

    public static XmppApiChat get(XmppAccount account) {
        synchronized (account.mModules) {
            XmppApiChat api = (XmppApiChat) account.mModules.get(XmppApiChat.class);
            if (api == null) {
                api = new XmppApiChat(account);
                account.mModules.put(XmppApiChat.class, api);
            }
            return api;
        }
    }

    public XmppAccount getAccount() {
        return mAccount;
    }

    public List<XmppChatHandler> getHandlers() {
        return mHandlers;
    }

    public void addHandler(XmppChatHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeHandler(XmppChatHandler handler) {
        mHandlers.remove(handler);
    }

    public XmppChat createChat() {
        return chat(SipSdk.callInt("Xmpp", "newChat", mAccount.handle().get()));
    }

    /** The chat with this handle (a chat that a contact opens is known by handle first). */
    synchronized XmppChat chat(int handle) {
        final Object known = SipSdk.find(handle);
        if (known instanceof XmppChat) {
            return (XmppChat) known;
        }
        final XmppChat chat = new XmppChat(this, handle);
        SipSdk.register(handle, chat);
        return chat;
    }
}
