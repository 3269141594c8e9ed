package com.lanvino.common.controller.contact.buddy;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Filter;

import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider;
import com.lanvino.common.uireusable.dataprovider.IFilterableSimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.IBuddyListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The buddy list the screens show: the buddy controller's buddies under its current group and
 * presence filter, narrowed by the search text.
 */
class BuddyDataProvider extends AbstractFilterableListDataProvider<IBuddyListItem> implements IFilterableSimpleDataProvider<IBuddyListItem> {

	private final BuddyController mBuddyCtrl;

	BuddyDataProvider(BuddyController aBuddyCtrl) {
		mBuddyCtrl = aBuddyCtrl;
	}

	/**
	 * Reloads the list without search text. With no listener to tell (the old UI's contacts screen), the list is
	 * reloaded at once, since the controller tells the screens through onBuddyListUpdated right after.
	 */
	void updateList() {
		if (mDataProviderListener != null)
			filterData("");
		else
			swapData(getFullResults());
	}

	/** Reloads the list with the last search text. */
	void updateListWithLastFiltering() {
		if (mDataProviderListener != null)
			refilter();
		else
			swapData(TextUtils.isEmpty(getSearchQuery()) ? getFullResults() : getFilteredResults(getSearchQuery()));
	}

	/** The list is the buddy controller's, shared by every screen: an adapter that lets go of it leaves it as it is. */
	@Override
	public void clean() {
	}

	@Override
	public Filter getFilter() {
		return this;
	}

	/** A search shown without a listener (the old UI's contacts screen) reaches the screen through the controller's list update. */
	@Override
	protected void publishResults(CharSequence aConstraint, FilterResults aResults) {
		super.publishResults(aConstraint, aResults);
		if (mDataProviderListener == null)
			mBuddyCtrl.fireOnBuddyListUpdated();
	}

	@NonNull
	@Override
	protected List<IBuddyListItem> provideFullDataSet() {
		return new ArrayList<IBuddyListItem>(mBuddyCtrl.getListOfBuddies());
	}

	@NonNull
	@Override
	protected List<IBuddyListItem> provideFilteredDataSet(@NonNull List<IBuddyListItem> aDataToFilter, @NonNull String aSearchQuery) {
		String query = aSearchQuery.toLowerCase(Locale.getDefault());
		List<IBuddyListItem> result = new ArrayList<IBuddyListItem>();
		for (IBuddyListItem item : aDataToFilter) {
			Buddy buddy = item.getBuddy();
			if (contains(buddy.getDisplayName(), query) || contains(buddy.getImAddress(), query))
				result.add(item);
		}
		return result;
	}

	private static boolean contains(String aText, String aQuery) {
		return !TextUtils.isEmpty(aText) && aText.toLowerCase(Locale.getDefault()).contains(aQuery);
	}
}
