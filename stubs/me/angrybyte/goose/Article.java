/*
 * Stand-in for the Goose article extractor's Article (me.angrybyte.goose, not served on Maven
 * Central): what was extracted from a web page.
 */
package me.angrybyte.goose;

import me.angrybyte.goose.images.Image;

public class Article {

    private final String mTitle;
    private final String mMetaDescription;
    private final String mCleanedArticleText;
    private final Image mTopImage;

    Article(String title, String metaDescription, String cleanedArticleText, Image topImage) {
        mTitle = title;
        mMetaDescription = metaDescription;
        mCleanedArticleText = cleanedArticleText;
        mTopImage = topImage;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMetaDescription() {
        return mMetaDescription;
    }

    public String getCleanedArticleText() {
        return mCleanedArticleText;
    }

    /** The page's main picture, null when it has none. */
    public Image getTopImage() {
        return mTopImage;
    }
}
