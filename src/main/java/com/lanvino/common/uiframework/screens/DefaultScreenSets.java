/*
 * Supplies one default screen set whose id string and id number are the constant's name and
 * ordinal.
 */
package com.lanvino.common.uiframework.screens;

import android.support.annotation.NonNull;

public enum DefaultScreenSets implements IScreenSetEnum {
    NONE;

    @NonNull
    @Override
    public String getName() {
        return this.name();
    }

    @Override
    public int getOrdinal() {
        return this.ordinal();
    }
}
