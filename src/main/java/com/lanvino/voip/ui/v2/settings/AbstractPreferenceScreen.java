/*
 * Shows a tree of settings pages inside one shared preference fragment and keeps it in step with a
 * presenter. Subclasses supply the pages. onCreate indexes them and picks the root page, onStart
 * restores the last page from UiStorage and shows it, and onStop saves that page and clears the
 * fragment. Whenever a page is shown or the presenter sends REFRESH, each preference passes
 * through a processor that pulls visibility, value, order and list entries from the presenter and
 * attaches the change and click listeners. Changes are validated by the presenter before being
 * written back, and up or back moves to the parent page, saving data only when leaving the root.
 */
package com.lanvino.voip.ui.v2.settings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.annotation.NonNull;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceGroup;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.v2.settings.core.CpcListPreference;
import com.lanvino.voip.ui.v2.settings.core.CpcPreferenceFragment;

import java.util.ArrayList;
import java.util.List;

@Layout(R.layout.preference_screen)
public abstract class AbstractPreferenceScreen <Presenter extends AbstractPreferencePresenter> extends AbstractScreen<Presenter>
{
	private static final String TAG = AbstractPreferenceScreen.class.getSimpleName();
	
	/**
	 * One node of the page tree. prefKeyResId is both its key in mPages and the id a clicked
	 * preference's gui key must carry to open it, and a null parentPage marks a root.
	 */
	protected static class PreferencePage {
		public int prefKeyResId;
		public int titleResId;
		public int xmlResId;
		public PreferencePage parentPage;
		public PreferencePage(int prefKey, int title, int xml, PreferencePage parent) {
			prefKeyResId = prefKey;
			titleResId = title; 
			xmlResId = xml;
			parentPage = parent;
		}		
	}
	
	/**
	 * Keyed by prefKeyResId; putting a duplicate key replaces the earlier page.
	 */
	protected SparseArray<PreferencePage> mPages = new SparseArray<PreferencePage>();
	/**
	 * Dereferenced by onStop, up navigation and back handling, so it must be set by onCreate and
	 * onStart before those run.
	 */
	protected PreferencePage mCurrentPage;
	protected CpcPreferenceFragment mPrefFragment;
	
	@Override
	public String getTitle()
	{
		// Before onCreate has chosen a page the title is the empty string.
		return mCurrentPage != null ? getString(mCurrentPage.titleResId) : ""; 
	}

	@Override
	public void onCreate( Bundle bundle )
	{
		super.onCreate( bundle );

		// The fragment comes from the screen layout, and its order-change callbacks are forwarded
		// to the presenter so reordering is stored there.
		mPrefFragment = (CpcPreferenceFragment) getScreenManager().getFragmentManager().findFragmentById(R.id.generic_preference_fragment);
		
		mPrefFragment.setPreferencesOrderChangedListener(new CpcPreferenceFragment.IPreferencesOrderChangedListener() {
			@Override
			public void onPreferencesOrderChanged(Pair<IGuiKey, Integer>[] order) {
				getPresenter().setOrder(order);
			}
		});
		
		List<PreferencePage> pages = getPreferencePages();
		// If several pages have no parent, the last one in the list becomes the start page;
		// getPreferencePages must return at least one root because onStart shows mCurrentPage.
		for( PreferencePage page : pages)
		{
			mPages.put(page.prefKeyResId, page);

			if( page.parentPage == null )
			{
				mCurrentPage = page;
			}
		}

		getPresenter().prepareData();
	}
	
	/**
	 * Key is per concrete subclass, for a subclass named Foo it is "Foo_current_page"; onStop
	 * builds the same string inline, so both must stay equal.
	 */
	private String getUiStorageKey() {
		return getClass().getSimpleName() + "_current_page";
	}
	
	@Override
	public void onStart( Bundle bundle )
	{
		super.onStart( bundle );

		// restore current page from storage
		Object savedPageObj = UiStorage.get().restore(getUiStorageKey());
		if (savedPageObj != null) {
			// The stored value is the Integer prefKeyResId written in onStop; an id no longer in
			// mPages leaves the root page in place.
			int savedPagePrefKeyResId = ((Integer) savedPageObj).intValue();
			
			PreferencePage page = mPages.get(savedPagePrefKeyResId);
			if (page != null)
				mCurrentPage = page;
			else
				Log.w(TAG, "onStart - saved preference page can not be found");
		}
		
		showPage(mCurrentPage);
		
		// Subscribing after showPage means presenter events only refresh a page whose preferences
		// are already loaded.
		getPresenter().subscribe(this);
	}
	
