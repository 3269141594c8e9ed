/*
 * Holds an ordered list of element values, each made by the element type's getInstance and filled
 * through its assign, with a null list standing for a null array. assign copies from another
 * array, a Map (whose entries become pair items), a Collection or a Java array. convert turns the
 * same list back into a supplied Map, List or array, or into a new array, map or list chosen from
 * the requested types. serialize writes the count and then one nested encoding per item, which
 * deserialize decodes with the element type; the simple forms wrap this in one JSON array.
 */
package com.lanvino.common.controller.settings.types;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of values of one element type, or null. An array of pairs is a map. Serialized
 * as the item count ("-1" for null) followed by the items.
 */
public class SettingArray extends SimpleSettingValue {

    /**
     * A new array starts empty rather than null; only assign, deserialize or deserializeSimple set
     * the list to null.
     */
    private ArrayList<SettingValue> mItems = new ArrayList<SettingValue>();

    public SettingArray(SettingType type) {
        super(type);
    }

    public SettingType getElementType() {
        return mType.getTypeParameters()[0];
    }

    public boolean isNull() {
        return mItems == null;
    }

    /**
     * The items, or null for a null array.
     */
    public SettingValue[] getElements() {
        return mItems == null ? null : mItems.toArray(new SettingValue[mItems.size()]);
    }

    /**
     * Each item is a fresh instance of the element type, so the array owns its item objects
     * instead of sharing the source's; for a pair element type this is where a Map.Entry or
     * SettingPair is accepted.
     */
    private SettingValue newItem(Object value) {
        SettingValue item = getElementType().getInstance();
        item.assign(value);
        return item;
    }

