package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsReader;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Global NAT traversal strategies. Each names the setting that holds its element values; Custom
 * uses the values the user picked (TravStrategyUser).
 */
public enum ETravStrategy {
    Application(ESetting.TravStrategyApp),
    Server(ESetting.TravStrategyServer),
    Tsm(ESetting.TravStrategyTsm),
    Custom(ESetting.TravStrategyUser);

    private final ESetting mValuesSetting;

    ETravStrategy(ESetting valuesSetting) {
        mValuesSetting = valuesSetting;
    }

    /**
     * True when every element listed for the strategy has the listed value.
     */
    public boolean isMatchingStrategy(ISettingsReader<ESetting> settings) {
        Map<ETravStrategyElem, Boolean> values = settings.<ETravStrategyElem, Boolean>getMap(mValuesSetting, ETravStrategyElem.class, Boolean.class);
        if (values == null)
            return true;
        for (Map.Entry<ETravStrategyElem, Boolean> entry : values.entrySet()) {
            if (settings.getBool(entry.getKey().getSetting()) != entry.getValue().booleanValue())
                return false;
        }
        return true;
    }

    /**
     * Sets every element listed for the strategy.
     */
    public void applyStrategy(ISettings<ESetting> settings) {
        Map<ETravStrategyElem, Boolean> values = settings.<ETravStrategyElem, Boolean>getMap(mValuesSetting, ETravStrategyElem.class, Boolean.class);
        if (values == null)
            return;
        for (Map.Entry<ETravStrategyElem, Boolean> entry : values.entrySet())
            settings.set(entry.getKey().getSetting(), entry.getValue());
    }

    /**
     * All strategies whose element values match the current settings.
     */
    public static Set<ETravStrategy> determineStrategy(ISettingsReader<ESetting> settings) {
        EnumSet<ETravStrategy> result = EnumSet.noneOf(ETravStrategy.class);
        for (ETravStrategy strategy : values()) {
            if (strategy.isMatchingStrategy(settings))
                result.add(strategy);
        }
        return result;
    }
}
