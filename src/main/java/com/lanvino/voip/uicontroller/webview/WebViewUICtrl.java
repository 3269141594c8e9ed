/*
 * Caches one web-view screen per call-management item and tracks which screen was last shown in
 * the details container. showWebView builds or reuses a screen, removeWebView and clearWebViews
 * take the current one down, and the refresh methods reload cached screens. The constructor
 * ignores its arguments and shutdown does nothing, so the cache lasts until clearWebViews or the
 * instance goes away.
 */
package com.lanvino.voip.uicontroller.webview;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.IBaseScreen;
import com.lanvino.voip.ui.custom.CustomWebViewScreen;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

import java.util.HashMap;
import java.util.Map;

public class WebViewUICtrl
        extends SpecUICtrl<IWebViewUICtrlObserver, IWebViewUICtrlEvents, IWebViewUICtrlEvents.EWebViewUIState>
        implements IWebViewUICtrlEvents, IUIBaseType.WebViewUI {
    /**
     * Lookups rely on CallManagementItem's equals and hashCode; an entry whose screen is destroyed
     * is replaced on the next showWebView for that item.
     */
    private HashMap<CallManagementItem, CustomWebViewScreen> mCachedCallManagementWebViews = new HashMap<CallManagementItem, CustomWebViewScreen>();
    /**
     * The screen last passed to showScreen, or null once it has been removed or cleared;
     * removeWebView compares it by identity.
     */
    private Object currentCallManagementWebView;

    public WebViewUICtrl(UIController aUIController,
                         IRealCtrlBase<IControllerObserver, IController> aCtrl) {
    }

    @Override
    public IWebViewUICtrlEvents getUICtrlEvents() {return this;}

    @Override
    public Object[] getParams() {return null;}

    @Override
    public void onUiCtrlShutDown() {}

    @Override
    public void showWebView(MainActivity aMainActivity, CallManagementItem aCallManagementItem) {
        CustomWebViewScreen cmw = mCachedCallManagementWebViews.get(aCallManagementItem);
        // A destroyed cached screen is rebuilt rather than shown again.
        if (cmw == null || IBaseScreen.EScreenState.Destroyed == cmw.getScreenState()) {
            String title = "Unknown";
            // The item name is looked up as a string resource of the app package; getIdentifier
            // returns 0 when none matches, so the title stays "Unknown".
            int resId = aMainActivity.getResources().getIdentifier(aCallManagementItem.getName(), "string",
                                                                   aMainActivity.getPackageName());
            if (resId != 0) {
                title = aMainActivity.getString(resId);
            }
            cmw = new CustomWebViewScreen(aMainActivity, aCallManagementItem.getUrl(), title);
            mCachedCallManagementWebViews.put(aCallManagementItem, cmw);
        }

        aMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, cmw);
        currentCallManagementWebView = cmw;
    }

    @Override
    public void removeWebView(MainActivity aMainActivity, CustomWebViewScreen aWebView) {
        // Only the currently shown cached screen is removed; passing an older or uncached screen
        // leaves the details container as it is.
        if (mCachedCallManagementWebViews.containsValue(aWebView) &&
                aWebView == currentCallManagementWebView) {
            aMainActivity.getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
            currentCallManagementWebView = null;
        }
    }

    @Override
    public void refreshCallManagementWebView(CallManagementItem aCallManagementItem) {
        CustomWebViewScreen cmw = mCachedCallManagementWebViews.get(aCallManagementItem);
        if (cmw != null) {
            cmw.refresh();
        }
    }

    @Override
    public void refreshAllCallManagementWebViewsExceptCurrent(CallManagementItem aCallManagementItem) {
        for (Map.Entry<CallManagementItem, CustomWebViewScreen> cmw : mCachedCallManagementWebViews.entrySet()) {
            // The given item's own screen is skipped by equals; passing null refreshes every
            // cached screen, since equals(null) is false.
            if (!cmw.getKey().equals(aCallManagementItem)) {
                cmw.getValue().refresh();
            }
        }
    }

    @Override
    public void refreshAllCallManagementWebViews() {
        for (CustomWebViewScreen cmw : mCachedCallManagementWebViews.values()) {
            cmw.refresh();
        }
    }

    @Override
    public void clearWebViews(MainActivity aMainActivity) {
        // The cache is emptied first so later showWebView calls build fresh screens; the details
        // screen is removed only if one is recorded as current.
        mCachedCallManagementWebViews.clear();
        if (currentCallManagementWebView != null) {
            aMainActivity.getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
            currentCallManagementWebView = null;
        }
    }

}
