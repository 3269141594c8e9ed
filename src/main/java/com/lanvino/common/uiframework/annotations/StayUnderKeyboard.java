package com.lanvino.common.uiframework.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Put on a screen class whose layout stays under the soft keyboard instead of being resized;
 * {@link AnnotationParser#parsePredefinedFields(Object)} sets the class's mStayUnderKeyboard field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StayUnderKeyboard {
}
