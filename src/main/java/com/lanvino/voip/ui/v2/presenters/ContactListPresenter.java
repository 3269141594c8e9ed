package com.lanvino.voip.ui.v2.presenters;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.local.provider.ContactsQuery;
import com.lanvino.common.uiframework.anyncbitmap.AbstractImageLoader;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uiframework.presenters.PresenterManager;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * This Presenter takes care of querying the local contacts.
 */
@Deprecated
public class ContactListPresenter extends AbstractPresenter implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = ContactListPresenter.class.getSimpleName();

    public static enum Events implements IPresenterEventTypeEnum {
        CURSOR_LOADED, CURSOR_RESET;

        @Override
        public IPresenterEventTypeEnum getType() {
            return this;
        }
    }

    private Context mContext;

    private AbstractImageLoader mImageLoader;
    private Cursor mCursor;
    private String mSearchQuery;

    @Override
    public void onCreate() {
        super.onCreate();

        // Uses the application-wide context rather than one from a view, so the presenter does not
        // hold on to a screen.
        mContext = Utils.getContext();
        final int photoSize = mContext.getResources().getDimensionPixelSize(R.dimen.list_item_size);
        mImageLoader = new AbstractImageLoader(mContext, photoSize) {

            @Override
            protected Bitmap processBitmap(Object data) {
                // String.valueOf turns a null photo value into the string "null" rather than
                // throwing here.
                return loadContactThumbnail(String.valueOf(data), getImageSize());
            }
        };
        mImageLoader.setImageFadeIn(true);
        mImageLoader.setLoadingImage(R.drawable.default_avatar);

    }

    public AbstractImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * Gives optional string with plain filter phrase used for querying contacts db.
     * If nothing is set - no filter phrase is applied.
     */
    public void setSearchQuery(String query) {
        mSearchQuery = query;
    }

    public String getSearchQuery() {
        return mSearchQuery;
    }

    /**
     * Gives a cursor prepared for UI purposes. {@link ContactListPresenter#isLoadingCursor()} should always be
     * called before this method to determine load state.
     *
     * @return {@link Cursor} or null if wasn't loaded yet.
     */
    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * Method which indicates if loader is in progress. UI should check it's state before checking cursor state.
     *
     * @return true if loader should be running and waiting for load results.
     */
    public boolean isLoadingCursor() {
        final LoaderManager loaderMgr = PresenterManager.get().getLoaderManager();
        // True only when some loader is running and loader 1 exists. Any running loader in the
        // shared manager counts.
        return loaderMgr.hasRunningLoaders() && loaderMgr.getLoader(1) != null;
    }

    /**
     * Use this method to invoke all prepare statements needed by this presenter.<br/>
     * Result will be available through Presenter events.
     *
     * @see Events - listen to it's values to handle events
     * @see PresenterManager#getLoaderManager()
     */
    public void requestCursor() {
        final LoaderManager loaderMgr = PresenterManager.get().getLoaderManager();
        if (isLoadingCursor()) {
            // A running loader is destroyed first. restartLoader always calls onCreateLoader again,
            // so the current search query is picked up.
            loaderMgr.destroyLoader(1);
        }
        loaderMgr.restartLoader(1, null, this);
    }

    private Bitmap loadContactThumbnail(String photoData, int imageSize) {

        AssetFileDescriptor fd = null;
        InputStream iStr = null;
        try {
            Uri uri = Uri.parse(photoData);

            // On this branch the whole stream is decoded without sampling. Otherwise the file
            // descriptor is decoded and sampled down to imageSize on both sides.
            if (Controllers.get().contacts.isBuggyOs())
                iStr = mContext.getContentResolver().openInputStream(uri);
            else
                fd = mContext.getContentResolver().openAssetFileDescriptor(uri, "r");

            FileDescriptor fl = null;
            if (!Controllers.get().contacts.isBuggyOs() && fd != null)
                fl = fd.getFileDescriptor();

            if (Controllers.get().contacts.isBuggyOs() && iStr != null)
                return BitmapFactory.decodeStream(iStr);
            else if (fl != null)
                return AbstractImageLoader.decodeSampledBitmapFromDescriptor(fl, imageSize, imageSize);
            else
                return null;
        } catch (FileNotFoundException e) {
            // Log (optional) and move on
            if (ClientConfig.get().isDebugMode())
                Log.d(TAG, "Contact photo thumbnail not found for contact " + photoData + ": " + e.toString());
        } finally {
            // The descriptor and stream are closed on every path, including after a successful decode.
            if (iStr != null) {
                try {
                    iStr.close();
                } catch (IOException e) {
                    // Nothing to worry
                }
            }
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException e) {
                    // Nothing to worry
                }
            }
        }
        return null;
    }

    /*
     * Loader implementation to serve CursorLoader object to any caller.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
        Loader<Cursor> loader = null; // result to be returned to caller

        switch (id) {
            case 1: {

                // A null query lists all contacts. Otherwise the query is URI-encoded and appended
                // to the filter URI.
                Uri uri = (getSearchQuery() == null) ? ContactsQuery.CONTENT_URI
                        : Uri.withAppendedPath(ContactsQuery.OLD_FILTER_URI, Uri.encode(getSearchQuery()));

                final String sortOrder = Controllers.get().contacts.getSortOrderQuery();
                loader = new CursorLoader(mContext, uri, ContactsQuery.PROJECTION,
                        "display_name <> '' AND in_visible_group = 1", null, sortOrder);
                break;

            }
            default:
                // Unknown IDs return a null loader after logging.
                Log.e(TAG, "onCreateLoader - incorrect ID provided (" + id + ")");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The cursor is stored before the ID check, so a result from any loader replaces it. The
        // event fires only for loader 1.
        mCursor = cursor;
        switch (loader.getId()) {
            case 1:
                firePresenterEvent(Events.CURSOR_LOADED);
                break;
            default:
                return;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mCursor = null;
        switch (loader.getId()) {
            case 1:
                firePresenterEvent(Events.CURSOR_RESET);
                break;
            default:
                return;
        }
    }

}
