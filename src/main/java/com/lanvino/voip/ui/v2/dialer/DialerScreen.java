/*
 * Dial-pad screen that turns keypad presses into characters in a phone-number edit box, restyles
 * and clears that box as its text changes, and hands dial, voicemail, quick-start, help and
 * account-selection actions to its DialerPresenter. Keypad buttons carry their Android key code as
 * a view tag set in onCreate, so onClick sends all of them down one path that dispatches a key
 * event into the edit box, capped at 63 characters. onResume starts the presenter, refreshes the
 * account, dial and voicemail views, restores a saved number and then subscribes to presenter
 * events; onPause unsubscribes, saves the current number and stops the presenter. Presenter events
 * arrive in onPresenterEvent and either replace the number, refresh account info, or show a toast
 * or a notification dialog built in createDialog.
 */
package com.lanvino.voip.ui.v2.dialer;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.mdm.gd.appkinetics.AppKineticsHandler;
import com.lanvino.common.mdm.gd.exceptions.NoGoodServiceAppFoundException;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.LongClickable;
import com.lanvino.common.uiframework.annotations.StayUnderKeyboard;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.DevUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.v2.accountselect.AccountSelectPresenter;
import com.lanvino.voip.ui.v2.dialer.quickstart.QuickStartDataProvider;
import com.lanvino.voip.ui.v2.dialer.quickstart.QuickStartPresenter;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;

@Layout(R.layout.dialer_screen_p)
@StayUnderKeyboard
public class DialerScreen extends AbstractScreen<DialerPresenter>
{
	/**
	 * Log tag for the Log.d and Log.e calls below.
	 */
	private static final String TAG = DialerScreen.class.getSimpleName();
	/**
	 * Bundle key for a number that fillVoicemailNumber copies into the edit box when the bundle
	 * given to onCreate or onNewConfig holds a non-null string under it.
	 */
	public static final String KEY_VOICEMAIL = "KEY_VOICEMAIL";

	@Inject(id = R.id.dialer_action_bar, back = ESetting.ColorNavBar, tag = 5)
	public RelativeLayout mActionBar;

	@Clickable
	@Inject(id = R.id.dialer_overflow, back = ESetting.ColorNavBar, inv = true, fade = true)
	public ImageView mOverflowIcon;

	/**
	 * View the overflow popup is positioned against in onClick.
	 */
	@Inject(id = R.id.dialer_overflow_anchor, col = false)
	public View mOverflowAnchor;

	@LongClickable
	@Clickable
	@Inject(id = R.id.dialer_company_logo, back = ESetting.ColorNavBar, inv = true, fade = true, tag = 0)
	public ImageView mCompanyLogo;

	@Clickable
	@Inject(id = R.id.dialer_account_icon, back = ESetting.ColorBrandDefault, fade = true, tag = 7)
	public ImageView mAccountIcon;

	@Inject(id = R.id.dialer_account_status, fore = ESetting.ColorSegControl, tag = 5)
	public TextView mAccountStatus;

	@Inject(id = R.id.dialer_account_name, fore = ESetting.ColorSegControl, tag = 5)
	public TextView mAccountName;

	@Inject(id = R.id.dialer_edit, back = ESetting.ColorPhoneNumberBackground, fore = ESetting.ColorPhoneNumberText, fade = true, tag = 12)
	public EditText mEditBox;

	@Clickable
	@Inject(id = R.id.dialer_clear, back = ESetting.ColorPhoneNumberBackground, fore = ESetting.ColorPhoneNumberText, fade = true, tag = 12)
	public ImageView mEditClear;

	/**
	 * Takes focus in clearEditBoxFocus so the edit box can give it up.
	 */
	@Inject(id = R.id.dialer_dummy_focus, col = false)
	public FrameLayout mDummyFocus;

	@Inject(id = R.id.dialer_buttons_row_1, back = ESetting.ColorPhoneBackgroundDividers, tag = 5)
	public LinearLayout mRow1;

