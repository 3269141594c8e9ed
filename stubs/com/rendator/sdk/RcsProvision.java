// Stand-in for the Rendator SDK: one RCS provisioning request.
package com.rendator.sdk;

import com.rendator.sdk.handler.RcsProvisionHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RcsProvision {

    private final int mHandle;
    private final List<RcsProvisionHandler> mHandlers = new CopyOnWriteArrayList<RcsProvisionHandler>();

    RcsProvision(int handle) {
        mHandle = handle;
    }

    public int handle() {
        return mHandle;
    }

    List<RcsProvisionHandler> handlers() {
        return mHandlers;
    }

    public void addHandler(RcsProvisionHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeHandler(RcsProvisionHandler handler) {
        mHandlers.remove(handler);
    }

    public void requestForProvision(int provisionHandle) {
        SipSdk.call("Services", "rcsRequestProvision", provisionHandle);
    }
}