    @Override
    public void assign(Object value) {
        if (value instanceof SettingArray) {
            SettingArray other = (SettingArray) value;
            if (other.mItems == null) {
                mItems = null;
                return;
            }
            // Items are collected in a new list that is installed only at the end, so if an item's
            // assign throws, the previous contents stay in place.
            ArrayList<SettingValue> items = new ArrayList<SettingValue>();
            for (SettingValue item : other.mItems)
                items.add(newItem(item));
            mItems = items;
        } else if (value == null) {
            mItems = null;
        } else if (value instanceof Map) {
            ArrayList<SettingValue> items = new ArrayList<SettingValue>();
            // Each Map.Entry becomes one item, so the element type must be a pair type; the items
            // follow the map's own iteration order.
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                items.add(newItem(entry));
            mItems = items;
        } else if (value instanceof Collection) {
            ArrayList<SettingValue> items = new ArrayList<SettingValue>();
            for (Object o : (Collection<?>) value)
                items.add(newItem(o));
            mItems = items;
        } else if (value.getClass().isArray()) {
            ArrayList<SettingValue> items = new ArrayList<SettingValue>();
            int len = Array.getLength(value);
            for (int i = 0; i < len; i++)
                items.add(newItem(Array.get(value, i)));
            mItems = items;
        } else {
            // Any other non-null object, including a single scalar, is rejected rather than
            // wrapped as a one-item array.
            throw new IllegalArgumentException("Can't assign " + value.getClass().getName() + " to " + mType);
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object convert(Object target, Type... types) {
        // isMap picks the default result when neither a target nor types are given: a pair element
        // type yields a Map, any other a List.
        boolean isMap = getElementType().isPair();
        if (target instanceof Map) {
            Map map = (Map) target;
            // The target is cleared first, so a null array leaves it empty rather than returning
            // null.
            map.clear();
            if (mItems != null)
                for (SettingValue item : mItems) {
                    // With a Map target every item is cast to SettingPair, so a non-pair element
                    // type throws ClassCastException; keys and values take their natural forms.
                    SettingPair pair = (SettingPair) item;
                    map.put(pair.getKey().convert(null, (Type[]) null), pair.getValue().convert(null, (Type[]) null));
                }
            return target;
        }
        if (target instanceof List) {
            List list = (List) target;
            list.clear();
            if (mItems != null)
                for (SettingValue item : mItems)
                    list.add(item.convert(null, (Type[]) null));
            return target;
        }
        if (target != null && target.getClass().isArray()) {
            if (mItems == null)
                return null;
            Class<?> comp = target.getClass().getComponentType();
            // A long enough target is reused, otherwise a new array of its component type and
            // exact size is made; for example, a 5-slot target with 3 items keeps the target,
            // overwrites slots 0 to 2 and leaves slots 3 and 4 unchanged.
            Object arr = Array.getLength(target) >= mItems.size() ? target : Array.newInstance(comp, mItems.size());
            for (int i = 0; i < mItems.size(); i++)
                Array.set(arr, i, mItems.get(i).convert(null, comp));
            return arr;
        }
        if (mItems == null)
            return null;
        // types[0] names the wanted class; for a Map, types[1] and types[2] are the key and value
        // types, and for a List, types[1] is the element type.
        Class<?> cls = (types == null || types.length == 0) ? null : rawClass(types[0]);
        if (cls != null && cls.isArray()) {
            Class<?> comp = cls.getComponentType();
            Object arr = Array.newInstance(comp, mItems.size());
            for (int i = 0; i < mItems.size(); i++)
                Array.set(arr, i, mItems.get(i).convert(null, comp));
            return arr;
        }
        if (cls == null ? isMap : Map.class.isAssignableFrom(cls)) {
            Type keyType = types != null && types.length > 1 ? types[1] : null;
            Type valueType = types != null && types.length > 2 ? types[2] : null;
            Class<?> keyCls = keyType != null ? rawClass(keyType) : null;
            // When no key type is passed but the pair's key type is an enum, its tag supplies the
            // enum class so that an EnumMap is built.
            if (keyCls == null && getElementType().getTypeParameters()[0].isEnum())
                keyCls = (Class<?>) getElementType().getTypeParameters()[0].getTag();
            // Enum keys give an EnumMap, others a LinkedHashMap that keeps item order; with
            // duplicate keys the later item wins.
            Map map = (keyCls != null && keyCls.isEnum()) ? new EnumMap(keyCls) : new LinkedHashMap();
            for (SettingValue item : mItems) {
                SettingPair pair = (SettingPair) item;
                map.put(pair.getKey().convert(null, keyType), pair.getValue().convert(null, valueType));
            }
            return map;
        }
        // Fallback for any other requested class, or for a non-pair element type with no types: an
        // ArrayList of converted items.
        Type elemType = types != null && types.length > 1 ? types[1] : null;
        List list = new ArrayList();
        for (SettingValue item : mItems)
            list.add(item.convert(null, elemType));
        return list;
    }

    @Override
    public String[] serialize() {
        if (mItems == null)
            return new String[] { "-1" };
        // Two items a and b give {"2", enc(a), enc(b)}; an empty array gives {"0"}.
        String[] result = new String[mItems.size() + 1];
        result[0] = String.valueOf(mItems.size());
        for (int i = 0; i < mItems.size(); i++)
            result[i + 1] = encodeNested(mItems.get(i));
        return result;
    }

    /**
     * Accepts the count-prefixed form of serialize. An empty input gives an empty array.
     */
    @Override
    public void deserialize(String[] values) {
        // Null or empty input yields an empty array, not a null one; only a negative count gives
        // null.
        if (values == null || values.length == 0) {
            mItems = new ArrayList<SettingValue>();
            return;
        }
        // Only the first count strings after the prefix are read; extra strings are ignored, and
        // too few cause an index error.
        int count = Integer.parseInt(values[0]);
        if (count < 0) {
            mItems = null;
            return;
        }
        ArrayList<SettingValue> items = new ArrayList<SettingValue>();
        for (int i = 0; i < count; i++)
            items.add(decodeNested(getElementType(), values[i + 1]));
        mItems = items;
    }

    @Override
    public String serializeSimple() {
        // The count-prefixed strings become one JSON array string, so the array can nest inside
        // another value as a single string.
        return toJson(serialize());
    }

    /**
     * Takes the JSON form of serializeSimple; any other text becomes a one-item array.
     */
    @Override
    public void deserializeSimple(String value) {
        if (value == null) {
            mItems = null;
        } else if (value.trim().startsWith("[")) {
            deserialize(fromJson(value.trim()));
        } else {
            ArrayList<SettingValue> items = new ArrayList<SettingValue>();
            items.add(decodeNested(getElementType(), value));
            mItems = items;
        }
    }

    @Override
    public Object getValueObject() {
        // The natural form is a Map for pair elements, a List otherwise, and null for a null
        // array.
        return convert(null, (Type[]) null);
    }

    @Override
    public String toString() {
        return mItems == null ? "null" : mItems.toString();
    }
}
