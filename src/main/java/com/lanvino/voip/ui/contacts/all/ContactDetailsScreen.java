/*
 * Shows one contact's details and routes the user's actions on them. onStart takes the contact
 * from the contacts controller, or from the UI controller as a fallback. It then fills the name,
 * circle-cropped photo, company and presence, and shows or hides the IM, email and friend buttons
 * from settings and the contact type. Last, it gives ContactPhoneAdapter a list of numbers built
 * from regular phones, softphones and an optional discovery entry. mContact and mContactType, set
 * in onStart, drive the options menu, the click handlers and the presence callback, so those
 * expect onStart to have found a contact. Subclasses decide what editing means through
 * onEditContactClicked.
 */
package com.lanvino.voip.ui.contacts.all;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.discovery.ContactDiscoverySyncThread;
import com.lanvino.common.controller.contact.discovery.IContactDiscoveryCtrlActions;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.base.ContactBaseScreen;
import com.lanvino.voip.ui.contacts.unified.UnifiedContactsScreenPresenter;
import com.lanvino.voip.ui.contacts.wrappers.ContactPhoneAdapter;
import com.lanvino.voip.ui.contacts.wrappers.ContactScreenWrapper;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.ArrayList;
import java.util.List;

/**
 * Details screen where contact data is displayed
 */
public abstract class ContactDetailsScreen extends ContactBaseScreen implements View.OnClickListener, IPermissionCallback {

    /**
     * Log tag used by every Log call in this class.
     */
    private final static String TAG = ContactDetailsScreen.class.getSimpleName();
    /**
     * Request code given to PermissionHandler.requestPermission; onRequestPermissionsResult reacts
     * only to this code and ignores any other.
     */
    private static final int REQUEST_WRITE_CONTACTS = 111;

    /**
     * Kind of contact on screen. onStart seeds it from the screen parameters, then
     * updateContactType overwrites it from the contact's own type. Genband, Buddy and Favourite
     * can therefore only arrive through the parameters.
     */
    public enum ContactViewScreenType {
        Regular,
        Genband,
        GenbandDirectory,
        GenbandFriend,
        Ldap,
        Buddy, Favourite
    }

    /**
     * Contact being shown; null until onStart finds one, and it stays null if both lookups fail,
     * which is why the menu code checks it.
     */
    private ContactFullInfo mContact;
    private ContactViewScreenType mContactType = ContactViewScreenType.Regular;
    private ISettingsUiCtrlActions mSettingsUiCtrl;
    private IAccountsUiCtrlActions mAccountsUICtrl;
    private IImageUICtrlActions mImageUICtrl;
    /**
     * Built once in the constructor; its data is replaced on every onStart, it is dismissed in
     * onStop and detached from the status bar observable in onDestroy.
     */
    private ContactPhoneAdapter mAdapter;
    /**
     * Set by showHideRcsFeatures; when true, mapColoringViews leaves the send-IM icon out of the
     * brand tint mapping.
     */
    private boolean rcsChat = false;

    private ContactScreenWrapper mScreen;
    /**
     * Fallback avatar for contacts with no large photo; stays null if the resource lookup in the
     * constructor fails.
     */
    private Bitmap mDefaultImageDrawable;

    public ContactViewScreenType getContactViewScreenType() {
        return mContactType;
    }

