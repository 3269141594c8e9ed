package com.lanvino.common.controller.settings.persister;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.types.SettingValue;

import java.util.ArrayList;

/**
 * Storage of setting values for one user at a time. Writes are buffered until flush.
 */
public interface ISettingsPersister {

    String getUser();

    /**
     * Switches to another user's storage; pending writes of the current user are flushed first.
     */
    void setUser(String user);

    boolean userExists(String user);

    boolean isPersisted(ESetting setting);

    /**
     * The stored strings of the setting, or an empty list when it is not stored.
     */
    ArrayList<String> readRaw(ESetting setting);

    void writeRaw(ESetting setting, String[] values);

    /**
     * The stored value, or the setting's hard-coded default when it is not stored.
     */
    SettingValue readSettingValue(ESetting setting);

    void writeSettingValue(ESetting setting, SettingValue value);

    void flush();
}
