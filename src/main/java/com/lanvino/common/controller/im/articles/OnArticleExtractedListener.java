package com.lanvino.common.controller.im.articles;

/**
 * Told when the article behind a link in a message was extracted.
 */
public interface OnArticleExtractedListener {

	void onArticleExtracted(ArticleResult aResult);
}
