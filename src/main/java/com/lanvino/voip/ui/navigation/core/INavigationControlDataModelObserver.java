package com.lanvino.voip.ui.navigation.core;

/**
 * Told when a tab of the data model changes or another tab gets selected.
 */
public interface INavigationControlDataModelObserver {
	void onTabDescriptorChanged(INavigationDescriptor descriptor);

	void onSelectedTabChanged(INavigationDescriptor descriptor, boolean triggerShowScreen);
}
