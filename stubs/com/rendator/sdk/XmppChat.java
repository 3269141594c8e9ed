// Stand-in for the Rendator SDK: a one-to-one XMPP chat.
package com.rendator.sdk;

public class XmppChat {

    private final XmppApiChat mApi;
    private final int mHandle;

    XmppChat(XmppApiChat api, int handle) {
        mApi = api;
        mHandle = handle;
    }

    public XmppApiChat getApi() {
        return mApi;
    }

    public void addParticipant(String jid) {
        SipSdk.call("Xmpp", "addParticipant", mHandle, jid);
    }

    public void start() {
        SipSdk.call("Xmpp", "start", mHandle);
    }

    /** Sends a message; the handle returned comes back in the success or failure event. */
    public int sendMessage(String text) {
        return SipSdk.callInt("Xmpp", "sendMessage", mHandle, text);
    }

    public void setIsComposingMessage(boolean composing) {
        SipSdk.call("Xmpp", "composing", mHandle, composing);
    }

    public void notifyMessageDisplayed(String messageId) {
        SipSdk.call("Xmpp", "displayed", mHandle, messageId);
    }

    public void end() {
        SipSdk.call("Xmpp", "end", mHandle);
    }
}
