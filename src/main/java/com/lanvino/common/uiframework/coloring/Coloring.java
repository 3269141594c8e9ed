package com.lanvino.common.uiframework.coloring;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvino.common.controller.IController;
import com.lanvino.common.customelements.internal.views.TabsLayout;
import com.lanvino.common.customelements.internal.views.indexer.IndexLettersView;
import com.lanvino.common.uiframework.branding.AbstractCustomizer;
import com.lanvino.common.uiframework.branding.EditTextCustomizer;
import com.lanvino.common.uiframework.branding.ImageViewCustomizer;
import com.lanvino.common.uiframework.branding.IndexLettersCustomizer;
import com.lanvino.common.uiframework.branding.ListViewCustomizer;
import com.lanvino.common.uiframework.branding.ProgressBarCustomizer;
import com.lanvino.common.uiframework.branding.TabsLayoutCustomizer;
import com.lanvino.common.uiframework.branding.TextViewCustomizer;
import com.lanvino.common.uiframework.branding.ToolbarCustomizer;
import com.lanvino.common.uiframework.branding.ViewGroupCustomizer;
import com.lanvino.common.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Color factory of the UI framework: decodes branded color strings, derives lighter, darker and
 * contrast colors and builds tinted and state drawables. Holds one branding customizer per view
 * type. Created by the Controller with {@link #create(Context, IController)}.
 */
public final class Coloring {
	private static final String TAG = Coloring.class.getSimpleName();
	private static final int FADE_DURATION = 150;
	private static final float LIGHTEN_FACTOR = 0.2f;
	private static final float DARKEN_FACTOR = 0.8f;

	private static Coloring sInstance;

	private final Context mContext;
	private final IController mController;
	private final Map<Class<?>, AbstractCustomizer> mCustomizers = new HashMap<>();
	/** The drawable each contrast state drawable was made from: coloring one again starts from it, not from copies of copies. */
	private final Map<Drawable, Drawable> mContrastSources = new WeakHashMap<>();

	/**
	 * The view types that have a customizer; a view uses the one of its closest type.
	 */
	private static final Class<?>[] CUSTOMIZED_TYPES = new Class<?>[]{EditText.class, TextView.class,
			ImageView.class, IndexLettersView.class, ListView.class, ProgressBar.class, TabsLayout.class,
			android.support.v7.widget.Toolbar.class, android.view.ViewGroup.class};

	private Coloring(Context context, IController controller) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mController = controller;
	}

	public static synchronized void create(@NonNull Context context, @NonNull IController controller) {
		if (sInstance == null) {
			sInstance = new Coloring(context, controller);
		}
	}

	/**
	 * @throws IllegalStateException when {@link #create(Context, IController)} was not called yet
	 */
	public static synchronized Coloring get() {
		if (sInstance == null) {
			throw new IllegalStateException("Coloring is not created");
		}
		return sInstance;
	}

	public static synchronized void destroy() {
		sInstance = null;
	}

	/**
	 * Returns the customizer for the closest registered type of the given view class, or null when
	 * the view type has none (plain Views).
	 */
	@Nullable
	public synchronized AbstractCustomizer getCustomizer(@NonNull Class<?> viewClass) {
		for (Class<?> cls = viewClass; cls != null && View.class.isAssignableFrom(cls); cls = cls.getSuperclass()) {
			for (Class<?> type : CUSTOMIZED_TYPES) {
				if (type == cls) {
					AbstractCustomizer customizer = mCustomizers.get(type);
					if (customizer == null) {
						// Created on first use: the customizers take this instance through get().
						customizer = newCustomizer(type);
						mCustomizers.put(type, customizer);
					}
					return customizer;
				}
			}
		}
		return null;
	}

	private AbstractCustomizer newCustomizer(Class<?> type) {
		if (type == EditText.class) {
			return new EditTextCustomizer(mController);
		} else if (type == TextView.class) {
			return new TextViewCustomizer(mController);
		} else if (type == ImageView.class) {
			return new ImageViewCustomizer(mController);
		} else if (type == IndexLettersView.class) {
			return new IndexLettersCustomizer(mController);
		} else if (type == ListView.class) {
			return new ListViewCustomizer(mController);
		} else if (type == ProgressBar.class) {
			return new ProgressBarCustomizer(mController);
		} else if (type == TabsLayout.class) {
			return new TabsLayoutCustomizer(mController);
		} else if (type == android.support.v7.widget.Toolbar.class) {
			return new ToolbarCustomizer(mController);
		}
		return new ViewGroupCustomizer(mController);
	}

	// Colors

	/**
	 * Decodes an ARGB hex color string such as "ff3366cc" (also with "#" or "0x"), as
	 * Integer.toHexString writes it: missing leading digits are zero. Six digits are an opaque
	 * RGB code, as the color picker dialog takes it. Empty or invalid strings give 0 (transparent).
	 */
	public int decodeColor(@Nullable String color) {
		if (color == null) {
			return 0;
		}
		String hex = color.trim();
		if (hex.startsWith("#")) {
			hex = hex.substring(1);
		} else if (hex.startsWith("0x") || hex.startsWith("0X")) {
			hex = hex.substring(2);
		}
		if (hex.isEmpty() || hex.length() > 8) {
			Log.w(TAG, "Cannot decode color '" + color + "'");
			return 0;
		}
		try {
			return (int) Long.parseLong(hex, 16) | (hex.length() == 6 ? 0xff000000 : 0);
		} catch (NumberFormatException e) {
			Log.w(TAG, "Cannot decode color '" + color + "'");
			return 0;
		}
	}

	/**
	 * Black for light colors and white for dark ones (by perceived brightness).
	 */
	public int getContrastColor(int color) {
		double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return luminance > 0.5 ? Color.BLACK : Color.WHITE;
	}

	public int lightenColor(int color) {
		int alpha = Color.alpha(color);
		int red = (int) (Color.red(color) + (255 - Color.red(color)) * LIGHTEN_FACTOR);
		int green = (int) (Color.green(color) + (255 - Color.green(color)) * LIGHTEN_FACTOR);
		int blue = (int) (Color.blue(color) + (255 - Color.blue(color)) * LIGHTEN_FACTOR);
		return Color.argb(alpha, red, green, blue);
	}

	public int darkenColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] *= DARKEN_FACTOR;
		return Color.HSVToColor(Color.alpha(color), hsv);
	}

	// Drawables

	/**
	 * Returns a mutated copy of the drawable drawn in the given color (keeps the drawable type).
	 */
	@Nullable
	public Drawable colorDrawable(@Nullable Drawable drawable, int color) {
		if (drawable == null) {
			return null;
		}
		Drawable copy = drawable.getConstantState() != null
				? drawable.getConstantState().newDrawable(mContext.getResources()).mutate()
				: drawable.mutate();
		copy.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		copy.setBounds(drawable.getBounds());
		return copy;
	}

	@Nullable
	public Drawable colorDrawable(@DrawableRes int drawableId, int color) {
		return colorDrawable(ContextCompat.getDrawable(mContext, drawableId), color);
	}

	/**
	 * Wraps the drawable so that it is tinted with the color of the current state.
	 */
	@Nullable
	public Drawable colorDrawableWrap(@Nullable Drawable drawable, @NonNull ColorStateList colors) {
		if (drawable == null) {
			return null;
		}
		Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
		DrawableCompat.setTintList(wrapped, colors);
		DrawableCompat.setTintMode(wrapped, PorterDuff.Mode.SRC_IN);
		return wrapped;
	}

	/**
	 * Background with the normal color, the pressed color while pressed, focused or activated,
	 * and the selected color while selected.
	 */
	@NonNull
	public Drawable createBackgroundDrawable(int normal, int pressed, int selected, boolean fade) {
		return createBackgroundDrawable(normal, pressed, selected, fade, null);
	}

	@NonNull
	public Drawable createBackgroundDrawable(int normal, int pressed, int selected, boolean fade, @Nullable Rect bounds) {
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[]{android.R.attr.state_pressed}, colorBox(pressed, bounds));
		states.addState(new int[]{android.R.attr.state_focused}, colorBox(pressed, bounds));
		states.addState(new int[]{android.R.attr.state_activated}, colorBox(pressed, bounds));
		states.addState(new int[]{android.R.attr.state_selected}, colorBox(selected, bounds));
		states.addState(new int[]{}, colorBox(normal, bounds));
		applyFade(states, fade);
		if (bounds != null) {
			states.setBounds(bounds);
		}
		return states;
	}

	/**
	 * Text colors: the normal color, and the contrast of the pressed background while pressed,
	 * focused or selected (the normal color when that background is transparent).
	 */
	@NonNull
	public ColorStateList createContrastStateColors(int normal, int pressedBackground) {
		int contrast = Color.alpha(pressedBackground) == 0 ? normal : getContrastColor(pressedBackground);
		return new ColorStateList(new int[][]{
				{android.R.attr.state_pressed},
				{android.R.attr.state_focused},
				{android.R.attr.state_selected},
				{}},
				new int[]{contrast, contrast, contrast, normal});
	}

	/**
	 * The drawable in the normal color, and in the contrast color of the pressed background while
	 * pressed, focused or selected (the normal color when that background is transparent).
	 */
	@Nullable
	public Drawable createContrastStateDrawable(int normal, int pressedBackground, boolean fade, @Nullable Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		Drawable source = mContrastSources.get(drawable);
		if (source != null) {
			drawable = source;
		}
		int contrast = Color.alpha(pressedBackground) == 0 ? normal : getContrastColor(pressedBackground);
		Drawable states = createMultiStateDrawable(colorDrawable(drawable, normal), colorDrawable(drawable, contrast),
				colorDrawable(drawable, contrast), fade);
		mContrastSources.put(states, drawable);
		return states;
	}

	/**
	 * The drawable in the foreground color over no background; while pressed, the drawable in the
	 * contrast color over the pressed color.
	 */
	@NonNull
	public Drawable createContrastBackgroundDrawable(int foreground, int pressedBackground, boolean fade, @Nullable Drawable drawable) {
		int contrast = getContrastColor(pressedBackground);
		Drawable normal = drawable != null ? colorDrawable(drawable, foreground) : new ColorDrawable(Color.TRANSPARENT);
		Drawable pressed = drawable != null
				? new LayerDrawable(new Drawable[]{new ColorDrawable(pressedBackground), colorDrawable(drawable, contrast)})
				: new ColorDrawable(pressedBackground);
		return createMultiStateDrawable(normal, pressed, pressed, fade);
	}

	@NonNull
	public Drawable createMultiStateDrawable(@Nullable Drawable normal, @Nullable Drawable pressed, @Nullable Drawable selected, boolean fade) {
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[]{android.R.attr.state_pressed}, pressed);
		states.addState(new int[]{android.R.attr.state_focused}, pressed);
		states.addState(new int[]{android.R.attr.state_selected}, selected);
		states.addState(new int[]{}, normal);
		applyFade(states, fade);
		return states;
	}

	/**
	 * A ripple in the given color over a transparent list item.
	 */
	@NonNull
	public Drawable createListViewRipple(int color) {
		return new RippleDrawable(ColorStateList.valueOf(color), null, new ColorDrawable(Color.WHITE));
	}

	private Drawable colorBox(int color, @Nullable Rect bounds) {
		ColorDrawable drawable = new ColorDrawable(color);
		if (bounds != null) {
			drawable.setBounds(bounds);
		}
		return drawable;
	}

	private void applyFade(StateListDrawable states, boolean fade) {
		if (fade) {
			states.setEnterFadeDuration(FADE_DURATION);
			states.setExitFadeDuration(FADE_DURATION);
		}
	}
}
