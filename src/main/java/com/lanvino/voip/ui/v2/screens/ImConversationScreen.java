/*
 * Runs one chat conversation screen: it shows the message list, the input field with its draft,
 * the header and the group participants panel, and it sends user actions to
 * ImConversationPresenter. The presenter reports back through onPresenterEvent. onStart subscribes
 * to the presenter, builds the RecyclerView adapter, restores the unsent draft and, when remote
 * sync is on, starts a history fetch with a five-second timeout. onStop saves the draft, clears
 * pending handler work and closes dialogs. A long press on a message enters selection mode, which
 * swaps the normal header row (mFakeToolbar) for mSelectToolbar until the selection is empty
 * again. Selection mode offers copy, delete and forward.
 */
package com.lanvino.voip.ui.v2.screens;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.WorkerThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatcher;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.remotesync.RemoteSyncUtil;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.anyncbitmap.AbstractImageLoader;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener;
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uireusable.adapters.ColorableImMessageListAdapter;
import com.lanvino.common.uireusable.adapters.listeners.ImMessageListListener;
import com.lanvino.common.uireusable.dialogs.AbstractBuddyPickerDialog;
import com.lanvino.common.uireusable.dialogs.BuddyPickerDialog;
import com.lanvino.common.uireusable.dialogs.GroupChatPickerDialog;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.contacts.all.ContactPickerDialog;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.im.canned.ICannedIMChooseCallback;
import com.lanvino.voip.ui.im.canned.ImCannedMessageListAdapter;
import com.lanvino.voip.ui.v2.presenters.ImConversationPresenter;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.util.List;

/**
 * Acts as the single click handler for every header, selection and panel button, the key listener
 * of the input field, the callback for chosen canned messages, and the item click and long-click
 * listener of the message adapter.
 */
@Layout(R.layout.im_conversation_screen)
public class ImConversationScreen extends AbstractScreen<ImConversationPresenter> implements View.OnKeyListener, ICannedIMChooseCallback, OnRecyclerItemLongClickListener, OnRecyclerItemClickListener {

    private final static String TAG = ImConversationScreen.class.getSimpleName();

    @Inject(id = R.id.im_conversation_screen_overflow, back = ESetting.ColorNavBar, fade = true, inv = true)
    private ImageView mOverflowButton;
    @Inject(id = R.id.im_conversation_screen_call, back = ESetting.ColorNavBar, fade = true, inv = true)
    private ImageView mCallButton;
    @Inject(id = R.id.im_message_screen_ibBack, back = ESetting.ColorNavBar, fade = true, inv = true)
    private ImageView mBackButton;
    @Inject(id = R.id.im_message_screen_ibAddMore, back = ESetting.ColorNavBar, fade = true, inv = true)
    private ImageView mAddParticipantButton;
    @Inject(id = R.id.im_message_screen_tvContactName, back = ESetting.ColorNavBar, tag = 5, inv = true)
    private TextView mTitleView;
    @Inject(id = R.id.im_message_screen_tvPresenceNote, back = ESetting.ColorNavBar, tag = 5, inv = true)
    private TextView mSubtitleView;
    @Inject(id = R.id.im_message_screen_ibSendMessage, fore = ESetting.ColorBrandDefault, fade = true)
    private ImageView mSendButton;
    @Inject(id = R.id.im_message_screen_msel_back, back = ESetting.ColorNavBar, fade = true, inv = true)
    private ImageView mSelectBack;
    @Inject(id = R.id.im_message_screen_msel_del, back = ESetting.ColorNavBar, fade = true, inv = true)
    private ImageView mSelectDelete;
    @Inject(id = R.id.im_message_screen_msel_copy, back = ESetting.ColorNavBar, fade = true, inv = true)
    private ImageView mSelectCopy;
    @Inject(id = R.id.im_message_screen_msel_forward, back = ESetting.ColorNavBar, fade = true, inv = true)
    private ImageView mSelectForward;
    @Inject(R.id.im_message_screen_participants_panel_container)
    private ViewGroup mParticipantsPanelContainer;
    @Inject(R.id.im_message_screen_participants_panel_text_view)
    private TextView mParticipantsPanelShortList;
    @Inject(R.id.im_message_screen_participants_panels_shadow)
    private View mParticipantsPanelsShadow;
    @Inject(fore = ESetting.ColorBrandTint, id = R.id.im_message_screen_participant_panel_details_button, tag = 8)
    private TextView mParticipantsPanelDetailsButton;
    @Inject(R.id.im_message_screen_expanded_participants_panel_container)
    private ViewGroup mParticipantsExpandedPanelContainer;
    @Inject(R.id.im_message_screen_expanded_participants_panel_text_view)
    private TextView mParticipantsExpandedPanelText;
    @Inject(fore = ESetting.ColorBrandTint, id = R.id.im_message_screen_expanded_participant_panel_hide_button, tag = 8)
    private TextView mParticipantsExpandedPanelHideButton;
    @Inject(id = R.id.im_message_screen_msel_number, back = ESetting.ColorNavBar, fade = true, inv = true)
    private TextView mSelectNumber;
    @Inject(R.id.im_message_screen_ivTyping)
    private ImageView mTypingImage;
    @Inject(R.id.im_message_screen_ivMessageTextVoice)
    private ImageView mVoiceInput;
    @Inject(R.id.im_message_screen_etMessageText)
    private EditText mMessageText;
    @Inject(R.id.im_message_screen_tvCounter)
    private TextView mLetterCounter;
    @Inject(R.id.im_message_screen_swipe_refresh_layout)
    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * This ListView is hidden in onStart; messages are shown in mRecyclerList. The only other code
     * that touches it is mRunnableSetImLstAlwaysScroll.
     */
    @Inject(col = false, id = R.id.im_message_screen_lvMessages)
    private ListView mListView;
    @Inject(id = R.id.im_message_screen_msel_toolbar, tag = 5, back = ESetting.ColorNavBar)
    private LinearLayout mSelectToolbar;
    @Inject(id = R.id.im_message_screen_topElementLayout, tag = 5, back = ESetting.ColorNavBar)
    private LinearLayout mFakeToolbar;
    @Inject(col = false, id = R.id.im_message_screen_ivPresenceImage)
    private ImageView mPresenceIcon;
    @Inject(R.id.im_message_screen_recycler_view)
    private RecyclerView mRecyclerList;

