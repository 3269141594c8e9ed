// Stand-in for the Rendator SDK: the roster of one XMPP account; events go to the handlers added here.
package com.rendator.sdk;

import com.rendator.sdk.handler.XmppRosterHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XmppApiRoster {

    private final XmppAccount mAccount;
    private final List<XmppRosterHandler> mHandlers = new CopyOnWriteArrayList<XmppRosterHandler>();

    private XmppApiRoster(XmppAccount account) {
        mAccount = account;
    }

    public static XmppApiRoster get(XmppAccount account) {
        synchronized (account.mModules) {
            XmppApiRoster api = (XmppApiRoster) account.mModules.get(XmppApiRoster.class);
            if (api == null) {
                api = new XmppApiRoster(account);
                account.mModules.put(XmppApiRoster.class, api);
            }
            return api;
        }
    }

    public XmppAccount getAccount() {
        return mAccount;
    }

    public List<XmppRosterHandler> getHandlers() {
        return mHandlers;
    }

    public void addHandler(XmppRosterHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeHandler(XmppRosterHandler handler) {
        mHandlers.remove(handler);
    }

    /** The account's roster (one per account on the server). */
    public XmppRoster createRoster() {
        return roster();
    }

    synchronized XmppRoster roster() {
        final Object known = SipSdk.find(mAccount.rosterHandle());
        if (known instanceof XmppRoster) {
            return (XmppRoster) known;
        }
        final XmppRoster roster = new XmppRoster(this, mAccount.rosterHandle());
        SipSdk.register(mAccount.rosterHandle(), roster);
        return roster;
    }
}
