/*
 * Adapts an in-app billing helper to the IBillingImpl interface. create builds the helper with a
 * public key and starts asynchronous setup; a successful setup then triggers an inventory query.
 * purchase launches a purchase flow from an activity. Both result callbacks map SKUs back to
 * EBillingItem values through GoogleBilling3ItemMap and report owned state to the listener, while
 * setup and inventory failures become BillingNotification events. create must run before purchase
 * or handleActivityResult, because both use the helper it assigns.
 */
package com.lanvino.common.controller.billing.google3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lanvino.common.controller.billing.BillingNotification;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingImpl;
import com.lanvino.common.controller.billing.IBillingImplListener;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.Set;

public class GoogleBilling3Impl implements IBillingImpl {
   /**
    * Request code given to launchPurchaseFlow for the purchase activity; the matching result comes
    * back through handleActivityResult.
    */
   static final int RC_REQUEST = 10001;
   private static final String TAG = "GoogleBilling3Impl";
   private GoogleBilling3Helper mHelper;
   /**
    * Null until create runs; every callback checks it first, so events that arrive with no
    * listener are dropped.
    */
   private IBillingImplListener mListener = null;
   private ISettingsCtrlActions mSettingsCtrl;

   /**
    * mServiceContext is the application context passed to create and used to build the helper;
    * mActivityContext is only recorded by purchase.
    */
   private Context mServiceContext, mActivityContext;

  // Callback for when the inventory query is finished
   GoogleBilling3Helper.QueryInventoryFinishedListener mInventoryListener = new GoogleBilling3Helper.QueryInventoryFinishedListener() {
       // Runs after the query that a successful setup starts. On failure, one restore-failure
       // notification is sent and no item state changes. On success, every mapped SKU is reported,
       // so an item absent from the inventory is reported as not purchased rather than skipped.
       public void onQueryInventoryFinished(GoogleBilling3Result result, GoogleBilling3Inventory inventory) {
           Log.d(TAG, "Query inventory finished.");
           if (result.isFailure()) {
               sendNotification(new BillingNotification(
                       BillingNotification.EBillingNotificationType.GoogleCouldNotRestoreTransactions, -1, ""));
               return;
           }
           Log.d(TAG, "Query inventory was successful.");
           boolean isPurchased = false;
           Set<String> skus = GoogleBilling3ItemMap.getAllSkus();
           for (String sku : skus) {
               GoogleBilling3Purchase googlePurchase = inventory.getPurchase(sku);
               // Recomputed for each SKU, so one item's result never carries into the next
               // iteration.
               isPurchased = googlePurchase != null && verifyDeveloperPayload(googlePurchase);

               EBillingItem pItem = GoogleBilling3ItemMap.getItem(sku);
               if(pItem == null){
                   // invalid SKU
                   Log.d(TAG, "purchaseResponse - Invalid SKU: " + sku);
                   continue;
               }
               if (isPurchased) {
                   if(mListener != null){
                       mListener.onItemPurchasedStateChange(pItem, true);
                   }
               }else{
                   if(mListener != null){
                       mListener.onItemPurchasedStateChange(pItem, false);
                   }
               }
           }
       }
   };

   // Callback for when a purchase is finished
    GoogleBilling3Helper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new GoogleBilling3Helper.OnIabPurchaseFinishedListener() {
        // Called when a purchase flow ends. Failed, unverified or unmapped purchases are only
        // logged, with no notification, so this path only ever reports an item as owned and never
        // reports false.
        public void onIabPurchaseFinished(GoogleBilling3Result result, GoogleBilling3Purchase purchase)
        {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                Log.d(TAG, "Error purchasing. Authenticity verification failed.");
                return;
            }

            String sku = purchase.getSku();

            EBillingItem pItem = GoogleBilling3ItemMap.getItem(sku);
            if(pItem == null){
                // invalid SKU
                Log.d(TAG, "purchaseResponse - Invalid SKU: " + sku);
                return;
            }

            Log.d(TAG, "Purchase successful.");
            if(mListener != null){
                mListener.onItemPurchasedStateChange(pItem, true);
            }
        }
    };
    
    @Override
    public void create(Context appContext,
            ISettingsCtrlActions settings,
            IBillingImplListener listener)
    {
        // Listener and settings are stored before setup starts, because the asynchronous setup
        // callback reads mListener.
        mListener = listener;
        mSettingsCtrl = settings;
        mServiceContext = appContext;
        
        String base64PublicLicenseKey = "BASE64_PUBLIC_KEY_PLACEHOLDER";
        // A public key from the settings overrides the built-in one.
        if(!TextUtils.isEmpty(settings.getStr(ESetting.PublicKey))){
            // TextUtils.isEmpty covers both null and empty, so only a non-empty setting replaces
            // the built-in key.
            base64PublicLicenseKey = settings.getStr(ESetting.PublicKey);
        }        

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new GoogleBilling3Helper(mServiceContext, base64PublicLicenseKey);

        // Enable debug logging except in Good Dynamics builds.
        if(!Utils.isGoodDynamicsBuild())
        {
        	mHelper.enableDebugLogging(true);
        }

        // Start setup. This is asynchronous and the specified listener  will be  called once setup completes.
        Log.d(TAG, "Starting setup.");
        // The listener hears whether billing is supported before any failure notification is sent.
        // Item states arrive only later, from the inventory callback, and may come after create
        // has returned.
        mHelper.startSetup(new GoogleBilling3Helper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(GoogleBilling3Result result) {
                Log.d(TAG, "Setup finished.");

                if (mListener != null) {
                    mListener.onBillingSupportedResult(result.isSuccess());
                }

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    sendNotification(new BillingNotification(
                            BillingNotification.EBillingNotificationType.GoogleBillingNotSupported,
                            -1, ""));
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mInventoryListener);
            }
        });
    }

    @Override
    public void destroy()
    {
    }
    
    
    @Override
    public void purchase(EBillingItem pItem, Context activityContext)
    {
        // A null context returns before the helper is touched. A non-null one must be an Activity,
        // because it is cast for launchPurchaseFlow and any other Context type throws
        // ClassCastException.
        if(activityContext == null){
            Log.e(TAG, "purchase - activity context is null.");
            return;
        }
        
        // Keep the reference to activity context. 
        mActivityContext = activityContext;
        
        // Get item SKU
        String sku = GoogleBilling3ItemMap.getSku(pItem);

        String payload = "";

        mHelper.launchPurchaseFlow((Activity)activityContext, sku, RC_REQUEST,
                mPurchaseFinishedListener, payload);
    }
    
    
   /**
    * Single route for billing notifications; they are dropped when no listener is set.
    */
   private void sendNotification(final BillingNotification pNNEvent){
        if(mListener != null){
            mListener.onBillingNotification(pNNEvent);
        }
    }
   
    /** Verifies the developer payload of a purchase.
     * The payload is not checked; every purchase is accepted.
     * @param p -  purchase information.
     * @return  Returns true if payload is valid or false if invalid.
     */
    private boolean verifyDeveloperPayload(GoogleBilling3Purchase p) {
        p.getDeveloperPayload();

        return true;
    }

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns the helper's answer about whether it handled this result. It relies on mHelper,
        // so calling it before create throws NullPointerException.
        return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
}
