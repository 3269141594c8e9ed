package com.lanvino.voip.ui.im.chips;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;

import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.RecipientEntry;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Feeds autocomplete suggestions to the recipients editor's chips. Filtering runs in two passes
 * over the contacts controller: contacts matching the typed text contribute all their numbers,
 * then a phone number search adds more. Both passes skip numbers whose data id is already in the
 * editor. putOneEntry keeps one entry per contact and destination string before handing it to the
 * base adapter's grouping. publishResults installs the built maps and list on the base adapter,
 * and getView adds each row's contact photo, loaded asynchronously.
 */
public class ChipsRecipientAdapter extends BaseRecipientAdapter {
	
	protected static final int DEFAULT_PREFERRED_MAX_RESULT_COUNT = 100;
	/**
	 * Adds nothing, so the search limit is exactly 100.
	 */
	protected static final int ALLOWANCE_FOR_DUPLICATES = 0;
	
	protected RecipientsEditor mRecipientsEditor;
	protected IContactsCtrlEvents mContacts;
	protected ISettingsCtrlActions mSettings;
	protected IPhoneCtrlEvents mPhone;

	public ChipsRecipientAdapter(Context context, RecipientsEditor recipientsEditor) {
		super(context, DEFAULT_PREFERRED_MAX_RESULT_COUNT, 1);
		mRecipientsEditor = recipientsEditor;
		mContacts = Controllers.get().contacts;
		mSettings = Controllers.get().settings;
		mPhone = Controllers.get().phone;
	}
	
	@Override
	protected int getItemLayout() {
		return R.layout.chips_recipient_dropdown_item;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		// The row's contact id selects the cached contact whose photo fills the icon view, if the
		// layout has one.
		RecipientEntry entry = getEntries().get(position);
		ImageView iv = (ImageView) v.findViewById(getPhotoId());
		
		if (iv != null)
		{
			ContactData cd = mContacts.getCachedContactById((int) entry.getContactId());
			if (cd != null) {
				cd.getPhotoAsync(iv);
			}
		}
		
		return v;
	}

	@Override
	public Filter getFilter() {
		// A new filter object is returned for each call.
		return new CustomFilter();
	}
	
