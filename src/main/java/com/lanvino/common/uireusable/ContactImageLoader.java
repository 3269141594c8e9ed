/*
 * Loads contact photos in the background. The base loader hands each request's data to
 * processBitmap, which treats it as a photo URI string and opens it through the content resolver.
 * Depending on the contacts controller's isBuggyOs flag, the image is either decoded straight from
 * an input stream or opened as an asset file descriptor and decoded with sampling to the
 * configured size. A missing thumbnail yields null, and the default avatar is shown while loading.
 */
package com.lanvino.common.uireusable;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.lanvino.common.R;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.uiframework.anyncbitmap.AbstractImageLoader;
import com.lanvino.common.util.Log;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ContactImageLoader extends AbstractImageLoader {
    private static final String TAG = ContactImageLoader.class.getSimpleName();

    /**
     * The context is held weakly so a pending background load does not keep it alive; loads made
     * after it is collected return null.
     */
    private WeakReference<Context> mContextWeakReference;

    /**
     * Loads and resizes an image in a background thread. Extends
     * AbstractImageLoader.
     *
     * @param context context to access content resolver
     * @param thumbSize req size of the image
     */
    public ContactImageLoader(Context context,
                              int thumbSize) {
        super(context, thumbSize);

        mContextWeakReference = new WeakReference<>(context);
        setImageFadeIn(true);
        setLoadingImage(R.drawable.default_avatar);
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        // The data object is turned into its string form, so a null request becomes the text
        // "null".
        return loadContactThumbnail(String.valueOf(data), getImageSize());
    }

    /**
     * Loads the contact thumbnail from the given photo URI
     * @param contactId photo URI string of the contact
     */
    private Bitmap loadContactThumbnail(String contactId, int imageSize) {
        Bitmap bmp = null;
        if(mContextWeakReference.get() != null) {
            Context context = mContextWeakReference.get();
            AssetFileDescriptor afd = null;
            InputStream inputStream = null;
            try {
                Uri thumbUri;
                thumbUri = Uri.parse(contactId);
                // The same flag is read here and in the two checks below, so only one of the
                // stream or the descriptor is opened and decoded.
                if ( Controllers.get().contacts.isBuggyOs() )
                    inputStream = context.getContentResolver().openInputStream(thumbUri);
                else
                    afd = context.getContentResolver().openAssetFileDescriptor(thumbUri, "r");

                FileDescriptor fileDescriptor = null;
                if ( !Controllers.get().contacts.isBuggyOs() && afd != null) {
                    fileDescriptor = afd.getFileDescriptor();
                }

                if (Controllers.get().contacts.isBuggyOs() && inputStream != null) {
                    bmp = BitmapFactory.decodeStream(inputStream);
                } else if (fileDescriptor != null) {
                    // Only this branch resizes, using the requested size for both width and
                    // height; the stream branch decodes at full size.
                    bmp = decodeSampledBitmapFromDescriptor(
                            fileDescriptor, imageSize, imageSize);
                }
            } catch (FileNotFoundException e) {
                // Just means there isn't a thumbnail for the chosen
                // contact. No point crashing, just present it to user
                if (ClientConfig.get().isDebugMode())
                Log.d(TAG,
                        "Contact photo thumbnail not found for contact " + contactId
                                + ": " + e.toString());
            }
            finally {
                // Both handles are closed here whichever branch ran, and close failures are
                // ignored so the decoded bitmap is still returned.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {}
                }
                if (afd != null) {
                    try {
                        afd.close();
                    } catch (IOException e) {}
                }
            }
        }
        return bmp;
    }
}
