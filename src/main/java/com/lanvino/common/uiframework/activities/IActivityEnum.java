/*
 * Descriptor naming an activity type and the AbstractActivity subclass to launch.
 */
package com.lanvino.common.uiframework.activities;

import android.support.annotation.NonNull;

public interface IActivityEnum {
    @NonNull
    String name();

    @NonNull
    Class<? extends AbstractActivity> getActivityClass();
}
