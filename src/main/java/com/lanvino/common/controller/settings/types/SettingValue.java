package com.lanvino.common.controller.settings.types;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;

/**
 * A value of a setting of a given SettingType. Values are assigned from plain Java objects,
 * converted to the Java types callers ask for and serialized to strings for storage.
 */
public abstract class SettingValue implements Cloneable {

    protected final SettingType mType;

    protected SettingValue(SettingType type) {
        mType = type;
    }

    public SettingType getType() {
        return mType;
    }

    /**
     * Sets the value from a Java object (a boxed primitive, String, enum, Variant, SettingValue,
     * array, List or Map, depending on the type).
     */
    public abstract void assign(Object value);

    /**
     * Converts the value. With a non-null target (a Variant, array, List or Map) the target is
     * filled and returned. Otherwise types name the wanted Java type (for List and Map followed by
     * the element, key and value types); with no types the natural Java form is returned.
     */
    public abstract Object convert(Object target, Type... types);

    public abstract String[] serialize();

    public abstract void deserialize(String[] values);

    @Override
    public SettingValue clone() {
        SettingValue copy = mType.getInstance();
        copy.deserialize(serialize());
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SettingValue))
            return false;
        SettingValue other = (SettingValue) o;
        return mType.equals(other.mType) && java.util.Arrays.equals(serialize(), other.serialize());
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(serialize());
    }

    @Override
    public String toString() {
        String[] s = serialize();
        return s.length == 1 ? String.valueOf(s[0]) : java.util.Arrays.toString(s);
    }

    // Nested values (items of arrays, pairs and containers) are kept as one string: the simple
    // string for simple values, a JSON array of the serialized strings otherwise.
    static String encodeNested(SettingValue value) {
        if (value instanceof SimpleSettingValue)
            return ((SimpleSettingValue) value).serializeSimple();
        return toJson(value.serialize());
    }

    static SettingValue decodeNested(SettingType type, String encoded) {
        SettingValue value = type.getInstance();
        if (value instanceof SimpleSettingValue)
            ((SimpleSettingValue) value).deserializeSimple(encoded);
        else
            value.deserialize(fromJson(encoded));
        return value;
    }

    static String toJson(String[] items) {
        JSONArray arr = new JSONArray();
        for (String s : items)
            arr.put(s == null ? JSONObject.NULL : s);
        return arr.toString();
    }

    static String[] fromJson(String encoded) {
        try {
            JSONArray arr = new JSONArray(encoded);
            String[] items = new String[arr.length()];
            for (int i = 0; i < items.length; i++)
                items[i] = arr.isNull(i) ? null : arr.getString(i);
            return items;
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid nested setting value: " + encoded, e);
        }
    }

    static Class<?> rawClass(Type type) {
        if (type instanceof Class)
            return (Class<?>) type;
        if (type instanceof java.lang.reflect.ParameterizedType)
            return rawClass(((java.lang.reflect.ParameterizedType) type).getRawType());
        return null;
    }
}
