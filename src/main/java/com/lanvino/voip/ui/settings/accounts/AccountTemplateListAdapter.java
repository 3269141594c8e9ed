/*
 * Builds the list of account templates offered when a new account is added, and starts account
 * creation from a tapped row. synchronizeViewWithData filters the settings controller's Generic,
 * Branded and Itsp templates by feature flags and sorts them. It then puts the generic ones first
 * or last, adds section-header rows, and adds a loading row while ITSP data is pending; getView
 * draws these three row kinds. The adapter observes settings, so an ITSP result rebuilds the list.
 * onItemClick checks per-type account limits and, for XMPP, licence, purchase and presence
 * settings before it hands the template to the accounts controller and opens the details screen.
 */
package com.lanvino.voip.ui.settings.accounts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.itsp.EItspResult;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.accounts.EAccountAction;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.IAccountTemplatesUiObserver;
import com.lanvino.voip.uicontroller.settings.IItspUiObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AccountTemplateListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, IAccountTemplatesUiObserver, IItspUiObserver{
	private static String LOG_TAG = AccountTemplateListAdapter.class.getSimpleName();
	
	private MainActivity mMainActivity;
	private Context mContext;
	private ISettingsUiCtrlActions mSettingsCtrl;
	private IAccountsUiCtrlActions mAccountsCtrl;
	private ArrayList<AccTemplate> mItems = new ArrayList<AccTemplate>();
	/**
	 * Placeholder row shown while ITSP templates load. getAccountType and onItemClick recognise it
	 * by reference, not by content.
	 */
	private AccTemplate mLoadingProgressItem;
	/**
	 * Read once in the constructor, so later changes to these limits are not seen by this adapter.
	 */
	private int mMaxSipAccounts; 
	private int mMaxXmppAccounts;
	
	/**
	 * The ordinals are used as view types, so getViewTypeCount must match the number of constants.
	 */
	private enum EItemType{ACCOUNT_TEMPLATE, SECTION_HEADER, LOADING_ITEM};
	/**
	 * View holder kept in the row view's tag so recycled rows skip findViewById; loading rows
	 * leave both fields null.
	 */
	private static class ItemWrapper{
		public ImageView icon;
		public TextView title;
	}
	
	public AccountTemplateListAdapter(MainActivity mainActivity) {
		mMainActivity = mainActivity;
		mContext = mainActivity;
		mSettingsCtrl = mainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		mAccountsCtrl = mainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
		mLoadingProgressItem = new AccTemplate(null);
		mLoadingProgressItem.setName(LocalString.getStr(R.string.tProgressDialogMessage));
		mMaxSipAccounts = mSettingsCtrl.getInt(ESetting.MaxSipAccounts);
		mMaxXmppAccounts = mSettingsCtrl.getInt(ESetting.MaxXmppAccounts);
		// Registered before the refresh is scheduled, so the resulting onItspResult reaches this
		// adapter.
		mSettingsCtrl.attachObserver(this);
		mSettingsCtrl.scheduleItspRefresh();
	}
	
	/**
	 * Rebuilds mItems from scratch on every call: it filters, sorts, places the generic templates,
	 * inserts headers and optionally appends the loading row.
	 */
	public void synchronizeViewWithData() {
		synchronized (this) {
			mItems.clear();
			List<AccTemplate> accList = mSettingsCtrl.getAccountTemplates(EAccTemplateType.Generic,
					 																	  	EAccTemplateType.Branded,
					 																	  	EAccTemplateType.Itsp);
			List<AccTemplate> genericAccs = new ArrayList<AccTemplate>();
			
			for(int i=0; i< accList.size(); i++){
				AccTemplate accTemplate = accList.get(i);
				boolean isFeatureImps = mSettingsCtrl.getBool(ESetting.FeatureImps);
				boolean isFeatureHideXmpp = mSettingsCtrl.getBool(ESetting.FeatureHideXmppAcc);
				
				// Non-generic XMPP templates need IMPS on and XMPP not hidden; other non-generic
				// templates are dropped when provisioning login options are on. Generic ones go to
				// a separate list so they can be placed as a block.
				if (accTemplate.getTemplateType() != EAccTemplateType.Generic) {
					if(accTemplate.getAccountType() == EAccountType.Xmpp){
						if(isFeatureImps && !isFeatureHideXmpp)
							mItems.add(accTemplate);
					}else if (!mSettingsCtrl.getBool(ESetting.FeatureProvisioningLoginOptions)){
						mItems.add(accTemplate);
					}
				}else{
					if(accTemplate.getAccountType() == EAccountType.Xmpp){
						if(isFeatureImps && !isFeatureHideXmpp)
							genericAccs.add(accTemplate);
					}else
						genericAccs.add(accTemplate);
				}
			}
			
			// sort
			Collections.sort(mItems, new AccountTemplateComparator());
			// Collections.sort is stable, so templates of the same type keep the order the
			// controller returned.
			Collections.sort(genericAccs, new AccountTemplateComparator());
			
			// add generic templates at the end or at the start of the list, unless hidden
			if (!mSettingsCtrl.getBool(ESetting.FeatureHideGenericAcc)) {
				if (mSettingsCtrl.getBool(ESetting.FeatureShowGenericAccLast)) {
					for (int i = 0; i < genericAccs.size(); i++) {
						mItems.add(genericAccs.get(i));
					}
				} else {
					// Walking backwards while inserting at 0 keeps the sorted order: for [G1, G2],
					// G2 goes in at 0, then G1 at 0, giving [G1, G2, ...].
					for (int i = genericAccs.size() - 1; i >= 0; i--) {
						mItems.add(0, genericAccs.get(i));
					}
				}
			}

			// find position of 1st generic & 1st ITSP acc template:
			int firstItspTemplate = -1;
			int firstGenericTemplate = -1;
			for (int i = 0; i < mItems.size(); i++) {
				AccTemplate temp = mItems.get(i);

				if (temp.getTemplateType() == EAccTemplateType.Generic) {
					// The generic XMPP "Presence and IM" template is skipped here, so the
					// no-template header goes before the next generic template rather than before
					// it.
					if (temp.getAccountType() == EAccountType.Xmpp
							&& temp.getName().equalsIgnoreCase(
									"Presence and IM")) {
						Log.d(LOG_TAG,
								"Account Template is XMPP - Presence and IM");
						continue;
					}
					if (firstGenericTemplate == -1) {
						firstGenericTemplate = i;
					}
				} else if (temp.getTemplateType() == EAccTemplateType.Itsp) {
					if (firstItspTemplate == -1) {
						firstItspTemplate = i;
					}
				}
				// Stops scanning once both positions are known.
				if (firstItspTemplate != -1 && firstGenericTemplate != -1)
					break;
			}
			
			
			AccTemplate sectionHeaderSip = new AccTemplate(LocalString
				.getStr(R.string.tAccountTemplatesSectionHeaderSipTemplate),
				false);
			AccTemplate sectionHeaderNoTemplate = new AccTemplate(
					LocalString.getStr(R.string.tAccountTemplatesSectionHeaderNoTemplate),
					false);
			
			// The header at the later index is inserted first so the earlier index is still valid.
			// Example with generics last, [Itsp A, Itsp B, Generic G]: the no-template header goes
			// in at 2, then the SIP header at 0, giving [H1, A, B, H2, G].
			if (mSettingsCtrl.getBool(ESetting.FeatureShowGenericAccLast)) {
				if (firstGenericTemplate != -1) {
					mItems.add(firstGenericTemplate, sectionHeaderNoTemplate);
				}
				if (firstItspTemplate != -1) {
					mItems.add(firstItspTemplate, sectionHeaderSip);
				}
			} else {
				if (firstItspTemplate != -1) {
					mItems.add(firstItspTemplate, sectionHeaderSip);
				}
				if (firstGenericTemplate != -1) {
					mItems.add(firstGenericTemplate, sectionHeaderNoTemplate);
				}
			}

			// append loading progress item:
			if ( mSettingsCtrl.getBool( ESetting.FeatureItsp ) && !mSettingsCtrl.isItspRefreshed() )
			{
				// Kept as the last row; the refreshItsp result returns through onItspResult, which
				// rebuilds the list.
				mItems.add( mLoadingProgressItem );
				mSettingsCtrl.refreshItsp();
			}
		}
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids change whenever a rebuild inserts headers or the
		// loading row.
		return position;
	}

	private EItemType getAccountType(AccTemplate accountTemplate){
		// The header test comes first; the loading row is matched by identity only.
		return accountTemplate.isSectionHeader() ? EItemType.SECTION_HEADER : 
			accountTemplate == mLoadingProgressItem ? EItemType.LOADING_ITEM : EItemType.ACCOUNT_TEMPLATE;
	}
	
	@Override
	public int getItemViewType(int position) {
		AccTemplate accTemplate = mItems.get(position);
		return getAccountType(accTemplate).ordinal();
	}

	@Override
	public int getViewTypeCount() {
		return EItemType.values().length;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AccTemplate accTempl = mItems.get(position);
		EItemType eItemType = getAccountType(accTempl);
		ItemWrapper itemWrapper;

		// A new view is inflated only when nothing can be recycled. Separate view types ensure a
		// recycled view always has the layout of its row kind.
		if ( convertView == null )
		{
			itemWrapper = new ItemWrapper();
			
			switch ( eItemType ){
			case ACCOUNT_TEMPLATE:
				convertView = mMainActivity.getLayoutInflater().inflate(R.layout.acc_teml_list_item_account, null);
				itemWrapper.icon = (ImageView)convertView.findViewById(R.id.accTemplListItemAccount_iv);
				itemWrapper.title = (TextView)convertView.findViewById(R.id.accTemplListItemAccount_tv);
				break;
			case SECTION_HEADER:
				convertView = mMainActivity.getLayoutInflater().inflate(R.layout.acc_teml_list_item_sect_header, null);
				itemWrapper.title = (TextView)convertView.findViewById(R.id.AccountTemplates_SectionHeader);
				break;
			case LOADING_ITEM:
				convertView = mMainActivity.getLayoutInflater().inflate(R.layout.acc_teml_list_item_progress, null);
				break;
			default:
				throw new RuntimeException("unexpected item type #1");
			}
			
			// Fonts are applied only at inflation; recycled views keep them.
			Utils.applyFontsToAllChildViews((ViewGroup) convertView, true);
			convertView.setTag(itemWrapper);
		}else
			itemWrapper = (ItemWrapper) convertView.getTag();
		
		switch( eItemType ){
		case ACCOUNT_TEMPLATE:
			String accName = accTempl.getName();
			// Generic templates that carry a TemplateType setting show a localised generic SIP or
			// XMPP name instead of their stored name.
			if (accTempl.containsSetting(EAccSetting.TemplateType)
					&& accTempl.getTemplateType() == EAccTemplateType.Generic) {
				if(accTempl.getAccountType() == EAccountType.Sip)
					accName = LocalString.getStr(R.string.tGenericSipAccTemplateName);
				else if(accTempl.getAccountType() == EAccountType.Xmpp)
					accName = LocalString.getStr(R.string.tGenericXmppAccTemplateName);
			}
			itemWrapper.title.setText(accName);
			itemWrapper.icon.setImageDrawable(accTempl.getIcon());
			break;
		case SECTION_HEADER:
			itemWrapper.title.setText(accTempl.getSectionHeader());
			break;
		case LOADING_ITEM:
			break;
		default:
			throw new RuntimeException("unexpected item type #2");
		}
		
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AccTemplate selectedAccountTemplate = mItems.get(position);
		if(selectedAccountTemplate == null){
			Log.e(LOG_TAG, "not expected: selectedAccountTemplate==null");
			return;
		}
		// Header and loading rows ignore taps.
		if(selectedAccountTemplate.isSectionHeader() || selectedAccountTemplate == mLoadingProgressItem)
			return;
		
		ArrayList<Account> accList = (ArrayList<Account>) mAccountsCtrl.getAccounts();
		int sipAccs = 0;
		int xmppAccs = 0;
		// The limit is checked while counting. Once the count of existing accounts of the selected
		// type reaches its maximum, a toast is shown and the tap is rejected. Example: maximum 3
		// SIP, the third SIP account gives sipAccs=3 >= 3, so it is blocked. The check only runs
		// when at least one account of that type exists.
		for(Account a: accList){
			if(a.getType() == EAccountType.Sip){
				sipAccs++;
				if(sipAccs >= mMaxSipAccounts && selectedAccountTemplate.getAccountType() == EAccountType.Sip){
					CustomToast.makeCustText(mMainActivity, 
							String.format(LocalString.getStr(R.string.tNotPossibleToAddSipAccount), mMaxSipAccounts), 
							Toast.LENGTH_LONG).show();
					return;
				}
			}else if(a.getType() == EAccountType.Xmpp){
				xmppAccs++;
				if(xmppAccs >= mMaxXmppAccounts && selectedAccountTemplate.getAccountType() == EAccountType.Xmpp){
					CustomToast.makeCustText(mMainActivity, 
							String.format(LocalString.getStr(R.string.tNotPossibleToAddXmppAccount), mMaxXmppAccounts), 
							Toast.LENGTH_LONG).show();
					return;
				}
			}
		}
		
		
		IBillingUiCtrlActions inAppBillinigUICtrl = mMainActivity.getUIController().getBillingUICBase().getUICtrlEvents();
		// For XMPP on a non-trial licence, IMPS must be on, then auto-buy or a purchased IMPS item
		// is required, then IM presence must be on. On trial the purchase check is skipped. With
		// IMPS off, the tap does nothing.
		if(selectedAccountTemplate.getAccountType() == EAccountType.Xmpp){
			if(LicenseUtil.getAppBaseLicenseType() != EBaseLicenseType.eTrial ){
				if(mSettingsCtrl.getBool(ESetting.FeatureImps)){
					if (!mSettingsCtrl.getBool(ESetting.FeatureAutoBuyImps) && !inAppBillinigUICtrl.isPurchased(EBillingItem.IMPSFeature)) {
						CustomToast.makeCustText(mContext, LocalString.getStr(R.string.tXmppPremiumFeatureAlert),Toast.LENGTH_LONG).show();
						return;
					}
					if(!mSettingsCtrl.getBool(ESetting.ImPresence)){
						CustomToast.makeCustText(mContext, LocalString.getStr(R.string.tXmppEnableIMPSAlert),Toast.LENGTH_LONG).show();
						return;
					}
					
					createNewAccount(selectedAccountTemplate);
				}
			}else{
		    	if(LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial){
		    		if(mSettingsCtrl.getBool(ESetting.FeatureImps) ){
		    			if(!mSettingsCtrl.getBool(ESetting.ImPresence)){
							CustomToast.makeCustText(mContext, LocalString.getStr(R.string.tXmppEnableIMPSAlert),Toast.LENGTH_LONG).show();
							return;
		    			}
		    			createNewAccount(selectedAccountTemplate);
		    		}
		    	}		    				 
			}
		}else{
			createNewAccount(selectedAccountTemplate);
		}
		
	}
	
	private void createNewAccount(AccTemplate selectedAccountTemplate){
		// The template is stored on the shared eCreateNew enum constant and stays there until the
		// next call sets it again.
		EAccountAction.eCreateNew.setAccTemplate(selectedAccountTemplate);
		mAccountsCtrl.setAccountAction(EAccountAction.eCreateNew);
		_showAccountDetailsScreen();
	}
	
	private void _showAccountDetailsScreen(){
		mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, 
										EScreen.AccountDetailsScreen,
										false);
	}
	
	/**
	 * Orders only by the declaration order of the template-type enum; names and other fields are
	 * ignored.
	 */
	public class AccountTemplateComparator implements Comparator<AccTemplate>{

		@Override
		public int compare(AccTemplate at1, AccTemplate at2) {
			return at1.getTemplateType().compareTo(at2.getTemplateType());
		}
		
	}

	@Override
	public void onItspResult(EItspResult result) {
		// A failure only adds a toast; the list is still rebuilt, which re-checks whether the
		// loading row is needed.
		if(result == EItspResult.Failure)
			CustomToast.makeCustText(mMainActivity, R.string.tItspError, Toast.LENGTH_SHORT).show();
		
		synchronizeViewWithData();
		notifyDataSetChanged();
	}

	@Override
	public void onAccTemplateAdded(AccTemplate accTemplate) {
			//not currently used
	}

	@Override
	public void onAccTemplateRemoved(AccTemplate accTemplate) {
			//not currently used
	}

	@Override
	public void onAccTemplateChanged(AccTemplate accTemplate) {
		// Redraws the current rows without rebuilding mItems.
		notifyDataSetChanged();
	}
	
}
