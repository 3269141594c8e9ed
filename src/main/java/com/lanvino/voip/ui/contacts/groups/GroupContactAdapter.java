/*
 * Backs a checkbox list for picking contact groups: row 0 is an "all contacts" entry and each
 * later row is one group from the contacts controller. Selections live in a map keyed by group
 * index, with key -1 for the all-contacts entry. The constructor seeds it from the given names,
 * and each checkbox click updates it and redraws the list.
 */
package com.lanvino.voip.ui.contacts.groups;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupContactAdapter extends BaseAdapter implements View.OnClickListener {
	private ArrayList<String> mGroups;
	private MainActivity mMainAct;
	private int _position = -1;
	private LayoutInflater mInflater;
	private HashMap<Integer, String> mSelectedGroups;

	public GroupContactAdapter(MainActivity aMainAct,
			ArrayList<String> groupsToSelect) {
		mMainAct = aMainAct;
		mInflater = LayoutInflater.from(mMainAct);
		mGroups = mMainAct.getController()
				.getContactsCtrl().getEvents().getContactGroups();
		mSelectedGroups = new HashMap<Integer, String>();
		// Names missing from the controller's group list are stored under -1, so any number of
		// them collapse into the single all-contacts entry.
		for (String group : groupsToSelect) {
			int index = mGroups.indexOf(group);
			if (index == -1)
				mSelectedGroups.put(index, mMainAct
						.getString(R.string.tAllContactsGroup));
			else
				mSelectedGroups.put(index, group);
		}
	}

	@Override
	public void onClick(View aView) {
		if (aView != null) {
			// The tag holds the row position; minus one gives the group index, or -1 for the
			// all-contacts row. Unchecking removes that key.
			int pos = ((Integer) aView.getTag()).intValue() - 1;
			if (((CheckBox) aView).isChecked()) {
				// Checking a group drops the all-contacts pick, while checking all-contacts clears
				// every group pick.
				if (pos >= 0) {
					mSelectedGroups.put(pos, mGroups.get(pos));
					if (mSelectedGroups.containsKey(-1))
						mSelectedGroups.remove(-1);
				} else {
					mSelectedGroups.clear();
					mSelectedGroups.put(pos, mMainAct
							.getString(R.string.tAllContactsGroup));
				}
			} else
				mSelectedGroups.remove(pos);

			refreshData();
		}
	}

	public HashMap<Integer, String> getSelectedGroups() {
		return mSelectedGroups;
	}

	public int getItemPosition() {
		return _position;
	}

	public void setItemPosition(int position) {
		_position = position;
	}

	@Override
	public int getCount() {
		// One extra row for the all-contacts entry.
		return mGroups != null ? (mGroups.size() + 1) : 0;
	}

	@Override
	public Object getItem(int position) {
		return mGroups != null ? mGroups.get(position - 1) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View result = view;
		if (result == null) {
			result = mInflater.inflate(R.layout.contacts_groups_list_item, null);
			CheckBox cb = (CheckBox) result
					.findViewById(R.id.group_cb);

			// Group rows are checked by name match against map values; the all-contacts row by key
			// -1.
			if (position == 0) {
				cb.setText(mMainAct.getString(R.string.tAllContactsGroup));
				cb.setTag(position);
				cb.setChecked(mSelectedGroups.containsKey(-1));
			} else {
				cb.setText(mGroups.get(position - 1));
				cb.setTag(position);
				cb.setChecked(mSelectedGroups
						.containsValue(mGroups.get(position - 1)));
			}

			cb.setOnClickListener(this);
		} else {
			// Recycled rows get tag, text and checked state reset, since the row may come from
			// another position.
			CheckBox cb = (CheckBox) result
					.findViewById(R.id.group_cb);
			// a recycled row may come from another position
			cb.setTag(position);
			if (position == 0) {
				cb.setText(mMainAct.getString(R.string.tAllContactsGroup));
				cb.setChecked(mSelectedGroups.containsKey(-1));
			} else {
				cb.setText(mGroups.get(position - 1));
				cb.setChecked(mSelectedGroups
						.containsValue(mGroups.get(position - 1)));
			}
		}
		return result;
	}

	public void refreshData() {
		notifyDataSetChanged();
	}
}
