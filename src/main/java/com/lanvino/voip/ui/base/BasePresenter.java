package com.lanvino.voip.ui.base;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * Base class for screen presenters. BaseScreen calls create() from its own constructor and start()
 * on every screen start. It skips stop() and destroy() once Controllers or Observables are
 * destroyed.
 */
public abstract class BasePresenter {
    private IController mController;

    /**
     * Default presenter's c-tor. Keeps the controller's pointer. Do not forget
     * to call this c-tor from the derived class!
     *
     * @param aController
     */
    public BasePresenter(IController aController, IUIController aUIController) {
        mController = aController;
    }

    protected IController getController() {
        return mController;
    }

    /* ---------------------------------------------------------------------------*/
    /* API through Controller */
    /* ---------------------------------------------------------------------------*/

    /**
     * Returns the current screen's visibility configuration
     *
     * @param aKey
     * @return definition for components that are represented by the "key"
     */
    public EGuiVisibility getVisibility(IGuiKey aKey) {
        // Each overload looks up the settings controller's events and casts them to
        // ISettingsCtrlActions. A ClassCastException follows if that object does not implement it.
        return mController.getSettingsCtrl().getEvents().getGuiVisibility(aKey);
    }

    public EGuiVisibility getVisibility(int aResId) {
        return mController.getSettingsCtrl().getEvents().getGuiVisibility(aResId);
    }

    public EGuiVisibility getVisibility(String aResIdsName) {
        return mController.getSettingsCtrl().getEvents().getGuiVisibility(aResIdsName);
    }

    /**
     * Passes the given analytics event to the analytics controller
     *
     * @param event
     */
    public void sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents event) {
        mController.getAnalyticsCtrl().getEvents().collectAnalyticsData(event);
    }


    /* BasePresenter subclasses lifecycle */
    /* Must be called from the appropriate lifecycle methods of the LocalView or Screen.
    * This is needed for correct event registration and unregistration. */
    public abstract void create(); // called from onCreate

    /**
     * Can run several times between create() and destroy(), because a stopped screen may be
     * started again.
     */
    public abstract void start(); // called from onStart

    public abstract void stop(); // called from onStop

    /**
     * Not called when the controllers are already being torn down, so this is not a guaranteed
     * final hook.
     */
    public abstract void destroy(); // called from onDestroy
}
