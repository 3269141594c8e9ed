// Stand-in for the Rendator SDK: an XMPP multi-user chat room as seen by one account.
package com.rendator.sdk;

public class XmppMultiUserChat {

    private final XmppApiMultiUserChat mApi;
    private final int mHandle;

    XmppMultiUserChat(XmppApiMultiUserChat api, int handle) {
        mApi = api;
        mHandle = handle;
    }

    public XmppApiMultiUserChat getApi() {
        return mApi;
    }

    /** Joins the room (it is created when it does not exist yet, with the password given). */
    public void join(String room, String nickname, String password) {
        SipSdk.call("Xmpp", "join", mHandle, room, nickname, password);
    }

    public void invite(String jid, String reason) {
        SipSdk.call("Xmpp", "invite", mHandle, jid, reason);
    }

    public int sendMessage(String text) {
        return SipSdk.callInt("Xmpp", "sendMessage", mHandle, text);
    }

    public void setIsComposingMessage(boolean composing) {
        SipSdk.call("Xmpp", "composing", mHandle, composing);
    }

    public void leave(String reason) {
        SipSdk.call("Xmpp", "leave", mHandle, reason);
    }
}
