// Stand-in for the Rendator SDK: callbacks of the XmppRoster module; each receives the SDK object and the event.
package com.rendator.sdk.handler;

import com.rendator.sdk.XmppRoster;
import com.rendator.sdk.pb.Xmpproster;

public interface XmppRosterHandler {
    public void onXmppRosterErrorEvent(XmppRoster object, Xmpproster.XmppRosterEvents.XmppRosterErrorEvent event);
    public void onXmppRosterPresenceEvent(XmppRoster object, Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent event);
    public void onXmppRosterSubscriptionRequestEvent(XmppRoster object, Xmpproster.XmppRosterEvents.XmppRosterSubscriptionRequestEvent event);
    public void onXmppRosterUnsubscriptionRequestEvent(XmppRoster object, Xmpproster.XmppRosterEvents.XmppRosterUnsubscriptionRequestEvent event);
    public void onXmppRosterUpdateEvent(XmppRoster object, Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent event);
    public void onXmppRosterUpdateFailedEvent(XmppRoster object, Xmpproster.XmppRosterEvents.XmppRosterUpdateFailedEvent event);
}
