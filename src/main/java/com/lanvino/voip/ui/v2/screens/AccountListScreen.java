/*
 * Lists the user's accounts and routes the actions on them. The presenter supplies the data
 * provider and sends events with the changed positions. These become adapter notifications, after
 * which the empty view is rechecked. A long press stores the pressed position in
 * mPopupAccountIndex and shows a popup whose options are filtered in updateMenuItems and carried
 * out in onMenuItemClick. A tap opens the account's details in edit mode, and a deletion shows an
 * undo bar whose outcome goes back to the presenter as revert or forget.
 */
package com.lanvino.voip.ui.v2.screens;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.undo.UndoActionView;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uireusable.adapters.AccountListAdapter;
import com.lanvino.common.uireusable.datatypes.AccountListItemData;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.v2.presenters.accounts.AccountListPresenter;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;

@Layout(R.layout.account_list_screen_p)
@Menu(R.menu.account_list)
public class AccountListScreen extends AbstractScreen<AccountListPresenter> implements OnRecyclerItemClickListener,
		OnRecyclerItemLongClickListener,
		AccountListAdapter.OnAccountSwitchClickedListener,
		UndoActionView.UndoActionListener {

	@Inject(id = R.id.account_list_accounts)
	private RecyclerView mList;

	/**
	 * Shown in place of the list when there are no accounts; tapping it goes to the account
	 * template list, as the add menu item does.
	 */
	@Clickable
	@Inject(id = R.id.account_list_add_account,
			back = ESetting.ColorBrandDefault,
			fore = ESetting.ColorBlack,
			tag = 1)
	private TextView mAddAccount;

	private AccountListAdapter mAdapter;
	/**
	 * Position of the account whose popup menu is open, or -1 when there is none; set on long
	 * press and reset after set-primary or delete.
	 */
	private int mPopupAccountIndex = -1;
	private static final int DELETE_UNDO_DURATION = 5000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		mAdapter = new AccountListAdapter(mList, R.layout.account_list_item_p, this);
		mAdapter.setDataProvider(getPresenter().getDataProvider());
		mAdapter.setOnItemClickListener(this);
		mAdapter.setOnItemLongClickListener(this);
		mList.setAdapter(mAdapter);

		// Runs after the adapter has its data provider, so the first render already shows either
		// the list or the add button.
		updateEmptyView();
	}

	@Override
	public void onStart(Bundle savedInstanceState) {
		super.onStart(savedInstanceState);
		getPresenter().subscribe(this);
	}

	@Override
	public void onStop(boolean isFinishing) {
		super.onStop(isFinishing);
		// Tells the presenter to forget any account held for undo when the screen stops, the same
		// call made when the undo bar hides.
		getPresenter().forgetUndoAccount();
		getPresenter().unsubscribe();
	}

	@Override
	public String getTitle() {
		return getActivity().getString(R.string.tAccounts);
	}

	@NonNull
	@Override
	public Class<? extends AccountListPresenter> getPresenterClass() {
		return AccountListPresenter.class;
	}

	private void updateEmptyView() {
		// A missing provider counts as empty, as does a zero item count; in both cases the add
		// button shows and the list is hidden.
		if (mAdapter.getDataProvider() == null ||
				mAdapter.getDataProvider().getItemsCount() == 0) {
			mAddAccount.setVisibility(View.VISIBLE);
			mList.setVisibility(View.GONE);
		} else {
			mAddAccount.setVisibility(View.GONE);
			mList.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPresenterEvent(@NonNull IPresenterEvent event) {
		AccountListPresenter.Events evType = (AccountListPresenter.Events) event.getType();
		switch(evType) {
			case ACCOUNTS_ADDED:
				// The event data is an array of affected positions, each notified on its own; e.g.
				// {0, 3} notifies inserts at rows 0 and 3.
				int[] positions = (int[]) event.getData();
				for(int pos : positions) {
					mAdapter.notifyItemInserted(pos);
				}
				updateEmptyView();
				break;
			case ACCOUNTS_REMOVED:
				int[] positions2 = (int[]) event.getData();
				for(int pos : positions2) {
					mAdapter.notifyItemRemoved(pos);
				}
				updateEmptyView();
				break;
			case ACCOUNTS_CHANGED:
			case ACCOUNT_PRIMARY_CHANGED:
				int[] positions3 = (int[]) event.getData();
				for(int pos : positions3) {
					mAdapter.notifyItemChanged(pos);
				}
				break;
			case ACCOUNT_DELETE_SUCCESS:
                // The undo bar shows only when the base screen provides one; its message is the
                // event text and it lasts 5000 ms.
                if (getUndoAction() != null) {
                    getUndoAction().setButtonText(R.string.undo_action)
                            .setDuration(DELETE_UNDO_DURATION)
                            .setMessageText((String) event.getData())
                            .setListener(this)
                            .show(2);
                }
			case ACCOUNT_DELETE_FAILURE:
			case ACCOUNT_ENABLE_FAILURE:
				CustomToast.makeCustText(getActivity(), (String) event.getData(), Toast.LENGTH_LONG).show();
				break;
		}
	}

	@Override
	public void updateMenuItems(@NonNull android.view.Menu menu, String inflationKey) {
		super.updateMenuItems(menu, inflationKey);
		// The same method filters two menus: the toolbar menu, with inflation key
		// MENU_INFLATION_NORMAL, and the long-press popup, with MENU_INFLATION_POPUP.
		if ("MENU_INFLATION_NORMAL".equals(inflationKey)) {
			if (!getPresenter().shouldShowMenuAdd()) {
				menu.removeItem(R.id.mi_add_account);
			}
		}

		if ("MENU_INFLATION_POPUP".equals(inflationKey)) {
			if (!getPresenter().canChangePrimary()) {
				menu.removeItem(R.id.account_option_set_primary);
			}

			// The delete check is skipped while no account is selected, so -1 is never passed to
			// canDeleteAccount.
			if (mPopupAccountIndex != -1 && !getPresenter().canDeleteAccount(mPopupAccountIndex)) {
				menu.removeItem(R.id.account_option_delete);
			}
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean handled;
		if (item.getItemId() == R.id.mi_add_account) {
			mCoordinator.flow().goTo(EScreenList.ACCOUNT_TEMPLATES_LIST);
			handled = true;
		} else if (item.getItemId() == R.id.account_option_set_primary) {
			// The stored position is used, then cleared, so a later popup starts from a fresh
			// selection.
			getPresenter().setPrimary(mPopupAccountIndex);
			mPopupAccountIndex = -1;
			handled = true;
		} else if (item.getItemId() == R.id.account_option_delete) {
			getPresenter().deleteAccount(mPopupAccountIndex);
			mPopupAccountIndex = -1;
			handled = true;
		} else {
			handled = super.onMenuItemClick(item);
		}

		return handled;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.account_list_add_account) {
			mCoordinator.flow().goTo(EScreenList.ACCOUNT_TEMPLATES_LIST);
		}
	}

	@Override
	public void onItemClick(View itemView, int index) {
		// With no provider or no item at the index, a toast is shown instead of navigating.
		AccountListItemData item = mAdapter.getDataProvider() == null ? null : mAdapter.getDataProvider().getItemAt(index);
		if (item == null) {
			CustomToast.makeCustText(getActivity(), "Report a bug for this case", Toast.LENGTH_SHORT).show();
		} else {
			// Opens ACCOUNT_DETAILS with mode "edit" and the account's id, unlike the template
			// list, which passes mode "create" and a template name.
			Bundle bundle = new Bundle();
			bundle.putString("mode", "edit");
			bundle.putInt("account", item.id);

			mCoordinator.useBundle(bundle).flow().goTo(EScreenList.ACCOUNT_DETAILS);
		}
	}

	@Override
	public void onItemLongClick(View reference, int position) {
		// The popup opens only if at least one of its options could apply; otherwise the long
		// press does nothing and the stored index stays unchanged.
		if (getPresenter().canChangePrimary() || getPresenter().canDeleteAccount(position)) {
			mPopupAccountIndex = position;
			showPopup(R.menu.account_operations, false, reference, 81);
		}
	}

	@Override
	public void onUndoClicked() {
	    getPresenter().revertUndoAccount();
	}

	@Override
	public void onUndoHidden() {
	    getPresenter().forgetUndoAccount();
	}

	@Override
	public void onAccountSwitchClicked(int id, boolean enabled) {
		getPresenter().setAccountEnabled(id, enabled);
	}

}
