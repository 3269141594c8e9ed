/*
 * Feeds a ListView of contacts from the contacts UI controller, with a fast-scroll letter index
 * and name search. refillList copies the controller's displayable contacts into mContacts, and
 * refreshIndexer maps each uppercase first letter to its first row. getView binds each row through
 * a tag-cached ViewHolder, choosing name order, presence, photo and badges from settings. Search
 * runs through ContactsFilter: performFiltering builds matches off the UI thread, reusing or
 * narrowing the previous result, and publishResults replaces mContacts and the saved search state,
 * then rebuilds the index and notifies the screen.
 */
package com.lanvino.voip.ui.contacts.all;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lanvino.common.controller.contact.discovery.IContactDiscoveryCtrlActions;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.customelements.internal.views.BriaQuickContactBadge;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.contacts.base.ContactScreen;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BriaContactsListAdapter extends BaseAdapter implements SectionIndexer, Filterable {

	private static final String LOG_TAG = ContactScreen.class.getSimpleName();

	/**
	 * Child views of a row, looked up once when the row is inflated and kept as the row's tag, so
	 * recycled rows skip findViewById.
	 */
	static class ViewHolder {
		public BriaQuickContactBadge badgePhoto;
		public ImageView photo;
		public TextView firstName;
		public TextView lastName;
		public ImageView presence;
		public TextView buddyNote;
		public ImageView community;
		public ImageView discovery;
		public ImageView rcsPhoto;
	}

	private List<ContactData> mContacts;
	private LayoutInflater mInflater;
	private MainActivity mMainAct;
	private IContactsUICtrlEvents mContactsUiController;
	private IContactDiscoveryCtrlActions mDiscoveryController;

	// Added to support indexing of the contacts list....
	private Map<String, Integer> mIndexer;
	/**
	 * Sorted section keys; getPositionForSection indexes into this array, so it must stay in step
	 * with mIndexer.
	 */
	private String[] mSections;

	/**
	 * Last published search results keyed by contact id; when an id repeats, only the last contact
	 * is kept.
	 */
	private HashMap<Integer, ContactData> mSearchResults = null;
	/**
	 * Ordered copy of the last published results, used to answer a repeated or narrowed search; it
	 * is guarded by mSearchLock because performFiltering reads it on the filter's worker thread.
	 */
	private ArrayList<ContactData> mSearchList = null;
	private final Object mSearchLock = new Object();
	private Drawable mDefaultPhoto;
	private ContactsFilter mContactsFilter;
	private ContactScreen mScreen;
	private ISettingsUiCtrlActions mSettingsUICtrl;
	/**
	 * One-shot flag: the next getView asks for a forced photo reload and then clears it.
	 */
	private boolean mReloadPhotos = false;
	private boolean mFeatureQuickContactBadges = false;
	private View mSearchPlaceholder;

	/**
	 * Length and text of the last filter performed. They are static, so every adapter instance
	 * shares them; performFiltering compares new input against them to reuse or narrow
	 * mSearchList.
	 */
	protected static int mFilterSize = 0;
	protected static CharSequence mFilter = "";

	/**
	 * Resets the controller's all-contacts-sent flag to false before handing it the cursor.
	 */
	public void requestContactsUpdate(Cursor aNativeContacts) {
		mContactsUiController.setAllContactSentToUi(false);
		mContactsUiController.requestContactsUpdate(aNativeContacts);
	}

	public View getSearchPlaceholder() {
		return mSearchPlaceholder;
	}

	// init
	public BriaContactsListAdapter(Context aContext, ContactScreen cs) {

		mInflater = LayoutInflater.from(aContext);
		// The context must be a MainActivity; the cast throws otherwise.
		mMainAct = (MainActivity)aContext;
		mScreen = cs;
		mContactsUiController = mMainAct.getUIController().getContactsUICBase().getUICtrlEvents();
		mSettingsUICtrl = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
		// The badge feature is read once here, so a later settings change is not seen by this
		// adapter.
		mFeatureQuickContactBadges = mSettingsUICtrl.getBool(ESetting.FeatureQuickContactBadges);
		mDiscoveryController = BriaVoipService.get().GetController().getContactDiscoveryCtrl().getEvents();

		mContacts = new ArrayList<ContactData>();
		mIndexer = new HashMap<String, Integer>();
		// Sections start empty until refreshIndexer runs, so getSections never returns null.
		mSections = new String[0];
		mDefaultPhoto = mMainAct.getResources().getDrawable(ContactScreen.getResourceID(ContactScreen.ERscIDs.EDefaultPhoto));
	}

	/**
	 * The number of items in the list is determined by the number of contacts in our list.
	 * 
	 * @see android.widget.ListAdapter#getCount()
	 */
	@Override
	public int getCount() {
		return mContacts != null ? mContacts.size() : 0;
	}

	/**
	 * Returns the contact at the given position.
	 * 
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return mContacts != null ? mContacts.get(position) : null;
	}

	/**
	 * Use the array index as a unique id.
	 * 
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the list is refilled or filtered.
		return position;
	}

	/**
	 * Make a view to hold each row.
	 * 
	 * @see android.widget.ListAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A null entry is only logged, and convertView is returned untouched.
		ContactData conData = mContacts.get(position);

		if (conData == null) {
			Log.d(LOG_TAG, "conData is null cannot get Contact in position: " + position);

		} else {
			// Only the first row drawn after setReloadPhotos(true) gets the forced reload.
			if (mReloadPhotos) {
				mContactsUiController.loadPhotos(position, true);
				mReloadPhotos = false;
			} else {
				mContactsUiController.loadPhotos(position);
			}

			ViewHolder viewWrapper;

			// New rows are inflated and their child views looked up; recycled rows reuse the
			// ViewHolder stored as their tag.
			if (convertView == null) {
				convertView = mInflater.inflate(ContactScreen.getResourceID(ContactScreen.ERscIDs.EListLayout), null);
				viewWrapper = new ViewHolder();
				viewWrapper.badgePhoto = (BriaQuickContactBadge)convertView.findViewById(R.id.contact_badge);
				viewWrapper.photo = (ImageView)convertView.findViewById(ContactScreen.getResourceID(ContactScreen.ERscIDs.EContactImage));

				viewWrapper.firstName = (TextView)convertView.findViewById(ContactScreen.getResourceID(ContactScreen.ERscIDs.EContactFirstName));
				viewWrapper.lastName = (TextView)convertView.findViewById(ContactScreen.getResourceID(ContactScreen.ERscIDs.EContactLastName));
				viewWrapper.presence = (ImageView)convertView.findViewById(ContactScreen.getResourceID(ContactScreen.ERscIDs.EContactPresenceImage));
				viewWrapper.buddyNote = (TextView)convertView.findViewById(ContactScreen.getResourceID(ContactScreen.ERscIDs.EBuddyNote));
				viewWrapper.community = (ImageView)convertView.findViewById(R.id.cl_community_iv);
				viewWrapper.discovery = (ImageView)convertView.findViewById(R.id.cl_discovery);
				viewWrapper.rcsPhoto = (ImageView)convertView.findViewById(ContactScreen.getResourceID(ContactScreen.ERscIDs.ERCSImageIcon));
				convertView.setTag(viewWrapper);

			} else {
				viewWrapper = (ViewHolder)convertView.getTag();
			}

			String firstName = conData.getFirstName();
			String lastName = conData.getLastName();

			// If "showing first name", first and last names as they are;
			// either may be left empty
			if (viewWrapper != null && mSettingsUICtrl.getInt(ESetting.ContactDisplayOrder) == 1) {

				if (firstName == null || firstName.isEmpty()) {
					viewWrapper.firstName.setVisibility(View.GONE);

				} else {
					viewWrapper.firstName.setText(firstName);
					viewWrapper.firstName.setVisibility(View.VISIBLE);
				}

				if (lastName == null || lastName.isEmpty()) {
					viewWrapper.lastName.setVisibility(View.GONE);

				} else {
					viewWrapper.lastName.setText(lastName);
					viewWrapper.lastName.setVisibility(View.VISIBLE);
				}

			} else if (viewWrapper != null) {

				// Any other display order puts the last name first: first "Ann" and last "Lee"
				// show "Lee," then "Ann". With no first name, the comma is dropped and the second
				// view is hidden.
				if (lastName == null || lastName.isEmpty()) {
					viewWrapper.firstName.setVisibility(View.GONE);

				} else {
					// If there's a first name, append comma
					if (firstName == null || firstName.isEmpty()) {
						viewWrapper.firstName.setText(lastName);

					} else {
						viewWrapper.firstName.setText(lastName + ",");
					}

					viewWrapper.firstName.setVisibility(View.VISIBLE);
				}

				if (firstName == null || firstName.isEmpty()) {
					viewWrapper.lastName.setVisibility(View.GONE);

				} else {
					viewWrapper.lastName.setText(firstName);
					viewWrapper.lastName.setVisibility(View.VISIBLE);
				}
			}

			// The presence icon and note appear only when IM presence is enabled and the contact
			// has a status; otherwise both are hidden.
			if (viewWrapper != null && mSettingsUICtrl.getBool(ESetting.ImPresence)) {
				Presence presence = mContactsUiController.getPresence(conData.getId());

				if (presence != null && presence.getStatus() != null) {
					viewWrapper.presence.setImageDrawable(presence.getStatus().getIcon());
					viewWrapper.buddyNote.setText(presence.getPresenceNote());
					viewWrapper.presence.setVisibility(View.VISIBLE);
					viewWrapper.buddyNote.setVisibility(View.VISIBLE);

				} else {
					viewWrapper.presence.setVisibility(View.GONE);
					viewWrapper.buddyNote.setVisibility(View.GONE);
				}

			} else if (viewWrapper != null) {
				viewWrapper.presence.setVisibility(View.GONE);
				viewWrapper.buddyNote.setVisibility(View.GONE);
			}

			Bitmap photo = null;
			boolean asyncLoadPhoto = false;
			// usedView is whichever image view is visible: the badge when quick contact badges are
			// on, otherwise the plain photo view.
			ImageView usedView = viewWrapper != null ? viewWrapper.photo : new ImageView(mMainAct);

			if (mFeatureQuickContactBadges && viewWrapper != null) {
				viewWrapper.badgePhoto.setVisibility(View.VISIBLE);
				viewWrapper.photo.setVisibility(View.GONE);
				usedView = viewWrapper.badgePhoto;

			} else if (viewWrapper != null) {
				viewWrapper.badgePhoto.setVisibility(View.GONE);
				viewWrapper.photo.setVisibility(View.VISIBLE);
			}

			Uri lookupUri = conData.getLookupUri();

			if (viewWrapper != null) {
				viewWrapper.badgePhoto.assignContactUri(lookupUri);
				viewWrapper.badgePhoto.setSettingsController(BriaVoipService.get()
						.GetController().getSettingsCtrl().getEvents());
			}

			if (viewWrapper != null) {
				photo = conData.getCachedPhoto();

				// There is no cached bitmap but the contact has a photo: show the default now and
				// let getPhotoAsync fill the same view later. asyncLoadPhoto keeps the next step
				// from overwriting it.
				if (photo == null && conData.getHasPhoto()) {
					asyncLoadPhoto = true;
					usedView.setImageDrawable(mDefaultPhoto);
					conData.getPhotoAsync(usedView);
				}
			}

			// assign photo
			if (viewWrapper != null && photo != null) {
				usedView.setImageBitmap(photo);

			} else if (viewWrapper != null && !asyncLoadPhoto) {
				// Neither cached nor pending, so fall back to the default photo and a recycled row
				// does not keep another contact's image.
				usedView.setImageDrawable(mDefaultPhoto);
			}

			// Showing only discovery logo for now
			if (viewWrapper != null && mDiscoveryController.isDiscoveryContact(conData.getId())) {
				viewWrapper.discovery.setVisibility(View.VISIBLE);
			} else if (viewWrapper != null) {
				viewWrapper.discovery.setVisibility(View.GONE);
			}

			boolean isRCSCapable = false;
			// The RCS icon needs both the RCS feature setting and a capable contact. rcsPhoto is
			// null-checked because findViewById returns null when the layout lacks that view.
			if (mSettingsUICtrl.getBool(ESetting.FeatureRCS) &&
					mContactsUiController.isContactRcsCapable(conData.getId())) {
				isRCSCapable = true;
			}
			//rcs capable
			if (isRCSCapable && viewWrapper != null && viewWrapper.rcsPhoto != null) {
				viewWrapper.rcsPhoto.setVisibility(View.VISIBLE);

			} else if (viewWrapper != null && viewWrapper.rcsPhoto != null) {
				viewWrapper.rcsPhoto.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	/**
	 * Clears the rows but leaves the section index unchanged until refreshIndexer runs.
	 */
	public void emptyList() {
		mContacts.clear();
		notifyDataSetChanged();
	}

	/**
	 * Order matters: the index is built from the refilled mContacts, and notifying last lets the
	 * list see both.
	 */
	public void refreshData() {
		Log.d(LOG_TAG, "refreshData() Called");
		refillList();
		refreshIndexer();
		notifyDataSetChanged();
	}

	/**
	 * Sets the shared prefix length that the next performFiltering uses to decide whether it may
	 * narrow the previous results.
	 */
	public static void setFilterSize(int mFilterSize) {
		BriaContactsListAdapter.mFilterSize = mFilterSize;
	}

	public void refillList() {
		Log.d(LOG_TAG, "refillList() Called");

		// about to re-fill, remove old elements, if available first
		if (mContactsUiController.getContactsToDisplay() != null)
			Log.d(LOG_TAG, "before refillList: " + mContactsUiController.getContactsToDisplay().size());

		if (mContacts != null) {
			mContacts.clear();
		}

		// A fresh list replaces the old one; a null controller collection leaves the adapter
		// empty.
		mContacts = new ArrayList<ContactData>();
		Collection<? extends ContactData> contacts = mContactsUiController.getContactsToDisplay();
		Log.d(LOG_TAG, "contacts.size: " + (contacts == null ? 0 : contacts.size()));

		if (contacts != null) {
			mContacts.addAll(contacts);
		}

		// ListView automatically is going to need an update now.
		Log.d(LOG_TAG, "notifyDataSetChanged called");
		notifyDataSetChanged();
		Log.d(LOG_TAG, "refillList finished");
	}

	/**
	 * Reads through the list of contacts and builds the section index
	 * from the first letter of each display name.
	 */
	public void refreshIndexer() {
		// Create instance to clear the values of All the fields We're about
		// to repopulate
		mIndexer = new HashMap<String, Integer>();
		ContactData data;
		// Records the first row for each letter. Names "ann", "Alex", "9 Lives" and "Bob" at rows
		// 0-3 give A→0, #→2, B→3, because later rows with an existing key are skipped and
		// non-letters fold into '#'.
		int size = mContacts.size();
		char ch;
		for (int x = 0; x < size; x++) {
			data = mContacts.get(x);

			// Null or empty display names get no section.
			if (data == null || data.getDisplayName() == null || data.getDisplayName().length() == 0)
				continue;

			ch = data.getDisplayName().charAt(0);
			if (!Character.isLetter(ch)) {
				ch = '#';
			}

			String key = new String("" + ch).toUpperCase(Locale.getDefault());
			if (!mIndexer.containsKey(key)) {
				mIndexer.put(key, x);
			}
		}

		Set<String> sectionLetters = mIndexer.keySet();
		// create a list from the set to sort
		ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
		// Sorting by char value puts '#' before letters, so the example above gives sections #, A,
		// B.
		Collections.sort(sectionList);
		mSections = new String[sectionList.size()];
		mSections = sectionList.toArray(mSections);
	}

	/**
	 * The indexer needs to know about sections
	 */
	@Override
	public int getPositionForSection(int section) {

		// be sure that we're not trying to access a higher portion in the
		// mSections array then is sized
		return section > (mSections.length - 1) ? mContacts.size() - 1 : mIndexer.get(mSections[section]);
	}

	/**
	 * The indexer needs to know about sections
	 */
	@Override
	public int getSectionForPosition(int position) {
		return 1;
	}

	/**
	 * The indexer needs to know about sections
	 */
	@Override
	public Object[] getSections() {
		return mSections;
	}

	/**
	 * Return the position in the list for a given letter
	 */
	public int getListPositionForSection(String letter) {
		// Keys are uppercase letters or '#', so callers pass them in that form; a letter with no
		// section gives -1.
		return mIndexer.containsKey("" + letter) ? mIndexer.get(letter) : -1;
	}

	public HashMap<Integer, ContactData> getSearchResults() {
		return mSearchResults;
	}

	/**
	 * Removes only from the ordered list that a repeated search reuses. The id map returned by
	 * getSearchResults keeps the contact, and positions at or beyond the list size are ignored.
	 */
	public void removeFromSearchResults(int position) {
		if (position < mSearchList.size())
			mSearchList.remove(position);
	}

	@Override
	public Filter getFilter() {
		// One filter is created lazily and reused, so its isFiltering flag carries across calls.
		if (mContactsFilter == null) {
			mContactsFilter = new ContactsFilter();
		}
		return mContactsFilter;
	}

	class ContactsFilter extends Filter {
		/**
		 * True while performFiltering runs; publishResults drops its results while this is set.
		 */
		private boolean isFiltering = false;

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Android's Filter runs performFiltering on a worker thread and publishResults on the
			// UI thread, hence the lock around mSearchList.
			FilterResults results = new FilterResults();
			isFiltering = true;

			if (constraint != null && constraint.length() != 0) {
				List<ContactData> contactList = new ArrayList<ContactData>();

				// If the filter string hasn't changed, simply return what was filtered before.
				synchronized (mSearchLock) {
					if(mSearchList != null && constraint.equals(mFilter)){
						results.values = new ArrayList<ContactData>(mSearchList);
						results.count = mSearchList.size();
						isFiltering = false;
						return results;
					}
				}

				// If the string entered in the filter currently contains the item in the previous filter, 
				// we will use that list else we just query for contacts again
				Collection<? extends ContactData> contacts;
				synchronized (mSearchLock) {
					// Narrows when the old filter text is a prefix of the new one. After "jo"
					// (size 2), typing "joh" checks "jo" and searches only the previous matches;
					// otherwise the full displayable list is searched.
					contacts = (mSearchList != null && mFilterSize <= constraint.length() &&
						constraint.subSequence(0, mFilterSize).equals(mFilter)) ? new ArrayList<ContactData>(mSearchList) : 
							mContactsUiController.getContactsToDisplay();
				}
						Log.d(LOG_TAG, "contacts.size: " + contacts.size());
						mFilterSize = constraint.length();
						mFilter = constraint;

						// Splits on runs of spaces. Input made only of spaces gives no tokens, so
						// found stays false and nothing matches.
						String[] filterItems  = constraint.toString().toLowerCase().split("[ ]+");
						String[] displayNameTokens;

						for (ContactData item : contacts) {
							if (item.getDisplayName() == null) {
								continue;
							}
							// Split up the display name for every contact into tokens 
							displayNameTokens = item.getDisplayName().toLowerCase().split("[ ]+");
							boolean found = false;

							 // A boolean to break out of the outer loop when a token mismatch is found during the filter search
							boolean stop = false; 
							// Every filter token must be a prefix of some name token: "jo sm"
							// keeps "John Smith" but drops "John Doe", because "sm" prefixes none
							// of its tokens.
							for (String filterToken : filterItems) {
								for (String displayToken : displayNameTokens) {
									if (displayToken.startsWith(filterToken)) {
										// The current filter token found a match in the display name starting tokens
										found = true;
										break;
									}
									// found is reset on each miss, so after the inner loop it is
									// true only if the loop broke on a match.
									found = false;
								}
								stop = !found;   

								// Break out of loop when one of the filter tokens failed to find a match in the display name tokens list
								if (stop) break; 
							}
							if (found) {
								contactList.add(item);
							}
						}

						results.values = contactList;
						results.count = contactList.size();

			} else {
				// Null or empty text shows every displayable contact and leaves mFilter and
				// mFilterSize unchanged.
				Collection<? extends ContactData> contacts = mContactsUiController.getContactsToDisplay();
				Log.d(LOG_TAG, "contacts.size: " + contacts.size());
				results.values = contacts;
				results.count = contacts.size();
			}

			isFiltering = false;
			return results;
		}

		@SuppressLint("UseSparseArrays")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Results are dropped if another filtering pass is still running.
			if (!isFiltering) {
				@SuppressWarnings("unchecked")
				List<ContactData> collection = (List<ContactData>) results.values;
				Log.d(LOG_TAG, "results.count: " + results.count);

				// mSearchResults is written only here, on the UI thread, so it is kept outside the
				// lock.
				if (mSearchResults != null) {
					mSearchResults.clear();
				} else {
					mSearchResults = new HashMap<Integer, ContactData>();
				}

				synchronized (mSearchLock) {
					if (mSearchList != null) {
						mSearchList.clear();
					} else {
						mSearchList = new ArrayList<ContactData>();
					}

					// Each contact goes into both the id map and the ordered list; a repeated id
					// keeps one map entry but two list entries.
					for (ContactData cd : collection) {
						mSearchResults.put(cd.getId(), cd);
						mSearchList.add(cd);
					}
				}

				if (mContacts != null) {
					mContacts.clear();
				} else {
					mContacts = new ArrayList<ContactData>();
				}

				// The filtered contacts become the shown rows, so the index, the screen's index
				// view, the list and the empty view are refreshed in that order.
				mContacts.addAll(collection);
				refreshIndexer();
				mScreen.refreshGUIIndexer();
				notifyDataSetChanged();
				mScreen.refreshEmptyView();
			}
		}
	}

	/**
	 * Consumed by the next getView call, which passes a forced reload for that row to loadPhotos.
	 */
	public void setReloadPhotos(boolean reload) {
		mReloadPhotos = reload;
	}
}
