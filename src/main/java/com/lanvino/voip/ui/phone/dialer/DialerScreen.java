/*
 * Drives the phone dialpad: a number box is filled by keypad buttons, hardware keys, redial,
 * voicemail lookups and, when enabled, T9 contact search, then handed to the phone controller.
 * Clicks and long clicks are routed by view id, or by an Integer key-code tag for keypad keys. The
 * dial button picks dial, add-call or transfer from getDialerMode and the current call count, and
 * failures go to the status bar as messages. onCreate wires input behaviour once, and
 * onStart/onStop attach and detach the phone and accounts observers, whose callbacks mostly end in
 * onRefresh. The shared mQSMenu flag, set by updateVMButtonStatus and onClick, decides whether the
 * voicemail button opens the quick-start flow.
 */
package com.lanvino.voip.ui.phone.dialer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.mdm.gd.appkinetics.AppKineticsHandler;
import com.lanvino.common.mdm.gd.exceptions.NoGoodServiceAppFoundException;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uireusable.ContactImageLoader;
import com.lanvino.common.uireusable.adapters.T9ContactAdapter;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.dataprovider.T9DataProvider;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.DevUtils;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.TextWatcherAdapter;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.phone.PhoneNumberUtils;
import com.lanvino.common.util.t9.T9ListItem;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.dialogs.accountselect.AccountSelectDialog;
import com.lanvino.voip.ui.dialogs.accountselect.IAccountSelectDialogObserver;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.ui.phone.dialer.quickstart.QuickStartPhoneScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiControllerObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.kennyc.view.MultiStateView;

import java.util.ArrayList;
import java.util.Locale;

