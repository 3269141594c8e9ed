/*
 * Builds, filters and holds the XMPP buddies that may join a given IM session's group chat, acting
 * as both the android Filter and the data provider the picker adapter reads. Each filter pass
 * rebuilds the eligible list from the buddy controller and narrows it by name prefix.
 * publishResults then stores the list and posts a GroupChatPickerEvent so the dialog redraws. The
 * constructor starts an empty-query pass at once, so the list is unset until that pass publishes.
 */
package com.lanvino.common.uireusable.dialogs;

import android.text.TextUtils;
import android.widget.Filter;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.uireusable.busevents.GroupChatPickerEvent;
import com.lanvino.common.uireusable.dataprovider.IFilterableSimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.IBuddyListItem;
import com.lanvino.common.util.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroupChatPickerPresenter extends Filter implements IFilterableSimpleDataProvider<IBuddyListItem> {

	private List<Buddy> mBuddyList;
	private ImSession mImSession;

	public GroupChatPickerPresenter(ImSession imSession) {
		mImSession = imSession;
		filter("");
	}

	@Override
	public Filter getFilter() {
		return this;
	}

	@Override
	public int getItemsCount() {
		// Reports 0 until the first pass publishes and after destroy(), so callers that stay below
		// this count never read the unset list.
		return mBuddyList == null ? 0 : mBuddyList.size();
	}

	@Override
	public IBuddyListItem getItemAt(int position) {
		return mBuddyList.get(position);
	}

	@Override
	public void clean() {
		// nothing
	}

	@Override
	protected FilterResults performFiltering(CharSequence aConstraint) {
		List<Buddy> allGroupChatParticipants = getListForProvider();
		List<Buddy> filteredList = new ArrayList<>();

		// Each first and last name is split on runs of whitespace, and the buddy is kept if any
		// token starts with the lowercased query. For example, "an" matches the first name "Mary
		// Ann" through the token "ann", but does not match "Joanna".
		if (!TextUtils.isEmpty(aConstraint)) {
			String query = aConstraint.toString().toLowerCase();
			for (Buddy buddy : allGroupChatParticipants) {
				String[] splitFirstNames = buddy.getFirstName().toLowerCase().split("\\s+");
				String[] splitLastNames = buddy.getLastName().toLowerCase().split("\\s+");
				List<String> allNames = new ArrayList<String>(Arrays.asList(splitFirstNames));
				allNames.addAll(Arrays.asList(splitLastNames));

				for (String s : allNames) {
					if (s.startsWith(query)) {
						filteredList.add(buddy);
						break;
					}
				}
			}
		} else {
			// An empty or null query keeps every eligible buddy.
			filteredList = allGroupChatParticipants;
		}

		FilterResults filterResults = new FilterResults();
		filterResults.values = filteredList;
		filterResults.count = filteredList.size();
		return filterResults;
	}

	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		// Filter calls this on the UI thread, so the list is swapped and the event is posted
		// there.
		mBuddyList = (List<Buddy>) results.values;
		EventBus.get().post(new GroupChatPickerEvent());
	}

	boolean eligibleForGroupChat(Buddy buddy, ImSession imSession) {
		// A buddy is dropped if it is the session's remote party, is our own address, has no '@',
		// sits on another domain once ports are removed from both sides, or is already a
		// participant.
		String ourJid = ImpsUtils.getAddressWithDomain(imSession.getAccount());
		if (buddy.getImAddress().equals((imSession.getRemoteAddress()))) {
			return false;
		}
		if (buddy.getImAddress().equals(ourJid)) {
			return false;
		}
		int atIndex = buddy.getImAddress().indexOf('@');
		if (atIndex == -1) {
			return false;
		}

		String ourDomain = ImpsUtils.removePortFromDomain(imSession.getDomain());
		String remoteDomain = ImpsUtils.removePortFromDomain(buddy.getImAddress().substring(atIndex + 1));

		if (!TextUtils.equals(ourDomain, remoteDomain)) {
			return false;
		}

		if (imSession.isInParticipants(buddy.getImAddress())) {
			return false;
		}
		return true;
	}

	private List<Buddy> getListForProvider() {
		List<Buddy> groupChatBuddies = new ArrayList<>();
		// With no session, for example after destroy(), the result is an empty list.
		if(mImSession != null){
			List<Buddy> allBuddies = Controllers.get().buddy.getListOfBuddies(Buddy.EBuddyType.XMPP);
			for (Buddy buddy : allBuddies) {
				if (eligibleForGroupChat(buddy, mImSession)) {
					groupChatBuddies.add(buddy);
				}
			}
			
		}
		return groupChatBuddies;
	}
	
	public void destroy(){
		mBuddyList = null;
		mImSession = null;
	}
}
