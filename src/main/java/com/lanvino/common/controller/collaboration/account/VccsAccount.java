/*
 * Stores every EAccSetting value for one account in two enum maps: a base map that a constructor
 * fills once, and a diff map of pending changes that reads consult first. Each public constructor
 * fills the base map for all settings, from hard-coded defaults, a template or a given map. Only
 * after that does it derive the registration state from the Enabled setting. Typed getters resolve
 * a value through getSettingValue and convert it to the requested type. The set overloads write
 * only into the diff map, and nothing here moves diff entries into the base map.
 */
package com.lanvino.common.controller.collaboration.account;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VccsAccount implements ISettings<EAccSetting> {

    private static final String TAG = VccsAccount.class.getSimpleName();

    /**
     * Base values, one per EAccSetting after any public constructor; getAccSettings hands out this
     * live map.
     */
    private EnumMap<EAccSetting, SimpleSettingValue> mAccSettings = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
    /**
     * Pending changes; an entry here hides the base value for reads, and the Object setter drops
     * the entry once it matches the base value again.
     */
    private EnumMap<EAccSetting, SimpleSettingValue> mAccSettingsDiff = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
    /**
     * Set by each initializer from Enabled: true gives WAITING_TO_REGISTER and false gives
     * UNREGISTERED.
     */
    private EAccountState mState = EAccountState.UNREGISTERED;


    public VccsAccount() {
        initialize();
    }

    public VccsAccount(AccTemplate accountTemplate) {
        initializeFromTemplate(accountTemplate);
    }

    public VccsAccount(Map<EAccSetting, SimpleSettingValue> accountSettings) {
        initializeFormSettings(accountSettings);
    }

    /**
     * With skipInit true both maps stay empty, so a getter throws for any setting not yet set;
     * with false it behaves like the no-argument constructor.
     */
    private VccsAccount(boolean skipInit) {
        if (!skipInit) {
            initialize();
        }
    }

    /**
     * Each setting gets a fresh instance of its own type, holding the hard-coded default if one
     * exists and the type's initial value otherwise.
     */
    private void initialize() {
        for (EAccSetting setting : EAccSetting.values()) {
            SimpleSettingValue value = (SimpleSettingValue) setting.getType().getInstance();
            if (setting.hasHardcodedDefaultValue()) {
                value.assign(setting.getHardcodedDefaultValue());
            }
            mAccSettings.put(setting, value);
        }
        // This must run after the loop: getBool reads through getSettingValue, which throws while
        // Enabled has no entry.
        if (getBool(EAccSetting.Enabled))
            mState = EAccountState.WAITING_TO_REGISTER;
        else
            mState = EAccountState.UNREGISTERED;
    }

    private void initializeFromTemplate(AccTemplate template) {
        for (EAccSetting setting : EAccSetting.values()) {
            SimpleSettingValue value;
            if (template.containsSetting(setting)) {
                // Template values are cloned here rather than shared with the template.
                value = (SimpleSettingValue) template.getSettingValue(setting).clone();
            } else {
                value = (SimpleSettingValue) setting.getType().getInstance();
                if (setting.hasHardcodedDefaultValue()) {
                    value.assign(setting.getHardcodedDefaultValue());
                }
            }
            mAccSettings.put(setting, value);
        }
        if (getBool(EAccSetting.Enabled))
            mState = EAccountState.WAITING_TO_REGISTER;
        else
            mState = EAccountState.UNREGISTERED;
    }

    /**
     * Settings that are absent from the given map or mapped to null fall back to defaults as in
     * initialize(); present values are cloned.
     */
    private void initializeFormSettings(Map<EAccSetting, SimpleSettingValue> accountSettings) {
        for (EAccSetting setting : EAccSetting.values()) {
            SimpleSettingValue existingValue = accountSettings.get(setting);
            SimpleSettingValue value;
            if (existingValue != null) {
                value = (SimpleSettingValue) existingValue.clone();
            } else {
                value = (SimpleSettingValue) setting.getType().getInstance();
                if (setting.hasHardcodedDefaultValue()) {
                    value.assign(setting.getHardcodedDefaultValue());
                }
            }
            mAccSettings.put(setting, value);
        }
        if (getBool(EAccSetting.Enabled))
            mState = EAccountState.WAITING_TO_REGISTER;
        else
            mState = EAccountState.UNREGISTERED;
    }

    @Override
    public SimpleSettingValue getSettingValue(EAccSetting setting) {
        // The diff entry wins over the base, so after a setting is changed, reads return the new
        // value until its diff entry is removed.
        SimpleSettingValue result = mAccSettingsDiff.get(setting);
        if (result == null) {
            result = mAccSettings.get(setting);
            if (result == null) {
                String errMsg = "Account setting value not defined for: " + setting.getName();
                Log.e(TAG, errMsg);
                throw new RuntimeException(errMsg);
            }
        }
        return result;
    }

    @Override
    public String getStr(EAccSetting setting) {
        return get(setting, new Type[]{String.class});
    }

    @Override
    public int getInt(EAccSetting setting) {
        return get(setting, new Type[]{Integer.class});
    }

    @Override
    public long getLong(EAccSetting setting) {
        return get(setting, new Type[]{Long.class});
    }

    @Override
    public float getFloat(EAccSetting setting) {
        return get(setting, new Type[]{Float.class});
    }

    @Override
    public boolean getBool(EAccSetting setting) {
        return get(setting, new Type[]{Boolean.class});
    }

    @Override
    public Variant getVar(EAccSetting setting) {
        return get(setting, new Type[]{Variant.class});
    }

    @Override
    public Variant getVar(EAccSetting setting, Variant variant) {
        return (Variant) getSettingValue(setting).convert(variant);
    }

    @Override
    public <T extends Enum<?>> T getEnum(EAccSetting setting, Type enumType) {
        return get(setting, new Type[]{enumType});
    }

    @Override
    @SuppressWarnings({"unchecked", "WeakerAccess"})
    public <T> T[] getArray(EAccSetting setting, Type arrayType) {
        return (T[]) getSettingValue(setting).convert(null, arrayType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T[] getArray(EAccSetting setting, T[] array) {
        return (T[]) getSettingValue(setting).convert(array);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> List<T> getList(EAccSetting setting, Type listElementType) {
        return (List<T>) getSettingValue(setting).convert(null, List.class, listElementType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> List<T> getList(EAccSetting setting, List<T> list) {
        return (List<T>) getSettingValue(setting).convert(list);
    }

    @Override
    @SuppressWarnings({"unchecked", "WeakerAccess"})
    public <K, V> Map<K, V> getMap(EAccSetting setting, Type keyType, Type valueType) {
        return (Map<K, V>) getSettingValue(setting).convert(null, Map.class, keyType, valueType);
    }

    @SuppressWarnings("unchecked")
    public <K, V> Map<K, V> getMapEmptyIfNull(EAccSetting setting, Type keyType, Type valueType) {
        // This falls back to an empty map only when convert returns null, so callers can iterate
        // the result without a null check.
        Map<K, V> result = (Map<K, V>) getSettingValue(setting).convert(null, Map.class, keyType, valueType);
        if (result == null) {
            // Enum-keyed maps need an EnumMap built from the key type's tag class
            if (setting.getType().getTypeParameters()[0].getTypeParameters()[0].getTypeId().startsWith("ENUM")) {
                Class keyTag = (Class) setting.getType().getTypeParameters()[0].getTypeParameters()[0].getTag();
                result = new EnumMap(keyTag);
            } else {
                result = new HashMap<K, V>();
            }
        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Map<K, V> getMap(EAccSetting setting, Map<K, V> map) {
        return (Map<K, V>) getSettingValue(setting).convert(map);
    }

    /**
     * Immutable settings are only logged and left unchanged; no exception reaches the caller.
     */
    private void set(EAccSetting setting, Object value) {
        if (setting.isImmutable()) {
            String errMsg = "Can't change immutable account setting: " + setting.getName();
            Log.e(TAG, errMsg);
        } else {
            SimpleSettingValue settingVal = mAccSettingsDiff.get(setting);
            // An existing diff entry is reused and reassigned in place. A new one is stored only
            // once the value has been assigned to it.
            if (settingVal == null) {
                // A fresh value of the setting's own type, so assign always works on the type the
                // setting declares.
                settingVal = (SimpleSettingValue) setting.getType().getInstance();
            }
            try {
                settingVal.assign(value);
            } catch (NumberFormatException e) {
                // A bad number leaves the pending changes as they were.
                Log.e(TAG, "NumberFormatException set: " + e);
                return;
            }
            mAccSettingsDiff.put(setting, settingVal);

            // Dropping a diff that equals the base keeps the diff map limited to real changes; for
            // example, changing a value and then setting it back to the base value removes the
            // entry.
            if (settingVal.equals(mAccSettings.get(setting))) {
                mAccSettingsDiff.remove(setting);
            }
        }
    }

    /**
     * Unlike the Object path, this overload does no immutable check and no comparison with the
     * base value. It stores the given object itself, so later changes to that object show up in
     * reads.
     */
    public void set(EAccSetting setting, SimpleSettingValue value) {
        if (setting == null) {
            String errMsg = "set(EAccSetting setting, SimpleSettingValue value) - setting is null.";
            Log.e(TAG, errMsg);
            throw new RuntimeException(errMsg);
        }
        if (value == null) {
            String errMsg = "set(EAccSetting setting, SimpleSettingValue value) - value is null.";
            Log.e(TAG, errMsg);
            throw new RuntimeException(errMsg);
        }
        // A value whose type differs from the setting's declared type is rejected, so typed
        // getters later convert only the kind of value the setting declares.
        if (!setting.getType().equals(value.getType())) {
            String errMsg = "set(EAccSetting setting, SimpleSettingValue value) - incompatible setting types.";
            Log.e(TAG, errMsg);
            throw new RuntimeException(errMsg);
        }
        mAccSettingsDiff.put(setting, value);
    }

    /**
     * The (Object) cast selects the private set; without it this call would resolve to this same
     * overload and recurse forever. The overloads below do the same, boxing primitives first.
     */
    @Override
    public void set(EAccSetting setting, String value) {
        set(setting, (Object) value);
    }

    @Override
    public void set(EAccSetting setting, Boolean value) {
        set(setting, (Object) value);
    }

    @Override
    public void set(EAccSetting setting, int value) {
        set(setting, (Object) value);
    }

    @Override
    public <T extends Enum<?>> void set(EAccSetting setting, T value) {
        set(setting, (Object) value);
    }

    @Override
    public void set(EAccSetting setting, Variant value) {
        set(setting, (Object) value);
    }

    @Override
    public <T> void set(EAccSetting setting, T[] value) {
        set(setting, (Object) value);
    }

    @Override
    public <T> void set(EAccSetting setting, List<T> value) {
        set(setting, (Object) value);
    }

    @Override
    public <K, V> void set(EAccSetting setting, Map<K, V> value) {
        set(setting, (Object) value);
    }

    @Override
    public void set(EAccSetting setting, long value) {
        set(setting, (Object) value);
    }

    @Override
    public void set(EAccSetting setting, float value) {
        set(setting, (Object) value);
    }

    @Override
    public void set(EAccSetting setting, SettingValue value) {
        // A null value also fails instanceof and throws here. An accepted value then goes through
        // the null and type checks of the SimpleSettingValue overload.
        if (!(value instanceof SimpleSettingValue)) {
            String errMsg = "set(EAccSetting setting, SettingValue value) - value must be simple setting value.";
            Log.e(TAG, errMsg);
            throw new RuntimeException(errMsg);
        }
        set(setting, (SimpleSettingValue) value);
    }

    /**
     * Shared by the typed getters; the unchecked cast relies on convert returning the type named
     * in types. Primitive getters such as getBool unbox the result, so a null from convert would
     * throw NullPointerException.
     */
    private <T> T get(EAccSetting setting, Type[] types) {
        return (T) getSettingValue(setting).convert(null, types);
    }

    /**
     * Only the other account's base map is copied, not its pending diff. Its value objects are
     * stored as they are in this account's diff, so both accounts share them.
     */
    public void setValuesFromAccount(VccsAccount account) {
        for (Map.Entry<EAccSetting, SimpleSettingValue> entry : account.getAccSettings().entrySet()) {
            set(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Each entry goes through the checked SimpleSettingValue overload, so a null value or a
     * mismatched type throws partway and leaves earlier entries applied.
     */
    public void setValuesFromMap(Map<EAccSetting, SimpleSettingValue> map) {
        for (Map.Entry<EAccSetting, SimpleSettingValue> entry : map.entrySet()) {
            set(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Returns the live base map without pending changes, so edits to it change this account's base
     * values directly.
     */
    public EnumMap<EAccSetting, SimpleSettingValue> getAccSettings() {
        return mAccSettings;
    }

}
