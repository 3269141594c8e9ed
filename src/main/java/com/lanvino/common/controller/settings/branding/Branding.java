package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.types.SettingValue;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The brand's defaults as read from the branding file: setting values that differ from the
 * hard-coded ones (some of them forced over stored values), GUI key visibilities and account
 * templates. As a settings reader it answers with the branding value or else the hard-coded
 * default.
 */
public class Branding implements ISettingsReader<ESetting> {

    private final EnumMap<ESetting, SettingValue> mSettings = new EnumMap<ESetting, SettingValue>(ESetting.class);
    private final EnumSet<ESetting> mForcedSettings = EnumSet.noneOf(ESetting.class);
    private final HashMap<String, EGuiVisibility> mGuiVisibilities = new HashMap<String, EGuiVisibility>();
    private final ArrayList<AccTemplate> mAccountTemplates = new ArrayList<AccTemplate>();
    private IGuiKeyMap mGuiKeyMap;

    public Branding() {
    }

    // ------------------------------------------------------------------ settings

    public boolean containsSetting(ESetting setting) {
        return mSettings.containsKey(setting);
    }

    /**
     * Replaces the branding value of a setting (a later branding layer overrides an earlier one).
     */
    public void setSettingValue(ESetting setting, SettingValue value, boolean forced) {
        mSettings.put(setting, value);
        if (forced)
            mForcedSettings.add(setting);
        else
            mForcedSettings.remove(setting);
    }

    /**
     * Settings whose branding value replaces the stored value on every start.
     */
    public Set<ESetting> getForcedSettings() {
        return mForcedSettings;
    }

    /**
     * The branding value, or the hard-coded default when the branding does not set the setting.
     */
    @Override
    public SettingValue getSettingValue(ESetting setting) {
        SettingValue value = mSettings.get(setting);
        if (value == null) {
            value = setting.getType().getInstance();
            value.assign(setting.getHardcodedDefaultValue());
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private <T> T get(ESetting setting, Type... types) {
        return (T) getSettingValue(setting).convert(null, types);
    }

    @Override public String getStr(ESetting setting) { return get(setting, String.class); }
    @Override public int getInt(ESetting setting) { return (Integer) get(setting, Integer.class); }
    @Override public long getLong(ESetting setting) { return (Long) get(setting, Long.class); }
    @Override public float getFloat(ESetting setting) { return (Float) get(setting, Float.class); }
    @Override public boolean getBool(ESetting setting) { return (Boolean) get(setting, Boolean.class); }
    @Override public Variant getVar(ESetting setting) { return get(setting, Variant.class); }
    @Override public Variant getVar(ESetting setting, Variant variant) { return (Variant) getSettingValue(setting).convert(variant); }
    @Override public <T extends Enum<?>> T getEnum(ESetting setting, Type enumType) { return get(setting, enumType); }
    @Override public <T> T[] getArray(ESetting setting, Type arrayType) { return get(setting, arrayType); }
    @SuppressWarnings("unchecked")
    @Override public <T> T[] getArray(ESetting setting, T[] array) { return (T[]) getSettingValue(setting).convert(array); }
    @Override public <T> List<T> getList(ESetting setting, Type listElementType) { return get(setting, List.class, listElementType); }
    @SuppressWarnings("unchecked")
    @Override public <T> List<T> getList(ESetting setting, List<T> list) { return (List<T>) getSettingValue(setting).convert(list); }
    @Override public <K, V> Map<K, V> getMap(ESetting setting, Type keyType, Type valueType) { return get(setting, Map.class, keyType, valueType); }
    @SuppressWarnings("unchecked")
    @Override public <K, V> Map<K, V> getMap(ESetting setting, Map<K, V> map) { return (Map<K, V>) getSettingValue(setting).convert(map); }

    // ------------------------------------------------------------------ GUI visibilities

    public void setGuiVisibility(String guiKeyName, EGuiVisibility visibility) {
        mGuiVisibilities.put(guiKeyName, visibility);
    }

    /**
     * Visibilities by GUI key name (a live map).
     */
    public Map<String, EGuiVisibility> getGuiVisibilities() {
        return mGuiVisibilities;
    }

    /**
     * Null when the branding says nothing about the key.
     */
    public EGuiVisibility getGuiVisibility(IGuiKey guiKey) {
        return guiKey == null ? null : mGuiVisibilities.get(guiKey.getName());
    }

    /**
     * The keys the branding has a visibility for (needs the GUI key map).
     */
    public IGuiKey[] getGuiKeys() {
        ArrayList<IGuiKey> keys = new ArrayList<IGuiKey>();
        if (mGuiKeyMap != null) {
            for (String name : mGuiVisibilities.keySet()) {
                IGuiKey key = mGuiKeyMap.getGuiKeyByName(name);
                if (key != null)
                    keys.add(key);
            }
        }
        return keys.toArray(new IGuiKey[keys.size()]);
    }

    public void setGuiKeyMap(IGuiKeyMap guiKeyMap) {
        mGuiKeyMap = guiKeyMap;
    }

    public IGuiKeyMap getGuiKeyMap() {
        return mGuiKeyMap;
    }

    // ------------------------------------------------------------------ account templates

    /**
     * A template with the same name, account type and template type as an existing one replaces it.
     */
    public void addAccountTemplate(AccTemplate template) {
        for (int i = 0; i < mAccountTemplates.size(); i++) {
            AccTemplate t = mAccountTemplates.get(i);
            if (t.getName().equals(template.getName()) && t.getAccountType() == template.getAccountType()
                    && t.getTemplateType() == template.getTemplateType()) {
                mAccountTemplates.set(i, template);
                return;
            }
        }
        mAccountTemplates.add(template);
    }

    public boolean removeAccountTemplate(AccTemplate template) {
        return mAccountTemplates.remove(template);
    }

    public ArrayList<AccTemplate> getAccountTemplates() {
        return mAccountTemplates;
    }

    /**
     * Templates of the account type and template type (either may be null for any), in branding
     * order.
     */
    public ArrayList<AccTemplate> getAccountTemplates(EAccountType accType, EAccTemplateType templateType) {
        ArrayList<AccTemplate> result = new ArrayList<AccTemplate>();
        for (AccTemplate t : mAccountTemplates) {
            if ((accType == null || t.getAccountType() == accType) && (templateType == null || t.getTemplateType() == templateType))
                result.add(t);
        }
        return result;
    }

    /**
     * The generic template of the account type; when the branding has none, a bare one built from
     * the hard-coded defaults is added.
     */
    public AccTemplate getGenericTemplate(EAccountType accType) {
        List<AccTemplate> templates = getAccountTemplates(accType, EAccTemplateType.Generic);
        if (!templates.isEmpty())
            return templates.get(0);
        AccTemplate template = new AccTemplate(accType, EAccTemplateType.Generic, accType.name());
        template.initGuiKeyMap(mGuiKeyMap);
        mAccountTemplates.add(template);
        return template;
    }
}
