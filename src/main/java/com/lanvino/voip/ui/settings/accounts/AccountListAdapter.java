/*
 * Displays the accounts held by the accounts UI controller as list rows and handles every touch on
 * them. getView builds a fresh row for each account, tags it with its Account, and sets the
 * checkbox, name, primary marker, status icon, error line, push indicator and sync indicator. A
 * row click opens the account details screen, a checkbox click enables or disables the account,
 * and a long press builds a context menu whose items are handled in onMenuItemClick. The row
 * methods index the cached mAccounts list, while the context menu methods re-read the controller's
 * list. mAccounts changes only through synchronizeViewWithData, so callers must refresh it and
 * then call notifyDataSetChanged to redraw.
 */
package com.lanvino.voip.ui.settings.accounts;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlActions;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.accounts.EAccountAction;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Class that displays the accounts list provided by the accounts controller.
 */
public class AccountListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
		View.OnClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {

	private static final String LOG_TAG = AccountListAdapter.class.getSimpleName();
	/**
	 * Cached list that getCount, getView and onItemClick index by position; it changes only when
	 * synchronizeViewWithData reassigns it.
	 */
	private List<Account> mAccounts;
	private boolean mRcsEnabled = false;
	private MainActivity mMainActivity;
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	private IAccountsUiCtrlActions mAccountsUiCtrl;

	/**
	 * Constructor that loads account data from the accounts controller.
	 * 
	 */
	public AccountListAdapter(MainActivity mainActivity) {
		mMainActivity = mainActivity;
		// Both controller handles are set before synchronizeViewWithData runs, because it reads
		// mAccountsUiCtrl and would throw NullPointerException if that field were still null.
		mSettingsUiCtrl = mainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		mAccountsUiCtrl = mainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
		synchronizeViewWithData();
		mRcsEnabled = mSettingsUiCtrl.getBool(ESetting.FeatureRCS);
	}

	/**
	 * Only reassigns the cached list; the ListView keeps showing the old rows until
	 * notifyDataSetChanged is called, as onCreateContextMenu does after a refresh.
	 */
	public void synchronizeViewWithData() {
		mAccounts = mAccountsUiCtrl.getAccounts();
	}

	/**
	 * Returns number of accounts.
	 * 
	 * @return number of accounts.
	 */
	@Override
	public int getCount() {
		return mAccounts.size();
	}

	/**
	 * Returns the position itself as the item.
	 * 
	 */
	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the Account; the account for a row is taken from its
		// view tag or from mAccounts instead.
		return position;
	}

	/**
	 * Returns item id.
	 * 
	 * @param position the position of item.
	 * @return item id.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Creates detailed view of account item.
	 * 
	 * @param position the position of item.
	 * @param convertView the view that needs to be converted to full view.
	 * @param parent the parent view.
	 * @return detailed view of item.
	 */
	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is never reused, which is what the
		// ViewHolder lint suppression covers.
		ViewGroup v = (ViewGroup) View.inflate(mMainActivity, R.layout.account_list_item, null);
		Account associatedAccount = mAccounts.get(position);
		// The tag lets onClick recover the account from the checkbox, two view levels below this
		// row root.
		v.setTag(associatedAccount);
		ImageView iv = (ImageView) v.findViewById(R.id.ivAccountEnabled_MoreAccountListItem);
		iv.setImageResource(associatedAccount.getAccountStatus().isEnabled() ? R.drawable.check_box_selected : R.drawable.check_box_unselected);
		// Hardwired accounts get no checkbox, so they cannot be toggled here, and onItemClick
		// ignores them as well.
		iv.setVisibility(associatedAccount.getBool(EAccSetting.Hardwired) ? View.GONE : View.VISIBLE);
		// v was just inflated, so it never equals convertView and the click listener is attached
		// on every call.
		if (v != convertView) {
			iv.setOnClickListener(this);
		}
		TextView tv = (TextView) v.findViewById(R.id.tvAccountNickname_MoreAccountListItem);
		String accName = associatedAccount.getStr(EAccSetting.AccountName);
		// A null or empty account name falls back to a localized placeholder.
		if (TextUtils.isEmpty(accName)) {
			accName = LocalString.getStr(R.string.tEmptyAccountName);
		}
		tv.setText(accName);
		TextView tv2 = (TextView) v.findViewById(R.id.tvAccountNickname_MoreAccountLine2);
		ImageView ivPrimaryAcc = (ImageView) v.findViewById(R.id.ivPrimaryAccount_MoreAccountListItem);
		// The primary marker starts hidden, and only the non-XMPP branch below can show it.
		ivPrimaryAcc.setVisibility(View.INVISIBLE);
		ImageView ivAccountStatus = (ImageView) v.findViewById(R.id.ivAccountStatus_MoreAccountListItem);

		// XMPP accounts use IM-specific icons and never show the primary marker. A status outside
		// the four listed cases leaves the icon and the second line as the layout defines them.
		if (associatedAccount.getType() == EAccountType.Xmpp) {
			switch (associatedAccount.getAccountStatus()) {
			case Registered:
				ivAccountStatus.setImageResource(R.drawable.im_account_status_registred);
				tv2.setVisibility(View.GONE);
				break;
			case TryingToRegister:
				ivAccountStatus.setImageResource(R.drawable.im_account_status_trying_to_register);
				tv2.setVisibility(View.GONE);
				break;
			case RegistrationFailed:
				ivAccountStatus.setImageResource(R.drawable.im_account_status_registration_failed);
				tv2.setVisibility(View.VISIBLE);
				tv2.setText(associatedAccount.getRegistrationErrorMessage());
				break;
			case Disabled:
				ivAccountStatus.setImageResource(R.drawable.im_account_status_disabled);
				{
					// A disabled XMPP account shows its last registration error only when that
					// message is non-empty.
					String errorMsg = associatedAccount.getRegistrationErrorMessage();
					if (errorMsg == null || errorMsg.length() == 0) {
						tv2.setVisibility(View.GONE);
					} else {
						tv2.setVisibility(View.VISIBLE);
						tv2.setText(errorMsg);
					}
				}
				break;
			default:
				break;
			}
		} else {
			// show primary account indicator
			if (mAccountsUiCtrl.isPrimaryAccount(associatedAccount)) {
				ivPrimaryAcc.setVisibility(View.VISIBLE);
			}
			// show status indicator
			EAccountStatus status = associatedAccount.getAccountStatus();
			// Stays 0 for statuses with no mapped icon, such as Deregistered or the default case,
			// so setImageResource(0) leaves the status icon empty.
			int iconResId = 0;
			switch (status) {
			case Registered:
				iconResId = R.drawable.account_status_registred;
				tv2.setVisibility(View.GONE);
				break;

			case TryingToRegister:
				iconResId = R.drawable.account_status_trying_to_register;
				tv2.setVisibility(View.GONE);
				break;

			case RegistrationFailed:
				iconResId = R.drawable.account_status_registration_failed;
				tv2.setVisibility(View.VISIBLE);
				tv2.setText(associatedAccount.getRegistrationErrorMessage());
				break;

			case Disabled:
				iconResId = R.drawable.account_status_disabled;
				String errorMsg = associatedAccount.getRegistrationErrorMessage();
				if (errorMsg == null || errorMsg.length() == 0) {
					tv2.setVisibility(View.GONE);
				} else {
					tv2.setVisibility(View.VISIBLE);
					tv2.setText(errorMsg);
				}
				break;

			// Unregistered reuses the failed icon. The error text is set only when the error code
			// is non-zero; otherwise tv2 keeps its text from the layout. The line is then shown
			// only if it holds text, so code 0 with an empty layout text hides it.
			case Unregistered:
				iconResId = R.drawable.account_status_registration_failed;
				
				if (associatedAccount.getRegistrationErrorCode() != 0) {
					tv2.setText(associatedAccount.getRegistrationErrorMessage());
				}
				
				if (tv2.getText() == null || TextUtils.isEmpty(tv2.getText().toString())) {
					tv2.setVisibility(View.GONE);
				} else {
					tv2.setVisibility(View.VISIBLE);
				}
				break;

			case RegisteredOutboundOnly:
				iconResId = R.drawable.account_status_registred_outgoing;
				tv2.setVisibility(View.GONE);
				break;

			// Only logs; tv2 keeps its layout visibility and the icon id stays 0.
			case Deregistered:
				Log.d(LOG_TAG, "Account status de-registered!");
				break;

			default:
				// no op
				break;

			}
			ivAccountStatus.setImageResource(iconResId);
		}

		// manage push notification status indicator
		ImageView ivAccountPushStatus = (ImageView) v.findViewById(R.id.ivAccountPushStatus_MoreAccountListItem);
		// The push indicator appears only when the push feature is on, the account is not XMPP and
		// a push server URL is configured. The active icon additionally needs the account to be
		// enabled and its own push setting to be on.
		if( mSettingsUiCtrl.getBool(ESetting.FeaturePush) && associatedAccount.getType() != EAccountType.Xmpp && !TextUtils.isEmpty(mSettingsUiCtrl.getStr(ESetting.PushServerUrl))) {
			ivAccountPushStatus.setVisibility(View.VISIBLE);
			if (associatedAccount.isEnabled() && associatedAccount.getBool(EAccSetting.UsePushNotifications)) {
				ivAccountPushStatus.setImageResource(R.drawable.account_status_registred_push);
			} else {
				ivAccountPushStatus.setImageResource(R.drawable.account_status_disabled_push);
			}
		} else {
			ivAccountPushStatus.setVisibility(View.GONE);
		}

		// manage sync status indicator
		IRemoteSyncCtrlActions syncCtrl = Controllers.get().remoteSync;
		ImageView syncStatusIcon = (ImageView) v.findViewById(R.id.account_item_sync_status);
		// The sync indicator appears for non-SIP accounts with remote sync enabled while the
		// feature is on. It has three states: disabled account, enabled and logged in, and enabled
		// but not logged in.
		if (mSettingsUiCtrl.getBool(ESetting.FeatureRemoteSync) && associatedAccount.getType() != EAccountType.Sip && associatedAccount.getBool(EAccSetting.RemoteSyncEnabled)) {
			syncStatusIcon.setVisibility(View.VISIBLE);
			if (associatedAccount.isEnabled()) {
				if (syncCtrl.isLoggedIn()) {
					syncStatusIcon.setImageResource(R.drawable.im_sync_status_registred);
				} else {
					syncStatusIcon.setImageResource(R.drawable.im_sync_status_notregistred);
				}
			} else {
				syncStatusIcon.setImageResource(R.drawable.im_sync_status_disabled);
			}
		} else {
			syncStatusIcon.setVisibility(View.GONE);
		}

		return v;
	}

	/**
	 * States that all list items are enabled.
	 * 
	 * @param position the position of item.
	 * @return always true.
	 */
	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	/**
	 * Handles click of item.
	 * 
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clicks on hardwired rows do nothing.
		if (!mAccounts.get(position).getBool(EAccSetting.Hardwired)) {
			IGuiKey mRootAccountPrefScreenGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("RootAccountPrefScreen");
			// The account is fetched again from the controller by nickname, and that result is
			// used to get its GUI visibility map.
			Map<IGuiKey, EGuiVisibility> accGuiMap = mAccountsUiCtrl.getAccGuiVisibilities(mAccountsUiCtrl.getAccount(mAccounts.get(position)
					.getStr(EAccSetting.Nickname)));
			EGuiVisibility guiVis = accGuiMap.get(mRootAccountPrefScreenGuiKey);
			// The details screen opens when the root preference key is Enabled or missing from the
			// map; any other visibility value blocks the click silently.
			if (guiVis != null) {
				if (guiVis == EGuiVisibility.Enabled) {
					// The account is stored on the shared eEdit constant and the action is handed
					// to the controller before the screen switch.
					EAccountAction.eEdit.setAccount(mAccounts.get(position));
					mAccountsUiCtrl.setAccountAction(EAccountAction.eEdit);
					_showAccountDetailsScreen();
				}
			} else {
				Log.i("MoreTab onItemClick, It's not expected without setting RootAccountPRefScreen which is enabled by default in generic.xml");
				EAccountAction.eEdit.setAccount(mAccounts.get(position));
				mAccountsUiCtrl.setAccountAction(EAccountAction.eEdit);
				_showAccountDetailsScreen();
			}
		}
	}

	/**
	 * Showing AccountDetailsScreen
	 * 
	 */
	private void _showAccountDetailsScreen() {
		mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountDetailsScreen);
	}

	/**
	 * Action performed on clicking checkbox.
	 * 
	 */
	@Override
	public void onClick(View v) {
		// Depends on the layout nesting: the checkbox's grandparent must be the row root that
		// carries the Account tag, otherwise the cast or the tag lookup fails.
		View parentView = (View) v.getParent().getParent();
		Account associatedAccount = (Account) parentView.getTag();
		EAccountStatus eAccountStatus = associatedAccount.getAccountStatus();
		final ImageView iv = (ImageView) v;

		// Any status other than Disabled, including TryingToRegister or RegistrationFailed, counts
		// as enabled, so clicking it disables the account.
		if (eAccountStatus == EAccountStatus.Disabled) {
			// An XMPP account cannot be enabled while the IM presence setting is off; only a toast
			// is shown and the checkbox is left unchanged.
			if(associatedAccount.getType() == EAccountType.Xmpp && !mSettingsUiCtrl.getBool(ESetting.ImPresence)) {
				CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tIMDisabled), Toast.LENGTH_LONG).show();
			} else {
			// The checkbox is ticked at once, and the enable call is posted to the current
			// thread's looper so it runs after this click handler returns.
			iv.setImageResource(R.drawable.check_box_selected);
			new Handler().post( new Runnable() {

				@Override
				public void run(){
					EAccountResult result = mAccountsUiCtrl.enableAccount(associatedAccount);
					// Success, LicenseCheckFailed and CellDataNotEnabled show no dialog.
					// CellDataNotEnabled unticks the box, while the other two leave it ticked. Any
					// other result unticks the box and shows that result's error message.
					if( EnumSet.of( EAccountResult.Success, EAccountResult.LicenseCheckFailed, EAccountResult.CellDataNotEnabled).contains(result) ) {
						if( result == EAccountResult.CellDataNotEnabled ){
							iv.setImageResource(R.drawable.check_box_unselected);
						}
						return;
					}

					iv.setImageResource(R.drawable.check_box_unselected);
					showAlertDialog(result.getErrorMessage());
				}
			});}
		} else {
			// Disabling updates the checkbox before the call and does not check any result.
			iv.setImageResource(R.drawable.check_box_unselected);
			mAccountsUiCtrl.disableAccount(associatedAccount);
		}
	}

	/**
	 * Shows alert dialog.
	 * 
	 * @param baseMessage of alert.
	 */
	private void showAlertDialog(String baseMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
		// The dialog cannot be cancelled by back or an outside touch; the OK button has no
		// listener and only closes it.
		builder.setMessage(baseMessage).setCancelable(false).setNeutralButton(R.string.tOk, null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Creates context menu.
	 * 
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo adaptContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Reads a fresh list from the controller instead of mAccounts, so the position is checked
		// against current data.
		List<Account> accounts = mAccountsUiCtrl.getAccounts();
		// If the pressed position is past the end of the fresh list, the cache is reloaded, the
		// list is redrawn and no menu items are added.
		if (adaptContextMenuInfo.position >= accounts.size()) {
			Log.e(LOG_TAG, "Unexpected case: account list not up to date!");
			synchronizeViewWithData();
			notifyDataSetChanged();
		} else {			
			Account account = accounts.get(adaptContextMenuInfo.position);
			// Set-as-primary is offered only for enabled non-XMPP accounts that are not already
			// primary, and only while changing the default account is not disabled.
			if (account.getType() != EAccountType.Xmpp) {
				if (account.isEnabled() && !mAccountsUiCtrl.isPrimaryAccount(account)
						&& !mSettingsUiCtrl.getBool(ESetting.FeatureDisableChangeDefaultAccount)) {
					menu.add(0, R.id.miSetPrimaryAccount, 0, R.string.tSetAsPrimaryAccount).setOnMenuItemClickListener(this);
				}
			}
			// The RCS item needs a non-XMPP, enabled account with the Generic template, the RCS
			// feature on and IM presence on for that account.
			if (account.getType() != EAccountType.Xmpp && account.isEnabled() && account.getEnum(EAccSetting.TemplateType, EAccTemplateType.class) == EAccTemplateType.Generic && mSettingsUiCtrl.getBool(ESetting.FeatureRCS) && account.getBool(EAccSetting.IsIMPresence)) {
				menu.add(0, R.id.miSetRcsAccount, 0, R.string.tSetAsRcsAccount).setOnMenuItemClickListener(this);
			}
			// provisioned accounts can only be deleted when deleting them is not hidden
			if ( (account.getEnum(EAccSetting.TemplateType, EAccTemplateType.class) != EAccTemplateType.Provisioned) ||  (!mSettingsUiCtrl.getBool(ESetting.FeatureHideDeleteProvAccount))) {
				menu.add(0, R.id.miDeleteAccount, 0, R.string.tDeleteAccount).setOnMenuItemClickListener(this);
			}
		}
	}

	/**
	 * Performs action after clicking menu item
	 * 
	 */
	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
		int itemIndex = adapterContextMenuInfo.position;
		// Indexes a freshly read list with the position from menu creation, without a bounds
		// check, so that position must still be valid.
		List<Account> accounts = mAccountsUiCtrl.getAccounts();
		Account account = accounts.get(itemIndex);
		if (menuItem.getItemId() == R.id.miDeleteAccount) {
			AlertDialog alert = createDeleteAccountDialog(account);
			alert.show();
		} else if (menuItem.getItemId() == R.id.miSetPrimaryAccount) {
			// Repeats the XMPP exclusion already applied when the menu was built.
			if (account.getType() != EAccountType.Xmpp) {
				mAccountsUiCtrl.setPrimaryAccount(account);
			}
		} else {
			// The RCS item has no action here and returns false like an unknown item, which leaves
			// the click unconsumed; only unknown items are logged.
			if (menuItem.getItemId() != R.id.miSetRcsAccount) {
				Log.e(LOG_TAG, "Unexpected context menu item clicked !");
			}
			return false;
		}
		return true;
	}

	/**
	 * Enum associated to strings.
	 * 
	 */
	protected enum EStringIDs {
		E_ARE_YOU_SURE, EMENU_YES, EMENU_NO
	}

	/**
	 * Returns corresponding id to value of EStringIDs
	 * 
	 * @param id id of EStringIDs
	 * @return id of string
	 */
	private int getStringId(EStringIDs id) {
		// Maps each enum constant to a string resource. All three constants are mapped, so the -1
		// default, which is not a valid resource id, is not reached by them.
		int stringId;
		switch (id) {
		case E_ARE_YOU_SURE: {
			stringId = R.string.tAreYouSureDialog;
		}
			break;
		case EMENU_YES: {
			stringId = R.string.tYes;
		}
			break;
		case EMENU_NO: {
			stringId = R.string.tNo;
		}
			break;
		default:
			stringId = -1;
			break;
		}

		return stringId;
	}

	/**
	 * Creates an alert dialog for account deletion.
	 * 
	 * @param acctId account.
	 * @return yes / no dialog.
	 */
	private AlertDialog createDeleteAccountDialog(final Account acctId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
		// The message and button labels are resolved to text through getStringId before the dialog
		// is built.
		builder.setMessage(mMainActivity.getString(getStringId(EStringIDs.E_ARE_YOU_SURE))).setCancelable(false)
				.setPositiveButton(mMainActivity.getString(getStringId(EStringIDs.EMENU_YES)), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Removal runs only on Yes; CallInProgress is the only result that gives
						// the user feedback, and other failures pass silently.
						EAccountResult result = mAccountsUiCtrl.removeAccount(acctId);

						if (result == EAccountResult.CallInProgress) {
							CustomToast.makeCustText(mMainActivity, R.string.tCantDeleteAccCallInProgress, Toast.LENGTH_LONG).show();
						}
					}
				}).setNegativeButton(mMainActivity.getString(getStringId(EStringIDs.EMENU_NO)), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// No only closes the dialog and leaves the account untouched.
						dialog.cancel();
					}
				});

		return builder.create();
	}

}
