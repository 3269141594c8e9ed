package com.lanvino.common.customelements.internal.views.indexer;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;

/**
 * Works out, off the UI thread, the position of the first item of each index letter of a list,
 * and tells the listener when done.
 */
public interface SectionIndexer {
	void setFinishedListener(@Nullable SectioningFinishedListener listener);

	/**
	 * Starts indexing the items, dropping any indexing still running.
	 */
	void scheduleIndexing(@NonNull ISimpleDataProvider<? extends IndexedItem> completeList);

	void stopIndexing();
}
