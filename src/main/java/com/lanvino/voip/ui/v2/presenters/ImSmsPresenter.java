/*
 * Presenter for the SMS compose and conversation screen. onScreenStart resolves the session from
 * the "SESSION_KEY" bundle entry, and the other methods work from that session: sending to typed
 * or implied recipients, building the title from a local or branded contact, picking an input
 * length filter, and showing the voice input button. Canned replies come from numbered string
 * resources, independent of the session. Most methods check for a missing session themselves,
 * since it stays null when the key is absent or unknown.
 */
package com.lanvino.voip.ui.v2.presenters;

import android.content.Intent;
import android.speech.RecognizerIntent;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.im.canned.CannedIM;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImSmsPresenter extends AbstractPresenter {
    public enum Events implements IPresenterEventTypeEnum {
        ASDF; 

        @Override
        public IPresenterEventTypeEnum getType() {
            return this;
        }
    };

    /**
     * Null until onScreenStart finds a session for its key. A later call without the key keeps the
     * earlier session.
     */
    private ImSession          mImSession = null;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    
    public void onScreenStart(Bundle aBundle) {
        if(aBundle.containsKey("SESSION_KEY")){
            String key = aBundle.getString("SESSION_KEY");
            mImSession = mControllers.im.getImSessionByKey(key);
            if(mImSession != null) {
                // Makes the shared im controller's filter match this session, so the list
                // presenter's getSessionType reports the same type.
                mControllers.im.setSessionType(mImSession.getSessionType());
            }
        }
    }
    
    /**
     * Sends the text as an SMS to each recipient from the account of the session the screen was
     * opened with; a number without a domain gets the account's domain. With none typed, a session
     * opened on a conversation (one with a remote number, as the old UI's) is sent to.
     * @return false when there is no session, recipient or text
     */
    public boolean sendSms(List<String> aRecipients, String aMessage) {
        // With no typed recipient, a session on a real number supplies its own remote address; a
        // placeholder session does not, and the send is refused.
        if (aRecipients.isEmpty() && mImSession != null && isOnNumber()) {
            aRecipients = Collections.singletonList(mImSession.getRemoteAddress());
        }
        if (mImSession == null || aRecipients.isEmpty() || TextUtils.isEmpty(aMessage)) {
            return false;
        }
        String accountId = mImSession.getAccountId();
        Account account = mControllers.accounts.getAccount(accountId);
        // Example: recipient "1234" with account domain D becomes "1234@D". An unknown account
        // gives an empty domain, so the address becomes "1234@".
        String domain = account != null ? account.getStr(EAccSetting.Domain) : "";
        for (String to : aRecipients) {
            String address = to.contains("@") ? to : to + "@" + domain;
            // Each recipient gets its own SMS session from startImSession and its own copy of the
            // message; there is no group send.
            ImSession session = mControllers.im.startImSession(accountId, address, ImSession.ESessionType.eSMS);
            mControllers.im.sendMessage(new InstantMessage(session, InstantMessage.EInstantMessageType.Outgoing, aMessage));
        }
        return true;
    }

    /** Whether the session is opened on a conversation with a remote number, not a new SMS's placeholder. */
    private boolean isOnNumber() {
        // Needs a non-null session; sendSms and getScreenTitle both check that before calling.
        return !mImSession.getRemoteAddress().contains(ImSession.TemporarryPresence);
    }

    public String getScreenTitle() {
        String title = "";
        if(mImSession == null) {
            title = getString(R.string.tSmsStatusBarTickerText);
        } else{
            // The contact name is used only for one-to-one sessions, else the number. Group chats
            // show participant names.
            ContactFullInfo contact = loadContact();
            // Falls back from contact name to nickname to participant names. A group chat always
            // uses participant names, even when a contact is found.
            if(!mImSession.isGroupChat() && contact != null){
                title = contact.getDisplayName();
            } else if(!mImSession.isGroupChat() && isOnNumber()){
                // a number with no contact (e.g. a call log entry's): the number it sends to
                title = mImSession.getNickname();
            } else{
                title = mImSession.getParticipantNames();
            }
            
            // An empty result, or the no-participants text, is replaced by the generic SMS title.
            if(TextUtils.isEmpty(title) || title.equals(getString(R.string.tNoParticipants))){
                title = getString(R.string.tSmsStatusBarTickerText);
            }
        }
        return title;
    }
    
    /**
     * @return a 160 character length filter when SMS length is limited and the account does not split SMS
     */
    public InputFilter[] getMessageLimitFilters() {
        // Never returns null: no limit gives an empty array, and an unknown account or one that
        // splits SMS also gets no limit.
        InputFilter[] filters = null;
        
        if(limitSmsLength() && mImSession != null){
            Account lAccount = mControllers.accounts.getAccount(mImSession.getAccountId());
            
            if(lAccount == null || lAccount.getBool(EAccSetting.SplitSMS)) {
                filters = new InputFilter[] {};
            } else{
                filters = new InputFilter[] {
                        new InputFilter.LengthFilter(InstantMessage.MessageMaxLength)
                };
            }
        } else{
            filters = new InputFilter[] {};
        }
        
        return filters;
    }
    
    /**
     * Values in dp, converted to pixels for the current display before use as the input's right
     * padding.
     */
    private final static int BIGGER_EDIT_MARGIN = 32;
    private final static int NORMAL_EDIT_MARGIN = 8;

    public void setupVoiceInputButton(ImageView aVoiceInput, EditText aNormalInput, final boolean isSmsScreen){
        
        if(getCurrentActivity() != null){
			
			DisplayMetrics dm = getCurrentActivity().getResources().getDisplayMetrics();
			
			int margin = 0;
            if(mControllers.settings.getBool(ESetting.FeatureVoiceInput) && Utils.isVoiceInputEnabled(getCurrentActivity())){
                aVoiceInput.setVisibility(View.VISIBLE);
                // The wider right padding keeps typed text clear of the visible voice button; top
                // and bottom padding are set to 0 in both cases.
                margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BIGGER_EDIT_MARGIN, dm);	
            } else{
            	aVoiceInput.setVisibility(View.GONE);
            	margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, NORMAL_EDIT_MARGIN, dm);
            }
			
			aNormalInput.setPadding(aNormalInput.getPaddingLeft(), 0, margin, 0);
        	
            // The listener is set even when the button is hidden; it rechecks the activity on
            // click because the screen may have gone since setup.
            aVoiceInput.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View aV) {
                    if(getCurrentActivity() != null){
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getCurrentActivity().getString(R.string.tWaitingForVoice));
                        
						// request code differs between the SMS and the IM screen
						int requestCode = isSmsScreen ? GlobalConstants.INTENT_CODE_VOICE_INPUT_SMS : GlobalConstants.INTENT_CODE_VOICE_INPUT_IM;
                        getCurrentActivity().startActivityForResult(intent, requestCode);
                    }
                }
            });
        }
    }
    
    private ContactFullInfo loadContact(){
        ContactFullInfo contact = null;

        String address = mImSession.getRemoteAddress();
        
        // A positive contact id means a local contact. Otherwise, only under that branding, the
        // branded directory is searched, skipping addresses with the "#SMS_SESSION#" marker.
        if( mImSession.getContactId() > 0 ) {
            ContactData cData = mControllers.contacts.getContactById(mImSession.getContactId());

            if (cData != null) {
                contact = new ContactFullInfo(cData);
            }
        } else if (mControllers.settings.genbandEnabled() && address != null && !address.contains("#SMS_SESSION#")) {
            GenbandContactDataObject genContact = null;
            List<GenbandContactDataObject> gcList = mControllers.genbandContact.getContactByAddress(address, mImSession.getAccountId());
            
            // When the full address matches nothing, it retries with just the part before "@",
            // searched by address and phone.
            if ((gcList == null || gcList.isEmpty()) && address.contains("@")) {
                String address2 = address.substring(0, address.indexOf("@"));
                gcList = mControllers.genbandContact.getContactByAddressAndPhone(address2, mImSession.getAccountId());
            }
            
            if (gcList != null && !gcList.isEmpty()) {
                // Only the first match is used when several contacts share the address.
                genContact = gcList.get(0);
            }
            
            if (genContact != null) {
                contact = GenbandContactDataConversion.getFriendsContactFullInfo(genContact);
            }
        }
        
        return contact;
        
    }
    
    
    public boolean limitSmsLength(){
        return mControllers.settings.getBool(ESetting.FeatureLimitSMSCompositionLength);
    }
    
    private final static String CANNED_IM = "tCannedIM";
    
    /**
     * @return the non-empty canned messages from the resources tCannedIM1 to tCannedIM10
     */
    public List<CannedIM> getCannedImList(){
        ArrayList<CannedIM> cannedMessages = new ArrayList<CannedIM>();
        String resourceID = CANNED_IM;
        // Looks up tCannedIM1 through tCannedIM10 in order; missing or empty strings are skipped,
        // so the list has between 0 and 10 entries.
        for(int i = 1; i < 11; i++){
            CannedIM msg = new CannedIM();    
            String message = Utils.getResourceString(resourceID + i);
            if(!TextUtils.isEmpty(message)) {
                msg.setMessage(message);
                cannedMessages.add(msg);
            }
        }
        
        return cannedMessages;
    }
}
