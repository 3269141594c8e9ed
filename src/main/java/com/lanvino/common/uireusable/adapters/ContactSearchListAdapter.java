/*
 * Binds contact search results held by a filterable data provider. Each bind loads the photo, lays
 * out first and last name by the display and sort order settings, and highlights where an active
 * search query matched. A match inside extra query data, such as a typed number, is shown as a
 * "type: data" note with the matching span colored. Otherwise the first name view that starts with
 * the query gets that prefix colored. Highlighting reuses one spannable buffer and one color span
 * from the base adapter, and the buffer is cleared before each use.
 */
package com.lanvino.common.uireusable.adapters;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.uiframework.anyncbitmap.AbstractImageLoader;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.t9.ContactDataItem;

public class ContactSearchListAdapter extends AbstractContactAdapter<ContactDataItem> {


    public ContactSearchListAdapter(RecyclerView rv, AbstractImageLoader imageLoader) {
        super(rv, imageLoader);
    }

    @Override
    protected void onNewViewHolderReady(ViewHolder holder, int viewType) {
    }

    @Override
    protected void onUpdateNeeded(ViewHolder holder, int pos) {
        String query = null;
        boolean hasQuery = false;
        IFilterableDataProvider<ContactDataItem> dataProvider = getAdvancedDataProvider();
        if (dataProvider != null) {
            query = dataProvider.getSearchQuery();
            // hasQuery stays false when there is no advanced provider, so highlighting is skipped.
            hasQuery = !query.isEmpty();
        }

        ContactDataItem item = getDataProvider().getItemAt(pos);

		String name1 = item.getFirstName();
		String name2 = item.getLastName();
		// A null image uri uses id 0; otherwise the uri's hash identifies the image.
		mImageLoader.loadImage(item.getImageUri(), (item.getImageUri() == null) ? 0 : item.getImageUri().hashCode(), holder.itemPhoto);
        // The note is hidden by default so a recycled holder never keeps an old one. Only
        // colorAdditionalInfo makes it visible again.
        holder.itemAdditionalNote.setVisibility(View.GONE);

        if (Utils.getContactDisplayOrder() == 2) {
            if (name2.trim().isEmpty()) {
                holder.itemName1.setText(name1);
                holder.itemName2.setText("");
                holder.itemName1.setTypeface(Typeface.create(holder.itemName1.getTypeface(), Typeface.NORMAL));
            } else {
                holder.itemName1.setText(name2);
                holder.itemName2.setText(name1);
                if (Utils.getContactSortOrder() == 1) {
                    holder.itemName2.setTypeface(holder.itemName2.getTypeface(), Typeface.BOLD);
                } else {
                    holder.itemName1.setTypeface(holder.itemName1.getTypeface(), Typeface.BOLD);
                }
            }
		} else {
            if (name1.trim().isEmpty()) {
                holder.itemName1.setText(name2.trim());
                holder.itemName2.setText("");
            } else {
                holder.itemName1.setText(name1.trim());
                holder.itemName2.setText(name2.trim());
            }

            if (Utils.getContactSortOrder() == 1) {
                holder.itemName1.setTypeface(holder.itemName1.getTypeface(), Typeface.BOLD);
                if (TextUtils.isEmpty(name2)) {
                    holder.itemName1.setTypeface(Typeface.create(holder.itemName1.getTypeface(), Typeface.NORMAL));
                }
            } else {
                holder.itemName2.setTypeface(holder.itemName2.getTypeface(), Typeface.BOLD);
            }
        }

        if (hasQuery) {
            fillAdditionalQueryInfo(query, holder, item);
		}
	}

    private void fillAdditionalQueryInfo(@NonNull String query, ViewHolder holder,
                                         ContactDataItem item) {
        // The search in the item's query data ignores case. Empty query data counts as a match at
        // index 0, while -1 means the query was not found, and the note is hidden.
        int indexOfQuery = item.getQueryData().isEmpty() ? 0 : item.getQueryData().toLowerCase().indexOf(query.toLowerCase());
        if (indexOfQuery >= 0) {
            String type = item.getQueryDataType();
            // A data type means the match was in extra data and is shown in the note. No type
            // means the name itself matched.
            if (!type.isEmpty()) {
                colorAdditionalInfo(query, holder, item, indexOfQuery, type);
            } else {
                colorContactNameForQuery(query, holder.itemName1, holder.itemName2);
            }
        } else {
            holder.itemAdditionalNote.setVisibility(View.GONE);
        }
    }

    private void colorAdditionalInfo(String query, ViewHolder holder, ContactDataItem item,
                                     int indexOfQuery, String type) {
        String phoneType = type + ": ";
        mSpannableStringBuilderBuffer.clear();
        mSpannableStringBuilderBuffer.append(phoneType);
        mSpannableStringBuilderBuffer.append(item.getQueryData());

        // The offsets shift by the prefix length. Type "Mobile" gives the prefix "Mobile: " of
        // length 8, so query "234" found at index 2 of "0123456" colors positions 10 to 13.
        final int start = indexOfQuery + phoneType.length();
        final int end = start + query.length();
        mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, start, end, 0);
        holder.itemAdditionalNote.setText(mSpannableStringBuilderBuffer);
        holder.itemAdditionalNote.setVisibility(View.VISIBLE);
    }

    private void colorContactNameForQuery(String query, TextView... nameViews) {
        for (TextView textView : nameViews) {
            String name = textView.getText().toString();
            int startIndex = name.toLowerCase().indexOf(query.toLowerCase());
            // Only a match at the very start of a name is highlighted. The loop stops after the
            // first such view, so itemName1 wins over itemName2.
            if (startIndex == 0) {
                mSpannableStringBuilderBuffer.clear();
                mSpannableStringBuilderBuffer.append(name);
                mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, startIndex,
                        startIndex + query.length(), 0);
                textView.setText(mSpannableStringBuilderBuffer);
                break;
            }
        }
    }
}
