package com.lanvino.common.uiframework.screens;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.customelements.internal.views.undo.UndoActionHandler;
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler;
import com.lanvino.common.uiframework.internal.Bundle;

/**
 * Base interface that should be implemented by all coordinators.
 * It is returned to screens by {@link IScreenActions#getCoordinator()}.
 *
 * Navigation operations are reachable through {@link #flow()}.
 */
public interface ICoordinator {

    /**
     * @return {@link AbstractIntentHandler} if coordinator can handle intents otherwise null
     */
    @Nullable
    AbstractIntentHandler getIntentHandler();

    /**
     * @return {@link UndoActionHandler} if coordinator can undo actions otherwise null
     */
    @Nullable
    UndoActionHandler getUndoAction();

    /**
     * Setting the bundle used for restoring the flow.
     *
     * @param savedInstanceState of the main activity
     */
    @NonNull
    ICoordinator useBundle(@Nullable final Bundle savedInstanceState);

    /** Obtain reference of navigational flow
     * @return reference of navigational flow
     */
    @NonNull
    INavigationFlow flow();
}
