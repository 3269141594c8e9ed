package com.lanvino.common.uireusable.dataprovider;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.widget.Filter;

import com.lanvino.common.controller.ClientConfig;

/**
 * Fulfills a good portion of the IFilterableDataProvider contract, so
 * other data providers can enjoy an incredibly fast implementation for the
 * most common controls and features.
 * <p/>
 * Subclasses must provide their own dataset as Backing Type (BT) and must
 * implement all real interactions with the dataset on their own, the base
 * class has no reference or control of the actual backing data. The DataType
 * is defined by the subclass in order to be consumable by Android View
 * components like widgets and layouts.
 *
 * @param <DataType>    The type of data this DataProvider will serve.
 * @param <BackingType> The type of data this DataProvider will manage internally.
 */
public abstract class AbstractFilterableDataProvider<DataType, BackingType> extends Filter implements IFilterableDataProvider<DataType>
{
    protected DataProviderListener mDataProviderListener;
    /**
     * mLock guards the displayed data in subclasses; mListenerLock guards only the listener
     * reference.
     */
    protected final Object mLock = new Object(), mListenerLock = new Object();
    protected boolean mDataLoading;
    /**
     * mSearchQuery is the query of the published results. mInternalSearchQuery is the latest query
     * a worker started filtering.
     */
    private String mSearchQuery = "", mInternalSearchQuery = "";

    @Override
    public void initialize()
    {
        // An empty query loads the full data set.
        filterData( "" );
    }

    @Override
    public boolean isEmpty()
    {
        return getItemsCount() == 0;
    }

    @Override
    public boolean isDataLoading()
    {
        return mDataLoading;
    }

    @Override
    public void attachListener( final @NonNull DataProviderListener dataProviderListener )
    {
        synchronized( mListenerLock )
        {
            mDataProviderListener = dataProviderListener;
        }
    }

    @Override
    public void detachListener()
    {
        synchronized( mListenerLock )
        {
            mDataProviderListener = null;
        }
    }

    @UiThread
    @Override
    public void filterData( final @NonNull CharSequence constraint )
    {
        // These asserts help to recognize 1) A programming mistake, 2) A UI that didn't detach the listener from the data provider.
        checkForListener();

        // Set before filtering starts. It becomes false only when a result matching the latest
        // query is published, so dropped stale results leave it true.
        mDataLoading = true;

        synchronized( mListenerLock )
        {
            if( mDataProviderListener != null )
            {
                mDataProviderListener.onDataLoading();
            }
        }

        // Filter runs performFiltering on a worker thread and publishResults on the UI thread.
        filter( constraint );
    }

    @Override
    public void refilter()
    {
        // Reruns the last published query, not one still loading.
        filterData( getSearchQuery() );
    }

    @WorkerThread
    @Override
    protected FilterResults performFiltering( final @NonNull CharSequence constraint )
    {
        final FilterResults filterResults = new FilterResults();
        final BackingType results;

        // Null and empty constraints both load the full set; any other text goes to
        // getFilteredResults.
        if( !TextUtils.isEmpty( constraint ) )
        {
            mInternalSearchQuery = constraint.toString();
            results = getFilteredResults( mInternalSearchQuery );
        }
        else
        {
            mInternalSearchQuery = "";
            results = getFullResults();
        }

        // Values MUST be set on the "values" variable.
        filterResults.values = results;

        return filterResults;
    }

    @UiThread
    @Override
    protected void publishResults( CharSequence constraint, FilterResults results )
    {
        // This helps in fast queries, in case multiple filterings start, they all have different constraint
        // so the last one to be issued will be the only one to take effect.
        if( TextUtils.equals( constraint, mInternalSearchQuery ) )
        {
            // The cast relies on performFiltering always storing a BackingType in values.
            swapData( (BackingType) results.values );

            mSearchQuery = constraint.toString();
            mDataLoading = false;

            synchronized( mListenerLock )
            {
                if( mDataProviderListener != null )
                {
                    // isEmpty is read after the swap, so it reflects the new data.
                    mDataProviderListener.onDataLoaded( isEmpty() );
                }
            }
        }
    }

    @NonNull
    @Override
    public String getSearchQuery()
    {
        return mSearchQuery;
    }

    protected abstract BackingType getFilteredResults( @NonNull String searchQuery );

    protected abstract BackingType getFullResults();

    protected abstract void swapData( @NonNull BackingType datasetToSwap );

    private void checkForListener()
    {
        // Only enforced in debug mode. Otherwise a missing listener is tolerated and its callbacks
        // are skipped.
        if( ClientConfig.get().isDebugMode() && mDataProviderListener == null )
        {
            throw new RuntimeException( "Please attach a listener before querying data on the Data Provider." );
        }
    }
}
