package com.lanvino.voip.ui.navigation.core;

import java.util.List;

/**
 * Tabs of a navigation control and which one is selected.
 */
public interface INavigationControlDataModel {
	List<INavigationDescriptor> getTabDescriptors();

	INavigationDescriptor getSelectedTab();

	/**
	 * The user picked the tab.
	 */
	void onTabSelected(INavigationDescriptor descriptor);

	void attachDataModelObserver(INavigationControlDataModelObserver observer);
}
