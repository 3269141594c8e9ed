// Stand-in for the Rendator SDK: watcher info of one account: who watches its presence.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipWatcherInfoSubscriptionHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipWatcherInfoApi {

    private final SipAccount mAccount;
    private final List<SipWatcherInfoSubscriptionHandler> mHandlers = new CopyOnWriteArrayList<SipWatcherInfoSubscriptionHandler>();

    private SipWatcherInfoApi(SipAccount account) {
        mAccount = account;
    }

    public static SipWatcherInfoApi get(SipAccount account) {
        synchronized (account.mModules) {
            SipWatcherInfoApi api = (SipWatcherInfoApi) account.mModules.get(SipWatcherInfoApi.class);
            if (api == null) {
                api = new SipWatcherInfoApi(account);
                account.mModules.put(SipWatcherInfoApi.class, api);
            }
            return api;
        }
    }

    public SipAccount getAccount() {
        return mAccount;
    }

    List<SipWatcherInfoSubscriptionHandler> handlers() {
        return mHandlers;
    }

    public void addHandler(SipWatcherInfoSubscriptionHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeHandler(SipWatcherInfoSubscriptionHandler handler) {
        mHandlers.remove(handler);
    }

    public int createSubscription() {
        return SipSdk.callInt("Presence", "createWinfo", mAccount.handle());
    }

    public synchronized SipWatcherInfo getWatcherInfo(int handle) {
        final Object known = SipSdk.find(handle);
        if (known instanceof SipWatcherInfo) {
            return (SipWatcherInfo) known;
        }
        final SipWatcherInfo info = new SipWatcherInfo(this, handle);
        SipSdk.register(handle, info);
        return info;
    }
}
