/*
 * Shows one call log record and offers actions on it: voice or video call, transfer, playing,
 * deleting or sharing a recording, SMS, IM and file share, plus adding, updating or viewing a
 * contact and deleting the record from the toolbar. onStart and onRefresh load the current record
 * from the call log UI controller and resolve its Genband key. initData then finds the matching
 * contact, fills the header views and rebuilds mCallLogEntries, and updateButtons binds those
 * entries to eight fixed buttons, tagging each button with its entry index. onClick and
 * onLongClick read that tag back and dispatch on the entry's action code. The screen observes the
 * log, contact, presence and status bar controllers only between onStart and onStop.
 */
package com.lanvino.voip.ui.calllog.screen;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.base.IBaseScreen;
import com.lanvino.voip.ui.base.ScreenManager;
import com.lanvino.voip.ui.calllog.AbstractCallLogScreen;
import com.lanvino.voip.ui.calllog.CallLogEntry;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen;
import com.lanvino.voip.ui.contacts.all.ContactEditScreen;
import com.lanvino.voip.ui.contacts.all.ContactPickerDialog;
import com.lanvino.voip.ui.contacts.base.interfaces.IContactPickerCallback;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.dialogs.accountselect.AccountSelectDialog;
import com.lanvino.voip.ui.dialogs.accountselect.IAccountSelectDialogObserver;
import com.lanvino.voip.ui.im.conversation.ImConversationScreen;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.calllog.ICallLogUiCtrlObserver;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.presence.IPresenceUIObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiControllerObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click and long-click listener for every action button, as the contact picker
 * callback, and as the observer of four UI controllers.
 */
