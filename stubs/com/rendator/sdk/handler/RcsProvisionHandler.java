// Stand-in for the Rendator SDK: callbacks of the RcsProvision module; each receives the SDK object and the event.
package com.rendator.sdk.handler;

import com.rendator.sdk.RcsProvision;
import com.rendator.sdk.pb.Provision;

public interface RcsProvisionHandler {
    public void onRcsProvisionStatusChangedEvent(RcsProvision object, Provision.ProvisionEvents.RcsProvisionStatusChangedEvent event);
    public void onRcsProvisionUserMessageEvent(RcsProvision object, Provision.ProvisionEvents.RcsProvisionUserMessageEvent event);
}
