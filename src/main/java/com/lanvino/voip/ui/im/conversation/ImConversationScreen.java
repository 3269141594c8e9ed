/*
 * Drives one chat conversation, a one-to-one IM, an SMS thread or a group chat, taking the session
 * from the IM UI controller's last-session slot when the screen is created. Messages flow from the
 * session through the inner data provider into a recycler adapter, and controller callbacks such
 * as a received message, a queued message or a list change reload that provider. Sending goes
 * through sendMessage, which creates the group room on the server first when needed. Long-pressing
 * a bubble turns on a selection mode whose toolbar can delete, copy or forward the chosen
 * messages. Several flows replace the mImSession field and re-show this screen, so every method
 * reads the current session from that field.
 */
package com.lanvino.voip.ui.im.conversation;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatcher;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.VCard.PhoneNumberType;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject.ContactType;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.controller.rcomm.filetransfer.FileTransferController;
import com.lanvino.common.controller.remotesync.RemoteSyncUtil;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.anyncbitmap.AbstractImageLoader;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener;
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager;
import com.lanvino.common.uireusable.RoundedBackgroundSpan;
import com.lanvino.common.uireusable.adapters.ColorableImMessageListAdapter;
import com.lanvino.common.uireusable.adapters.listeners.ImMessageListListener;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.ImListItemData;
import com.lanvino.common.uireusable.dialogs.AbstractBuddyPickerDialog;
import com.lanvino.common.uireusable.dialogs.BuddyMultiPickerDialog;
import com.lanvino.common.uireusable.dialogs.BuddyPickerDialog;
import com.lanvino.common.uireusable.dialogs.GenbandFriendsPickerDialog;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.EmoticonUtils;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen;
import com.lanvino.voip.ui.contacts.all.ContactPickerDialog;
import com.lanvino.voip.ui.contacts.base.interfaces.IContactPickerCallback;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.im.canned.CannedIM;
import com.lanvino.voip.ui.im.canned.ICannedIMChooseCallback;
import com.lanvino.voip.ui.im.canned.ImCannedMessageListAdapter;
import com.lanvino.voip.ui.im.misc.BuddyListAdapter;
import com.lanvino.voip.ui.im.misc.DialogSearchWatcher;
import com.lanvino.voip.ui.im.misc.IMBaseScreen;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.im.IImUICtrlObserver;
import com.lanvino.voip.uicontroller.im.rogers.ISmsSyncUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.presence.IPresenceUIObserver;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage.EStatusMsgCategory;
import com.lanvino.voip.util.GenbandUIUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import me.angrybyte.goose.network.GooseDownloader;

import static com.lanvino.common.controller.settings.EAccSetting.DisplayName;
import static com.lanvino.common.controller.settings.EAccSetting.Hardwired;
import static com.lanvino.common.controller.settings.EAccSetting.IsIMPresence;
import static com.lanvino.common.controller.settings.EAccSetting.IsSMS;
import static com.lanvino.common.controller.settings.EAccSetting.Nickname;
import static com.lanvino.common.controller.settings.EAccSetting.SplitSMS;
import static com.lanvino.common.controller.settings.EAccSetting.UserName;
import static com.lanvino.common.controller.settings.ESetting.FeatureInsertUnicodeEmoticons;
import static com.lanvino.common.controller.settings.ESetting.FeatureRemoteSync;
import static com.lanvino.common.controller.settings.ESetting.FeatureX;
import static com.lanvino.common.controller.settings.ESetting.ImPresence;
import static com.lanvino.common.controller.settings.ESetting.Sms;

