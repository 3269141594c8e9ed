package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.settings.branding.EGuiKeyType;
import com.lanvino.common.controller.settings.branding.IGuiGroupKey;
import com.lanvino.common.controller.settings.branding.IGuiKey;

/**
 * A GUI key registered in GuiKeyMap. The name and pref name are filled in by the map from the
 * key's string resource.
 */
public class GuiKey implements IGuiKey {

    private final int mId;
    private final EGuiKeyType mType;
    private final IGuiGroupKey mGroup;
    private final Object mTag;
    private String mName;
    private String mPrefName;

    public GuiKey(int id, EGuiKeyType type, IGuiGroupKey group) {
        this(id, type, group, null);
    }

    /**
     * @param tag the ESetting or EAccSetting the key's preference edits
     */
    public GuiKey(int id, EGuiKeyType type, IGuiGroupKey group, Object tag) {
        mId = id;
        mType = type;
        mGroup = group;
        mTag = tag;
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public String getName() {
        return mName;
    }

    void setName(String name) {
        mName = name;
    }

    @Override
    public String getPrefName() {
        return mPrefName;
    }

    void setPrefName(String prefName) {
        mPrefName = prefName;
    }

    @Override
    public EGuiKeyType getType() {
        return mType;
    }

    @Override
    public IGuiGroupKey getGroup() {
        return mGroup;
    }

    @Override
    public Object getTag() {
        return mTag;
    }

    @Override
    public String toString() {
        return mName;
    }
}
