/*
 * Shows a form for one contact and saves the edits back through the contacts UI controller. The
 * form covers names, company, email, SIP address, phone rows, the IM-presence extension and the
 * photo. onCreate first restores any stashed unsaved edit, which swaps the contact the controller
 * hands to screens, and then fills the views from that contact. onStop copies the form into
 * ScreenStateStorage unless a save or cancel has cleared mCollectData. Saving builds a fresh
 * ContactFullInfo from the form, compares it with the stored copy, validates it, may ask about a
 * duplicate buddy, then subscribes or unsubscribes the SIP buddy to match the extension and
 * returns to the previous screen. The adapter's onSoftphone callbacks keep the number@domain text
 * on the extension button in step with the softphone rows.
 */
package com.lanvino.voip.ui.contacts.all;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.image.ImageController;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.phone.PhoneNumberUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.base.ScreenManager;
import com.lanvino.voip.ui.contacts.base.ContactBaseScreen;
import com.lanvino.voip.ui.contacts.base.EValidationResult;
import com.lanvino.voip.ui.contacts.base.interfaces.IAccountSelectedObserver;
import com.lanvino.voip.ui.contacts.base.interfaces.IContactPhotoOptionChooseCallback;
import com.lanvino.voip.ui.contacts.base.interfaces.IIMPresenceExtensionChooseCallback;
import com.lanvino.voip.ui.contacts.helpers.ExtensionDialogChooser;
import com.lanvino.voip.ui.contacts.helpers.PhotoChooseType;
import com.lanvino.voip.ui.contacts.helpers.PhotoDialogChooser;
import com.lanvino.voip.ui.contacts.helpers.SelectAccountDialog;
import com.lanvino.voip.ui.contacts.wrappers.EditContactWrapper;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.image.IImageUICtrlObserver;
import com.lanvino.voip.uicontroller.nabsync.INabSyncUICtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Acts as the click listener for the photo and extension views, and receives callbacks from the
 * extension chooser, photo chooser, account dialog and image controller. The image observer is
 * attached in the constructor and detached in onDestroy.
 */
