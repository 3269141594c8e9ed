package com.lanvino.common.uiframework.presenters;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.settings.ESetting;

import java.util.Set;

/**
 * Told by its presenter when color settings change.
 */
public interface IColorChangedObserver {
	void onColorsChanged(@NonNull Set<ESetting> changedColors);
}