	@Inject(id = R.id.dialer_buttons_row_2, back = ESetting.ColorPhoneBackgroundDividers, tag = 5)
	public LinearLayout mRow2;

	@Inject(id = R.id.dialer_buttons_row_3, back = ESetting.ColorPhoneBackgroundDividers, tag = 5)
	public LinearLayout mRow3;

	@Inject(id = R.id.dialer_buttons_row_4, back = ESetting.ColorPhoneBackgroundDividers, tag = 5)
	public LinearLayout mRow4;

	@Inject(id = R.id.dialer_buttons_row_5, back = ESetting.ColorPhoneBackgroundDividers, tag = 5)
	public LinearLayout mRow5;

	/**
	 * Long press inserts a plus sign instead of a zero, see onLongClick.
	 */
	@Clickable
	@LongClickable
	@Inject(id = R.id.dialer_button_0, fade = true, tag = 9, thin = true)
	public LinearLayout mBtn0;

	@Clickable
	@Inject(id = R.id.dialer_button_1, fade = true, tag = 9, thin = true)
	public LinearLayout mBtn1;

	@Clickable
	@Inject(id = R.id.dialer_button_2, fade = true, tag = 9, thin = true)
	public LinearLayout mBtn2;

	@Clickable
	@Inject(id = R.id.dialer_button_3, fade = true, tag = 9, thin = true)
	public LinearLayout mBtn3;

	@Clickable
	@Inject(id = R.id.dialer_button_4, fade = true, tag = 9, thin = true)
	public LinearLayout mBtn4;

	@Clickable
	@Inject(id = R.id.dialer_button_5, fade = true, tag = 9, thin = true)
	public LinearLayout mBtn5;

	@Clickable
	@Inject(id = R.id.dialer_button_6, fade = true, tag = 9, thin = true)
	public LinearLayout mBtn6;

	@Clickable
	@Inject(id = R.id.dialer_button_7, fade = true, tag = 9, thin = true)
	public LinearLayout mBtn7;

	@Clickable
	@Inject(id = R.id.dialer_button_8, fade = true, tag = 9, thin = true)
	public LinearLayout mBtn8;

	@Clickable
	@Inject(id = R.id.dialer_button_9, fade = true, tag = 9, thin = true)
	public LinearLayout mBtn9;

	@Clickable
	@Inject(id = R.id.dialer_button_asterisk, fade = true, tag = 9)
	public LinearLayout mBtnAsterisk;

	@Clickable
	@Inject(id = R.id.dialer_button_hash, fade = true, tag = 9)
	public LinearLayout mBtnHash;

	/**
	 * Long press opens account selection for the typed number when the presenter allows choosing a
	 * dial-out account.
	 */
	@Clickable
	@Inject(id = R.id.dialer_button_dial, fade = true, tag = 11)
	@LongClickable
	public LinearLayout mBtnDial;

	@Inject(id = R.id.dialer_button_dial_icon, col = false)
	public ImageView mBtnDialIcon;

	@Clickable
	@Inject(id = R.id.dialer_button_vm, fade = true, tag = 10)
	public LinearLayout mBtnVoicemail;

	/**
	 * Image and visibility are set by updateVmIcon from the presenter's voicemail-button status.
	 */
	@Inject(id = R.id.dialer_button_vm_icon, fade = true, tag = 10)
	public ImageView mBtnVoicemailIcon;

	/**
	 * Text and image for key 1 are swapped in onCreate when long-press-one-for-voicemail is
	 * enabled.
	 */
	@Inject(id = R.id.dialer_button_1_tv, col = false)
	public TextView mBtn1text;

	@Inject(id = R.id.dialer_button_1_iv, col = false)
	public ImageView mBtn1image;

	/**
	 * A tap sends KEYCODE_DEL through the tagged-key path in onClick; a long press empties the
	 * box.
	 */
	@Clickable
	@LongClickable
	@Inject(id = R.id.dialer_button_backspace, fade = true, tag = 10)
	public LinearLayout mBtnBackspace;

