// Stand-in for the Rendator SDK: the roster of an XMPP account: contacts and presence subscriptions.
package com.rendator.sdk;

import java.util.ArrayList;

public class XmppRoster {

    private final XmppApiRoster mApi;
    private final int mHandle;

    XmppRoster(XmppApiRoster api, int handle) {
        mApi = api;
        mHandle = handle;
    }

    public XmppApiRoster getApi() {
        return mApi;
    }

    private void call(String command, Object... args) {
        SipSdk.call("Xmpp", command, mApi.getAccount().handle().get(), args);
    }

    public void addRosterItem(String jid, String displayName, ArrayList<String> groups) {
        call("addRosterItem", jid, displayName, groups);
    }

    public void updateRosterItem(String jid, String displayName, ArrayList<String> groups) {
        call("updateRosterItem", jid, displayName, groups);
    }

    public void removeRosterItem(String jid) {
        call("removeRosterItem", jid);
    }

    public void subscribePresence(String jid, String displayName, String message, ArrayList<String> groups) {
        call("subscribePresence", jid, displayName, message, groups);
    }

    public void unsubscribePresence(String jid) {
        call("unsubscribePresence", jid);
    }

    public void acceptSubscriptionRequest(String jid) {
        call("acceptSubscriptionRequest", jid);
    }

    public void rejectSubscriptionRequest(String jid) {
        call("rejectSubscriptionRequest", jid);
    }

    public void cancelAcceptedSubscription(String jid, String reason) {
        call("cancelAcceptedSubscription", jid, reason);
    }
}
