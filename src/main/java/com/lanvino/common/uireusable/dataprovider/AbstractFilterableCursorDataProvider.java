/*
 * Backs the filtering base class with Android Cursors obtained from a ContentResolver. Subclasses
 * provide the full and filtered queries and turn a cursor row into an item. The base class runs
 * the query on its filter worker thread and then calls swapData, which installs the new cursor and
 * closes the old one. Every read or replacement of the displayed cursor holds mLock, so a cursor
 * cannot be closed in the middle of a read.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.support.annotation.NonNull;

public abstract class AbstractFilterableCursorDataProvider<DataType> extends AbstractFilterableDataProvider<DataType, Cursor>
{
    protected ContentResolver mContentResolver;
    private Cursor mDisplayedData;

    public AbstractFilterableCursorDataProvider( final ContentResolver contentResolver )
    {
        mContentResolver = contentResolver;
    }

    @Override
    public int getItemsCount()
    {
        synchronized( mLock )
        {
            // A null or closed cursor counts as zero items, for example after clean().
            return ( mDisplayedData == null || mDisplayedData.isClosed() ) ? 0 : mDisplayedData.getCount();
        }
    }

    @Override
    public DataType getItemAt( final int position )
    {
        synchronized( mLock )
        {
            return constructDataObject( mDisplayedData, position );
        }
    }

    /**
     * Receives the shared displayed cursor together with the requested position, and runs under
     * mLock.
     */
    @NonNull
    protected abstract DataType constructDataObject( @NonNull Cursor cursor, int position );

    /**
     * Closes the displayed cursor, if any, and releases it.
     */
    @Override
    public void clean()
    {
        synchronized( mLock )
        {
            if( mDisplayedData != null ) mDisplayedData.close();

            mDisplayedData = null;
        }
    }

    @Override
    protected void swapData( @NonNull final Cursor newData )
    {
        synchronized( mLock )
        {
            // The provider owns the cursors it displays and closes the previous one on every swap,
            // so callers must not keep cursors returned by the provide methods.
            if( mDisplayedData != null ) mDisplayedData.close();

            mDisplayedData = newData;
        }
    }

    @Override
    protected Cursor getFullResults()
    {
        // Called by the base class on its worker thread when the search query is empty.
        return provideFullDataSet( mContentResolver );
    }

    @Override
    protected Cursor getFilteredResults( @NonNull final String searchQuery )
    {
        return provideFilteredDataSet( mContentResolver, searchQuery );
    }

    @NonNull
    protected abstract Cursor provideFilteredDataSet( @NonNull ContentResolver contentResolver, @NonNull String searchQuery );

    @NonNull
    protected abstract Cursor provideFullDataSet( @NonNull ContentResolver contentResolver );
}