public class CallLogDetailsScreen extends AbstractCallLogScreen implements View.OnClickListener, IContactPickerCallback,
		View.OnLongClickListener, ICallLogUiCtrlObserver, IContactsUICtrlObserver, IPresenceUIObserver,
		INotificationsUiControllerObserver, IPermissionCallback {

	public static final String LOG_TAG = CallLogDetailsScreen.class.getCanonicalName();

	/**
	 * Action codes stored in CallLogEntry.action and switched on in onClick, onLongClick and
	 * showHideRcsFeatures. Only the numeric values matter, and each code is distinct.
	 */
	private static final int CALL = 1;
	private static final int TRANSFER = 5;
	private static final int VIDEOCALL = 6;
	private static final int CALL_RECORDING = 7;
	private static final int DELETE_CALL_RECORDING = 8;
	private static final int SEND_SMS = 9;
	private static final int SEND_IM = 10;
	private static final int REFRESH = 11;
	private static final int FILE_SHARE = 12;
	private static final int SHARE_CALL_RECORDING = 13;

	/**
	 * Rebuilt from scratch by every initData run. Entry i is shown on mButtons[i], and that
	 * button's tag is i, so this list's order must stay in step with the buttons until the next
	 * rebuild.
	 */
	private List<CallLogEntry> mCallLogEntries = new ArrayList<CallLogEntry>();

	/**
	 * mButtonIds, mButtons and mViewsToUpdate are parallel arrays of length eight. mViewsToUpdate
	 * holds the row around each button, so hiding a row hides the button together with its
	 * divider.
	 */
	private int mButtonIds[] = { R.id.btn1_CallLogDetails, R.id.btn2_CallLogDetails, R.id.btn3_CallLogDetails,
			R.id.btn4_CallLogDetails, R.id.btn5_CallLogDetails, R.id.btn6_CallLogDetails, R.id.btn7_CallLogDetails,
			R.id.btn8_CallLogDetails };
	private Button mButtons[] = { null, null, null, null, null, null, null, null };
	private View mViewsToUpdate[] = { null, null, null, null, null, null, null, null };

	/**
	 * Both arrays are indexed by the record's call status: 0 incoming, 1 outgoing, 2 missed. A
	 * status outside 0..2 has no entry here.
	 */
	private int mResIdsOfCallLogTypeIcon[] = { R.drawable.cl_call_incoming, R.drawable.cl_call_outgoing, R.drawable.cl_call_missed };
	private int mResIdsCallLogTypeString[] = { R.string.comm_log_incoming_call, R.string.comm_log_outgoing_call, R.string.comm_log_missed_call };

	/**
	 * Set by initData and read by onPrepareOptionsMenu to decide which contact items appear. They
	 * take effect only when the toolbar menu is rebuilt.
	 */
	private boolean mIsViewContactVisible = false;
	private boolean mIsUpdateExistingContactVisible = false;
	private boolean mIsAddContactVisible = false;
	
	/**
	 * The call or video action dialog. createDialog replaces it on every call, and its listeners
	 * dismiss it after dialing.
	 */
	private Dialog mDialog;
	
	/**
	 * The "call in progress" dialog shown after a single-touch call. It is kept so that the next
	 * such dialog or any new status message can dismiss it.
	 */
	private AlertDialog mGBAlertDialog = null;

	private IUIController mUiCtrl;

	private CallLogDataObject mCallLogDataObject;
	private IImUICtrlEvents mImUiCtrl;
	private IBuddyUICtrlEvents mBuddyUiCtrl;
	private IImageUICtrlActions mImageUICtrl;
	private ISettingsUiCtrlActions mSettingsUiCtrl;

	/**
	 * Equals mButtonIds.length (eight). It caps how many entries updateButtons can show.
	 */
	private final int mMaxButtonsCnt;

	private TextView mCallType;
	private ImageView mCallTypeIcon;
	private TextView mCallTime;
	private TextView mCallDuration;
	private TextView mCallForward;
	private ImageView mContactImage;
	private TextView mTvBasicName;
	private TextView mTvBasicCompany;
	private ImageView mContactPresenceImage;

	private TextView mAccountInfo;
	/**
	 * Account nickname taken from the call log record. It is used for account lookups and,
	 * trimmed, as the account for calls and transfers. It may be empty or null.
	 */
	private String mAccountName;

	private Drawable mDefaultPhoto;

	/**
	 * Resolves the UI controller interfaces once and caches every view it needs. The layout must
	 * contain all listed ids, because the arrays are filled by position.
	 */
	public CallLogDetailsScreen(MainActivity mainActivity) {
		super(mainActivity);

		mUiCtrl = getMainActivity().getUIController();
		mImUiCtrl = mUiCtrl.getImUICBase().getUICtrlEvents();
		mBuddyUiCtrl = mUiCtrl.getBuddyUICBase().getUICtrlEvents();
		mImageUICtrl = mUiCtrl.getImageUICBase().getUICtrlEvents();
		mSettingsUiCtrl = mUiCtrl.getSettingsUICBase().getUICtrlEvents();

		mMaxButtonsCnt = mButtonIds.length;

		mCallType = (TextView) getScreenLayout().findViewById(R.id.tvCallLogDetailType_CallLogDetails);
		mCallTypeIcon = (ImageView) getScreenLayout().findViewById(R.id.ivCallLogType_CallLogDetails);

		mCallTime = (TextView) getScreenLayout().findViewById(R.id.tvTimeOfTheCall_CallLogDetails);
		mCallDuration = (TextView) getScreenLayout().findViewById(R.id.tvCallDuration_CallLogDetails);

		mContactImage = (ImageView) getScreenLayout().findViewById(R.id.ivContactImage_CallLogDetails);
		mContactPresenceImage = (ImageView) getScreenLayout().findViewById(R.id.ivContactPresence_CallLogDetails);
		mTvBasicName = (TextView) getScreenLayout().findViewById(R.id.ivBasicName_CallLogDetails);
		mTvBasicCompany = (TextView) getScreenLayout().findViewById(R.id.ivBasicCompany_CallLogDetails);
		
		mCallForward = (TextView) getScreenLayout().findViewById(R.id.tvCallLog_ForwardCallInfo);
		mAccountInfo = (TextView) getScreenLayout().findViewById(R.id.tvCallLog_AccountCallInfo);

		// Fills mButtons in the same order as mButtonIds, which keeps the two arrays parallel.
		for (int i = 0; i < mButtonIds.length; i++) {
			mButtons[i] = (Button) getScreenLayout().findViewById(mButtonIds[i]);
		}

		int viewIdsToUpdate[] = { R.id.llButtonAndDivider_1, R.id.llButtonAndDivider_2, R.id.llButtonAndDivider_3,
				R.id.llButtonAndDivider_4, R.id.llButtonAndDivider_5, R.id.llButtonAndDivider_6,
				R.id.llButtonAndDivider_7, R.id.llButtonAndDivider_8 };

		// Caches each button's row container. Index i here must match button i.
		for (int i = 0; i < viewIdsToUpdate.length; i++) {
			mViewsToUpdate[i] = getScreenLayout().findViewById(viewIdsToUpdate[i]);
		}

		// Fallback avatar used when the resolved contact has no large photo.
		mDefaultPhoto = getMainActivity().getResources().getDrawable(R.drawable.default_avatar);

	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.call_log_details_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.CallLogDetailScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.CallLog;
	}

	/**
	 * The three contact items need WRITE_CONTACTS. If it is missing, a request goes out with an
	 * item-specific code, and onRequestPermissionsResult resumes the same handler once the
	 * permission is granted. Deleting the record needs no permission. Ids not handled here go to
	 * the superclass.
	 */
	@Override
	protected boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		if (item.getItemId() == R.id.miCallLogAddContact) {
			if (PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS)) {
				handleAddContact();
			} else {
				PermissionHandler.requestPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS, GlobalConstants.CP_PERMISSION_ADD_CONTACT,
						LocalString.getStr(R.string.tPermissionContacts), this);
			}
		} else if (item.getItemId() == R.id.miCallLogViewContact) {
			if (PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS)) {
				handleViewContact();
			} else {
				PermissionHandler.requestPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS, GlobalConstants.CP_PERMISSION_VIEW_CONTACT,
						LocalString.getStr(R.string.tPermissionContacts), this);
			}
		} else if (item.getItemId() == R.id.miCallLogUpdateToExistingContact) {
			if (PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS)) {
				handleUpdateToExisting();
				// 500 ms after the contact picker is shown, the toolbar menu is rebuilt through
				// reloadToolbar.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						reloadToolbar();
					}
				}, 500);
				
			} else {
				PermissionHandler.requestPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS, GlobalConstants.CP_PERMISSION_UPDATE_CONTACT,
						LocalString.getStr(R.string.tPermissionContacts), this);
			}

		} else if (item.getItemId() == R.id.miCallLogDeleteCallLog) {
			handleDeleteCallLog();
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Add, update and view are added only when their flags are set, at orders 0 to 2. Delete is
	 * always added, at order 3. All icons are recolored to match the toolbar.
	 */
	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (mIsAddContactVisible)
			menu.add(Menu.NONE, R.id.miCallLogAddContact, 0, R.string.addLogToContacts).setIcon(
					recolorForToolbar(R.drawable.btn_add__comm_log_details)).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM);

		if (mIsUpdateExistingContactVisible)
			menu.add(Menu.NONE, R.id.miCallLogUpdateToExistingContact, 1, R.string.updateExistingLogContactDetails)
					.setIcon(recolorForToolbar(R.drawable.btn_update__comm_log_details)).setShowAsAction(
							MenuItem.SHOW_AS_ACTION_IF_ROOM);

		if (mIsViewContactVisible)
			menu.add(Menu.NONE, R.id.miCallLogViewContact, 2, R.string.viewLogContactDetails).setIcon(
					recolorForToolbar(R.drawable.btn_view__comm_log_details)).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM);

		menu.add(Menu.NONE, R.id.miCallLogDeleteCallLog, 3, R.string.menu_delete_call_log).setIcon(
				recolorForToolbar(R.drawable.btn_delete_call_recording__comm_log_details)).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return true;

	}

	/**
	 * Observers are attached before the data loads, so updates from this point reach the screen.
	 * initializeCallLog must run before checkGenbandFriends and initData, because both read
	 * mCallLogDataObject. initData runs after the title is set because it may overwrite the title
	 * for anonymous calls. The navigation screen is hidden while this screen is started.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		mUiCtrl.getLogUICBase().getObservable().attachObserver(this);
		mUiCtrl.getContactsUICBase().getObservable().attachObserver(this);
		mUiCtrl.getPresenceUICBase().getObservable().attachObserver(this);
		mUiCtrl.getStatusBarUICBase().getObservable().attachObserver(this);
		Log.d(LOG_TAG, "showScreen()");
		initializeCallLog();
		checkGenbandFriends();
		mToolbarLeft.setTitle(R.string.tCallDetails);
		initData();
		NavigationScreen navScreen = (NavigationScreen) getMainActivity().getScreenManager()
				.getScreen(EScreenContainer.NavigationScreen);
		if (navScreen != null) {
			navScreen.hideNavigationScreen();
		}
	}

	/**
	 * Mirrors onStart: it detaches the same four observers and shows the navigation screen again.
	 * It also closes a pending delete-recording confirmation so that it does not outlive the
	 * screen.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		mUiCtrl.getLogUICBase().getObservable().detachObserver(this);
		mUiCtrl.getContactsUICBase().getObservable().detachObserver(this);
		mUiCtrl.getPresenceUICBase().getObservable().detachObserver(this);
		mUiCtrl.getStatusBarUICBase().getObservable().detachObserver(this);
		NavigationScreen navScreen = (NavigationScreen) getMainActivity().getScreenManager()
				.getScreen(EScreenContainer.NavigationScreen);
		if (navScreen != null) {
			navScreen.showNavigationScreen();
		}
		if (mDeleteCallLogDialog != null && mDeleteCallLogDialog.isShowing()) {
			mDeleteCallLogDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onCreate() {
		super.onCreate();
	}

	/**
	 * Reports a view-contact analytics event only for the ALL and MISSED filter types. Any other
	 * filter sends nothing.
	 */
	private void fillAnalytics() {
		switch (getCallLogUiCtrl().getCallLogFilterType()) {
		case ALL:
			sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_All_ViewContact);
			break;
		case MISSED:
			sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_Missed_ViewContact);
			break;
		}
	}

	/**
	 * Rebuilds the whole screen from mCallLogDataObject. It resolves the display number and name,
	 * finds a contact, fills the photo, presence, duration, forwarding, account and time views,
	 * sets the contact menu flags and builds mCallLogEntries in button order, then binds them
	 * through updateButtons.
	 */
	protected void initData() {
		boolean showUriDomain = Controllers.get().settings.getBool(ESetting.ShowUriDomain);
		boolean anonymousCall = false;

		// A call counts as anonymous if the record says so or if its number is the literal text
		// "anonymous", ignoring case. Anonymous calls get no call, video, transfer, SMS or IM
		// entries.
		if (mCallLogDataObject.isAnonymous() || mCallLogDataObject.getNumber().equalsIgnoreCase("anonymous"))
			anonymousCall = true;

		fillAnalytics();

		// rname becomes the shown and dialed form of the number. For "1001@pbx", num is "1001".
		// With ShowUriDomain off, rname is "1001". With it on, rname stays "1001@pbx". A number
		// without "@" gets a domain appended first.
		String rname = mCallLogDataObject.getNumber();
		
		String num = Utils.getPartBeforeAtSign(rname);
		// If the helper yields an empty user part, the whole number is used instead.
		if (num.isEmpty()) {
			num = rname;
		}

		if (showUriDomain) {
			rname = addAtDomainToNumber(rname);
		} else {
			rname = num;
		}

		// Only numbers without a domain go through the phone controller's formatter. SIP-style
		// addresses are shown as they are.
		if (!rname.contains("@")) {
			rname = Controllers.get().phone.getFormattedNumber(rname, false);
		}

		// num is sanitized only after rname is settled, so the sanitized form is used solely for
		// names, the IM buddy key and later lookups.
		num = Validator.sanitizeNumber(num);

		//try to get contact id from the call log
		int contactId = mCallLogDataObject.getContactId();
		//try to get contact id by number
		if (contactId == -1) {
			contactId = getContactUICtrl().getContactIdByNumber(rname);
		}
		// fall back to generic-only matches
		if (contactId == -1) {
			ArrayList<ContactIDPhoneNumberPair> XmppBuddiesPhoneNumberPairs = mCallLogUICtrl
					.checkGenericOnly(mCallLogDataObject);
			if (!XmppBuddiesPhoneNumberPairs.isEmpty()) {
				contactId = XmppBuddiesPhoneNumberPairs.get(0).id;
			}
		}
		
		String remoteName;
		String remoteDisplayName;
		// When Utils.isMetaswitch() is true, the contact's display name is preferred, and the
		// number is formatted otherwise. In all other cases the name comes from the record, as
		// below.
		if (Utils.isMetaswitch()) {
			remoteDisplayName = getContactUICtrl().getDisplayName(contactId);			
			if (TextUtils.isEmpty(remoteDisplayName)) {
				remoteName = Validator.getMetaswitchFormattedNumber(rname);
			} else {
				remoteName = remoteDisplayName;
			}
		} else {
			String name = mCallLogDataObject.getName();
			String remoteNumber = mCallLogDataObject.getRemoteName();
			// Name fallback order: record name, then remote name, then the plain user part when
			// rname has a domain, else the formatted num.
			if (TextUtils.isEmpty(name)) {
				if (!TextUtils.isEmpty(remoteNumber)) {
					name = remoteNumber;
				} else {
					if (rname.contains("@")) {
						name = num;
					} else {
						name = Controllers.get().phone.getFormattedNumber(num, true);
					}
				}
			} else {
				// With ShowUriDomain off, a domain suffix is dropped only when it equals the
				// record's account domain. For example, "1001@pbx" with account domain "pbx"
				// becomes "1001", while "1001@other" is kept whole. The lastIndexOf makes the
				// split use the final "@".
				if (!showUriDomain) {
					if (name.contains("@") && name.length() > 1) {
						int index = name.lastIndexOf("@");
						String tempDisplayName = name.substring(0, index);
						String tempAcc = name.substring(index + 1);
						if (! TextUtils.isEmpty(tempAcc) && tempAcc.equals(mCallLogDataObject.getAccountDomain())) {
							name = tempDisplayName;
						}
					}
				}
			}
			remoteName = name;
		}

		int type = mCallLogDataObject.getCallStatus();
		long date = mCallLogDataObject.getTime(); // call date and time

		// This may call checkGenbandFriends again when the record's key is empty, so the key can
		// change here.
		ContactFullInfo lContactsFullInfo = getFullContactsData(contactId);
		if (lContactsFullInfo != null && lContactsFullInfo.getLargePhoto() != null) {
			mContactImage.setImageBitmap(lContactsFullInfo.getLargePhoto());
		} else {
			mContactImage.setImageDrawable(mDefaultPhoto);
		}
		// Only bitmap drawables are cropped to a circle, which covers both the contact photo and
		// the default avatar when it is a bitmap. If the crop returns null, the uncropped image
		// stays.
		Drawable drawable = mContactImage.getDrawable();
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			if (bitmap != null) {
				bitmap = mImageUICtrl.cropToCircle(bitmap);
				if (bitmap != null) {
					mContactImage.setImageBitmap(bitmap);
				}
			}
		}

		setPresenceIcon(lContactsFullInfo);

		int durationInSeconds = mCallLogDataObject.getDuration();

		// format time
		if (type == 2 || durationInSeconds < 0) {
			mCallDuration.setVisibility(View.GONE);
		} else {
			mCallDuration.setVisibility(View.VISIBLE);
			mCallDuration.setText(formatDuration(durationInSeconds));
		}

		//call has been forwarded
		if (TextUtils.isEmpty(mCallLogDataObject.getForwardedTo())){
			mCallForward.setVisibility(View.GONE);
		} else {
			mCallForward.setVisibility(View.VISIBLE);
			String callForwardTo = LocalString.getStr(R.string.tCallLogForwardedTo) +
					" " +
					mCallLogDataObject.getForwardedTo();
			mCallForward.setText(callForwardTo);
		}
		
		//account name
		String accDomain = mCallLogDataObject.getAccountDomain();
		String accUserName = mCallLogDataObject.getAccountUsername();
		String accountWord = getMainActivity().getString(R.string.tAccount);
		mAccountName = mCallLogDataObject.getAccount();
		
		Account acc = mUiCtrl.getAccountsUICBase().getUICtrlEvents().getAccount(mAccountName);
		
		// If the record has no account name, or that account no longer exists, the label is built
		// from the stored username and domain, for example "Account: user" followed by the account
		// sign and "pbx". With both of them empty the label is cleared.
		if (TextUtils.isEmpty(mAccountName) || acc == null) {
			StringBuilder accInfo = new StringBuilder();
			if ((!TextUtils.isEmpty(accUserName)) || (!TextUtils.isEmpty(accDomain))) {
				accInfo = accInfo.append(accountWord);
				accInfo = accInfo.append(": ");
				if (!TextUtils.isEmpty(accUserName)) {
					accInfo = accInfo.append(accUserName);
				}
				if (!TextUtils.isEmpty(accDomain))
				accInfo = accInfo.append(LocalString.getStr(R.string.account_sign)).append(accDomain);
			}
			if ((TextUtils.isEmpty(accUserName)) && (TextUtils.isEmpty(accDomain))) {
				accInfo.setLength(0);
			}
			mAccountInfo.setText(accInfo);
		} else {
			// For an existing account the "via account user@domain" label is set only when the
			// domain is non-empty and the username is non-null. Otherwise the text view keeps its
			// previous text.
			if (!TextUtils.isEmpty(accDomain) && accUserName != null) {
				String accountDisplay = getMainActivity().getString(R.string.tViaAccount) + " " + accUserName + "@" + accDomain;
				mAccountInfo.setText(accountDisplay);
			}
		}
		
		// decide whether account info should be visible
		IGuiKey AccountInfoGuiKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("CallLogDetailsAccountInfo");
		EGuiVisibility guiVis = ClientConfig.get().getGuiVisibility(AccountInfoGuiKey);
		if (guiVis != null) {
			if (guiVis == EGuiVisibility.Hidden) {
				mAccountInfo.setVisibility(View.GONE);
			} else {
				mAccountInfo.setVisibility(View.VISIBLE);
			}
		} else {
			  // since we cannot determine the visibility, make it visible
			mAccountInfo.setVisibility(View.VISIBLE);
		}

		mCallTypeIcon.setImageResource(mResIdsOfCallLogTypeIcon[type]);
		mCallType.setText(LocalString.getStr(mResIdsCallLogTypeString[type]));

		// Date and time are formatted separately with the platform's DateUtils and joined with a
		// tab.
		String dateString = DateUtils.formatDateTime(getMainActivity(), date, //
		DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_YEAR);
		String timeString = DateUtils.formatDateTime(getMainActivity(), date, DateUtils.FORMAT_SHOW_TIME);

		mCallTime.setText(dateString + "\t" + timeString);
		String company = lContactsFullInfo == null ? "" : lContactsFullInfo.getCompany();

		// The displayed name comes from the contact when one was found, otherwise from the
		// record's remote name. This overrides the remoteDisplayName computed in the branch above.
		if (lContactsFullInfo == null) {
			remoteDisplayName = mCallLogDataObject.getRemoteName();
		} else {
			remoteDisplayName = lContactsFullInfo.getDisplayName();
		}

		mTvBasicCompany.setText(company);
		mTvBasicCompany.setVisibility(TextUtils.isEmpty(company) ? View.GONE : View.VISIBLE);

		// A call has a contact if a local contact with id above -1 was found, if the contact came
		// from a Genband friend, or if the record carries the XMPP buddy marker id.
		boolean contactAssignedToCall = false;
		if (lContactsFullInfo != null && (lContactsFullInfo.getId() > -1 || 
				lContactsFullInfo.getType() == ContactFullInfo.ContactFullInfoType.GENBAND_FRIEND || 
				mCallLogDataObject.getContactId() == GlobalConstants.CALL_LOG_XMPP_BUDDY_ID)){
			contactAssignedToCall = true;
		}
		
		mTvBasicName.setText(remoteDisplayName);
		mTvBasicName.setVisibility(TextUtils.isEmpty(remoteDisplayName) ? View.GONE : View.VISIBLE);
		// All menu flags are reset before being set again, so a rebuild never keeps a stale item.
		// With a contact only View shows. An anonymous call with Genband off shows none and puts
		// the remote name in the title. Every other case shows Add and Update.
		mCallLogEntries.clear();
		mIsViewContactVisible = false;
		mIsAddContactVisible = false;
		mIsUpdateExistingContactVisible = false;
		if (contactAssignedToCall) {
			mIsViewContactVisible = true;
		} else {
			if (anonymousCall && !mSettingsUiCtrl.genbandEnabled()) {
				if(anonymousCall){
					mToolbarLeft.setTitle(mCallLogDataObject.getRemoteName());
				}else{
					mToolbarLeft.setTitle(R.string.tUnknown);
				}

			} else {
				mIsAddContactVisible = true;
				mIsUpdateExistingContactVisible = true;
			}
		}
		String prompt;
		// The call entry is added first, so it lands on the first button.
		if (!anonymousCall) {
			prompt = rname;
			CallLogEntry callEntry = new CallLogEntry(R.drawable.btn_call__comm_log_details, prompt);
			callEntry.number = rname;
			callEntry.name = remoteName;
			callEntry.action = CALL;
			mCallLogEntries.add(callEntry);
		}

		// Video uses the record's account, or the primary account when the record has no account
		// name. It is offered only when that account has video enabled and AlwaysOfferVideo is
		// off.
		boolean videoPossible = false;
		Account account;
		if (TextUtils.isEmpty(mAccountName)) {
			account = getAccountUICtrl().getPrimaryAccount();
		} else {
			account = getAccountUICtrl().getAccount(mAccountName);
		}
		if (account != null) {
			videoPossible = getAccountUICtrl().isVideoEnabled(account) && !account.getBool(EAccSetting.AlwaysOfferVideo);
		}
		if (videoPossible && !anonymousCall) {
			CallLogEntry ent = new CallLogEntry(R.drawable.btn_camera_comm_log_details, rname);
			ent.number = rname;
			ent.name = remoteName;
			ent.action = VIDEOCALL;

			mCallLogEntries.add(ent);
		}

		// hide call transfer button when transfer is disabled or hidden
		boolean isTransferBtnHidden;

		// When Genband is enabled, the account's transfer-disable flag decides whether transfer is
		// hidden. Otherwise the "CallControlTransfer" GUI key decides, and only Hidden hides it.
		if (mSettingsUiCtrl.genbandEnabled() && account != null
				&& account.getBool(EAccSetting.GenbandAccDisableCallTransfer)) {
			isTransferBtnHidden = true;
		} else {
			isTransferBtnHidden = ClientConfig
					.get()
					.getGuiVisibility(
							ClientConfig.get().getGuiKeyMap()
									.getGuiKeyByName("CallControlTransfer")) == EGuiVisibility.Hidden;
		}
		// Transfer is offered only with exactly one call in the eInCall state, transfer not
		// hidden, and a call that is not anonymous. This matches onClick, which transfers the
		// single existing call.
		if (getPhoneUICtrl().getCallCount() == 1
				&& mUiCtrl.getPhoneUICBase().getState().getPhoneState() == IPhoneCtrlEvents.EPhoneState.eInCall//
				&& (isTransferBtnHidden == false)//
				&& !anonymousCall) {

			String str = LocalString.getStr(R.string.callTransfer) + " " + remoteName;
			CallLogEntry ent = new CallLogEntry(R.drawable.btn_transfer__comm_log_details, str);
			ent.number = rname;
			ent.name = remoteName;
			ent.action = TRANSFER;
			mCallLogEntries.add(ent);
		}

		// When the recording file exists, three entries are added (play, delete and share), all
		// carrying the same file name.
		boolean recordingAvailable = RecordingUtils.fileExists(mCallLogDataObject.getRecordingFile());

		if (recordingAvailable) {
			CallLogEntry ent = new CallLogEntry(R.drawable.btn_call_recording__comm_log_details,
					LocalString.getStr(R.string.tCallRecordingBtn));
			ent.recFileName = mCallLogDataObject.getRecordingFile();
			ent.action = CALL_RECORDING;
			mCallLogEntries.add(ent);

			CallLogEntry ent2 = new CallLogEntry(R.drawable.btn_delete_call_recording__comm_log_details,
					LocalString.getStr(R.string.tDeleteCallRecording));
			ent2.recFileName = mCallLogDataObject.getRecordingFile();
			ent2.action = DELETE_CALL_RECORDING;
			mCallLogEntries.add(ent2);
			
			CallLogEntry ent3 = new CallLogEntry(R.drawable.icon_share,
					LocalString.getStr(R.string.tCallRecordingShareChooserTitle));
			ent3.recFileName = mCallLogDataObject.getRecordingFile();
			ent3.action = SHARE_CALL_RECORDING;
			mCallLogEntries.add(ent3);

		}
		// SMS requires the FeatureImps app feature, the Sms setting and the record's own account
		// (acc, without the primary fallback) having IsSMS, and a call that is not anonymous.
		boolean featureIMPS = mSettingsUiCtrl.checkAppFeature(ESetting.FeatureImps);
		if (featureIMPS && mSettingsUiCtrl.getBool(ESetting.Sms) && acc != null) {
			if (acc.getBool(EAccSetting.IsSMS) && !anonymousCall) {
				CallLogEntry ent = new CallLogEntry(R.drawable.btn_sms_comm_log_details, LocalString.getStr(R.string.tSendSms));
				ent.action = SEND_SMS;
				mCallLogEntries.add(ent);
			}
		}

		// IM needs the same feature plus ImPresence on both app and account, a contact id above -1
		// or the Genband friend marker, and either a buddy at num@domain or a Genband friend found
		// by key. File share also needs RCS and the buddy's file-transfer capability.
		if (featureIMPS && mSettingsUiCtrl.getBool(ESetting.ImPresence)
				&& acc != null && acc.getBool(EAccSetting.IsIMPresence)) {
			if (!anonymousCall && (mCallLogDataObject.getContactId() > -1
					|| mCallLogDataObject.getContactId() == GlobalConstants.CALL_LOG_GENBAND_FRIEND_ID)) {
				Buddy lBuddy = mBuddyUiCtrl.getBuddy(num + "@" + acc.getStr(EAccSetting.Domain), mAccountName);
				GenbandContactDataObject friend = null;
				if (mSettingsUiCtrl.genbandEnabled() && !TextUtils.isEmpty(mCallLogDataObject.getGenbandKey())) {
					friend = Controllers.get().genbandContact.getContactByNickname(mCallLogDataObject.getGenbandKey(),
							mCallLogDataObject.getAccount());
				}
				if (lBuddy != null || friend != null) {
					CallLogEntry ent = new CallLogEntry(R.drawable.btn_im_comm_log_details, LocalString.getStr(R.string.tSendIm));
					ent.action = SEND_IM;
					mCallLogEntries.add(ent);
				}
				if (mFeatureRcs && lBuddy != null
						&& mBuddyUiCtrl.checkBuddyRcsCapability(lBuddy, ERcsCapability.FileTransfer)) {
					CallLogEntry ent = new CallLogEntry(R.drawable.rcs_cap_file_share, LocalString.getStr(R.string.tFileShare));
					ent.action = FILE_SHARE;
					ent.rcsCapable = true;
					mCallLogEntries.add(ent);
				}
			}
		}

		// This runs last, so every entry added above gets a button, up to the limit.
		updateButtons(mCallLogEntries);

	}

	/**
	 * Runs only in the Started state and with a live activity. It reloads the record, rebuilds the
	 * data and buttons, remaps coloring for the new entries, recolors, and rebuilds the toolbar so
	 * the menu flags take effect.
	 */
	@Override
	protected void onRefresh() {
		super.onRefresh();
		Log.d(LOG_TAG, "onRefresh()");
		if (getScreenState() != IBaseScreen.EScreenState.Started) {
			Log.e(LOG_TAG, "Invalid screen state: " + getScreenState().name());
		} else {
			if (getMainActivity() == null) {
				Log.e(LOG_TAG, "MainActivity is null!");
			} else {
				initializeCallLog();
				checkGenbandFriends();
				initData();
				mapColoringViews();
				recolorScreen();
				reloadToolbar();
			}

		}
	}
	
	/**
	 * Invalidates both the framework and support menus, then clears mToolbarLeft's menu and fills
	 * it again by calling the activity's create and prepare methods directly. This is how changed
	 * menu flags reach the left toolbar.
	 */
	private void reloadToolbar() {
		if (getMainActivity() != null) {
			getMainActivity().invalidateOptionsMenu();
			getMainActivity().supportInvalidateOptionsMenu();
			recolorAllInjected();
			mToolbarLeft.getMenu().clear();
			getMainActivity().onCreateOptionsMenu(mToolbarLeft.getMenu());
			getMainActivity().onPrepareOptionsMenu(mToolbarLeft.getMenu());	
		}		
	}

	/**
	 * Calls corresponding controllers for the data of the ContactFullInfo
	 * 
	 * @param contactId
	 *            - id of the contact in the contacts local DB
	 * @return contactsFullInfo object
	 */
	private ContactFullInfo getFullContactsData(int contactId) {
		
		// Resolution order: first refresh the Genband key if it is empty. An id above -1 loads the
		// local contact. Otherwise, with Genband enabled and a key present, the friend is
		// converted into a ContactFullInfo. Otherwise the XMPP marker id takes the first XMPP
		// buddy match. Any other case returns null.
		if (TextUtils.isEmpty(mCallLogDataObject.getGenbandKey())) {
			checkGenbandFriends();
		}		
		
		ContactFullInfo lContact = null;
		if (contactId > -1) {
			lContact = getContactUICtrl().getFullContactData(contactId);
		} else {
			if (mSettingsUiCtrl.genbandEnabled() && !TextUtils.isEmpty(mCallLogDataObject.getGenbandKey())) {
				GenbandContactDataObject friend = getMainActivity().getUIController().getGenbandContactUICBase()
						.getUICtrlEvents()
						.getContactByNickname(mCallLogDataObject.getGenbandKey(), mCallLogDataObject.getAccount());
				if (friend != null) {
					lContact = GenbandContactDataConversion.getFriendsContactFullInfo(friend);
				}
			} else if (contactId == GlobalConstants.CALL_LOG_XMPP_BUDDY_ID){
				ArrayList<XmppBuddy> list = mCallLogUICtrl.checkXMPPBuddiesOnly(mCallLogDataObject);
				if (list != null && !list.isEmpty()) {
					XmppBuddy xmppBuddy = list.get(0);
					if (xmppBuddy != null) {
						lContact = mBuddyUiCtrl.getContactFromXmppBuddy(xmppBuddy);
					}
				} else {
					Log.d(LOG_TAG, "XmppBuddy list is empty for " + 
							"number: " + mCallLogDataObject.getNumber() + 
							", name: " + mCallLogDataObject.getName() +
							", contactId: " + contactId);
				}				
			}
		}
		return lContact;
	}

	/**
	 * Reads the record currently selected in the call log controller. It returns false and logs
	 * when there is none.
	 */
	private boolean initializeCallLog() {
		mCallLogDataObject = mCallLogUICtrl.getCallLogDataObject();
		boolean success = true;
		if (mCallLogDataObject == null) {			
			success = false;
			Log.e(LOG_TAG, "mCallLogDataObject is null");
		}
		return success;
	}

	/**
	 * Entries marked rcsCapable keep their own icon colors. All others get the brand tint in
	 * icon-only mode. Entry i maps to mButtonIds[i], the same pairing updateButtons uses.
	 */
	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();
		for (int i = 0; i < mCallLogEntries.size(); i++) {
			CallLogEntry entry = mCallLogEntries.get(i);
			if (!entry.rcsCapable) {
				addColorViewMapping(mButtonIds[i], ESetting.ColorBrandTint, ESetting.ColorSelection,
						ColoringHelper.EColoringMode.IconOnly);
			}

		}
	}

	/**
	 * Runs only with Genband enabled. For "1001" on an account with domain "pbx", a lookup of
	 * "1001" is tried first, then "1001@pbx". For "1001@pbx" the second try is "1001". The first
	 * friend's name becomes the record's Genband key, and an empty key means no friend was found.
	 */
	private void checkGenbandFriends() {
		if (mSettingsUiCtrl.genbandEnabled()) {
			IGenbandContactUICtrlEvents genbandUic = getMainActivity().getUIController().getGenbandContactUICBase()
					.getUICtrlEvents();
			List<GenbandContactDataObject> friends = genbandUic.getContactByNumber(mCallLogDataObject.getNumber(),
					mCallLogDataObject.getAccount());
			if (friends == null || friends.isEmpty()) {
				Account acc = getAccountUICtrl().getAccount(mCallLogDataObject.getAccount());
				if (acc != null) {
					String number = mCallLogDataObject.getNumber();
					if (number.contains("@")) {
						number = number.substring(0, number.indexOf("@"));
					} else {
						number = String.format("%s@%s", number, acc.getStr(EAccSetting.Domain));
					}
					friends = genbandUic.getContactByNumber(number, mCallLogDataObject.getAccount());
				}
			}
			if (friends != null && !friends.isEmpty()) {
				// we just need to know there is a friend with this number
				mCallLogDataObject.setGenbandKey(friends.get(0).getName());
			} else {
				mCallLogDataObject.setGenbandKey("");
			}
		}

	}

	/**
	 * Builds the action dialog but does not show it, so callers show it and then size its window.
	 * The label number and the dialed number differ on purpose: the label follows ShowUriDomain,
	 * while the call always dials the record number plus its remote host.
	 */
	private void createDialog(String number, final String accountName, boolean video) {
		mDialog = new Dialog(getMainActivity());
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.call_log_actions_dialog);

		// In case of showUriDomain - the number doesn't need to be modified.
		// In case of dont showUriDomain - remove domain part of the number
		boolean showUriDomain = getMainActivity().getUIController().getSettingsUICBase()
				.getUICtrlEvents().getBool(ESetting.ShowUriDomain);

		String modifiedNumber = number;
		// With ShowUriDomain off, "1001@pbx" is labeled "1001". An "@" at index 0 is left in
		// place. With it on, "1001" with account "acct" is labeled "1001@acct".
		if (number != null && !showUriDomain) {
			int liRemoveFrom = number.indexOf("@");
			if (liRemoveFrom > 0) {
				modifiedNumber = (String) number.subSequence(0, liRemoveFrom);
			}
		}

		if (showUriDomain && number != null && !number.contains("@")) {
			modifiedNumber = number + "@" + accountName;
		}

		final String lNumber = modifiedNumber;
		final String numberToDial = TextUtils.isEmpty(mCallLogDataObject.getRemoteHost()) ? mCallLogDataObject
				.getNumber() : mCallLogDataObject.getNumber() + "@" + mCallLogDataObject.getRemoteHost();

		if (!video) {

			TextView actionButton = (TextView) mDialog.findViewById(R.id.call_log_action_call_number);
			actionButton.setText(LocalString.getStr(R.string.tCallNumber) + " " + lNumber);

			mDialog.findViewById(R.id.call_log_action_video).setVisibility(View.GONE);

			// add Prefix Call button
			if (mSettingsUiCtrl.prefixCallingEnabled()) {
				mDialog.findViewById(R.id.call_log_action_prefixCall).setVisibility(View.VISIBLE);
				mDialog.findViewById(R.id.call_log_action_divider_last).setVisibility(View.VISIBLE);
				TextView pfButton;
				pfButton = (TextView) mDialog.findViewById(R.id.call_log_action_prefixCall_number);

				pfButton.setText(LocalString.getStr(R.string.tPrefixCall) + " " + lNumber);
				pfButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						IUIController uiCtrl = getMainActivity().getUIController();
						if (!uiCtrl.getPhoneUICBase().getUICtrlEvents().prefixCall(lNumber, accountName, null)) {
							BriaError error = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
							uiCtrl.getStatusBarUICBase().getUICtrlEvents()
									.sendNewMsg(new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
						}
						if (mDialog != null && mDialog.isShowing()) {
							getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
						}

					}
				});
			}

		} else {
			TextView actionButton = (TextView) mDialog.findViewById(R.id.call_log_action_video_number);
			actionButton.setText(LocalString.getStr(R.string.tVideoNumber) + " " + lNumber);
			mDialog.findViewById(R.id.call_log_action_call).setVisibility(View.GONE);
		}

		// One listener serves whichever button is visible. The clicked view's id decides video or
		// voice, and failures post the last error before the dialog closes.
		TextView actionButton = (TextView) (video ? mDialog.findViewById(R.id.call_log_action_video_number) : mDialog
				.findViewById(R.id.call_log_action_call_number));
		actionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				boolean callResult = false;
				IUIController uiCtrl = getMainActivity().getUIController();
				if (view.getId() == R.id.call_log_action_video_number) {
					callResult = uiCtrl.getPhoneUICBase().getUICtrlEvents().callVideo(numberToDial, accountName);
				} else {
					callResult = uiCtrl.getPhoneUICBase().getUICtrlEvents().call(numberToDial, accountName);
				}
				if (!callResult) {
					BriaError error = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
					uiCtrl.getStatusBarUICBase().getUICtrlEvents()
							.sendNewMsg(new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
				}
				if (mDialog != null && mDialog.isShowing()) {
					getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The button tag is the entry index set in updateButtons, so the list must not be rebuilt
		// between binding and click.
		final Integer position = (Integer) v.getTag();
		final CallLogEntry entry = mCallLogEntries.get(position);
		final int action = entry.action;
		Log.d(LOG_TAG, "mCallLogDataObject = " + mCallLogDataObject);
		String remoteName;

		String remoteAddress = mCallLogDataObject.getNumber();
		remoteName = mCallLogDataObject.getName();

		// The dialed address appends the remote host when there is one. For example, number "1001"
		// with host "pbx" dials "1001@pbx", and with no host it dials "1001".
		final String numberToDial = TextUtils.isEmpty(mCallLogDataObject.getRemoteHost()) ? mCallLogDataObject
				.getNumber() : mCallLogDataObject.getNumber() + "@" + mCallLogDataObject.getRemoteHost();
		final String name = remoteName;
		switch (action) {
		case VIDEOCALL:
			// The literal text "null" is treated as no account. accName is used only by the
			// single-touch video call, while the dialog path uses mAccountName.
			String accName;
			if(mCallLogDataObject.getAccount() != null) {
				accName = mCallLogDataObject.getAccount().trim();
				if(accName.equalsIgnoreCase("null")) {
					accName = "";
				}
			} else {
				accName = "";
			}
			// Video needs a registered primary account even when the call uses the record's
			// account. Without one, a toast is shown and nothing is dialed.
			Account account = getAccountUICtrl().getPrimaryAccount();
			boolean videoPossible = false;
			if (account != null) {
				videoPossible = account.getAccountStatus().isRegistered();
			}

			if (!videoPossible) {
				CustomToast.makeCustText(getMainActivity(), LocalString.getStr(R.string.tNoActiveAccount),
						Toast.LENGTH_LONG).show();
				return;
			}

			// With SingleTouchtoCall the call starts at once. Otherwise the action dialog opens at
			// full width.
			if (mSettingsUiCtrl.getBool(ESetting.SingleTouchtoCall)) {
				boolean callStatus = getPhoneUICtrl().callVideo(numberToDial, accName);
				if (!callStatus) {
					BriaError error = getPhoneUICtrl().getLastError();
					getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents()
							.sendNewMsg(new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
				}
			} else {
				String accNickName = "";
				if (mAccountName != null) {
					accNickName = mAccountName.trim();
				}
				createDialog(numberToDial,accNickName, true);
				getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mDialog);
				if (mDialog != null) {
					WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
					mDialog.getWindow().setAttributes(lp);
				}
			}

			return;

		case TRANSFER:

			String accNickName = "";
			if (mAccountName != null) {
				accNickName = mAccountName.trim();
			}

			// Transfer acts only when exactly one call exists. It transfers that call to
			// numberToDial, or posts a "transfer not possible" phone error.
			if (getPhoneUICtrl().getCallCount() == 1) {
				CallData call = getPhoneUICtrl().getCallListCopy().get(0);
				if (call.isTransferPossible()) {
					getPhoneUICtrl().transfer(call.getCallId(), numberToDial, accNickName, false);
				} else {
					String text = getMainActivity().getString(R.string.tPhoneTabTransferNotPossible);
					StatusMessage message = new StatusMessage(text, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY,
							StatusMessage.EStatusMsgType.MSG_TYPE_ERROR);

					getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(message);
				}
			}
			return;

		case CALL:
			// Voice calls also require a registered primary account.
			Account primAcc = getAccountUICtrl().getPrimaryAccount();
			boolean active = false;
			if (primAcc != null) {
				active = primAcc.getAccountStatus().isRegistered();
			}

			if (!active) {
				CustomToast.makeCustText(getMainActivity(), LocalString.getStr(R.string.tNoActiveAccount),
						Toast.LENGTH_LONG).show();
				return;
			}

			if (mAccountName != null) {
				accNickName = mAccountName.trim();
			} else {
				accNickName = "";
			}

			if (mSettingsUiCtrl.getBool(ESetting.SingleTouchtoCall)) {
				boolean callStatus = getPhoneUICtrl().call(numberToDial, accNickName, name);
				if (!callStatus) {
					BriaError error = getPhoneUICtrl().getLastError();
					getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents()
							.sendNewMsg(new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
				} else {
					// After a successful single-touch call, the controller's specific call codes
					// 100 and 101 show a "call in progress, wait" dialog. Any earlier one is
					// dismissed first so that only one stays open.
					switch (getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getGenbandSpecificCallCode()) {
					case 100:
					case 101:
						AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
						builder.setMessage(R.string.tCallInProgressWait).setCancelable(true).setPositiveButton(
								LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										mGBAlertDialog = null;
									}
								});
						if (mGBAlertDialog != null && mGBAlertDialog.isShowing()){
							getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mGBAlertDialog);
						}
						mGBAlertDialog = builder.create();
						getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mGBAlertDialog);
						break;
					}
				}

			} else {
				accNickName = "";
				if (mAccountName != null) {
					accNickName = mAccountName.trim();
				}
				createDialog(numberToDial, accNickName, false);
				getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mDialog);
				if (mDialog != null) {
					WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
					mDialog.getWindow().setAttributes(lp);
				}
			}

			return;
		case REFRESH:
			break;
		case CALL_RECORDING:
			handlePlayCallRecording(entry.recFileName);
			return;
		case DELETE_CALL_RECORDING:
			handleDeleteCallRecording();
			return;
		case SHARE_CALL_RECORDING:
			handleShareCallRecording(entry.recFileName);
			return;
		// For a known contact, the record's account is used if it supports SMS, and the primary
		// account is used otherwise. For an unknown number, the primary account is used and the
		// number serves as both address and nickname. The account must be registered.
		case SEND_SMS: {
			int id = mCallLogDataObject.getContactId();
			String nickname = mCallLogDataObject.getName();

			Account lAccount;
			if (id > -1) {
				lAccount = getAccountUICtrl().getAccount(mAccountName);
				if (lAccount == null || !lAccount.getBool(EAccSetting.IsSMS)) {
					lAccount = getAccountUICtrl().getPrimaryAccount();
				}
			} else {
				lAccount = getAccountUICtrl().getPrimaryAccount();
				remoteAddress = mCallLogDataObject.getNumber();
				nickname = mCallLogDataObject.getNumber();
			}

			if (lAccount != null && lAccount.getBool(EAccSetting.IsSMS) && lAccount.isRegistered()) {
				ImSession lImSession = mImUiCtrl.startImSession(lAccount.getStr(EAccSetting.Nickname), remoteAddress,
						ImSession.ESessionType.eSMS);
				if (lImSession != null) {
					if (id > -1) {
						lImSession.setContactId(id);
					}
					// The session gets a Presence built from a marker string and the chosen
					// account, then becomes the last IM session before the conversation screen
					// opens.
					Presence presence = new Presence("#SMS_SESSION#", lAccount);
					lImSession.setPresence(presence);
					lImSession.setNickname(nickname);

					getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(lImSession);

					getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
				}
			} else {
				CustomToast.makeCustText(getMainActivity(), LocalString.getStr(R.string.tNoBuddiesToastAccountsSMS),
						Toast.LENGTH_SHORT).show();
			}
		}
			return;

		case FILE_SHARE:
		// File share takes the same route as IM. Only a contact id above -1 or the Genband friend
		// marker is accepted. If the record's account is missing or unregistered, the first active
		// IM account for the record's domain is used.
		case SEND_IM: {
			int id = mCallLogDataObject.getContactId();
			if (id > -1 || id == GlobalConstants.CALL_LOG_GENBAND_FRIEND_ID) {
				Account lAccount = getAccountUICtrl().getAccount(mAccountName);
				if (lAccount == null || !lAccount.isRegistered()) {
					List<Account> accountsForDomain = getAccountUICtrl().getActiveImAccountsForDomain(
							mCallLogDataObject.getAccountDomain());
					if (accountsForDomain.size() != 0) {
						lAccount = accountsForDomain.get(0);
					}
				}

				if (lAccount != null && lAccount.getBool(EAccSetting.IsIMPresence) && lAccount.isRegistered()) {

					// A bare address gets the account's domain, so "1001" becomes "1001@pbx".
					if (!remoteAddress.contains("@")) {
						remoteAddress += "@" + lAccount.getStr(EAccSetting.Domain);
					}
					ImSession lImSession = mImUiCtrl.startImSession(lAccount.getStr(EAccSetting.Nickname),
							remoteAddress, ImSession.ESessionType.eIM);
					if (lImSession != null) {
						lImSession.setContactId(id);
						getMainActivity().getUIController().getImUICBase().getUICtrlEvents()
								.setLastIMSession(lImSession);
						ImConversationScreen imConversationScreen = new ImConversationScreen(getMainActivity());
						getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, imConversationScreen);
						// The file picker starts only after the conversation screen has been shown
						// with the new session.
						if (action == FILE_SHARE) {
							imConversationScreen.shareFile();
						}
					}
				} else {
					CustomToast.makeCustText(getMainActivity(), LocalString.getStr(R.string.tNoBuddiesToastAccountsIM),
							Toast.LENGTH_LONG).show();
				}
			} else {
				Log.e(LOG_TAG, "unexpected case: no contact for selected call log");
			}
			// Unlike the other actions, IM and file share fall out of the switch and refresh the
			// screen afterwards.
			break;
		}
		default:
			Log.e(LOG_TAG, "No proper action assigned to this item!");
			return;
		}

		onRefresh();
	}

	/**
	 * RCS icons are applied first, because the text-trimming switch below depends on each entry's
	 * final icon. At most eight entries are shown. For example, five entries show rows 0 to 4 and
	 * hide rows 5 to 7.
	 */
	private void updateButtons(List<CallLogEntry> callLogEntries) {

		showHideRcsFeatures();
		int visibleBtnsCnt = callLogEntries.size() < mMaxButtonsCnt ? callLogEntries.size() : mMaxButtonsCnt;
		if (visibleBtnsCnt < callLogEntries.size()) {
			Log.e(LOG_TAG, "unhendled case when there are more actions than buttons on CallLogDetailsScreen");
		}

		Log.d(LOG_TAG, "updateButtons - visibleBtnsCnt = " + visibleBtnsCnt);

		for (int i = visibleBtnsCnt; i < mButtons.length; i++) {
			mViewsToUpdate[i].setVisibility(View.GONE);
		}

		boolean showUriDomain = getMainActivity().getUIController()
				.getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ShowUriDomain);

		for (int i = 0; i < visibleBtnsCnt; i++) {
			Button buttonI = mButtons[i];
			CallLogEntry callLogEntryI = callLogEntries.get(i);
			mViewsToUpdate[i].setVisibility(View.VISIBLE);

			buttonI.setCompoundDrawablesWithIntrinsicBounds(0, 0, callLogEntryI.icon, 0);
			buttonI.setText(callLogEntryI.text);
			buttonI.setTypeface(null, Typeface.NORMAL);
			/*
			 * For call and video call entries show the number without the domain part,
			 * or without URI parameters when the domain is shown
			 */
			switch (callLogEntryI.icon) {
			case R.drawable.btn_call__comm_log_details:
			case R.drawable.btn_camera_comm_log_details:
			case R.drawable.rcs_cap_call:
			case R.drawable.rcs_cap_videocall:
				if (!showUriDomain) {
					int liRemoveFrom = callLogEntryI.text.indexOf("@");
					if (liRemoveFrom > 0) {
						buttonI.setText(callLogEntryI.text.subSequence(0, liRemoveFrom));
					}
				} else {
					int liRemoveFrom = callLogEntryI.text.indexOf(";");
					if (liRemoveFrom > 0) {
						buttonI.setText(callLogEntryI.text.subSequence(0, liRemoveFrom));
					}
				}
				break;
			default:
				break;
			}
			// The tag index links the button back to its entry for onClick and onLongClick.
			buttonI.setTag(Integer.valueOf(i));
			buttonI.setOnClickListener(this);
			buttonI.setOnLongClickListener(this);
		}

		recolorScreen();

	}

	/**
	 * Runs only with mFeatureRcs. The number is reduced to its user part, the account comes from
	 * mAccountName or the primary account, and the contact must be RCS capable. Each entry's flag
	 * is reset first. Voice, video and IM get RCS icons only when the per-capability check also
	 * passes, and file share is always marked RCS.
	 */
	private void showHideRcsFeatures() {
		if (mFeatureRcs) {
			String number = mCallLogDataObject != null ? mCallLogDataObject.getNumber() : null;
			boolean isRCSCapable = false;
			boolean calllogExist = mCallLogDataObject != null;
			Account acc = null;
			if (calllogExist) {
				if (number != null && number.contains("@")) {
					number = number.substring(0, number.indexOf("@"));
				}

				int contactId = number != null ? getContactUICtrl().getContactIdByNumber(number) : -1;
				boolean accEmpty = mAccountName == null || mAccountName.trim().isEmpty();
				if (accEmpty) {
					acc = getAccountUICtrl().getPrimaryAccount();
				} else {
					acc = getAccountUICtrl().getAccount(mAccountName);
				}

				isRCSCapable = acc != null ? getContactUICtrl().isContactRcsCapable(contactId,
						acc.getStr(EAccSetting.Nickname)) : false;
			}

			for (CallLogEntry entry : mCallLogEntries) {
				entry.rcsCapable = false;
				if (entry.action == CALL) {
					// Without an account, voice and video entries keep the icon they already had.
					if (acc != null) {
						boolean cap = getContactUICtrl().checkRcsCapability(number, acc.getStr(EAccSetting.Nickname),
								ERcsCapability.IPVoiceCall);
						if (isRCSCapable && cap) {
							entry.icon = R.drawable.rcs_cap_call;
							entry.rcsCapable = true;
						} else {
							entry.icon = R.drawable.btn_call__comm_log_details;
						}

					}
				} else if (entry.action == VIDEOCALL) {
					if (acc != null) {
						boolean cap = getContactUICtrl().checkRcsCapability(number, acc.getStr(EAccSetting.Nickname),
								ERcsCapability.IPVideoCall);
						if (isRCSCapable && cap) {
							entry.icon = R.drawable.rcs_cap_videocall;
							entry.rcsCapable = true;
						} else {
							entry.icon = R.drawable.btn_camera_comm_log_details;
						}
					}
				} else if (entry.action == SEND_IM) {
					Buddy lBuddy = null;
					if (acc != null) {
						lBuddy = mBuddyUiCtrl.getBuddy(number + "@" + acc.getStr(EAccSetting.Domain), mAccountName);
					}
					if (lBuddy != null) {
						boolean cap = mBuddyUiCtrl.checkBuddyRcsCapability(lBuddy, ERcsCapability.Chat);
						if (isRCSCapable && cap) {
							entry.icon = R.drawable.rcs_cap_im;
							entry.rcsCapable = true;
						} else {
							entry.icon = R.drawable.btn_im_comm_log_details;
						}
					}
				} else if (entry.action == FILE_SHARE) {
					entry.rcsCapable = true;
				}
			}
		}
	}

	/**
	 * Build and format human readable duration string
	 * 
	 * @param elapsedSeconds
	 *            - number of seconds which call took
	 * @return formatted duration
	 */
	private String formatDuration(long elapsedSeconds) {
		long minutes = 0;
		if (elapsedSeconds >= 60) {
			minutes = elapsedSeconds / 60;
			elapsedSeconds -= minutes * 60;
		}
		long seconds = elapsedSeconds;

		String minutesString = getMainActivity().getString(//
				minutes <= 1 ? R.string.logMinuteSingle : R.string.logMinutePlural//
				, minutes);

		String secondsString = getMainActivity().getString(//
				seconds <= 1 ? R.string.logSecondSingle : R.string.logSecondPlural//
				, seconds);

		return String.format("%s %s", minutesString, secondsString);
	}

	/**
	 * Nothing is saved, because onStart and onRefresh rebuild everything from the controller.
	 */
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState state) {
	}

	/**
	 * Appends the call's number to the contact picked in ContactPickerDialog. The subtype is
	 * softphone when the number is non-numeric and HaveSoftphoneType is on, otherwise mobile. The
	 * contact edit screen then opens in GENBAND or NORMAL mode, matching the contact type set on
	 * the controller.
	 */
	@Override
	public void onExistingContactSelected(ContactFullInfo aContactsFullInfo, String aNumber) {
		PhoneNumber lNumber = new PhoneNumber();
		lNumber.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);

		if (!Validator.isNumeric(aNumber) && mSettingsUiCtrl.getBool(ESetting.HaveSoftphoneType)) {
			lNumber.setSubType(PhoneNumber.SOFTPHONE_CODE);
		} else {
			lNumber.setSubType(Phone.TYPE_MOBILE);
		}

		lNumber.setNumber(aNumber);
		aContactsFullInfo.getPhones().add(lNumber);

		ContactEditScreen.ContactEditScreenType type = mSettingsUiCtrl.genbandEnabled() ? ContactEditScreen.ContactEditScreenType.GENBAND
				: ContactEditScreen.ContactEditScreenType.NORMAL;

		getContactUICtrl().setContactType(type);
		getContactUICtrl().setContactForScreens(aContactsFullInfo);

		ScreenStateStorage.ScreenKey screenKey = new ScreenStateStorage.ScreenKey(EScreen.ContactEditScreen.getScreenID(), type);

		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenKey);

	}

	@Override
	public boolean onLongClick(View v) {
		// Only voice and video entries consume a long click, and they do so even when no chooser
		// is shown, which happens with one or no active SIP account. Other actions return false.
		boolean lbCaught = false;
		final Integer position = (Integer) v.getTag();
		final CallLogEntry entry = mCallLogEntries.get(position);
		int action = entry.action;
		String number;
		number = TextUtils.isEmpty(mCallLogDataObject.getRemoteHost()) ? mCallLogDataObject.getNumber() : mCallLogDataObject.getNumber()
				+ "@" + mCallLogDataObject.getRemoteHost();
		switch (action) {
		case CALL:
			// With more than one active SIP account, the user picks one, the primary account being
			// preselected. The number must pass user-name or phone-number validation before
			// dialing, and a failed call posts the last error to the status bar.
			if (mAccountUICtrl.getNumberActiveAccounts(EAccountType.Sip) > 1) {
				// present dialog to choose from
				final String s = number;
				AccountSelectDialog accountDialog = new AccountSelectDialog(getMainActivity(),
						mAccountUICtrl.getAccountsProvider(), IAccountsFilter.ACTIVE_SIP, mAccountUICtrl
								.getPrimaryAccount(), new IAccountSelectDialogObserver() {

							@Override
							public void onAccountSelected(AccountSelectDialog dialog, Account aAccount) {
								boolean success = false;
								dialog.dismiss();

								if (Validator.isValidUserName(s) || Validator.isValidPhoneNumber(s)) {

										success = mPhoneUICtrl.call(s, aAccount.getStr(EAccSetting.Nickname), "");

									// display error message
									if (!success) {
										BriaError error = mPhoneUICtrl.getLastError();
										StatusMessage statMsg = new StatusMessage(error,
												StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
										mUiCtrl.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statMsg);
									}

								} else {
									CustomToast.makeCustText(getMainActivity(), R.string.tDialNumberIncorrect1,
											Toast.LENGTH_LONG).show();
								}
							}
						});
				accountDialog.show();
			}
			lbCaught = true;
			break;

		case VIDEOCALL:

			if (mAccountUICtrl.getNumberActiveAccounts(EAccountType.Sip) > 1) {
				// present dialog to choose from
				final String s = number;
				AccountSelectDialog accountDialog = new AccountSelectDialog(getMainActivity(),
						mAccountUICtrl.getAccountsProvider(), IAccountsFilter.ACTIVE_SIP, mAccountUICtrl
								.getPrimaryAccount(), new IAccountSelectDialogObserver() {

							@Override
							public void onAccountSelected(AccountSelectDialog dialog, Account aAccount) {
								boolean success = false;
								if (Validator.isValidUserName(s) || Validator.isValidPhoneNumber(s)) {

									success = mPhoneUICtrl.callVideo(s, aAccount.getStr(EAccSetting.Nickname), "");

									// display error message
									if (!success) {
										BriaError error = mPhoneUICtrl.getLastError();
										StatusMessage statMsg = new StatusMessage(error,
												StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
										mUiCtrl.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statMsg);
									}

								} else {
									CustomToast.makeCustText(getMainActivity(), R.string.tDialNumberIncorrect1,
											Toast.LENGTH_LONG).show();
								}
							}
						});
				accountDialog.show();
			}
			lbCaught = true;
			break;
		}
		return lbCaught;
	}

	/**
	 * Appends the remote host when present, otherwise the account domain. For example, "1001" with
	 * host "pbx" becomes "1001@pbx". Numbers that already contain "@" are returned unchanged.
	 */
	private String addAtDomainToNumber(String number) {
		if (!number.contains("@")) {
			if (!TextUtils.isEmpty(mCallLogDataObject.getRemoteHost()))
				number += "@" + mCallLogDataObject.getRemoteHost();
			else
				number += "@" + mCallLogDataObject.getAccountDomain();
		}
		return number;
	}

	/**
	 * With no contact the icon is hidden. The XMPP marker id uses the first XMPP buddy's presence.
	 * A contact with an extension uses its own presence or the matching buddy's when Genband is
	 * on, and only a SipBuddy's presence otherwise. The icon shows only when a presence was found.
	 */
	public void setPresenceIcon(ContactFullInfo lContactsFullInfo) {

		if (lContactsFullInfo == null) {
			mContactPresenceImage.setVisibility(View.GONE);
			return;
		}

		Presence presence = null;
		boolean isXmppBuddyId = mCallLogDataObject.getContactId() == GlobalConstants.CALL_LOG_XMPP_BUDDY_ID;
		String extensionWithDomain = lContactsFullInfo.getExtensionWithDomain();
		if (isXmppBuddyId) {

			ArrayList<XmppBuddy> list = mCallLogUICtrl.checkXMPPBuddiesOnly(mCallLogDataObject);
			XmppBuddy xmppBuddy = list.get(0);
			presence = xmppBuddy.getPresence();

		} else if (!TextUtils.isEmpty(extensionWithDomain)) {
			if (mSettingsUiCtrl.genbandEnabled()) {
				presence = lContactsFullInfo.getPresence();
				if (presence == null) {
					Buddy lbuddy = mBuddyUiCtrl.getBuddy(extensionWithDomain, null);
					if (lbuddy != null)
						presence = lbuddy.getPresence();
				}
			} else {
				Buddy lBuddy = mBuddyUiCtrl.getBuddy(lContactsFullInfo.getExtensionWithDomain(), null);
				if (lBuddy instanceof SipBuddy) {
					presence = lBuddy.getPresence();
				}
			}
		}

		if (presence != null) {
			mContactPresenceImage.setImageResource(presence.getStatus().getIconResourceId());
			mContactPresenceImage.setVisibility(View.VISIBLE);
		} else {
			mContactPresenceImage.setVisibility(View.GONE);
		}
	}

	private void handleViewContact() {
		mCallLogDataObject.getNumber();
		ContactFullInfo lContactsFullInfo = null;
		// Resolution order: local contact by id, then Genband friend by key. A -1 id then falls
		// back to the first generic-only match.
		int id = mCallLogDataObject.getContactId();
		if (id > -1) {
			lContactsFullInfo = getContactUICtrl().getFullContactData(id);
		} else if (mSettingsUiCtrl.genbandEnabled() && !TextUtils.isEmpty(mCallLogDataObject.getGenbandKey())) {
				GenbandContactDataObject friend = getMainActivity().getUIController().getGenbandContactUICBase()
						.getUICtrlEvents()
						.getContactByNickname(mCallLogDataObject.getGenbandKey(), mCallLogDataObject.getAccount());
				if (friend != null)
					lContactsFullInfo = GenbandContactDataConversion.getFriendsContactFullInfo(friend);
		}
		boolean isXmppBuddyId = mCallLogDataObject.getContactId() == GlobalConstants.CALL_LOG_XMPP_BUDDY_ID;
		// fall back to generic-only matches
		if (id == -1) {
			ArrayList<ContactIDPhoneNumberPair> XmppBuddiesPhoneNumberPairs = mCallLogUICtrl.checkGenericOnly(mCallLogDataObject);
			if (XmppBuddiesPhoneNumberPairs.isEmpty() == false) {
				id = XmppBuddiesPhoneNumberPairs.get(0).id;
				lContactsFullInfo = getContactUICtrl().getFullContactData(id);
			}
		}
		if (lContactsFullInfo != null) {
			getContactUICtrl().setContactForScreens(lContactsFullInfo);
			ScreenStateStorage.ScreenKey sKey = new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(),
					mSettingsUiCtrl.genbandEnabled() ? ContactDetailsScreen.ContactViewScreenType.Genband
							: ContactDetailsScreen.ContactViewScreenType.Regular);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, sKey);
		}
		// XMPP-marker records additionally open the vCard screen for the first matching XMPP
		// buddy.
		if (isXmppBuddyId) {
			getContactUICtrl().setContactForScreens(lContactsFullInfo);
			ArrayList<XmppBuddy> list = mCallLogUICtrl.checkXMPPBuddiesOnly(mCallLogDataObject);
			XmppBuddy xmppBuddy = list.get(0);
			mBuddyUiCtrl.setBuddyForDisplay(xmppBuddy);
			ScreenStateStorage.ScreenKey sKey = new ScreenStateStorage.ScreenKey(EScreen.eViewVCard.getScreenID());
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, sKey);
		}
	}

	private void handleAddContact() {
		String number = mCallLogDataObject.getNumber();
		// The domain is added before the ":" split. For example, "1001:5060" becomes
		// "1001@pbx:5060" and then "1001@pbx". With RemoveFullyQualifiedNameFromContacts it
		// becomes "1001".
		number = addAtDomainToNumber(number);

		// drop everything from the first ':' on
		if (number.contains(":")) {
			number = number.split(":")[0];
		}

		boolean removeFullyQualifiedNameFromContacts = mSettingsUiCtrl
				.getBool(ESetting.RemoveFullyQualifiedNameFromContacts);
		if (number.contains("@") && removeFullyQualifiedNameFromContacts) {
			number = Utils.getPartBeforeAtSign(number);
		}

		PhoneNumber phoneNumber = new PhoneNumber();
		phoneNumber.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);

		// The same subtype rule as onExistingContactSelected: softphone for non-numeric numbers
		// when HaveSoftphoneType is on, otherwise mobile.
		if (!Validator.isNumeric(number) && mSettingsUiCtrl.getBool(ESetting.HaveSoftphoneType)) {
			phoneNumber.setSubType(PhoneNumber.SOFTPHONE_CODE);
		} else {
			phoneNumber.setSubType(Phone.TYPE_MOBILE);
		}
		phoneNumber.setNumber(number);

		ContactFullInfo contact = new ContactFullInfo();
		contact.getPhones().add(phoneNumber);

		// use the remote name as display name
		String remoteName = mCallLogDataObject.getRemoteName();
		contact.setDisplayName(remoteName);

		getContactUICtrl().setContactForScreens(contact);

		ContactEditScreen.ContactEditScreenType type = mSettingsUiCtrl.genbandEnabled() ? ContactEditScreen.ContactEditScreenType.GENBAND
				: ContactEditScreen.ContactEditScreenType.NORMAL;

		getContactUICtrl().setContactType(type);

		ScreenStateStorage.ScreenKey sKey = new ScreenStateStorage.ScreenKey(EScreen.ContactEditScreen.getScreenID(), type);
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, sKey, true);
	}

	private void handlePlayCallRecording(String recFileName) {
		// Playback is refused while any call exists. Otherwise the file is handed to an
		// ACTION_VIEW chooser as audio.
		if (getPhoneUICtrl().getCallCount() == 0) {

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);

			if (!RecordingUtils.fileExists(recFileName)) {
				Log.e(LOG_TAG, "User pressed play recording and recording file does not exist");
			} else {
				File file = Factories.getIOFactory().newFile(//
						RecordingUtils.getAbsolutePath(recFileName)//
						);
				intent.setDataAndType(Uri.fromFile(file), "audio/*");
				Log.d(LOG_TAG, "Uri.fromFile(file)==" + Uri.fromFile(file));
				getMainActivity().startActivity(Intent.createChooser(intent, LocalString.getStr(R.string.tIntentChooserTitle)));
			}
		} else {
			CustomToast.makeCustText(getMainActivity(),
					getMainActivity().getString(R.string.tCannotPlayRecordingDuringCall), Toast.LENGTH_LONG).show();
			Log.w(LOG_TAG, "Call in progress, cannot play recording during a call.");
		}
	}
	
	private void handleShareCallRecording(String recFileName) {

		if (!RecordingUtils.fileExists(recFileName)) {
			Log.e(LOG_TAG, "User pressed share recording and recording file does not exist");
		} else {		
			// Sends the recording through an ACTION_SEND chooser with the file stream, a subject,
			// and a text naming the remote name or, failing that, the number.
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			File recordingFile = Factories.getIOFactory().newFile(//
					RecordingUtils.getAbsolutePath(recFileName)//
					);
			if (recordingFile != null) {
				shareIntent.setType("audio/*"); //$NON-NLS-1$
				Uri fileUri = Uri.fromFile(recordingFile);
				shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,
						getMainActivity().getString(R.string.tCallRecordingShareSubject));
				String name = !TextUtils.isEmpty(mCallLogDataObject.getRemoteName()) ? mCallLogDataObject
						.getRemoteName() : mCallLogDataObject.getNumber();
				String msg = getMainActivity()
						.getString(R.string.tCallRecordingShareText, name);
				shareIntent.putExtra(Intent.EXTRA_TEXT, msg);

				getMainActivity().startActivity(
						Intent.createChooser(
								shareIntent,
								getMainActivity().getString(
										R.string.tCallRecordingShareChooserTitle)));
			}
		}
		
	}

	private void handleDeleteCallRecording() {
		// Asks for confirmation first. On success initData rebuilds the entries, so the recording
		// buttons disappear because the file no longer exists.
		final String recFileName = mCallLogDataObject.getRecordingFile();
		if (!RecordingUtils.fileExists(recFileName)) {
			Log.e(LOG_TAG, "User pressed delete recording and recording file does not exist");
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
			builder
					.setMessage(R.string.tAreYouSureToDeleteCallRecording)
					.setCancelable(true)
					.setPositiveButton(R.string.tYes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (mCallLogDataObject != null) {
								if (getCallLogUiCtrl().deleteRecordingFile(mCallLogDataObject.getId(), recFileName)) {
									
									Log.d(LOG_TAG, "Deleted call recording file.");
									
									//reinitialize the call log details
									initData();
								} else {
									CustomToast.makeCustText(getMainActivity(),
											getMainActivity().getString(R.string.tFailedToDeleteRecording),
											Toast.LENGTH_LONG).show();
									Log.w(LOG_TAG, "Cannot delete recording file.");
								}
							} else {
								CustomToast.makeCustText(getMainActivity(),
										getMainActivity().getString(R.string.tFailedToDeleteRecording),
										Toast.LENGTH_LONG).show();
							}
						}
					}).setNegativeButton(R.string.tNo, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// cancel dialog
							dialog.cancel();
						}
					});
			// Stored in the field so that onStop can dismiss it.
			mDeleteCallLogDialog = builder.create();
			getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mDeleteCallLogDialog);
		}
	}
	/**
	 * Holds only the delete-recording confirmation. The delete-record dialog below uses a local
	 * variable instead.
	 */
	AlertDialog mDeleteCallLogDialog;

	private void handleDeleteCallLog() {
		final ScreenManager screenManager = getMainActivity().getScreenManager();
		AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
		builder
				.setMessage(R.string.tAreYouSureToDeleteCallLog)
				.setCancelable(true)
				.setPositiveButton(R.string.tYes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (mCallLogDataObject != null) {
							// Deletes the record together with its recording file and status. The
							// CallLog back stack is then cleared and the list screen shown, so
							// Back cannot return to the deleted record.
							mCallLogUICtrl.deleteLog(mCallLogDataObject.getId(),
									mCallLogDataObject.getRecordingFile(),
									mCallLogDataObject.getCallStatus());							
							Log.d(LOG_TAG, "Deleted call log!");
							// clear the call log back stack and show the call log list again
							screenManager.getScreenBackStack(EScreenGroup.CallLog).clear();
							screenManager
									.showScreen(EScreenContainer.DetailsScreen, EScreen.CallLogMainScreen, false);

						} else {
							CustomToast.makeCustText(getMainActivity(),
									getMainActivity().getString(R.string.tFailedToDeleteRecording), Toast.LENGTH_LONG)
									.show();
							Log.w(LOG_TAG, "App went to background, cannot delete call log.");
						}
					}
				}).setNegativeButton(R.string.tNo, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// cancel dialog
						dialog.cancel();
					}
				});
		AlertDialog deleteCallLogDialog = builder.create();
		getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(deleteCallLogDialog);
	}

	/**
	 * Builds the number with the remote host, then strips the domain if the setting asks for it.
	 * The picker reports the chosen contact through onExistingContactSelected. Any exception is
	 * logged and rethrown unchecked.
	 */
	private void handleUpdateToExisting() {
		try {
			String number = mCallLogDataObject.getNumber();
			number = TextUtils.isEmpty(mCallLogDataObject.getRemoteHost()) ? number : number
					+ "@" + mCallLogDataObject.getRemoteHost();

			boolean removeFullyQualifiedNameFromContacts = mSettingsUiCtrl.getBool(ESetting.RemoveFullyQualifiedNameFromContacts);
			if (number.contains("@") && removeFullyQualifiedNameFromContacts) {
				number = Utils.getPartBeforeAtSign(number);
			}

			ContactPickerDialog dialog = new ContactPickerDialog(this.getMainActivity(), this, number);
			mUiCtrl.getDialogUICBase().getUICtrlEvents().show(dialog, true);
		} catch (Exception e) {
			Log.e(LOG_TAG, "caught exception #01");
			throw new RuntimeException(e);
		}
	}

	/**
	 * A changed log list rebuilds the details, for example when a recording becomes available.
	 */
	@Override
	public void onLogListUpdated() {
		// reinitialize the details, e.g. when a recording becomes available
		initData();
	}

	@Override
	public void onChangeCallLogFilterType(LocalCallLogController.ECallLogFilterType callLogFilterType) {
		// not interested
	}

	@Override
	public void onMissedCallListUpdated(int missedCallCount) {
		// not changind state of missed logs
	}

	@Override
	public void onCallLogCursorRefreshed() {
		// not changing list on the screen
	}

	/**
	 * The refresh is posted to the current thread's looper, so it runs after the controller has
	 * finished notifying its observers.
	 */
	@Override
	public void onContactListChanged() {
		// contact list changed -> doing refresh to update status of existing
		// button
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				onRefresh();
			}
		});
	}

	@Override
	public void onContactDeleted() {
		// not interested if we delete contacts
	}

	@Override
	public void onRemoteEndPresenceChanged(String accId, String remoteAddr, Presence.EPresenceStatus presenceStatus,
			String presenceNote) {
		// Only presence changes for the contact's own extension-with-domain address update the
		// icon. Records without a contact id are ignored.
		int id = mCallLogDataObject.getContactId();
		if (id != -1) {
			ContactFullInfo lContactsFullInfo = getFullContactsData(id);
			boolean dataLoaded = lContactsFullInfo != null;
			if (dataLoaded) {
				boolean extMatch = false;

				extMatch = TextUtils.equals(remoteAddr, lContactsFullInfo.getExtensionWithDomain());

				if (extMatch) {
					setPresenceIcon(lContactsFullInfo);
				}
			}
		}
	}

	@Override
	public void onPresenceUpdate(Presence presence) {
		// not interested in updates we send out
	}

	@Override
	public void onBuddyRequestNumberChanged(int newRequestsCounter, int allRequestsCounter) {
		// not interested in updated request number
	}

	@Override
	public void onBarStatusMessageChanged(String msg) {
		// not interested in changes of status bar
	}

	@Override
	public void onBarStatusIconChanged(int iconID) {
		// not interested in changes of status bar

	}

	@Override
	public void onBarStatusPresenceChanged(String msg) {
		// not interested in changes of status bar

	}

	/**
	 * Any new status message closes the "call in progress" dialog. Errors during dismissal are
	 * ignored.
	 */
	@Override
	public void onNewStatusMessage(StatusMessage msg) {
		try {
			if (mGBAlertDialog != null && mGBAlertDialog.isShowing()) {
				getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mGBAlertDialog);
				mGBAlertDialog = null;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onExplanationDialogResult(int requestCode, boolean accepted) {
	}
	
	/**
	 * Resumes the menu action whose request code matches, but only when the first result is
	 * granted. A denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		
		switch (requestCode) {
		case GlobalConstants.CP_PERMISSION_ADD_CONTACT:
	    	if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    		handleAddContact();
	    	}
			break;
			
		case GlobalConstants.CP_PERMISSION_UPDATE_CONTACT:
	    	if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    		handleUpdateToExisting();
	    	}
			break;
			
		case GlobalConstants.CP_PERMISSION_VIEW_CONTACT:
	    	if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    		handleViewContact();
	    	}
			break;
		}
	}
}
