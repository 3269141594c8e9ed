/*
 * loadImage checks the shared ImageCache, and on a miss starts a BitmapWorkerTask on the AsyncTask
 * thread pool and puts an AsyncDrawable into the view that points back at that task. The view's
 * current drawable is the link between view and task: a newer load for a different key cancels the
 * older task, and a finishing task shows its bitmap only if the view still points at it.
 * setPauseWork holds back workers that have not yet started processBitmap until work resumes.
 */
package com.lanvino.common.uiframework.anyncbitmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.annotation.DrawableRes;
import android.support.annotation.WorkerThread;
import android.widget.ImageView;

import com.lanvino.common.util.Log;

import java.io.FileDescriptor;
import java.lang.ref.WeakReference;

/**
 * Loads bitmaps into image views on a background thread. Subclasses produce the bitmap for a data
 * object in {@link #processBitmap(Object)}; results are kept in the {@link ImageCache} under the
 * loader's class and the key given with the data. While loading, the view shows the loading image.
 */
public abstract class AbstractImageLoader {
	private static final String TAG = AbstractImageLoader.class.getSimpleName();
	private static final int FADE_IN_TIME = 200;

	private final Resources mResources;
	private final int mImageSize;
	private final Object mPauseWorkLock = new Object();
	/**
	 * Guarded by mPauseWorkLock; worker threads read it and the caller of setPauseWork writes it.
	 */
	private boolean mPauseWork = false;
	private boolean mImageFadeIn = true;
	private Bitmap mLoadingBitmap;

	public AbstractImageLoader(Context context, int imageSize) {
		mResources = context.getResources();
		mImageSize = imageSize;
	}

	/**
	 * Produces the bitmap for the data, or null when there is none. Runs on a worker thread.
	 */
	@WorkerThread
	protected abstract Bitmap processBitmap(Object data);

	public int getImageSize() {
		return mImageSize;
	}

	public void setImageFadeIn(boolean fadeIn) {
		mImageFadeIn = fadeIn;
	}

	public void setLoadingImage(@DrawableRes int resId) {
		mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
	}

	/**
	 * Pauses (during a fling, for example) or resumes the background work.
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				mPauseWorkLock.notifyAll();
			}
		}
	}

	/**
	 * Shows the bitmap for the data in the view: at once when cached, else after loading it in the
	 * background. Null data shows the loading image.
	 */
	public void loadImage(Object data, Object key, ImageView imageView) {
		if (imageView == null) {
			return;
		}
		if (data == null) {
			cancelWork(imageView);
			imageView.setImageBitmap(mLoadingBitmap);
			return;
		}
		// Prefixed with the loader's class name, so two loader classes using the same key, say 42,
		// keep separate cache entries.
		final String cacheKey = getClass().getName() + "#" + key;
		Bitmap cached = ImageCache.get().getBitmap(cacheKey);
		if (cached != null) {
			cancelWork(imageView);
			imageView.setImageBitmap(cached);
			return;
		}
		BitmapWorkerTask current = getWorkerTask(imageView);
		if (current != null) {
			// The same key is already loading into this view, so restarting would only repeat the
			// work.
			if (cacheKey.equals(current.mCacheKey)) {
				return;
			}
			current.cancel(true);
		}
		BitmapWorkerTask task = new BitmapWorkerTask(imageView, data, cacheKey);
		// Must happen before execute so the task's getAttachedImageView check finds this task on
		// the view.
		imageView.setImageDrawable(new AsyncDrawable(mResources, mLoadingBitmap, task));
		// Touches the view and starts an AsyncTask, so loadImage is meant for the UI thread.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static void cancelWork(ImageView imageView) {
		BitmapWorkerTask task = getWorkerTask(imageView);
		if (task != null) {
			task.cancel(true);
		}
	}

	private static BitmapWorkerTask getWorkerTask(ImageView imageView) {
		Drawable drawable = imageView != null ? imageView.getDrawable() : null;
		if (drawable instanceof AsyncDrawable) {
			return ((AsyncDrawable) drawable).mTask.get();
		}
		return null;
	}

	/**
	 * Decodes a bitmap from the descriptor, sampled down to about the requested size.
	 */
	public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The first pass only fills outWidth and outHeight, without decoding pixels, so the sample
		// size can be chosen before the real decode.
		BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
	}

	/**
	 * Doubles the sample size while both halved dimensions still reach the request, so the result
	 * is a power of two and the decoded image stays at least as large as requested. For 4000x3000
	 * asked at 500x500, halves are 2000x1500: 1 gives 2000 and 1500, so 2; 1000 and 750, so 4; 500
	 * and 375 fails, so the result is 4, giving 1000x750. A non-positive request leaves 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}
		final int height = options.outHeight;
		final int width = options.outWidth;
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	private void setImage(ImageView imageView, Bitmap bitmap) {
		// Fades from transparent to the bitmap over FADE_IN_TIME milliseconds instead of swapping
		// at once.
		if (mImageFadeIn) {
			TransitionDrawable td = new TransitionDrawable(new Drawable[]{
					new ColorDrawable(android.graphics.Color.TRANSPARENT), new BitmapDrawable(mResources, bitmap)});
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
		/**
		 * Weak so a pending task does not keep a discarded view alive; a collected view makes the
		 * task skip its work.
		 */
		private final WeakReference<ImageView> mImageView;
		private final Object mData;
		private final String mCacheKey;

		BitmapWorkerTask(ImageView imageView, Object data, String cacheKey) {
			mImageView = new WeakReference<>(imageView);
			mData = data;
			mCacheKey = cacheKey;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			synchronized (mPauseWorkLock) {
				// cancel(true) interrupts this thread; the ignored exception returns to the loop
				// test, which then sees isCancelled and stops waiting.
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException ignored) {
					}
				}
			}
			// Skips processBitmap when the view has been given to a newer load or is gone.
			if (isCancelled() || getAttachedImageView() == null) {
				return null;
			}
			Bitmap bitmap = null;
			try {
				bitmap = processBitmap(mData);
			} catch (RuntimeException e) {
				Log.w(TAG, "processBitmap failed for " + mData, e);
			}
			ImageCache.get().addBitmap(mCacheKey, bitmap);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = getAttachedImageView();
			if (isCancelled() || imageView == null) {
				return;
			}
			if (bitmap != null) {
				setImage(imageView, bitmap);
			} else {
				// With no bitmap the loading image stays; if setLoadingImage was never called this
				// clears the view.
				imageView.setImageBitmap(mLoadingBitmap);
			}
		}

		@Override
		protected void onCancelled(Bitmap bitmap) {
			super.onCancelled(bitmap);
			synchronized (mPauseWorkLock) {
				mPauseWorkLock.notifyAll();
			}
		}

		private ImageView getAttachedImageView() {
			ImageView imageView = mImageView.get();
			// Only the task the view's AsyncDrawable points at may write to it, so a reused list
			// row never shows an older row's image.
			return getWorkerTask(imageView) == this ? imageView : null;
		}
	}

	private static class AsyncDrawable extends BitmapDrawable {
		/**
		 * Weak so the drawable does not keep a finished or cancelled task alive.
		 */
		private final WeakReference<BitmapWorkerTask> mTask;

		AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
			super(res, bitmap);
			mTask = new WeakReference<>(task);
		}
	}
}
