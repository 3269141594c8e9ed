package com.lanvino.common.controller.settings.branding;

/**
 * Registry of all GUI keys of the application.
 */
public interface IGuiKeyMap {
    IGuiKey getGuiKey(int guiKeyId);

    IGuiKey getGuiKeyByName(String guiKeyName);

    IGuiKey getGuiKeyByPrefName(String guiKeyPrefName);

    IGuiKey[] getGuiKeysByType(EGuiKeyType... types);

    IGuiKey[] getGlobalRoots();

    IGuiKey[] getAccountRoots();
}
