package com.lanvino.common.controller.settings.branding;

/**
 * A branded GUI element, identified by a string resource id. Its name is the key used in the
 * branding file and in the GuiVisibilities setting; its tag is the setting it edits, if any.
 */
public interface IGuiKey {
    int getId();

    String getName();

    String getPrefName();

    EGuiKeyType getType();

    IGuiGroupKey getGroup();

    Object getTag();
}
