/*
 * Shows a list of phone quick actions for the primary account, such as voicemail, call grabber,
 * push to cell or VoIP, meet-me conference and pull call, and runs the one tapped. The constructor
 * caches the primary account and its nickname once, and onCreate binds an adapter to the shared
 * mQsItems list. Each onStart calls refreshList, which has createDataLists clear and refill that
 * list from call state, account flags and the calling mode. onItemClick maps the tapped row back
 * to its item id, calls the matching phone-controller action and sends any error text to the
 * status bar. While started, the screen hides the navigation screen, and it shows it again on
 * stop.
 */
package com.lanvino.voip.ui.phone.dialer.quickstart;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.ui.settings.accounts.AccountDetailsPrefFragment;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.util.ArrayList;
import java.util.List;

public class QuickStartPhoneScreen extends BaseScreen implements AdapterView.OnItemClickListener
{

/**
 * These ids go in QSItem.mId and are switched on in onItemClick; they are not list positions,
 * since the list holds only the items that pass their checks.
 */
public static final int ITEM_VOICEMAIL = 0;
public static final int ITEM_CALL_GRABBER = 1;
public static final int ITEM_PUSH_TO_CELL = 2;
public static final int ITEM_PUSH_TO_VOIP = 3;
public static final int ITEM_MEET_ME_CONF = 4;
public static final int ITEM_PULL_CALL = 5;

private static final String LOG_TAG = "QuickStartPhoneScreen";

/**
 * Read once in the constructor and never refreshed; only the pull-call paths read the primary
 * account again.
 */
private Account mPrimaryAccount;
/**
 * Written by createDataLists and read again in onItemClick for the call grabber, so it holds the
 * value from the last refresh.
 */
private boolean mVoipAvailable;
/**
 * Stays null when there is no primary account; voicemail then does nothing, while the other
 * actions pass the null on.
 */
private String mPrimAccNickName;

private QuickStartPhoneScreenAdapter mAdapter;
private ISettingsUiCtrlActions mSettings;

private ListView mLvMain;
/**
 * The same list object is handed to the adapter, so createDataLists refills it in place rather
 * than replacing it.
 */
private List<QSItem> mQsItems;

    public QuickStartPhoneScreen(MainActivity activity)
    {
        super( activity );

        IAccountsUiCtrlActions accCtrl = activity.getUIController()
                                                  .getAccountsUICBase()
                                                  .getUICtrlEvents();
        //
        //  This screen works with the primary account only.
        //
        mPrimaryAccount = accCtrl.getPrimaryAccount();
        // With no account, the registered-account checks in createDataLists fail, so only pull
        // call and voicemail can be listed.
        if(mPrimaryAccount != null)
        {
            mPrimAccNickName = mPrimaryAccount.getStr( EAccSetting.Nickname );
        }
        else
        {
            Log.w(LOG_TAG,  "No valid active account!");
        }

        mLvMain = (ListView) getScreenLayout().findViewById( R.id.quickstart_list );

        mSettings = activity.getUIController().getSettingsUICBase().getUICtrlEvents();
        
        mQsItems = new ArrayList<QSItem>();
    }
    
    @Override
    protected int getLayoutResourceId() { return R.layout.phone_quick_start; }

