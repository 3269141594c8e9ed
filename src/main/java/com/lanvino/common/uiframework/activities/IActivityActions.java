/*
 * Lets framework code ask an activity for its name, layout resource, descriptor, coordinator and
 * coordinator descriptor, and root layout; only getCoordinator carries no NonNull promise.
 */
package com.lanvino.common.uiframework.activities;

import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.lanvino.common.uiframework.screens.ICoordinator;
import com.lanvino.common.uiframework.screens.IScreenEnum;

/**
 * What the UI framework asks of its activities.
 */
public interface IActivityActions {
	@NonNull
	String getName();

	@LayoutRes
	int getLayoutResourceId();

	@NonNull
	IActivityEnum getDescriptor();

	@NonNull
	IScreenEnum getCoordinatorDescriptor();

	ICoordinator getCoordinator();

	@NonNull
	ViewGroup getLayout();
}
