package com.lanvino.common.uireusable.dataprovider;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

/**
 * initialize builds the internal data set, while filterData and refilter narrow it. The listener
 * is told when loading starts and whether the loaded result is empty.
 */
public interface IFilterableDataProvider<DataType> extends ISimpleDataProvider<DataType> {

    // marks setters whose changes require the data to be refiltered
    @interface RefilteringNeeded {}

    /**
     * Prepares the data provider's internal data set.
     */
    @UiThread
    void initialize();

    /**
     * Re-applies filtering to the internal data set.
     */
    @UiThread
    void refilter();

    /**
     * Attaches provider's listener. Allows interact provider with other components.
     * @param listener    provider callback
     */
    void attachListener(@NonNull DataProviderListener listener);

    /**
     * Detaches listener from provider.
     */
    void detachListener();

    /**
     * Filters the internal data by the given query.
     * @param searchQuery    query for filtering data
     */
    @UiThread
    void filterData(@NonNull CharSequence searchQuery);

    /**
     * Returns current search query.
     * @return    string representation of current applied to data query
     */
    @NonNull
    String getSearchQuery();

    /**
     * Indicates if list empty.
     * @return    {@code true} if data object is empty
     */
    boolean isEmpty();

    /**
     * Indicates if the DataProvider is currently involved in refreshing the full data set.
     * @return    {@code true} if the DataProvider is currently involved in refreshing the full data set, {@code false} otherwise
     */
    boolean isDataLoading();

    // a callback from provider to its view with possibility to notify about loading
    interface DataProviderListener {

        /**
         * Signals that loading has begun.
         */
        void onDataLoading();

        /**
         * Signals that loading has finished and reports whether the result is empty.
         */
        void onDataLoaded(boolean isEmpty);
    }
}