public class ContactEditScreen extends ContactBaseScreen implements View.OnClickListener, IIMPresenceExtensionChooseCallback,
        IContactPhotoOptionChooseCallback, IAccountSelectedObserver, IImageUICtrlObserver {
    private static final String LOG_TAG = ContactEditScreen.class.getSimpleName();

    /**
     * Key for the unsaved contact inside this screen's stored state; saveScreenState writes it and
     * loadSavedScreenState reads it back under the same key.
     */
    private static final String CONTACT_DATA = "ContactFulInfo_ContactEditScreen";
    /**
     * Codes carried by the PhotoChooseType options that onClick builds;
     * onContactPhotoOptionChoosen switches on them.
     */
    private static final int GET_PHOTO_REMOVE_PHOTO = 1;
    private static final int GET_PHOTO_FROM_GALLERY = 2;
    private static final int GET_PHOTO_FROM_CAMERA = 3;

    /**
     * Kind of contact being edited; in this class only SIP_BUDDY changes behaviour, by passing
     * true to the adapter's assignData. The value is also kept in the saved screen state.
     */
    public enum ContactEditScreenType {
        NORMAL,
        SIP_BUDDY,
        GENBAND
    }

    private ContactEditScreenType mContactType = ContactEditScreenType.NORMAL;
    /**
     * Holds the form views found in the screen layout.
     */
    private EditContactWrapper mItem;
    /**
     * Fills mFakeList with one row per phone number, owns the edited phone list and the phone-type
     * dialogs, and handles the add-phone button.
     */
    private EditContactAdapter mAdapter;
    private LinearLayout mFakeList;
    /**
     * Bitmap of the default avatar. It is compared with equals against the image view's bitmap to
     * decide whether a real photo is shown, which controls the remove option and the hasPhoto
     * flag.
     */
    private Bitmap mDefaultImageDrawable;
    /**
     * Contact the screen was opened with. Its id, raw key and type are carried into every contact
     * built from the form, so most methods need it to be non-null.
     */
    private ContactFullInfo mContact;
    private PhotoDialogChooser mPhotoChooser;
    private SelectAccountDialog mAccSelectDialog;

    /**
     * Account chosen in the account dialog, or looked up from the contact's account id. When set
     * it is the only account used for extension domains and for the nickname stored on save.
     */
    private Account mSelectedAccount = null;
    /**
     * Set when the photo is removed or a new image arrives, kept across stop and restore, and
     * cleared after a successful save.
     */
    private boolean mPhotoChanged;
    /**
     * Cleared by save and cancel so that the onStop that follows does not store the finished edit
     * as unsaved state.
     */
    private boolean mCollectData = true;
    /**
     * True while the duplicate-buddy confirmation is up. It is stored with the screen state so
     * onCreate can run the save flow again and bring the dialog back.
     */
    private boolean mDuplicateBuddyDialogShown = false;
    /**
     * State loaded before the views are bound. onCreate uses it once to reopen the phone-type
     * dialogs after the adapter has its rows, then clears it.
     */
    private ScreenStateStorage.ScreenState mRestoredDialogState = null;

    /**
     * Field initialisers run after the super constructor, so getMainActivity already works here.
     */
    private IAccountsUiCtrlActions mAccCtrl = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
    private IContactsUICtrlEvents mContactsCtrl = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
    private IImageUICtrlActions mImageUiCtrl = getMainActivity().getUIController().getImageUICBase().getUICtrlEvents();
    private ISettingsUiCtrlActions mSettingsCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();

    public ContactEditScreen(MainActivity mainActivity) {
        super(mainActivity);
        // Registers for image-controller callbacks such as onContactImageSelected and
        // onPhotoPermissionGranted until onDestroy detaches the observer.
        getMainActivity().getUIController().getImageUICBase().getObservable().attachObserver(this);
        mFakeList = (LinearLayout) getScreenLayout().findViewById(R.id.contact_edit_phones_container);

        mItem = new EditContactWrapper(getScreenLayout());
        mItem.getContactImage().setOnClickListener(this);

        // The default avatar resource is treated as a BitmapDrawable; if the drawable is null,
        // mDefaultImageDrawable stays null.
        Drawable lDrawVal = getMainActivity().getResources().getDrawable(R.drawable.default_avatar);
        if (lDrawVal != null) {
            mDefaultImageDrawable = ((BitmapDrawable) lDrawVal).getBitmap();
        }
        mPhotoChanged = false;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.contact_edit_screen;
    }

    @Override
    public EScreen getScreen() {
        return EScreen.ContactEditScreen;
    }

    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Contact;
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        // Must run before getContactForScreens, because a matching stored state replaces the
        // controller's screen contact with the unsaved copy that is bound below.
        loadSavedScreenState();
        mContact = getContactUICtrl().getContactForScreens();

        mAdapter = new EditContactAdapter(getMainActivity(), mFakeList, this, mContact);
        TextView title = (TextView) mToolbar.findViewById(R.id.screen_toolbar_title);
        // A null contact or an id of -1 means a contact that has not been stored yet, which gets
        // the Add title.
        boolean newContact = (mContact == null) || mContact.getId() == -1;
        if (newContact) {
            title.setText(R.string.tAddContact);
        }
        else {
            title.setText(R.string.tContactEditTitle);
        }

        // A first instance parameter of type ContactEditScreenType is read into mContactType. The
        // next statement then sets mContactType from the contacts controller, and that value is
        // the one passed to assignData and saved with the state.
        ArrayList<Object> listOfParams = getScreenKey().getScreenInstanceId();
        if (listOfParams != null && !listOfParams.isEmpty() && listOfParams.get(0) instanceof ContactEditScreenType)
            mContactType = (ContactEditScreenType) listOfParams.get(0);

        mContactType = mContactsCtrl.getContactType();
        if (mContact == null) {
            Log.e(LOG_TAG, "mContact is NULL");
        }
        else {
            Bitmap avatar = null;
            // A contact whose photo was already changed, such as a restored unsaved edit, shows
            // its edited photo. Other contacts show the large stored photo, and the default avatar
            // is used when none exists.
            if (mContact.isPhotoChanged())
                avatar = mContact.getPhoto();
            else
                avatar = mContact.getLargePhoto();
            if (avatar != null) {
                mItem.getContactImage().setImageBitmap(avatar);
            }
            else {
                mItem.getContactImage().setImageBitmap(mDefaultImageDrawable);
            }
            mItem.getFirstName().setText(mContact.getFirstName());
            mItem.getLastName().setText(mContact.getLastName());

            String[] displayNameArr;
            // For an unsaved contact that only has a display name, the name is split at its first
            // space and overrides the fields set just above. For example, "Ann Marie Lee" becomes
            // first name "Ann" and last name "Marie Lee"; a name with no space fills only the
            // first name.
            if (mContact.getId() == -1 && !TextUtils.isEmpty(mContact.getDisplayName())) {
                displayNameArr = mContact.getDisplayName().split(" ", 2);
                mItem.getFirstName().setText(displayNameArr[0]);
                if (displayNameArr.length >= 2)
                    mItem.getLastName().setText(displayNameArr[1]);
            }
            mItem.getCompany().setText(mContact.getCompany());
            // The SIP address text is always loaded, but its row is shown only on Gingerbread or
            // later and when the "ContactSipAddress" GUI key is Enabled.
            IGuiKey sipAddressGuiKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("ContactSipAddress");
            EGuiVisibility guiVis = ClientConfig.get().getGuiVisibility(sipAddressGuiKey);
            mItem.getSipAddress().setText(mContact.getSipAddress());
            if (Utils.isCompatible(Build.VERSION_CODES.GINGERBREAD) && (guiVis != null && guiVis == EGuiVisibility.Enabled)) {
                mItem.getSipAddressContainer().setVisibility(View.VISIBLE);
                mItem.getSipAddress().setVisibility(View.VISIBLE);
            }
            else {
                mItem.getSipAddressContainer().setVisibility(View.GONE);
                mItem.getSipAddress().setVisibility(View.GONE);
            }
            mItem.getEmail().setText(mContact.getEmail());

            // The adapter's list holds the contact's phones whose main type is ePhoneNumber,
            // followed by all of its softphones, in that order.
            ArrayList<PhoneNumber> loList = new ArrayList<PhoneNumber>();

            for (PhoneNumber tPhone : mContact.getPhones()) {
                if (tPhone.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber) {
                    loList.add(tPhone);
                }
            }

            for (PhoneNumber tPhone : mContact.getSoftphones()) {
                loList.add(tPhone);
            }

            // The extension button shows the extension with its domain; setExtensionVisibility
            // decides whether the button is visible at all.
            mItem.getExtensionButton().setText(mContact.getExtensionWithDomain());
            mItem.getExtensionButton().setOnClickListener(this);
            setExtensionVisibility();

            mAdapter.assignData(loList, (mContactType == ContactEditScreenType.SIP_BUDDY));

            // The adapter itself handles add-phone clicks, so new rows go straight into its list.
            mItem.getAddPhoneButton().setOnClickListener(mAdapter);

            // Dialog positions refer to adapter rows, so they are restored only after assignData
            // has filled the rows.
            if (mRestoredDialogState != null) {
                restorePhoneTypeDialogs(mRestoredDialogState);
                mRestoredDialogState = null;
            }

            getScreenLayout().clearFocus();

            // A buddy contact must be tied to an account, so the account dialog opens at once;
            // picking an account sets mSelectedAccount and cancelling abandons the edit. Other
            // contacts reuse their stored account id, if they have one.
            if (mContact.isBuddyContact()) {
                mAccSelectDialog = new SelectAccountDialog(getMainActivity(), this);
                mAccSelectDialog.show();
            }
            else if (!TextUtils.isEmpty(mContact.getAccountId())) {
                mSelectedAccount = mAccCtrl.getAccount(mContact.getAccountId());
            }

            // If the duplicate-buddy dialog was up when the screen stopped, the save flow runs
            // again and shows it anew.
            if (mDuplicateBuddyDialogShown) {
                handleSaveContact();
            }
        }
    }
    
    /**
     * Adjust-resize lets the keyboard shrink the form, and the navigation screen is hidden while
     * editing; onStop reverses both.
     */
    @Override
    protected void onStart() {
        super.onStart();
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        ((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
    }

    @Override
    protected void onStop() {
        // The keyboard is hidden using the phone container's window token.
        InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mFakeList.getWindowToken(), 0);
        // State is stored before the dialogs are dismissed, because saveScreenState records
        // whether the phone-type dialogs are showing.
        saveScreenState();

        if (mAdapter.getPhoneTypeDialogChooser() != null) {
            mAdapter.getPhoneTypeDialogChooser().dismiss();
        }

        if (mPhotoChooser != null) {
            mPhotoChooser.dismiss();
        }

        if (mAccSelectDialog != null) {
            mAccSelectDialog.dismiss();
        }
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        ((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
        super.onStop();
    }

    /**
     * Left empty because this screen keeps its state through saveScreenState and
     * loadSavedScreenState under its own key.
     */
    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {

    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState state) {

    }
    
    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy called");
        getMainActivity().getUIController().getImageUICBase().getObservable().detachObserver(this);
        super.onDestroy();
    }

    /**
     * Decides whether the form changed anything. It compares names, company, email and extension
     * with custEquals, then phones and softphones index by index (main type, subtype, number and
     * extension flag), then the SIP address last. Identical references, including two nulls, are
     * equal, and one null alone is unequal. A changed photo on either side always counts as a
     * change.
     */
    private boolean equalContactInfo(ContactFullInfo aInfo1,
            ContactFullInfo aInfo2) {
        boolean ret = true;
        if (aInfo1 == aInfo2) {
            ret = true;
        }
        else if (aInfo1 == null) {
            ret = false;
        }
        else if (aInfo2 == null) {
            ret = false;
        }
        else {
            if (!custEquals(aInfo1.getFirstName(), aInfo2.getFirstName())) {
                ret = false;
            }
            else if (!custEquals(aInfo1.getLastName(), aInfo2.getLastName())) {
                ret = false;
            }
            else if (!custEquals(aInfo1.getCompany(), aInfo2.getCompany())) {
                ret = false;
            }
            else if (!custEquals(aInfo1.getEmail(), aInfo2.getEmail())) {
                ret = false;
            }
            else if (!custEquals(aInfo1.getExtension(), aInfo2.getExtension())) {
                ret = false;
            }
            else if (aInfo1.isPhotoChanged() || aInfo2.isPhotoChanged()) {
                ret = false;
            }
            else {
                List<PhoneNumber> listOfPhoneNumbers1 = aInfo1.getPhones();
                List<PhoneNumber> listOfPhoneNumbers2 = aInfo2.getPhones();

                // Lists are compared position by position, so the same numbers in a different
                // order count as a change.
                if (listOfPhoneNumbers1.size() != listOfPhoneNumbers2.size()) {
                    ret = false;
                }
                else {
                    for (int i = 0; i < listOfPhoneNumbers1.size(); i++) {
                        if (listOfPhoneNumbers1.get(i).getMainType() != listOfPhoneNumbers2
                                .get(i).getMainType()) {
                            return false;
                        }
                        if (listOfPhoneNumbers1.get(i).getSubType() != listOfPhoneNumbers2
                                .get(i).getSubType()) {
                            return false;
                        }
                        if (!custEquals(listOfPhoneNumbers1.get(i)
                                .getNumber(), listOfPhoneNumbers2.get(i)
                                .getNumber())) {
                            return false;
                        }
                        if (listOfPhoneNumbers1.get(i)
                                .isExtension() != listOfPhoneNumbers2
                                .get(i).isExtension()) {
                            return false;
                        }
                    }

                    List<PhoneNumber> listOfSoftphones1 = aInfo1
                            .getSoftphones();
                    List<PhoneNumber> listOfSoftphones2 = aInfo2
                            .getSoftphones();

                    if (listOfSoftphones1.size() != listOfSoftphones2.size()) {
                        ret = false;
                    }
                    else {
                        for (int i = 0; i < listOfSoftphones1.size(); i++) {
                            if (listOfSoftphones1.get(i).getMainType() != listOfSoftphones2
                                    .get(i).getMainType()) {
                                return false;
                            }
                            if (listOfSoftphones1.get(i).getSubType() != listOfSoftphones2
                                    .get(i).getSubType()) {
                                return false;
                            }
                            if (!custEquals(listOfSoftphones1.get(i)
                                    .getNumber(), listOfSoftphones2.get(i)
                                    .getNumber())) {
                                return false;
                            }

                            if (listOfSoftphones1.get(i)
                                    .isExtension() != listOfSoftphones2
                                    .get(i).isExtension()) {
                                return false;
                            }
                        }

                        ret = custEquals(aInfo1.getSipAddress(), aInfo2.getSipAddress());
                    }
                }
            }
        }
        return ret;
    }

    /**
     * String equality that treats null and "" as the same. For example, (null, "") and (null,
     * null) are true, while (null, "a") and ("a", null) are false; the null checks run before any
     * equals call on a null value.
     */
    private boolean custEquals(String aData1, String aData2) {
        boolean ret = aData1 == aData2 || //
                (aData1 == null && aData2.equals("")) || //
                (aData2 == null && aData1.equals(""));
        if (!ret) {
            ret = aData1 != null && aData1.equals(aData2);
        }
        return ret;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back always consumes the key. Only the first name and the first row's number are
        // checked, so a form that has only a last name or company, for example, is left without
        // saving. Any other form goes through handleSaveContact, which stays on the screen if
        // validation fails.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mItem.getFirstName().getText().toString().isEmpty()
                    && (mAdapter.getPhoneList().isEmpty() || (mAdapter
                    .getPhoneList().get(0).getNumber().isEmpty()))) {
                // in case first name and first phone number are not set 
                // press back button close contact edit screen back to unified contacts screen
                // without any system warning message
                cancelEdit();
            }
            else {
                handleSaveContact();
            }
            ret = true;
        }
        else if (!ret) {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    protected void mapColoringViews() {
        super.mapColoringViews();
        // The add-phone button takes the brand's default colour.
        addColorViewMapping(R.id.contact_edit_phone_add, null, ESetting.ColorBrandDefault);
    }

    @Override
    protected boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.add(0, R.id.miContactEditDiscard, 0, R.string.tContactEditDiscard).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        // Delete appears only when the controller holds stored data for this id, so a contact that
        // was never saved offers Discard alone.
        if (mContactsCtrl.getContactData(mContact.getId()) != null)
            menu.add(0, R.id.miContactEditDelete, 0, R.string.tContactEditDelete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    protected boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
        case R.id.miContactEditDelete:
            handleDeleteContact();
            break;

        case R.id.miContactEditDiscard:
            cancelEdit();
            break;
            
        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        
        return ret;
    }


    public void onClick(View aView) {
        // The extension button opens a chooser of number@domain candidates built from the
        // softphone rows.
        if (aView.getId() == R.id.contact_edit_presence_extension) {
            openExtensionChooser();
        }
        else if (aView.getId() == R.id.contact_edit_contact_image) {
            // Remove is offered only when the image differs from the default avatar. Gallery and
            // camera are left out when the managed build enforces the data-leakage policy, so the
            // list may hold only Remove, or nothing.
            ArrayList<PhotoChooseType> lalPhotoChooseOption = new ArrayList<PhotoChooseType>();

            PhotoChooseType lpco = new PhotoChooseType(GET_PHOTO_REMOVE_PHOTO, getMainActivity().getResources().getString(R.string.tRemovePhoto));
            Bitmap bitmap = ((BitmapDrawable) mItem.getContactImage().getDrawable()).getBitmap();
            if (!mDefaultImageDrawable.equals(bitmap))
                lalPhotoChooseOption.add(lpco);

            if (!Utils.isGoodDynamicsBuild() || !MdmUtils.isDataLeakagePolicyEnforced()) {
                PhotoChooseType lpco1 = new PhotoChooseType(GET_PHOTO_FROM_GALLERY, getMainActivity().getResources().getString(R.string.tGallery));
                lalPhotoChooseOption.add(lpco1);
                PhotoChooseType lpco2 = new PhotoChooseType(GET_PHOTO_FROM_CAMERA, getMainActivity().getResources().getString(R.string.tCamera));
                lalPhotoChooseOption.add(lpco2);
            }
            openPhotoChooser(lalPhotoChooseOption);
        }
    }

    private void handleSaveContact() {
        // oldContact is the stored version. The new contact starts from mContact and is then
        // filled from the form.
        ContactFullInfo oldContact = getContactUICtrl().getFullContactData(mContact.getId());
        ContactFullInfo newContact = new ContactFullInfo(mContact);
        EValidationResult validation = collectScreenData(newContact);

        // An unchanged form leaves without saving, except for LDAP contacts, which always go down
        // the save path.
        if (equalContactInfo(newContact, oldContact) && !(newContact.getType() == ContactFullInfo.ContactFullInfoType.LDAP)) {
            cancelEdit();
        }
        else {
            // The buddy check applies only when the form has an extension and either the contact
            // was never stored or its stored copy had no extension.
            boolean isNewContact = newContact.containsExtension() && (newContact.getId() <= 0 || (oldContact != null && !oldContact.containsExtension()));

            if (isNewContact && (getBuddyUICtrl().getBuddy(newContact.getExtension(), newContact.getAccountId()) != null)) {
                AlertDialog dialog = new AlertDialog.Builder(getMainActivity())
                .setMessage(R.string.tBuddyAlreadyExists)
                .setCancelable(false)
                .setPositiveButton(getMainActivity().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        mDuplicateBuddyDialogShown = false;
                        // Builds the contact again from the current form instead of reusing the
                        // outer copy, then saves it with its own validation.
                        ContactFullInfo newContact = new ContactFullInfo(mContact);
                        EValidationResult validation = collectScreenData(newContact);
                        saveContact(newContact, validation);
                    }
                })
                .setNegativeButton(getMainActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        mDuplicateBuddyDialogShown = false;
                        dialog.cancel();
                    }
                })
                .create();

                // Set before showing so that a stop while the dialog is up stores the flag, and
                // onCreate asks again.
                mDuplicateBuddyDialogShown = true;
                getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(dialog, true);
            }
            else
                saveContact(newContact, validation);
        }
    }

    private void handleDeleteContact() {
        INabSyncUICtrlActions nabSyncUICtrl = null;
        // Sync actions are fetched only when that feature setting is on; a null value skips the
        // sync after deletion.
        if (mSettingsCtrl.getBool(ESetting.FeatureRogersNabSync)) {
            nabSyncUICtrl = getMainActivity().getUIController().getNabSyncUICBase().getUICtrlEvents();
        }

        final ScreenManager screenManager = getMainActivity().getScreenManager();
        final INabSyncUICtrlActions actions = nabSyncUICtrl;
        AlertDialog dialog = new AlertDialog.Builder(getMainActivity())
                .setMessage(R.string.tAreYouSureDialog)
                .setCancelable(false)
                .setPositiveButton(getMainActivity().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Context context = Utils.getContext();

                        // The IM address and account are read by contact id before deleteContact,
                        // while the contact's record still exists, so the matching buddy can be
                        // removed afterwards.
                        String imAddress = ContactsDB.get().getExtensionWithDomainForUser(mContact.getId());
                        String account = ContactsDB.get().getAccountForUser(mContact.getId());
                        boolean success = getContactUICtrl().deleteContact(mContact.getId());
                        if (success) {
                            if (imAddress != null)
                                getBuddyUICtrl().removeBuddy(account, imAddress);
                            if (actions != null) {
                                actions.syncContacts(NabSyncController.NabSyncTrigger.CONTACTCHANGEINTERNAL);
                            }
                            // The contact back stack is cleared so that no screen for the deleted
                            // contact is returned to, and the unified contacts list is shown.
                            screenManager.getScreenBackStack(EScreenGroup.Contact).clear();
                            screenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.UnifiedContactsScreen, false);
                        }
                        else {
                            // On failure the screen stays open with the form untouched.
                            CustomToast.makeCustText(context, R.string.tCannotDeleteContact, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(getMainActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();
        getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(dialog);
    }

    /**
     * Puts the chosen address on the button. If a stored contact with an account loses a previous
     * extension, the account is dropped and the text cleared, so a later pick resolves its account
     * from the domain through getBestAccount4Buddy.
     */
    public void onIMPresenceChoosen(String aExtension) {
        String previousExtension = mItem.getExtensionButton().getText().toString();
        mItem.getExtensionButton().setText(aExtension);
        if (mSelectedAccount != null && (TextUtils.isEmpty(aExtension) && !previousExtension.isEmpty() && mContact.getId() > 0)) {
            mSelectedAccount = null;
            mItem.getExtensionButton().setText("");
        }
    }

    /**
     * Deleting a softphone row clears the extension button when the button refers to that number.
     */
    public void onSoftphoneDeleted(PhoneNumber aNumber) {
        if ((aNumber != null) && (aNumber.getSubType() == PhoneNumber.SOFTPHONE_CODE)) {
            changeSoftphone(aNumber.getNumber(), null);
        }
    }

    /**
     * Changing a row's subtype away from softphone is handled like deleting it.
     */
    public void onSoftphoneSubTypeChanged(int oldSubType, PhoneNumber aNumber) {
        if ((aNumber != null) && oldSubType == PhoneNumber.SOFTPHONE_CODE) {
            if (aNumber.getSubType() != PhoneNumber.SOFTPHONE_CODE) {
                changeSoftphone(aNumber.getNumber(), null);
            }
        }
    }

    /**
     * Editing a softphone row's number rewrites the extension button to match.
     */
    public void onSoftphoneNumberChanged(String aOldNumber, PhoneNumber aNumber) {
        if ((aNumber != null) && (aNumber.getSubType() == PhoneNumber.SOFTPHONE_CODE)) {
            changeSoftphone(aOldNumber, aNumber.getNumber());
        }
    }

    /**
     * Splits the button text into a user part and a domain and clears or rewrites it only when the
     * user part matches the old number before its @. For example, with button "100@pbx", old "100"
     * and new "200", the button becomes "200@pbx". A new number "200@pbx2" makes it "200@pbx2",
     * and a null new number or one ending in @ clears the button.
     */
    private void changeSoftphone(String oldNumber, String newNumber) {
        if (mItem.getExtensionButton().getText() != null) {
            String lSoftphone = mItem.getExtensionButton().getText().toString();

            if (!TextUtils.isEmpty(lSoftphone)) {
                String extension = "";
                // A trailing @ is removed first, so "100@" is handled as "100" with an empty
                // domain.
                if ((lSoftphone.lastIndexOf("@") == lSoftphone.length() - 1)) {
                    lSoftphone = trimEnd(lSoftphone, '@');
                }

                if (lSoftphone.contains("@")) {
                    String[] softphone = lSoftphone.split("@");
                    lSoftphone = softphone[0];
                    extension = softphone[1];
                }

                // A domain on the new number takes precedence over the one already on the button.
                if (newNumber != null && (newNumber.contains("@"))) {
                    String[] newNumberArr = newNumber.split("@");
                    if (newNumberArr.length > 1)
                        extension = newNumberArr[1];
                }

                String tmpNumber = Utils.getPartBeforeAtSign(oldNumber);
                if (lSoftphone.equals(tmpNumber)) {
                    if ((newNumber == null) || newNumber.endsWith("@")) {
                        mItem.getExtensionButton().setText("");
                    }
                    else {
                        mItem.getExtensionButton().setText(Utils.getPartBeforeAtSign(newNumber) + "@" + extension);
                    }
                }
            }
        }
    }

    /**
     * Trims whitespace, strips trailing copies of the character and trims again. For example, "
     * 100@@ " trims to "100@@", the index walks back from 4 to 2, and the result is "100". A text
     * made only of that character, such as "@@", returns "".
     */
    public static String trimEnd(String text, char character) {
        text = text.trim();
        String result = "";

        int index = text.length() - 1;
        while (text.charAt(index) == character) {
            if ((--index) < 0) {
                return result;
            }
        }

        result = text.substring(0, index + 1).trim();
        return result;
    }

    public void onContactPhotoOptionChoosen(PhotoChooseType aExtension) {
        if (aExtension != null) {
            // Remove only resets the image and marks it changed; the stored photo is cleared on
            // save. Gallery and camera first ask for permission, and onPhotoPermissionGranted
            // continues.
            if (aExtension.Code == GET_PHOTO_REMOVE_PHOTO) {
                mItem.getContactImage().setImageBitmap(mDefaultImageDrawable);
                mPhotoChanged = true;
            }
            else if (aExtension.Code == GET_PHOTO_FROM_GALLERY) {
                mImageUiCtrl.requestPhotoPermission(getMainActivity(), ImageController.GET_CONTACT_PHOTO_GALLERY);
            }
            else if (aExtension.Code == GET_PHOTO_FROM_CAMERA) {
                mImageUiCtrl.requestPhotoPermission(getMainActivity(), ImageController.GET_CONTACT_PHOTO_CAMERA);
            }
        }
    }

    private void getPhotoFromGallery() {
        Intent intent = new Intent();
        if (Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced()) {
            CustomToast.makeCustText(getMainActivity(), R.string.tMdmDisabledFeature, Toast.LENGTH_SHORT).show();
        }
        else {
            if (Utils.isCompatible(Build.VERSION_CODES.KITKAT)) {
                intent.setAction(Intent.ACTION_PICK);
                intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                getMainActivity().startActivityForResult(Intent.createChooser(intent, getMainActivity().getResources().getString(R.string.tCompleteActionUsing)), ImageController.GET_CONTACT_PHOTO_GALLERY);
            }
            else {
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setAction(Intent.ACTION_GET_CONTENT);
                getMainActivity().startActivityForResult(Intent.createChooser(intent, getMainActivity().getResources().getString(R.string.tCompleteActionUsing)), ImageController.GET_CONTACT_PHOTO_GALLERY);
            }
        }
    }

    private void getPhotoFromCamera() {
            // A null capture URI from the image controller means there is nowhere to store the
            // picture, so only a toast is shown. Otherwise the camera writes to that URI through
            // EXTRA_OUTPUT, and a missing camera activity is logged.
            Uri uri = mImageUiCtrl.getImageCaptureUri();
            if (uri != null) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                try {
                    intent.putExtra("return-data", true);
                    getMainActivity().startActivityForResult(Intent.createChooser(intent, getMainActivity().getResources().getString(R.string.tCompleteActionUsing)), ImageController.GET_CONTACT_PHOTO_CAMERA);
                }
                catch (ActivityNotFoundException e) {
                    Log.e(LOG_TAG, "Activity for \"get photo from camera\" not found", e);
                }
            }
            else {
                CustomToast.makeCustText(getMainActivity(), R.string.tSaveContactNoSdCard, Toast.LENGTH_LONG).show();
            }
        }

    public void onAccountSelected(Account selectedAccount) {
        mSelectedAccount = selectedAccount;
    }

    /**
     * Cancelling the account dialog abandons the whole edit, because a buddy contact needs an
     * account.
     */
    public void onAccountSelectionCanceled() {
        cancelEdit();
    }

    public void onContactImageSelected(Bitmap avatar) {
        // A null image is ignored, which leaves the current photo and mPhotoChanged unchanged.
        if (avatar != null) {
            mItem.getContactImage().setImageBitmap(avatar);
            mPhotoChanged = true;
        }
    }

    public void onPhotoPermissionGranted(short photoOption){
        // Continues the option picked in onContactPhotoOptionChoosen once the image controller
        // reports that permission was granted; any other code does nothing.
        if (photoOption == ImageController.GET_CONTACT_PHOTO_GALLERY)
            getPhotoFromGallery();
        else if (photoOption == ImageController.GET_CONTACT_PHOTO_CAMERA)
            getPhotoFromCamera();
    }

    /**
     * The extension button is visible only when the IMPS feature and the IM presence setting are
     * on and at least one enabled SIP account has IM presence.
     */
    private void setExtensionVisibility() {

        boolean visible = false;

        if (mSettingsCtrl.checkAppFeature(ESetting.FeatureImps) && mSettingsCtrl.getBool(ESetting.ImPresence)) {
            List<Account> accList  = mAccCtrl.getEnabledAccounts(EAccountType.Sip);
            for (Account acc : accList) {
                if (acc.getBool(EAccSetting.IsIMPresence)) {
                    visible = true;
                    break;
                }
            }
        }
        mItem.getExtensionButton().setVisibility(
                visible ? View.VISIBLE : View.GONE);
    }

    private void openExtensionChooser() {
        ArrayList<PhoneNumber> extensionDomainList = getExtensionList();

        ExtensionDialogChooser lChooser = new ExtensionDialogChooser(getMainActivity(), extensionDomainList, this);
        lChooser.show();
    }

    /**
     * Collects the form into a throwaway contact and turns each softphone into extension
     * candidates. Entries that are empty or start or end with @ are skipped. Full addresses are
     * kept if isExtensionValid accepts their domain. Bare numbers are combined with each distinct
     * domain of an IM-presence account. For example, "100" with presence accounts on pbx and pbx
     * plus a non-presence account on pbx2 gives just "100@pbx".
     */
    private ArrayList<PhoneNumber>  getExtensionList() {

        ArrayList<PhoneNumber> loReturnValue = new ArrayList<PhoneNumber>();

        ContactFullInfo lContact = new ContactFullInfo();
        collectScreenData(lContact);

        List<PhoneNumber> loSoftphones = lContact.getSoftphones();
        for (PhoneNumber tPhone : loSoftphones) {
            String lsPhoneNumber = tPhone.getNumber();

            lsPhoneNumber = fixExtension(lsPhoneNumber);

            if (TextUtils.isEmpty(lsPhoneNumber)) {
                continue;
            }

            if (lsPhoneNumber.contains("@")) {
                if (isExtensionValid(lsPhoneNumber)) {
                    PhoneNumber lTmpPhone = new PhoneNumber();
                    lTmpPhone.setNumber(lsPhoneNumber);
                    lTmpPhone.setSubType(PhoneNumber.SOFTPHONE_CODE);
                    loReturnValue.add(lTmpPhone);
                }
            }
            else {
                List<Account> loAccounts = null;
                HashSet<String> domainsSet;
                // The selected account, when set, is the only domain source; otherwise all enabled
                // SIP accounts are used.
                if (mSelectedAccount != null) {
                    loAccounts = new ArrayList<Account>();
                    loAccounts.add(mSelectedAccount);
                }
                else {
                    loAccounts = mAccCtrl.getEnabledAccounts(EAccountType.Sip);
                }

                if (loAccounts != null && !loAccounts.isEmpty()) {
                    domainsSet = new HashSet<String>();
                    for (Account acc : loAccounts) {
                        if (acc.getBool(EAccSetting.IsIMPresence) &&
                                !TextUtils.isEmpty(acc.getStr(EAccSetting.Domain)) && !domainsSet.contains(acc.getStr(EAccSetting.Domain))) {
                            domainsSet.add(acc.getStr(EAccSetting.Domain));
                            String lsUri = String.format("%s@%s", lsPhoneNumber, acc.getStr(EAccSetting.Domain));

                            PhoneNumber lTmpPhone = new PhoneNumber();
                            lTmpPhone.setSubType(PhoneNumber.SOFTPHONE_CODE);
                            lTmpPhone.setNumber(lsUri);
                            loReturnValue.add(lTmpPhone);
                        }
                    }
                }
            }
        }
        return loReturnValue;
    }

    private String fixExtension(String aExtension) {
        if ((aExtension.startsWith("@") || (aExtension.endsWith("@")))) {
            return "";
        }
        return aExtension;
    }

    /**
     * Takes the domain after the first @ and checks all SIP accounts, enabled or not. The result
     * is true when no account has that domain, or when at least one account with that domain has
     * IM presence; it is false only when every matching account lacks presence.
     */
    private boolean isExtensionValid(String aExtension) {
        boolean lIsValid = true;
        String domain = null;

        if (aExtension.contains("@")) {
            String[] extArr = aExtension.split("@");
            if (extArr.length > 1)
                domain = extArr[1];
        }

        List<Account> accList = mAccCtrl.getAccounts(EAccountType.Sip);
        for (Account acc : accList) {
            if (!TextUtils.equals(acc.getStr(EAccSetting.Domain), domain))
                continue;

            if (acc.getBool(EAccSetting.IsIMPresence)) {
                lIsValid = true;
                break;
            }
            else
                lIsValid = false;
        }
        return lIsValid;
    }

    private void openPhotoChooser(ArrayList<PhotoChooseType> aList) {
        // Dismisses an open chooser first so that only one photo dialog is showing.
        if (mPhotoChooser != null && mPhotoChooser.isShowing()) {
            mPhotoChooser.dismiss();
        }

        mPhotoChooser = new PhotoDialogChooser(getMainActivity(), aList, this);
        mPhotoChooser.show();
    }

    /**
     * Copies the form into aContact and returns the validation result; if the form views or
     * adapter are missing it returns UnknownError. It also calls setNumber on each PhoneNumber
     * returned by the adapter with its normalised number. A name, extension or other earlier
     * result is reported only if at least one phone number or a SIP address is present; otherwise
     * the result is NoPhoneNumber.
     */
    private EValidationResult collectScreenData(ContactFullInfo aContact) {

        EValidationResult validation = EValidationResult.UnknownError;


        if (mItem != null && mAdapter != null) {
            validation = EValidationResult.OK;
            // The id and raw key come from mContact, so a collected contact always targets the
            // record the screen opened with.
            aContact.setId(mContact.getId());
            aContact.setRawKey(mContact.getRawKey());



            String lsTemp = mItem.getFirstName().getText().toString().trim();
            aContact.setFirstName(lsTemp);
            String firstName = lsTemp;

            lsTemp = mItem.getLastName().getText().toString().trim();
            aContact.setLastName(lsTemp);
            String lastName = lsTemp;

            // Joins the names with a space and trims, so "Ann" with an empty last name gives
            // "Ann". The result is empty only when both names are empty.
            lsTemp = String.format("%s %s", firstName, lastName).trim();
            aContact.setDisplayName(lsTemp);

            if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName) && TextUtils.isEmpty(lsTemp)) {
                validation = EValidationResult.NoName;
            }

            lsTemp = mItem.getCompany().getText().toString().trim();
            aContact.setCompany(lsTemp);

            lsTemp = mItem.getEmail().getText().toString().trim();
            aContact.setEmail(lsTemp);

            lsTemp = mItem.getExtensionButton().getText().toString().trim();
            if (!TextUtils.isEmpty(lsTemp)) {
                // "100@pbx" sets extension 100, domain pbx and the account nickname, taken from
                // the selected account or else from getBestAccount4Buddy. "@pbx" splits into ""
                // and "pbx", giving an empty extension with domain pbx. Text without @ becomes the
                // extension with no domain.
                if (lsTemp.contains("@")) {
                    String[] parts = lsTemp.split("@");
                    if (parts.length >= 1) {
                        aContact.setExtension(parts[0]);

                        if (parts.length > 1) {
                            lsTemp = parts[1];
                            if (!TextUtils.isEmpty(lsTemp)) {
                                aContact.setDomain(lsTemp);
                                Account account = mSelectedAccount != null ? mSelectedAccount : getBestAccount4Buddy(lsTemp);
                                if (account != null)
                                    aContact.setAccount(account.getStr(EAccSetting.Nickname));
                            }
                        }
                    }
                }
                else {
                    aContact.setExtension(lsTemp);
                }
            }
            else {
                // With no extension, a buddy contact with a chosen account takes the first
                // ePhoneNumber row with the softphone subtype as its extension, using the
                // account's domain and nickname. If no such row exists, the result is NoExtension.
                aContact.setExtension("");
                if (mContact.isBuddyContact() && mSelectedAccount != null) {
                    PhoneNumber softphone = null;

                    for (PhoneNumber phone : mAdapter.getPhoneList()) {
                        if ((phone.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber) && (phone.getSubType() == PhoneNumber.SOFTPHONE_CODE)) {
                            softphone = phone;
                            break;
                        }
                    }

                    if (softphone != null) {
                        aContact.setDomain(mSelectedAccount.getStr(EAccSetting.Domain));
                        aContact.setAccount(mSelectedAccount.getStr(EAccSetting.Nickname));
                        aContact.setExtension(softphone.getNumber());
                    }
                    else {
                        validation = EValidationResult.NoExtension;
                    }
                }
            }

            // The photo flag is always copied. Only when it is set is the photo replaced: the
            // default avatar means no photo, and any other bitmap is stored.
            aContact.setPhotoChanged(mPhotoChanged);
            if (mPhotoChanged)
            {
                Bitmap bitmap = ((BitmapDrawable) mItem.getContactImage().getDrawable()).getBitmap();

                if (mDefaultImageDrawable.equals(bitmap)) {
                    aContact.setPhoto(null);
                    aContact.setHasPhoto(false);
                }
                else {
                    aContact.setPhoto(bitmap);
                    aContact.setHasPhoto(true);
                }
            }

            ArrayList<PhoneNumber> phones = new ArrayList<PhoneNumber>();
            // tempVal keeps the result so far. It is restored only when a non-empty phone number
            // or SIP address is found.
            EValidationResult tempVal = validation;
            validation = EValidationResult.NoPhoneNumber;

            for (PhoneNumber phone : mAdapter.getPhoneList()) {
                String number = phone.getNumber();
                
                // Ordinary phone numbers lose anything from @ on and are passed through
                // stripNonDigitsWithExceptions. Softphone rows and other main types keep their
                // text as typed. Rows whose number is blank are dropped from the contact.
                if (phone.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber && phone.getSubType() != PhoneNumber.SOFTPHONE_CODE) {
                    if (number.contains("@")) {
                        number = number.substring(0, number.indexOf("@"));
                    }
                    
                    number = PhoneNumberUtils.stripNonDigitsWithExceptions(number, false, false, false);
                }
                phone.setNumber(number);

                if (!TextUtils.isEmpty(number.trim())) {
                    phones.add(phone);
                    validation = tempVal;
                }
            }

            aContact.setPhones(phones);
            
            // The SIP address is read only on Gingerbread or later, matching the visibility rule
            // in onCreate.
            if (Utils.isCompatible(Build.VERSION_CODES.GINGERBREAD)) {
                lsTemp = mItem.getSipAddress().getText().toString().trim();
                aContact.setSipAddress(lsTemp);
                if (!TextUtils.isEmpty(lsTemp)) {
                    aContact.setSipAddress(lsTemp);
                    validation = tempVal;
                }
            }
        }
        return validation;
    }

    /**
     * Chooses an account for a buddy on the given domain among SIP accounts with IM presence. It
     * prefers the first enabled primary account, then the first enabled one, then the first
     * matching one even if disabled, and returns null if none match. The loop stops at the first
     * enabled primary account, and disabled accounts never reach the primary check.
     */
    private Account getBestAccount4Buddy(String lsDomain) {
        IAccountsUiCtrlActions ctrl =  mAccCtrl;
        Account retAcc = null;
        List<Account> loList = ctrl.getAccounts(EAccountType.Sip);
        List<Account> domainMatchAccs = new ArrayList<Account>();
        List<Account> enabledAccs = new ArrayList<Account>();
        List<Account> primaryAcc = new ArrayList<Account>();

        for (Account tAccount : loList) {
            if (tAccount.getBool(EAccSetting.IsIMPresence) && tAccount.getStr(EAccSetting.Domain).equals(lsDomain)) {
                domainMatchAccs.add(tAccount);

                if (tAccount.isEnabled()) {
                    enabledAccs.add(tAccount);
                }
                else {
                    continue;
                }

                if (ctrl.isPrimaryAccount(tAccount)) {
                    primaryAcc.add(tAccount);
                    break;
                }
            }
        }

        if (!primaryAcc.isEmpty()) {
            retAcc = primaryAcc.get(0);
        }
        else if (!enabledAccs.isEmpty()) {
            retAcc = enabledAccs.get(0);
        }
        else if (!domainMatchAccs.isEmpty()) {
            retAcc = domainMatchAccs.get(0);
        }

        return retAcc;

    }

    private void saveContact(ContactFullInfo contact, EValidationResult validation) {
        // Any result other than OK only shows the matching error message and keeps the screen
        // open.
        if (validation == EValidationResult.OK) {
            Context context = Utils.getContext();

            ContactFullInfo oldContact = getContactUICtrl().getFullContactData(mContact.getId());
            // Subscribe only when buddies are enabled for this screen and the contact has an
            // extension, and either the contact is new, it had no extension before, or no buddy
            // exists yet for that address and account. Unsubscribe when the stored contact had an
            // extension that is now gone or different. For example, "100@pbx" changed to "200@pbx"
            // removes the old buddy and adds the new one. Both checks use the stored copy read
            // before saving.
            boolean subscribe = (subscribesBuddy() && contact.containsExtension() &&
                    (contact.getId() <= 0 || (oldContact != null && !oldContact.containsExtension()) ||
                            (getBuddyUICtrl().getBuddy(contact.getExtensionWithDomain(), contact.getAccountId()) == null)));
            boolean unsubscribe = ((oldContact != null && oldContact.containsExtension()) &&
                    (!contact.containsExtension() || !oldContact.getExtensionWithDomain().equals(contact.getExtensionWithDomain())));
            boolean success = saveContactChanges(mContact, contact);

            if (success) {
                if (unsubscribe) {
                    // The old buddy is removed before any new one is added, using the stored
                    // account and address.
                    getBuddyUICtrl().removeBuddy(oldContact.getAccountId(), oldContact.getExtensionWithDomain());
                }

                if (subscribe) {
                    getBuddyUICtrl().addNewBuddyWithName(contact.getAccountId(), contact.getExtensionWithDomain(),
                            contact.getId(), contact.getFirstName(), contact.getLastName(), "", EAccountType.Sip);
                    getBuddyUICtrl().setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType.ALL);

                }

                // The saved contact keeps the type of the opened contact before it is handed to
                // the parent screen.
                contact.setType(mContact.getType());

                if (getMainActivity() != null) {
                    if (mSettingsCtrl.getBool(ESetting.FeatureRogersNabSync)) {
                        getMainActivity().getUIController().getNabSyncUICBase().getUICtrlEvents().syncContacts(NabSyncController.NabSyncTrigger.CONTACTCHANGEINTERNAL);
                    }
                }

                // Stops the onStop that follows from storing this finished edit, and resets the
                // photo flag.
                mCollectData = false;
                mPhotoChanged = false;

                CustomToast.makeCustText(context, R.string.tSaveContactSuccessfull, Toast.LENGTH_LONG).show();
                returnToParentScreen(contact);
            }
            else {
                CustomToast.makeCustText(context, R.string.tSaveContactFailed, Toast.LENGTH_LONG).show();
            }
        }
        else {
            showErrorMessage(validation);
        }
    }



    /** Writes the edited contact over the one the screen opened with, in the phone's contacts. */
    protected boolean saveContactChanges(ContactFullInfo aOldContact, ContactFullInfo aNewContact) {
        return getContactUICtrl().saveContactChanges(aOldContact, aNewContact);
    }

    /** Whether a saved contact with an extension is subscribed as a SIP buddy, as a phone contact is. */
    protected boolean subscribesBuddy() {
        return true;
    }

    /**
     * With an empty contact back stack the unified contacts list is shown. Otherwise the saved
     * contact becomes the controller's screen contact and this screen is removed, so the previous
     * screen shows the new data. In both cases the stored state for this screen is replaced with
     * null, so the next open starts clean.
     */
    private void returnToParentScreen(ContactFullInfo aContact) {
        if (getMainActivity() != null) {
            if (getMainActivity().getScreenManager().getScreenBackStack(EScreenGroup.Contact).isEmpty()) {
                getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
                        EScreen.UnifiedContactsScreen, false);
            }
            else {
                getContactUICtrl().setContactForScreens(aContact);
                getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
            }

            ScreenStateStorage.ScreenKey screenKey = new ScreenStateStorage.ScreenKey(EScreen.ContactEditScreen.getScreenID());
            getMainActivity().getUIController().saveScreenState(screenKey, null);
        }
    }

    /**
     * Maps each validation failure to a toast. OK and any unlisted value return without a message.
     */
    private void showErrorMessage(EValidationResult validation) {
        int messageId;
        switch (validation) {
        case UnknownError:
            messageId = R.string.tSaveContactFailed;
            break;
        case NoName:
            messageId = R.string.tSaveContactFailedName;
            break;
        case NoExtension:
            messageId = R.string.tSaveContactFailedExtension;
            break;
        case NoPhoneNumber:
            messageId = R.string.tSaveContactErrorNoPhoneNumber;
            break;
        case NoNickname:
            messageId = R.string.tSaveContactErrorNoNickname;
            break;

        default:
            return;
        }
        CustomToast.makeCustText(getMainActivity(), messageId, Toast.LENGTH_LONG).show();
    }

    private void saveScreenState() {
        // Runs only while the edit is unfinished. It stores the form as a contact, along with the
        // photo flag, the loaded contact's id, whether the phone-type and custom-label dialogs are
        // showing, the row position, the custom label text, the contact type and the
        // duplicate-buddy flag.
        if (mCollectData) {
            ScreenStateStorage.ScreenState state = new ScreenStateStorage.ScreenState();
            ScreenStateStorage.ScreenKey screenKey = new ScreenStateStorage.ScreenKey(EScreen.ContactEditScreen.getScreenID());
            getMainActivity().getUIController().saveScreenState(screenKey, state);

            ContactFullInfo unsavedContact = new ContactFullInfo();
            collectScreenData(unsavedContact);
            state.setData(CONTACT_DATA, unsavedContact);
            state.setData("mPhotoChanged", mPhotoChanged);

            if (mContact != null) {
                state.setData("LoadedContactID", mContact.getId());
            }

            // The row position is stored only when one of the phone-type dialogs is showing, and
            // restorePhoneTypeDialogs reads it only in that case.
            if (mAdapter.getPhoneTypeDialogChooser() != null && mAdapter.getPhoneTypeDialogChooser().getAlertDialogPhoneType() != null) {
                state.setData("isPhoneTypeChooserShowed", mAdapter.getPhoneTypeDialogChooser().getAlertDialogPhoneType().isShowing());
                state.setData("phoneNumberPosition", mAdapter.getItemPosition());
            }
            else {
                state.setData("isPhoneTypeChooserShowed", false);
            }

            if (mAdapter.getPhoneTypeDialogChooser() != null && mAdapter.getPhoneTypeDialogChooser().getAlertDialogNewCustomLabel() != null) {
                AlertDialog newCustomLabelDialog = mAdapter.getPhoneTypeDialogChooser().getAlertDialogNewCustomLabel();
                state.setData("isNewCustomLabelShowed", newCustomLabelDialog.isShowing());

                if (newCustomLabelDialog.isShowing()) {
                    state.setData("editTextCustomLabel", mAdapter.getPhoneTypeDialogChooser().getCustomLabelEditText().getText().toString());
                    state.setData("phoneNumberPosition", mAdapter.getItemPosition());
                }
            }
            else {
                state.setData("isNewCustomLabelShowed", false);
            }

            if(mContactType != null)
                state.setData("mContactType", mContactType);

            state.setData("mDuplicateBuddyDialogShown", mDuplicateBuddyDialogShown);
        }
    }

    private void loadSavedScreenState() {
        ScreenStateStorage.ScreenState state = getMainActivity().getUIController().restoreScreenState(getScreenKey());
        Integer integer = state == null ? null : (Integer) state.getData("LoadedContactID");

        // Stored state is used only when it has no id, the id is below 1 (an unsaved contact),
        // mContact is still null, or the id matches mContact. For example, state stored for
        // contact 5 is ignored when mContact has id 7.
        if (state != null && (integer == null || mContact == null || 1 > integer || mContact.getId() == (Integer) state.getData("LoadedContactID"))) {
            ContactFullInfo unsavedContact = (ContactFullInfo) state.getData(CONTACT_DATA);

            // Replacing the controller's screen contact is what makes onCreate bind the unsaved
            // edit instead of the stored contact.
            getContactUICtrl().setContactForScreens(unsavedContact);
            if (state.getData("mPhotoChanged") != null)
                mPhotoChanged = (Boolean) state.getData("mPhotoChanged");

            mRestoredDialogState = state;

            if (state.getData("mContactType") != null)
                mContactType = (ContactEditScreenType) state.getData("mContactType");

            Boolean duplicateBuddyDialogShown = (Boolean) state.getData("mDuplicateBuddyDialogShown");
            if (duplicateBuddyDialogShown != null) {
                mDuplicateBuddyDialogShown = duplicateBuddyDialogShown.booleanValue();
            }
        }
    }

    /**
     * Reopens whichever phone-type dialogs were showing, creating the chooser if needed, and
     * points the adapter at the stored row. The custom-label dialog also gets its typed text back.
     */
    private void restorePhoneTypeDialogs(ScreenStateStorage.ScreenState state) {
        Boolean isPhoneTypeChooserShowed = (Boolean) state.getData("isPhoneTypeChooserShowed");
        Boolean isNewCustomLabelShowed = (Boolean) state.getData("isNewCustomLabelShowed");

        if ((isPhoneTypeChooserShowed != null) && (isPhoneTypeChooserShowed == true)) {
            if(mAdapter.getPhoneTypeDialogChooser() == null) {
                mAdapter.createPhoneTypeDialogChooser();
            }
            mAdapter.getPhoneTypeDialogChooser().showPhoneType();

            int phoneNumberPosition = (Integer)state.getData("phoneNumberPosition");
            mAdapter.setItemPosition(phoneNumberPosition);
            mAdapter.setPhoneNumber(phoneNumberPosition);
        }

        if ((isNewCustomLabelShowed != null) && (isNewCustomLabelShowed == true)) {
            if(mAdapter.getPhoneTypeDialogChooser() == null) {
                mAdapter.createPhoneTypeDialogChooser();
            }
            mAdapter.getPhoneTypeDialogChooser().showNewCustomLabel();

            String editTextCustomLabel = (String)state.getData("editTextCustomLabel");
            int phoneNumberPosition = (Integer)state.getData("phoneNumberPosition");
            mAdapter.getPhoneTypeDialogChooser().getCustomLabelEditText().setText(editTextCustomLabel);
            mAdapter.setPhoneNumber(phoneNumberPosition);
        }
    }

    private void cancelEdit() {
        // Cleared first so the stop caused by leaving stores nothing. The screen then returns with
        // the stored copy of the contact, discarding the form.
        mCollectData = false;

        ContactFullInfo originalContact = getContactUICtrl().getFullContactData(mContact.getId());
        returnToParentScreen(originalContact);
    }

    /**
     * Search is a no-op on this screen, and it has no list adapter to report.
     */
    @Override
    protected void searchContacts(CharSequence aQuery)
    {
    }

    @Override
    protected BaseAdapter getCurrentAdapter()
    {
        return null;
    }
    

    
    /**
     * Account changes are ignored while editing; the account is fixed when the screen opens or
     * when the account dialog is used.
     */
    @Override
    public void onAccountStatusChanged(Account account) {
    }
    
    @Override
    public void onPrimaryAccountChanged(Account primaryAccount) {
    }
    
    @Override
    public void onAccountsChanged(AccountsChangeInfo changes) {
    }
    
    @Override
    public void onAccountVMNumberChanged(VoiceMail voiceMail) {
    }
}
