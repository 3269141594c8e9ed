/*
 * Runs one article extraction on the worker thread: it checks that controllers are alive and the
 * thread is not interrupted, validates the URL, then fetches and parses the page with the content
 * extractor using the cache directory. It builds an ArticleResult from the title, a short text
 * snippet or meta description, and the top image. The result is posted to the given handler. Every
 * early exit except the destroyed-controllers case posts an empty result, so the listener hears
 * back once per URL. clear() is called on every path and drops the task's references afterwards.
 */
package com.lanvino.common.controller.im.articles;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

import me.angrybyte.goose.Article;
import me.angrybyte.goose.Configuration;
import me.angrybyte.goose.ContentExtractor;
import me.angrybyte.goose.images.Image;

public class ArticleExtractorTask implements Runnable {

    private static final String TAG = ArticleExtractorTask.class.getSimpleName();
    /**
     * Cap on the details snippet: a 200-character text gives its first 80 characters, while a
     * 30-character text is kept whole.
     */
    private static final int TEXT_MAX_LENGTH = 80;

    private String mUrl;
    private String mCache;
    private String mMessageId;
    /**
     * Shared by both timed phases; stopTimer resets it, so the second phase measures only its own
     * time.
     */
    private long mStartTime;

    private Handler mHandler;
    private OnArticleExtractedListener mListener;

    public ArticleExtractorTask(@NonNull String articleUrl,
                                @NonNull String cacheDirPath,
                                String messageId,
                                @NonNull Handler handler,
                                @Nullable OnArticleExtractedListener listener) {
        mUrl = articleUrl;
        mCache = cacheDirPath;
        mMessageId = messageId;
        mHandler = handler;
        mListener = listener;
    }

    @Override public void run() {
        // controllers are already destroyed
        if (Controllers.isDestroyed()) {
            Log.e(TAG,"Cannot proceed, controllers are not available");
            // No result is posted here, so the listener gets no callback for this message.
            clear();
            return;
        }

        // worker was interrupted
        if (Thread.currentThread().isInterrupted()) {
            // The two-argument result has no title, so its isSuccess() is false.
            notifyListener(new ArticleResult(mUrl, mMessageId));
            clear();
            return;
        }

        // check if the URL is parsable
        try {
            //noinspection unused
            URL checkMe = new URL(mUrl);
        } catch (MalformedURLException e) {
            Log.w(TAG, "Cannot parse " + mUrl);
            notifyListener(new ArticleResult(mUrl, mMessageId));
            clear();
            return;
        }

        Article article;

        try {
            startTimer();
            ContentExtractor msgExtractor = new ContentExtractor(new Configuration(mCache));
            article = msgExtractor.extractContent(mUrl);
        } catch (Throwable error) {
            Log.w(TAG, "Cannot load article info " + mUrl, error);
            notifyListener(new ArticleResult(mUrl, mMessageId));
            clear();
            return;
        }

        stopTimer("Article extraction complete for " + mUrl + ". Success: " + (article != null));

        // Interruption is checked again because extraction can take long and the thread may have
        // been interrupted meanwhile.
        if (article == null || Thread.currentThread().isInterrupted()) {
            notifyListener(new ArticleResult(mUrl, mMessageId));
            clear();
            return;
        }

        startTimer();

        String title = article.getTitle();
        String description = article.getMetaDescription();
        String details;

        // details: start of the article text, or the meta description if there is no text
        String text = article.getCleanedArticleText();
        // Blank or whitespace-only text falls back to the meta description, which may itself be
        // null.
        if (text == null || text.trim().isEmpty()) {
            details = description;
        } else {
            // Math.min keeps substring within bounds for texts shorter than the cap.
            int lastChar = Math.min(text.length(), TEXT_MAX_LENGTH);
            details = text.substring(0, lastChar);
        }

        // image
        Image articleImage = article.getTopImage();
        String img = articleImage == null ? null : articleImage.getImageSrc();

        stopTimer("Data prepared for " + mUrl);

        // Last interruption check before delivering a successful result.
        if (Thread.currentThread().isInterrupted()) {
            notifyListener(new ArticleResult(mUrl, mMessageId));
            clear();
            return;
        }

        ArticleResult result = new ArticleResult(mUrl, mMessageId, img, title, details);
        notifyListener(result);
        clear();
    }

    /**
     * The listener is copied to a final local before posting because clear() nulls mListener right
     * after this call, before the posted runnable runs. Once clear() has nulled mHandler, nothing
     * is posted.
     */
    private void notifyListener(@NonNull final ArticleResult result) {
        final OnArticleExtractedListener finalListener = mListener;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override public void run() {
                    if (finalListener != null) {
                        finalListener.onArticleExtracted(result);
                    }
                }
            });
        }
    }

    // -------------------------------------------------------------------------------------------------------------------------------------------------------
    // HELPER METHODS ----------------------------------------------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------------------------------------------------------------

    private void startTimer() {
        mStartTime = System.currentTimeMillis();
    }

    private void stopTimer(@NonNull String taskName) {
        long timer = System.currentTimeMillis();
        // The time is logged only in debug mode, but mStartTime is reset either way.
        if (ClientConfig.get().isDebugMode()) Log.d(TAG, taskName + " took " + (timer - mStartTime) + "ms");
        mStartTime = timer;
    }

    /**
     * Releases the URL, listener and handler so the finished task holds no references to the
     * extractor or its handler.
     */
    private void clear() {
        mUrl = null;
        mListener = null;
        mHandler = null;
    }

}
