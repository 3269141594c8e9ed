// Stand-in for the Rendator SDK's hardware video decoder probe: asks Android's codec list whether a
// hardware (not software) decoder exists for the format.
package com.rendator;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public final class MediaCodecVideoDecoder {

    private MediaCodecVideoDecoder() {
    }

    public static boolean isH264HwSupported() {
        return hasHardwareCodec("video/avc");
    }

    public static boolean isVp8HwSupported() {
        return hasHardwareCodec("video/x-vnd.on2.vp8");
    }

    private static boolean hasHardwareCodec(String mime) {
        final MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        for (MediaCodecInfo info : infos) {
            if (info.isEncoder()) {
                continue;
            }
            final String name = info.getName().toLowerCase(java.util.Locale.US);
            if (name.startsWith("omx.google.") || name.startsWith("c2.android.")) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    return true;
                }
            }
        }
        return false;
    }
}
