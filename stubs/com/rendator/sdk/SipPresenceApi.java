// Stand-in for the Rendator SDK: SIP presence of one account: publications and subscriptions.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipPresencePublicationHandler;
import com.rendator.sdk.handler.SipPresenceSubscriptionHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipPresenceApi {

    private final SipAccount mAccount;

    private SipPresenceApi(SipAccount account) {
        mAccount = account;
    }

    public static SipPresenceApi get(SipAccount account) {
        synchronized (account.mModules) {
            SipPresenceApi api = (SipPresenceApi) account.mModules.get(SipPresenceApi.class);
            if (api == null) {
                api = new SipPresenceApi(account);
                account.mModules.put(SipPresenceApi.class, api);
            }
            return api;
        }
    }

    private final List<SipPresencePublicationHandler> mPublicationHandlers = new CopyOnWriteArrayList<SipPresencePublicationHandler>();

    List<SipPresencePublicationHandler> publicationHandlers() {
        return mPublicationHandlers;
    }

    public void addPublicationHandler(SipPresencePublicationHandler handler) {
        if (!mPublicationHandlers.contains(handler)) {
            mPublicationHandlers.add(handler);
        }
    }

    public void removePublicationHandler(SipPresencePublicationHandler handler) {
        mPublicationHandlers.remove(handler);
    }

    private final List<SipPresenceSubscriptionHandler> mSubscriptionHandlers = new CopyOnWriteArrayList<SipPresenceSubscriptionHandler>();

    List<SipPresenceSubscriptionHandler> subscriptionHandlers() {
        return mSubscriptionHandlers;
    }

    public void addSubscriptionHandler(SipPresenceSubscriptionHandler handler) {
        if (!mSubscriptionHandlers.contains(handler)) {
            mSubscriptionHandlers.add(handler);
        }
    }

    public void removeSubscriptionHandler(SipPresenceSubscriptionHandler handler) {
        mSubscriptionHandlers.remove(handler);
    }

    public SipAccount getAccount() {
        return mAccount;
    }

    /** A publication of this account's presence, refreshed every refreshSeconds. */
    public SipPresencePublication createPublication(int refreshSeconds) {
        final int handle = SipSdk.callInt("Presence", "createPublication", mAccount.handle(), refreshSeconds);
        final SipPresencePublication publication = new SipPresencePublication(this, handle);
        SipSdk.register(handle, publication);
        return publication;
    }

    public SipPresenceSubscription createSubscription() {
        return subscription(SipSdk.callInt("Presence", "createSubscription", mAccount.handle()));
    }

    /** The subscription with this handle (one that a watcher opens is known by handle first). */
    synchronized SipPresenceSubscription subscription(int handle) {
        final Object known = SipSdk.find(handle);
        if (known instanceof SipPresenceSubscription) {
            return (SipPresenceSubscription) known;
        }
        final SipPresenceSubscription subscription = new SipPresenceSubscription(this, handle);
        SipSdk.register(handle, subscription);
        return subscription;
    }
}
