/*
 * Defines the callbacks for XMPP account events. Each one receives the XmppAccount and one of the
 * wrapper event types from Xmpp.XmppAccountEvents, and returns nothing. A nested adapter gives
 * empty bodies for all four methods.
 */
package com.rendator.sdk.handler;

import com.rendator.sdk.XmppAccount;
import com.rendator.sdk.pb.Xmpp;

public interface XmppAccountHandler {
    public void onAccountStatusChangedEvent(XmppAccount newAccount, Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent event);
    public void onError(XmppAccount newAccount, Xmpp.XmppAccountEvents.XmppErrorEvent event);
    public void onLicensingError(XmppAccount newAccount, Xmpp.XmppAccountEvents.XmppLicensingErrorEvent event);
    public void onXmppEntityTimeEvent(XmppAccount newAccount, Xmpp.XmppAccountEvents.XmppEntityTimeEvent event);

    /**
     * Every method body is empty, so a subclass overrides only the events it needs and the rest
     * are ignored.
     */
    public static class XmppAccountHandlerAdapter
            implements XmppAccountHandler
    {

        public void onAccountStatusChangedEvent(XmppAccount newAccount, Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent event) {}
        public void onLicensingError(XmppAccount newAccount, Xmpp.XmppAccountEvents.XmppLicensingErrorEvent event) {}
        public void onError(XmppAccount newAccount, Xmpp.XmppAccountEvents.XmppErrorEvent event) {}
        public void onXmppEntityTimeEvent(XmppAccount newAccount, Xmpp.XmppAccountEvents.XmppEntityTimeEvent event) {}
    }

}