	@Override
	public void onStop( boolean finishing )
	{
		// Unsubscribing first stops REFRESH events from reprocessing a screen that is about to be
		// cleared.
		getPresenter().unsubscribe();
		
		// save current page to storage
		UiStorage.get().save(getClass().getSimpleName() + "_current_page", 
				mCurrentPage.prefKeyResId);

		// reset the PreferenceScreen
		mPrefFragment.setPreferenceScreen(null);

		super.onStop( finishing );
	}

	@Override
    public void onDestroy(boolean finishing) {
		super.onDestroy(finishing);
		
		// The shared preference fragment is removed with commitAllowingStateLoss so the removal
		// still goes through after the activity state is saved, and executePendingTransactions
		// applies it at once.
		FragmentManager manager = getScreenManager().getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();

        Fragment frag = manager.findFragmentById(R.id.generic_preference_fragment);
        if(frag == null) Log.e(TAG,"Cannot find Fragment");
        else
        {
            transaction.remove(frag);
            if (ClientConfig.get().isDebugMode()) Log.d(TAG, "Removing fragment " + frag.getClass().getSimpleName());
        }

        transaction.commitAllowingStateLoss();
        manager.executePendingTransactions();
    }

	/**
	 * Must contain at least one page with a null parent.
	 */
	protected abstract List<PreferencePage> getPreferencePages();

	protected void showPage(PreferencePage page)
	{
		mCurrentPage = page;
		// Inflating the XML replaces every preference, so refreshPreferences must run afterwards
		// to apply presenter state.
		mPrefFragment.setPreferencesFromResource(page.xmlResId, null);
		refreshPreferences();
		updateTitle();
	}

	protected void refreshPreferences()
	{
		// The row count is taken before processing so visibility changes can be detected, e.g. 10
		// rows before and 8 after hiding two triggers the relayout nudge.
		int itemCount = mPrefFragment.getListView().getAdapter() != null ? 
				mPrefFragment.getListView().getAdapter().getItemCount() : 0;
		
		mPrefFragment.processPreferences(mRefreshProcessor);

		// recalculate view hierarchy only if there is no adapter or the item count changed
		if (mPrefFragment.getListView().getAdapter() == null ||
				itemCount != mPrefFragment.getListView().getAdapter().getItemCount())
			mPrefFragment.getListView().scrollBy(0,0);
	}

	/**
	 * Hook run before the value is applied; empty by default.
	 */
	protected void preProcessUpdateValue(CpcPreferenceFragment.PrefInfo prefInfo) {		
	}
	
	/**
	 * Hook run after the value is applied; empty by default.
	 */
	protected void postProcessUpdateValue(CpcPreferenceFragment.PrefInfo prefInfo) {		
	}
	
