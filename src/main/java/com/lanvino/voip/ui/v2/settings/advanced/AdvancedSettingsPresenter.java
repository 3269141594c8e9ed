/*
 * Presenter for the advanced settings screen that reads and writes each preference straight
 * through the settings controller. Each preference key's tag is used as the ESetting key.
 * getPreferenceVisibility starts from the base visibility and hides or locks entries based on
 * other settings, the phone state, app features and whether a SIM card is present. getOrder and
 * setOrder translate between codec priority maps and on-screen preference order by negating the
 * numbers. Setting writes happen in the update methods, so prepareData and saveData have no work.
 */
package com.lanvino.voip.ui.v2.settings.advanced;

import android.text.TextUtils;
import android.util.Pair;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.v2.settings.AbstractPreferencePresenter;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AdvancedSettingsPresenter extends AbstractPreferencePresenter {
    private static final String TAG = AdvancedSettingsPresenter.class.getSimpleName();

    private final static String MAX_LOG_HACK = "4848484848";
    /**
     * Holds the settings that getPreferenceVisibility reads to hide entries, returned to the base
     * presenter through getSettingsThatInfluenceVisibilities.
     */
    private Set<Object> mSettingsThatInfluenceVisibilities = new HashSet<>();

    public AdvancedSettingsPresenter() {
        mSettingsThatInfluenceVisibilities.add(ESetting.EchoCancellation);
        mSettingsThatInfluenceVisibilities.add(ESetting.NoiseReduction);
        mSettingsThatInfluenceVisibilities.add(ESetting.AutoGainControl);
        mSettingsThatInfluenceVisibilities.add(ESetting.ForceSoftwareAGC);
        mSettingsThatInfluenceVisibilities.add(ESetting.Qos);
    }

    @Override
    protected Set<Object> getSettingsThatInfluenceVisibilities(){
        return mSettingsThatInfluenceVisibilities;
    }

    @Override
    protected Map<IGuiKey, EGuiVisibility> getVisibilities() {
        return mControllers.settings.getGuiVisibilities();
    }

    @Override
    protected EGuiVisibility getPreferenceVisibility(IGuiKey preference) {
        // Starts from the base visibility, and the cases below can only hide an entry or make it
        // read-only.
        EGuiVisibility vis = super.getPreferenceVisibility(preference);
        IPhoneCtrlEvents.EPhoneState state;
        switch (preference.getId()) {
            // hidden in case when required setting is not enabled
            case R.string.QosAudioDscpValue_PrefKey:
            case R.string.QosRtpDscpValue_PrefKey:
            case R.string.QosSipDscpValue_PrefKey:
            case R.string.QosVideoDscpValue_PrefKey:
                // With QoS off, the DSCP values are hidden whatever the base said; with QoS on,
                // they become read-only outside the idle phone state unless already hidden.
                if (!Controllers.get().settings.getBool(ESetting.Qos)) {
                    vis = EGuiVisibility.Hidden;
                } else {
                    state = Controllers.get().phone.getPhoneState();
                    if (state != IPhoneCtrlEvents.EPhoneState.eIdle && vis != EGuiVisibility.Hidden) {
                        vis = EGuiVisibility.Readonly;
                    }
                }
                break;
            // QoS, like the audio track option below, can be viewed but not changed outside the
            // idle phone state, for example during a call.
            case R.string.Qos_PrefKey:
                state = Controllers.get().phone.getPhoneState();
                if (state != IPhoneCtrlEvents.EPhoneState.eIdle && vis != EGuiVisibility.Hidden) {
                    vis = EGuiVisibility.Readonly;
                }
                break;
            // configured on runtime state
            case R.string.ForceAudioTrackApi_PrefKey:
                state = Controllers.get().phone.getPhoneState();
                if (state != IPhoneCtrlEvents.EPhoneState.eIdle && vis != EGuiVisibility.Hidden) {
                    vis = EGuiVisibility.Readonly;
                }
                break;
            case R.string.ForceSoftwareAEC_PrefKey:
                if (!Controllers.get().settings.getBool(ESetting.EchoCancellation)) {
                    vis = EGuiVisibility.Hidden;
                }
                break;
            case R.string.ForceSoftwareAGC_PrefKey:
                if (!Controllers.get().settings.getBool(ESetting.AutoGainControl)) {
                    vis = EGuiVisibility.Hidden;
                }
                break;
            case R.string.ForceSoftwareNS_PrefKey:
                if (!Controllers.get().settings.getBool(ESetting.NoiseReduction)) {
                    vis = EGuiVisibility.Hidden;
                }
                break;
            case R.string.MaxLogging_PrefKey:
                String fwdNumber = Controllers.get().settings.getStr(ESetting.ForwardToNumber);
                // MaxLogging is shown only when call forwarding is on and the forward number
                // exactly equals MAX_LOG_HACK.
                if (!Controllers.get().settings.getBool(ESetting.ForwardCalls)
                        || TextUtils.isEmpty(fwdNumber)
                        || !MAX_LOG_HACK.equals(fwdNumber)) {
                    vis = EGuiVisibility.Hidden;
                }
                break;
            case R.string.AudioGainDialog_PrefKey:
                // The gain dialog needs both automatic gain control and the forced software
                // variant to be on.
                if (!Controllers.get().settings.getBool(ESetting.AutoGainControl)
                        || !Controllers.get().settings.getBool(ESetting.ForceSoftwareAGC)) {
                    vis = EGuiVisibility.Hidden;
                }
                break;
            case R.string.VideoCodecOptionsCateg_PrefKey:
                if (!Controllers.get().settings.checkAppFeature(ESetting.FeatureVideo)) {
                    vis = EGuiVisibility.Hidden;
                }
                break;
            case R.string.CellCodecsScreen_PrefKey:
                // Cell codec settings are hidden when Utils reports no SIM card available.
                if (!Utils.isSIMcardAvailable()) {
                    vis = EGuiVisibility.Hidden;
                }
                break;
        }
        return vis;
    }

    @Override
    protected Integer getOrder(IGuiKey preference) {
        // The tag must be an ESetting or null. Non-codec settings and null tags return null, which
        // leaves their order unset.
        ESetting setting = (ESetting) preference.getTag();
        if (setting != null) {
            if (ECodecType.isVideo(setting)) {
                Map<ECodecType, Integer> priorities = Controllers.get().settings.getMap(ESetting.VideoCodecPriorities, ECodecType.class, Integer.class);
                // Priorities are negated so a higher priority sorts first. For example, codec A at
                // 20 and codec B at 10 give orders -20 and -10, so A is listed above B.
                return -priorities.get(ECodecType.getCodecType(setting));
            } else if (ECodecType.isAudio(setting)) {
                if (ECodecType.isCell(setting)) {
                    Map<ECodecType, Integer> priorities = Controllers.get().settings.getMap(ESetting.CodecPrioritiesCell, ECodecType.class, Integer.class);
                    return -priorities.get(ECodecType.getCodecType(setting));
                } else if (ECodecType.isWifi(setting)) {
                    Map<ECodecType, Integer> priorities = Controllers.get().settings.getMap(ESetting.CodecPrioritiesWifi, ECodecType.class, Integer.class);
                    return -priorities.get(ECodecType.getCodecType(setting));
                }
            }
        }
        return null;
    }

    @Override
    protected void setOrder(Pair<IGuiKey, Integer>[] values) {
        Map<ECodecType, Integer> videoCodecPriorities = null;
        Map<ECodecType, Integer> audioWifiCodecPriorities = null;
        Map<ECodecType, Integer> audioCellCodecPriorities = null;
        // Each priority map is loaded once, on the first codec of its kind, and then updated in
        // place for every matching pair.
        for (Pair<IGuiKey, Integer> pair : values) {
            ESetting setting = (ESetting) pair.first.getTag();
            if (setting != null) {
                if (ECodecType.isVideo(setting)) {
                    if (videoCodecPriorities == null) {
                        videoCodecPriorities = Controllers.get().settings.getMap(ESetting.VideoCodecPriorities, ECodecType.class, Integer.class);
                    }
                    // This undoes the negation from getOrder: an order of -30 is stored as
                    // priority 30.
                    videoCodecPriorities.put(ECodecType.getCodecType(setting), -pair.second);
                } else if (ECodecType.isAudio(setting)) {
                    if (ECodecType.isCell(setting)) {
                        if (audioCellCodecPriorities == null) {
                            audioCellCodecPriorities = Controllers.get().settings.getMap(ESetting.CodecPrioritiesCell, ECodecType.class, Integer.class);
                        }
                        audioCellCodecPriorities.put(ECodecType.getCodecType(setting), -pair.second);
                    } else if (ECodecType.isWifi(setting)) {
                        if (audioWifiCodecPriorities == null) {
                            audioWifiCodecPriorities = Controllers.get().settings.getMap(ESetting.CodecPrioritiesWifi, ECodecType.class, Integer.class);
                        }
                        audioWifiCodecPriorities.put(ECodecType.getCodecType(setting), -pair.second);
                    }
                }
            }
        }
        // Only maps that received at least one codec are written back, so screens showing one
        // codec kind leave the other lists unchanged.
        if (videoCodecPriorities != null) {
            Controllers.get().settings.set(ESetting.VideoCodecPriorities, videoCodecPriorities);
        }
        if (audioCellCodecPriorities != null) {
            Controllers.get().settings.set(ESetting.CodecPrioritiesCell, audioCellCodecPriorities);
        }
        if (audioWifiCodecPriorities != null) {
            Controllers.get().settings.set(ESetting.CodecPrioritiesWifi, audioWifiCodecPriorities);
        }
    }

    @Override
    protected String getStringValue(IGuiKey guiKey) {
        return mControllers.settings.getStr((ESetting) guiKey.getTag());
    }

    @Override
    protected boolean getBoolValue(IGuiKey guiKey) {
        return mControllers.settings.getBool((ESetting) guiKey.getTag());
    }

    @Override
    protected void prepareData() {
    }

    @Override
    protected void updateBoolValue(IGuiKey prefKey, boolean value) {
        // The value is written to the settings controller before super runs, so the base update
        // sees the stored value.
        mControllers.settings.set((ESetting) prefKey.getTag(), value);
        super.updateBoolValue(prefKey, value);
    }

    @Override
    protected void updateStringValue(IGuiKey prefKey, String value) {
        mControllers.settings.set((ESetting) prefKey.getTag(), value);
        super.updateStringValue(prefKey, value);
    }

    @Override
    protected void saveData() {
    }

    public boolean canSendLog() {
        return AndroidLog.isLoggingEnabled();
    }
}
