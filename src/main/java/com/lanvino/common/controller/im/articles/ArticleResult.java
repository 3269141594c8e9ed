/*
 * Holds the outcome of one article extraction: the source URL and message id, plus optional image
 * URL, title and text snippet. A failed extraction uses the two-argument constructor and leaves
 * the preview fields null, and success is judged by the title alone.
 */
package com.lanvino.common.controller.im.articles;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

public class ArticleResult {
    @Nullable public String photoUrl;
    @Nullable public String title;
    @Nullable public String details;
    @NonNull  public String url;
    public String messageId;

    /**
     * Failure form: only url and messageId are set, so isSuccess() returns false.
     */
    public ArticleResult(@NonNull String url, String messageId) {
        this.url = url;
        this.photoUrl = null;
        this.title = null;
        this.details = null;
        this.messageId = messageId;
    }

    public ArticleResult(@NonNull String url, String messageId, @Nullable String photoUrl, @NonNull String title, @Nullable String details) {
        this.url = url;
        this.photoUrl = photoUrl;
        this.title = title;
        this.details = details;
        this.messageId = messageId;
    }

    /**
     * A page with an image and details but a null or empty title still counts as a failure.
     */
    public boolean isSuccess() {
        return !TextUtils.isEmpty(title);
    }

    @Override public String toString() {
        return "ArticleResult{" +
                "messageId=" + messageId +
                ", photoUrl='" + photoUrl + '\'' +
                ", title='" + title + '\'' +
                ", details='" + details + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
