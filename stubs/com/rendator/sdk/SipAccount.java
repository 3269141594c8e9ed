// Stand-in for the Rendator SDK: one SIP account of the phone; registers on the loopback engine.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipAccountHandler;
import com.rendator.sdk.pb.Account;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipAccount {

    private final SipPhone mPhone;
    private final int mHandle;
    private final List<SipAccountHandler> mHandlers = new CopyOnWriteArrayList<SipAccountHandler>();
    /** Per-account modules (conversation, presence, ...), built once. */
    final java.util.Map<Class<?>, Object> mModules = new java.util.HashMap<Class<?>, Object>();

    SipAccount(SipPhone phone, int handle) {
        mPhone = phone;
        mHandle = handle;
    }

    public int handle() {
        return mHandle;
    }

    public SipPhone getPhone() {
        return mPhone;
    }

    List<SipAccountHandler> handlers() {
        return mHandlers;
    }

    public void addHandler(SipAccountHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeHandler(SipAccountHandler handler) {
        mHandlers.remove(handler);
    }

    public void addRestrictedNetwork(int networkType) {
        SipSdk.call("Sip", "addRestrictedNetwork", mHandle, networkType);
    }

    public void removeRestrictedNetwork(int networkType) {
        SipSdk.call("Sip", "removeRestrictedNetwork", mHandle, networkType);
    }

    public void configureDefaultAccountSettings(Account.AccountSettings settings) {
        SipSdk.call("Sip", "configureDefault", mHandle, settings.getNano());
    }

    public void configureTransportAccountSettings(Account.AccountSettings settings, int networkType) {
        SipSdk.call("Sip", "configureTransport", mHandle, settings.getNano(), networkType);
    }

    public void applySettings() {
        SipSdk.call("Sip", "applySettings", mHandle);
    }

    /** The applied settings for the network type (the default settings if it has none of its own). */
    public Account.AccountSettings getSettings(int networkType) {
        final Object nano = SipSdk.call("Sip", "getSettings", mHandle, networkType);
        return nano == null ? null : new Account.AccountSettings((com.rendator.sdk.pb.nano.Account.AccountSettings) nano);
    }

    public void enable() {
        SipSdk.call("Sip", "enable", mHandle);
    }

    public void disable() {
        SipSdk.call("Sip", "disable", mHandle);
    }

    public void destroy() {
        SipSdk.call("Sip", "destroy", mHandle);
        SipSdk.unregister(mHandle);
    }

    public void setT1TimerValueMs(int ms) {
        SipSdk.call("Sip", "timer", mHandle, "T1", ms);
    }

    public void setT2TimerValueMs(int ms) {
        SipSdk.call("Sip", "timer", mHandle, "T2", ms);
    }

    public void setT4TimerValueMs(int ms) {
        SipSdk.call("Sip", "timer", mHandle, "T4", ms);
    }

    public void setTDTimerValueMs(int ms) {
        SipSdk.call("Sip", "timer", mHandle, "TD", ms);
    }

    public void setUseAlias(boolean useAlias) {
        SipSdk.call("Sip", "useAlias", mHandle, useAlias);
    }
}