    /**
     * Takes the settings, accounts and image UI controllers from the activity, wraps the inflated
     * layout, and registers this screen as click listener for the IM, email, add-as-friend and
     * add-to-native buttons.
     */
    public ContactDetailsScreen(MainActivity aMainActivity) {
        super(aMainActivity);

        mSettingsUiCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
        mAccountsUICtrl = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
        mImageUICtrl = getMainActivity().getUIController().getImageUICBase().getUICtrlEvents();

        // The adapter is handed the plain LinearLayout phone container rather than a list view,
        // and fills it with rows itself.
        LinearLayout fakeList = (LinearLayout)getScreenLayout().findViewById(R.id.contacts_view_llPhoneContainer);
        mAdapter = new ContactPhoneAdapter(getMainActivity(), fakeList, this);

        mScreen = new ContactScreenWrapper(getScreenLayout());

        mScreen.getSendIMButton().setOnClickListener(this);
        mScreen.getSendEmailButton().setOnClickListener(this);
        mScreen.getAddAsFriendButton().setOnClickListener(this);
        mScreen.getAddToNativeButton().setOnClickListener(this);
        // A null typeface with Typeface.NORMAL drops any bold style coming from the layout for the
        // IM and email buttons.
        mScreen.getSendIMButton().setTypeface(null, Typeface.NORMAL);
        mScreen.getSendEmailButton().setTypeface(null, Typeface.NORMAL);

        // The cast needs default_avatar to be a BitmapDrawable; any other drawable type would
        // throw ClassCastException here.
        if (getMainActivity() != null && getMainActivity().getResources() != null &&
            getMainActivity().getResources().getDrawable(R.drawable.default_avatar) != null)
            mDefaultImageDrawable = ((BitmapDrawable)getMainActivity().getResources().getDrawable(R.drawable.default_avatar)).getBitmap();
    }

    /*****************************************************************************************************************************
     * ACTIVITY DELEGATE IMPLEMENTATION
     ****************************************************************************************************************************/
    @Override
    protected int getLayoutResourceId() {
        return R.layout.contact_details_screen;
    }
    
    @Override
    public EScreenGroup getScreenGroup() {     
        return EScreenGroup.Contact;
    }
    
    @Override
    protected void onCreate() {
        super.onCreate();
        mToolbarLeft.setTitle(R.string.tContactDetails);
    }
    
