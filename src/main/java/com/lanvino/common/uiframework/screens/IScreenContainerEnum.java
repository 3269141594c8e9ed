package com.lanvino.common.uiframework.screens;

import android.support.annotation.IdRes;

/**
 * To avoid dependency from the container of concrete implementation of {@link AbstractScreen}
 * Each concrete implementation of {@link IScreenEnum} should implement this interface.
 *
 */
public interface IScreenContainerEnum {

    /**
     * @return layout id of the container, where the {@link IScreenEnum} is to be shown
     */
    @IdRes
    int getLayoutId();

}
