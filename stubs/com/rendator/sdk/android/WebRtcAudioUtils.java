// Stand-in for the Rendator SDK: audio capability checks of the media stack.
package com.rendator.sdk.android;

import android.os.Build;

import java.util.Arrays;
import java.util.List;

public final class WebRtcAudioUtils {

    /** Device models whose OpenSL ES output the stand-in's media stack does not use (none so far). */
    private static final List<String> OPENSL_ES_BLACKLIST = Arrays.asList(new String[0]);

    private WebRtcAudioUtils() {
    }

    public static boolean deviceIsBlacklistedForOpenSLESUsage() {
        return OPENSL_ES_BLACKLIST.contains(Build.MODEL);
    }
}
