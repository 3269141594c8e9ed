/*
 * Binds each NAT traversal element to the boolean global setting that stores it, and offers bulk
 * views of those settings for code that reads or saves the whole strategy at once.
 */
package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Elements of the global NAT traversal strategy, each stored in its own global setting.
 */
public enum ETravStrategyElem {
    Dns(ESetting.DnsSrv),
    Stun(ESetting.UseStun),
    Stun3G(ESetting.UseStun3G),
    Ice(ESetting.UseIce),
    Ice3G(ESetting.UseIce3G);

    private final ESetting mSetting;

    ETravStrategyElem(ESetting setting) {
        mSetting = setting;
    }

    public ESetting getSetting() {
        return mSetting;
    }

    public static ESetting[] getAllSettings() {
        // Array positions follow declaration order: index 0 holds DnsSrv and index 4 holds
        // UseIce3G.
        ETravStrategyElem[] values = values();
        ESetting[] result = new ESetting[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = values[i].mSetting;
        return result;
    }

    public static Set<ESetting> getAllSettingsSet() {
        // The set iterates in ESetting order, not in this enum's order.
        EnumSet<ESetting> result = EnumSet.noneOf(ESetting.class);
        for (ETravStrategyElem value : values())
            result.add(value.mSetting);
        return result;
    }

    /**
     * The current value of every element.
     */
    public static Map<ETravStrategyElem, Boolean> getValuesMap(ISettingsReader<ESetting> settings) {
        // Has one entry per element, each read with getBool at call time, so the map is a
        // snapshot.
        EnumMap<ETravStrategyElem, Boolean> result = new EnumMap<ETravStrategyElem, Boolean>(ETravStrategyElem.class);
        for (ETravStrategyElem value : values())
            result.put(value, settings.getBool(value.mSetting));
        return result;
    }
}
