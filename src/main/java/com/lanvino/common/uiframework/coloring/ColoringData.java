package com.lanvino.common.uiframework.coloring;

import android.support.annotation.IdRes;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.settings.ESetting;

/**
 * One entry of a coloring map for {@link ColoringHelper#colorViews}: the view id, the foreground
 * and background color settings (either may be null), the coloring mode and whether state changes
 * fade.
 */
public class ColoringData {
	private final int mViewId;
	private final ESetting mForeground;
	private final ESetting mBackground;
	private final ColoringHelper.EColoringMode mMode;
	private final boolean mFade;

	public ColoringData(@IdRes int viewId, @Nullable ESetting foreground, @Nullable ESetting background,
						ColoringHelper.EColoringMode mode, boolean fade) {
		mViewId = viewId;
		mForeground = foreground;
		mBackground = background;
		mMode = mode == null ? ColoringHelper.EColoringMode.Simple : mode;
		mFade = fade;
	}

	public ColoringData(@IdRes int viewId, @Nullable ESetting foreground, @Nullable ESetting background,
						ColoringHelper.EColoringMode mode) {
		this(viewId, foreground, background, mode, false);
	}

	public int getViewId() {
		return mViewId;
	}

	@Nullable
	public ESetting getForeground() {
		return mForeground;
	}

	@Nullable
	public ESetting getBackground() {
		return mBackground;
	}

	public ColoringHelper.EColoringMode getMode() {
		return mMode;
	}

	public boolean isFade() {
		return mFade;
	}
}