public class ImConversationScreen extends IMBaseScreen implements
		IImUICtrlObserver, IPresenceUIObserver, View.OnKeyListener, View.OnClickListener,
		AbsListView.OnScrollListener, ICannedIMChooseCallback, ISettingsUiObserver,
		INetworkCtrlObserver, IPhoneUIObserver, OnRecyclerItemClickListener,
		OnRecyclerItemLongClickListener, IContactPickerCallback {

	/**
	 * Upper bound on the caret position used by onCannedIMChosen after a canned text is inserted;
	 * going past it also shows a toast.
	 */
	private static final int MAX_MESSAGE_LENGTH = 1000;
	private static final String LOG_TAG = ImConversationScreen.class
			.getSimpleName();
	/**
	 * Group size cap checked by addParticipant. It is public, static and not final, so any code
	 * can change the limit at run time.
	 */
	public static int MAX_GROUP_CHAT_PARTICIPANTS = 10;

	@Inject(id = R.id.im_message_screen_lvMessages, col = false)
	private ListView mListView;

	@Inject(back = ESetting.ColorBrandDefault, fade = true, id = R.id.im_message_screen_ibSendMessage)
	private ImageView mSendButton;

	@Inject(id = R.id.im_message_screen_ivPresenceImage, col = false)
	private ImageView mPresenceIcon;

	@Inject(back = ESetting.ColorNavBar, id = R.id.im_message_screen_tvContactName, tag = 5, inv = true)
	private TextView mTitleView;

	@Inject(back = ESetting.ColorNavBar, id = R.id.im_message_screen_tvPresenceNote, tag = 5, inv = true)
	private TextView mSubtitleView;

	@Inject(back = ESetting.ColorNavBar, fade = true, id = R.id.im_message_screen_ibBack, inv = true)
	private ImageView mBackButton;

	@Inject(id = R.id.im_message_screen_topElementLayout, tag = 5, back = ESetting.ColorNavBar)
	private LinearLayout mFakeToolbar;

	@Inject(back = ESetting.ColorNavBar, fade = true, id = R.id.im_message_screen_ibAddMore, inv = true)
	private ImageView mAddParticipantButton;

	@Inject(back = ESetting.ColorNavBar, fade = true, id = R.id.im_conversation_screen_call, inv = true)
	private ImageView mCallButton;

	@Inject(back = ESetting.ColorNavBar, fade = true, id = R.id.im_conversation_screen_overflow, inv = true)
	private ImageView mOverflowButton;

	@Inject(R.id.im_message_screen_participants_panel_text_view)
	private TextView mParticipantsPanelShortList;

	@Inject(R.id.im_message_screen_expanded_participants_panel_text_view)
	private TextView mParticipantsExpandedPanelText;

	@Inject(R.id.im_message_screen_participants_panel_container)
	private ViewGroup mParticipantsPanelContainer;

	@Inject(R.id.im_message_screen_participants_panels_shadow)
	private View mParticipantsPanelsShadow;

	@Inject(R.id.im_message_screen_expanded_participants_panel_container)
	private ViewGroup mParticipantsExpandedPanelContainer;

	@Inject(R.id.im_message_screen_swipe_refresh_layout)
	private SwipeRefreshLayout mSwipeRefresh;

	@Inject(id = R.id.im_message_screen_participant_panel_details_button, fore = ESetting.ColorBrandTint, tag = 8)
	private TextView mParticipantsPanelDetailsButton;

	@Inject(id = R.id.im_message_screen_expanded_participant_panel_hide_button, fore = ESetting.ColorBrandTint, tag = 8)
	private TextView mParticipantsExpandedPanelHideButton;

	@Inject(R.id.im_message_screen_recycler_view)
	private RecyclerView mRecyclerList;

	@Inject(id = R.id.im_message_screen_msel_toolbar, tag = 5, back = ESetting.ColorNavBar)
	private LinearLayout mSelectToolbar;

	@Inject(back = ESetting.ColorNavBar, fade = true, id = R.id.im_message_screen_msel_number, inv = true)
	private TextView mSelectNumber;

	@Inject(back = ESetting.ColorNavBar, fade = true, id = R.id.im_message_screen_msel_back, inv = true)
	private ImageView mSelectBack;

	@Inject(back = ESetting.ColorNavBar, fade = true, id = R.id.im_message_screen_msel_del, inv = true)
	private ImageView mSelectDelete;

	@Inject(back = ESetting.ColorNavBar, fade = true, id = R.id.im_message_screen_msel_copy, inv = true)
	private ImageView mSelectCopy;

	@Inject(back = ESetting.ColorNavBar, fade = true, id = R.id.im_message_screen_msel_forward, inv = true)
	private ImageView mSelectForward;

	private Dialog mMoreOptionsDialog;

	private PopupMenu mPopupOptionsMenu;

	private ImSession mImSession;

	private ImCannedMessageListAdapter mCannedAdapter;

	private ImMessageListAdapter mAdapter;

	private Dialog mCannedMsgsDialog;

	private Dialog mBuddySelectDialog;

	private Dialog mXmppNumberChooser;

	private AlertDialog mDeleteImsDialog;

	/**
	 * True while a remote-sync history fetch is in progress; onListReachedTop checks it so that a
	 * second fetch is not started on top of a running one.
	 */
	private boolean mImSyncLoading;

	private BuddyMultiPickerDialog mGroupChatPickerDialog;

	private ImMessageListListener mImListListener;

	private View mLoadingView;

	/**
	 * Handler for the delayed work this screen posts: the sync timeout and the re-enabling of
	 * scroll handling. onStop and onDestroy drop all of its pending callbacks.
	 */
	private Handler mHandler = new Handler();

	private MainActivity mMainActivity = null;

	private int mPreviousListPosition = 0;

	private AbstractImageLoader mImageLoader;

	private ParticipantMatcher mMatcher;

	private ScrollLinearLayoutManager mLayoutManager;

	private ColorableImMessageListAdapter mNewAdapter;

	/**
	 * Tracks whether the expanded participants panel is showing; toggleParticipantDetailsPanel
	 * flips it together with the panel's visibility and the shadow's anchor.
	 */
	private boolean mParticipantExpandedViewDisplayed;

	private boolean mShowAddMoreButton;

	private boolean mShowCallButton;

	/**
	 * Set by updateFakeActionBarIcons when both the add-participant and call buttons qualify;
	 * onPrepareOptionsMenu then puts add-participant into the overflow menu instead of the
	 * toolbar.
	 */
	private boolean mShowAddMoreButtonInOverflow;

	/**
	 * Switches the hidden legacy ListView to always-scroll transcript mode; updateImListData
	 * cancels any pending run of it before reloading.
	 */
	private Runnable mRunnableSetImLstAlwaysScroll = new Runnable() {
		public void run() {
			mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		}
	};

	/**
	 * Timeout fallback posted by fetchSyncedMsgsStart, so the spinner and loading row are cleared
	 * after 5 seconds even if no sync-complete callback arrives.
	 */
	private Runnable mRunnableImSyncLoadComplete = new Runnable() {
		public void run() {
			fetchSyncedMsgsEnd();
		}
	};

	/**
	 * Watches the compose box, reporting whether the user is typing and updating the SMS character
	 * counter after each edit.
	 */
	TextWatcher mMessageTextWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			String aTextString = s.toString();

			// While forwardTextTo fills the box with copied text, mFwdingText suppresses the
			// typing notice so that the forward does not show as typing to the peer; clearing the
			// box sends false.
			if (!mFwdingText) {
				mImUICtrl.sendTypingNotification(!s.toString().isEmpty());
			}

			// Recomputed on every edit; setSMSCounters does nothing outside SMS sessions.
			setSMSCounters(aTextString.length());
		}
	};

	/**
	 * One watcher shared by every buddy search dialog; displayOldPickerDialog re-points it at the
	 * current dialog's adapter and clear button each time.
	 */
	private DialogSearchWatcher mBuddySearchTextWatcher = new DialogSearchWatcher();

	private ImMessageDataProvider mDataProvider;

	/**
	 * True while the list is being reloaded; updateImListData sets it and clears it 500 ms later
	 * through the handler.
	 */
	private boolean mIgnoreScroll;

	private ImConversationScreenWrapper mScreen;

	private IPhoneUIEvents mPhoneUICtrl;

	private IContactsUICtrlEvents mContactsUICtrl;

	private ISmsSyncUICtrlEvents mSmsSyncUICtrl;

	private boolean mHasRemoteSync;

	private AnimationDrawable mAnimationDrawable;

	/**
	 * Builds the parts that do not depend on a session: the data provider, the click wiring, the
	 * compose box listeners, the controller handles and the typing animation. Session-specific
	 * setup waits for onCreate.
	 */
	public ImConversationScreen(MainActivity aActivity) {
		super(aActivity);
		mMainActivity = aActivity;

		mDataProvider = new ImMessageDataProvider();

		// Every toolbar, participant-panel and selection-toolbar button routes to onClick, which
		// tells them apart by view id.
		View[] clickViews = { mOverflowButton, mCallButton, mBackButton,
				mSendButton, mAddParticipantButton,
				mParticipantsPanelDetailsButton,
				mParticipantsExpandedPanelHideButton, mSelectBack,
				mSelectDelete, mSelectCopy, mSelectForward };
		for (View v : clickViews) {
			v.setOnClickListener(this);
		}

		// Wraps the screen layout to reach the compose box, counter, voice-input and typing views
		// used throughout the class.
		mScreen = new ImConversationScreenWrapper(getScreenLayout());
		// the row above the messages whose text shows while the history is fetched
		mLoadingView = getScreenLayout().findViewById(R.id.im_message_screen_loading_list_item);

		mScreen.getMessageText().setOnKeyListener(this);
		mScreen.getMessageText().addTextChangedListener(mMessageTextWatcher);

		// Phone controller is used for calls and for number formatting; the contacts controller is
		// used to resolve contact details and forwarding targets.
		mPhoneUICtrl = getMainActivity().getUIController().getPhoneUICBase()
				.getUICtrlEvents();
		mContactsUICtrl = getMainActivity().getUIController()
				.getContactsUICBase().getUICtrlEvents();
		// The SMS sync controller base may be absent, so its events handle is taken only when the
		// base exists and otherwise stays null.
		if (getMainActivity().getUIController().getSmsSyncUICBase() != null) {
			mSmsSyncUICtrl = getMainActivity().getUIController()
					.getSmsSyncUICBase().getUICtrlEvents();
		}

		mHasRemoteSync = mSettingsUICtrl.getBool(FeatureRemoteSync);

		// Sets the typing animation as the image's background and keeps a handle to it as an
		// AnimationDrawable for animateTyping; the image stays hidden until a typing event
		// arrives.
		mScreen.getTypingImage().setBackgroundResource(
				R.drawable.chat_typing);
		mAnimationDrawable = (AnimationDrawable) mScreen.getTypingImage()
				.getBackground();
		mScreen.getTypingImage().setVisibility(View.GONE);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.im_conversation_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.ImConversationScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Im;
	}

	/**
	 * Registers this screen with the IM, presence, network, accounts and phone observables, then
	 * loads the last IM session and sets up the list, title, presence and compose limits for it.
	 * onDestroy detaches the same observers, and the settings observer only in Good Dynamics
	 * builds, as here.
	 */
	@Override
	protected void onCreate() {
		super.onCreate();

		getMainActivity().getUIController().getImUICBase().getObservable()
				.attachObserver(this);
		getMainActivity().getUIController().getPresenceUICBase()
				.getObservable().attachObserver(this);
		Observables.get().network.attachObserver(this);

		if (Utils.isGoodDynamicsBuild()) {
			mSettingsUICtrl.attachObserver(this, ESettingGroup.AppFeatures);
		}

		getMainActivity().getUIController().getAccountsUICBase()
				.getObservable().attachObserver(this);
		getMainActivity().getUIController().getPhoneUICBase().getObservable()
				.attachObserver(this);

		// The session comes from the controller's last-session slot; other screens and this one's
		// own group-chat and forward flows fill that slot before showing this screen.
		mImSession = mImUICtrl.getLastIMSession();
		if (mImSession == null) {
			Log.e(LOG_TAG, "mImSession is null, no last im session");
		} else {
			// Pull-to-refresh fetches older synced history only when remote sync applies to this
			// session; otherwise the swipe gesture is disabled entirely.
			if (RemoteSyncUtil.remoteSyncEnabled(mImSession)) {
				mSwipeRefresh.setOnRefreshListener(new RefreshListener());
				mSwipeRefresh.setRefreshing(false);
			} else {
				mSwipeRefresh.setEnabled(false);
			}

			// When the feature for this session type is switched off (IM presence for IM, SMS for
			// SMS), the screen sends itself back to the session list at once and skips the rest of
			// the setup.
			if ((mImSession.getSessionType() == ImSession.ESessionType.eIM && !mSettingsUICtrl
					.getBool(ImPresence))
					|| (mImSession.getSessionType() == ImSession.ESessionType.eSMS && !mSettingsUICtrl
							.getBool(Sms))) {
				onKeyDown(KeyEvent.KEYCODE_BACK, null);
			} else {
				Log.d(LOG_TAG,
						"using ImSession for account "
								+ mImSession.getAccountId());
				// Scroll handling stays off during the first load; updateImListData turns it back
				// on after its 500 ms delay.
				mIgnoreScroll = true;
				int imageWidth = getMainActivity().getResources()
						.getDimensionPixelSize(
								R.dimen.article_thumbnail_width);
				// Thumbnail loader sized to the article thumbnail dimension; processBitmap runs on
				// a worker thread and fetches the photo for a URL string through GooseDownloader.
				mImageLoader = new AbstractImageLoader(getMainActivity(),
						imageWidth) {
					@Override
					@WorkerThread
					protected Bitmap processBitmap(Object data) {
						return GooseDownloader.getPhoto((String) data, true);
					}
				};

				mImageLoader.setImageFadeIn(true);
				mImageLoader.setLoadingImage(R.drawable.article_photo_placeholder);

				// The matcher is given 50 and the activity; onDestroy calls finish on it.
				mMatcher = new ParticipantMatcher(50, getMainActivity());

				// The RecyclerView with the colorable adapter shows the messages; the legacy
				// ListView is hidden a few lines below.
				mNewAdapter = new ColorableImMessageListAdapter(mRecyclerList,
						mImageLoader, mMatcher, mDataProvider);
				mRecyclerList.setAdapter(mNewAdapter);

				mNewAdapter.setOnItemClickListener(this);
				mNewAdapter.setOnItemLongClickListener(this);
				// setKeepSelection is switched off; the selection is instead rebuilt from the
				// session's own per-message flags in refreshMultipleSelection.
				mNewAdapter.setKeepSelection(false);

				// Stacking from the end keeps a short conversation pinned to the bottom, next to
				// the compose box.
				mLayoutManager = new ScrollLinearLayoutManager(
						getMainActivity(), LinearLayoutManager.VERTICAL, false);
				mLayoutManager.setStackFromEnd(true);
				mRecyclerList.setLayoutManager(mLayoutManager);

				// Asks the controller to load the session's messages, then copies them into the
				// provider, which notifies the adapter and scrolls to the last item.
				mImUICtrl.getMessages4Session(mImSession);
				mDataProvider.updateMessages();

				mRecyclerList.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);

				mImUICtrl.setSessionType(mImSession.getSessionType());
				// A session without a MUC room is one-to-one: the title is the nickname, shown as
				// a formatted number when the session has no contact id and is on a SIP account.
				// Group chats fill the title and the participant panel through
				// displayGroupChatView.
				if (mImSession.getMUCRoom() == null) {
					String contactName = mImSession.getNickname();
					if (mImSession.getContactId() < 0
							&& mImSession.getAccount().getType() == EAccountType.Sip) {
						contactName = mPhoneUICtrl.getFormattedNumber(
								contactName, false);
					}

					mTitleView.setText(contactName);
					mParticipantsPanelContainer.setVisibility(View.GONE);
				} else {
					displayGroupChatView();
				}

				// Subtitle and presence icon start empty and hidden; setupPageScreen shows them
				// again only if the presence calls for it.
				mSubtitleView.setText("");
				mSubtitleView.setVisibility(View.GONE);
				mPresenceIcon.setImageDrawable(null);
				mPresenceIcon.setVisibility(View.GONE);

				// Passing true lets checkSendingMessage toast the reason when sending is
				// unavailable on entry.
				setupPageScreen(mImSession.getPresence(), true);

				// The character counter only makes sense for SMS, and it is hidden again below
				// when composition length limiting is off.
				if (mImSession.getSessionType() == ImSession.ESessionType.eSMS) {
					mScreen.getCounter().setVisibility(View.VISIBLE);
				} else {
					mScreen.getCounter().setVisibility(View.GONE);
				}

				// With length limiting on, setMessageLimit caps SMS input at 160 characters unless
				// the account splits long SMS.
				if (mSettingsUICtrl
						.getBool(ESetting.FeatureLimitSMSCompositionLength)) {
					setMessageLimit();
				} else {
					mScreen.getCounter().setVisibility(View.GONE);
				}

				showHideRcsFeatures();
				updateFakeActionBarIcons();
				getScreenLayout().clearFocus();
			}

			// The keyboard's Send action sends the typed text. Returning false leaves the event to
			// the default handling. The listener is installed even when the screen is leaving
			// because the feature is disabled.
			mScreen.getMessageText().setOnEditorActionListener(
					new TextView.OnEditorActionListener() {
						public boolean onEditorAction(TextView v,
								int aActionId, KeyEvent event) {
							if (aActionId == EditorInfo.IME_ACTION_SEND) {
								sendMessage(null);
							}
							return false;
						}
					});

		}
	}

	/**
	 * Releases the matcher, drops the adapter and the session's message selection, cancels pending
	 * handler work and detaches every observer attached in onCreate before handing over to the
	 * base class.
	 */
	@Override
	protected void onDestroy() {
		Log.d(LOG_TAG, "onDestroy() - ImConversationScreen");

		// Free memory clean up
		if (mMatcher != null) {
			mMatcher.finish();
		}
		// Nulling the adapter is what onStart checks to decide which toolbar to show.
		mNewAdapter = null;
		mImSession.clearMsgSelection();
		// Cancels both the sync timeout and the pending scroll re-enable so that neither runs
		// against a destroyed screen.
		mHandler.removeCallbacksAndMessages(null);

		getMainActivity().getUIController().getImUICBase().getObservable()
				.detachObserver(this);
		getMainActivity().getUIController().getPresenceUICBase()
				.getObservable().detachObserver(this);
		Observables.get().network.detachObserver(this);
		getMainActivity().getUIController().getAccountsUICBase()
				.getObservable().detachObserver(this);
		getMainActivity().getUIController().getPhoneUICBase().getObservable()
				.detachObserver(this);

		if (Utils.isGoodDynamicsBuild()) {
			mSettingsUICtrl.detachObserver(this);
		}
		super.onDestroy();
	}

	/**
	 * Restores the draft, shows the keyboard, unlocks rotation, hides the navigation panel, marks
	 * the session read, replays queued compose messages when opened with "compose_message", and
	 * starts a history fetch when remote sync applies.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		setupVoiceInputButton(mScreen.getVoiceInput(), mScreen.getMessageText(),
				false);

		// A saved unsent draft goes back into the box with the caret at its end; with no draft,
		// both the session and the box are set to an empty string.
		if (mImSession != null) {
			EditText eBox = mScreen.getMessageText();
			if (eBox != null) {
				if (mImSession.getLastUnsentMessage() != null) {
					eBox.setText(mImSession.getLastUnsentMessage());
					eBox.setSelection(mScreen.getMessageText().getText()
							.length());
				} else {
					mImSession.setLastUnsentMessage("");
					eBox.setText("");
				}
				showSoftKeyboard(eBox);
			}
		}

		// Rotation follows the user only while this screen is visible; onStop locks the activity
		// back to portrait.
		getMainActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_USER);

		// Hide nav panel
		((NavigationScreen) getMainActivity().getScreenManager().getScreen(
				EScreenContainer.NavigationScreen)).hideNavigationScreen();

		// Adjust-resize shrinks the layout above the keyboard so that the compose box and the
		// latest messages stay visible.
		getMainActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// A missing adapter or a non-empty selection shows the selection toolbar; otherwise the
		// normal title toolbar shows.
		if (mNewAdapter == null || !mNewAdapter.getSelectedItems().isEmpty()) {
			mFakeToolbar.setVisibility(View.GONE);
			mSelectToolbar.setVisibility(View.VISIBLE);
		} else {
			mFakeToolbar.setVisibility(View.VISIBLE);
			mSelectToolbar.setVisibility(View.GONE);
		}

		// Opening the conversation counts as reading it, so the controller clears its unread
		// state.
		if (mImSession != null) {
			mImUICtrl.markImSessionAsRead(mImSession);
		}

		// The screen key's instance id list carries the launch parameters: for a compose launch,
		// element 0 is the "compose_message" marker and element 1 is the list of texts to send.
		List<Object> parameters = getScreenKey() != null ? getScreenKey()
				.getScreenInstanceId() : null;
		if (parameters != null && !parameters.isEmpty()) {
			Object parameter = parameters.get(0);
			if (parameter instanceof String
					&& TextUtils.equals("compose_message", (String) parameter)) {

				setupPageScreen(mImSession.getPresence(), false);
				updateImListData(false);
				updateFakeActionBarIcons();

				// Every queued text except the last is sent directly as a Local-type message. The
				// last one goes into the compose box and is sent by clicking the send button,
				// which takes the normal path with its checks. The list passed in is emptied.
				List<String> queuedMessages = (List<String>) parameters.get(1);
				if (!queuedMessages.isEmpty()) {
					String messageToSend = queuedMessages
							.get(queuedMessages.size() - 1);
					queuedMessages.remove(queuedMessages.size() - 1);

					// Example: with queued texts A, B and C, A and B are sent here and C is typed
					// into the box and sent by the button click.
					for (String message : queuedMessages) {
						sendMessage(message);
					}
					queuedMessages.clear();

					mScreen.getMessageText().setText(messageToSend);
					mSendButton.callOnClick();
				}

			}
		}

		// Each time the screen starts, the sync offset is reset to 0 before a fetch begins, so
		// paging starts again from the newest range.
		if (RemoteSyncUtil.remoteSyncEnabled(mImSession)) {
			mImSession.setOffset(0);
			fetchSyncedMsgsStart();
		}

		// MDM: Prevent copy from an IM session.
		if (MdmUtils.isCopyPasteRestricted()) {
			MdmUtils.blockCopyPasteOnEditText(mScreen.getMessageText());
		}
	}

	/**
	 * Saves the draft, closes the popup menu, clears the box and keyboard, restores portrait lock
	 * and the navigation panel, cancels handler work and dismisses every dialog this screen may
	 * have opened.
	 */
	@Override
	protected void onStop() {
		mImUICtrl.sendTypingNotification(false);

		// The draft is kept only while the box is enabled; a disabled box, for example in an
		// inactive group chat, does not overwrite the stored draft.
		if (mImSession != null && mScreen.getMessageText().isEnabled()) {
			mImSession.setLastUnsentMessage(mScreen.getMessageText().getText()
					.toString());
		}

		if (mPopupOptionsMenu != null) {
			mPopupOptionsMenu.dismiss();
			mPopupOptionsMenu.setOnMenuItemClickListener(null);
			mPopupOptionsMenu = null;
		}

		// Clearing happens after the draft is saved; the text watcher then sends a not-typing
		// notice because the box is empty.
		mScreen.getMessageText().setText("");
		hideSoftKeyboard();

		getMainActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// show nav panel
		((NavigationScreen) getMainActivity().getScreenManager().getScreen(
				EScreenContainer.NavigationScreen)).showNavigationScreen();

		super.onStop();
		// Pending handler work is dropped after the base class stops, which covers the sync
		// timeout and the scroll re-enable.
		mHandler.removeCallbacksAndMessages(null);

		getMainActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

		// Each dialog field may be null or already closed; dismissDialog is applied to all of
		// them, plus the options dialog held by the list listener.
		dismissDialog(mCannedMsgsDialog);
		dismissDialog(mBuddySelectDialog);
		dismissDialog(mGroupChatPickerDialog);
		dismissDialog(mMoreOptionsDialog);
		dismissDialog(mXmppNumberChooser);
		dismissDialog(mDeleteImsDialog);

		if (mImListListener != null) {
			Dialog d = mImListListener.getOptionsDialog();
			dismissDialog(d);
		}
	}

	/**
	 * On refresh, any pending voice-input result is appended to the box and the SMS counter is
	 * recomputed from the current text length, which falls back to 0 if reading the text throws.
	 */
	@Override
	protected void onRefresh() {
		super.onRefresh();
		processVoiceInput();

		// If reading the text throws, the length stays 0 and the counter shows the full 160 for
		// SMS.
		int initialLength = 0;
		try {
			initialLength = mScreen.getMessageText().getText().toString()
					.length();
		} catch (Exception e) {
			Log.w(LOG_TAG, "Failed to load initial text length");
		}
		setSMSCounters(initialLength);
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aOutState) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aSavedState) {
	}

	/**
	 * Back hides the keyboard, writes this session's type back to the IM controller and shows the
	 * session list in the details container; other keys go to the base class.
	 */
	@Override
	public boolean onKeyDown(int aKeyCode, KeyEvent aEvent) {
		boolean result = false;

		if (aKeyCode == KeyEvent.KEYCODE_BACK) {
			getMainActivity().forceHideKeyboard();
			mImUICtrl.setSessionType(mImSession.getSessionType());
			getMainActivity().getScreenManager().showScreen(
					EScreenContainer.DetailsScreen,
					EScreen.ImSessionScreen, false);

			result = true;
		} else {
			result = super.onKeyDown(aKeyCode, aEvent);
		}
		return result;
	}

	/**
	 * Decides which of the add-participant and call buttons appear in the fake toolbar, and sets
	 * the flags that onPrepareOptionsMenu reads.
	 */
	private void updateFakeActionBarIcons() {
		mShowAddMoreButtonInOverflow = false;
		mShowAddMoreButton = true;
		// Adding participants needs a domain with a group-chat server, an active room if this is
		// already a group chat, and a remote party that is not the user's own address.
		if (mImSession.getDomain() == null
				|| ImpsUtils.getGroupChatServer(mImSession.getDomain()) == null) {
			mShowAddMoreButton = false;
		} else if (mImSession.getMUCRoom() != null
				&& !mImSession.getMUCRoomActive()) {
			mShowAddMoreButton = false;
		} else if (mImSession.getRemoteAddress().equals(
				ImpsUtils.getAddressWithDomain(mImSession.getAccount()))) {
			mShowAddMoreButton = false;
		}

		// only allow call for SIP buddy or XMPP buddy with vCard phone list
		boolean isSipBuddy = mImSession.getAccountType() != EAccountType.Xmpp;
		// For XMPP sessions a call is possible only when the buddy's vCard lists at least one
		// phone number; a null phone list counts as zero.
		boolean containsXmppNumbers = false;
		if (!isSipBuddy) {
			Buddy buddy = mBuddyUICtrl.getBuddy(
					mImSession.getRemoteAddress(), mImSession.getAccountId());
			if (buddy != null && buddy instanceof XmppBuddy) {
				VCard vCard = ((XmppBuddy) buddy).getVCard();
				if (vCard != null) {
					containsXmppNumbers = (vCard.getPhoneList() == null ? 0
							: vCard.getPhoneList().size()) > 0;
				}
			}
		}
		// Any call also needs at least one active SIP account to place it.
		List<Account> sipAccounts = mAccountsUICtrl
				.getActiveAccounts(EAccountType.Sip);
		boolean atleastOneActiveSipAccount = sipAccounts != null
				&& !sipAccounts.isEmpty();

		// Example: an XMPP buddy whose vCard has two numbers, with one active SIP account, gives
		// true; the same buddy with no active SIP account gives false.
		boolean showCallButton = (atleastOneActiveSipAccount && (isSipBuddy || containsXmppNumbers));
		if (showCallButton) {
			mCallButton.setVisibility(View.VISIBLE);
			mShowCallButton = true;
		} else {
			mCallButton.setVisibility(View.GONE);
			mShowCallButton = false;
		}

		// Only one of the two buttons shows in the toolbar: when both qualify, call wins and
		// add-participant moves to the overflow menu.
		if (mShowAddMoreButton && mShowCallButton) {
			mShowAddMoreButtonInOverflow = true;
			mAddParticipantButton.setVisibility(View.GONE);
			mCallButton.setVisibility(View.VISIBLE);
		} else if (mShowAddMoreButton) {
			mAddParticipantButton.setVisibility(View.VISIBLE);
			mCallButton.setVisibility(View.GONE);
		} else if (mShowCallButton) {
			mAddParticipantButton.setVisibility(View.GONE);
			mCallButton.setVisibility(View.VISIBLE);
		} else {
			mAddParticipantButton.setVisibility(View.GONE);
			mCallButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The file picker is opened 300 ms later on a fresh main-thread handler rather than at once.
	 */
	public void shareFile() {
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				getAnyFileForTransfer();
			}
		}, 300);
	}

	/**
	 * Takes the voice recognizer's pending result (passing true) and appends it to the draft with
	 * a space, or replaces the draft if it is blank. An empty result leaves the box as it is.
	 */
	public void processVoiceInput() {
		String voiceInput = mImUICtrl.getVoiceInputResult(true);
		String currentText = String.valueOf(mScreen.getMessageText().getText());

		if (TextUtils.isEmpty(voiceInput)) {
			return;
		}

		if (currentText.trim().isEmpty()) {
			mScreen.getMessageText().setText(voiceInput);
		} else {
			mScreen.getMessageText().setText(currentText + " " + voiceInput);
		}
	}

	/**
	 * Maps appearance settings with view elements present in the screen. To
	 * hide, change color, text color or similar properties you must add the
	 * mapping here. Otherwise your change will have no appearance in the
	 * result. Note: Colors does not necessarily work for background images.
	 * Check colors in background images separately.
	 */
	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();

		// Specific coloring
		addColorViewMapping(R.id.im_message_screen_topElementLayout, null,
				ESetting.ColorNavBar);
	}

	/**
	 * Applies a presence change to the open one-to-one IM conversation only when it concerns this
	 * session's peer on this account and the peer is a known buddy or, with Genband enabled, a
	 * Genband friend.
	 */
	@Override
	public void onRemoteEndPresenceChanged(String aAccId, String aRemoteAddress,
			Presence.EPresenceStatus aStatus, String aPresenceNote) {

		// SMS sessions and sessions without a presence object ignore presence updates.
		if ((mImSession == null)
				|| (mImSession.getSessionType() != ImSession.ESessionType.eIM)) {
			return;
		}
		if (mImSession.getPresence() == null) {
			return;
		}

		Presence lImPresence = mImSession.getPresence();

		// isPresenceEqual filters out changes for other peers or accounts.
		if (!lImPresence.isPresenceEqual(aAccId, aRemoteAddress)) {
			return;
		}

		Buddy buddy = mBuddyUICtrl.getBuddy(aRemoteAddress, aAccId);

		boolean isGBFriend = false;

		// With Genband enabled, a peer counts as a friend when the Genband contact controller has
		// at least one contact for this address and account.
		if (mSettingsUICtrl.genbandEnabled()) {
			List<GenbandContactDataObject> friends = Controllers.get().genbandContact
					.getContactByAddress(aRemoteAddress, aAccId);
			isGBFriend = !friends.isEmpty();
		}

		// Unknown peers, neither buddy nor Genband friend, leave the header unchanged.
		if (buddy == null && !isGBFriend) {
			return;
		}

		lImPresence.setStatus(aStatus);
		lImPresence.setPresenceNote(aPresenceNote);
		setupPageScreen(lImPresence, false);
	}

	@Override
	public void onPresenceUpdate(Presence aPresence) {
	}

	@Override
	public void onBuddyRequestNumberChanged(int aNewRequestCounter,
			int aAllTimeRequestsCounter) {
	}

	/**
	 * Queued and failed messages both change a bubble's state, so the list is reloaded with the
	 * scroll position snapping to the bottom (aSavePosition false).
	 */
	@Override
	public void onMessageQueued(InstantMessage aMessage) {
		updateImListData(false);
	}

	@Override
	public void onMessageDeliveryFailed(InstantMessage aMessage) {
		updateImListData(false);
	}

	@Override
	public void onUserTyping(ImSession aImSession) {
		animateTyping(aImSession.isUserTyping());
	}

	/**
	 * Room activation can arrive off the main thread, so the compose box is cleared, re-enabled
	 * and the group header redrawn on the main thread.
	 */
	@Override
	public void onMUCRoomActivated(ImSession aImSession) {
		if (mImSession.getMUCRoom() != null) {
			Threading.executeOnMainThread(new Runnable() {
				@Override
				public void run() {
					EditText eBox = mScreen.getMessageText();
					eBox.setText("");
					eBox.setEnabled(true);
					displayGroupChatView();
				}
			});
		}
	}

	/**
	 * Reloads while keeping the reading position, hides the typing indicator, and for group chats
	 * refreshes the header and restores the compose box.
	 */
	@Override
	public void onMessageReceived(InstantMessage aMessage) {
		updateImListData(true);
		animateTyping(false);

		// In a group chat a non-empty box is saved as the draft. An empty box gets the stored
		// draft back, unless that draft starts with the parenthesised group-chat-closed text, in
		// which case the draft is cleared.
		if (mImSession.getMUCRoom() != null) {
			displayGroupChatView();
			EditText eBox = mScreen.getMessageText();
			if (eBox != null) {
				if (!eBox.getText().toString().equals("")) {
					mImSession.setLastUnsentMessage(eBox.getText().toString());
				} else {
					if (mImSession.getLastUnsentMessage() != null
							&& !mImSession
									.getLastUnsentMessage()
									.startsWith(
											"("
													+ LocalString
															.getStr(R.string.tGroupChatClosed)
													+ ")")) {
						eBox.setText(mImSession.getLastUnsentMessage());
					} else {
						mImSession.setLastUnsentMessage("");
						eBox.setText("");
					}
				}

				eBox.setEnabled(true);
			}
		}
	}

	/**
	 * A deleted session sends the user back to the session list; any other change reloads the
	 * messages in place.
	 */
	@Override
	public void onImSessionListChanged() {
		if (mImSession != null && mImSession.isSessionDeleted()) {
			this.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		} else {
			updateImListData(true);
		}
	}

	@Override
	public void onUnreadMessageNumberUpdated(int aNumberOfUnreadMessages) {
	}

	/**
	 * Called after synced history arrives; reloads while keeping the position and hides the
	 * loading row's text.
	 */
	@Override
	public void onMessagesAddedToSession() {
		updateImListData(true);
		mLoadingView.findViewById(R.id.im_message_screen_loading_list_item_tv)
				.setVisibility(View.GONE);
	}

	/**
	 * Any account change re-runs the send check without a toast; a disabled box also drops focus
	 * so that the keyboard does not stay attached to it.
	 */
	@Override
	public void onAccountChangedDeletedOrAdded() {
		boolean lbEnabled = checkSendingMessage(false);
		mScreen.getMessageText().setEnabled(lbEnabled);
		if (!lbEnabled) {
			mScreen.getMessageText().clearFocus();
		}
	}

	/**
	 * Only Genband builds show IM errors here, as a modal dialog with the error text and an OK
	 * button that just closes it; other builds ignore the callback.
	 */
	@Override
	public void onError(ImpsUtils.EImErrorType aImErrorType, BriaError aBriaError,
			Object aErrorObject) {
		boolean isGenband = mSettingsUICtrl.genbandEnabled();
		if (isGenband) {
			StatusMessage statMsg = new StatusMessage(aBriaError,
					EStatusMsgCategory.OTHER_CATEGORY);

			new AlertDialog.Builder(getMainActivity())
					.setTitle(
							getMainActivity().getResources().getString(
									R.string.tMessageErrorHeader))
					.setMessage(statMsg.Message)
					.setCancelable(false)
					.setNeutralButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).setIcon(R.drawable.icon).show();
		}

	}

	@Override
	public void onImUIShutdown() {

	}

	/**
	 * Hides the typing indicator when Back is pressed in the compose box; returning false lets the
	 * key continue to the normal back handling.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		Log.d(LOG_TAG, "ImConversation.onKey - keyCode: " + keyCode
				+ " event: " + event);

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				animateTyping(false);
			}
		}

		return false;
	}

	/**
	 * Builds the overflow menu from the current state: add-participant when it was moved out of
	 * the toolbar, canned messages when sending is possible, and contact info when details can be
	 * shown.
	 */
	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// detail the options menu
		if (mShowAddMoreButtonInOverflow) {
			menu.add(
					Menu.NONE,
					R.id.miImAddParticipant,
					Menu.NONE,
					R.string.tAddParticipant).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_NEVER);
		}

		// The send check runs without a toast here because the menu is rebuilt each time it opens.
		if (checkSendingMessage(false)) {
			menu.add(
					Menu.NONE,
					R.id.miCannedMessages,
					Menu.NONE,
					R.string.tCannedIMTitle).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_NEVER);
		}

		if (areContactDetailsAvailable()) {
			menu.add(
					Menu.NONE,
					R.id.miViewContactInfo,
					Menu.NONE,
					R.string.tShowContact).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_NEVER);
		}
		return true;
	}

	/**
	 * Handles overflow and options menu ids; unknown ids go to the base class and their result is
	 * returned.
	 */
	@Override
	protected boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		if (item.getItemId() == R.id.miImMoreOptions) {
			showMoreOptionsDialog();
		} else if (item.getItemId() == R.id.miImAddParticipant) {
			addParticipant();
		} else if (item.getItemId() == R.id.miViewContactInfo) {
			viewContact();
		} else if (item.getItemId() == R.id.miCannedMessages) {
			displayCannedIM();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Dispatches all clicks registered on this screen by view id: the toolbar buttons,
	 * options-dialog rows, the canned-message new-line row, participant panel toggles and the
	 * selection toolbar actions.
	 */
	public void onClick(View aView) {
		int lID = aView.getId();

		if (lID == R.id.im_message_screen_ibSendMessage) {
			sendMessage(null);
		} else if (lID == R.id.im_message_screen_ibBack) {
			onKeyDown(KeyEvent.KEYCODE_BACK, null);
		} else if (lID == R.id.im_message_screen_ibAddMore) {
			addParticipant();
		} else if (lID == R.id.im_msgscr_opt_layoutFileShare) {
			getAnyFileForTransfer();
		} else if (lID == R.id.canned_im_actions_llCannedIM_newLine) {
			// The canned dialog's new-line row keeps the text to insert in its text view's tag.
			String cannedMessage = mCannedMsgsDialog
					.findViewById(R.id.canned_im_actions_tvCannedIM_newLine)
					.getTag().toString();
			onCannedIMChosen(cannedMessage);
		} else if (lID == R.id.im_conversation_screen_overflow) {
			// The popup is filled by the activity's own onPrepareOptionsMenu and clicks go back to
			// the activity, which in turn reaches this screen's menu handlers.
			mPopupOptionsMenu = new PopupMenu(getMainActivity(), aView);
			getMainActivity().onPrepareOptionsMenu(mPopupOptionsMenu.getMenu());
			mPopupOptionsMenu.show();
			mPopupOptionsMenu.setOnMenuItemClickListener(getMainActivity());
		} else if (lID == R.id.im_msgscr_opt_layoutCannedMsg) {
			displayCannedIM();
			dismissDialog(mMoreOptionsDialog);
		} else if (lID == R.id.im_conversation_screen_call) {
			// Before calling, a provisioning build must be logged in and the primary account, if
			// any, must be Registered or RegisteredOutboundOnly; otherwise the click only logs a
			// warning.
			if (getMainActivity() != null
					&& getMainActivity().getUIController() != null) {
				IProvisioningUiCtrlActions provisioning = getMainActivity()
						.getUIController().getProvisioningUICBase()
						.getUICtrlEvents();

				if (mSettingsUICtrl
						.getBool(ESetting.FeatureProvisioning)
						&& provisioning.getLoginState() != EProvisioningLoginState.LoggedIn) {
					Log.w(LOG_TAG, "Trying to call when logged out");
					return;
				}
				if (mAccountsUICtrl != null) {
					if (mAccountsUICtrl.getPrimaryAccount() != null) {
						EAccountStatus accStatus = mAccountsUICtrl
								.getPrimaryAccount().getAccountStatus();
						if (accStatus != EAccountStatus.Registered
								&& accStatus != EAccountStatus.RegisteredOutboundOnly) {
							Log.w(LOG_TAG, "Trying to call with no registered accounts");
							return;
						}
					}
				}
			}

			// SIP sessions call the remote address directly; XMPP sessions call a number from the
			// buddy's vCard.
			if (mImSession.getAccountType() == EAccountType.Sip) {
				callSipNumber();
			} else {
				onCallXmppBuddyClicked();
			}
		} else if (lID == R.id.im_msgscr_opt_layoutContactInfo) {
			dismissDialog(mMoreOptionsDialog);
			viewContact();
		} else if (lID == R.id.im_message_screen_participant_panel_details_button
				|| lID == R.id.im_message_screen_expanded_participant_panel_hide_button) {
			toggleParticipantDetailsPanel();
		} else if (lID == R.id.im_message_screen_msel_back) {
			mSelectToolbar.setVisibility(View.GONE);
			mFakeToolbar.setVisibility(View.VISIBLE);
			clearMessageSelection();
		} else if (lID == R.id.im_message_screen_msel_del) {
			showDeleteMsgsDialog();
		} else if (lID == R.id.im_message_screen_msel_copy) {
			copySelectedMessages(true);
		} else if (lID == R.id.im_message_screen_msel_forward) {
			forwardSelectedMessages();
		}
	}

	/**
	 * Decides whether the add-participant picker can open and with which buddy list; each failed
	 * check picks the toast text shown instead.
	 */
	private void addParticipant() {
		Log.d(LOG_TAG, "Add extra participant");
		ArrayList<Buddy> buddyItems = null;
		boolean showSelector = true;
		int messageTextId = R.string.tNoBuddiesToastAccountsSMS;

		// For IM, the usable accounts are all active XMPP accounts plus active SIP accounts that
		// have IM presence on.
		if (mImUICtrl.getSessionType() == ImSession.ESessionType.eIM) {
			int activeAccounts = mAccountsUICtrl.getActiveAccounts(
					EAccountType.Xmpp).size();
			for (Account sipAcc : mAccountsUICtrl
					.getActiveAccounts(EAccountType.Sip)) {
				if (sipAcc.getBool(IsIMPresence)) {
					activeAccounts++;
				}
			}

			if (activeAccounts > 0) {
				boolean isGenband = mSettingsUICtrl.genbandEnabled();
				if (isGenband) {
					int genFriendsCount = mGenbandUiCtrl
							.getFriendsIgnoreSearchList().size();
					if (genFriendsCount == 0) {
						showSelector = false;
						messageTextId = R.string.tNoBuddiesToast;
					}
				} else {
					buddyItems = Controllers.get().buddy
							.getListOfAllBuddies();

					// Walks the list backwards so that remove(i) does not shift entries that have
					// not been visited yet. It drops the peer, the user's own address, buddies
					// from a different domain (compared after removePortFromDomain on both sides),
					// current participants and addresses without an '@'.
					for (int i = buddyItems.size() - 1; i > -1; i--) {
						Buddy buddy = buddyItems.get(i);

						if (buddy.getImAddress().equals(
								mImSession.getRemoteAddress())
								|| buddy.getImAddress().equals(
										ImpsUtils.getAddressWithDomain(mImSession
												.getAccount()))) {
							// picker list should NOT contain:
							// the other party of the P2P conversation
							// the default logged in user
							buddyItems.remove(i);
						} else {
							int atSignIndex = buddy.getImAddress().indexOf('@');
							if (atSignIndex > -1) {
								// We only accept buddies from the same domain as GC
								String domain1 = ImpsUtils
										.removePortFromDomain(mImSession.getDomain());
								String domain2 = ImpsUtils
										.removePortFromDomain(buddy
												.getImAddress().substring(
														atSignIndex + 1));
								if (!domain1.equals(domain2)) {
									Log.d(LOG_TAG,
											"NOT SAME DOMAIN. Ignore.");
									buddyItems.remove(i);
								} else if (mImSession.isInParticipants(buddy
										.getImAddress())) {
									// we have already the buddy in the group chat
									// session
									Log.d(LOG_TAG,
											"Already in participants. Ignore.");
									buddyItems.remove(i);
								}
							} else {
								buddyItems.remove(i);
							}
						}
					}

					if (buddyItems.size() == 0) {
						showSelector = false;
						messageTextId = R.string.tNoBuddiesToast;
					}
				}
			} else {
				messageTextId = R.string.tNoBuddiesToastAccountsIM;
				showSelector = false;
			}
		} else {
			// For SMS sessions the picker needs the SMS feature and at least one active SIP
			// account with SMS on; opening it also reports a compose-SMS analytics event.
			boolean smsFeatureEnabled = mSettingsUICtrl.getBool(Sms);
			boolean smsAccountsActive = false;
			for (Account tAccount : mAccountsUICtrl
					.getActiveAccounts(EAccountType.Sip)) {
				smsAccountsActive |= tAccount.getBool(IsSMS);
			}

			if (smsFeatureEnabled && smsAccountsActive) {
				showSelector = true;
				sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_ComposeSMS);
			} else {
				showSelector = false;
				messageTextId = R.string.tNoBuddiesToastAccountsSMS;
			}
		}
		// A session counts as full once it has MAX_GROUP_CHAT_PARTICIPANTS - 1 = 9 or more other
		// participants, which with the local user makes 10. Clearing showSelector forces the toast
		// branch below, and its message is the limit notice.
		if (mImSession != null
				&& mImSession.getNumParticipants() > MAX_GROUP_CHAT_PARTICIPANTS - 1) {
			showSelector = false;
			messageTextId = R.string.tMaxGCParticipantsReached;
		}
		// The picker opens whenever showSelector is still set; buddyItems is only built on the
		// non-Genband IM path, and the Genband and SMS pickers list their own entries. In every
		// other case a toast shows messageTextId.
		if (showSelector) {
			activateBuddySelectorForGroupChat(buddyItems);
		} else {
			CustomToast.makeCustText(getMainActivity(), messageTextId,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Calls an XMPP buddy through its vCard numbers: no numbers gives a toast, one number is
	 * dialled directly, and several open a chooser. A peer that is not an XMPP buddy produces a
	 * generic error status message.
	 */
	private void onCallXmppBuddyClicked() {
		List<PhoneNumberType> vCardNumbers = null;

		Buddy buddy = mBuddyUICtrl.getBuddy(
				mImSession.getRemoteAddress(), mImSession.getAccountId());
		if (buddy != null && buddy instanceof XmppBuddy) {
			VCard vCard = ((XmppBuddy) buddy).getVCard();
			if (vCard != null) {
				vCardNumbers = vCard.getPhoneList();
			}

			if (vCardNumbers == null || vCardNumbers.isEmpty()) {
				CustomToast.makeCustText(getMainActivity(),
						R.string.tVCardEmptyMessage, Toast.LENGTH_LONG).show();
			} else if (vCardNumbers.size() == 1) {
				callXmppNumber(vCardNumbers.get(0), buddy);
			} else {
				showXmppNumberChooser(vCardNumbers, buddy);
			}
		} else {
			// The error is raised as generic type with code 40 and the no-active-account text, and
			// goes to the alerts controller rather than a toast.
			BriaError error = new BriaError(BriaError.EErrorType.EERROR_GENERIC,
					40,
					getMainActivity().getString(R.string.tNoActiveAccount));
			mAlertsUiCtrl
					.sendNewMsg(new StatusMessage(error,
							EStatusMsgCategory.OTHER_CATEGORY));
		}
	}

	/**
	 * Places the call with the primary account's nickname. The display name comes from the buddy,
	 * or from the title when the session has a contact. A failed call reports the phone
	 * controller's last error.
	 */
	private void callXmppNumber(PhoneNumberType aNumberWrapper,
			Buddy aXmppBuddy) {
		String displayName = "";
		String numberToCall = aNumberWrapper.number;

		if (aXmppBuddy != null) {
			displayName = aXmppBuddy.getDisplayName();
		} else if (mImSession.getContactId() > -1
				&& !TextUtils.isEmpty(mTitleView.getText())) {
			displayName = mTitleView.getText().toString();
		}

		String nickname = mAccountsUICtrl.getPrimaryAccount().getStr(
				EAccSetting.Nickname);

		if (!mPhoneUICtrl.call(numberToCall, nickname, displayName)) {
			BriaError error = mPhoneUICtrl.getLastError();
			mAlertsUiCtrl
					.sendNewMsg(new StatusMessage(error,
							EStatusMsgCategory.OTHER_CATEGORY));
		}
	}

	/**
	 * Calls the session's remote address on the session's account. The display name is taken from
	 * the buddy, then the title for sessions with a contact, then the first Genband contact for
	 * that address.
	 */
	private void callSipNumber() {
		String contactAddress = "";
		String contactDisplayName = null;

		if (mImSession.getRemoteAddress() != null) {
			contactAddress = mImSession.getRemoteAddress();
		}

		Buddy buddy = mBuddyUICtrl.getBuddy(contactAddress,
				mImSession.getAccountId());
		if (buddy != null) {
			contactDisplayName = buddy.getDisplayName();
		} else if (mImSession.getContactId() > -1
				&& !TextUtils.isEmpty(mTitleView.getText())) {
			contactDisplayName = mTitleView.getText().toString();
		} else if (mSettingsUICtrl.genbandEnabled()) {
			List<GenbandContactDataObject> genContacts = mGenbandUiCtrl
					.getContactByAddress(contactAddress,
							mImSession.getAccountId());

			if (!genContacts.isEmpty()) {
				GenbandContactDataObject contact = genContacts.get(0);
				contactDisplayName = contact.getDisplayName();
			} else {
				Log.w("There is no Genband friend with address '"
						+ contactAddress + "'");
			}
		}

		if (!mPhoneUICtrl.call(contactAddress, mImSession.getAccountId(),
				contactDisplayName)) {
			BriaError error = mPhoneUICtrl.getLastError();
			mAlertsUiCtrl
					.sendNewMsg(new StatusMessage(error,
							EStatusMsgCategory.OTHER_CATEGORY));
		}
	}

	/**
	 * Opens contact details: the vCard screen for XMPP buddies, or the contact details screen for
	 * SIP sessions after the contact is resolved through Genband, the buddy link, or the SMS
	 * session's contact id.
	 */
	private void viewContact() {
		if (mImSession.getAccountType() == EAccountType.Xmpp) {
			XmppBuddy lBuddy = (XmppBuddy) mBuddyUICtrl.getBuddy(
					mImSession.getRemoteAddress(), mImSession.getAccountId());
			if (lBuddy != null) {
				mBuddyUICtrl.setBuddyForDisplay(lBuddy);

				getMainActivity().getScreenManager().showScreen(
						EScreenContainer.DetailsScreen, EScreen.ImVCardScreen);
			}
		} else {
			ContactFullInfo contact = null;

			boolean genbandEnabled = mSettingsUICtrl.genbandEnabled();

			// With Genband, a missing contact id is looked up by the session's user number; a hit
			// shows the local or PAB contact, and a miss falls back to the first Genband friend
			// for the address.
			if (genbandEnabled) {
				int cid = mImSession.getContactId();
				if (cid < 0) {
					cid = mContactsUICtrl
							.getContactIdByNumber(mImSession.getUser());
				}

				if (cid > -1) { // pab contacts or local contacts
					contact = mContactsUICtrl.getFullContactData(cid);
				} else { // genband friends contacts
					List<GenbandContactDataObject> listGenbandContact = mGenbandUiCtrl
							.getContactByAddress(
									mImSession.getRemoteAddress(),
									mImSession.getAccountId());

					if (listGenbandContact != null
							&& !listGenbandContact.isEmpty()) {
						GenbandContactDataObject genbandContact = listGenbandContact
								.get(0);

						contact = GenbandContactDataConversion
								.getFriendsContactFullInfo(genbandContact);
					}
				}
			} else if (mImSession.getSessionType() == ImSession.ESessionType.eIM) {
				// SIP IM sessions resolve the contact through the buddy's contact id, which must
				// be positive.
				SipBuddy lBuddy = (SipBuddy) mBuddyUICtrl.getBuddy(
						mImSession.getRemoteAddress(),
						mImSession.getAccountId());

				if (lBuddy.getContactId() > 0) {
					contact = mContactsUICtrl.getFullContactData(lBuddy
							.getContactId());
				}
			} else if (mImSession.getSessionType() == ImSession.ESessionType.eSMS) {
				contact = mContactsUICtrl.getFullContactData(mImSession
						.getContactId());
			}

			if (contact != null) {
				mContactsUICtrl.setContactForScreens(contact);

				ScreenStateStorage.ScreenKey sKey = new ScreenStateStorage.ScreenKey(
						EScreen.ViewContacts.getScreenID(),
						genbandEnabled ? ContactDetailsScreen.ContactViewScreenType.Genband
								: ContactDetailsScreen.ContactViewScreenType.Regular);
				getMainActivity().getScreenManager().showScreen(
						EScreenContainer.DetailsScreen, sKey);

			} else {
				Log.e(LOG_TAG, "Contact is NULL!!");
			}
		}
	}

	/**
	 * Opens the canned-message picker. In a group chat it opens only when the room is active;
	 * one-to-one and null sessions always qualify.
	 */
	private void displayCannedIM() {
		if (mImSession == null || mImSession.getMUCRoom() == null
				|| mImSession.getMUCRoomActive()) {

			// Old API levels up to Gingerbread MR1 get a dedicated dialog style.
			if (Utils.getApiLevel() <= Build.VERSION_CODES.GINGERBREAD_MR1) {
				mCannedMsgsDialog = new Dialog(getMainActivity(),
						R.style.CustomDialog_v10);
			} else {
				mCannedMsgsDialog = new Dialog(getMainActivity());
			}

			mCannedMsgsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mCannedMsgsDialog.setContentView(R.layout.canned_im_actions);

			mCannedMsgsDialog.findViewById(
					R.id.canned_im_actions_llCannedIM_newLine)
					.setOnClickListener(this);

			LinearLayout cannedMessagesContainer = (LinearLayout) mCannedMsgsDialog
					.findViewById(R.id.canned_im_actions_lvMessages);
			mCannedAdapter = new ImCannedMessageListAdapter(getMainActivity(),
					cannedMessagesContainer, this);
			fillCannedIM();

			ViewGroup layout = (ViewGroup) mCannedMsgsDialog
					.findViewById(android.R.id.content);
			ArrayList<ColoringData> mapping = new ArrayList<ColoringData>();
			mapping.add(new ColoringData(R.id.canned_im_actions_llCannedIM_newLine,
					null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
			ColoringHelper.colorViews(layout, mapping);

			mDialogUICtrl.show(mCannedMsgsDialog);
		}
	}

	/**
	 * Loads up to ten canned texts from string resources named tCannedIM1 to tCannedIM10, skipping
	 * any that are empty.
	 */
	private void fillCannedIM() {
		ArrayList<CannedIM> cannedMessages = new ArrayList<CannedIM>();
		String resourceID = "tCannedIM";
		for (int i = 1; i < 11; i++) {
			CannedIM msg = new CannedIM();

			String message = Utils.getResourceString(resourceID + i);
			if (!TextUtils.isEmpty(message)) {
				// A single ellipsis character becomes three ASCII dots, so the inserted text does
				// not contain the Unicode ellipsis.
				if (message.contains("\u2026")) {
					message = message.replace("\u2026", "...");
				}

				msg.setMessage(message);
				cannedMessages.add(msg);
			}
		}

		mCannedAdapter.assignData(cannedMessages);
	}

	/**
	 * Sync-complete callback: reloads while keeping the position and ends the fetch, which also
	 * cancels the 5 second timeout.
	 */
	public void onImSyncLoadingComplete() {
		if (RemoteSyncUtil.remoteSyncEnabled(mImSession)) {
			updateImListData(true);
			fetchSyncedMsgsEnd();
		}
	}

	/**
	 * Reloads the messages and, when the user has scrolled up, puts the first fully visible item
	 * back on top after the provider's jump to the bottom. Scroll handling is paused for 500 ms
	 * and the selection toolbar is re-synced.
	 */
	private void updateImListData(boolean aSavePosition) {
		mIgnoreScroll = true;
		mHandler.removeCallbacks(mRunnableSetImLstAlwaysScroll);

		if (mLayoutManager != null && mDataProvider != null) {
			int firstCompletelyVisibleItemPosition = mLayoutManager
					.findFirstCompletelyVisibleItemPosition();
			// Example: 50 items with the last visible at 47 gives 48 > 47, so the position is
			// restored; with the last visible at 48 the test fails and the list stays at the
			// bottom.
			boolean scrollMessageList = mLayoutManager.getItemCount() - 2 > mLayoutManager
					.findLastVisibleItemPosition();
			boolean shouldScrollMessagesToPosition = aSavePosition
					&& scrollMessageList;

			mDataProvider.updateMessages();
			if (shouldScrollMessagesToPosition) {
				mLayoutManager.scrollToPosition(firstCompletelyVisibleItemPosition);
			}
		}

		// Scroll handling resumes only after the reload and any restore have settled.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mIgnoreScroll = false;
			}
		}, 500);

		refreshMultipleSelection();
	}

	/**
	 * Rebuilds the adapter selection from the session's per-message selected flags, matching by
	 * message id, because a reload can shift positions; if nothing stays selected, the screen
	 * leaves selection mode.
	 */
	private void refreshMultipleSelection() {
		// update multiple selection
		if (mSelectToolbar.getVisibility() == View.VISIBLE) {
			mNewAdapter.clearSelections();

			Set<Long> realSelection = new HashSet<Long>();
			Iterator<InstantMessage> imIterator = mImSession
					.getInstantMessageIterator();
			while (imIterator.hasNext()) {
				InstantMessage im = imIterator.next();
				if (mImSession.isSelected(im)) {
					realSelection.add(im.getId());
				}
			}

			// toggleSelection also writes the flag back to the session by position, so the
			// session's flags follow the new positions after this pass.
			for (int i = 0; i < mNewAdapter.getItemCount(); i++) {
				ImListItemData item = mNewAdapter
						.getDataProvider().getItemAt(i);
				if (realSelection.contains(item.id)) {
					toggleSelection(i);
				}
			}

			if (mNewAdapter.getSelectedItemCount() <= 0) {
				mSelectToolbar.setVisibility(View.GONE);
				mFakeToolbar.setVisibility(View.VISIBLE);

				clearMessageSelection();
			}
		}
	}

	/**
	 * Scrolling to the top loads older synced history, but only when no fetch is running and
	 * remote sync applies.
	 */
	private void onListReachedTop() {
		if (!mImSyncLoading && RemoteSyncUtil.remoteSyncEnabled(mImSession)) {
			fetchSyncedMsgsStart();
		}
	}

	private void onListReachedBottom() {
	}

	/**
	 * Marks a fetch as running, shows the loading row and the refresh spinner, arms the 5 second
	 * timeout, then asks the remote sync controller for the next range for this session.
	 */
	private void fetchSyncedMsgsStart() {
		mImSyncLoading = true;
		mLoadingView.findViewById(R.id.im_message_screen_loading_list_item_tv).setVisibility(View.VISIBLE);
		mSwipeRefresh.post(new Runnable() {
			@Override
			public void run() {
				mSwipeRefresh.setRefreshing(true);
			}
		});
		mHandler.postDelayed(mRunnableImSyncLoadComplete, 5000);
		Controllers.get().remoteSync.fetchRangeRevision(mImSession);
	}

	/**
	 * Ends a fetch: cancels the timeout, hides the spinner and loading row, and allows new fetches
	 * again.
	 */
	private void fetchSyncedMsgsEnd() {
		mHandler.removeCallbacks(mRunnableImSyncLoadComplete);
		mSwipeRefresh.setRefreshing(false);
		mLoadingView.findViewById(R.id.im_message_screen_loading_list_item_tv).setVisibility(View.GONE);
		mImSyncLoading = false;
	}

	/**
	 * Puts the canned text in place of the selected range of the compose box, moves the caret
	 * after it, closes the canned dialog and shows the keyboard.
	 */
	public void onCannedIMChosen(final String aMessage) {
		String typedMsg = mScreen.getMessageText().getText().toString();
		int selStart = mScreen.getMessageText().getSelectionStart();
		int selEnd = mScreen.getMessageText().getSelectionEnd();
		// Example: with "Hello world" and the caret at 6, inserting "OK " gives "Hello OK world"
		// and a caret at 6 + 3 = 9.
		typedMsg = typedMsg.substring(0, selStart) + aMessage
				+ typedMsg.substring(selEnd);
		mScreen.getMessageText().setText(typedMsg);

		int totalLength = selStart + aMessage.length();

		// A caret past 1000 is capped and a toast warns; the later min with the real text length
		// keeps setSelection within the text.
		if (totalLength > MAX_MESSAGE_LENGTH) {
			totalLength = 1000;
			CustomToast.makeCustText(getMainActivity(), R.string.tMaxMeassage,
					Toast.LENGTH_LONG).show();
		}

		totalLength = Math.min(totalLength, mScreen.getMessageText().getText()
				.length());
		mScreen.getMessageText().setSelection(totalLength);
		dismissDialog(mCannedMsgsDialog);
		showSoftKeyboard(mScreen.getMessageText());
	}

	public void onScroll(AbsListView aView, int aFirstVisibleItem, int aVisibleItemCount, int aTotalItemCount) {
	}

	/**
	 * Acts only when the legacy list comes to rest with its adapter set and not empty; direction
	 * -1 is a test for the top, 1 for the bottom.
	 */
	public void onScrollStateChanged(AbsListView aView, int aScrollState) {
		if (aScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if (mAdapter != null && mAdapter.getCount() != 0) {
				if (!ViewCompat.canScrollVertically(mListView, -1)) {
					onListReachedTop();
				} else if (!ViewCompat.canScrollVertically(mListView, 1)) {
					onListReachedBottom();
				}
			}
		}
	}

	/**
	 * Refreshes the RCS features when that flag is set, re-runs the send check when the changed
	 * account's Nickname setting equals the session's account id, and always refreshes the toolbar
	 * buttons.
	 */
	@Override
	public void onAccountStatusChanged(Account aAccount) {
		if (mFeatureRcs) {
			showHideRcsFeatures();
		}

		if (TextUtils.equals(mImSession.getAccountId(),
				aAccount.getStr(Nickname))) {
			boolean sendingEnabled = checkSendingMessage(false);
			mScreen.getMessageText().setEnabled(sendingEnabled);
			if (!sendingEnabled) {
				mScreen.getMessageText().clearFocus();
			}
		}

		updateFakeActionBarIcons();
	}

	/**
	 * Starts the typing animation only if it is not already running and shows its image; otherwise
	 * stops it and hides the image.
	 */
	private void animateTyping(boolean aAnimationShow) {
		int liVisibility = View.GONE;

		if (aAnimationShow) {
			// Animation
			if (!mAnimationDrawable.isRunning()) {
				mAnimationDrawable.start();
			}

			// Visibility on
			liVisibility = View.VISIBLE;
		} else {
			// Animation
			mAnimationDrawable.stop();

			// Visibility off
			liVisibility = View.GONE;
		}

		mScreen.getTypingImage().setVisibility(liVisibility);
	}

	/**
	 * Fills the header from a presence: the SMS icon, or a status icon and note for IM; the title
	 * for one-to-one chats; then enables or disables the compose box. A null presence changes
	 * nothing.
	 */
	private void setupPageScreen(Presence presence, boolean showNotice) {
		if (presence != null) {
			Drawable presenceIcon = null;
			// For SMS the icon depends on a boolean resource; when it is false, no icon is shown.
			if (mImSession.getSessionType() == ImSession.ESessionType.eSMS) {
				presenceIcon = getMainActivity().getResources().getDrawable(
						R.drawable.im_sms_icon);

				if (!getMainActivity().getResources().getBoolean(
						R.bool.showPresenceDrawableOnSmsConversationScreen)) {
					presenceIcon = null;
				}

			} else {
				if (GenbandUIUtil.showPresenceStatus(presence)) {
					presenceIcon = getMainActivity().getResources().getDrawable(
							presence.getStatus().getIconResourceId());
				}

				if (!TextUtils.isEmpty(presence.getPresenceNote())) {
					mSubtitleView.setText(presence.getPresenceNote());
					mSubtitleView.setVisibility(View.VISIBLE);
				}
			}

			// Group chats never show the presence icon here, and a missing icon hides the subtitle
			// too.
			if (presenceIcon != null && mImSession.getMUCRoom() == null) {
				mPresenceIcon.setVisibility(View.VISIBLE);
			} else {
				mPresenceIcon.setVisibility(View.GONE);
				mSubtitleView.setVisibility(View.GONE);
			}
			mPresenceIcon.setImageDrawable(presenceIcon);
			if (mImSession.getMUCRoom() == null) {
				String contactName = mImSession.getNickname();
				if (mImSession.getContactId() < 0
						&& mImSession.getAccount().getType() == EAccountType.Sip) {
					contactName = mPhoneUICtrl.getFormattedNumber(
							contactName, false);
				}
				mTitleView.setText(contactName);
				mParticipantsPanelContainer.setVisibility(View.GONE);
			} else {
				displayGroupChatView();
			}

			// showNotice is true only on first setup, so presence changes later on re-check
			// without a toast.
			boolean lbEnabled = checkSendingMessage(showNotice);
			mScreen.getMessageText().setEnabled(lbEnabled);
			if (!lbEnabled) {
				mScreen.getMessageText().clearFocus();
			}
		}
	}

	/**
	 * Removes any length filter, then caps SMS input at one 160-character message when the
	 * session's account does not split long SMS.
	 */
	@SuppressWarnings("deprecation")
	private void setMessageLimit() {
		mScreen.getMessageText().setFilters(new InputFilter[] {});

		if (mImSession != null
				&& mImSession.getSessionType() == ImSession.ESessionType.eSMS) {
			Account account = mAccountsUICtrl.getAccount(mImSession
					.getAccountId());
			if (account != null && !account.getBool(SplitSMS)) {
				InputFilter[] filterArray = new InputFilter[1];
				filterArray[0] = new InputFilter.LengthFilter(160);
				mScreen.getMessageText().setFilters(filterArray);
			}
		}
	}

	/**
	 * Returns whether this session can send now. Checks, in order: the account exists and is
	 * enabled, is registered, and has IM presence (for IM) or SMS (otherwise) turned on. With
	 * showNotice, the first failure's reason is shown as a toast.
	 */
	private boolean checkSendingMessage(boolean showNotice) {
		boolean result = false;

		if (mImSession == null) {
			result = false;
		} else {
			int messageId = 0;

			Account account = mAccountsUICtrl.getAccount(mImSession
					.getAccountId());

			boolean isIm = mImSession.getSessionType() == ImSession.ESessionType.eIM;

			// Example: an enabled IM account that is not registered gives
			// tNoBuddiesToastAccountsIM; the same case for SMS gives tSMSandIMDisabled.
			if (account == null || !account.isEnabled()) {
				messageId = R.string.tNoAccountActive;
			} else if (!account.isRegistered()) {
				if (isIm) {
					messageId = R.string.tNoBuddiesToastAccountsIM;
				} else {
					messageId = R.string.tSMSandIMDisabled;
				}
			} else if ((isIm && !account.getBool(IsIMPresence))
					|| (!isIm && !account.getBool(IsSMS))) {
				messageId = R.string.tSMSandIMDisabled;
			} else {
				result = true;
			}

			if (showNotice && messageId != 0) {
				CustomToast.makeCustText(getMainActivity(), messageId,
						Toast.LENGTH_SHORT).show();
			}
		}

		return result;
	}

	/**
	 * Before the room exists on the server, the invitee is only queued on the session for creation
	 * time; afterwards a group-chat invite goes out now and its result is returned.
	 */
	private boolean sendInvite(final String aRemoteAddress) {
		boolean result = true;

		// existing group chat, send an extra invite message
		if (!mImSession.getMUCRoomCreatedOnServer()) {
			mImSession.addRemoveInviteesBeforeCreation(aRemoteAddress, true);
		} else {
			result = mImUICtrl.sendGcInvite(mImSession, aRemoteAddress);
		}

		return result;
	}

	private boolean createMUCRoom(ImSession aSession) {
		return mImUICtrl.createMUCRoom(aSession);
	}

	/**
	 * Sends either a given text as a Local-type message, or the compose box text. Typed text may
	 * instead create the group-chat room, in which case the text is held as the room's pending
	 * message. Returns true when something was handed on or the room was created.
	 */
	private boolean sendMessage(String aLocalMsg) {
		boolean result = false;

		// Local messages skip every account check and get the current time in milliseconds as
		// their external id; these carry notices such as added participants and queued compose
		// texts.
		if (aLocalMsg != null) {
			InstantMessage msg = new InstantMessage(mImSession,
					EInstantMessageType.Local, aLocalMsg);
			msg.setExternalId(System.currentTimeMillis() + "");

			mImUICtrl.sendMessage(msg);
			result = true;
		} else {
			// An inactive room is rebuilt: all fully qualified participants are queued as invitees
			// again and the room is marked as not created, so that the branch below creates it
			// anew. With no participants, nothing is sent and false is returned.
			if (mImSession.getMUCRoom() != null
					&& !mImSession.getMUCRoomActive()) {
				Set<String> allParticipants = mImSession
						.getFullyQualifiedParticipants();

				if (allParticipants == null || allParticipants.size() < 1) {
					return result;
				} else {
					for (String party : allParticipants) {
						if (!TextUtils.isEmpty(party)) {
							mImSession
									.addRemoveInviteesBeforeCreation(party, true);
						}
					}

				}

				mImSession.setMUCRoomCreatedOnServer(false);
			}

			// The room is created only for non-blank text; that text becomes the room's pending
			// message and the box and draft are cleared.
			if (!mImSession.getMUCRoomCreatedOnServer()) {
				String trimmedMessage = mScreen.getMessageText().getText().toString()
						.trim();
				if (!TextUtils.isEmpty(trimmedMessage)) {
					mImSession.setPendingMUCMsg(null);
					mImSession.setMUCRoomCreatedOnServer(true);
					createMUCRoom(mImSession);
					mImSession.setPendingMUCMsg(mScreen.getMessageText()
							.getText().toString());
					mScreen.getMessageText().setText("");
					mImSession.setLastUnsentMessage("");
					result = true;
				}
			} else {
				// Normal send path: the send check toasts its reason on failure, and the optional
				// emoticon injection runs before the message is built.
				result = false;
				boolean lbEnabled = checkSendingMessage(true);
				if (lbEnabled) {
					String message = String.valueOf(mScreen.getMessageText()
							.getText());
					if (message.length() > 0) {
						if (Controllers.get().settings
								.getBool(FeatureInsertUnicodeEmoticons)) {
							message = EmoticonUtils.injectEmoticons(message);
						}

						InstantMessage im = new InstantMessage(mImSession,
								EInstantMessageType.Outgoing, message);
						boolean isSent = mImUICtrl.sendMessage(im);

						// The box and draft are cleared only when the controller accepts the
						// message, yet any non-empty text gives true.
						if (isSent) {
							mScreen.getMessageText().setText("");
							mImSession.setLastUnsentMessage("");
						}
						result = true;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Shows the characters left in the current SMS segment, followed by the segment count once the
	 * text needs more than one. A negative length means the length is read from the box.
	 */
	private void setSMSCounters(int aMessageLen) {
		if (mImSession.getSessionType() == ImSession.ESessionType.eSMS) {
			final int SINGLE_SMS_LENGTH = 160;
			int length = aMessageLen;
			if (length < 0) {
				length = mScreen.getMessageText().getText().length();
			}

			// Examples: length 0 gives (−1)/160 + 1 = 1 segment and "160"; length 160 gives 1
			// segment and "0"; length 161 gives 2 segments, 1 used in the second, and "159 / 2".
			int smsCntr = (length - 1) / SINGLE_SMS_LENGTH + 1;
			int slc = length - (smsCntr - 1) * SINGLE_SMS_LENGTH;
			slc = SINGLE_SMS_LENGTH - slc;

			String info = "" + slc;
			if (smsCntr > 1) {
				info += " / " + smsCntr;
			}
			mScreen.getCounter().setText(info);
		}
	}

	/**
	 * SMS sessions use the older single-pick dialog with the given list; IM sessions open the
	 * multi-picker bound to this session, which adds every chosen buddy.
	 */
	private void activateBuddySelectorForGroupChat(final ArrayList<Buddy> aItems) {
		if (mImSession.getSessionType() == ImSession.ESessionType.eSMS) {
			displayOldPickerDialog(aItems);
		} else {
			mGroupChatPickerDialog = BuddyMultiPickerDialog.create(
					getMainActivity(), true, mImSession);
			mGroupChatPickerDialog
					.setInteractionListener(new BuddyMultiPickerDialog.Listener() {

						public void onNavigationButtonPressed(View v) {
							dismissDialog(mGroupChatPickerDialog);
						}

						@Override
						public void onSelected(List<Buddy> buddies) {
							for (Buddy buddy : buddies) {
								addBuddyToGroupChat(buddy);
							}

							dismissDialog(mGroupChatPickerDialog);
						}
					});

			mGroupChatPickerDialog.show();
		}
	}

	/**
	 * Adds one buddy. A one-to-one chat becomes a new group session; an existing group chat gains
	 * the buddy as a participant and an invite. Returns true only when no account can be found for
	 * a new group; otherwise false.
	 */
	private boolean addBuddyToGroupChat(Buddy aSelectedBuddy) {
		Presence presence = aSelectedBuddy.getPresence();
		Account account = mAccountsUICtrl
				.getAccount(presence.getAccountId());
		if (account == null) {
			account = mAccountsUICtrl.getPrimaryAccount();
		}

		if (mImSession.getMUCRoom() == null) {
			Log.d(LOG_TAG,
					"Initiate a group chat for: "
							+ mImSession.getRemoteAddress() + "; "
							+ presence.getAddress());

			if (account == null) {
				if (getMainActivity() != null) {
					CustomToast.makeCustText(getMainActivity(),
							R.string.tNoAccountActive, Toast.LENGTH_LONG)
							.show();
				}
				return true;
			}

			// The original one-to-one session is deleted if it never got a message, so that an
			// empty thread is not left behind.
			if (mImSession.getNumberOfTotalMessages() < 1) {
				Log.d(LOG_TAG,
						"The original IM session doesn't have message. Delete it");
				mImUICtrl.deleteImSession(mImSession);
			}

			// The new session is created on the buddy's account, or the primary one, with the old
			// peer and the new buddy as its two addresses, and both are added as participants.
			final ImSession lNewIMSession = addNewSessionForGroupChat(
					account.getStr(Nickname),
					mImSession.getRemoteAddress(),
					presence.getAddress());

			lNewIMSession.setMUCRoomCreatedOnServer(false);
			lNewIMSession.setPresence(presence);
			lNewIMSession.addRemoveParticipant(
					mImSession.getRemoteAddress(), null, true, false, false);
			lNewIMSession.addRemoveParticipant(
					presence.getAddress(), null, true, false, false);
			lNewIMSession.setMUCRoomActive(true);
			if (presence.getAccountType() == EAccountType.Sip) {
				SipBuddy lBuddy = (SipBuddy) mBuddyUICtrl.getBuddy(
						presence.getAddress(), presence.getAccountId());
				if (lBuddy != null) {
					lNewIMSession.setContactId(lBuddy.getContactId());
				}
			}

			// The new session becomes the controller's last session before the screen is re-shown,
			// so the screen shown reads this session.
			mImUICtrl.setLastIMSession(lNewIMSession);
			final String lRemoteAddress = mImSession.getRemoteAddress();
			mImSession = lNewIMSession;
			if (getMainActivity() != null) {
				if (mImUICtrl.getSessionType() == ImSession.ESessionType.eSMS) {
					getMainActivity().getScreenManager().showScreen(
							EScreenContainer.DetailsScreen,
							EScreen.ImSmsScreen, false);
				} else {
					getMainActivity().getScreenManager().showScreen(
							EScreenContainer.DetailsScreen,
							EScreen.ImConversationScreen, false);
				}
			}
			// Both addresses are queued as invitees, so that the first send creates the room and
			// invites them.
			lNewIMSession.setMUCRoomCreatedOnServer(false);
			lNewIMSession.addRemoveInviteesBeforeCreation(lRemoteAddress,
					true);
			lNewIMSession.addRemoveInviteesBeforeCreation(
					presence.getAddress(), true);

			// Posts a local "(added participant)" notice in the new session using its nickname.
			sendMessage("("
					+ LocalString.getStr(R.string.tAddedParticipant,
							lNewIMSession.getNickname()) + ")");

		} else {
			Log.d(LOG_TAG, "Already a group chat. MUCRoom is "
					+ mImSession.getMUCRoom());
			// In an existing group the participant is added locally, the screen is re-shown, and
			// the notice is posted only if sendInvite succeeds or the invite was queued.
			Log.d(LOG_TAG, "Add a new participant: " + presence.getAddress());
			mImSession.addRemoveParticipant(presence.getAddress(), null,
					true, false, false);
			mImUICtrl.setLastIMSession(mImSession);

			// we have a new IM session, we have to make the screen again
			if (getMainActivity() != null) {
				if (mImUICtrl.getSessionType() == ImSession.ESessionType.eSMS) {
					Log.d(LOG_TAG, "Show SMS screen");
					getMainActivity().getScreenManager().showScreen(
							EScreenContainer.DetailsScreen,
							EScreen.ImSmsScreen, false);
				} else {
					Log.d(LOG_TAG, "Show IM screen");
					getMainActivity()
							.getScreenManager()
							.showScreen(EScreenContainer.DetailsScreen,
									EScreen.ImConversationScreen, false);
				}
			}

			// Send message and/or invite for more than one participants
			if (sendInvite(presence.getAddress())) {
				sendMessage("("
						+ LocalString.getStr(R.string.tAddedParticipant,
								presence.getNickname()) + ")");
			}
		}

		return false;
	}

	/**
	 * Single-pick buddy dialog with a search box. A tap turns the session into a group chat or
	 * adds to the existing one, using the same steps as addBuddyToGroupChat, then closes and
	 * forgets the dialog.
	 */
	private void displayOldPickerDialog(final ArrayList<Buddy> aItems) {
		final BuddyListAdapter lAdapter = new BuddyListAdapter(
				getMainActivity(), aItems, mSettingsUICtrl
						.getBool(ESetting.Sms));

		int dialogTitleId = R.string.tChooseBuddyToAdd;

		mBuddySelectDialog = new Dialog(getMainActivity());
		mBuddySelectDialog.setContentView(R.layout.im_buddy_list);
		mBuddySelectDialog.setTitle(dialogTitleId);

		final EditText searchView = (EditText) mBuddySelectDialog
				.findViewById(R.id.im_buddy_list_search_edit);
		final View clearSearchView = mBuddySelectDialog
				.findViewById(R.id.im_buddy_list_search_cancel);
		clearSearchView.setOnClickListener(null);
		clearSearchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (searchView != null) {
					searchView.setText("");
				}
			}
		});

		// Rebinds the shared search watcher to this dialog's adapter and clear button; removing it
		// before adding keeps it registered once on this search field.
		mBuddySearchTextWatcher.setClearButton(clearSearchView);
		mBuddySearchTextWatcher.setAdapter(lAdapter);
		searchView.removeTextChangedListener(mBuddySearchTextWatcher);
		searchView.addTextChangedListener(mBuddySearchTextWatcher);

		ListView listView = (ListView) mBuddySelectDialog
				.findViewById(R.id.im_buddy_list_lvBuddies);

		listView.setAdapter(lAdapter);

		mDialogUICtrl.show(mBuddySelectDialog,
				"ImConversationScreen.mBuddySelectDialog");

		// The adapter items are Presence objects, so the tapped row gives the buddy's address and
		// account.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> aAdapterView, View aView,
					int aPosition, long aId) {
				Presence presence = (Presence) lAdapter.getItem(aPosition);
				Account account = mAccountsUICtrl.getAccount(presence
						.getAccountId());
				if (account == null) {
					account = mAccountsUICtrl.getPrimaryAccount();
				}

				if (mImSession.getMUCRoom() == null) {
					Log.d(LOG_TAG, "Initiate a group chat for: "
							+ mImSession.getRemoteAddress() + "; "
							+ presence.getAddress());

					if (account == null) {
						if (getMainActivity() != null) {
							CustomToast.makeCustText(getMainActivity(),
									R.string.tNoAccountActive,
									Toast.LENGTH_LONG).show();
						}
						return;
					}

					if (mImSession.getNumberOfTotalMessages() < 1) {
						Log.d(LOG_TAG,
								"The original IM session doesn't have message. Delete it");
						mImUICtrl.deleteImSession(mImSession);
					}

					ImSession lNewIMSession = addNewSessionForGroupChat(
							account.getStr(Nickname),
							mImSession.getRemoteAddress(),
							presence.getAddress());

					lNewIMSession.setMUCRoomCreatedOnServer(false);
					lNewIMSession.setPresence(presence);
					lNewIMSession.addRemoveParticipant(
							mImSession.getRemoteAddress(), null, true, false,
							false);
					lNewIMSession.addRemoveParticipant(
							presence.getAddress(), null, true, false, false);
					lNewIMSession.setMUCRoomActive(true);
					if (presence.getAccountType() == EAccountType.Sip) {
						SipBuddy lBuddy = (SipBuddy) mBuddyUICtrl.getBuddy(
								presence.getAddress(),
								presence.getAccountId());
						if (lBuddy != null) {
							lNewIMSession.setContactId(lBuddy.getContactId());
						}
					}

					mImUICtrl.setLastIMSession(lNewIMSession);
					String lRemoteAddress = mImSession.getRemoteAddress();
					mImSession = lNewIMSession;
					if (getMainActivity() != null) {
						if (mImUICtrl.getSessionType() == ImSession.ESessionType.eSMS) {
							getMainActivity().getScreenManager().showScreen(
									EScreenContainer.DetailsScreen,
									EScreen.ImSmsScreen, false);
						} else {
							getMainActivity().getScreenManager().showScreen(
									EScreenContainer.DetailsScreen,
									EScreen.ImConversationScreen, false);
						}
					}
					lNewIMSession.setMUCRoomCreatedOnServer(false);
					lNewIMSession.addRemoveInviteesBeforeCreation(
							lRemoteAddress, true);
					lNewIMSession.addRemoveInviteesBeforeCreation(
							presence.getAddress(), true);

					sendMessage("("
							+ LocalString.getStr(R.string.tAddedParticipant,
									mImSession.getNickname()) + ")");

				} else {
					Log.d(LOG_TAG, "Already a group chat. MUCRoom is "
							+ mImSession.getMUCRoom());
					Log.d(LOG_TAG, "Add a new participant: "
							+ presence.getAddress());
					mImSession.addRemoveParticipant(
							presence.getAddress(), null, true, false, false);
					mImUICtrl.setLastIMSession(mImSession);

					// we have a new IM session, we have to make the screen again
					if (getMainActivity() != null) {
						if (mImUICtrl.getSessionType() == ImSession.ESessionType.eSMS) {
							Log.d(LOG_TAG, "Show SMS screen");
							getMainActivity()
									.getScreenManager()
									.showScreen(EScreenContainer.DetailsScreen,
											EScreen.ImSmsScreen, false);
						} else {
							Log.d(LOG_TAG, "Show IM screen");
							getMainActivity().getScreenManager()
									.showScreen(
											EScreenContainer.DetailsScreen,
											EScreen.ImConversationScreen, false);
						}
					}

					// Send message and/or invite for more than one participants
					if (sendInvite(presence.getAddress())) {
						sendMessage("("
								+ LocalString.getStr(
										R.string.tAddedParticipant,
										presence.getNickname()) + ")");
					}
				}
				// The field is cleared after dismissal, so that a later onStop or incoming call
				// does not dismiss this old dialog.
				dismissDialog(mBuddySelectDialog);
				mBuddySelectDialog = null;
			}
		});
	}

	/**
	 * Starts a group session on the given account for two addresses, using the session type the IM
	 * controller currently holds.
	 */
	private ImSession addNewSessionForGroupChat(String aAccount,
			String aAddress1, String aAddress2) {
		Log.d(LOG_TAG, "addNewSessionForGroupChat a:" + aAccount + " address1:"
				+ aAddress1 + " address2:" + aAddress2);

		return mImUICtrl.startGroupChatSession(aAccount, aAddress1, aAddress2,
				mImUICtrl.getSessionType());
	}

	private void getAnyFileForTransfer() {
		getFile("*/*");
	}

	/**
	 * Opens the system picker for any file type and requests the result under the file-transfer
	 * request code.
	 */
	@SuppressLint("InlinedApi")
	private void getFile(String mimeType) {
		Intent intent = new Intent();
		intent.setType(mimeType);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// KitKat and later use the document picker directly; older versions use GET_CONTENT
		// wrapped in a chooser with a titled prompt.
		if (Utils.isCompatible(Build.VERSION_CODES.KITKAT)) {
			intent.setAction(Intent.ACTION_OPEN_DOCUMENT);

			getMainActivity().startActivityForResult(intent, FileTransferController.GET_FILE_FOR_FILETRANSFER);
		} else {
			intent.setAction(Intent.ACTION_GET_CONTENT);
			getMainActivity().startActivityForResult(
					Intent.createChooser(
							intent,
							getMainActivity().getResources().getString(
									R.string.tCompleteActionUsing)),
					FileTransferController.GET_FILE_FOR_FILETRANSFER);
		}

		// it will be required to restore IM session on return from file choice
		// dialog
		mImUICtrl.setLastIMSession(mImSession);
	}

	private void showHideRcsFeatures() {
	}

	/**
	 * Builds a dialog with one tappable row and a divider per vCard number; a tap dials that
	 * number for the buddy and closes the dialog.
	 */
	private void showXmppNumberChooser(final List<PhoneNumberType> aNumbers,
			final Buddy aBuddy) {
		mXmppNumberChooser = new Dialog(getMainActivity());
		mXmppNumberChooser.requestWindowFeature(Window.FEATURE_NO_TITLE);

		ViewGroup layout = (ViewGroup) View.inflate(getMainActivity(),
				R.layout.im_xmpp_number_chooser, null);
		for (int i = 0; i < aNumbers.size(); i++) {
			TextView itemView = (TextView) View.inflate(getMainActivity(),
					R.layout.dialog_list_item, null);
			itemView.setText(aNumbers.get(i).number);

			View divider = new View(getMainActivity());
			int dividerHeight = getMainActivity().getResources()
					.getDimensionPixelSize(R.dimen.divider_height);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, dividerHeight);
			divider.setBackgroundColor(getMainActivity().getResources()
					.getColor(R.color.primary_light));

			// The index is copied into a final local so that each row's listener keeps its own
			// number.
			final int position = i;
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callXmppNumber(aNumbers.get(position), aBuddy);
					dismissDialog(mXmppNumberChooser);
				}
			});

			layout.addView(itemView);
			layout.addView(divider, params);
		}

		mXmppNumberChooser.setContentView(layout);
		mDialogUICtrl.show(mXmppNumberChooser);
	}

	/**
	 * Builds the more-options dialog, showing canned messages always and contact info or file
	 * share only when the session qualifies, then colours the dialog and shows it.
	 */
	private void showMoreOptionsDialog() {
		mMoreOptionsDialog = new Dialog(getMainActivity());
		mMoreOptionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mMoreOptionsDialog.setContentView(R.layout.im_message_screen_options);

		ImMessageScreenOptionsWrapper optionsWrapper = new ImMessageScreenOptionsWrapper(
				mMoreOptionsDialog);
		optionsWrapper.getCannedMsgLayout().setOnClickListener(this);
		optionsWrapper.getContactInfoLayout().setOnClickListener(this);
		optionsWrapper.getFileShareLayout().setOnClickListener(this);

		optionsWrapper.getCannedMsgLayout().setVisibility(View.VISIBLE);
		optionsWrapper.getContactInfoLayout().setVisibility(View.GONE);
		optionsWrapper.getFileShareLayout().setVisibility(View.GONE);

		// Contact info shows for a one-to-one XMPP buddy, for SIP with a contact id or Genband
		// friend, for a SIP IM buddy with a positive contact id, or for SMS with a contact id.
		// File share needs the buddy's RCS file-transfer capability.
		if (mImSession.getAccountType() == EAccountType.Xmpp) {
			if (mImSession.getMUCRoom() == null
					&& mBuddyUICtrl.getBuddy(mImSession.getRemoteAddress(),
							mImSession.getAccountId()) != null) {
				optionsWrapper.getContactInfoLayout().setVisibility(View.VISIBLE);
			}
		} else {
			boolean lbGenbandEnabled = mSettingsUICtrl.genbandEnabled();

			if (lbGenbandEnabled && mGenbandUiCtrl != null) {
				List<GenbandContactDataObject> listGenbandContact = mGenbandUiCtrl
						.getContactByAddress(mImSession.getRemoteAddress(),
								mImSession.getAccountId());
				GenbandContactDataObject loGenbandContact = null;
				if (listGenbandContact != null && !listGenbandContact.isEmpty()) {
					loGenbandContact = listGenbandContact.get(0);
				}

				if (mImSession.getContactId() > -1 || loGenbandContact != null) {
					optionsWrapper.getContactInfoLayout().setVisibility(View.VISIBLE);
				}
			} else if (mImSession.getSessionType() == ImSession.ESessionType.eIM) {
				SipBuddy lBuddy = (SipBuddy) mBuddyUICtrl.getBuddy(
						mImSession.getRemoteAddress(),
						mImSession.getAccountId());
				if (lBuddy != null && lBuddy.getContactId() > 0) {
					optionsWrapper.getContactInfoLayout().setVisibility(View.VISIBLE);
				}

				if (mBuddyUICtrl.checkBuddyRcsCapability(lBuddy,
						ERcsCapability.FileTransfer)) {
					optionsWrapper.getFileShareLayout().setVisibility(View.VISIBLE);
				}
			} else if (mImSession.getSessionType() == ImSession.ESessionType.eSMS
					&& mImSession.getContactId() > -1) {
				optionsWrapper.getContactInfoLayout().setVisibility(View.VISIBLE);
			}
		}

		optionsWrapper.getTitleText().setText(mTitleView.getText());

		List<ColoringData> mapping = new ArrayList<ColoringData>();
		mapping.add(new ColoringData(optionsWrapper.getTitleLayout().getId(),
				null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Simple, false));
		mapping.add(new ColoringData(optionsWrapper.getTitleText().getId(),
				null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse, false));
		mapping.add(new ColoringData(optionsWrapper.getCannedMsgImage().getId(),
				ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
		mapping.add(new ColoringData(optionsWrapper.getContactInfoIcon().getId(),
				ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
		ViewGroup layout = (ViewGroup) mMoreOptionsDialog
				.findViewById(android.R.id.content);
		ColoringHelper.colorViews(layout, mapping);

		// dividers follow the visibility of their options
		optionsWrapper.getCallDivider().setVisibility(
				optionsWrapper.getCannedMsgLayout().getVisibility());
		optionsWrapper.getContactInfoDivider().setVisibility(
				optionsWrapper.getContactInfoLayout().getVisibility());
		optionsWrapper.getFileShareDivider().setVisibility(
				optionsWrapper.getFileShareLayout().getVisibility());

		mDialogUICtrl.show(mMoreOptionsDialog);
	}

	/**
	 * Supplies the recycler adapter with list items built from the session's messages;
	 * updateMessages rebuilds the whole list on each call.
	 */
	class ImMessageDataProvider implements ISimpleDataProvider<ImListItemData> {

		private List<ImListItemData> mMessages = new ArrayList<ImListItemData>();
		/**
		 * Guards the clear-and-refill of the list in clean and updateMessages.
		 */
		private final Object lock = new Object();

		@Override
		public int getItemsCount() {
			return mMessages.size();
		}

		@Override
		public ImListItemData getItemAt(int aPosition) {
			return mMessages.get(aPosition);
		}

		@Override
		public void clean() {
			synchronized (lock) {
				mMessages.clear();
			}
		}

		/**
		 * Replaces the contents with a fresh conversion, then notifies the adapter and jumps to
		 * the last item; updateImListData may scroll back up after this.
		 */
		public void updateMessages() {
			synchronized (lock) {
				mMessages.clear();
				mMessages.addAll(convertMessagesToSimpleItems());
			}

			if (mNewAdapter != null) {
				mNewAdapter.notifyDataSetChanged();
				mLayoutManager.scrollToPosition(mNewAdapter.getItemCount() - 1);
			}
		}

		/**
		 * Reloads the session's messages and converts each into a list item, skipping incoming and
		 * outgoing file-transfer messages. A null session gives an empty list.
		 */
		@NonNull
		private List<ImListItemData> convertMessagesToSimpleItems() {
			List<ImListItemData> messages = new ArrayList<ImListItemData>();

			if (mImSession != null) {
				mImUICtrl.getMessages4Session(mImSession);

				// With FeatureX on, the outgoing bubble colour follows the session account's
				// Hardwired setting.
				if (Controllers.get().settings.getBool(FeatureX)) {
					mNewAdapter
							.setOutgoingBubbleColor(mImSession.getAccount()
									.getBool(Hardwired));
				}

				Iterator<InstantMessage> instantMessageIterator = mImSession
						.getReadOnlyList().iterator();

				while (instantMessageIterator.hasNext()) {
					InstantMessage im = instantMessageIterator.next();
					if (im.getMessageType() != EInstantMessageType.IncomingFileTransfer
							&& im.getMessageType() != EInstantMessageType.OutgoingFileTransfer) {

						messages.add(im.convertToSimpleItem());
					}
				}
			}

			return messages;
		}
	}

	/**
	 * Pull-to-refresh handler installed only for remote-sync sessions; it starts the next history
	 * fetch.
	 */
	class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

		@Override
		public void onRefresh() {
			// This method performs the actual data-refresh operation.
			if (RemoteSyncUtil.remoteSyncEnabled(mImSession)) {
				fetchSyncedMsgsStart();
			}
		}

	}

	/**
	 * @return actually running MainActivity rather than the one officially
	 * connected
	 */
	@Override
	public MainActivity getMainActivity() {
		// Prefers the activity known to the base class and falls back to the one given to the
		// constructor when that is null.
		return super.getMainActivity() != null ? super.getMainActivity()
				: mMainActivity;
	}

	/**
	 * Only Good Dynamics builds register for settings; a change to the social media share feature
	 * redraws the message list.
	 */
	@Override
	public void onSettingsChanged(Set<ESetting> aChangedSettings) {
		if (Utils.isGoodDynamicsBuild()
				&& aChangedSettings
						.contains(ESetting.FeatureSocialMediaShare)) {
			mNewAdapter.notifyDataChanged();
		}
	}

	/**
	 * Network up or down can change whether an active SIP account exists, which decides the call
	 * button.
	 */
	@Override
	public void onDataConnected(INetworkCtrlObserver.EConnType aNetType) {
		updateFakeActionBarIcons();
	}

	@Override
	public void onDataDisconnected() {
		updateFakeActionBarIcons();
	}

	@Override
	public void onConnectionLost(String aMessage) {
	}

	/**
	 * An incoming VoIP call hides the keyboard and closes the participant pickers before the call
	 * UI appears.
	 */
	@Override
	public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState aPhoneStatus, Object[] aParams) {
		if (aPhoneStatus == IPhoneUIEvents.EPhoneUIState.eIncomingVoipCall) {
			hideSoftKeyboard();

			dismissDialog(mGroupChatPickerDialog);
			dismissDialog(mBuddySelectDialog);
		}
	}
	@Override
	public void onUIEventCallback(int type, Object[] param) {
	}

	/*==============================================================================
	 * IPhoneUIObserver
	 *============================================================================*/
	@Override
	public void onPhoneUIShutdown() {
	}

	@Override
	public void onNewCommLog(ICommLog aLog) {
	}

	@Override
	public void onGoodQualityProven() {
	}

	@Override
	public void onPktLossInfo(int aLossRatio) {
	}

	@Override
	public void onNoAudioFix(CallData aData, INetworkCtrlObserver.EConnType aConnType) {
	}

	@Override
	public void onPoorNetworkQuality(boolean aIsLowNetworkQuality) {
	}

	@Override
	public void onCallQualityChanged(int aVoipCallQualityNotificationId) {
	}

	@Override
	public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType aConnType) {
	}

	@Override
	public void onWiredHeadsetStateChanged(boolean aIsWiredHeadsetON) {
	}

	@Override
	public void onMicrophoneMuteStateChanged() {
	}

	@Override
	public void OnCallDataUpdated(CallData aData) {
	}

	@Override
	public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState status) {
	}

	@Override
	public void onMissedCall() {
	}

	@Override
	public void onNativeCallTerminated() {
	}

	@Override
	public void onForceCallUi() {
	}

	@Override
	public void onBlueToothStateChanged(boolean isBTdeviceConnected) {
	}

	/* =============================================================================
	 * Selection interaction
	 * ============================================================================= */
	@Override
	public void onItemClick(View v, int position) {
		// Multiselect actions
		if (mSelectToolbar.getVisibility() == View.VISIBLE) {
			// In selection mode a tap toggles only incoming and outgoing bubbles, whose view types
			// equal those message types' ordinals; when the last selection is removed, the normal
			// toolbar returns.
			if (mNewAdapter.getItemViewType(position) == EInstantMessageType.Incoming.ordinal() ||
					mNewAdapter.getItemViewType(position) == EInstantMessageType.Outgoing.ordinal()) {
				toggleSelection(position);
				if (mNewAdapter.getSelectedItems().isEmpty()) {
					mSelectToolbar.setVisibility(View.GONE);
					mFakeToolbar.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * A long press on a message bubble starts selection mode with only that message selected; in
	 * selection mode it acts like a tap.
	 */
	@Override
	public void onItemLongClick(View v, int position) {
		// Activate multiselect & keep message selected
		if (mNewAdapter.getItemViewType(position) == EInstantMessageType.Incoming.ordinal() ||
				mNewAdapter.getItemViewType(position) == EInstantMessageType.Outgoing.ordinal()) {
			if (mSelectToolbar.getVisibility() == View.VISIBLE) {
				onItemClick(v, position);
			} else {
				clearMessageSelection();
				toggleSelection(position);
				mSelectToolbar.setVisibility(View.VISIBLE);
				mFakeToolbar.setVisibility(View.GONE);
			}
		}
	}

	/* =============================================================================
	 * Message selection section
	 * ============================================================================= */
	private boolean toggleSelection(int position) {
		// Toggles the adapter selection, mirrors it into the session flag by position, and shows
		// the new count in the selection toolbar.
		boolean mCurrentSelection = mNewAdapter.toggleSelection(position);

		// Multiselect mechanism for SIP
		mImSession.setSelectedMessage(position, mCurrentSelection);

		mSelectNumber.setText(String.valueOf(mNewAdapter.getSelectedItemCount()));
		return mCurrentSelection;
	}

	/**
	 * Clears the selection in both the adapter and the session; refreshMultipleSelection reads the
	 * session flags.
	 */
	private void clearMessageSelection() {
		mNewAdapter.clearSelections();

		// Multiselect mechanism for SIP
		mImSession.clearMsgSelection();
	}

	/* =============================================================================
	 * Group chat section
	 * ============================================================================= */
	private void displayGroupChatView() {
		// Fills the group header: the panel is hidden with no participants; otherwise the title,
		// the active or disabled group icon and the short participant list are set, and the
		// expanded panel is refreshed if it is open.
		final int groupChatTitleId = R.string.tGroupChat;

		if (mImSession.getNumParticipants() == 0) {
			mParticipantsPanelContainer.setVisibility(View.GONE);
		} else {
			if (mParticipantsExpandedPanelContainer.getVisibility() == View.VISIBLE) {
				refreshExpandedGroupChatView();
			}

			Drawable chatIcon;
			// Only a room that exists on the server and is active gets the group title and active
			// icon; otherwise the title reads new group chat until a real message exists.
			if (mImSession.getMUCRoomCreatedOnServer() && mImSession.getMUCRoomActive()) {
				mTitleView.setText(R.string.tGroupChat);
				chatIcon = getMainActivity().getResources().getDrawable(R.drawable.icon_group_available);
			} else {
				mTitleView.setText(!sessionContainsMessages() ? R.string.tNewGroupChat  : groupChatTitleId);
				chatIcon = getMainActivity().getResources().getDrawable(R.drawable.icon_group_disabled);
			}
			if (chatIcon != null) {
				// The icon is bounded to a 20 dp square before it is set on the presence image.
				int iconSide = (int) Utils.convertDpsToPixels(20);
				chatIcon.setBounds(0, 0, iconSide, iconSide);
				mPresenceIcon.setImageDrawable(chatIcon);
				mPresenceIcon.setVisibility(View.VISIBLE);
			} else {
				mPresenceIcon.setVisibility(View.GONE);
			}

			mParticipantsPanelShortList.setText(mImSession.getContractedParticipantNamesString());
			mParticipantsPanelContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True when the session holds at least one message that is neither Local nor TimeStamp, so
	 * local notices alone do not count.
	 */
	private boolean sessionContainsMessages() {
		boolean hasMessages = false;

		if (mImSession != null && mImSession.getNumberOfTotalMessages() != 0) {
			Iterator<InstantMessage> iterator = mImSession.getReadOnlyList().iterator();
			while (iterator.hasNext()) {
				InstantMessage im = iterator.next();
				if (im.getMessageType() != EInstantMessageType.Local && im.getMessageType() != EInstantMessageType.TimeStamp) {
					hasMessages = true;
					break;
				}
			}
		}

		return hasMessages;
	}

	/**
	 * Builds the expanded text "To" followed by one rounded chip per participant; a chip is black
	 * only when the participant is available and the room exists on the server, otherwise it uses
	 * the inactive colour.
	 */
	private void refreshExpandedGroupChatView() {
		List<Pair<String, Boolean>> participants = mImSession.getParticipantList();
		SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
		spanBuilder.append(getMainActivity().getString(R.string.tTo));

		for (Pair<String, Boolean> participant : participants) {
			SpannableString formattedContract = new SpannableString(" " + participant.first + " ");

			boolean buddyAvailable = participant.second;
			int colorID = buddyAvailable && mImSession.getMUCRoomCreatedOnServer() ? R.color.black : R.color.participant_inactive_text_color;
			formattedContract.setSpan(new RoundedBackgroundSpan(getMainActivity(),
							R.color.participant_background_color,
							colorID),
					0,
					formattedContract.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			spanBuilder.append("  "); //forcing double-space
			spanBuilder.append(formattedContract);
		}

		mParticipantsExpandedPanelText.setText(spanBuilder);
	}

	private void toggleParticipantDetailsPanel() {
		// Hides or shows the expanded panel and re-anchors the shadow below whichever panel is now
		// the bottom one; the expanded text is rebuilt each time it opens.
		if (mParticipantExpandedViewDisplayed) {
			mParticipantsExpandedPanelContainer.setVisibility(View.GONE);
			((RelativeLayout.LayoutParams) (mParticipantsPanelsShadow.getLayoutParams())).addRule(RelativeLayout.BELOW, R.id.im_message_screen_participants_panel_container);
			mParticipantExpandedViewDisplayed = false;
		} else {
			refreshExpandedGroupChatView();
			mParticipantsExpandedPanelContainer.setVisibility(View.VISIBLE);
			((RelativeLayout.LayoutParams) (mParticipantsPanelsShadow.getLayoutParams())).addRule(RelativeLayout.BELOW, R.id.im_message_screen_expanded_participants_panel_container);
			mParticipantExpandedViewDisplayed = true;
		}
	}

	/**
	 * Decides whether the overflow shows contact info, with the same rules as
	 * showMoreOptionsDialog; a group chat without an active room never qualifies.
	 */
	private boolean areContactDetailsAvailable() {
		boolean contactDetailsAvailable = true;

		if (mImSession == null) {
			contactDetailsAvailable = false;
		} else if (mImSession.isGroupChat() && (mImSession.getMUCRoom() == null || !mImSession.getMUCRoomActive())) {
			contactDetailsAvailable = false;
		} else {
			if (mImSession.getAccountType() == EAccountType.Xmpp) {
				if (mImSession.getMUCRoom() != null || mBuddyUICtrl.getBuddy(mImSession.getRemoteAddress(), mImSession.getAccountId()) == null) {
					contactDetailsAvailable = false;
				}
			} else {
				boolean genbandEnabled = mSettingsUICtrl.genbandEnabled();

				if (genbandEnabled && mGenbandUiCtrl != null) {
					List<GenbandContactDataObject> genbandContactData = mGenbandUiCtrl.getContactByAddress(
							mImSession.getRemoteAddress(), mImSession.getAccountId());
					GenbandContactDataObject genbandContact = null;
					if (genbandContactData != null && !genbandContactData.isEmpty()) {
						genbandContact = genbandContactData.get(0);
					}

					if (mImSession.getContactId() > -1 || genbandContact != null) {
						contactDetailsAvailable = true;
					} else {
						contactDetailsAvailable = false;
					}

				} else if (mImSession.getSessionType() == ImSession.ESessionType.eIM) {
					SipBuddy buddy = (SipBuddy) mBuddyUICtrl.getBuddy(
							mImSession.getRemoteAddress(),
							mImSession.getAccountId());
					if (buddy == null || buddy.getContactId() <= 0) {
						contactDetailsAvailable = false;
					}
				} else if (mImSession.getSessionType() == ImSession.ESessionType.eSMS) {

					if (mImSession.getContactId() <= -1) {
						contactDetailsAvailable = false;
					}
				} else {
					contactDetailsAvailable = false;
				}
			}
		}

		return contactDetailsAvailable;
	}

	/* =============================================================================
	 * CONTEXTUAL BAR
	 * ============================================================================= */
	private void showDeleteMsgsDialog() {
		// Asks for confirmation with the selected count. Yes deletes each selected message by id,
		// leaves selection mode and toasts success or failure; No just closes the dialog.
		List<Integer> selectedMessages = mNewAdapter.getSelectedItems();
		if (!selectedMessages.isEmpty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
			builder.setTitle(R.string.menu_delete)
					.setMessage(String.format(getMainActivity().getResources().getString(R.string.tDeleteMessages), selectedMessages.size()))
					.setIcon(R.drawable.btn_delete_call_recording__comm_log_details)
					.setCancelable(true)
					.setPositiveButton(R.string.tYes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							boolean success = true;
							if (mNewAdapter == null) {
								success = false;
							} else {
								// Ids are gathered before deleting, because deleting can change
								// what a position refers to.
								List<Long> msgsIds = new ArrayList<>();
								for (int index : mNewAdapter.getSelectedItems()) {
									ImListItemData item =
											mNewAdapter.getDataProvider().getItemAt(index);
									msgsIds.add(item.id);
								}

								// stop deleting after the first failure
								for (Long id : msgsIds) {
									success = success && Controllers.get().im.deleteMessage(id);
								}

								// Leaving selection mode here does not wait for the delete
								// results.
								mSelectToolbar.setVisibility(View.GONE);
								mFakeToolbar.setVisibility(View.VISIBLE);
								mNewAdapter.notifyDataSetChanged();
								clearMessageSelection();
							}

							int messageResId = success ? R.string.tMessagesDeleteSuccess : R.string.tMessagesDeleteFailed;
							CustomToast.makeCustText(getMainActivity(), messageResId, Toast.LENGTH_SHORT).show();
						}
					})
					.setNegativeButton(R.string.tNo, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					});
			mDeleteImsDialog = builder.create();
			mDialogUICtrl.show(mDeleteImsDialog);
		}
	}

	/**
	 * Builds text from the selected messages, copies it to the clipboard unless a Good Dynamics
	 * data-leakage policy is enforced, clears the selection and returns the text. With nothing
	 * selected it returns an empty string.
	 */
	private String copySelectedMessages(boolean showToast) {
		String result = "";
		if (!mNewAdapter.getSelectedItems().isEmpty()) {
			StringBuilder copy = new StringBuilder();
			// copy message to clipboard
			if (mNewAdapter.getSelectedItems().size() == 1) {
				// A single message is copied as its bare text.
				int index = mNewAdapter.getSelectedItems().get(0);
				copy.append(mNewAdapter.getDataProvider().getItemAt(index).message);
			} else {
				// With several messages each line reads "name: text". Own messages have no display
				// name and use the XMPP profile name, or else the account's DisplayName, or else
				// its UserName.
				String myDisplayName = null;
				XmppBuddy me = Controllers.get().presence
						.getMyXmppData(mImSession.getAccountId());
				Account acc = mAccountsUICtrl.getAccount(mImSession.getAccountId());
				if (me != null) {
					myDisplayName = me.getDisplayName();
				} else if (acc != null) {
					myDisplayName = acc.getStr(DisplayName);
					if (TextUtils.isEmpty(myDisplayName)) {
						myDisplayName = acc.getStr(UserName);
					}
				}

				for (int i = 0; i < mNewAdapter.getSelectedItems().size(); i++) {
					int index = mNewAdapter.getSelectedItems().get(i);
					ImListItemData item =
							mNewAdapter.getDataProvider().getItemAt(index);

					if (!TextUtils.isEmpty(item.displayName)) {
						copy.append(item.displayName).append(": ");
					} else if (!TextUtils.isEmpty(myDisplayName)) {
						copy.append(myDisplayName).append(": ");
					}
					copy.append(item.message);
					if (i < mNewAdapter.getSelectedItems().size() - 1) {
						copy.append("\n");
					}
				}
			}

			// When the clipboard is blocked the toolbar and toast are skipped, but the selection
			// is cleared and the text is still returned for forwarding.
			if (!Utils.isGoodDynamicsBuild() || !MdmUtils.isDataLeakagePolicyEnforced()) {
				ClipboardManager clipboard = (ClipboardManager) Utils.getContext().getSystemService(Utils.getContext().CLIPBOARD_SERVICE);
				clipboard.setText(copy.toString());

				mSelectToolbar.setVisibility(View.GONE);
				mFakeToolbar.setVisibility(View.VISIBLE);

				if (showToast) {
					CustomToast.makeCustText(getMainActivity(), R.string.tMessagesCopiedToClipboard, Toast.LENGTH_SHORT).show();
				}
			}
			clearMessageSelection();
			result = copy.toString();
		}
		return result;
	}

	/**
	 * Copies the selection without a toast, then asks for a recipient: a Genband friend or buddy
	 * picker for IM, or a contact picker for SMS that reports back through
	 * onExistingContactSelected.
	 */
	private void forwardSelectedMessages() {
		final String copied = copySelectedMessages(false);

		if (mImSession.getSessionType() == ImSession.ESessionType.eIM) {
			if (mSettingsUICtrl.genbandEnabled()) {
				final GenbandFriendsPickerDialog forwardToDialog = GenbandFriendsPickerDialog
						.create(getMainActivity(), true);
				forwardToDialog
						.setInteractionListener(new AbstractBuddyPickerDialog.Listener<GenbandContactDataObject>() {
							public void onNavigationButtonPressed(View v) {
								dismissDialog(forwardToDialog);
							}

							@Override
							public void onItemClicked(View item, int index,
													  @Nullable GenbandContactDataObject gdco) {
								dismissDialog(forwardToDialog);

								// The IM target defaults to the marker string; PAB and SIP
								// contacts use their contact extension, and XMPP contacts use the
								// buddy's IM address when the buddy is known.
								String userName = ImConversationScreen.SMS_SESSION_MARKER;
								if (gdco.getType() == ContactType.ePab) {
									ContactFullInfo contactData = GenbandContactDataConversion
											.getFriendsContactFullInfo(gdco);
									userName = contactData.getExtension();
								} else if (gdco.getType() == ContactType.eSip) {
									ContactFullInfo contactData = getMainActivity().getUIController().getContactsUICBase().
											getUICtrlEvents().getFullContactData(gdco.getId());
									userName = contactData.getExtension();
								} else if (gdco.getType() == ContactType.eXmpp) {
									Buddy buddy = mBuddyUICtrl.getBuddy(
											gdco.getPrimaryContact(), gdco.getAccountId());
									if (buddy != null) {
										userName = buddy.getImAddress();
									}
								}

								forwardTextTo(gdco.getAccountId(), userName,
										ESessionType.eIM, copied);
							}
						});

				mDialogUICtrl.show(forwardToDialog);
			} else {
				final BuddyPickerDialog forwardToDialog = BuddyPickerDialog
						.create(getMainActivity(), true);
				forwardToDialog
						.setInteractionListener(new AbstractBuddyPickerDialog.Listener<Buddy>() {
							public void onNavigationButtonPressed(View v) {
								dismissDialog(forwardToDialog);
							}

							@Override
							public void onItemClicked(View item, int index,
													  Buddy buddy) {
								dismissDialog(forwardToDialog);
								forwardTextTo(buddy.getAccount(),
										buddy.getImAddress(),
										ESessionType.eIM, copied);
							}
						});

				mDialogUICtrl.show(forwardToDialog);
			}
		} else {
			ContactPickerDialog dialog = new ContactPickerDialog(getMainActivity(), this, copied);
			dialog.setTitle(R.string.tChooseBuddyRecipient);
			mDialogUICtrl.show(dialog, true);
		}
	}

	/**
	 * Picks an SMS number from the chosen contact, in the order primary number, first phone, then
	 * first softphone. It then forwards from the primary account, or from the first active
	 * SMS-enabled SIP account when SMS is off on the primary.
	 */
	@Override
	public void onExistingContactSelected(ContactFullInfo cfInfo,
										  final String copiedText) {
		String numberForSms = cfInfo.getPrimaryNumber();

		if (TextUtils.isEmpty(numberForSms)) {
			if (!cfInfo.getPhones().isEmpty()) {
				numberForSms = cfInfo.getPhone(0).getNumber();
			} else if (!cfInfo.getSoftphones().isEmpty()) {
				numberForSms = cfInfo.getSoftphones().get(0).getNumber();
			}
		}

		if (TextUtils.isEmpty(numberForSms)) {
			CustomToast.makeCustText(getMainActivity(),
					R.string.tNoPhoneNumberToForwardMsgs, Toast.LENGTH_SHORT)
					.show();
		} else {
			Account acc = mAccountsUICtrl.getPrimaryAccount();
			if (acc == null) {
				CustomToast.makeCustText(getMainActivity(),
						R.string.tNoActiveAccount, Toast.LENGTH_SHORT).show();
			} else {
				// If no SMS-enabled account exists, the primary account is kept.
				if (!ImpsUtils.isSmsEnabled(acc)) {
					List<Account> smsAccs = mAccountsUICtrl
							.getActiveAccountsWithEnabledSMS(EAccountType.Sip);
					if (!smsAccs.isEmpty()) {
						acc = smsAccs.get(0);
					}
				}

				if (acc == null) {
					CustomToast.makeCustText(getMainActivity(),
							R.string.tNoActiveSmsAccount, Toast.LENGTH_SHORT)
							.show();
				} else {
					String accId = acc.getStr(EAccSetting.Nickname);
					forwardTextTo(accId, numberForSms, ESessionType.eSMS,
							copiedText);
				}
			}
		}

	}

	/**
	 * Starts or reuses a session for the target, switches this screen to it, sends the copied text
	 * through the normal send path, and shows the conversation; a null session only toasts.
	 */
	private void forwardTextTo(String accId, String address,
			ESessionType sessionType, String copiedText) {
		ImSession newSession = mImUICtrl.startImSession(accId, address,
				sessionType);
		if (newSession == null) {
			Log.d(LOG_TAG,
					"forwardSelectedMessages.onItemClicked - error new IM session is null");
			CustomToast.makeCustText(getMainActivity(),
					R.string.tNoAccountActive, Toast.LENGTH_SHORT).show();
		} else {
			// The flag is set around the setText so the text watcher does not report typing during
			// the forward.
			mFwdingText = true;
			mImSession = newSession;
			mScreen.getMessageText().setText(copiedText);
			mImUICtrl.sendTypingNotification(false);
			sendMessage(null);
			mFwdingText = false;
			mImUICtrl.setLastIMSession(mImSession);
			getMainActivity().getScreenManager().showScreen(
					EScreenContainer.DetailsScreen,
					EScreen.ImConversationScreen);
			animateTyping(false);
		}
	}

	/**
	 * Placeholder IM user name for Genband forward targets whose type matches none of the handled
	 * contact types.
	 */
	private static final String SMS_SESSION_MARKER = "#SMS_SESSION#";
	/**
	 * True only during forwardTextTo; the compose text watcher reads it.
	 */
	private boolean mFwdingText;
}
