package com.lanvino.common.uiframework.helpers;

import android.support.annotation.NonNull;

/**
 * Something known by a name.
 */
public interface INamedInstance {
	@NonNull
	String getName();
}
