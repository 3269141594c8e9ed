package com.lanvino.common.uiframework.anyncbitmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.Log;

import java.lang.ref.WeakReference;

/**
 * Allows to asynchronously load contact presence into views.
 */
public class PresenceLoader {
    private static final int FADE_IN_TIME = 200;
    private static final String TAG = PresenceLoader.class.getSimpleName();
    private Resources mResources;
    private final Object mPauseWorkLock = new Object();
    private boolean mPauseWork = false;
    private Bitmap mDummyBitmap;
    private boolean mImageFadeIn = true;

    /**
     * Creates a new PresenceLoader
     * @param context is an Android context
     */
    public PresenceLoader(Context context) {
        mResources = context.getResources();
        // A 1x1 ALPHA_8 bitmap is the smallest placeholder the AsyncDrawable can wrap. Every load
        // shares it, and it only exists so the view can carry a reference to its task.
        mDummyBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
    }

    /**
     * Asynchronously (if necessary) loads contact presence into the specified layout bundle
     * @param id is an id of a contact
     * @param presenceLoaderLayoutBundle is a presence loader layout bundle unmodifiable after being passed to PresenceLoader
     */
    public void loadData(int id, PresenceLoaderLayoutBundle presenceLoaderLayoutBundle) {
        // An id of -1 loads nothing, and the view keeps whatever drawable it already shows.
        if (id == -1) {
            return;
        }

        // A new task starts only if no task for this same id is already bound to the icon, so
        // rebinding a row to the same contact starts no duplicate work.
        if (cancelPotentialWork(id, presenceLoaderLayoutBundle.presenceIcon)) {
            PresenceWorkerTask task = new PresenceWorkerTask(presenceLoaderLayoutBundle);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources, mDummyBitmap, task);
            // The AsyncDrawable must be on the view before execute(). That is how
            // cancelPotentialWork and getAttachedImageView find the task bound to this view.
            presenceLoaderLayoutBundle.presenceIcon.setImageDrawable(asyncDrawable);
            task.execute(id);
        }
    }

    /**
     * Sets if the presence icon should fade in.
     */
    public void setImageFadeIn(boolean fadeIn) {
        mImageFadeIn = fadeIn;
    }

    /**
     * Cancels any pending work attached to the provided ImageView.
     */
    public static void cancelWork(ImageView imageView) {
        final PresenceWorkerTask presenceWorkerTask = getBitmapWorkerTask(imageView);
        if (presenceWorkerTask != null) {
            presenceWorkerTask.cancel(true);
            if(ClientConfig.get().isDebugMode()) {
                final Object bitmapData = presenceWorkerTask.data;
                Log.d(TAG, "cancelWork - cancelled work for " + bitmapData);
            }
         }
    }

    /**
     * Returns true if the current presence work has been cancelled or if there was no work in progress in this image view.
     * Returns false if the work in progress deals with the same data. The work is not stopped in this case.
     */
    public static boolean cancelPotentialWork(Object data, ImageView imageView) {
        final PresenceWorkerTask presenceWorkerTask = getBitmapWorkerTask(imageView);

        if (presenceWorkerTask != null) {
            final Object bitmapData = presenceWorkerTask.data;
            // data is assigned only inside doInBackground. A task that has not started yet has
            // null data, so it is cancelled and replaced even when the id is the same.
            if (bitmapData == null || !bitmapData.equals(data)) {
                presenceWorkerTask.cancel(true);

                if (ClientConfig.get().isDebugMode()) {
                    Log.d(TAG, "cancelPotentialWork - cancelled work for " + data);
                }
            } else {
                // The same work is already in progress.
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was cancelled
        return true;
    }

    /**
     * Returns null for a null view, for a view showing anything other than an AsyncDrawable (such
     * as a finished presence icon), or once the weakly held task has been collected.
     */
    private static PresenceWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }

        return null;
    }

    /**
     * Loads the presence for one contact id. It holds the bundle weakly, so a pending task does
     * not keep the row's views alive.
     */
    public class PresenceWorkerTask extends AsyncTask<Object, Void, Presence> {
        private final WeakReference<PresenceLoaderLayoutBundle> mPresenceLoaderLayoutBundle;
        public Object data;

        public PresenceWorkerTask(PresenceLoaderLayoutBundle presenceLoaderLayoutBundle) {
            mPresenceLoaderLayoutBundle = new WeakReference<PresenceLoaderLayoutBundle>(presenceLoaderLayoutBundle);
        }

        @Override
        protected Presence doInBackground(Object... params) {
            if(ClientConfig.get().isDebugMode()) {
                Log.d(TAG, "doInBackground - starting work");
            }

            Presence presence = null;
            // params[0] must be an Integer contact id, or the cast below throws.
            data = params[0];

            int id = (Integer) data;
            //presence loading is paused (typically during fling)
            synchronized (mPauseWorkLock) {
                // The thread blocks while loading is paused. It wakes on notifyAll from
                // setPauseWork(false) or onCancelled, and rechecks both conditions after an
                // interrupt because the exception is swallowed.
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    }
                    catch (InterruptedException e) {}
                }
            }
            //task is not cancelled nor view is detached
            if (!isCancelled() && getAttachedImageView() != null) {
                // Only a SipBuddy's presence is used. An unknown URI or another buddy type yields
                // null, and onPostExecute then leaves the icon unchanged.
                String sipUri = Controllers.get().contacts.getExtensionAndDomainForUser(id);

                if (sipUri != null) {
                    Buddy buddy = Controllers.get().buddy.getBuddy(sipUri, null);

                    if (buddy instanceof SipBuddy) {
                        presence = buddy.getPresence();
                    }
                }
            }

            if(ClientConfig.get().isDebugMode()) {
                Log.d(TAG, "doInBackground - finished work");
            }

            return presence;
        }

        @Override
        protected void onPostExecute(Presence presence) {
            if (isCancelled()) {
                presence = null;
            }

            // If the view has since been bound to a newer task, as happens with a recycled list
            // row, this is null and the stale result is dropped.
            final ImageView imageView = getAttachedImageView();
            if (presence != null && imageView != null) {
                if(ClientConfig.get().isDebugMode()) {
                    Log.d(TAG, "onPostExecute - setting presence details");
                }

                setImageDrawable(imageView, presence.getStatus().getIcon());
                setupLayout(mPresenceLoaderLayoutBundle.get(), presence);
            }
        }

        @Override
        protected void onCancelled(Presence presence) {
            super.onCancelled(presence);
            // Wakes a task still blocked in the pause loop, so a cancelled task can leave
            // doInBackground instead of waiting for the pause to end.
            synchronized (mPauseWorkLock) {
                mPauseWorkLock.notifyAll();
            }
        }

        /**
         * Returns the ImageView associated with this task as long as the ImageView's task still
         * points to this task as well. Returns null otherwise.
         */
        private ImageView getAttachedImageView() {
            PresenceLoaderLayoutBundle presenceLoaderLayoutBundle = mPresenceLoaderLayoutBundle.get();
            ImageView imageView = presenceLoaderLayoutBundle != null ? presenceLoaderLayoutBundle.presenceIcon : null;
            PresenceWorkerTask presenceWorkerTask = getBitmapWorkerTask(imageView);

            // The identity check ties the result to the view only while the view's drawable still
            // points to this exact task.
            if (this == presenceWorkerTask) {
                return imageView;
            }

            return null;
        }
    }

    /**
     * Placeholder drawable holding a weak reference to its task, so the view can find pending work
     * without keeping the task alive.
     */
    class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<PresenceWorkerTask> mWorkerReference;

        AsyncDrawable(Resources res, Bitmap bitmap, PresenceWorkerTask presenceWorkerTask) {
            super(res, bitmap);
            mWorkerReference = new WeakReference<PresenceWorkerTask>(presenceWorkerTask);
        }

        public PresenceWorkerTask getBitmapWorkerTask() {
            return mWorkerReference.get();
        }
    }

    /**
     * Helper class keeping references to presence view elements
     */
    public static class PresenceLoaderLayoutBundle {
        TextView firstName;
        TextView lastName;
        ImageView presenceIcon;
        TextView presenceNote;

        public PresenceLoaderLayoutBundle(TextView firstName, TextView lastName, ImageView presenceIcon, TextView presenceNote) {
            this.firstName = firstName;
            this.lastName = lastName;
            this.presenceIcon = presenceIcon;
            this.presenceNote = presenceNote;
        }
    }

    private void setImageDrawable(ImageView imageView, Drawable presenceIconDrawable) {
        if (mImageFadeIn) {
            final TransitionDrawable td = new TransitionDrawable(new Drawable[] {
                    new ColorDrawable(mResources.getColor(android.R.color.transparent)), presenceIconDrawable });

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                // The current drawable becomes the background, so it shows beneath the icon while
                // the icon fades in from transparent over 200 ms.
                imageView.setBackground(imageView.getDrawable());
            } else {
                imageView.setBackgroundDrawable(imageView.getDrawable());
            }

            imageView.setImageDrawable(td);
            td.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageDrawable(presenceIconDrawable);
        }
    }

    /**
     * Called only with a presence that is not null. All four views in the bundle must be non-null,
     * and the names are aligned to the bottom to make room for the note.
     */
    private void setupLayout(PresenceLoaderLayoutBundle presenceLoaderLayoutBundle, Presence presence) {
        if (presenceLoaderLayoutBundle != null) {
            int gravity = Gravity.BOTTOM;
            presenceLoaderLayoutBundle.firstName.setGravity(gravity);
            presenceLoaderLayoutBundle.lastName.setGravity(gravity);

            presenceLoaderLayoutBundle.presenceNote.setText(presence.getPresenceNote());
            presenceLoaderLayoutBundle.presenceNote.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pause any ongoing background work. This can be used as a temporary
     * measure to improve performance. For example background work could
     * be paused when a ListView or GridView is being scrolled using a
     * {@link android.widget.AbsListView.OnScrollListener} to keep
     * scrolling smooth.
     * <p/>
     * If work is paused, be sure setPauseWork(false) is called again
     * before your fragment or activity is destroyed (for example during
     * {@link android.app.Activity#onPause()}), or there is a risk the
     * background thread will never finish.
     */
    public void setPauseWork(boolean pauseWork) {
        // Only unpausing wakes waiting tasks. Pausing just sets the flag, which tasks check before
        // they load.
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }
}
