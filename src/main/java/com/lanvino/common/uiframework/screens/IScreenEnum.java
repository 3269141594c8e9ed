package com.lanvino.common.uiframework.screens;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Each concrete implementation of screen containers should contain {@link IScreenEnum} values.
 * But when main enum is added it should provide its getter. You only need to provide the enum through which
 * you can take the list of it. You can take values() in the constructor and save it in a final field.
 *
 */
public interface IScreenEnum {

    /**
     * May return null, so callers must handle a descriptor without a parent.
     */
    @Nullable
    IScreenEnum getParent();

    String name();

    /**
     * Never null; PagerBackStack keys its per-set stacks by this set's ordinal.
     */
    @NonNull
    IScreenSetEnum getScreenSet();

    Class<? extends AbstractScreen> getScreenClass();
}
