/*
 * Links each NAT traversal strategy to an app-wide ESetting that stores a map from
 * ENatTravStrategyElem to Boolean. The map gives the on/off value each strategy wants for the
 * matching account settings. applyStrategy copies these values into an account. isMatchingStrategy
 * and determineStrategy compare an account's current values against each strategy's map.
 */
package com.lanvino.common.controller.settings;

import java.util.EnumSet;
import java.util.Map;

/**
 * Represents settings values that have to be applied on particular settings of an account in order to set specific NAT strategy variant.
 */
public enum ENatTravStrategy
{
    Application(ESetting.NatTravStrategyApp),
    Server(ESetting.NatTravStrategyServer),
    Custom(ESetting.NatTravStrategyCustom),
    Tsm(ESetting.NatTravStrategyTsm);
    
    private ESetting mValuesSetting;
    
    ENatTravStrategy(ESetting valuesSetting)
    {
        mValuesSetting = valuesSetting;
    }
    
    /**
     * A strategy matches when every entry in its map equals the account's boolean for that
     * element's setting. Elements absent from the map are not compared, so an empty map matches
     * any account.
     */
    public boolean isMatchingStrategy(ISettings<EAccSetting> account, ISettingsReader<ESetting> settings)
    {        
        Map<ENatTravStrategyElem, Boolean> values = settings.<ENatTravStrategyElem, Boolean> getMap(mValuesSetting, ENatTravStrategyElem.class,
                Boolean.class);
        for (Map.Entry<ENatTravStrategyElem, Boolean> entry : values.entrySet())
        {
            // Unboxing the stored Boolean means a null value in the map throws
            // NullPointerException here.
            boolean strategyValue = entry.getValue().booleanValue();
            boolean settingsValue = account.getBool(entry.getKey().getSetting());
            if (strategyValue != settingsValue)
            {
                return false;
            }
        }
        return true;        
    }
    
    public void applyStrategy(ISettings<EAccSetting> account, ISettings<ESetting> settings)
    {
        // Only the elements present in the strategy's map are written, and account settings
        // outside the map keep their current values.
        Map<ENatTravStrategyElem, Boolean> values = settings.<ENatTravStrategyElem, Boolean> getMap(mValuesSetting, ENatTravStrategyElem.class,
                Boolean.class);
        for (Map.Entry<ENatTravStrategyElem, Boolean> entry : values.entrySet())
        {
            boolean strategyValue = entry.getValue().booleanValue();
            account.set(entry.getKey().getSetting(), Boolean.valueOf(strategyValue));
        }
    }
    
    /**
     * Unlike the built-in valueOf, case is ignored, so "server" returns Server; null or an unknown
     * name throws IllegalArgumentException.
     */
    public static ENatTravStrategy valueOfIgnoreCase(String name)
    {
        if (name == null)
            throw new IllegalArgumentException();
        
        for (ENatTravStrategy value : values())        
        {
            if (value.name().equalsIgnoreCase(name))
            {
                return value;
            }
        }
        throw new IllegalArgumentException();
    }
    
    /**
     * Several strategies can match at once, for example when their maps agree on every element
     * they list. The result can also be empty if none match.
     */
    public static EnumSet<ENatTravStrategy> determineStrategy(ISettings<EAccSetting> account, ISettingsReader<ESetting> settings)
    {
        EnumSet<ENatTravStrategy> result = EnumSet.noneOf(ENatTravStrategy.class);
        for (ENatTravStrategy strategy : values())
        {            
            if (strategy.isMatchingStrategy(account, settings))
            {
                result.add(strategy);
            }
        }        
        return result;
    }
}
