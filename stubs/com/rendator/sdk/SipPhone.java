// Stand-in for the Rendator SDK: one phone instance of the engine; the API modules hang off it.
package com.rendator.sdk;

import java.util.HashMap;
import java.util.Map;

public class SipPhone {

    private final int mHandle;
    private final Map<Class<?>, ApiModule> mModules = new HashMap<Class<?>, ApiModule>();

    protected SipPhone() {
        mHandle = SipSdk.callInt("Phone", "create", 0);
        SipSdk.register(mHandle, this);
    }

    public int handle() {
        return mHandle;
    }

    /** Builds the module on first use and hands back the same instance afterwards (null if unavailable). */
    public synchronized <T extends ApiModule> ApiModule getModule(Class<T> clazz, ApiModule.ModuleBuilder<T> builder) {
        if (!mModules.containsKey(clazz)) {
            mModules.put(clazz, builder.build());
        }
        return mModules.get(clazz);
    }
}
