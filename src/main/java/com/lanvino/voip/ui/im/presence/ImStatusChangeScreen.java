/*
 * Lets the user choose their own presence status and edit a free-text note, then publishes both
 * through the presence controller. The constructor wires the adapter, the status list, the note
 * field and the buttons. onCreate loads the current presence into them. Publishing happens in
 * onKeyDown on Back, which the Done button simulates, and, when passive presence is on, right
 * after each tap in the list. Only with passive presence does the screen register as a presence
 * observer, attaching in onCreate and detaching in onDestroy, so outside changes refresh the list
 * and note. onStart and onStop switch the soft-input mode and hide or show the navigation screen
 * as a pair.
 */
package com.lanvino.voip.ui.im.presence;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.im.misc.IMBaseScreen;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.presence.IPresenceUIActions;
import com.lanvino.voip.uicontroller.presence.IPresenceUIObserver;

public class ImStatusChangeScreen extends IMBaseScreen
    implements IPresenceUIObserver, AdapterView.OnItemClickListener, View.OnKeyListener, View.OnClickListener
{
    private static final String LOG_TAG = ImStatusChangeScreen.class.getSimpleName();
    
    /**
     * Longest note in characters; the text watcher cuts longer input down to this.
     */
    private final int MAX_CUSTOM_NOTE_SIZE = 64;
    
    private PresenceStatusScreenWrapper mScreen;
    private ImPresenceStatusAdapter mAdapter;
    private Presence mPresence;
    private ListView mListView;
    
    @Inject(id = R.id.im_personal_status_done,
            back = ESetting.ColorBrandDefault,
            fore = ESetting.ColorBrandDefault,
            fade=true)
    private ImageView mDoneButton;

    @Inject(id = R.id.im_personal_status_topActionBar, tag = 5, back = ESetting.ColorNavBar)
    private View mTopActionBar;
    
    public ImStatusChangeScreen(MainActivity mainActivity)
    {
        super(mainActivity);
        
        // The adapter's status list is fixed here from the settings current at construction.
        mAdapter = new ImPresenceStatusAdapter(getMainActivity());
        mListView = (ListView)getScreenLayout().findViewById(R.id.im_personal_status_lvStatusList);
        
        mScreen = new PresenceStatusScreenWrapper(getScreenLayout());
        mListView.setAdapter(mAdapter);
        
        boolean lbChangeStatusFeature;
        
        // Status changes are allowed unless the global setting disables them.
        lbChangeStatusFeature = !mSettingsUICtrl.getBool(ESetting.FeatureDisableStatusChange);
        
        // With this flag on and a primary account present, the account's own setting replaces the
        // global result entirely, in either direction.
        if(mSettingsUICtrl.genbandEnabled()){ 
        	Account genbandAccount = mAccountsUICtrl.getPrimaryAccount();
        	if(genbandAccount != null){
        		lbChangeStatusFeature = !genbandAccount.getBool(EAccSetting.GenbandAccDisableChangeMyStatus);
        	}	
        }
        
        mDoneButton.setOnClickListener(this);
        // When changes are disabled, no item listener is set, so the selection stays as loaded.
        // Back still publishes that status together with the current note.
        mListView.setClickable(lbChangeStatusFeature); 
        if (lbChangeStatusFeature)  {
            mListView.setOnItemClickListener(this);
        }
        // The key listener only handles Enter, hiding the keyboard; the watcher enforces the
        // length limit and shows or hides the delete button.
        mScreen.getPresenceStatusText().setOnKeyListener(this);
        mScreen.getPresenceStatusText().addTextChangedListener(mCustomNoteTextWatcher);
        
       
        
        mScreen.getDeleteCustomNoteButton().setOnClickListener(this);
        
		mToolbarLeft.setTitle(R.string.tMyPresenceNote);
		// The layout holds both a list and a recycler view; this screen uses the list.
		getScreenLayout().findViewById(R.id.im_personal_status_lvStatusList).setVisibility(View.VISIBLE);
		getScreenLayout().findViewById(R.id.im_personal_status_recycler_view).setVisibility(View.GONE);
        Utils.applyFontsToAllChildViews(getScreenLayout(), true);
    }

    @Override
    protected int getLayoutResourceId(){
    	return R.layout.im_personal_status;
    }
    
    @Override
    public EScreen getScreen()
    {
        return EScreen.ImStatusChangeScreen;
    }

    @Override
    public EScreenGroup getScreenGroup()
    {
        return EScreenGroup.Im;
    }

    @Override
    protected void onCreate()
    {
        super.onCreate();
        
        // Passive presence is the only case where outside updates should refresh this screen while
        // it is open.
        if(mSettingsUICtrl.getBool(ESetting.FeaturePassivePresence)){
            getMainActivity().getUIController().getPresenceUICBase().getObservable().attachObserver(this);
        }

        
        mPresence = getMainActivity().getUIController().getPresenceUICBase().getUICtrlEvents().getPresence();
        
        // If the current status is not in the adapter's list, the first row ends up checked.
        mAdapter.setSelectedItem(mPresence.getStatus());
        mScreen.getPresenceStatusText().setText(mPresence.getRealPresenceNote());
        // Removes focus from the note field after it is filled in.
        mScreen.getPresenceStatusText().clearFocus();

        // The note caption and field are hidden together when the note feature is disabled or no
        // IM account is active.
        int visibility = (mSettingsUICtrl.getBool(ESetting.FeatureDisableMyStatusNote) || mAccountsUICtrl.getActiveImAccounts().isEmpty()) ? View.GONE : View.VISIBLE;
        mScreen.getPresenceStatusCaption().setVisibility(visibility);
        mScreen.getCustomNoteContainer().setVisibility(visibility);
    }

    @Override
    protected void onDestroy()
    {
        Log.d(LOG_TAG, "onDestroyUI() - ImStatusChangeScreen");

        // Detaches under the same setting check used for attaching in onCreate.
        if(mSettingsUICtrl.getBool(ESetting.FeaturePassivePresence)){
            getMainActivity().getUIController().getPresenceUICBase().getObservable().detachObserver(this);
        }
        mAdapter = null;
        super.onDestroy();
    }
    
    @Override
    protected void onStart()
    {
        // Set before super.onStart so the layout resizes around the keyboard while the note is
        // edited; onStop restores ADJUST_NOTHING.
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
        super.onStart();
        
        ((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
        
 		// The left toolbar and its container are hidden while this screen shows.
 		mToolbarLeft.setVisibility(View.GONE);
		getScreenLayout().findViewById(R.id.screen_toolbar_left).setVisibility(View.GONE);
 		
    }
    
	@Override
	protected void onStop() {
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		
		((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
		
		super.onStop();
	} 
	
    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState aSavedState)
    {
    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState aSavedState)
    {
    }

    @Override
    public void onClick(View aView)
    {
        if(aView.getId() == R.id.im_personal_status_done){
            // Sends a full Back press, down then up, through the activity, so Done acts like
            // pressing Back.
            getMainActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            getMainActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,   KeyEvent.KEYCODE_BACK));
        } else if(aView.getId() == mScreen.getDeleteCustomNoteButton().getId()){
            // Clearing the text triggers the watcher, which hides the delete button again.
            mScreen.getPresenceStatusText().getText().clear();    
        }
    }
    
    @Override
    public boolean onKeyDown(int aKeyCode, KeyEvent aEvent)
    {
        if (aKeyCode == KeyEvent.KEYCODE_BACK)
        {
            // Publishes before super handles Back, so the status and note are sent while the
            // screen's views still hold them.
            publishPresence();
        }
        return super.onKeyDown(aKeyCode, aEvent);
    }

    @Override
    protected void mapColoringViews()
    {
        super.mapColoringViews();
        
        // set action bar color
        addColorViewMapping(
                R.id.im_personal_status_topActionBar, 
                null, 
                ESetting.ColorNavBar);

        // The "My presence" title is colored with the nav-bar color inverted, so it stands out
        // against the bar.
        addColorViewMapping(
                R.id.im_personal_status_tvMyPresence, 
                null, 
                ESetting.ColorNavBar, 
                ColoringHelper.EColoringMode.Inverse);   
        
        // set background color
        addColorViewMapping(
                R.id.im_personal_status_lvStatusList,
                null,
                ESetting.ColorSelection);
    }
    
    @Override
    public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId)
    {
        // Sets the selection first and reads it back from the adapter, so an out-of-range position
        // resolves to the first status just as it does in the adapter.
        mAdapter.setSelectedItem(aPosition);
        Presence.EPresenceStatus lStatus = mAdapter.getSelectedItem();
        // Counts active SIP and XMPP accounts. The do-not-disturb warning only appears when at
        // least one exists, and the selection is kept either way.
        int accCount = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents()
                .getNumberActiveAccounts(EAccountType.Sip, EAccountType.Xmpp);
        if (lStatus == EPresenceStatus.eDoNotDisturb && accCount > 0) {
            CustomToast.makeCustText(getMainActivity(), R.string.pr_message_dnd_warning, Toast.LENGTH_LONG).show();
        }
        
        // With passive presence the choice goes out at once; otherwise it waits for Back.
        if(mSettingsUICtrl.getBool(ESetting.FeaturePassivePresence))                
            publishPresence();
    }
    
    @Override
    public boolean onKey(View aView, int aKeyCode, KeyEvent aEvent)
    {
        boolean lbHandled = false;

        // Only the down event of Enter is consumed, which hides the keyboard; every other key
        // returns false and reaches the field as normal.
        if (aEvent.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch(aKeyCode)
            {
            case KeyEvent.KEYCODE_ENTER:
                InputMethodManager loInputMethodManager = (InputMethodManager) getMainActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                loInputMethodManager.hideSoftInputFromWindow(getScreenLayout().getWindowToken(), 0);
                lbHandled = true;
            }
        }
        return lbHandled;
    }
    
    @Override
    public void onPresenceUpdate(Presence aPresence)
    {
        // Called only while attached, that is, under passive presence. It overwrites any note the
        // user is typing.
        mAdapter.setSelectedItem(aPresence.getStatus());
        mScreen.getPresenceStatusText().setText(aPresence.getRealPresenceNote());
        mScreen.getPresenceStatusText().clearFocus();
    }
    
    private TextWatcher mCustomNoteTextWatcher = new TextWatcher() {
        
        @Override
        public void onTextChanged(CharSequence aText, int start, int before, int count) {
        }
        
        @Override
        public void beforeTextChanged(CharSequence aText, int start, int count, int after) {
        }
        
        @Override
        public void afterTextChanged(Editable aText) {
            // INVISIBLE rather than GONE keeps the button's space, so the field does not shift as
            // it appears and disappears.
            if(aText.toString().isEmpty()){
                mScreen.getDeleteCustomNoteButton().setVisibility(View.INVISIBLE);  
            } else {
                mScreen.getDeleteCustomNoteButton().setVisibility(View.VISIBLE);
                
                // For example, pasting 70 characters shows the toast, keeps the first 64 and puts
                // the cursor at 64. The setText call fires this watcher again with 64 characters,
                // which is not over the limit, so it does not loop.
                if(aText.toString().length() > MAX_CUSTOM_NOTE_SIZE){
                    CustomToast.makeCustText(getMainActivity(),
                            R.string.tCustomStatusNoteMaxMeassage, Toast.LENGTH_LONG).show();
                    mScreen.getPresenceStatusText().setText(aText.subSequence(0, MAX_CUSTOM_NOTE_SIZE));
                    mScreen.getPresenceStatusText().setSelection(MAX_CUSTOM_NOTE_SIZE);
                }
            }
        }
    };
    
    private void publishPresence()
    {
        // Builds a fresh Presence holding only the selected status and the note text, and replaces
        // mPresence with it.
        EPresenceStatus lStatus = mAdapter.getSelectedItem();
        
        String lNote = mScreen.getPresenceStatusText().getText().toString();
        
        mPresence = new Presence(null, null);
        mPresence.setStatus(lStatus);
        mPresence.setPresenceNote(lNote);
        
        IPresenceUIActions presenceCtrl = getMainActivity().getUIController().getPresenceUICBase().getUICtrlEvents();
        
        presenceCtrl.updatePresence(mPresence);

        // The change check is read after updatePresence. If nothing changed the user gets a toast;
        // otherwise the presence is saved to settings, so settings only store presences the
        // controller accepted.
        if(presenceCtrl.isPresenceChanged() == false)
            CustomToast.makeCustText(getMainActivity(),
                    LocalString.getStr(R.string.tPresenceCannotBeChanged), 
                Toast.LENGTH_LONG)
                .show();
        else
            presenceCtrl.savePresenceToSettings(mPresence);            
    }

	/**
	 * Required by the observer interface; this screen only reacts to its own presence.
	 */
	@Override
	public void onRemoteEndPresenceChanged(String accId, String remoteAddr, EPresenceStatus presenceStatus, String presenceNote)
	{
		//nothing to do
	}

	@Override
	public void onBuddyRequestNumberChanged(int aNewRequestsCounter, int aAllRequestsCounter) 
	{
		//nothing to do
	}
}
