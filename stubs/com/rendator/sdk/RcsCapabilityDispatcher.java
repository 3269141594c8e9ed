// Stand-in for the Rendator SDK: hands RCS capability and provisioning events to their handlers.
package com.rendator.sdk;

import com.rendator.sdk.pb.Message;

/**
 * Sends each "RcsCapability" or "RcsProvision" event to its target's handlers; any other event is
 * skipped.
 */
final class RcsCapabilityDispatcher implements HandlerDispatcher.ModuleDispatcher {

    @Override
    public void dispatch(Message.Events events) {
        for (Message.Event e : events.events) {
            final Object target = SipSdk.find(e.handle);
            if ("RcsCapability".equals(e.module) && target instanceof SipAccount) {
                final RcsCapabilityDiscoveryApi api = RcsCapabilityDiscoveryApi.get((SipAccount) target);
                Dispatch.deliver(com.rendator.sdk.handler.RcsCapabilityDiscoveryHandler.class, api.handlers(), api, e.event);
            } else if ("RcsProvision".equals(e.module) && target instanceof RcsProvision) {
                Dispatch.deliver(com.rendator.sdk.handler.RcsProvisionHandler.class, ((RcsProvision) target).handlers(), target, e.event);
            }
        }
    }
}
