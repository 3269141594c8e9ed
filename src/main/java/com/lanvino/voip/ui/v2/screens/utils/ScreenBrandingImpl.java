/*
 * Swaps a requested screen for a branded variant based on settings. Only CONTACT_LIST is ever
 * replaced, and every other screen passes through unchanged.
 */
package com.lanvino.voip.ui.v2.screens.utils;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.screens.IScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;

public class ScreenBrandingImpl implements IScreenBranding {

	@Override
	public @NonNull IScreenEnum brand(final @NonNull IScreenEnum screenEnum) {
		IScreenEnum screen = screenEnum;
		// Genband
		if(screen == EScreenList.CONTACT_LIST){
			// The Genband check runs first, so when both Genband and FeatureX are on,
			// GENBAND_CONTACT_LIST wins.
			if (Controllers.get().settings.genbandEnabled()) {
				screen = EScreenList.GENBAND_CONTACT_LIST;
			}
			// BriaX 
			else {
				if (Controllers.get().settings.getBool(ESetting.FeatureX)) {
					screen = EScreenList.BRIAX_CONTACT_LIST;
				}
			}
		}
		return screen;
	}

}
