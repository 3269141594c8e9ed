/*
 * Extracts article previews for chat messages on a background HandlerThread, caches them and
 * reports them back on the thread that built this object. loadArticleData posts an
 * ArticleExtractorTask to the worker. The task calls back onArticleExtracted through the UI
 * handler, which stores the result in an LRU cache keyed by message id and forwards it to the
 * listener. setListener must be called before loadArticleData, and finish releases the thread,
 * cache and listener for good.
 */
package com.lanvino.common.controller.im.articles;

import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.CheckResult;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.util.Log;

public class ArticleExtractor implements OnArticleExtractedListener {

    private static final String TAG = ArticleExtractor.class.getSimpleName();

    private String mCacheDir;
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;
    private Handler mUiHandler;

    /**
     * Keyed by message id; with LruCache's default entry size of one, maxCacheSize is a count of
     * results, not bytes.
     */
    private LruCache<String, ArticleResult> mCache;
    private OnArticleExtractedListener mListener;

    public ArticleExtractor(@IntRange(from = 0) int maxCacheSize,
                            @NonNull String cacheDirPath) {
        mCacheDir = cacheDirPath;
        mCache = new LruCache<>(maxCacheSize);
        // new Handler() binds to the calling thread's Looper, so task results are delivered on the
        // thread that constructed the extractor.
        mUiHandler = new Handler();
        mWorkerThread = new HandlerThread(TAG + "_Thread");
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }

    public void setListener(@Nullable OnArticleExtractedListener listener) {
        mListener = listener;
    }

    public boolean loadArticleData(@NonNull String articleUrl, String messageId) {
        boolean result;
        // After finish the listener is cleared, so this returns false unless setListener is called
        // again; in that case the null handler check below throws.
        if (!Controllers.isDestroyed() && mListener != null) {
            if (mUiHandler == null || mWorkerHandler == null || mWorkerThread == null || mWorkerThread.isInterrupted()) {
                throw new RuntimeException("Cannot load article data after #finish() has been called");
            }

            Runnable task = new ArticleExtractorTask(articleUrl, mCacheDir, messageId, mUiHandler, this);
            Log.d(TAG, "Starting worker for URL " + articleUrl);
            // Posting at the front means the newest request runs before older queued ones; with
            // URLs A then B queued while busy, B is extracted first.
            mWorkerHandler.postAtFrontOfQueue(task);
            result = true;

        } else {
            Log.w(TAG, "Cannot do article extraction, listener needs to be set prior to this call");
            result = false;
        }

        return result;
    }

    @CheckResult
    public ArticleResult getArticleInfo(String messageId) {
        return mCache == null ? null : mCache.get(messageId);
    }

    // -------------------------------------------------------------------------------------------------------------------------------------------------------
    // CALLBACK ----------------------------------------------------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onArticleExtracted(@NonNull ArticleResult result) {
        Log.d(TAG, "Extracted " + result);
        if (mCache != null) {
            mCache.put(result.messageId, result);
        }
        if (mListener != null) {
            mListener.onArticleExtracted(result);
        }
    }

    /**
     * Drops only tasks not yet started; a task already running still posts its result. isFinish
     * also empties the cache.
     */
    public void stop(boolean isFinish) {
        mWorkerHandler.removeCallbacksAndMessages(null);

        if (isFinish && mCache != null) {
            mCache.evictAll();
        }
    }

    public boolean finish() {
        mWorkerHandler.removeCallbacksAndMessages(null);
        mWorkerHandler = null;
        // quit returns false when the thread never started, and true when its looper has been
        // asked to stop.
        boolean result = mWorkerThread.quit();
        mUiHandler = null;

        if (mCache != null) {
            mCache.evictAll();
            mCache = null;
        }

        mListener = null;

        return result;
    }

}
