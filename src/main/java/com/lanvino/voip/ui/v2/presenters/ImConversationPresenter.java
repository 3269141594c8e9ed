/*
 * Drives a conversation screen shared by SMS and IM sessions: it binds one ImSession from the
 * screen bundle and turns user actions into controller calls, such as sending, calling, copying,
 * deleting, forwarding and voice input. It also turns IM, presence, account and network controller
 * callbacks into presenter events for the view. Group chats get extra handling: the first message
 * queues the participants as invitees and asks the server to create the chat room. The nested data
 * provider rebuilds the message list from the bound session whenever updateMessages is called. All
 * session-dependent calls rely on onScreenStart having run first.
 */
package com.lanvino.voip.ui.v2.presenters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.RoundedBackgroundSpan;
import com.lanvino.common.uireusable.adapters.ImMessageListAdapter;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.ImListItemData;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.EmoticonUtils;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.contacts.base.interfaces.IContactPickerCallback;
import com.lanvino.voip.ui.im.canned.CannedIM;
import com.lanvino.voip.uicontroller.tab.SimpleNotification;
import com.lanvino.voip.util.GenbandUIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Presenter for "IM Conversation Screen"
 * IMPORTANT: this presenter will be resuable by both SMS Conversation screen and IM Conversation screen
 */
