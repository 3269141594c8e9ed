/*
 * Lists the premium features that can be bought in the app and starts purchases through the
 * billing UI controller. The list adapter calls back into this screen: isAvailableForPurchase
 * decides which features appear, isPurchased styles each row and chooses between a toast and a
 * purchase, and purchase maps a row to a billing item. The screen registers as a billing observer
 * in its constructor and detaches in onDestroy; purchase-state events only trigger a redraw. While
 * started it hides the navigation screen and shows it again on stop.
 */
package com.lanvino.voip.ui.settings.other;

import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.ui.settings.core.AbstractSettingsScreen;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlActions;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlObserver;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;

public class InAppBillingPremiumFeaturesMoreScreen extends AbstractSettingsScreen implements IBillingUiCtrlObserver {

    private static final String LOG_TAG = "InAppBillingMoreScreen";

    private InAppBillingPremiumFeaturesMoreScreenListAdapter mMoreScreenListAdapter;
    private IBillingUiCtrlActions                            mBillingUiCtrl;
    private ILicenseUiCtrlActions                            mLicenceUiCtrl;

    /**
     * Read once in the constructor and not refreshed, so purchase uses the support answer from
     * when the screen was built.
     */
    private boolean                                          mBillingSupported;

    public InAppBillingPremiumFeaturesMoreScreen(MainActivity mainActivity) {
        super(mainActivity);

        mLicenceUiCtrl = mainActivity.getUIController().getLicenseUICBase().getUICtrlEvents();
        mBillingUiCtrl = mainActivity.getUIController().getBillingUICBase().getUICtrlEvents();
        mainActivity.getUIController().getBillingUICBase().getObservable().attachObserver(this);

        // A null answer from the controller counts as not supported.
        mBillingSupported = !(mBillingUiCtrl.isBillingSupported() == null) ? mBillingUiCtrl.isBillingSupported().booleanValue()
                : false;

        mMoreScreenListAdapter = new InAppBillingPremiumFeaturesMoreScreenListAdapter(mainActivity, this);
        // Filled before the adapter is attached, so the list has its rows on the first layout.
        mMoreScreenListAdapter.synchronizeViewWithData();

        ListView moreScreenListView = (ListView) getScreenLayout().findViewById(R.id.settings_screen_list);
        // The adapter handles both taps and long-press context menus for the rows.
        moreScreenListView.setOnItemClickListener(mMoreScreenListAdapter);
        moreScreenListView.setOnCreateContextMenuListener(mMoreScreenListAdapter);
        moreScreenListView.setAdapter(mMoreScreenListAdapter);
        ((TextView) mToolbar.findViewById(R.id.screen_toolbar_title)).setText(R.string.tPremiumFeatures);

        // Logs the purchase state of two features at construction for debugging.
        Log.d(LOG_TAG, "g729 purchased: " + isPurchased(EInAppBillingPremiumFeaturesMoreScreenItemType.eG729Codec));
        Log.d(LOG_TAG, "IMPS feature purchased: " + isPurchased(EInAppBillingPremiumFeaturesMoreScreenItemType.eIMPS));

        Utils.applyFontsToAllChildViews(getScreenLayout(), true);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.settings_screen;
    }

    @Override
    public EScreen getScreen() {
        return EScreen.InAppBillingPremiumFeaturesMoreScreen;
    }

    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Settings;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        mMoreScreenListAdapter.synchronizeViewWithData();
        mMoreScreenListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();

    }

    @Override
    protected void onStop() {
        super.onStop();
        ((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
    }


    @Override
    protected void onDestroy() {
        // Detaches the observer attached in the constructor before the base teardown runs.
        getMainActivity().getUIController().getBillingUICBase().getObservable().detachObserver(this);
        super.onDestroy();
    }

    @Override
    protected void onRefresh() {
        // Rebuilds the row list before the base refresh runs.
        mMoreScreenListAdapter.synchronizeViewWithData();
        super.onRefresh();
    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState outState) {
    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState outState) {
    }

    @Override
    protected void mapColoringViews() {
        super.mapColoringViews();
        // Adds a color mapping for the list view tied to the ColorSelection setting.
        addColorViewMapping(R.id.settings_screen_list, null, ESetting.ColorSelection);

    }

    /**
     * Maps a row type to its billing item and starts the purchase with the activity. If billing
     * was unsupported when the screen was built, a toast is shown instead; unmapped types do
     * nothing.
     */
    public void purchase(EInAppBillingPremiumFeaturesMoreScreenItemType moreScreenItemType) {
        if (mBillingSupported) {
            switch (moreScreenItemType) {
                case eG729Codec:
                    mBillingUiCtrl.purchase(EBillingItem.G729Codec, getMainActivity());
                    break;
                case eIMPS:
                    mBillingUiCtrl.purchase(EBillingItem.IMPSFeature, getMainActivity());
                    break;
                case eBW:
                    mBillingUiCtrl.purchase(EBillingItem.BroadWorksFeature, getMainActivity());
                    break;
                case eVideo:
                    mBillingUiCtrl.purchase(EBillingItem.VideoFeature, getMainActivity());
                    break;
                case eAMRWB:
                    mBillingUiCtrl.purchase(EBillingItem.AMRWBCodec, getMainActivity());
                    break;
                default:
                    break;
            }
        }else
        {
            CustomToast.makeCustText( getMainActivity(),  R.string.tInAppBillingNotSupported, Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * A feature is listed only when its Feature* boolean setting is on; e.g. with only FeatureG729
     * and FeatureVideo on, the list shows just those two rows.
     */
    public boolean isAvailableForPurchase(EInAppBillingPremiumFeaturesMoreScreenItemType moreScreenItemType) {
        boolean result;
        switch (moreScreenItemType) {
            case eG729Codec:
                result = getSettingsUICtrl().getBool(ESetting.FeatureG729);
                break;
            case eIMPS:
                result = getSettingsUICtrl().getBool(ESetting.FeatureImps);
                break;
            case eBW:
                result = getSettingsUICtrl().getBool(ESetting.FeatureBroadWorks);
                break;
            case eVideo:
                result =  getSettingsUICtrl().getBool(ESetting.FeatureVideo);
                break;
            case eAMRWB:
                result = getSettingsUICtrl().getBool(ESetting.FeatureAmrwb);
                break;
            default:
                result = false;
        }
        return result;
    }

    /**
     * Every type but eBW is checked through the settings controller's checkAppFeature; eBW asks
     * the billing controller directly whether its item was purchased.
     */
    public boolean isPurchased(EInAppBillingPremiumFeaturesMoreScreenItemType moreScreenItemType) {
        boolean result;
        switch (moreScreenItemType) {
            case eG729Codec:
                result = getSettingsUICtrl().checkAppFeature(ESetting.FeatureG729);
                break;
            case eIMPS:
                result = getSettingsUICtrl().checkAppFeature(ESetting.FeatureImps);
                break;
            case eBW:
                result = mBillingUiCtrl.isPurchased(EBillingItem.BroadWorksFeature);
                break;
            case eVideo:
                result = getSettingsUICtrl().checkAppFeature(ESetting.FeatureVideo);
                break;
            case eAMRWB:
                result = getSettingsUICtrl().checkAppFeature(ESetting.FeatureAmrwb);
                break;
            default:
                result = false;
        }
        return result;
    }

    @Override
    public void onItemPurchasedStateChange(EBillingItem item, boolean purchased) {
        mMoreScreenListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBillingNotificationPending() {

    }
}
