/*
 * Maps each screen container to the layout resource ID of its hosting view, with OverlayScreen
 * carrying -1 instead of a resource ID.
 */
package com.lanvino.voip.ui.base;

import com.lanvino.common.uiframework.screens.IScreenContainerEnum;
import com.lanvino.voip.R;

public enum EScreenContainer implements IScreenContainerEnum  {
    // name ( resource id)
    NavigationScreen(R.id.main_navigation_container),
    DetailsScreen(R.id.main_details_container),
    OverlayScreen(-1);

    private int mContainerResourceId;

    private EScreenContainer(int containerResourceId) {
        mContainerResourceId = containerResourceId;
    }

    public int getContainerResourceId() {
        return mContainerResourceId;
    }

    @Override
    public int getLayoutId() {
        // Returns the same value as getContainerResourceId, including -1 for OverlayScreen.
        return mContainerResourceId;
    }
}
