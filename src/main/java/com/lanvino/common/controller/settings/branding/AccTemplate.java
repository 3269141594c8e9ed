/*
 * Holds one account template as an ISettings over account settings: values written to it live in
 * an enum map, and a setting it does not hold reads as a fresh instance filled with that setting's
 * hard-coded default. Account type and template type are kept both as fields and as the Type and
 * TemplateType settings, and setValue brings the fields back in line whenever either setting is
 * written. GUI visibilities are kept by key name in separate add and edit maps and become
 * IGuiKey-keyed maps only once initGuiKeyMap has supplied a key map. Forced account settings and
 * carried global settings are separate collections that the template stores and hands out.
 */
package com.lanvino.common.controller.settings.branding;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ENatTravStrategy;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.util.Utils;

import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Template an account is created from: the account settings it defines (the others keep their
 * hard-coded defaults), the visibilities of the account screen's GUI keys when adding and when
 * editing such an account, and how it is listed (name, icon). Also used for the section headers
 * of the template list.
 */
public class AccTemplate implements ISettings<EAccSetting> {

    private String mName = "";
    private String mIconUrl = "";
    private EAccountType mAccountType = EAccountType.Sip;
    /**
     * These initial values stay in place for section headers and for a copy made from null.
     */
    private EAccTemplateType mTemplateType = EAccTemplateType.Generic;
    private boolean mAutoEnable = true;
    private boolean mSectionHeader;
    private boolean mSelectable = true;
    private IGuiKeyMap mGuiKeyMap;

    /**
     * Holds entries only for settings the template has written; each value is an instance of that
     * setting's own type, created on the first write.
     */
    private final EnumMap<EAccSetting, SettingValue> mSettings = new EnumMap<EAccSetting, SettingValue>(EAccSetting.class);
    /**
     * Settings the branding forces onto existing accounts of this template.
     */
    private final EnumSet<EAccSetting> mForcedSettings = EnumSet.noneOf(EAccSetting.class);
    /**
     * Global settings, each held in an instance of that setting's own type as built by setGlobal.
     */
    private final EnumMap<ESetting, SettingValue> mGlobalSettings = new EnumMap<ESetting, SettingValue>(ESetting.class);
    /**
     * Keyed by GUI key name, so visibilities can be stored before any key map has been set.
     */
    private final HashMap<String, EGuiVisibility> mVisibilitiesForAdd = new HashMap<String, EGuiVisibility>();
    private final HashMap<String, EGuiVisibility> mVisibilitiesForEdit = new HashMap<String, EGuiVisibility>();

    /**
     * The fields are assigned first and then written again through set, so the Type and
     * TemplateType settings hold the same values; setValue then derives the fields once more from
     * those settings. A null name is stored as an empty string.
     */
    public AccTemplate(EAccountType accountType, EAccTemplateType templateType, String name) {
        mAccountType = accountType;
        mTemplateType = templateType;
        mName = name == null ? "" : name;
        set(EAccSetting.Type, accountType);
        set(EAccSetting.TemplateType, templateType);
    }

    /**
     * Copy of another template; null gives an empty SIP template.
     */
    public AccTemplate(AccTemplate other) {
        // Returning early leaves every field at its initializer, which gives a selectable,
        // non-header Sip Generic template named with an empty string and holding no settings.
        if (other == null)
            return;
        mName = other.mName;
        mIconUrl = other.mIconUrl;
        mAccountType = other.mAccountType;
        mTemplateType = other.mTemplateType;
        mAutoEnable = other.mAutoEnable;
        mSectionHeader = other.mSectionHeader;
        mSelectable = other.mSelectable;
        // The GUI key map reference is shared by both templates rather than rebuilt.
        mGuiKeyMap = other.mGuiKeyMap;
        // Each setting value is replaced by its clone instead of being shared. Forced settings and
        // both visibility maps are copied entry by entry into this template's own collections.
        for (Map.Entry<EAccSetting, SettingValue> e : other.mSettings.entrySet())
            mSettings.put(e.getKey(), e.getValue().clone());
        mForcedSettings.addAll(other.mForcedSettings);
        for (Map.Entry<ESetting, SettingValue> e : other.mGlobalSettings.entrySet())
            mGlobalSettings.put(e.getKey(), e.getValue().clone());
        mVisibilitiesForAdd.putAll(other.mVisibilitiesForAdd);
        mVisibilitiesForEdit.putAll(other.mVisibilitiesForEdit);
    }

