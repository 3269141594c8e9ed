// Stand-in for the Rendator SDK: the phone's media stack settings.
package com.rendator.sdk;

import com.rendator.sdk.pb.Media;

/**
 * Obtained through the phone's getModule with a builder, it forwards each settings call with the
 * phone's handle to SipSdk.call under "Phone".
 */
public class MediaManager extends ApiModule {

    private final SipPhone mPhone;

    private MediaManager(SipPhone phone) {
        mPhone = phone;
    }

    public static MediaManager get(final SipPhone phone) {
        return (MediaManager) phone.getModule(MediaManager.class, new ModuleBuilder<MediaManager>() {
            @Override
            public MediaManager build() {
                return new MediaManager(phone);
            }
        });
    }

    /** The settings the media stack was initialised with, or null before initializeMediaStack. */
    public Media.MediaStackSettings getSettings() {
        final Object nano = SipSdk.call("Phone", "mediaSettings", mPhone.handle());
        return nano == null ? null : new Media.MediaStackSettings((com.rendator.sdk.pb.nano.Media.MediaStackSettings) nano);
    }

    public void initializeMediaStack(Media.MediaStackSettings settings) {
        SipSdk.call("Phone", "initMedia", mPhone.handle(), settings.getNano());
    }

    public void updateMediaSettings(Media.MediaStackSettings settings) {
        SipSdk.call("Phone", "updateMedia", mPhone.handle(), settings.getNano());
    }

    public void setMoHEnabled(boolean enabled) {
        SipSdk.call("Phone", "moh", mPhone.handle(), enabled);
    }
}
