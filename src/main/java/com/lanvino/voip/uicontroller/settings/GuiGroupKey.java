/*
 * A GUI key that also holds child groups and child keys in two lists. The package-private add
 * methods fill them, and the getters return the live lists, so later additions show through
 * earlier results. Insertion order is kept and duplicates are not filtered.
 */
package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.settings.branding.EGuiKeyType;
import com.lanvino.common.controller.settings.branding.IGuiGroupKey;
import com.lanvino.common.controller.settings.branding.IGuiKey;

import java.util.ArrayList;
import java.util.List;

/**
 * A GUI key grouping other keys; GuiKeyMap attaches the children.
 */
public class GuiGroupKey extends GuiKey implements IGuiGroupKey {

    private final ArrayList<IGuiGroupKey> mSubgroups = new ArrayList<IGuiGroupKey>();
    private final ArrayList<IGuiKey> mKeys = new ArrayList<IGuiKey>();

    public GuiGroupKey(int id, EGuiKeyType type, IGuiGroupKey group) {
        super(id, type, group);
    }

    void addSubgroup(IGuiGroupKey subgroup) {
        mSubgroups.add(subgroup);
    }

    void addKey(IGuiKey key) {
        mKeys.add(key);
    }

    @Override
    public List<IGuiGroupKey> getSubgroups() {
        return mSubgroups;
    }

    @Override
    public List<IGuiKey> getKeys() {
        return mKeys;
    }
}