public class DialerScreen extends BaseScreen
							implements View.OnClickListener, View.OnLongClickListener,
										INotificationsUiControllerObserver, IAccountsCtrlObserver,
										IPhoneCtrlObserver
{
	private static final String TAG = DialerScreen.class.getSimpleName();

	/**
	 * Static, so it is shared by every instance. This class only resets it to false in onDestroy
	 * and reads it in onClick, where it chooses between showing the call UI and switching the
	 * phone UI to the quick-start state.
	 */
	public static boolean invokedFromAddCall = false;
	/**
	 * Key under which onSaveScreenState stores the box content and onRestoreScreenState reads it
	 * back, so the two must use the same key.
	 */
	private static final String EDIT_BOX_STATE_KEY = "PhoneEditTextContent";
	/**
	 * Keypad taps and the long-press '+' insert a character only while the box holds fewer than 63
	 * characters. At 62 characters one more tap gives 63, and later taps are ignored. Text set
	 * through setText, such as redial, restore or a T9 pick, is not checked against this limit.
	 */
	private static final int EDIT_BOX_MAX_SIZE = 63;
	
	/**
	 * Holds the view references of the inflated layout and is built in the constructor, so every
	 * method that touches views depends on it. Its t9Wrapper is checked for null before any T9
	 * work.
	 */
	private DialerScreenWrapper mDialer;
	/**
	 * The "call in progress" dialog shown after certain call codes. It is kept so that a new one
	 * replaces one already showing and so that onNewStatusMessage can dismiss it. Its OK button
	 * sets it back to null.
	 */
	private AlertDialog mGBAlertDialog;
	/**
	 * Overflow popup, kept so that onStop can dismiss it and unhook the MainActivity menu listener
	 * before dropping the reference.
	 */
	private PopupMenu mPopupOptionsMenu;
	/**
	 * Latest account chooser, from a long press on dial or a tap on the account icon. onStop
	 * dismisses it if it is still showing.
	 */
	private AccountSelectDialog mAccountSelectDialog;
	/**
	 * Stays null until READ_CONTACTS is granted and initializeRecycler runs. mT9SearchWatcher
	 * checks it for null before filtering.
	 */
	private IFilterableDataProvider<T9ListItem> mDataProvider;
	/**
	 * Dialog shown for the help link when Utils.isGoodDynamicsBuild() is true. onStop dismisses it
	 * through the dialog controller.
	 */
	private Dialog mGoodAppKineticsDialog;
	/**
	 * When true, the voicemail button opens the quick-start flow in onClick instead of voicemail
	 * or the options popup. Both updateVMButtonStatus and the start of onClick change it.
	 */
	private boolean mQSMenu; // let's assume false is default

	public enum EDialerMode { Dial, Transfer }

	public DialerScreen(MainActivity activity)
	{
		super(activity);
		// The wrapper binds views from the layout chosen by getLayoutResourceId, so whether
		// t9Wrapper has content depends on the FeatureT9Search setting at inflation time.
		mDialer = new DialerScreenWrapper(getScreenLayout());
	}

	/**
	 * With contact permission, every edit is passed to the data provider's filter, whose listener
	 * in initializeRecycler drives the loading, empty and content states. Without permission,
	 * non-empty text shows the permission-error state and an empty box shows content, so the
	 * request button appears only when a search would have run.
	 */
	private TextWatcherAdapter mT9SearchWatcher = new TextWatcherAdapter() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			super.onTextChanged(s, start, before, count);
			if (PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.READ_CONTACTS)) {
				if (mDataProvider != null) {
					mDataProvider.filterData(s);
				}
			} else if (mDialer.t9Wrapper != null){
				if (TextUtils.isEmpty(s)) {
					mDialer.t9Wrapper.multiStateViewHelper.getMultiStateView().setViewState(MultiStateView.VIEW_STATE_CONTENT);
				} else {
					mDialer.t9Wrapper.multiStateViewHelper.getMultiStateView().setViewState(MultiStateView.VIEW_STATE_ERROR);
				}
			}
		}
	};

	@Override
	protected int getLayoutResourceId()
	{
		// The layout is fixed when the screen inflates. setupT9Search checks this same setting
		// again, together with a non-null t9Wrapper.
		return Controllers.get().settings.getBool(ESetting.FeatureT9Search) ? R.layout.dialer_screen_with_t9 : R.layout.dialer_screen_p;
	}

	@Override
	public EScreen getScreen()
	{
		return EScreen.DialerScreen;
	}

	@Override
	public EScreenGroup getScreenGroup()
	{
		return EScreenGroup.Phone;
	}
	
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState state)
	{
		// Stores the Editable itself. The restore side converts it with toString before use.
		state.setData(EDIT_BOX_STATE_KEY, mDialer.edit.getText());
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState state) 
	{
		try
		{
			// Any exception during restore is caught and logged. Because the content is read
			// before the box is touched, a failure at this point leaves the current text
			// unchanged.
			String content = state.getData(EDIT_BOX_STATE_KEY).toString();
			// The cursor goes to 0 and the box is emptied before the restored text is set, and the
			// cursor then moves to the end. The caret ends up after the last restored character
			// rather than at a stale position.
			mDialer.edit.setSelection(0);
			mDialer.edit.setText(""); // reset string - nuke any current reminder we may already have in edit box.
			mDialer.edit.setText(content);
			mDialer.edit.setSelection(content.length());
		}
		catch (Exception e)
		{
			Log.w(TAG, "Something went wrong with state restoring.. ignoring the issue..");
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate()
	{
		super.onCreate();
		// With DisableNativeKeyboardOnDialpad, only the raw input type is changed. On Honeycomb
		// and later the text also stays selectable; older versions get TYPE_NULL and stay
		// focusable. Without the setting, the box takes the email-address variation, which onClick
		// reapplies after every click.
		if(Controllers.get().settings.getBool(ESetting.DisableNativeKeyboardOnDialpad))
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				mDialer.edit.setRawInputType(InputType.TYPE_CLASS_TEXT);
				mDialer.edit.setTextIsSelectable(true);
			}
			else
			{
				mDialer.edit.setRawInputType(InputType.TYPE_NULL);
				mDialer.edit.setFocusable(true);
			}
		}
		else 
		{
			mDialer.edit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}
		
		// This watcher controls the clear button, shrinks the font and runs the DevUtils check. It
		// is added before the formatting watcher and before the T9 watcher, and TextView calls
		// watchers in the order they were added.
		mDialer.edit.addTextChangedListener(mPhoneNumberTextWatcher);
		mDialer.edit.setFocusable(true);
		mDialer.edit.setFocusableInTouchMode(true);

		// A long-click listener that returns true consumes the long press, so the platform's text
		// selection and edit menu never open on the box.
		if (Controllers.get().settings.getBool(ESetting.DisableEditMenuOnDialpad))
		{
			mDialer.edit.setOnLongClickListener(new View.OnLongClickListener() {
		            public boolean onLongClick(View v) { return true; }
		        });
		}

		// Phone formatting replaces the input type set above with TYPE_CLASS_PHONE. onClick can
		// later switch back to the email variation unless the native keyboard setting is on.
		if(Controllers.get().settings.getBool(ESetting.FeaturePhoneNumberFormatting))
		{
			mDialer.edit.setInputType(InputType.TYPE_CLASS_PHONE);
			mDialer.edit.addTextChangedListener(new PhoneNumberFormattingTextWatcher()); //Changing XXXXXXX to YYY-YYYY, Changing XXXXXXXXXX to YYY-YYY-YYYY
		}
		
		// The voicemail button state is computed once here and again on each onStart and
		// onRefresh, because the settings and the primary account it reads can change while the
		// screen lives.
		updateVMButtonStatus();
		setupT9Search();
		assignClickListeners();

		// The status bar observer is attached for the whole screen lifetime and detached only in
		// onDestroy. By contrast, the phone and accounts observers follow onStart and onStop.
		getMainActivity().getUIController().getStatusBarUICBase().getObservable().attachObserver(this);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// All three framework pieces are needed for the setup below. If any is missing, the method
		// logs an error with an exception that carries the stack trace, and it skips everything,
		// including attaching the observers.
		if (getMainActivity() != null && getMainActivity().getUIController() != null && getMainActivity().getScreenManager() != null)
		{
			updateVMButtonStatus();

			// ADJUST_NOTHING keeps the keypad layout from resizing when a soft keyboard appears.
			// onStop puts the mode back to STATE_UNSPECIFIED.
			getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

			sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_DialpadOpen);
			
			mDialer.recolor(getScreenLayout());

			// The cursor starts hidden. Each tap on the box then shows it only when the box
			// already holds text, so an empty box never shows a blinking caret.
			if (Controllers.get().settings.getBool(ESetting.HideInitialCursorOnDialpad))
			{
				mDialer.edit.setCursorVisible(false);
				mDialer.edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialer.edit.setCursorVisible(mDialer.edit.getText().length() > 0);
                    }
                });
			}
			
			// If the Accounts GUI key is Hidden, the account icon is only disabled here.
			// refreshAccountIcon still sets its visibility and clickability on every refresh.
			IGuiKey mAccountGKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("Accounts");
			EGuiVisibility gVisibility = ClientConfig.get().getGuiVisibility(mAccountGKey);
			if (gVisibility == EGuiVisibility.Hidden)
			{
				View acc_mIcon = getScreenLayout().findViewById(R.id.dialer_account_icon);
				acc_mIcon.setEnabled(false);
			}

			// Opening the dialer brings back a hidden navigation screen. assertNotNull only logs,
			// so the null check that follows is still needed.
			NavigationScreen navScreen = (NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
			Log.assertNotNull(navScreen, TAG, NavigationScreen.class.getSimpleName() + " is null");
			if (navScreen != null && navScreen.isNavigationScreenHidden())
			{
				navScreen.showNavigationScreen();
			}

			// Restores a number kept by the phone controller. Dialing, prefix calls and clearing
			// the field set it to null, so it comes back only when none of those happened.
			final String text = Controllers.get().phone.getSavedDialerNumber();
			if(text != null)
			{
				mDialer.edit.setText(text);
			}
			
			Observables.get().phone.attachObserver(this);
			Observables.get().accounts.attachObserver(this);
		}
		else
		{
			String uiCtrl = getMainActivity() == null ? null : String.valueOf(getMainActivity().getUIController());
			String s1 = getMainActivity() == null ? null : String.valueOf(getMainActivity().getScreenManager());
			String msg = String.format("MainActivity=%s,UiCtrl=%s,ScreenManager=%s",
					getMainActivity(),
					uiCtrl,
					s1);
			Log.e(TAG, msg, new Exception("Missing framework components on DialerScreen#onStart()"));
		}
	}
	
	@Override
	protected void onRefresh()
	{
		super.onRefresh();
		// Each observer callback funnels into this method, so it re-reads every value from the
		// controllers. updateAccountName runs after refreshAccountStatus and sets the same account
		// name again.
		updateDialIcon();
		refreshAccountIcon();
		refreshAccountStatus();
		updateAccountName();
		updateVMButtonStatus();
	}
	
	@Override
	protected void onStop()
	{
		// The detach calls are wrapped so that a failure there does not stop the rest of the
		// teardown, which clears the add-call flag and closes dialogs.
		super.onStop();
		try
		{
			Observables.get().phone.detachObserver(this);
			Observables.get().accounts.detachObserver(this);
		}
		catch (Exception e) { }
		// Leaving the screen always drops the add-call flag, so getDialerMode and the next session
		// start clean.
		Controllers.get().phone.setAboutToAddCall(false);

		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		if (mAccountSelectDialog != null && mAccountSelectDialog.isShowing())
			mAccountSelectDialog.dismiss();

		if (mPopupOptionsMenu != null)
		{
			mPopupOptionsMenu.dismiss();
            // Removing the listener drops the popup's reference to MainActivity before the field
            // is cleared.
            mPopupOptionsMenu.setOnMenuItemClickListener(null);
			mPopupOptionsMenu = null;
		}

		if (mGoodAppKineticsDialog != null)
		{
			// The field is not set to null after this dismiss, so a later stop dismisses the same
			// dialog again.
			getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mGoodAppKineticsDialog);
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onDestroy()
	{
		// Resets the shared add-call flag, because the static field outlives this instance.
		invokedFromAddCall = false;
		getMainActivity().getUIController().getStatusBarUICBase().getObservable().detachObserver(this);
	}
	
	/**
	 * Control visibility of account selection button when more than one enabled SIP account is available
	 */
	private void refreshAccountIcon()
	{
		boolean accIconEnabled = false;
		final int iAccountsSize = Controllers.get().accounts.getAccountsSize();
		// The icon is shown only when there is more than one account and at least two of them are
		// enabled SIP accounts. For example, with three accounts of which one is an enabled SIP
		// account, one a disabled SIP account and one non-SIP, the count is 1, so the icon becomes
		// GONE and unclickable.
		if(iAccountsSize > 1)
		{
			int totalEnabledSipAccounts = 0;

			for (Account account : Controllers.get().accounts.getAccounts())
			{
				if (account.isEnabled() && account.getType() == EAccountType.Sip)
				{
					++totalEnabledSipAccounts;
				}
			}
			if (totalEnabledSipAccounts > 1)
				accIconEnabled = true;
		}
		mDialer.accountIcon.setVisibility(accIconEnabled ? View.VISIBLE : View.GONE);
		mDialer.accountIcon.setClickable(accIconEnabled);
	}
	
	private void refreshAccountStatus()
	{
		int imageId = 0;
		final Account acc = Controllers.get().accounts.getPrimaryAccount();
		// With no primary account, the status text tells apart having no accounts at all from
		// having accounts whose primary is unavailable. Both cases get the disabled icon.
		if(acc == null)
		{
			mDialer.accountName.setText("");
			if(Controllers.get().accounts.getAccountsSize() == 0)
				mDialer.accountStatus.setText(R.string.tNoActiveAccount);
			else
				mDialer.accountStatus.setText(R.string.tPrimaryAccountDisabled);
			
			imageId = R.drawable.account_status_disabled;
		}
		else
		{
			mDialer.accountName.setText(acc.getStr(EAccSetting.AccountName));
			final EAccountStatus accStatus = acc.getAccountStatus();

			switch(accStatus)
			{
			case Disabled:
				imageId = R.drawable.account_status_disabled;
				mDialer.accountStatus.setText(R.string.tPrimaryAccountDisabled);
				break;
			case TryingToRegister:
				imageId = R.drawable.account_status_trying_to_register;
				mDialer.accountStatus.setText(R.string.tPrimaryAccountTryingToRegister);
				break;
			// The icon stays outbound-only, but the text reports "registered" when any active SIP
			// account is fully Registered. This stops the text from looking like a failure while
			// another account can take calls.
			case RegisteredOutboundOnly:
				imageId = R.drawable.account_status_registred_outgoing;
				boolean hasRegisteredAcc = false;
				for(Account a : Controllers.get().accounts.getActiveAccounts(EAccountType.Sip))
				{
					if(a.getAccountStatus() == EAccountStatus.Registered)
					{
						hasRegisteredAcc = true;
						break;
					}
				}
				if(hasRegisteredAcc)
					mDialer.accountStatus.setText(R.string.tPrimaryAccountRegistered);
				else
					mDialer.accountStatus.setText(R.string.tPrimaryAccountRegisteredOutbound);
				break;
			case Registered:
				imageId = R.drawable.account_status_registred;
				mDialer.accountStatus.setText(R.string.tPrimaryAccountRegistered);
				break;
			case Unregistered:
				imageId = R.drawable.account_status_registration_failed;
				mDialer.accountStatus.setText(R.string.tPrimaryAccountUnRegistered);
				break;
			// Any status not listed, for example a failure state, gets the failed icon and the
			// registration-failed text.
			default:
				imageId = R.drawable.account_status_registration_failed;
				mDialer.accountStatus.setText(R.string.tPrimaryAccountRegistrationFailed);
				break;
			}
		}

		mDialer.accountIcon.setImageResource(imageId);

		// Invalidating forces the name, status and icon to redraw with the values just set.
		mDialer.accountName.invalidate();
		mDialer.accountStatus.invalidate();

		mDialer.accountIcon.invalidate();
	}
	
	private void updateAccountName()
	{
		// Falls back to an empty name when there is no primary account, matching
		// refreshAccountStatus.
		String accountName = "";
		
		Account mPrimaryACC = Controllers.get().accounts.getPrimaryAccount();
		if (mPrimaryACC != null)
		{
			accountName = mPrimaryACC.getStr(EAccSetting.AccountName);
		}

		mDialer.accountName.setText(accountName);

		mDialer.accountName.setFocusable(true);
		mDialer.accountName.setFocusableInTouchMode(true);
	}
	
	private void updateVMButtonStatus()
	{
		// The non-short-circuit & evaluates both settings every time. The flag is true only when
		// the grab-call button is both shown on the dialpad and enabled.
		boolean grabCallEnabled = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.GrabCallShowOnDialpad) &
				getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.GrabCallEnabled);
		boolean genbandEnb = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().genbandEnabled();
		
		// Hiding uses INVISIBLE, so the button keeps its layout space. The quick-menu and
		// grab-call branches below set it VISIBLE again.
		if (Controllers.get().settings.getBool(ESetting.FeatureHideVoiceMailButton)) {
			mDialer.btnVoicemailIcon.setVisibility(View.INVISIBLE);
		}
		
		// set the quick menu flag
		if (Controllers.get().settings.isCallbackEnabled() || Controllers.get().settings.isPrefixCallingEnabled())
		{
			mQSMenu = true;
		}
		else if(Controllers.get().settings.isPullCallEnabled())
		{
			IAccountsUiCtrlActions accountsUiCtrl = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
			Account primaryAccount = accountsUiCtrl.getPrimaryAccount();
			if(primaryAccount != null && primaryAccount.getBool(EAccSetting.PullCallEnabled) && primaryAccount.getHandOffNumber() != null && !primaryAccount.getHandOffNumber().equals(""))
			{
				mQSMenu = true;
			}
		}
		
		// change icon depending on the result
		if(genbandEnb && !Utils.getBrandName().equals("GENBAND-V"))
		{
			QuickStartPhoneScreen tempQSPS = new QuickStartPhoneScreen(getMainActivity());
			int menuLen = tempQSPS.createDataLists();
			if (menuLen > 1)
			{
				mDialer.btnVoicemailIcon.setImageResource(R.drawable.btn_dialer_quick_menu);
				mQSMenu = true;
			}
			else
			{
				mDialer.btnVoicemailIcon.setImageResource(R.drawable.btn_dialpad_voice_mail);
				mQSMenu = false;
			}
		}
		else if(Controllers.get().settings.isCallbackEnabled())
			mDialer.btnVoicemailIcon.setImageResource(R.drawable.btn_dialpad_more_oprions);
		else if(mQSMenu)
		{
			mDialer.btnVoicemailIcon.setVisibility(View.VISIBLE);
			mDialer.btnVoicemailIcon.setImageResource(R.drawable.btn_dialer_quick_menu);
			mQSMenu = false;
		}
		else if(grabCallEnabled)
		{
			mDialer.btnVoicemailIcon.setVisibility(View.VISIBLE);
			mDialer.btnVoicemailIcon.setImageResource(R.drawable.btn_dialer_quick_menu);
			mQSMenu= false;
		}
		else
			mDialer.btnVoicemailIcon.setImageResource(R.drawable.btn_dialpad_voice_mail);
		
		// dis/enable the button if necessary
		if(mDialer.btnVoicemailIcon.getVisibility() == View.VISIBLE)
		{
			mDialer.btnVoicemail.setEnabled(true);
			mDialer.btnVoicemail.setClickable(true);

			mDialer.recolor(getScreenLayout());
		}
		else
		{
			mDialer.btnVoicemail.setEnabled(false);
			mDialer.btnVoicemail.setClickable(false);
		}
	}
	
	/**
	 * Every dialpad control reports to this class's onClick. Sound effects are turned off on each
	 * view because key presses play their own tones through playPressedButtonSound.
	 */
	protected void assignClickListeners()
	{
		{
			View[] clickableButtons = { mDialer.btnDial, mDialer.btnVoicemail,
					mDialer.btn1, mDialer.btn2, mDialer.btn3, mDialer.btn4,
					mDialer.btn5, mDialer.btn6, mDialer.btn7, mDialer.btn8,
					mDialer.btn9, mDialer.btn0, mDialer.btnAsterisk,
					mDialer.btnHash, mDialer.btnBackspace, mDialer.editClear,
					mDialer.accountIcon, mDialer.companyLogo,
					mDialer.overflowIcon
			};
			for (View v : clickableButtons)
			{
				v.setOnClickListener(this);
				// Tags are cleared first so that only the keypad keys tagged at the end carry
				// Integer tags, which is how the last branch of onClick recognises a keypad press.
				v.setTag(null);
				v.setSoundEffectsEnabled(false);
			}
		}

		View[] longClickableButtons = { mDialer.btnDial, mDialer.btn0, mDialer.btnBackspace, mDialer.companyLogo };
		// With LongPressOneForVoicemail, key 1 also becomes long-clickable, and its label is
		// swapped for an image showing the voicemail shortcut.
		if (Controllers.get().settings.getBool(ESetting.LongPressOneForVoicemail))
		{
			longClickableButtons = new View[] { mDialer.btnDial, mDialer.btn0, mDialer.btnBackspace, mDialer.btn1, mDialer.companyLogo };
			mDialer.btn1text.setVisibility(View.GONE);
			mDialer.btn1image.setVisibility(View.VISIBLE);
		}
		
		for(View v : longClickableButtons)
		{
			v.setLongClickable(true);
			v.setOnLongClickListener(this);
		}
		
		// Each keypad key carries its KeyEvent code. onClick dispatches that code to the box and
		// uses it to pick the tone. The backspace key's KEYCODE_DEL deletes the character before
		// the cursor.
		mDialer.btn1.setTag(KeyEvent.KEYCODE_1);
		mDialer.btn2.setTag(KeyEvent.KEYCODE_2);
		mDialer.btn3.setTag(KeyEvent.KEYCODE_3);
		mDialer.btn4.setTag(KeyEvent.KEYCODE_4);
		mDialer.btn5.setTag(KeyEvent.KEYCODE_5);
		mDialer.btn6.setTag(KeyEvent.KEYCODE_6);
		mDialer.btn7.setTag(KeyEvent.KEYCODE_7);
		mDialer.btn8.setTag(KeyEvent.KEYCODE_8);
		mDialer.btn9.setTag(KeyEvent.KEYCODE_9);
		mDialer.btn0.setTag(KeyEvent.KEYCODE_0); 
		mDialer.btnAsterisk.setTag(KeyEvent.KEYCODE_STAR);
		mDialer.btnHash.setTag(KeyEvent.KEYCODE_POUND);
		mDialer.btnBackspace.setTag(KeyEvent.KEYCODE_DEL);
	}
	
	@Deprecated // refactored to UICBase's
	private INotificationsUiController getStatusBarC()
	{
		// Returns the status bar's events interface. Every status, warning and error message in
		// this class goes through it.
		return getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents();
	}
	
	private void redial()
	{
		// Sources are tried in order: the brand-specific redial setting when that mode is on, then
		// the last called number, then the remote user of the active call.
		String redial = "";

		if(Controllers.get().settings.genbandEnabled())
		{
			redial = Controllers.get().settings.getStr(ESetting.GenbandCSRedialString);
		}

		if(TextUtils.isEmpty(redial))
		{
			redial = Controllers.get().phone.getLastCalled();
		}

		CallData activeCall = Controllers.get().phone.getActiveCall();
		if(TextUtils.isEmpty(redial) && activeCall != null)
		{
			redial = activeCall.getRemoteUser();
		}

		if(redial.length() > 0)
		{
			// Strips a "sip:" prefix and anything from the first ';' onward. For
			// "sip:100@host:5060;transport=tcp" this gives "100@host:5060".
			if(redial.startsWith("sip:"))
				redial = redial.substring(4, redial.length());
			if(redial.indexOf(";") > 0)
				redial = redial.subSequence(0, redial.indexOf(";")).toString();

			// Without ShowUriDomain, the domain is dropped only when it matches the primary
			// account's domain, with or without a port. With account domain "host",
			// "100@host:5060" has domain part "host:5060", which does not match, but its part
			// before ':' is "host", so the box gets "100".
			if(!Controllers.get().settings.getBool(ESetting.ShowUriDomain))
			{
				// find only domain for primary account 
				if(redial.indexOf('@') != -1 && Controllers.get().accounts != null) // try to minimize NPE possibility
				{
					Account a = Controllers.get().accounts.getPrimaryAccount();
					if (a != null)
					{
						final String accDomain = a.getStr(EAccSetting.Domain);
						final String[] parts = redial.split("@");
						final String domainPart = parts[1];
						if (domainPart.equals(accDomain))
						{
							redial = redial.split("@")[0];
						}
						else
						{
							if (domainPart.contains(":"))
							{
								String[] domainAndPort = domainPart.split(":");
								if (domainAndPort.length > 0 && domainAndPort[0].equals(accDomain))
								{
									redial = redial.split("@")[0];
								}
							}
						}
					}
				}
			}
			// Redial only fills the box and puts the caret at the end; the user still has to press
			// dial to place the call.
			mDialer.edit.setText(redial);
			mDialer.edit.setSelection(mDialer.edit.getText().length());
		}
	}
	
	/**
	 * Empty input means redial. Otherwise the text is normalised according to the formatting and
	 * strip-dash settings, then accepted if it is a valid user name or phone number. A valid
	 * number clears the box whether or not the call starts, while an invalid one keeps the text
	 * and raises an urgent warning.
	 */
	private void processDial(CharSequence dialed, String nickname2Use, boolean prefixCall)
	{
		// Set to true when the controller reports that the call or prefix call did not start. In
		// that case its last error is shown on the status bar.
		boolean status = false;

		if (!TextUtils.isEmpty(dialed))
		{
			String number = PhoneNumberUtils.getCompletelyGoodPhoneNumber(
					dialed.toString(),
					Controllers.get().settings.getBool(ESetting.FeaturePhoneNumberFormatting),
					Controllers.get().settings.getBool(ESetting.StripDash));
			
			if (Validator.isValidUserName(number) || Validator.isValidPhoneNumber(number))
			{
				if (prefixCall)
				{
					if (!Controllers.get().phone.prefixCall(number, nickname2Use, null))
						status = true;
				}
				else
				{
					if (!Controllers.get().phone.call(number, nickname2Use, "", CallData.ECallType.Generic))
						status = true;
				}
				
				if (status)
				{
					BriaError error = Controllers.get().phone.getLastError();
					StatusMessage statMsg = new StatusMessage(error, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
					getStatusBarC().sendNewMsg(statMsg);
				}
				else
				{
					if(Controllers.get().settings.genbandEnabled())
					{
						// Call codes 100 and 101 show a "call in progress, wait" dialog that
						// replaces one already showing. The case falls through into default, which
						// only breaks.
						switch(Controllers.get().phone.getGenbandSpecificCallCode())
						{
							case 100:
							case 101:
					        	AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
					        	builder.setMessage(R.string.tCallInProgressWait)
					        		   .setCancelable(true)
					        		   .setPositiveButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener() {
					        			   public void onClick(DialogInterface dialog, int id) {
					        				   dialog.dismiss();
					        				   // Clearing the field on OK keeps later checks from
					        				   // finding a dialog that is already dismissed.
					        				   mGBAlertDialog = null;
					        			   }
					        		   });
					        	if (mGBAlertDialog != null && mGBAlertDialog.isShowing())
					        	{
					        		getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mGBAlertDialog);
					        	}
					        	mGBAlertDialog = builder.create();
					        	getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mGBAlertDialog);
							default:
								break;
						}
					}
				}

				mDialer.edit.setText("");
			}
			else
			{
				StatusMessage statMsg = new StatusMessage();
				statMsg.Type = StatusMessage.EStatusMsgType.MSG_TYPE_URGENT;
				statMsg.Title = LocalString.getStr(R.string.tWarning);
				statMsg.Message = Html.fromHtml(LocalString.getStr(R.string.tDialNumberIncorrect1)).toString();
				getStatusBarC().sendNewMsg(statMsg);
			}
		}
		else
		{
			redial();
		}
	}
	
	/**
	 * Used in Dial mode when calls already exist. It normalises and validates like processDial but
	 * has no prefix path. On failure it shows the controller's error description, or a basic
	 * add-call message when no error was recorded.
	 */
	private void processAddCall(CharSequence dialed, String nickname2Use)
	{
		if (TextUtils.isEmpty(dialed))
		{
			redial();
		}
		else
		{
			String number = PhoneNumberUtils.getCompletelyGoodPhoneNumber(
					dialed.toString(),
					Controllers.get().settings.getBool(ESetting.FeaturePhoneNumberFormatting),
					Controllers.get().settings.getBool(ESetting.StripDash));

			if (Validator.isValidUserName(number) || Validator.isValidPhoneNumber(number))
			{
				boolean result = Controllers.get().phone.call(number, nickname2Use, "", CallData.ECallType.Generic);
				if (!result)
				{
					BriaError briaError = Controllers.get().phone.getLastError();
					if (briaError == null)
					{
						getStatusBarC().sendNewStatusMsg(LocalString.getStr(R.string.msgAddCallErrorBasic), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
					}
					else
					{
						getStatusBarC().sendNewStatusMsg(briaError.getDescription(), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
					}
				}

				mDialer.edit.setText("");
			}
			else
			{
				StatusMessage statMsg = new StatusMessage();
				statMsg.Type = StatusMessage.EStatusMsgType.MSG_TYPE_URGENT;
				statMsg.Title = LocalString.getStr(R.string.tWarning);
				statMsg.Message = Html.fromHtml(LocalString.getStr(R.string.tDialNumberIncorrect1)).toString();
				getStatusBarC().sendNewMsg(statMsg);
			}
		}
	}
	
	private boolean processTransfer(CharSequence dialed, String nickname2Use) 
	{
		// Returns true only when a transfer was started, and onClick then clears the
		// about-to-transfer flag. With no active call it returns false silently.
		final CallData activeCall = Controllers.get().phone.getActiveCall();
		if (activeCall != null)
		{
			// With at most one call and an empty box, there is nothing to transfer to. The method
			// shows an error and resumes the active call. With two or more calls, an empty box
			// goes on to validation.
			if (Controllers.get().phone.getCallCount() <= 1 && TextUtils.isEmpty(dialed))
			{
				getStatusBarC().sendNewStatusMsg(LocalString.getStr(R.string.msgTransferError), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
				Controllers.get().phone.resume(activeCall.getCallId());
				return false;
			}

			String number = PhoneNumberUtils.getCompletelyGoodPhoneNumber(dialed.toString(),
					Controllers.get().settings.getBool(ESetting.FeaturePhoneNumberFormatting),
					Controllers.get().settings.getBool(ESetting.StripDash));

			if (Validator.isValidUserName(number) || Validator.isValidPhoneNumber(number))
			{
				if (activeCall.isTransferPossible())
				{
					// The box is cleared only on a started transfer. A transfer that is not
					// possible, or an invalid number, leaves the text for correction.
					Controllers.get().phone.transfer(activeCall.getCallId(), number, nickname2Use, false);
					getStatusBarC().sendNewStatusMsg(LocalString.getStr(R.string.tPhoneTabTransferringTo) + " " + number, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
					mDialer.edit.setText("");
					return true;
				}
				else
				{
					getStatusBarC().sendNewMsg(new StatusMessage(LocalString.getStr(R.string.tPhoneTabTransferNotPossible), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY));
				}
			}
			else
			{
				StatusMessage statMsg = new StatusMessage();
				statMsg.Type = StatusMessage.EStatusMsgType.MSG_TYPE_URGENT;
				statMsg.Title = LocalString.getStr(R.string.tWarning);
				statMsg.Message = Html.fromHtml(LocalString.getStr(R.string.tDialNumberIncorrect1)).toString();
				getStatusBarC().sendNewMsg(statMsg);
			}
		}

		return false;
	}

	public void setPhoneNumber(String number)
	{
		// Null numbers and a missing wrapper are ignored. Unlike setDialerField, the cursor is not
		// moved.
		if (mDialer != null && number != null){
			mDialer.edit.setText(number);
		}
	}
	
	@SuppressLint("SetTextI18n")
	private void showCustomOptionsPopup() 
	{
		// The popup opens only if at least one row would be shown: prefix calling, callback, pull
		// call, or a voicemail button that is not hidden. Each row is unhidden only for its own
		// feature, and each action dismisses the dialog through the dialog controller.
		if (Controllers.get().settings.isPrefixCallingEnabled() || Controllers.get().settings.isCallbackEnabled() ||
			Controllers.get().settings.isPullCallEnabled() ||
			!Controllers.get().settings.getBool(ESetting.FeatureHideVoiceMailButton))
		{
			final Dialog d = new Dialog(getMainActivity());
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setContentView(R.layout.phone_idle_actions);
			d.findViewById(R.id.phone_idle_accounts_llTitle).setVisibility(View.VISIBLE);

			// The window is pinned to the bottom at full width by editing its attributes before
			// show.
			WindowManager.LayoutParams wmlp = d.getWindow().getAttributes();
			wmlp.gravity = Gravity.BOTTOM;
			wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;

			d.show();
			if (Controllers.get().settings.isCallbackEnabled())
			{
				d.findViewById(R.id.phone_idle_accounts_llCallBack).setVisibility(View.VISIBLE);
				TextView callbackButton = (TextView) d
						.findViewById(R.id.phone_idle_accounts_tvCallBackNumber);

				callbackButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0)
					{
						callBack();
						if (d.isShowing())
							getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(d);
					}
				});
			}

			if (Controllers.get().settings.isPullCallEnabled())
			{
				IAccountsUiCtrlActions accountsUiCtrl = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
				final Account acc = accountsUiCtrl.getPrimaryAccount();
				if(acc != null && acc.getBool(EAccSetting.PullCallEnabled) && acc.getHandOffNumber() != null && !acc.getHandOffNumber().equals(""))
				{
					d.findViewById(R.id.phone_idle_accounts_llPullCall_div).setVisibility(View.VISIBLE);
					d.findViewById(R.id.phone_idle_accounts_llPullCall).setVisibility(View.VISIBLE);
					TextView pullCallButton = (TextView) d
							.findViewById(R.id.phone_idle_accounts_tvPullCallNumber);

					pullCallButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0)
						{
							// The handoff number is read again when clicked. The setup check
							// required it non-empty, but if it became empty since then, null is
							// passed to call.
							String handoffNum = null;
							if(!TextUtils.isEmpty(acc.getHandOffNumber()))
							{
								handoffNum = acc.getHandOffNumber();
							}
							if(!Controllers.get().phone.call(handoffNum, acc.getStr(EAccSetting.Nickname), "", CallData.ECallType.PullCall))
							{
								String message = getMainActivity().getResources().getString(R.string.tPullCallFailed);
								String title = getMainActivity().getResources().getString(R.string.tPullCall);
								getStatusBarC().sendNewErrorMsg(title, message, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
							}
							if (d.isShowing())
							{
								getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(d);
							}
						}
					});
				}
			}
			if (Controllers.get().settings.isPrefixCallingEnabled())
			{
				d.findViewById(R.id.phone_idle_accounts_llPrefixCall_div).setVisibility(View.VISIBLE);
				d.findViewById(R.id.phone_idle_accounts_llPrefixCall).setVisibility(View.VISIBLE);
				TextView prefixCallButton = (TextView) d
						.findViewById(R.id.phone_idle_accounts_tvPrefixCallNumber);
				// The label shows the box text as it was when the popup opened. prefixCall reads
				// the box again on click, so edits made while the popup is open are what get
				// dialed.
				prefixCallButton.setText(getMainActivity().getResources()
						.getString(R.string.tPrefixCall)
						+ " "
						+ mDialer.edit.getEditableText().toString());
				prefixCallButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0)
					{
						prefixCall();
						if (d.isShowing())
							getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(d);
					}
				});
			}
			if (!Controllers.get().settings.getBool(ESetting.FeatureHideVoiceMailButton))
			{
				d.findViewById(R.id.phone_idle_accounts_llVoiceMail_div).setVisibility(View.VISIBLE);
				d.findViewById(R.id.phone_idle_accounts_llVoiceMail).setVisibility(View.VISIBLE);
				TextView vmButton = (TextView) d
						.findViewById(R.id.phone_idle_accounts_tvVoiceMail);
				vmButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0)
					{
						callVoiceMail();
						if (d.isShowing())
							getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(d);
					}
				});
			}
		}
	}

	/**
	 * Places a prefix call using the digits currently entered on the screen dialer.
	 */
	private void prefixCall()
	{
		String number = mDialer.edit.getEditableText().toString();
		Log.d(TAG, "Got prefix phone_dial " + number);
		processDial(number, "", true);
		// The saved number is cleared whatever the outcome of processDial.
		Controllers.get().phone.setSavedDialerNumber(null);
	}

	/**
	 * Requests a call back to the number currently entered on the dialer.
	 */
	public void callBack()
	{
		String number = mDialer.edit.getEditableText().toString();
		Controllers.get().phone.callBack(number);
	}

	/**
	 * VoiceMail utility method 
	 */
	private void callVoiceMail()
	{
		Editable textEditBox = mDialer.edit.getText();

		// A missing primary account or an empty or null voicemail number produces an error
		// message. Otherwise, with FeatureOneClickVMKeypadButton the voicemail call starts at
		// once; without it the number replaces the box content so the user can press dial.
		IAccountsUiCtrlActions accountsUiCtrl = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
		Account primaryAccount = accountsUiCtrl.getPrimaryAccount();
		String accountNick = "";
		
		final String vmNumber;
		if(primaryAccount != null)
		{
			accountNick = Controllers.get().phone.getVoiceMailNumber(primaryAccount.getStr(EAccSetting.Nickname));
		}

		vmNumber = accountNick;
		if(primaryAccount == null || vmNumber == null || vmNumber.length() == 0)
		{
			String message = getMainActivity().getResources().getString(R.string.msgVMNumberNotPresent);
			String title = getMainActivity().getResources().getString(R.string.msgVMNumberNotPresentTitle);
			getStatusBarC().sendNewErrorMsg(title, message, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
		}
		else
		{
			boolean featureOneClickVoiceMail = Controllers.get().settings.getBool(ESetting.FeatureOneClickVMKeypadButton);
			if (featureOneClickVoiceMail)
			{
				Controllers.get().phone.callVoiceMail(primaryAccount.getStr(EAccSetting.Nickname));
			}
			else
			{
				// The box's own Editable is cleared and refilled, then set back with the cursor at
				// the end, and tone 24 is played through the UI controller.
				textEditBox.clear();
				textEditBox.insert(0, vmNumber);
				mDialer.edit.setText(textEditBox);
				mDialer.edit.setSelection(textEditBox.length());
				getMainActivity().getUIController().playDTMF(24); // for now so lets hardcode this
			}
		}
	}

	public EDialerMode getDialerMode()
	{
		final EDialerMode res;

		// The transfer flag overrides everything. Otherwise the mode comes from the screen key's
		// instance id, but only when it has exactly one element and that element is an
		// EDialerMode. Any other shape falls back to Dial. The add-call flag is only logged here.
		if (Controllers.get().phone.isAboutToTransfer())
		{
			res = EDialerMode.Transfer;
		}
		else
		{
			if (Controllers.get().phone.isAboutToAddCall())
			{
				Log.i(TAG, "Add Call scenario starting..");
			}

			final ArrayList<Object> screenInstanceId = getScreenKey().getScreenInstanceId();
			if ( screenInstanceId.size() != 1 || ! (screenInstanceId.get(0) instanceof EDialerMode))
			{
				res = EDialerMode.Dial;
			}
			else
			{
				res = (EDialerMode) screenInstanceId.get(0);
			}
		}

		return res;
	}

	private void updateDialIcon()
	{
		final EDialerMode dialerMode = getDialerMode();
		switch (dialerMode)
		{
			case Dial:
				mDialer.btnDialIcon.setImageResource(R.drawable.btn_dialpad_call_normal);
				break;
			case Transfer:
				mDialer.btnDialIcon.setImageResource(R.drawable.btn_transfer_add_call);
				break;
			default:
				Log.e(TAG, "updateDialerMode: Invalid dialer mode!");
				break;
		}
		// Recolouring after the icon swap applies the screen colouring to the new drawable.
		mDialer.recolor(getScreenLayout());
	}
	
	private void clearNumberField()
	{
		mDialer.edit.setText(""); // remove any  reminder we may already have in edit box.
		getMainActivity().forceHideKeyboard();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Drawable d = mDialer.edit.getBackground();
			if (d instanceof RippleDrawable)
			{
				// Places the ripple hotspot under the clear button. With a 600 px box and an 80 px
				// clear button the hotspot x is 600 − 40 = 560, at the bottom edge. Pressing and
				// then releasing at once starts the ripple there.
				d.setHotspot(mDialer.edit.getWidth() - mDialer.editClear.getWidth() / 2, mDialer.edit.getHeight());
			}
			// toggle the pressed state so the ripple is shown from the clear button position
			mDialer.edit.setPressed(true);
			mDialer.edit.setPressed(false);
		}
		// Drops the saved number so onStart does not restore the cleared text, and removes focus
		// from the box.
		Controllers.get().phone.setSavedDialerNumber(null);
		mDialer.edit.clearFocus();
	}

	@Override
	public boolean onLongClick(View v)
	{
		boolean handled = false;
		// A long press on dial with text opens an account chooser when at least two SIP accounts
		// are active, then dials through the chosen account's nickname. This always uses
		// processDial, even while calls exist. An empty box consumes the press and does nothing.
		if (v.getId() == mDialer.btnDial.getId())
		{
			final CharSequence cs = mDialer.edit.getText();
			Log.d(TAG, "Got long phone_dial " + cs);
			if (cs.length() <= 0)
			{
				handled = true;
			}
			else
			{
				// Returning false here leaves the long press unhandled, so the platform treats the
				// press as an ordinary click on release and onClick dials normally.
				if(Controllers.get().accounts.getNumberActiveAccounts(EAccountType.Sip) <= 1){
					Log.e(TAG, "There are less than two active accounts, no need to show chooser");
					return handled;
				}
				
				mAccountSelectDialog = new AccountSelectDialog(getMainActivity(),
										Controllers.get().accounts.getAccountsProvider(),
										IAccountsFilter.ACTIVE_SIP,
										Controllers.get().accounts.getPrimaryAccount(),
										new IAccountSelectDialogObserver()
										{
											@Override
											public void onAccountSelected(AccountSelectDialog dialog, Account account)
											{
												dialog.dismiss();
												Log.d(TAG, "onAccountSelected " + account.getStr(EAccSetting.AccountName));
												processDial(cs, account.getStr(EAccSetting.Nickname), false);
											}
										});
				mAccountSelectDialog.show();
				handled = true;
			}
		}
		else if (v.getId() == mDialer.btn0.getId())
		{
			// A long press on 0 inserts '+', subject to the same length limit as taps.
			// KEYCODE_PLUS has no digit mapping, so playPressedButtonSound plays tone 24.
			if (mDialer.edit.getText().length() < EDIT_BOX_MAX_SIZE) 
			{
				mDialer.edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PLUS));
				playPressedButtonSound(KeyEvent.KEYCODE_PLUS);
			}
			handled = true;
		}
		else if (v.getId() == mDialer.btnBackspace.getId())
		{
			clearNumberField();
			handled = true;
		}
		else if (v.getId() == mDialer.btn1.getId())
		{
			// A long press on 1 calls voicemail for the primary account's nickname. Without a
			// primary account it is consumed and nothing happens.
			Account primAccount = Controllers.get().accounts.getPrimaryAccount();
			if (primAccount != null)
			{
				Controllers.get().phone.callVoiceMail(primAccount.getStr(EAccSetting.Nickname));
			}
			handled = true;
		}
		else if (v.getId() == mDialer.companyLogo.getId())
		{
			Log.d(TAG, "Long clicked company logo!");
			handled = true;
		}
		else
		{
			Log.e(TAG, "Unexpected id: v.getId() = " + v.getId());
		}
		return handled;
	}

    @Override
	@SuppressLint("NewApi")
    public void onClick(View v)
	{
		// Before dispatching, the quick-start flag is turned on when the FeaturePullCall setting
		// and the primary account both allow pull call and a handoff number exists. This runs on
		// every click, not only the voicemail button, and never clears the flag.
		Account primAccount = Controllers.get().accounts.getPrimaryAccount();
		if(primAccount != null && mQSMenu == false)
		{
			boolean canPullCall = false;
			if((Controllers.get().settings.getBool(ESetting.FeaturePullCall) && primAccount.getBool(EAccSetting.PullCallEnabled) && primAccount.getHandOffNumber() != null && !primAccount.getHandOffNumber().equals("")))
				canPullCall = true;
			
			if(canPullCall)
				mQSMenu = true;
		}
		
		if (v.getId() == mDialer.btnDial.getId())
		{
			CharSequence cs = mDialer.edit.getText();
			Log.d(TAG, "Got phone_dial " + cs);
			Log.d(TAG, "Is about to transfer = " + Controllers.get().phone.isAboutToTransfer());
			final EDialerMode dialerMode = getDialerMode();
			switch (dialerMode)
			{
				// In Dial mode, an existing call makes the dial button add a call instead of
				// starting a fresh one.
				case Dial:
					if(Controllers.get().phone.getCallCount() > 0)
				    	processAddCall(cs, "");
					else
						processDial(cs, "", false);
					break;
				case Transfer:
					if (processTransfer(cs, ""))
						Controllers.get().phone.setAboutToTransfer(false);
					break;
				default:
					Log.e(TAG, "onClick: Invalid dialer mode!");
					break;
			}
			
			// The saved number is cleared after every dial-button press, whatever mode or result.
			Controllers.get().phone.setSavedDialerNumber(null);
		}
		else if (v.getId() == mDialer.btnVoicemail.getId())
		{
			sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessVoicemail);
			// When Utils.isPhytter() is true, the voicemail button only fills the box with the
			// voicemail number. Nothing happens if there is no primary account or the number is
			// empty.
			if (Utils.isPhytter())
			{
				String strVmNumber = primAccount == null ? null : Controllers.get().phone.getVoiceMailNumber(
						primAccount.getStr(
								EAccSetting.Nickname));
				if (!TextUtils.isEmpty(strVmNumber)) {
                    mDialer.edit.setText(strVmNumber);
					mDialer.edit.setSelection(strVmNumber.length());
				}
			}
			else if(mQSMenu)
			{
				boolean canPullCall = false;
				if(primAccount != null)
				{
					if((Controllers.get().settings.getBool(ESetting.FeaturePullCall) && primAccount.getBool(EAccSetting.PullCallEnabled) && primAccount.getHandOffNumber() != null && !primAccount.getHandOffNumber().equals("")))
						canPullCall = true;
				}
				// Quick start needs either an available call mode or a possible pull call.
				// Otherwise a network-category error appears and no screen changes.
				if(!(Controllers.get().phone.isCallModeAvailable() || canPullCall)) 
				{
					String title = LocalString.getStr(R.string.tQuickStartDisabled);
					String msg = LocalString.getStr(R.string.tNoWlanInternetAccess);
					getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewErrorMsg(title, msg,
							StatusMessage.EStatusMsgCategory.NETWORK_CATEGORY);
				}
				else
				{
					if(invokedFromAddCall)
						BriaVoipService.get().showCallUi("CALL_ACT_ORIGIN_QUICK_START", null);
					else
					{
						Log.e(TAG, "show eQuickStart screen!");
						getMainActivity().getUIController().getPhoneUICBase()
								.getUICtrlEvents().switchToState(IPhoneUIEvents.EPhoneUIState.eQuickStart);
					}
				}
			}
			else if(Controllers.get().settings.getBool(ESetting.GrabCallShowOnDialpad))
			{
				if(primAccount != null)
					Controllers.get().phone.pushToVoip(primAccount.getStr(EAccSetting.Nickname));
			}
			else
			{
				if (Controllers.get().settings.isCallbackEnabled() || Controllers.get().settings.isPrefixCallingEnabled())
				{
					showCustomOptionsPopup();
				}
				else
				{
					callVoiceMail();
				}
			}
		}
		else if (v.getId() == mDialer.editClear.getId())
		{
			clearNumberField();
		}
		else if (v.getId() == mDialer.accountIcon.getId())
		{
		    // Picking an account makes it primary. The accounts observer then calls
		    // onPrimaryAccountChanged, which refreshes the account icon, status and name.
		    mAccountSelectDialog = new AccountSelectDialog(getMainActivity(),
								    Controllers.get().accounts.getAccountsProvider(),
								    IAccountsFilter.ACTIVE_SIP,
								    Controllers.get().accounts.getPrimaryAccount(),
								    new IAccountSelectDialogObserver()
								    {
								    	    @Override
									    public void onAccountSelected(AccountSelectDialog dialog, Account account)
									    {
									    	dialog.dismiss();
									    	if(Controllers.get().accounts != null)
									    		Controllers.get().accounts.setPrimaryAccount(account);
									    }});
		    mAccountSelectDialog.show();
		}
		else if (v.getId() == mDialer.overflowIcon.getId())
		{
			if (getMainActivity() != null)
			{
				// The popup is anchored to overflowAnchor. MainActivity fills its menu and
				// receives the item clicks, so the dialer keeps no menu logic of its own.
				mPopupOptionsMenu = new PopupMenu(getMainActivity(), mDialer.overflowAnchor);
				getMainActivity().onPrepareOptionsMenu(mPopupOptionsMenu.getMenu());
				mPopupOptionsMenu.show();
                mPopupOptionsMenu.setOnMenuItemClickListener(getMainActivity());
			}
		}
		else if (v.getId() == mDialer.companyLogo.getId())
		{
			sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessHelpSettings);
			String webHelpUrl = Controllers.get().settings.getStr(ESetting.HelpServerUrl);
			boolean isFeatureWebHelp = Controllers.get().settings.getBool(ESetting.FeatureWebHelp);

			if (isFeatureWebHelp && !TextUtils.isEmpty(webHelpUrl))
			{
				// ${langCode} in the configured URL is replaced with the current locale's language
				// code, so under a German locale a path segment "/${langCode}/" becomes "/de/".
				// The result then passes through branded-string substitution.
				Locale curLocale = getMainActivity().getResources().getConfiguration().locale;
				String langCode = curLocale.getLanguage();
				String helpUrl = webHelpUrl.replace("${langCode}", langCode);
				helpUrl = LocalString.getBrandedString(helpUrl);

				if (Utils.isGoodDynamicsBuild())
				{
					try
					{
						// In that build the link goes through an AppKinetics dialog. When no
						// service app is found, a not-found error dialog is shown instead, and
						// either dialog is kept for dismissal in onStop.
						mGoodAppKineticsDialog = AppKineticsHandler.createDialogForBrowserHandler(getMainActivity(), helpUrl);
						getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mGoodAppKineticsDialog);
					}
					catch (NoGoodServiceAppFoundException e)
					{
						mGoodAppKineticsDialog = AppKineticsHandler.createNotFoundErrorDialog(getMainActivity());
						getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mGoodAppKineticsDialog);
					}
				}
				else
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(helpUrl), "text/html");
					// The browser opens in a new, cleared task. A device with no handler throws
					// ActivityNotFoundException, which is only logged.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					try
					{
						getMainActivity().startActivity(intent);
					}
					catch (ActivityNotFoundException e)
					{
						Log.e(TAG, "Open help url error: " + e);
					}
				}
			}
		}
		else if (v.getTag() != null && (v.getTag() instanceof Integer))
		{
			// A keypad press dispatches only ACTION_DOWN, so the box inserts the character at the
			// cursor, or deletes one for KEYCODE_DEL. The warning flags a view whose sound effects
			// were re-enabled after assignClickListeners turned them off.
			if(mDialer.edit.getText().length() < EDIT_BOX_MAX_SIZE)
			{
				mDialer.edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, (Integer)v.getTag()));
				if (v.isSoundEffectsEnabled())
				{
					Log.w(TAG, "!!!! Sound Effect Enabled for " + v.getTag());
				}
				playPressedButtonSound((Integer) v.getTag());
			}
		}
		// Unless the native keyboard is disabled, every click resets the box to the email-address
		// variation. This also replaces the TYPE_CLASS_PHONE set by phone formatting.
		if(!Controllers.get().settings.getBool(ESetting.DisableNativeKeyboardOnDialpad))
			mDialer.edit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	}
	
	protected TextWatcher mPhoneNumberTextWatcher = new TextWatcher()
    {
		@Override
        public void onTextChanged(CharSequence s, int start, int before, int count){}
                
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after){}
 
        @Override
        public void afterTextChanged(final Editable s)
        {	
        	if(getMainActivity() != null)
        	{
	        	// The clear button is shown only while the box holds any character, including
	        	// spaces.
	        	if ( s.toString().length() > 0 )
		         	mDialer.editClear.setVisibility(View.VISIBLE);
		        else
		        	mDialer.editClear.setVisibility(View.GONE);
	        	
	        	
	        	final int textSizeDefault;
	        	final int TEXT_SIZE_REDUCE_START = 8;
	        	final int TEXT_SIZE_REDUCE_AGAIN = 14;
	        	final int currentLength = s.toString().trim().length();

	        	final int textSizeNormal = getMainActivity().getResources().getInteger(R.integer.textSizePhoneBox);
	        	final int textSizeNormalSmaller = getMainActivity().getResources().getInteger(R.integer.textSizePhoneBoxSmaller);
	        	final int textSizeNormalSmallest = getMainActivity().getResources().getInteger(R.integer.textSizePhoneBoxSmallest);
	        	
	        	// Size steps use the trimmed length: under 8 gives normal, 8 to 13 gives smaller,
	        	// 14 and over gives smallest. "+1 555 123 4567" is 15 characters, so it uses the
	        	// smallest size.
	        	if ( TEXT_SIZE_REDUCE_START <= currentLength && currentLength < TEXT_SIZE_REDUCE_AGAIN)
	        	{
	        		textSizeDefault = textSizeNormalSmaller;
	        	}
	        	else if (TEXT_SIZE_REDUCE_AGAIN <= currentLength)
	        	{
	        		textSizeDefault = textSizeNormalSmallest;
	        	}
	        	else
	        	{
	        		textSizeDefault = textSizeNormal;
	        	}
	        	
	        	mDialer.edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeDefault);
	        	
	        	// When DevUtils.react accepts the text, its lastMessage is shown as a toast and
	        	// the box is emptied. That setText re-enters this watcher with empty text, which
	        	// hides the clear button and restores the normal size.
	        	if (DevUtils.react(mDialer.edit.getText().toString(), getMainActivity()))
	        	{
	        		CustomToast.makeCustText(getMainActivity(), DevUtils.lastMessage, Toast.LENGTH_SHORT).show();
	            	mDialer.edit.setText("");
	        	}
        	}
        }
    };

	@Override
	public void onAccountStatusChanged(Account account)
	{
		// Account status and primary-account changes redraw the whole account area and the
		// voicemail button.
		this.onRefresh();
	}

	@Override
	public void onPrimaryAccountChanged(Account primaryAccount)
	{
		this.onRefresh();
	}

	/**
	 * Bulk account changes are not handled here. Status and primary changes arrive through the two
	 * callbacks above.
	 */
	@Override
	public void onAccountsChanged(AccountsChangeInfo changes)
	{
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail)
	{
	}

	@Override
	public void onVpnConnectionFailed(int errCode, String msg)
	{
	}

	public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType ntkType)
	{
		Log.i(TAG, "onDataConnectionStatusChanged() - " + ntkType);
        // Losing data while any call exists shows a long toast and plays tone 24. The screen
        // refreshes on every connection change.
        if (ntkType == INetworkCtrlObserver.EConnType.None)
		{
			ArrayList<CallData> calls = Controllers.get().phone.getCallListCopy();
			if (calls.size() > 0)
			{
                CustomToast.makeCustText(getMainActivity(), LocalString.getStr(R.string.sbDataConnectionLost), Toast.LENGTH_LONG).show();
                getMainActivity().getUIController().playDTMF(24); // for now so lets hardcode this
			}
        }
		this.onRefresh();
	}

	@Override
	public void OnDisplayMessage(String aMessage){}

	@Override
	public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState aNewPhoneState)
	{
		// dial icon has changed
		if(aNewPhoneState != IPhoneCtrlEvents.EPhoneState.eIncomingVoipCall && aNewPhoneState != IPhoneCtrlEvents.EPhoneState.eRinging)
			this.onRefresh();
	}

	@Override
	public void OnUIEventCallback(int type, Object[] params){}

	@Override
	public void OnPktLossInfo(int aLossRatio){}

	@Override
	public void OnNewCommLog(ICommLog aCommLog){}

	@Override
	public void OnMissedCall(){}

	@Override
	public void OnGoodQualityProven(){}

	@Override
	public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType ntkType){}

	@Override
	public void OnPowerManagerActivate(){}

	@Override
	public void OnPowerManagerDeactivate(){}

	@Override
	public void OnKeyguardEnable(){}

	@Override
	public void OnKeyguardDisable(){}

	@Override
	public void onIncomingCallUiNeeded(){}

	@Override
	public void OnManualHandoff(boolean cellMode){}

	@Override
	public void OnWiredHeadsetStateChanged(boolean newState){}

	@Override
	public void OnBluetoothStateChanged(boolean newState){}

	@Override
	public void onPoorNetworkQuality(boolean poor){}

	@Override
	public void onCallQualityChanged(int quality){}

	@Override
	public void OnCallDataUpdated(CallData callData){}

	@Override
	public void OnNativeCallTerminated(){}

	@Override
	public void OnVQmonAlert (int aCause, int aEvent, int aID, String aAlertData) {}

	@Override
	public void OnVQmonServerPostFinished (boolean success, Exception oException) {}

	@Override
	public void onMicrophoneMuteChanged() {}

	@Override
	public void onForceCallUi(){}

	@Override
	public void onRecordFileDeleted(){}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Search, and a menu key on its first repeat, are consumed without any action.
		final boolean isKeyMenuOrSearch = (
				(keyCode == KeyEvent.KEYCODE_SEARCH) ||
				(keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 1) );

		boolean handled = true;

		if(!isKeyMenuOrSearch)
		{
			// The hardware call key, on its first press only, calls the raw box text directly,
			// without the normalisation and validation that processDial applies. An empty box is
			// still consumed.
			if(keyCode == KeyEvent.KEYCODE_CALL && event.getRepeatCount() == 0){
				CharSequence strToCall = mDialer.edit.getText();
				if(!TextUtils.isEmpty(strToCall))
				{
					Controllers.get().phone.call(strToCall.toString(), "", "", CallData.ECallType.Generic);
				}
			}
			else handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	public void							setDialerField(final String value)
	{
		// Null-safe setter that also places the caret after the new text.
		if(mDialer != null && mDialer.edit != null && value != null)
		{
			mDialer.edit.setText(value);
			mDialer.edit.setSelection(value.length());
		}
	}

	private void playPressedButtonSound(int KeyCode){
		
		// Maps keypad key codes to tone indexes: digits to 0–9, star to 10, pound to 11. Any other
		// code, such as KEYCODE_PLUS or KEYCODE_DEL, gets 24. The tone goes through getController,
		// while other tones in this class use getUIController.
		final int dtmfType;
		switch (KeyCode)
		{
			case KeyEvent.KEYCODE_1:
				dtmfType = 1;
				break;
			case KeyEvent.KEYCODE_2:
				dtmfType = 2;
				break;
			case KeyEvent.KEYCODE_3:
				dtmfType = 3;
				break;
			case KeyEvent.KEYCODE_4:
				dtmfType = 4;
				break;
			case KeyEvent.KEYCODE_5:
				dtmfType = 5;
				break;
			case KeyEvent.KEYCODE_6:
				dtmfType = 6;
				break;
			case KeyEvent.KEYCODE_7:
				dtmfType = 7;
				break;
			case KeyEvent.KEYCODE_8:
				dtmfType = 8;
				break;
			case KeyEvent.KEYCODE_9:
				dtmfType = 9;
				break;
			case KeyEvent.KEYCODE_0:
				dtmfType = 0;
				break;
			case KeyEvent.KEYCODE_STAR:
				dtmfType = 10;
				break;
			case KeyEvent.KEYCODE_POUND:
				dtmfType = 11;
				break;
			default:
				dtmfType = 24;
				break;
		}

		if (getMainActivity() != null) {
			getMainActivity().getController().playDTMF(dtmfType);
		}
	}
	
    @Override
    public void onBarStatusMessageChanged(String aNewMessage){}

    @Override
    public void onBarStatusIconChanged(int aIconRes){}

    @Override
    public void onBarStatusPresenceChanged(String aPresence){}

    @Override
    public void onNewStatusMessage(StatusMessage aNewMessage)
    {
    	try
    	{
	    	// Any new status message dismisses the "call in progress" dialog, so a failure message
	    	// that follows a call attempt replaces it. Exceptions here are swallowed.
	    	if(mGBAlertDialog != null && mGBAlertDialog.isShowing())
	    	{
	    		getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mGBAlertDialog);	
	    		mGBAlertDialog = null;
	    	}
    	}
    	catch (Exception e){}
    }

	private void setupT9Search(){

		// Runs only with the T9 layout. The T9 watcher is attached even without contact
		// permission, so the permission-error state can still follow the text.
		if(Controllers.get().settings.getBool(ESetting.FeatureT9Search) && mDialer.t9Wrapper != null) {

			// Get dimension in pixels
			int size = getMainActivity().getResources().getDimensionPixelSize(R.dimen.list_item_size);
			// instantiate the loader
			final ContactImageLoader imageLoader = new ContactImageLoader(getMainActivity(), size);

			// setup the view and layout
			final RecyclerView recyclerView = mDialer.t9Wrapper.multiStateViewHelper.getRecyclerView();
			final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getMainActivity());
			final T9ContactAdapter adapter = new T9ContactAdapter(recyclerView, imageLoader);
			final int backgroundColor = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorPhoneNumberBackground));

			// setup progress and no-data views
			// manually set margin for the progress: update the view top margin
			int spacing = getMainActivity().getResources().getDimensionPixelSize(R.dimen.spacing_large);
			// The loading and no-data views are moved to the top centre with a large top margin,
			// and the index letters are hidden.
			FrameLayout.LayoutParams progressParameters = (FrameLayout.LayoutParams) mDialer.t9Wrapper.multiStateViewHelper.getLoadingView().getLayoutParams();
			progressParameters.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			progressParameters.topMargin = spacing;
			TextView noDataView = mDialer.t9Wrapper.multiStateViewHelper.getNoDataView();
			// manually set margin for the "no matches found" text: update the view top margin
			FrameLayout.LayoutParams textParameters = (FrameLayout.LayoutParams) noDataView.getLayoutParams();
			textParameters.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			textParameters.topMargin = spacing;
			mDialer.t9Wrapper.multiStateViewHelper.getLoadingView().setLayoutParams(progressParameters);
			mDialer.t9Wrapper.multiStateViewHelper.getIndexLettersView().setVisibility(View.GONE);
			noDataView.setLayoutParams(textParameters);
			noDataView.setText(R.string.tNoMatchesFound);

			// setup the RecyclerView with the layout and adapter
			recyclerView.setLayoutManager(layoutManager);
			recyclerView.setAdapter(adapter);
			// set the background color
			adapter.setViewHolderBackgroundColor(backgroundColor);

			// setup quick search
			MultiStateView multiStateView = mDialer.t9Wrapper.multiStateViewHelper.getMultiStateView();
			multiStateView.setBackgroundColor(backgroundColor);
			// The error state is the permission-request layout, whose button requests
			// READ_CONTACTS.
			multiStateView.setViewForState(R.layout.missing_permission_error_state, MultiStateView.VIEW_STATE_ERROR);
			multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT);
			View permissionErrorView = multiStateView.getView(MultiStateView.VIEW_STATE_ERROR);
			Button button;
			if (permissionErrorView == null) {
				button = null;
			} else {
				button = (Button) permissionErrorView.findViewById(R.id.missing_permission_error_state_request_button);
			}
			if (button != null) {
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PermissionHandler.requestPermission(getMainActivity(), Manifest.permission.READ_CONTACTS, GlobalConstants.CP_PERMISSION_QUICK_SEARCH, getMainActivity().getString(R.string.tQuickSearchPermissionRequestExplanation), new IPermissionCallback() {
							@Override
							public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
								if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
									initializeRecycler(adapter);
									// Setting the box to its own text fires the watchers again, so
									// the new provider filters whatever was typed before
									// permission was granted.
									mDialer.edit.setText(mDialer.edit.getText()); // incite re-fetch of T9
								}
							}

							@Override
							public void onExplanationDialogResult(int requestCode, boolean allowed) {

							}
						});
					}
				});
			}
			// With permission already granted the provider is created now. Otherwise it waits for
			// the grant result above.
			if (PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.READ_CONTACTS)) {
				initializeRecycler(adapter);
			}
			mDialer.edit.addTextChangedListener(mT9SearchWatcher);
		}
	}

	private void initializeRecycler(final T9ContactAdapter adapter) {
		// create the cursor
		mDataProvider = new T9DataProvider(getMainActivity().getContentResolver());
		// assign the cursor to adapter
		adapter.setDataProvider(mDataProvider);
		// listen to data provider events
		mDataProvider.attachListener(new IFilterableDataProvider.DataProviderListener() {
			@Override
			public void onDataLoaded(boolean isEmpty) {
				adapter.notifyDataChanged();
				// The empty state appears only when a non-empty query found nothing. An empty box
				// with no results shows the normal content instead.
				if (isEmpty && !mDataProvider.getSearchQuery().isEmpty()) {
					mDialer.t9Wrapper.multiStateViewHelper.getMultiStateView().setViewState(MultiStateView.VIEW_STATE_EMPTY);
				} else {
					mDialer.t9Wrapper.multiStateViewHelper.getMultiStateView().setViewState(MultiStateView.VIEW_STATE_CONTENT);
				}
			}
			@Override
			public void onDataLoading() {
				mDialer.t9Wrapper.multiStateViewHelper.getMultiStateView().setViewState(MultiStateView.VIEW_STATE_LOADING);
			}
		});
		// list view scroll listener
		mDialer.t9Wrapper.multiStateViewHelper.getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull  RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				try {
                    if (recyclerView.getAdapter().getItemCount() == 0) {
                        return;
					}
					// check state
					if (newState != RecyclerView.SCROLL_STATE_DRAGGING && newState != RecyclerView.SCROLL_STATE_SETTLING) {
						return;
					}
				} catch (Exception e) {
					// if there is a problem with the adapter (null, no adapter, empty list, etc) return
					return;
				}

				{
					// slide the input and buttons out of the way and hide the keyboard
					int height = mDialer.t9Wrapper.inputAndButtonsContainer.getHeight();
					// Translating the container down by its own height slides the box and buttons
					// fully below their place over 300 ms. The FAB slides them back to zero.
					mDialer.t9Wrapper.inputAndButtonsContainer.animate().translationY(height).setDuration(300);
					Utils.hideKeyboardFromActivity(getMainActivity());
				}
			}
		});

		Drawable fabDrawable = mDialer.t9Wrapper.fab.getDrawable();
		// The FAB icon is tinted white once, when the provider is set up.
		fabDrawable = Coloring.get().colorDrawable(fabDrawable, Color.WHITE);
		mDialer.t9Wrapper.fab.setImageDrawable(fabDrawable);
		mDialer.t9Wrapper.fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialer.t9Wrapper.inputAndButtonsContainer.animate().translationY(0).setDuration(300);
			}
		});

		adapter.setOnItemClickListener(new OnRecyclerItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				if (adapter.getDataProvider() != null) {
					// we don't want to trigger re-fetch of the T9 results when we programmatically set the input text
					mDialer.edit.removeTextChangedListener(mT9SearchWatcher);
					mDialer.edit.setText(adapter.getDataProvider().getItemAt(position).getNumber());
					mDialer.edit.addTextChangedListener(mT9SearchWatcher);
					if (mDialer.t9Wrapper.inputAndButtonsContainer.getTranslationY() > 0) {
						mDialer.t9Wrapper.inputAndButtonsContainer.setTranslationY(0);
					}
					// The container is brought back if it was slid away. Dialing goes through
					// performClick, so onClick's mode handling (dial, add call or transfer)
					// applies to the picked number.
					mDialer.btnDial.performClick();
				}
			}
		});
	}
}
