package com.lanvino.common.uiframework.screens;

import android.support.annotation.NonNull;

/**
 * Navigation operations of a coordinator, obtained through ICoordinator.flow(); goBack and goUp
 * report through their result whether the screen or flow changed.
 */
public interface INavigationFlow {

    /**
     * Tries to forward screen, staying in the same flow or launching a different flow.
     *
     * @param screenDescriptor to the next screen, that can also be from another flow.
     */
    void goTo(@NonNull final IScreenEnum screenDescriptor);

    /**
     * Tries to go back. If it comes to the main screen of the flow, or there is no screen to go back to
     * then it returns false, true otherwise.
     *
     * @return true if screen changed
     */
    boolean goBack();

    /**
     * Used to go to the previous flow and main screen of that flow. If no such flow exists, nothing will happen.
     *
     * @return true if flow changed.
     */
    boolean goUp();

}
