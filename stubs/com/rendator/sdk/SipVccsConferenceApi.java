// Stand-in for the Rendator SDK: VCCS conferences; each VCCS account has one conference handler.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipVccsConferenceHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SipVccsConferenceApi extends ApiModule {

    private final SipPhone mPhone;
    private final Map<Integer, SipVccsConferenceHandler> mHandlers = new HashMap<Integer, SipVccsConferenceHandler>();

    private SipVccsConferenceApi(SipPhone phone) {
        mPhone = phone;
    }

    public static SipVccsConferenceApi get(final SipPhone phone) {
        return (SipVccsConferenceApi) phone.getModule(SipVccsConferenceApi.class, new ModuleBuilder<SipVccsConferenceApi>() {
            @Override
            public SipVccsConferenceApi build() {
                return new SipVccsConferenceApi(phone);
            }
        });
    }

    synchronized List<SipVccsConferenceHandler> handlers(int account) {
        final SipVccsConferenceHandler h = mHandlers.get(account);
        return h == null ? Collections.<SipVccsConferenceHandler>emptyList() : Collections.singletonList(h);
    }

    public synchronized void addHandler(int account, SipVccsConferenceHandler handler) {
        mHandlers.put(account, handler);
    }

    public synchronized void removeHandler(int account) {
        mHandlers.remove(account);
    }

    public void Subscribe(int account, String bridgeAddress, String pin, int participantType, int capabilities) {
        SipSdk.call("Services", "vccsSubscribe", account, bridgeAddress, pin, participantType, capabilities);
    }

    public void Subscribe2(int account, String subscriptionCode, int participantType, int capabilities) {
        SipSdk.call("Services", "vccsSubscribe2", account, subscriptionCode, participantType, capabilities);
    }

    public void Unsubscribe(int account, String bridgeAddress) {
        SipSdk.call("Services", "vccsUnsubscribe", account, bridgeAddress);
    }

    public void QueryConferenceDetails(int account, int conference) {
        SipSdk.call("Services", "vccsQuery", account, conference);
    }

    public void GetXMPPAccountInfo(int account, int conference, boolean regenerate) {
        SipSdk.call("Services", "vccsXmppInfo", account, conference, regenerate);
    }

    public int MuteParticipant(int account, int conference, int participantNumber, boolean mute) {
        return SipSdk.callInt("Services", "vccsMute", account, conference, participantNumber, mute);
    }

    public int SetIsRecording(int account, int conference, int participantNumber, boolean recording) {
        return SipSdk.callInt("Services", "vccsRecord", account, conference, participantNumber, recording);
    }
}
