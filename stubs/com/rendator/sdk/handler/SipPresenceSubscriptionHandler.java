// Stand-in for the Rendator SDK: callbacks of the SipPresenceSubscription module; each receives the SDK object and the event.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipPresenceSubscription;
import com.rendator.sdk.pb.Presence;

public interface SipPresenceSubscriptionHandler {
    public void onIncomingPresenceStatusEvent(SipPresenceSubscription object, Presence.PresenceEvents.IncomingPresenceStatusEvent event);
    public void onNewPresenceSubscriptionEvent(SipPresenceSubscription object, Presence.PresenceEvents.NewPresenceSubscriptionEvent event);
    public void onPresenceReadyToSendEvent(SipPresenceSubscription object, Presence.PresenceEvents.PresenceReadyToSendEvent event);
    public void onPresenceSubscriptionEndedEvent(SipPresenceSubscription object, Presence.PresenceEvents.PresenceSubscriptionEndedEvent event);
    public void onPresenceSubscriptionStateChangedEvent(SipPresenceSubscription object, Presence.PresenceEvents.PresenceSubscriptionStateChangedEvent event);
}
