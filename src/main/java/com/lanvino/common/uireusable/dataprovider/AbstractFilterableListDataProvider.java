/*
 * Backs the filtering base class with an in-memory list. Subclasses return the full data set and a
 * filter over a given list. swapData copies the result into the provider's own list under mLock,
 * where getItemsCount and getItemAt read it.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractFilterableListDataProvider<DataType> extends AbstractFilterableDataProvider<DataType, List<DataType>>
{
    /**
     * Never null; swapData replaces the contents but keeps the same list instance.
     */
    private List<DataType> mDisplayedData = new ArrayList<>();

    @Override
    public int getItemsCount()
    {
        synchronized( mLock )
        {
            return mDisplayedData.size();
        }
    }

    @Override
    public DataType getItemAt( final int position )
    {
        synchronized( mLock )
        {
            // A position outside 0 to size minus one throws IndexOutOfBoundsException.
            return mDisplayedData.get( position );
        }
    }

    @Override
    public void clean()
    {
        mDisplayedData.clear();
    }

    @Override
    protected void swapData( @NonNull final List<DataType> newData )
    {
        synchronized( mLock )
        {
            // Clearing and adding under one lock means readers see either the old contents or the
            // new contents, never a mix.
            mDisplayedData.clear();
            mDisplayedData.addAll( newData );
        }
    }

    @NonNull
    protected abstract List<DataType> provideFilteredDataSet( @NonNull List<DataType> dataToFilter, @NonNull String searchQuery );

    @NonNull
    protected abstract List<DataType> provideFullDataSet();

    @Override
    protected List<DataType> getFullResults()
    {
        return provideFullDataSet();
    }

    @Override
    protected List<DataType> getFilteredResults( @NonNull final String searchQuery )
    {
        // Each search fetches the full set again and then filters it; the query "ab" becomes
        // provideFilteredDataSet(provideFullDataSet(), "ab").
        return provideFilteredDataSet( provideFullDataSet(), searchQuery );
    }
}
