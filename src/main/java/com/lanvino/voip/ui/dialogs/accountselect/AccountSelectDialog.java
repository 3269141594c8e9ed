/*
 * Lists the accounts that a provider returns for a filter, marks the currently selected one, and
 * shows a status icon for each account. Picking a row stores it as the selection, redraws the list
 * and tells the observer, and the dialog stays open. While started, the dialog observes the
 * provider and reloads the filtered list on any account or status change, then detaches in onStop.
 * The inner adapter turns each account into a row and reads the selection from the outer dialog.
 */
package com.lanvino.voip.ui.dialogs.accountselect;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.accounts.IAccountsProvider;
import com.lanvino.common.controller.accounts.IAccountsProviderObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.R;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.List;

public class AccountSelectDialog extends Dialog implements AdapterView.OnItemClickListener, IAccountsProviderObserver
{
        private ListView mList;
        protected IAccountSelectDialogObserver        mObserver;
        private AccountListAdapter mAdapter;
        /**
         * Compared by id in getView; when it is null, no row shows the check mark.
         */
        private Account mSelectedAccount;
        private IAccountsProvider mAccountsProvider;
        /**
         * Kept so that every reload applies the same filter as the initial list.
         */
        private IAccountsFilter mFilter;
        private static final String LOG_TAG = AccountSelectDialog.class.getSimpleName();

        public AccountSelectDialog(Context context,
                        IAccountsProvider accountsProvider,
                        IAccountsFilter filter,
                        Account selected,
                        IAccountSelectDialogObserver        observer)
        {
                super(context,R.style.AccountsDialogTheme);

                // This must be requested before setContentView below; the icon itself is set in
                // onStart.
                requestWindowFeature(Window.FEATURE_LEFT_ICON);

                mAccountsProvider = accountsProvider;
                mFilter = filter;
                mSelectedAccount = selected;
                mObserver = observer;

                // The adapter gets the filtered list as it stands at construction; later changes
                // arrive through the observer callbacks once onStart has run.
                mAdapter = new AccountListAdapter(mAccountsProvider.getAccounts(filter));

                Drawable back = new ShapeDrawable(new RectShape());
                back.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                getWindow().setBackgroundDrawable(back);

                setContentView(R.layout.account_select_list);
                setTitle(LocalString.getStr( R.string.tAccChooserDialog ));

                mList = (ListView)findViewById(R.id.account_select_lv);
                mList.setAdapter(mAdapter);
                mList.setOnItemClickListener(this);

        }

        /**
         * Delegates to the first constructor and then replaces its default title with the given
         * title.
         */
        public AccountSelectDialog(Context context,
                        IAccountsProvider accountsProvider,
                        IAccountsFilter filter,
                        Account selectedAccount,
                        IAccountSelectDialogObserver observer,
                        String title)
        {
                this(context, accountsProvider, filter, selectedAccount, observer);
                setTitle(title);
        }

        @Override
        protected void onStart()
        {
                super.onStart();
                // The left icon is set each time the dialog starts, using the feature requested in
                // the constructor.
                setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);

