/*
 * Looks up a display name and a circular avatar for one participant and reports them once through
 * a handler. run queries a buddy by the key's xmppJid, then a contact by its sipNumber, expands it
 * into full contact info, and then picks the name and photo, with contact data taking priority
 * over buddy data and the fallback name used when neither has a name. Between steps it checks the
 * worker thread's interrupt flag and, if set, reports a partial match with the best name found so
 * far. After reporting, clear drops all held references.
 */
package com.lanvino.common.controller.collaboration.utils.matcher;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.R;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.uiframework.anyncbitmap.AbstractImageLoader;
import com.lanvino.common.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

/**
 * Attempts to do the Buddy/Contact auto-match to get names and avatars for chat participants.
 */
public class ParticipantMatcherTask implements Runnable {
    private static final String TAG = ParticipantMatcherTask.class.getSimpleName();

    private MatcherKey mKey;
    private OnParticipantMatchedListener mListener;
    private Handler mHandler;
    private Context mContext;
    private String mFallbackName;
    /**
     * Pixel size passed as both requested dimensions when decoding a contact photo from a file
     * descriptor.
     */
    private int mPhotoSize;
    /**
     * Shared by startTimer and stopTimer; stopTimer resets it, so back-to-back stopTimer calls
     * measure consecutive intervals.
     */
    private long mStartTime;


    public ParticipantMatcherTask(@NonNull final MatcherKey key, @NonNull final Context c,
                                  @NonNull final Handler uiHandler, @Nullable final OnParticipantMatchedListener listener,
                                  @NonNull final String fallbackName) {
        mKey = key;
        mContext = c;
        mHandler = uiHandler;
        mListener = listener;
        mPhotoSize = c.getResources().getDimensionPixelSize(R.dimen.generic_thumbnail_size);
        mFallbackName = fallbackName;
    }


    @Override
    public void run() {
        // Unlike the interrupt checks below, this path delivers no result at all, so the listener
        // never hears about this key.
        if (Controllers.isDestroyed()) {
            Log.e(TAG, "Cannot proceed, controllers are not available");
            clear();
            return;
        }

        // isInterrupted does not clear the flag, so every later check also sees it; the fallback
        // name is reported so the listener still gets a match.
        if (Thread.currentThread().isInterrupted()) {
            // Search has been cancelled
            notifyMatcherListener(new ParticipantMatch(mKey, mFallbackName));
            clear();
            return;
        }


        // Checking buddies name and photo //
        startTimer();
        // String.valueOf turns a missing jid into the text "null" instead of passing null to the
        // lookup.
        final Buddy buddy = Controllers.get().buddy.getBuddy(String.valueOf(mKey.xmppJid), null);
        stopTimer("Buddy search for " + mKey.xmppJid);

        if (Thread.currentThread().isInterrupted()) {
            // Search has been cancelled
            notifyMatcherListener(new ParticipantMatch(mKey, mFallbackName));
            clear();
            return;
        }


        // Searching for a matching contact
        startTimer();
        final ContactData info = Controllers.get().contacts.getContactByNumber(String.valueOf(mKey.sipNumber));
        stopTimer("Contact search for " + mKey.sipNumber);

        if (Thread.currentThread().isInterrupted()) {
            // Search has been cancelled
            notifyMatcherListener(new ParticipantMatch(mKey, mFallbackName));
            clear();
            return;
        }

        // Stays null when no contact matched the number, which skips the whole contact branch
        // below.
        ContactFullInfo contact = null;
        if (null != info) {
            startTimer();
            contact = new ContactFullInfo(info);
            stopTimer("Full contact creation for " + info.getDisplayName());
        }

        if (Thread.currentThread().isInterrupted()) {
            // Search has been cancelled
            notifyMatcherListener(new ParticipantMatch(mKey, mFallbackName));
            clear();
            return;
        }


        Bitmap photo = null;
        // Later sources overwrite earlier ones: with fallback "Guest", buddy name " Ann " and
        // contact name "Ann Lee", name becomes "Ann" and then "Ann Lee"; blank names are skipped.
        String name = mFallbackName;
        if (null != buddy) {
            // Preparing original data to help compose the intended final output
            Log.d(TAG, "Checking buddy display name and buddy photo: " + buddy.getDisplayName());

            if (buddy.getDisplayName() != null && !buddy.getDisplayName().trim().isEmpty()) {
                name = buddy.getDisplayName().trim();
            }

            if (null != buddy.getAvatarIcon()) {
                photo = Controllers.get().image.cropToCircle(buddy.getAvatarIcon());
            }
        }


        // From here on partial results carry the name gathered so far rather than the fallback.
        if (Thread.currentThread().isInterrupted()) {
            // Search has been cancelled
            notifyMatcherListener(new ParticipantMatch(mKey, name));
            clear();
            return;
        }

        if (null != contact) {
            // Preparing original data to help compose the intended final output
            Log.d(TAG, "Checking contact display name and contact photo: " + contact.getDisplayName());

            if (contact.getDisplayName() != null && !contact.getDisplayName().trim().isEmpty()) {
                name = contact.getDisplayName().trim();
            }


            if (Thread.currentThread().isInterrupted()) {
                // Search has been cancelled
                notifyMatcherListener(new ParticipantMatch(mKey, name));
                clear();
                return;
            }


            // A loaded contact photo replaces the buddy photo
            startTimer();
            // The URI thumbnail is tried first; only when it yields nothing is the contact's own
            // photo cropped instead.
            final Uri photoUri = contact.getPhotoURI();
            Bitmap bmp = loadContactThumbnail(photoUri);
            if (null == bmp) {
                bmp = Controllers.get().image.cropToCircle(contact.getPhoto());
            }
            stopTimer("Contact photo loading");

            // Keeping the buddy avatar when no contact photo could be produced.
            if (null != bmp) {
                photo = bmp;
            }
        }

        if (Thread.currentThread().isInterrupted()) {
            // Search has been cancelled
            notifyMatcherListener(new ParticipantMatch(mKey, name));
            clear();
            return;
        }


        Log.d(TAG, "Constructing new match info for " + mFallbackName);
        final MatcherKey key = mKey;
        // Contact and buddy may each be null when that lookup found nothing.
        final ParticipantMatch match = new ParticipantMatch(contact, buddy, name, photo, key);
        notifyMatcherListener(match);
        // Runs after posting; the posted runnable holds its own copies of the listener and match,
        // so nulling the fields here does not affect delivery.
        clear();
    }