	/**
	 * Run for every preference of the current page on each refresh.
	 */
	private CpcPreferenceFragment.IPrefProcessor mRefreshProcessor = new CpcPreferenceFragment.IPrefProcessor()
	{
		@Override
		public void process(CpcPreferenceFragment.PrefInfo prefInfo)
		{
			// update entries for list preferences only in case they have changed
			if( prefInfo.type == CpcPreferenceFragment.EPrefType.List)
			{
				CpcListPreference listPreference = (CpcListPreference) prefInfo.preference;
				
				// Entries and values are copied into string lists the presenter may edit, then
				// written back to the preference.
				if (getPresenter().shouldUpdateListPreferenceEntries(prefInfo.guiKey))
				{
					ArrayList<String> entries = new ArrayList<String>();
					for(CharSequence entry : listPreference.getEntries()) entries.add(entry.toString());
	
					ArrayList<String> values = new ArrayList<String>();
					for(CharSequence value : listPreference.getEntryValues()) values.add(value.toString());
					
					getPresenter().updateListPreferenceEntries(prefInfo.guiKey, entries, values);
					listPreference.setEntries(entries.toArray(new String[entries.size()]));
					listPreference.setEntryValues(values.toArray(new String[values.size()]));
				}
				
			}
			
			// Visibility, value and order are applied in that order; groups hold no value, so only
			// non-groups get the change listener, while all get the click listener.
			updateVisibility(prefInfo);
			updateValue(prefInfo);
			updateOrder(prefInfo);
			
			if( prefInfo.type != CpcPreferenceFragment.EPrefType.Group)
			{
				prefInfo.preference.setOnPreferenceChangeListener(mPrefChangeListener);
			}
			prefInfo.preference.setOnPreferenceClickListener(mPrefClickListener);
		}

		// A missing gui key, a hidden parent or a group with no visible child each force Hidden
		// over the presenter's answer.
		private void updateVisibility(CpcPreferenceFragment.PrefInfo prefInfo)
		{
			EGuiVisibility vis;

			if( prefInfo.guiKey == null )
			{
				Log.w(TAG, "updateVisibility - No gui key defined for "+prefInfo.preference.getKey()+". Hiding." );
				vis = EGuiVisibility.Hidden;
			}
			else
			{
				vis = getPresenter().getPreferenceVisibility(prefInfo.guiKey);
			}

			// if parent hidden then child will be hidden as well
			if ((prefInfo.parentGuiKey != null) && getPresenter().getPreferenceVisibility((prefInfo.parentGuiKey)) == EGuiVisibility.Hidden) {
				vis = EGuiVisibility.Hidden;
			}
			
			if( prefInfo.type == CpcPreferenceFragment.EPrefType.Group )
			{
				PreferenceGroup group = (PreferenceGroup)prefInfo.preference;
				boolean found = false;
				for(int i=0; i<group.getPreferenceCount(); i++)
				{
					if( group.getPreference(i).isVisible() )
					{
						found = true;
						break;
					}
				}

				if( !found )
				{
					vis = EGuiVisibility.Hidden;
				}
			}

			// Setters are called only when the state differs; Hidden leaves the enabled flag as it
			// was.
			switch( vis )
			{
				case Enabled:
					if( !prefInfo.preference.isVisible() )
					{
						prefInfo.preference.setVisible(true);
					}
					if( !prefInfo.preference.isEnabled() )
					{
						prefInfo.preference.setEnabled(true);
					}
					break;
				case Hidden:
					if( prefInfo.preference.isVisible() )
					{
						prefInfo.preference.setVisible(false);
					}
					break;
				case Readonly:
					if( !prefInfo.preference.isVisible() )
					{
						prefInfo.preference.setVisible(true);
					}
					if( prefInfo.preference.isEnabled() )
					{
						prefInfo.preference.setEnabled(false);
					}
					break;
			}
		}

		// The subclass hooks wrap the per-type update; group types are not touched here.
		private void updateValue(CpcPreferenceFragment.PrefInfo prefInfo)
		{
			preProcessUpdateValue(prefInfo);
			
			switch( prefInfo.type )
			{
				case CheckBox:
					((CheckBoxPreference)prefInfo.preference).setChecked(getPresenter().getBoolValue(prefInfo.guiKey));
					break;
				case EditText:
					((EditTextPreference)prefInfo.preference).setText(getPresenter().getStringValue(prefInfo.guiKey));
					break;
				case List:
					((ListPreference)prefInfo.preference).setValue(getPresenter().getStringValue(prefInfo.guiKey));
					break;
				case Preference:
					// A plain preference is retitled only when its key has a tag and the presenter
					// returns non-empty text, otherwise the XML title stays.
					if( prefInfo.guiKey != null && prefInfo.guiKey.getTag() != null )
					{
						String text = getPresenter().getStringValue(prefInfo.guiKey);
						if( !TextUtils.isEmpty(text) )
						{
							prefInfo.preference.setTitle(text);
						}
					}
					break;
			}
			
			postProcessUpdateValue(prefInfo);
		}

		private void updateOrder(CpcPreferenceFragment.PrefInfo prefInfo)
		{
			// A null order keeps the position from the XML.
			Integer order = getPresenter().getOrder(prefInfo.guiKey);
			if( order != null )
			{
				prefInfo.preference.setOrder(order);
			}
		}
	};


