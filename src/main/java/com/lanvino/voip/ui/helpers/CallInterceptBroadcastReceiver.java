/*
 * Decides what happens to a call dialed in the native dialer, acting on the ordered
 * ACTION_NEW_OUTGOING_CALL broadcast, whose result data holds the dialed number. onReceive skips
 * three kinds of call: those this app sent itself, a number CallSelectActivity asked to pass
 * through once, and emergency numbers. For other calls, when the primary account is enabled, the
 * CallIntercept setting picks one of three outcomes: BriaVoipService takes the call at once,
 * CallSelectActivity asks the user, or the native call goes ahead. Clearing the result data is
 * what stops the native call. Only the IUIController constructor wires up the settings, phone and
 * account controllers; the default constructor leaves them null.
 */
package com.lanvino.voip.ui.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EInterceptType;
import com.lanvino.common.customelements.internal.views.BriaQuickContactBadge;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.List;

public class CallInterceptBroadcastReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = CallInterceptBroadcastReceiver.class.getSimpleName();
    
    /**
     * Extras key that this receiver sets to true on the intents it sends. A broadcast that carries
     * it as true is logged and not processed.
     */
    public static final String BRIA_FIRED = "ExtrasBroadcastKey";
    /**
     * Number that the next matching broadcast must let through without interception.
     * CallSelectActivity sets it before it redials natively, and onReceive resets it to "" once a
     * dialed number matches it, ignoring case.
     */
    public static String mIgnoreNumber = "";
    
    private IUIController mUic = null;
    private ISettingsUiCtrlActions mSettingsUICtrl;
    private IPhoneUIEvents mPhoneUICtrl;
    
    public CallInterceptBroadcastReceiver() {
    	Log.d(LOG_TAG, "Default constructor called");
    }
    
    public CallInterceptBroadcastReceiver(IUIController uictrl) {
    	
    	if(uictrl != null) {
    		mUic = uictrl;
    		mSettingsUICtrl = mUic.getSettingsUICBase().getUICtrlEvents();
    		mPhoneUICtrl = mUic.getPhoneUICBase().getUICtrlEvents();
    	} else {
    		Log.e(LOG_TAG, "Invalid reference to UIController! (uictrl = null)");
    	}
	}
    
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(LOG_TAG, "onReceive() action = " + intent.getAction());
		
		Validator.compileSchemesPattern(context);
		String dialedNum = getResultData();
		boolean firedFromBria = intent.getExtras().getBoolean(BRIA_FIRED);
		// A null dialed number never matches, so the pass-through number stays set until a
		// matching number arrives.
		boolean ignoreNumber = dialedNum != null ? dialedNum.equalsIgnoreCase(mIgnoreNumber) : false;
		
		// Clearing it here makes the pass-through one-shot: dialing the same number again is
		// handled normally.
		if (ignoreNumber) {
			mIgnoreNumber = "";
		}

		if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL) && dialedNum != null   && !firedFromBria  && !ignoreNumber) {
			
			List<String> emergencyNumberList = null;
			if(mSettingsUICtrl != null) {
				emergencyNumberList = (List<String>) mSettingsUICtrl.getList(ESetting.EmergencyNumbers, String.class);
			}
			boolean isEmergencyNumber = false;
			/* Emergency numbers are left to the native dialer as they are. */
			if(mSettingsUICtrl != null) {
				// With a settings controller, the emergency check only runs when
				// EmergencyNumbersFiltering is true. Without one, the check runs with a null list.
				isEmergencyNumber = mSettingsUICtrl.getBool(ESetting.EmergencyNumbersFiltering) && Validator.isEmergencyNumber(emergencyNumberList, dialedNum);
			} else {
				isEmergencyNumber = Validator.isEmergencyNumber(emergencyNumberList, dialedNum);
			}
			
			// Returning here leaves the result data untouched, so the native dialer places the
			// emergency call.
			if(isEmergencyNumber) {
				return;
			}

			if(mPhoneUICtrl != null) {
				mPhoneUICtrl.onNativeDialedNumber(dialedNum);
			}
						
			Log.d(LOG_TAG, "ACTION_NEW_OUTGOING_CALL data = " + dialedNum);
			
			if(mUic == null) {
				Log.e(LOG_TAG, "Missing reference to UIController! (mUic = null)");
				return;
			}
			
			Account pa = mUic.getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
			
			// Without an enabled primary account nothing is intercepted and the native call
			// proceeds.
			if(pa == null || !pa.isEnabled()) {
				Log.e(LOG_TAG, "Primary account is not enabled");
				return;
			}
			
			ISettingsUiCtrlActions settCtrl = mUic.getSettingsUICBase().getUICtrlEvents();
			String intercept = settCtrl.getStr(ESetting.CallIntercept);
			
			// Any value other than Always or Ask leaves the result data as dialed, so the native
			// call proceeds.
			if (intercept.equals(EInterceptType.Always.name())) {
				
				Log.i(LOG_TAG, "Intercepting and starting service");
				
				Intent srvIntent = new Intent(context, BriaVoipService.class);
				srvIntent.setAction("com.lanvino.voip.action.CALL_INTERCEPT");
				srvIntent.putExtra("number", dialedNum);
				
				srvIntent.putExtra("EXTRA_INTENT_SOURCE", LOG_TAG + "#1 intSrcThis=" + this);


				// Marks the intent as sent by this app, which the firedFromBria check above looks
				// for.
				srvIntent.putExtra(BRIA_FIRED, true);

				context.startService(srvIntent);
				
				// Setting the result data to null cancels the native outgoing call and leaves the
				// call to the service.
				setResultData(null);				

				
			} else if (intercept.equals(EInterceptType.Ask.name())) {
				
				Log.i(LOG_TAG, "Ask to intercept");
					
				Intent askIntent = new Intent(context, CallSelectActivity.class);
				askIntent.setAction("com.lanvino.voip.action.CALL_ASK");
				askIntent.putExtra("number", dialedNum);
				// Needed because the activity is started from a receiver context, outside any
				// task.
				askIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				askIntent.putExtra("EXTRA_INTENT_SOURCE", LOG_TAG + "#2 intSrcThis=" + this);
				askIntent.putExtra(BRIA_FIRED, true);
				
				context.startActivity(askIntent);
				// The native call is cancelled here; if the user then picks No, CallSelectActivity
				// redials the number through ACTION_CALL.
				setResultData(null);				
			}
			
		} else {
			Log.w(LOG_TAG, "Not processed! " + getStringInfo(intent, dialedNum, firedFromBria));
		}
		
		/*
		 * Restore the CallIntercept setting to the value kept by BriaQuickContactBadge.
		 */
		if((BriaQuickContactBadge.initialValue != null) && mSettingsUICtrl != null) {
			// This runs after both processed and skipped broadcasts, but the early returns above
			// (emergency number, no UI controller, disabled account) bypass it.
			mSettingsUICtrl.set(ESetting.CallIntercept, BriaQuickContactBadge.initialValue);
		}
	}
	
	/**
	 * Builds the one-line summary for the not-processed warning, for example "Intent action: ... |
	 * Dialed number: 123 | Fired from Bria: true".
	 */
	private String getStringInfo(Intent i, String number, boolean firedFromBria) {
		StringBuilder info = new StringBuilder();
		info.append("Intent action: " + i.getAction());
		info.append(" | Dialed number: " + number);
		info.append(" | Fired from Bria: " + firedFromBria);
		
		return info.toString();
	}
}
