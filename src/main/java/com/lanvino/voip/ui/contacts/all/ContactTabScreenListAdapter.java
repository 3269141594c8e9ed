/*
 * Feeds a ListView with contacts from the contacts controller, showing each row's name split
 * across two views, a photo and, when IM presence is on, a presence icon. The constructor copies
 * the controller's contacts into mContacts, the list that getCount, getItem and getView read.
 * doFiltering builds mFilteredList by case-insensitive substring match on the display name, and
 * filterContacts or filterContactsForAddToExisting then make that filtered list the backing list.
 * Because the backing list becomes the filtered list, a query that extends the previous one scans
 * only the earlier matches, while any other query reloads the full set first.
 */
package com.lanvino.voip.ui.contacts.all;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.contacts.wrappers.ContactTabScreenItemWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContactTabScreenListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Backing list for the rows; after a filter call it is the same object as mFilteredList.
	 */
	private List<ContactData> mContacts;
	private Drawable mDefaultPhoto;
	/**
	 * Previous query, compared with the next one to decide whether the current rows can be
	 * narrowed instead of reloaded.
	 */
	private String mFilterString = "";

	private ArrayList<ContactData> mFilteredList;

	public ContactTabScreenListAdapter(Context aContext) {
		mInflater = (LayoutInflater) aContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDefaultPhoto = aContext.getResources()
				.getDrawable(R.drawable.default_avatar);
		mContacts = new ArrayList<ContactData>();
		Collection<? extends ContactData> lLocaleContacts = Controllers.get().contacts.getContacts();
		if(lLocaleContacts != null){
			mContacts.addAll(lLocaleContacts);
		}
	}

	/**
	 * Narrowing 'an' to 'ann' rescans only the rows that matched 'an', since the backing list is
	 * now the 'an' result.
	 */
	public void filterContacts(String aFilterString) {
		doFiltering(aFilterString);
		mContacts = mFilteredList;
		notifyDataSetChanged();
	}
	

	/**
	 * Like filterContacts, this shows the filtered list directly as the backing list.
	 */
	public void filterContactsForAddToExisting(String aFilterString){
		doFiltering(aFilterString);
		refreshDataForAddToExisting(mFilteredList);
	}

	/**
	 * A null, blank or non-extending query refills mContacts from the controller first; after
	 * 'jo', the query 'joe' keeps the current rows, but 'ja' reloads them. startsWith compares the
	 * untrimmed query.
	 */
	private void doFiltering(String aFilterString) {
		
		mFilteredList = new ArrayList<ContactData>();
		
		if(aFilterString==null || aFilterString.trim().isEmpty() || !aFilterString.startsWith(mFilterString)){
			mContacts.clear();
			mContacts.addAll(Controllers.get().contacts.getContacts());
		}
		
		// A blank query skips matching and lists every controller contact, so '  ' yields the full
		// set.
		if (aFilterString == null || aFilterString.trim().isEmpty()) {
			mFilteredList.addAll(Controllers.get().contacts.getContacts());
		} else {
			// Contacts without a display name never match a non-blank query, and the query is
			// matched untrimmed, so ' jo' needs a space before 'jo' in the name.
			for (ContactData lItem : mContacts) {
				if (lItem.getDisplayName() != null
						&& lItem.getDisplayName().toLowerCase()
								.contains(aFilterString.toLowerCase())) {
					mFilteredList.add(lItem);
				}
			}
		}
		
		// Null is stored as empty because the next call passes mFilterString to startsWith, which
		// needs a non-null argument.
		if(aFilterString == null){
			mFilterString = "";
		}else{
			mFilterString = aFilterString;
		}
	}

	@Override
	public int getCount() {
		return mContacts != null ? mContacts.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mContacts != null ? mContacts.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever filtering changes the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactTabScreenItemWrapper lItem = null;
		// New rows are inflated and tagged with a wrapper; recycled rows reuse the wrapper from
		// their tag, so each row's view lookups happen once.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.contacts_list_item_in_dialog, null);
			lItem = new ContactTabScreenItemWrapper(convertView);
			convertView.setTag(lItem);
		} else {
			lItem = (ContactTabScreenItemWrapper) convertView.getTag();
		}
		ContactData conData = mContacts.get(position);
		// Refresh data
		
		String nameStr = null;
		// From Honeycomb on, the display name is used as is; older versions build the name from
		// first and last names in the user's display order.
		if (Utils.isCompatible(Build.VERSION_CODES.HONEYCOMB)) {
			nameStr = conData.getDisplayName();
		} else {
			if (Utils.mDisplayOrder == 2) { // ContactsContract.Preferences.DISPLAY_ORDER_ALTERNATIVE (hidden API)
				
				// The alternative order gives 'Last, First', for example 'Smith, Ann'; a blank
				// part leaves the other alone.
				if (conData.getLastName() != null && !conData.getLastName().trim().equals("")) {
					nameStr = conData.getLastName().trim();
				}
				if (conData.getFirstName() != null && !conData.getFirstName().trim().equals("")) {
					if (nameStr != null) {
						nameStr = nameStr + ", " + conData.getFirstName().trim();
					} else {
						nameStr = conData.getFirstName().trim();
					}
				}
			} else {
				
				// The default order gives 'First Last', for example 'Ann Smith'.
				if (conData.getFirstName() != null && !conData.getFirstName().trim().equals("")) {
					nameStr = conData.getFirstName().trim();
				}
				if (conData.getLastName() != null && !conData.getLastName().trim().equals("")) {
					if (nameStr != null) {
						nameStr = nameStr + " " + conData.getLastName().trim();
					} else {
						nameStr = conData.getLastName().trim();
					}
				}
			}
			
			// When both name parts are blank, the display name is the fallback.
			if (nameStr == null) {
				nameStr = conData.getDisplayName();
			}

		}
		changeGuiForFirstLastName(lItem.getContactFirstName(), lItem.getContactLastName(), nameStr, conData.getId());
		
		Bitmap loPhoto = conData.getPhoto();
		if (loPhoto != null) {
			lItem.getContactImage().setImageBitmap(loPhoto);
		} else {
			lItem.getContactImage().setImageDrawable(
					mDefaultPhoto);
		}

		// When IM presence is off, the presence view is left unchanged.
		boolean isImEnabled = Controllers.get().settings.getBool(ESetting.ImPresence);

		if (isImEnabled) {
			Buddy buddy = null;
			Presence lBuddyPresence = null;

			// Presence is found through the contact's extension and domain, and only a SipBuddy's
			// presence is shown; the icon is hidden when there is no status.
			String lsExtension = Controllers.get().contacts
					.getExtensionAndDomainForUser(conData.getId());
			if (lsExtension != null) {
				buddy = Controllers.get().buddy.getBuddy(lsExtension, null);
				if (buddy != null && buddy instanceof SipBuddy) {
					lBuddyPresence = buddy.getPresence();
				}
			}
			
			if (lBuddyPresence != null && lBuddyPresence.getStatus() != null) {
				lItem.getContactPresence().setImageDrawable(lBuddyPresence.getStatus().getIcon());
				lItem.getContactPresence().setVisibility(View.VISIBLE);
			} else {
				lItem.getContactPresence().setVisibility(View.GONE);
			}
		}

		Utils.applyFontsToAllChildViews((ViewGroup) convertView, true);

		return convertView;
	}
	
	/**
	 * Splits the name on single spaces: the first token goes to the first-name view and the
	 * remaining tokens are joined without separators, so 'Ann Mary Smith' gives 'Ann' and
	 * 'MarySmith'. A name with no space fills only the first-name view. A null name leaves both
	 * views' text untouched, and the contact id is set as both views' tag.
	 */
	private void changeGuiForFirstLastName(TextView firstName, TextView lastName, String displayName,int tag) {
		if(firstName != null&&lastName!=null){
			firstName.setTag(Integer.valueOf(tag));
			lastName.setTag(Integer.valueOf(tag));
			if (displayName != null) {
				if (displayName.contains(" ")) {
					String[] splitName = displayName.trim().split(" ");
					String firstNameString = splitName[0].trim();
					String lastNameString = new String("");
					for (int i = 1; i < splitName.length; i++) {
						lastNameString += splitName[i].trim();
					}
					if (firstNameString.trim().isEmpty()) {
						firstName.setVisibility(View.GONE);
					} else {
						firstName.setText(firstNameString.trim());
						firstName.setVisibility(View.VISIBLE);
					}
					if (lastNameString.trim().isEmpty()) {
						lastName.setVisibility(View.GONE);
					} else {
						lastName.setText(lastNameString.trim());
						lastName.setVisibility(View.VISIBLE);
					}
				} else {
					lastName.setVisibility(View.GONE);
					if (displayName.trim().isEmpty()) {
						firstName.setVisibility(View.GONE);
					} else {
						firstName.setText(displayName.trim());
						firstName.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
	
	static class ViewHolder {
		ImageView photo;
		ImageView community;
		ImageView presence;
		TextView buddyNote;
		TextView name;
	}

	/**
	 * Clears the backing list in place; since it may be the same object as mFilteredList, that
	 * result is emptied too.
	 */
	public void emptyList() {
		mContacts.clear();
	}

	/**
	 * The old list object is cleared before a fresh copy replaces it, so a list shared as
	 * mFilteredList is emptied as well; the stored filter string is not reset.
	 */
	public void refreshData() {
		if (mContacts != null) {
			mContacts.clear();
		}
		mContacts = new ArrayList<ContactData>();
		Collection<? extends ContactData> lLocalContacts = Controllers.get().contacts.getContacts();
		if(lLocalContacts !=null){
			mContacts.addAll(lLocalContacts);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Takes the given list itself as the backing list rather than a copy; a null list is ignored
	 * and nothing is redrawn.
	 */
	public void refreshDataForAddToExisting(ArrayList<ContactData> aContactList) {
		if(aContactList!=null){
			mContacts = aContactList;
			notifyDataSetChanged();
		}
	}


}