	private final class CustomFilter extends Filter 
	{
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			
			// Empty input leaves results.values null, so publishResults only clears the temporary
			// entries.
			if (TextUtils.isEmpty(constraint)) {
				clearTempEntries();
            } 
			else
			{
				int limit = DEFAULT_PREFERRED_MAX_RESULT_COUNT + ALLOWANCE_FOR_DUPLICATES;
				
				HashSet<Long> existingNumbers = mRecipientsEditor.getAddedNumberDataIDs();
				
				int[] tSearchList = mContacts.searchContacts(constraint.toString());
				
				LinkedHashMap<Long, List<RecipientEntry>> entryMap = new LinkedHashMap<Long, List<RecipientEntry>>();
				List<RecipientEntry> nonAggregatedEntries = new ArrayList<RecipientEntry>();
				HashMap<Long, Set<String>> existingDestinations = new HashMap<Long, Set<String>>();
				
				int tSize = tSearchList.length;
				int counter = 0;
				// The counter advances once per matched contact, not per number, so up to 100
				// contacts are examined, each possibly giving several entries.
				for (int i = 0; i < tSize && counter < limit; i++, counter++)
				{
					int cid = tSearchList[i];
					

					ContactData cd = mContacts.getCachedContactById(cid);
					if (cd != null)
					{
						List<ContactDataPhoneNumberPair> tPhoneList = mContacts.getPhoneNumbersForContact(cid);
						
						int tSize2 = tPhoneList.size();
						for(int z = 0; z < tSize2; z++)
						{
							ContactDataPhoneNumberPair tPhoneNumber = tPhoneList.get(z);
							
							Long dataId = tPhoneNumber.phoneNumber.getDataId();
							// This pass skips numbers without a data id; the phone search below
							// keeps them.
							if (dataId != null && !existingNumbers.contains(dataId))
							{
								PhoneNumber mPhoneNumber = tPhoneNumber.phoneNumber;
								// Here the destination is the number exactly as stored,
								// unformatted.
								TemporaryEntry tEntry = new TemporaryEntry(
										cd.getDisplayNameForAutocomplete(), 
										mPhoneNumber.getNumber(), 
										0, 
										mPhoneNumber.getSubTypeString(),
										cid,
										dataId,
										null,
										cd.getDisplayNameForAutocompleteSource(),
										false);
								
								putOneEntry(tEntry,
										true,
										entryMap,
										nonAggregatedEntries,
										existingDestinations);
							}
							
						}
					}
				}
				
				// Matches on the number itself, capped at the same limit of 100.
				ArrayList<ContactDataPhoneNumberPair> phoneNumberResults = mContacts.searchPhoneNumbers(constraint.toString(), limit);
				
				int tSize2 = phoneNumberResults.size();
				for(int z = 0; z < tSize2; z++)
				{
					ContactDataPhoneNumberPair tPhoneNumber = phoneNumberResults.get(z);
					
					Long dataId = tPhoneNumber.phoneNumber.getDataId();
					
					if (dataId == null || !existingNumbers.contains(dataId))
					{
						String phoneNumberDisplay = null;
						
						// A display string stored for the data id wins; otherwise the raw number
						// is formatted.
						if (dataId != null)
							phoneNumberDisplay = mContacts.getPhoneNumberForDataId(dataId);
						
						if (phoneNumberDisplay == null)
							phoneNumberDisplay = mPhone.getFormattedNumber(tPhoneNumber.phoneNumber.getNumber(), false);
						
						ContactData tCD = tPhoneNumber.contactData;
						PhoneNumber mPhoneNumber = tPhoneNumber.phoneNumber;
						
						TemporaryEntry tEntry = new TemporaryEntry(
								tCD.getDisplayNameForAutocomplete(), 
								phoneNumberDisplay, 
								0, 
								mPhoneNumber.getSubTypeString(),
								tCD.getId(),
								dataId != null ? dataId.longValue() : 0L,
								null,
								tCD.getDisplayNameForAutocompleteSource(),
								false);
						
						putOneEntry(tEntry,
								true,
								entryMap,
								nonAggregatedEntries,
								existingDestinations);
						
					}
					
				}
				
				
				
				// Builds the final suggestion list from the grouped and ungrouped entries.
				List<RecipientEntry> entries = constructEntryList(entryMap, nonAggregatedEntries);
				// A new empty set and a null params list are passed, so the caching branch in
				// publishResults never runs for these results.
				results.values = new DefaultFilterResult(entries, entryMap, nonAggregatedEntries, new HashSet<String>(), null);
				// The count is 1 whenever the input is non-empty, even with no matches.
				results.count = 1; 
			}
			
			return results;
		}

		@Override
		protected void publishResults(final CharSequence constraint, final FilterResults results) {
            
        	// Runs on every publish, before any new maps are installed.
        	clearTempEntries();
        	
            if (results.values != null) {
                DefaultFilterResult defaultFilterResult = (DefaultFilterResult) results.values;
                
                // These base adapter fields are replaced by the maps this filter pass built.
                mEntryMap = defaultFilterResult.entryMap;
                mNonAggregatedEntries = defaultFilterResult.nonAggregatedEntries;
                mExistingDestinations = defaultFilterResult.existingDestinations;

                if (defaultFilterResult.entries.size() == 0 && defaultFilterResult.paramsList != null) {
                    cacheCurrentEntries();
                }

                updateEntries(defaultFilterResult.entries);
            }
        }
	}
	
	@Override
    protected void clearTempEntries() {
	    // Only delegates to the base implementation.
	    super.clearTempEntries();
    }
	
	// Adds the entry only once per contact and destination
	protected void putOneEntry(final BaseRecipientAdapter.TemporaryEntry entry,
            final boolean isAggregatedEntry,
            final LinkedHashMap<Long, List<RecipientEntry>> entryMap,
            final List<RecipientEntry> nonAggregatedEntries,
            final HashMap<Long, Set<String>> existingDestinations) {
		// Tracks destinations per contact id. For example, if contact 7 yields the same
		// destination string in both passes, only the first is added, while a differently
		// formatted string counts as new.
		Set<String> contactNumbers = existingDestinations.get(entry.contactId);
		
		if (contactNumbers == null || !contactNumbers.contains(entry.destination))
		{
			if (contactNumbers == null)
				contactNumbers = new HashSet<String>();
			
			contactNumbers.add(entry.destination);
			existingDestinations.put(entry.contactId, contactNumbers);
			
			// A fresh empty set is passed on each call; the per-contact tracking lives in
			// existingDestinations.
			BaseRecipientAdapter.putOneEntry(entry, isAggregatedEntry, entryMap, nonAggregatedEntries, new HashSet<String>());
		}
	}
}
