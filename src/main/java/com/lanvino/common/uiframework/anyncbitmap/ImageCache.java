/*
 * Keeps bitmaps in one process-wide LRU memory cache keyed by string; get() lazily creates the
 * single instance, and destroy() empties and drops it so the next get() builds a fresh one.
 */
package com.lanvino.common.uiframework.anyncbitmap;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;

/**
 * Memory cache of the bitmaps the image loaders produced, sized to an eighth of the heap. It
 * lives until {@link #destroy()}.
 */
public final class ImageCache {
	private static ImageCache sInstance;

	private final LruCache<String, Bitmap> mMemoryCache;

	private ImageCache() {
		int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// The budget is in kilobytes, one eighth of the max heap but at least 1024; a 256 MB heap
		// gives 32768 KB.
		mMemoryCache = new LruCache<String, Bitmap>(Math.max(maxKb / 8, 1024)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Sizes are in KB to match the budget, and at least 1 so tiny bitmaps still count.
				return Math.max(bitmap.getByteCount() / 1024, 1);
			}
		};
	}

	@NonNull
	public static synchronized ImageCache get() {
		if (sInstance == null) {
			sInstance = new ImageCache();
		}
		return sInstance;
	}

	public static synchronized void destroy() {
		if (sInstance != null) {
			sInstance.mMemoryCache.evictAll();
			sInstance = null;
		}
	}

	@Nullable
	public Bitmap getBitmap(@NonNull String key) {
		return mMemoryCache.get(key);
	}

	public void addBitmap(@NonNull String key, @Nullable Bitmap bitmap) {
		// LruCache rejects null values, so null bitmaps are skipped.
		if (bitmap != null) {
			mMemoryCache.put(key, bitmap);
		}
	}
}