	@Override
	public void onPresenterEvent(@NonNull IPresenterEvent event)
	{
		// REFRESH reprocesses the current page without reloading its XML.
		if (AbstractPreferencePresenter.Events.REFRESH == event.getType())
		{
			refreshPreferences();
		}
	}

	@Override
	protected void onUpNavigationClicked(View v)
	{
		// On a sub-page, up returns to the parent; only at the root is data saved and the screen
		// left.
		if( mCurrentPage.parentPage != null )
		{
			showPage(mCurrentPage.parentPage);
		}
		else
		{
			getPresenter().saveData();
			super.onUpNavigationClicked(v);
		}
	}

	@Override
	public boolean onBackPressed(boolean willGoToParent)
	{
		boolean result = false;

		if( willGoToParent )
		{
			// Returns true when handled by moving to the parent page; with willGoToParent false
			// the base class handles it without saving.
			if( mCurrentPage.parentPage != null )
			{
				showPage(mCurrentPage.parentPage);
				result = true;
			}
			else
			{
				getPresenter().saveData();
				result =  super.onBackPressed(true);
			}
		}
		else
		{
			result =  super.onBackPressed(false);
		}

		return result;
	}

	private Preference.OnPreferenceChangeListener mPrefChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			boolean result = true;
			// The subclass hook runs first; when it returns true the value is accepted without
			// validation or presenter update.
			CpcPreferenceFragment.PrefInfo prefInfo = mPrefFragment.getPrefInfo(preference, null);
			if( !AbstractPreferenceScreen.this.onPreferenceChange(prefInfo, newValue) )
			{
				AbstractPreferencePresenter.ValidateResult validateResult = getPresenter().validate(prefInfo.guiKey, newValue);
				// Checkbox values are Boolean, every other type is cast to String; an invalid
				// value shows the error, reopens dialog preferences and returns false so the
				// preference keeps its old value.
				if( validateResult.valid )
					if( prefInfo.type == CpcPreferenceFragment.EPrefType.CheckBox )
						getPresenter().updateBoolValue(prefInfo.guiKey, (Boolean)newValue);
					else
						getPresenter().updateStringValue(prefInfo.guiKey, (String) newValue);
				else
				{
					onValidateError(prefInfo, validateResult);
					if( preference instanceof DialogPreference )
						mPrefFragment.onDisplayPreferenceDialog(preference);
					result = false;
				}
			}
			return result;
		}
	};

	private Preference.OnPreferenceClickListener mPrefClickListener = new Preference.OnPreferenceClickListener()
	{
		@Override
		public boolean onPreferenceClick( Preference preference )
		{
			// Delegates to the overridable handler with the fragment's info for the clicked
			// preference.
			return AbstractPreferenceScreen.this.onPreferenceClick( mPrefFragment.getPrefInfo(preference, null) );
		}
	};

	/**
	 * Called when a preference value is changed.
	 * @param prefInfo Information about changed preference
	 * @param newValue New value of the preference
	 * @return <code>true</code> if the change is handled here, skipping the default validation and update.
	 */
	protected boolean onPreferenceChange( CpcPreferenceFragment.PrefInfo prefInfo, Object newValue )
	{
		// Override this method to provide custom behavior
		return false;
	}

	/**
	 * Called when a Preference is clicked
	 * @param prefInfo Information about clicked preference
	 * @return <code>true</code> if the click is handled.
	 */
	protected boolean onPreferenceClick( CpcPreferenceFragment.PrefInfo prefInfo )
	{
		boolean handled = false;

		// The clicked preference's gui key id is matched against page keys, so a preference
		// pointing at a page opens it.
		if( mPages.indexOfKey(prefInfo.guiKey.getId()) >= 0 )
		{
			showPage(mPages.get(prefInfo.guiKey.getId()));
			handled = true;
		}

		// Override this method to provide custom behavior.
		return handled;
	}

	/**
	 * Called when validation failed
	 */
	protected void onValidateError(CpcPreferenceFragment.PrefInfo preference, AbstractPreferencePresenter.ValidateResult validateResult)
	{
		// Shows the presenter's validation message as a long toast.
		CustomToast.makeCustText(getActivity(), validateResult.message, Toast.LENGTH_LONG).show();
	}
}
