package com.lanvino.common.customelements.internal.views.buttons;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation used for text location / position in main buttons.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface TextLocation {
}
