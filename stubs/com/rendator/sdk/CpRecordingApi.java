// Stand-in for the Rendator SDK: call recording into files.
package com.rendator.sdk;

public class CpRecordingApi extends ApiModule {

    private final SipPhone mPhone;

    private CpRecordingApi(SipPhone phone) {
        mPhone = phone;
    }

    public static CpRecordingApi get(final SipPhone phone) {
        return (CpRecordingApi) phone.getModule(CpRecordingApi.class, new ModuleBuilder<CpRecordingApi>() {
            @Override
            public CpRecordingApi build() {
                return new CpRecordingApi(phone);
            }
        });
    }

    /** A recorder that writes into the file at the path. */
    public CpRecording newRecording(String path) {
        final int handle = SipSdk.callInt("Media", "recorderNew", mPhone.handle(), path);
        final CpRecording recording = new CpRecording(handle);
        SipSdk.register(handle, recording);
        return recording;
    }

    public CpRecording getRecording(int handle) {
        final Object known = SipSdk.find(handle);
        return known instanceof CpRecording ? (CpRecording) known : null;
    }
}
