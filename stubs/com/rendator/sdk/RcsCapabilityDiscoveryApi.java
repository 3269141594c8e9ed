// Stand-in for the Rendator SDK: RCS capability discovery for one SIP account.
package com.rendator.sdk;

import com.rendator.sdk.handler.RcsCapabilityDiscoveryHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one instance per account in the account's module map, creating it under its lock; it holds
 * a handler list and forwards capability ids and contact addresses to SipSdk.call under
 * "Services".
 */
public class RcsCapabilityDiscoveryApi {

    private final SipAccount mAccount;
    private final List<RcsCapabilityDiscoveryHandler> mHandlers = new CopyOnWriteArrayList<RcsCapabilityDiscoveryHandler>();

    private RcsCapabilityDiscoveryApi(SipAccount account) {
        mAccount = account;
    }

    public static RcsCapabilityDiscoveryApi get(SipAccount account) {
        synchronized (account.mModules) {
            RcsCapabilityDiscoveryApi api = (RcsCapabilityDiscoveryApi) account.mModules.get(RcsCapabilityDiscoveryApi.class);
            if (api == null) {
                api = new RcsCapabilityDiscoveryApi(account);
                account.mModules.put(RcsCapabilityDiscoveryApi.class, api);
            }
            return api;
        }
    }

    List<RcsCapabilityDiscoveryHandler> handlers() {
        return mHandlers;
    }

    public void addHandler(RcsCapabilityDiscoveryHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeHandler(RcsCapabilityDiscoveryHandler handler) {
        mHandlers.remove(handler);
    }

    public void setMyCapabilities(ArrayList<RcsCapability> capabilities) {
        final ArrayList<Integer> ids = new ArrayList<Integer>();
        for (RcsCapability c : capabilities) {
            ids.add(c.getId());
        }
        SipSdk.call("Services", "rcsSetCaps", mAccount.handle(), ids);
    }

    public void addContact(String address) {
        SipSdk.call("Services", "rcsAddContact", mAccount.handle(), address);
    }

    public void removeContact(String address) {
        SipSdk.call("Services", "rcsRemoveContact", mAccount.handle(), address);
    }

    public void synchronizeAllContacts(ArrayList<String> addresses) {
        SipSdk.call("Services", "rcsSync", mAccount.handle(), new ArrayList<String>(addresses));
    }
}
