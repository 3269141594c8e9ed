/*
 * Shows the presenter's account rows in a vertical RecyclerView and closes its dialog when the
 * chosen account is accepted. onCreate wires the adapter to the presenter's data provider and
 * reads the caller's AccountSelectData from the bundle; onResume subscribes and starts the
 * presenter, and onPause undoes both. ACCOUNT_LIST_CHANGED events redraw the list, and item clicks
 * go to the presenter.
 */
package com.lanvino.voip.ui.v2.accountselect;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.v2.accountselect.AccountSelectPresenter.AccountSelectData;

/**
 * A simple screen representing a recycler view
 * list of accounts to select from.
 */
@Layout(R.layout.account_select_list_v2)
public class AccountSelectScreen 
	extends AbstractScreen<AccountSelectPresenter>
	implements OnRecyclerItemClickListener {

	public static final String TAG = AccountSelectScreen.class.getSimpleName();
	
	private TextView mTitle;
	private RecyclerView mList;
	private AccountSelectListAdapter mAdapter;
	
	private AccountSelectData mData;
	
	@Override
	public String getTitle() {
		return getString(R.string.tAccChooserDialog);
	}

	@Override
	public TextView getTitleView() {
		return mTitle;
	}
	
	@Override
	@NonNull
	public Class<? extends AccountSelectPresenter> getPresenterClass() {
		return AccountSelectPresenter.class;
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		mTitle = (TextView) mLayout.findViewById(R.id.dialog_screen_title);
		mList = (RecyclerView) mLayout.findViewById(R.id.account_select_list);
		mList.setLayoutManager(new LinearLayoutManager(getActivity()));
		
		// Create and initialize the adapter
		mAdapter = new AccountSelectListAdapter(mList);
		// The adapter reads rows straight from the presenter's list, so no copy is kept here.
		mAdapter.setDataProvider(getPresenter().getAccountListDataProvider());
		mAdapter.setOnItemClickListener(this);
		
		mList.setAdapter(mAdapter);
		
		// Without this entry mData stays null, and the presenter then lists all accounts with none
		// selected and no listener, so clicks never close the screen.
		if (bundle.containsKey(AccountSelectData.TAG)) {
			mData = (AccountSelectData) bundle.getNonParcelable(AccountSelectData.TAG);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Subscribing before start lets the event fired by start's first refresh reach
		// onPresenterEvent.
		getPresenter().subscribe(this);
		getPresenter().start(mData);
	}

	@Override
	public void onPause(boolean finishing) {
		// Detaching the accounts observer first stops refreshes from firing events after
		// unsubscribing.
		getPresenter().stop();
		getPresenter().unsubscribe();
		super.onPause(finishing);
	}
	
	@Override
	public void onPresenterEvent(@NonNull IPresenterEvent event) {
		if (AccountSelectPresenter.Events.ACCOUNT_LIST_CHANGED == event.getType()) {
			mAdapter.notifyDataChanged();
		}
	}
	
	@Override
	public void onItemClick(View itemView, int position) {
		if (mAdapter.getDataProvider() == null) {
			debug("There is no data provider available at #onItemClick()");
			return;
		}
		
		AccountSelectListItem selectListItem = mAdapter.getDataProvider().getItemAt(position);
		// The dialog closes only when the listener returns true.
		if (getPresenter().selectAccount(selectListItem)) {
			dismissScreenHolderDialog();
		}
	}
}
