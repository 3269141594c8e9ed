// Stand-in for the Rendator SDK: callbacks of the SipPresencePublication module; each receives the SDK object and the event.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipPresencePublication;
import com.rendator.sdk.pb.Presence;

public interface SipPresencePublicationHandler {
    public void onPublicationFailure(SipPresencePublication object, Presence.PresenceEvents.PresencePublicationFailureEvent event);
    public void onPublicationRemove(SipPresencePublication object, Presence.PresenceEvents.PresencePublicationRemoveEvent event);
    public void onPublicationSuccess(SipPresencePublication object, Presence.PresenceEvents.PresencePublicationSuccessEvent event);
}
