package com.lanvino.voip.ui.settings.preferences.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CheckableImageView;

/**
 * Custom list preference class which handle summary of list preference. 
 * Summary automatically will show indicator of list item as check box. 
 * 
 * @note
 * 1. To set all item's summary fill the entry summaries array with its summeries following 
 * order of entries. Each summery is shown with its list item.
 * 2. The summaries can be given through the custom xml styleable attribute.
 */
public class CustomListPreferenceWithItemSummary extends CustomListPreference{

	/**
	 * These summaries are indexed in step with getEntries(). getView() reads one summary for each
	 * entry position.
	 */
	private CharSequence[] mEntrySummaries;
	private Context mContext;
	
	public CustomListPreferenceWithItemSummary(Context context) {
		super(context);
		
		init(context);
	}
	
	public CustomListPreferenceWithItemSummary(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomListPreferenceWithItemSummary);
		// Index 0 is the first attribute of the CustomListPreferenceWithItemSummary styleable.
		mEntrySummaries = a.getTextArray(0);
		// After recycle() the TypedArray goes back to the pool and must not be read again.
		a.recycle();
	}
	
	private void init(Context context){
		mContext = context;
	}

	/**
	 * @param entries summaries to show with the list items
	 */
	public void setEntrySummaries(CharSequence[] entries) {
		mEntrySummaries = entries;
	}

	
	/**
	 * @param entriesResId resource id of the summaries array
	 */
	public void setEntrySummaries(int entriesResId) {
		setEntrySummaries(getContext().getResources().getTextArray(entriesResId));
	}

	/**
	 * @return array of entry summaries
	 */
	public CharSequence[] getEntrySummaries() {
		return mEntrySummaries;
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CustomListPreferenceAdapter adapter = new CustomListPreferenceAdapter();
		// The adapter is set before super. ListPreference's setSingleChoiceItems then replaces the
		// null click listener, and the custom adapter still supplies the rows.
		builder.setAdapter(adapter, null);
		super.onPrepareDialogBuilder(builder);
	}
	
	/**
	 *  Custom Adapter for managing custome list preference 
	 */
	private class CustomListPreferenceAdapter extends BaseAdapter{
		
		int selected = -1;
		
		public CustomListPreferenceAdapter() {
			
			// The checked row is fixed when the dialog opens, because this index is computed only
			// once.
			selected = findIndexOfValue(getValue());
		}
		
		protected int findIndexOfValue(String value) {
	        CharSequence[] entryValues = getEntryValues();
	        if (value != null && entryValues != null) {
	            // The search runs from the end, so duplicate values resolve to the last match. A
	            // null value or no entry values gives -1, which leaves no row checked.
	            for (int i = entryValues.length - 1; i >= 0; i--) {
	                if (entryValues[i].equals(value)) {
	                    return i;
	                }
	            }
	        }
	        return -1;
	    }

		@Override
		public int getCount() {
			// Null entries give an empty list.
			return getEntries() == null ? 0 : getEntries().length;
		}

		@Override
		public Object getItem(int position) {
			return getEntries()[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			ListItemWrapper lItem;
			
			// Recycled rows reuse the wrapper stored in their tag, so child views are looked up
			// only once per row view.
			if(convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.preference_list_item, null);	
			
				// Initializing of list item wrapper class instance
				lItem = new ListItemWrapper(convertView);
				
				convertView.setTag(lItem);
			
			}else {
				lItem = (ListItemWrapper) convertView.getTag();
			}
			
			if(lItem != null) {
				lItem.getTitle().setText(getEntries()[position]);
				
				lItem.getSummary().setText(mEntrySummaries[position]);
				
				if(position == selected) {
					lItem.getIndicator().setChecked(true);
				}else {
				lItem.getIndicator().setChecked(false);
		}
		}
		return convertView;
	}
	}
	/**
	 * Custom item wrapper class 
	 */
	class ListItemWrapper {
		
		private TextView mTitle;
		private TextView mSummary;
		private CheckableImageView mIndicator;
		private View mBaseView;
		
		public ListItemWrapper(View aBaseView){
			// The child views are found on first access and then cached.
			mBaseView = aBaseView;
		}
		
		public TextView getTitle() {
			if (mTitle == null)
				mTitle = (TextView) mBaseView.findViewById(R.id.preference_list_item_title);
			return mTitle;
		}
		
		public TextView getSummary() {
			if (mSummary == null)
				mSummary = (TextView) mBaseView.findViewById(R.id.preference_list_item_summary);
			return mSummary;
		}
		
		public CheckableImageView getIndicator() {
			if (mIndicator == null)
				mIndicator = (CheckableImageView) mBaseView.findViewById(R.id.preference_list_item_selected);
			return mIndicator;
		}
	}
}
