package com.lanvino.voip.ui.im.chips;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.ex.chips.IAlternatesAdapter;
import com.android.ex.chips.RecipientEntry;
import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.voip.R;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Supplies the alternate phone numbers of one contact for a recipient chip's dropdown. Numbers
 * already added to the recipients editor are dropped, except the one whose data id equals the
 * chip's own, so the list offers only unused numbers plus the current one. The first row alone
 * shows the contact name and photo. The row matching the chip's data id is highlighted and its
 * position is reported back to the editor. getRecipientEntry turns a row into a top-level entry
 * for position 0 and a second-level entry otherwise.
 */
public class ChipsAlternatesAdapter extends BaseAdapter implements IAlternatesAdapter {
	
	private IContactsUICtrlEvents mContacts;
	private IPhoneUIEvents mPhone;
	private Context mContext;
	private ArrayList<ContactDataPhoneNumberPair> mEntries = new ArrayList<ContactDataPhoneNumberPair>();
	private RecipientsEditor mListener;
	/**
	 * Data id of the number the chip currently holds; it is used both to keep that row and to
	 * highlight it.
	 */
	private long mDataId;
	
	public ChipsAlternatesAdapter(Context context, IContactsUICtrlEvents contacts, IPhoneUIEvents phone, int contactId, long dataId, RecipientsEditor listener) {
		mContext = context;
		mContacts = contacts;
		mPhone = phone;
		mDataId = dataId;
		mListener = listener;
		mEntries = mContacts.getPhoneNumbersForContact(contactId);
		
		HashSet<Long> mExistingDataIDs = listener.getAddedNumberDataIDs();
		
		Iterator<ContactDataPhoneNumberPair> it = mEntries.iterator();
		while(it.hasNext())
		{
			Long tDataId = it.next().phoneNumber.getDataId();
			// Numbers without a data id are always kept. Example: the editor holds ids {4, 9} and
			// the chip holds 9; a row with id 4 is removed, while 9 stays.
			if (tDataId != null && mExistingDataIDs.contains(tDataId) && tDataId.longValue() != mDataId)
				it.remove();
		}
 	}
	
	@Override
	public int getCount() {
		return mEntries.size();
	}

	@Override
	public ContactDataPhoneNumberPair getItem(int position) {
		// Positions at or past the end give null rather than throwing.
		return mEntries.size() > position? mEntries.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Falls back to 0 when the position is out of range or the number has no data id.
		return mEntries.size() > position && mEntries.get(position).phoneNumber.getDataId() != null ? mEntries.get(position).phoneNumber.getDataId() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewWrapper tView;

		// Recycled rows keep their ViewWrapper in the tag, so view lookups happen once per row.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.chips_recipient_dropdown_item, null);
			tView = new ViewWrapper(convertView);
			convertView.setTag(tView);
		}
		else
			tView = (ViewWrapper) convertView.getTag();
		
		ContactDataPhoneNumberPair entry = mEntries.get(position);
		
		if (position == 0)
		{
			tView.getDisplay().setText(entry.contactData.getDisplayNameForAutocomplete());
			tView.getDisplay().setVisibility(View.VISIBLE);
			tView.getImageView().setVisibility(View.VISIBLE);
			entry.contactData.getPhotoAsync(tView.getImageView());
		}
		else
		{
			// Hiding both views on later rows also clears what a recycled first row showed.
			tView.getDisplay().setVisibility(View.GONE);
			tView.getImageView().setVisibility(View.GONE);
		}
		tView.getDestination().setText(mPhone.getFormattedNumber(entry.phoneNumber.getNumber(), false));
		
		// Set only when the row layout has a text2 view.
		if (tView.getDestinationType() != null)
			tView.getDestinationType().setText(entry.phoneNumber.getSubTypeString());
	
		
		// The null check comes first because comparing with the long field unboxes the data id.
		if (entry.phoneNumber.getDataId() != null && mDataId == entry.phoneNumber.getDataId() && mListener != null)
		{
			mListener.onCheckedItemChanged(position);
			// Above API 10 the activated state drives the highlight; older versions use the
			// selected state plus a background set by hand.
			if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
				setActivated((LinearLayout)tView.getImageView().getParent(), true);
			else
				setSelected((LinearLayout)tView.getImageView().getParent(), true);
		}
		else
		{
			if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
				setActivated((LinearLayout)tView.getImageView().getParent(), false);
			else
				setSelected((LinearLayout)tView.getImageView().getParent(), false);
		}
		
		return convertView;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setActivated(LinearLayout layout, boolean activated)
	{
		layout.setActivated(activated);
	}
	
	private void setSelected(LinearLayout layout, boolean activated)
	{
		layout.setSelected(activated);
		
		int HoloBlue = Color.parseColor("#ff33b5e5");
		if (activated)
			layout.setBackgroundColor(HoloBlue);
		else
			layout.setBackgroundColor(Color.TRANSPARENT);
	}
	
	@Override
	public RecipientEntry getRecipientEntry(int position) {
		
		RecipientEntry entry = null;
		
		// Out-of-range positions, negative ones included, return null.
		if (position < mEntries.size() && position >= 0)
		{
			ContactDataPhoneNumberPair tItem = mEntries.get(position);
			
			String displayName = tItem.contactData.getDisplayNameForAutocomplete();
			int displayNameSource =  tItem.contactData.getDisplayNameForAutocompleteSource();
			
			String destination = mPhone.getFormattedNumber(tItem.phoneNumber.getNumber(), false);
			// The type is always 0; the readable label travels in destinationLabel instead.
			int destinationType = 0;
			String destinationLabel = tItem.phoneNumber.getSubTypeString();
			long contactId = tItem.contactData.getId();
			// A missing data id becomes 0.
			long dataId = (tItem.phoneNumber.getDataId() == null) ? 0 : tItem.phoneNumber.getDataId();
			String thumbnailUriAsString = tItem.contactData.getPhotoURI().toString();
			boolean isValid = true;
			
			if (position == 0)
				entry = RecipientEntry.constructTopLevelEntry(displayName, displayNameSource, destination, destinationType, destinationLabel, contactId, dataId, thumbnailUriAsString, isValid, false);
			else
				entry = RecipientEntry.constructSecondLevelEntry(displayName, displayNameSource, destination, destinationType, destinationLabel, contactId, dataId, thumbnailUriAsString, isValid, false);
		}
		
		return entry;
	}
	
	/**
	 * Finds each row's title, number, type and icon views by platform ids, lazily on first use.
	 */
	private class ViewWrapper {
		TextView display;
		TextView destination;
		TextView destinationType;
		ImageView imageView;
		View view;
		
		public ViewWrapper(View v) {
			view = v;
		}
		
		public TextView getDisplay() {
			if (display == null) {
				display = (TextView) view.findViewById(android.R.id.title);
			}
			return display;
		}

		public TextView getDestination() {
			if (destination == null) {
				destination = (TextView) view.findViewById(android.R.id.text1);
			}
			return destination;
		}
		
		public TextView getDestinationType() {
			if (destinationType == null) {
				destinationType = (TextView) view.findViewById(android.R.id.text2);
			}
			return destinationType;
		}

		public ImageView getImageView() {
			if (imageView == null) {
				imageView = (ImageView) view.findViewById(android.R.id.icon);
			}
			return imageView;
		}
}
}