    private void notifyMatcherListener(@NonNull final ParticipantMatch match) {
        // Copied into a local so the posted runnable keeps the listener even after clear() nulls
        // the field.
        final OnParticipantMatchedListener l = mListener;

        // After clear() the handler is null, so any later notification is silently dropped.
        if (null != mHandler) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != l) {
                        l.onParticipantMatched(match);
                    }
                }
            });
        }
    }


    /**
     * This method loads contact photo thumbnail, scales it, makes round and returns.
     *
     * @param photoUri URI of a contact photo.
     * @return Bitmap of thumbnail or null on non-fatal error.
     */
    private Bitmap loadContactThumbnail(Uri photoUri) {
        Log.d(TAG, "Starting contact photo loading");
        Bitmap bmp = null;

        AssetFileDescriptor descriptor = null;
        InputStream inputStream = null;

        try {
            FileDescriptor photoFd = null;

            // The OS check picks the source: a plain stream is decoded at full size, while a file
            // descriptor allows sampled decoding near mPhotoSize.
            if (Controllers.get().contacts.isBuggyOs()) {
                //only for Buggy OS
                inputStream = mContext.getContentResolver().openInputStream(photoUri);
            } else {
                descriptor = mContext.getContentResolver().openAssetFileDescriptor(photoUri, "r");
            }

            if (!Controllers.get().contacts.isBuggyOs() && descriptor != null) {
                photoFd = descriptor.getFileDescriptor();
            }

            if (Controllers.get().contacts.isBuggyOs() && (null != inputStream)) {
                Log.d(TAG, "Contact photo: decoding stream");
                bmp = BitmapFactory.decodeStream(inputStream);

                if (null == bmp) {
                    // Thrown only to reach the catch below, which turns every failure into a null
                    // result so the caller can fall back.
                    throw new Exception("Photo stream loading failed, photo is null");
                }
                bmp = Controllers.get().image.cropToCircle(bmp);
            } else if ((photoFd != null)) {
                Log.d(TAG, "Contact photo: decoding from descriptor");
                bmp = AbstractImageLoader.decodeSampledBitmapFromDescriptor(photoFd, mPhotoSize, mPhotoSize);

                if (null == bmp) {
                    throw new Exception("Photo descriptor loading failed, photo is null");
                }
                bmp = Controllers.get().image.cropToCircle(bmp);
            } else {
                Log.d(TAG, "Contact photo not loaded due to an error");
            }
        } catch (Exception e) {
            Log.d(TAG, "Contact photo thumbnail not loaded " + photoUri + ": " + e.toString());
            Log.d(TAG, "Contact photo not loaded due to an error");
            bmp = null;
        } finally {
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException e) {}
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {}
            }
        }

        return bmp;
    }

    /**
     * Draws the bitmap into a same-sized ARGB_8888 bitmap clipped to a circle of radius
     * min(w,h)/2; for 100x60 the circle has radius 30 centered at (49.5, 29.5) and pixels outside
     * it stay transparent. A null input yields null.
     */
    public Bitmap getCircleBitmap(Bitmap bmp) {

        Bitmap res = null;
        if (!(bmp == null)) {

            int w = bmp.getWidth();
            int h = bmp.getHeight();
            res = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(res);
            Path clipPath = new Path();
            float radius = (float) (((Math.min(w, h)) / 2.0));
            clipPath.addCircle(((float) (w - 1)) / 2, ((float) (h - 1)) / 2, radius,
                    Path.Direction.CCW);
            canvas.clipPath(clipPath);
            canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
                    new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
            System.gc();
        }
        return res;
    }

    private void startTimer() {
        mStartTime = System.currentTimeMillis();
    }

    private void stopTimer(@NonNull final String taskName) {
        final long now = System.currentTimeMillis();
        // The interval is logged only in debug mode, but the start time is reset regardless.
        if (ClientConfig.get().isDebugMode()) {
            Log.d(TAG, taskName + " took " + (now - mStartTime) + "ms");
        }
        mStartTime = now;
    }

    /**
     * Drops the key, Context, handler and listener so the finished Runnable holds none of them.
     */
    private void clear() {
        mKey = null;
        mContext = null;
        mListener = null;
        mHandler = null;
        mFallbackName = null;
    }
}
