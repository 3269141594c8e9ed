/*
 * Lets the user pick IM recipients as chips and type a first message, then hands the queued
 * messages to a conversation screen. The chip view gets its suggestions from an XMPP picker
 * provider through onDataLoaded, and CustomFilter narrows them. The first buddy chip starts a
 * one-to-one session, a second turns it into a group chat session, and later chips are invited
 * into that room. Deleting chips undoes these steps. Participant notices and the typed text
 * collect in mMessagesToSend, which the send button passes in the details screen key. onStop
 * records which picker was open so a state restore can reopen it, and onDestroy deletes the
 * session unless a send happened.
 */
package com.lanvino.voip.ui.im.conversation;

import android.app.Dialog;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.dataprovider.XmppPickerProvider;
import com.lanvino.common.uireusable.dialogs.AbstractBuddyPickerDialog;
import com.lanvino.common.uireusable.dialogs.BuddyPickerDialog;
import com.lanvino.common.uireusable.dialogs.GroupChatPickerDialog;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.TextWatcherAdapter;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.dalrotra.chips.ChipEntry;
import com.dalrotra.chips.ChipsEntriesFilter;
import com.dalrotra.chips.ChipsListener;
import com.dalrotra.chips.ChipsView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ComposeScreen extends BaseScreen implements ChipsListener, View.OnClickListener, IFilterableDataProvider.DataProviderListener {

    /**
     * Log tag used only by debug(), which writes nothing unless the client runs in debug mode.
     */
    private static final String TAG = ComposeScreen.class.getSimpleName();

    /**
     * Keys under which the picker visibility flags are stored in the screen state and read back in
     * onRestoreScreenState.
     */
    private static final String BUDDY_PICKER_KEY = "buddyPicker";
    private static final String GROUP_CHAT_PICKER_KEY = "groupChatPicker";

    /**
     * Marker expected as the first instance-id element when this screen is opened (see loadData),
     * and also put first in the key passed to the conversation screen on send.
     */
    public static final String COMPOSE_MESSAGE_KEY = "compose_message";

    @Inject(R.id.compose_screen_chips_view)
    private ChipsView mChipsView;

    @Inject(back = ESetting.ColorBrandDefault, id = R.id.compose_screen_send_button)
    private ImageButton mSendButton;

    @Inject(R.id.compose_screen_input_field)
    private EditText mInputField;

    /**
     * Obtained in onCreate; every session start, delete, mark-read and invite below goes through
     * it.
     */
    private IImUICtrlEvents mImUiCtrl;

    /**
     * Source of the chip suggestions; its session is kept in step with mNewSession so that
     * refilter can adapt the suggestions to the current participants.
     */
    private XmppPickerProvider mDataProvider;
    private BuddyPickerDialog mBuddyPickerDialog;
    private GroupChatPickerDialog mGroupChatPickerDialog;

    /**
     * Written in onStop from the dialogs' actual visibility, saved with the screen state, and used
     * on restore to reopen at most one picker.
     */
    private boolean mShowBuddyPicker;
    private boolean mShowGroupChatPicker;

    /**
     * Session being composed: one-to-one after the first buddy chip, replaced by a group chat
     * session when a second chip arrives; null until then.
     */
    private ImSession mNewSession;

    /**
     * Queue handed to the conversation screen on send: "(added participant)" notices are appended
     * as participants join, removed again when their chip is deleted, and the typed text is
     * appended last on send.
     */
    private List<String> mMessagesToSend = new ArrayList<>();

    /**
     * Cleared on send so that onDestroy keeps the session the conversation screen is about to use;
     * otherwise an abandoned compose deletes it.
     */
    private boolean mDeleteImSession = true;

    public ComposeScreen(MainActivity mainActivity) {
        super(mainActivity);
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        mDataProvider = new XmppPickerProvider();
        mChipsView.setChipsFilter(new CustomFilter());
        mChipsView.setMode(ChipsView.Mode.ONLY_SUGGESTIONS);
        mChipsView.setChipsListener(this);
        mSendButton.setOnClickListener(this);
        // The button starts unclickable; updateSendButton enables it only once there is non-blank
        // text and at least one chip.
        mSendButton.setClickable(false);
        // Every edit of the message field re-evaluates whether sending is possible.
        mInputField.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                updateSendButton();
            }
        });

        // Controller used by createNewSession and the other session operations, so it is fetched
        // before loadData may add a chip.
        mImUiCtrl = getMainActivity().getUIController().getImUICBase().getUICtrlEvents();
        mToolbarLeft.setTitle(R.string.tImStatusBarTickerText);

        // The listener is attached before initialize so that the provider's load reaches
        // onDataLoaded, which fills the chip suggestions.
        mDataProvider.attachListener(this);
        mDataProvider.initialize();

        // Pre-fills a recipient when the screen was opened for a specific buddy.
        loadData();
    }

    /**
     * Expects an instance id such as ["compose_message", buddy]: that adds the buddy as the first
     * chip, while ["compose_message"] alone leaves the chips empty. A null key, an empty list or
     * any other first element does nothing.
     */
    private void loadData() {
        if (getScreenKey() == null ||
                getScreenKey().getScreenInstanceId() == null ||
                getScreenKey().getScreenInstanceId().isEmpty()) {
            return;
        }

        Object firstParam = getScreenKey().getScreenInstanceId().get(0);

        if (!COMPOSE_MESSAGE_KEY.equals(firstParam)) {
            return;
        }

        if (getScreenKey().getScreenInstanceId().size() > 1) { // if compose to buddy
            // The second element is used only if it is a Buddy; other objects are ignored.
            if (getScreenKey().getScreenInstanceId().get(1) instanceof Buddy) {
                Buddy buddy = (Buddy) getScreenKey().getScreenInstanceId().get(1);

                mChipsView.addChip(buddy);
            }
        }
    }

    @Override
    protected void onStart() {
        // The navigation screen is hidden and the window resizes for the soft keyboard, so the
        // input field stays visible while typing; onStop reverses both.
        super.onStart();

        ((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        ((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

        // Stops suggestion updates while the screen is not started.
        mDataProvider.detachListener();

        // Visibility must be read before the dismiss calls below, because a dismissed dialog no
        // longer reports itself as showing.
        mShowBuddyPicker = isDialogShowing(mBuddyPickerDialog);
        mShowGroupChatPicker = isDialogShowing(mGroupChatPickerDialog);

        dismiss(mBuddyPickerDialog);
        dismiss(mGroupChatPickerDialog);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A session that was never sent from is deleted so an abandoned compose leaves no empty
        // conversation behind.
        if (mDeleteImSession && mNewSession != null) {
            mImUiCtrl.deleteImSession(mNewSession);
            mNewSession = null;
        }

        mBuddyPickerDialog = null;
        mGroupChatPickerDialog = null;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.compose_screen;
    }

    @Override
    public EScreen getScreen() {
        return EScreen.ComposeScreen;
    }

    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Im;
    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {
        // Saves the flags captured in the last onStop, not the live dialog state.
        state.setData(BUDDY_PICKER_KEY, mShowBuddyPicker);
        state.setData(GROUP_CHAT_PICKER_KEY, mShowGroupChatPicker);
    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState state) {
        if (state != null) {
            // With no stored state the flags keep their values from this instance's last onStop.
            mShowBuddyPicker = (boolean) state.getData(BUDDY_PICKER_KEY);
            mShowGroupChatPicker = (boolean) state.getData(GROUP_CHAT_PICKER_KEY);
        }

        // The buddy picker is reopened only while no recipient is chosen; otherwise the group chat
        // picker is reopened if it had been showing.
        if (mShowBuddyPicker && mChipsView.getChips().isEmpty()) {
            showBuddyPicker();
        } else if (mShowGroupChatPicker) {
            showGroupChatPicker();
        }
    }

    @Override
    protected boolean onPrepareOptionsMenu(Menu menu) {
        // Single always-visible toolbar action for adding participants.
        menu.add(Menu.NONE, R.id.miImAddParticipant, Menu.NONE, R.string.tAddParticipants)
                .setIcon(recolorForToolbar(R.drawable.icon_add))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;

        switch (item.getItemId()) {
            case R.id.miImAddParticipant: {
                // At the participant limit only a toast is shown. With no chips the plain buddy
                // picker picks the first recipient; otherwise the group chat picker, built from
                // mNewSession, adds more.
                if (mChipsView.getChips().size() == ImConversationScreen.MAX_GROUP_CHAT_PARTICIPANTS) {
                    CustomToast.makeCustText(getMainActivity(), R.string.tMaxGCParticipantsReached, Toast.LENGTH_SHORT).show();
                } else {
                    if (mChipsView.getChips().isEmpty()) {
                        showBuddyPicker();
                    } else {
                        showGroupChatPicker();
                    }
                }
                break;
            }

            default: {
                // Any other item is left to the base screen.
                processed = super.onOptionsItemSelected(item);
                break;
            }
        }

        return processed;
    }

    @Override
    public void onChipAdded(ChipsView.Chip chip) {
        // Only Buddy entries change sessions; other entries just re-evaluate the send button.
        if (chip.getEntry() instanceof Buddy) {
            Buddy buddy = (Buddy)chip.getEntry();

            // The count already includes the new chip, so size 1 means this is the first recipient
            // and a one-to-one session is started for it.
            if (mChipsView.getChips().size() == 1) {
                debug("onItemClicked(): Creating new IM session or fetching existing one.");

                mNewSession = createNewSession(buddy);
                mDataProvider.setImSession(mNewSession);
            } else if (mChipsView.getChips().size() > 1 && mChipsView.getChips().size() <= ImConversationScreen.MAX_GROUP_CHAT_PARTICIPANTS) {
                if (mNewSession.getMUCRoom() == null) {
                    debug("onItemClicked(): Creating group chat room.");

                    ImSession session = createGroupChatSession(mNewSession);

                    // createGroupChatSession returns null when fewer than two chips exist or no
                    // account is found; the previous session is then kept.
                    if (session != null) {
                        mNewSession = session;
                    }

                    debug("Setting new session to the data provider. It is " + mNewSession);

                    mDataProvider.setImSession(mNewSession);
                } else {
                    debug("onItemClicked(): Adding buddy to existing room.");

                    addBuddyToGroupChat(mNewSession, buddy);
                }
            } else if (mChipsView.getChips().size() > ImConversationScreen.MAX_GROUP_CHAT_PARTICIPANTS) {
                CustomToast.makeCustText(getMainActivity(), R.string.tMaxGCParticipantsReached, Toast.LENGTH_SHORT).show();

                mChipsView.removeChipBy(chip.getEntry());
            }

            // Suggestions are refiltered so they reflect the session now set on the provider.
            mDataProvider.refilter();
        }
        updateSendButton();
    }

    private ImSession createNewSession(Buddy buddy) {
        // Always starts a plain IM session on the buddy's own account and IM address, whatever
        // session type the controller reports.
        return mImUiCtrl.startImSession(buddy.getAccount(), buddy.getImAddress(), ImSession.ESessionType.eIM);
    }

    @Override
    public void onChipDeleted(ChipsView.Chip chip) {
        if (chip.getEntry() instanceof Buddy) {
            Buddy buddy = (Buddy)chip.getEntry();

            // The count is taken after the deletion. For example, 3 chips becoming 2 removes that
            // participant and its queued notice, while 2 becoming 1 also deletes the group session
            // and starts a one-to-one session with the remaining chip.
            if (mChipsView.getChips().size() >= 1) {
                removeBuddyFromGroupChat(buddy);

                if (mChipsView.getChips().size() == 1) {
                    mImUiCtrl.deleteImSession(mNewSession);

                    mNewSession = createNewSession((Buddy)mChipsView.getChips().get(0).getEntry());
                }
            } else if (mChipsView.getChips().isEmpty()) {
                if (mNewSession != null) {
                    mImUiCtrl.deleteImSession(mNewSession);
                    mDataProvider.setImSession(null);
                }
            }

            mDataProvider.refilter();
        }
        updateSendButton();
    }

    @Override
    public void onTextChanged(CharSequence text) {
        // Typing in the chip view also re-checks the send button.
        updateSendButton();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.compose_screen_send_button: {
                // Same condition as updateSendButton: non-blank text and at least one chip.
                if (!mInputField.getText().toString().trim().isEmpty() && !mChipsView.getChips().isEmpty()) {
                    // Without a session there is nothing to send into, so the user gets the
                    // no-active-account toast and stays on this screen.
                    if (mNewSession == null) {
                        Log.d(LOG_TAG, "Error: new IM session is null");

                        CustomToast.makeCustText(getMainActivity(), R.string.tNoAccountActive, Toast.LENGTH_SHORT).show();

                        break;
                    }

                    // The session is marked read and remembered as the last IM session before the
                    // conversation screen takes it over.
                    mImUiCtrl.markImSessionAsRead(mNewSession);
                    mImUiCtrl.setLastIMSession(mNewSession);

                    mDeleteImSession  = false;

                    String message = mInputField.getText().toString().trim();

                    // The typed text goes after any participant notices already queued, so the
                    // conversation screen receives the notices first.
                    mMessagesToSend.add(message);

                    // The target screen follows the controller's current session type: SMS screen
                    // for SMS, conversation screen otherwise.
                    EScreen screenName = mImUiCtrl.getSessionType() == ImSession.ESessionType.eSMS ? EScreen.ImSmsScreen : EScreen.ImConversationScreen;
                    // The key carries COMPOSE_MESSAGE_KEY and the whole queue as its instance id.
                    ScreenStateStorage.ScreenKey screenKey = new ScreenStateStorage.ScreenKey(screenName.getScreenID(), ComposeScreen.COMPOSE_MESSAGE_KEY, mMessagesToSend);

                    getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenKey, false);
                }
                break;
            }

            default:
                break;
        }
    }

    @Nullable
    private ImSession createGroupChatSession(ImSession imSession) {
        ImSession newSession = null;

        if (mChipsView.getChips().size() < 2) {
            return null;
        }

        //Add presence!
        Buddy inviteeBuddy = (Buddy)mChipsView.getChips().get(1).getEntry();

        // Works on a new Presence built from the buddy's presence.
        Presence buddyPresence = new Presence(inviteeBuddy.getPresence());

        String buddyAccountId = buddyPresence.getAccountId();
        // The account is looked up from the invitee's presence, falling back to the primary
        // account; if both are missing the user is told and null is returned.
        Account acc = Controllers.get().accounts.getAccount( buddyAccountId );

        if ( acc == null ) {
            acc = Controllers.get().accounts.getPrimaryAccount();
        }

        Log.d(LOG_TAG, "Initiate a group chat for: " + imSession.getRemoteAddress() + "; " + buddyPresence.getAddress());

        if ( acc == null ) {
            if (getMainActivity() != null) {
                CustomToast.makeCustText(getMainActivity(), R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
            }
            return null;
        }

        String fromUri = imSession.getRemoteAddress();

        // Just delete original session
        if (imSession.getNumberOfTotalMessages() < 1) {
            Log.d(LOG_TAG, "The original IM session doesn't have message. Delete it");

            mImUiCtrl.deleteImSession(imSession);
        }

        // The room is opened with the account's nickname, the first party's address, the invitee's
        // address and the controller's current session type.
        newSession = mImUiCtrl.startGroupChatSession(acc.getStr(EAccSetting.Nickname), fromUri, buddyPresence.getAddress(), mImUiCtrl.getSessionType());
        // Marking the room as not yet created on the server makes addBuddyToGroupChat queue later
        // invitees locally instead of sending invites.
        newSession.setMUCRoomCreatedOnServer(false);
        newSession.setPresence(buddyPresence);

        // Both the original party and the invitee are recorded as participants, and the room is
        // marked active.
        newSession.addRemoveParticipant(fromUri, null, true, false, false);
        newSession.addRemoveParticipant(buddyPresence.getAddress(), null, true, false, false);
        newSession.setMUCRoomActive(true);

        // For SIP accounts the session gets the contact id of the matching SipBuddy when one
        // exists.
        if (buddyPresence.getAccountType() == EAccountType.Sip) {
            //Set real contactId to created session
            SipBuddy b = (SipBuddy)Controllers.get().buddy.getBuddy(buddyPresence.getAddress(), buddyPresence.getAccountId());

            if (b != null) {
                newSession.setContactId(b.getContactId());
            }
        }

        String inviterUri = fromUri;

        // Keep the invitees until the room is created on the server
        newSession.setMUCRoomCreatedOnServer(false);
        // Both parties are kept as invitees so they can be invited once the room exists on the
        // server.
        newSession.addRemoveInviteesBeforeCreation(inviterUri, true);
        newSession.addRemoveInviteesBeforeCreation(buddyPresence.getAddress(), true);

        // A notice such as "(<added participant text>)" built from the new session's nickname is
        // queued, and removeBuddyFromGroupChat later matches on the same pattern.
        String message = String.format(Locale.getDefault(), "(%s)", LocalString.getStr(R.string.tAddedParticipant, newSession.getNickname()));
        mMessagesToSend.add(message);

        return newSession;
    }

    /**
     * Adds the buddy as a participant and either queues it as an invitee (room not yet on the
     * server, always counted as invited) or sends a group chat invite whose result decides whether
     * the "(added participant)" notice is queued.
     */
    private void addBuddyToGroupChat(ImSession groupChatSession, Buddy buddy) {
        Presence pres = buddy.getPresence();
        ImSession target = groupChatSession;
        target.addRemoveParticipant(pres.getAddress(), null, true, false, false);

        boolean invite = false;
        if (target.getMUCRoomCreatedOnServer() == false) {
            // room not created yet - add invitation to local array
            target.addRemoveInviteesBeforeCreation(pres.getAddress(), true);
            invite = true;
        } else {
            invite = mImUiCtrl.sendGcInvite(target, pres.getAddress());
        }

        if ( invite ) {
            String message = String.format(Locale.getDefault(), "(%s)", LocalString.getStr(R.string.tAddedParticipant, pres.getNickname()));
            mMessagesToSend.add(message);
        }
    }

    /**
     * Drops the buddy from the session's participants and removes the first queued message that
     * contains its "(added participant)" notice; only one match is removed, so a second identical
     * notice stays queued.
     */
    private void removeBuddyFromGroupChat(Buddy buddy) {
        mNewSession.removeInactiveParticipant(buddy.getPresence().getAddress());

        Iterator<String> it = mMessagesToSend.iterator();
        String template = String.format(Locale.getDefault(), "(%s)", LocalString.getStr(R.string.tAddedParticipant, buddy.getPresence().getNickname()));

        while (it.hasNext()) {
            String queuedMessage = it.next();
            if (queuedMessage.contains(template)) {
                it.remove();
                break;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////

    private void dismiss(Dialog dialog) {
        // Dismissal goes through the dialog controller and tolerates a dialog that was never
        // created.
        if (dialog != null) {
            Controllers.get().dialog.dismiss(dialog);
        }
    }

    private void showBuddyPicker() {
        // A new dialog is built on every call; a picked buddy becomes a chip, which drives
        // onChipAdded, and both closing and picking dismiss it.
        mBuddyPickerDialog = BuddyPickerDialog.create(getMainActivity(), true);
        mBuddyPickerDialog.setInteractionListener(new AbstractBuddyPickerDialog.Listener<Buddy>() {
            @Override
            public void onNavigationButtonPressed(View v) {
                mBuddyPickerDialog.dismiss();
            }

            @Override
            public void onItemClicked(View item, int pos, @Nullable Buddy buddy) {
                if (buddy != null) {
                    mChipsView.addChip(buddy);
                }

                mBuddyPickerDialog.dismiss();
            }
        });

        Controllers.get().dialog.show(mBuddyPickerDialog);
    }

    private void showGroupChatPicker() {
        // Built from mNewSession, the session that picked buddies will join.
        mGroupChatPickerDialog = GroupChatPickerDialog.create(getMainActivity(), mNewSession, true);
        mGroupChatPickerDialog.setInteractionListener(new AbstractBuddyPickerDialog.Listener<Buddy>() {
            @Override
            public void onNavigationButtonPressed(View v) {
                mGroupChatPickerDialog.dismiss();
            }

            @Override
            public void onItemClicked(View item, int pos, @Nullable Buddy buddy) {
                if (buddy != null) {
                    mChipsView.addChip(buddy);
                }

                mGroupChatPickerDialog.dismiss();
            }
        });

        Controllers.get().dialog.show(mGroupChatPickerDialog);
    }

    /**
     * Copies every provider item into the chip view; narrowing by typed text is left to
     * CustomFilter.
     */
    private void setSuggestions() {
        int size = mDataProvider.getItemsCount();

        List<ChipEntry> suggestions = new ArrayList<>();

        for (int i = 0; i < size; i++) {
            suggestions.add(mDataProvider.getItemAt(i));
        }

        mChipsView.setSuggestions(suggestions);
    }

    private boolean isDialogShowing(Dialog d) {
        return d != null && d.isShowing();
    }

    /**
     * With an empty constraint all suggestions are returned in provider order. Otherwise entries
     * whose display name contains the constraint, ignoring case, are kept and sorted by
     * lower-cased name: for "an" over Brian, Anna and Tom the result is Anna, Brian.
     */
    private class CustomFilter implements ChipsEntriesFilter {
        @Override
        public List<ChipEntry> filter(CharSequence constraint, List<ChipEntry> suggestions) {
            List<ChipEntry> newSuggs = new ArrayList<>();

            if (TextUtils.isEmpty(constraint)) {
                newSuggs.addAll(suggestions);
            } else {
                for (ChipEntry entry : suggestions) {
                    if (entry.getDisplayName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        newSuggs.add(entry);
                    }
                }

                Collections.sort(newSuggs, new Comparator<ChipEntry>() {
                    @Override
                    public int compare(ChipEntry o1, ChipEntry o2) {
                        return o1.getDisplayName().toLowerCase().compareTo(o2.getDisplayName().toLowerCase());
                    }
                });
            }

            return newSuggs;
        }
    }

    private void debug(String msg) {
        if (ClientConfig.get().isDebugMode()) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Whitespace-only text counts as empty, so "  " keeps the button off. Enabled and clickable
     * are set together because onCreate turned clickability off separately.
     */
    private void updateSendButton() {
        final boolean enabled = !mInputField.getText().toString().trim().isEmpty() && !mChipsView.getChips().isEmpty();

        mSendButton.setEnabled(enabled);
        mSendButton.setClickable(enabled);
    }

    @Override
    public void onDataLoaded(boolean isEmpty) {
        setSuggestions();
    }

    @Override
    public void onDataLoading() {}
}
