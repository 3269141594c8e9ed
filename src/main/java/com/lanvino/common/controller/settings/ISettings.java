package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.types.SettingValue;

import java.util.List;
import java.util.Map;

/**
 * Read and write access to a set of settings keyed by a setting enum.
 */
public interface ISettings<T> extends ISettingsReader<T> {

    void set(T setting, String value);

    void set(T setting, Boolean value);

    void set(T setting, int value);

    void set(T setting, long value);

    void set(T setting, float value);

    void set(T setting, Variant value);

    <E extends Enum<?>> void set(T setting, E value);

    <E> void set(T setting, E[] value);

    <E> void set(T setting, List<E> value);

    <K, V> void set(T setting, Map<K, V> value);

    void set(T setting, SettingValue value);
}
