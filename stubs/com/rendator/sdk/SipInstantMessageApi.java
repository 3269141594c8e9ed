// Stand-in for the Rendator SDK: pager-mode instant messages (IM and SMS over SIP) of one account.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipInstantMessageHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipInstantMessageApi {

    private final SipAccount mAccount;
    private final List<SipInstantMessageHandler> mHandlers = new CopyOnWriteArrayList<SipInstantMessageHandler>();

    private SipInstantMessageApi(SipAccount account) {
        mAccount = account;
    }

    public static SipInstantMessageApi get(SipAccount account) {
        synchronized (account.mModules) {
            SipInstantMessageApi api = (SipInstantMessageApi) account.mModules.get(SipInstantMessageApi.class);
            if (api == null) {
                api = new SipInstantMessageApi(account);
                account.mModules.put(SipInstantMessageApi.class, api);
            }
            return api;
        }
    }

    public SipAccount getAccount() {
        return mAccount;
    }

    List<SipInstantMessageHandler> handlers() {
        return mHandlers;
    }

    public void addHandler(SipInstantMessageHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeHandler(SipInstantMessageHandler handler) {
        mHandlers.remove(handler);
    }

    public List<SipInstantMessageHandler> getHandlers() {
        return mHandlers;
    }

    /** Sends a message; its outcome arrives as a success or failure event for the message returned. */
    public SipInstantMessage sendMessage(String to, String content, String mimeType) {
        return message(SipSdk.callInt("Presence", "sendIm", mAccount.handle(), to, content, mimeType));
    }

    synchronized SipInstantMessage message(int handle) {
        final Object known = SipSdk.find(handle);
        if (known instanceof SipInstantMessage) {
            return (SipInstantMessage) known;
        }
        final SipInstantMessage message = new SipInstantMessage(this, handle);
        SipSdk.register(handle, message);
        return message;
    }
}
