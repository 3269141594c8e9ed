// Stand-in for the Rendator SDK: the vCard lookups of one XMPP account; events go to the handlers added here.
package com.rendator.sdk;

import com.rendator.sdk.handler.XmppVCardHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XmppApiVCard {

    private final XmppAccount mAccount;
    private final List<XmppVCardHandler> mHandlers = new CopyOnWriteArrayList<XmppVCardHandler>();

    private XmppApiVCard(XmppAccount account) {
        mAccount = account;
    }

    public static XmppApiVCard get(XmppAccount account) {
        synchronized (account.mModules) {
            XmppApiVCard api = (XmppApiVCard) account.mModules.get(XmppApiVCard.class);
            if (api == null) {
                api = new XmppApiVCard(account);
                account.mModules.put(XmppApiVCard.class, api);
            }
            return api;
        }
    }

    public XmppAccount getAccount() {
        return mAccount;
    }

    public List<XmppVCardHandler> getHandlers() {
        return mHandlers;
    }

    public void addHandler(XmppVCardHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeHandler(XmppVCardHandler handler) {
        mHandlers.remove(handler);
    }

    public XmppVCard newVCard() {
        final int handle = SipSdk.callInt("Xmpp", "newVCard", mAccount.handle().get());
        final XmppVCard vcard = new XmppVCard(this, handle);
        SipSdk.register(handle, vcard);
        return vcard;
    }

    public XmppVCard getVCard(Integer handle) {
        final Object known = handle == null ? null : SipSdk.find(handle);
        return known instanceof XmppVCard ? (XmppVCard) known : null;
    }
}
