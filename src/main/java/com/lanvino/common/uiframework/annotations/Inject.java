package com.lanvino.common.uiframework.annotations;

import com.lanvino.common.controller.settings.ESetting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Put on a view field: {@link AnnotationParser#parseViews} finds the view by id (value or id) or by
 * id name (name) and assigns it, then brands it with the background and foreground color
 * settings, the customizer tag and the flags, unless col is false.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Inject {
	/** View id, same as {@link #id()}. */
	int value() default 0;

	/** View id. */
	int id() default 0;

	/** Resource name of the view id, used when no id is given. */
	String name() default "";

	/** Background color setting; transparent when not given (a toolbar then takes the nav bar color). */
	ESetting[] back() default {ESetting.ColorTransparent};

	/** Foreground color setting; none when empty. */
	ESetting[] fore() default {};

	/** Customizer tag (AbstractCustomizer.Tag), NS (-1) when not given. */
	int tag() default -1;

	/** State changes fade. */
	boolean fade() default false;

	/** The foreground is the contrast color of the background. */
	boolean inv() default false;

	/** Thin font. */
	boolean thin() default false;

	/** Whether the view is colored at all. */
	boolean col() default true;
}
