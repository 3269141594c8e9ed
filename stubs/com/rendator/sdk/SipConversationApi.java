// Stand-in for the Rendator SDK: the calls of one SIP account. Every conversation event of the
// account goes to every handler added here.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipConversationApi {

    private final SipAccount mAccount;
    private final List<SipConversationHandler> mHandlers = new CopyOnWriteArrayList<SipConversationHandler>();

    private SipConversationApi(SipAccount account) {
        mAccount = account;
    }

    public static SipConversationApi get(SipAccount account) {
        synchronized (account.mModules) {
            SipConversationApi api = (SipConversationApi) account.mModules.get(SipConversationApi.class);
            if (api == null) {
                api = new SipConversationApi(account);
                account.mModules.put(SipConversationApi.class, api);
            }
            return api;
        }
    }

    public SipAccount getAccount() {
        return mAccount;
    }

    List<SipConversationHandler> handlers() {
        return mHandlers;
    }

    public void addHandler(SipConversationHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeHandler(SipConversationHandler handler) {
        mHandlers.remove(handler);
    }

    public void setDefaultSettings(Conversation.ConversationSettings settings) {
        SipSdk.call("Sip", "convDefaults", mAccount.handle(), settings.getNano());
    }

    public void setTransportSettings(Conversation.ConversationSettings settings, int networkType) {
        SipSdk.call("Sip", "convTransport", mAccount.handle(), settings.getNano(), networkType);
    }

    public void setDtmfMode(int networkType, int mode) {
        SipSdk.call("Sip", "setDtmfMode", mAccount.handle(), networkType, mode);
    }

    public void resetDtmfMode() {
        SipSdk.call("Sip", "resetDtmfMode", mAccount.handle());
    }

    public SipConversation newConversation() {
        return getConversation(SipSdk.callInt("Sip", "newConversation", mAccount.handle()));
    }

    /** The conversation with this handle (incoming calls and transfer targets are known by handle first). */
    public synchronized SipConversation getConversation(int handle) {
        final Object known = SipSdk.find(handle);
        if (known instanceof SipConversation) {
            return (SipConversation) known;
        }
        final SipConversation conversation = new SipConversation(this, handle);
        SipSdk.register(handle, conversation);
        return conversation;
    }

    /** The conference with this handle (one that already exists). */
    public SipConference getConference(int handle) {
        return new SipConference(handle);
    }

    /** A local conference that bridges the conversations added to it. */
    public SipConference newConference() {
        return new SipConference(SipSdk.callInt("Sip", "newConference", mAccount.handle()));
    }
}
