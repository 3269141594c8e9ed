// Stand-in for the Rendator SDK: one vCard lookup of an XMPP account.
package com.rendator.sdk;

public class XmppVCard {

    private final XmppApiVCard mApi;
    private final int mHandle;

    XmppVCard(XmppApiVCard api, int handle) {
        mApi = api;
        mHandle = handle;
    }

    public Integer handle() {
        return mHandle;
    }

    public XmppApiVCard getApi() {
        return mApi;
    }

    public void fetchVCard(String jid) {
        SipSdk.call("Xmpp", "fetchVCard", mApi.getAccount().handle().get(), mHandle, jid);
    }
}
