package com.lanvino.common.uiframework.screens;

import android.support.annotation.NonNull;

/**
 * Enum implementations can return name() and ordinal(), as DefaultScreenSets does.
 */
public interface IScreenSetEnum {

    /** @return string to be used as id for this screen set */
    @NonNull String getName();

    /** @return int to be used as id for this screen set */
    int getOrdinal();

}
