// Stand-in for the Rendator SDK: one XMPP account; it connects to the loopback XMPP server.
package com.rendator.sdk;

import com.rendator.sdk.handler.XmppAccountHandler;
import com.rendator.sdk.pb.Xmpp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class XmppAccount {

    /** The account's engine handle. */
    public static class Handle {
        private final int mValue;

        Handle(int value) {
            mValue = value;
        }

        public int get() {
            return mValue;
        }
    }

    private final SipPhone mPhone;
    private final Handle mHandle;
    private final int mRoster;
    private final Xmpp.XmppAccountSettings mSettings;
    private final List<XmppAccountHandler> mHandlers = new CopyOnWriteArrayList<XmppAccountHandler>();
    /** Per-account modules (chat, roster, vCard, ...), built once. */
    final Map<Class<?>, Object> mModules = new HashMap<Class<?>, Object>();

    private XmppAccount(SipPhone phone, int handle, int roster, Xmpp.XmppAccountSettings settings) {
        mPhone = phone;
        mHandle = new Handle(handle);
        mRoster = roster;
        mSettings = settings;
    }

    public static XmppAccount create(SipPhone phone, Xmpp.XmppAccountSettings settings) {
        final int[] handles = (int[]) SipSdk.call("Xmpp", "create", phone.handle(), settings.getNano());
        final XmppAccount account = new XmppAccount(phone, handles[0], handles[1], settings);
        SipSdk.register(handles[0], account);
        return account;
    }

    public Handle handle() {
        return mHandle;
    }

    int rosterHandle() {
        return mRoster;
    }

    public Xmpp.XmppAccountSettings getSettings() {
        return mSettings;
    }

    public List<XmppAccountHandler> getHandlers() {
        return mHandlers;
    }

    public void addHandler(XmppAccountHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeHandler(XmppAccountHandler handler) {
        mHandlers.remove(handler);
    }

    public void ApplySettings() {
        SipSdk.call("Xmpp", "applySettings", mHandle.get(), mSettings.getNano());
    }

    public void enable() {
        SipSdk.call("Xmpp", "enable", mHandle.get());
    }

    public void disable() {
        SipSdk.call("Xmpp", "disable", mHandle.get());
    }

    public void setNetworkRestriction(int networkType, boolean restricted) {
        SipSdk.call("Xmpp", "restrictNetwork", mHandle.get(), networkType, restricted);
    }

    public void setHibernationState(boolean hibernating) {
        SipSdk.call("Xmpp", "hibernate", mHandle.get(), hibernating);
    }

    /** Publishes one of the canned presence states with a note to the account's subscribers. */
    public void publishCannedPresence(int presence, String note) {
        SipSdk.call("Xmpp", "publishPresence", mHandle.get(), presence, note);
    }
}