	/**
	 * Length checked before a keypad key or the plus sign is dispatched; at 63 characters the key
	 * press is dropped and no sound plays.
	 */
	private static final int EDIT_BOX_MAX_SIZE = 63;
	/**
	 * createDialog compares the requested id against these two values to pick which dialog to
	 * build; any other id goes to the base class.
	 */
	private int mNotificationDialogId = "NOTIFICATION_DIALOG".hashCode();
	private int mGoodHelpDialogId = "GOOD_HELP_DIALOG".hashCode();

	/**
	 * Keeps the clear button and text size in step with the box content, and lets DevUtils react
	 * to the whole text after every change.
	 */
	protected TextWatcher mPhoneNumberTextWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			// The clear button is shown only while the box holds at least one character.
			if (!s.toString().isEmpty())
			{
				mEditClear.setVisibility(View.VISIBLE);
			}
			else
			{
				mEditClear.setVisibility(View.GONE);
			}

			// Trimmed length 0 to 7 uses the normal size, 8 to 13 the smaller one, 14 and up the
			// smallest; for example "555-123-4567" is 12 characters and gets the smaller size,
			// since separators inside the text count and trim only strips the ends.
			final int decimalLengthThreshold1 = 8;
			final int decimalLengthThreshold2 = 14;

			int decimalLength = s.toString().trim().length();

			// Sizes come from integer resources and are applied as sp units.
			int normalTextSize = getActivity().getResources().getInteger(R.integer.textSizePhoneBox);
			int smallerTextSize = getActivity().getResources().getInteger(R.integer.textSizePhoneBoxSmaller);
			int smallestTextSize = getActivity().getResources().getInteger(R.integer.textSizePhoneBoxSmallest);

