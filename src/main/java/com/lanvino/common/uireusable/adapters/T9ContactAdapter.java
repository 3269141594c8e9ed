/*
 * Shows T9 contact search results: photo, display name, and, while a query is active, a note in
 * the form "prefix: number". Name matches are highlighted in the name using positions computed by
 * the data provider's matcher. Number and softphone matches re-run a local matcher over the note
 * text. Spans are built in one inherited SpannableStringBuilder buffer that is cleared and reused
 * on every bind.
 */
package com.lanvino.common.uireusable.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.uiframework.anyncbitmap.AbstractImageLoader;
import com.lanvino.common.uireusable.dataprovider.T9DataProvider;
import com.lanvino.common.uireusable.dataprovider.T9Query;
import com.lanvino.common.util.t9.SmartDialMatchPosition;
import com.lanvino.common.util.t9.SmartDialNameMatcher;
import com.lanvino.common.util.t9.T9ListItem;

import java.util.List;
import java.util.Locale;

public class T9ContactAdapter extends AbstractContactAdapter<T9ListItem> {

	/**
	 * Used only to highlight number matches; its query is reset on each call.
	 */
	private SmartDialNameMatcher mSmartDialNameMatcher;
	/**
	 * Zero leaves each row's background as inflated.
	 */
	private int mViewHolderBackgroundColor;

	public T9ContactAdapter(RecyclerView recyclerView, AbstractImageLoader imageLoader) {
		super(recyclerView, imageLoader);
		mSmartDialNameMatcher = new SmartDialNameMatcher("");
	}

	@Override
	protected void onNewViewHolderReady(ViewHolder holder, int viewType) {
		if (mViewHolderBackgroundColor != 0) {
			holder.content.setBackgroundColor(mViewHolderBackgroundColor);
		}

		// The second name line is blanked once per new holder and is not set again during binding.
		holder.itemName2.setText("");
	}

	@Override
	protected void onUpdateNeeded(ViewHolder holder, int position) {
		if (getAdvancedDataProvider() == null) {
			return;
		}

		T9ListItem item = getAdvancedDataProvider().getItemAt(position);

		// The image cache key is the hash of the URI's string form, so a null URI hashes the
		// string "null".
		mImageLoader.loadImage(item.getImageUri(), String.valueOf(item.getImageUri()).hashCode(), holder.itemPhoto);

		holder.itemName1.setText(item.getDisplayName());

		String searchQuery = getAdvancedDataProvider().getSearchQuery();
		// An empty query means no search is active, so the note is hidden.
		if (!searchQuery.isEmpty()) {
			fillAdditionalQueryInfo(searchQuery, holder, item);
		} else {
			holder.itemAdditionalNote.setText("");
			holder.itemAdditionalNote.setVisibility(View.GONE);
		}
	}

	public void setViewHolderBackgroundColor(int value) {
		mViewHolderBackgroundColor = value;
	}

	private void fillAdditionalQueryInfo(String searchQuery, ViewHolder holder, T9ListItem item) {
		populateAdditionalNoteField(holder, item);

		// A name match is highlighted in the name. Number and softphone matches are highlighted
		// in the note.
		switch (item.getMatchType()) {
			case T9Query.MATCH_TYPE_BY_NAME:
				colorT9Match(holder, item);
				break;
			case T9Query.MATCH_TYPE_BY_NUMBER:
			case T9Query.MATCH_TYPE_BY_SOFTPHONE:
				colorNumberMatch(holder, searchQuery);
				break;
		}
	}

	private void populateAdditionalNoteField(ViewHolder holder, T9ListItem item) {
		// The note may have been hidden by a previous bind of this recycled holder.
		if (holder.itemAdditionalNote.getVisibility() != View.VISIBLE) {
			holder.itemAdditionalNote.setVisibility(View.VISIBLE);
		}

		String additionalTextPrefix = "";
		switch (item.getMatchType()) {
			case T9Query.MATCH_TYPE_BY_NAME:
			case T9Query.MATCH_TYPE_BY_NUMBER:
				additionalTextPrefix = "Phone";
				break;
			case T9Query.MATCH_TYPE_BY_SOFTPHONE:
				additionalTextPrefix = mPrefixSoftphone;
				break;
			// In debug mode an unknown match type throws; otherwise the prefix stays empty and the
			// note reads ": number".
			default:
				if (ClientConfig.get().isDebugMode()) {
					throw new RuntimeException("Invalid T9 number match state.");
				}
		}
		String additionalText = String.format(Locale.getDefault(), "%s: %s", additionalTextPrefix, item.getNumber());
		holder.itemAdditionalNote.setText(additionalText);
	}

	private void colorT9Match(ViewHolder holder, T9ListItem item) {
		// Reads the name already set by onUpdateNeeded, so this must run after the plain name is
		// applied.
		String displayName = holder.itemName1.getText().toString();

		T9DataProvider dataProvider = (T9DataProvider) getAdvancedDataProvider();

		if (dataProvider != null && dataProvider.getSmartDialNameMatcher() != null) {
			List<SmartDialMatchPosition> positions = dataProvider.getSmartDialNameMatcher().getSmartDialMatchPositions().get(item.getId());

			mSpannableStringBuilderBuffer.clear();
			mSpannableStringBuilderBuffer.append(displayName);

			// The first match reuses the shared span; later matches need new span objects, because
			// setting a span object already in the text only moves it.
			for (int i = 0; i < positions.size(); i++) {
				SmartDialMatchPosition match = positions.get(i);
				if (i > 0) {
					ForegroundColorSpan highlightSpan = new ForegroundColorSpan(mHighlightColor);
					mSpannableStringBuilderBuffer.setSpan(highlightSpan, match.start, match.end, 33);
				} else {
					mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, match.start, match.end, 33);
				}
			}

			holder.itemName1.setText(mSpannableStringBuilderBuffer);
		}
	}

	private void colorNumberMatch(ViewHolder holder, String searchQuery) {
		String additionalNote = holder.itemAdditionalNote.getText().toString();

		mSmartDialNameMatcher.setQuery(searchQuery);
		SmartDialMatchPosition matchPosition = mSmartDialNameMatcher.matchesNumber(additionalNote);
		int prefixIndex = additionalNote.indexOf(": ");
		if (matchPosition != null) {
			mSpannableStringBuilderBuffer.clear();
			mSpannableStringBuilderBuffer.append(additionalNote);
			// When the ": " separator lies after the match start, the highlight starts at the
			// space after the colon, so it never covers the prefix. For "Phone: 555123" with a
			// match starting at 3, prefixIndex is 5 and the highlight starts at 6.
			int startPosition = ((prefixIndex + 1 < additionalNote.length()) && prefixIndex > matchPosition.start) ? prefixIndex + 1 : matchPosition.start;
			mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, startPosition, matchPosition.end, 33);
			holder.itemAdditionalNote.setText(mSpannableStringBuilderBuffer);
		}
	}
}
