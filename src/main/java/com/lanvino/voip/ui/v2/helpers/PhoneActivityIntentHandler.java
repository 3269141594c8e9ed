/*
 * Routes intents delivered to the phone activity to screens, or hands call intents to the
 * coordinator presenter. It acts only when the UiManager reports the activity as RESUMED and a
 * coordinator exists. Otherwise the intent is queued with the manager for later and handle()
 * returns false. Known notification, widget and shortcut actions map to screens through the
 * coordinator's flow. Any other action falls through to call-intent validation, which fires
 * INTENT_CALL_ATTEMPT on the event pipe. The boolean result tells the caller whether the intent
 * was consumed.
 */
package com.lanvino.voip.ui.v2.helpers;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.uiframework.activities.EActivityState;
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.IPresenterEventPipe;
import com.lanvino.common.uiframework.screens.ICoordinator;
import com.lanvino.common.uiframework.screens.UiManager;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.v2.presenters.PhonePortraitCoordinatorPresenter;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PhoneActivityIntentHandler extends AbstractIntentHandler {
	
	private static final String TAG = PhoneActivityIntentHandler.class.getSimpleName();
	
	public PhoneActivityIntentHandler(@NonNull Activity act, @NonNull UiManager man, @NonNull ICoordinator coord, @NonNull IPresenterEventPipe pipe) {
		super(act, man, coord, pipe);
	}

	@CheckResult
	@Override
	public boolean handle(@NonNull Intent intent) {
		// Starts true and is cleared only when the intent is queued or matches nothing.
		boolean handled = true;
		
		if(getManager().getActivityState() == EActivityState.RESUMED && getCoordinator() != null) {
			
			if(ClientConfig.get().isDebugMode())
				Log.d(TAG, "About to handle intent: " + intent);
			
			// String.valueOf turns a null action or scheme into the text "null", since switching
			// on a null String would throw NullPointerException.
			String action = String.valueOf(intent.getAction());
			String scheme = String.valueOf(intent.getScheme());
			
			switch(action) {
			case "NOTIFICATION_REGISTERED_ACCOUNT":
			case "com.lanvino.voip.action.PHONE_TAB":
			case "ACTION_WIDGET_SMP_PHONE":
			case Intent.ACTION_CALL_BUTTON:
				getCoordinator().flow().goTo(EScreenList.DIALER);
				break;
				
			case "NOTIFICATION_UNREGISTERED_ACCOUNT":
			case "INTENT_ACTION_SHOW_ACCOUNTS":
				
				Map<IGuiKey, EGuiVisibility> visibilities = ClientConfig.get().getGuiVisibilities();
				IGuiKey accountsKey = ClientConfig.get().getGuiKeyMap().getGuiKey(R.string.Accounts_GuiKey);
				
				// A key missing from the map yields null, which is not Hidden, so the account list
				// is shown.
				if(visibilities.get(accountsKey) == EGuiVisibility.Hidden) {
					getCoordinator().flow().goTo(EScreenList.SETTINGS);
				} else {
					getCoordinator().flow().goTo(EScreenList.ACCOUNT_LIST);
				}
				break;
				
			case "NOTIFICATION_UNREAD_IM":
			case "NOTIFICATION_UNREAD_SMS":
			case "ACTION_SEND_IM":
			case "ACTION_SEND_SMS":
			case "ACTION_WIDGET_SMP_IM":
				getCoordinator().flow().goTo(EScreenList.IM_LIST);
				break;
				
			case "NOTIFICATION_NEW_BUDDY_REQUEST":
				getCoordinator().flow().goTo(EScreenList.CONTACT_LIST);
				break;
				
			case "NOTIFICATION_VOIP_MISSED_CALL":
			case "ACTION_WIDGET_SMP_CALL_LOG":
				getCoordinator().flow().goTo(EScreenList.CALL_LOG_LIST);
				break;
			
			case "ACTION_WIDGET_SMP_CONTACTS":
				getCoordinator().flow().goTo(EScreenList.CONTACT_LIST);
				break;
				
			case "INTENT_ACTION_INCOMING_CALL":
			case "com.lanvino.voip.action.ACTIVE_CALL":
				// Without an active call nothing is shown, yet the intent still counts as handled.
				if(Controllers.get().phone.getCallCount() > 0) {
                    BriaVoipService.get().showCallUi(action, null);
				}
				break;
				
			case "ACTION_WIDGET_SMP_SETTINGS":
				getCoordinator().flow().goTo(EScreenList.SETTINGS);
				break;
				
			case "NOTIFICATION_VOIP_VOICE_MAIL":
			    String voicemailNumber = Controllers.get().settings.getVoicemailNumber();
			    // Throws IllegalStateException to the caller instead of opening the dialer with no
			    // number.
			    if(voicemailNumber == null) {
			        throw new IllegalStateException("How can you show voicemail notification with no voicemail number?!");
			    }
			    
			    Bundle bundle = new Bundle(1);
			    bundle.putString("KEY_VOICEMAIL", voicemailNumber);
			    
			    // The bundle is attached before flow() so the dialer screen receives the voicemail
			    // number.
			    getCoordinator().useBundle(bundle).flow().goTo(EScreenList.DIALER);
                break;
                
			case "NOTIFICATION_HDA":
				getCoordinator().flow().goTo(EScreenList.HELP_DESK);
				break;
			// ACTION_VIEW shares the default path, so it is first tried as a call intent and then
			// as a view intent.
			case Intent.ACTION_VIEW:
			default: 
				if(!handleCallActions(intent, action, scheme)) {
					
					if(!(action.equals(Intent.ACTION_VIEW) && handleViewAction(intent, scheme))) {
						Log.e(TAG, "What's this? " + action + ": " + intent);
						handled = false;
					}
					
				}
				break;
			}
			
		} else {
			
			// Queued intents still return false, so callers see them as not handled yet.
			getManager().queuePendingIntent(intent);
			
			String msg = "Queued " + intent 
				+ ", activity was " + getManager().getActivityState() 
				+ ", coordinator was " + getCoordinator();
            
			Log.i(TAG, msg);
			handled = false;
			
		}
		
		return handled;
	}
	
	private boolean handleViewAction(@NonNull Intent intent, @NonNull String scheme) {
		return false;
	}
	
	private boolean handleCallActions(@NonNull Intent intent, @NonNull String action, @NonNull String scheme) {
		
		List<String> defaultActions = Arrays.asList(Intent.ACTION_VIEW, Intent.ACTION_DIAL, Intent.ACTION_CALL, "android.intent.action.CALL_PRIVILEGED");
		// Swaps the package prefix for the running app's package, e.g. package com.example.app
		// gives com.example.app.action.CALL.
		String branded = "com.lanvino.voip.action.CALL".replace("com.lanvino.voip", getActivity().getPackageName()); 
		String brandedNative = "com.lanvino.voip.action.CALL_NATIVE_PROMPT".replace("com.lanvino.voip", getActivity().getPackageName());
		List<String> customActions = Arrays.asList(branded, brandedNative, "NOTIFICATION_KEY_CALL_BACK");
		
		Set<String> allowedActions = new HashSet<>(defaultActions);
		allowedActions.addAll(customActions);
		
		List<String> defaultSchemes = Arrays.asList("cpctel", "tel", "sip", "callto");
		// Three resource-defined schemes join the built-in ones; the HashSet below drops
		// duplicates, including repeats among the resource values.
		List<String> customSchemes = Arrays.asList(
			getActivity().getString(R.string.CallIntentScheme1), 
			getActivity().getString(R.string.CallIntentScheme2), 
			getActivity().getString(R.string.CallIntentScheme3));
		
		Set<String> allowedSchemes = new HashSet<>(defaultSchemes);
		allowedSchemes.addAll(customSchemes);
		
		// The action and scheme must pass the validator against both allowed sets before the
		// intent is treated as a call.
		boolean isValidCallIntent = Validator.isValidCallUriScheme(action, scheme, allowedActions, allowedSchemes);
		Log.i(TAG, "Call intent validation: " + isValidCallIntent);
		
		// A valid call intent with no event pipe still returns false, so handle() logs it as
		// unknown and reports it unhandled.
		if(isValidCallIntent && getEventPipe() != null) {
			getEventPipe().firePresenterEvent(PhonePortraitCoordinatorPresenter.Events.INTENT_CALL_ATTEMPT, intent);
			return true;
		}
		
		return false;
	}
	
}
