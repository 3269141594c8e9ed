package com.lanvino.common.uiframework.coloring;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uiframework.branding.AbstractCustomizer;
import com.lanvino.common.uiframework.branding.ProgressBarCustomizer;
import com.lanvino.common.util.Log;

import java.util.Collection;

/**
 * Static coloring helpers of the old UI: colors views from a {@link ColoringData} map, recolors
 * filter tabs, list selectors and navigation icons from the branded color settings.
 */
public final class ColoringHelper {
	private static final String TAG = ColoringHelper.class.getSimpleName();

	public enum EColoringMode {
		/** Background and foreground from the settings. */
		Simple,
		/** The foreground is the contrast color of the background. */
		Inverse,
		/** Only the icon (image or compound drawables) gets the foreground color. */
		IconOnly,
		/** Branded login button. */
		LoginButton
	}

	private static Resources sResources;
	private static ISettingsCtrlActions sSettings;

	private ColoringHelper() {
	}

	public static void init(@NonNull Resources resources, @NonNull ISettingsCtrlActions settings) {
		sResources = resources;
		sSettings = settings;
	}

	public static int convertToColorInt(@Nullable String color) {
		return Coloring.get().decodeColor(color);
	}

	private static int color(@NonNull ESetting setting) {
		return Coloring.get().decodeColor(sSettings.getStr(setting));
	}

	/**
	 * Colors the views of the map found under root. Ids that are not found are skipped.
	 */
	public static void colorViews(@Nullable View root, @Nullable Collection<ColoringData> mapping) {
		if (root == null || mapping == null || sSettings == null) {
			return;
		}
		for (ColoringData data : mapping) {
			View view = root.getId() == data.getViewId() ? root : root.findViewById(data.getViewId());
			if (view == null) {
				Log.w(TAG, "colorViews - view not found: " + data.getViewId());
				continue;
			}
			switch (data.getMode()) {
				case IconOnly:
					if (data.getForeground() != null) {
						colorIcons(view, color(data.getForeground()));
					}
					break;
				case LoginButton:
					customize(view, data.getBackground(), data.getForeground(), false, data.isFade(),
							AbstractCustomizer.Tag.LBC, false);
					break;
				case Inverse:
					customize(view, data.getBackground(), data.getForeground(), true, data.isFade(),
							AbstractCustomizer.Tag.NS, false);
					break;
				case Simple:
				default:
					customize(view, data.getBackground(), data.getForeground(), false, data.isFade(),
							AbstractCustomizer.Tag.NS, false);
					break;
			}
		}
	}

	/**
	 * Applies the branding customizer that fits the view type. Views without a customizer only get
	 * the background color; a progress bar, which takes only the foreground color, keeps its own
	 * colors when none is named.
	 */
	public static void customize(@NonNull View view, @Nullable ESetting back, @Nullable ESetting fore, boolean inverse,
								 boolean fade, int tag, boolean thinFont) {
		AbstractCustomizer customizer = Coloring.get().getCustomizer(view.getClass());
		if (customizer instanceof ProgressBarCustomizer && fore == null) {
			return;
		}
		if (customizer == null) {
			if (back != null) {
				view.setBackground(Coloring.get().createBackgroundDrawable(color(back), color(back), color(back), fade));
			}
			return;
		}
		customizer.setTarget(view);
		customizer.setBackgroundColor(back);
		customizer.setForegroundColor(fore, inverse);
		customizer.setShouldFade(fade);
		customizer.setTag(tag);
		customizer.setThinFont(thinFont);
		customizer.applyChanges();
		customizer.setTarget(null);
	}

	private static void colorIcons(View view, int color) {
		if (view instanceof ImageView) {
			ImageView image = (ImageView) view;
			image.setImageDrawable(Coloring.get().colorDrawable(image.getDrawable(), color));
		} else if (view instanceof TextView) {
			TextView text = (TextView) view;
			Drawable[] drawables = text.getCompoundDrawables();
			for (int i = 0; i < drawables.length; i++) {
				drawables[i] = Coloring.get().colorDrawable(drawables[i], color);
			}
			text.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				colorIcons(group.getChildAt(i), color);
			}
		}
	}

	/**
	 * The list selector shows the selection color while an item is pressed.
	 */
	public static void colorListSelector(@Nullable ListView listView) {
		if (listView == null || sSettings == null) {
			return;
		}
		int selection = color(ESetting.ColorSelection);
		listView.setSelector(Coloring.get().createBackgroundDrawable(Color.TRANSPARENT, selection, selection, true));
	}

	/**
	 * Tab icon: the first icon in the contrast color of the tab bar; while the tab is selected or
	 * pressed, the second icon (or the first when there is none) in the brand tint.
	 */
	@Nullable
	public static Drawable colorNavigationIcon(@Nullable int[] iconIds) {
		if (sResources == null || iconIds == null || iconIds.length == 0 || iconIds[0] <= 0) {
			return null;
		}
		Coloring coloring = Coloring.get();
		Drawable icon = sResources.getDrawable(iconIds[0]);
		Drawable selectedIcon = iconIds.length > 1 && iconIds[1] > 0 ? sResources.getDrawable(iconIds[1]) : icon;
		int normal = coloring.getContrastColor(color(ESetting.ColorTabBar));
		int active = color(ESetting.ColorBrandTint);
		Drawable selected = coloring.colorDrawable(selectedIcon, active);
		return coloring.createMultiStateDrawable(coloring.colorDrawable(icon, normal), selected, selected, false);
	}

	/**
	 * Notification badge of a tab in the given color, -1 for the brand default color.
	 */
	@Nullable
	public static Drawable colorNavigationNotification(@DrawableRes int iconId, int color) {
		if (sResources == null || iconId <= 0) {
			return null;
		}
		int badge = color == -1 ? color(ESetting.ColorBrandDefault) : color;
		return Coloring.get().colorDrawable(sResources.getDrawable(iconId), badge);
	}

	/**
	 * The active filter tab has the contrast of the segment control color as background and the
	 * segment control color as text, so it stands out on the filter bar (ColorNavBar).
	 */
	public static void recolorActiveFilter(@Nullable TextView filter, @DrawableRes int backgroundId) {
		if (filter == null || sResources == null) {
			return;
		}
		int segment = color(ESetting.ColorSegControl);
		filter.setBackground(Coloring.get().colorDrawable(sResources.getDrawable(backgroundId), Coloring.get().getContrastColor(segment)));
		filter.setTextColor(segment);
	}

	/**
	 * An inactive filter tab has no background and the contrast of the filter bar's color
	 * (ColorNavBar) as text.
	 */
	public static void recolorInactiveFilter(@Nullable TextView filter, @DrawableRes int backgroundId) {
		if (filter == null || sResources == null) {
			return;
		}
		filter.setBackground(Coloring.get().colorDrawable(sResources.getDrawable(backgroundId), Color.TRANSPARENT));
		filter.setTextColor(Coloring.get().getContrastColor(color(ESetting.ColorNavBar)));
	}

	public static void recolorFilters(@Nullable TextView active, @Nullable Collection<? extends TextView> inactive,
									  @DrawableRes int backgroundId) {
		recolorActiveFilter(active, backgroundId);
		if (inactive != null) {
			for (TextView filter : inactive) {
				if (filter != active) {
					recolorInactiveFilter(filter, backgroundId);
				}
			}
		}
	}
}
