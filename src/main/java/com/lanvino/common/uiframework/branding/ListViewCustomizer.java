/*
 * Replaces a ListView's item selector with one colored by the background color setting. On
 * Lollipop and newer this is a ripple. On older versions it is a click drawable with resting color
 * 0, sized from the current selector's bounds and honoring the fade flag.
 */
package com.lanvino.common.uiframework.branding;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ListView;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

public class ListViewCustomizer extends AbstractCustomizer{
    private final String LOG_TAG = ListViewCustomizer.class.getSimpleName();
    private ISettingsCtrlActions mSettings;
    private Coloring mFactory;
    
    public ListViewCustomizer(IController c) {
        mFactory = Coloring.get();
        mSettings = c.getSettingsCtrl().getEvents();
        if(mSettings == null){
            throw new IllegalArgumentException("Controllers must be non-null!");
        }
    }
    
    @Override
    public void applyChanges() {
        if(mTarget == null) {
            Log.e(LOG_TAG, "Target should be set prior to this call");
            return;
        }
        
        // Without a background key, the selector's highlight color is 0.
        int primaryColor = (mBackgroundColor == null) ? 0 : mFactory.decodeColor(mSettings.getStr(mBackgroundColor));
        
        // ripple selector on Lollipop and newer, custom click selector otherwise
        Rect padding = ((ListView)mTarget).getSelector().getBounds();
        // The API level decides the drawable type, and only the older branch uses mShouldFade and
        // the bounds read from the existing selector.
        Drawable listDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? mFactory.createListViewRipple(primaryColor)
                : mFactory.createBackgroundDrawable(0, primaryColor, 0, mShouldFade, padding);
            
        ((ListView)mTarget).setSelector(listDrawable);
    }
}
