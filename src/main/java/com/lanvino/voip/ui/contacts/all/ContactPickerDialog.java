/*
 * Shows device contacts in a full-screen, searchable recycler list and passes the contact the user
 * taps, with the number given at construction, to an IContactPickerCallback. The constructor links
 * a ContactDataProvider to a ContactSearchListAdapter and to this dialog, then registers the
 * dialog as a contacts observer. Typing in the search field, show() and contact-list changes all
 * go through filter(), which hands the query to the provider. The provider reports back through
 * onDataLoading and onDataLoaded, which switch the multi-state view between loading, content and
 * empty. onStop detaches the contacts observer, and dismiss detaches the provider listener.
 */
package com.lanvino.voip.ui.contacts.all;

import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.kennyc.view.MultiStateView;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uireusable.ContactImageLoader;
import com.lanvino.common.uireusable.MultiStateViewHelper;
import com.lanvino.common.uireusable.PatchedLinearLayoutManager;
import com.lanvino.common.uireusable.adapters.ContactSearchListAdapter;
import com.lanvino.common.uireusable.dataprovider.ContactDataProvider;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.t9.ContactDataItem;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.contacts.base.interfaces.IContactPickerCallback;

public class ContactPickerDialog extends AppCompatDialog
				implements IContactsCtrlObserver, OnRecyclerItemClickListener, IFilterableDataProvider.DataProviderListener {

	/**
	 * Receives the chosen contact, but only when the tapped row still resolves to a contact in the
	 * contacts controller.
	 */
	private IContactPickerCallback mCallback;

	private EditText		mSearch;
	/**
	 * Passed unchanged to the callback together with the selected contact.
	 */
	private String			mNumber;
	
	private MultiStateViewHelper mMultiStateHelper;
	private RecyclerView mRecyclerView;
	private AbstractRecyclerAdapter<ContactDataItem, ?> mAdapter;
	private RecyclerView.LayoutManager mLayoutManager;
	private ContactDataProvider mDataProvider;

	/**
	 * Last query given to filter(); onContactListChanged reapplies it, so a refresh keeps the
	 * current search.
	 */
	private String mFilter;

	public ContactPickerDialog(Context aContext, IContactPickerCallback aContactsAddToExistingCallback, String aNumber) {
		super(aContext, R.style.Theme_DefaultAppTheme_Dialog);
		
		setTitle(R.string.updateExistingLogContactDetails);

		setContentView(R.layout.contacts_list);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mCallback = aContactsAddToExistingCallback;
		mNumber = aNumber;

		mSearch = (EditText) findViewById(R.id.et_cl_search);
        // The layout may lack the search field, so the watcher is only attached when the field
        // exists.
        if (mSearch != null) {
            mSearch.addTextChangedListener(mFilterTextWatcher);
        }

		if (MdmUtils.isCopyPasteRestricted()) {
			MdmUtils.blockCopyPasteOnEditText(mSearch);
		}

		ViewGroup lRoot = (ViewGroup) findViewById(android.R.id.content);
        mMultiStateHelper = new MultiStateViewHelper(lRoot);
        mRecyclerView = mMultiStateHelper.getRecyclerView();
		mMultiStateHelper.getIndexLettersView().setVisibility(View.GONE);

        int maxSize = getContext().getResources().getDimensionPixelSize(R.dimen.list_item_size);
        ContactImageLoader lImageLoader = new ContactImageLoader(getContext(), maxSize);
        mAdapter = new ContactSearchListAdapter(mRecyclerView, lImageLoader);
        mLayoutManager = new PatchedLinearLayoutManager(getContext());
        // The provider is linked to the adapter and to this dialog before initialize(), so the
        // first load already reports through onDataLoading and onDataLoaded.
        mDataProvider = new ContactDataProvider(getContext().getContentResolver());
        mAdapter.setDataProvider(mDataProvider);
        mAdapter.setOnItemClickListener(this);
        mDataProvider.attachListener(this);
        mDataProvider.initialize();

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

		int padding = getContext().getResources().getDimensionPixelSize(R.dimen.spacing_normal);
		mMultiStateHelper.getMultiStateView().setPadding(padding, padding, padding, padding);

		Utils.applyFontsToAllChildViews(lRoot, true);
		
		// Registered here and detached in onStop, so contact-list changes refresh the list while
		// the dialog is running.
		Observables.get().contacts.attachObserver(this);
	}

	/**
	 * Only onTextChanged acts, and it trims the text, so typing '  ann ' searches for 'ann'.
	 */
	TextWatcher mFilterTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence aString, int start, int before, int count) {
			filter(aString.toString().trim());
		}

		@Override
		public void beforeTextChanged(CharSequence aS, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable aS) {
		}
	};

	@Override
	public void onStop() {
		Observables.get().contacts.detachObserver(this);
	}
	
	/**
	 * Does nothing while the adapter has no advanced data provider. The empty-state message is
	 * chosen from the raw field length, not the trimmed query, so a field holding three spaces
	 * filters with '' but shows the no-matches text.
	 */
	protected void filter(String aFilter)
	{
		if (mAdapter.getAdvancedDataProvider() != null) {
			mFilter = aFilter;
			mAdapter.getAdvancedDataProvider().filterData(mFilter);

			if (mSearch.length() == 0) {
				mMultiStateHelper.getNoDataView().setText(R.string.cl_warning_no_contacts);
			} else {
				mMultiStateHelper.getNoDataView().setText(R.string.cl_warning_no_matches);
			}
		}
	}
	
	@Override
	public void show() {
		// Each show starts from the full list; the search field's text is not cleared here.
		filter("");
		super.show();
	}

	@Override
	public void onContactListChanged() {
		// The Handler is bound to the calling thread's looper, so the refilter runs after the
		// current observer callback returns and reuses the last query.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				filter(mFilter);
			}
		});
	}
	
	@Override
	public void onContactDeleted() {
	}
	@Override
	public void onPhoneNumberListUpdated() {
		
	}
	@Override
	public void onContactsWithPhoneCollected(int aNumberOfContactsWithPhone) {
	}

	/**
	 * The tapped row is looked up again by id; if the contact no longer exists the callback is
	 * skipped, but the dialog is dismissed either way.
	 */
	@Override
	public void onItemClick(View aView, int aPosition) {
		if (mAdapter.getDataProvider() != null) {
			ContactDataItem lSelected = mAdapter.getDataProvider().getItemAt(aPosition);
			ContactData lContactData = Controllers.get().contacts.getContactById(lSelected.getId());
			ContactFullInfo lContactInfo = null;
			if(lContactData!=null){
				lContactInfo = new ContactFullInfo(lContactData);
			}
			if (lContactInfo != null) {
				mCallback.onExistingContactSelected(lContactInfo, mNumber);
			}
			dismiss();
		}
	}

	@Override
	public void onDataLoaded(boolean isEmptyListAfterLoading) {
		// The adapter is refreshed before the state switch, so the content view appears with the
		// new rows.
		mAdapter.notifyDataChanged();
		if (!isEmptyListAfterLoading) {
			mMultiStateHelper.getMultiStateView().setViewState(MultiStateView.VIEW_STATE_CONTENT);
		} else {
			mMultiStateHelper.getMultiStateView().setViewState(MultiStateView.VIEW_STATE_EMPTY);
		}
	}

	@Override
	public void onDataLoading() {
		mMultiStateHelper.getMultiStateView().setViewState(MultiStateView.VIEW_STATE_LOADING);
	}

	@Override
	public void dismiss() {
		// The provider is detached once and dropped, so a second dismiss skips the detach.
		if (mDataProvider != null) {
			mDataProvider.detachListener();
			mDataProvider = null;
		}
		super.dismiss();
	}
}
