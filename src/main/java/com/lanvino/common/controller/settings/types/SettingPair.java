/*
 * Holds a key and a value as two setting values made from the pair type's two type parameters.
 * assign fills them from another pair or from a Map.Entry, and convert returns a Map.Entry of
 * their natural forms. serialize writes one nested encoding per part, and deserialize decodes them
 * with the parameter types.
 */
package com.lanvino.common.controller.settings.types;

import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.Map;

/**
 * A key/value pair; maps are arrays of pairs. Converts to a Map.Entry.
 */
public class SettingPair extends SimpleSettingValue {

    private SettingValue mKey;
    private SettingValue mValue;

    public SettingPair(SettingType type) {
        super(type);
        // Both parts exist from construction, so assign can fill them in place.
        mKey = type.getTypeParameters()[0].getInstance();
        mValue = type.getTypeParameters()[1].getInstance();
    }

    public SettingValue getKey() {
        return mKey;
    }

    public SettingValue getValue() {
        return mValue;
    }

    @Override
    public void assign(Object value) {
        if (value instanceof SettingPair) {
            // The parts are assigned in place from the other pair's parts, so this pair keeps its
            // own key and value objects.
            mKey.assign(((SettingPair) value).mKey);
            mValue.assign(((SettingPair) value).mValue);
        } else if (value instanceof Map.Entry) {
            mKey.assign(((Map.Entry<?, ?>) value).getKey());
            mValue.assign(((Map.Entry<?, ?>) value).getValue());
        } else {
            // Any other object, including null, throws.
            throw new IllegalArgumentException("Can't assign " + value + " to " + mType);
        }
    }

    @Override
    public Object convert(Object target, Type... types) {
        // Target and types are ignored; the result is always a new entry.
        return new AbstractMap.SimpleEntry<Object, Object>(mKey.convert(null, (Type[]) null), mValue.convert(null, (Type[]) null));
    }

    @Override
    public String[] serialize() {
        return new String[] { encodeNested(mKey), encodeNested(mValue) };
    }

    @Override
    public void deserialize(String[] values) {
        // Replaces both parts with fresh instances; at least two strings are required.
        mKey = decodeNested(mType.getTypeParameters()[0], values[0]);
        mValue = decodeNested(mType.getTypeParameters()[1], values[1]);
    }

    @Override
    public String serializeSimple() {
        return toJson(serialize());
    }

    @Override
    public void deserializeSimple(String value) {
        // The text must be the JSON array written by serializeSimple; invalid JSON surfaces as an
        // IllegalArgumentException from fromJson.
        deserialize(fromJson(value));
    }

    @Override
    public Object getValueObject() {
        return convert(null, (Type[]) null);
    }

    @Override
    public String toString() {
        return mKey + "=" + mValue;
    }
}