    @Override
    protected void onStart() {
        // Only a ContactViewScreenType in the first slot is used; a null, empty or differently
        // typed list leaves mContactType as it was.
        ArrayList<Object> listOfParams = getScreenKey().getScreenInstanceId();
        if (listOfParams != null && !listOfParams.isEmpty() && listOfParams.get(0) instanceof ContactViewScreenType)
            mContactType = (ContactViewScreenType) listOfParams.get(0);

        // Lookup order is the contacts controller's about-to-view contact, then the UI
        // controller's contact-for-screens. If both are null the method returns before
        // super.onStart(), leaving the views as they were.
        mContact = Controllers.get().contacts.getAboutToViewContact();
        if(mContact == null) {
            Log.e(TAG, "mContact from contact UI controller is NULL");
            mContact = getContactUICtrl().getContactForScreens();
            if(mContact == null) {
                Log.e(TAG, "mContact from contact controller is NULL");
                return;
            }
        }
        // Runs after the lookup so the contact's own type wins over the screen parameter.
        updateContactType();
        // Clears the handoff once consumed, so a later onStart falls back to getContactForScreens
        // unless a caller sets a new contact.
        Controllers.get().contacts.setAboutToViewContact(null);
        mScreen.getContactNameInfo().setText(mContact.getDisplayNameForUI());

        boolean lbImEnabled = mSettingsUiCtrl.getBool(ESetting.ImPresence);

        boolean lbGanbandEnabled = mSettingsUiCtrl.genbandEnabled();

        Bitmap lImageBitmap = mContact.getLargePhoto();;

        if (lImageBitmap == null)
            lImageBitmap = mDefaultImageDrawable;

        mScreen.getContactImage().setImageBitmap(lImageBitmap);;


        String lsCompany = mContact.getCompany();

        // The image is read back from the ImageView so the default avatar is cropped too; if
        // cropToCircle returns null the square image stays.
        Drawable squareDrawable = mScreen.getContactImage().getDrawable();
        if (squareDrawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable)squareDrawable).getBitmap();
            if(bitmap != null) {
                Bitmap circle = mImageUICtrl.cropToCircle(bitmap);
                if(circle != null) {
                    mScreen.getContactImage().setImageBitmap(circle);
                }
            }
        }

        if (!TextUtils.isEmpty(lsCompany)) {
            mScreen.getCompany().setText(lsCompany);
            mScreen.getCompany().setVisibility(View.VISIBLE);
        } else
        {
            mScreen.getCompany().setVisibility(View.GONE);
        }
        // Presence is looked up only for contacts with an extension. With the genband setting on,
        // the contact's own presence comes first, then any buddy found by extension. Otherwise
        // only a SipBuddy's presence is used.
        Presence lPresence = null;
        String lsExtension = mContact.getExtensionWithDomain();

        if (!TextUtils.isEmpty(lsExtension)) {
            if (lbGanbandEnabled) {
               lPresence = mContact.getPresence();

               if (lPresence == null)
               {
                   Buddy lBuddy = getBuddyUICtrl().getBuddy(lsExtension, null);

                   if (lBuddy != null)
                        lPresence = lBuddy.getPresence();
               }
            } else {
                Buddy lBuddy = getBuddyUICtrl().getBuddy(lsExtension, null);
                if (lBuddy instanceof SipBuddy)
                    lPresence = lBuddy.getPresence();
            }
        }

        // The icon and note are shown only when presence was found, the IM presence setting is on
        // and the contact is not a directory entry; in every other case the subtitle is cleared.
        if (lPresence != null && lbImEnabled && mContactType != ContactViewScreenType.GenbandDirectory) {
            mScreen.getPresenceImage().setImageDrawable(lPresence.getStatus().getIcon());
            mToolbarLeft.setSubtitle(lPresence.getPresenceNote());
            mScreen.getPresenceImage().setVisibility(View.VISIBLE);
        } else {
            mToolbarLeft.setSubtitle("");
            mScreen.getPresenceImage().setVisibility(View.GONE);
        }

        // Both buttons start hidden; below, only a GENBAND_DIRECTORY contact whose account has the
        // personal address book setting enabled gets the add-as-friend button.
        mScreen.getAddToNativeButton().setVisibility(View.GONE);
        mScreen.getAddAsFriendButton().setVisibility(View.GONE);


            // For directory and LDAP contacts the presence image is hidden again here, overriding
            // whatever the presence block above decided.
            if( mContact.getType() == ContactFullInfo.ContactFullInfoType.GENBAND_DIRECTORY )
            {
                if(!TextUtils.isEmpty(mContact.getAccountId()))
                {
                    Account account = mAccountsUICtrl.getAccount(mContact.getAccountId());
                    if(account != null)
                    {
                        boolean canShowButton = account.getBool(EAccSetting.GenbandAccEnablePersonalAddressBook);
                        if(canShowButton)
                              mScreen.getAddAsFriendButton().setVisibility(View.VISIBLE);
                    }
                }
                mScreen.getAddToNativeButton().setVisibility(View.GONE);
                mScreen.getPresenceImage().setVisibility(View.GONE);
            }
            else if(mContact.getType() == ContactFullInfo.ContactFullInfoType.LDAP)
            {
                mScreen.getAddToNativeButton().setVisibility(View.GONE);
                mScreen.getPresenceImage().setVisibility(View.GONE);
            }
            else
            {
                mScreen.getAddAsFriendButton().setVisibility(View.GONE);
            }


        // From getPhones only entries with main type ePhoneNumber are kept, then every softphone
        // is appended. For example, two phones of which one is ePhoneNumber plus one softphone
        // give a list of two. A discovery entry may be added last further down.
        ArrayList<PhoneNumber> phoneNumbers = new ArrayList<PhoneNumber>();

        for (PhoneNumber tPhone : mContact.getPhones())
        {
            if(tPhone.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber)
                phoneNumbers.add(tPhone);
        }

        for (PhoneNumber tPhone : mContact.getSoftphones())
        {
            phoneNumbers.add(tPhone);
        }

        String lsSipAddress = mContact.getSipAddress();
        int liVisibility;
        // The phone section is hidden only when there is neither a SIP address nor any number. The
        // discovery entry added later does not count toward this check.
        if (TextUtils.isEmpty(lsSipAddress) && phoneNumbers.size() <= 0)
            liVisibility = View.GONE;
        else
            liVisibility = View.VISIBLE;
            
        mScreen.getPhoneContainer().setVisibility(liVisibility);
        mScreen.getPhoneDivider().setVisibility(liVisibility);

        // IM needs an extension plus the IM presence or genband setting. The next block then
        // forces it hidden whenever IM presence is off, so with IM presence off and genband on it
        // still stays hidden.
        if (!TextUtils.isEmpty(lsExtension) && (lbImEnabled || lbGanbandEnabled)) // generally disables feature only on contacts with ext set
            liVisibility = View.VISIBLE;
        else
            liVisibility = View.GONE;
        if ( !mSettingsUiCtrl.getBool(ESetting.ImPresence)) {
            mScreen.getSendIMButton().setVisibility(View.GONE);
            mScreen.getSendIM().setVisibility(View.GONE);
        }
        else
        {
            mScreen.getSendIMButton().setVisibility(liVisibility);
            mScreen.getSendIM().setVisibility(liVisibility);
        }

        // false skips the adapter redraw, because assignData and refreshState follow anyway.
        showHideRcsFeatures(false);

        String lsEmail = mContact.getEmail();
        if (TextUtils.isEmpty(lsEmail))
            liVisibility = View.GONE;
        else
            liVisibility = View.VISIBLE;
        mScreen.getSendEmailButton().setVisibility(liVisibility);
        mScreen.getSendEMail().setVisibility(liVisibility);
        // The text is set even when the email is empty; the button is hidden in that case.
        mScreen.getSendEmailButton().setText(lsEmail);

        
        String lsDisplayName = mContact.getDisplayName();
        if (TextUtils.isEmpty(lsDisplayName))
        {
            // With no display name, first and last name are joined by a space; String.format
            // renders a null part as the text "null".
            lsDisplayName = String.format("%s %s", mContact.getFirstName(), mContact.getLastName());
        }

        // Only with the genband setting on is the title replaced by the name, cut at the first
        // '|': "Ann Lee|work" becomes "Ann Lee". Otherwise the title stays the one set in
        // onCreate.
        if (lbGanbandEnabled) {
            if (lsDisplayName.contains("|")) {
                mToolbarLeft.setTitle(lsDisplayName.substring(0, lsDisplayName.indexOf("|")));

            } else {
                mToolbarLeft.setTitle(lsDisplayName);
            }
        }

        // The discovery controller is queried by contact id. A hit adds a synthetic row labelled
        // "<discovery label> (num)" whose number is the aor with its first "sip:" removed, e.g.
        // "sip:1001@host" becomes "1001@host".
        IContactDiscoveryCtrlActions discovery = BriaVoipService.get().GetController().getContactDiscoveryCtrl().getEvents();
        ContactDiscoverySyncThread.Number num = discovery.getDiscoveryNumber(mContact.getId());
        if(num != null)
        {
            PhoneNumber discoveryNumber = new PhoneNumber();
            discoveryNumber.setMainType(PhoneNumber.EPhoneNumberType.eDiscovery);
            discoveryNumber.setSubType(PhoneNumber.DISCOVERY_CODE); // bria id for discovery phone
            final String discoveryLabel = getMainActivity().getResources().getString(R.string.tPhoneTypeDiscovery);
            discoveryNumber.setSubtypeLabel(discoveryLabel + " (" + num.num + ")");
            discoveryNumber.setNumber(num.aor.replaceFirst("sip:", ""));
            phoneNumbers.add(discoveryNumber);
        }
        mAdapter.assignData(phoneNumbers, lsSipAddress, lsDisplayName, mContact); // assign always
        // refreshState runs after assignData so the rows reflect the data just assigned.
        mAdapter.refreshState();

        // hide navigation screen
        NavigationScreen navigationScreen = (NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
        // The navigation screen is hidden while details are shown; onStop shows it again.
        if (navigationScreen != null)
        {
            navigationScreen.hideNavigationScreen();
        }

        // The base class starts only after every view has been filled.
        super.onStart();
		
    }

    /**
     * Maps the contact's own type to a screen type. A null type, or a type not listed in the
     * switch, leaves mContactType as set from the parameters or the previous showing.
     */
    private void updateContactType() {
        if(mContact != null && mContact.getType() != null) {
            switch (mContact.getType()) {
                case DEFAULT:
                    mContactType = ContactViewScreenType.Regular;
                    break;
                case GENBAND_FRIEND:
                    mContactType = ContactViewScreenType.GenbandFriend;
                    break;
                case GENBAND_DIRECTORY:
                    mContactType = ContactViewScreenType.GenbandDirectory;
                    break;
                case LDAP:
                    mContactType = ContactViewScreenType.Ldap;
                    break;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        // show navigation screen
        NavigationScreen navigationScreen = (NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
        if (navigationScreen != null)
            navigationScreen.showNavigationScreen();

        // Runs after the navigation screen is restored, so the adapter is dismissed each time the
        // screen stops.
        mAdapter.dismiss();
    }
    
    @Override
    protected void onDestroy() {
        // The adapter attached itself to the status bar in its constructor.
        getMainActivity().getUIController().getStatusBarUICBase().getObservable().detachObserver(mAdapter);
        super.onDestroy();
    }
    
    @Override
    protected void onRefresh() {
        super.onRefresh();
    }
        
    @Override
    protected boolean onPrepareOptionsMenu(Menu menu) {

        // The menu is rebuilt on each call. The favourite icon reflects the current flag and
        // appears only with a contact and the favourites feature on. Every type except Ldap and
        // GenbandDirectory gets Edit. Ldap gets the same item id under the add-to-native title, so
        // both reach onEditContactClicked. Directory entries get no such item.
        super.onPrepareOptionsMenu(menu);

        final Drawable favouriteIcon;
        if (mContact != null && mContact.getFavourite())
            favouriteIcon = recolorForToolbar(R.drawable.btn_favourite_selected);
        else
            favouriteIcon = recolorForToolbar(R.drawable.btn_favourite);

        if (mContact != null && mSettingsUiCtrl.getBool(ESetting.FeatureFavourites)) {
            menu.add(0, R.id.miContactDetailsFav, 0, R.string.tContactDetailsFav).setIcon(favouriteIcon).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        if (mContactType != ContactViewScreenType.Ldap && mContactType != ContactViewScreenType.GenbandDirectory) {
            menu.add(0, R.id.miContactDetailsEdit, 0, R.string.tContactDetailsEdit).setIcon(recolorForToolbar(R.drawable.btn_update__contact_details)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        if (mContactType == ContactViewScreenType.Ldap) {
            menu.add(0, R.id.miContactDetailsEdit, 0, R.string.tAddToNative).setIcon(recolorForToolbar(R.drawable.btn_update__contact_details)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        return true;
    }
    
    @Override
    protected boolean onOptionsItemSelected(MenuItem item) {
        // Every case here is handled unless the default branch defers to the base class.
        boolean lbAlreadyHandled = true;
        switch(item.getItemId()) 
        {
        case R.id.miContactDetailsEdit:
            onEditContactClicked(mContact);
            break;
        case R.id.miContactDetailsFav:
            // mContact is non-null here because the favourite item is only added when a contact
            // exists. Invalidating the menu makes onPrepareOptionsMenu rebuild it with the other
            // star icon.
            mContact.setFavourite(!mContact.getFavourite());
            getContactUICtrl().saveFavorite(mContact);
            getMainActivity().getSupportActionBar().invalidateOptionsMenu();
            mToolbarLeft.invalidate();
            break;
        default:
            lbAlreadyHandled = super.onOptionsItemSelected(item);
        }
        return lbAlreadyHandled;
    }
    
    /**
     * Nothing is stored; onStart rebuilds everything from the controllers each time.
     */
    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState bundle) {
    }
    
    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState bundle) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here: the details container is cleared and refilled with the
        // unified contacts screen, and every other key goes to the base class.
        boolean lbAlreadyHandled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                getContactUICtrl().setGoToCallScreenOnBack(false);
                if(getContactUICtrl().isGoToCallScreenOnBack())
                    Log.e(TAG, "Unused IF branch, please remove!");

                ScreenStateStorage.ScreenKey screenKey;
                if(mSettingsUiCtrl.genbandEnabled()) {
                    // Friend and directory contacts return to the contacts list opened on its
                    // FRIENDS filter when the genband setting is on; every other case opens it
                    // unfiltered.
                    if(mContactType == ContactViewScreenType.GenbandFriend || mContactType == ContactViewScreenType.GenbandDirectory) {
                        screenKey = new ScreenStateStorage.ScreenKey(EScreen.UnifiedContactsScreen.getScreenID(), UnifiedContactsScreenPresenter.EContactsFilterType.FRIENDS);
                    } else {
                        screenKey = new ScreenStateStorage.ScreenKey(EScreen.UnifiedContactsScreen.getScreenID());
                    }

                    // The current screen is removed from the container before the contacts screen
                    // is shown in the same container.
                    getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
                    getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenKey, false);
                } else {
                    screenKey = new ScreenStateStorage.ScreenKey(EScreen.UnifiedContactsScreen.getScreenID());
                    getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
                    getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenKey, false);
                }

                return true;

            default:
                lbAlreadyHandled = false;
                break;
        }

        if (lbAlreadyHandled)
        {
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Colors
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    
    @Override
    protected void mapColoringViews() {
        // Text and icons get the brand tint. Add-as-friend and add-to-native each get a second
        // mapping with ColorBrandDefault in the other slot and Simple mode.
        super.mapColoringViews();
        
        addColorViewMapping(R.id.contacts_view_tvSendIM, ESetting.ColorBrandTint, null);

        // Uses the rcsChat value from the latest showHideRcsFeatures call; a non-RCS result found
        // later is tinted directly in showHideRcsFeatures.
        if(!rcsChat)
            addColorViewMapping(R.id.contacts_view_ibSendIM, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.IconOnly);
        addColorViewMapping(R.id.contacts_view_tvSendMail, ESetting.ColorBrandTint, null);
        addColorViewMapping(R.id.contacts_view_ibSendMail, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.IconOnly);
        addColorViewMapping(R.id.contacts_view_tvSendIM_bottom, ESetting.ColorBrandTint, null);
        addColorViewMapping(R.id.contacts_view_ibSendIM_bottom, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.IconOnly);
        addColorViewMapping(R.id.contacts_view_ibAddAsFriend, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.IconOnly);
        addColorViewMapping(R.id.contacts_view_ibAddToNative, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.IconOnly);

        addColorViewMapping(R.id.contacts_view_ibAddAsFriend, null, ESetting.ColorBrandDefault, ColoringHelper.EColoringMode.Simple);
        addColorViewMapping(R.id.contacts_view_ibAddToNative, null, ESetting.ColorBrandDefault, ColoringHelper.EColoringMode.Simple);
    }
    
        
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Abstract (For Child telling about specifics)
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public abstract void onEditContactClicked(ContactFullInfo aContact);
    
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Callbacks
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void onSendImClicked(ImSession aImSession) {
        // Stores the session as the last IM session, then opens the conversation screen in the
        // details container, which picks that session up.
        Log.d(TAG, "onSendImClicked(" + aImSession.getAccountId() + ", " + aImSession.getRemoteAddress() + ")");
        getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(aImSession);
        getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
    }

    /**
     * Does the same as onSendImClicked; only the log text differs.
     */
    public void onSendSmsClicked(ImSession aImSession) {
        Log.d(TAG, "onSendSmsClicked(" + aImSession.getAccountId() + ", " + aImSession.getRemoteAddress() + ")");
        getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(aImSession);
        getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
    }

    /**
     * Dispatches on the clicked view's id; ids not listed are ignored.
     */
    @Override
    public void onClick(View aView) {
        // send IM
        if(aView.getId() == R.id.contacts_view_ibSendIM)
        {
            // Prefers the contact's own account, but only if it is registered and has IM presence
            // enabled.
            Account lAccount = mAccountsUICtrl.getAccount(mContact.getAccountId());
            // Fall back to the first active IM account for the contact's domain
            if (lAccount == null || !lAccount.isRegistered()|| !lAccount.getBool(EAccSetting.IsIMPresence))
            {
                List<Account> lAccountList = mAccountsUICtrl.getActiveImAccountsForDomain(mContact.getDomain());
                // An empty list leaves the original, unusable account in place, so the check below
                // shows the no-account toast.
                if(lAccountList.size() != 0)
                {
                    lAccount = lAccountList.get(0);
                }
            }

            if(lAccount != null && lAccount.isRegistered() && lAccount.getBool(EAccSetting.IsIMPresence))
            {

                String lsExtension = mContact.getExtensionWithDomain();
                String lsDisplayName = mContact.getDisplayNameForUI();
                if (!TextUtils.isEmpty(lsExtension)) {
                    // The session uses the account's nickname and the contact's extension; a null
                    // session ends the click with no message.
                    ImSession lImSession = getMainActivity().getUIController().getImUICBase().getUICtrlEvents().startImSession(
                            lAccount.getStr(EAccSetting.Nickname), lsExtension, ImSession.ESessionType.eIM);
                    if (lImSession != null) {
                        lImSession.setNickname(lsDisplayName);
                        lImSession.setContactId(mContact.getId());
                        onSendImClicked(lImSession);
                    }
                }
                else {
                    CustomToast.makeCustText(getMainActivity(), R.string.tNoExtensionSelected, Toast.LENGTH_LONG).show();
                }
            }
            else
                CustomToast.makeCustText(getMainActivity(), R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
        }  
        // add as GFriend
        else if (aView.getId() == R.id.contact_edit_menu_addAsFriend)
        {
            getContactUICtrl().setContactForScreens(mContact);
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditGBFriendScreen);
        }
        // add to native
        else if(aView.getId() == R.id.contact_edit_menu_addToNative)
        {
            // With the permission already granted the edit screen opens now; otherwise it opens
            // from onRequestPermissionsResult once the user grants it.
            if(PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS))
                addNewContactFromDirTab();
            else
                PermissionHandler.requestPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS, REQUEST_WRITE_CONTACTS, getMainActivity().getString(R.string.tPermissionContacts), this);
        }
        // send email
        else if (aView.getId() == R.id.contacts_view_ibSendMail)
        {

            // Email is blocked only when both the build check and the MDM data-leakage policy
            // hold.
            if (Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced()) {
                CustomToast.makeCustText(getMainActivity(), R.string.tMdmDisabledFeature, Toast.LENGTH_SHORT).show();
            }
            else {
                String lsEmail = mContact.getEmail();
                sendEmail(lsEmail);
            }
        }
        else if(aView.getId() == R.id.contacts_view_ibAddAsFriend)
        {

            // Each softphone is checked for an existing friend under the contact's account,
            // stopping at the first match. An existing friend wins over the offline check, which
            // reads the user's own global presence.
            boolean gbFriendExists = false;
            if (mContact.getSoftphones() != null && !mContact.getSoftphones().isEmpty()) {
                IGenbandContactUICtrlEvents gbContactsUic = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
                for (PhoneNumber phone : mContact.getSoftphones()) {
                    gbFriendExists = gbContactsUic.isFriendContact(phone.getNumber(), mContact.getAccountId());
                    if (gbFriendExists) break;
                }
            }
            if(gbFriendExists)
                CustomToast.makeCustText(getMainActivity(), LocalString.getStr(R.string.tContactAlreadyExists), Toast.LENGTH_LONG).show();
            else if(Controllers.get().presence.getPresence().isStatusOffline())
                CustomToast.makeCustText(getMainActivity(), LocalString.getStr(R.string.tCantAddFriendWhileOfflineMsg), Toast.LENGTH_LONG).show();
            else {
                getContactUICtrl().setContactForScreens(mContact);
                getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditGBFriendScreen);
            }
        }
        else if(aView.getId() == R.id.contacts_view_ibAddToNative)
        {
            // Each softphone number is looked up among existing contacts, stopping at the first
            // match. With no softphones the edit screen always opens, in its GENBAND mode.
            boolean contactExist = false;
            if (mContact.getSoftphones() != null && !mContact.getSoftphones().isEmpty()) {
                IContactsUICtrlEvents contactsUic = getContactUICtrl();
                for (PhoneNumber phone : mContact.getSoftphones()) {
                    contactExist = contactsUic.isNumberExistingInContacts(phone.getNumber());
                    if (contactExist) break;
                }
            }
            if(!contactExist)
            {
                getContactUICtrl().setContactForScreens(mContact);
                getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, new ScreenStateStorage.ScreenKey(EScreen.ContactEditScreen.getScreenID(), ContactEditScreen.ContactEditScreenType.GENBAND));
            }
            else
                CustomToast.makeCustText(getMainActivity(), LocalString.getStr(R.string.tContactAlreadyExists), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_CONTACTS:
                // An empty grantResults array, as Android delivers when the request is
                // interrupted, is treated like a denial, and a denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    addNewContactFromDirTab();
                }
                break;
        }
    }

    @Override
    public void onExplanationDialogResult(int requestCode, boolean accepted) {
    }

    /**
     * Hands the contact to the edit screen through setContactForScreens, which the edit screen
     * reads when it opens.
     */
    private void addNewContactFromDirTab() {
        getContactUICtrl().setContactForScreens(mContact);
        getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ContactEditScreen, false);
    }

    
    /**
     * Applies a live presence change when the remote address equals the contact's extension with
     * domain; TextUtils.equals also treats two nulls as equal. Unlike onStart it ignores the IM
     * setting and contact type, and it leaves the image's visibility unchanged.
     */
    public void onRemotePartyPresenceStatusChanged(String aAccount_id, String aRemoteAddress, Presence.EPresenceStatus newPresenceStatus, String presenceNote) {
        if(mContact == null)
            return;
        if (TextUtils.equals(aRemoteAddress, mContact.getExtensionWithDomain())) {
            String presenceStatusOrNote;
            // A non-empty note wins over the status text; the subtitle is cleared when both are
            // empty.
            if (!TextUtils.isEmpty(presenceNote))
                presenceStatusOrNote = presenceNote;
            else
                presenceStatusOrNote = newPresenceStatus.getString();


            mScreen.getPresenceImage().setImageResource(newPresenceStatus.getIconResourceId());
            if (!TextUtils.isEmpty(presenceStatusOrNote))
                mToolbarLeft.setSubtitle(presenceStatusOrNote);
            else
                mToolbarLeft.setSubtitle("");
        }

    }

    /**
     * rcsChat is true only when the contact is RCS capable and its extension has the Chat
     * capability; the chosen icon goes in the right-hand compound drawable slot. mContact must be
     * non-null.
     */
    protected void showHideRcsFeatures(boolean redrawAdapter) {
        boolean rcsCapable = getContactUICtrl().isContactRcsCapable(mContact.getId());
        rcsChat = rcsCapable && getContactUICtrl().checkRcsCapability(mContact.getExtensionWithDomain(), ERcsCapability.Chat);
        if (rcsChat) {
            mScreen.getSendIMButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.rcs_cap_im, 0);
        }
        else {
            mScreen.getSendIMButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.premium_features_imps, 0);
        }

        if (redrawAdapter) {
            mAdapter.redraw();
            mAdapter.refreshAccountChooserDialog();
            // Applies the tint that mapColoringViews may have skipped while rcsChat was true.
            if (!rcsChat) {
                ArrayList<ColoringData> colorMap = new ArrayList<ColoringData>();
                colorMap.add(new ColoringData(R.id.contacts_view_ibSendIM, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.IconOnly));
                ColoringHelper.colorViews(getScreenLayout(), colorMap);
            }
        }
    }

    /***********************************************************************************************************************************************
	 * HELPERS
	 ***********************************************************************************************************************************************/
    /**
     * Sends mail intent as base for sending emails
     */
    private void sendEmail(String aEmail) {
        // Android's ACTION_SEND with the address in EXTRA_EMAIL; the caller hides the email button
        // when the address is empty.
        Intent lEmailIntent = new Intent(Intent.ACTION_SEND);
        lEmailIntent.setType("plain/text");
        lEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { aEmail });
        getMainActivity().startActivity(lEmailIntent);
    }
}
