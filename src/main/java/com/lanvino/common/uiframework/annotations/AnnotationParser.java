package com.lanvino.common.uiframework.annotations;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the UI framework annotations by reflection: the class annotations {@link Layout},
 * {@link Menu} and {@link StayUnderKeyboard} into the predefined fields, and the {@link Inject},
 * {@link Clickable} and {@link LongClickable} field annotations into views of a layout.
 */
public final class AnnotationParser {
	private static final String TAG = AnnotationParser.class.getSimpleName();
	private static final String FIELD_LAYOUT = "mLayoutId";
	private static final String FIELD_MENU = "mMenuId";
	private static final String FIELD_STAY_UNDER_KEYBOARD = "mStayUnderKeyboard";

	private AnnotationParser() {
	}

	/**
	 * Writes the values of the class annotations (the nearest in the class hierarchy) into the
	 * target's mLayoutId, mMenuId and mStayUnderKeyboard fields.
	 */
	public static void parsePredefinedFields(@NonNull Object target) {
		Layout layout = findClassAnnotation(target.getClass(), Layout.class);
		if (layout != null) {
			setField(target, FIELD_LAYOUT, layout.value());
		}
		Menu menu = findClassAnnotation(target.getClass(), Menu.class);
		// A screen without a menu gets -1, which UiManager.inflateMenu reads as no menu of its own.
		if (menu != null || target instanceof AbstractScreen) {
			setField(target, FIELD_MENU, menu != null ? menu.value() : -1);
		}
		if (findClassAnnotation(target.getClass(), StayUnderKeyboard.class) != null) {
			setField(target, FIELD_STAY_UNDER_KEYBOARD, true);
		}
	}

	/**
	 * Finds the views of the target's {@link Inject} fields under root. Unless recoloring, the views
	 * are assigned to the fields and get the target as click and long click listener where the
	 * field says so. Then each view whose annotation allows it is colored.
	 *
	 * @return ids of the views found
	 */
	@NonNull
	public static List<Integer> parseViews(@NonNull Object target, @Nullable View root, boolean recolor) {
		List<Integer> ids = new ArrayList<>();
		if (root == null) {
			Log.w(TAG, "parseViews - no root view for " + target.getClass().getSimpleName());
			return ids;
		}
		for (Class<?> cls = target.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
			for (Field field : cls.getDeclaredFields()) {
				Inject inject = field.getAnnotation(Inject.class);
				if (inject == null) {
					continue;
				}
				int id = resolveId(inject, root);
				View view = id == 0 ? null : (root.getId() == id ? root : root.findViewById(id));
				if (view == null) {
					Log.w(TAG, "View for field " + cls.getSimpleName() + "." + field.getName() + " not found");
					continue;
				}
				ids.add(id);
				if (!recolor) {
					try {
						field.setAccessible(true);
						field.set(target, view);
					} catch (IllegalAccessException | IllegalArgumentException e) {
						Log.e(TAG, "Cannot inject " + cls.getSimpleName() + "." + field.getName() + ": " + e.getMessage());
						continue;
					}
					if (field.isAnnotationPresent(Clickable.class) && target instanceof View.OnClickListener) {
						view.setOnClickListener((View.OnClickListener) target);
					}
					if (field.isAnnotationPresent(LongClickable.class) && target instanceof View.OnLongClickListener) {
						view.setOnLongClickListener((View.OnLongClickListener) target);
					}
				}
				if (inject.col()) {
					try {
						ColoringHelper.customize(view, first(inject.back()), first(inject.fore()), inject.inv(),
								inject.fade(), inject.tag(), inject.thin());
					} catch (RuntimeException e) {
						Log.e(TAG, "Cannot color " + cls.getSimpleName() + "." + field.getName(), e);
					}
				}
			}
		}
		return ids;
	}

	private static int resolveId(Inject inject, View root) {
		if (inject.value() != 0) {
			return inject.value();
		}
		if (inject.id() != 0) {
			return inject.id();
		}
		if (!inject.name().isEmpty()) {
			return root.getResources().getIdentifier(inject.name(), "id", root.getContext().getPackageName());
		}
		return 0;
	}

	@Nullable
	private static ESetting first(ESetting[] settings) {
		return settings.length > 0 ? settings[0] : null;
	}

	@Nullable
	private static <A extends java.lang.annotation.Annotation> A findClassAnnotation(Class<?> cls, Class<A> type) {
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			A annotation = c.getAnnotation(type);
			if (annotation != null) {
				return annotation;
			}
		}
		return null;
	}

	private static void setField(Object target, String name, Object value) {
		for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				field.set(target, value);
				return;
			} catch (NoSuchFieldException e) {
				// look in the super class
			} catch (IllegalAccessException | IllegalArgumentException e) {
				Log.e(TAG, "Cannot set " + name + " of " + target.getClass().getSimpleName() + ": " + e.getMessage());
				return;
			}
		}
		Log.w(TAG, target.getClass().getSimpleName() + " has no field " + name);
	}
}
