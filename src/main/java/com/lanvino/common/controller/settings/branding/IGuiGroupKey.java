package com.lanvino.common.controller.settings.branding;

import java.util.List;

/**
 * A GUI key that groups other keys (a preference screen or category).
 */
public interface IGuiGroupKey extends IGuiKey {
    List<IGuiGroupKey> getSubgroups();

    List<IGuiKey> getKeys();
}
