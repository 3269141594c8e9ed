package com.lanvino.common.uiframework.screens;

import android.support.annotation.NonNull;

/**
 * Interface that is used to'brand' different modules of the application, for example simple and unified providing to {@link IScreenEnum}
 * what {@link AbstractScreen} should be shown and which flow do belong to.
 */
public interface IScreenBranding {

    /**
     * Returns branded version of {@link IScreenEnum}, the supplied one can be returned without any
     * changes or something new can be created according to rules set in realization.
     *
     * @param descriptor to convert to other form
     *
     * @return changed {@link IScreenEnum}
     */
    IScreenEnum brand(@NonNull final IScreenEnum descriptor);

}
