package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.types.SettingValue;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Read access to a set of settings keyed by a setting enum (ESetting or EAccSetting).
 */
public interface ISettingsReader<T> {

    String getStr(T setting);

    int getInt(T setting);

    long getLong(T setting);

    float getFloat(T setting);

    boolean getBool(T setting);

    Variant getVar(T setting);

    Variant getVar(T setting, Variant variant);

    <E extends Enum<?>> E getEnum(T setting, Type enumType);

    <E> E[] getArray(T setting, Type arrayType);

    <E> E[] getArray(T setting, E[] array);

    /**
     * Declared with a raw return type so that callers may also cast the result.
     */
    @SuppressWarnings("rawtypes")
    <E> List getList(T setting, Type listElementType);

    <E> List<E> getList(T setting, List<E> list);

    /**
     * Declared with a raw return type so that callers may also cast the result.
     */
    @SuppressWarnings("rawtypes")
    <K, V> Map getMap(T setting, Type keyType, Type valueType);

    <K, V> Map<K, V> getMap(T setting, Map<K, V> map);

    SettingValue getSettingValue(T setting);
}
