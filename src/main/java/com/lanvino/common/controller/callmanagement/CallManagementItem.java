package com.lanvino.common.controller.callmanagement;

import java.util.ArrayList;
import java.util.List;

/**
 * One call management page of the operator portal: its name (also the string resource of its
 * title), its URL, whether its rule is the active one, and its sub-pages.
 */
public class CallManagementItem {

	private final String mName;
	private final String mUrl;
	private boolean mActive = false;
	private final List<CallManagementItem> mSubItems = new ArrayList<CallManagementItem>();

	public CallManagementItem(String name, String url) {
		mName = name;
		mUrl = url;
	}

	public String getName() {
		return mName;
	}

	public String getUrl() {
		return mUrl;
	}

	public boolean isActive() {
		return mActive;
	}

	void setActive(boolean active) {
		mActive = active;
	}

	public boolean hasSubItems() {
		return !mSubItems.isEmpty();
	}

	public List<CallManagementItem> getSubItems() {
		return mSubItems;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CallManagementItem && mName.equals(((CallManagementItem) o).mName);
	}

	@Override
	public int hashCode() {
		return mName.hashCode();
	}
}
