/*
 * Shared base for contact list screens that finds the screen's search bar and wires it to
 * searching. The constructor picks the search layout by subclass, finds the search box and clear
 * button in it and attaches the text watcher and click handlers. Each text change either filters
 * the current adapter, if it is Filterable, or calls the subclass's searchContacts. Subclasses
 * supply searchContacts and getCurrentAdapter; the groups button is shown only on the main contact
 * list when the contact groups feature is on.
 */
package com.lanvino.voip.ui.contacts.base;

import android.graphics.Point;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.AnimationUtils;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.contacts.directory.BroadworksContactsScreen;
import com.lanvino.voip.ui.contacts.groups.FavouritesListScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

public abstract class ContactBaseScreen extends BaseScreen implements IAccountsUiCtrlObserver{

	private IContactsUICtrlEvents mContactUICtrl;
	private IBuddyUICtrlEvents mBuddyUICtrl;
	protected ImageButton mSyncContactsBtn;
	protected RelativeLayout mGroupsButton;
	protected TextView mGroupsTextView;
	
	private ImageView mSearchClear;
	private EditText mSearchEdit;
	private ImageView mSearchClose;
	private ViewGroup mSearchLayout;
	private boolean mUseElevatedSearch;
	
	/**
	 * Runs a search with the trimmed box text when the keyboard action key is pressed; returning
	 * false leaves the event to default handling.
	 */
	protected TextView.OnEditorActionListener mLdapWatcher = new TextView.OnEditorActionListener(){


		@Override
		public boolean onEditorAction(TextView aView, int aActionId, KeyEvent aEvent) {

            searchContacts(getSearchBox().getText().toString().trim());
			return false;
		}
	};	
	
	protected TextWatcher mSearchWatcher = new TextWatcher() {
		
    	@Override
        public void afterTextChanged(Editable aSearchedString) {
    		
        }

        @Override
        public void beforeTextChanged(CharSequence aStart, int aBefore, int aCount, int aAfter) {
        }

        @Override
        public void onTextChanged(CharSequence aSearchedSequence, int aPosition, int aBefore, int aCount) {
        	
        	// The clear icon is shown only while the box holds non-blank text.
        	if(getSearchClear() != null){
        		if(aSearchedSequence.toString().trim().isEmpty()){
        			getSearchClear().setVisibility(View.GONE);
        		} else{
        			getSearchClear().setVisibility(View.VISIBLE);
        		}
        	}

        	// A Filterable adapter filters itself; any other adapter relies on the subclass's
        	// searchContacts.
        	if ( getCurrentAdapter() instanceof Filterable ) {
                Filterable lFiltarableAdapter = (Filterable) getCurrentAdapter();
                lFiltarableAdapter.getFilter().filter( aSearchedSequence.toString().trim() );
                
            } else {
                searchContacts(aSearchedSequence.toString().trim());
            }
        	
        	// With the scrolling search bar, an empty box centres its hint and a filled box aligns
        	// the text to the start.
        	if(!getUseElevatedSearch() && getSearchBox() != null){
        		if(getSearchBox().getText().toString().trim().isEmpty()){
        			getSearchBox().setGravity(Gravity.CENTER);
        		} else {
        			getSearchBox().setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        		}
        	}
        }
    };

    /**
     * Pixel size read from a dimension resource in the constructor.
     */
    protected int mMaxLetterSize = -1;
    
	public ContactBaseScreen(MainActivity aMainActivity){
		super(aMainActivity);
		mContactUICtrl = aMainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
		mBuddyUICtrl = aMainActivity.getUIController().getBuddyUICBase().getUICtrlEvents();
		mMaxLetterSize = getMainActivity().getResources().getDimensionPixelSize(R.dimen.maxIndexLetterSize);
		
		// For any other subclass the id stays -1 (View.NO_ID), which findViewById does not match,
		// so the search setup below is skipped.
		int lSearchViewId = -1;
		if(this instanceof BroadworksContactsScreen){
			lSearchViewId = R.id.broadworks_contacts_search_box_layout;
		} else if(this instanceof FavouritesListScreen){
			lSearchViewId = R.id.favourite_screen_search_box_layout;
		} else if(this instanceof ContactScreen){
			lSearchViewId = R.id.contact_screen_search_box_layout;
		} 
		
		setSearchLayout((ViewGroup) getScreenLayout().findViewById(lSearchViewId));
		
		if(getSearchLayout() != null){
			mSyncContactsBtn = (ImageButton)getSearchLayout().findViewById(R.id.sync_contacts);
			mGroupsButton = (RelativeLayout)getSearchLayout().findViewById(R.id.search_box_groups_layout);
			mGroupsTextView = (TextView)getSearchLayout().findViewById(R.id.search_box_groups_tv);
			// Must run before configureSearchView, which uses the search box and clear button
			// found here.
			initScrollingSearchViews(); 
			configureSearchView();
		}
		
		boolean lIsFeautreOn = aMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureContactGroups);
		boolean lIsContactList = (this instanceof ContactScreen);
		
