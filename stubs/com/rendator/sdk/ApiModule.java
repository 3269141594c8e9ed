// Stand-in for the Rendator SDK: base of the SDK's API modules, which a SipPhone builds once and
// caches (SipPhone.getModule).
package com.rendator.sdk;

import com.rendator.sdk.pb.Message;

public abstract class ApiModule {

    public interface ModuleBuilder<T extends ApiModule> {
        T build();
    }

    /** Asks the engine whether it serves the module that the probe request is addressed to. */
    static boolean isModuleAvailable(Message.Api api) {
        synchronized (SipSdk.class) {
            return Engine.isAvailable(api);
        }
    }
}