    /**
     * Set only by toggleParticipantDetailsPanel. displayGroupChatView checks the expanded panel's
     * visibility directly instead of this flag.
     */
    private boolean mParticipantExpandedViewDisplayed;
    private GroupChatPickerDialog mGroupChatPickerDialog;
    private AbstractImageLoader mImageLoader;
    /**
     * Holds the message selection. Whether its selected list is empty decides which of the two
     * toolbars is visible in onResume, onItemClick and onItemLongClick.
     */
    private ColorableImMessageListAdapter mNewAdapter;
    private ImMessageListListener mImListListener;
    private Dialog mXmppNumberChooser;
    /**
     * onClick reads the new-line row from this dialog, so it must be the dialog last built by
     * displayCannedIM.
     */
    private Dialog mCannedMsgsDialog;
    /**
     * Taken from the typing image background in onStart; animateTyping needs it set before any
     * USER_TYPING event arrives.
     */
    private AnimationDrawable mAnimationDrawable;
    private ParticipantMatcher mMatcher;
    private ScrollLinearLayoutManager mLayoutManager;

    /**
     * Every text change runs through this watcher, including programmatic setText calls (draft
     * restore, voice input, canned text, clearing after a send). Each of these also sends a typing
     * notification and refreshes the SMS counter.
     */
    private TextWatcher mMessageTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // A non-empty field reports typing as active; an empty field reports it stopped, so
            // clearing after a send ends the typing state.
            getPresenter().sendTypingNotification(!TextUtils.isEmpty(s));
            setSMSCounters(s.length());
        }
    };

    /**
     * Only removed here, from the handler, in updateImListData and onStop; it switches the hidden
     * ListView to always-scroll transcript mode when run.
     */
    private Runnable mRunnableSetImLstAlwaysScroll = new Runnable() {
        @Override
        public void run() {
            mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        }
    };
    /**
     * Posted with a 5000 ms delay by fetchSyncedMsgsStart. It stops the refresh spinner if
     * SYNC_IM_LOAD_COMPLETE never arrives, and fetchSyncedMsgsEnd removes it when the event does
     * arrive.
     */
    private Runnable mRunnableImSyncLoadComplete = new Runnable() {
        @Override
        public void run() {
            fetchSyncedMsgsEnd();
        }
    };

    @Override
    public String getTitle() {
        // The header text is written to mTitleView by setupActionBar and displayGroupChatView, so
        // no framework title is supplied.
        return "";
    }

    @NonNull
    @Override
    public Class<? extends ImConversationPresenter> getPresenterClass() {
        return ImConversationPresenter.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session, no listeners are installed and the header defaults are not reset.
        // Every later method still calls getImSession() on the presenter.
        if (getPresenter().getImSession() == null) {
            Log.e(TAG, "Error - no ImSession, abort screen creation");
        } else {
            mRecyclerList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (getPresenter().getImSession() == null) {
                    }
                }
            });
            // Presence subtitle and icon start hidden; setupActionBar shows them only when the
            // presenter returns a presence icon.
            mSubtitleView.setText("");
            mSubtitleView.setVisibility(View.GONE);
            mPresenceIcon.setImageDrawable(null);
            mPresenceIcon.setVisibility(View.GONE);
            // The keyboard's send action sends the message. Returning false leaves the action
            // unconsumed, so the editor's default handling still runs.
            mMessageText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        sendMessage();
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onStart(Bundle savedInstanceState) {
        super.onStart(savedInstanceState);

        // The screen subscribes before onScreenStart runs. Unsubscribing happens only in onStop
        // when the screen is finishing.
        getPresenter().subscribe(ImConversationScreen.this);
        getPresenter().onScreenStart(savedInstanceState);

        // All of these views share this screen's onClick. Ids without a case there fall through to
        // super.onClick.
        View[] forClick = new View[]{mOverflowButton, mCallButton, mBackButton, mSendButton, mAddParticipantButton, mParticipantsPanelDetailsButton, mParticipantsExpandedPanelHideButton, mSelectBack, mSelectDelete, mSelectCopy, mSelectForward};
        for (View view : forClick) {
            view.setOnClickListener(this);
        }

        mMessageText.setOnKeyListener(this);
        mMessageText.addTextChangedListener(mMessageTextWatcher);

        // Message thumbnails are decoded at the article thumbnail width. processBitmap runs on a
        // worker thread, treats its parameter as a URI string, and returns null once Controllers
        // is destroyed, so no image is loaded after teardown.
        int iconWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.article_thumbnail_width);
        mImageLoader = new AbstractImageLoader(getActivity(), iconWidth) {
            @WorkerThread
            @Override
            protected Bitmap processBitmap(Object param) {
                return Controllers.isDestroyed() ? null : Controllers.get().image.loadPhotoFromUri((String) param);
            }
        };
        mImageLoader.setImageFadeIn(false);
        mImageLoader.setLoadingImage(R.drawable.article_photo_placeholder);

        // The matcher is released in onDestroy through finish().
        mMatcher = new ParticipantMatcher(50, getActivity());
        mNewAdapter = new ColorableImMessageListAdapter(mRecyclerList, mImageLoader, mMatcher, getPresenter().getDataProvider());
        // Hardwired sessions get outgoing bubble colour 0 and all others get 1.
        mNewAdapter.setOutgoingBubbleColor(getPresenter().isHardwiredSession() ? 0 : 1);
        mNewAdapter.setOnItemClickListener(this);
        mNewAdapter.setOnItemLongClickListener(this);
        // Selection is not kept across rebinds, and the session's stored selection is cleared. As
        // a result, each start opens outside selection mode and onResume shows the normal toolbar.
        mNewAdapter.setKeepSelection(false);
        getPresenter().getImSession().clearMsgSelection();
        // stackFromEnd keeps a short conversation pinned to the bottom, next to the input field,
        // instead of the top.
        mLayoutManager = new ScrollLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mLayoutManager.setStackFromEnd(true);
        mRecyclerList.setAdapter(mNewAdapter);
        mRecyclerList.setLayoutManager(mLayoutManager);
        mRecyclerList.setVisibility(View.VISIBLE);

        mListView.setVisibility(View.GONE);

        // Both the counter's visibility and the input filters come from the presenter, so any
        // length limit on typed text is set there.
        mLetterCounter.setVisibility(getPresenter().showCounterVisibility() ? View.VISIBLE : View.GONE);
        mMessageText.setFilters(getPresenter().createMsgFilters());

        // With remote sync, pulling down asks for older history through RefreshListener; without
        // it, the pull gesture is disabled entirely.
        if (getPresenter().remoteSyncEnabled()) {
            mSwipeRefresh.setOnRefreshListener(new RefreshListener());
            mSwipeRefresh.setRefreshing(false);
        } else {
            mSwipeRefresh.setEnabled(false);
        }

        // showNotice is true here, so opening a conversation that cannot send pops a toast
        // explaining why.
        setupActionBar(true);
        updateFakeActionBarIcons();

        getLayout().clearFocus();
        // The cast below requires chat_typing to be an animation-list drawable; any other drawable
        // type throws ClassCastException.
        mTypingImage.setBackgroundResource(R.drawable.chat_typing);
        mTypingImage.setVisibility(View.GONE);
        mAnimationDrawable = (AnimationDrawable) mTypingImage.getBackground();

        getPresenter().setupVoiceInputButton(mVoiceInput, mMessageText, false);

        // Restore the message that was typed but not sent
        String lastUnsentMsg = getPresenter().getImSession().getLastUnsentMessage();
        // A saved draft is restored with the cursor at its end. An empty or null draft leaves the
        // field blank.
        if (!TextUtils.isEmpty(lastUnsentMsg)) {
            mMessageText.setText(lastUnsentMsg);
            mMessageText.setSelection(lastUnsentMsg.length());
        } else {
            mMessageText.setText("");
        }

        // The user may rotate while this screen is shown; onStop locks the activity back to
        // portrait.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        // The session is marked read before the list loads. updateImListData(false) then scrolls
        // to the newest message rather than keeping a position.
        getPresenter().markImSessionAsRead();
        updateImListData(false);
        // The sync offset is reset to 0 before each start fetch, so a fresh start always asks from
        // the beginning of the range.
        if (getPresenter().remoteSyncEnabled()) {
            getPresenter().getImSession().setOffset(0);
            fetchSyncedMsgsStart();
        }

        // When the device policy restricts copy and paste, the input field is blocked from it too.
        if (MdmUtils.isCopyPasteRestricted()) {
            MdmUtils.blockCopyPasteOnEditText(mMessageText);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The window resizes for the keyboard while this screen is visible, keeping the input row
        // above it; onStop switches this off again.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Voice input that arrived while the screen was paused is appended on every resume.
        processVoiceInput();
        setSMSCounters(mMessageText.getText().length());
        // The toolbar shown matches the adapter's selection, so returning to the screen
        // mid-selection keeps selection mode.
        if (mNewAdapter.getSelectedItems().isEmpty()) {
            mFakeToolbar.setVisibility(View.VISIBLE);
            mSelectToolbar.setVisibility(View.GONE);
        } else {
            mFakeToolbar.setVisibility(View.GONE);
            mSelectToolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop(boolean finishing) {
        // Typing is reported as stopped explicitly, because leaving the screen would otherwise
        // leave the remote side showing an active typing indicator.
        getPresenter().sendTypingNotification(false);
        // A draft is saved only when the field is enabled. When sending is not allowed, the
        // previously stored draft is left untouched.
        if (mMessageText.isEnabled()) {
            getPresenter().getImSession().setLastUnsentMessage(mMessageText.getText().toString());
        }
        // Cleared only after the draft is saved; clearing first would store an empty draft.
        mMessageText.setText("");
        // Undoes the user orientation set in onStart.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // Removes every pending callback, including the sync timeout and the scroll runnable, so
        // none runs against a stopped screen.
        mHandler.removeCallbacksAndMessages(null);
        dismissDialogs();

        // A screen that is merely stopped stays subscribed and keeps receiving presenter events.
        if (finishing) {
            getPresenter().unsubscribe();
        }

        getPresenter().onScreenStop();
        super.onStop(finishing);
    }

    @Override
    public void onDestroy(boolean finishing) {
        super.onDestroy(finishing);
        // mMatcher is null if onStart never ran, for example when onCreate found no session.
        if (mMatcher != null) {
            mMatcher.finish();
        }
    }

    @Override
    public void updateMenuItems(@NonNull Menu menu, @Nullable String updateKey) {
        super.updateMenuItems(menu, updateKey);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }

    @Override
    public void onClick(View v) {
        // Cases that end with break still reach super.onClick; only the back case returns before
        // it.
        switch (v.getId()) {
            // The overflow button and the canned-messages item both open the canned message
            // dialog.
            case R.id.im_conversation_screen_overflow:
            case R.id.miCannedMessages:
                displayCannedIM();
                break;
            case R.id.im_message_screen_ibBack:
                mCoordinator.flow().goBack();
                return;
            case R.id.canned_im_actions_llCannedIM_newLine:
                // The canned new-line text is read from the tag of its text view. This listener is
                // installed only on that dialog, so mCannedMsgsDialog is set whenever this case
                // runs.
                String cannedMessage = mCannedMsgsDialog.findViewById(R.id.canned_im_actions_tvCannedIM_newLine).getTag().toString();
                onCannedIMChosen(cannedMessage);
                break;
            case R.id.im_conversation_screen_call:
                // The header title text is passed as the call target, so it must hold the remote
                // party when the call button is visible.
                getPresenter().call(mTitleView.getText());
                break;
            case R.id.im_message_screen_ibAddMore:
                activateBuddySelectorForGc();
                break;
            case R.id.im_message_screen_msel_back:
                mSelectToolbar.setVisibility(View.GONE);
                mFakeToolbar.setVisibility(View.VISIBLE);
                getPresenter().clearMessageSelection(mNewAdapter);
                break;
            case R.id.im_message_screen_msel_del:
                showDeleteMsgsDialog();
                break;
            case R.id.im_message_screen_msel_copy:
                getPresenter().copySelectedMessages(mNewAdapter, true);
                break;
            case R.id.im_message_screen_msel_forward:
                // Unlike the copy case, this call passes false and uses the returned text.
                // Selection mode is left only when there is text to forward.
                String copy = getPresenter().copySelectedMessages(mNewAdapter, false);
                if (!TextUtils.isEmpty(copy)) {
                    mSelectToolbar.setVisibility(View.GONE);
                    mFakeToolbar.setVisibility(View.VISIBLE);
                    openForwardToDialog(copy);
                }
                break;
            case R.id.im_message_screen_participant_panel_details_button:
            case R.id.im_message_screen_expanded_participant_panel_hide_button:
                toggleParticipantDetailsPanel();
                break;
            case R.id.im_message_screen_ibSendMessage:
                sendMessage();
                break;
        }
        super.onClick(v);
    }

    @Override
    public void onPresenterEvent(@NonNull IPresenterEvent event) {
        // Every event delivered here must carry an ImConversationPresenter.Events type; any other
        // type fails this cast.
        ImConversationPresenter.Events type = (ImConversationPresenter.Events) event.getType();
        switch (type) {
            case PRESENCE_CHANGED:
                setupActionBar(false);
                break;
            case SYNC_IM_LOAD_COMPLETE:
                fetchSyncedMsgsEnd();
                break;
            case ON_IM_ERROR:
                displayImError((BriaError) event.getData());
                break;
            case IM_DATA_UPDATED:
                // A null payload counts as false, meaning the list jumps to the newest message;
                // true asks updateImListData to keep the current position.
                updateImListData(event.getData() != null && (boolean) event.getData());
                break;
            case USER_TYPING:
                animateTyping(event.getData() != null && (boolean) event.getData());
                break;
            // Once the group room is active, the field is cleared, input is enabled again and the
            // participants panel is redrawn.
            case MUC_ROOM_ACTIVATED:
                mMessageText.setText("");
                mMessageText.setEnabled(true);
                displayGroupChatView();
                break;
            case ACCOUNTS_CHANGED:
                // Re-checks sending permission silently, with no toast, since the account change
                // was not a user action.
                boolean isSending = checkSendingMessage(false);
                mMessageText.setEnabled(isSending);
                if (!isSending) {
                    mMessageText.clearFocus();
                }
                break;
            case DATA_CONNECTION_CHANGED:
                updateFakeActionBarIcons();
                break;
            case SHOW_NUMBER_CHOOSER_4CALL:
                // Only an XmppBuddy payload opens the number chooser, using the vCard phone list
                // and the buddy's display name.
                if (event.getData() != null && event.getData() instanceof XmppBuddy) {
                    XmppBuddy xmppBuddy = (XmppBuddy) event.getData();
                    List<VCard.PhoneNumberType> phones = xmppBuddy.getVCard().getPhoneList();
                    String displayName = xmppBuddy.getDisplayName();
                    showNumberChooser(displayName, phones);
                }
                break;
            case MESSAGES_COPIED:
                mSelectToolbar.setVisibility(View.GONE);
                mFakeToolbar.setVisibility(View.VISIBLE);
                CustomToast.makeCustText(getActivity(), R.string.tMessagesCopiedToClipboard, Toast.LENGTH_SHORT).show();
                break;
            case MESSAGES_DELETED:
                mSelectToolbar.setVisibility(View.GONE);
                mFakeToolbar.setVisibility(View.VISIBLE);
                mNewAdapter.notifyDataSetChanged();
                // The payload is cast to an int string resource id for the toast.
                CustomToast.makeCustText(getActivity(), (int) event.getData(), Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_FORWARDED:
                // After a forward, the header, the call and add buttons and the read state are
                // refreshed, as in onStart.
                setupActionBar(true);
                updateFakeActionBarIcons();
                getLayout().clearFocus();
                getPresenter().markImSessionAsRead();
                break;
            case SHOW_TOAST:
                // The payload here, as for MESSAGES_DELETED, is a string resource id.
                CustomToast.makeCustText(getActivity(), (int) event.getData(), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // A back key press hides the typing indicator. Returning false lets back keep its normal
        // effect.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            animateTyping(false);
        }
        return false;
    }

    @Override
    public void onCannedIMChosen(String message) {
        // The canned text replaces the current selection. For example, with "Hi there", selection
        // 3..8 and message "Bob", the field becomes "Hi Bob" and the cursor goes to 3+3=6, just
        // after the inserted text.
        String typedMsg = mMessageText.getText().toString();
        int selStart = mMessageText.getSelectionStart();
        int selEnd = mMessageText.getSelectionEnd();
        typedMsg = typedMsg.substring(0, selStart) + message + typedMsg.substring(selEnd);
        mMessageText.setText(typedMsg);
        mMessageText.setSelection(message.length() + selStart);
        dismissDialog(mCannedMsgsDialog);
        mMessageText.requestFocus();
    }

    @Override
    public void onItemClick(View v, int position) {
        // Taps change the selection only in selection mode and only on incoming or outgoing
        // message rows; other row types are ignored. Deselecting the last message leaves selection
        // mode.
        if (mSelectToolbar.getVisibility() == View.VISIBLE &&
                (mNewAdapter.getItemViewType(position) == InstantMessage.EInstantMessageType.Incoming.ordinal() || mNewAdapter.getItemViewType(position) == InstantMessage.EInstantMessageType.Outgoing.ordinal())) {
            toggleSelection(position);
            if (mNewAdapter.getSelectedItems().isEmpty()) {
                mSelectToolbar.setVisibility(View.GONE);
                mFakeToolbar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemLongClick(View v, int position) {
        // On a message row, a long press while already selecting acts as a tap. Otherwise it
        // clears any old selection, selects this one row and shows the selection toolbar.
        if (mNewAdapter.getItemViewType(position) == InstantMessage.EInstantMessageType.Incoming.ordinal() || mNewAdapter.getItemViewType(position) == InstantMessage.EInstantMessageType.Outgoing.ordinal()) {
            if (mSelectToolbar.getVisibility() == View.VISIBLE) {
                onItemClick(v, position);
            } else {
                getPresenter().clearMessageSelection(mNewAdapter);
                toggleSelection(position);
                mSelectToolbar.setVisibility(View.VISIBLE);
                mFakeToolbar.setVisibility(View.GONE);
            }
        }
    }

    private boolean toggleSelection(int position) {
        // The presenter flips the row's selection in the adapter, and the toolbar counter is
        // refreshed from the adapter's new count.
        boolean selected = getPresenter().setMessageSelected(mNewAdapter, position);
        mSelectNumber.setText(String.valueOf(mNewAdapter.getSelectedItemCount()));
        return selected;
    }

    private boolean sendMessage() {
        boolean success;
        // A blocked send shows the reason as a toast and keeps the typed text.
        boolean isSending = checkSendingMessage(true);
        if (!isSending) {
            success = false;
        } else {
            success = getPresenter().sendMessage(mMessageText.getText().toString());
            // The field is cleared only after a successful send, so failed text stays for retry.
            // Clearing also reports typing as stopped through the watcher.
            if (success) {
                mMessageText.setText("");
            }
        }
        return success;
    }

    private void processVoiceInput() {
        // The result is joined with one space and trimmed. For example, "hello" plus "world" gives
        // "hello world", an empty field plus "world" gives "world", and an empty result leaves
        // "hello" unchanged.
        String voiceInput = getPresenter().getVoiceInputResult(true);
        String newMsgTxt = (mMessageText.getText() + " " + voiceInput).trim();
        mMessageText.setText(newMsgTxt);
    }

    /**
     * Presence icon and subtitle are hidden first and shown again only if a presence icon exists.
     * A presence note without an icon is therefore never shown.
     */
    private void setupActionBar(boolean showNotice) {
        mTitleView.setText(getPresenter().getTitle());
        mPresenceIcon.setVisibility(View.GONE);
        mSubtitleView.setVisibility(View.GONE);

        Drawable presenceIcon = getPresenter().getPresenceIcon();
        if (presenceIcon != null) {
            mPresenceIcon.setImageDrawable(presenceIcon);
            mPresenceIcon.setVisibility(View.VISIBLE);

            String presenceNote = getPresenter().getPresenceNote();
            if (!TextUtils.isEmpty(presenceNote)) {
                mSubtitleView.setText(presenceNote);
                mSubtitleView.setVisibility(View.VISIBLE);
            }
        }

        // The participants panel is hidden for one-to-one chats. For group chats,
        // displayGroupChatView may show it again and replace the title and icon.
        mParticipantsPanelContainer.setVisibility(View.GONE);
        if (getPresenter().isGroupChat()) {
            displayGroupChatView();
        }

        // Input is disabled and unfocused whenever the presenter reports a reason it cannot send.
        boolean isSending = checkSendingMessage(showNotice);
        mMessageText.setEnabled(isSending);
        if (!isSending) {
            mMessageText.clearFocus();
        }
    }

    /**
     * The call button takes priority. The add-participant button appears only when calling is not
     * possible, so the two are never visible together.
     */
    private void updateFakeActionBarIcons() {
        mAddParticipantButton.setVisibility(View.GONE);
        mCallButton.setVisibility(View.GONE);
        if (getPresenter().canCall()) {
            mCallButton.setVisibility(View.VISIBLE);
        } else if (getPresenter().canAddMoreParticipants()) {
            mAddParticipantButton.setVisibility(View.VISIBLE);
        }
    }

    private boolean checkSendingMessage(boolean showNotice) {
        // The presenter returns a string resource id explaining why sending is blocked, with 0
        // meaning sending is allowed.
        @StringRes
        int errorMsgId = getPresenter().canSendMessages();
        if (showNotice && errorMsgId != 0) {
            CustomToast.makeCustText(getActivity(), errorMsgId, Toast.LENGTH_SHORT).show();
        }
        return errorMsgId == 0;
    }

    private void displayGroupChatView() {
        // A group chat with no participants hides the panel and leaves the title and icon as
        // setupActionBar set them.
        if (!getPresenter().imSessionHasParticipants()) {
            mParticipantsPanelContainer.setVisibility(View.GONE);

        } else {
            // The expanded participant list is refreshed only while it is open; otherwise
            // toggleParticipantDetailsPanel fills it when opened.
            if (mParticipantsExpandedPanelContainer.getVisibility() == View.VISIBLE) {
                mParticipantsExpandedPanelText.setText(getPresenter().getParticipantsText());
            }

            Drawable chatIcon = getPresenter().getGcIcon();
            mTitleView.setText(getPresenter().getTitle());

            if (chatIcon != null) {
                // The group icon is bounded to a 20 dp square, converted to pixels for the current
                // screen density.
                int iconSize = (int) Utils.convertDpsToPixels(20);
                chatIcon.setBounds(0, 0, iconSize, iconSize);

                mPresenceIcon.setImageDrawable(chatIcon);
                mPresenceIcon.setVisibility(View.VISIBLE);

            } else {
                mPresenceIcon.setVisibility(View.GONE);
            }

            // The collapsed panel always shows the session's contracted name list, even while the
            // expanded list is open.
            mParticipantsPanelShortList.setText(getPresenter().getImSession().getContractedParticipantNamesString());

            mParticipantsPanelContainer.setVisibility(View.VISIBLE);
        }
    }

    private void showNumberChooser(final String displayName, final List<VCard.PhoneNumberType> phones) {
        // Each call builds a new dialog and stores it in mXmppNumberChooser. Its row listeners
        // dismiss whichever dialog that field holds at click time.
        mXmppNumberChooser = new Dialog(getActivity());
        mXmppNumberChooser.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final ViewGroup layout = (ViewGroup) View.inflate(getActivity(), R.layout.im_xmpp_number_chooser, null);
        // Each number gets a row and a divider beneath it, including after the last one. An empty
        // phone list yields a dialog with just the empty container.
        for (int i = 0; i < phones.size(); i++) {
            final TextView number = (TextView) View.inflate(getActivity(), R.layout.dialog_list_item, null);
            number.setText(phones.get(i).number);

            View divider = new View(getActivity());
            int dividerH = getActivity().getResources().getDimensionPixelSize(R.dimen.divider_height);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerH);
            divider.setBackgroundColor(getActivity().getResources().getColor(R.color.primary_light));
            // The loop index is copied into a final local so the anonymous click listener can
            // capture it.
            final int finalI = i;
            number.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getPresenter().callXmppNumber(phones.get(finalI), displayName);
                    dismissDialog(mXmppNumberChooser);
                }
            });

            layout.addView(number);
            layout.addView(divider, params);
        }

        mXmppNumberChooser.setContentView(layout);
        mXmppNumberChooser.show();
    }

    private void updateImListData(boolean savePosition) {
        // Any pending always-scroll switch is cancelled before the list is reloaded.
        mHandler.removeCallbacks(mRunnableSetImLstAlwaysScroll);
        final int firstVisible = mLayoutManager.findFirstCompletelyVisibleItemPosition();
        // Positions are measured before the reload. For example, with 20 items and the last
        // visible at 18, 18 <= 18 counts as at the bottom, so savePosition is dropped and the list
        // scrolls to the end. With the last visible at 10, the first fully visible row is kept.
        final boolean scrolledToBottom = mLayoutManager.getItemCount() - 2 <= mLayoutManager.findLastVisibleItemPosition();
        savePosition = savePosition && !scrolledToBottom;
        getPresenter().updateMessages();

        mNewAdapter.notifyDataSetChanged();
        if (savePosition) {
            mLayoutManager.scrollToPosition(firstVisible);
        } else {
            mLayoutManager.scrollToPosition(mNewAdapter.getItemCount() - 1);
        }
    }

    private void fetchSyncedMsgsStart() {
        // Posting defers the spinner to the layout's message queue rather than setting it during
        // the current pass.
        mSwipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefresh.setRefreshing(true);
            }
        });
        // A 5 * 1000 = 5000 ms timeout is armed before the fetch, so the spinner always stops even
        // without a completion event.
        mHandler.postDelayed(mRunnableImSyncLoadComplete, 5 * 1000);
        Controllers.get().remoteSync.fetchRangeRevision(getPresenter().getImSession());
    }

    private void fetchSyncedMsgsEnd() {
        // Runs either on SYNC_IM_LOAD_COMPLETE or when the timeout fires. Removing the callback
        // stops the timeout from firing again after a real completion.
        mHandler.removeCallbacks(mRunnableImSyncLoadComplete);
        mSwipeRefresh.setRefreshing(false);
    }

    private void displayImError(BriaError briaError) {
        // A null error is ignored. Otherwise the error is turned into a StatusMessage and shown in
        // a non-cancelable dialog that only its OK button closes.
        if (briaError != null) {
            StatusMessage statMsg = new StatusMessage(briaError, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY);
            new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getResources().getString(R.string.tMessageErrorHeader))
                    .setMessage(statMsg.Message)
                    .setCancelable(false)
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .setIcon(R.drawable.icon)
                    .show();
        }
    }

    private void setSMSCounters(int charCounter) {
        // Only SMS sessions update the counter text; for other types it keeps whatever it last
        // showed.
        if (getPresenter().getImSession().getSessionType() == ImSession.ESessionType.eSMS) {
            // Shows the characters left in the current 160-character part and the number of parts
            charCounter = (charCounter < 0) ? mMessageText.getText().length() : charCounter;
            // Integer division gives the part count. Assuming a maximum of 160, 161 characters
            // gives 160/160+1 = 2 parts and 161-160 = 1 used, shown as "159 / 2". Zero characters
            // give (-1)/160+1 = 1 part and show "160".
            int messageCounter = (charCounter - 1) / InstantMessage.MessageMaxLength + 1;
            charCounter = charCounter - ((messageCounter - 1) * InstantMessage.MessageMaxLength);
            charCounter = InstantMessage.MessageMaxLength - charCounter;

            String info = charCounter + "";
            if (messageCounter > 1)
                info = info + " / " + messageCounter;

            mLetterCounter.setText(info);
        }
    }

    private void activateBuddySelectorForGc() {
        // The picker is built for the current session.
        mGroupChatPickerDialog = GroupChatPickerDialog.create(getActivity(),
                getPresenter().getImSession(), true);

        mGroupChatPickerDialog.setInteractionListener(new AbstractBuddyPickerDialog.Listener<Buddy>() {
            @Override
            public void onNavigationButtonPressed(View v) {
                dismissDialog(mGroupChatPickerDialog);
            }

            @Override
            public void onItemClicked(View v, int position, Buddy data) {
                // The buddy joins the chat; an invited one is noted in the conversation, as in the old UI.
                if (ImpsUtils.addBuddyToGroupChat(getPresenter().getImSession(), data)) {
                    // Only an add that reports success records the local "(added ...)" line. The
                    // panel is redrawn and the picker closed either way.
                    getPresenter().sendLocalMsg("(" + LocalString.getStr(R.string.tAddedParticipant, data.getPresence().getNickname()) + ")");
                }
                displayGroupChatView();
                dismissDialog(mGroupChatPickerDialog);
            }
        });

        mGroupChatPickerDialog.show();
    }

    @TargetApi(21)
    private void displayCannedIM() {
        final ImSession imSession = getPresenter().getImSession();
        // Canned messages are offered when there is no session, for one-to-one chats, or once a
        // group room is active.
        if (imSession == null || !imSession.isGroupChat() || imSession.getMUCRoomActive()) {
            // Theme id 0 makes the Dialog use the context's default dialog theme; Material light
            // alert is used from Android M on.
            int themeId = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                themeId = android.R.style.Theme_Material_Light_Dialog_Alert;
            }

            mCannedMsgsDialog = new Dialog(getActivity(), themeId);
            mCannedMsgsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mCannedMsgsDialog.setContentView(R.layout.canned_im_actions);
            // The new-line row reports to this screen's onClick. The adapter fills the container
            // with the canned list and calls onCannedIMChosen on a pick.
            mCannedMsgsDialog.findViewById(R.id.canned_im_actions_llCannedIM_newLine).setOnClickListener(this);

            LinearLayout cannedMessagesContainer = (LinearLayout) mCannedMsgsDialog.findViewById(R.id.canned_im_actions_lvMessages);
            ImCannedMessageListAdapter cannedAdapter = new ImCannedMessageListAdapter(getActivity(), cannedMessagesContainer, this);
            cannedAdapter.assignData(getPresenter().getCannedImList());
            mCannedMsgsDialog.show();
        }
    }

    private void showDeleteMsgsDialog() {
        List<Integer> selectedMessages = mNewAdapter.getSelectedItems();
        // Nothing happens with an empty selection. Otherwise the confirmation text is formatted
        // with the number of selected messages.
        if (!selectedMessages.isEmpty()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.tDelete)
                    .setMessage(String.format(getString(R.string.tDeleteMessages), selectedMessages.size()))
                    .setIcon(R.drawable.btn_delete_call_recording__comm_log_details)
                    .setCancelable(true)

                    .setPositiveButton(R.string.tYes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletion runs before the selection is cleared, since the presenter
                            // reads the selected items from the adapter. The toolbar swap happens
                            // in the MESSAGES_DELETED event.
                            getPresenter().deleteSelectedMessages(mNewAdapter);
                            getPresenter().clearMessageSelection(mNewAdapter);
                        }
                    })

                    .setNegativeButton(R.string.tNo, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    private void toggleParticipantDetailsPanel() {
        // The shadow view is re-anchored below whichever panel is visible. addRule on BELOW
        // replaces the previous anchor, so the two anchors never stack.
        if (mParticipantExpandedViewDisplayed) {
            mParticipantsExpandedPanelContainer.setVisibility(View.GONE);
            ((RelativeLayout.LayoutParams) mParticipantsPanelsShadow.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.im_message_screen_participants_panel_container);

            mParticipantExpandedViewDisplayed = false;
        } else {
            mParticipantsExpandedPanelText.setText(getPresenter().getParticipantsText());
            mParticipantsExpandedPanelContainer.setVisibility(View.VISIBLE);
            ((RelativeLayout.LayoutParams) mParticipantsPanelsShadow.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.im_message_screen_expanded_participants_panel_container);
            mParticipantExpandedViewDisplayed = true;
        }
    }

    private void dismissDialog(Dialog dialog) {
        // Closing is skipped for a null dialog or one that is not showing, so any stored dialog
        // field can be passed safely.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void animateTyping(boolean isAnimating) {
        int visibility;
        if (isAnimating) {
            visibility = View.VISIBLE;
            // The animation is started only when not already running, so repeated typing events do
            // not restart it from the first frame.
            if (!mAnimationDrawable.isRunning()) {
                mAnimationDrawable.start();
            }
        } else {
            visibility = View.GONE;
            mAnimationDrawable.stop();
        }
        mTypingImage.setVisibility(visibility);
    }

    private void openForwardToDialog(final String message) {

        // In IM sessions, a picked buddy receives the text as an IM on that buddy's own account
        // and address. Other session types use ContactPickerDialog with the presenter and the
        // text.
        if (getPresenter().getImSession().getSessionType() == ImSession.ESessionType.eIM) {
            final BuddyPickerDialog forwardToDialog = BuddyPickerDialog.create(getActivity(), true);

            forwardToDialog.setInteractionListener(new AbstractBuddyPickerDialog.Listener<Buddy>() {

                @Override
                public void onNavigationButtonPressed(View v) {
                    dismissDialog(forwardToDialog);
                }

                @Override
                public void onItemClicked(View item, int position, Buddy data) {
                    getPresenter().forwardMessageTo(data.getAccount(), data.getImAddress(), ImSession.ESessionType.eIM, message);
                    dismissDialog(forwardToDialog);
                }
            });

            forwardToDialog.show();
        } else {
            ContactPickerDialog dialog = new ContactPickerDialog(getActivity(), getPresenter(), message);
            dialog.setTitle(R.string.tChooseBuddyRecipient);
            dialog.show();
        }
    }

    /**
     * Runs on each pull-to-refresh, and checks remote sync again for the current session at that
     * moment before fetching.
     */
    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {
            if (RemoteSyncUtil.remoteSyncEnabled(ImConversationScreen.this.getPresenter().getImSession())) {
                fetchSyncedMsgsStart();
            }
        }
    }
}
