/*
 * Lists the account-level boolean settings that make up a NAT traversal strategy, mostly as
 * separate Wifi and Mobile pairs. ENatTravStrategy uses each element's getSetting to read or write
 * the account value. The static helpers return all 14 settings as an array or set, or take a
 * snapshot of their current values.
 */
package com.lanvino.common.controller.settings;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public enum ENatTravStrategyElem {
    RPortW(EAccSetting.RPortWifi),
    RPortM(EAccSetting.RPortMobile),
    ConnReuseW(EAccSetting.ConnectionReuseWifi),
    ConnReuseM(EAccSetting.ConnectionReuseMobile),
    StunSipW(EAccSetting.UseStunSipWifi),
    StunSipM(EAccSetting.UseStunSipMobile),
    DnsSrv(EAccSetting.UseDnsSrv),
    StunW(EAccSetting.UseStunWifi),
    StunM(EAccSetting.UseStunMobile),
    IceW(EAccSetting.UseIceWifi),
    IceM(EAccSetting.UseIceMobile),
    TurnW(EAccSetting.UseTurnWifi),
    TurnM(EAccSetting.UseTurnMobile),
    Tsm(EAccSetting.UseTsmAcc);
    
    private EAccSetting mSetting;
    
    ENatTravStrategyElem(EAccSetting setting)
    {
        mSetting = setting;
    }
    
    public EAccSetting getSetting()
    {
        return mSetting;
    }
    
    /**
     * Matches constant names such as "IceW" regardless of case; null or an unknown name throws
     * IllegalArgumentException.
     */
    public static ENatTravStrategyElem valueOfIgnoreCase(String name)
    {
        if (name == null)
            throw new IllegalArgumentException();
        
        for (ENatTravStrategyElem value : values())
        {
            if (value.name().equalsIgnoreCase(name))
            {
                return value;
            }
        }
        throw new IllegalArgumentException();
    }
    
    /**
     * The array follows declaration order, so index i holds the setting of values()[i].
     */
    public static EAccSetting[] getAllSettings()
    {
        ENatTravStrategyElem[] values = values();
        EAccSetting[] result = new EAccSetting[values.length];
        for (int i = 0; i < values.length; i++)
        {
            result[i] = values[i].getSetting();
        }
        return result;
    }
    
    /**
     * An EnumSet orders the settings by EAccSetting's own ordering, not by this enum's order, and
     * would collapse any repeated setting.
     */
    public static Set<EAccSetting> getAllSettingsSet()
    {
        EAccSetting[] settings = getAllSettings();
        EnumSet<EAccSetting> settingsSet = EnumSet.noneOf(EAccSetting.class);
        for (EAccSetting setting : settings)
        {
            settingsSet.add(setting);
        }
        return settingsSet;
    }
    
    /**
     * The result has one entry per element, read from the given account, and has the same key and
     * value types as the map ENatTravStrategy reads from its strategy setting.
     */
    public static Map<ENatTravStrategyElem, Boolean> getValuesMap(ISettings<EAccSetting> settings)
    {
        EnumMap<ENatTravStrategyElem, Boolean> result = new EnumMap<ENatTravStrategyElem, Boolean>(ENatTravStrategyElem.class);
        for (ENatTravStrategyElem value : values())
        {
            result.put(value, settings.getBool(value.getSetting()));
        }
        return result;
    }
}