    @Override
    public EScreen getScreen() {
        return EScreen.eQuickStart;
    }

    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Phone;
    }

    @Override
    protected void onCreate()
    {
        super.onCreate();
        // The adapter keeps a reference to mQsItems, so refreshList must run after this point or
        // mAdapter is still null.
        mAdapter = new QuickStartPhoneScreenAdapter( getMainActivity(), R.layout.phone_quick_menu_item, mQsItems );
        mLvMain.setAdapter( mAdapter );
        mLvMain.setOnItemClickListener( this );
    }

    private IPhoneUIEvents getPhoneUICtrl() {
        return getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents(); 
    }

    /**
     * Returns the same controller as the mSettings field, but createDataLists calls this each time
     * instead of using the field.
     */
    public ISettingsUiCtrlActions getSettingsC(){
        return getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Rebuilding on every start keeps the list in step with the current call count,
        // registration and network type.
        refreshList();
        
        // Hiding here pairs with showing in onStop; the cast relies on the screen manager
        // returning a NavigationScreen for that container.
        NavigationScreen navigationScreen = (NavigationScreen) getMainActivity().getScreenManager().getScreen( EScreenContainer.NavigationScreen );
        navigationScreen.hideNavigationScreen();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        
        NavigationScreen navigationScreen = (NavigationScreen) getMainActivity().getScreenManager().getScreen( EScreenContainer.NavigationScreen );
        navigationScreen.showNavigationScreen();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void mapColoringViews()
    {
        super.mapColoringViews();
        addColorViewMapping(R.id.quickstart_topActionBar, null, ESetting.ColorNavBar);
        addColorViewMapping(R.id.quickstart_title, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
        addColorViewMapping(R.id.quickstart_list, null, ESetting.ColorSelection);
    }
    
    /**
     * Example: callMode -1, meaning unknown or not registered, gives false; CALLING_MODE_CS gives
     * false; any other positive mode gives true.
     */
    private boolean isMeetMeConfAllowed(int callMode)
    {
        return ( (callMode > 0) && ( callMode != AccountDetailsPrefFragment.CALLING_MODE_CS) );
    }
    
    /**
     * Builds the list in a fixed order: meet-me first, then at most one of push-to-VoIP, call
     * grabber or push-to-cell, then pull call, and voicemail always last. The returned size is
     * therefore between 1 and 4.
     */
    public int createDataLists()
    {
        QSItem item = null;
        boolean meetMeEnb = false;
        boolean pushToCellEnb = false;
        boolean grabCallEnb = false;
        boolean callGrabberEnb = false;
        boolean pushedToCell = false;
        int ccMode = -1;      // calling mode of the primary account, -1 when unknown
        int numOfCalls = 0;
        
        // Call state is read before the account checks because the middle block picks its item
        // from the call count and the pushed-to-cell flag.
        numOfCalls = getPhoneUICtrl().getCallCount();
        pushedToCell = getPhoneUICtrl().isPushedToCell();
        mVoipAvailable = getPhoneUICtrl().isVoIPOutgoingCallAvailable();
        
        // The account flags and calling mode are read only for a registered account; otherwise all
        // flags stay false and ccMode stays -1.
        if (mPrimaryAccount != null && mPrimaryAccount.isRegistered())
        {
            callGrabberEnb = mPrimaryAccount.getBool( EAccSetting.GenbandAccEnableCallGrabber  );
            meetMeEnb = mPrimaryAccount.getBool( EAccSetting.GenbandAccEnableMeetMeConference );
            grabCallEnb = mPrimaryAccount.getBool( EAccSetting.GenbandAccGrabCallEnabled );
            pushToCellEnb = mPrimaryAccount.getBool( EAccSetting.GenbandAccEnablePushToCell );

            //   Get the current calling mode
            ccMode = getCallingMode();
        }
        else
        {
            Log.w( LOG_TAG, "Primary account is null or not registered!" );
        }
        
        /////////////////////////////
        //  Fill the List
        /////////////////////////////
        mQsItems.clear();
        // Each block resets item so that the log below it reports only the item added in that
        // block.
        item = null;
        
        /**
         * Add the meet-me conference item when it is enabled,
         * VoIP outgoing calls are available and the calling
         * mode allows it.
         */
        if (meetMeEnb && mVoipAvailable && isMeetMeConfAllowed( ccMode ) )
        {
            item = new QSItem( ITEM_MEET_ME_CONF, R.string.tMeetMeConferenceItem,  R.drawable.ic_meet );
            mQsItems.add( item );
            // mPrimaryAccount is non-null here because meetMeEnb can only be true after the
            // registered-account branch.
            Log.d(LOG_TAG, "meet-me-conference Uri: " + mPrimaryAccount.getStr( EAccSetting.GenbandAccMeetMeConferenceSipUri ));
            Log.d(LOG_TAG, "meet-me-conference access code: " + mPrimaryAccount.getStr( EAccSetting.GenbandAccMeetMeAccessCode ));
        }
        
        if (item != null)
        {
        	String str = getMainActivity().getString(item.mName );
        	Log.d(LOG_TAG, "Added item " + str);
        }

        item=null;
        // Example: 0 calls and pushed to cell gives push-to-VoIP if grab call and VoIP are on and
        // ccMode > 0; 0 calls and not pushed gives call grabber; exactly 1 call gives push-to-cell
        // if enabled and cell service is available; 2 or more calls add nothing here.
        if (numOfCalls == 0)
        {
            if (pushedToCell)
            {
                if ( grabCallEnb && mVoipAvailable)
                {
                    if ( ccMode > 0  )
                    {
                        item = new QSItem( ITEM_PUSH_TO_VOIP, R.string.tPushToVoIPItem,  R.drawable.icon_callvoip);
                        mQsItems.add( item );
                    }
                }
                else
                {
                    Log.w(LOG_TAG, "PushToVoIP is not available. Can not move back to VoIP!");
                }
            }
            else    // NOT pushedToCell
            {
                // The calling mode CALLING_MODE_CS allows the grabber even when VoIP outgoing
                // calls are unavailable.
                if (callGrabberEnb && ( (mVoipAvailable && ccMode > 0) ||  (ccMode == AccountDetailsPrefFragment.CALLING_MODE_CS)) )
                {
                    item = new QSItem( ITEM_CALL_GRABBER, R.string.tCallGrabberItem,  R.drawable.icon_callgrabber);
                    mQsItems.add( item );
                }
            }
        }
        else if (numOfCalls == 1  && pushToCellEnb && getPhoneUICtrl().isCellServiceAvailable())
        {
            // Check cell availability before offering the push to cell.
            item = new QSItem( ITEM_PUSH_TO_CELL, R.string.tPushToCellItem, R.drawable.icon_pushcell );
            mQsItems.add( item );
        }

        if(item != null)
        {
        	String str = getMainActivity().getString(item.mName );
        	Log.d(LOG_TAG, "Added item " + str);
        }
        
        item = null;
        
        // Needs the global setting, the account's PullCallEnabled flag and a non-empty hand-off
        // number; the primary account is fetched again here rather than taken from the cached
        // field, and the item reuses the push-to-cell icon.
        if(getSettingsC().isPullCallEnabled()){
            IAccountsUiCtrlActions accCtrl = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
            Account acc = accCtrl.getPrimaryAccount();
            if(acc != null && acc.getBool(EAccSetting.PullCallEnabled) && acc.getHandOffNumber() != null && !acc.getHandOffNumber().equals("")){
                item = new QSItem(ITEM_PULL_CALL, R.string.tPullCall,  R.drawable.icon_pushcell);
                mQsItems.add(item);
            }
        }
        
        // Voicemail is added whatever the registration or call state, so the list is never empty.
        item = new QSItem( ITEM_VOICEMAIL, R.string.tVoiceMail, R.drawable.btn_dialpad_voice_mail);
        mQsItems.add( item );

        return mQsItems.size();
    }
    
    /**
     * The adapter already holds mQsItems, so updateItems only rebinds that same list, and
     * notifyDataSetChanged makes the ListView redraw its rows.
     */
    public void refreshList()
    {
        createDataLists();
        mAdapter.updateItems( mQsItems );
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick( AdapterView<?> list, View view, int position, long id )
    {
        // The position indexes mQsItems directly; this matches the rows because the adapter shows
        // that same list.
        QSItem clickedQsItem = mQsItems.get( position );
        String stErr = null;
        boolean callGrabberEnb = false;
        boolean meetMeEnb = false;
        
        // The flags are read again at click time, so if a flag is cleared after the last refresh,
        // tapping its item does nothing.
        if (mPrimaryAccount != null  &&  mPrimaryAccount.isRegistered())
        {
            callGrabberEnb = mPrimaryAccount.getBool( EAccSetting.GenbandAccEnableCallGrabber );
            meetMeEnb = mPrimaryAccount.getBool( EAccSetting.GenbandAccEnableMeetMeConference );
        }

        switch (clickedQsItem.mId)
        {
        case ITEM_VOICEMAIL:
            // An empty or null nickname skips the call and leaves stErr null, so nothing is
            // reported.
            if (!TextUtils.isEmpty( mPrimAccNickName ))
            {
                stErr = getPhoneUICtrl().callVoiceMail( mPrimAccNickName );
            }
            break;
        
        case ITEM_CALL_GRABBER:
            if (callGrabberEnb)
            {
                stErr = getPhoneUICtrl().callGrabber( mPrimAccNickName, mVoipAvailable );
            }
            break;

        case ITEM_PUSH_TO_CELL:
            // pushToCell returns a boolean, so a failure is turned into this fixed message.
            if( !getPhoneUICtrl().pushToCell( mPrimAccNickName))
            {
                stErr = "Failed to place Cell Call!";
            }
            break;

        case ITEM_PUSH_TO_VOIP:
            // Unlike the grabber and meet-me cases, this runs without checking the account flags
            // again.
            stErr = getPhoneUICtrl().pushToVoIP( mPrimAccNickName );
            break;

        case ITEM_MEET_ME_CONF:
            if (meetMeEnb)
            {
                stErr = getPhoneUICtrl().meetMeConference( mPrimAccNickName );
            }
            break;

        case ITEM_PULL_CALL:
            Account pullAcc = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
            // A missing account or a failed pull sends a titled error straight to the status bar
            // and leaves stErr null, so the generic report below is skipped.
            if(pullAcc == null || !getPhoneUICtrl().pullCall( pullAcc.getStr( EAccSetting.Nickname ) ))
            {
                String statusMsg = getMainActivity().getResources().getString(
                        R.string.tPullCallFailed );
                String statusMsgTitle = getMainActivity().getResources().getString(
                        R.string.tPullCall );
                getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents()
                        .sendNewErrorMsg( statusMsgTitle, statusMsg,
                                StatusMessage.EStatusMsgCategory.PHONE_CATEGORY );
            }            break;

        default:
        	Log.w(LOG_TAG, " Pressed an inactive option!");
            break;
        }
        
        ///////////////////////////////////////////////////
        //   If there was an error then display it
        ///////////////////////////////////////////////////
        if (stErr != null)
        {
            // A non-null stErr is error text returned by the controller or set above; null means
            // success or an action that was skipped.
            getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents()
                .sendNewErrorMsg( stErr, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY );
        }
    }
    
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // Back is always consumed. Example: on eQuickStart with 0 calls, the state becomes idle
        // and the details screen stays; with 1 or more calls, the state moves on to in-call and
        // the details screen is removed.
        if( keyCode == KeyEvent.KEYCODE_BACK )
        {
            if(getScreen() == EScreen.eQuickStart)
            {
                getPhoneUICtrl().switchToState( IPhoneUIEvents.EPhoneUIState.eIdle );
                if(getPhoneUICtrl().getCallCount() > 0)
                {
                    getPhoneUICtrl().switchToState( IPhoneUIEvents.EPhoneUIState.eInCall );
                    getMainActivity().getScreenManager().removeScreen( EScreenContainer.DetailsScreen, false);
                }
            }
            else if (getScreen() == EScreen.eQuickStartInCall) {
                getPhoneUICtrl().switchToState( IPhoneUIEvents.EPhoneUIState.eInCall );
                getMainActivity().getScreenManager().removeScreen( EScreenContainer.DetailsScreen, false);
            } else {
                getMainActivity().getScreenManager().removeScreen( EScreenContainer.DetailsScreen, false);
            }
            return true;
        }
        return super.onKeyDown( keyCode, event );
    }

    /**
     * Nothing is saved or restored, because onStart rebuilds the list from live state.
     */
    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState screenState) {
    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState) {
    }
    
    /**
     * Called only for a registered, non-null account. On Wi-Fi the mode defaults to
     * CALLING_MODE_VOIP unless the account enables its own Wi-Fi mode; on any other connection the
     * mobile-data mode is read.
     */
    private int getCallingMode()
    {
        INetworkCtrlObserver.EConnType connType =  getMainActivity().getController().getNetworkCtrl().getEvents().getConnectionStatus();
        int ccMode;
        if ( connType == INetworkCtrlObserver.EConnType.Wifi )
        {
            ccMode = AccountDetailsPrefFragment.CALLING_MODE_VOIP;  // default for Wifi
            if (mPrimaryAccount.getBool( EAccSetting.GenbandAccEnableWifiCM))
            {
                ccMode = mPrimaryAccount.getInt( EAccSetting.GenbandAccWifiCallingMode );
            }
        }
        else    //  Not on Wifi
        {
            ccMode = mPrimaryAccount.getInt( EAccSetting.GenbandMobileDataCallingMode );
        }
        
        return ccMode;
    }
}
