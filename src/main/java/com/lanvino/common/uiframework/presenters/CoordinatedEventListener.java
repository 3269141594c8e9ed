/*
 * Receives coordinated events, each with an int type and an optional Bundle payload.
 */
package com.lanvino.common.uiframework.presenters;

import android.support.annotation.Nullable;

import com.lanvino.common.uiframework.internal.Bundle;

public interface CoordinatedEventListener {
	void onCoordinatedEvent(int type, @Nullable Bundle data);
}
