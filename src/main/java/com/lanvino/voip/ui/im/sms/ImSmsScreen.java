/*
 * Drives the SMS compose screen: it picks the recipient, lets the user write text and sends one
 * SMS per recipient through the IM controller. onCreate loads the last IM session and looks up a
 * matching contact. With a contact that has numbers, the user picks a number from a single-choice
 * dialog. Otherwise the user types recipients or picks them as chips. Text watchers attached at
 * the end of onCreate keep the send button, counter and recipient limit in step with the fields.
 * checkMessageAndSend turns the chosen recipients into addresses, checks the account and sends the
 * messages. Saved screen state and the controller's restore flag decide what is refilled and
 * focused when the screen comes back.
 */
package com.lanvino.voip.ui.im.sms;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.android.ex.chips.RecipientEntry;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenState;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver.EServiceState;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.uiframework.coloring.ColoringHelper.EColoringMode;
import com.lanvino.common.util.EmoticonUtils;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.all.ContactPickerDialog;
import com.lanvino.voip.ui.contacts.base.interfaces.IContactPickerCallback;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.im.canned.CannedIM;
import com.lanvino.voip.ui.im.canned.ICannedIMChooseCallback;
import com.lanvino.voip.ui.im.canned.ImCannedMessageListAdapter;
import com.lanvino.voip.ui.im.chips.ChipsRecipientAdapter;
import com.lanvino.voip.ui.im.chips.OnClearRunnable;
import com.lanvino.voip.ui.im.chips.OnSelectChipRunnable;
import com.lanvino.voip.ui.im.chips.OnShowContactRunnable;
import com.lanvino.voip.ui.im.conversation.ImMessageScreenOptionsWrapper;
import com.lanvino.voip.ui.im.misc.IMBaseScreen;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents.EPhoneUIState;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Compose screen for outgoing SMS. It is its own listener for key presses, clicks, contact picks,
 * phone UI events, canned message picks, chip "show contact" requests and permission results.
 */
public class ImSmsScreen extends IMBaseScreen implements OnKeyListener, OnClickListener, IContactPickerCallback, IPhoneUIObserver, ICannedIMChooseCallback, OnShowContactRunnable, IPermissionCallback
{
    private final static String LOG_TAG = ImSmsScreen.class.getSimpleName();
    
    /**
     * Contact picker opened from the add-recipient button; kept so onStop can dismiss it.
     */
    private ContactPickerDialog     mContAdd2ExistingDlg;
    /**
     * Session loaded from mImUICtrl in onCreate. checkMessageAndSend replaces it with the session
     * started for each sent recipient.
     */
    private ImSession		        mImSession;
    /**
     * Wrapper that hands out the views of the im_sms_screen layout.
     */
    private ImSmsScreenWrapper      mScreen;
    private ImCannedMessageListAdapter	mCannedAdapter;
    private Dialog					mCannedMsgsDialog;
    private Dialog                  mMoreOptionsDialog;
    /**
     * Error dialog currently shown by displayErrorDialog; it is reset to null when its OK button
     * is pressed, and an incoming VoIP call dismisses it.
     */
    private Dialog                  mErrorDialog;
    
    // Recipients UI
    private List<String>            mContactPhones = new ArrayList<String>();
    /**
     * Display labels "type: number" for the contact's numbers, in the order the numbers were
     * added; onClick shows them as the choices of the send-from dialog.
     */
    private List<String>            mContactLabels = new ArrayList<String>();
    /**
     * Index of the chosen entry, used with both mContactLabels and mContactPhones.
     */
    private int                     mSelectedItemPosition;
    /**
     * Set by checkForTooManyRecipients when the chip count is above MaxSmsRecipients; while it is
     * true, checkMessageAndSend refuses to send.
     */
    private boolean                 mTooManyRecipients = false;
    /**
     * Read from ESetting.ShowUriDomain in onCreate; when false, the part from '@' on is cut from
     * numbers and prefilled addresses.
     */
    private boolean                 showUriDomain = false;
    
    /**
     * Only cleared in onStop, which drops any callbacks still queued on it.
     */
    private Handler   mHandler = new Handler();
    /**
     * True only while onRestoreScreenState is running; it stops the recipient-limit filter from
     * reacting to restored text.
     */
    boolean mIsScreenStateRestoring = false;
    /**
     * True while onCreate fills the fields, for the same reason as mIsScreenStateRestoring.
     */
    boolean mIsScreenStateCreating = false;
	
    /**
     * Contact id passed to run(long, String); -1 makes handleOnShowContactRunnable create a new
     * contact instead of showing an existing one.
     */
    private long mContactId = -1;
    /**
     * Number passed with the last show-contact request; used as the number of a newly created
     * contact.
     */
    private String mSelectedText = "";
    

