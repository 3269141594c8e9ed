// Stand-in for the recipient chips library (com.android.ex.chips), not served on Maven Central:
// dropdown adapter of a RecipientEditTextView. Subclasses supply the filter that finds the
// entries; this class keeps the entries grouped by contact and draws the dropdown rows.
package com.android.ex.chips;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Filterable's getFilter is left to subclasses in this stub, unlike the library, whose adapter
 * supplies its own filter that queries the contacts provider and fills the entry map through
 * putOneEntry.
 */
public abstract class BaseRecipientAdapter extends BaseAdapter implements Filterable {

    /** A search result before it becomes a RecipientEntry. */
    protected static class TemporaryEntry {
        public final String displayName;
        public final String destination;
        public final int destinationType;
        public final String destinationLabel;
        public final long contactId;
        public final long dataId;
        public final String thumbnailUriString;
        public final int displayNameSource;
        public final boolean isGalContact;

        public TemporaryEntry(String displayName, String destination, int destinationType, String destinationLabel,
                long contactId, long dataId, String thumbnailUriString, int displayNameSource, boolean isGalContact) {
            this.displayName = displayName;
            this.destination = destination;
            this.destinationType = destinationType;
            this.destinationLabel = destinationLabel;
            this.contactId = contactId;
            this.dataId = dataId;
            this.thumbnailUriString = thumbnailUriString;
            this.displayNameSource = displayNameSource;
            this.isGalContact = isGalContact;
        }
    }

    /** What a filter pass hands to publishResults. */
    protected static class DefaultFilterResult {
        public final List<RecipientEntry> entries;
        public final LinkedHashMap<Long, List<RecipientEntry>> entryMap;
        public final List<RecipientEntry> nonAggregatedEntries;
        public final Set<String> existingDestinations;
        public final List<?> paramsList;

        public DefaultFilterResult(List<RecipientEntry> entries, LinkedHashMap<Long, List<RecipientEntry>> entryMap,
                List<RecipientEntry> nonAggregatedEntries, Set<String> existingDestinations, List<?> paramsList) {
            this.entries = entries;
            this.entryMap = entryMap;
            this.nonAggregatedEntries = nonAggregatedEntries;
            this.existingDestinations = existingDestinations;
            this.paramsList = paramsList;
        }
    }

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final int mPreferredMaxResultCount;
    private final int mQueryMode;

    protected LinkedHashMap<Long, List<RecipientEntry>> mEntryMap;
    protected List<RecipientEntry> mNonAggregatedEntries;
    protected Set<String> mExistingDestinations;
    private List<RecipientEntry> mEntries = Collections.emptyList();
    private List<RecipientEntry> mTempEntries;

