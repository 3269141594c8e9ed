// Stand-in for the Rendator SDK: message waiting indication of one account.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipMwiHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipMwiApi {

    private final SipAccount mAccount;
    private final List<SipMwiHandler> mHandlers = new CopyOnWriteArrayList<SipMwiHandler>();

    private SipMwiApi(SipAccount account) {
        mAccount = account;
    }

    public static SipMwiApi get(SipAccount account) {
        synchronized (account.mModules) {
            SipMwiApi api = (SipMwiApi) account.mModules.get(SipMwiApi.class);
            if (api == null) {
                api = new SipMwiApi(account);
                account.mModules.put(SipMwiApi.class, api);
            }
            return api;
        }
    }

    public SipAccount getAccount() {
        return mAccount;
    }

    List<SipMwiHandler> handlers() {
        return mHandlers;
    }

    public void addHandler(SipMwiHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeHandler(SipMwiHandler handler) {
        mHandlers.remove(handler);
    }

    public void subscribe() {
        SipSdk.call("Presence", "mwiSubscribe", mAccount.handle());
    }

    public void unsubscribe() {
        SipSdk.call("Presence", "mwiUnsubscribe", mAccount.handle());
    }
}
