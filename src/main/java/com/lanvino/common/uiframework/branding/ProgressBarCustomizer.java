/*
 * Tints a ProgressBar with one configured color. The constructor takes the settings source from
 * the controller and rejects a null one. applyChanges then decodes the setting named by
 * mForegroundColor and applies it as an SRC_IN color filter to the progress and indeterminate
 * drawables, or only logs an error when no target is set.
 */
package com.lanvino.common.uiframework.branding;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.widget.ProgressBar;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

public class ProgressBarCustomizer extends AbstractCustomizer {
	private final String LOG_TAG = ViewGroupCustomizer.class.getSimpleName();

	private ISettingsCtrlActions mSettings;
	
	private Coloring mFactory = Coloring.get();
	
	public ProgressBarCustomizer(IController controller) {
		mSettings = controller.getSettingsCtrl().getEvents();
		
		if (mSettings == null) {
			throw new IllegalArgumentException("Controllers must be non-null!");
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void applyChanges() {
		if (mTarget == null) {
			Log.e(LOG_TAG, "Target should be set prior to this call");
		} else {
			ProgressBar vg = (ProgressBar) mTarget;
			// Set the foreground coloring.
			int foreground = Coloring.get().decodeColor(mSettings.getStr(mForegroundColor));
			
			// SRC_IN keeps each drawable's shape and alpha but replaces its color. Each drawable
			// is skipped when the bar has none.
			if(vg.getProgressDrawable() != null)
				vg.getProgressDrawable().setColorFilter(foreground, PorterDuff.Mode.SRC_IN);
			
			if(vg.getIndeterminateDrawable() != null)
				vg.getIndeterminateDrawable().setColorFilter(foreground, PorterDuff.Mode.SRC_IN);
		}
	}
}
