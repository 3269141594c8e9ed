/*
 * Holds the connection, identity and subscription data of one conference: websocket URL, server,
 * port, group, subscription code, bridge and lobby SIP addresses, conference id, pin and
 * credentials. It also holds a handle, fetched details and called and unsubscribed flags that are
 * set after construction. The setters for the connection fields return the instance so calls can
 * be chained. toString gives a one-line summary without the password, and hashCode is derived from
 * that text.
 */
package com.lanvino.common.controller.collaboration.utils;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.rendator.sdk.pb.VccsConference;

public class SimpleVccsConference {
    private String mWebSocketURL;
    private String mServerName;
    private int mPortNumber;
    private String mGroupName;
    private String mSubscriptionCode;
    private String mBridgeSip;
    private String mLobbySip;
    private int mConferenceId;
    private int mPin;
    /**
     * Not set by the constructor, so it is 0 until setHandle is called.
     */
    private int mHandle;
    private String mUsername;
    private String mPassword;
    private VccsConference.ConferenceDetails mDetails;
    /**
     * Both flags start false and change only through their setters, which return nothing and so
     * cannot be chained.
     */
    private boolean mUnsubscribed;
    private boolean mCalled;

    public SimpleVccsConference(@NonNull String webSocketURL,
                                @NonNull String serverName,
                                @IntRange(from = 0) int portNumber,
                                @NonNull String groupName,
                                @Nullable String sharedCode,
                                @Nullable String bridgeSip,
                                @Nullable String visualLobbyBridge,
                                @IntRange(from = 0) int conferenceId,
                                @IntRange(from = 0) int pin,
                                @NonNull String username,
                                @NonNull String password) {

        mWebSocketURL = webSocketURL;
        mServerName = serverName;
        mPortNumber = portNumber;
        mGroupName = groupName;
        // sharedCode is kept as the subscription code, and visualLobbyBridge as the lobby SIP
        // address.
        mSubscriptionCode = sharedCode;
        mBridgeSip = bridgeSip;
        mLobbySip = visualLobbyBridge;
        mConferenceId = conferenceId;
        mPin = pin;
        mUsername = username;
        mPassword = password;
    }

    public void setCalled(boolean called) {
        this.mCalled = called;
    }

    public boolean isCalled() {
        return mCalled;
    }

    public void setUnsubscribed(boolean unsubscribed) {
        this.mUnsubscribed = unsubscribed;
    }

    public boolean isUnsubscribed() {
        return mUnsubscribed;
    }

    @Nullable
    public VccsConference.ConferenceDetails getDetails() {
        return mDetails;
    }

    public void setDetails(@NonNull VccsConference.ConferenceDetails details) {
        this.mDetails = details;
    }

    @Nullable
    public String getLobbySip() {
        return mLobbySip;
    }

    /**
     * Returns this so that setters can be chained, for example setLobbySip(a).setPin(1234).
     */
    public SimpleVccsConference setLobbySip(@Nullable String lobbySip) {
        this.mLobbySip = lobbySip;
        return this;
    }

    @NonNull
    public String getGroupName() {
        return mGroupName;
    }

    public SimpleVccsConference setGroupName(@NonNull String groupName) {
        this.mGroupName = groupName;
        return this;
    }

    @Nullable
    public String getBridgeSip() {
        return mBridgeSip;
    }

    public SimpleVccsConference setBridgeSip(@Nullable String bridgeSip) {
        mBridgeSip = bridgeSip;
        return this;
    }

    @NonNull
    public String getServerName() {
        return mServerName;
    }

    public SimpleVccsConference setServerName(@NonNull String serverName) {
        mServerName = serverName;
        return this;
    }

    @NonNull
    public String getWebSocketURL() {
        return mWebSocketURL;
    }

    public SimpleVccsConference setWebSocketURL(@NonNull String webSocketURL) {
        mWebSocketURL = webSocketURL;
        return this;
    }

    @Nullable
    public String getSubscriptionCode() {
        return mSubscriptionCode;
    }

    public SimpleVccsConference setSubscriptionCode(@Nullable String subscriptionCode) {
        mSubscriptionCode = subscriptionCode;
        return this;
    }

    @IntRange(from = 0)
    public int getPin() {
        return mPin;
    }

    public SimpleVccsConference setPin(@IntRange(from = 0) int pin) {
        mPin = pin;
        return this;
    }

    @IntRange(from = 0)
    public int getPortNumber() {
        return mPortNumber;
    }

    public SimpleVccsConference setPortNumber(@IntRange(from = 0) int portNumber) {
        mPortNumber = portNumber;
        return this;
    }

    @IntRange(from = 0)
    public int getId() {
        return mConferenceId;
    }

    public SimpleVccsConference setId(@IntRange(from = 0) int conferenceId) {
        mConferenceId = conferenceId;
        return this;
    }

    @IntRange(from = 0)
    public int getHandle() {
        return mHandle;
    }

    public SimpleVccsConference setHandle(@IntRange(from = 0) int handle) {
        mHandle = handle;
        return this;
    }

    @NonNull
    public String getUsername() {
        return mUsername;
    }

    public SimpleVccsConference setUsername(@NonNull String username) {
        mUsername = username;
        return this;
    }

    @NonNull
    public String getPassword() {
        return mPassword;
    }

    public SimpleVccsConference setPassword(@NonNull String password) {
        this.mPassword = password;
        return this;
    }

    @Override
    public String toString() {
        // Each %s takes one field in order; a null lobby SIP, bridge SIP or subscription code
        // prints as "null", and the ints print in decimal. The password, details and both flags
        // are left out.
        final String placeholder = "VCCS Conference [%s | Lobby SIP: %s, Group: %s, Bridge SIP: %s, Server: %s, WebSocket: %s, Subscription Code: %s, Pin: %s, Port: %s, Conference ID: %s, Username: %s]";
        return String.format(placeholder, mHandle, mLobbySip, mGroupName, mBridgeSip, mServerName, mWebSocketURL, mSubscriptionCode, mPin, mPortNumber, mConferenceId, mUsername);
    }

    @Override
    public int hashCode() {
        // The hash follows every field printed by toString, so conferences with the same printed
        // fields hash alike, and changing any of them, handle included, changes the hash; those
        // fields must not change while the object is a key in a hash-based collection. The
        // password, details and flags do not affect it.
        return toString().hashCode();
    }

}