			if( (decimalLengthThreshold1 <= decimalLength) && (decimalLength < decimalLengthThreshold2))
			{
				mEditBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallerTextSize);
			}
			else if (decimalLengthThreshold2 <= decimalLength)
			{
				mEditBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallestTextSize);
			}
			else
			{
				mEditBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, normalTextSize);
			}

			// When DevUtils.react returns true its last message is shown as a short toast and the
			// box is emptied, which calls this watcher again with empty text and so hides the
			// clear button and restores the normal size.
			if (DevUtils.react(mEditBox.getText().toString(), getActivity()))
			{
				CustomToast aCustomToast = CustomToast.makeCustText(getActivity(), DevUtils.lastMessage, Toast.LENGTH_SHORT);
				aCustomToast.show();
				mEditBox.setText("");
			}

		}
	};

	@Override
	public void onPresenterEvent(@NonNull IPresenterEvent event)
	{
		// The cast assumes every event delivered here carries a DialerPresenter.Events type.
		DialerPresenter.Events eventType = (DialerPresenter.Events) event.getType();
		switch (eventType)
		{
			// The event data is shown through its toString.
			case REFRESH_NUMBER_TO_DIAL:
				mEditBox.setText(event.getData().toString());
				break;
			case SHOW_NOTIFICATION:
				// Data is expected as {title, message}; a null title gives a centered long toast
				// of the message, any other title opens the notification dialog, and arrays of any
				// other length are ignored.
				String[] data = (String[]) event.getData();
				if (data.length == 2)
				{
					if (data[0] == null) // display simple Toast
					{
						CustomToast aCustomToast = CustomToast.makeCustText(getActivity(), data[1], Toast.LENGTH_LONG);
						aCustomToast.setGravity(Gravity.CENTER, 0, 0);
						aCustomToast.show();
					}
					else
					{
						showDialog(mNotificationDialogId, data, true);
					}
				}
				break;
			case REFRESH_ACCOUNT_INFO:
				updateAccountInfo();
				break;
		}
	}

	@Override
	@NonNull
	public Class<? extends DialerPresenter> getPresenterClass()
	{
		return DialerPresenter.class;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		// With the native keyboard disabled, a raw text input type keeps the system keyboard from
		// being set up for the box while the text stays selectable; otherwise the email-address
		// variation is used.
		if (getPresenter().disableNativeKeyboardOnDialpad())
		{
			mEditBox.setRawInputType(InputType.TYPE_CLASS_TEXT);
			mEditBox.setTextIsSelectable(true);
		}
		else
		{
			mEditBox.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}

		mEditBox.addTextChangedListener(mPhoneNumberTextWatcher);
		mEditBox.setFocusable(true);
		mEditBox.setFocusableInTouchMode(true);

		if (getPresenter().disableEditMenuOnDialpad())
		{
			// Consuming the long click stops the text selection and edit menu from opening.
			mEditBox.setOnLongClickListener(new View.OnLongClickListener()
			{
				public boolean onLongClick(View v)
				{
					return true;
				}
			});
		}

		// This runs after the keyboard branch above, so when formatting is enabled the phone input
		// type replaces whatever that branch set, and the formatter is added after the size
		// watcher.
		if (getPresenter().phoneNumberFormatting())
		{
			mEditBox.setInputType(InputType.TYPE_CLASS_PHONE);
			mEditBox.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		}

		// onClick treats any view with an Integer tag as a keypad key and dispatches that code, so
		// these tags must stay key codes.
		mBtn0.setTag(KeyEvent.KEYCODE_0);
		mBtn1.setTag(KeyEvent.KEYCODE_1);
		mBtn2.setTag(KeyEvent.KEYCODE_2);
		mBtn3.setTag(KeyEvent.KEYCODE_3);
		mBtn4.setTag(KeyEvent.KEYCODE_4);
		mBtn5.setTag(KeyEvent.KEYCODE_5);
		mBtn6.setTag(KeyEvent.KEYCODE_6);
		mBtn7.setTag(KeyEvent.KEYCODE_7);
		mBtn8.setTag(KeyEvent.KEYCODE_8);
		mBtn9.setTag(KeyEvent.KEYCODE_9);
		mBtnAsterisk.setTag(KeyEvent.KEYCODE_STAR);
		mBtnHash.setTag(KeyEvent.KEYCODE_POUND);
		mBtnBackspace.setTag(KeyEvent.KEYCODE_DEL);

		// Key 1 then calls voicemail on long press and shows an image in place of its text.
		if (getPresenter().longPressOneForVoicemail())
		{
			mBtn1.setLongClickable(true);
			mBtn1.setOnLongClickListener(this);
			mBtn1text.setVisibility(View.GONE);
			mBtn1image.setVisibility(View.VISIBLE);
		}

		// A number passed in the bundle can still be replaced in onResume by a non-empty saved
		// number.
		fillVoicemailNumber(bundle);
	}

	@Override
	public void onNewConfig(@Nullable Bundle data)
	{
		// A new configuration bundle can also carry a voicemail number for the box.
		super.onNewConfig(data);
		fillVoicemailNumber(data);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Reported on each resume, not only on first creation.
		getPresenter().sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_DialpadOpen);

		// The cursor stays hidden until the box is tapped, and shows only if the box then holds
		// text.
		if (getPresenter().hideInitialCursorOnDialpad())
		{
			mEditBox.setCursorVisible(false);

			mEditBox.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					mEditBox.setCursorVisible(mEditBox.getText().length() > 0);
				}
			});
		}

		// Moves focus to the dummy view so the box is not focused on resume.
		clearEditBoxFocus();

		// The presenter is started before the account, dial, voicemail and saved-number reads
		// below.
		getPresenter().start();

		updateAccountInfo();
		updateDialIcon();
		updateVmIcon();

		// A non-empty saved number replaces any text set earlier, and the cursor is placed after
		// its last character.
		String number = getPresenter().restoreNumberToDial();
		if (!TextUtils.isEmpty(number))
		{
			mEditBox.setText(number);
			mEditBox.setSelection(number.length()); // move cursor to the end
		}

		// Subscribing last means presenter events arrive only once the views have been filled.
		getPresenter().subscribe(this);
	}

	@Override
	public void onPause(boolean finishing)
	{
		// Unsubscribing first stops events from changing the box while its text is saved and the
		// presenter stopped.
		getPresenter().unsubscribe();

		getPresenter().saveNumberToDial(mEditBox.getText().toString());

		getPresenter().stop();
		super.onPause(finishing);
	}

	@Override
	public String getTitle()
	{
		return "NO TITLE HERE - REPORT THIS BUG";
	}

	@Nullable
	@Override
	protected Dialog createDialog(int id, @Nullable Object argument)
	{
		Dialog aResultDialog;
		if (mNotificationDialogId == id)
		{
			// The notification argument is a {title, message} array; an empty or missing title
			// falls back to the application name and an empty message to the generic unknown-error
			// string.
			String aTitle = argument != null ? ((String[]) argument)[0] : null;
			String aMessage = argument != null ? ((String[]) argument)[1] : null;

			if (TextUtils.isEmpty(aTitle))
			{
				aTitle = Utils.getApplicationName();
			}

			if (TextUtils.isEmpty(aMessage))
			{
				aMessage = getString(R.string.tUnknownError);
			}

			AlertDialog.Builder aBuilder = new AlertDialog.Builder(getActivity());
			aBuilder.setTitle(aTitle).setMessage(aMessage).setCancelable(true)
					.setPositiveButton(R.string.tOk, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
						}
					});

			aResultDialog = aBuilder.create();
		}
		else if (mGoodHelpDialogId == id)
		{
			// The help argument is the URL string; if no handler app is found an error dialog is
			// returned instead.
			String aHelpUrl = argument != null ? (String) argument : null;
			try
			{
				aResultDialog = AppKineticsHandler.createDialogForBrowserHandler(getActivity(), aHelpUrl);
			}
			catch (NoGoodServiceAppFoundException e)
			{
				aResultDialog = AppKineticsHandler.createNotFoundErrorDialog(getActivity());
			}
		}
		else
		{
			aResultDialog = super.createDialog(id, argument);
		}

		return aResultDialog;
	}

	@Override
	public void onClick(final View v)
	{
		super.onClick(v);

		// Tagged views return below, so they never reach the id switch; the key event is only sent
		// while the box is under the length cap.
		if (v.getTag() instanceof Integer)
		{
			int keycode = (Integer) v.getTag();
			if (mEditBox.getText().length() < EDIT_BOX_MAX_SIZE)
			{
				// A single ACTION_DOWN event makes the edit box insert the key's character or, for
				// KEYCODE_DEL, delete one.
				mEditBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keycode));
				getPresenter().playPressedButtonSound(keycode);
			}

			return;
		}

		int id = v.getId();
		switch (id)
		{
		case R.id.dialer_clear:
			clearEditBox();
			break;
		case R.id.dialer_button_dial:
			getPresenter().dial(mEditBox.getText().toString());
			break;
		case R.id.dialer_company_logo:
			// The help URL opens in a dialog on builds where Utils reports the special build type,
			// otherwise through a browsable VIEW intent; an empty URL does nothing beyond the
			// analytics report.
			getPresenter().sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessHelpSettings);
			String aHelpUrl = getPresenter().getHelpUrl();
			if (!TextUtils.isEmpty(aHelpUrl))
			{
				if (Utils.isGoodDynamicsBuild())
				{
					showDialog(mGoodHelpDialogId, aHelpUrl, true);
				}
				else
				{
					Intent aIntent = new Intent(Intent.ACTION_VIEW);
					aIntent.setDataAndType(Uri.parse(aHelpUrl), "text/html");
					// NEW_TASK and REORDER_TO_FRONT open the page in its own task or bring an
					// existing one forward.
					aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
							Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					aIntent.addCategory(Intent.CATEGORY_BROWSABLE);

					try
					{
						getActivity().startActivity(aIntent);
					}
					catch (ActivityNotFoundException ex)
					{
						// A missing browser only logs the error; the user sees no message.
						Log.e(TAG, "Open help url error: " + ex);
					}
				}
			}
			break;
		case R.id.dialer_overflow:
			showPopup(-1, true, mOverflowAnchor, Gravity.TOP);
			break;
		case R.id.dialer_account_icon:
			// Without a number to dial, the account-selection sheet is opened with false and null.
			Bundle accountSelectData = new Bundle();
			accountSelectData.putNonParcelable(AccountSelectPresenter.AccountSelectData.TAG,
					getPresenter().getAccountSelectData(false, null));
			ScreenHolderDialog.createDialog(getActivity(), ScreenHolderDialog.EDialogStyle.BottomSheet, false)
					.showScreen(EScreenList.ACCOUNT_SELECT, accountSelectData);
			break;
		case R.id.dialer_button_vm:
			// The voicemail-area button acts on the presenter's current status; Hidden and any
			// other status do nothing.
			switch (getPresenter().getVMStatus())
			{
			case QuickStartMenu:
				Bundle bundle = new Bundle();

				// The listener is stored under the interface's simple name and handles only
				// CallBack and PrefixCall itself, using the current box text; it returns true for
				// those two and false for every other item.
				bundle.putNonParcelable(QuickStartPresenter.IQuickStartListener.class.getSimpleName(), new QuickStartPresenter.IQuickStartListener(){

					@Override
					public boolean onExecuteQuickStartItem(final QuickStartDataProvider.EQuickStartItem eQuickStartItem)
					{
						boolean isUsed = false;

						if (eQuickStartItem == QuickStartDataProvider.EQuickStartItem.CallBack)
						{
							getPresenter().callBack(mEditBox.getText().toString());
							isUsed = true;
						}
						else if (eQuickStartItem == QuickStartDataProvider.EQuickStartItem.PrefixCall)
						{
							getPresenter().prefixCall(mEditBox.getText().toString());
							isUsed = true;
						}

						return isUsed;
					}

					@Override
					public void onExecutionError(final QuickStartDataProvider.EQuickStartItem eQuickStartItem, final String title, final String message)
					{
						// A non-null title array always leads to the notification dialog rather
						// than a toast.
						showDialog(mNotificationDialogId, new String[] {title, message}, true);
					}
				});

				ScreenHolderDialog.createDialog(getActivity(), ScreenHolderDialog.EDialogStyle.BottomSheet, false)
						.showScreen(EScreenList.QUICK_START, bundle);
				break;
			case VoiceMail:
				getPresenter().processVoiceMail();
				break;
			case GrabCall:
				getPresenter().grabCall();
				break;
			default:

			}
			break;
		}
	}

	@Override
	public boolean onLongClick(final View v)
	{
		boolean result = false;
		if (v.getId() == R.id.dialer_button_dial)
		{
			// Without text, or if the presenter does not allow choosing an account, result stays
			// false and the long press is not consumed.
			if (mEditBox.getText().length() != 0
					&& getPresenter().canChooseDialoutAccount())
			{
				Bundle accountSelectData = new Bundle();
				accountSelectData.putNonParcelable(AccountSelectPresenter.AccountSelectData.TAG,
						getPresenter().getAccountSelectData(true,
								mEditBox.getText().toString()));
				ScreenHolderDialog
						.createDialog(getActivity(), ScreenHolderDialog.EDialogStyle.BottomSheet, false)
						.showScreen(EScreenList.ACCOUNT_SELECT, accountSelectData);
				result = true;
			}
		}
		else if (v.getId() == mBtn0.getId())
		{
			// The plus sign obeys the same 63-character cap, yet the long press is consumed even
			// when the cap blocks it.
			if (mEditBox.getText().length() < EDIT_BOX_MAX_SIZE)
			{
				mEditBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PLUS));
				getPresenter().playPressedButtonSound(KeyEvent.KEYCODE_PLUS);
			}
			result = true;
		}
		else if (v.getId() == mBtnBackspace.getId())
		{
			clearEditBox();
			result = true;
		}
		else if (v.getId() == mBtn1.getId())
		{
			// Voicemail is called only when a primary account exists; the press is consumed either
			// way.
			Account primAccount = Controllers.get().accounts.getPrimaryAccount();
			if (primAccount != null)
			{
				getPresenter().callVoiceMail();
			}
			result = true;
		}
		else if (v.getId() == mCompanyLogo.getId())
		{
			Log.d(TAG, "Long clicked company logo!");
			result = true;
		}
		else
		{
			// Any other id is logged and passed to the base class.
			Log.e(TAG, "Unexpected id: v.getId() = " + v.getId());
			result = super.onLongClick(v);
		}

		return result;
	}

	private void fillVoicemailNumber(@Nullable Bundle data)
	{
		if (data != null)
		{
			// A null bundle or a missing key leaves the box unchanged.
			String number = data.getString(KEY_VOICEMAIL);
			if (number != null)
			{
				mEditBox.setText(number);
			}
		}
	}

	private void updateAccountInfo()
	{
		DialerPresenter.AccountInfo accountInfo = getPresenter().getAccountInfo();

		// All four account views are taken from one AccountInfo snapshot, and the icon shows only
		// when account selection is possible.
		mAccountStatus.setText(accountInfo.accountStatus);
		mAccountName.setText(accountInfo.accountName);
		mAccountIcon.setImageResource(accountInfo.accountStatusIconResId);
		mAccountIcon.setVisibility(accountInfo.isAccountSelectionPossible ? View.VISIBLE
				: View.GONE);
	}

	private void updateDialIcon()
	{
		// The dial button shows the transfer icon while the presenter reports a transfer.
		if (getPresenter().isTransfer())
		{
			mBtnDialIcon.setImageResource(R.drawable.btn_transfer_add_call);
		}
		else
		{
			mBtnDialIcon.setImageResource(R.drawable.btn_dialpad_call_normal);
		}
	}

	private void updateVmIcon()
	{
		// Visibility is reset first so a Hidden status from an earlier call does not persist.
		mBtnVoicemailIcon.setVisibility(View.VISIBLE);
		switch (getPresenter().getVMStatus())
		{
		case Hidden:
			mBtnVoicemailIcon.setVisibility(View.INVISIBLE);
			break;
		case VoiceMail:
			mBtnVoicemailIcon.setImageResource(R.drawable.btn_dialpad_voice_mail);
			break;
		case QuickStartMenu:
			mBtnVoicemailIcon.setImageResource(R.drawable.btn_dialer_quick_menu);
			break;
		case GrabCall:
			mBtnVoicemailIcon.setImageResource(R.drawable.btn_dialer_quick_menu);
			break;
		default:
		}

		// A visible icon's drawable is wrapped in a state drawable using the phone text color and,
		// when pressed, the phone selection color.
		if (mBtnVoicemailIcon.getVisibility() == View.VISIBLE)
		{
			Drawable src = mBtnVoicemailIcon.getDrawable();
			int color = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorPhoneText));
			int pressedColor = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorPhoneSelection));
			mBtnVoicemailIcon.setImageDrawable(
					Coloring.get().createContrastStateDrawable(color, pressedColor, true,
							src));
		}
	}

	private void clearEditBox()
	{
		// Emptying the text also hides the soft keyboard for the layout's window.
		mEditBox.setText("");
		InputMethodManager imm = (InputMethodManager)
				getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getActivity().getLayout().getApplicationWindowToken(), 0);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Drawable editBoxBackground = mEditBox.getBackground();
			if (editBoxBackground instanceof RippleDrawable)
			{
				// The ripple hotspot is placed at the horizontal center of the clear button on the
				// box's bottom edge, for example x = 600 - 80/2 = 560 for a 600-pixel box and an
				// 80-pixel button.
				editBoxBackground.setHotspot(mEditBox.getWidth() - mEditClear.getWidth()/2, mEditBox.getHeight());
			}
			// Pressing and releasing at once plays the ripple from that hotspot.
			mEditBox.setPressed(true);
			mEditBox.setPressed(false);
		}

		clearEditBoxFocus();
	}

	private void clearEditBoxFocus()
	{
		// Clearing focus alone can hand it back to the box, so the dummy view requests it.
		mEditBox.clearFocus();
		mDummyFocus.requestFocus();
	}
}
