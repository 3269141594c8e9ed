package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.branding.EAccountType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the hard-coded default values of ESetting and EAccSetting that are not plain literals.
 * Map keys are given as enum constant names: the setting enums are still being initialized when
 * these run, so the key enums (which refer back to the settings) must not be loaded here. The
 * names are turned into constants when the default is assigned to a setting value.
 */
final class SettingDefaults {

    /**
     * Marks a default of null (for example an empty account slot).
     */
    static final Object NULL = new Object();

    static final Set<EAccountType> SIP = Collections.unmodifiableSet(EnumSet.of(EAccountType.Sip));
    static final Set<EAccountType> XMPP = Collections.unmodifiableSet(EnumSet.of(EAccountType.Xmpp));
    static final Set<EAccountType> SIP_AND_XMPP = Collections.unmodifiableSet(EnumSet.of(EAccountType.Sip, EAccountType.Xmpp));

    private SettingDefaults() {
    }

    static Map<String, Object> emptyMap() {
        return new LinkedHashMap<String, Object>();
    }

    static List<String> list(String... items) {
        return new ArrayList<String>(Arrays.asList(items));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2)
            result.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return result;
    }

    /**
     * Larger numbers are preferred.
     */
    static Map<String, Object> audioCodecPriorities() {
        return map("OPUSFB", 900, "G722", 850, "SILKWB", 800, "AMRWB", 750, "SILKHD", 700, "G711u", 650,
                "G711a", 600, "ILBC", 550, "G729", 500, "SILKNB", 450, "SPEEXWB", 400, "SPEEXNB", 350, "GSM", 300);
    }

    static Map<String, Object> videoCodecPriorities() {
        return map("H264", 900, "VP8", 800);
    }

    /**
     * Dynamic RTP payload types of the codecs that have no static one.
     */
    static Map<String, Object> codecPayloadTypes() {
        return map("OPUSFB", 120, "SILKWB", 116, "SILKNB", 117, "SILKHD", 118, "AMRWB", 119, "ILBC", 97,
                "SPEEXNB", 98, "SPEEXWB", 99, "H264", 125, "VP8", 100);
    }

    /**
     * Account NAT traversal elements of the Application (client side STUN) or Server strategy.
     */
    static Map<String, Object> natTravStrategy(boolean application) {
        return map("RPortW", true, "RPortM", true, "ConnReuseW", true, "ConnReuseM", true,
                "StunSipW", false, "StunSipM", false, "DnsSrv", true,
                "StunW", application, "StunM", application, "IceW", false, "IceM", false,
                "TurnW", false, "TurnM", false, "Tsm", false);
    }

    static Map<String, Object> natTravStrategyTsm() {
        return map("RPortW", true, "RPortM", true, "ConnReuseW", true, "ConnReuseM", true,
                "StunSipW", false, "StunSipM", false, "DnsSrv", true,
                "StunW", false, "StunM", false, "IceW", false, "IceM", false,
                "TurnW", false, "TurnM", false, "Tsm", true);
    }

    /**
     * Global traversal elements of the Application or Server strategy.
     */
    static Map<String, Object> travStrategy(boolean application) {
        return map("Dns", true, "Stun", application, "Stun3G", application, "Ice", false, "Ice3G", false);
    }
}
