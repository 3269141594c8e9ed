/*
 * Keeps the list of purchased billing items, and the feature settings that depend on it, in step
 * with a billing implementation chosen from the build's billing type. onStartCtrl loads state from
 * the settings controller and creates the implementation. onReadyCtrl then calls create on it with
 * this object as listener, and onDestroyCtrl destroys it, so start must run before either. The
 * implementation reports back through the listener callbacks: a purchase-state change updates a
 * comma-separated settings string, switches feature settings and notifies observers. Notifications
 * are queued unless their type is suppressed, and observers are told to pull them with
 * getPendingNotification.
 */
package com.lanvino.common.controller.billing;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.billing.google3.GoogleBilling3Impl;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

/**
 * Performs in-app billing, manages purchased item list and provides item purchased state.
 */
public class BillingCtrl extends RCtrlBase<IBillingCtrlObserver, IBillingCtrlActions> implements
		IBillingCtrlActions, IBillingImplListener {
	
	private static final String TAG = "BillingCtrl";
	private ISettingsCtrlActions mSettingsCtrl;
	private Context mServiceContext;
    /**
     * In-memory copy of the purchased items, saved to settings as enum names joined by commas.
     */
    private ArrayList<EBillingItem> mPurchasedItems = new ArrayList<EBillingItem>();
    private IBillingImpl mBillingImpl;
    /**
     * Null means support is not yet known; it is set false at start for the None billing type, and
     * otherwise by onBillingSupportedResult.
     */
    private Boolean mIsBillingSupported = null;
    /**
     * First-in, first-out queue drained one entry at a time by getPendingNotification.
     */
    private ArrayList<BillingNotification> mPendingNotifications = new ArrayList<BillingNotification>();
    /**
     * Per-type suppression flags saved in settings; a type with no entry counts as not suppressed.
     */
    private Map<BillingNotification.EBillingNotificationType, Boolean> mSuppressedNotifications;
	
	@Override
	public void onStartCtrl(IController aController, Context serviceContext) {
		// The settings controller is assigned before the two loaders run, since both read from it.
		mSettingsCtrl = aController.getSettingsCtrl().getEvents();
		mServiceContext = serviceContext;
		loadPurchasedItems();
		loadSuppressedNotifications();
		
		// create billing implementation
		mBillingImpl = createBillingImpl();
		// Only the None type fixes support here; other types leave it null until the
		// implementation reports.
		if(BillingUtils.getBillingType() == EBillingType.None) {
			mIsBillingSupported = false;
		}
	}
	
	@Override
	public void onReadyCtrl() {
		mBillingImpl.create(mServiceContext, mSettingsCtrl, this);
	}
	
	@Override
	public void onDestroyCtrl() {
		mBillingImpl.destroy();
	}
	
	private void loadPurchasedItems() {
		// Clearing first makes a reload replace the list rather than add to it.
		mPurchasedItems.clear();
		if( mSettingsCtrl == null ) {
			Log.e(TAG, "loadPurchasedItems - Settings not initialized.");
		} else {
			String itemsStr = mSettingsCtrl.getStr(ESetting.BillingPurchasedItems);
			Log.d(TAG, "loadPurchasedItems: " + itemsStr);
			// The literal "_null_" is treated like a missing value, so no items are loaded.
			if( itemsStr != null && !itemsStr.equals("_null_") ) {
				// For example, "G729Codec,,VideoFeature" yields two items, because the empty piece
				// is skipped.
				String[] items = itemsStr.split(",");
				for( int i = 0; i < items.length; i++ ) {
					if( !TextUtils.isEmpty(items[i]) ) {
					    EBillingItem item = null;
					    try {
					        // valueOf throws on an unknown name, so item stays null; that name is
					        // logged and dropped, and the rest still load.
					        item = EBillingItem.valueOf(items[i]);
					    } catch (IllegalArgumentException e) {
					        // unknown item name, reported below
					    }
						if( item == null ) {
							Log.e(TAG, "loadPurchasedItems - Invalid item: " + items[i]);
						} else {
						    mPurchasedItems.add(item);
						}
					}
				}
			}
		}
	}
	
	private void savePurchasedItems() {
		if( mSettingsCtrl == null ) {
			Log.d(TAG, "savePurchasedItems - Settings not initialized.");
		} else {
			// A two-item list saves as "G729Codec,VideoFeature". An empty list saves "", which
			// splits to one empty piece and loads back as no items.
			String itemsStr = "";
			for( int i = 0; i < mPurchasedItems.size(); i++ ) {
				if( i > 0 ) {
					itemsStr += ",";
				}
				itemsStr += mPurchasedItems.get(i).name();
			}
			Log.d(TAG, "savePurchasedItems: " + itemsStr);
			mSettingsCtrl.set(ESetting.BillingPurchasedItems, itemsStr);
		}
	}
	
	private void addPurchadedItem(EBillingItem item) {
		Log.d(TAG, "addPurchadedItem: " + item);
		// The contains check keeps entries unique and skips a settings write when nothing changes.
		if( !mPurchasedItems.contains(item) ) {
			mPurchasedItems.add(item);
			savePurchasedItems();
		}
	}

	private void removePurchasedItem(EBillingItem item) {
		Log.d(TAG, "removePurchasedItem: " + item);
		// Removal and saving happen only when the item is present.
		if( mPurchasedItems.contains(item) ) {
			mPurchasedItems.remove(item);
			savePurchasedItems();
		}
	}
	
	private void loadSuppressedNotifications() {
		// A null map from settings is replaced by an empty EnumMap, so later get and put calls
		// have a map to use.
		mSuppressedNotifications = mSettingsCtrl.getMap(ESetting.BillingSuppressedNotifications, BillingNotification.EBillingNotificationType.class, Boolean.class);
		if( mSuppressedNotifications == null ) {
			mSuppressedNotifications = new EnumMap<BillingNotification.EBillingNotificationType, Boolean>(BillingNotification.EBillingNotificationType.class);
		}
	}
	
	private void saveSuppressedNotifications() {
		mSettingsCtrl.set(ESetting.BillingSuppressedNotifications, mSuppressedNotifications);
	}
	
    /**
     * Gets billing implementation
     * @return IBillingImpl object
     */
	public IBillingImpl getBillingImpl() { 
		return mBillingImpl; 
	}
	
	@Override
	public boolean isPurchased(EBillingItem item) {
		// An item whose auto-buy setting is on counts as purchased, whatever the list holds.
		if( item.getAutoBuySetting() != null
			&& mSettingsCtrl.getBool(item.getAutoBuySetting())) {
			return true;
		} else {
		    return mPurchasedItems.contains(item);
		}
	}

	@Override
	public void purchase(EBillingItem item, Context activityContext) {
		mBillingImpl.purchase(item, activityContext);
	}
	
	@Override
	public Boolean isBillingSupported() {
		// When support is known to be false, each call queues a not-supported notification for
		// Google or Amazon builds unless that type is suppressed. A null return means support is
		// not yet known, so callers must handle null.
		if(BillingUtils.getBillingType() == EBillingType.None) {
			return false;
		}
		if(mIsBillingSupported != null && !mIsBillingSupported) {
			if(BillingUtils.getBillingType() == EBillingType.Google) {
				sendNotification(new BillingNotification(
						BillingNotification.EBillingNotificationType.GoogleBillingNotSupported
						, -1, null));
			}
			else if(BillingUtils.getBillingType() == EBillingType.Amazon) {
				sendNotification(new BillingNotification(
						BillingNotification.EBillingNotificationType.AmazonBillingNotSupported
						, -1, null));
			}
		}
		return mIsBillingSupported;
	}
	
	private void sendNotification(BillingNotification notification) {
		// Notifications of a suppressed type are dropped, not queued.
		Boolean suppressed = mSuppressedNotifications.get(notification.getNotificationType());
		if (suppressed == null || !suppressed) {
			mPendingNotifications.add(notification);
			// Observers are told once for each queued notification.
			fireOnBillingNotificationPending();
		}
	}

	@Override
	public BillingNotification getPendingNotification() {
		// Returns the oldest notification and removes it, or returns null when the queue is empty.
		if (mPendingNotifications.size() > 0) {
			BillingNotification notification = mPendingNotifications.get(0);
			mPendingNotifications.remove(0);
			return notification;
		}
		return null;
	}
	
	@Override
	public void supressNotifications(BillingNotification.EBillingNotificationType notificationType, boolean suppress) {
		// Saved at once, so the flag survives the reload at the next start.
		mSuppressedNotifications.put(notificationType, suppress);
		saveSuppressedNotifications();
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return mBillingImpl.handleActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Called by the billing implementation when the purchased state of an item is reported.
	 * 
	 * Observer will be notified if per-item state is changed.
	 */
	@Override
	public void onItemPurchasedStateChange(EBillingItem item, boolean purchased) {
		// Forcing true for an item with auto-buy on means a "not purchased" report never removes
		// it, because isPurchased is already true.
		if( item.getAutoBuySetting() != null 
			&& mSettingsCtrl.getBool(item.getAutoBuySetting())) {
			purchased = true;
		}
		// isPurchased already counts auto-buy. For example, an item in the list that is reported
		// false gives stateChanged true and is removed.
		boolean stateChanged = purchased != isPurchased(item);
		if( stateChanged ) {
			// The list and saved settings are updated before the feature's settings are written and
			// observers are notified, so both see the new isPurchased result.
			if( purchased ) {
				addPurchadedItem(item);
			} else {
				removePurchasedItem(item);
			}
			// Each feature item switches its related settings in one transaction; any other item
			// only changes the list.
			if( item == EBillingItem.G729Codec ) {
				SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
				transaction.set(ESetting.G729Cell, purchased);
				transaction.set(ESetting.G729Wifi, purchased);
				transaction.commitUpdates();
				Log.d(TAG, "onBillingItemPurchasedStateChange - G729 codec settings updated. Purchased: " + purchased);
			} else if( item == EBillingItem.IMPSFeature ) {
				SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
				transaction.set(ESetting.ImPresence, purchased);
				transaction.set(ESetting.Sms, purchased);
				transaction.commitUpdates();
				Log.d(TAG, "onBillingItemPurchasedStateChange - IMPS settings updated. Purchased: " + purchased);
			} else if( item == EBillingItem.VideoFeature ) {
				SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
				transaction.set(ESetting.H264, purchased);
				transaction.set(ESetting.VP8, purchased);
				transaction.set(ESetting.VideoEnabled, purchased);
				transaction.commitUpdates();
				Log.d(TAG, "onBillingItemPurchasedStateChange - video codec settings updated. Purchased: " + purchased);
			} else if (item == EBillingItem.AMRWBCodec) {
				SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
				transaction.set(ESetting.AMRWBCell, purchased);
				transaction.set(ESetting.AMRWBWifi, purchased);
				transaction.commitUpdates();
				Log.d(TAG, "onBillingItemPurchasedStateChange - AMR-WB codec settings updated. Purchased: " + purchased);
			}
			// Observers are notified after the settings transaction has been committed.
			fireOnBillingItemPurchasedStateChange(item, purchased);
		}
	}
	
	@Override
	public void onResetAllItemsPurchasedState() {
		EBillingItem[] billingItems = EBillingItem.values();
		// Remove all items in the internal array
		for( EBillingItem item : billingItems ) {
			if( mPurchasedItems.contains(item) ) {
				// Each listed item is reported as not purchased, so its feature settings are
				// turned off and observers are notified. Items with auto-buy on stay in the list.
				onItemPurchasedStateChange(item, false);
			}
		}
		// This final save writes the list even when no item was removed.
		savePurchasedItems();
	}
	
	@Override
	public void onBillingSupportedResult(boolean supported) {
		// Only stores the result for isBillingSupported; no notification is sent from here.
		mIsBillingSupported = supported;
		Log.d(TAG, "onBillingSupportedResult(supported = " + supported);
	}
	
	@Override
	public void onBillingNotification(BillingNotification notification) {
		// Goes through the same suppression filter and queue as locally raised notifications.
		sendNotification(notification);
	}
	
	@Override
	public IBillingCtrlActions getEvents() {
		return this;
	}
	
	/**
	 * Hands the callback to the base class's notifyObserver; the item and flag are captured as
	 * final values.
	 */
	void fireOnBillingItemPurchasedStateChange(final EBillingItem item, final boolean purchased) {
		notifyObserver(new INotificationAction<IBillingCtrlObserver>() {
			@Override
			public void execute(IBillingCtrlObserver a_observer) {
				a_observer.onItemPurchasedStateChange(item, purchased);
			}
		});
	}
	
	void fireOnBillingNotificationPending() {
		notifyObserver(new INotificationAction<IBillingCtrlObserver>() {
			@Override
			public void execute(IBillingCtrlObserver a_observer) {
				a_observer.onBillingNotificationPending();
			}
		});
	}
	
	/**
	 * Creates IBillingImpl based on build settings
	 * @return IBillingImpl object (never null)
	 */
	private IBillingImpl createBillingImpl() {
		// Google builds get the Google implementation; Amazon and any other type get the
		// do-nothing implementation, and Amazon also logs an error.
		EBillingType billingType = BillingUtils.getBillingType();
		IBillingImpl billingImpl = null;
		if(billingType == EBillingType.Google) {
            billingImpl = new GoogleBilling3Impl();
        }
		else if(billingType == EBillingType.Amazon) {
			Log.e(TAG, "createBillingImpl - Amazon billing is not supported");
			billingImpl = new DummyBillingImpl();
		}
		else {
			billingImpl = new DummyBillingImpl();
		}
		return billingImpl;
	}

	/**
	 * Billing implementation that does nothing, used when no supported billing is available.
	 */
	private static class DummyBillingImpl implements IBillingImpl {
	
		@Override
		public void create(Context context, ISettingsCtrlActions settingsCtrl, IBillingImplListener listener) {
		}

		@Override
		public void destroy() {
		}

		@Override
		public void purchase(EBillingItem item, Context activityContext) {
			Log.i(TAG, "purchase: billing is not included in this build");
		}

		@Override
		public boolean handleActivityResult(int requestCode, int resultCode,
				Intent data) {
			return false;
		}
	}
}
