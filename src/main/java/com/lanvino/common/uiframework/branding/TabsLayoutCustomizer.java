/*
 * Colors a TabsLayout from two settings: ColorTabBar for the background and ColorSelection for the
 * active icon, the highlight and the selector line. applyChanges acts only when mTarget is a
 * TabsLayout; any other target is logged as an error and left unchanged.
 */
package com.lanvino.common.uiframework.branding;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.customelements.internal.views.TabsLayout;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

public class TabsLayoutCustomizer extends AbstractCustomizer {

    private final String TAG = ViewGroupCustomizer.class.getSimpleName();
    private ISettingsCtrlActions mSettings;
    private Coloring mFactory;

    public TabsLayoutCustomizer(IController controller) {
        mSettings = controller.getSettingsCtrl().getEvents();
        mFactory = Coloring.get();
        if (mSettings == null) {
            throw new IllegalArgumentException("Controllers must be non-null!");
        }
    }

    @Override
    public void applyChanges() {
        // instanceof is false for null, so this one check covers both an unset target and one of
        // the wrong type.
        if (!(mTarget instanceof TabsLayout)) {
            Log.e(TAG, "Target should be set prior to this call");
        } else {
            // OR-ing 0xff000000 forces full alpha, e.g. a decoded 0x80336699 becomes 0xff336699.
            // The icon and selector line get this opaque form, while the highlight keeps the
            // setting's own alpha.
            int color = mFactory.decodeColor(mSettings.getStr(ESetting.ColorSelection)) | 0xff000000;
            int active = mFactory.decodeColor(mSettings.getStr(ESetting.ColorSelection));
            ((TabsLayout) mTarget).setBackgroundColor(mFactory.decodeColor(mSettings.getStr(ESetting.ColorTabBar)));
            ((TabsLayout) mTarget).setIconColorActive(color);
            ((TabsLayout) mTarget).setIconHighlight(active);
            ((TabsLayout) mTarget).setSelectorLineColor(color);
        }
    }
}