		if(mGroupsButton != null){
			// Visible only on the main contact list with the contact groups setting on; hidden in
			// every other case.
			if(lIsContactList && lIsFeautreOn){
				mGroupsButton.setVisibility(View.VISIBLE);
			} else{
				mGroupsButton.setVisibility(View.GONE);
			}
		}
		
		if(MdmUtils.isCopyPasteRestricted())MdmUtils.blockCopyPasteOnEditText(getSearchBox());
   }
	
	/**
	 * Looks up the search box and clear button inside the search layout.
	 */
	private void initScrollingSearchViews(){
		// The scrolling search bar has no close button, so elevated search is off and the close
		// view is null.
		setUseElevatedSearch(false);
		
		if(getSearchLayout() != null){
			setSearchBox((EditText) getSearchLayout().findViewById(R.id.search_edit));
			setSearchClear(((ImageView) getSearchLayout().findViewById(R.id.search_cancel)));
			setSearchClose(null);
		}
	}
	
	protected void configureSearchView() {	    
		if(getSearchLayout() != null){
			getSearchBox().addTextChangedListener(mSearchWatcher);
			
			 // Clearing the box fires mSearchWatcher, which hides the clear icon and reruns the
			 // filter or search with an empty string.
			 getSearchClear().setOnClickListener(new View.OnClickListener() {
				 
				@Override
				public void onClick(View aV) {
					
					if(getSearchBox() != null){
						getContactUICtrl().setSearchString("");
						getSearchBox().setText("");
						getMainActivity().forceHideKeyboard();
					}
				}
			});
			 
			 // Skipped unless elevated search has been turned on, since only then is there a close
			 // button to wire.
			 if(getUseElevatedSearch()){
				getSearchClose().setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View aV) {
						
						if(getSearchLayout() != null){
							// Clears the search first, then hides the layout with an animation
							// centred on the button. Example: x 100, width 40, y 10, height 20
							// gives the point (120, 20).
							getSearchClear().performClick();
							Point lLoc = new Point((int)aV.getX() + aV.getWidth()/2,(int)aV.getY() + aV.getHeight()/2);
							AnimationUtils.revealHideView(getSearchLayout(), lLoc);
						}
						
						if(getMainActivity() != null){
							getMainActivity().forceHideKeyboard();
						}
					}
				});
			 }
		}
    }
	
	protected void recolorFilters(TextView aActiveFilter, TextView[] aInactiveFilters) {
	    
		// Inactive filters stay clickable; the active one is not, so tapping it again does
		// nothing.
		for(TextView lFilterText : aInactiveFilters) {
            ColoringHelper.recolorInactiveFilter(lFilterText, R.drawable.btn_filter_normal);
            lFilterText.setPadding(0, 0, 0, 0);
            lFilterText.setClickable(true);
        }
        ColoringHelper.recolorActiveFilter(aActiveFilter, R.drawable.btn_filter_normal);
        aActiveFilter.setPadding(0, 0, 0, 0);
        aActiveFilter.setClickable(false);
    } 
	
	@Deprecated
	public IContactsUICtrlEvents getContactUICtrl(){
		return mContactUICtrl;
	}
	
	public IBuddyUICtrlEvents getBuddyUICtrl(){
		return mBuddyUICtrl;
	}
	
	public ImageView getSearchClear() {
		return mSearchClear;
	}

	public void setSearchClear(ImageView aSearchClear) {
		this.mSearchClear = aSearchClear;
	}

	public EditText getSearchBox() {
		return mSearchEdit;
	}

	public void setSearchBox(EditText aSearchBox) {
		this.mSearchEdit = aSearchBox;
	}

	public ImageView getSearchClose() {
		return mSearchClose;
	}

	public void setSearchClose(ImageView aSearchClose) {
		this.mSearchClose = aSearchClose;
	}

	public ViewGroup getSearchLayout() {
		return mSearchLayout;
	}

	public void setSearchLayout(ViewGroup aSearchLayout) {
		this.mSearchLayout = aSearchLayout;
	}

	public boolean getUseElevatedSearch() {
		return mUseElevatedSearch;
	}

	public void setUseElevatedSearch(boolean aUseElevatedSearch) {
		this.mUseElevatedSearch = aUseElevatedSearch;
	}

    /**
     * Called for non-Filterable adapters on every text change and on the keyboard action, with
     * trimmed text.
     */
    protected abstract void searchContacts(CharSequence aSearchedSequence);
    /**
     * Checked on every text change to choose between filtering and searchContacts.
     */
    protected abstract BaseAdapter getCurrentAdapter();
}