    public BaseRecipientAdapter(Context context, int preferredMaxResultCount, int queryMode) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mPreferredMaxResultCount = preferredMaxResultCount;
        mQueryMode = queryMode;
    }

    public Context getContext() {
        return mContext;
    }

    public int getQueryMode() {
        return mQueryMode;
    }

    /** Layout of a dropdown row; it holds title, text1, text2 and icon (android.R.id). */
    protected int getItemLayout() {
        // Rows use the platform's one-line dropdown layout here, while the library inflates its
        // own chips dropdown layout; any of the four views the row lacks comes back null from
        // findViewById, and getView skips it.
        return android.R.layout.simple_dropdown_item_1line;
    }

    protected int getDisplayNameId() {
        return android.R.id.title;
    }

    protected int getDestinationId() {
        return android.R.id.text1;
    }

    protected int getDestinationTypeId() {
        return android.R.id.text2;
    }

    protected int getPhotoId() {
        return android.R.id.icon;
    }

    protected List<RecipientEntry> getEntries() {
        return mTempEntries != null ? mTempEntries : mEntries;
    }

    /** Shows the entries found by the last filter pass. */
    protected void updateEntries(List<RecipientEntry> newEntries) {
        mEntries = newEntries != null ? newEntries : Collections.<RecipientEntry>emptyList();
        mTempEntries = null;
        notifyDataSetChanged();
    }

    /** Keeps the entries shown while a new search runs. */
    protected void cacheCurrentEntries() {
        mTempEntries = new ArrayList<RecipientEntry>(mEntries);
    }

    protected void clearTempEntries() {
        mTempEntries = null;
    }

    /**
     * Adds the entry unless its destination is already there: to its contact's group (first entry
     * of a contact is the top level one), or to the entries without a contact.
     */
    protected static void putOneEntry(TemporaryEntry entry, boolean isAggregatedEntry,
            LinkedHashMap<Long, List<RecipientEntry>> entryMap, List<RecipientEntry> nonAggregatedEntries,
            Set<String> existingDestinations) {
        if (existingDestinations.contains(entry.destination)) {
            return;
        }
        existingDestinations.add(entry.destination);
        if (!isAggregatedEntry) {
            nonAggregatedEntries.add(RecipientEntry.constructTopLevelEntry(entry.displayName, entry.displayNameSource,
                    entry.destination, entry.destinationType, entry.destinationLabel, entry.contactId, entry.dataId,
                    entry.thumbnailUriString, true, entry.isGalContact));
        } else if (entryMap.containsKey(entry.contactId)) {
            entryMap.get(entry.contactId).add(RecipientEntry.constructSecondLevelEntry(entry.displayName,
                    entry.displayNameSource, entry.destination, entry.destinationType, entry.destinationLabel,
                    entry.contactId, entry.dataId, entry.thumbnailUriString, true, entry.isGalContact));
        } else {
            List<RecipientEntry> entries = new ArrayList<RecipientEntry>();
            entries.add(RecipientEntry.constructTopLevelEntry(entry.displayName, entry.displayNameSource,
                    entry.destination, entry.destinationType, entry.destinationLabel, entry.contactId, entry.dataId,
                    entry.thumbnailUriString, true, entry.isGalContact));
            entryMap.put(entry.contactId, entries);
        }
    }

    /** The grouped entries contact by contact, then the others, at most the preferred count. */
    protected List<RecipientEntry> constructEntryList(LinkedHashMap<Long, List<RecipientEntry>> entryMap,
            List<RecipientEntry> nonAggregatedEntries) {
        List<RecipientEntry> entries = new ArrayList<RecipientEntry>();
        int validCount = 0;
        for (Map.Entry<Long, List<RecipientEntry>> mapEntry : entryMap.entrySet()) {
            for (RecipientEntry entry : mapEntry.getValue()) {
                entries.add(entry);
            }
            validCount++;
            if (validCount > mPreferredMaxResultCount) {
                break;
            }
        }
        if (validCount <= mPreferredMaxResultCount) {
            for (RecipientEntry entry : nonAggregatedEntries) {
                if (validCount > mPreferredMaxResultCount) {
                    break;
                }
                entries.add(entry);
                validCount++;
            }
        }
        return entries;
    }

    @Override
    public int getCount() {
        return getEntries().size();
    }

    @Override
    public RecipientEntry getItem(int position) {
        return getEntries().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : mInflater.inflate(getItemLayout(), parent, false);
        RecipientEntry entry = getEntries().get(position);
        TextView name = (TextView) view.findViewById(getDisplayNameId());
        TextView destination = (TextView) view.findViewById(getDestinationId());
        TextView type = (TextView) view.findViewById(getDestinationTypeId());
        ImageView photo = (ImageView) view.findViewById(getPhotoId());
        boolean firstLevel = entry.isFirstLevel();
        if (name != null) {
            name.setText(TextUtils.isEmpty(entry.getDisplayName()) ? entry.getDestination() : entry.getDisplayName());
            name.setVisibility(firstLevel ? View.VISIBLE : View.GONE);
        }
        if (destination != null) {
            destination.setText(entry.getDestination());
        }
        if (type != null) {
            type.setText(entry.getDestinationLabel());
        }
        // Only the photo view's visibility is set here; no contact thumbnail is loaded into it,
        // unlike the library, which loads the contact's photo into that view.
        if (photo != null) {
            photo.setVisibility(firstLevel ? View.VISIBLE : View.GONE);
        }
        return view;
    }
}