public class ImConversationPresenter extends AbstractPresenter implements
		IImCtrlObserver,
		IPresenceCtrlObserver,
		IAccountsCtrlObserver, INetworkCtrlObserver, IContactPickerCallback {
	
	/**
	 * Right padding in dp for the message field when the voice input button is shown;
	 * NORMAL_EDIT_MARGIN is used when it is hidden.
	 */
	private static final int BIGGER_EDIT_MARGIN = 32;
	/**
	 * getBuddiesForGc stops offering buddies once the session already has this many participants.
	 */
	private static final int MAX_GROUP_CHAT_PARTICIPANTS = 10;
	private static final int NORMAL_EDIT_MARGIN = 8;
	/**
	 * Bundle key whose string value onScreenStart uses to look up the session through the IM
	 * controller.
	 */
	public static final String SESSION_KEY = "SESSION_KEY";
	private static final String TAG = ImConversationPresenter.class.getSimpleName();
	
	public enum Events implements IPresenterEventTypeEnum{
		PRESENCE_CHANGED, SYNC_IM_LOAD_COMPLETE, ON_IM_ERROR, IM_DATA_UPDATED, USER_TYPING, MUC_ROOM_ACTIVATED, ACCOUNTS_CHANGED,
		DATA_CONNECTION_CHANGED, SHOW_NUMBER_CHOOSER_4CALL, MESSAGES_COPIED, MESSAGES_DELETED, MESSAGE_FORWARDED, SHOW_TOAST;

		/**
		 * Each constant is its own event type.
		 */
		@Override
		public IPresenterEventTypeEnum getType() {
			return this;
		}
	}
	
	/**
	 * Set by onScreenStart, replaced by forwardMessageTo and cleared by onScreenStop; most public
	 * methods check it for null first.
	 */
	private ImSession mImSession;
	/**
	 * Read once at construction, so later changes to the setting take effect only in a new
	 * presenter.
	 */
	private boolean mHasRemoteSync;
	/**
	 * Holds the best speech match until getVoiceInputResult reads it, and optionally clears it.
	 */
	private String mVoiceInputResult;
	private final ImMessageDataProvider mDataProvider;
	
	/**
	 * The four observers attached here are detached in onDestroy; keep both lists in step, or
	 * callbacks will reach a destroyed presenter.
	 */
	public ImConversationPresenter() {
		Observables.get().im.attachObserver( this );
		Observables.get().presence.attachObserver(this);
		Observables.get().accounts.attachObserver(this);
		Observables.get().network.attachObserver(this);
    	mHasRemoteSync = Controllers.get().settings.getBool( ESetting.FeatureRemoteSync );
    	mDataProvider = new ImMessageDataProvider();

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Observables.get().im.detachObserver( this );
		Observables.get().presence.detachObserver(this);
		Observables.get().accounts.detachObserver(this);
		Observables.get().network.detachObserver(this);
	}
	
	/**
	 * Binds the presenter to the IM session given in the bundle.
	 */
	public void onScreenStart(Bundle bundle) {
		// Without the key, the current session stays as it was. The controller is given the
		// session type, and the data provider gets the same session so its list matches this
		// screen.
		if (bundle.containsKey(SESSION_KEY)) {
			String key = bundle.getString(SESSION_KEY);
			mImSession = mControllers.im.getImSessionByKey(key);
			if(mImSession !=null){
				mControllers.im.setSessionType( mImSession.getSessionType() );
				mDataProvider.setImSession(mImSession);
			}
		}
		
	}
	
	/**
	 * Only the presenter's own reference is cleared here.
	 */
	public void onScreenStop() {
		mImSession = null;
	}
	
	public ImSession getImSession() {
		return mImSession;
	}
	
	public ImMessageDataProvider getDataProvider() {
		return mDataProvider;
	}
	
	public void updateMessages(){
		mDataProvider.updateMessages();
	}
	
	/**
	 * Does nothing when no session is bound.
	 */
	public void markImSessionAsRead() {
		if ( mImSession != null){
			mControllers.im.markImSessionAsRead( mImSession );
		}
	}
	
	/**
	 * Returns true when the message was handed to the controller, or when a group chat room
	 * creation was started. An empty or null message returns false without any work.
	 */
	public boolean sendMessage(final String message) {
		boolean returnValue = false;

		if ( !TextUtils.isEmpty( message ) ) {

			// For a group chat the room must exist on the server before normal sending; until then
			// the message is held as pending.
			if ( mImSession.isGroupChat() ) {

				// An inactive room is rebuilt: every non-empty participant address is queued as an
				// invitee, and the room is marked as not created so the next block requests it.
				if ( ! mImSession.getMUCRoomActive() ) {
					// queue all participants as invitees for the room to be created
					final Set<String> allParticipants = mImSession.getFullyQualifiedParticipants();

					if (allParticipants != null && allParticipants.size() >= 1) {
						for (String party : allParticipants) {
							if(!TextUtils.isEmpty(party)) {
								mImSession.addRemoveInviteesBeforeCreation( party, true );
							}
						}
						mImSession.setMUCRoomCreatedOnServer( false );
					}
					else{   //There are not more participants
						// A group chat with no participants has no one to invite, so nothing is
						// sent and false is returned.
						return returnValue;
					}
				}

				if ( ! mImSession.getMUCRoomCreatedOnServer() ) {

					// The pending message is cleared before the flag is set and then stored, so
					// the room creation never sees a stale message.
					mImSession.setPendingMUCMsg( null );
					mImSession.setMUCRoomCreatedOnServer( true ); // set before the room creation is requested
					mImSession.setPendingMUCMsg( message );
					mImSession.setLastUnsentMessage( "" );

					// The result of createMUCRoom is not used; the method returns true even when
					// creation fails, and the failure toast comes from createMUCRoom.
					createMUCRoom();

					return true;
				}
			}

			if (!message.isEmpty()) {

				// Inject the emoticons, if enabled
				String s;
				// Emoticons are injected only when the global setting is on; otherwise the text is
				// sent as typed.
				if(Controllers.get().settings.getBool(ESetting.FeatureInsertUnicodeEmoticons))
					s = EmoticonUtils.injectEmoticons(message);
				else
					s = message;

				InstantMessage im = new InstantMessage( mImSession, InstantMessage.EInstantMessageType.Outgoing, s );
				returnValue = mControllers.im.sendMessage( im );

				// On success the saved draft is cleared; on failure the view gets a toast event.
				if ( returnValue ) {
					mImSession.setLastUnsentMessage("");
				} else {
					firePresenterEvent(Events.SHOW_TOAST, R.string.tAddParticipantFailed);
				}
			}
		}
		return returnValue;
	}
	
	
	/**
	 * Sends a message of type Local into the current session. sessionContainsMessages ignores this
	 * type when choosing the group chat title.
	 */
	public void sendLocalMsg(final String message ) {

		InstantMessage im = new InstantMessage(mImSession, InstantMessage.EInstantMessageType.Local, message);

		// The external id is the current time in milliseconds as a string.
		im.setExternalId("" + System.currentTimeMillis());

		mControllers.im.sendMessage( im );
	}
	
	/**
	 * Asks the IM controller to create the room for the current session. On failure it posts a
	 * notification and fires a toast event, then returns the controller's result.
	 */
	private boolean createMUCRoom() {
		boolean retVal = mControllers.im.createMUCRoom(mImSession);

		if ( ! retVal ) {

			new SimpleNotification(LocalString.getStr(R.string.tAddParticipantFailed), SimpleNotification.DEF_TITLE, -1);
			firePresenterEvent(Events.SHOW_TOAST, R.string.tAddParticipantFailed);

		}

		return retVal;
	}

	/**
	 * @return true if it's hardwired account
	 */
	public boolean isHardwiredSession() {
		// Needs a bound session, the global FeatureX setting and the session account's Hardwired
		// flag, all three.
		return mImSession != null && Controllers.get().settings.getBool(ESetting.FeatureX) && mImSession.getAccount().getBool(EAccSetting.Hardwired);
	}
	
	/**
	 * @return true if it's group chat
	 */
	public boolean isGroupChat(){
		return mImSession != null && mImSession.isGroupChat();
	}
	
	/**
	 * @return true if it's group chat AND if it has participants
	 */
	public boolean imSessionHasParticipants() {
		// A one-to-one session returns false even if it reports participants.
		return mImSession != null && mImSession.isGroupChat() && mImSession.getNumParticipants() > 0;
	}
	
	/**
	 * @return title to be shown for this imSession
	 */
	public String getTitle(){
		// Group chats show "Group Chat" once the room is created and active, otherwise "New Group
		// Chat" until sessionContainsMessages finds a real message. One-to-one chats show the
		// nickname when a contact id above 0 is linked, else the nickname formatted as a phone
		// number.
		return mImSession == null ? "" : (mImSession.isGroupChat() ? (mImSession.getMUCRoomCreatedOnServer() && mImSession.getMUCRoomActive() ? getString( R.string.tGroupChat ) : getString( !sessionContainsMessages() ? R.string.tNewGroupChat : R.string.tGroupChat)) :
			(mImSession.getContactId() > 0 ? mImSession.getNickname() : mControllers.phone.getFormattedNumber( mImSession.getNickname(), false )));	
	}
	
	/**
	 * @return icon to be shown for GC
	 */
	public Drawable getGcIcon(){
		// The available icon needs the room both created on the server and active; every other
		// case, including no session, gets the disabled icon.
		return mImSession != null && mImSession.getMUCRoomCreatedOnServer() && mImSession.getMUCRoomActive() ? getCurrentActivity().getResources().getDrawable( R.drawable.icon_group_available )
				: getCurrentActivity().getResources().getDrawable( R.drawable.icon_group_disabled );
	}
	
	/**
	 * If it's a SMS Session returns true if FeatureLimitSMSCompositionLength is on
	 * @return true if the counter should be on or off
	 */
	public boolean showCounterVisibility(){
		// Uses the same conditions as createMsgFilters, so the counter is shown exactly when the
		// length filter is applied.
		return mImSession != null && mImSession.getSessionType() == ImSession.ESessionType.eSMS && mControllers.settings.getBool( ESetting.FeatureLimitSMSCompositionLength ) ;
	}
	
	/**
	 * If it's a SMS Session returns a max Length filter
	 * @return filter
	 */
	public InputFilter[] createMsgFilters() {
		// Returns an empty array rather than null when no limit applies, so setting it on a field
		// removes any earlier length filter.
		return mImSession != null && mImSession.getSessionType() == ImSession.ESessionType.eSMS && mControllers.settings.getBool(ESetting.FeatureLimitSMSCompositionLength) ? new InputFilter[] { new InputFilter.LengthFilter( InstantMessage.MessageMaxLength ) } : new InputFilter[0];
	}
	
	/**
	 * Returns null when there is no session, no presence, or nothing to show.
	 */
	public Drawable getPresenceIcon(){
		Drawable drawable = null;
		
		if ( mImSession != null  && mImSession.getPresence() != null ){
			boolean isSms = mImSession.getSessionType() == ImSession.ESessionType.eSMS;

			// SMS sessions show the SMS icon only if the resource flag allows it; IM sessions show
			// the status icon only when GenbandUIUtil.showPresenceStatus accepts the presence.
			if ( isSms && getCurrentActivity().getResources().getBoolean(R.bool.showPresenceDrawableOnSmsConversationScreen) )
				drawable = getCurrentActivity().getResources().getDrawable( R.drawable.im_sms_icon );
			else if ( !isSms )
				if ( GenbandUIUtil.showPresenceStatus( mImSession.getPresence() ) )
					drawable = getCurrentActivity().getResources().getDrawable( mImSession.getPresence().getStatus().getIconResourceId() );
		}
		return drawable;
	}
	
	public String getPresenceNote(){
		// Returns null when there is no session or presence.
		return ( mImSession != null  && mImSession.getPresence() != null ) ? mImSession.getPresence().getPresenceNote() : null;
	}
	
	/**
	 * Needs at least one active SIP account. A SIP session can then always be called; any other
	 * session needs an XMPP buddy whose vCard has at least one phone number.
	 */
	public boolean canCall(){
		boolean z = false;

        List<Account> activeAccounts = mControllers.accounts.getActiveAccounts( EAccountType.Sip );
        if ( activeAccounts != null && !activeAccounts.isEmpty()) {

        	if ( mImSession.getAccountType() != EAccountType.Sip ) {

                // The buddy is looked up by the session's remote address and account id; a buddy
                // that is not an XmppBuddy leaves the result false.
                Buddy buddy = mControllers.buddy.getBuddy( mImSession.getRemoteAddress(), mImSession.getAccountId());
            	if ( buddy instanceof XmppBuddy ) {

                    VCard vcard = ((XmppBuddy) buddy).getVCard();

                    if ( vcard != null && vcard.getPhoneList() != null && !vcard.getPhoneList().isEmpty() ){
                    	z = true;
                    }
            	}
        	}
        	else{
        		z = true;
        	}
        }
		
		return z;
	}
	/**
	 * Only logs and returns when provisioning is on but not logged in, or when canCall is false;
	 * otherwise it dials the SIP address or the XMPP buddy's number.
	 */
	public void call(CharSequence displayName) {
		if ( mControllers.settings.getBool(ESetting.FeatureProvisioning ) && mControllers.provisioning.getLoginState() != EProvisioningLoginState.LoggedIn ){
			Log.w( TAG, "call - Trying to call when logged out" );
		} else if ( !canCall() ) {
			Log.w( TAG, "call - Trying to call with no registered accounts" );
		} else{
			if ( mImSession.getAccountType() == EAccountType.Sip ) {

				callSipNumber( displayName );

			} else {
				callXmppBuddy();
			}
		}
	}
	
	/**
	 * Checks whether session has at least one message with other than Local or TimeStamp type
	 */
	private boolean sessionContainsMessages() {
		
		// Stops at the first message whose type is neither Local nor TimeStamp. For example, a
		// session holding only a timestamp and a local notice returns false.
		boolean z = false;
		
		if ( mImSession != null ) {

			if ( mImSession.getNumberOfTotalMessages() != 0 ) {

				for ( InstantMessage im : mImSession.getReadOnlyList() ) {
					if ( im.getMessageType() != InstantMessage.EInstantMessageType.Local && im.getMessageType() != InstantMessage.EInstantMessageType.TimeStamp ) {
						z = true;
						break;
					}
				}
			}
		}

		return z;
	}
		/**
		 * Dials the session's remote address, or an empty address if there is none, through the
		 * session's account. The display name comes from the first source that has one: a buddy,
		 * then the caller's displayName when the contact id is above -1, then the first Genband
		 * contact for the address.
		 */
		private void callSipNumber(CharSequence displayName) {
			String contactAddress;
        String name;
 
            if ( mImSession.getRemoteAddress() != null )
            {
            	contactAddress = mImSession.getRemoteAddress();
            }
            else
            {
            	contactAddress = "";
            }
            
            name = null;
            
            Buddy buddy = mControllers.buddy.
                            getBuddy( contactAddress, mImSession.getAccountId());
            if ( buddy != null )
            {
                name = buddy.getDisplayName();
            }
            else if ( mImSession.getContactId() > -1 && !TextUtils.isEmpty( displayName ))
            {
                name = displayName.toString();
            }
            else // check if we can retrieve contact display name from GenBand Core
            {
            	// Genband lookup runs only when Genband is enabled; if no contact matches, it only
            	// logs and the call goes on with a null name.
            	if ( mControllers.settings.genbandEnabled() )
            	{
            		final List<GenbandContactDataObject> genContacts =
            			mControllers.genbandContact.getContactByAddress( contactAddress, mImSession.getAccountId() );
            		if ( !genContacts.isEmpty() )
            		{
            			GenbandContactDataObject contact = genContacts.get( 0 );
            			name = contact.getDisplayName();
            		}
            		else
            		{
            			Log.w( "There is no Genband friend with address '" + contactAddress + "'" );
            		}
            	}
            }
            // The call is placed even when no name was found.
            if ( !mControllers.phone.
                call( contactAddress, mImSession.getAccountId(), name, CallData.ECallType.Generic))
            {
                @SuppressWarnings("unused")
                BriaError error = mControllers.phone.getLastError();
            }

    }

    /**
     * No numbers only logs an error, one number is dialled at once, and several numbers fire
     * SHOW_NUMBER_CHOOSER_4CALL with the buddy so the view can offer a choice, which then calls
     * callXmppNumber.
     */
    private void callXmppBuddy()
    {
        List< VCard.PhoneNumberType > numbers = null;

        Buddy buddy = mControllers.buddy.getBuddy( mImSession );

        // A null buddy or a null vCard throws NullPointerException here; it is caught and leaves
        // numbers null, which the next check treats as "no numbers".
        try {
            numbers = ((XmppBuddy) buddy).getVCard().getPhoneList();
        }
        catch ( NullPointerException e) { /* no numbers */ }

        if ( numbers == null || numbers.isEmpty() ) {
            Log.e( TAG, "callXmppBuddy - unexpected case: xmpp buddy has no phone numbers" );
        }
        // if have only 1 number, then call to it immediately
        else if ( numbers.size() == 1 ){
            callXmppNumber( numbers.get( 0 ), buddy.getDisplayName());
        }
        // if have more than 1 number then choose number to call
        else if ( numbers.size() > 1 ) {
        	firePresenterEvent(Events.SHOW_NUMBER_CHOOSER_4CALL, buddy);
        }
    }    
    /**
     * Forwarded from numbers chooser.
     */
    public void callXmppNumber( final VCard.PhoneNumberType numberWrapper,
                                                      final String displayName )
    {
        // The primary account's nickname is passed in the place where callSipNumber passes an
        // account id.
        final String nickname = mControllers.accounts.getPrimaryAccount().getStr( EAccSetting.Nickname );
        if ( !mControllers.phone.
            call( numberWrapper.number, nickname, displayName, CallData.ECallType.Generic ))
        {
        	mControllers.phone.getLastError();
        }
    }

	
	/**
	 * Reads resource strings tCannedIM1 through tCannedIM10 in order, skips empty ones, and turns
	 * each ellipsis character into three dots, so the list holds up to ten entries.
	 */
	public List<CannedIM> getCannedImList(){

		final ArrayList<CannedIM> cannedMsgsList = new ArrayList<CannedIM>();

        String resourceID = "tCannedIM";
        for (int i = 1; i < 11; i++) {
            CannedIM msg = new CannedIM();
            String message = Utils.getResourceString(resourceID + i);
            if (!TextUtils.isEmpty(message)){
                if(message.contains("\u2026")){
                    message = message.replace("\u2026","...");
                }
                msg.setMessage(message);
                cannedMsgsList.add( msg );
            }
        }
		return cannedMsgsList;
	}

	/**
	 * @return true if more participants can be added
	 */
	public boolean canAddMoreParticipants() {
		// All six must hold: a group chat with an active room, a domain that resolves to a group
		// chat server, and a remote address other than the user's own address on that account.
		return mImSession != null
			&& mImSession.isGroupChat()
			&& mImSession.getMUCRoomActive()
			&& mImSession.getDomain() != null
			&& ImpsUtils.getGroupChatServer( mImSession.getDomain() ) != null
			&& !TextUtils.equals( mImSession.getRemoteAddress(), ImpsUtils.getAddressWithDomain( mImSession.getAccount() ) );
	}
	
	/**
	 * @return participants to be shown in the header
	 */
	public CharSequence getParticipantsText(){
		
		// Stays an empty string when no activity is available.
		CharSequence text = "";
		
		if ( getCurrentActivity() != null ) {
			// compose "To:" followed by each participant on a rounded background; inactive ones use a different text color
			SpannableStringBuilder ssb = new SpannableStringBuilder( getCurrentActivity().getString( R.string.tTo ) );
			text = ssb;
			// Each pair holds a participant's text and whether that participant is active.
			List<Pair<String, Boolean>> list = mImSession.getParticipantList();

			for ( Pair<String, Boolean> participant : list ) {

				// The spaces around the name pad the text inside the rounded background.
				SpannableString ss = new SpannableString( " " + participant.first + " " );

				boolean active = participant.second;
				int backgroundColor = R.color.participant_background_color;
				int textColor = R.color.black;
				// All participants show the inactive color until the room exists on the server,
				// whatever their own flag says.
				if ( !active || !mImSession.getMUCRoomCreatedOnServer() )
					textColor = R.color.participant_inactive_text_color;

				RoundedBackgroundSpan rbs = new RoundedBackgroundSpan( getContext(), backgroundColor, textColor );
				ss.setSpan( rbs, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );

				// Two plain spaces keep adjacent rounded spans apart.
				ssb.append( "  " );

				ssb.append( ss );
			}
		}
		return text;
	}
	
    	/** Sets up the voice input button. */
    public void setupVoiceInputButton(ImageView voiceInput, final EditText normalInput, final boolean isSmsScreen) {
        // Does nothing without a current activity.
        if (getCurrentActivity() != null) {
            final DisplayMetrics metrics = getCurrentActivity().getResources()
                    .getDisplayMetrics();
            int margin;
            // The button is shown only when the voice input setting is on and
            // Utils.isVoiceInputEnabled agrees for this activity.
            if (mControllers.settings.getBool( ESetting.FeatureVoiceInput ) && Utils.isVoiceInputEnabled(getCurrentActivity())) {
                voiceInput.setVisibility(View.VISIBLE);
                // The dp margin becomes pixels for the screen density; for example, 32 dp at
                // density 2.0 gives 64 px.
                margin = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, BIGGER_EDIT_MARGIN,
                        metrics);
            } else {
                voiceInput.setVisibility(View.GONE);
                margin = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, NORMAL_EDIT_MARGIN,
                        metrics);
            }

            // Top and bottom padding are set to 0, and the right padding leaves room for the
            // button when it is shown.
            normalInput.setPadding(normalInput.getPaddingLeft(), 0, margin, 0);

            voiceInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getCurrentActivity() != null) {
                        // Starts a free-form speech recognition activity with a waiting prompt.
                        Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                        intent.putExtra(
                                "android.speech.extra.LANGUAGE_MODEL",
                                "free_form");
                        intent.putExtra(
                                "android.speech.extra.PROMPT",
                                getCurrentActivity().getString(R.string.tWaitingForVoice));

                        // request codes for the voice input result on SMS and IM screens
                        int reqCode;
                        // The request code tells the result handler which screen asked.
                        if (isSmsScreen)
                            reqCode = GlobalConstants.INTENT_CODE_VOICE_INPUT_SMS;
                        else
                            reqCode = GlobalConstants.INTENT_CODE_VOICE_INPUT_IM;
                        
                        getCurrentActivity().startActivityForResult(intent, reqCode);
                    }
                }
            });
        }
    }

    /** Keeps the recogniser's best (first) match for the IM screen's request code. */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);
        // Only the IM request code with RESULT_OK is handled here. The first match is kept, or
        // null when the recogniser returned none.
        if (requestCode == GlobalConstants.INTENT_CODE_VOICE_INPUT_IM && resultCode == Activity.RESULT_OK) {
            List<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            mVoiceInputResult = matches == null || matches.isEmpty() ? null : matches.get(0);
        }
    }

    /** Get the voice input result. */
    public String getVoiceInputResult(boolean clearResult) {
        // Never returns null: a missing result is returned as an empty string.
        String res = mVoiceInputResult;
        if (clearResult)
            mVoiceInputResult = null;
        if (res == null)
            res = "";

        return res;
    }
	
	public void sendTypingNotification( final boolean typing ) {
		// The peer is told only while the user types; the flag passed on tells a group chat apart.
		if ( typing ) {
			mControllers.im.sendTypingNotification( mImSession, isGroupChat() );
		}
	}
	
	/**
     * Prepares the list of buddies that can be added to the GC, based on the
     * session's account and the current participants.
     *
     * @return pair of notification text resource id (0 if none) and the buddy list
     * @deprecated
     */
    @Deprecated
    public Pair< Integer, List< Buddy >> getBuddiesForGc(){
        // The first value is a string resource id, or 0 when there is nothing to report; the list
        // is null whenever a check fails before the buddy lookup.
        int result = 0;

        List< Buddy > buddySubList = null;

        if ( mImSession== null ) {

            Pair<Integer, List< Buddy >> ret = new Pair<Integer, List<Buddy>>(result, null);

            return ret;

        } else if ( mImSession.getNumParticipants() >= MAX_GROUP_CHAT_PARTICIPANTS ) {

            // For example, a session that already has 10 participants returns the limit message
            // and a null list.
            Pair<Integer, List< Buddy >> ret = new Pair<Integer, List<Buddy>>( R.string.tMaxGCParticipantsReached, null );

            return ret;
        }

        final boolean impSession = mImSession.getSessionType() == ImSession.ESessionType.eIM;

        final Account account = mControllers.accounts.getAccount( mImSession.getAccountId() );

        // An unregistered account gets an IM or SMS specific message and no list.
        if ( !account.isRegistered() ) {
            result = impSession ? R.string.tNoBuddiesToastAccountsIM : R.string.tNoBuddiesToastAccountsSMS;

            Pair<Integer, List< Buddy >> ret = new Pair<Integer, List<Buddy>>(result, null);

            return ret;
        }

        if ( impSession ) { // IM

            // The buddy type follows the account: XMPP accounts list XMPP buddies, and any other
            // type lists SIP buddies.
            Buddy.EBuddyType buddyType = account.getType() == EAccountType.Xmpp ? Buddy.EBuddyType.XMPP : Buddy.EBuddyType.SIP;

            buddySubList = mControllers.buddy.getListOfBuddies( buddyType );

            final Iterator< Buddy > iterator = buddySubList.iterator();

            String buddyImAddress;
            while ( iterator.hasNext() ) {

                buddyImAddress = iterator.next().getImAddress();

                // Removes the conversation's own remote address, the user's own address and every
                // current participant, leaving only buddies that can be added.
                if ( TextUtils.equals( buddyImAddress, mImSession.getRemoteAddress() ) ||
                    TextUtils.equals( buddyImAddress, ImpsUtils.getAddressWithDomain( account ) ) ||
                    mImSession.isInParticipants( buddyImAddress ) ) {

                    iterator.remove();
                }
            }

            if ( buddySubList.isEmpty() ) {
                result = R.string.tNoBuddiesToast ;
            }
        }
        else { // SMS
            // SMS sessions build no buddy list; they only report when SMS is off globally or for
            // the account.
            boolean smsDisabled =
                !mControllers.settings.getBool( ESetting.Sms ) || !account.getBool( EAccSetting.IsSMS );

            if ( smsDisabled ) {
                result = R.string.tNoBuddiesToastAccountsSMS;
            }
        }

        Pair<Integer, List< Buddy >> ret = new Pair<Integer, List<Buddy>>(result, buddySubList);

        return ret;
    }

	public boolean remoteSyncEnabled() {
		
		// Remote sync applies only to one-to-one IM sessions, and needs both the global feature
		// read at construction and the account's RemoteSyncEnabled flag.
		return mImSession != null && mHasRemoteSync && mImSession.getSessionType() == ImSession.ESessionType.eIM && ! mImSession.isGroupChat() && mImSession.getAccount().getBool( EAccSetting.RemoteSyncEnabled );
	}
	
	/**
	 * Copies messages to clipboard.
	 * If only one msg was chosen then without nickname and ':' is copied
	 *
	 * @return String of copied message
	 */
	public String copySelectedMessages(ImMessageListAdapter adapter, boolean addToClipboard) {
		// Returns an empty string when nothing is selected; otherwise it clears the selection and
		// returns the composed text whether or not it reached the clipboard.
		String selectedText ="";
		if ( ! adapter.getSelectedItems().isEmpty() ) {

			/* If only one message is selected, there is no need to insert author nickname into the clipboard to be copied */
			final StringBuilder copyText = new StringBuilder();
			// A single selection copies the bare message text without any name prefix.
			if ( adapter.getSelectedItems().size() == 1 ) {

				final int i =  adapter.getSelectedItems().get(0);

				ImListItemData im = adapter.getDataProvider().getItemAt( i );

				copyText.append( im.message);

			} else {
				/* If more messages is selected, foreach message we include insert author nickname and then ': ' and then the message itself */

				String myDisplayName = null;

				// The user's own name comes from their XMPP presence data, then the account
				// display name, then the account user name. It is used for items with no display
				// name, such as outgoing messages.
				XmppBuddy buddy = Controllers.get().presence.getMyXmppData( mImSession.getAccountId() );
				Account acc = mControllers.accounts.getAccount( mImSession.getAccountId() );
				if (buddy != null) {
					myDisplayName = buddy.getDisplayName();
				} else if (acc != null) {
					myDisplayName = acc.getStr(EAccSetting.DisplayName);
					if (TextUtils.isEmpty(myDisplayName)) {
						myDisplayName = acc.getStr(EAccSetting.UserName);
					}
				}

				for ( int i = 0; i < adapter.getSelectedItems().size(); i++ ) {

					final int index = adapter.getSelectedItems().get(i);

					final ImListItemData im = adapter.getDataProvider().getItemAt( index );

					// For example, a peer's "hi" and the user's "ok" give "peer: hi" and "me: ok"
					// on two lines, with no newline after the last one.
					if ( !TextUtils.isEmpty( im.displayName ) ) {
						copyText.append( im.displayName ).append( ": " );

					} else if ( !TextUtils.isEmpty( myDisplayName ) ) {
						copyText.append( myDisplayName ).append( ": " );
					}
					copyText.append( im.message );

					// The newline goes only between messages.
					if ( i < adapter.getSelectedItems().size() - 1 ) {
						copyText.append( "\n" );
					}
				}
			}
			
			// With addToClipboard set, the clipboard is skipped in a Good Dynamics build that
			// enforces the data leakage policy, and MESSAGES_COPIED fires only when the text was
			// copied.
			if (addToClipboard) {
				boolean allowedCopyToClipboard = true;
				// If we are in "Good Dynamics Secure Mode" and Data Leakage Policy is activated
				// we will not put anything on the clipboard because it is not allowed
				if (Utils.isGoodDynamicsBuild()) {
					if (MdmUtils.isDataLeakagePolicyEnforced()) {
						allowedCopyToClipboard = false;
					}
				}
				if (allowedCopyToClipboard) {
					ClipboardManager clipboard = ((ClipboardManager) Utils.getContext().getSystemService(Context.CLIPBOARD_SERVICE));
					clipboard.setText(copyText.toString());
					firePresenterEvent(Events.MESSAGES_COPIED);
				}
			} 
			// Selection is cleared in both the adapter and the session even when the text was not
			// copied.
			clearMessageSelection(adapter);
			selectedText = copyText.toString();
		}
		return selectedText;
	}
	
	public void deleteSelectedMessages(ImMessageListAdapter adapter) {
		// Does nothing when no items are selected.
		if ( ! adapter.getSelectedItems().isEmpty() ) {
	
			boolean success = true;
			
			if ( adapter == null ) {
				success = false;
			}
			else {
				int i;
	
				// Ids are collected before any deletion, so deleting does not shift the positions
				// still being read.
				final List<Long> msgsIds = new ArrayList< Long >();
	
				for ( Integer integer : adapter.getSelectedItems() ) {
					i = integer;

					final ImListItemData item = adapter.getDataProvider().getItemAt( i );

					msgsIds.add( Long.valueOf( item.id ) );
				}
	
				// After the first failed delete, success stays false and the && skips the later
				// deletes; for example, with ids 5, 6 and 7, a failure on 6 means 7 is not tried.
				for ( long id : msgsIds ) {
					if ( success && Controllers.get().im.deleteMessage( id ) ) {
						success = true;
					}
					else {
						success = false;
					}
				}
			}
			
			// The list is rebuilt from the session, and the event carries the success or failure
			// string.
			updateMessages();
			firePresenterEvent(Events.MESSAGES_DELETED, success ? R.string.tMessagesDeleteSuccess : R.string.tMessagesDeleteFailed);
		}
	}
	
	public void forwardMessageTo(String forwardAccId, String forwardTo, ImSession.ESessionType sessionType, String msg) {
			
		// Opens, or gets, a session of the given type to forwardTo on the given account.
		ImSession newSession = mControllers.im.startImSession(forwardAccId, forwardTo, sessionType);
		if (newSession == null) {
            Log.d( TAG, "forwardMessageTo - error new IM session is null");
            firePresenterEvent(Events.SHOW_TOAST, R.string.tNoAccountActive);
		} else {
			// From here on the presenter is bound to the new session, so sendMessage and later
			// calls act on it.
			mImSession = newSession; 
			sendMessage(msg);
			firePresenterEvent(Events.MESSAGE_FORWARDED);
		}
	}
	
	public void clearMessageSelection(ImMessageListAdapter adapter) {
		// The adapter and the session both keep selection state; clearing only one would let them
		// drift apart.
		adapter.clearSelections();
		mImSession.clearMsgSelection();
	}

	public boolean setMessageSelected(ImMessageListAdapter adapter, final int i) {
		// The session records the adapter's new state for the same position.
		final boolean selected = adapter.toggleSelection(i);
		
		mImSession.setSelectedMessage(i, selected);

		return selected;
	}
	
	/******************************************************
	* 				Controllers Callbacks
	******************************************************/

	/**
     * @override IImCtrlObserver#onMessageQueued(InstantMessage instantMessage)
     */
	@Override
	public void onMessageQueued(InstantMessage instantMessage) {
		// Each IM_DATA_UPDATED event carries a boolean; the callbacks here pass false or true as
		// shown.
		firePresenterEvent(Events.IM_DATA_UPDATED, false);
	}


	/**
     * @override IImCtrlObserver#onMessageDeliveryFailed(InstantMessage message)
     */
	@Override
	public void onMessageDeliveryFailed(InstantMessage message) {
		firePresenterEvent(Events.IM_DATA_UPDATED, false);
	}


	/**
     * @override IImCtrlObserver#onUserTyping(ImSession imSession)
     */
	@Override
	public void onUserTyping(ImSession imSession) {
		// Typing notices for other sessions are ignored.
		if (mImSession != null && mImSession.equals(imSession))
	        firePresenterEvent(Events.USER_TYPING, imSession.isUserTyping());
	}
	

	/**
     * @override IImCtrlObserver#onMUCRoomActivated(ImSession imSession)
     */
	@Override
	public void onMUCRoomActivated(ImSession imSession) {
        // Fires for any activated room while a group chat is bound; the activated session is not
        // compared with the bound one.
        if ( mImSession != null && mImSession.isGroupChat() ) {
        	firePresenterEvent(Events.MUC_ROOM_ACTIVATED);
        }
	}
	

	/**
     * @override IImCtrlObserver#onMessageReceived(InstantMessage message)
     */
	@Override
	public void onMessageReceived(InstantMessage message) {
		// A message for the bound session marks it read at once, since it is on screen. The data
		// and typing events fire for any incoming message.
		if ( mImSession != null && message.getImSession().equals( mImSession ) ) {
			markImSessionAsRead();
		}
		firePresenterEvent(Events.IM_DATA_UPDATED, false);
		if ( mImSession != null ) {
			firePresenterEvent(Events.USER_TYPING, mImSession.isUserTyping());
		}
		
		if ( mImSession != null && mImSession.isGroupChat() ) {
        }
	}
	
	@Override
	public void onImSessionListChanged() {

		// No update is fired for a deleted session, so the screen does not refresh a conversation
		// that no longer exists.
		if ( mImSession != null && ! mImSession.isSessionDeleted() ) {
			firePresenterEvent(Events.IM_DATA_UPDATED, true);
		}
	}
	

	/**
     * @override IImCtrlObserver#onUnreadMessageNumberUpdated(int noOfUnreadMsgs, int noOfUnreadSessions, ESessionType sType, boolean soundVibrNotification)
     */
	@Override
	public void onUnreadMessageNumberUpdated(int noOfUnreadMsgs, int noOfUnreadSessions, ImSession.ESessionType sType,
                                            boolean soundVibrNotification) {
		
	}
	

	/**
     * @override IImCtrlObserver#onError(EImErrorType imErrorType, BriaError briaError, Object errorObject)
     */
	@Override
	public void onError(ImpsUtils.EImErrorType imErrorType, BriaError briaError,
                       Object errorObject) {
		
		// IM errors reach the view only when Genband is enabled; otherwise they are ignored here.
		if (mControllers.settings.genbandEnabled()) {
			
			firePresenterEvent(Events.ON_IM_ERROR);
		}

	}

	/**
     *  @override IImCtrlObserver#onMessagesAddedToSession()
     */
	@Override
	public void onMessagesAddedToSession() {
		firePresenterEvent(Events.IM_DATA_UPDATED, true);
	}

	/**
     * @override IImCtrlObserver#onImSyncLoadingComplete()
     */
	@Override
	public void onImSyncLoadingComplete() {
        // Both events fire only while remote sync applies to the bound session.
        if ( remoteSyncEnabled() ){
        	firePresenterEvent(Events.IM_DATA_UPDATED, true);
            firePresenterEvent(Events.SYNC_IM_LOAD_COMPLETE);
        }
	}
	

	/**
     * @override IImCtrlObserver#onImSessionRead(ImSession imSession, int numOfMessagesRead)
     */
	@Override
	public void onImSessionRead(ImSession imSession, int numOfMessagesRead) {
		
	}


	/**
     * @override IImCtrlObserver#onImSessionDeleted(ImSession imSession)
     */
	@Override
	public void onImSessionDeleted(ImSession imSession) {
		
	}


	/**
     * @override IImCtrlObserver#onMessageSend(InstantMessage message)
     */
	@Override
	public void onMessageSend(InstantMessage message) {
		
	}


	/**
     * @override IImCtrlObserver#OnMessageDelivered(InstantMessage message)
     */
	@Override
	public void OnMessageDelivered(InstantMessage message) {
		// Delivery receipts refresh the screen through the same path as a session list change.
		onImSessionListChanged();
	}


	/**
     * @override IImCtrlObserver#OnRemoteMessageDisplayed(InstantMessage message)
     */
	@Override
	public void OnRemoteMessageDisplayed(InstantMessage message) {
		// Display receipts refresh the screen the same way as delivery receipts.
		onImSessionListChanged();
	}


	/**
     * @override IImCtrlObserver#onUnreadMessages(HashMap<ImSession,List<InstantMessage>> unreadMessages, boolean soundVibrNotification)
     */
	@Override
	public void onUnreadMessages(
			HashMap<ImSession, List<InstantMessage>> unreadMessages,
			boolean soundVibrNotification) {
		
	}

	/**
     * @override IImCtrlObserver#onMessageRead(InstantMessage message)
     */
	@Override
	public void onMessageRead(InstantMessage message) {
		
	}

	/**
     * @override IImCtrlObserver#onMessageDeleted(InstantMessage message)
     */
	@Override
	public void onMessageDeleted(InstantMessage message) {
		// A deleted message refreshes the screen through the session list change path.
		onImSessionListChanged();
	}

	/**
    * @override IImCtrlObserver#onCancelUnreadMessages(List<InstantMessage>)
    */
	@Override
	public void onCancelUnreadMessages(List<InstantMessage> unreadMessages) {
        // nothing to do
	}
	
	
		/*******************************************************************************************************
	 *
	 * 								IPresenceCtrlObserver interface
	 *
	 *******************************************************************************************************/

	@Override
	public void onPresenceUpdate(Presence pres) {
		
	}

	@Override
	public void onBuddyRequestNumberChanged(final int buddyRequestsNumber,
                                            int buddyRequestsTotalNumber) {

	}

	@Override
	public void onSubscriptionRequest() {
	
	}

	// ******* remote contact status
	@Override
	public void onRemoteEndPresenceChanged(final String accId, final String remoteAddr, final Presence.EPresenceStatus presenceStatus, final String presenceNote) {
		// Only IM sessions with a presence object are updated, and only when the presence belongs
		// to this account and remote address.
		if ( mImSession != null &&
                mImSession.getSessionType() == ImSession.ESessionType.eIM &&
                mImSession.getPresence() != null) {

                    Presence presence = mImSession.getPresence();

			if (presence.isPresenceEqual(accId, remoteAddr)) {

                // The status and note are changed in place only if the remote party is a buddy or,
                // with Genband enabled, a Genband contact; strangers' presence is not shown.
                boolean isBuddy = mControllers.buddy.getBuddy(remoteAddr, accId) != null;
				boolean isGBFriend = false;

				if (mControllers.settings.genbandEnabled()) {
					final List<GenbandContactDataObject> friends = Controllers.get().genbandContact.getContactByAddress(remoteAddr, accId);
					isGBFriend = !friends.isEmpty();
				}

				if (isBuddy || isGBFriend) {
                                    presence.setStatus( presenceStatus );
                                    presence.setPresenceNote( presenceNote );

                                    firePresenterEvent(Events.PRESENCE_CHANGED);
                                }
			}
		}
	}

	/*******************************************************************************************************
	 *
	 * 								IAccountsCtrlObserver interface
	 *
	 *******************************************************************************************************/

	@Override
	public void onAccountStatusChanged(Account account) {
		
		// Any account change fires the same event; the view decides what to refresh.
		firePresenterEvent(Events.ACCOUNTS_CHANGED);
	}
	
	/**
	 * Called when accounts data changed.
	 */
	@Override
	public void onAccountsChanged( AccountsChangeInfo info ) {
		firePresenterEvent(Events.ACCOUNTS_CHANGED);
 
	}

	@Override
	public void onPrimaryAccountChanged( Account primaryAccount ) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail vm) {
	}
	
	/*******************************************************************************************************
	 *
	 * 								NetworkCtrlObserver interface
	 *
	 *******************************************************************************************************/

	@Override
	public void onVpnConnectionFailed( final int reason, final String message ) {
	}

	@Override
	public void onDataConnected( final INetworkCtrlObserver.EConnType type ) {
		// Connect and disconnect fire the same event.
		firePresenterEvent(Events.DATA_CONNECTION_CHANGED);
	}

	@Override
	public void onDataDisconnected() {
		firePresenterEvent(Events.DATA_CONNECTION_CHANGED);
	}

	@Override
	public void onConnectionLost( String connectionType ) {
		
	}
	
	
	// called when existing contact has been selected
	@Override
	public void onExistingContactSelected(final ContactFullInfo cfInfo, final String text) {
		// The SMS number comes from the primary number, else the first phone, else the first
		// softphone.
		CharSequence number = cfInfo.getPrimaryNumber();
		
		String numberForSms = null;
		
		// A null or empty primary number falls through to the phone and softphone lists.
		if ( TextUtils.isEmpty( number ) ) {
			if (!cfInfo.getPhones().isEmpty()) {
				numberForSms = cfInfo.getPhone(0).getNumber();
			} else if (!cfInfo.getSoftphones().isEmpty()) {
				numberForSms = cfInfo.getSoftphones().get(0).getNumber();
			} 
		} else {
			numberForSms = number.toString();
		}
		
		if (TextUtils.isEmpty(numberForSms)) {
			// No Phone number for SMS or MMS
			firePresenterEvent(Events.SHOW_TOAST, R.string.tNoPhoneNumberToForwardMsgs);
			return;
		}
		
		// The primary account is used if SMS is enabled on it; otherwise the first active SIP
		// account with SMS enabled, or the primary account again when none exists.
		Account acc = mControllers.accounts.getPrimaryAccount();
		if (acc == null) {
			firePresenterEvent(Events.SHOW_TOAST, R.string.tNoActiveAccount);
			return;
		}
		if (!ImpsUtils.isSmsEnabled(acc)) {
			List<Account> accs = mControllers.accounts.getActiveAccountsWithEnabledSMS(EAccountType.Sip);
			if (!accs.isEmpty()) {
				acc = accs.get(0);
			}
		}
		if (acc == null) {
			firePresenterEvent(Events.SHOW_TOAST, R.string.tNoActiveSmsAccount);
			return;
		}
		// The account nickname is passed as the account id for the new SMS session, and the text
		// is forwarded there.
		String accId = acc.getStr(EAccSetting.Nickname);
		forwardMessageTo(accId, numberForSms, ImSession.ESessionType.eSMS, text);
	}
	
	/**
	 * This check is meant to see if user having an active account with IM or SMS enabled.
	 *
	 * @return Resource ID of message or 0 if can send message
	 */
	public int canSendMessages() {
        // With no session bound it reports that sending is possible.
        if ( mImSession == null ) {
            return 0;
        }
        Account account = mControllers.accounts.getAccount( mImSession.getAccountId() );
        boolean impSession = mImSession.getSessionType() == ImSession.ESessionType.eIM;
        int res = 0;

        // A missing or disabled account gives "no account active". An unregistered one gives an IM
        // message or the SMS/IM disabled message, and a registered one gives the disabled message
        // if IM presence (for IM) or SMS (for SMS) is off.
        if ( account != null && account.isEnabled() ) {
            if ( !account.isRegistered() ) {
                res = impSession ? R.string.tNoBuddiesToastAccountsIM : R.string.tSMSandIMDisabled;
            } else {
                boolean disabled = impSession ? !account.getBool( EAccSetting.IsIMPresence ) : !account.getBool( EAccSetting.IsSMS );
                if(disabled) {
                    res = R.string.tSMSandIMDisabled;
                }
            }
        } else {
            res = R.string.tNoAccountActive;
        }
        return res;
    }

	/**
	 * Gives the message list adapter a flat list of list items built from one session; the list
	 * changes only through updateMessages and clean.
	 */
	class ImMessageDataProvider implements ISimpleDataProvider<ImListItemData>{
		private ImSession mImSession;
		private List<ImListItemData> mData;
		private final Object lock = new Object();

		public ImMessageDataProvider() {
			mData = new ArrayList<ImListItemData>();
		}

		@Override
		public int getItemsCount() {
			return mData.size();
		}

		@Override
		public ImListItemData getItemAt(int i) {
            return mData.get(i);
		}

		@Override
		public synchronized void clean() {
			mData.clear();
		}

		public void setImSession(ImSession imSession) {
			this.mImSession = imSession;
		}


		/**
		 * Clears and refills under the provider's monitor, so clean and updateMessages do not
		 * interleave.
		 */
		public synchronized void updateMessages() {

			mData.clear();
			mData.addAll(convertToSimpleItems());

		}

		@NonNull
		private List<ImListItemData> convertToSimpleItems() {
			// With no session bound, the result is an empty list.
			List<ImListItemData> messages = new ArrayList<ImListItemData>();

			if ( mImSession != null ) {
				//fire refresh if imSession is available
				Controllers.get().im.getMessages4Session( mImSession );
                // File transfer messages, incoming and outgoing, are left out, so the list
                // position of a message can differ from its index in the session.
                for (InstantMessage im : mImSession.getReadOnlyList()){
                    if(im.getMessageType()!= InstantMessage.EInstantMessageType.IncomingFileTransfer && im.getMessageType()!=
                            InstantMessage.EInstantMessageType.OutgoingFileTransfer){
                        ImListItemData simpleItem = im.convertToSimpleItem();
                        messages.add(simpleItem);
                    }
                }
			}
            	return messages;
        }
	}
}
