/*
 * Backs the favourites list with one checkbox row per contact and tracks which contact ids are
 * ticked. The contacts and the starting ticks come from the contacts controller at construction.
 * Each checkbox tap updates mSelectedIds, using the row position held in the view tag, and then
 * redraws the list. getSelectedContacts returns this live list to the caller.
 */
package com.lanvino.voip.ui.contacts.groups;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;

import java.util.ArrayList;

public class FavouritesContactAdapter extends BaseAdapter implements View.OnClickListener
{
	private LayoutInflater mInflater;
	private ArrayList<ContactData> mContacts;
	/**
	 * Ticked contact ids, seeded with the favourites at construction and changed only by checkbox
	 * taps.
	 */
	private ArrayList<Integer> mSelectedIds = new ArrayList<Integer>();
	
	
	public FavouritesContactAdapter(MainActivity mainAct)
	{
		mInflater = LayoutInflater.from(mainAct);
		mContacts = ((ArrayList<ContactData>) mainAct
				.getUIController().getContactsUICBase().getUICtrlEvents()
				.getContacts());
		IContactsUICtrlEvents contactsCtrl = mainAct.getUIController().getContactsUICBase().getUICtrlEvents();
		ArrayList<ContactData> tempList = (ArrayList<ContactData>) contactsCtrl.getFavorites();
		for (ContactData contactData : tempList) {
			mSelectedIds.add(contactData.getId());
		}
	}
	
	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			
			// The tag is the row position set in getView, and it maps the tap back to its contact
			// in mContacts.
			int pos = (Integer) v.getTag();
			if(((CheckBox)v).isChecked())
			{			
				mSelectedIds.add(mContacts.get(pos).getId());
			}
			else
			{
				mSelectedIds.remove((Integer)mContacts.get(pos).getId()); //must be cast to Integer in order to be treated as object and not as index value
				
			}
			// The redraw makes the visible rows rebind their checked state from mSelectedIds.
			refreshData();
		}
	}
	
	public ArrayList<Integer> getSelectedContacts()
	{
		return mSelectedIds;
	}
	
	@Override
	public int getCount()
	{
		return mContacts != null ? mContacts.size() : 0;
	}

	@Override
	public Object getItem(int pos)
	{
		return mContacts != null ?  mContacts.get(pos) : null;
	}

	@Override
	public long getItemId(int pos)
	{
		// The row position doubles as the item id, so ids are not stable if the contact list
		// changes.
		return pos;
	}
	
	@Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent)
	{

		ContactData conData = mContacts.get(position);
		// A new row gets its listener and bindings once, but a recycled row still carries the
		// previous row's text, tag and checked state, so the else branch rebinds all of them.
		if(convertView == null)
		{
			convertView = mInflater.inflate(R.layout.add_favourites_list_item, null);
			CheckBox cb = (CheckBox)convertView.findViewById(R.id.add_favourite_cb);
			cb.setText(conData.getDisplayNameForUI());
			cb.setTag(position);
			cb.setChecked(mSelectedIds.contains(conData.getId()));
			cb.setOnClickListener(this);
		}
		else
		{
			CheckBox cb = (CheckBox)convertView.findViewById(R.id.add_favourite_cb);
			cb.setText(conData.getDisplayNameForUI());
			cb.setTag(position);
			cb.setOnClickListener(this);
			cb.setChecked(mSelectedIds.contains(conData.getId()));
		}

		return convertView;
	}
	
	public void refreshData()
	{
		notifyDataSetChanged();
	}

}
