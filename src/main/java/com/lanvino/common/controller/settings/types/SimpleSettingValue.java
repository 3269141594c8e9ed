package com.lanvino.common.controller.settings.types;

import com.lanvino.common.controller.settings.Variant;

import java.lang.reflect.Type;

/**
 * A single-valued setting: boolean, int, long, float, string, variant or enum. The value is held
 * as its Java object (Boolean, Integer, Long, Float, String); an enum is held as the constant's
 * name. Strings, variants and enums may be null.
 */
public class SimpleSettingValue extends SettingValue {

    private static final String NULL_MARK = "\u0000null";

    protected Object mValue;

    public SimpleSettingValue(SettingType type) {
        super(type);
        mValue = initialValue();
    }

    private Object initialValue() {
        if (mType == SettingType.Boolean()) return Boolean.FALSE;
        if (mType == SettingType.Integer()) return Integer.valueOf(0);
        if (mType == SettingType.Long()) return Long.valueOf(0);
        if (mType == SettingType.Float()) return Float.valueOf(0);
        if (mType == SettingType.String() || mType == SettingType.EncryptedString()) return "";
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Class<? extends Enum> enumClass() {
        return mType.isEnum() ? (Class<? extends Enum>) mType.getTag() : null;
    }

    @Override
    public void assign(Object value) {
        if (value instanceof SettingValue)
            value = ((SettingValue) value).convert(null, (Type[]) null);
        if (value instanceof Variant && mType != SettingType.Variant())
            value = ((Variant) value).getString();
        mValue = toOwnType(value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object toOwnType(Object value) {
        if (mType == SettingType.Boolean()) {
            if (value instanceof Boolean) return value;
            if (value instanceof Number) return ((Number) value).doubleValue() != 0;
            if (value == null) return Boolean.FALSE;
            return new Variant(Variant.EVariantType.eBoolean, value.toString()).getBoolean();
        }
        if (mType == SettingType.Integer()) {
            if (value instanceof Number) return ((Number) value).intValue();
            if (value instanceof Boolean) return ((Boolean) value) ? 1 : 0;
            if (value instanceof Enum) return ((Enum) value).ordinal();
            return Integer.valueOf(parseNumber(value));
        }
        if (mType == SettingType.Long()) {
            if (value instanceof Number) return ((Number) value).longValue();
            if (value instanceof Boolean) return ((Boolean) value) ? 1L : 0L;
            String s = String.valueOf(value).trim();
            try {
                return Long.valueOf(s);
            } catch (NumberFormatException e) {
                return Long.valueOf((long) Double.parseDouble(s));
            }
        }
        if (mType == SettingType.Float()) {
            if (value instanceof Number) return ((Number) value).floatValue();
            return Float.valueOf(String.valueOf(value).trim());
        }
        if (mType == SettingType.Variant()) {
            return value == null ? null : new Variant(value);
        }
        if (mType.isEnum()) {
            if (value == null) return null;
            Class<? extends Enum> cls = enumClass();
            if (value instanceof Enum) {
                if (!cls.isInstance(value))
                    throw new IllegalArgumentException("Enum " + value + " is not a " + cls.getName());
                return ((Enum) value).name();
            }
            if (value instanceof Number)
                return cls.getEnumConstants()[((Number) value).intValue()].name();
            return enumByName(cls, value.toString()).name();
        }
        // strings
        if (value == null) return null;
        if (value instanceof Enum) return ((Enum) value).name();
        return value.toString();
    }

    private static int parseNumber(Object value) {
        String s = String.valueOf(value).trim();
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            if (s.startsWith("0x") || s.startsWith("0X"))
                return (int) Long.parseLong(s.substring(2), 16);
            return (int) Double.parseDouble(s);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Enum enumByName(Class<? extends Enum> cls, String name) {
        for (Enum e : cls.getEnumConstants()) {
            if (e.name().equals(name)) return e;
        }
        for (Enum e : cls.getEnumConstants()) {
            if (e.name().equalsIgnoreCase(name.trim())) return e;
        }
        try {
            return cls.getEnumConstants()[Integer.parseInt(name.trim())];
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("No constant " + name + " in " + cls.getName());
        }
    }

    /**
     * The value in its natural Java form: Boolean, Integer, Long, Float, String, Variant or the
     * enum constant.
     */
    public Object getValueObject() {
        if (mType.isEnum() && mValue != null)
            return enumByName(enumClass(), (String) mValue);
        return mValue;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object convert(Object target, Type... types) {
        Object natural = getValueObject();
        if (target instanceof Variant) {
            ((Variant) target).assign(natural);
            return target;
        }
        if (types == null || types.length == 0 || types[0] == null)
            return natural;
        Class<?> cls = rawClass(types[0]);
        if (cls == null || cls == Object.class)
            return natural;
        if (natural == null) {
            if (cls == Boolean.class || cls == boolean.class) return Boolean.FALSE;
            return null;
        }
        if (cls.isInstance(natural))
            return natural;
        if (cls == Variant.class)
            return new Variant(natural);
        String str = natural instanceof Enum ? ((Enum) natural).name() : natural.toString();
        if (cls == String.class || cls == CharSequence.class)
            return str;
        if (cls == Boolean.class || cls == boolean.class) {
            if (natural instanceof Number) return ((Number) natural).doubleValue() != 0;
            return new Variant(Variant.EVariantType.eBoolean, str).getBoolean();
        }
        if (cls == Integer.class || cls == int.class) {
            if (natural instanceof Number) return ((Number) natural).intValue();
            if (natural instanceof Boolean) return ((Boolean) natural) ? 1 : 0;
            if (natural instanceof Enum) return ((Enum) natural).ordinal();
            return parseNumber(str);
        }
        if (cls == Long.class || cls == long.class) {
            if (natural instanceof Number) return ((Number) natural).longValue();
            if (natural instanceof Boolean) return ((Boolean) natural) ? 1L : 0L;
            return Long.valueOf(str.trim());
        }
        if (cls == Float.class || cls == float.class) {
            if (natural instanceof Number) return ((Number) natural).floatValue();
            return Float.valueOf(str.trim());
        }
        if (cls.isEnum())
            return enumByName((Class<? extends Enum>) cls, str);
        throw new IllegalArgumentException("Can't convert " + mType + " to " + cls.getName());
    }

    /**
     * The value as one string; null strings are written with a marker that deserializeSimple
     * turns back into null.
     */
    public String serializeSimple() {
        if (mValue == null)
            return NULL_MARK;
        return mValue instanceof Variant ? ((Variant) mValue).getString() : mValue.toString();
    }

    public void deserializeSimple(String value) {
        if (value == null || NULL_MARK.equals(value)) {
            mValue = toOwnType(null);
        } else {
            mValue = toOwnType(value);
        }
    }

    @Override
    public String[] serialize() {
        return new String[] { serializeSimple() };
    }

    /**
     * An empty array leaves the type's initial value.
     */
    @Override
    public void deserialize(String[] values) {
        if (values == null || values.length == 0)
            mValue = initialValue();
        else
            deserializeSimple(values[0]);
    }

    @Override
    public String toString() {
        return String.valueOf(mValue);
    }
}