                // The observer is attached here and detached in onStop, so updates arrive only
                // while the dialog is started; a change to one of these calls must be mirrored in
                // the other.
                mAccountsProvider.attachObserver(this);
        }

        @Override
        protected void onStop()
        {
                super.onStop();
                mAccountsProvider.detachObserver(this);
        }

        /**
         * position indexes the adapter's current list. notifyDataSetInvalidated forces every row
         * to rebind, so the check mark moves to the new selection. The dialog is not dismissed
         * here, which leaves that to the observer.
         */
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Account acc = (Account) mAdapter.getItem(position);
                mSelectedAccount = acc;
                mAdapter.notifyDataSetInvalidated();

                if (mObserver != null) {
                    mObserver.onAccountSelected(this, acc);
                }
        }

        /**
         * The change details are ignored and the full filtered list is queried again, so the
         * adapter mirrors the provider.
         */
        public void onAccountsChanged(AccountsChangeInfo changes)
        {
        mAdapter.updateAccountList(mAccountsProvider.getAccounts(mFilter));
        }

        /**
         * A single status change also triggers a full reload, which rebuilds the status icons.
         */
        public void onAccountStatusChanged(Account account)
        {
        mAdapter.updateAccountList(mAccountsProvider.getAccounts(mFilter));
        }

        /**
         * Rows are built from mAccounts, while the check mark depends on the outer dialog's
         * mSelectedAccount.
         */
        public class AccountListAdapter extends BaseAdapter {
                private List<Account> mAccounts;
                private IAccountsUiCtrlActions mAccountsUiCtrl;
                private ISettingsUiCtrlActions mSettingsUiCtrl;

                public AccountListAdapter(List<Account> accounts)
                {
                        mAccounts = accounts;
                }

                /**
                 * Swaps in the new list and sends both the changed and the invalidated
                 * notifications, so the ListView rebuilds its rows from it.
                 */
                public void updateAccountList(List<Account> accounts)
                {
                        mAccounts = accounts;
                        notifyDataSetChanged();
                        notifyDataSetInvalidated();
                }

                @Override
                public int getCount()
                {
                        // Counts the current list; an empty list gives a dialog with no rows.
                        return mAccounts.size();
                }

                @Override
                public Object getItem(int position)
                {
                        return mAccounts.get(position);
                }

                @Override
                public long getItemId(int position)
                {
                        // Row ids are positions, so they are not stable across reloads.
                        return position;
                }

                @SuppressLint("ViewHolder")
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                        // convertView may be a recycled row from another account, which is why the
                        // check mark is first set to INVISIBLE below.
                        View v = convertView;
                        if (v == null) {
                            v = View.inflate(getContext(), R.layout.account_select_list_item, null);
                        }

                        Account account = mAccounts.get(position);

                        v.setTag( account);

                        TextView tv = (TextView) v.findViewById(R.id.account_select_list_item_name_tv);
                        String accName = account.getStr(EAccSetting.AccountName);
                        // A null or empty name falls back to the empty-account-name text.
                        if(TextUtils.isEmpty(accName))
                        {
                            accName = LocalString.getStr(R.string.tEmptyAccountName);
                        }
                        tv.setText(accName);

                        ImageView ivSelectedAcc = (ImageView) v.findViewById( R.id.account_select_list_item_selected_iv);
                        ivSelectedAcc.setVisibility(View.INVISIBLE);

                        // Accounts are matched by id, not by object, so a reloaded Account
                        // instance with the same id still shows the mark. For example, if the
                        // selected id is 3, only the row whose account id is 3 is marked.
                        if ( mSelectedAccount != null && account.getId() == mSelectedAccount.getId())
                        {
                                    ivSelectedAcc.setVisibility(View.VISIBLE);
                        }

                                ImageView ivAccountStatus = (ImageView) v.findViewById(R.id.account_select_list_item_status_iv);

                                // XMPP and SIP accounts use separate icon sets; an account of
                                // another type, or a status with no branch, leaves the image view
                                // unchanged.
                                if (account.getType() == EAccountType.Xmpp)
                                {
                                        if (account.getAccountStatus() == EAccountStatus.Registered)
                                        {
                                                ivAccountStatus.setImageResource(R.drawable.im_account_status_registred);
                                        }
                                        else if (account.getAccountStatus() == EAccountStatus.TryingToRegister)
                                        {
                                                ivAccountStatus.setImageResource(R.drawable.im_account_status_trying_to_register);
                                        }
                                        else if (account.getAccountStatus() == EAccountStatus.RegistrationFailed ||
                                                account.getAccountStatus() == EAccountStatus.Unregistered)
                                        {
                                                // Failed and unregistered accounts share the same
                                                // icon.
                                                ivAccountStatus.setImageResource(R.drawable.im_account_status_registration_failed);
                                        }
                                        else if (account.getAccountStatus() == EAccountStatus.Disabled)
                                        {
                                                ivAccountStatus.setImageResource(R.drawable.im_account_status_disabled);
                                        }

                                }

                                else if (account.getType() == EAccountType.Sip)
                                {
                                        if (account.getAccountStatus() == EAccountStatus.Registered)
                                        {
                                                ivAccountStatus.setImageResource(R.drawable.account_status_registred);
                                        }
                                        else if (account.getAccountStatus() == EAccountStatus.TryingToRegister)
                                        {
                                                ivAccountStatus.setImageResource(R.drawable.account_status_trying_to_register);
                                        }
                                        else if (account.getAccountStatus() == EAccountStatus.RegistrationFailed ||
                                                account.getAccountStatus() == EAccountStatus.Unregistered)
                                        {
                                                ivAccountStatus.setImageResource(R.drawable.account_status_registration_failed);
                                        }
                                        else if (account.getAccountStatus() == EAccountStatus.Disabled)
                                        {
                                                ivAccountStatus.setImageResource(R.drawable.account_status_disabled);
                                        }
                                        else if(account.getAccountStatus() == EAccountStatus.RegisteredOutboundOnly)
                                        {
                                                // Only SIP accounts have an icon for outbound-only
                                                // registration.
                                                ivAccountStatus.setImageResource(R.drawable.account_status_registred_outgoing);
                                        }

                                }

                        return v;
                }

                /**
                 * Every row is clickable, whatever the account's status.
                 */
                public boolean isEnabled(int position)
                {
                        return true;
                }
        }
}
