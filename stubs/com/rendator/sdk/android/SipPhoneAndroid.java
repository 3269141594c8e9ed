// Stand-in for the Rendator SDK: the Android phone, which carries the phone-wide switches (logging,
// backgrounding, network change monitoring) and the phone's event handlers.
package com.rendator.sdk.android;

import android.content.Context;

import com.rendator.sdk.SipPhone;
import com.rendator.sdk.SipSdk;
import com.rendator.sdk.handler.SipPhoneHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipPhoneAndroid extends SipPhone {

    private final Context mContext;
    private final List<SipPhoneHandler> mHandlers = new CopyOnWriteArrayList<SipPhoneHandler>();

    public SipPhoneAndroid(Context context, SipPhoneHandler handler) {
        super();
        mContext = context;
        if (handler != null) {
            mHandlers.add(handler);
        }
    }

    Context context() {
        return mContext;
    }

    public List<SipPhoneHandler> getHandlers() {
        return mHandlers;
    }

    public String getVersion() {
        return (String) SipSdk.call("Phone", "version", handle());
    }

    public String getInstanceId() {
        return (String) SipSdk.call("Phone", "instanceId", handle());
    }

    public String getCertificateDetails() {
        return (String) SipSdk.call("Phone", "certificateDetails", handle());
    }

    public void setLoggingEnabled(boolean enabled) {
        SipSdk.call("Phone", "logging", handle(), enabled);
    }

    public void setLogLevel(int level) {
        SipSdk.call("Phone", "logLevel", handle(), level);
    }

    public void enableBackgroundingSupport(int phoneHandle) {
        SipSdk.call("Phone", "backgrounding", phoneHandle, true);
    }

    public void disableBackgroundingSupport(int phoneHandle) {
        SipSdk.call("Phone", "backgrounding", phoneHandle, false);
    }

    public void enableNetworkChangeManager(int phoneHandle) {
        SipSdk.call("Phone", "networkChange", phoneHandle, true);
    }

    public void disableNetworkChangeManager(int phoneHandle) {
        SipSdk.call("Phone", "networkChange", phoneHandle, false);
    }

    /** Passes the permission results on to the engine, which opens the camera only when granted. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        SipSdk.call("Phone", "permissions", handle(), permissions, grantResults);
    }

    public void end() {
        SipSdk.call("Phone", "end", handle());
    }
}
