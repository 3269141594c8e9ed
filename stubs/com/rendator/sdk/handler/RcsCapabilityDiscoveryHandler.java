// Stand-in for the Rendator SDK: callbacks of the RcsCapabilityDiscovery module; each receives the SDK object and the event.
package com.rendator.sdk.handler;

import com.rendator.sdk.RcsCapabilityDiscoveryApi;
import com.rendator.sdk.pb.Capability;

public interface RcsCapabilityDiscoveryHandler {
    public void onContactCapabilityStatusChanged(RcsCapabilityDiscoveryApi object, Capability.CapabilityEvents.RcsOnContactCapabilityStatusChangedEvent event);
}
