/*
 * Keeps a list of the premium features that settings mark as available, each flagged as bought or
 * not, and starts purchases through the billing controller. refreshItemList rebuilds the list in
 * enum order and fires ITEM_LIST_CHANGED; the view reads the list through a data provider that
 * uses the shared field directly. start needs onCreate to have created the list, and pairs with
 * stop, which detaches the billing observer that rebuilds the list on any purchase state change.
 * Feedback that needs no list change goes out as SHOW_NOTIFICATION events carrying a localized
 * message.
 */
package com.lanvino.voip.ui.v2.settings.premium;

import android.app.Activity;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter for premium features screen
 *
 */
public class PremiumFeaturesPresenter extends AbstractPresenter {

	// all items which Premium Features screen can contain
	public enum EPremiumFeaturesItem {
		/**
		 * Each constant pairs a display string with a row icon; declaration order sets the order
		 * of the rows.
		 */
		G729(R.string.tG729codec, R.drawable.premium_features_codec), 
		AMRWB(R.string.tAMRWBcodec, R.drawable.premium_features_codec), 
		IMPS(R.string.tIMPS, R.drawable.premium_features_imps), 
		BW(R.string.tBWFeature, R.drawable.more_premium_features), 
		Video(R.string.tVideoFeature, R.drawable.premium_features_video);

		private int mNameResId;
		private int mIconResId;

		EPremiumFeaturesItem(int nameResId, int iconResId) {
			mNameResId = nameResId;
			mIconResId = iconResId;
		}
		
		public int getNameResId() {
			return mNameResId;
		}
		
		public int getIconResId() {
			return mIconResId;
		}
	}

	// events fired by this presenter
	public enum Events implements IPresenterEventTypeEnum {
		ITEM_LIST_CHANGED, SHOW_NOTIFICATION; 

		@Override
    	public IPresenterEventTypeEnum getType() {
    		return this;
    	}
    }

	private List<IconizedListItem> mItemList;
	
	private ISimpleDataProvider<IconizedListItem> mItemDataProvider = new ISimpleDataProvider<IconizedListItem>() {

		@Override
		public int getItemsCount() {
			// Reports zero before onCreate has created the list.
			return mItemList != null ? mItemList.size() : 0;
		}

		@Override
		public IconizedListItem getItemAt(int position) {
			return mItemList.get(position);
		}

		@Override
		public void clean() {
			mItemList.clear();
		}
	};
	
    private IBillingCtrlObserver mBillingCtrlObserver = new IBillingCtrlObserver() {
		
    	@Override
		public void onBillingNotificationPending() {}
    	
		@Override
		public void onItemPurchasedStateChange(EBillingItem eItem,
				boolean bPurchased) {
	    	// A change to any item triggers a full rebuild rather than an update of one row.
	    	refreshItemList();
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mItemList = new ArrayList<>();
	}

	/**
	 * Refreshes before attaching so the view has a list at once, then stays current through
	 * billing notifications until stop.
	 */
	public void start() {
		refreshItemList();
		Observables.get().billing.attachObserver(mBillingCtrlObserver);
	}
	
	public void stop() {
		Observables.get().billing.detachObserver(mBillingCtrlObserver);
	}

	public ISimpleDataProvider<IconizedListItem> getPremiumFeaturesItemListDataProvider() {
		return mItemDataProvider;
	}

	/**
	 * Refresh item data
	 */
	private void refreshItemList() {
		mItemList.clear();

		for (EPremiumFeaturesItem item : EPremiumFeaturesItem.values()) {
			if (isAvailableForPurchase(item)) {
				String name = getString(item.getNameResId());
				// Zero means no check icon, so only bought features show the selected mark.
				int checkIconResId = isPurchased(item) ? R.drawable.check_selected : 0;

				// The enum constant is stored as the row id, which the screen casts back when a
				// row is tapped.
				mItemList.add(new IconizedListItem(item, name, item.getIconResId(), null, checkIconResId));
			}
		}

		firePresenterEvent(Events.ITEM_LIST_CHANGED);
	}
	
	/**
	 * Handle Premium Feature item selection
	 */
	public void purchase(EPremiumFeaturesItem item, Activity abstractActivity) {
		
		// A feature already owned is never sent to billing; a notification is fired instead.
		if (isPurchased(item)) {
			// just notify that selected feature was already purchased
			firePresenterEvent(Events.SHOW_NOTIFICATION, getString(R.string.tPremiumFeatureAlreadyPurchased));
			return;
		} 
		
		// start billing api process
		if(Controllers.get().billing.isBillingSupported()){
			// Each constant maps to its own billing item; default is reached only by a constant
			// added without a case here.
			switch (item) {
			case BW:
				Controllers.get().billing.purchase(EBillingItem.BroadWorksFeature, abstractActivity);
				break;
			case G729:
				Controllers.get().billing.purchase(EBillingItem.G729Codec, abstractActivity);
				break;
			case IMPS:
				Controllers.get().billing.purchase(EBillingItem.IMPSFeature, abstractActivity);
				break;
			case Video:
				Controllers.get().billing.purchase(EBillingItem.VideoFeature, abstractActivity);
				break;
			case AMRWB:
				Controllers.get().billing.purchase(EBillingItem.AMRWBCodec, abstractActivity);
				break;
			default:
				break;
			}
		} else {
			firePresenterEvent(Events.SHOW_NOTIFICATION, getString(R.string.tInAppBillingNotSupported));
		}
	}

	public boolean isAvailableForPurchase(EPremiumFeaturesItem item) {
		switch (item) {
		case BW:
			return Controllers.get().settings.getBool(ESetting.FeatureBroadWorks);
		case G729:
			return Controllers.get().settings.getBool(ESetting.FeatureG729);
		case IMPS:
			return Controllers.get().settings.getBool(ESetting.FeatureImps);
		case Video:
			return Controllers.get().settings.getBool(ESetting.FeatureVideo);
		case AMRWB:
			return Controllers.get().settings.getBool(ESetting.FeatureAmrwb);
		default:
			return false;
		}
	}

	/**
	 * BW ownership comes from the billing controller, while the other features are checked through
	 * the settings controller's app feature check.
	 */
	public boolean isPurchased(EPremiumFeaturesItem item) {
		switch (item) {
		case BW:
			return Controllers.get().billing.isPurchased(EBillingItem.BroadWorksFeature);
		case G729:
			return Controllers.get().settings.checkAppFeature(ESetting.FeatureG729);
		case IMPS:
			return Controllers.get().settings.checkAppFeature(ESetting.FeatureImps);
		case Video:
			return Controllers.get().settings.checkAppFeature(ESetting.FeatureVideo);
		case AMRWB:
			return Controllers.get().settings.checkAppFeature(ESetting.FeatureAmrwb);
		default:
			return false;
		}
	}

}
