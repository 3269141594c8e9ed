/*
 * Maps setting names to values of any type in insertion order, with a null map standing for a null
 * container. assign copies from another container or from a Map keyed by names or enum constants,
 * and clones every value. convert hands out cloned values in a supplied or new Map, or passes such
 * a Map to a one-argument public constructor of the requested class. serialize writes the count
 * and then a name, type id and nested encoding for each entry; deserialize rebuilds each value
 * from its stored type id.
 */
package com.lanvino.common.controller.settings.types;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named set of setting values of any types (used to store a whole account), or null. Keys are
 * setting names. Converts to a Map keyed by names or by an enum, or to an object whose class has a
 * public constructor taking such a Map (for example Map&lt;EAccSetting, SettingValue&gt;).
 */
public class SettingContainer extends SettingValue {

    /**
     * Has no initializer, so a new container is null until it is assigned or deserialized.
     */
    private LinkedHashMap<String, SettingValue> mValues;

    public SettingContainer() {
        super(SettingType.Container());
    }

    /**
     * Returns the internal map itself, so changes made through it alter the container; the result
     * is null for a null container.
     */
    public Map<String, SettingValue> getValues() {
        return mValues;
    }

    @Override
    public void assign(Object value) {
        if (value == null) {
            mValues = null;
        } else if (value instanceof SettingContainer) {
            Map<String, SettingValue> other = ((SettingContainer) value).mValues;
            if (other == null) {
                mValues = null;
            } else {
                mValues = new LinkedHashMap<String, SettingValue>();
                for (Map.Entry<String, SettingValue> e : other.entrySet())
                    mValues.put(e.getKey(), e.getValue().clone());
            }
        } else if (value instanceof Map) {
            LinkedHashMap<String, SettingValue> values = new LinkedHashMap<String, SettingValue>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object key = e.getKey();
                // Enum keys are stored by name() and others by String.valueOf, so the key 42
                // becomes "42"; two keys with the same name keep the later value.
                String name = key instanceof Enum ? ((Enum<?>) key).name() : String.valueOf(key);
                if (!(e.getValue() instanceof SettingValue))
                    throw new IllegalArgumentException("Container value for " + name + " is not a SettingValue");
                values.put(name, ((SettingValue) e.getValue()).clone());
            }
            mValues = values;
        } else if (value instanceof SimpleSettingValue && ((SimpleSettingValue) value).getValueObject() == null) {
            mValues = null;
        } else {
            throw new IllegalArgumentException("Can't assign " + value.getClass().getName() + " to a container");
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Map toMap(Class<?> keyCls) {
        Map map = (keyCls != null && keyCls.isEnum()) ? new EnumMap(keyCls) : new LinkedHashMap();
        for (Map.Entry<String, SettingValue> e : mValues.entrySet()) {
            // With an enum key class each name goes through Enum.valueOf, so only names matching a
            // constant are kept, and they follow the EnumMap's constant order rather than
            // insertion order.
            if (keyCls != null && keyCls.isEnum()) {
                try {
                    map.put(Enum.valueOf((Class) keyCls, e.getKey()), e.getValue().clone());
                } catch (IllegalArgumentException ex) {
                    // a setting that no longer exists is dropped
                }
            } else {
                map.put(e.getKey(), e.getValue().clone());
            }
        }
        return map;
    }

    @Override
    public Object convert(Object target, Type... types) {
        // A null container returns null even when a target is passed, leaving that target
        // untouched.
        if (mValues == null)
            return null;
        Class<?> cls = (types == null || types.length == 0) ? null : rawClass(types[0]);
        if (target instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<Object, Object> map = (Map<Object, Object>) target;
            map.clear();
            // A Map target always gets String keys, whatever its declared key type.
            map.putAll(toMap(null));
            return target;
        }
        // With no types or a Map class, a new map is returned; types[1], if given, decides whether
        // its keys are enum constants.
        if (cls == null || Map.class.isAssignableFrom(cls)) {
            Class<?> keyCls = types != null && types.length > 1 ? rawClass(types[1]) : null;
            return toMap(keyCls);
        }
        // Otherwise the first public constructor whose single parameter accepts a LinkedHashMap or
        // an EnumMap is used. The parameter's first generic argument picks the key class, so a
        // Map<EAccSetting, SettingValue> parameter receives an EnumMap keyed by EAccSetting.
        for (Constructor<?> ctor : cls.getConstructors()) {
            Class<?>[] params = ctor.getParameterTypes();
            if (params.length != 1 || !params[0].isAssignableFrom(LinkedHashMap.class) && !params[0].isAssignableFrom(EnumMap.class))
                continue;
            Class<?> keyCls = null;
            Type generic = ctor.getGenericParameterTypes()[0];
            if (generic instanceof ParameterizedType)
                keyCls = rawClass(((ParameterizedType) generic).getActualTypeArguments()[0]);
            try {
                return ctor.newInstance(toMap(keyCls));
            } catch (Exception e) {
                throw new IllegalStateException("Can't create " + cls.getName() + " from container", e);
            }
        }
        throw new IllegalArgumentException("Can't convert container to " + cls.getName());
    }

    @Override
    public String[] serialize() {
        if (mValues == null)
            return new String[] { "-1" };
        // Each entry adds three strings after the count, so two entries give 7 strings: count,
        // name1, typeId1, enc1, name2, typeId2, enc2.
        String[] result = new String[1 + 3 * mValues.size()];
        result[0] = String.valueOf(mValues.size());
        int i = 1;
        for (Map.Entry<String, SettingValue> e : mValues.entrySet()) {
            result[i++] = e.getKey();
            result[i++] = e.getValue().getType().getTypeId();
            result[i++] = encodeNested(e.getValue());
        }
        return result;
    }

    @Override
    public void deserialize(String[] values) {
        // Null or empty input gives a null container, the same as a negative count.
        if (values == null || values.length == 0) {
            mValues = null;
            return;
        }
        int count = Integer.parseInt(values[0]);
        if (count < 0) {
            mValues = null;
            return;
        }
        LinkedHashMap<String, SettingValue> result = new LinkedHashMap<String, SettingValue>();
        for (int i = 0; i < count; i++) {
            String name = values[1 + 3 * i];
            // Each value's type is read from its stored id, which lets entries of one container
            // differ in type.
            SettingType type = SettingType.getType(values[2 + 3 * i]);
            result.put(name, decodeNested(type, values[3 + 3 * i]));
        }
        mValues = result;
    }
}
