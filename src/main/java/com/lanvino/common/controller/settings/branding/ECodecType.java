/*
 * Ties each codec to its media type and to the settings that switch it on for cellular and Wi-Fi
 * calls. The static helpers all go through getCodecType, which scans the constants in declaration
 * order and compares settings by identity, so a setting that belongs to no codec yields null or
 * false rather than an error.
 */
package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.ESetting;

/**
 * Audio and video codecs, each with the settings that enable it on cellular data and on Wi-Fi.
 * Video codecs use one setting for both networks.
 */
public enum ECodecType {
    /**
     * Audio codecs carry two distinct settings, so isCell and isWifi can tell which network a
     * setting controls.
     */
    G711u(EMediaType.Audio, ESetting.G711uCell, ESetting.G711uWifi),
    G711a(EMediaType.Audio, ESetting.G711aCell, ESetting.G711aWifi),
    G722(EMediaType.Audio, ESetting.G722Cell, ESetting.G722Wifi),
    G729(EMediaType.Audio, ESetting.G729Cell, ESetting.G729Wifi),
    GSM(EMediaType.Audio, ESetting.GSMCell, ESetting.GSMWifi),
    ILBC(EMediaType.Audio, ESetting.ILBCCell, ESetting.ILBCWifi),
    AMRWB(EMediaType.Audio, ESetting.AMRWBCell, ESetting.AMRWBWifi),
    OPUSFB(EMediaType.Audio, ESetting.OPUSFBCell, ESetting.OPUSFBWifi),
    SILKNB(EMediaType.Audio, ESetting.SILKNBCell, ESetting.SILKNBWifi),
    SILKWB(EMediaType.Audio, ESetting.SILKWBCell, ESetting.SILKWBWifi),
    SILKHD(EMediaType.Audio, ESetting.SILKHDCell, ESetting.SILKHDWifi),
    SPEEXNB(EMediaType.Audio, ESetting.SPEEXNBCell, ESetting.SPEEXNBWifi),
    SPEEXWB(EMediaType.Audio, ESetting.SPEEXWBCell, ESetting.SPEEXWBWifi),
    /**
     * Passing the same setting twice makes the cell and Wi-Fi settings equal; isCell and isWifi
     * rely on that equality to report false for video.
     */
    H264(EMediaType.Video, ESetting.H264, ESetting.H264),
    VP8(EMediaType.Video, ESetting.VP8, ESetting.VP8);

    private final EMediaType mMediaType;
    private final ESetting mCellSetting;
    private final ESetting mWifiSetting;

    ECodecType(EMediaType mediaType, ESetting cellSetting, ESetting wifiSetting) {
        mMediaType = mediaType;
        mCellSetting = cellSetting;
        mWifiSetting = wifiSetting;
    }

    public EMediaType getMediaType() {
        return mMediaType;
    }

    public ESetting getCellSetting() {
        return mCellSetting;
    }

    public ESetting getWifiSetting() {
        return mWifiSetting;
    }

    /**
     * The codec a codec setting enables, or null for any other setting.
     */
    public static ECodecType getCodecType(ESetting setting) {
        // The first match wins, so a setting listed by two codecs would resolve to the earlier
        // constant.
        for (ECodecType type : values()) {
            if (type.mCellSetting == setting || type.mWifiSetting == setting)
                return type;
        }
        return null;
    }

    public static boolean isCodecSetting(ESetting setting) {
        return getCodecType(setting) != null;
    }

    public static boolean isAudio(ESetting setting) {
        ECodecType type = getCodecType(setting);
        return type != null && type.mMediaType == EMediaType.Audio;
    }

    public static boolean isVideo(ESetting setting) {
        ECodecType type = getCodecType(setting);
        return type != null && type.mMediaType == EMediaType.Video;
    }

    /**
     * True for the cellular setting of an audio codec (video codecs have a shared setting).
     */
    public static boolean isCell(ESetting setting) {
        ECodecType type = getCodecType(setting);
        // Example: G722Cell gives G722, whose cell setting matches and differs from G722Wifi, so
        // the result is true; H264 gives H264, whose cell and Wi-Fi settings are the same, so the
        // result is false.
        return type != null && type.mCellSetting == setting && type.mCellSetting != type.mWifiSetting;
    }

    public static boolean isWifi(ESetting setting) {
        ECodecType type = getCodecType(setting);
        // Mirror of isCell: G722Wifi gives true, VP8 gives false.
        return type != null && type.mWifiSetting == setting && type.mCellSetting != type.mWifiSetting;
    }
}
