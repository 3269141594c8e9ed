/*
 * Brands an IndexLettersView. It sets the letter color to the brand tint setting and the
 * background to a touch drawable whose pressed color is the brand default, with fading always on.
 * It ignores the stored color keys, tag and flags.
 */
package com.lanvino.common.uiframework.branding;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.customelements.internal.views.indexer.IndexLettersView;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

public class IndexLettersCustomizer extends AbstractCustomizer {
    private final String TAG = ViewGroupCustomizer.class.getSimpleName();
    private ISettingsCtrlActions mSettings;
    private Coloring mFactory;

    public IndexLettersCustomizer(IController c) {
        mSettings = c.getSettingsCtrl().getEvents();
        mFactory = Coloring.get();
        if (mSettings == null) {
            throw new IllegalArgumentException("Controllers must be non-null!");
        }
    }

    @Override
    public void applyChanges() {
        // A target that is not an IndexLettersView, including null, is only logged and left
        // unchanged.
        if (mTarget != null && mTarget instanceof IndexLettersView) {
            ((IndexLettersView) mTarget).setTextColor(mFactory.decodeColor(mSettings.getStr(ESetting.ColorBrandTint)));

            // Starts from an empty rectangle so that the factory still gets bounds when the view
            // has no background.
            Rect padding = new Rect();
            if (mTarget.getBackground() != null) {
                padding = mTarget.getBackground().getBounds();
            }
            Drawable touchDrawable = mFactory.createBackgroundDrawable(0,
                    mFactory.decodeColor(mSettings.getStr(ESetting.ColorBrandDefault)), 0, true, padding);
            ((IndexLettersView) mTarget).setBackground(touchDrawable);
        } else {
            Log.e(TAG, "Target should be set prior to this call");
        }
    }

}
