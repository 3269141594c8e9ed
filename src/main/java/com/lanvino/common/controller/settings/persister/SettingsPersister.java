package com.lanvino.common.controller.settings.persister;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.types.SettingValue;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Static access to the persister of each setting (the one of its group). DefaultPersister keeps
 * the settings of the current user in the "settings" SharedPreferences.
 */
public final class SettingsPersister {

    public static final ISettingsPersister DefaultPersister = new SharedPreferencesSettingsPersister("settings", "");

    /**
     * Persisters written to since the last flush.
     */
    private static final Set<ISettingsPersister> sDirty = new LinkedHashSet<ISettingsPersister>();

    private SettingsPersister() {
    }

    public static boolean isPersisted(ESetting setting) {
        return setting.getPersister().isPersisted(setting);
    }

    public static ArrayList<String> readRaw(ESetting setting) {
        return setting.getPersister().readRaw(setting);
    }

    public static void writeRaw(ESetting setting, String[] values) {
        ISettingsPersister persister = setting.getPersister();
        persister.writeRaw(setting, values);
        synchronized (sDirty) {
            sDirty.add(persister);
        }
    }

    public static SettingValue readSettingValue(ESetting setting) {
        return setting.getPersister().readSettingValue(setting);
    }

    public static void writeSettingValue(ESetting setting, SettingValue value) {
        ISettingsPersister persister = setting.getPersister();
        persister.writeSettingValue(setting, value);
        synchronized (sDirty) {
            sDirty.add(persister);
        }
    }

    /**
     * Commits the pending writes of every persister written to.
     */
    public static void flush() {
        ISettingsPersister[] dirty;
        synchronized (sDirty) {
            dirty = sDirty.toArray(new ISettingsPersister[sDirty.size()]);
            sDirty.clear();
        }
        for (ISettingsPersister persister : dirty)
            persister.flush();
        DefaultPersister.flush();
    }
}
