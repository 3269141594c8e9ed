/*
 * Builds and drives a settings menu screen as a ListView whose rows come from the presenter's
 * visibility rules, and routes each row click to another screen, a browser, a web view or a
 * dialog. The outer screen owns the presenter and listens to it, to call-management events and to
 * E911 address events, and forwards each event to the inner adapter. The adapter keeps the ordered
 * row list, maps each item to a label and icon, and passes web-view refresh and clear requests to
 * the web-view UI controller. The rule is: rebuild the row list with synchronizeViewWithData, then
 * notify the ListView.
 */
package com.lanvino.voip.ui.settings.screen;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BasePresenter;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.dialogs.NotificationDialog;
import com.lanvino.voip.ui.helpers.WebViewActivity;
import com.lanvino.voip.ui.settings.other.AboutDialog;
import com.lanvino.voip.ui.settings.presenter.MainMorePresenter;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlActions;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlObserver;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlObserver;
import com.lanvino.voip.uicontroller.webview.IWebViewUICtrlEvents;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

@Deprecated
public class MainMoreScreen extends BaseScreen implements AdapterView.OnItemSelectedListener,
                                                          MainMorePresenter.IMainMorePresenterListener,
                                                          ICallManagementUICtrlObserver,
                                                          IE911AddressManagementUICtrlObserver
{
    /**
     * Set from keyboard or trackball selection events, and cleared when the ListView reports that
     * nothing is selected.
     */
    private MainMorePresenter.EMainMoreScreenItem mSelectedItem = null;          // Currently selected item.
    /**
     * Field initializers run after the BaseScreen constructor returns, so this lookup relies on
     * the layout from getLayoutResourceId already being inflated at that point.
     */
    private ListView mListView = (ListView) getScreenLayout().findViewById(R.id.settings_screen_list);
    private MainMoreScreenListAdapter mMainMoreScreenListAdapter;
    private IGuiKey mAboutAppendAppNameGuiKey;
    private IGuiKey mAboutCopyRightsLicensorsGuiKey;
    private IGuiKey mAboutCounterPathCopyRightsGuiKey;
    private IGuiKey mAboutThirdPartyCreditsGuiKey;
    private IGuiKey mCoBrandingLogo;
    private NotificationDialog mNotificationDialog;
    private String mHelpDeskCachedMessage;
    private Dialog remoteDebugDialog;

    public MainMoreScreen(MainActivity aMainActivity)
    {
        super(aMainActivity);

        // The adapter's first synchronizeViewWithData calls getPresenterOld(), so the presenter
        // must already exist when this runs.
        mMainMoreScreenListAdapter = new MainMoreScreenListAdapter(aMainActivity, this);
        // The row list is filled before the adapter is attached, so the ListView's first getCount
        // already sees the visible items instead of an empty list.
        mMainMoreScreenListAdapter.synchronizeViewWithData();
        // Clicks go to the adapter, which owns the row list and the dispatch switch. Selection
        // changes come back to this screen through onItemSelected.
        mListView.setOnItemClickListener(mMainMoreScreenListAdapter);
        mListView.setAdapter(mMainMoreScreenListAdapter);
        mListView.setOnItemSelectedListener(this);

        // This screen only subscribes to call-management events while the feature flag is on. With
        // the flag off, onActiveRuleUpdated and onRefreshWebview are never driven from that
        // source.
        boolean featureRogersCallManagement = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureRogersCallManagement);
        if (featureRogersCallManagement)
        {
            getMainActivity().getUIController().getCallManagementUICBase().getObservable().attachObserver(this);
        }

        // The E911 address observer is attached under its own flag, independent of the
        // call-management one, so either subscription can exist without the other.
        boolean featureRogersEnhanced911 = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureRogersE911Address);

        if (featureRogersEnhanced911)
        {
            getMainActivity().getUIController().getE911AddressManagementUICBase().getObservable().attachObserver(this);
        }
    }

    @Override
    protected BasePresenter createPresenterInstance()
    {
        // The presenter gets the app controller, and this screen registers as its listener so that
        // onRefreshItems and onClearWebViews reach the adapter.
        MainMorePresenter mainMorePresenter = new MainMorePresenter(getMainActivity().getController());
        mainMorePresenter.setListener(this);
        return mainMorePresenter;
    }

    @Override
    protected MainMorePresenter getPresenterOld()
    {
        // Narrows the base presenter to MainMorePresenter. This works because
        // createPresenterInstance always builds that type.
        return (MainMorePresenter) super.getPresenterOld();
    }

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.settings_screen;
    }

    @Override
    public EScreen getScreen()
    {
        return EScreen.MainMoreScreen;
    }

    @Override
    public EScreenGroup getScreenGroup()
    {
        return EScreenGroup.Settings;
    }

    @Override
    protected void onSaveScreenState( ScreenStateStorage.ScreenState aState )
    {

    }

    @Override
    protected void onRestoreScreenState( ScreenStateStorage.ScreenState aState )
    {

    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The fonts are applied to the whole screen layout once it starts. List rows get the same
        // treatment separately in getView, because they are inflated later.
        Utils.applyFontsToAllChildViews(getScreenLayout(), true);
    }

    @Override
    protected void onRefresh()
    {
        super.onRefresh();
        // A refresh of the screen also rebuilds the row list, so visibility changes in the
        // presenter show up when the screen is refreshed.
        refresh();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Mirrors the constructor's flag checks, so each observer attached there is detached here,
        // provided the flags read the same at both times.
        boolean featureRogersCallManagement = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureRogersCallManagement);
        if (featureRogersCallManagement)
        {
            getMainActivity().getUIController().getCallManagementUICBase().getObservable().detachObserver(this);
        }

        boolean featureRogersEnhanced911 = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureRogersE911Address);

        if (featureRogersEnhanced911)
        {
            getMainActivity().getUIController().getE911AddressManagementUICBase().getObservable().detachObserver(this);
        }
    }

    public void refresh()
    {
        // Rebuilding mItems alone does not redraw anything. notifyDataSetChanged makes the
        // ListView ask again for the count and for every row view.
        mMainMoreScreenListAdapter.synchronizeViewWithData();
        mMainMoreScreenListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemSelected(AdapterView<?> aAdapterView, View aView, int aPosition, long aId)
    {
        // The position is mapped through the adapter's current row list, so it can point to a
        // Divider entry when a divider row gets selection.
        mSelectedItem = mMainMoreScreenListAdapter.getItemType(aPosition);
    }

    @Override
    public void onNothingSelected(AdapterView<?> aAdapterView)
    {
        mSelectedItem = null;
    }

    @Override
    public void onRefreshItems() {
        refresh();
    }

    @Override
    public void onClearWebViews()
    {
        mMainMoreScreenListAdapter.clearWebViews();
    }

    @Override
    public void onE911AddressUpdated()
    {
        // Only the E911 web view is refreshed after an address update. The other call-management
        // pages are left as they are.
        ICallManagementUICtrlActions _callManagementUICtrl = getMainActivity().getUIController().getCallManagementUICBase().getUICtrlEvents();

        // If the controller or the "call_management_911" item is missing, the update is dropped
        // without refreshing anything.
        if (_callManagementUICtrl != null)
        {
            CallManagementItem cmItem = _callManagementUICtrl.getItem("call_management_911");
            if(cmItem != null)
            {
                mMainMoreScreenListAdapter.refreshWebview(cmItem);
            }
        }
    }

    @Override
    public void onE911WebViewDisplayRequested() {

    }

    @Override
    public void onActiveRuleUpdated(boolean isFromTitleHash)
    {
        // The list is rebuilt first, so the active and inactive rule icons drawn in getView
        // reflect the new rule before the web views reload.
        refresh();

        // When the change comes from the title hash, the item that was last opened (set through
        // setCallManagementItem in onItemClick) is left alone and all other call-management pages
        // reload. Otherwise every page reloads.
        if(isFromTitleHash)
        {
            mMainMoreScreenListAdapter.refreshAllExceptCurrent(getMainActivity().getUIController().getCallManagementUICBase().getUICtrlEvents().getCallManagementItem());
        }
        else
        {
            mMainMoreScreenListAdapter.refreshAll();
        }
    }

    @Override
    public void onRefreshWebview(CallManagementItem aCallManagementItem)
    {
        // Passes straight through to the adapter, which hands the item to the web-view UI
        // controller.
        mMainMoreScreenListAdapter.refreshWebview(aCallManagementItem);
    }


    /**
     * Holds the ordered rows that the ListView displays. It builds each row view and dispatches
     * clicks by item type. The label and icon maps are filled once in the constructor and never
     * change afterwards.
     */
    class MainMoreScreenListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
    {
        /**
         * Can hold Divider entries that the presenter never reports. Positions in this list are
         * the ListView positions used by getView, onItemClick and onItemSelected.
         */
        private ArrayList<MainMorePresenter.EMainMoreScreenItem> mItems = new ArrayList<MainMorePresenter.EMainMoreScreenItem>();    // List of current items.
        private EnumMap<MainMorePresenter.EMainMoreScreenItem, Integer> mStringResIds = new EnumMap<MainMorePresenter.EMainMoreScreenItem, Integer>( MainMorePresenter.EMainMoreScreenItem.class );
        private EnumMap<MainMorePresenter.EMainMoreScreenItem, Integer> mImageResIds = new EnumMap<MainMorePresenter.EMainMoreScreenItem, Integer>( MainMorePresenter.EMainMoreScreenItem.class );
        private MainActivity mMainActivity;
        private MainMoreScreen mMainMoreScreen;
        private IWebViewUICtrlEvents mWebviewUICtrl;

        public MainMoreScreenListAdapter( MainActivity aMainActivity, MainMoreScreen aMainMoreScreen )
        {
            mMainActivity = aMainActivity;
            mMainMoreScreen = aMainMoreScreen;

            // The web-view controller is fetched once and reused for every open, refresh and clear
            // request made from this adapter.
            mWebviewUICtrl = aMainActivity.getUIController().getWebViewUICBase().getUICtrlEvents();

            initStringResourceMap();
            initImageResourceMap();
        }

        private void initStringResourceMap()
        {
           //String mapping for normal application
            mStringResIds.put( MainMorePresenter.EMainMoreScreenItem.ExtraSettingsItemOne, R.string.tExtraSettingsItemOne);

            mStringResIds.put( MainMorePresenter.EMainMoreScreenItem.Accounts, R.string.tAccounts);
            mStringResIds.put( MainMorePresenter.EMainMoreScreenItem.Preferences, R.string.tPreferences);
            mStringResIds.put( MainMorePresenter.EMainMoreScreenItem.BroadWorks, R.string.tBroadWorks );
            mStringResIds.put( MainMorePresenter.EMainMoreScreenItem.AdvancedSettings, R.string.tAdvancedSettings);
            mStringResIds.put( MainMorePresenter.EMainMoreScreenItem.DoNotDisturb, R.string.call_management_DoNotDisturb );
            mStringResIds.put( MainMorePresenter.EMainMoreScreenItem.ForwardMyCalls, R.string.call_management_CallForwarding );
            mStringResIds.put( MainMorePresenter.EMainMoreScreenItem.RingMyNumbers, R.string.call_management_RingMyNumbers );
            mStringResIds.put( MainMorePresenter.EMainMoreScreenItem.BlockedNumbersWebView, R.string.call_management_BlockNumbers );
            mStringResIds.put( MainMorePresenter.EMainMoreScreenItem.WebView911, R.string.call_management_911);
            mStringResIds.put( MainMorePresenter.EMainMoreScreenItem.Help, R.string.tHelp );
            mStringResIds.put( MainMorePresenter.EMainMoreScreenItem.RemoteDebug, R.string.tSupportService);
            // getView never reads the About label from this map. It chooses between the plain and
            // branded About strings itself.
            mStringResIds.put( MainMorePresenter.EMainMoreScreenItem.About, R.string.tAboutApp );
            mStringResIds.put( MainMorePresenter.EMainMoreScreenItem.SignOut, R.string.tLogoutButton );

            mStringResIds.put( MainMorePresenter.EMainMoreScreenItem.UpgradeToPremiumInApp, R.string.tPremiumFeatures );
            mStringResIds.put( MainMorePresenter.EMainMoreScreenItem.SocialMediaShare, R.string.tSocialMediaShareTitle );
            // The Divider maps to 0 because divider rows never look up a label. The entry keeps
            // the map complete across items.
            mStringResIds.put( MainMorePresenter.EMainMoreScreenItem.Divider, 0 );
        }

        private void initImageResourceMap()
        {
            //Image mapping for normal application
            mImageResIds.put( MainMorePresenter.EMainMoreScreenItem.ExtraSettingsItemOne, R.drawable.more_about);

            mImageResIds.put( MainMorePresenter.EMainMoreScreenItem.Accounts, R.drawable.more_accounts);
            mImageResIds.put( MainMorePresenter.EMainMoreScreenItem.Preferences, R.drawable.more_preferences);
            mImageResIds.put( MainMorePresenter.EMainMoreScreenItem.BroadWorks, R.drawable.more_broadband);
            mImageResIds.put( MainMorePresenter.EMainMoreScreenItem.AdvancedSettings, R.drawable.more_settings);
            // Call-management rows map to 0, so setImageResource leaves their icon empty when
            // icons are shown.
            mImageResIds.put( MainMorePresenter.EMainMoreScreenItem.DoNotDisturb, 0 );
            mImageResIds.put( MainMorePresenter.EMainMoreScreenItem.ForwardMyCalls, 0 );
            mImageResIds.put( MainMorePresenter.EMainMoreScreenItem.RingMyNumbers, 0 );
            mImageResIds.put( MainMorePresenter.EMainMoreScreenItem.BlockedNumbersWebView, 0 );
            mImageResIds.put( MainMorePresenter.EMainMoreScreenItem.WebView911, 0);
            mImageResIds.put( MainMorePresenter.EMainMoreScreenItem.Help, R.drawable.more_help);
            mImageResIds.put( MainMorePresenter.EMainMoreScreenItem.RemoteDebug, R.drawable.more_helpdesk );
            mImageResIds.put( MainMorePresenter.EMainMoreScreenItem.About, R.drawable.more_about );
            mImageResIds.put( MainMorePresenter.EMainMoreScreenItem.SignOut, R.drawable.more_signout );
            mImageResIds.put( MainMorePresenter.EMainMoreScreenItem.UpgradeToPremiumInApp, R.drawable.more_premium_features );
            mImageResIds.put( MainMorePresenter.EMainMoreScreenItem.SocialMediaShare, R.drawable.more_share );
            mImageResIds.put( MainMorePresenter.EMainMoreScreenItem.Divider, 0 );
        }

        public String getString( MainMorePresenter.EMainMoreScreenItem aItem )
        {
            // The value is auto-unboxed, so an item with no entry in mStringResIds throws
            // NullPointerException. Every item that can reach getView needs an entry. The resolved
            // string then goes through branded-string substitution.
            return LocalString.getBrandedString(LocalString.getStr(mStringResIds.get(aItem)));
        }

        public int getImageResId( MainMorePresenter.EMainMoreScreenItem aItem )
        {
            // Also unboxes. A missing entry throws instead of returning 0.
            return mImageResIds.get(aItem);
        }

        public void synchronizeViewWithData()
        {
            // The list is rebuilt from scratch each time, so items that the presenter has hidden
            // since the last call drop out.
            mItems.clear();

            // Rows follow the enum's declaration order. Dividers are injected around the
            // call-management block rather than taken from the presenter. For example, if only
            // DoNotDisturb and WebView911 are visible and DoNotDisturb comes first, mItems becomes
            // Divider, DoNotDisturb, WebView911, Divider.
            for ( MainMorePresenter.EMainMoreScreenItem item : MainMorePresenter.EMainMoreScreenItem.values() )
            {
                if ( getPresenterOld().isItemVisible( item ) )
                {
                    // The leading divider depends on DoNotDisturb being visible, so with that item
                    // hidden the block has no divider above it.
                    if (item == MainMorePresenter.EMainMoreScreenItem.DoNotDisturb)
                    {
                        mItems.add(MainMorePresenter.EMainMoreScreenItem.Divider);
                    }

                    mItems.add(item);

                    // The trailing divider is tied to WebView911. If WebView911 is hidden, no
                    // divider closes the block.
                    if ( item == MainMorePresenter.EMainMoreScreenItem.WebView911 )
                    {
                        mItems.add(MainMorePresenter.EMainMoreScreenItem.Divider);
                    }
                }
            }
        }

        @Override
        public int getCount()
        {
            return ( mItems.size() );
        }

        @Override
        public Object getItem( int aPosition )
        {
            // The position itself serves as the item object. Callers that need the item type use
            // getItemType instead.
            return aPosition;
        }

        @Override
        public long getItemId( int aPosition )
        {
            return aPosition;
        }

        public MainMorePresenter.EMainMoreScreenItem getItemType( int aPosition )
        {
            // Throws IndexOutOfBoundsException for a position outside 0 to getCount()-1.
            return mItems.get(aPosition);
        }

        /**
         * Linear search that returns the first matching index, or -1 when the type is absent. For
         * Divider it finds only the first divider row.
         */
        public int getPositionOfItemType(MainMorePresenter.EMainMoreScreenItem aItemType )
        {
            for ( int i = 0; i < mItems.size(); i++ )
            {
                if ( mItems.get( i ) == aItemType )
                {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public View getView( int aPosition, View aConvertView, ViewGroup aParent )
        {
            // A fresh row is inflated for every call, so each visibility and image set below
            // starts from the layout defaults and no state carries over from another position.
            LinearLayout vg = (LinearLayout) View.inflate( mMainActivity, R.layout.settings_screen_list_item, null );

            MainMorePresenter.EMainMoreScreenItem item = mItems.get( aPosition );

            boolean isDivider = item == MainMorePresenter.EMainMoreScreenItem.Divider;
            // The divider and content sub-views share one row layout. Exactly one of the two is
            // visible, depending on the item type.
            vg.findViewById(R.id.settings_list_item_divider).setVisibility(isDivider ? View.VISIBLE : View.GONE);
            vg.findViewById(R.id.settings_list_item_content).setVisibility(!isDivider ? View.VISIBLE : View.GONE);

            if (isDivider)
            {
                List<ColoringData> mapping = new ArrayList<ColoringData>();
                // Tints the divider using the ColorSelection setting in Simple mode, so divider
                // rows follow the configured color.
                mapping.add(new ColoringData(R.id.settings_list_item_divider, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple));
                ColoringHelper.colorViews(vg, mapping);
            }
            else
            {
                ImageView iconView = (ImageView) vg.findViewById( R.id.settings_list_item_icon );
                TextView badgeView = (TextView) vg.findViewById( R.id.settings_list_item_badge );
                FrameLayout iconBadgeLayoutView = (FrameLayout) vg.findViewById( R.id.settings_list_item_icon_layout);

                // The setting is read on every row build, so a change takes effect at the next
                // refresh without recreating the adapter.
                boolean showIcon = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ShowIconsInSettings);

                if( showIcon )
                {
                    iconView.setImageResource(getImageResId( item ));
                }
                else
                {
                    // Hiding the icon, the badge and their container together removes the whole
                    // icon column instead of leaving an empty slot.
                    iconView.setVisibility(View.GONE);
                    badgeView.setVisibility( View.GONE);
                    iconBadgeLayoutView.setVisibility( View.GONE);
                }

                TextView tv = (TextView) vg.findViewById( R.id.settings_list_item_name );

                if (item == MainMorePresenter.EMainMoreScreenItem.About)
                {

                    // About chooses between the plain "About" string and the branded app-name
                    // variant, based on the presenter.
                    if( !getPresenterOld().isAboutAppendAppName() )
                    {
                        tv.setText(LocalString.getStr(R.string.tAbout));
                    }
                    else
                    {
                        tv.setText(LocalString.getBrandedString(LocalString.getStr(R.string.tAboutApp)));
                    }
                }
                else
                {
                    // If feature WebTab is enabled let the label have name of the web tab defined in Settings
                    boolean webTabFeatureEnabled =  mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents() .getBool( ESetting.FeatureShowWebTab );
                    // Only ExtraSettingsItemOne is affected by the web-tab feature. It takes the
                    // configured WebName setting, while every other item keeps its mapped label.
                    if( webTabFeatureEnabled )
                    {
                        if (item ==  MainMorePresenter.EMainMoreScreenItem.ExtraSettingsItemOne)
                        {
                            tv.setText(mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getStr(ESetting.WebName));
                        }
                        else
                        {
                            tv.setText( getString( item ) );
                        }
                    }
                    else
                    {
                        tv.setText( getString( item ) );
                   }
                }

                // The rule icon appears only for items the presenter marks with isRmr. Its image
                // then shows the active or inactive state, which onActiveRuleUpdated refreshes.
                if (getPresenterOld().isRmr(item))
                {
                    ImageView ivActiveRule = (ImageView) vg.findViewById( R.id.settings_list_item_rule_icon );
                    ivActiveRule.setVisibility(View.VISIBLE);

                    if (getPresenterOld().isRmrActive(item))
                    {
                        ivActiveRule.setImageResource(R.drawable.icon_rmr_active);
                    }
                    else
                    {
                        ivActiveRule.setImageResource(R.drawable.icon_rmr_inactive);
                    }
                }

                // Fonts are applied after all texts are set, so every TextView in the finished row
                // is covered.
                Utils.applyFontsToAllChildViews( vg, true );
            }
            return vg;
        }

        @Override
        public boolean isEnabled( int position )
        {
            // Every row counts as enabled, dividers included. A click on a divider reaches
            // onItemClick and falls into the Divider case, which does nothing.
            return true;
        }

        @Override
        public void onItemClick( AdapterView<?> arg0, View arg1, int arg2, long arg3 )
        {
            // arg2 is the clicked position and indexes the same mItems list that getView used to
            // draw the row.
            MainMorePresenter.EMainMoreScreenItem clickedItem = mItems.get( arg2 );

            switch ( clickedItem )
            {
            case ExtraSettingsItemOne:
                String extraSettingsItemUrl = getPresenterOld().getExtraSettingsItemUrl();
                Log.d("MainMoreScreen", "onItmeClick() to launch the web broswer: URL =  "+ extraSettingsItemUrl);
                // The URL goes to the web-view activity under the "webview_url" extra. The intent
                // variable declared here is in scope for the whole switch and is reassigned in
                // later cases before they use it.
                Intent intent = new Intent (mMainActivity, WebViewActivity.getIntentClass());
                Bundle bun = new Bundle();
                bun.putString("webview_url", extraSettingsItemUrl);
                intent.putExtras(bun);
                mMainActivity.startActivity(intent);
                break;
            case Accounts:
                Log.d("MoreScreen", "onItemClick() Accounts");
                mMainActivity.getScreenManager().showScreen( EScreenContainer.DetailsScreen, EScreen.AccountListScreen );
                break;
            case Preferences:
                Log.d("MoreScreen", "onItemClick() Preferences");
                // The analytics event is sent before navigation, so it is recorded even if showing
                // the screen fails.
                getPresenterOld().sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessPreferenceSettings);
                mMainActivity.getScreenManager().showScreen( EScreenContainer.DetailsScreen, EScreen.PreferencesScreen );
                break;
            case AdvancedSettings:
                Log.d("MoreScreen", "onItemClick() Advanced Settings");
                mMainActivity.getScreenManager().showScreen( EScreenContainer.DetailsScreen, EScreen.AdvancedSettingsScreen );
                break;
            case DoNotDisturb:
                Log.d("MoreScreen", "onItemClick() Do Not Disturb webview");
                {
                    // Each call-management case first stores its item as the current one on the
                    // controller. That is the item refreshAllExceptCurrent later skips. The item
                    // is then passed to the web view.
                    ICallManagementUICtrlActions _callManagementUICtrl = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
                    // The item is looked up by a string key that must match the controller's key.
                    // This case does not check for null before using the result.
                    CallManagementItem cmItem = _callManagementUICtrl.getItem("call_management_DoNotDisturb");
                    _callManagementUICtrl.setCallManagementItem(cmItem);
                    showWebScreen(cmItem);
                }
                break;
            case ForwardMyCalls:
                Log.d("MoreScreen", "onItemClick() Forward My Calls webview");
                {
                    ICallManagementUICtrlActions _callManagementUICtrl = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
                    CallManagementItem cmItem = _callManagementUICtrl.getItem("call_management_CallForwarding");
                    _callManagementUICtrl.setCallManagementItem(cmItem);
                    showWebScreen(cmItem);
                }
                break;
            case RingMyNumbers:
                Log.d("MoreScreen", "onItemClick() Ring My Numbers webview");
                {
                    ICallManagementUICtrlActions _callManagementUICtrl = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
                    CallManagementItem cmItem = _callManagementUICtrl.getItem("call_management_RingMyNumbers");
                    _callManagementUICtrl.setCallManagementItem(cmItem);
                    showWebScreen(cmItem);
                }
                break;
            case WebView911:
                Log.d("MoreScreen", "onItemClick() e911 webview");
                {
                    ICallManagementUICtrlActions _callManagementUICtrl = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
                    CallManagementItem cmItem = _callManagementUICtrl.getItem("call_management_911");
                    _callManagementUICtrl.setCallManagementItem(cmItem);
                    showWebScreen(cmItem);
                }
                break;
            case BlockedNumbersWebView:
                Log.d("MoreScreen", "onItemClick() block numbers webview");
                {
                    ICallManagementUICtrlActions _callManagementUICtrl = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
                    CallManagementItem cmItem = _callManagementUICtrl.getItem("call_management_BlockNumbers");
                    _callManagementUICtrl.setCallManagementItem(cmItem);
                    showWebScreen(cmItem);
                }
                break;
            case RemoteDebug:
                Log.d("MoreScreen", "onItemClick() remote debug");
                // Uses the outer screen's getMainActivity() rather than the adapter's own
                // mMainActivity field.
                getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.HdaScreen);
                break;
            case About:
                Log.d("MoreScreen", "onItemClick() About");
                // A new AboutDialog is built on every click.
                final AboutDialog aboutDialog = new AboutDialog(mMainActivity);
                aboutDialog.showAboutDialog();
                break;
            case Help:
                getPresenterOld().sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessHelpSettings);
                Log.d("MoreScreen", "onItemClick() Help");
                {
                    // The help URL is chosen for the device's current locale.
                    final String webHelpUrl = getPresenterOld().getWebHelpUrl(mMainActivity.getResources().getConfiguration().locale);
                    boolean isFeatureWebHelp = getPresenterOld().isFeatureWebHelp();

                    // Nothing happens on click unless web help is enabled and the URL is
                    // non-empty.
                    if( isFeatureWebHelp && !TextUtils.isEmpty(webHelpUrl) )
                    {
                        Log.d("MoreScreen", "Opening URL '" + webHelpUrl + "' in web browser");
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webHelpUrl));
                        // NEW_TASK plus REORDER_TO_FRONT lets the browser be started as its own
                        // task, or brought forward if it is already running.
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                        mMainActivity.startActivity(intent);
                    }
                }
                break;

            case UpgradeToPremiumInApp:
                Log.d("MoreScreen", "onItemClick() UpgradeToPremiumInApp");
                mMainActivity.getScreenManager().showScreen( EScreenContainer.DetailsScreen, EScreen.InAppBillingPremiumFeaturesMoreScreen );
                break;

            case BroadWorks:
                Log.d("MoreScreen", "onItemClick() BroadWorks");
                // The toast shows before the launch, so the user gets feedback while the other
                // activity loads.
                CustomToast.makeCustText(mMainActivity, R.string.tBroadWorksSettingsLoad, Toast.LENGTH_SHORT).show();
                intent = new Intent();
                // The target is named by a string inside the app's own package, so renaming or
                // moving that class is not caught at compile time and fails only when this row is
                // clicked.
                intent.setComponent(new ComponentName(Utils.getPackageName(), "com.lanvino.voip.ui.bw.ServiceMgtActivity"));
                mMainActivity.startActivity(intent);
                break;
            case SignOut:
                Log.d("MoreScreen", "onItemClick() Sign Out");
                // Sign-out is handed entirely to the presenter, and this screen does no cleanup of
                // its own.
                getPresenterOld().provisioningLogOut();
                break;

            case SocialMediaShare:
                Log.d("MoreScreen", "onItemClick() SocialMediaShare");
                // This item only logs and has no other action in this handler.
                break;

            case Divider:
                // Do nothing
                break;

            default:
                // Reached for any enum constant without a case above. It logs an error and ignores
                // the click.
                Log.e("UI", "unexpected EMainMoreScreenItemType value");
                break;
            }
        }

        private void showWebScreen(CallManagementItem cmItem)
        {
            // Opens the web view for the given item from the activity. Callers set the current
            // item on the call-management controller first.
            mWebviewUICtrl.showWebView(mMainActivity, cmItem);
        }

        /**
         * Refresh the specified webview.
         */
        public void refreshWebview(CallManagementItem aCallManagementItem)
        {
            mWebviewUICtrl.refreshCallManagementWebView(aCallManagementItem);
        }

        public void refreshAllExceptCurrent(CallManagementItem currentItem)
        {
            // Leaves the page for currentItem untouched and reloads the others. The item is the
            // one last set through setCallManagementItem.
            mWebviewUICtrl.refreshAllCallManagementWebViewsExceptCurrent(currentItem);
        }

        public void refreshAll()
        {
           mWebviewUICtrl.refreshAllCallManagementWebViews();
        }

        public void clearWebViews()
        {
            // Called from onClearWebViews when the presenter asks for the cached pages to be
            // dropped.
            mWebviewUICtrl.clearWebViews(mMainActivity);
        }
    }

}