	/**
	 * Builds the view wrapper and wires every listener once. The per-session content is filled
	 * later by onCreate.
	 */
	public ImSmsScreen(MainActivity mainActivity) {
		super(mainActivity);
		mScreen =  new ImSmsScreenWrapper(getScreenLayout());
		
		mScreen.getMessageText().setOnKeyListener(this);
		mScreen.getBtnSendFrom().setOnClickListener(this);
		mScreen.getSendBtn().setOnClickListener(this);
		mScreen.getMessageToBtn().setOnClickListener(this);
		// Suggestions in the recipient field come from the chips adapter built over this same
		// field.
		mScreen.getMessageTo().setAdapter(new ChipsRecipientAdapter(getMainActivity(), mScreen.getMessageTo()));

		mScreen.getMessageTo().setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
        
                // Next or Done on a non-empty recipient field moves focus to the message body and
                // consumes the action. A null event is accepted because the soft keyboard may send
                // the action without a key event.
                if ((actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE)  && (event == null || event.getAction() == KeyEvent.ACTION_DOWN) 
                        && !TextUtils.isEmpty(mScreen.getMessageTo().getText().toString().trim()))
                {
                    mScreen.getMessageText().requestFocus();
                    result = true;
                }
                return result;
            }       
        });

		mScreen.getMessageTo().setOnSelectChipRunnable(new OnSelectChipRunnable() {
		    
            @Override
            public void run()
            {
                // After a chip is picked, focus moves to the message body only when that chip is
                // the only recipient and the keyboard is not in fullscreen mode. This avoids
                // pulling focus away while the user adds more recipients.
                if (mScreen.getMessageTo().getRecipientsCount() == 1) {
                    final InputMethodManager inputManager = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager == null || !inputManager.isFullscreenMode())
                    {
                        mScreen.getMessageText().requestFocus();
                    }
                }        
            }
        });

		mScreen.getMessageTo().setOnShowContactRunnable(this);
		
		mScreen.getMessageTo().setOnClearRunnable(new OnClearRunnable() {
            
            @Override
            public void run()
            {
                // Clearing the recipients also drops the typed message, including any text the
                // keyboard is still composing.
                mScreen.getMessageText().clearComposingText();
                mScreen.getMessageText().setText("");
            }
        });
		// The recipient field gets the contacts and phone controllers so it can resolve and format
		// numbers on its own.
		mScreen.getMessageTo().setControllerReferences(getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents(),
		                                               getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents());
		mScreen.getMessageText().setText("");
		
		((TextView)mToolbar.findViewById(R.id.screen_toolbar_title)).setText(R.string.tSmsStatusBarTickerText);
		// The left toolbar area is hidden both through the layout lookup and through the base
		// class reference.
		getScreenLayout().findViewById(R.id.screen_toolbar_left).setVisibility(View.GONE);
		mToolbarLeft.setVisibility(View.GONE);
	}
	
    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.im_sms_screen;
    }
    
	@Override
	public EScreen getScreen()
	{
		return EScreen.ImSmsScreen;
	}

	@Override
	public EScreenGroup getScreenGroup()
	{
		return EScreenGroup.Im;
	}

	/**
	 * Fills the screen from the last IM session. The order of steps matters: the contact is
	 * resolved first, then the title is set, then the watchers are detached while fields are
	 * filled programmatically, and finally the watchers are re-attached and focus is chosen. If
	 * the SMS feature setting is off, the screen removes itself instead.
	 */
	@Override
	protected void onCreate() 
	{
	    // Set before super.onCreate so that any watcher callbacks triggered during setup skip the
	    // recipient-limit handling.
	    mIsScreenStateCreating = true;

	    super.onCreate();

		// load last IM session
		mImSession = mImUICtrl.getLastIMSession();
		ContactFullInfo fullContact = null;
		final String address = mImSession.getRemoteAddress();
        // A positive contact id means a local contact. Otherwise, when the Genband directory is
        // enabled and the address is a plain address without the #SMS_SESSION# marker, the contact
        // is looked up there by the full address, then by the part before '@'. For "100@host",
        // that second lookup uses "100". Only the first match is used.
        if (mImSession.getContactId() > 0)
        {
            fullContact = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents()
                    .getFullContactData(mImSession.getContactId());
        }
        else if(mSettingsUICtrl.genbandEnabled() && address!= null && !address.contains("#SMS_SESSION#"))
        {
            IGenbandContactUICtrlEvents genbandContactEvents = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
            List<GenbandContactDataObject> genbandContacts = null;
            GenbandContactDataObject fullContactData = null; 
            genbandContacts = genbandContactEvents.getContactByAddress(address, mImSession.getAccountId());
            if((genbandContacts == null || genbandContacts.isEmpty()) && address.contains("@"))
                genbandContacts = genbandContactEvents.getContactByNumber(address.substring(0, address.indexOf("@")), mImSession.getAccountId());
            if(genbandContacts != null && !genbandContacts.isEmpty())
                fullContactData = genbandContacts.get(0);
            if(fullContactData != null)
                fullContact = GenbandContactDataConversion.getFriendsContactFullInfo(fullContactData);
        }
        // Group (MUC) sessions and sessions without a contact use the participant names. An empty
        // result or the "no participants" text falls back to the generic SMS title.
        String name ;
		/*
		 * set session (group session) title
		 */
		if(mImSession.getMUCRoom()	!= null	|| fullContact == null){
			name = mImSession.getParticipantNames();
		}
		else{
			name = fullContact.getDisplayName();
		}
		if (name == null || name.trim().isEmpty() || name.equals(getMainActivity().getString(R.string.tNoParticipants)))
		    name = getMainActivity().getString(R.string.tSmsStatusBarTickerText);
		((TextView)mToolbar.findViewById(R.id.screen_toolbar_title)).setText(name);		

		// The watchers are removed before the fields are filled, so setText calls below don't run
		// the counter, send-button and limit logic on half-built state. They are added back after
		// the fields are filled.
		mScreen.getMessageText().removeTextChangedListener(mMessageTextWatcher);
		mScreen.getMessageTo().removeTextChangedListener(mMessageToWatcher);
        // Drops any limit filter that updateAbilityToAddRecipients left on the field from a
        // previous use of the screen.
        mScreen.getMessageTo().setFilters(new InputFilter[0]);
		
        if(!mSettingsUICtrl.getBool(ESetting.Sms))
        {
            // With SMS turned off, the screen removes itself from the details container and the
            // setup below is skipped.
            getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
        }
        else
        {
            // Registered here and detached in onDestroy, so incoming-call events can clear focus
            // and close the error dialog.
            getMainActivity().getUIController().getPhoneUICBase().getObservable().attachObserver(this);
            
            Log.d(LOG_TAG, "onCreate() called");

            mSelectedItemPosition = 0;
            // With the length limit feature on, setMessageLimit may cap the body at 160
            // characters; without it, the counter is hidden.
            if (mSettingsUICtrl.getBool(ESetting.FeatureLimitSMSCompositionLength))
            {
                setMessageLimit();
            }
            else
                mScreen.getCounter().setVisibility(View.GONE);
            initRecipientList();

            showUriDomain = mSettingsUICtrl.getBool(ESetting.ShowUriDomain);

            /**
             * If we have fullContact - we need to prepare the list of its numbers for the send-from button
             */
            if (fullContact != null)
            {
                // With a contact, the send target comes from the contact's numbers, so the
                // free-text recipient field is emptied and hidden, and the two number lists are
                // rebuilt from scratch.
                mScreen.getMessageTo().setText("");
                mContactPhones.clear();
                mContactLabels.clear();
               
                // Number to preselect. For a marker address such as "x#SMS_SESSION#5551234@host",
                // the part after the marker is taken and cut at '@', giving "5551234". A part that
                // starts with '@' gives null, which means "no preselection". Without a second
                // part, the whole remote address is kept.
                String initialPhoneNum = mImSession.getRemoteAddress();
                if(mImSession.getRemoteAddress().contains("#SMS_SESSION#"))
                {
                    String [] tmpArr = mImSession.getRemoteAddress().split("#SMS_SESSION#");
                    if(tmpArr.length>1)
                    {
                        initialPhoneNum = tmpArr[1];
                        if(initialPhoneNum.startsWith("@"))
                            initialPhoneNum = null;
                        else if(initialPhoneNum.contains("@"))
                            initialPhoneNum = initialPhoneNum.substring(0, initialPhoneNum.indexOf("@"));
                    }
                }
                
                mScreen.getMessageToLayout().setVisibility(View.GONE);
                mScreen.getBtnSendFrom().setVisibility(View.VISIBLE);

                if (fullContact.getPhones() != null && !fullContact.getPhones().isEmpty())
                {
                    // Phone numbers are listed first, then the SIP address, then softphones; this
                    // order is the index order that mSelectedItemPosition refers to.
                    for (PhoneNumber phone : fullContact.getPhones())
                    {
                        addContactPhone(phone);
                        mContactLabels.add(phone.getSubTypeString() + ": " + phone.getNumber());
                    }
                }

                if (Utils.isCompatible( Build.VERSION_CODES.GINGERBREAD ) && !TextUtils.isEmpty(fullContact.getSipAddress()))
                {
                    // The SIP address is stored with the type -888, which checkMessageAndSend uses
                    // to keep the address as is instead of stripping it to digits.
                    addContactPhone(fullContact.getSipAddress(), -888);
                    mContactLabels.add(LocalString.getStr(R.string.ce_contact_sip_address_label) + ": " + fullContact.getSipAddress());
                }

                if (fullContact.getSoftphones() != null && !fullContact.getSoftphones().isEmpty())
                {
                    for (PhoneNumber phone : fullContact.getSoftphones())
                    {
                        addContactPhone(phone);
                        // Softphone labels use getNumber(showUriDomain), so the domain is shown
                        // only when the setting asks for it.
                        mContactLabels.add(LocalString.getStr(R.string.tPhoneTypeSoftphone) + ": " + phone.getNumber(showUriDomain));
                    }
                }

                if (mContactLabels.size() > 0)
                {
                    mScreen.getMessageToLayout().setVisibility(View.GONE);
                    mScreen.getBtnSendFrom().setVisibility(View.VISIBLE);
                    // The first label is shown by default. The matching below may replace it when
                    // the session's number is found among the labels, or with the first mobile
                    // entry when there is no session number.
                    mScreen.getBtnSendFrom().setText(mContactLabels.get(mSelectedItemPosition));
                    
                    /**
                     * If there is initialPhoneNum - then display label related to this Remote Automatically
                     */
                    if(initialPhoneNum!=null)
                    {
                        // Matching compares the text after the first ':' of each label, trimmed
                        // and cut at '@', with the session number. For "Mobile: 5551234", the
                        // label value is "5551234". When nothing matches, the first label stays
                        // selected.
                        if(initialPhoneNum.contains("@"))
                            initialPhoneNum = initialPhoneNum.substring(0, initialPhoneNum.indexOf("@"));
                        
                        for(String number : mContactLabels)
                        {
                            String [] tmpArr = number.split(":");
                            if(tmpArr.length>1)
                            {
                                String tmpNumber = tmpArr[1].trim();
                                
                                if(tmpNumber.contains("@"))
                                    tmpNumber=tmpNumber.substring(0,tmpNumber.indexOf("@"));

                                if(initialPhoneNum.equals(tmpNumber))
                                {
                                    mScreen.getBtnSendFrom().setText(number);
                                    mSelectedItemPosition = mContactLabels.indexOf(number);
                                    break;
                                }
                            }
                        }
                    }
                    /**
                     * No initialPhoneNum - apply 'mobile' as selected label
                     */
                    else
                    {
                        // Without a session number, the first label whose type part equals the
                        // localized "mobile" text is chosen.
                        for(String number : mContactLabels)
                        {
                            String[] tmpArr = number.split(":");
                            if(tmpArr[0].equals(LocalString.getStr(R.string.tPhoneTypeMobile)))
                            {
                                mScreen.getBtnSendFrom().setText(number);
                                mSelectedItemPosition = mContactLabels.indexOf(number);
                                break;
                            }
                        }
                    }
                }
                /**
                 * Means that we have fullContact - but NO phones related to it!
                 */
                else
                {
                    /*
                     * Hide the send-from button and display MessageToLayout, so the receiver number can be typed manually
                     */
                    mScreen.getBtnSendFrom().setVisibility(View.GONE);
                    // The contact has no usable numbers, so the recipient is typed instead and
                    // prefilled with the session address, shortened at '@' unless domains are
                    // shown.
                    mScreen.getMessageToLayout().setVisibility(View.VISIBLE);
                    String number =  mImSession.getRemoteAddress();
                    if(!showUriDomain && number.contains("@"))
                        number = Utils.getPartBeforeAtSign(number);
                    mScreen.getMessageTo().setText(number);
                }
            }
            else
            {
                /**
                 * We don't have fullContact - hide the send-from button and display MessageToLayout
                 */

                mScreen.getBtnSendFrom().setVisibility(View.GONE);
                mScreen.getMessageToLayout().setVisibility(View.VISIBLE);
                                
                /**
                 * Prefill the recipient from the session address
                 */
                
                if(mImSession.getRemoteAddress()!=null && mImSession.getUser()!=null && !mImSession.getUser().equals("#SMS_SESSION#"))
                {

                    String number =  mImSession.getRemoteAddress();
                    if(!showUriDomain && number.contains("@"))
                        number = Utils.getPartBeforeAtSign(number);
                    mScreen.getMessageTo().setText(number);

                }
            }
            
            mScreen.getMessageText().addTextChangedListener(mMessageTextWatcher);
            mScreen.getMessageTo().addTextChangedListener(mMessageToWatcher);

            /**
             * Focus the message text when a recipient is already known, otherwise the recipient field
             */
            if (!mImUICtrl.isRestoreSmsScreen())
            {
                EditText et = mScreen.getMessageTo();
                if (
                        !TextUtils.isEmpty(et.getText()) || 
                        (mScreen.getMessageTo().getRecipientsCount() > 0) || 
                        (mContactLabels.size() > 0)
                    )
                {
                    et = mScreen.getMessageText();
                }

                showSoftKeyboard(et);        
            }
            
            // The add-recipient button is disabled once the chip count reaches MaxSmsRecipients;
            // with a maximum of 10 and 10 chips, it is off.
            boolean canAddRecipients = mScreen.getMessageTo().getRecipientsCount() < mSettingsUICtrl.getInt(ESetting.MaxSmsRecipients);
            mScreen.getMessageToBtn().setEnabled(canAddRecipients);
            
            // This is cleared only on the SMS-enabled path, after all programmatic edits are done.
            mIsScreenStateCreating = false;            
        }
	}

    /**
     * This method adds contact to to-field.
     * 
     * @param aData Contact representation in form of ContactDataPhoneNumberPair. 
     *  
     */
	private void addContact(ContactDataPhoneNumberPair aData) {
	    // Turns a contact and one of its numbers into a recipient chip. The number is formatted by
	    // the phone controller; a missing data id becomes 0. With no number, only a toast is shown
	    // and no chip is added.
	    String displayName = aData.contactData.getDisplayNameForAutocomplete();
        int displayNameSource = aData.contactData.getDisplayNameForAutocompleteSource();

        if (aData.phoneNumber != null) {
            String destination = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getFormattedNumber(aData.phoneNumber.getNumber(), false);
            int destinationType = 0;
            String destinationLabel = aData.phoneNumber.getSubTypeString();
            long dataId = aData.phoneNumber.getDataId() == null ? 0 : aData.phoneNumber.getDataId();
            long contactId = aData.contactData.getId();
            String thumbnailUriAsString = aData.contactData.getPhotoURI().toString();

            RecipientEntry contact = RecipientEntry.constructTopLevelEntry(displayName, displayNameSource, destination,
                destinationType, destinationLabel, contactId, dataId, thumbnailUriAsString, true, false);

            mScreen.getMessageTo().createChip(destination, contact);
        } else {
            CustomToast.makeCustText(getMainActivity(), R.string.tNoDefaultNumberDefined, Toast.LENGTH_SHORT).show();
        }
    }
	
	@Override
	protected void onDestroy() 
	{
	    // Undoes what onCreate attached: both watchers and the phone observer registration.
	    mScreen.getMessageText().removeTextChangedListener(mMessageTextWatcher);
	    mScreen.getMessageTo().removeTextChangedListener(mMessageToWatcher);
	    
	    getMainActivity().getUIController().getPhoneUICBase().getObservable().detachObserver(this);
	    
		super.onDestroy();		
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();		
		// The voice-input button is set up for the message body, then the enabled state of body
		// and send button is recomputed from the current recipient.
		setupVoiceInputButton(mScreen.getVoiceInput(), mScreen.getMessageText(), true);
		updateMessageTextState();
		
        // While the screen is visible, the window resizes for the keyboard, the user may rotate
        // the screen and the navigation screen is hidden. onStop reverses all three.
        getMainActivity().getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        ((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
	}
	
	@Override
	protected void onRefresh() 
	{
		super.onRefresh();
		// Voice results are merged first, so the counter below counts them too.
		processVoiceInput();
		
		int initialLength = 0;
		// If the text can't be read, the counter falls back to a length of 0, which shows a full
		// 160 characters left.
		try {
		    initialLength = mScreen.getMessageText().getText().toString().length();		    
		} catch (Exception e) {
		    Log.w(LOG_TAG, "Failed to load initial text length");
		}
		setSMSCounters(initialLength);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
        getMainActivity().getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen))
            .showNavigationScreen();
		
		// Drops pending handler work and closes the chip popups and all three dialogs, so nothing
		// stays attached to a stopped screen.
		mHandler.removeCallbacksAndMessages(null);
		mScreen.getMessageTo().clearPopups();
		dismissDialog(mContAdd2ExistingDlg);
		dismissDialog(mCannedMsgsDialog);
        dismissDialog(mMoreOptionsDialog);
	}
	
    @Override
    protected void onSaveScreenState(ScreenState state)
    {
        // Records which of the two fields had focus, the typed body and the chip state. It then
        // sets the controller's restore flag, which makes onCreate skip its own keyboard choice
        // and lets onRestoreScreenState run.
        EImSmsScreenFocus e = EImSmsScreenFocus.ENone;
        if (mScreen.getMessageTo().hasFocus()) {
            e = EImSmsScreenFocus.EMessageTo;
        } else if (mScreen.getMessageText().hasFocus()) {
            e = EImSmsScreenFocus.EMessageText;
        }

        state.setData("ImSmsScreenFocus", e);
        state.setData("MessageText", mScreen.getMessageText().getText().toString());
        mScreen.getMessageTo().onSaveScreenState(state);
        mImUICtrl.setRestoreSmsScreen(true);
    }

    @Override
    protected void onRestoreScreenState(ScreenState state)
    {
        // Nothing is restored unless onSaveScreenState set the controller flag for this screen.
        if (state == null || !mImUICtrl.isRestoreSmsScreen())
        {
            return;
        }

        mIsScreenStateRestoring = true;

        // The body is restored only when a String was saved under "MessageText".
        Object mt = state.getData("MessageText");
        if (mt instanceof String) {
            mScreen.getMessageText().setText((String) mt);
        }
        mScreen.getMessageTo().onRestoreScreenState(state);

        EImSmsScreenFocus e = (EImSmsScreenFocus) state.getData("ImSmsScreenFocus");
        // The keyboard returns to the recipient field if it had focus, or if there is still no
        // recipient of any kind. Otherwise it goes to the message body.
        if (EImSmsScreenFocus.EMessageTo == e) {
            showSoftKeyboard(mScreen.getMessageTo());
        } else {
            if (TextUtils.isEmpty(mScreen.getMessageTo().getText()) && mScreen.getMessageTo().getRecipientsCount() <= 0 && mContactLabels.size() <= 0) {
                showSoftKeyboard(mScreen.getMessageTo());
            } else {
                showSoftKeyboard(mScreen.getMessageText());
            }
        }

        mIsScreenStateRestoring = false;
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back from the screen shows the IM session screen for the current session's type and
		// consumes the key.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			/*
			 * Back button - load details screen with IM session view
			 */
			mImUICtrl.setSessionType(mImSession.getSessionType());
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen, false);
            return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void mapColoringViews()
	{
		super.mapColoringViews();
		
		addColorViewMapping(R.id.im_sms_screen_btnMessageTo, null, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.im_sms_screen_ibSend, null, ESetting.ColorBrandDefault);
	}

    /**
     * Key listener on the message body. The first Back press (repeat count 0, key down) abandons
     * the draft. The session is deleted if it holds no messages, both fields are cleared and the
     * details screen is removed. When nothing was removed, the session screen is shown instead.
     * Other keys are left to the view.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        boolean result = false;
        Log.d(LOG_TAG, "onKey code " + keyCode + " event " + event);
        
        if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            Log.d(LOG_TAG, "SMS Abandoned - delete session");

            boolean shouldDeleteConversation = false;
            if (mImSession == null) {
                Log.d(LOG_TAG, "mImSession is null");
            }
            if(mImSession.getNumberOfTotalMessages() == 0)
            {
                shouldDeleteConversation = true;
            }
            if(shouldDeleteConversation)
            {
                mImUICtrl.deleteImSession(mImSession);
            }

            mScreen.getMessageText().clearComposingText();
            mScreen.getMessageText().setText("");
            mScreen.getMessageTo().clear();

            if(getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false) == null)
            {
                /*
                 * close current screen and show previous details screen
                 */
                mImUICtrl.setSessionType(mImSession.getSessionType());
                getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen, false);
            }
            result = true;
        }

        return result;
    }

    @Override 
    protected boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);        
        // Adds the canned messages entry, always placed in the overflow menu.
        menu.add(0, R.id.miCannedMessages, 0, R.string.tCannedIM).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    protected boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        if (item.getItemId() ==  R.id.miCannedMessages)
        {
            // The body is disabled while there is no recipient (see updateMessageTextState), so
            // canned messages are offered only once a recipient exists.
            if(mScreen.getMessageText().isEnabled())
            {
                displayCannedIM();
            }
            else
            {
                CustomToast.makeCustText(getMainActivity(), R.string.tNoRecipientsMessage, Toast.LENGTH_LONG).show();
            }
        }
        else if (item.getItemId() == R.id.miSmsMoreOptions)
        {
            displayMoreOptionsDialog();
        }
        else
        {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
		
	@Override
	public void onClick(View v)
	{		
		// Single dispatcher for the screen's buttons and for views inside the canned-message and
		// more-options dialogs, which register this screen as their click listener.
		if (v.getId() == mScreen.getBtnSendFrom().getId())
		{
		    // Lists the contact's number labels in a single-choice dialog, with the current choice
		    // checked. Picking one updates mSelectedItemPosition and the button text, then closes
		    // the dialog.
		    CharSequence[] labelsToShow = new CharSequence[mContactLabels.size()];
		    for(int i=0; i< mContactLabels.size(); i++)
		    {
		        labelsToShow[i] = mContactLabels.get(i);
		    }

		    AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
            builder.setSingleChoiceItems(labelsToShow, mSelectedItemPosition, new  android.content.DialogInterface.OnClickListener()
            {
                
                public void onClick(DialogInterface dialog, int which)
                {               
                    mSelectedItemPosition = which;
                    mScreen.getBtnSendFrom().setText(mContactLabels.get(mSelectedItemPosition));
                    dismissDialog((Dialog)dialog);
                }
            });

            AlertDialog alertDlg = builder.create();
            mDialogUICtrl.show(alertDlg);
		}
		else if (v.getId() == mScreen.getSendBtn().getId())
		{
		    checkMessageAndSend();
		}
        else if (v.getId() == mScreen.getMessageToBtn().getId())
        {
            // At the recipient maximum, a toast states the limit and the keyboard moves to the
            // body. Below it, the contact picker opens and reports back through
            // onExistingContactSelected.
            int maxSmsRecipients = mSettingsUICtrl.getInt(ESetting.MaxSmsRecipients);
            boolean ableAddRecipients = mScreen.getMessageTo().getRecipientsCount() < maxSmsRecipients;
            if (!ableAddRecipients)
            {
                String message = String.format(getMainActivity().getString(R.string.tMaxSmsRecipientsCountReached), maxSmsRecipients);
                CustomToast toast = CustomToast.makeCustText(getMainActivity(), message, Toast.LENGTH_LONG);
                toast.show();
                showSoftKeyboard(mScreen.getMessageText());
            }
            else
            {
                try
                {
                    // Show contact picker dlg.
                    mContAdd2ExistingDlg = new ContactPickerDialog(getMainActivity(),
                                                                   ImSmsScreen.this,
                                                                   null);
        
                    mContAdd2ExistingDlg.setTitle(R.string.tChooseBuddyRecipient);
        
                    getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mContAdd2ExistingDlg, true);
                }
                catch(Exception e)
                {
                    Log.e(LOG_TAG, "caught exception #01");
                    throw new RuntimeException(e);
                }
            }
        }
		else if(v.getId() == R.id.canned_im_actions_llCannedIM_newLine)
		{
			// The "new line" entry of the canned dialog stores its text as the tag of its text
			// view; that text is inserted like any other canned message.
			String cannedMessage = mCannedMsgsDialog.findViewById(R.id.canned_im_actions_tvCannedIM_newLine).getTag().toString();
			onCannedIMChosen(cannedMessage);
		}	
        else if(v.getId() == R.id.im_msgscr_opt_layoutCannedMsg)
        {
            if(mScreen.getMessageText().isEnabled())
            {
                displayCannedIM();
            }
            else
            {
                CustomToast.makeCustText(getMainActivity(), R.string.tNoRecipientsMessage, Toast.LENGTH_LONG).show();
            }
            // The more-options dialog is closed whether or not the canned list could be shown.
            dismissDialog(mMoreOptionsDialog);
        }	
	}
	
	/**
	 * Pulls any pending voice result from the controller and adds it to the body, separated by a
	 * space from existing non-blank text. For example, "Hi" plus "see you" gives "Hi see you".
	 * Focus then moves to the body.
	 */
	public void processVoiceInput()
	{
		String voiceInput = mImUICtrl.getVoiceInputResult(true);
		String currentText = mScreen.getMessageText().getText().toString();

		if(!TextUtils.isEmpty(voiceInput))
		{
			if(currentText != null && !currentText.trim().isEmpty()){
				mScreen.getMessageText().setText(currentText + " " + voiceInput);
			}else{
				mScreen.getMessageText().setText(voiceInput);
			}
			mScreen.getMessageText().requestFocus();
		}
	}
		
	private void displayCannedIM()
	{
	    // Canned messages are offered for non-group sessions, and for group sessions only while
	    // the room is active.
	    if(mImSession == null || mImSession.getMUCRoom() == null || mImSession.getMUCRoomActive())
        {
	    	// On API levels up to GINGERBREAD_MR1, the dialog uses a dedicated style; newer levels
	    	// use the default one.
	    	if (Utils.getApiLevel() <= Build.VERSION_CODES.GINGERBREAD_MR1)
	    	{
	    		mCannedMsgsDialog = new Dialog(getMainActivity(), R.style.CustomDialog_v10);
	    	}
	    	else
	    	{
	    		mCannedMsgsDialog = new Dialog(getMainActivity());	
	    	}
	    	
    		mCannedMsgsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);    		
        	mCannedMsgsDialog.setContentView(R.layout.canned_im_actions);

        	mCannedMsgsDialog.findViewById(R.id.canned_im_actions_llCannedIM_newLine).setOnClickListener(this);
        	
        	LinearLayout cannedImListView = (LinearLayout)mCannedMsgsDialog.findViewById(R.id.canned_im_actions_lvMessages);
        	mCannedAdapter = new ImCannedMessageListAdapter(getMainActivity(), cannedImListView, this);
        	
        	fillCannedIM();

        	ViewGroup layout = (ViewGroup)mCannedMsgsDialog.findViewById(android.R.id.content);
    		ArrayList<ColoringData> mapping = new ArrayList<ColoringData>();
    		// Only the "new line" row gets selection coloring here; the list rows come from the
    		// adapter.
    		mapping.add(new ColoringData(R.id.canned_im_actions_llCannedIM_newLine, null, ESetting.ColorSelection, EColoringMode.Simple, true));
    		
    		ColoringHelper.colorViews(layout, mapping);
    		getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mCannedMsgsDialog);
        }
	}
	
    /**
     * Loads canned texts from the resources tCannedIM1 to tCannedIM10, in that order, skipping any
     * that are empty. At most ten entries reach the adapter.
     */
    private void fillCannedIM() 
    {
        ArrayList<CannedIM> cannedMessages = new ArrayList<CannedIM>();
        final String resourceID = "tCannedIM";
        String message;
        CannedIM msg;
        for (int i = 1; i < 11; i++) {
            msg = new CannedIM();
            message = Utils.getResourceString(resourceID + i);
            if (!TextUtils.isEmpty(message)) {
                msg.setMessage(message);
                cannedMessages.add(msg);
            }
        }
        mCannedAdapter.assignData(cannedMessages);
    }

	
	
	@Override
	public void onCannedIMChosen(String message)
	{
    	// Replaces the current selection with the canned text, or inserts it at the cursor when
    	// nothing is selected, and puts the cursor after it. For "Hi there" with "there" selected
    	// (3 to 8) and "OK" chosen, the result is "Hi OK" with the cursor at 5.
    	String typedMsg = mScreen.getMessageText().getText().toString();
    	
    	int selStart = mScreen.getMessageText().getSelectionStart();
    	int selEnd = mScreen.getMessageText().getSelectionEnd();
    	
        typedMsg = typedMsg.substring(0, selStart) + message + typedMsg.substring(selEnd);
        
        mScreen.getMessageText().setText(typedMsg);
        mScreen.getMessageText().setSelection(message.length() + selStart);

        dismissDialog(mCannedMsgsDialog);
        showSoftKeyboard(mScreen.getMessageText());
	}

	@Override
	public void onExistingContactSelected(ContactFullInfo aContactFullInfo, String aNumber)
	{
		if(aContactFullInfo != null)
		{	            
            // A picked contact is added as a chip using its default number; addContact shows a
            // toast if there is none.
            ContactDataPhoneNumberPair contactData = new ContactDataPhoneNumberPair(aContactFullInfo,
                    getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().getDefaultPhoneNumberForContact(aContactFullInfo));
                        
            addContact(contactData);
            
            // A new chip may be the first recipient, so body and send button are re-enabled here.
            updateMessageTextState();
		}
	}

    @Override
    public void onPhoneStatusChanged(EPhoneUIState e, Object[] ao)
    {
        // An incoming VoIP call takes focus away from the recipient field and closes any open
        // error dialog; all other phone states are ignored.
        if (e == EPhoneUIState.eIncomingVoipCall) {
            mScreen.getMessageTo().clearFocus();

            if(mErrorDialog!=null && mErrorDialog.isShowing())
                mErrorDialog.dismiss();
        }        
    }
    
    @Override public void onUIEventCallback(int e, Object[] ao) {}
    @Override public void onPhoneUIShutdown() {}
    @Override public void onNewCommLog(ICommLog aCommLog) {}
    @Override public void onGoodQualityProven() {}
    @Override public void onPktLossInfo(int aLossRatio) {}    
    @Override public void onNoAudioFix(CallData aCallData, EConnType aConnType) {}
    @Override public void onPoorNetworkQuality(boolean aMobileAccNotConnected) {}
    @Override public void onCallQualityChanged(int aNewLevel) {}
    @Override public void onDataConnectionStatusChanged(EConnType aDataConType) {}
    @Override public void onWiredHeadsetStateChanged(boolean aNewState) {}
    @Override public void onMicrophoneMuteStateChanged() {}
    @Override public void onMissedCall() {}
    @Override public void OnCallDataUpdated(CallData aCallData) {}
    @Override public void onServiceStatusChanged(EServiceState aStatus) {}
    @Override public void onNativeCallTerminated() {}
    @Override public void onForceCallUi() {}



    
    @Override
    public void onBlueToothStateChanged(boolean aNewState) {}


    
	
    /**
     * The body, voice button and send button are disabled when the recipient field is blank and
     * the send-from button is hidden, which means there is no recipient. Otherwise the body is
     * enabled, and send is enabled only when the body holds at least one character.
     */
    private void updateMessageTextState() {
        
        if (TextUtils.isEmpty(mScreen.getMessageTo().getText().toString().trim())
            && mScreen.getBtnSendFrom().getVisibility() == View.GONE) {            
            mScreen.getMessageText().setEnabled(false);
            mScreen.getVoiceInput().setVisibility(View.GONE);
            mScreen.getSendBtn().setEnabled(false);
        } else {
            mScreen.getMessageText().setEnabled(true);
            setupVoiceInputButton(mScreen.getVoiceInput(), mScreen.getMessageText(), true);
            if (mScreen.getMessageText().getText().toString().length() < 1) {
                mScreen.getSendBtn().setEnabled(false);
            } else { 
                mScreen.getSendBtn().setEnabled(true);
            }
        }
    }
    
    /**
     * enters to this method only from afterTextChanged() 
     * and only when the user directly enters text 
     * and is not running the screen state restoring procedure
     * ps: this 2nd n2nd condition is not a 100% as it happens that the user can directly enter text before the state is restored.
     */
    private void updateAbilityToAddRecipients()
    {
        // Runs only for user edits. At or above MaxSmsRecipients while the recipient field has
        // focus, an input filter is installed. Below the limit, any filter is removed.
        if(!mIsScreenStateRestoring && !mIsScreenStateCreating)
        {
            if (mScreen.getMessageTo().isFocused())
            {
                int maxSmsRecipients = mSettingsUICtrl.getInt(ESetting.MaxSmsRecipients);
                boolean ableAddRecipients = mScreen.getMessageTo().getRecipientsCount() < maxSmsRecipients;
                if (!ableAddRecipients)
                {
                    String message = String.format(getMainActivity().getString(R.string.tMaxSmsRecipientsCountReached), maxSmsRecipients);
                    final CustomToast toast = CustomToast.makeCustText(getMainActivity(), message, Toast.LENGTH_LONG);
                    
                    InputFilter filter = new InputFilter()
                    { 
                        @Override
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
                        {
                            CharSequence result = source;
                            // The filter rejects a non-empty insertion at any position after the
                            // start of the field, shows the limit toast and moves the keyboard to
                            // the body. Deletions and insertions at position 0 pass unchanged.
                            if ((!mIsScreenStateRestoring && !mIsScreenStateCreating) && (source.length() > 0) && dstart > 0) {
                                toast.show();
                                showSoftKeyboard(mScreen.getMessageText());
                                result = "";
                            }
                            return result;
                        } 
                    };
                    
                    showSoftKeyboard(mScreen.getMessageText());
                    mScreen.getMessageTo().setFilters(new InputFilter[]{ filter });
                }
                else
                    mScreen.getMessageTo().setFilters(new InputFilter[0]);
            }
        }
    }

    /**
     * Builds the list of recipient addresses, checks them and the account, then sends one message
     * per recipient. It returns false, without sending, on too many recipients, an empty body,
     * invalid recipients or an SMS account that is off or not registered.
     */
    private boolean checkMessageAndSend()
    {
        List<String> lTo = new ArrayList<String>();
        List<String> invalidRecipientList = new ArrayList<String>();
        
        if (mTooManyRecipients) 
        {
        	String message = String.format(
        			getMainActivity().getString(R.string.tExceededRecipientLimit), 
        			mSettingsUICtrl.getInt(ESetting.MaxSmsRecipients));
            CustomToast.makeCustText(getMainActivity(), message, Toast.LENGTH_LONG).show();
            
            mScreen.getMessageTo().requestFocus();
            
            return false;
        }
        
        if(mScreen.getMessageToLayout().getVisibility() == View.VISIBLE)
        {
            // Typed recipients are the chip numbers with duplicates removed, in their first-seen
            // order.
            List<String> recipientList = new ArrayList<String>(new LinkedHashSet<String>(mScreen.getMessageTo().getNumbers()));
            
            String lMessage = mScreen.getMessageText().getText().toString();
            
            if(lMessage.length()<=0)
                return false;
            
            if (recipientList.size() != 0) 
            {
                for (int i=0; i<recipientList.size(); i++) 
                {
                    String address = recipientList.get(i);
                    if(address != null)
                    {
                        // Each recipient is cut at '@' and reduced to an optional leading '+' and
                        // digits. If any recipient ends up empty, the whole send is refused with
                        // the invalid-recipients dialog, not just that recipient.
                        address = Utils.getPartBeforeAtSign(address);
                        address = getSanitizedSmsNumber(address);
	                	if (!TextUtils.isEmpty(address)) {
	                		lTo.add(address);
	                	} else {
	                		invalidRecipientList.add(recipientList.get(i));
	                	}
                    }
                }
                
                if (lTo.size() < 1 || invalidRecipientList.size() > 0) {
                	displayErrorDialog(R.string.tInvalidRecipientsDialogTitle, R.string.tInvalidRecipientsDialogMessage);
                    return false;
                } 
            }
            else
            {           
                displayErrorDialog(R.string.tInvalidRecipientsDialogTitle, R.string.tInvalidRecipientsDialogMessage);

                return false;
            }            
        }
        else
        {
            // In contact mode, the selected stored number must be a well-formed SMS address.
            // Entries typed -888 or -999 are sent as they are; all others are cut down to digits
            // only, so "+1 (555) 123" becomes "1555123".
            String formattedPhone = getSelectedPhoneNumber(mSelectedItemPosition);
            if (!PhoneNumberUtils.isWellFormedSmsAddress(formattedPhone)) {
            	displayErrorDialog(R.string.tInvalidRecipientsDialogTitle, R.string.tInvalidRecipientsDialogMessage);
                return false;
            }

            int phoneType = getSelectedPhoneNumberType(mSelectedItemPosition);
            if(phoneType == -888 || phoneType == -999)
            {            
                lTo.add(formattedPhone);
            }
            else
            {
                StringBuilder tTo = new StringBuilder(formattedPhone.length());

                for (int j = 0; j < formattedPhone.length(); j++)
                {
                    if(Character.isDigit(formattedPhone.charAt(j)))
                    {
                        tTo.append(formattedPhone.charAt(j));
                    }
                }
                lTo.add(tTo.toString());
            }
        }
        

        if (lTo.size() < 1) {
        	displayErrorDialog(R.string.tInvalidRecipientsDialogTitle, R.string.tInvalidRecipientsDialogMessage);
            return false;
        } 
            
        String message = mScreen.getMessageText().getText().toString();
        if(message.length() > 0)
        {
            String domain = "";
            Account account;
            account = mAccountsUICtrl.getAccount(mImSession.getAccountId());
            // With no account found, the domain stays empty and sending goes ahead. A found
            // account must have SMS on and be Registered or RegisteredOutboundOnly.
            if(account != null)
            {
                domain = account.getStr(EAccSetting.Domain);                

                if(!account.getBool(EAccSetting.IsSMS) || (!(EAccountStatus.Registered == account.getAccountStatus() || EAccountStatus.RegisteredOutboundOnly  == account.getAccountStatus() )))
                {
                    CustomToast.makeCustText(getMainActivity(), R.string.tNoBuddiesToastAccountsSMS, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }

            // outSMS positive flow

            //Clear UI state
            mScreen.getMessageText().setText("");
            mScreen.getMessageTo().setText("");
            hideSoftKeyboard();
            
            
            for (int i=0; i<lTo.size(); i++)
            {
            	String lSipAddress = lTo.get(i);
                // Make sure that sip address contains domain part
                if (!lSipAddress.contains("@")) {
                	lSipAddress = String.format("%s@%s", lTo.get(i), domain);
                }
                // A session is started per recipient. Each becomes the last session in turn, so
                // the conversation screen shown after the loop opens the last recipient's session.
                mImSession = mImUICtrl.startImSession(
                		mImSession.getAccountId(), 
                		lSipAddress, 
                		ESessionType.eSMS);
                if(Controllers.get().settings.getBool(ESetting.FeatureInsertUnicodeEmoticons))
                    message = EmoticonUtils.injectEmoticons(message);
                mImUICtrl.sendMessage(new InstantMessage(mImSession, EInstantMessageType.Outgoing, message));                    
                mImUICtrl.setLastIMSession(mImSession);
            }
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen, false);
			CustomToast.makeCustText(getMainActivity(), R.string.tMessageSent, Toast.LENGTH_SHORT).show();

        }
        else
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * Keeps a '+' only while the output is still empty, plus every digit and every '@'. For
     * example, "+1 (555) 1+2" gives "+155512", because the second '+' is dropped.
     */
    private String getSanitizedSmsNumber(String number) {
        
        StringBuilder buf = new StringBuilder();
        int len = number.length();
        for (int i = 0; i < len; i++) {
            char c = number.charAt(i);
            if (c == '+' && buf.length() == 0) {
                buf.append(c);
            }
            if (Character.isDigit(c)) {
                buf.append(c);
            }
            if(c== '@')
                buf.append(c);
        }
        return buf.toString();
    }
    
    /**
     * Shows a modal error with one OK button. The dialog is kept in mErrorDialog so an incoming
     * call can close it, and OK returns focus to the recipient field.
     */
    private void displayErrorDialog(int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity())
            .setTitle(title)
            .setMessage(message)
            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {
                    dialog.dismiss();
                    mScreen.getMessageTo().requestFocus();
                    mErrorDialog = null;
                }
            });
        
        mErrorDialog = builder.create();
        mErrorDialog.show();
    }
    
    /**
     * Splits the length into 160-character parts and shows the characters left in the current
     * part, plus the part count when it is above one. For 0 characters: (−1)/160+1 = 1 part,
     * "160". For 160: 1 part, "0". For 161: 2 parts, 1 used, "159 / 2". A negative argument makes
     * it read the length from the field.
     */
    private void setSMSCounters(int charCounter)
    {
        if (charCounter < 0)
        {
            charCounter = mScreen.getMessageText().getText().length();
        }
        int messageCounter = (charCounter-1)/160 + 1;
        int newCharCounter = charCounter - (messageCounter-1)*160;
        newCharCounter = 160 - newCharCounter; // num chars available in this message
        
        String info = ""+newCharCounter;
        
        if(messageCounter>1)
        {
            info =  info + " / "+messageCounter;
        }
        
        mScreen.getCounter().setText(info);
    }
    
    /**
     * Body watcher. The new text is kept from onTextChanged, so afterTextChanged can update the
     * counter with its length after refreshing the send state.
     */
    TextWatcher mMessageTextWatcher = new TextWatcher() {
        private String mNewText;

        @Override
        public void onTextChanged(CharSequence aText, int start, int before, int count)
        {
            mNewText = aText.toString();
        }

        @Override
        public void beforeTextChanged(CharSequence aText, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable aText)
        {
            updateMessageTextState();
            setSMSCounters(mNewText.length());
        }
    };    
    
    /**
     * Recipient watcher. After each edit it refreshes the enabled states, recomputes
     * mTooManyRecipients and installs or drops the limit filter.
     */
    TextWatcher mMessageToWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence aText, int start, int before, int count) {}

        @Override
        public void beforeTextChanged(CharSequence aText, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable aText)
        {
            updateMessageTextState();
            checkForTooManyRecipients();
            updateAbilityToAddRecipients();
        }
    };
    
    protected void checkForTooManyRecipients()
    {
        // Only a count above the maximum blocks sending; reaching exactly the maximum is allowed.
        mTooManyRecipients = (mScreen.getMessageTo().getRecipientsCount() > mSettingsUICtrl.getInt(ESetting.MaxSmsRecipients));
    }    

    /**
     * With more chips than the maximum, the field gets TYPE_NULL input, so no text can be typed
     * into it. Otherwise it takes multi-line text with the visible-password variation.
     */
    private void initRecipientList()
    {
        int count = mScreen.getMessageTo().getRecipientsCount();

        if(count > mSettingsUICtrl.getInt(ESetting.MaxSmsRecipients))
        {
            mScreen.getMessageTo().setInputType(InputType.TYPE_NULL);
        }
        else
        {
            mScreen.getMessageTo().setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
    }
	
    private void setMessageLimit()
    {
       // With a known account, SplitSMS removes any length filter so long bodies can span several
       // parts. Without SplitSMS, the body is capped at 160 characters. With no session or no
       // account, the filters stay as they are.
       if (mImSession != null)
       {
           Account lAccount = mAccountsUICtrl.getAccount(mImSession.getAccountId());
           if(lAccount != null)
           {
               if(lAccount.getBool(EAccSetting.SplitSMS))
               {
                   mScreen.getMessageText().setFilters(new InputFilter[0]);
               }
               else
               {
                   InputFilter[] loFilters= new InputFilter[1];
                   loFilters[0] = new InputFilter.LengthFilter(160);
                   mScreen.getMessageText().setFilters(loFilters);
               }
           }
       }
    }

          
    /**
     * A null phone is ignored.
     */
    private void addContactPhone(PhoneNumber phone)
    {
        if(phone!=null)
            addContactPhone(phone.getNumber(),phone.getSubType());
    }

    /**
     * Stores "number#type", with the number cut at '@' unless domains are shown, so "100@host"
     * with type 3 becomes "100#3". Empty numbers are not stored.
     */
    private void addContactPhone(String number, int type)
    {
        if (!TextUtils.isEmpty(number))
        {
            if(!showUriDomain && number.contains("@"))
                number = number.substring(0, number.indexOf("@"));
            
            mContactPhones.add(number+"#"+type);
        }
    }

    /**
     * Returns the number part before the first '#' of the stored entry at aIdx, or "" with an
     * error log when the list is empty.
     */
    private String getSelectedPhoneNumber(int aIdx)
    {
        List<String> list = mContactPhones;

        if (list != null && !list.isEmpty())
        {
            String loPhone =  list.get(aIdx);

            if (loPhone != null)
            {
                return loPhone.substring(0,loPhone.indexOf("#"));
            }
        }
        Log.e(LOG_TAG, "Unexpected case, getSelectedPhoneNumber() index=" + aIdx);
        return "";
    }

    /**
     * Parses the type after the first '#' of the entry at aIdx; "5551234#2" gives 2. A missing '#'
     * or a non-numeric type logs an error and returns -1.
     */
    private int getSelectedPhoneNumberType(int aIdx)
    {
        String phone="";

        List<String> list = mContactPhones;

        if (list != null)
        {
            phone =  list.get(aIdx);

            int offset = -1;
            if (phone != null && (offset = phone.indexOf("#")) != -1)
            {
                try {
                    return Integer.parseInt(phone.substring(offset + 1, phone.length()));
                } catch (Exception e) {}
            }
        }

        Log.e(LOG_TAG, "Unexpected case - getSelectedPhoneNumberType() phone = " + phone + " index=" + aIdx);
        return -1;
    }

    
    /**
     * Reuses the conversation screen's options layout with only the canned messages row visible.
     * Its click goes to onClick's im_msgscr_opt_layoutCannedMsg branch.
     */
    private void displayMoreOptionsDialog()
    {
           mMoreOptionsDialog = new Dialog(getMainActivity());
           mMoreOptionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
           
           mMoreOptionsDialog.setContentView(R.layout.im_message_screen_options);
           
           ImMessageScreenOptionsWrapper screenWrapper = new ImMessageScreenOptionsWrapper(mMoreOptionsDialog);
           
           screenWrapper.getContactInfoLayout().setVisibility(View.GONE);
           screenWrapper.getFileShareLayout().setVisibility(View.GONE);
           
           screenWrapper.getCannedMsgLayout().setVisibility(View.VISIBLE);
           screenWrapper.getTitleText().setText(R.string.tMore);

           screenWrapper.getCannedMsgLayout().setOnClickListener(this);
           
           List<ColoringData> mapping = new ArrayList<ColoringData>();
           
           // Title bar and title text take the navigation-bar color, the title text inverted; the
           // canned row gets the selection color and its icon the brand tint.
           mapping.add(new ColoringData(screenWrapper.getTitleLayout().getId(),null,ESetting.ColorNavBar,EColoringMode.Simple,false));
           mapping.add(new ColoringData(screenWrapper.getTitleText().getId(),null,ESetting.ColorNavBar,EColoringMode.Inverse,false));
           mapping.add(new ColoringData(screenWrapper.getCannedMsgLayout().getId(),null,ESetting.ColorSelection, EColoringMode.Simple,true));
           mapping.add(new ColoringData(screenWrapper.getCannedMsgImage().getId(),ESetting.ColorBrandTint,null,EColoringMode.Simple,false));
           
           ViewGroup layout = (ViewGroup) mMoreOptionsDialog.findViewById(android.R.id.content);
           ColoringHelper.colorViews(layout, mapping);
           
           screenWrapper.getCallDivider().setVisibility(View.GONE);
           screenWrapper.getContactInfoDivider().setVisibility(View.GONE);
           screenWrapper.getFileShareDivider().setVisibility(View.GONE);
           
           mDialogUICtrl.show(mMoreOptionsDialog);

    }

    /**
     * Which field had focus when the screen state was saved; stored under "ImSmsScreenFocus" and
     * read back in onRestoreScreenState.
     */
    public enum EImSmsScreenFocus {
        ENone,
        EMessageTo,
        EMessageText,
    }

    @Override
    public void run(long aContactId, String aPhoneNumber) {
        mContactId = aContactId;
        mSelectedText = aPhoneNumber;
        run();
    }

    @Override
    public void run() {
        // Opening the contact needs WRITE_CONTACTS. Without it, a request is made with
        // CP_PERMISSION_VIEW_CONTACT, and onRequestPermissionsResult continues once it is granted.
        if (PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS))
        {        
            handleOnShowContactRunnable();
        }
        else
        {
            PermissionHandler.requestPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS, GlobalConstants.CP_PERMISSION_VIEW_CONTACT, getMainActivity().getString(R.string.tPermissionContacts), this);
        }
    }
    
    private void handleOnShowContactRunnable() {
            IContactsUICtrlEvents iContactUICtrl = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
        // An id of -1 opens the contact editor with a new contact that holds only the selected
        // number as a phone number of subtype 2. Any other id loads that contact and opens the
        // contact view.
        if (mContactId == -1) {
            PhoneNumber phone = new PhoneNumber();
            phone.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
            phone.setSubType(2);
            phone.setNumber(mSelectedText);

            ContactFullInfo newContact = new ContactFullInfo();
            newContact.setDisplayName("");
            newContact.addPhone(phone);

            iContactUICtrl.setContactForScreens(newContact);
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
                EScreen.ContactEditScreen);
            
        } else {
            ContactFullInfo currentContact = iContactUICtrl.getFullContactData((int) mContactId);
            iContactUICtrl.setContactForScreens(currentContact);
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
                EScreen.ViewContacts);
        }
    }
    
    @Override
    public void onExplanationDialogResult( int aRequestCode, boolean aTryAgain) {}

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the view-contact request is handled, and only the first grant result is checked; a
        // denial does nothing.
        switch (requestCode) {
            case GlobalConstants.CP_PERMISSION_VIEW_CONTACT:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    handleOnShowContactRunnable();
                }
            break;
        }
    }
    
}