    /**
     * A section header of the template list, showing the given title.
     */
    public AccTemplate(String sectionTitle, boolean selectable) {
        // No Type or TemplateType entry is written here, so on a section header those settings
        // read their hard-coded defaults while the fields keep Sip and Generic.
        mName = sectionTitle;
        mSectionHeader = true;
        mSelectable = selectable;
    }

    // ------------------------------------------------------------------ description

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name == null ? "" : name;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String iconUrl) {
        mIconUrl = iconUrl == null ? "" : iconUrl;
    }

    public EAccountType getAccountType() {
        return mAccountType;
    }

    public EAccTemplateType getTemplateType() {
        return mTemplateType;
    }

    public void setTemplateType(EAccTemplateType templateType) {
        // Both the field and the TemplateType setting change; setValue then assigns the field
        // again from the converted setting.
        mTemplateType = templateType;
        set(EAccSetting.TemplateType, templateType);
    }

    /**
     * Whether an account created from the template is enabled at once.
     */
    public boolean getAutoEnable() {
        return mAutoEnable;
    }

    public void setAutoEnable(boolean autoEnable) {
        mAutoEnable = autoEnable;
    }

    /**
     * The icon named by the icon URL when it is a drawable resource name or a local file, else
     * null.
     */
    public Drawable getIcon() {
        // The lookup order is a drawable resource of that name first, then an absolute path or
        // file URL read from disk. Anything else, such as an http URL, gives null.
        if (TextUtils.isEmpty(mIconUrl))
            return null;
        Context context = Utils.getContext();
        // getIdentifier yields 0 when the app package has no drawable of that name.
        int resId = context.getResources().getIdentifier(mIconUrl, "drawable", context.getPackageName());
        if (resId != 0)
            return context.getResources().getDrawable(resId);
        if (mIconUrl.startsWith("/") || mIconUrl.startsWith("file:"))
            return Drawable.createFromPath(mIconUrl.replaceFirst("^file://", ""));
        return null;
    }

    /**
     * The title of a section header.
     */
    public String getSectionHeader() {
        // Gives null for an ordinary template, and the name for a header.
        return mSectionHeader ? mName : null;
    }

    public boolean isSectionHeader() {
        return mSectionHeader;
    }

    public boolean isSelectable() {
        // A section header is never selectable, whatever flag it was built with.
        return mSelectable && !mSectionHeader;
    }

    // ------------------------------------------------------------------ settings

    public boolean containsSetting(EAccSetting setting) {
        return mSettings.containsKey(setting);
    }

    public Set<EAccSetting> getSettings() {
        // This is the map's live key view in EAccSetting declaration order, so removing a key from
        // it removes that setting from the template.
        return mSettings.keySet();
    }

    public void setForced(EAccSetting setting) {
        mForcedSettings.add(setting);
    }

    public Set<EAccSetting> getForcedSettings() {
        // The live set is returned, so a caller adding to it changes the template.
        return mForcedSettings;
    }

    /**
     * A global setting carried by a provisioned account.
     */
    public void setGlobal(ESetting setting, SettingValue value) {
        // The value is assigned into a fresh instance of the setting's own type, which replaces
        // any earlier value for that setting.
        SettingValue v = setting.getType().getInstance();
        v.assign(value);
        mGlobalSettings.put(setting, v);
    }

    public Map<ESetting, SettingValue> getGlobalSettings() {
        // The live map is returned, so changes a caller makes to it reach the template.
        return mGlobalSettings;
    }

    /**
     * The template's value, or the setting's hard-coded default when the template does not set it.
     */
    @Override
    public SettingValue getSettingValue(EAccSetting setting) {
        // A default is built anew on each call and never stored, so changes to a returned default
        // are lost and containsSetting stays false. A stored value, by contrast, is returned as
        // the live instance.
        SettingValue value = mSettings.get(setting);
        if (value == null) {
            value = setting.getType().getInstance();
            value.assign(setting.getHardcodedDefaultValue());
        }
        return value;
    }

    private void setValue(EAccSetting setting, Object value) {
        // An existing instance is reused, so an object obtained earlier from getSettingValue sees
        // the new value.
        SettingValue v = mSettings.get(setting);
        if (v == null) {
            v = setting.getType().getInstance();
            mSettings.put(setting, v);
        }
        v.assign(value);
        // Keeps the typed fields in step with the two settings by converting the stored value back
        // to the enum.
        if (setting == EAccSetting.Type)
            mAccountType = (EAccountType) v.convert(null, EAccountType.class);
        else if (setting == EAccSetting.TemplateType)
            mTemplateType = (EAccTemplateType) v.convert(null, EAccTemplateType.class);
    }

    @SuppressWarnings("unchecked")
    private <T> T get(EAccSetting setting, Type... types) {
        return (T) getSettingValue(setting).convert(null, types);
    }

    @Override public String getStr(EAccSetting setting) { return get(setting, String.class); }
    @Override public int getInt(EAccSetting setting) { return (Integer) get(setting, Integer.class); }
    @Override public long getLong(EAccSetting setting) { return (Long) get(setting, Long.class); }
    @Override public float getFloat(EAccSetting setting) { return (Float) get(setting, Float.class); }
    @Override public boolean getBool(EAccSetting setting) { return (Boolean) get(setting, Boolean.class); }
    @Override public Variant getVar(EAccSetting setting) { return get(setting, Variant.class); }
    /**
     * This and the other overloads taking an object hand that object to convert in place of a type
     * list.
     */
    @Override public Variant getVar(EAccSetting setting, Variant variant) { return (Variant) getSettingValue(setting).convert(variant); }
    @Override public <T extends Enum<?>> T getEnum(EAccSetting setting, Type enumType) { return get(setting, enumType); }
    @Override public <T> T[] getArray(EAccSetting setting, Type arrayType) { return get(setting, arrayType); }
    @SuppressWarnings("unchecked")
    @Override public <T> T[] getArray(EAccSetting setting, T[] array) { return (T[]) getSettingValue(setting).convert(array); }
    @Override public <T> List<T> getList(EAccSetting setting, Type listElementType) { return get(setting, List.class, listElementType); }
    @SuppressWarnings("unchecked")
    @Override public <T> List<T> getList(EAccSetting setting, List<T> list) { return (List<T>) getSettingValue(setting).convert(list); }
    @Override public <K, V> Map<K, V> getMap(EAccSetting setting, Type keyType, Type valueType) { return get(setting, Map.class, keyType, valueType); }
    @SuppressWarnings("unchecked")
    @Override public <K, V> Map<K, V> getMap(EAccSetting setting, Map<K, V> map) { return (Map<K, V>) getSettingValue(setting).convert(map); }

    /**
     * Every overload leads into setValue; an int, long or float is boxed to Integer, Long or Float
     * on the way.
     */
    @Override public void set(EAccSetting setting, String value) { setValue(setting, value); }
    @Override public void set(EAccSetting setting, Boolean value) { setValue(setting, value); }
    @Override public void set(EAccSetting setting, int value) { setValue(setting, value); }
    @Override public void set(EAccSetting setting, long value) { setValue(setting, value); }
    @Override public void set(EAccSetting setting, float value) { setValue(setting, value); }
    @Override public void set(EAccSetting setting, Variant value) { setValue(setting, value); }
    @Override public <T extends Enum<?>> void set(EAccSetting setting, T value) { setValue(setting, value); }
    @Override public <T> void set(EAccSetting setting, T[] value) { setValue(setting, value); }
    @Override public <T> void set(EAccSetting setting, List<T> value) { setValue(setting, value); }
    @Override public <K, V> void set(EAccSetting setting, Map<K, V> value) { setValue(setting, value); }
    @Override public void set(EAccSetting setting, SettingValue value) { setValue(setting, value); }

    /**
     * Sets the strategy and the traversal settings it stands for.
     */
    public void setNatTraversalStrategy(ENatTravStrategy strategy, ISettings<ESetting> settings) {
        set(EAccSetting.NatTraversalStrategy, strategy);
        // The strategy is stored first, and applyStrategy is then called with this template and
        // the global settings.
        strategy.applyStrategy(this, settings);
    }

    /**
     * When the traversal settings no longer match the template's strategy, the strategy's values
     * are written again.
     */
    public void ensureNatTraversalStrategyIsConsistent(ISettings<ESetting> settings) {
        // When the stored or default strategy reads as null, nothing is checked or written.
        ENatTravStrategy strategy = getEnum(EAccSetting.NatTraversalStrategy, ENatTravStrategy.class);
        if (strategy != null && !strategy.isMatchingStrategy(this, settings))
            strategy.applyStrategy(this, settings);
    }

    // ------------------------------------------------------------------ visibilities

    public void initGuiKeyMap(IGuiKeyMap guiKeyMap) {
        // Only getVisibilitiesForAdd and getVisibilitiesForEdit need this; the setters and the
        // lookups by name work without it.
        mGuiKeyMap = guiKeyMap;
    }

    public EGuiVisibility getVisibilityForAdd(String guiKeyName) {
        // Gives null for a name never set, which leaves the choice of default to the caller.
        return mVisibilitiesForAdd.get(guiKeyName);
    }

    public EGuiVisibility getVisibilityForEdit(String guiKeyName) {
        return mVisibilitiesForEdit.get(guiKeyName);
    }

    public void setVisibilityForAdd(String guiKeyName, EGuiVisibility visibility) {
        // A later call for the same name replaces the earlier visibility.
        mVisibilitiesForAdd.put(guiKeyName, visibility);
    }

    public void setVisibilityForEdit(String guiKeyName, EGuiVisibility visibility) {
        mVisibilitiesForEdit.put(guiKeyName, visibility);
    }

    public void setVisibilityForAdd(IGuiKey guiKey, EGuiVisibility visibility) {
        // Stored under the key's name, so a key and its name address the same entry.
        mVisibilitiesForAdd.put(guiKey.getName(), visibility);
    }

    public void setVisibilityForEdit(IGuiKey guiKey, EGuiVisibility visibility) {
        mVisibilitiesForEdit.put(guiKey.getName(), visibility);
    }

    /**
     * A copy keyed by GUI key; needs initGuiKeyMap (names without a key are left out).
     */
    public Map<IGuiKey, EGuiVisibility> getVisibilitiesForAdd() {
        // Without a key map a new empty map is returned rather than null.
        if (mGuiKeyMap == null)
            return new HashMap<IGuiKey, EGuiVisibility>();
        return VisibilitiesHelper.toKeyMap(mGuiKeyMap, mVisibilitiesForAdd);
    }

    public Map<IGuiKey, EGuiVisibility> getVisibilitiesForEdit() {
        if (mGuiKeyMap == null)
            return new HashMap<IGuiKey, EGuiVisibility>();
        return VisibilitiesHelper.toKeyMap(mGuiKeyMap, mVisibilitiesForEdit);
    }

    public void addVisibilitiesForAdd(Map<IGuiKey, EGuiVisibility> visibilities) {
        // The given entries are merged into the existing ones, and names already present are
        // overwritten.
        mVisibilitiesForAdd.putAll(VisibilitiesHelper.toStringMap(visibilities));
    }

    public void addVisibilitiesForEdit(Map<IGuiKey, EGuiVisibility> visibilities) {
        mVisibilitiesForEdit.putAll(VisibilitiesHelper.toStringMap(visibilities));
    }

    @Override
    public String toString() {
        // Section headers show their title here and templates their name.
        return mName;
    }
}
